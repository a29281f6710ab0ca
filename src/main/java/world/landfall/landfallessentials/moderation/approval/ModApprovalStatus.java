package world.landfall.landfallessentials.moderation.approval;

/**
 * Approval state of a client mod or resourcepack. A higher priority is listed first.
 */
public enum ModApprovalStatus {
    APPROVED("approved", 0),
    UNCLASSIFIED("unclassified", 1),
    BANNED("banned", 2);

    private final String serialized;
    private final int priority;

    ModApprovalStatus(String serialized, int priority) {
        this.serialized = serialized;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /** Value stored in the status column. */
    public String getSerialized() {
        return serialized;
    }

    /** Unknown or missing values load as UNCLASSIFIED. */
    public static ModApprovalStatus fromSerialized(String value) {
        for (ModApprovalStatus status : values()) {
            if (status.serialized.equalsIgnoreCase(value)) {
                return status;
            }
        }
        return UNCLASSIFIED;
    }
}

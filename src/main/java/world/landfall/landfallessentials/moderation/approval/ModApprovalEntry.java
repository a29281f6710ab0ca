/*
 * Immutable approval record: an identifier, display name, ModApprovalStatus, first and last seen
 * times and free-text notes, all set once by the constructor and read back through getters.
 * Nothing checks the arguments, so null text, a null status or a lastSeen earlier than firstSeen
 * is stored as given.
 */
package world.landfall.landfallessentials.moderation.approval;

/**
 * Stored approval of one mod, or of one resourcepack (the pack ID is kept in modId).
 */
public class ModApprovalEntry {
    private final String modId;
    private final String displayName;
    private final ModApprovalStatus status;
    private final long firstSeen;
    private final long lastSeen;
    private final String notes;

    public ModApprovalEntry(String modId, String displayName, ModApprovalStatus status,
                            long firstSeen, long lastSeen, String notes) {
        this.modId = modId;
        this.displayName = displayName;
        this.status = status;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.notes = notes;
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ModApprovalStatus getStatus() {
        return status;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getNotes() {
        return notes;
    }
}

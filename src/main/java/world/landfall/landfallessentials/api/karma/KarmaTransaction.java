/*
 * Records karma changes for one player as an ordered list of operations against a starting karma
 * value; nothing here writes karma anywhere. Callers chain add, remove and set to stage
 * operations, then read calculateFinalKarma or getNetChange to preview the result. markCommitted
 * or markRolledBack closes the transaction, after which any further staging throws
 * IllegalStateException.
 */
package world.landfall.landfallessentials.api.karma;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Represents a staged karma transaction that can be committed or rolled back.
 */
public class KarmaTransaction {
    private final UUID playerUUID;
    /**
     * Taken from System.nanoTime at construction, so it is a relative timer reading, not a
     * wall-clock time; startTime holds the wall-clock millis.
     */
    private final long transactionId;
    private final long startTime;
    private final List<Operation> operations;
    private int initialKarma;
    private boolean committed;
    private boolean rolledBack;

    /**
     * A single operation within a transaction.
     */
    public static class Operation {
        public enum Type {
            ADD, REMOVE, SET
        }

        private final Type type;
        private final int amount;
        private final String description;
        private final long timestamp;

        /**
         * A null description is stored as an empty string, so getDescription never returns null;
         * the timestamp is the wall-clock millis when the operation was staged.
         */
        public Operation(Type type, int amount, @Nullable String description) {
            this.type = type;
            this.amount = amount;
            this.description = description != null ? description : "";
            this.timestamp = System.currentTimeMillis();
        }

        public Type getType() { return type; }
        public int getAmount() { return amount; }
        public String getDescription() { return description; }
        public long getTimestamp() { return timestamp; }
    }

    public KarmaTransaction(UUID playerUUID, int initialKarma) {
        this.playerUUID = playerUUID;
        this.transactionId = System.nanoTime();
        this.startTime = System.currentTimeMillis();
        this.operations = new ArrayList<>();
        this.initialKarma = initialKarma;
        this.committed = false;
        this.rolledBack = false;
    }

    /**
     * Add karma in this transaction.
     */
    public KarmaTransaction add(int amount, @Nullable String description) {
        // The state check runs before the amount check, so a closed transaction throws
        // IllegalStateException even for a zero or negative amount; returning this allows chaining
        // such as add(5, a).remove(2, b).
        validateState();
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount to add must be positive");
        }
        operations.add(new Operation(Operation.Type.ADD, amount, description));
        return this;
    }

    /**
     * Remove karma in this transaction.
     */
    public KarmaTransaction remove(int amount, @Nullable String description) {
        validateState();
        if (amount <= 0) {
            throw new IllegalArgumentException("Amount to remove must be positive");
        }
        operations.add(new Operation(Operation.Type.REMOVE, amount, description));
        return this;
    }

    /**
     * Set karma to specific value in this transaction.
     */
    public KarmaTransaction set(int amount, @Nullable String description) {
        validateState();
        // Zero is accepted here, unlike add and remove, which need a strictly positive amount.
        if (amount < 0) {
            throw new IllegalArgumentException("Karma cannot be set to negative value");
        }
        operations.add(new Operation(Operation.Type.SET, amount, description));
        return this;
    }

    /**
     * Calculate what karma would be after all operations.
     */
    public int calculateFinalKarma() {
        // Operations are replayed in staging order, so order matters: from 10, remove 15 then add
        // 5 gives 0 then 5, while add 5 then remove 15 gives 15 then 0. A SET discards everything
        // before it.
        int karma = initialKarma;

        for (Operation op : operations) {
            switch (op.getType()) {
                case ADD:
                    karma += op.getAmount();
                    break;
                case REMOVE:
                    // Removal clamps at zero, so removing more than is held just empties the
                    // balance.
                    karma = Math.max(0, karma - op.getAmount());
                    break;
                case SET:
                    karma = op.getAmount();
                    break;
            }
        }

        return karma;
    }

    /**
     * Check if this transaction would result in negative karma.
     */
    public boolean wouldResultInNegativeKarma() {
        // Since SET rejects negatives and REMOVE clamps to zero, this is true only when
        // initialKarma is negative and every staged operation is an ADD too small to lift it, or
        // when int addition wraps past Integer.MAX_VALUE.
        return calculateFinalKarma() < 0;
    }

    /**
     * Get the net change this transaction would make.
     */
    public int getNetChange() {
        // Reflects the clamping: with initialKarma 3 and a single remove of 10, this gives 0 - 3 =
        // -3, not -10.
        return calculateFinalKarma() - initialKarma;
    }

    /**
     * Validate transaction state before operations.
     */
    private void validateState() {
        if (committed) {
            throw new IllegalStateException("Transaction has already been committed");
        }
        if (rolledBack) {
            throw new IllegalStateException("Transaction has already been rolled back");
        }
    }

    /**
     * Mark transaction as committed.
     */
    public void markCommitted() {
        // Neither mark method checks the current state, so both flags can end up true; toString
        // then reports COMMITTED.
        this.committed = true;
    }

    /**
     * Mark transaction as rolled back.
     */
    public void markRolledBack() {
        this.rolledBack = true;
    }

    // Getters
    public UUID getPlayerUUID() { return playerUUID; }
    public long getTransactionId() { return transactionId; }
    public long getStartTime() { return startTime; }
    /**
     * Returns a copy, so callers cannot add or drop staged operations through the returned list.
     */
    public List<Operation> getOperations() { return new ArrayList<>(operations); }
    public int getInitialKarma() { return initialKarma; }
    public boolean isCommitted() { return committed; }
    public boolean isRolledBack() { return rolledBack; }
    public boolean isEmpty() { return operations.isEmpty(); }
    public int getOperationCount() { return operations.size(); }

    @Override
    public String toString() {
        return String.format("KarmaTransaction[id=%d, player=%s, operations=%d, netChange=%+d, status=%s]",
                transactionId, playerUUID, operations.size(), getNetChange(),
                committed ? "COMMITTED" : rolledBack ? "ROLLED_BACK" : "PENDING");
    }
}

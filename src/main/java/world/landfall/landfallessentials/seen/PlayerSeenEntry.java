package world.landfall.landfallessentials.seen;

/**
 * Represents a player's seen data: name and last seen timestamp.
 * This is a simple record, so it should be immutable.
 */
public record PlayerSeenEntry(String playerName, long lastSeenTimestamp) {
}

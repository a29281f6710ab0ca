/*
 * Holds one teleport request and never changes it: the sender, the target, when it lapses, and
 * whether the target is to move to the sender rather than the sender to the target.
 */
package world.landfall.landfallessentials.tpa;

import java.time.Instant;
import java.util.UUID;

public class TPARequest {
    private final UUID fromPlayer;
    private final UUID toPlayer;
    private final Instant expirationTime;
    private final boolean isTpaHere;

    public TPARequest(UUID fromPlayer, UUID toPlayer, Instant expirationTime, boolean isTpaHere) {
        this.fromPlayer = fromPlayer;
        this.toPlayer = toPlayer;
        this.expirationTime = expirationTime;
        this.isTpaHere = isTpaHere;
    }

    public UUID getFromPlayer() {
        return fromPlayer;
    }

    public UUID getToPlayer() {
        return toPlayer;
    }

    public Instant getExpirationTime() {
        return expirationTime;
    }

    public boolean isTpaHere() {
        return isTpaHere;
    }

    /**
     * Strictly after, so the request still counts as valid at exactly its expiration instant.
     */
    public boolean isExpired() {
        return Instant.now().isAfter(expirationTime);
    }
}

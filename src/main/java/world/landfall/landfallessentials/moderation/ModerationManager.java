/*
 * Keeps the latest mod and resource pack lists reported by each client in memory, keyed by player
 * UUID, and sends request packets to clients with a per-player cooldown. The packet handlers call
 * the two update methods. Each one replaces the player's PlayerModData, completes any futures
 * waiting in awaitModData, and passes the lists to ClientApprovalSystem. Commands read the cache
 * and ask for refreshes. Removal on logout clears the cache entry and the cooldown entry and
 * releases any waiters.
 */
package world.landfall.landfallessentials.moderation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.moderation.approval.ClientApprovalSystem;

public class ModerationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModerationManager.class);
    
    // Store mod data for each player (UUID -> mod list)
    private static final Map<UUID, PlayerModData> playerModData = new ConcurrentHashMap<>();
    
    // Track when we last requested updates from players (UUID -> timestamp)
    private static final Map<UUID, Long> lastRequestTime = new ConcurrentHashMap<>();
    
    // Minimum time between requests for the same player (5 seconds)
    private static final long REQUEST_COOLDOWN_MS = TimeUnit.SECONDS.toMillis(5);

    /**
     * Futures handed out by awaitModData, grouped per player. The whole list is removed at once
     * and every future in it is completed on the next update or removal for that player.
     */
    private static final Map<UUID, List<CompletableFuture<PlayerModData>>> pendingResponses = new ConcurrentHashMap<>();
    
    /**
     * Immutable snapshot. List.copyOf makes unmodifiable copies and throws NullPointerException on
     * a null element, so the getters can return the lists directly.
     */
    public static class PlayerModData {
        private final List<ModListPacket.ModInfo> mods;
        private final List<ModListPacket.ResourcePackInfo> resourcePacks;
        /**
         * Server wall-clock milliseconds when the update was stored, not when the client gathered
         * the data.
         */
        private final long timestamp;
        
        public PlayerModData(List<ModListPacket.ModInfo> mods, List<ModListPacket.ResourcePackInfo> resourcePacks, long timestamp) {
            this.mods = List.copyOf(mods);
            this.resourcePacks = List.copyOf(resourcePacks);
            this.timestamp = timestamp;
        }
        
        public List<ModListPacket.ModInfo> getMods() {
            return mods;
        }
        
        public List<ModListPacket.ResourcePackInfo> getResourcePacks() {
            return resourcePacks;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
    }
    
    /**
     * Replaces the whole entry with new mod and pack lists. A null UUID or a null list is logged
     * and ignored, leaving the cache and any waiters untouched.
     */
    public static void updatePlayerModData(UUID playerUUID, String playerName, List<ModListPacket.ModInfo> mods, List<ModListPacket.ResourcePackInfo> resourcePacks) {
        if (playerUUID == null || mods == null || resourcePacks == null) {
            LOGGER.warn("Attempted to update player mod data with null values");
            return;
        }
        
        try {
            // Any exception here, such as a null element rejected by List.copyOf, is caught below
            // and logged. The cache entry and pending futures are then left as they were.
            PlayerModData data = new PlayerModData(new ArrayList<>(mods), new ArrayList<>(resourcePacks), System.currentTimeMillis());
            playerModData.put(playerUUID, data);

            LOGGER.debug("Updated mod data for player {}: {} mods, {} resource packs", playerUUID, mods.size(), resourcePacks.size());
            // Waiters are completed before the approval call, so an exception thrown there cannot
            // leave them hanging.
            completePending(playerUUID, data);

            // Record client data for approval system
            ClientApprovalSystem.recordClientData(playerUUID, playerName, data.getMods(), data.getResourcePacks());
        } catch (Exception e) {
            LOGGER.error("Failed to update player mod data for {}", playerUUID, e);
        }
    }
    
    /**
     * Replaces only the resource pack list. It keeps the cached mods, or uses an empty list if
     * there are none, and restamps the entry with the current time.
     */
    public static void updatePlayerResourcePackData(UUID playerUUID, String playerName, List<ResourcePackListPacket.ResourcePackInfo> resourcePacks) {
        if (playerUUID == null || resourcePacks == null) {
            LOGGER.warn("Attempted to update player resource pack data with null values");
            return;
        }
        
        try {
            // Get existing mod data or create new entry
            PlayerModData existingData = playerModData.get(playerUUID);
            // The copy is needed because PlayerModData's constructor takes lists. With no earlier
            // entry, the mod list becomes empty, and listPlayerMods treats that as no data.
            List<ModListPacket.ModInfo> existingMods = existingData != null ? new ArrayList<>(existingData.getMods()) : new ArrayList<>();
            
            // Convert ResourcePackListPacket.ResourcePackInfo to ModListPacket.ResourcePackInfo
            List<ModListPacket.ResourcePackInfo> convertedResourcePacks = resourcePacks.stream()
                    .map(rp -> new ModListPacket.ResourcePackInfo(rp.id(), rp.title(), rp.description(), rp.source()))
                    .toList();
            
            // Create updated data with new resource packs but existing mods
            PlayerModData data = new PlayerModData(existingMods, convertedResourcePacks, System.currentTimeMillis());
            playerModData.put(playerUUID, data);

            LOGGER.debug("Updated resource pack data for player {}: {} resource packs", playerUUID, resourcePacks.size());
            // This also completes futures from awaitModData, so a resource-pack-only reply can end
            // a wait that was started for mod data.
            completePending(playerUUID, data);

            // Record client data for approval system
            ClientApprovalSystem.recordClientData(playerUUID, playerName, List.of(), convertedResourcePacks);
        } catch (Exception e) {
            LOGGER.error("Failed to update player resource pack data for {}", playerUUID, e);
        }
    }
    
    /**
     * Returns null both for a null UUID and for a player with no entry, so callers must check for
     * null.
     */
    public static PlayerModData getPlayerModData(UUID playerUUID) {
        if (playerUUID == null) {
            return null;
        }
        return playerModData.get(playerUUID);
    }
    
    public static void removePlayerModData(UUID playerUUID) {
        if (playerUUID == null) {
            return;
        }
        PlayerModData removedData = playerModData.remove(playerUUID);
        lastRequestTime.remove(playerUUID);
        // Completes waiters with removedData, which is null when nothing was cached. Waiters are
        // released at logout instead of waiting until their timeout.
        completePending(playerUUID, removedData);
        if (removedData != null) {
            LOGGER.debug("Removed mod data for player {}", playerUUID);
        } else {
            // This might happen if the player leaves before data is ever received.
            LOGGER.debug("Attempted to remove mod data for player {}, but no data was found.", playerUUID);
        }
    }

    /**
     * Returns a future that completes with the next update for this player, or, on timeout, with
     * the cache as it was when this method was called. A null player gives an already completed
     * future holding null.
     */
    public static CompletableFuture<PlayerModData> awaitModData(ServerPlayer player, long timeoutMs) {
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }

        UUID uuid = player.getUUID();
        CompletableFuture<PlayerModData> future = new CompletableFuture<>();
        // The future is registered before the request is sent, so a reply handled in between still
        // finds it.
        pendingResponses.computeIfAbsent(uuid, k -> new CopyOnWriteArrayList<>()).add(future);

        boolean sent = requestModDataFromPlayer(player);
        // When the request is rate limited or fails, every waiter for this player, not just this
        // one, is completed at once with whatever is cached, which may be null.
        if (!sent) {
            completePending(uuid, getPlayerModData(uuid));
        }

        // The fallback value is read now, not when the timeout expires. For example, with nothing
        // cached and no reply within timeoutMs, the future yields null.
        return future.completeOnTimeout(getPlayerModData(uuid), timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Removing the list before completing the futures means each one is completed only once. A
     * later call finds nothing and returns at once.
     */
    private static void completePending(UUID playerUUID, PlayerModData data) {
        List<CompletableFuture<PlayerModData>> pending = pendingResponses.remove(playerUUID);
        if (pending == null) {
            return;
        }
        for (CompletableFuture<PlayerModData> future : pending) {
            future.complete(data);
        }
    }
    
    /**
     * Returns true only when a packet was handed to PacketDistributor. Example: with the last
     * request at 1000 ms, a call at 4000 ms waits 3000 ms, which is under 5000, so it is rate
     * limited. A call at 6000 ms waits exactly 5000 ms and is sent.
     */
    public static boolean requestModDataFromPlayer(ServerPlayer player) {
        if (player == null) {
            LOGGER.warn("Attempted to request mod data from null player");
            return false;
        }
        
        UUID playerUUID = player.getUUID();
        long now = System.currentTimeMillis();
        
        // Check if we've requested recently
        Long lastRequest = lastRequestTime.get(playerUUID);
        // If there is no stamp yet, as on a first request or after removePlayerModData, the
        // request goes through.
        if (lastRequest != null && (now - lastRequest) < REQUEST_COOLDOWN_MS) {
            LOGGER.debug("Rate limited mod data request for player {}", player.getName().getString());
            return false;
        }
        
        try {
            ModListRequestPacket packet = new ModListRequestPacket(ModListRequestPacket.RequestType.BOTH);
            PacketDistributor.sendToPlayer(player, packet);
            // The stamp is written only after a successful send, so a failed send does not start
            // the cooldown.
            lastRequestTime.put(playerUUID, now);
            
            LOGGER.debug("Requested mod data from player {}", player.getName().getString());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to send mod data request to player {}", player.getName().getString(), e);
            return false;
        }
    }
    
    /**
     * Works like requestModDataFromPlayer but asks for resource packs only. It uses the same
     * lastRequestTime entry, so either kind of request blocks the other for five seconds.
     */
    public static boolean requestResourcePackDataFromPlayer(ServerPlayer player) {
        if (player == null) {
            LOGGER.warn("Attempted to request resource pack data from null player");
            return false;
        }
        
        UUID playerUUID = player.getUUID();
        long now = System.currentTimeMillis();
        
        // Check if we've requested recently
        Long lastRequest = lastRequestTime.get(playerUUID);
        if (lastRequest != null && (now - lastRequest) < REQUEST_COOLDOWN_MS) {
            LOGGER.debug("Rate limited resource pack data request for player {}", player.getName().getString());
            return false;
        }
        
        try {
            ModListRequestPacket packet = new ModListRequestPacket(ModListRequestPacket.RequestType.RESOURCE_PACKS_ONLY);
            PacketDistributor.sendToPlayer(player, packet);
            lastRequestTime.put(playerUUID, now);
            
            LOGGER.debug("Requested resource pack data from player {}", player.getName().getString());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to send resource pack data request to player {}", player.getName().getString(), e);
            return false;
        }
    }
}

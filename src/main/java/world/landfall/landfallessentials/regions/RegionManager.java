package world.landfall.landfallessentials.regions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.database.AsyncDatabaseWriter;
import world.landfall.landfallessentials.database.DatabaseManager;
import world.landfall.landfallessentials.database.JsonToSqliteMigrator;
import world.landfall.landfallessentials.database.RegionDAO;
import world.landfall.landfallessentials.event.MobSpawnHandler;
import world.landfall.landfallessentials.regions.market.MarketConfig;
import world.landfall.landfallessentials.regions.market.MarketManager;

/**
 * Manages regions backed by an SQLite database, with per-player region tracking
 * and cached permission lookups.
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionManager.class);
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
    private static final File REGIONS_FILE = new File(FMLPaths.CONFIGDIR.get().toFile(), "landfallessentials/regions.json");

    // Thread-safe collections for better concurrency
    private static final Map<String, Region> regions = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> playerRegions = new ConcurrentHashMap<>();
    private static final Map<String, String> playerPriorityRegion = new ConcurrentHashMap<>();
    /**
     * Holds the tick of the player's last restriction hit.
     */
    private static final Map<String, Long> playerDamageTimers = new ConcurrentHashMap<>();
    /**
     * Holds the tick of the player's last access denied message.
     */
    private static final Map<String, Long> playerDeniedMessageTimers = new ConcurrentHashMap<>();
    private static final Map<String, String> playerFlightGrantedBy = new ConcurrentHashMap<>();
    /**
     * Holds the player's mayfly value from before a region granted flight, so it can be restored
     * on exit.
     */
    private static final Map<String, Boolean> playerOriginalFlightState = new ConcurrentHashMap<>();

    // Admin bypass tracking
    private static final Set<String> adminBypassPlayers = ConcurrentHashMap.newKeySet();

    // Permission cache with expiration
    private static final Map<String, Map<String, Boolean>> permissionCache = new ConcurrentHashMap<>();
    private static final Map<String, Long> permissionCacheTimestamps = new ConcurrentHashMap<>();
    /**
     * 20 ticks is one second at the normal 20 ticks per second.
     */
    private static final int DAMAGE_INTERVAL_TICKS = 20; // 1 second
    private static final float DAMAGE_AMOUNT = 4.0f;

    // Cache configuration
    private static final int PERMISSION_CACHE_DURATION_TICKS = 40; // 2 seconds
    /**
     * A 5-tick interval means four region checks per second.
     */
    private static final int REGION_CHECK_INTERVAL_TICKS = 5;
    private static final int CACHE_CLEANUP_INTERVAL_TICKS = 1200; // Clean cache every minute
    private static final int MAX_CACHE_SIZE = 1000; // Maximum number of players in the permission cache
    private static long lastCacheCleanup = 0;

    // Background executor for maintenance tasks; shutdown() stops it and initialize() makes a new one
    private static ScheduledExecutorService cleanupExecutor = newCleanupExecutor();

    private static ScheduledExecutorService newCleanupExecutor() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RegionManager-Cleanup");
        t.setDaemon(true);
        return t;
    });
    }

    /**
     * Loads regions from the SQLite database.
     */
    public static void loadRegions() {
        // Clear existing data in a thread-safe manner
        regions.clear();
        playerRegions.clear();
        playerPriorityRegion.clear();
        playerDamageTimers.clear();
        playerDeniedMessageTimers.clear();
        playerFlightGrantedBy.clear();
        playerOriginalFlightState.clear();
        permissionCache.clear();
        permissionCacheTimestamps.clear();

        try {
            Map<String, Region> loadedRegions = RegionDAO.loadAllRegions();
            // A null or empty result leaves the region map empty. A database error is only logged,
            // so the server continues with no regions.
            if (loadedRegions != null && !loadedRegions.isEmpty()) {
                regions.putAll(loadedRegions);
                LOGGER.info("Loaded {} regions from database", regions.size());
                return;
            }

            // If no regions in database, initialize with empty data
            LOGGER.info("No regions found in database, starting with empty region list");

        } catch (SQLException e) {
            LOGGER.error("Failed to load regions from database", e);
        }
    }

    /**
     * Saves all regions to database asynchronously.
     */
    public static void saveRegions() {
        // Queue all regions for async saving (non-blocking)
        for (Region region : regions.values()) {
            AsyncDatabaseWriter.queueRegionSave(region);
        }

        // Refresh visualization if active
        RegionVisualizer.onRegionsChanged();
        RegionVisualizerNew.onRegionsChanged();

        // Clear permission cache since regions may have changed
        RegionBlockManager.clearPermissionCache();

        // Update mob spawn control flags for all dimensions
        MobSpawnHandler.updateSpawnControlFlags();
    }

    /**
     * Adds a region with validation and async database saving.
     * @param region The region to add
     * @return true if the region was added, false if it already exists
     */
    public static boolean addRegion(Region region) {
        // Names are case-sensitive map keys. A duplicate is rejected rather than replacing the
        // stored region.
        if (region == null || regions.containsKey(region.getName())) {
            LOGGER.warn("Attempted to add null region or region with duplicate name: {}",
                       region == null ? "null" : region.getName());
            return false;
        }

        regions.put(region.getName(), region);

        // Queue for async database save
        AsyncDatabaseWriter.queueRegionSave(region);

        // Refresh visualization if active
        RegionVisualizer.onRegionsChanged();
        RegionVisualizerNew.onRegionsChanged();

        // Clear permission cache since new region may affect block permissions
        RegionBlockManager.clearPermissionCache();

        // Update mob spawn control flags for all dimensions
        MobSpawnHandler.updateSpawnControlFlags();

        LOGGER.info("Added region: {}", region.getName());

        // Update mob spawn control flags for this region's dimension
        MobSpawnHandler.onRegionModified(region.getName());

        return true;
    }

    /**
     * Removes a region and cleans up associated player data.
     * @param name The name of the region to remove
     * @return true if the region was removed, false if it didn't exist
     */
    public static boolean removeRegion(String name) {
        // The name is matched exactly, unlike the tag methods, which trim their input first.
        Region removed = regions.remove(name);
        if (removed != null) {
            // Queue for async database delete
            AsyncDatabaseWriter.queueRegionDelete(name);
            MarketManager.removeRegionFromMarket(name);

            // Refresh visualization if active
            RegionVisualizer.onRegionsChanged();
            RegionVisualizerNew.onRegionsChanged();

            // Clear permission cache since removed region may affect block permissions
            RegionBlockManager.clearPermissionCache();

            // Update mob spawn control flags for all dimensions
            MobSpawnHandler.updateSpawnControlFlags();

            LOGGER.info("Removed region: {}", name);

            // Clean up player data for this region
            playerRegions.values().forEach(set -> {
                if (set != null) {
                    set.remove(name);
                }
            });
            playerPriorityRegion.entrySet().removeIf(entry -> name.equals(entry.getValue()));
            
            // Update mob spawn control flags for this region's dimension
            MobSpawnHandler.onRegionModified(name);
            
            return true;
        }
        LOGGER.warn("Attempted to remove non-existent region: {}", name);
        return false;
    }

    public static Region getRegion(String name) {
        return regions.get(name);
    }

    public static Set<String> getRegionNames() {
        // Removing through this view would drop a region from memory without the database delete
        // and cache refresh that removeRegion performs.
        return regions.keySet(); // Live view backed by the region map
    }

    public static Map<String, Region> getAllRegions() {
        // Return a new map copy to prevent modification of the internal map and ensure thread safety if iteration occurs elsewhere.
        return new ConcurrentHashMap<>(regions);
    }

    public static List<Region> getRegionsAt(BlockPos pos, String dimension) {
        List<Region> result = new ArrayList<>();
        for (Region region : regions.values()) {
            if (region.getDimension().equals(dimension) && region.contains(pos)) {
                result.add(region);
            }
        }
        return result;
    }

    public static Set<String> getPlayerRegions(String playerUUID) {
        // Returns a copy, empty when the player is not tracked. It lists only regions the player
        // is allowed in.
        return new HashSet<>(playerRegions.getOrDefault(playerUUID, ConcurrentHashMap.newKeySet()));
    }

    public static String getPlayerPriorityRegion(String playerUUID) {
        return playerPriorityRegion.get(playerUUID);
    }

    /**
     * Gets detailed information about a player's current region status for debugging.
     * @param playerUUID The player's UUID string
     * @return A human-readable string describing the player's region status
     */
    public static String getPlayerRegionInfo(String playerUUID) {
        Set<String> allRegions = getPlayerRegions(playerUUID);
        String priorityRegion = getPlayerPriorityRegion(playerUUID);

        if (allRegions.isEmpty()) {
            return "Player is not in any regions.";
        }

        StringBuilder info = new StringBuilder();
        info.append("Player is in ").append(allRegions.size()).append(" region(s):\n");

        for (String regionName : allRegions) {
            Region region = getRegion(regionName);
            if (region != null) {
                info.append("  - ").append(regionName);
                info.append(" (volume: ").append(region.getVolume()).append(" blocks)");
                if (regionName.equals(priorityRegion)) {
                    info.append(" ← PRIORITY");
                }
                info.append("\n");
            }
        }

        if (priorityRegion != null) {
            // The priority region is the smallest region the player is allowed in.
            info.append("Priority region: ").append(priorityRegion).append(" (smallest volume)");
        }

        return info.toString();
    }

    /**
     * Clean up player data when they disconnect to prevent memory leaks and ghost regions.
     * @param playerUUID The player's UUID string
     */
    public static void cleanupPlayerData(String playerUUID) {
        playerRegions.remove(playerUUID);
        playerPriorityRegion.remove(playerUUID);
        playerDamageTimers.remove(playerUUID);
        playerDeniedMessageTimers.remove(playerUUID);
        playerFlightGrantedBy.remove(playerUUID);
        playerOriginalFlightState.remove(playerUUID);
        permissionCache.remove(playerUUID);
        permissionCacheTimestamps.remove(playerUUID);
        adminBypassPlayers.remove(playerUUID); // Remove admin bypass on disconnect
        // Also clear any per-region cache entries that still hold objects for this player
        try {
            // A string that is not a UUID still has its map entries removed above. Only the
            // per-region caches are skipped.
            UUID uuid = UUID.fromString(playerUUID);
            for (Region region : regions.values()) {
                region.cleanupPlayerCache(uuid);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid UUID format for player cleanup: {}", playerUUID);
        }
        LOGGER.debug("Cleaned up region data for player UUID: {}", playerUUID);
    }

    /**
     * Enables admin bypass mode for a specific player.
     * When enabled, the player can ignore all region restrictions.
     * @param playerUUID The player's UUID string
     * @return true if bypass was enabled, false if it was already enabled
     */
    public static boolean enableAdminBypass(String playerUUID) {
        // Bypass is held only in memory. It is cleared on disconnect and never stored.
        boolean added = adminBypassPlayers.add(playerUUID);
        if (added) {
            LOGGER.info("Enabled admin bypass for player UUID: {}", playerUUID);
        }
        return added;
    }

    /**
     * Disables admin bypass mode for a specific player.
     * @param playerUUID The player's UUID string
     * @return true if bypass was disabled, false if it wasn't enabled
     */
    public static boolean disableAdminBypass(String playerUUID) {
        boolean removed = adminBypassPlayers.remove(playerUUID);
        if (removed) {
            LOGGER.info("Disabled admin bypass for player UUID: {}", playerUUID);
        }
        return removed;
    }

    /**
     * Toggles admin bypass mode for a player.
     * @param playerUUID The player's UUID string
     * @return true if bypass is now enabled, false if it's now disabled
     */
    public static boolean toggleAdminBypass(String playerUUID) {
        if (adminBypassPlayers.contains(playerUUID)) {
            disableAdminBypass(playerUUID);
            return false; // Now disabled
        } else {
            enableAdminBypass(playerUUID);
            return true; // Now enabled
        }
    }

    /**
     * Checks if a player has admin bypass enabled.
     * @param playerUUID The player's UUID string
     * @return true if the player has admin bypass enabled
     */
    public static boolean hasAdminBypass(String playerUUID) {
        return adminBypassPlayers.contains(playerUUID);
    }

    /**
     * Gets all players with admin bypass enabled.
     * @return A copy of the set of player UUIDs with bypass enabled
     */
    public static Set<String> getAdminBypassPlayers() {
        return new HashSet<>(adminBypassPlayers);
    }

    /**
     * Permission check with short-lived per-player caching.
     */
    private static boolean hasPermissionCached(ServerPlayer player, String permission, long currentTime) {
        String playerUUID = player.getUUID().toString();

        // Check cache timestamp - invalidate after PERMISSION_CACHE_DURATION_TICKS
        Long cacheTime = permissionCacheTimestamps.get(playerUUID);
        // The timestamp is kept per player, not per permission, and only an expired or absent one
        // is renewed, so once it expires all the player's cached values are dropped and each is
        // checked again. Example: cached at tick 100, the value is reused through tick 139 and
        // checked again at 140.
        if (cacheTime != null && (currentTime - cacheTime) < PERMISSION_CACHE_DURATION_TICKS) {
            Map<String, Boolean> playerPermissions = permissionCache.get(playerUUID);
            if (playerPermissions != null && playerPermissions.containsKey(permission)) {
                return playerPermissions.get(permission);
            }
        } else {
            permissionCache.remove(playerUUID);
            permissionCacheTimestamps.remove(playerUUID);
        }

        // Cache miss or expired - check permission and update cache
        boolean hasPermission = PermissionUtil.hasPermission(player, permission);
        permissionCache.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>()).put(permission, hasPermission);
        permissionCacheTimestamps.putIfAbsent(playerUUID, currentTime);

        // Enforce cache size limits to prevent memory leaks
        if (permissionCache.size() > MAX_CACHE_SIZE) {
            LOGGER.warn("Permission cache exceeded max size ({}), forcing cleanup", MAX_CACHE_SIZE);
            cleanupPermissionCache(currentTime);
        }

        return hasPermission;
    }

    /**
     * Cleans up expired cache entries.
     */
    private static void cleanupPermissionCache(long currentTime) {
        List<String> expiredPlayers = new ArrayList<>();

        for (Map.Entry<String, Long> entry : permissionCacheTimestamps.entrySet()) {
            // An entry is only dropped once it is more than 80 ticks old. Entries aged 40 to 80
            // ticks stay in the map but are already ignored by the lookup.
            if ((currentTime - entry.getValue()) > (PERMISSION_CACHE_DURATION_TICKS * 2)) {
                expiredPlayers.add(entry.getKey());
            }
        }

        for (String playerUUID : expiredPlayers) {
            permissionCache.remove(playerUUID);
            permissionCacheTimestamps.remove(playerUUID);
        }

        if (!expiredPlayers.isEmpty()) {
            LOGGER.debug("Cleaned up {} expired permission cache entries", expiredPlayers.size());
        }
    }

    /**
     * Server tick handler; checks regions every few ticks and uses cached permission lookups.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }

        // Tick counts are compared with the cache, damage and sound timestamps, which all use the
        // same server clock.
        long currentTime = server.getTickCount();

        // Only check regions every REGION_CHECK_INTERVAL_TICKS (5 ticks instead of every tick)
        if (currentTime % REGION_CHECK_INTERVAL_TICKS != 0) {
            return;
        }

        // Periodic cache cleanup
        if (currentTime - lastCacheCleanup > CACHE_CLEANUP_INTERVAL_TICKS) {
            cleanupPermissionCache(currentTime);
            lastCacheCleanup = currentTime;
        }

        // Tracking is cleared here without running exit effects; region-granted flight is taken
        // back first.
        if (regions.isEmpty()) {
            for (String playerUUID : new HashSet<>(playerFlightGrantedBy.keySet())) {
                ServerPlayer flyer = server.getPlayerList().getPlayer(UUID.fromString(playerUUID));
                if (flyer != null) {
                    removeFlight(flyer);
                }
            }
            // Clean up player tracking if no regions exist to avoid wasted checks.
            if (!playerPriorityRegion.isEmpty()) {
                for (String playerUUID : new HashSet<>(playerPriorityRegion.keySet())) { // Iterate over a copy for safe modification
                    // cleanupPlayerData also drops admin bypass, so any player tracked here loses
                    // bypass mode when the last region is removed.
                    cleanupPlayerData(playerUUID);
                }
                LOGGER.debug("Cleared all player region tracking as no regions are defined.");
            }
            return; // No regions to process, nothing more to do in this tick.
        }

        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }

        // Process all players in a single loop
        for (ServerPlayer player : players) {
            String playerUUID = player.getUUID().toString();

            // Regions the player is actually in, whatever their permissions
            Set<Region> actualCurrentRegions = new HashSet<>();
            for (Region region : regions.values()) {
                if (region.contains(player)) {
                    actualCurrentRegions.add(region);
                }
            }

            // Damage for standing in a restricted region
            boolean inRestrictedRegionThisTick = false;
            Region currentRestrictedRegionForDamage = null;

            // Check if player has admin bypass - they ignore all damage and restrictions
            if (!hasAdminBypass(playerUUID) && !actualCurrentRegions.isEmpty()) {
                List<Region> restrictedRegionsPlayerIsIn = new ArrayList<>();
                for (Region region : actualCurrentRegions) {
                    // Check if this region has permission tags and if player lacks them
                    if (hasPermissionTagsButPlayerLacksPermission(region, player, currentTime)) {
                        restrictedRegionsPlayerIsIn.add(region);
                    }
                }
                // Among several restricted regions, the smallest one decides the message. A null
                // result means none are restricted.
                currentRestrictedRegionForDamage = Region.getSmallestRegion(restrictedRegionsPlayerIsIn);
                if (currentRestrictedRegionForDamage != null) {
                    inRestrictedRegionThisTick = true;
                }
            }

            if (inRestrictedRegionThisTick) {
                Long lastDamageTime = playerDamageTimers.get(playerUUID);
                // Hits land 20 ticks apart, at 4 damage each, which is two hearts per second while
                // inside.
                if (lastDamageTime == null || currentTime >= lastDamageTime + DAMAGE_INTERVAL_TICKS) {
                    DamageSource damageSource = player.damageSources().generic();
                    // Setting this to 10 keeps a longer leftover invulnerability window from
                    // reducing or cancelling this hit.
                    player.invulnerableTime = 10; // Ensure this is set before hurting
                    player.hurt(damageSource, DAMAGE_AMOUNT); // Apply damage
                    playerDamageTimers.put(playerUUID, currentTime);
                    // 5 second cooldown for access denied messages (100 ticks)
                    Long lastMessageTime = playerDeniedMessageTimers.get(playerUUID);
                    if (lastMessageTime == null || currentTime >= lastMessageTime + 100) {
                        playerDeniedMessageTimers.put(playerUUID, currentTime);
                        if (currentRestrictedRegionForDamage.hasAccessDeniedMessage()) {
                            // Every '&' becomes the section sign colour prefix, including any '&'
                            // meant literally.
                            player.sendSystemMessage(Component.literal(currentRestrictedRegionForDamage.getAccessDeniedMessage().replace("&", "§")));
                        } else {
                            player.sendSystemMessage(Component.literal("§cYou are in a restricted area: " + currentRestrictedRegionForDamage.getName()));
                        }
                    }
                    LOGGER.debug("Damaged {} in region {}. Permission tags missing: {}", 
                                player.getName().getString(), currentRestrictedRegionForDamage.getName(),
                                getPermissionTagsFromRegion(currentRestrictedRegionForDamage));
                }
            } else {
                // The timers are dropped once the player is out, so re-entering a restricted region
                // damages them and shows the message on the very first check.
                playerDamageTimers.remove(playerUUID);
                playerDeniedMessageTimers.remove(playerUUID);
            }

            // Regions that allow the player in, from which the priority region is chosen
            Set<Region> allowedRegionsForEffects = new HashSet<>();
            for (Region region : actualCurrentRegions) {
                if (regionAllowsPlayerEntry(region, player, currentTime)) {
                    allowedRegionsForEffects.add(region);
                }
            }

            // Boundary crossing and priority, based on the allowed regions
            String oldPriorityRegionName = playerPriorityRegion.get(playerUUID);
            Region oldPriorityRegion = oldPriorityRegionName != null ? regions.get(oldPriorityRegionName) : null;
            // The smallest allowed region becomes the priority region that drives all enter, exit
            // and looping effects.
            Region newPriorityRegion = Region.getSmallestRegion(allowedRegionsForEffects);
            String newPriorityRegionName = newPriorityRegion != null ? newPriorityRegion.getName() : null;

            // Handle boundary crossing for *effects*
            if (!Objects.equals(oldPriorityRegionName, newPriorityRegionName)) {
                if (oldPriorityRegion != null) { // Player left an old effect region
                    LOGGER.debug("Player {} priority changing FROM {}. Applying exit effects.", player.getName().getString(), oldPriorityRegionName);
                    applyExitEffects(player, oldPriorityRegion, currentTime);
                }
                if (newPriorityRegion != null) { // Player entered a new effect region
                    LOGGER.debug("Player {} priority changing TO {}. Applying enter effects.", player.getName().getString(), newPriorityRegionName);
                    applyEnterEffects(player, newPriorityRegion, currentTime);
                }
            }

            // Update tracked regions and priority (both based on allowed regions)
            if (newPriorityRegionName == null) {
                playerPriorityRegion.remove(playerUUID);
                playerRegions.remove(playerUUID);
            } else {
                playerPriorityRegion.put(playerUUID, newPriorityRegionName);
                playerRegions.put(playerUUID, allowedRegionsForEffects.stream().map(Region::getName).collect(Collectors.toSet()));
            }

            // Looping effects of the priority region
            if (newPriorityRegion != null) { // newPriorityRegion is non-null only if player is allowed in it
                applyLoopingEffects(player, newPriorityRegion, currentTime);
            }

            // Flight granted by region tags
            handlePlayerFlight(player);

            // Show admin bypass status to players with bypass enabled
            if (hasAdminBypass(playerUUID) && currentTime % 20 == 0) { // Once per second
                player.displayClientMessage(Component.literal("§6[ADMIN BYPASS MODE ACTIVE]"), true);
            }
        }
    }

    /**
     * Applies effects when a player enters a region.
     */
    private static void applyEnterEffects(ServerPlayer player, Region region, long currentTime) {
        if (region.hasEntryMessage()) {
            try {
                player.sendSystemMessage(Component.literal(region.getEntryMessage().replace("&", "§")));
            } catch (Exception e) {
                LOGGER.error("Failed to send entry message for region {}: {}", region.getName(), region.getEntryMessage(), e);
            }
        }
        
        // Handle entry actionbar message
        if (region.hasEntryActionbarMessage()) {
            try {
                player.displayClientMessage(Component.literal(region.getEntryActionbarMessage().replace("&", "§")), true);
            } catch (Exception e) {
                LOGGER.error("Failed to send entry actionbar message for region {}: {}", region.getName(), region.getEntryActionbarMessage(), e);
            }
        } else {
            // Show rental status if no custom entry actionbar message
            String rentalMessage = RegionRental.getRentalStatusMessage(region.getName());
            if (rentalMessage != null) {
                try {
                    player.displayClientMessage(Component.literal(rentalMessage), true);
                } catch (Exception e) {
                    LOGGER.error("Failed to send rental status message for region {}: {}", region.getName(), rentalMessage, e);
                }
            }
        }

        if (region.hasSound()) {
            playSoundForPlayer(player, region);
            region.setLastSoundPlayTime(player.getUUID(), currentTime);
        }

        if (region.hasGamemodeOnEntry()) {
            try {
                GameType newGameType = GameType.byName(region.getGamemodeOnEntry().toLowerCase(), null);
                // An unknown name leaves the game mode alone. The game mode is only set when it
                // differs, so staying in the region never resends it.
                if (newGameType == null) {
                    LOGGER.warn("Invalid gamemode string ''{}'' for region {}. Player gamemode not changed.", region.getGamemodeOnEntry(), region.getName());
                } else if (player.gameMode.getGameModeForPlayer() != newGameType) {
                    player.setGameMode(newGameType);
                    LOGGER.debug("Set gamemode to {} for player {} in region {}", newGameType.getName(), player.getName().getString(), region.getName());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to set gamemode for player {} in region {}", player.getName().getString(), region.getName(), e);
            }
        }
    }

    /**
     * Applies effects (like messages and stopping sounds) when a player exits a region.
     */
    private static void applyExitEffects(ServerPlayer player, Region region, long currentTime) {
        if (region.hasExitMessage()) {
            try {
                player.sendSystemMessage(Component.literal(region.getExitMessage().replace("&", "§")));
            } catch (Exception e) {
                LOGGER.error("Failed to send exit message for region {}: {}", region.getName(), region.getExitMessage(), e);
            }
        }
        
        // Handle exit actionbar message
        if (region.hasExitActionbarMessage()) {
            try {
                player.displayClientMessage(Component.literal(region.getExitActionbarMessage().replace("&", "§")), true);
            } catch (Exception e) {
                LOGGER.error("Failed to send exit actionbar message for region {}: {}", region.getName(), region.getExitActionbarMessage(), e);
            }
        }

        if (region.hasSound()) {
            stopSoundForPlayer(player, region);
        }

        if (region.hasGamemodeOnExit()) {
            try {
                GameType newGameType = GameType.byName(region.getGamemodeOnExit().toLowerCase(), null);
                if (newGameType == null) {
                    LOGGER.warn("Invalid gamemodeOnExit string ''{}'' for region {}. Player gamemode not changed.", region.getGamemodeOnExit(), region.getName());
                } else if (player.gameMode.getGameModeForPlayer() != newGameType) {
                    player.setGameMode(newGameType);
                    LOGGER.debug("Set gamemode to {} for player {} on exiting region {}", newGameType.getName(), player.getName().getString(), region.getName());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to set gamemode on exit for player {} in region {}", player.getName().getString(), region.getName(), e);
            }
        }
    }

    /**
     * Handles effects that occur periodically while a player is inside a region (e.g., looping sounds).
     */
    private static void applyLoopingEffects(ServerPlayer player, Region region, long currentTime) {
        if (region.hasSound() && region.getSoundLoopDelayTicks() > 0) {
            // Each player has their own loop timer in the region, started by the entry sound.
            if (currentTime >= region.getLastSoundPlayTime(player.getUUID()) + region.getSoundLoopDelayTicks()) {
                playSoundForPlayer(player, region);
                region.setLastSoundPlayTime(player.getUUID(), currentTime);
            }
        }
    }

    /**
     * Plays the configured sound for the player in the region.
     * Assumes region.hasSound() is true.
     */
    private static void playSoundForPlayer(ServerPlayer player, Region region) {
        // A blank ID plays nothing and is not logged.
        if (region.getSoundEventId() == null || region.getSoundEventId().isBlank()) {
            return; // Should be caught by region.hasSound() but double check
        }
        try {
            // tryParse returns null for a malformed ID instead of throwing.
            ResourceLocation soundLocation = ResourceLocation.tryParse(region.getSoundEventId());
            if (soundLocation == null) {
                LOGGER.warn("Invalid sound event ID: {}", region.getSoundEventId());
                return;
            }
            SoundEvent soundEvent = SoundEvent.createVariableRangeEvent(soundLocation);
            // The category must match a SoundSource constant name, compared in upper case. An
            // unknown name throws IllegalArgumentException and falls back to AMBIENT below.
            SoundSource source = SoundSource.valueOf(region.getSoundCategory().toUpperCase());

            // playNotifySound plays the sound only for the target player.
            player.playNotifySound(soundEvent, source, region.getSoundVolume(), region.getSoundPitch());
            LOGGER.debug("Playing sound {} for player {} in region {}", region.getSoundEventId(), player.getName().getString(), region.getName());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid sound category: {}. Defaulting to AMBIENT. Error: {}", region.getSoundCategory(), e.getMessage());
            try { // Fallback to AMBIENT if category is wrong
                ResourceLocation soundLocation = ResourceLocation.tryParse(region.getSoundEventId());
                SoundEvent soundEvent = SoundEvent.createVariableRangeEvent(soundLocation);
                player.playNotifySound(soundEvent, SoundSource.AMBIENT, region.getSoundVolume(), region.getSoundPitch());
            } catch (Exception ex) {
                LOGGER.error("Failed to play sound (even with default category) for player {} in region {}: {}", player.getName().getString(), region.getName(), region.getSoundEventId(), ex);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to play sound for player {} in region {}: {}", player.getName().getString(), region.getName(), region.getSoundEventId(), e);
        }
    }

    private static void stopSoundForPlayer(ServerPlayer player, Region region) {
        if (region.getSoundEventId() == null || region.getSoundEventId().isBlank()) {
            return; // Should be caught by region.hasSound(), but good to double check
        }
        try {
            ResourceLocation soundLocation = ResourceLocation.tryParse(region.getSoundEventId());
            if (soundLocation == null) {
                LOGGER.warn("Invalid sound event ID for stopping: {}", region.getSoundEventId());
                return;
            }
            SoundSource source = SoundSource.valueOf(region.getSoundCategory().toUpperCase());

            // The stop packet only needs the ResourceLocation and SoundSource.
            player.connection.send(new ClientboundStopSoundPacket(soundLocation, source));
            LOGGER.debug("Stopping sound {} for player {} on exiting region {}", region.getSoundEventId(), player.getName().getString(), region.getName());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid sound category for stopping: {}. Defaulting to AMBIENT. Error: {}", region.getSoundCategory(), e.getMessage());
            try { // Fallback to AMBIENT if category is wrong
                ResourceLocation soundLocation = ResourceLocation.tryParse(region.getSoundEventId());
                player.connection.send(new ClientboundStopSoundPacket(soundLocation, SoundSource.AMBIENT));
            } catch (Exception ex) {
                LOGGER.error("Failed to stop sound (even with default category) for player {} in region {}: {}", player.getName().getString(), region.getName(), region.getSoundEventId(), ex);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to stop sound for player {} in region {}: {}", player.getName().getString(), region.getName(), region.getSoundEventId(), e);
        }
    }

    /**
     * Initializes the RegionManager with database and background tasks.
     * Call this once during server startup.
     *
     * @param server The Minecraft server instance
     */
    public static void initialize(MinecraftServer server) {
        try {
            // Initialize database manager with the world folder
            File worldFolder = server.getWorldPath(LevelResource.ROOT).toFile();
            // The database must be initialised before the async writer, the migrator and
            // loadRegions, which all use it.
            DatabaseManager.initialize(worldFolder);
            LOGGER.info("Database connection pool initialized");

            // Initialize async database writer
            AsyncDatabaseWriter.initialize();
            LOGGER.info("Async database writer initialized");

            // Run migration from JSON to SQLite if needed
            boolean migrated = JsonToSqliteMigrator.migrateIfNeeded();
            if (migrated) {
                LOGGER.info("Successfully migrated from JSON to SQLite");
            }

            // Load regions from database
            loadRegions();

            // Start background cleanup task
            if (cleanupExecutor.isShutdown()) {
                cleanupExecutor = newCleanupExecutor();
            }
            cleanupExecutor.scheduleAtFixedRate(() -> {
                try {
                    cleanupPermissionCache(server.getTickCount());
                    LOGGER.debug("Performed scheduled permission cache cleanup");
                } catch (Exception e) {
                    LOGGER.error("Error during scheduled cache cleanup", e);
                }
            }, 5, 5, TimeUnit.MINUTES); // Run every 5 minutes

            LOGGER.info("RegionManager initialized with scheduled cleanup tasks");
        } catch (SQLException e) {
            LOGGER.error("Failed to initialize database for RegionManager", e);
            // Rethrown so server startup fails instead of running without a database.
            throw new RuntimeException("Failed to initialize RegionManager database", e);
        }
    }

    /**
     * Shuts down background tasks and cleanup, including async writer.
     * Call this during server shutdown.
     */
    public static void shutdown() {
        try {
            // Flush and shutdown async database writer
            LOGGER.info("Shutting down async database writer...");
            // The writer is shut down before the connection pool, so queued saves can still reach
            // the database.
            AsyncDatabaseWriter.shutdown();

            // Shutdown database connection pool
            LOGGER.info("Shutting down database connection pool...");
            DatabaseManager.shutdown();

            cleanupExecutor.shutdown();
            // Waits up to 5 seconds for a running cleanup, then interrupts it.
            if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupExecutor.shutdownNow();
            }
            LOGGER.info("RegionManager shutdown complete");
        } catch (InterruptedException e) {
            cleanupExecutor.shutdownNow();
            // Restores the interrupt flag cleared by awaitTermination.
            Thread.currentThread().interrupt();
        }
    }

    // ==========================================
    // Tag-related methods
    // ==========================================

    /**
     * Checks if a player is currently in any region with the specified tag.
     *
     * @param player The player to check
     * @param tag The tag to search for
     * @return true if the player is in any region with the specified tag
     */
    public static boolean isPlayerInTaggedRegion(Player player, String tag) {
        // A blank tag never matches. Tags are compared after trimming.
        if (player == null || tag == null || tag.trim().isEmpty()) {
            return false;
        }

        String playerUUID = player.getUUID().toString();
        // The set is refreshed only every 5 ticks, so it can trail the player's position by up to
        // 4 ticks.
        Set<String> currentRegions = playerRegions.getOrDefault(playerUUID, ConcurrentHashMap.newKeySet());

        for (String regionName : currentRegions) {
            Region region = regions.get(regionName);
            if (region != null && region.hasTag(tag.trim())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets all tags from regions that the player is currently in.
     *
     * @param player The player to check
     * @return Set of all tags from regions the player is in
     */
    public static Set<String> getPlayerRegionTags(Player player) {
        if (player == null) {
            // A new, mutable set is returned even for a null player.
            return ConcurrentHashMap.newKeySet();
        }

        String playerUUID = player.getUUID().toString();
        Set<String> currentRegions = playerRegions.getOrDefault(playerUUID, ConcurrentHashMap.newKeySet());
        Set<String> allTags = ConcurrentHashMap.newKeySet();

        for (String regionName : currentRegions) {
            Region region = regions.get(regionName);
            if (region != null) {
                allTags.addAll(region.getTags());
            }
        }

        return allTags;
    }

    /**
     * Gets all regions that have the specified tag.
     *
     * @param tag The tag to search for
     * @return List of region names that have the specified tag
     */
    public static List<String> getRegionsWithTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            return new ArrayList<>();
        }

        String trimmedTag = tag.trim();
        return regions.values().stream()
                .filter(region -> region.hasTag(trimmedTag))
                .map(Region::getName)
                .collect(Collectors.toList());
    }

    /**
     * Gets all unique tags across all regions.
     * 
     * @return Set of all unique tags in the system
     */
    public static Set<String> getAllTags() {
        Set<String> allTags = ConcurrentHashMap.newKeySet();
        for (Region region : regions.values()) {
            allTags.addAll(region.getTags());
        }
        return allTags;
    }

    /**
     * Gets all tags for a specific region.
     * 
     * @param regionName The name of the region
     * @return Set of tags for the region, or empty set if region doesn't exist
     */
    public static Set<String> getRegionTags(String regionName) {
        if (regionName == null || regionName.trim().isEmpty()) {
            return ConcurrentHashMap.newKeySet();
        }
        
        Region region = regions.get(regionName.trim());
        if (region != null) {
            return region.getTags();
        }
        
        return ConcurrentHashMap.newKeySet();
    }

    /**
     * Checks if a region has a specific tag.
     * 
     * @param regionName The name of the region
     * @param tag The tag to check for
     * @return true if the region exists and has the specified tag
     */
    public static boolean regionHasTag(String regionName, String tag) {
        if (regionName == null || regionName.trim().isEmpty() || tag == null || tag.trim().isEmpty()) {
            return false;
        }
        
        Region region = regions.get(regionName.trim());
        return region != null && region.hasTag(tag.trim());
    }

    /**
     * Adds a tag to a region and saves to database.
     * 
     * @param regionName The name of the region
     * @param tag The tag to add
     * @return true if the tag was added, false if region doesn't exist or tag was invalid
     */
    public static boolean addTagToRegion(String regionName, String tag) {
        if (regionName == null || regionName.trim().isEmpty() || tag == null || tag.trim().isEmpty()) {
            return false;
        }
        
        Region region = regions.get(regionName.trim());
        if (region != null) {
            boolean added = region.addTag(tag.trim());
            // The save and spawn-flag update run only when addTag reports a change.
            if (added) {
                AsyncDatabaseWriter.queueRegionSave(region);
                LOGGER.info("Added tag '{}' to region '{}'", tag.trim(), regionName.trim());
                // Update mob spawn control flags if spawn-related tag was added
                MobSpawnHandler.onRegionModified(regionName.trim());
                // A rentable:<market>[:permission] tag naming a market puts the region in that market
                if (tag.trim().startsWith("rentable:")) {
                    MarketManager.addRegionToMarket(tag.trim().split(":", 3)[1], regionName.trim());
                }
            }
            return added;
        }
        
        return false;
    }

    /**
     * Removes a tag from a region and saves to database.
     * 
     * @param regionName The name of the region
     * @param tag The tag to remove
     * @return true if the tag was removed, false if region doesn't exist or tag wasn't found
     */
    public static boolean removeTagFromRegion(String regionName, String tag) {
        if (regionName == null || regionName.trim().isEmpty() || tag == null || tag.trim().isEmpty()) {
            return false;
        }
        
        Region region = regions.get(regionName.trim());
        if (region != null) {
            boolean removed = region.removeTag(tag.trim());
            if (removed) {
                AsyncDatabaseWriter.queueRegionSave(region);
                LOGGER.info("Removed tag '{}' from region '{}'", tag.trim(), regionName.trim());
                // Update mob spawn control flags if spawn-related tag was removed
                MobSpawnHandler.onRegionModified(regionName.trim());
                // Removing the rentable tag of the region's market takes the region out of it
                MarketConfig market = MarketManager.getMarketForRegion(regionName.trim());
                if (market != null && tag.trim().startsWith("rentable:")
                        && market.getName().equals(tag.trim().split(":", 3)[1])) {
                    MarketManager.removeRegionFromMarket(regionName.trim());
                }
            }
            return removed;
        }
        
        return false;
    }

    /**
     * Clears all tags from a region and saves to database.
     * 
     * @param regionName The name of the region
     * @return true if tags were cleared, false if region doesn't exist or had no tags
     */
    public static boolean clearRegionTags(String regionName) {
        if (regionName == null || regionName.trim().isEmpty()) {
            return false;
        }
        
        Region region = regions.get(regionName.trim());
        // A region with no tags returns false and nothing is saved.
        if (region != null && region.hasTags()) {
            region.clearTags();
            AsyncDatabaseWriter.queueRegionSave(region);
            LOGGER.info("Cleared all tags from region '{}'", regionName.trim());
            // Update mob spawn control flags since spawn-related tags were removed
            MobSpawnHandler.onRegionModified(regionName.trim());
            // Its rentable tag is gone too, so the region leaves its market
            MarketManager.removeRegionFromMarket(regionName.trim());
            return true;
        }
        
        return false;
    }

    // ========================================
    // Flight-related methods
    // ========================================

    /**
     * Checks if a player has permission to fly in their current regions.
     * Only checks flight-related tags (flight:permission).
     * 
     * @param player The player to check
     * @return The name of the first region that grants flight permission, or null if none
     */
    private static String getFlightGrantingRegion(ServerPlayer player) {
        String playerUUID = player.getUUID().toString();
        Set<String> currentRegions = playerRegions.getOrDefault(playerUUID, ConcurrentHashMap.newKeySet());
        
        for (String regionName : currentRegions) {
            Region region = regions.get(regionName);
            if (region != null) {
                // Check only for flight-related tags: flight:permission
                for (String tag : region.getTags()) {
                    // "flight:" is 7 characters. The length check rejects a bare "flight:" tag
                    // with an empty node.
                    if (tag.startsWith("flight:") && tag.length() > 7) {
                        String permissionNode = tag.substring(7); // Remove "flight:" prefix
                        // The same tick clock as the region checks is used, so flight checks share
                        // the permission cache.
                        if (hasPermissionCached(player, permissionNode, player.getServer().getTickCount())) {
                            return regionName;
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Grants flight to a player from a specific region.
     * 
     * @param player The player to grant flight to
     * @param grantingRegion The name of the region granting flight permission
     */
    private static void grantFlight(ServerPlayer player, String grantingRegion) {
        String playerUUID = player.getUUID().toString();
        
        // Store original flight state if not already stored
        if (!playerOriginalFlightState.containsKey(playerUUID)) {
            playerOriginalFlightState.put(playerUUID, player.getAbilities().mayfly);
        }
        
        // Grant flight ability
        player.getAbilities().mayfly = true;
        // Start flying immediately
        player.getAbilities().flying = true;
        player.onUpdateAbilities(); // This syncs the changes to the client
        
        playerFlightGrantedBy.put(playerUUID, grantingRegion);
        LOGGER.debug("Granted flight to player {} by region {}", player.getName().getString(), grantingRegion);
    }

    /**
     * Removes flight from a player when they exit flight-granting regions.
     * 
     * @param player The player to remove flight from
     */
    private static void removeFlight(ServerPlayer player) {
        String playerUUID = player.getUUID().toString();
        
        // Only restore abilities if we stored an original state when granting flight
        Boolean originalState = playerOriginalFlightState.get(playerUUID);
        if (originalState != null) {
            player.getAbilities().mayfly = originalState;
            // If the player could not fly originally, also stop flying
            if (!originalState) {
                player.getAbilities().flying = false;
            }
            player.onUpdateAbilities(); // This syncs the changes to the client
        }
        
        // Clean up tracking data
        String grantingRegion = playerFlightGrantedBy.remove(playerUUID);
        playerOriginalFlightState.remove(playerUUID);
        
        LOGGER.debug("Removed flight from player {} (was granted by region {})", player.getName().getString(), grantingRegion);
    }

    /**
     * Handles flight ability for a player based on their current regions.
     * 
     * @param player The player to handle flight for
     */
    private static void handlePlayerFlight(ServerPlayer player) {
        String playerUUID = player.getUUID().toString();
        String currentFlightRegion = playerFlightGrantedBy.get(playerUUID);
        String shouldGrantFlightRegion = getFlightGrantingRegion(player);
        
        // A change of granting region removes flight first. removeFlight restores mayfly and
        // clears the stored original, so grantFlight records that restored value again instead of
        // the granted true.
        if (shouldGrantFlightRegion != null && !shouldGrantFlightRegion.equals(currentFlightRegion)) {
            // Player should have flight from a different region, or for the first time
            if (currentFlightRegion != null) {
                removeFlight(player); // Remove from old region first to preserve original state
            }
            grantFlight(player, shouldGrantFlightRegion);
        } else if (shouldGrantFlightRegion == null && currentFlightRegion != null) {
            // Player should no longer have flight
            removeFlight(player);
        }
    }

    /**
     * Clears flight-related tracking data for a player.
     * 
     * @param playerUUID The UUID of the player
     */
    private static void cleanupPlayerFlightData(String playerUUID) {
        playerFlightGrantedBy.remove(playerUUID);
        playerOriginalFlightState.remove(playerUUID);
    }

    /**
     * Represents a node in the region hierarchy tree.
     */
    public static class RegionNode {
        private final String regionName;
        private final Region region;
        private final List<RegionNode> children;
        private RegionNode parent;

        public RegionNode(String regionName, Region region) {
            this.regionName = regionName;
            this.region = region;
            this.children = new ArrayList<>();
            this.parent = null;
        }

        /**
         * A node's parent is set only here. Within one build, each child is attached to at most
         * one parent.
         */
        public void addChild(RegionNode child) {
            children.add(child);
            child.parent = this;
        }

        public String getRegionName() { return regionName; }
        public Region getRegion() { return region; }
        /**
         * Returns a copy so callers cannot change the tree.
         */
        public List<RegionNode> getChildren() { return new ArrayList<>(children); }
        public RegionNode getParent() { return parent; }
        public boolean hasChildren() { return !children.isEmpty(); }
        public boolean isTopLevel() { return parent == null; }
    }

    /**
     * Builds a hierarchical tree structure of regions based on containment.
     * Regions that are completely contained within other regions become children.
     * 
     * @return Map of region names to RegionNode objects representing the tree structure
     */
    public static Map<String, RegionNode> buildRegionHierarchy() {
        // The tree is rebuilt on every call, with n × (n − 1) containment tests. For example, 100
        // regions means 9,900 tests. buildRegionTree rebuilds it again at every level of
        // recursion.
        Map<String, RegionNode> nodeMap = new ConcurrentHashMap<>();
        
        // Create nodes for all regions
        for (Map.Entry<String, Region> entry : regions.entrySet()) {
            nodeMap.put(entry.getKey(), new RegionNode(entry.getKey(), entry.getValue()));
        }
        
        // Build parent-child relationships
        for (Map.Entry<String, RegionNode> childEntry : nodeMap.entrySet()) {
            Region childRegion = childEntry.getValue().getRegion();
            RegionNode bestParent = null;
            // Long.MAX_VALUE ensures the first containing region found is always taken.
            long smallestParentVolume = Long.MAX_VALUE;
            
            // Find the smallest parent region that completely contains this child
            for (Map.Entry<String, RegionNode> parentEntry : nodeMap.entrySet()) {
                if (childEntry.getKey().equals(parentEntry.getKey())) {
                    continue; // Can't be parent of itself
                }
                
                Region parentRegion = parentEntry.getValue().getRegion();
                
                // Check if parent completely contains child
                if (childRegion.isFullyContainedWithin(parentRegion)) {
                    long parentVolume = parentRegion.getVolume();
                    // The strict comparison keeps the first region found among parents of equal
                    // volume. Which one that is depends on map iteration order.
                    if (parentVolume < smallestParentVolume) {
                        bestParent = parentEntry.getValue();
                        smallestParentVolume = parentVolume;
                    }
                }
            }
            
            // Set up the parent-child relationship
            if (bestParent != null) {
                bestParent.addChild(childEntry.getValue());
            }
        }
        
        return nodeMap;
    }

    /**
     * Gets all top-level regions (regions not contained within other regions).
     * 
     * @return List of top-level region names
     */
    public static List<String> getTopLevelRegions() {
        Map<String, RegionNode> hierarchy = buildRegionHierarchy();
        List<String> topLevel = new ArrayList<>();
        
        for (RegionNode node : hierarchy.values()) {
            if (node.isTopLevel()) {
                topLevel.add(node.getRegionName());
            }
        }
        
        // Sorted for stable display. Children inside buildRegionTree keep hierarchy order instead.
        topLevel.sort(String::compareTo);
        return topLevel;
    }

    /**
     * Gets the immediate child regions of a specific region.
     * 
     * @param regionName The name of the parent region
     * @return List of child region names
     */
    public static List<String> getChildRegions(String regionName) {
        Map<String, RegionNode> hierarchy = buildRegionHierarchy();
        RegionNode node = hierarchy.get(regionName);
        if (node == null) {
            return new ArrayList<>();
        }
        
        List<String> children = new ArrayList<>();
        for (RegionNode child : node.getChildren()) {
            children.add(child.getRegionName());
        }
        
        children.sort(String::compareTo);
        return children;
    }

    /**
     * Gets the parent region of a specific region (if any).
     * 
     * @param regionName The name of the child region
     * @return The parent region name, or null if it's a top-level region
     */
    public static String getParentRegion(String regionName) {
        Map<String, RegionNode> hierarchy = buildRegionHierarchy();
        RegionNode node = hierarchy.get(regionName);
        if (node == null || node.getParent() == null) {
            return null;
        }
        
        return node.getParent().getRegionName();
    }

    /**
     * Builds a tree string representation of the region hierarchy for display.
     * 
     * @param regionName The root region to start from (null for all top-level regions)
     * @param indent The current indentation level
     * @param prefix The prefix for tree formatting
     * @param isLast Whether this is the last child of its parent
     * @return String representation of the tree structure
     */
    public static String buildRegionTree(String regionName, String indent, String prefix, boolean isLast) {
        StringBuilder tree = new StringBuilder();
        Map<String, RegionNode> hierarchy = buildRegionHierarchy();
        
        if (regionName == null) {
            // Start from all top-level regions
            List<String> topLevel = getTopLevelRegions();
            for (int i = 0; i < topLevel.size(); i++) {
                String topRegion = topLevel.get(i);
                boolean last = (i == topLevel.size() - 1);
                // Top-level nodes get no indent and no branch prefix.
                tree.append(buildRegionTree(topRegion, "", "", last));
            }
        } else {
            RegionNode node = hierarchy.get(regionName);
            if (node == null) {
                return "";
            }
            
            Region region = node.getRegion();
            
            // Add current region with formatting
            tree.append(indent).append(prefix);
            tree.append("§e").append(regionName); // Highlight region name
            tree.append(" §7(").append(region.getVolume()).append(" blocks");
            if (region.hasTags()) {
                tree.append(", tags: ").append(String.join(",", region.getTags()));
            }
            tree.append(")\n");
            
            // Add children
            List<RegionNode> children = node.getChildren();
            for (int i = 0; i < children.size(); i++) {
                RegionNode child = children.get(i);
                boolean childIsLast = (i == children.size() - 1);
                // The bar continues below a node that has later siblings. Under the last sibling
                // only spaces are added. Example: a child of a non-last top-level node gets indent
                // "│ " and prefix "└─" or "├─".
                String childIndent = indent + (isLast ? "  " : "│ ");
                String childPrefix = childIsLast ? "└─" : "├─";
                
                tree.append(buildRegionTree(child.getRegionName(), childIndent, childPrefix, childIsLast));
            }
        }
        
        return tree.toString();
    }

    // ========================================
    // Permission helper methods
    // ========================================

    /**
     * Checks if a region has permission tags but the player lacks those permissions.
     * This is used for damage logic and restriction checking.
     */
    private static boolean hasPermissionTagsButPlayerLacksPermission(Region region, ServerPlayer player, long currentTime) {
        // Check for permission tags in the region
        for (String tag : region.getTags()) {
            if (tag.startsWith("permission:")) {
                // "permission:" is 11 characters. A bare "permission:" tag passes an empty node to
                // the permission check. Every permission tag must be held, so one missing node is
                // enough to restrict.
                String permissionNode = tag.substring(11); // Remove "permission:" prefix
                if (!hasPermissionCached(player, permissionNode, currentTime)) {
                    // Player lacks at least one required permission
                    return true;
                }
            }
        }
        // No permission tags or player has all required permissions
        return false;
    }

    /**
     * Checks if a player is allowed to enter a region based on permission tags.
     * Returns true if region has no permission tags or if player has all required permissions.
     */
    private static boolean regionAllowsPlayerEntry(Region region, ServerPlayer player, long currentTime) {
        // Check if player has admin bypass - they can enter all regions
        String playerUUID = player.getUUID().toString();
        if (hasAdminBypass(playerUUID)) {
            return true;
        }

        // Check for permission tags
        for (String tag : region.getTags()) {
            if (tag.startsWith("permission:")) {
                String permissionNode = tag.substring(11); // Remove "permission:" prefix
                if (!hasPermissionCached(player, permissionNode, currentTime)) {
                    // Player lacks at least one required permission
                    return false;
                }
            }
        }
        // No permission tags or player has all required permissions
        return true;
    }

    /**
     * Gets a comma-separated list of permission tags from a region for debugging/messages.
     */
    private static String getPermissionTagsFromRegion(Region region) {
        // Permission nodes are joined with ", ". "none" means the region has no permission tags.
        return region.getTags().stream()
                .filter(tag -> tag.startsWith("permission:"))
                .map(tag -> tag.substring(11)) // Remove "permission:" prefix
                .reduce((a, b) -> a + ", " + b)
                .orElse("none");
    }

}

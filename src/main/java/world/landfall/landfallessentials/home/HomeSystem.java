/*
 * Keeps each player's named homes on the server. Bed place and break events turn the home tied to
 * a bed on or off, and the static methods create, list, delete and teleport to homes. All state
 * lives in one HomeData fetched from the overworld, so every dimension shares a single store keyed
 * by player UUID, and beds are keyed by foot position plus dimension. Limits and cooldowns combine
 * config defaults with values from HomeLuckPermsIntegration, which initialize sets up once after
 * the server starts. Most public methods return a neutral value when no server is running.
 */
package world.landfall.landfallessentials.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;

/**
 * Main coordinator for the home system.
 * Server-side code is guarded against running where no server is (the guards let a dedicated and
 * an integrated single-player or LAN server through).
 */
@EventBusSubscriber
public class HomeSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(HomeSystem.class);
    /**
     * Anchored, so the whole name must be letters, digits, underscore or hyphen: "my_home-2"
     * matches, "my home" fails on the space. Length is checked separately in isValidHomeName.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * Becomes true only after the LuckPerms integration has initialized; it makes initialize a
     * no-op on repeat calls and makes getLuckPermsStatus report "Not initialized" until then.
     */
    private static boolean initialized = false;

    // Bed blocks can always be broken - we just manage the home status automatically
    // This allows players to use their beds normally without restrictions

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Guard against client-side execution
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }

        // Safe to reach more than once, since initialize only logs at debug level when already
        // done.
        initialize();
    }

    /**
     * With bed homes required, breaking either half of a bed hands that bed's foot position and
     * dimension to HomeData.disableHomeByBed, so the bed can still be broken freely.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Server-side guard
        if (ServerLifecycleHooks.getCurrentServer() == null || !Config.requireBedForHomes) {
            return;
        }

        BlockState state = event.getState();
        if (!(state.getBlock() instanceof BedBlock)) {
            return;
        }

        BlockPos bedPos = event.getPos();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            ResourceKey<Level> dimension = serverLevel.dimension();

            // Get the foot position for consistency
            BlockPos footPos = bedPos;
            if (state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                // A bed's FACING points from foot to head, so the head steps back along the
                // opposite direction: a head at (10, 64, 5) facing north gives a foot at (10, 64,
                // 6). Both halves then map to the same key that setHome stores through
                // findNearbyBed.
                footPos = bedPos.relative(state.getValue(BedBlock.FACING).getOpposite());
            }

            // The store always comes from the overworld, whatever dimension the bed is in; the
            // dimension goes along as part of the key instead.
            HomeData data = HomeData.get(serverLevel.getServer().overworld());
            data.disableHomeByBed(footPos, dimension);
        }
    }

    /**
     * Mirror of onBlockPlace for breaking: placing a bed passes its foot position and dimension to
     * HomeData.enableHomeByBed, using the same head-to-foot mapping.
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Server-side guard
        if (ServerLifecycleHooks.getCurrentServer() == null || !Config.requireBedForHomes) {
            return;
        }

        BlockState state = event.getPlacedBlock();
        if (!(state.getBlock() instanceof BedBlock)) {
            return;
        }

        BlockPos bedPos = event.getPos();
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            ResourceKey<Level> dimension = serverLevel.dimension();

            // Get the foot position for consistency
            BlockPos footPos = bedPos;
            if (state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                footPos = bedPos.relative(state.getValue(BedBlock.FACING).getOpposite());
            }

            HomeData data = HomeData.get(serverLevel.getServer().overworld());
            data.enableHomeByBed(footPos, dimension);
        }
    }

    /**
     * Runs its setup once per server. If HomeLuckPermsIntegration.initialize throws, the flag
     * below stays false and a later call tries again.
     */
    public static void initialize() {
        if (initialized) {
            LOGGER.debug("HomeSystem already initialized.");
            return;
        }

        // Double-check we're server-side
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            LOGGER.warn("HomeSystem.initialize() called on client. Skipping.");
            return;
        }

        LOGGER.info("Initializing HomeSystem...");

        // Initialize LuckPerms integration
        HomeLuckPermsIntegration.initialize();

        initialized = true;
        LOGGER.info("HomeSystem initialized successfully. Bed requirement: {}", Config.requireBedForHomes);
    }

    /**
     * Returns null when no server is running; every caller turns that null into its own neutral
     * result such as false, 0, an empty collection or DATA_ERROR.
     */
    private static HomeData getHomeData(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }

        // Always use overworld for home data storage
        return HomeData.get(player.getServer().overworld());
    }

    /**
     * Scans the 125 blocks within 2 of the player on each axis and returns the first bed met in
     * loop order, not the nearest. A bed at offset (-2, 0, 0) wins over one at (1, 0, 0) because x
     * starts at -2. Returns null when none is found.
     */
    private static BlockPos findNearbyBed(ServerPlayer player) {
        BlockPos playerPos = player.blockPosition();
        ServerLevel level = player.serverLevel();

        // Check 5x5x5 area around player
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos checkPos = playerPos.offset(x, y, z);
                    BlockState state = level.getBlockState(checkPos);

                    if (state.getBlock() instanceof BedBlock) {
                        // Always return the foot position for consistency
                        BlockPos footPos = checkPos;
                        if (state.hasProperty(BedBlock.PART) && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                            footPos = checkPos.relative(state.getValue(BedBlock.FACING).getOpposite());
                        }
                        return footPos;
                    }
                }
            }
        }

        return null; // No bed found
    }

    public static Map<String, Home> getPlayerHomes(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return new HashMap<>();
        }

        HomeData data = getHomeData(player);
        // Returns whatever the store gives, disabled homes included; filtering by state and limit
        // happens in getAccessibleHomes.
        return data != null ? data.getPlayerHomes(player.getUUID()) : new HashMap<>();
    }

    public static Home getHome(ServerPlayer player, String homeName) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }

        HomeData data = getHomeData(player);
        return data != null ? data.getHome(player.getUUID(), homeName) : null;
    }

    // Base limit plus LuckPerms bonus homes
    public static int getMaxHomes(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return Config.defaultMaxHomes;
        }

        int baseHomes = Config.defaultMaxHomes;
        int bonusHomes = HomeLuckPermsIntegration.getBonusHomes(player);

        // With defaultMaxHomes 3 and 2 bonus homes the limit is 5. setHome and getAccessibleHomes
        // both read this value, so lowering it locks homes rather than deleting them.
        return baseHomes + bonusHomes;
    }

    // LuckPerms override if set, otherwise the configured default
    public static long getCooldownTime(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return Config.defaultHomeCooldown;
        }

        // Check for LuckPerms override first
        long override = HomeLuckPermsIntegration.getCooldownOverride(player);
        // Any override of 0 or more replaces the default, 0 included; a negative value means no
        // override.
        if (override >= 0) {
            return override;
        }

        return Config.defaultHomeCooldown;
    }

    public static boolean isOnCooldown(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return false;
        }

        HomeData data = getHomeData(player);
        if (data == null) {
            return false;
        }
        // Read on each call, so a changed permission or config applies at once to the last
        // teleport time already stored.
        long cooldownTime = getCooldownTime(player);
        return data.isOnCooldown(player.getUUID(), cooldownTime);
    }

    public static long getRemainingCooldown(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return 0;
        }

        HomeData data = getHomeData(player);
        if (data == null) {
            return 0;
        }
        long cooldownTime = getCooldownTime(player);
        return data.getRemainingCooldown(player.getUUID(), cooldownTime);
    }

    /**
     * Rejects null or empty names, then names longer than Config.maxHomeNameLength before the
     * pattern runs. With a limit of 16, "base_1" passes and a 17-character name fails. Unlike most
     * methods here, it needs no server.
     */
    public static boolean isValidHomeName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }

        if (name.length() > Config.maxHomeNameLength) {
            return false;
        }

        return VALID_NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Checks run in a fixed order: name, store, bed rules, then the home limit. The first failure
     * decides the result, and nothing is written until every check passes.
     */
    public static HomeSetResult setHome(ServerPlayer player, String homeName) {
        // Client-side guard
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return HomeSetResult.CLIENT_SIDE;
        }

        // Validate home name
        if (!isValidHomeName(homeName)) {
            return HomeSetResult.INVALID_NAME;
        }

        HomeData data = getHomeData(player);
        if (data == null) {
            return HomeSetResult.DATA_ERROR;
        }

        // Check if bed is required and present
        BlockPos bedPosition = null;
        // When beds are required, the player must stand within 2 blocks of a bed that is unclaimed
        // or already theirs.
        if (Config.requireBedForHomes) {
            bedPosition = findNearbyBed(player);
            if (bedPosition == null) {
                return HomeSetResult.NO_BED_NEARBY;
            }

            // Check if bed is already claimed by someone else
            UUID bedOwner = data.getBedOwner(bedPosition, player.level().dimension());
            // A null owner means the bed is unclaimed; a bed the player already owns passes.
            if (bedOwner != null && !bedOwner.equals(player.getUUID())) {
                return HomeSetResult.BED_ALREADY_CLAIMED;
            }

            // Check if this bed is already used for a different home by this player
            String existingHomeName = data.getBedHomeName(bedPosition, player.level().dimension());
            // Binding the same name to the same bed again is allowed, so a player can refresh a
            // bed home's position without freeing the bed first.
            if (existingHomeName != null && !existingHomeName.equals(homeName)) {
                return HomeSetResult.BED_HAS_DIFFERENT_HOME;
            }
        }

        // Check if this home name already exists (overwrites)
        boolean homeExists = data.hasHome(player.getUUID(), homeName);

        // Check home count limit only if we're creating a new home
        if (!homeExists) {
            // Only new names count against the limit. At 3 of 3 homes, resetting an existing name
            // succeeds, while a new name returns LIMIT_REACHED.
            int currentHomes = data.getHomeCount(player.getUUID());
            int maxHomes = getMaxHomes(player);

            if (currentHomes >= maxHomes) {
                return HomeSetResult.LIMIT_REACHED;
            }
        }

        // Create home at player's current position and rotation
        ResourceKey<Level> dimension = player.level().dimension();

        // The home stores the player's exact position and rotation, not the bed's; the bed
        // position is kept only to link the home to that bed.
        Home home;
        if (bedPosition != null) {
            // Create home with bed position
            home = new Home(homeName, player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot(), dimension, bedPosition);
        } else {
            // Create home without bed position
            home = new Home(homeName, player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot(), dimension);
        }

        // Stored under the name, replacing any home already saved with that name.
        data.setHome(player.getUUID(), homeName, home);
        // Note: Cooldown only applies to teleportation, not home creation/updates

        return homeExists ? HomeSetResult.UPDATED : HomeSetResult.CREATED;
    }

    public static boolean deleteHome(ServerPlayer player, String homeName) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return false;
        }

        HomeData data = getHomeData(player);
        if (data == null) {
            return false;
        }

        // Returns the store's own answer for whether a home was removed.
        return data.deleteHome(player.getUUID(), homeName);
    }

    public static void clearPlayerHomes(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }

        HomeData data = getHomeData(player);
        if (data != null) {
            data.clearPlayerHomes(player.getUUID());
        }
    }

    /**
     * Check order matters: a player on cooldown gets ON_COOLDOWN even for a name that does not
     * exist, and a disabled home reports HOME_DISABLED before the limit is considered.
     */
    public static HomeTeleportResult teleportToHome(ServerPlayer player, String homeName) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return HomeTeleportResult.CLIENT_SIDE;
        }

        if (isOnCooldown(player)) {
            return HomeTeleportResult.ON_COOLDOWN;
        }

        HomeData data = getHomeData(player);
        if (data == null) {
            return HomeTeleportResult.DATA_ERROR;
        }

        Home home = data.getHome(player.getUUID(), homeName);
        if (home == null) {
            return HomeTeleportResult.HOME_NOT_FOUND;
        }

        // Check if home is disabled (bed broken)
        if (home.isDisabled()) {
            // isHomeAccessible would also reject a disabled home, but checking here first lets
            // callers tell a broken bed apart from a home locked by the limit.
            return HomeTeleportResult.HOME_DISABLED;
        }

        // Check if home is accessible (based on current limit)
        if (!isHomeAccessible(player, homeName)) {
            return HomeTeleportResult.HOME_LOCKED;
        }

        // getLevel returns null for a dimension this server does not have loaded, which becomes
        // DIMENSION_NOT_FOUND instead of an exception.
        ServerLevel targetLevel = player.getServer().getLevel(home.getDimension());
        if (targetLevel == null) {
            return HomeTeleportResult.DIMENSION_NOT_FOUND;
        }

        try {
            // Changing dimension needs the overload that takes the target level, which also takes
            // yaw and pitch directly.
            if (player.level() != targetLevel) {
                player.teleportTo(targetLevel, home.getX(), home.getY(), home.getZ(),
                        home.getYaw(), home.getPitch());
            } else {
                // This overload takes no rotation, so yaw and pitch are applied beforehand and
                // the teleport sends them to the client with the position.
                player.setYRot(home.getYaw());
                player.setXRot(home.getPitch());
                player.teleportTo(home.getX(), home.getY(), home.getZ());
            }

            // Set cooldown after successful teleport
            data.setLastTeleportTime(player.getUUID(), System.currentTimeMillis());

            return HomeTeleportResult.SUCCESS;
        } catch (Exception e) {
            LOGGER.warn("Error teleporting player {} to home {}", player.getName().getString(), homeName, e);
            return HomeTeleportResult.TELEPORT_FAILED;
        }
    }

    // Helper method to determine if a home is accessible based on current limit
    public static boolean isHomeAccessible(ServerPlayer player, String homeName) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return true; // Client doesn't restrict
        }

        Home home = getHome(player, homeName);
        if (home == null || home.isDisabled()) {
            return false; // Home doesn't exist or is disabled
        }

        return getAccessibleHomes(player).containsKey(homeName);
    }

    // Get homes that are accessible based on current limit
    public static Map<String, Home> getAccessibleHomes(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return new HashMap<>();
        }

        Map<String, Home> allHomes = getPlayerHomes(player);
        int maxHomes = getMaxHomes(player);

        // Filter out disabled homes first
        Map<String, Home> enabledHomes = new LinkedHashMap<>();
        for (Map.Entry<String, Home> entry : allHomes.entrySet()) {
            if (!entry.getValue().isDisabled()) {
                enabledHomes.put(entry.getKey(), entry.getValue());
            }
        }

        // If within limit, all enabled homes are accessible
        if (enabledHomes.size() <= maxHomes) {
            // Disabled homes use no slot: 4 stored homes with 1 disabled fit a limit of 3.
            return enabledHomes;
        }

        // Otherwise, apply priority system: "default" first, then alphabetical
        Map<String, Home> accessibleHomes = new LinkedHashMap<>();

        // Always include "default" if it exists and is enabled
        if (enabledHomes.containsKey("default")) {
            accessibleHomes.put("default", enabledHomes.get("default"));
            if (maxHomes == 1) {
                return accessibleHomes;
            }
        }

        // Add remaining homes in alphabetical order (excluding "default")
        List<String> otherNames = new ArrayList<>();
        for (String name : enabledHomes.keySet()) {
            if (!name.equals("default")) {
                otherNames.add(name);
            }
        }
        otherNames.sort(String::compareToIgnoreCase);

        // With a limit of 3 and "default" present, 2 slots remain for the sorted names.
        int remainingSlots = maxHomes - accessibleHomes.size();
        // The min stops the loop at the shorter of the free slots and the list of names.
        for (int i = 0; i < Math.min(remainingSlots, otherNames.size()); i++) {
            String name = otherNames.get(i);
            accessibleHomes.put(name, enabledHomes.get(name));
        }

        return accessibleHomes;
    }

    public static int getHomeCount(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return 0;
        }

        HomeData data = getHomeData(player);
        // Counts stored homes straight from the store, without the disabled-home or limit
        // filtering used for teleports.
        return data != null ? data.getHomeCount(player.getUUID()) : 0;
    }

    public static Set<String> getHomeNames(ServerPlayer player) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return new HashSet<>();
        }

        HomeData data = getHomeData(player);
        // Names come from the store, so they include disabled and locked homes.
        return data != null ? data.getHomeNames(player.getUUID()) : new HashSet<>();
    }

    // Bed management methods
    public static boolean isBedClaimed(ServerPlayer player, BlockPos bedPos) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return false;
        }

        HomeData data = getHomeData(player);
        // The bed is looked up in the player's current dimension, so bedPos is read in the world
        // the player stands in.
        return data != null && data.isBedClaimed(bedPos, player.level().dimension());
    }

    public static UUID getBedOwner(ServerPlayer player, BlockPos bedPos) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }

        HomeData data = getHomeData(player);
        return data != null ? data.getBedOwner(bedPos, player.level().dimension()) : null;
    }

    // Get LuckPerms status
    public static String getLuckPermsStatus() {
        // Reports the client, not-yet-initialized, or LuckPerms integration status, checked in
        // that order.
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return "Client side";
        }

        if (!initialized) {
            return "Not initialized";
        }

        return HomeLuckPermsIntegration.getStatus();
    }

    // Result enums
    public enum HomeSetResult {
        CREATED,
        UPDATED,
        INVALID_NAME,
        LIMIT_REACHED,
        NO_BED_NEARBY,
        BED_ALREADY_CLAIMED,
        BED_HAS_DIFFERENT_HOME,
        DATA_ERROR,
        CLIENT_SIDE
    }

    /**
     * Each value is returned by teleportToHome; SUCCESS also means a new cooldown was recorded.
     */
    public enum HomeTeleportResult {
        SUCCESS,
        HOME_NOT_FOUND,
        HOME_LOCKED,
        HOME_DISABLED,
        ON_COOLDOWN,
        DIMENSION_NOT_FOUND,
        TELEPORT_FAILED,
        DATA_ERROR,
        CLIENT_SIDE
    }
}

package world.landfall.landfallessentials.home;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * LuckPerms integration for Home system administrative overrides.
 *
 * Permission nodes:
 *   landfallessentials.home.bonus.<number> — extra homes
 *   landfallessentials.home.cooldown.<seconds> — override cooldown in seconds (lower = better)
 *
 * When multiple bonus nodes exist, highest wins.
 * When multiple cooldown nodes exist, lowest wins.
 * Meta fallback: landfallessentials.home.bonus=5, landfallessentials.home.cooldown=60
 */
public class HomeLuckPermsIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger(HomeLuckPermsIntegration.class);

    private static final String HOME_BONUS_PERMISSION_PREFIX = "landfallessentials.home.bonus.";
    private static final String HOME_COOLDOWN_PERMISSION_PREFIX = "landfallessentials.home.cooldown.";
    private static final String HOME_BONUS_META_KEY = "landfallessentials.home.bonus";
    private static final String HOME_COOLDOWN_META_KEY = "landfallessentials.home.cooldown";

    /**
     * Initialize the LuckPerms integration via the shared LuckPermsUtil.
     */
    public static void initialize() {
        LuckPermsUtil.initialize();
        if (LuckPermsUtil.isAvailable()) {
            LOGGER.info("Home LuckPerms integration: Bonus homes and cooldown overrides active.");
        } else {
            LOGGER.info("Home LuckPerms integration: LuckPerms not available, bonuses/overrides disabled.");
        }
    }

    /**
     * Get the number of bonus homes a player has via LuckPerms.
     * Returns 0 if no bonus permission is found or integration is unavailable.
     * When multiple bonus permission nodes exist, the highest value is returned.
     */
    public static int getBonusHomes(ServerPlayer player) {
        // On the client, or for a player with no server, there is no bonus lookup, so the neutral
        // value 0 is returned.
        if (FMLEnvironment.dist.isClient() || player == null || player.getServer() == null) {
            return 0;
        }

        if (!LuckPermsUtil.isAvailable()) {
            return 0;
        }

        try {
            Object user = LuckPermsUtil.getUser(player.getUUID());
            if (user == null) {
                return 0;
            }

            // Try permission nodes first
            int permissionBonus = getBonusHomesFromPermissions(user);
            // The meta value is read only when no listed bonus node matched. A matching node
            // always takes precedence over meta.
            if (permissionBonus > 0) {
                return permissionBonus;
            }

            // Fallback to meta
            return getBonusHomesFromMeta(user);
        } catch (Exception e) {
            // Any failure inside the lookup results in no bonus, so a permission error cannot stop
            // home handling.
            LOGGER.warn("Error getting bonus homes from LuckPerms for player " + player.getName().getString(), e);
            return 0;
        }
    }

    /**
     * Get cooldown override in seconds for a player.
     * Returns -1 if no override is found.
     * Returns 0 for instant (no cooldown).
     * When multiple cooldown nodes exist, the lowest (best) is returned.
     */
    public static long getCooldownOverride(ServerPlayer player) {
        // -1 means "no override", not zero seconds, because 0 is a valid cooldown.
        if (FMLEnvironment.dist.isClient() || player == null || player.getServer() == null) {
            return -1;
        }

        if (!LuckPermsUtil.isAvailable()) {
            return -1;
        }

        try {
            Object user = LuckPermsUtil.getUser(player.getUUID());
            if (user == null) {
                return -1;
            }

            // Try permission nodes first
            long permissionCooldown = getCooldownFromPermissions(user);
            // The test is >= 0 rather than > 0 so that a 0-second node counts as an override
            // instead of falling through to meta.
            if (permissionCooldown >= 0) {
                return permissionCooldown;
            }

            // Fallback to meta
            return getCooldownFromMeta(user);
        } catch (Exception e) {
            LOGGER.warn("Error getting cooldown override from LuckPerms for player " + player.getName().getString(), e);
            // Failures act as if there were no override.
            return -1;
        }
    }

    /**
     * Get bonus homes from permission nodes.
     * When multiple bonus nodes exist, the highest value wins.
     *
     * @param user A LuckPerms User object
     * @return The highest bonus homes value, or 0 if no nodes found
     */
    private static int getBonusHomesFromPermissions(Object user) {
        Object permissionData = LuckPermsUtil.getPermissionData(user);
        if (permissionData == null) {
            return 0;
        }

        int highestBonus = 0;

        // Check common bonus values
        int[] commonBonuses = {1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 50, 100};

        for (int bonus : commonBonuses) {
            String permissionNode = HOME_BONUS_PERMISSION_PREFIX + bonus;
            if (LuckPermsUtil.checkPermission(permissionData, permissionNode)) {
                // Nodes are not additive. For example, holding bonus.5 and bonus.10 yields 10, not
                // 15.
                if (bonus > highestBonus) {
                    highestBonus = bonus;
                }
            }
        }

        return highestBonus;
    }

    /**
     * Get cooldown from permission nodes.
     * When multiple cooldown nodes exist, the lowest (best) value wins.
     *
     * @param user A LuckPerms User object
     * @return The lowest cooldown value in seconds, or -1 if no nodes found
     */
    private static long getCooldownFromPermissions(Object user) {
        Object permissionData = LuckPermsUtil.getPermissionData(user);
        if (permissionData == null) {
            return -1;
        }

        // -1 marks that nothing has matched yet. The first matching node is always taken, and only
        // smaller values replace it after that.
        long lowestCooldown = -1;

        // Check common cooldown values
        long[] commonCooldowns = {0, 5, 10, 15, 30, 45, 60, 120, 180, 300, 600};

        for (long cooldown : commonCooldowns) {
            String permissionNode = HOME_COOLDOWN_PERMISSION_PREFIX + cooldown;
            if (LuckPermsUtil.checkPermission(permissionData, permissionNode)) {
                if (lowestCooldown == -1 || cooldown < lowestCooldown) {
                    lowestCooldown = cooldown;
                }
            }
        }

        return lowestCooldown;
    }

    /**
     * Get bonus homes from meta value.
     *
     * @param user A LuckPerms User object
     * @return The bonus homes value from meta, or 0 if not present
     */
    private static int getBonusHomesFromMeta(Object user) {
        Object metaData = LuckPermsUtil.getMetaData(user);
        if (metaData == null) {
            return 0;
        }

        String metaValue = LuckPermsUtil.getMetaValue(metaData, HOME_BONUS_META_KEY);
        if (metaValue != null && !metaValue.isEmpty()) {
            try {
                // A non-numeric value is logged and treated as no bonus (0).
                return Integer.parseInt(metaValue);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid home bonus meta value '{}' for player {}", metaValue, "<UUID_UNAVAILABLE>");
            }
        }

        return 0;
    }

    /**
     * Get cooldown from meta value.
     *
     * @param user A LuckPerms User object
     * @return The cooldown in seconds from meta, or -1 if not present/invalid
     */
    private static long getCooldownFromMeta(Object user) {
        Object metaData = LuckPermsUtil.getMetaData(user);
        if (metaData == null) {
            return -1;
        }

        String metaValue = LuckPermsUtil.getMetaValue(metaData, HOME_COOLDOWN_META_KEY);
        if (metaValue != null && !metaValue.isEmpty()) {
            try {
                // The value is returned as parsed. A non-numeric value is logged and treated as
                // absent (-1).
                return Long.parseLong(metaValue);
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid home cooldown meta value '{}' for player {}", metaValue, "<UUID_UNAVAILABLE>");
            }
        }

        return -1;
    }

    /**
     * Check if LuckPerms integration is available
     */
    public static boolean isAvailable() {
        return LuckPermsUtil.isAvailable();
    }

    /**
     * Get status string for debugging
     */
    public static String getStatus() {
        // On the client this reports the side only. LuckPerms state is checked only on the server.
        if (FMLEnvironment.dist.isClient()) {
            return "Client side";
        }
        return LuckPermsUtil.isAvailable() ? "Active" : "Disabled / Not Initialized";
    }
}

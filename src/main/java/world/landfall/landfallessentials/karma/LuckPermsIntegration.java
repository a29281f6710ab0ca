package world.landfall.landfallessentials.karma;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Integration with LuckPerms for donor perk detection.
 * Detects donor perks via LuckPerms permissions and metadata.
 * Uses reflection to safely access LuckPerms API.
 */
public class LuckPermsIntegration {
    /**
     * Each public lookup returns 0 or "" rather than throwing, so callers never need their own
     * LuckPerms checks.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LuckPermsIntegration.class);

    // Karma-specific permission prefix
    private static final String KARMA_PERK_PERMISSION_PREFIX = "landfallessentials.karma.donorperk.";

    // Karma-specific meta key
    private static final String KARMA_PERK_META_KEY = "landfallessentials.karma.donorperk";

    /**
     * Initializes LuckPerms integration.
     */
    public static void initialize() {
        LuckPermsUtil.initialize();

        if (LuckPermsUtil.isAvailable()) {
            LOGGER.info("Karma LuckPerms integration: Donor perk detection active.");
        } else {
            LOGGER.info("Karma LuckPerms integration: LuckPerms not available, donor perks disabled.");
        }
    }

    /**
     * Gets the donor bonus percentage for a player from LuckPerms.
     * Only works on server-side.
     *
     * @param player The player to check
     * @return Donor bonus as decimal (0.15 = +15% bonus), or 0 if none
     */
    public static double getDonorBonus(ServerPlayer player) {
        // Don't crash client-side
        if (FMLEnvironment.dist.isClient()) {
            return 0;
        }

        // A player not attached to a running server gets no bonus and no level.
        if (player == null || player.getServer() == null) {
            return 0;
        }

        if (!LuckPermsUtil.isAvailable()) {
            return 0;
        }

        // A failure in the reflective lookup is logged and treated as "no bonus", so it never
        // reaches the caller.
        try {
            Object user = LuckPermsUtil.getUser(player.getUUID());
            if (user == null) {
                return 0;
            }

            // Permission nodes win over meta. Meta is read only when no listed node grants
            // anything, so node .10 plus meta 50 yields 0.10.
            double permissionBonus = getDonorBonusFromPermissions(user, player.getUUID());
            if (permissionBonus > 0) {
                return permissionBonus;
            }
            return getDonorBonusFromMeta(user, player.getUUID());

        } catch (Exception e) {
            LOGGER.warn("Error getting donor bonus from LuckPerms for player " + player.getName().getString(), e);
            return 0;
        }
    }

    /**
     * Gets the donor level/rank for a player from LuckPerms.
     * Only works on server-side.
     *
     * @param player The player to check
     * @return The donor level string, or empty string if none
     */
    public static String getDonorLevel(ServerPlayer player) {
        // Don't crash client-side
        if (FMLEnvironment.dist.isClient()) {
            return "";
        }

        if (player == null || player.getServer() == null) {
            return "";
        }

        if (!LuckPermsUtil.isAvailable()) {
            return "";
        }

        try {
            Object user = LuckPermsUtil.getUser(player.getUUID());
            if (user == null) {
                return "";
            }

            return getDonorLevelInternal(user);

        } catch (Exception e) {
            LOGGER.warn("Error getting donor level from LuckPerms for player " + player.getName().getString(), e);
            return "";
        }
    }

    /**
     * Internal method to get donor bonus from permissions.
     */
    private static double getDonorBonusFromPermissions(Object user, UUID playerUUID) {
        Object permissionData = LuckPermsUtil.getPermissionData(user);
        if (permissionData == null) {
            return 0;
        }

        // Look for permissions like landfallessentials.karma.donorperk.15
        int[] commonPercentages = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 75, 80, 90, 100, 125, 150, 200};

        // Only the percentages listed above are probed, so a node such as donorperk.12 is never
        // matched.
        double highestBonus = 0;
        LOGGER.debug("Checking karma donor permissions for player {}", playerUUID);

        for (int percentage : commonPercentages) {
            String permissionNode = KARMA_PERK_PERMISSION_PREFIX + percentage;
            if (LuckPermsUtil.checkPermission(permissionData, permissionNode)) {
                // For example, node .125 becomes 1.25, a +125% bonus.
                double bonus = percentage / 100.0;
                LOGGER.debug("Found karma donor perk: {}% for player {}", percentage, playerUUID);
                // The highest granted node wins regardless of order: holding .15 and .50 yields
                // 0.5.
                if (bonus > highestBonus) {
                    highestBonus = bonus;
                }
            }
        }

        LOGGER.debug("Final donor bonus from permissions: {} for player {}", highestBonus, playerUUID);
        return highestBonus;
    }

    /**
     * Internal method to get donor bonus from meta.
     */
    private static double getDonorBonusFromMeta(Object user, UUID playerUUID) {
        Object metaData = LuckPermsUtil.getMetaData(user);
        if (metaData == null) {
            return 0;
        }

        String metaValue = LuckPermsUtil.getMetaValue(metaData, KARMA_PERK_META_KEY);
        if (metaValue != null && !metaValue.isEmpty()) {
            try {
                // Unlike the nodes, meta accepts any decimal: "12.5" becomes 0.125.
                double percentage = Double.parseDouble(metaValue);
                return percentage / 100.0;
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid karma perk meta value '{}' for player {}", metaValue, playerUUID);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Internal method to get donor level.
     */
    private static String getDonorLevelInternal(Object user) throws Exception {
        Object metaData = LuckPermsUtil.getMetaData(user);
        if (metaData == null) {
            return "";
        }

        // Try multiple META keys for donor levels
        String[] possibleKeys = {"displayname", "donor-level", "rank", "group"};

        // Keys are tried in array order and the first non-empty value wins, so "displayname"
        // shadows "donor-level".
        for (String key : possibleKeys) {
            String value = LuckPermsUtil.getMetaValue(metaData, key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }

        // As a fallback, get the primary group name
        if (user != null) {
            try {
                // The user is held as a plain Object, so the method is found by name. Any failure
                // falls through to an empty level.
                String primaryGroup = (String) user.getClass().getMethod("getPrimaryGroup").invoke(user);
                // Membership in only the "default" group counts as having no donor level.
                if (primaryGroup != null && !primaryGroup.equals("default")) {
                    return primaryGroup;
                }
            } catch (Exception e) {
                LOGGER.debug("Could not retrieve primary group for user via reflection.", e);
            }
        }

        return "";
    }

    /**
     * Checks if LuckPerms integration is available.
     *
     * @return True if LuckPerms is detected and initialized
     */
    public static boolean isAvailable() {
        return LuckPermsUtil.isAvailable();
    }

    /**
     * Gets the status of LuckPerms integration.
     *
     * @return Status string for debugging
     */
    public static String getStatus() {
        if (FMLEnvironment.dist.isClient()) {
            return "Client side";
        }
        return LuckPermsUtil.isAvailable() ? "Active" : "Disabled / Not Initialized";
    }
}

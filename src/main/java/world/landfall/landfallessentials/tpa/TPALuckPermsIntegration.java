package world.landfall.landfallessentials.tpa;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Safe LuckPerms integration for TPA cooldowns.
 * Provides support for LuckPerms permission and meta-based cooldown configuration.
 */
public class TPALuckPermsIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(TPALuckPermsIntegration.class);
    /**
     * Only the suffixes in the fixed list in getCooldownFromPermissions are recognised. A node
     * ending in .20, for example, is never matched.
     */
    private static final String TPA_COOLDOWN_PERMISSION_PREFIX = "landfallessentials.tpa.cooldown.";
    private static final String TPA_COOLDOWN_META_KEY = "landfallessentials.tpa.cooldown";

    /**
     * Initialize TPA LuckPerms integration (calls centralized initialization).
     */
    public static void initialize() {
        LuckPermsUtil.initialize();
        if (LuckPermsUtil.isAvailable()) {
            LOGGER.info("TPA LuckPerms integration: Cooldown overrides active.");
        } else {
            LOGGER.info("TPA LuckPerms integration: LuckPerms not available, cooldown overrides disabled.");
        }
    }

    /**
     * Get TPA cooldown override for a player from permissions or meta.
     * Checks permissions first, then falls back to meta values.
     *
     * @param player The player to check
     * @return Cooldown in seconds, or -1 if no override should be applied
     */
    public static long getCooldownOverride(ServerPlayer player) {
        // Returns -1 when there is no override. Callers apply an override only when the result is
        // 0 or more, so 0 means no cooldown at all.
        if (player == null || player.getServer() == null || !LuckPermsUtil.isAvailable()) {
            return -1;
        }

        try {
            Object user = LuckPermsUtil.getUser(player.getUUID());
            if (user == null) {
                return -1;
            }

            // Check permissions first
            long permissionCooldown = getCooldownFromPermissions(user);
            // A permission result, even 0, wins over meta. Meta is read only when no listed
            // permission node matched.
            if (permissionCooldown >= 0) {
                return permissionCooldown;
            }

            // Fall back to meta if no permission-based cooldown found
            return getCooldownFromMeta(user, player.getUUID());

        } catch (Exception e) {
            // The player is non-null here because of the first guard. Any exception from the
            // lookup falls back to the default cooldown rather than blocking the request.
            LOGGER.warn("Error getting TPA cooldown override from LuckPerms for player " + player.getName().getString(), e);
            return -1;
        }
    }

    /**
     * Get TPA cooldown from LuckPerms permissions.
     * Only checks a fixed set of commonly-used cooldown values.
     *
     * @param user LuckPerms user object
     * @return Cooldown in seconds, or -1 if no permission found
     */
    private static long getCooldownFromPermissions(Object user) {
        Object permissionData = LuckPermsUtil.getPermissionData(user);
        if (permissionData == null) {
            return -1;
        }

        // Check for commonly-used cooldown permissions (in seconds)
        long lowestCooldown = -1;
        // The lowest matching value wins: a user holding both .cooldown.30 and .cooldown.10 gets
        // 10 seconds.
        long[] commonCooldowns = {0, 5, 10, 15, 30, 45, 60, 90, 120, 180, 300, 600};

        for (long cooldown : commonCooldowns) {
            String permissionNode = TPA_COOLDOWN_PERMISSION_PREFIX + cooldown;
            if (LuckPermsUtil.checkPermission(permissionData, permissionNode)) {
                // Find the lowest cooldown if multiple are found
                if (lowestCooldown == -1 || cooldown < lowestCooldown) {
                    lowestCooldown = cooldown;
                }
            }
        }

        return lowestCooldown;
    }

    /**
     * Get TPA cooldown from LuckPerms meta.
     *
     * @param user LuckPerms user object
     * @param playerUUID Player UUID for error logging
     * @return Cooldown in seconds, or -1 if no meta value found
     */
    private static long getCooldownFromMeta(Object user, UUID playerUUID) {
        Object metaData = LuckPermsUtil.getMetaData(user);
        if (metaData == null) {
            return -1;
        }

        String metaValue = LuckPermsUtil.getMetaValue(metaData, TPA_COOLDOWN_META_KEY);
        if (metaValue == null || metaValue.isEmpty()) {
            return -1;
        }

        try {
            // A negative meta value such as "-5" parses and is returned, and the caller then
            // treats it like no override. A value with surrounding spaces fails to parse and is
            // logged.
            return Long.parseLong(metaValue);
        } catch (NumberFormatException e) {
            // playerUUID may be null, in which case the warning leaves out which player it was.
            String forPlayerMessage = (playerUUID != null) ? " for player " + playerUUID.toString() : " for a player";
            LOGGER.warn("Invalid TPA cooldown meta value '{}'{}", metaValue, forPlayerMessage);
            return -1;
        }
    }

    /**
     * Check if LuckPerms integration is available for TPA.
     *
     * @return true if LuckPerms is available
     */
    public static boolean isAvailable() {
        return LuckPermsUtil.isAvailable();
    }
}

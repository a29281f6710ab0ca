package world.landfall.landfallessentials.regions;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for checking player permissions using LuckPerms.
 * Provides methods to check if players have specific permission nodes.
 * Gracefully handles cases where LuckPerms is not installed.
 */
public class PermissionUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionUtil.class);
    private static LuckPerms luckPerms = null;
    private static boolean luckPermsAvailable = false;
    private static boolean initialized = false;

    /**
     * Initializes LuckPerms API connection. Called lazily on first use.
     */
    private static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        // Skip LuckPerms initialization on client side
        if (FMLEnvironment.dist.isClient()) {
            LOGGER.debug("Skipping LuckPerms initialization on client side");
            luckPermsAvailable = false;
            return;
        }

        try {
            luckPerms = LuckPermsProvider.get();
            luckPermsAvailable = true;
            LOGGER.info("LuckPerms integration enabled for region permissions");
        } catch (IllegalStateException e) {
            // LuckPerms not installed - disable permission checks
            LOGGER.warn("LuckPerms not available - region permissions will be disabled");
            luckPermsAvailable = false;
        }
    }

    /**
     * Checks if a player has a specific permission.
     *
     * @param player The player to check
     * @param permission The permission node to check
     * @return true if the player has the permission or the check cannot be made, false otherwise
     */
    public static boolean hasPermission(ServerPlayer player, String permission) {
        // Initialize on first use
        if (!initialized) {
            initialize();
        }

        // If LuckPerms is not available, allow the action (fail open)
        if (!luckPermsAvailable || permission == null || permission.isBlank()) {
            return true;
        }

        try {
            UUID playerUUID = player.getUUID();
            User user = luckPerms.getUserManager().getUser(playerUUID);

            if (user == null) {
                LOGGER.warn("Could not find LuckPerms user data for player {}", player.getName().getString());
                return true; // Fail open if user data isn't available
            }

            // Check if the player has the permission
            var result = user.getCachedData().getPermissionData().checkPermission(permission);
            boolean hasPermission = result.asBoolean();

            LOGGER.debug("Permission check for player {} with permission '{}': {}",
                    player.getName().getString(), permission, hasPermission);

            return hasPermission;
        } catch (Exception e) {
            LOGGER.error("Error checking permission '{}' for player {}: {}",
                    permission, player.getName().getString(), e.getMessage());
            return true; // Fail open on error
        }
    }

    /**
     * Checks if LuckPerms is available and integration is enabled.
     *
     * @return true if LuckPerms is available, false otherwise
     */
    public static boolean isLuckPermsAvailable() {
        if (!initialized) {
            initialize();
        }
        return luckPermsAvailable;
    }
}

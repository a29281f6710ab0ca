package world.landfall.landfallessentials.util;

import java.util.UUID;

import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for safe interaction with the LuckPerms API.
 * All access to LuckPerms goes through reflection, so the mod works without it.
 */
public class LuckPermsUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LuckPermsUtil.class);
    private static boolean luckPermsAvailable = false;
    /**
     * Once true it is never reset. A failed or too-early attempt disables LuckPerms support until
     * the server restarts.
     */
    private static boolean checkedAvailability = false;
    private static Object luckPermsAPI = null;

    /**
     * Checks if LuckPerms API is available and initializes it if possible.
     */
    public static synchronized void initialize() {
        // Only try once
        if (checkedAvailability) {
            return;
        }

        // LuckPerms is a server-side mod, don't try to initialize on client
        if (FMLEnvironment.dist.isClient()) {
            LOGGER.debug("Skipping LuckPerms initialization on client side");
            checkedAvailability = true;
            return;
        }

        try {
            // Using a dynamic class to reduce direct dependencies
            Class<?> luckPermsProviderClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            // Static get() on the provider class. Any failure here leaves luckPermsAvailable false
            // and luckPermsAPI possibly null.
            luckPermsAPI = luckPermsProviderClass.getMethod("get").invoke(null);
            
            if (luckPermsAPI != null) {
                luckPermsAvailable = true;
                LOGGER.info("LuckPerms API integration enabled.");
            } else {
                LOGGER.info("LuckPerms API provider returned null.");
            }
        } catch (ClassNotFoundException e) {
            LOGGER.info("LuckPerms not found. Permission-based features requiring LuckPerms will be disabled.");
        } catch (IllegalStateException e) {
            LOGGER.info("LuckPerms API not loaded yet. Permission-based features requiring LuckPerms will be disabled.");
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize LuckPerms integration. Permission-based features will be disabled.", e);
        }
        
        // Set after every outcome, including failures, so later calls go straight to the cached
        // result.
        checkedAvailability = true;
    }

    /**
     * Checks if LuckPerms API is available.
     * @return true if LuckPerms API is available, false otherwise
     */
    public static boolean isAvailable() {
        // Always return false on client side
        if (FMLEnvironment.dist.isClient()) {
            // Answers false on the client without touching or setting the cached flags.
            return false;
        }
        
        if (!checkedAvailability) {
            // Lazy first check, so callers need not call initialize() beforehand.
            initialize();
        }
        return luckPermsAvailable;
    }
    
    /**
     * Gets the LuckPerms API instance if available.
     * @return the LuckPerms API instance or null if not available
     */
    public static Object getLuckPermsAPI() {
        if (!isAvailable()) {
            return null;
        }
        return luckPermsAPI;
    }

    /**
     * Gets the player data from LuckPerms if available.
     * @param playerUUID the UUID of the player
     * @return Object representing the user from LuckPerms, or null if not found
     */
    public static Object getUser(UUID playerUUID) {
        // Returns null without logging when LuckPerms is absent or the UUID is null. Only
        // reflective failures are logged.
        if (!isAvailable() || playerUUID == null) {
            return null;
        }

        try {
            // Use reflection to minimize direct dependencies
            Object userManager = luckPermsAPI.getClass().getMethod("getUserManager").invoke(luckPermsAPI);
            Object userFuture = userManager.getClass().getMethod("loadUser", UUID.class).invoke(userManager, playerUUID);
            // join() blocks the calling thread until LuckPerms finishes loading the user.
            return userFuture.getClass().getMethod("join").invoke(userFuture);
        } catch (Exception e) {
            LOGGER.warn("Error getting LuckPerms user for UUID: " + playerUUID, e);
            return null;
        }
    }

    /**
     * Gets the permission data of a user if available.
     * @param user the LuckPerms user
     * @return permission data object or null if not available
     */
    public static Object getPermissionData(Object user) {
        // A null user passes through as null, so the helpers can be chained without checks in
        // between.
        if (user == null) {
            return null;
        }
        
        try {
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            return cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
        } catch (Exception e) {
            LOGGER.warn("Error getting LuckPerms permission data.", e);
            return null;
        }
    }

    /**
     * Gets the meta data of a user if available.
     * @param user the LuckPerms user
     * @return meta data object or null if not available
     */
    public static Object getMetaData(Object user) {
        if (user == null) {
            return null;
        }
        
        try {
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            return cachedData.getClass().getMethod("getMetaData").invoke(cachedData);
        } catch (Exception e) {
            LOGGER.warn("Error getting LuckPerms meta data.", e);
            return null;
        }
    }

    /**
     * Gets a meta value by key.
     * @param metaDataObject the meta data object
     * @param key the meta key
     * @return the meta value or null if not found
     */
    public static String getMetaValue(Object metaDataObject, String key) {
        if (metaDataObject == null || key == null) {
            return null;
        }
        
        try {
            // A non-String result raises ClassCastException, which the catch turns into null.
            return (String) metaDataObject.getClass().getMethod("getMetaValue", String.class).invoke(metaDataObject, key);
        } catch (Exception e) {
            LOGGER.warn("Error getting LuckPerms meta value for key: " + key, e);
            return null;
        }
    }

    /**
     * Checks if a player has a specific permission.
     * @param permissionDataObject the permission data object
     * @param permissionNode the permission node to check
     * @return true if the player has the permission, false otherwise
     */
    public static boolean checkPermission(Object permissionDataObject, String permissionNode) {
        if (permissionDataObject == null || permissionNode == null) {
            return false;
        }
        
        try {
            Object tristate = permissionDataObject.getClass().getMethod("checkPermission", String.class).invoke(permissionDataObject, permissionNode);
            // The tristate is compared by name, so both FALSE and UNDEFINED count as not having
            // the permission.
            return tristate != null && tristate.toString().equals("TRUE");
        } catch (Exception e) {
            LOGGER.warn("Error checking LuckPerms permission: " + permissionNode, e);
            return false;
        }
    }

    /**
     * Checks if a player has a permission node.
     *
     * @param playerUUID The player's UUID
     * @param permissionNode The permission node to check
     * @return true if the player has the permission node, false otherwise
     */
    public static boolean hasPermission(UUID playerUUID, String permissionNode) {
        // Every failure path returns false. Missing LuckPerms, an unknown user or a reflection
        // error denies rather than grants.
        if (!isAvailable() || playerUUID == null || permissionNode == null) {
            return false;
        }

        Object user = getUser(playerUUID);
        if (user == null) {
            return false;
        }

        Object permissionData = getPermissionData(user);
        if (permissionData == null) {
            return false;
        }

        return checkPermission(permissionData, permissionNode);
    }
}

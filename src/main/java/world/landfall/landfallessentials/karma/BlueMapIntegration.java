package world.landfall.landfallessentials.karma;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration with BlueMap for player visibility control.
 *
 * BlueMap is an optional dependency - if not present, this class provides default "visible" behavior.
 */
public class BlueMapIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlueMapIntegration.class);

    /**
     * Volatile because the listeners write these outside the synchronized methods and the readers
     * below take no lock.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean blueMapAvailable = false;
    private static volatile Object blueMapAPI = null;
    /**
     * Only touched inside the synchronized initialize and cleanup.
     */
    private static Consumer<Object> enableListener = null;
    private static Consumer<Object> disableListener = null;

    /**
     * Initializes the integration and registers listeners for BlueMap availability.
     */
    public static synchronized void initialize() {
        // Idempotent: later calls do nothing until cleanup resets the flag.
        if (initialized) return;

        try {
            // Use reflection to check if BlueMap is present
            Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");

            // Register listeners using reflection
            enableListener = (api) -> {
                blueMapAPI = api;
                blueMapAvailable = true;
                LOGGER.info("BlueMap integration enabled");
            };

            disableListener = (api) -> {
                blueMapAPI = null;
                blueMapAvailable = false;
                LOGGER.info("BlueMap integration disabled");
            };

            // Register listeners via reflection - onEnable/onDisable are STATIC methods
            blueMapAPIClass.getMethod("onEnable", Consumer.class).invoke(null, enableListener);
            blueMapAPIClass.getMethod("onDisable", Consumer.class).invoke(null, disableListener);

            LOGGER.debug("BlueMap integration listeners registered");
        } catch (ClassNotFoundException e) {
            // A missing BlueMap is the expected case, so it logs at debug rather than warn.
            LOGGER.debug("BlueMap not found, using fallback visibility");
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize BlueMap integration", e);
        }

        // Set even when BlueMap is absent or registration failed, so initialize is not retried
        // until cleanup.
        initialized = true;
    }

    /**
     * Cleans up BlueMap integration and unregisters listeners.
     */
    public static synchronized void cleanup() {
        if (!initialized) return;

        try {
            // Both listeners stay null when the BlueMap class was missing, so cleanup then skips
            // reflection entirely.
            if (enableListener != null || disableListener != null) {
                Class<?> blueMapAPIClass = Class.forName("de.bluecolored.bluemap.api.BlueMapAPI");

                // Unregister listeners using reflection
                if (enableListener != null) {
                    blueMapAPIClass.getMethod("unregisterListener", Consumer.class)
                        .invoke(null, enableListener);
                }
                if (disableListener != null) {
                    blueMapAPIClass.getMethod("unregisterListener", Consumer.class)
                        .invoke(null, disableListener);
                }

                LOGGER.debug("BlueMap integration listeners unregistered");
            }
        } catch (Exception e) {
            LOGGER.warn("Error during BlueMap integration cleanup", e);
        }

        // This reset runs even if unregistering threw, leaving the state as if initialize had
        // never run.
        blueMapAPI = null;
        blueMapAvailable = false;
        enableListener = null;
        disableListener = null;
        initialized = false;
    }

    /**
     * Checks if a player is visible on the map.
     * Returns true if BlueMap is not available (fallback to visible).
     */
    public static boolean isPlayerVisible(ServerPlayer player) {
        // Both fields are checked because the listeners update them as two separate writes.
        if (!blueMapAvailable || blueMapAPI == null) {
            // Fallback: all players visible if BlueMap not available
            return true;
        }

        try {
            return getPlayerVisibility(player.getUUID());
        } catch (Exception e) {
            LOGGER.debug("Error checking player visibility, using fallback: {}", e.getMessage());
            return true; // Fallback on error
        }
    }

    /**
     * Sets a player's visibility on the map.
     * Returns true if successful, false if BlueMap not available or error occurred.
     */
    public static boolean setPlayerVisibility(ServerPlayer player, boolean visible) {
        // Unlike isPlayerVisible, unavailability yields false here, so callers can report the
        // failure.
        if (!blueMapAvailable || blueMapAPI == null) {
            return false; // BlueMap not available
        }

        try {
            return updatePlayerVisibility(player.getUUID(), visible);
        } catch (Exception e) {
            LOGGER.warn("Failed to set player visibility: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Checks if BlueMap integration is active.
     */
    public static boolean isAvailable() {
        return blueMapAvailable && blueMapAPI != null;
    }

    /**
     * Gets the current status of the integration.
     */
    public static String getStatus() {
        if (!initialized) {
            return "Not initialized";
        }
        // "Fallback" also covers BlueMap being present but not enabled yet, or disabled since.
        return blueMapAvailable ? "Active" : "Fallback";
    }

    /**
     * Gets player visibility from BlueMap WebApp.
     */
    private static boolean getPlayerVisibility(UUID playerUUID) throws Exception {
        Object webApp = getWebApp();
        // No web app means visible, matching the unavailable fallback.
        if (webApp == null) return true;

        Boolean isVisible = (Boolean) webApp.getClass()
            .getMethod("getPlayerVisibility", UUID.class)
            .invoke(webApp, playerUUID);

        // A null reply from BlueMap is treated as visible.
        return isVisible != null ? isVisible : true;
    }

    /**
     * Updates player visibility in BlueMap WebApp.
     */
    private static boolean updatePlayerVisibility(UUID playerUUID, boolean visible) throws Exception {
        Object webApp = getWebApp();
        if (webApp == null) return false;

        webApp.getClass()
            .getMethod("setPlayerVisibility", UUID.class, boolean.class)
            .invoke(webApp, playerUUID, visible);

        // Success here means only that the reflective call returned without throwing.
        return true;
    }

    /**
     * Gets the BlueMap WebApp instance.
     */
    private static Object getWebApp() throws Exception {
        if (blueMapAPI == null) return null;

        return blueMapAPI.getClass()
            .getMethod("getWebApp")
            .invoke(blueMapAPI);
    }
}

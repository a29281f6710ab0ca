// Stand-in for BlueMap's BlueMapAPI: only the members this mod reaches by reflection, plus the host hook enableStandIn().
package de.bluecolored.bluemap.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Public and final: the mod looks its methods up on the instance's class. */
public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BlueMapAPI>> DISABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    private final WebApp webApp = new WebApp();

    private BlueMapAPI() {
    }

    /** The listener runs at once when the API is already enabled, and on every later enable. */
    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        BlueMapAPI api = instance;
        if (api != null) {
            listener.accept(api);
        }
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) {
        DISABLE_LISTENERS.add(listener);
    }

    public static boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return ENABLE_LISTENERS.remove(listener) | DISABLE_LISTENERS.remove(listener);
    }

    public WebApp getWebApp() {
        return webApp;
    }

    /** Host hook: the map has loaded; enable listeners are told. Called by the host boot after ServerStartedEvent. */
    public static synchronized void enableStandIn() {
        if (instance != null) {
            return;
        }
        instance = new BlueMapAPI();
        ENABLE_LISTENERS.forEach(listener -> listener.accept(instance));
    }
}

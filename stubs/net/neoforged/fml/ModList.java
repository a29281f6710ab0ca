// Stand-in for FML's ModList: the loaded mods. Code running for a loopback client (any thread but the server thread,
// or the client start) sees the client's list: the loaded mods plus the ids in system property landfall.clientMods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.neoforged.fml.loading.FMLEnvironment;

public class ModList {
    private static final ModList LOADED = new ModList();
    /** Host: the thread that runs the server; null before a server starts. */
    public static volatile Thread serverThread;
    /** Host: set while a loopback client handles a payload on the server thread. */
    public static final ThreadLocal<Boolean> CLIENT_SIDE = ThreadLocal.withInitial(() -> false);

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        boolean client = FMLEnvironment.dist.isClient() || CLIENT_SIDE.get()
                || (serverThread != null && Thread.currentThread() != serverThread);
        return client ? clientView() : LOADED;
    }

    private static ModList clientView() {
        ModList view = new ModList();
        view.mods.putAll(LOADED.mods);
        for (String id : System.getProperty("landfall.clientMods", "").split(",")) {
            id = id.trim();
            if (!id.isEmpty() && !view.mods.containsKey(id)) {
                view.mods.put(id, new ModContainer(new ModContainer.ModInfo(id, id, "1.0.0", "")));
            }
        }
        return view;
    }

    /** Host: adds a loaded mod. */
    public static void add(ModContainer container) {
        LOADED.mods.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }
}

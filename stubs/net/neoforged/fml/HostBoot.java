// Host start-up (the part FML plays; no counterpart the mod calls). Used by the server start (net.minecraft.server.Main)
// and the client start (net.minecraft.client.main.Main): HostBoot.bootMod(dist, runDir) sets the side and the run folder,
// builds the mod bus, finds the @Mod class and the @EventBusSubscriber classes by scanning the mod's compiled classes,
// reads the mod's name and version from its META-INF/neoforge.mods.toml, constructs the mod, registers the subscribers,
// loads the configs (ModConfigEvent.Loading), fires RegisterEvent for every
// registry, RegisterPayloadHandlersEvent, FMLCommonSetupEvent and, for Dist.CLIENT, FMLClientSetupEvent. The client start
// fires its own client registration events on the returned mod bus afterwards. Registrate-style registers listen to
// RegisterEvent on the mod bus like DeferredRegister does. Booting again in the same JVM only switches the run folder and
// reloads the configs.
package net.neoforged.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

public final class HostBoot {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostBoot.class);
    private static final String MOD_PACKAGE = "world.landfall.landfallessentials";
    /** Classes whose static initialisers put the vanilla entries into BuiltInRegistries. */
    private static final String[] VANILLA = {
            "net.minecraft.sounds.SoundEvents", "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items", "net.minecraft.world.level.block.entity.BlockEntityType"};
    /** The other mods the stand-in host provides: id, name, version. */
    private static final String[][] OTHER_MODS = {
            {"minecraft", "Minecraft", "1.21.1"}, {"neoforge", "NeoForge", "21.1.0"},
            {"create", "Create", "6.0.0"}, {"curios", "Curios API", "9.0.0"}, {"bluemap", "BlueMap", "5.0"}};

    private static IEventBus modBus;
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static final Map<ModConfig, Long> CONFIG_STAMPS = new HashMap<>();

    private HostBoot() {}

    public static synchronized IEventBus bootMod(Dist dist, Path runDir) {
        FMLEnvironment.dist = dist;
        System.setProperty("landfall.runDir", runDir.toAbsolutePath().toString());
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
            Files.createDirectories(FMLPaths.GAMEDIR.get().resolve("world"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the run folder " + runDir, e);
        }
        if (modBus != null) {
            loadConfigs(false);
            return modBus;
        }
        modBus = BusBuilder.builder().build();
        for (String[] mod : OTHER_MODS) {
            ModList.add(new ModContainer(new ModContainer.ModInfo(mod[0], mod[1], mod[2], "")));
        }
        List<Class<?>> classes = scanModClasses();
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class in " + MOD_PACKAGE));
        String modId = modClass.getAnnotation(Mod.class).value();
        ModContainer container = new ModContainer(readModInfo(modId));
        LOGGER.info("Loading mod {} {} ({})", container.getModInfo().getDisplayName(), container.getModInfo().getVersion(), modId);
        ModList.add(container);
        CONTAINERS.add(container);
        try {
            // Needs exactly an (IEventBus, ModContainer) constructor, unlike NeoForge, which also
            // accepts other combinations of these and Dist, including none.
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e.getCause() != null ? e.getCause() : e);
        }
        for (Class<?> cls : classes) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)
                    || !(sub.modid().isEmpty() || sub.modid().equals(modId))) {
                continue;
            }
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(cls);
        }
        loadConfigs(true);
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, HostBoot.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                LOGGER.debug("No vanilla class {}", name);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        // Posts on the calling thread, unlike FML, which dispatches this event to mods in parallel
        // and then runs their enqueued work.
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        if (dist.isClient()) {
            modBus.post(new FMLClientSetupEvent()).runEnqueuedWork();
        }
        return modBus;
    }

    /** The [[mods]] entry of that id in the mod's META-INF/neoforge.mods.toml, as the loader finds a mod. */
    private static ModContainer.ModInfo readModInfo(String modId) {
        URL descriptor = HostBoot.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (descriptor == null) {
            throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        }
        try (InputStream in = descriptor.openStream()) {
            TomlParseResult toml = Toml.parse(in);
            if (toml.hasErrors()) {
                throw new IllegalStateException("Bad " + descriptor + ": " + toml.errors());
            }
            TomlArray mods = toml.getArrayOrEmpty("mods");
            for (int i = 0; i < mods.size(); i++) {
                TomlTable mod = mods.getTable(i);
                if (modId.equals(mod.getString("modId"))) {
                    return new ModContainer.ModInfo(modId, mod.getString("displayName", () -> modId),
                            mod.getString("version", () -> "1"), mod.getString("description", () -> ""));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + descriptor, e);
        }
        throw new IllegalStateException("No [[mods]] entry for " + modId + " in " + descriptor);
    }

    /** Loads every registered config (writing the file when absent) and fires ModConfigEvent.Loading. */
    private static void loadConfigs(boolean first) {
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                try {
                    config.getSpec().load(file);
                    CONFIG_STAMPS.put(config, Files.getLastModifiedTime(file).toMillis());
                } catch (IOException e) {
                    LOGGER.error("Failed to load config {}", file, e);
                }
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Reloads the config files changed on disk since they were last read, firing ModConfigEvent.Reloading. */
    public static void reloadChangedConfigs() {
        // Must be called to pick up edits, comparing modification times, unlike NeoForge, which
        // watches the config files and reloads them itself.
        for (ModContainer container : CONTAINERS) {
            for (ModConfig config : container.getConfigs()) {
                Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                try {
                    long stamp = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
                    if (stamp != CONFIG_STAMPS.getOrDefault(config, -1L)) {
                        config.getSpec().load(file);
                        CONFIG_STAMPS.put(config, Files.getLastModifiedTime(file).toMillis());
                        LOGGER.info("Reloaded config {}", file);
                        modBus.post(new ModConfigEvent.Reloading(config));
                    }
                } catch (IOException e) {
                    LOGGER.error("Failed to reload config {}", file, e);
                }
            }
        }
    }

    /** Every class of the mod's package, from the class folder or jar on the classpath, sorted by name. */
    private static List<Class<?>> scanModClasses() {
        List<String> names = new ArrayList<>();
        String dir = MOD_PACKAGE.replace('.', '/');
        try {
            Enumeration<URL> roots = HostBoot.class.getClassLoader().getResources(dir);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    Path root = new File(url.toURI()).toPath();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .filter(p -> p.endsWith(".class"))
                                .forEach(p -> names.add(dir + "/" + p));
                    }
                } else if (url.getProtocol().equals("jar")) {
                    String jar = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile file = new JarFile(new File(new URL("file:" + jar).toURI()))) {
                        file.stream().map(e -> e.getName())
                                .filter(n -> n.startsWith(dir + "/") && n.endsWith(".class")).forEach(names::add);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        names.stream().distinct().sorted().forEach(n -> {
            String name = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try {
                // Loads each class, without initialising it, to read its annotations, unlike FML,
                // which reads annotations from scan data; a class that fails to load is only
                // logged and skipped.
                classes.add(Class.forName(name, false, HostBoot.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Skipping mod class {}: {}", name, e.toString());
            }
        });
        return classes;
    }
}

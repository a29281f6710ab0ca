// Stand-in for Minecraft's Minecraft (the client): only the members this mod calls, plus the hooks the client start uses.
// One instance per process; it also serves the loopback clients of the server start, where no screen is ever open.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** The GUI size of an 854x480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    /** The world and player the client is in; none until it joins one. */
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemColors itemColors = new ItemColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker timer = new DeltaTracker();
    private final PackRepository resourcePacks = createResourcePacks();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread clientThread;
    private volatile boolean running = true;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the client thread: now when called there (or when no client start runs), else queued for it. */
    public void execute(Runnable task) {
        Thread thread = clientThread;
        if (thread == null || thread == Thread.currentThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host: the client start's thread, which runs queued tasks through runQueuedTasks. */
    public void hostSetClientThread(Thread thread) {
        this.clientThread = thread;
    }

    public void runQueuedTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Opens a screen after ScreenEvent.Opening (which may cancel it or swap it); null with no world means the title screen. */
    public void setScreen(Screen next) {
        if (next == null && level == null) {
            next = new TitleScreen();
        }
        if (next != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (event.isCanceled()) {
                return;
            }
            next = event.getNewScreen();
        }
        screen = next;
        if (next != null) {
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
        System.out.println("[client] screen: " + (next == null ? "none" : next.getClass().getSimpleName()));
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        System.out.println("[client] stopping");
    }

    public PackRepository getResourcePackRepository() {
        return resourcePacks;
    }

    /** The built-in pack and the user's packs named in the system property landfall.clientPacks (comma-separated file
     *  names), all selected. */
    private static PackRepository createResourcePacks() {
        List<Pack> packs = new ArrayList<>();
        List<String> selected = new ArrayList<>();
        packs.add(new Pack("vanilla", Component.literal("Default"), Component.literal("The default look and feel of Minecraft"), PackSource.BUILT_IN));
        selected.add("vanilla");
        for (String name : System.getProperty("landfall.clientPacks", "").split(",")) {
            if (!name.isBlank()) {
                packs.add(new Pack("file/" + name.trim(), Component.literal(name.trim()), Component.literal(""), PackSource.DEFAULT));
                selected.add("file/" + name.trim());
            }
        }
        PackRepository repository = new PackRepository(packs.toArray(new Pack[0]));
        repository.setSelected(selected);
        return repository;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public DeltaTracker getTimer() {
        return timer;
    }
}

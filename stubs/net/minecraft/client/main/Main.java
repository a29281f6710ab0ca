// The stand-in host's client start (the part Minecraft's client plays; no counterpart the mod calls).
// main(): boots the mod with Dist.CLIENT through HostBoot, fires the client registration events on the mod bus, builds
// the entity and item renderers, opens the title screen through Minecraft.setScreen (ScreenEvent.Opening fires), then
// runs console lines from stdin until @quit or the game stops: @screen, @click <button text>, @clickat <x> <y>, @esc,
// @swing [item id] (left click in the air with the held item, or with that item put in the main hand first), @quit.
// Its player stands in a client copy of the overworld. For tests: Main.start(runDir), then run(line).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.HostBoot;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    private final Minecraft minecraft = Minecraft.getInstance();

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // The arguments are ignored and the run directory comes from a system property;
        // Minecraft's main parses its arguments as launch options, among them the game directory.
        Main main = start(Path.of(System.getProperty("landfall.runDir", "run")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; main.minecraft.isRunning() && (line = in.readLine()) != null; ) {
            main.run(line);
        }
        System.exit(0);
    }

    public static Main start(Path runDir) {
        IEventBus modBus = HostBoot.bootMod(Dist.CLIENT, runDir);
        Main main = new Main();
        Minecraft mc = main.minecraft;
        mc.hostSetClientThread(Thread.currentThread());
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors()));
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(mc.getEntityModels()));
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getEntityModels());
        renderers.forEach((type, provider) -> System.out.println("[client] entity renderer "
                + BuiltInRegistries.ENTITY_TYPE.getKey(type) + ": " + provider.create(context).getClass().getSimpleName()));
        for (Item item : RegisterClientExtensionsEvent.items()) {
            BlockEntityWithoutLevelRenderer renderer = IClientItemExtensions.of(item).getCustomRenderer();
            if (renderer != null) {
                MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
                renderer.renderByItem(new ItemStack(item), ItemDisplayContext.GUI, new PoseStack(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                buffers.endBatch();
                System.out.println("[client] item renderer " + BuiltInRegistries.ITEM.getKey(item) + ": "
                        + renderer.getClass().getSimpleName() + " drew " + buffers.drawnVertices);
            }
        }
        for (Item item : mc.getItemColors().items()) {
            ItemStack stack = new ItemStack(item);
            System.out.printf("[client] item colour %s: layer 0 #%08X, layer 1 #%08X%n", BuiltInRegistries.ITEM.getKey(item),
                    mc.getItemColors().getColor(stack, 0), mc.getItemColors().getColor(stack, 1));
        }
        // A level and player are set before the title screen opens, while Minecraft has neither
        // until a world is joined; so a later setScreen(null), as from @esc, leaves no screen open
        // rather than the title screen.
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, "Player");
        mc.setScreen(new TitleScreen());
        mc.runQueuedTasks();
        return main;
    }

    /** Runs one console line on the calling thread (the client thread), then the tasks it queued. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        Screen screen = minecraft.screen;
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "@screen" -> printScreen(screen);
                case "@click" -> {
                    String text = line.trim().substring("@click".length()).trim();
                    Button button = screen == null ? null : screen.children().stream()
                            .filter(b -> b.getMessage().getString().equalsIgnoreCase(text)).findFirst().orElse(null);
                    if (button == null) {
                        System.out.println("[client] no button \"" + text + "\" on the screen");
                    } else {
                        click(screen, button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
                    }
                }
                case "@clickat" -> click(screen, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "@esc" -> {
                    if (screen != null && screen.shouldCloseOnEsc()) {
                        screen.onClose();
                    } else {
                        System.out.println("[client] escape does nothing here");
                    }
                }
                case "@swing" -> {
                    if (words.length > 1) {
                        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(words[1]));
                        minecraft.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
                    }
                    System.out.println("[client] swing with " + minecraft.player.getMainHandItem());
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(minecraft.player));
                }
                case "@quit" -> minecraft.stop();
                default -> System.out.println("[client] unknown line: " + line.trim());
            }
        } catch (RuntimeException e) {
            LOGGER.error("Console line failed: {}", line, e);
            System.out.println("[client] Error: " + e);
        }
        minecraft.runQueuedTasks();
    }

    private void click(Screen screen, double x, double y) {
        boolean handled = screen != null && screen.mouseClicked(x, y, 0);
        System.out.println("[client] click at " + (int) x + "," + (int) y + (handled ? "" : ": nothing there"));
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0f);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        graphics.drawn.forEach(line -> System.out.println("[screen]   " + line));
    }
}

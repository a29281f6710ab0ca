/*
 * Registers client-only item visuals on the mod event bus: a tint function for the five conduit
 * items that reads each stack's conduit type colours per texture layer, and a render extension
 * that draws the new snowbreaker with a 3D renderer. The tint lambda is asked for a colour per
 * layer of each stack, while the renderer is built on first request and then reused.
 */
package world.landfall.landfallessentials.client;

import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import world.landfall.landfallessentials.client.render.SnowbreakerItemRenderer;
import world.landfall.landfallessentials.content.RegisteredItems;
import world.landfall.landfallessentials.item.custom.ConduitItem;
import world.landfall.landfallessentials.registry.ModItems;

/**
 * Handles client-side event registration for colored items
 */
@EventBusSubscriber(modid = "landfallessentials", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientEventHandler {

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            Item item = stack.getItem();

            if (item instanceof ConduitItem conduitItem) {
                // Layer 0 takes the stone colour and layer 1 the glint colour; any other layer
                // falls through to white.
                if (tintIndex == 0) {
                    // Stone color for the base conduit
                    return conduitItem.getConduitType().getStoneColor().getRGB();
                } else if (tintIndex == 1) {
                    // Glint color for the glowing effect
                    return conduitItem.getConduitType().getGlintColor().getRGB();
                }
            }

            // Also reached for conduit layers above 1, and for any stack whose item is not a
            // ConduitItem.
            return 0xFFFFFFFF; // White (no tint) for other items
        },
        RegisteredItems.CONTINUUM_CONDUIT.get(),
        RegisteredItems.DOMINION_CONDUIT.get(),
        RegisteredItems.REVELATION_CONDUIT.get(),
        RegisteredItems.ENTROPY_CONDUIT.get(),
        RegisteredItems.SILENCE_CONDUIT.get()
        );
    }

    /**
     * The new snowbreaker is drawn by its 3D renderer, made on first use.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private SnowbreakerItemRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Built lazily, so the Minecraft.getInstance() lookups in its constructor run only
                // when the item is first rendered; this one instance then serves every later call.
                if (renderer == null) {
                    renderer = new SnowbreakerItemRenderer();
                }
                return renderer;
            }
        }, ModItems.SNOWBREAKER_NEW.get());
    }
}

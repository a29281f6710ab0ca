package world.landfall.landfallessentials.item.custom;

import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import world.landfall.landfallessentials.network.ThrowSnowbreakerPacket;

/**
 * The throwable hammer. Swinging it at the air asks the server to throw it; the thrown copy
 * loses durability on every hit.
 */
public class SnowbreakerItem extends Item {
    public SnowbreakerItem() {
        super(new Item.Properties().durability(250));
    }

    /**
     * A swing at the air is only seen by the client, so the client sends the throw request.
     */
    @EventBusSubscriber(modid = "landfallessentials", value = Dist.CLIENT)
    public static class ClientInput {
        @SubscribeEvent
        public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
            if (event.getItemStack().getItem() instanceof SnowbreakerItem) {
                PacketDistributor.sendToServer(new ThrowSnowbreakerPacket());
            }
        }
    }
}

/*
 * Registers two play-phase packet types that only the server sends to clients, each paired with
 * its stream codec. Each handler simply calls the packet's own handle method with the network
 * context.
 */
package world.landfall.landfallessentials.regions;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import world.landfall.landfallessentials.regions.packets.RegionVisualizationPacket;
import world.landfall.landfallessentials.regions.packets.WandSelectionPacket;

/**
 * Handles networking registration for region visualization
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class RegionNetworking {
    
    /**
     * Subscribed on the mod bus, so this runs once during mod loading, before any connection
     * exists.
     */
    @SubscribeEvent
    public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Both payload types below share this one registrar.
        final PayloadRegistrar registrar = event.registrar("landfallessentials");
        
        // Register the packet with its handler
        registrar.playToClient(
            RegionVisualizationPacket.TYPE,
            RegionVisualizationPacket.STREAM_CODEC,
            (packet, context) -> packet.handle(context)
        );
        
        // Register the wand selection packet
        registrar.playToClient(
            WandSelectionPacket.TYPE,
            WandSelectionPacket.STREAM_CODEC,
            (packet, context) -> packet.handle(context)
        );
    }
}

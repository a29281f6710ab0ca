/*
 * Registers the three moderation payloads with their codecs and handlers when
 * RegisterPayloadHandlersEvent fires. Two of them are lists a client sends to the server, and one
 * is a request the server sends to a client. Each handler lambda only passes the payload and
 * context on to that packet's static handle method.
 */
package world.landfall.landfallessentials.moderation;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Listens on the MOD bus because RegisterPayloadHandlersEvent is fired there, not on the game bus.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class ModerationNetworking {
    
    @SubscribeEvent
    public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // All three registrations below share this registrar.
        final PayloadRegistrar registrar = event.registrar("landfallessentials");
        
        // Register the ModListPacket for client-to-server communication
        registrar.playToServer(
                ModListPacket.TYPE,
                ModListPacket.STREAM_CODEC,
                (payload, context) -> ModListPacket.handle(payload, context)
        );
        
        // Register the ResourcePackListPacket for client-to-server communication
        registrar.playToServer(
                ResourcePackListPacket.TYPE,
                ResourcePackListPacket.STREAM_CODEC,
                (payload, context) -> ResourcePackListPacket.handle(payload, context)
        );
        
        // Register the ModListRequestPacket for server-to-client communication
        registrar.playToClient(
                ModListRequestPacket.TYPE,
                ModListRequestPacket.STREAM_CODEC,
                (payload, context) -> ModListRequestPacket.handle(payload, context)
        );
    }
}

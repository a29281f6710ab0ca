/*
 * Client-to-server payload carrying a client's resource pack list. Its hand-written codec writes a
 * VarInt count followed by each pack as four UTF strings. On the server, the handler queues work
 * that passes the list to ModerationManager, which turns each entry into the cache's pack record
 * and stores it.
 */
package world.landfall.landfallessentials.moderation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Packet for sending client resource pack list to server
public record ResourcePackListPacket(List<ResourcePackInfo> resourcePacks) implements CustomPacketPayload {

    /**
     * Payload id under the landfallessentials namespace. The same TYPE is registered in
     * ModerationNetworking.
     */
    public static final CustomPacketPayload.Type<ResourcePackListPacket> TYPE = 
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("landfallessentials", "resource_pack_list"));

    /**
     * The wire layout is the pack count as a VarInt, then each pack through
     * ResourcePackInfo.STREAM_CODEC. Encode and decode must keep this same order.
     */
    public static final StreamCodec<FriendlyByteBuf, ResourcePackListPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ResourcePackListPacket decode(FriendlyByteBuf buffer) {
            // The count read first decides how many entries follow. A count of 0 gives an empty
            // list and reads nothing more.
            int packCount = buffer.readVarInt();
            List<ResourcePackInfo> resourcePacks = new ArrayList<>();
            for (int i = 0; i < packCount; i++) {
                resourcePacks.add(ResourcePackInfo.STREAM_CODEC.decode(buffer));
            }
            return new ResourcePackListPacket(resourcePacks);
        }

        @Override
        public void encode(FriendlyByteBuf buffer, ResourcePackListPacket packet) {
            // The size is written before the entries so decode knows how many to read.
            buffer.writeVarInt(packet.resourcePacks().size());
            for (ResourcePackInfo pack : packet.resourcePacks()) {
                ResourcePackInfo.STREAM_CODEC.encode(buffer, pack);
            }
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the cache update off the network thread onto the main thread. The null
     * check skips packets that have no player in their context.
     */
    public static void handle(final ResourcePackListPacket packet, final IPayloadContext context) {
        // Handle the packet on the server side
        context.enqueueWork(() -> {
            if (context.player() != null) {
                ModerationManager.updatePlayerResourcePackData(
                    context.player().getUUID(), 
                    context.player().getName().getString(), 
                    packet.resourcePacks()
                );
            }
        });
    }
    
    /**
     * One pack as sent over the wire. It mirrors ModListPacket.ResourcePackInfo's fields and is
     * converted to that type in ModerationManager.
     */
    public record ResourcePackInfo(String id, String title, String description, String source) {
        public static final StreamCodec<FriendlyByteBuf, ResourcePackInfo> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public ResourcePackInfo decode(FriendlyByteBuf buffer) {
                // Java evaluates constructor arguments left to right, so the four reads fill id,
                // title, description and source in that order. encode must write them in the same
                // order.
                return new ResourcePackInfo(
                    buffer.readUtf(),           // id
                    buffer.readUtf(),           // title
                    buffer.readUtf(),           // description
                    buffer.readUtf()            // source
                );
            }

            @Override
            public void encode(FriendlyByteBuf buffer, ResourcePackInfo pack) {
                buffer.writeUtf(pack.id());
                buffer.writeUtf(pack.title());
                buffer.writeUtf(pack.description());
                buffer.writeUtf(pack.source());
            }
        };
    }
}

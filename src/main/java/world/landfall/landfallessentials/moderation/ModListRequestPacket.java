package world.landfall.landfallessentials.moderation;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from server to client to request the player's mod and resource pack list.
 */
public record ModListRequestPacket(RequestType requestType) implements CustomPacketPayload {

    public static final Type<ModListRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("landfallessentials", "mod_list_request")
    );

    public static final StreamCodec<FriendlyByteBuf, ModListRequestPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ModListRequestPacket decode(FriendlyByteBuf buf) {
            // Only the enum ordinal is sent, so both sides need the same constant order.
            // Reordering or inserting constants changes the meaning of every value on the wire.
            return new ModListRequestPacket(RequestType.values()[buf.readVarInt()]);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ModListRequestPacket packet) {
            buf.writeVarInt(packet.requestType().ordinal());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Types of data that can be requested from the client.
     */
    public enum RequestType {
        /** Request only mod list */
        MODS_ONLY,
        /** Request only resource pack list */
        RESOURCE_PACKS_ONLY,
        /** Request both mods and resource packs */
        BOTH
    }

    /**
     * Client-side packet handler.
     */
    public static void handle(ModListRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A request that arrives with no player in the context is ignored.
            if (context.player() != null) {
                ModerationClientHandler.handleModListRequest(packet.requestType());
            }
        });
    }
}

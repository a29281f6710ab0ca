/*
 * Sends the wand selection to the client as a flag, an RGB color and two corner positions, either
 * of which may be null. Write and read encode these four fields in the same order, with each
 * corner preceded by a presence flag, and handle hands the decoded record to
 * WandSelectionClientHandler on the main thread.
 */
package world.landfall.landfallessentials.regions.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from server to client to show the wand selection.
 * Sends the two corner positions and color of the selection.
 */
public record WandSelectionPacket(
        boolean enabled,
        int colorRgb,
        BlockPos corner1,
        BlockPos corner2
) implements CustomPacketPayload {

    /**
     * Network id for this payload; type() returns it so the channel matches incoming bytes to this
     * record.
     */
    public static final CustomPacketPayload.Type<WandSelectionPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("landfallessentials", "wand_selection"));

    public static final StreamCodec<FriendlyByteBuf, WandSelectionPacket> STREAM_CODEC =
            StreamCodec.of(
                    WandSelectionPacket::write,
                    WandSelectionPacket::read
            );

    private static void write(FriendlyByteBuf buf, WandSelectionPacket packet) {
        buf.writeBoolean(packet.enabled);
        buf.writeVarInt(packet.colorRgb);

        // Write positions (nullable)
        writeNullableBlockPos(buf, packet.corner1);
        writeNullableBlockPos(buf, packet.corner2);
    }

    private static WandSelectionPacket read(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int colorRgb = buf.readVarInt();
        BlockPos corner1 = readNullableBlockPos(buf);
        BlockPos corner2 = readNullableBlockPos(buf);

        return new WandSelectionPacket(enabled, colorRgb, corner1, corner2);
    }

    /**
     * Writes a boolean presence marker and, only when it is true, the position, so a null corner
     * costs one byte. With corner1 set and corner2 null the stream holds true, the position, then
     * false.
     */
    private static void writeNullableBlockPos(FriendlyByteBuf buf, BlockPos pos) {
        if (pos == null) {
            buf.writeBoolean(false);
        } else {
            buf.writeBoolean(true);
            buf.writeBlockPos(pos);
        }
    }

    /**
     * Reads the marker written by writeNullableBlockPos and consumes a position only when it is
     * true, so a null corner decodes back to null.
     */
    private static BlockPos readNullableBlockPos(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            return buf.readBlockPos();
        }
        return null;
    }

    /**
     * The update runs on the main thread through enqueueWork, and only for clientbound flow.
     */
    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.flow().isClientbound()) {
                WandSelectionClientHandler.handleWandSelectionPacket(this);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

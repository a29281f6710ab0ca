/*
 * Carries the region outlines the client draws while visualization is on: a flag plus each
 * region's name, dimension and cuboids. STREAM_CODEC turns the record into bytes through write and
 * read, and handle passes the decoded packet to RegionVisualizationClientHandler, which replaces
 * its stored region list with it. Write and read must keep exactly the same field order, because
 * the byte stream holds no field names, only values in sequence.
 */
package world.landfall.landfallessentials.regions.packets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from server to client to show all regions' boundaries.
 * Carries region cuboid data while visualization is enabled.
 */
public record RegionVisualizationPacket(
        boolean enabled,
        List<RegionData> regions
) implements CustomPacketPayload {

    /**
     * Identifies this payload on the network; type() returns it so incoming bytes are matched to
     * this record.
     */
    public static final CustomPacketPayload.Type<RegionVisualizationPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("landfallessentials", "region_visualization"));

    /**
     * Pairs write as the encoder with read as the decoder.
     */
    public static final StreamCodec<FriendlyByteBuf, RegionVisualizationPacket> STREAM_CODEC =
            StreamCodec.of(
                    RegionVisualizationPacket::write,
                    RegionVisualizationPacket::read
            );

    /**
     * Data for a single region: name, dimension, and its cuboids.
     */
    public record RegionData(
            String name,
            String dimension,
            List<CuboidData> cuboids
    ) {}

    /**
     * Data for a single cuboid.
     */
    public record CuboidData(
            BlockPos min,
            BlockPos max,
            int color
    ) {}

    /**
     * Wire order is the enabled flag, the region count, then for each region its name, dimension
     * and cuboid count, followed by each cuboid's min, max and color. Each count precedes its
     * items so read knows how many to take; one region with two cuboids writes the counts 1 and
     * then 2.
     */
    private static void write(FriendlyByteBuf buf, RegionVisualizationPacket packet) {
        buf.writeBoolean(packet.enabled);
        buf.writeVarInt(packet.regions.size());

        for (RegionData region : packet.regions) {
            buf.writeUtf(region.name);
            buf.writeUtf(region.dimension);
            buf.writeVarInt(region.cuboids.size());

            for (CuboidData cuboid : region.cuboids) {
                buf.writeBlockPos(cuboid.min);
                buf.writeBlockPos(cuboid.max);
                buf.writeVarInt(cuboid.color);
            }
        }
    }

    /**
     * Mirrors write step for step, and any change of order here would misalign every later field.
     * A disabled packet sent with an empty list decodes to an empty list, since the loop runs zero
     * times.
     */
    private static RegionVisualizationPacket read(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int regionCount = buf.readVarInt();
        List<RegionData> regions = new ArrayList<>();

        for (int i = 0; i < regionCount; i++) {
            String name = buf.readUtf();
            String dimension = buf.readUtf();
            int cuboidCount = buf.readVarInt();
            List<CuboidData> cuboids = new ArrayList<>();

            for (int j = 0; j < cuboidCount; j++) {
                BlockPos min = buf.readBlockPos();
                BlockPos max = buf.readBlockPos();
                int color = buf.readVarInt();
                cuboids.add(new CuboidData(min, max, color));
            }

            regions.add(new RegionData(name, dimension, cuboids));
        }

        return new RegionVisualizationPacket(enabled, regions);
    }

    /**
     * enqueueWork defers the update to the game's main thread, where the client handler's list is
     * read during rendering; the flow check drops any copy that arrives serverbound.
     */
    public void handle(IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.flow().isClientbound()) {
                RegionVisualizationClientHandler.handleVisualizationPacket(this);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

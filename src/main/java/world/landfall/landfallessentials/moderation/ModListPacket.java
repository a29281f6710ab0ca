/*
 * Carries a client's mod list and resource-pack list to the server as one custom payload and
 * passes them to ModerationManager. The stream codec writes a VarInt count and that many ModInfo
 * entries, then a count and the ResourcePackInfo entries, each entry as four UTF strings in field
 * order. decode reads in the same order, so encode and decode must change together. handle queues
 * the update with enqueueWork instead of running it where the payload arrives.
 */
package world.landfall.landfallessentials.moderation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet containing the player's installed mods and resource packs.
 */
public record ModListPacket(List<ModInfo> mods, List<ResourcePackInfo> resourcePacks) implements CustomPacketPayload {

    /**
     * Channel id that both sides must register for this payload to be routed.
     */
    public static final Type<ModListPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("landfallessentials", "mod_list")
    );

    public static final StreamCodec<FriendlyByteBuf, ModListPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ModListPacket decode(FriendlyByteBuf buf) {
            // Counts are checked before any list is filled, so a count larger than the remaining
            // data can hold fails with IllegalArgumentException before the loop starts.
            int modCount = readCount(buf);
            List<ModInfo> mods = new ArrayList<>();
            for (int i = 0; i < modCount; i++) {
                mods.add(ModInfo.STREAM_CODEC.decode(buf));
            }

            int packCount = readCount(buf);
            List<ResourcePackInfo> resourcePacks = new ArrayList<>();
            for (int i = 0; i < packCount; i++) {
                resourcePacks.add(ResourcePackInfo.STREAM_CODEC.decode(buf));
            }

            return new ModListPacket(mods, resourcePacks);
        }

        private static int readCount(FriendlyByteBuf buf) {
            // With 10 readable bytes the limit is 10 / 4 = 2, so a count of 3 is rejected, as is
            // any negative count. The limit uses the bytes left at that moment, which for the mod
            // count still include the whole pack section.
            int count = buf.readVarInt();
            // Every entry holds four length-prefixed strings, so it takes at least four bytes
            if (count < 0 || count > buf.readableBytes() / 4) {
                throw new IllegalArgumentException("Invalid entry count " + count + " for "
                        + buf.readableBytes() + " readable bytes");
            }
            return count;
        }

        @Override
        public void encode(FriendlyByteBuf buf, ModListPacket packet) {
            // Sizes go out as VarInts to match readCount, and the mods block must come before the
            // packs block to match decode.
            buf.writeVarInt(packet.mods().size());
            for (ModInfo mod : packet.mods()) {
                ModInfo.STREAM_CODEC.encode(buf, mod);
            }

            buf.writeVarInt(packet.resourcePacks().size());
            for (ResourcePackInfo pack : packet.resourcePacks()) {
                ResourcePackInfo.STREAM_CODEC.encode(buf, pack);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Represents information about a single mod.
     * 
     * @param modId       The mod's unique identifier.
     * @param displayName The mod's display name.
     * @param version     The mod's version string.
     * @param description The mod's description.
     */
    public record ModInfo(String modId, String displayName, String version, String description) {
        public static final StreamCodec<FriendlyByteBuf, ModInfo> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public ModInfo decode(FriendlyByteBuf buf) {
                // Arguments are evaluated left to right, so the four strings are read in the order
                // encode writes them.
                return new ModInfo(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
            }

            @Override
            public void encode(FriendlyByteBuf buf, ModInfo info) {
                buf.writeUtf(info.modId());
                buf.writeUtf(info.displayName());
                buf.writeUtf(info.version());
                buf.writeUtf(info.description());
            }
        };
    }

    /**
     * Represents information about a single resource pack.
     * 
     * @param id          The resource pack's unique identifier.
     * @param title       The resource pack's display title.
     * @param description The resource pack's description.
     * @param source      The resource pack's source (File, Built-in, etc).
     */
    public record ResourcePackInfo(String id, String title, String description, String source) {
        public static final StreamCodec<FriendlyByteBuf, ResourcePackInfo> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public ResourcePackInfo decode(FriendlyByteBuf buf) {
                return new ResourcePackInfo(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf());
            }

            @Override
            public void encode(FriendlyByteBuf buf, ResourcePackInfo info) {
                buf.writeUtf(info.id());
                buf.writeUtf(info.title());
                buf.writeUtf(info.description());
                buf.writeUtf(info.source());
            }
        };
    }

    /**
     * Server-side packet handler.
     */
    public static void handle(ModListPacket packet, IPayloadContext context) {
        // The work is skipped when the context has no player; otherwise that player's UUID,
        // current name and both lists are passed to ModerationManager.
        context.enqueueWork(() -> {
            if (context.player() != null) {
                ModerationManager.updatePlayerModData(
                        context.player().getUUID(),
                        context.player().getName().getString(),
                        packet.mods(),
                        packet.resourcePacks());
            }
        });
    }
}

package world.landfall.landfallessentials.regions;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import world.landfall.landfallessentials.item.custom.RegionWandItem;
import world.landfall.landfallessentials.regions.packets.WandSelectionPacket;

/**
 * Server-side manager for per-player wand selection visualization.
 * Packets are pushed to clients only when the selection state changes.
 */
public class RegionWandVisualizer {

    // Wand mode colors
    private static final int COLOR_NEW_CUBOID = 0x00FF00;
    /**
     * RGB colours per wand mode, sent to the client in the packet.
     */
    private static final int COLOR_NEW_REGION = 0x0080FF;
    private static final int COLOR_COPY_PASTE = 0xCC66FF;
    private static final int COLOR_DELETE    = 0xFF3030;

    /** Cache of what we last sent per player, so we only emit on change. */
    private static final ConcurrentMap<UUID, VisualizationState> lastSent = new ConcurrentHashMap<>();

    /**
     * Record equality compares by value, and BlockPos compares by coordinates, so the same colour
     * and corners never trigger a resend. c2 is null while only the first corner is set.
     */
    private record VisualizationState(int color, BlockPos c1, BlockPos c2) { }

    /**
     * Drops the cached state for the player so the next update sends
     * a fresh packet.
     */
    public static void markDirty(Player player) {
        lastSent.remove(player.getUUID());
    }

    /**
     * Called periodically (every 10 ticks) per player. Sends a SHOW packet
     * when something changed, or a HIDE packet if the player stopped holding
     * the wand while we previously had something visible.
     */
    public static void updateSelectionVisualization(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        BlockPos c1 = RegionWandData.getFirstCorner(player);

        // No wand in the main hand, or no first corner, hides the preview. clearForPlayer sends a
        // packet only if something was shown.
        if (!(held.getItem() instanceof RegionWandItem) || c1 == null) {
            // Player is not holding the wand any more with a selection in progress.
            clearForPlayer(player);
            return;
        }

        BlockPos c2 = RegionWandData.getSecondCorner(player);
        int color = colorForMode(RegionWandItem.getMode(held));
        VisualizationState next = new VisualizationState(color, c1, c2);
        VisualizationState prev = lastSent.get(player.getUUID());

        // Handles a null prev, so the first update after markDirty always sends.
        if (Objects.equals(prev, next)) {
            return; // No change, no packet.
        }
        lastSent.put(player.getUUID(), next);
        PacketDistributor.sendToPlayer(player, new WandSelectionPacket(true, color, c1, c2));
    }

    /** Hide wand selection for one player and clear cache, if anything was shown. */
    public static void clearForPlayer(ServerPlayer player) {
        if (lastSent.remove(player.getUUID()) != null) {
            // A hide packet carries colour 0 and no corners.
            PacketDistributor.sendToPlayer(player, new WandSelectionPacket(false, 0, null, null));
        }
    }

    /**
     * Forces an immediate re-send of the selection through
     * {@link #updateSelectionVisualization} after a corner has been set.
     */
    public static void onCornerSet(Player player) {
        // Does nothing for a non-server Player, such as on the client side.
        if (player instanceof ServerPlayer sp) {
            markDirty(sp);
            updateSelectionVisualization(sp);
        }
    }

    /** Called on disconnect — drop the per-player state. */
    public static void onPlayerDisconnect(ServerPlayer player) {
        // Drops the cache without sending a packet.
        lastSent.remove(player.getUUID());
    }

    private static int colorForMode(RegionWandItem.WandMode mode) {
        // The switch covers every enum constant, so adding a wand mode will not compile until it
        // is given a colour here.
        return switch (mode) {
            case NEW_CUBOID -> COLOR_NEW_CUBOID;
            case NEW_REGION -> COLOR_NEW_REGION;
            case COPY_PASTE -> COLOR_COPY_PASTE;
            case DELETE     -> COLOR_DELETE;
        };
    }

}

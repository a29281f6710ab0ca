package world.landfall.landfallessentials.regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.packets.RegionVisualizationPacket;

/**
 * Lightweight region visualizer that sends packets to clients instead of spawning entities
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionVisualizerNew {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionVisualizerNew.class);
    
    // Track which players have visualization enabled and their last sent data hash
    private static final Set<UUID> playersWithVisualization = ConcurrentHashMap.newKeySet();
    /**
     * Holds the hashCode of the last list sent, so unchanged data is not sent again each second.
     */
    private static final Map<UUID, Integer> lastSentDataHash = new ConcurrentHashMap<>();
    
    // Configuration
    private static final int MAX_VISUALIZATION_DISTANCE = 128;
    private static final int UPDATE_INTERVAL_TICKS = 20; // Update every second
    
    // Colors for different cuboids in a region (ARGB format)
    private static final int[] CUBOID_COLORS = {
        0x400080FF, // Light Blue with transparency
        0x4000FF00, // Lime with transparency
        0x40FFFF00, // Yellow with transparency
        0x40FF8000, // Orange with transparency
        0x40FF00FF, // Magenta with transparency
        0x40FF80FF, // Pink with transparency
        0x4000FFFF, // Cyan with transparency
        0x408000FF, // Purple with transparency
        0x40FF0000, // Red with transparency
        0x40008000, // Green with transparency
        0x400000FF, // Blue with transparency
        0x40FFFFFF  // White with transparency
    };
    
    /**
     * Toggle region visualization for a player
     */
    public static boolean toggleVisualization(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        
        if (playersWithVisualization.contains(playerUUID)) {
            // Disable visualization
            playersWithVisualization.remove(playerUUID);
            // Dropping the hash means re-enabling always sends a fresh packet.
            lastSentDataHash.remove(playerUUID);
            // enabled=false with no regions tells the client to stop drawing.
            sendVisualizationPacket(player, false, Collections.emptyList());
            player.sendSystemMessage(Component.literal("§cRegion visualization disabled."));
            return false;
        } else {
            // Enable visualization
            playersWithVisualization.add(playerUUID);
            // The UUID must be added first, since updatePlayerVisualization returns early without
            // it.
            updatePlayerVisualization(player);
            player.sendSystemMessage(Component.literal("§aRegion visualization enabled."));
            player.sendSystemMessage(Component.literal("§7Showing regions within " + MAX_VISUALIZATION_DISTANCE + " blocks."));
            return true;
        }
    }
    
    /**
     * Check if a player has region visualization enabled
     */
    public static boolean hasVisualizationEnabled(ServerPlayer player) {
        return playersWithVisualization.contains(player.getUUID());
    }
    
    /**
     * Update visualization for a specific player
     */
    public static void updatePlayerVisualization(ServerPlayer player) {
        if (!playersWithVisualization.contains(player.getUUID())) {
            return;
        }
        
        List<RegionVisualizationPacket.RegionData> regionData = getNearbyRegionData(player);
        
        // Simple hash to check if data changed
        int currentHash = regionData.hashCode();
        Integer lastHash = lastSentDataHash.get(player.getUUID());
        
        // The hash is null on the first update after enabling, a reload or a rejoin, so a packet
        // always goes out then.
        if (lastHash == null || !lastHash.equals(currentHash)) {
            sendVisualizationPacket(player, true, regionData);
            lastSentDataHash.put(player.getUUID(), currentHash);
        }
    }
    
    /**
     * Send visualization packet to player
     */
    private static void sendVisualizationPacket(ServerPlayer player, boolean enabled, List<RegionVisualizationPacket.RegionData> regions) {
        RegionVisualizationPacket packet = new RegionVisualizationPacket(enabled, regions);
        PacketDistributor.sendToPlayer(player, packet);
    }
    
    /**
     * Get region data for regions within visualization range
     */
    private static List<RegionVisualizationPacket.RegionData> getNearbyRegionData(ServerPlayer player) {
        List<RegionVisualizationPacket.RegionData> regionDataList = new ArrayList<>();
        BlockPos playerPos = player.blockPosition();
        String playerDimension = player.level().dimension().location().toString();
        
        for (Map.Entry<String, Region> entry : RegionManager.getAllRegions().entrySet()) {
            Region region = entry.getValue();
            
            // Check if in same dimension
            if (!region.getDimension().equals(playerDimension)) {
                continue;
            }
            
            // Collect the cuboids within range
            List<RegionVisualizationPacket.CuboidData> visibleCuboids = new ArrayList<>();
            int cuboidIndex = 0;
            
            for (Cuboid cuboid : region.getCuboids()) {
                if (isWithinVisualizationDistance(playerPos, cuboid)) {
                    BlockPos min = new BlockPos(cuboid.getMinX(), cuboid.getMinY(), cuboid.getMinZ());
                    BlockPos max = new BlockPos(cuboid.getMaxX(), cuboid.getMaxY(), cuboid.getMaxZ());
                    // cuboidIndex counts every cuboid, in range or not, so a cuboid keeps its
                    // color as the player moves; index 12 wraps to 0. Alpha 0x40 is 64 of 255,
                    // about a quarter opaque. Entries 1 and 9 hold the same value.
                    int color = CUBOID_COLORS[cuboidIndex % CUBOID_COLORS.length];
                    
                    visibleCuboids.add(new RegionVisualizationPacket.CuboidData(min, max, color));
                }
                cuboidIndex++;
            }
            
            // Regions with no cuboid in range are not sent, and only the in-range cuboids of the
            // others are included.
            if (!visibleCuboids.isEmpty()) {
                regionDataList.add(new RegionVisualizationPacket.RegionData(
                    entry.getKey(), 
                    region.getDimension(), 
                    visibleCuboids
                ));
            }
        }
        
        return regionDataList;
    }
    
    /**
     * Check if a position is within visualization distance of the closest point of a cuboid
     */
    private static boolean isWithinVisualizationDistance(BlockPos pos, Cuboid cuboid) {
        // Check distance to closest point on cuboid
        int closestX = Math.max(cuboid.getMinX(), Math.min(pos.getX(), cuboid.getMaxX()));
        int closestY = Math.max(cuboid.getMinY(), Math.min(pos.getY(), cuboid.getMaxY()));
        int closestZ = Math.max(cuboid.getMinZ(), Math.min(pos.getZ(), cuboid.getMaxZ()));
        
        // Clamping each axis gives the cuboid point nearest the player, so a player inside gets
        // distance 0. E.g. player z 0 and cuboid z -50..-10 clamp to -10.
        double distanceSquared = pos.distSqr(new BlockPos(closestX, closestY, closestZ));
        // 128 * 128 = 16384, so the squared distance is compared without a square root.
        double maxDistanceSquared = MAX_VISUALIZATION_DISTANCE * MAX_VISUALIZATION_DISTANCE;
        
        return distanceSquared <= maxDistanceSquared;
    }
    
    /**
     * Clear region data hash when regions change
     */
    public static void onRegionsChanged() {
        // Clear all cached hashes so visualizations update
        lastSentDataHash.clear();
    }
    
    /**
     * Update visualizations periodically (called from player tick)
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        // Only check every UPDATE_INTERVAL_TICKS
        if (player.tickCount % UPDATE_INTERVAL_TICKS != 0) {
            return;
        }
        
        if (playersWithVisualization.contains(player.getUUID())) {
            updatePlayerVisualization(player);
        }
    }
    
    @SubscribeEvent
    public static void onPlayerDisconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerUUID = player.getUUID();
            playersWithVisualization.remove(playerUUID);
            // Removing the hash means a player who rejoins and turns visualization on again gets a
            // full packet.
            lastSentDataHash.remove(playerUUID);
        }
    }
}

package world.landfall.landfallessentials.regions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.regions.packets.RegionVisualizationPacket;

/**
 * Manages rentable region visualization for players.
 * Handles enabling/disabling visualization and updating which rentable regions are shown.
 */
public class RentableVisualization {
    private static final Logger LOGGER = LoggerFactory.getLogger(RentableVisualization.class);
    
    // Track which players have rentable visualization enabled
    private static final Set<UUID> playersWithRentableVisualization = ConcurrentHashMap.newKeySet();
    
    // Track the text of the last sent region data to avoid redundant packets
    private static final Map<UUID, String> lastSentRegionData = new ConcurrentHashMap<>();
    
    /**
     * Toggle rentable region visualization for a player.
     * 
     * @param player The player to toggle visualization for
     * @return true if visualization is now enabled, false if disabled
     */
    public static boolean toggleRentableVisualization(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        
        if (playersWithRentableVisualization.contains(playerUUID)) {
            // Disable visualization
            playersWithRentableVisualization.remove(playerUUID);
            // Clearing the last sent data makes the next enable count as a first update, so it
            // always sends a packet, even if the player has not moved.
            lastSentRegionData.remove(playerUUID);
            
            // Send disable packet
            sendVisualizationPacket(player, false, Collections.emptyList());
            
            player.sendSystemMessage(Component.literal("§cRentable region visualization disabled."));
            return false;
        } else {
            // Enable visualization
            playersWithRentableVisualization.add(playerUUID);
            
            // Send initial update
            updateRentableVisualization(player);
            
            player.sendSystemMessage(Component.literal("§aRentable region visualization enabled."));
            return true;
        }
    }
    
    /**
     * Update the rentable regions sent to a player based on their location.
     * This should be called when the player moves if visualization is enabled.
     * 
     * @param player The player to update visualization for
     */
    public static void updateRentableVisualization(ServerPlayer player) {
        // Players who have not enabled visualization are ignored, so callers may invoke this on
        // every move.
        if (!playersWithRentableVisualization.contains(player.getUUID())) {
            return;
        }
        
        // Get rentable regions the player is in
        Set<String> playerRegionNames = RegionManager.getPlayerRegions(player.getUUID().toString());
        // Names whose region lookup returns null are dropped. A region counts as rentable when any
        // of its tags begins with "rentable:"; the text after the prefix is not read here.
        List<Region> rentableRegions = playerRegionNames.stream()
                .map(RegionManager::getRegion)
                .filter(region -> region != null)
                .filter(region -> {
                    // Check if region has rentable tag
                    for (String tag : region.getTags()) {
                        if (tag.startsWith("rentable:")) {
                            return true;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());
        
        // Build region data for packet
        List<RegionVisualizationPacket.RegionData> regionData = new ArrayList<>();
        
        // Every rentable region the player stands in is sent, and all of its cuboids share one
        // color: yellow when rented, green when available.
        for (Region region : rentableRegions) {
            List<RegionVisualizationPacket.CuboidData> cuboidData = new ArrayList<>();
            
            // Determine region color based on rental status
            int color = RegionRental.isRented(region.getName()) 
                    ? 0xFFFF00  // Yellow for rented
                    : 0x00FF00; // Green for available
            
            // Add each cuboid
            for (Cuboid cuboid : region.getCuboids()) {
                cuboidData.add(new RegionVisualizationPacket.CuboidData(
                        cuboid.getMinCorner(),
                        cuboid.getMaxCorner(),
                        color
                ));
            }
            
            regionData.add(new RegionVisualizationPacket.RegionData(
                    region.getName(),
                    region.getDimension(),
                    cuboidData
            ));
        }
        
        // Check if we need to send an update (the regions, cuboids or colours changed)
        String currentData = regionData.toString();
        String lastData = lastSentRegionData.get(player.getUUID());
        
        // The whole region data is compared, so a change to any region or to rental status sends
        // a packet. Leaving every rentable region counts as a change and sends a packet with
        // visualization off and an empty list.
        if (lastData == null || !lastData.equals(currentData)) {
            // Send visualization packet
            sendVisualizationPacket(player, !regionData.isEmpty(), regionData);
            lastSentRegionData.put(player.getUUID(), currentData);
            
            // Send action bar message if entering a rentable region
            if (!rentableRegions.isEmpty()) {
                // The action bar text describes only the first region, and the price appears only
                // while that region is not rented.
                Region region = rentableRegions.get(0);
                int price = RegionRental.getRentalPrice(region.getName());
                boolean isRented = RegionRental.isRented(region.getName());
                
                String status = isRented ? "§e(Currently rented)" : "§a(Available - " + price + " karma/week)";
                player.displayClientMessage(Component.literal("§bVisualizing rentable region: §f" + 
                        region.getName() + " " + status), true);
            }
        }
    }
    
    /**
     * Send a visualization packet to the client.
     */
    private static void sendVisualizationPacket(ServerPlayer player, boolean enabled, List<RegionVisualizationPacket.RegionData> regions) {
        RegionVisualizationPacket packet = new RegionVisualizationPacket(enabled, regions);
        PacketDistributor.sendToPlayer(player, packet);
    }
    
    /**
     * Check if a player has rentable visualization enabled.
     */
    public static boolean hasRentableVisualizationEnabled(ServerPlayer player) {
        return playersWithRentableVisualization.contains(player.getUUID());
    }
    
    /**
     * Called when a player moves to update rentable visualization.
     */
    public static void onPlayerMove(ServerPlayer player) {
        if (playersWithRentableVisualization.contains(player.getUUID())) {
            updateRentableVisualization(player);
        }
    }
    
    /**
     * Called when a player disconnects to clean up tracking data.
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        // With both entries removed, visualization is off after reconnecting and must be toggled
        // on again.
        playersWithRentableVisualization.remove(playerUUID);
        lastSentRegionData.remove(playerUUID);
    }
}

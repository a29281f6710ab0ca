package world.landfall.landfallessentials.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles visual marking of region corners using Shulker entities
 * Markers are spawned for players who have enabled region visualization, for regions within 128 blocks
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionVisualizer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionVisualizer.class);
    
    // Track players with visualization enabled
    private static final Set<UUID> playersWithVisualization = ConcurrentHashMap.newKeySet();
    
    // Track existing shulker entities for each player
    private static final Map<UUID, Map<String, List<Shulker>>> playerRegionDisplays = new ConcurrentHashMap<>();
    
    // Colors for different cuboids in a region
    private static final DyeColor[] CUBOID_COLORS = {
        DyeColor.LIGHT_BLUE,
        DyeColor.LIME,
        DyeColor.YELLOW,
        DyeColor.ORANGE,
        DyeColor.MAGENTA,
        DyeColor.PINK,
        DyeColor.CYAN,
        DyeColor.PURPLE,
        DyeColor.RED,
        DyeColor.GREEN,
        DyeColor.BLUE,
        DyeColor.WHITE
    };
    
    private static final int MAX_VISUALIZATION_DISTANCE = 128;
    /**
     * Checked in createRegionVisualization against the player's markers of all regions so far. A
     * cuboid yields 8 or 10 markers, so 200 fits 20 to 25 cuboids.
     */
    private static final int MAX_SHULKERS_PER_PLAYER = 200; // Limit for entity count
    
    /**
     * Toggle region visualization for a player
     * @param player The player
     * @return true if visualization was enabled, false if it was disabled
     */
    public static boolean toggleVisualization(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        
        if (playersWithVisualization.contains(playerUUID)) {
            // Disable visualization
            playersWithVisualization.remove(playerUUID);
            // The UUID is already out of the set, so the tick handler will not spawn these markers
            // again.
            clearPlayerVisualizations(player);
            player.sendSystemMessage(Component.literal("§cRegion visualization disabled."));
            return false;
        } else {
            // Enable visualization
            playersWithVisualization.add(playerUUID);
            // The UUID must be in the set before this call, since updatePlayerVisualizations
            // returns early without it.
            updatePlayerVisualizations(player);
            player.sendSystemMessage(Component.literal("§aRegion visualization enabled."));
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
     * Update visualizations for a specific player
     */
    public static void updatePlayerVisualizations(ServerPlayer player) {
        if (!playersWithVisualization.contains(player.getUUID())) {
            return;
        }
        
        // Clear existing visualizations
        clearPlayerVisualizations(player);
        
        // Get regions within range
        Map<String, Region> nearbyRegions = getNearbyRegions(player);
        
        UUID playerUUID = player.getUUID();
        Map<String, List<Shulker>> regionDisplays = new HashMap<>();
        int shown = 0;
        
        for (Map.Entry<String, Region> entry : nearbyRegions.entrySet()) {
            String regionName = entry.getKey();
            Region region = entry.getValue();
            
            List<Shulker> displays = createRegionVisualization(player, region, shown);
            if (!displays.isEmpty()) {
                regionDisplays.put(regionName, displays);
                shown += displays.size();
            }
        }
        
        // Every update discards and respawns all of this player's markers. This map replaces the
        // one removed by clearPlayerVisualizations. Regions whose markers all failed are left out.
        playerRegionDisplays.put(playerUUID, regionDisplays);
    }
    
    /**
     * Clear all visualizations for a player
     */
    public static void clearPlayerVisualizations(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        // The entry is removed before discarding, so a second call finds nothing and does nothing.
        Map<String, List<Shulker>> regionDisplays = playerRegionDisplays.remove(playerUUID);
        
        if (regionDisplays != null) {
            for (List<Shulker> displays : regionDisplays.values()) {
                for (Shulker display : displays) {
                    // Lists can hold null where a marker failed to spawn, and a marker may already
                    // be gone from the world.
                    if (display != null && display.isAlive()) {
                        display.discard();
                    }
                }
            }
        }
    }
    
    /**
     * Clear all region visualizations
     */
    public static void clearAllVisualizations() {
        for (Map<String, List<Shulker>> regionDisplays : playerRegionDisplays.values()) {
            for (List<Shulker> displays : regionDisplays.values()) {
                for (Shulker display : displays) {
                    if (display != null && display.isAlive()) {
                        display.discard();
                    }
                }
            }
        }
        playerRegionDisplays.clear();
    }
    
    /**
     * Called when a region changes
     */
    public static void onRegionChanged(String regionName) {
        for (UUID uuid : playersWithVisualization) {
            // Note: We'd need access to the server-level player list here
            // This is a limitation of the current design - visualization updates 
            // happen periodically via the player tick event instead
        }
    }
    
    /**
     * Called when regions are reloaded
     */
    public static void onRegionsChanged() {
        // Visualizations will be updated on the next player tick
        // This avoids needing server-level access here
    }
    
    /**
     * Clean up visualizations when a player disconnects
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        UUID playerUUID = player.getUUID();
        // Removing the UUID first stops the tick handler from respawning markers for this player.
        playersWithVisualization.remove(playerUUID);
        clearPlayerVisualizations(player);
    }
    
    /**
     * Get regions within visualization range of a player
     */
    private static Map<String, Region> getNearbyRegions(ServerPlayer player) {
        Map<String, Region> nearbyRegions = new HashMap<>();
        BlockPos playerPos = player.blockPosition();
        String playerDimension = player.level().dimension().location().toString();
        
        for (Map.Entry<String, Region> entry : RegionManager.getAllRegions().entrySet()) {
            Region region = entry.getValue();
            
            // Check if in same dimension
            if (!region.getDimension().equals(playerDimension)) {
                continue;
            }
            
            // Check if any cuboid is within range
            for (Cuboid cuboid : region.getCuboids()) {
                if (isWithinVisualizationDistance(playerPos, cuboid)) {
                    nearbyRegions.put(entry.getKey(), region);
                    // Once any cuboid is in range the whole region is kept, so its far cuboids are
                    // marked too.
                    break; // Found one cuboid in range, include the whole region
                }
            }
        }
        
        return nearbyRegions;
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
        // distance 0. E.g. player x 0 and cuboid x 100..200 clamp to 100.
        double distanceSquared = pos.distSqr(new BlockPos(closestX, closestY, closestZ));
        // 128 * 128 = 16384, compared with the squared distance so no square root is needed.
        double maxDistanceSquared = MAX_VISUALIZATION_DISTANCE * MAX_VISUALIZATION_DISTANCE;
        
        return distanceSquared <= maxDistanceSquared;
    }
    
    /**
     * Create visualization displays for all cuboids in a region
     */
    private static List<Shulker> createRegionVisualization(ServerPlayer player, Region region, int shown) {
        List<Shulker> displays = new ArrayList<>();
        ServerLevel level = player.serverLevel();
        List<Cuboid> cuboids = region.getCuboids();
        
        for (int i = 0; i < cuboids.size(); i++) {
            Cuboid cuboid = cuboids.get(i);
            DyeColor color = getCuboidColor(i);
            
            // Create border markers for this cuboid
            List<Shulker> cuboidDisplays = createCuboidBorder(level, cuboid, color, region.getName(), i);
            
            // Check entity limit
            if (shown + displays.size() + cuboidDisplays.size() > MAX_SHULKERS_PER_PLAYER) {
                // This cuboid's markers were already spawned when the cap is checked, so they are
                // discarded below, and all later cuboids are skipped.
                LOGGER.warn("Skipping visualization for player {} - would exceed entity limit", 
                    player.getName().getString());
                // Remove the markers already spawned for the skipped cuboid
                for (Shulker display : cuboidDisplays) {
                    if (display != null) {
                        display.discard();
                    }
                }
                break;
            }
            
            displays.addAll(cuboidDisplays);
        }
        
        return displays;
    }
    
    /**
     * Get a color for a cuboid index
     */
    private static DyeColor getCuboidColor(int cuboidIndex) {
        // Colors cycle through the 12 entries, e.g. cuboid 13 gets index 1, LIME.
        return CUBOID_COLORS[cuboidIndex % CUBOID_COLORS.length];
    }
    
    /**
     * Create shulker entities to mark the border of a cuboid
     */
    private static List<Shulker> createCuboidBorder(ServerLevel level, Cuboid cuboid, DyeColor color, String regionName, int cuboidIndex) {
        List<Shulker> displays = new ArrayList<>();
        
        try {
            // Create corner markers using Shulkers
            int minX = cuboid.getMinX();
            int minY = cuboid.getMinY();
            int minZ = cuboid.getMinZ();
            int maxX = cuboid.getMaxX();
            int maxY = cuboid.getMaxY();
            int maxZ = cuboid.getMaxZ();
            
            // 8 corners of the cuboid
            displays.add(createCornerDisplay(level, minX, minY, minZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, maxX, minY, minZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, minX, minY, maxZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, maxX, minY, maxZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, minX, maxY, minZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, maxX, maxY, minZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, minX, maxY, maxZ, color, regionName, cuboidIndex));
            displays.add(createCornerDisplay(level, maxX, maxY, maxZ, color, regionName, cuboidIndex));
            
            // Add center markers for larger cuboids
            int sizeX = maxX - minX;
            // Sizes are max minus min, so a cuboid from 0 to 10 has size 10 and its middle marker
            // at 0 + 5.
            int sizeY = maxY - minY;
            int sizeZ = maxZ - minZ;
            
            // Only the X and Z test adds markers, so a cuboid that is large in Y alone keeps just
            // its 8 corners.
            if (sizeX > 4 || sizeY > 4 || sizeZ > 4) {
                // Add a few middle markers
                if (sizeX > 4 && sizeZ > 4) {
                    // Top and bottom centers
                    displays.add(createCornerDisplay(level, minX + sizeX/2, minY, minZ + sizeZ/2, color, regionName, cuboidIndex));
                    displays.add(createCornerDisplay(level, minX + sizeX/2, maxY, minZ + sizeZ/2, color, regionName, cuboidIndex));
                }
            }
            
        } catch (Exception e) {
            // On an exception, the markers spawned so far stay in the returned list.
            LOGGER.error("Failed to create cuboid border visualization", e);
        }
        
        // Entries can be null where createCornerDisplay failed, and they still count toward the
        // cap.
        return displays;
    }
    
    /**
     * Create a single corner display marker
     */
    private static Shulker createCornerDisplay(ServerLevel level, int x, int y, int z, DyeColor color, String regionName, int cuboidIndex) {
        try {
            // Create shulker entity
            Shulker shulker = new Shulker(EntityType.SHULKER, level);
            
            // Position it
            Vec3 pos = new Vec3(x + 0.5, y + 0.5, z + 0.5);
            // The 0.5 offsets center the marker in its block, e.g. block (3, 64, -2) becomes (3.5,
            // 64.5, -1.5).
            shulker.moveTo(pos.x, pos.y, pos.z, 0, 0);
            
            // Configure shulker to be a marker
            shulker.setNoGravity(true);
            shulker.setInvulnerable(true);
            shulker.setSilent(true);
            // With no AI, gravity or damage, the marker stays fixed at the corner.
            shulker.setNoAi(true);
            shulker.setVariant(Optional.of(color));
            shulker.setGlowingTag(true); // Make it glow
            
            // Set custom name with cuboid information
            shulker.setCustomNameVisible(true);
            shulker.setCustomName(Component.literal(
                "§f" + regionName + " §7[§" + getColorCode(color) + "CUBOID " + cuboidIndex + "§7]"));
            
            // Add to world
            if (level.addFreshEntity(shulker)) {
                return shulker;
            } else {
                LOGGER.error("Failed to spawn region border marker at {}", pos);
                // Null is returned on failure, so callers must check each entry.
                return null;
            }
            
        } catch (Exception e) {
            LOGGER.error("Failed to create corner display at {}, {}, {}", x, y, z, e);
            return null;
        }
    }
    
    /**
     * Get Minecraft color code for dye color
     */
    private static String getColorCode(DyeColor color) {
        // There is no default, so the switch must cover every DyeColor. PINK and MAGENTA share
        // "d", and BROWN and ORANGE share "6".
        return switch (color) {
            case BLACK -> "0";
            case RED -> "c";
            case GREEN -> "2";
            case BROWN -> "6";
            case BLUE -> "1";
            case PURPLE -> "5";
            case CYAN -> "3";
            case LIGHT_GRAY -> "7";
            case GRAY -> "8";
            case PINK -> "d";
            case LIME -> "a";
            case YELLOW -> "e";
            case LIGHT_BLUE -> "b";
            case MAGENTA -> "d";
            case ORANGE -> "6";
            case WHITE -> "f";
        };
    }
    
    /**
     * Periodic update handler for visualizations (called from player tick)
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        // Only check every 20 ticks (1 second)
        if (player.tickCount % 20 != 0) {
            return;
        }
        
        // tickCount is kept per player, so players refresh on different ticks, each once every 20
        // ticks.
        if (playersWithVisualization.contains(player.getUUID())) {
            updatePlayerVisualizations(player);
        }
    }
    
    @SubscribeEvent
    public static void onPlayerDisconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Uses the same cleanup as the public overload: removes the UUID, then discards
            // markers.
            onPlayerDisconnect(player);
        }
    }
}

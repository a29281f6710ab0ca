package world.landfall.landfallessentials.regions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * Manages wand selection data for region creation and editing.
 * Tracks first and second corner positions and player target selections.
 * 
 */
public class RegionWandData {
    
    // Player corner selection data
    private static final Map<UUID, BlockPos> firstCorners = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> secondCorners = new ConcurrentHashMap<>();
    
    // Target region selection per player
    private static final Map<UUID, String> targetRegions = new ConcurrentHashMap<>();
    
    // Timestamp tracking for stale selection cleanup
    private static final Map<UUID, Long> lastInteraction = new ConcurrentHashMap<>();
    
    // Clipboard for copying region properties between regions
    private static final Map<UUID, RegionClipboard> clipboards = new ConcurrentHashMap<>();
    
    // Visualization state
    private static final Map<UUID, Boolean> visualizationEnabled = new ConcurrentHashMap<>();
    
    /**
     * Clipboard containing copied region properties
     */
    public static class RegionClipboard {
        public final Set<String> tags;
        public final String entryMessage;
        public final String exitMessage;
        public final String entryActionbarMessage;
        public final String exitActionbarMessage;
        public final String gamemodeOnEntry;
        public final String gamemodeOnExit;
        public final String accessDeniedMessage;
        public final String soundEventId;
        public final String soundCategory;
        public final float soundVolume;
        public final float soundPitch;
        public final int soundLoopDelayTicks;
        public final String sourceRegion;
        public final long timestamp;
        
        public RegionClipboard(Region region) {
            // The tags are copied into a new set, so later changes to the source region's tags do
            // not alter the clipboard.
            this.tags = new HashSet<>(region.getTags());
            this.entryMessage = region.getEntryMessage();
            this.exitMessage = region.getExitMessage();
            this.entryActionbarMessage = region.getEntryActionbarMessage();
            this.exitActionbarMessage = region.getExitActionbarMessage();
            this.gamemodeOnEntry = region.getGamemodeOnEntry();
            this.gamemodeOnExit = region.getGamemodeOnExit();
            this.accessDeniedMessage = region.getAccessDeniedMessage();
            this.soundEventId = region.getSoundEventId();
            this.soundCategory = region.getSoundCategory();
            this.soundVolume = region.getSoundVolume();
            this.soundPitch = region.getSoundPitch();
            this.soundLoopDelayTicks = region.getSoundLoopDelayTicks();
            this.sourceRegion = region.getName();
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Apply this clipboard to a target region
         */
        public void applyTo(Region region) {
            // Clear existing tags and apply copied ones
            region.clearTags();
            // Tags are replaced outright, but a null message, gamemode or sound below leaves the
            // target's existing value in place rather than clearing it.
            for (String tag : tags) {
                region.addTag(tag);
            }
            
            // Apply messages
            if (entryMessage != null) region.setEntryMessage(entryMessage);
            if (exitMessage != null) region.setExitMessage(exitMessage);
            if (entryActionbarMessage != null) region.setEntryActionbarMessage(entryActionbarMessage);
            if (exitActionbarMessage != null) region.setExitActionbarMessage(exitActionbarMessage);

            // Apply gamemode settings
            if (gamemodeOnEntry != null) region.setGamemodeOnEntry(gamemodeOnEntry);
            if (gamemodeOnExit != null) region.setGamemodeOnExit(gamemodeOnExit);

            // Apply access denied message
            if (accessDeniedMessage != null) region.setAccessDeniedMessage(accessDeniedMessage);

            // Apply sound settings
            if (soundEventId != null) {
                // Category, volume, pitch and delay are applied only together with a non-null
                // sound event id.
                region.setSound(soundEventId, soundCategory, soundVolume, soundPitch, soundLoopDelayTicks);
            }
        }
        
        /**
         * Check if clipboard is older than one hour
         */
        public boolean isExpired() {
            // 3600000 ms is 60 * 60 * 1000, one hour after the copy was taken.
            return System.currentTimeMillis() - timestamp > 3600000; // 1 hour
        }
    }
    
    /**
     * Set the first corner for region definition
     */
    public static void setFirstCorner(Player player, BlockPos pos) {
        UUID uuid = player.getUUID();
        firstCorners.put(uuid, pos);
        lastInteraction.put(uuid, System.currentTimeMillis());
        
        // Clear second corner when starting new selection
        secondCorners.remove(uuid);
    }
    
    /**
     * Set the second corner for region definition
     */
    public static void setSecondCorner(Player player, BlockPos pos) {
        UUID uuid = player.getUUID();
        // The first corner is left alone, so the second corner can be set before the first, or set
        // again.
        secondCorners.put(uuid, pos);
        lastInteraction.put(uuid, System.currentTimeMillis());
    }
    
    /**
     * Get the first corner position
     */
    public static BlockPos getFirstCorner(Player player) {
        // This returns null if the corner was never set or has been cleared or cleaned up.
        return firstCorners.get(player.getUUID());
    }
    
    /**
     * Get the second corner position
     */
    public static BlockPos getSecondCorner(Player player) {
        return secondCorners.get(player.getUUID());
    }
    
    /**
     * Check if player has a complete selection (both corners set)
     */
    public static boolean hasCompleteSelection(Player player) {
        UUID uuid = player.getUUID();
        return firstCorners.containsKey(uuid) && secondCorners.containsKey(uuid);
    }
    
    /**
     * Clear both corners and the target region for a player
     */
    public static void clearSelection(Player player) {
        // The timestamp, clipboard and visualization flag are kept.
        UUID uuid = player.getUUID();
        firstCorners.remove(uuid);
        secondCorners.remove(uuid);
        targetRegions.remove(uuid);
    }
    
    /**
     * Set target region for player
     */
    public static void setTargetRegion(Player player, String regionName) {
        targetRegions.put(player.getUUID(), regionName);
    }
    
    /**
     * Get target region for player
     */
    public static String getTargetRegion(Player player) {
        return targetRegions.get(player.getUUID());
    }
    
    /**
     * Copy properties from a region to player clipboard
     */
    public static void copyRegion(Player player, Region region) {
        // This replaces any earlier clipboard and restarts its one-hour lifetime.
        clipboards.put(player.getUUID(), new RegionClipboard(region));
    }
    
    /**
     * Get player clipboard
     */
    public static RegionClipboard getClipboard(Player player) {
        RegionClipboard clipboard = clipboards.get(player.getUUID());
        
        // Remove expired clipboards
        if (clipboard != null && clipboard.isExpired()) {
            clipboards.remove(player.getUUID());
            return null;
        }
        
        return clipboard;
    }
    
    /**
     * Check if player has a clipboard
     */
    public static boolean hasClipboard(Player player) {
        // This goes through getClipboard, so checking can also remove an expired clipboard.
        return getClipboard(player) != null;
    }
    
    /**
     * Set visualization enabled for player
     */
    public static void setVisualizationEnabled(Player player, boolean enabled) {
        visualizationEnabled.put(player.getUUID(), enabled);
    }
    
    /**
     * Check if visualization is enabled for player
     */
    public static boolean isVisualizationEnabled(Player player) {
        // Players with no stored flag, including those removed by cleanupPlayer, see visualization
        // as enabled.
        return visualizationEnabled.getOrDefault(player.getUUID(), true); // Default to enabled
    }
    
    /**
     * Clean up all data for a player
     */
    public static void cleanupPlayer(UUID playerUUID) {
        firstCorners.remove(playerUUID);
        secondCorners.remove(playerUUID);
        targetRegions.remove(playerUUID);
        lastInteraction.remove(playerUUID);
        clipboards.remove(playerUUID);
        visualizationEnabled.remove(playerUUID);
    }
    
    /**
     * Clean up stale selections and expired clipboards
     */
    public static void cleanupStaleData() {
        long now = System.currentTimeMillis();
        long staleThreshold = 600000; // 10 minutes
        
        // Only players with a recorded corner click have a timestamp here, so a target region set
        // without any corner click is never removed by this sweep. Clipboards and visualization
        // flags are not touched by the sweep at all.
        lastInteraction.entrySet().removeIf(entry -> {
            // 600000 ms is 10 minutes since the last corner click, whichever corner it was.
            if (now - entry.getValue() > staleThreshold) {
                UUID uuid = entry.getKey();
                firstCorners.remove(uuid);
                secondCorners.remove(uuid);
                targetRegions.remove(uuid);
                return true;
            }
            return false;
        });
        
        // Clean expired clipboards
        clipboards.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    
    /**
     * Get selection volume (block count)
     */
    public static long getSelectionVolume(Player player) {
        BlockPos first = getFirstCorner(player);
        BlockPos second = getSecondCorner(player);
        
        // A missing corner yields 0, which isSelectionValid reports as invalid.
        if (first == null || second == null) {
            return 0;
        }
        
        int minX = Math.min(first.getX(), second.getX());
        int minY = Math.min(first.getY(), second.getY());
        int minZ = Math.min(first.getZ(), second.getZ());
        int maxX = Math.max(first.getX(), second.getX());
        int maxY = Math.max(first.getY(), second.getY());
        int maxZ = Math.max(first.getZ(), second.getZ());
        
        // Corners are inclusive, so each side counts both end blocks. For example, corners
        // (0,64,0) and (9,70,4) give 10 * 7 * 5 = 350 blocks.
        long width = maxX - minX + 1;
        long height = maxY - minY + 1;
        long length = maxZ - minZ + 1;
        
        return width * height * length;
    }
    
    /**
     * Check if current selection is valid for region creation
     */
    public static boolean isSelectionValid(Player player) {
        long volume = getSelectionVolume(player);
        // With both corners set, each side is at least 1, so a selection with both corners counts
        // as valid.
        return volume > 0;
    }
}

package world.landfall.landfallessentials.regions;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Region data structure that compiles multiple cuboids into a single region.
 * Contains spatial boundaries and optional sound configuration.
 * Supports either a single cuboid or multiple cuboids for complex shapes.
 */
public class Region {

    // Core region properties (saved to JSON)
    @Expose private String name;
    @Expose private String dimension;
    @Expose private List<Cuboid> cuboids = new ArrayList<>(); // Multiple cuboids for complex shapes

    // Optional sound properties
    @Expose private String soundEventId;
    @Expose private String soundCategory;
    @Expose private float soundVolume;
    @Expose private float soundPitch;
    @Expose private int soundLoopDelayTicks;

    // Optional entry/exit messages
    @Expose private String entryMessage;
    @Expose private String exitMessage;

    // Optional actionbar messages for region entry/exit
    @Expose private String entryActionbarMessage;
    @Expose private String exitActionbarMessage;

    // Optional gamemode change on entry/exit
    @Expose private String gamemodeOnEntry;
    @Expose private String gamemodeOnExit;

    // Optional access denied message when trying to break/place in this region
    @Expose private String accessDeniedMessage;

    // Optional region tags
    @Expose private Set<String> tags = ConcurrentHashMap.newKeySet();

    // Runtime tracking (not saved): tick each player last heard the sound here
    private final transient Map<UUID, Long> lastSoundPlayTimes = new ConcurrentHashMap<>();

    // Performance optimization cache (not saved)
    private transient Cuboid boundingBox;
    private transient boolean boundingBoxDirty;
    /**
     * Values are positions in cuboids and stay valid only until the list changes.
     */
    private final transient Map<UUID, Integer> playerLastCuboidIndex; // Cache last matching cuboid per player

    // Spatial indexing for large regions (not saved)
    private final transient Map<Long, Set<Integer>> spatialIndex; // Chunk key -> cuboid indices
    private transient boolean spatialIndexDirty;
    private static final int CHUNK_SIZE = 16;

    /**
     * Constructor for GSON deserialization
     */
    private Region() {
        // Gson uses this no-arg constructor, and it is the only place the final transient caches
        // get created for loaded regions. initializeDefaults is not called, so fields missing from
        // the JSON keep Java defaults (null, 0, 0.0f) instead of "ambient" and 1.0.
        this.boundingBox = null;
        this.boundingBoxDirty = true;
        this.playerLastCuboidIndex = new ConcurrentHashMap<>();
        this.spatialIndex = new ConcurrentHashMap<>();
        this.spatialIndexDirty = true;
    }

    /**
     * Creates a new region with a single cuboid
     * @param name Unique identifier for the region
     * @param dimension Minecraft dimension resource location
     * @param corner1 First corner of the cuboid
     * @param corner2 Second corner of the cuboid
     */
    public Region(String name, String dimension, BlockPos corner1, BlockPos corner2) {
        this.name = Objects.requireNonNull(name, "Region name cannot be null");
        this.dimension = Objects.requireNonNull(dimension, "Region dimension cannot be null");
        this.cuboids = new ArrayList<>();
        this.cuboids.add(new Cuboid(corner1, corner2));
        this.boundingBox = null;
        this.boundingBoxDirty = true;
        this.playerLastCuboidIndex = new ConcurrentHashMap<>();
        this.spatialIndex = new ConcurrentHashMap<>();
        this.spatialIndexDirty = true;
        initializeDefaults();
    }

    /**
     * Creates a new region with multiple cuboids
     * @param name Unique identifier for the region
     * @param dimension Minecraft dimension resource location
     * @param cuboids List of cuboids that form this region
     */
    public Region(String name, String dimension, List<Cuboid> cuboids) {
        this.name = Objects.requireNonNull(name, "Region name cannot be null");
        this.dimension = Objects.requireNonNull(dimension, "Region dimension cannot be null");
        if (cuboids == null || cuboids.isEmpty()) {
            throw new IllegalArgumentException("Cuboids list cannot be null or empty");
        }
        // Copied so later edits to the caller's list do not reach this region.
        this.cuboids = new ArrayList<>(cuboids);
        this.boundingBox = null;
        this.boundingBoxDirty = true;
        this.playerLastCuboidIndex = new ConcurrentHashMap<>();
        this.spatialIndex = new ConcurrentHashMap<>();
        this.spatialIndexDirty = true;
        initializeDefaults();
    }

    private void initializeDefaults() {
        this.soundCategory = "ambient";
        this.soundVolume = 1.0f;
        this.soundPitch = 1.0f;
        this.soundLoopDelayTicks = 0; // 0 = play once, >0 = loop with delay in ticks
        this.tags = ConcurrentHashMap.newKeySet(); // Thread-safe set for region tags
    }

    /**
     * Normalize deserialized collections (thread-safe tags, non-null cuboids)
     */
    private Object readResolve() {
        // Ensure thread-safe tags collection exists and is properly converted
        if (this.tags == null) {
            this.tags = ConcurrentHashMap.newKeySet();
        } else if (!(this.tags instanceof ConcurrentHashMap.KeySetView)) {
            // Convert existing collection to thread-safe version
            Set<String> oldTags = this.tags;
            // Copies the tags into a concurrent key set so they can be changed while other threads
            // read them.
            this.tags = ConcurrentHashMap.newKeySet();
            this.tags.addAll(oldTags);
        }
        if (this.cuboids == null) {
            // A missing cuboids array becomes an empty list. The getMin and getMax methods then
            // report 0, and both contains methods always return false.
            this.cuboids = new ArrayList<>();
        }
        return this;
    }

    // Getters
    public String getName() { return name; }
    public String getDimension() { return dimension; }
    /**
     * Returns a copy of the list, but the Cuboid objects inside it are shared.
     */
    public List<Cuboid> getCuboids() { return new ArrayList<>(cuboids); } // Return copy for safety
    public int getCuboidCount() { return cuboids.size(); }
    public boolean isMultiCuboid() { return cuboids.size() > 1; }
    public String getSoundEventId() { return soundEventId; }
    public String getSoundCategory() { return soundCategory; }
    public float getSoundVolume() { return soundVolume; }
    public float getSoundPitch() { return soundPitch; }
    public int getSoundLoopDelayTicks() { return soundLoopDelayTicks; }
    public String getEntryMessage() { return entryMessage; }
    public String getExitMessage() { return exitMessage; }
    public String getEntryActionbarMessage() { return entryActionbarMessage; }
    public String getExitActionbarMessage() { return exitActionbarMessage; }
    public String getGamemodeOnEntry() { return gamemodeOnEntry; }
    public String getGamemodeOnExit() { return gamemodeOnExit; }
    public String getAccessDeniedMessage() { return accessDeniedMessage; }

    /**
     * Get the overall bounding box of all cuboids in this region
     */
    public int getMinX() { return cuboids.stream().mapToInt(Cuboid::getMinX).min().orElse(0); }
    public int getMinY() { return cuboids.stream().mapToInt(Cuboid::getMinY).min().orElse(0); }
    public int getMinZ() { return cuboids.stream().mapToInt(Cuboid::getMinZ).min().orElse(0); }
    public int getMaxX() { return cuboids.stream().mapToInt(Cuboid::getMaxX).max().orElse(0); }
    public int getMaxY() { return cuboids.stream().mapToInt(Cuboid::getMaxY).max().orElse(0); }
    public int getMaxZ() { return cuboids.stream().mapToInt(Cuboid::getMaxZ).max().orElse(0); }

    /**
     * Set sound configuration for this region
     * @param soundEventId The Minecraft sound event identifier (e.g., "minecraft:music.game")
     * @param soundCategory The sound category (e.g., "music", "ambient", "master")
     * @param volume Volume level (0.0 to 1.0+)
     * @param pitch Pitch level (0.0 to 2.0)
     * @param loopDelayTicks Delay between loops in ticks (0 = play once)
     */
    public void setSound(String soundEventId, String soundCategory, float volume, float pitch, int loopDelayTicks) {
        this.soundEventId = soundEventId;
        // A null or blank category falls back to "ambient". Volume and pitch are stored without
        // clamping.
        this.soundCategory = soundCategory != null && !soundCategory.isBlank() ? soundCategory : "ambient";
        this.soundVolume = volume;
        this.soundPitch = pitch;
        // Negative delays become 0, which means play once.
        this.soundLoopDelayTicks = Math.max(0, loopDelayTicks);
        // Reset so the previous sound's last play time does not carry over into the new loop
        // timing.
        this.lastSoundPlayTimes.clear(); // Reset timing when sound changes
    }

    /**
     * Clear sound configuration
     */
    public void clearSound() {
        // Category, volume and pitch are left as they were. hasSound is what reports playback as
        // off.
        this.soundEventId = null;
        this.soundLoopDelayTicks = 0;
        this.lastSoundPlayTimes.clear();
    }

    /**
     * Set entry message displayed when player enters this region
     */
    public void setEntryMessage(String message) {
        this.entryMessage = message;
    }

    /**
     * Clear entry message
     */
    public void clearEntryMessage() {
        this.entryMessage = null;
    }

    /**
     * Set exit message displayed when player leaves this region
     */
    public void setExitMessage(String message) {
        this.exitMessage = message;
    }

    /**
     * Clear exit message
     */
    public void clearExitMessage() {
        this.exitMessage = null;
    }

    /**
     * Set entry actionbar message displayed when player enters this region
     */
    public void setEntryActionbarMessage(String message) {
        this.entryActionbarMessage = message;
    }

    /**
     * Clear entry actionbar message
     */
    public void clearEntryActionbarMessage() {
        this.entryActionbarMessage = null;
    }

    /**
     * Set exit actionbar message displayed when player leaves this region
     */
    public void setExitActionbarMessage(String message) {
        this.exitActionbarMessage = message;
    }

    /**
     * Clear exit actionbar message
     */
    public void clearExitActionbarMessage() {
        this.exitActionbarMessage = null;
    }

    /**
     * Helper method to validate and set gamemode with consistent behavior
     */
    private void setValidatedGamemode(String gamemode, Consumer<String> setter) {
        // A null or blank gamemode clears the setting.
        if (gamemode != null && !gamemode.isBlank()) {
            // An unknown game mode clears the setting instead of keeping the old value.
            if (GameType.byName(gamemode.toLowerCase(), null) != null) {
                // Stored lowercased so later readers see one spelling regardless of input case.
                setter.accept(gamemode.toLowerCase());
            } else {
                // Invalid gamemode - set to null to prevent crashes
                setter.accept(null);
            }
        } else {
            setter.accept(null);
        }
    }

    /**
     * Set gamemode on entry with validation
     */
    public void setGamemodeOnEntry(String gamemode) {
        setValidatedGamemode(gamemode, gm -> this.gamemodeOnEntry = gm);
    }

    /**
     * Clear gamemode on entry
     */
    public void clearGamemodeOnEntry() {
        this.gamemodeOnEntry = null;
    }

    /**
     * Set gamemode on exit with validation
     */
    public void setGamemodeOnExit(String gamemode) {
        setValidatedGamemode(gamemode, gm -> this.gamemodeOnExit = gm);
    }

    /**
     * Clear gamemode on exit
     */
    public void clearGamemodeOnExit() {
        this.gamemodeOnExit = null;
    }

    /**
     * Set access denied message displayed when player tries to break/place in this region
     */
    public void setAccessDeniedMessage(String message) {
        // Blank messages are stored as null here. The other message setters store blank strings as
        // given, and their has checks treat blank as unset.
        this.accessDeniedMessage = (message != null && !message.isBlank()) ? message : null;
    }

    /**
     * Clear access denied message
     */
    public void clearAccessDeniedMessage() {
        this.accessDeniedMessage = null;
    }

    /**
     * Check if this region has sound configuration
     */
    public boolean hasSound() {
        return soundEventId != null && !soundEventId.isBlank();
    }

    /**
     * Check if this region has an entry message
     */
    public boolean hasEntryMessage() {
        return entryMessage != null && !entryMessage.isBlank();
    }

    /**
     * Check if this region has an exit message
     */
    public boolean hasExitMessage() {
        return exitMessage != null && !exitMessage.isBlank();
    }

    /**
     * Check if this region has gamemode on entry configured
     */
    public boolean hasGamemodeOnEntry() {
        return gamemodeOnEntry != null && !gamemodeOnEntry.isBlank();
    }

    /**
     * Check if this region has gamemode on exit configured
     */
    public boolean hasGamemodeOnExit() {
        return gamemodeOnExit != null && !gamemodeOnExit.isBlank();
    }

    /**
     * Check if this region has an access denied message configured
     */
    public boolean hasAccessDeniedMessage() {
        return accessDeniedMessage != null && !accessDeniedMessage.isBlank();
    }

    /**
     * Check if this region has an entry actionbar message
     */
    public boolean hasEntryActionbarMessage() {
        return entryActionbarMessage != null && !entryActionbarMessage.isBlank();
    }

    /**
     * Check if this region has an exit actionbar message
     */
    public boolean hasExitActionbarMessage() {
        return exitActionbarMessage != null && !exitActionbarMessage.isBlank();
    }

    /**
     * Check if player is inside this region (in the correct dimension and within any cuboid bounds)
     * Optimized with spatial indexing for large regions
     */
    public boolean contains(Player player) {
        // The dimension is matched by its resource location string, such as "minecraft:overworld",
        // so the stored dimension must be in that same form.
        if (player == null || !player.level().dimension().location().toString().equals(dimension)) {
            return false;
        }

        // For large regions (more than 3 cuboids), use bounding box first
        if (cuboids.size() > 3) {
            Cuboid bounds = getBoundingBox();
            if (bounds != null && !bounds.contains(player)) {
                return false;
            }
        }

        // Check player's last known cuboid first (high cache hit rate)
        UUID playerUUID = player.getUUID();
        Integer lastCuboidIndex = playerLastCuboidIndex.get(playerUUID);
        // The range check keeps the cached index inside the list. The cuboid is rechecked before
        // returning, so a stale index costs only a miss and never gives a false positive.
        if (lastCuboidIndex != null && lastCuboidIndex >= 0 && lastCuboidIndex < cuboids.size()) {
            Cuboid lastCuboid = cuboids.get(lastCuboidIndex);
            if (lastCuboid.contains(player)) {
                return true;
            }
        }

        // Check cuboids - use spatial indexing for large regions
        BlockPos playerPos = player.blockPosition();
        Set<Integer> candidateCuboids = getCuboidsInChunk(playerPos);

        if (candidateCuboids != null) {
            // Use spatial index - much faster for large regions
            for (Integer cuboidIndex : candidateCuboids) {
                // Skips index entries that point past the end of the list.
                if (cuboidIndex < cuboids.size()) {
                    Cuboid cuboid = cuboids.get(cuboidIndex);
                    if (cuboid.contains(player)) {
                        playerLastCuboidIndex.put(playerUUID, cuboidIndex);
                        return true;
                    }
                }
            }
        } else {
            // Fall back to linear search for small regions (faster overhead for <=10 cuboids)
            for (int i = 0; i < cuboids.size(); i++) {
                Cuboid cuboid = cuboids.get(i);
                if (cuboid.contains(player)) {
                    playerLastCuboidIndex.put(playerUUID, i);
                    return true;
                }
            }
        }

        // Clear cache if player not in region
        playerLastCuboidIndex.remove(playerUUID);
        return false;
    }

    /**
     * Check if a block position is inside this region
     * Optimized with spatial indexing for large regions
     */
    public boolean contains(BlockPos pos) {
        if (pos == null) return false;

        // For large regions (more than 3 cuboids), use bounding box first
        if (cuboids.size() > 3) {
            Cuboid bounds = getBoundingBox();
            if (bounds != null && !bounds.contains(pos)) {
                return false;
            }
        }

        // Check cuboids - use spatial indexing for large regions
        Set<Integer> candidateCuboids = getCuboidsInChunk(pos);

        if (candidateCuboids != null) {
            // Use spatial index - much faster for large regions
            for (Integer cuboidIndex : candidateCuboids) {
                // Skips index entries that point past the end of the list.
                if (cuboidIndex < cuboids.size()) {
                    Cuboid cuboid = cuboids.get(cuboidIndex);
                    if (cuboid.contains(pos)) {
                        return true;
                    }
                }
            }
        } else {
            // Fall back to linear search for small regions
            for (Cuboid cuboid : cuboids) {
                if (cuboid.contains(pos)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get the player's last sound play time for loop timing
     */
    public long getLastSoundPlayTime(UUID playerUUID) {
        return lastSoundPlayTimes.getOrDefault(playerUUID, 0L);
    }

    /**
     * Set the player's last sound play time (used for loop tracking)
     */
    public void setLastSoundPlayTime(UUID playerUUID, long time) {
        lastSoundPlayTimes.put(playerUUID, time);
    }

    /**
     * Get the total volume (in block count) covered by all cuboids in this region
     * Used for determining priority when regions overlap - smaller volume wins
     * @return total number of blocks covered by all cuboids
     */
    public long getVolume() {
        // Sums per-cuboid volumes, so overlapping cuboids count shared blocks twice. Example: two
        // identical 10x10x10 cuboids give 2000, not 1000. This total is what getSmallestRegion
        // compares.
        return cuboids.stream()
                .mapToLong(Cuboid::getVolume)
                .sum();
    }

    /**
     * Determine which region from a collection has the smallest volume
     * Used when a player is inside multiple overlapping regions - the smallest one takes priority
     * @param regions Collection of regions to compare
     * @return The region with the smallest volume, or null if collection is empty
     */
    public static Region getSmallestRegion(Collection<Region> regions) {
        // An empty collection gives null. When volumes are equal, the first region met in
        // iteration order is kept.
        return regions.stream()
                .min(Comparator.comparingLong(Region::getVolume))
                .orElse(null);
    }

    /**
     * Add a cuboid to this region
     * @param cuboid The cuboid to add
     * @return true if added, false if already exists
     */
    public boolean addCuboid(Cuboid cuboid) {
        // Duplicates are judged by Cuboid.equals, and the check scans the whole list.
        if (cuboid != null && !cuboids.contains(cuboid)) {
            boolean result = cuboids.add(cuboid);
            if (result) {
                invalidateBoundingBox();
            }
            return result;
        }
        return false;
    }

    /**
     * Remove a cuboid from this region
     * @param index The index of the cuboid to remove
     * @return true if removed successfully
     */
    public boolean removeCuboid(int index) {
        // Don't allow removal if it would leave the region with no cuboids
        if (index >= 0 && index < cuboids.size() && cuboids.size() > 1) {
            cuboids.remove(index);
            invalidateBoundingBox();
            return true;
        }
        return false;
    }

    /**
     * Get a specific cuboid by index
     * @param index The index of the cuboid
     * @return The cuboid, or null if index is invalid
     */
    public Cuboid getCuboid(int index) {
        if (index >= 0 && index < cuboids.size()) {
            return cuboids.get(index);
        }
        return null;
    }

    /**
     * Replace a specific cuboid by index
     * @param index The index of the cuboid to replace
     * @param cuboid The new cuboid
     * @return true if replaced successfully
     */
    public boolean replaceCuboid(int index, Cuboid cuboid) {
        if (index >= 0 && index < cuboids.size() && cuboid != null) {
            // There is no duplicate check here, unlike addCuboid.
            cuboids.set(index, cuboid);
            invalidateBoundingBox();
            return true;
        }
        return false;
    }

    /**
     * Set the complete list of cuboids (used for tool operations)
     */
    public boolean setCuboids(List<Cuboid> newCuboids) {
        // Null or empty input leaves the current cuboids untouched.
        if (newCuboids == null || newCuboids.isEmpty()) {
            return false;
        }
        // Copied so later edits to the caller's list cannot change the cuboids without
        // invalidating the caches.
        this.cuboids = new ArrayList<>(newCuboids);
        invalidateBoundingBox();
        return true;
    }

    /**
     * Get all tags for this region (immutable view)
     */
    public Set<String> getTags() {
        // A read-only view backed by the live set, so it reflects later tag changes.
        return Collections.unmodifiableSet(tags);
    }

    /**
     * Check if region has a specific tag
     */
    public boolean hasTag(String tag) {
        // Tags are trimmed on check, add and remove, so " spawn " and "spawn" are the same tag.
        if (tag == null || tag.trim().isEmpty()) {
            return false;
        }
        return tags.contains(tag.trim());
    }

    /**
     * Add a tag to this region
     * @param tag The tag to add
     * @return true if tag was added, false if it already exists
     */
    public boolean addTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            return false;
        }
        return tags.add(tag.trim());
    }

    /**
     * Remove a tag from this region
     * @param tag The tag to remove
     * @return true if tag was removed, false if it didn't exist
     */
    public boolean removeTag(String tag) {
        if (tag == null || tag.trim().isEmpty()) {
            return false;
        }
        return tags.remove(tag.trim());
    }

    /**
     * Clear all tags from this region
     */
    public void clearTags() {
        tags.clear();
    }

    /**
     * Check if region has any tags
     */
    public boolean hasTags() {
        return !tags.isEmpty();
    }

    /**
     * Convenience method to check if this region has explosion protection
     * @return true if region has "explosion-protect" tag
     */
    public boolean hasExplosionProtection() {
        return hasTag("explosion-protect");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Region region = (Region) o;
        // Equality and hash use only the name, so regions with the same name in different
        // dimensions are equal.
        return name.equals(region.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    /**
     * Check if this region is completely contained within another region.
     * Uses precise cuboid-to-cuboid containment checking for accuracy.
     *
     * @param other The region to check against
     * @return true if this region is completely inside the other region
     */
    public boolean isFullyContainedWithin(Region other) {
        if (other == null || !this.dimension.equals(other.dimension)) {
            return false;
        }

        // For an accurate check, every cuboid in this region must be contained
        // within at least one cuboid of the other region
        for (Cuboid thisCuboid : this.cuboids) {
            // A cuboid covered only by two adjacent cuboids of the other region taken together
            // counts as not contained. A region with no cuboids counts as contained in any region
            // of the same dimension.
            boolean cuboidContained = false;

            for (Cuboid otherCuboid : other.cuboids) {
                if (thisCuboid.isFullyContainedWithin(otherCuboid)) {
                    cuboidContained = true;
                    break;
                }
            }

            if (!cuboidContained) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Region{");
        sb.append("name='").append(name).append("'");
        sb.append(", dim='").append(dimension).append("'");
        sb.append(", cuboids=").append(cuboids.size());
        sb.append(", bounds=[").append(getMinX()).append(",").append(getMinY()).append(",").append(getMinZ())
          .append("] to [").append(getMaxX()).append(",").append(getMaxY()).append(",").append(getMaxZ()).append("]");
        sb.append(", volume=").append(getVolume()).append(" blocks");
        if (hasEntryMessage()) {
            sb.append(", entryMsg=true");
        }
        if (hasExitMessage()) {
            sb.append(", exitMsg=true");
        }
        if (hasSound()) {
            sb.append(", sound='").append(soundEventId).append("'")
              .append("(loop: ").append(soundLoopDelayTicks).append("t)");
        }
        if (hasGamemodeOnEntry()) {
            sb.append(", gamemode='").append(gamemodeOnEntry).append("'");
        }
        if (hasGamemodeOnExit()) {
            sb.append(", gamemodeExit='").append(gamemodeOnExit).append("'");
        }
        if (hasAccessDeniedMessage()) {
            sb.append(", accessDenied=true");
        }
        if (hasTags()) {
            sb.append(", tags=").append(tags);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Get or calculate the bounding box for this region (cached for performance)
     */
    private Cuboid getBoundingBox() {
        if (boundingBoxDirty || boundingBox == null) {
            calculateBoundingBox();
        }
        return boundingBox;
    }

    /**
     * Calculate the bounding box that contains all cuboids
     */
    private void calculateBoundingBox() {
        // With no cuboids there is no box. boundingBox stays null, so getBoundingBox recalculates
        // on every call, and contains skips the box test.
        if (cuboids.isEmpty()) {
            this.boundingBox = null;
            this.boundingBoxDirty = false;
            return;
        }

        // Starting at the opposite extremes lets the first cuboid set every bound.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (Cuboid cuboid : cuboids) {
            minX = Math.min(minX, cuboid.getMinX());
            minY = Math.min(minY, cuboid.getMinY());
            minZ = Math.min(minZ, cuboid.getMinZ());
            maxX = Math.max(maxX, cuboid.getMaxX());
            maxY = Math.max(maxY, cuboid.getMaxY());
            maxZ = Math.max(maxZ, cuboid.getMaxZ());
        }

        this.boundingBox = new Cuboid(minX, minY, minZ, maxX, maxY, maxZ);
        this.boundingBoxDirty = false;
    }

    /**
     * Invalidate cached bounding box and spatial index when cuboids are modified
     */
    private void invalidateBoundingBox() {
        // Cached player indices and spatial index entries are positions in cuboids. Those
        // positions shift when a cuboid is removed or replaced, so every change to the list must
        // pass through here.
        this.boundingBoxDirty = true;
        this.spatialIndexDirty = true;
        // Clear player cache when region changes
        playerLastCuboidIndex.clear();
    }

    /**
     * Clean up cached data for a player (call when player disconnects)
     */
    public void cleanupPlayerCache(UUID playerUUID) {
        // Without this call, a player's entry stays until they are next found outside the region
        // or the cuboids change.
        playerLastCuboidIndex.remove(playerUUID);
        lastSoundPlayTimes.remove(playerUUID);
    }

    /**
     * Get performance statistics for this region (useful for debugging)
     */
    public String getPerformanceInfo() {
        return String.format("Region '%s': %d cuboids, %d cached players, bounding box %s, spatial index %s",
                name, cuboids.size(), playerLastCuboidIndex.size(),
                boundingBoxDirty ? "dirty" : "cached",
                spatialIndexDirty ? "dirty" : "cached");
    }

    /**
     * Build or rebuild the spatial index for large regions
     */
    private void buildSpatialIndex() {
        // Cleared first so entries for removed cuboids do not linger.
        spatialIndex.clear();

        for (int i = 0; i < cuboids.size(); i++) {
            Cuboid cuboid = cuboids.get(i);
            addCuboidToSpatialIndex(i, cuboid);
        }

        spatialIndexDirty = false;
    }

    /**
     * Add a cuboid to the spatial index
     */
    private void addCuboidToSpatialIndex(int cuboidIndex, Cuboid cuboid) {
        // Get chunk bounds for this cuboid
        int minChunkX = cuboid.getMinX() >> 4;
        int maxChunkX = cuboid.getMaxX() >> 4;
        int minChunkZ = cuboid.getMinZ() >> 4;
        int maxChunkZ = cuboid.getMaxZ() >> 4;

        // Add cuboid to all chunks it overlaps
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
                spatialIndex.computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet()).add(cuboidIndex);
            }
        }
    }

    /**
     * Get spatial index chunk key for a position
     */
    private static long getChunkKey(int x, int z) {
        // The arithmetic shift floors toward negative infinity, so blocks -16..-1 fall in chunk -1
        // and blocks 0..15 fall in chunk 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        // Packs chunk X into the high 32 bits and chunk Z into the low 32. The mask stops a
        // negative Z from sign-extending over the X half. Example: x=-1, z=17 gives chunkX=-1,
        // chunkZ=1 and key 0xFFFFFFFF00000001. This key must match the one built in
        // addCuboidToSpatialIndex.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Get cuboids that could potentially contain a position using spatial index
     */
    private Set<Integer> getCuboidsInChunk(BlockPos pos) {
        // For small regions (10 or fewer cuboids), spatial indexing overhead isn't worth it
        if (cuboids.size() <= 10) {
            // Callers treat null as a signal to scan all cuboids.
            return null; // Falls back to linear search
        }

        // Ensure spatial index is up to date
        if (spatialIndexDirty) {
            // The index is rebuilt lazily on the first lookup after a cuboid change, not when the
            // change is made.
            buildSpatialIndex();
        }

        long chunkKey = getChunkKey(pos.getX(), pos.getZ());
        // A chunk column that no cuboid touches has no entry, so this returns null, and the caller
        // then scans every cuboid instead of answering false at once.
        return spatialIndex.get(chunkKey);
    }
}

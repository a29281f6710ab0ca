package world.landfall.landfallessentials.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;

/**
 * Mob spawn region lookups, with a thread-safe per-chunk cache.
 */
public class MobSpawnCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(MobSpawnCache.class);

    /**
     * Spawn policy states.
     */
    public enum SpawnRule {
        /** All mobs can spawn normally */
        ALLOW_ALL,
        /** Only passive mobs can spawn */
        PEACEFUL,
        /** No mobs can spawn */
        NO_MOBS
    }

    /**
     * Cache entry with spawn rule and expiration timestamp.
     */
    private static class CacheEntry {
        final SpawnRule rule;
        final long timestamp;

        /**
         * Stamps creation time in milliseconds.
         */
        CacheEntry(SpawnRule rule) {
            this.rule = rule;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Strictly greater: an entry whose age equals the TTL still counts as fresh.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > Config.mobSpawnControlCacheTTL;
        }
    }

    // Thread-safe cache: dimension:chunkX,chunkZ -> CacheEntry
    private static final Map<String, CacheEntry> chunkCache = new ConcurrentHashMap<>();

    // Cleanup tracking
    private static long lastCleanup = System.currentTimeMillis();
    /**
     * Expired-entry sweeps run at most once per 300000 ms.
     */
    private static final long CLEANUP_INTERVAL = TimeUnit.MINUTES.toMillis(5);

    /**
     * Get the spawn rule for a position. Always computed directly, without the cache.
     *
     * @param pos Position to check
     * @param dimension Dimension ID
     * @return SpawnRule indicating what mobs can spawn
     */
    public static SpawnRule getSpawnRule(BlockPos pos, String dimension) {
        // Skips chunkCache entirely, so region tag changes apply on the next call without waiting
        // for expiry or invalidation.
        return computeSpawnRule(pos, dimension);
    }

    /**
     * Compute spawn rule without cache.
     */
    private static SpawnRule computeSpawnRule(BlockPos pos, String dimension) {
        List<Region> regions = RegionManager.getRegionsAt(pos, dimension);

        // A position inside no region is unrestricted.
        if (regions.isEmpty()) {
            return SpawnRule.ALLOW_ALL;
        }

        // Use most restrictive rule: nomobs > peaceful > allow_all
        SpawnRule mostRestrictive = SpawnRule.ALLOW_ALL;

        // Overlapping regions resolve to the most restrictive rule whatever their order. PEACEFUL
        // plus ALLOW_ALL gives PEACEFUL, and any NO_MOBS ends the scan.
        for (Region region : regions) {
            SpawnRule regionRule = MobSpawnHandler.getRegionSpawnRule(region.getName());

            if (regionRule == SpawnRule.NO_MOBS) {
                return SpawnRule.NO_MOBS; // Most restrictive, return immediately
            }

            if (regionRule == SpawnRule.PEACEFUL && mostRestrictive == SpawnRule.ALLOW_ALL) {
                mostRestrictive = SpawnRule.PEACEFUL;
            }
        }

        return mostRestrictive;
    }

    /**
     * Generate a cache key for a position.
     */
    private static String getCacheKey(BlockPos pos, String dimension) {
        ChunkPos chunkPos = new ChunkPos(pos);
        // Key form "dimension:x,z" must match the one built in invalidateRegion or removals miss.
        return dimension + ":" + chunkPos.x + "," + chunkPos.z;
    }

    /**
     * Invalidate cache entries for a region that was modified.
     *
     * @param regionName Name of the modified region
     */
    public static void invalidateRegion(String regionName) {
        Region region = RegionManager.getRegion(regionName);
        if (region == null) {
            return;
        }

        // Clear all cache entries that might be affected by this region
        String dimension = region.getDimension();
        // >> 4 is floor division by 16, also for negatives: block -1 is chunk -1, block 31 is
        // chunk 1. Both ends are inclusive.
        int minChunkX = region.getMinX() >> 4;
        int maxChunkX = region.getMaxX() >> 4;
        int minChunkZ = region.getMinZ() >> 4;
        int maxChunkZ = region.getMaxZ() >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                String cacheKey = dimension + ":" + cx + "," + cz;
                chunkCache.remove(cacheKey);
            }
        }
    }

    /**
     * Clear entire cache (e.g., on config reload).
     */
    public static void clearCache() {
        chunkCache.clear();
    }

    /**
     * Clean up expired cache entries (periodic maintenance).
     */
    private static void cleanupCache() {
        long now = System.currentTimeMillis();
        if (now - lastCleanup < CLEANUP_INTERVAL) {
            return;
        }

        // Remove expired entries
        chunkCache.entrySet().removeIf(entry -> entry.getValue().isExpired());

        // Updated only after the sweep, so the next sweep waits a full interval from this one.
        lastCleanup = now;
        LOGGER.debug("Cleaned up expired cache entries, {} entries remaining", chunkCache.size());
    }

    /**
     * Get current cache size (for monitoring/debugging).
     */
    public static int getCacheSize() {
        return chunkCache.size();
    }

    /**
     * Called when config is reloaded.
     * Clears cache and updates spawn control flags in MobSpawnHandler.
     */
    public static void onConfigReloaded() {
        // Cleared first. updateSpawnControlFlags clears again itself, so the order is not
        // load-bearing.
        clearCache();
        MobSpawnHandler.updateSpawnControlFlags();
    }
}

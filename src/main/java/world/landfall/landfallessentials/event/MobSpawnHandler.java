package world.landfall.landfallessentials.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.regions.Region;
import world.landfall.landfallessentials.regions.RegionManager;

/**
 * Handles mob spawn control for regions with 'peaceful' or 'nomobs' tags.
 * - peaceful: Only allows passive/friendly mobs to spawn
 * - nomobs: Prevents all mob spawns
 */
@EventBusSubscriber(modid = "landfallessentials")
public class MobSpawnHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MobSpawnHandler.class);

    // Cache of regions with spawn control restrictions
    private static final Set<String> regionsWithPeaceful = ConcurrentHashMap.newKeySet();
    /**
     * A region name sits in at most one set. With both tags, nomobs wins both here and in
     * onRegionModified.
     */
    private static final Set<String> regionsWithNoMobs = ConcurrentHashMap.newKeySet();

    // Quick flag to avoid processing spawn events when no spawn control regions exist
    private static boolean hasAnySpawnControl = false;

    /**
     * No spawn-reason check is made, so any Mob joining a server level is filtered, whatever
     * brought it in.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only process on server side
        if (event.getLevel().isClientSide()) {
            return;
        }

        // Check if spawn control is enabled in config
        if (!Config.mobSpawnControlEnabled) {
            return;
        }

        // Quick exit if no spawn control regions are defined
        if (!hasAnySpawnControl) {
            // Stays false until updateSpawnControlFlags or onRegionModified finds a tagged region,
            // so nothing is filtered before then.
            return;
        }

        // Check if the entity is a mob
        var entity = event.getEntity();
        if (entity == null) {
            return;
        }

        // Only Mob instances are filtered. Other entities such as items or players always pass.
        if (!(entity instanceof Mob mob)) {
            return;
        }

        // Get the level and check if it's a server level
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Get mob position and dimension
        BlockPos mobPos = mob.blockPosition();
        // Resource location string such as "minecraft:overworld". Regions are looked up by this
        // value.
        String dimension = serverLevel.dimension().location().toString();

        // Get spawn rule for the mob's position
        MobSpawnCache.SpawnRule rule = MobSpawnCache.getSpawnRule(mobPos, dimension);

        // The rule is read at the block the mob occupies when it joins.
        if (rule == MobSpawnCache.SpawnRule.ALLOW_ALL) {
            return;
        }

        // Cancel spawn if region has nomobs tag
        if (rule == MobSpawnCache.SpawnRule.NO_MOBS) {
            event.setCanceled(true);
            return;
        }

        // Cancel hostile mob spawns in peaceful regions
        if (rule == MobSpawnCache.SpawnRule.PEACEFUL && isHostileMob(entity)) {
            event.setCanceled(true);
            return;
        }
    }

    /**
     * Check if an entity is a hostile mob.
     * Uses both the Enemy interface and MobCategory classification.
     */
    private static boolean isHostileMob(Entity entity) {
        // Check if it's an Enemy
        if (entity instanceof Enemy) {
            // Either test alone marks the entity hostile. Passive mobs pass in PEACEFUL regions.
            return true;
        }

        // Also check mob category as fallback
        // This catches edge cases where a mob might not implement Enemy but is still hostile
        MobCategory category = entity.getType().getCategory();
        return category == MobCategory.MONSTER;
    }

    /**
     * Update the cache of regions with spawn control restrictions.
     * Should be called when:
     * - Regions are loaded/reloaded
     * - Region tags are modified
     * - Config is reloaded
     */
    public static void updateSpawnControlFlags() {
        // Sets and flag are reset before rescanning so removed regions or tags do not linger. With
        // spawn control disabled they stay empty, and every region reads as ALLOW_ALL.
        regionsWithPeaceful.clear();
        regionsWithNoMobs.clear();
        hasAnySpawnControl = false;

        // Always clear the spawn cache when updating flags
        // This ensures region tag changes are immediately effective
        MobSpawnCache.clearCache();

        if (!Config.mobSpawnControlEnabled) {
            return;
        }

        // Scan all regions for peaceful and nomobs tags
        List<Region> allRegions = new ArrayList<>(RegionManager.getAllRegions().values());
        for (Region region : allRegions) {
            Set<String> tags = region.getTags();

            // nomobs is tested first, so a region carrying both tags goes only into
            // regionsWithNoMobs.
            if (tags.contains("nomobs")) {
                regionsWithNoMobs.add(region.getName());
                hasAnySpawnControl = true;
            } else if (tags.contains("peaceful")) {
                regionsWithPeaceful.add(region.getName());
                hasAnySpawnControl = true;
            }
        }

        if (hasAnySpawnControl) {
            LOGGER.info("Mob spawn control enabled - {} peaceful regions: {}, {} no-mob regions: {}",
                    regionsWithPeaceful.size(), regionsWithPeaceful,
                    regionsWithNoMobs.size(), regionsWithNoMobs);
        }
    }

    /**
     * Check if a region has any spawn control restrictions.
     */
    public static boolean hasRegionSpawnControl(String regionName) {
        // True for either restriction. getRegionSpawnRule tells them apart.
        return regionsWithPeaceful.contains(regionName) || regionsWithNoMobs.contains(regionName);
    }

    /**
     * Get the spawn rule for a specific region.
     */
    public static MobSpawnCache.SpawnRule getRegionSpawnRule(String regionName) {
        // NO_MOBS is checked first to match the priority used when filling the sets.
        if (regionsWithNoMobs.contains(regionName)) {
            return MobSpawnCache.SpawnRule.NO_MOBS;
        }
        if (regionsWithPeaceful.contains(regionName)) {
            return MobSpawnCache.SpawnRule.PEACEFUL;
        }
        return MobSpawnCache.SpawnRule.ALLOW_ALL;
    }

    /**
     * Called when a specific region's tags are modified.
     * Updates the cache for just that region.
     */
    public static void onRegionModified(String regionName) {
        // Does not consult Config.mobSpawnControlEnabled. Filtering still stops in
        // onEntityJoinLevel when the config disables it.
        Region region = RegionManager.getRegion(regionName);

        // An unknown name is treated as a removed region and dropped from both sets.
        if (region == null) {
            // Region was removed
            regionsWithPeaceful.remove(regionName);
            regionsWithNoMobs.remove(regionName);
            MobSpawnCache.invalidateRegion(regionName);
            // The flag is recomputed from the sets rather than set true, so losing the last tagged
            // region turns filtering off.
            updateHasAnyFlag();
            return;
        }

        Set<String> tags = region.getTags();
        // Compared with the raw tags. A region tagged both ways has hadPeaceful false and
        // hasPeaceful true, so it is rewritten each time with the same result.
        boolean hadPeaceful = regionsWithPeaceful.contains(regionName);
        boolean hadNoMobs = regionsWithNoMobs.contains(regionName);
        boolean hasPeaceful = tags.contains("peaceful");
        boolean hasNoMobs = tags.contains("nomobs");

        // Only update if tags changed
        if (hadPeaceful != hasPeaceful || hadNoMobs != hasNoMobs) {
            // Apply new state
            if (hasNoMobs) {
                regionsWithNoMobs.add(regionName);
                regionsWithPeaceful.remove(regionName); // nomobs takes priority
            } else if (hasPeaceful) {
                regionsWithPeaceful.add(regionName);
                regionsWithNoMobs.remove(regionName);
            } else {
                // Neither tag is present
                regionsWithPeaceful.remove(regionName);
                regionsWithNoMobs.remove(regionName);
            }

            updateHasAnyFlag();
        }

        // Always invalidate the cache for modified regions
        // This ensures changes are immediately effective
        MobSpawnCache.invalidateRegion(regionName);
    }

    /**
     * Update the hasAnySpawnControl flag.
     */
    private static void updateHasAnyFlag() {
        hasAnySpawnControl = !regionsWithPeaceful.isEmpty() || !regionsWithNoMobs.isEmpty();
    }
}

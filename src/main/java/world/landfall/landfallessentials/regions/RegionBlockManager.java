package world.landfall.landfallessentials.regions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.util.LuckPermsUtil;

/**
 * Listens on the game event bus. The block listeners run at HIGHEST priority, so their
 * cancellations are set before lower-priority listeners see the event.
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionBlockManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionBlockManager.class);

    // Required tags for different actions
    public static final String BUILD_TAG = "build";
    public static final String INTERACT_TAG = "interact";
    public static final String ADMIN_TAG = "admin";
    public static final String EXPLOSION_PROTECT_TAG = "explosion-protect";
    public static final String DELETE_LOCKED_TAG = "delete-locked";

    // Cache to prevent excessive region lookups
    private static final Map<String, Long> permissionCache = new ConcurrentHashMap<>();
    /**
     * Holds the cached answer under the same key that permissionCache uses for its timestamp. The
     * two maps are written and pruned together.
     */
    private static final Map<String, Boolean> permissionResults = new ConcurrentHashMap<>();
    /**
     * In milliseconds. A cached answer is reused for up to 5 s, so tag, trust or region changes
     * may not apply until then unless clearPermissionCache is called.
     */
    private static final long CACHE_DURATION = 5000; // 5 seconds

    /**
     * Prevent players from breaking blocks in regions without proper tags
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().isClientSide()) return;
        
        // Handle player-initiated breaks
        if (event.getPlayer() instanceof ServerPlayer player) {
            BlockPos pos = event.getPos();
            
            // Breaking is gated by the build tag, the same tag as placing.
            if (!canModifyBlock(player, pos, BUILD_TAG)) {
                event.setCanceled(true);
                sendActionBarMessage(player, "§cYou cannot break blocks in this region!");
                // Ensure client stays synced
                player.connection.send(new ClientboundBlockUpdatePacket(event.getLevel(), pos));
            }
        }
    }

    /**
     * Prevent players from placing blocks in regions without proper tags
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().isClientSide()) return;
        
        // Handle player-initiated placement
        if (event.getEntity() instanceof ServerPlayer player) {
            BlockPos pos = event.getPos();
            
            if (!canModifyBlock(player, pos, BUILD_TAG)) {
                event.setCanceled(true);
                sendActionBarMessage(player, "§cYou cannot place blocks in this region!");
                
                // Force client sync for block update
                if (event.getLevel() instanceof ServerLevel serverLevel) {
                    player.connection.send(new ClientboundBlockUpdatePacket(serverLevel, pos));
                }
            }
        }
    }

    /**
     * Enhanced interaction validation for non-whitelisted blocks AND building with items
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack heldItem = event.getItemStack();
            BlockPos clickedPos = event.getPos();
            
            // Check if player is holding an item that could place blocks or buckets
            if (!heldItem.isEmpty() && (heldItem.getItem() instanceof BlockItem || isBlockModifyingItem(heldItem))) {
                // For buckets, they place blocks where clicked, not on the face
                boolean isBucket = isBlockModifyingItem(heldItem) && heldItem.getItem().toString().toLowerCase().contains("bucket");
                
                // When the clicked position passes, execution falls through to the face check
                // below, so a bucket must be allowed at both positions.
                if (isBucket) {
                    // Buckets use the clicked block position directly
                    if (!canModifyBlock(player, clickedPos, BUILD_TAG)) {
                        // Block bucket usage at the clicked position
                        event.setUseItem(TriState.FALSE);
                        // Denying both item use and block use, then cancelling, stops the block's
                        // own reaction as well as the item's. FAIL is the result handed back for
                        // the cancelled click.
                        event.setUseBlock(TriState.FALSE);
                        event.setCanceled(true);
                        event.setCancellationResult(InteractionResult.FAIL);
                        sendActionBarMessage(player, "§cYou cannot use buckets in this region!");
                        
                        // Force client sync
                        if (event.getLevel() instanceof ServerLevel serverLevel) {
                            player.connection.send(new ClientboundBlockUpdatePacket(serverLevel, clickedPos));
                            // Resends the inventory so the client's predicted change to the held
                            // bucket is reverted.
                            player.inventoryMenu.sendAllDataToRemote();
                        }
                        // Returns so the placement check below does not run and send a second
                        // message.
                        return;
                    }
                }

                // Check the position on the clicked face
                Direction face = event.getFace();
                // For example, clicking (10, 64, 10) on the UP face gives (10, 65, 10).
                BlockPos placePos = clickedPos.relative(face);
                
                // Check if block would actually be placed at the adjacent position
                BlockState clickedState = event.getLevel().getBlockState(clickedPos);
                // A replaceable clicked block is overwritten in place rather than built against,
                // so the check moves to the clicked position.
                if (clickedState.canBeReplaced()) {
                    placePos = clickedPos;
                }
                
                if (!canModifyBlock(player, placePos, BUILD_TAG)) {
                    // Block the interaction at the NeoForge level for block items
                    event.setUseItem(TriState.FALSE);
                    event.setUseBlock(TriState.FALSE);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.FAIL);
                    sendActionBarMessage(player, "§cYou cannot place blocks in this region!");
                    
                    // Force thorough client sync
                    if (event.getLevel() instanceof ServerLevel serverLevel) {
                        // Sync both clicked and placement positions
                        player.connection.send(new ClientboundBlockUpdatePacket(serverLevel, clickedPos));
                        player.connection.send(new ClientboundBlockUpdatePacket(serverLevel, placePos));
                        // Also sync inventory to remove ghost items
                        player.inventoryMenu.sendAllDataToRemote();
                    }
                    return;
                }
            } else {
                // Check regular interaction permissions for non-building items
                if (!canInteractWithBlock(player, clickedPos)) {
                    // Empty hands and any item that is neither a BlockItem nor matched by
                    // isBlockModifyingItem reach this branch. They need interact permission
                    // instead of build.
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.FAIL);
                    sendActionBarMessage(player, "§cYou cannot interact with blocks in this region!");
                }
            }
        }
    }

    /**
     * Additional check for item use events that might place blocks
     * Particularly important for buckets which place fluid blocks
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack heldItem = event.getItemStack();
            
            // Check if this is a bucket or similar item
            if (!heldItem.isEmpty() && heldItem.getItem().toString().toLowerCase().contains("bucket")) {
                // Use the block or fluid the player looks at within reach, else the player's own
                // position
                HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, true);
                BlockPos targetPos = hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
                        ? blockHit.getBlockPos() : player.blockPosition();
                
                if (!canModifyBlock(player, targetPos, BUILD_TAG)) {
                    // Cancel the item use to prevent bucket from working at all
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.FAIL);
                    sendActionBarMessage(player, "§cYou cannot use buckets in this region!");
                }
            }
        }
    }

    /**
     * Check if a player can modify blocks at a position with the specified tag
     */
    public static boolean canModifyBlock(ServerPlayer player, BlockPos pos, String requiredTag) {
        // Any tag string is accepted; it goes straight to the shared permission check and cache.
        return hasRegionPermission(player, pos, requiredTag);
    }

    /**
     * Check if a player can interact with blocks at a position
     * Uses hierarchical permission checking and whitelist support
     */
    public static boolean canInteractWithBlock(ServerPlayer player, BlockPos pos) {
        // Check whitelist first for commonly needed blocks
        if (isBlockWhitelisted(player.serverLevel(), pos)) {
            // Whitelisted blocks are allowed before any region or admin lookup, for interaction
            // only. Build checks never consult the whitelist.
            return true;
        }

        // Check region permissions with interact tag
        return hasRegionPermission(player, pos, INTERACT_TAG);
    }

    /**
     * Check if a block is whitelisted for interaction
     */
    private static boolean isBlockWhitelisted(ServerLevel level, BlockPos pos) {
        // An empty whitelist returns early and skips the block state lookup.
        if (Config.whitelistedInteractBlocks.isEmpty()) {
            return false;
        }

        BlockState blockState = level.getBlockState(pos);
        // The registry id is in "namespace:path" form, e.g. "minecraft:chest", and whitelist
        // entries must match it exactly.
        String blockId = BuiltInRegistries.BLOCK.getKey(blockState.getBlock()).toString();

        return Config.whitelistedInteractBlocks.contains(blockId);
    }

    /**
     * Core permission checking with hierarchical logic and caching
     */
    private static boolean hasRegionPermission(ServerPlayer player, BlockPos pos, String requiredTag) {
        // Admin bypass check
        if (RegionManager.hasAdminBypass(player.getUUID().toString())) {
            // The bypass is checked before the cache and never cached, so toggling it takes effect
            // at once.
            return true; // Admin bypass
        }

        // Create cache key
        String cacheKey = player.getUUID().toString() + ":" + player.serverLevel().dimension().location() + ":" + pos.toShortString() + ":" + requiredTag;
        // The key combines the UUID, the dimension, the block coordinates as "x, y, z" and the
        // tag, e.g. "<uuid>:minecraft:overworld:10, 64, -3:build".
        long currentTime = System.currentTimeMillis();
        
        // Check cache first
        Long cacheTime = permissionCache.get(cacheKey);
        // The comparison is a strict less-than: an entry stored at t=1000 is reused through t=5999
        // and recomputed from t=6000.
        if (cacheTime != null && (currentTime - cacheTime) < CACHE_DURATION) {
            Boolean cachedResult = permissionResults.get(cacheKey);
            // The result can be absent if cleanup ran between the two reads; the check is then
            // recomputed.
            if (cachedResult != null) {
                return cachedResult;
            }
        }

        // Get all regions at this position
        Set<String> blockRegions = getRegionsAtPosition(pos, player.serverLevel());

        // If no regions, allow by default
        if (blockRegions.isEmpty()) {
            // Positions outside every region are allowed, and that answer is cached too.
            cacheResult(cacheKey, true, currentTime);
            return true;
        }

        // Check permissions in order of precedence:
        // 1. Admin tag in any region
        if (hasTagInAnyRegion(player, blockRegions, ADMIN_TAG)) {
            // The admin tag in any region covering the position grants every tag.
            cacheResult(cacheKey, true, currentTime);
            return true;
        }

        // 2. Required tag in any region
        boolean hasTagPermission = hasTagInAnyRegion(player, blockRegions, requiredTag);

        // 3. Edit permission override (for build/interact)
        if (!hasTagPermission && (requiredTag.equals(BUILD_TAG) || requiredTag.equals(INTERACT_TAG))) {
            // Override permissions only rescue build and interact checks. Other tags rely on the
            // tag check alone.
            boolean hasEditPermission = hasEditPermissionInAnyRegion(player, blockRegions);
            if (hasEditPermission) {
                cacheResult(cacheKey, true, currentTime);
                return true;
            }
        }

        // Regions are combined permissively: one granting region is enough, even if another
        // overlapping region would deny.
        cacheResult(cacheKey, hasTagPermission, currentTime);
        return hasTagPermission;
    }

    /**
     * Get all regions that contain the given position
     */
    private static Set<String> getRegionsAtPosition(BlockPos pos, ServerLevel level) {
        // Scans every region on each uncached check, so cost grows with the total region count.
        Set<String> regionsAtPosition = new HashSet<>();
        String dimension = level.dimension().location().toString();

        for (Map.Entry<String, Region> entry : RegionManager.getAllRegions().entrySet()) {
            Region region = entry.getValue();
            // The dimension is compared by its id string, e.g. "minecraft:overworld".
            if (region.getDimension().equals(dimension) && region.contains(pos)) {
                regionsAtPosition.add(entry.getKey());
            }
        }

        return regionsAtPosition;
    }

    /**
     * Check if player has permission tag in any of the given regions
     */
    private static boolean hasTagInAnyRegion(ServerPlayer player, Set<String> regions, String tag) {
        // Trust is looked up by the player's current name, ownership by UUID.
        String playerName = player.getName().getString();
        
        for (String regionName : regions) {
            // Check region tags
            if (RegionManager.regionHasTag(regionName, tag)) {
                // A region carrying the tag grants it to every player at the position, not only to
                // owners or trusted players.
                return true;
            }
            
            // Check if player is owner or trusted
            if (RegionRental.isOwner(regionName, player.getUUID()) || 
                RegionRental.isTrustedInRegion(regionName, playerName)) {
                // Owners and trusted players get full permissions
                return true;
            }
        }
        return false;
    }

    /**
     * Check if player has edit permission in any of the given regions
     */
    private static boolean hasEditPermissionInAnyRegion(ServerPlayer player, Set<String> regions) {
        for (String regionName : regions) {
            Region region = RegionManager.getRegion(regionName);
            if (region != null) {
                for (String tag : region.getTags()) {
                    // Only tags of the form "override:<node>" count, and the player needs that
                    // LuckPerms node.
                    if (tag.startsWith("override:")) {
                        // For example, "override:region.build" yields "region.build"; 9 is the
                        // length of "override:".
                        String permissionNode = tag.substring(9); // Remove "override:" prefix
                        if (LuckPermsUtil.hasPermission(player.getUUID(), permissionNode)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cache the permission result
     */
    private static void cacheResult(String cacheKey, boolean result, long currentTime) {
        // Both maps are written under the same key. Reads treat a missing result as a cache miss.
        permissionCache.put(cacheKey, currentTime);
        permissionResults.put(cacheKey, result);
        
        // Clean cache if it gets too large
        if (permissionCache.size() > 1000) {
            // Cleanup runs only once the map exceeds 1000 entries, and it removes only entries
            // older than 10 s (twice CACHE_DURATION). The map can therefore stay above 1000 while
            // its entries are recent.
            cleanCache(currentTime);
        }
    }

    /**
     * Clean expired entries from cache
     */
    private static void cleanCache(long currentTime) {
        permissionCache.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > (CACHE_DURATION * 2));
        
        // Drops results whose timestamps were just removed, so the two maps keep the same keys.
        permissionResults.entrySet().removeIf(entry -> 
            !permissionCache.containsKey(entry.getKey()));
    }

    /**
     * Check if the item modifies blocks when used
     */
    private static boolean isBlockModifyingItem(ItemStack itemStack) {
        if (itemStack.isEmpty()) return false;

        String itemName = itemStack.getItem().toString().toLowerCase();

        // These are substring matches on the lowercased item string, so any item whose name
        // contains one of these fragments counts.
        return itemName.contains("bone_meal") ||
               itemName.contains("flint_and_steel") ||
               itemName.contains("fire_charge") ||
               itemName.contains("hoe") ||
               itemName.contains("shovel") ||
               itemName.contains("bucket") ||
               itemName.contains("shears") ||
               itemName.contains("spawn_egg");
    }

    /**
     * Send action bar message to player
     */
    private static void sendActionBarMessage(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), true); // true = action bar
    }

    /**
     * Clear permission cache for all players
     */
    public static void clearPermissionCache() {
        // Call after changing tags, trust, overrides or regions, so checks do not reuse answers up
        // to 5 s old.
        permissionCache.clear();
        permissionResults.clear();
        LOGGER.debug("Cleared region permission cache");
    }

    /**
     * Check whether the player may either build or interact at a position
     */
    public static boolean canPlayerActInRegion(ServerPlayer player, BlockPos pos) {
        // Build is checked first. Interaction also succeeds on whitelisted blocks.
        return canModifyBlock(player, pos, BUILD_TAG) || canInteractWithBlock(player, pos);
    }

    /**
     * Get all required tags for region functionality
     */
    public static String[] getRequiredTags() {
        return new String[]{
            BUILD_TAG,
            INTERACT_TAG,
            ADMIN_TAG,
            EXPLOSION_PROTECT_TAG
        };
    }

    /**
     * Get tag description for help systems
     */
    public static String getTagDescription(String tag) {
        return switch (tag) {
            case BUILD_TAG -> "Allows placing and breaking blocks";
            case INTERACT_TAG -> "Allows interacting with blocks (chests, buttons, etc.)";
            case ADMIN_TAG -> "Bypasses all region restrictions";
            case EXPLOSION_PROTECT_TAG -> "Protects region and subregions from explosion damage";
            default -> "Unknown tag";
        };
    }

    /**
     * Prevent explosions from affecting protected regions and subregions
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Runs at HIGH priority on Detonate, where the affected block and entity lists are edited
        // before the explosion applies them.
        if (event.getLevel().isClientSide()) return;

        // Get explosion center
        Vec3 explosionPos = event.getExplosion().center();
        // BlockPos.containing floors each coordinate: a center of (10.5, 64.9, -3.2) maps to (10,
        // 64, -4).
        BlockPos explosionBlockPos = BlockPos.containing(explosionPos.x, explosionPos.y, explosionPos.z);
        String dimension = event.getLevel().dimension().location().toString();

        // Check if the explosion itself is within a protected region
        boolean explosionProtected = false;
        for (Map.Entry<String, Region> entry : RegionManager.getAllRegions().entrySet()) {
            Region region = entry.getValue();
            if (!region.getDimension().equals(dimension)) continue;

            // One protected region at the origin is enough to strip the whole explosion, so the
            // scan stops at the first match.
            if (region.contains(explosionBlockPos) && shouldProtectFromExplosions(entry.getKey(), region)) {
                explosionProtected = true;
                break;
            }
        }

        if (explosionProtected) {
            // Completely cancel the explosion if it originates in a protected region
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().clear();
            LOGGER.debug("Explosion at {} was prevented due to region protection", explosionBlockPos);
            return;
        }

        // Otherwise, just protect blocks within protected regions
        List<BlockPos> blocksToProtect = new ArrayList<>();
        
        // Entities are still affected on this path; only blocks inside protected regions are
        // spared. Cost is affected blocks times regions.
        for (BlockPos pos : event.getAffectedBlocks()) {
            for (Map.Entry<String, Region> entry : RegionManager.getAllRegions().entrySet()) {
                Region region = entry.getValue();
                if (!region.getDimension().equals(dimension)) continue;

                if (region.contains(pos) && shouldProtectFromExplosions(entry.getKey(), region)) {
                    blocksToProtect.add(pos);
                    break; // No need to check other regions
                }
            }
        }
        
        // Remove protected blocks from the explosion
        if (!blocksToProtect.isEmpty()) {
            // Removal happens after the loop, so the list is not modified while it is being
            // iterated.
            event.getAffectedBlocks().removeAll(blocksToProtect);
            LOGGER.debug("Protected {} blocks from explosion", blocksToProtect.size());
        }
    }

    /**
     * Check if a region or any of its parents should be protected from explosions
     */
    private static boolean shouldProtectFromExplosions(String regionName, Region region) {
        // Check if this region has the explosion-protect tag
        if (region.hasTag(EXPLOSION_PROTECT_TAG)) {
            return true;
        }
        
        // Check parent regions for the explosion-protect tag
        String parentName = RegionManager.getParentRegion(regionName);
        // Protection is inherited from any ancestor. The walk stops only when getParentRegion
        // returns null, so parent links must not form a cycle.
        while (parentName != null) {
            Region parentRegion = RegionManager.getRegion(parentName);
            // A parent name with no region is skipped, but the walk still continues to that name's
            // own parent.
            if (parentRegion != null && parentRegion.hasTag(EXPLOSION_PROTECT_TAG)) {
                return true;
            }
            parentName = RegionManager.getParentRegion(parentName);
        }
        
        return false;
    }

}

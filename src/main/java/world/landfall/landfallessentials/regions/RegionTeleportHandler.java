package world.landfall.landfallessentials.regions;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles teleportation permission checking for regions with permission tags
 */
@EventBusSubscriber(modid = "landfallessentials")
public class RegionTeleportHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RegionTeleportHandler.class);
    
    @SubscribeEvent
    public static void onPlayerTeleport(EntityTeleportEvent event) {
        // Only server-side players are checked; any other entity teleports without a region check.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        Level targetLevel = event.getEntity().level();
        // containing floors each coordinate, so a target x of -0.5 lands in block -1, not 0.
        BlockPos targetPos = BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        String targetDimension = targetLevel.dimension().location().toString();
        
        // Find all regions at the target position that have permission tags
        Set<Region> targetRegions = RegionManager.getAllRegions().values().stream()
                .filter(region -> region.getDimension().equals(targetDimension))
                .filter(region -> isPositionInRegion(region, targetPos))
                .filter(region -> hasPermissionTags(region))
                .collect(Collectors.toSet());
        
        // Check if player has all required permission tags for each region
        for (Region region : targetRegions) {
            // The regions come from a Set, so when several would deny access, which one's message
            // is shown is not fixed.
            if (!playerHasAllPermissionTags(player, region)) {
                // Cancel the teleportation
                event.setCanceled(true);
                
                // Send custom access denied message
                if (region.hasAccessDeniedMessage()) {
                    // "&" becomes the section sign, so region messages can use ampersand color
                    // codes, e.g. "&cNo entry" shows in red.
                    player.sendSystemMessage(Component.literal(
                        region.getAccessDeniedMessage().replace("&", "§")
                    ));
                } else {
                    player.sendSystemMessage(Component.literal(
                        "§cTeleportation blocked: You don't have permission to enter region '" + region.getName() + "'"
                    ));
                }
                
                // The list logged here holds every permission node on the region.
                LOGGER.debug("Blocked teleportation for player {} to region {} (missing permission tags: {})", 
                    player.getName().getString(), region.getName(), getPermissionTagsFromRegion(region));
                // One cancel is enough, and stopping here also keeps the player from getting one
                // message per region.
                break; // Stop checking other regions once one blocks the teleport
            }
        }
    }
    
    /**
     * Checks if a position is within a region's bounds
     */
    private static boolean isPositionInRegion(Region region, BlockPos pos) {
        // Min and max are both inclusive, so a block on the max edge counts as inside.
        return pos.getX() >= region.getMinX() && pos.getX() <= region.getMaxX() &&
               pos.getY() >= region.getMinY() && pos.getY() <= region.getMaxY() &&
               pos.getZ() >= region.getMinZ() && pos.getZ() <= region.getMaxZ();
    }
    
    /**
     * Checks if a region has any permission tags (tags starting with "permission:")
     */
    private static boolean hasPermissionTags(Region region) {
        return region.getTags().stream().anyMatch(tag -> tag.startsWith("permission:"));
    }
    
    /**
     * Checks if a player has all required permission tags for a region
     * Player must have ALL permission tags that exist on the region
     */
    private static boolean playerHasAllPermissionTags(ServerPlayer player, Region region) {
        // Returns true when the region has no "permission:" tags, and stops at the first node the
        // player lacks.
        for (String tag : region.getTags()) {
            if (tag.startsWith("permission:")) {
                // Strips the prefix, e.g. "permission:region.vault" checks the node
                // "region.vault".
                String permissionNode = tag.substring("permission:".length());
                if (!PermissionUtil.hasPermission(player, permissionNode)) {
                    return false; // Player lacks this permission, deny access
                }
            }
        }
        return true; // Player has all required permissions
    }
    
    /**
     * Gets a list of permission tags from a region (for debugging)
     */
    private static String getPermissionTagsFromRegion(Region region) {
        // Joins node names with ", ", e.g. "a, b"; gives "none" only when the region has no
        // permission tags.
        return region.getTags().stream()
                .filter(tag -> tag.startsWith("permission:"))
                .map(tag -> tag.substring("permission:".length()))
                .reduce((a, b) -> a + ", " + b)
                .orElse("none");
    }
}

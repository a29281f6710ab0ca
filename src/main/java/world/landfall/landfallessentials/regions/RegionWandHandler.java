/*
 * Turns clicks with the region wand into region edits, depending on the wand's mode: corner
 * selection, adding a cuboid, creating a region, copying and pasting properties, or deleting. Left
 * and right clicks are cancelled on both sides, and then handled only on the server, where the
 * mode read from the held stack picks the handler. Corners live in RegionWandData and on the
 * stack, and RegionWandVisualizer is told after each change so the player sees the selection.
 * Creating a new region takes two steps: a completed selection is parked per player in
 * pendingCreations, and the player's next chat message, if it arrives within 60 seconds, becomes
 * the name. A per-player tick handler redraws the selection and clears out stale data.
 */
package world.landfall.landfallessentials.regions;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.item.custom.RegionWandItem;
import world.landfall.landfallessentials.regions.market.MarketManager;

@EventBusSubscriber(modid = "landfallessentials")
public class RegionWandHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegionWandHandler.class);
    
    // Store pending region creations waiting for name input
    private static final Map<UUID, PendingRegionCreation> pendingCreations = new ConcurrentHashMap<>();
    
    /**
     * Holds a completed selection until its name arrives by chat; it is keyed by player UUID, so
     * each player has at most one, and a later put replaces an earlier one.
     */
    private static class PendingRegionCreation {
        final BlockPos corner1;
        final BlockPos corner2;
        final String dimension;
        final long timestamp;
        
        PendingRegionCreation(BlockPos corner1, BlockPos corner2, String dimension) {
            this.corner1 = corner1;
            this.corner2 = corner2;
            this.dimension = dimension;
            // The creation time is taken when the pending entry is built, which is when the second
            // corner completes the selection, so the 60-second window starts from that click.
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * The test is strictly greater than 60000 ms, so a name typed exactly 60000 ms after the
         * selection is still accepted and one typed at 60001 ms is not.
         */
        boolean isExpired() {
            // 60 second timeout
            return System.currentTimeMillis() - timestamp > 60000;
        }
    }

    /**
     * The handler runs before normal-priority listeners, so the wand's click is cancelled before
     * they see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        
        // Only the main hand is checked, so a wand held in the off hand leaves left clicks to
        // their normal handling.
        if (!(stack.getItem() instanceof RegionWandItem)) {
            return;
        }
        
        // Cancelling happens before the side check, so the click is suppressed on client and
        // server alike; only the server goes on to change any data.
        event.setCanceled(true);
        
        if (player.level().isClientSide()) {
            return;
        }
        
        BlockPos pos = event.getPos();
        RegionWandItem.WandMode mode = RegionWandItem.getMode(stack);
        
        // COPY_PASTE copies, DELETE deletes, and every other mode sets the first corner.
        if (mode == RegionWandItem.WandMode.COPY_PASTE) {
            handleCopyProperties(player, pos);
        } else if (mode == RegionWandItem.WandMode.DELETE) {
            handleDeleteMode(player, pos);
        } else {
            handleSetFirstCorner(player, stack, pos);
        }
    }
    
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack stack = player.getItemInHand(event.getHand());
        
        // Right-click events fire once per hand; requiring MAIN_HAND means a wand in the off hand
        // is ignored and the main-hand event is handled only once.
        if (!(stack.getItem() instanceof RegionWandItem) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        
        event.setCanceled(true);
        
        if (player.level().isClientSide()) {
            return;
        }
        
        BlockPos pos = event.getPos();
        RegionWandItem.WandMode mode = RegionWandItem.getMode(stack);
        
        // In COPY_PASTE a right click pastes, and in every other mode it goes to the second-corner
        // handler, which itself turns DELETE away with a message.
        if (mode == RegionWandItem.WandMode.COPY_PASTE) {
            handlePasteProperties(player, pos);
        } else {
            handleSetSecondCorner(player, stack, pos);
        }
    }
    
    private static void handleSetFirstCorner(Player player, ItemStack stack, BlockPos pos) {
        RegionWandItem.WandMode mode = RegionWandItem.getMode(stack);
        
        if (mode == RegionWandItem.WandMode.COPY_PASTE || mode == RegionWandItem.WandMode.DELETE) {
            player.displayClientMessage(
                Component.literal("✗ Switch to a different mode to set corners!")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        // The corner is written both to the per-player RegionWandData, which the later steps and
        // the visualizer read, and to the stack itself; the visualizer is called only after the
        // data is set, so the packet it sends already holds the new corner.
        RegionWandData.setFirstCorner(player, pos);
        RegionWandItem.setCorner1(stack, pos);
        RegionWandVisualizer.onCornerSet(player);
        
        player.displayClientMessage(
            Component.literal("✓ First corner set at ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(String.format("%d, %d, %d", 
                    pos.getX(), pos.getY(), pos.getZ())).withStyle(ChatFormatting.YELLOW)),
            true
        );
        
        // A null player argument plays the sound to everyone nearby, the clicking player included.
        player.level().playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, 
            SoundSource.BLOCKS, 0.5f, 1.2f);
    }
    
    private static void handleSetSecondCorner(Player player, ItemStack stack, BlockPos pos) {
        RegionWandItem.WandMode mode = RegionWandItem.getMode(stack);
        if (mode == RegionWandItem.WandMode.COPY_PASTE || mode == RegionWandItem.WandMode.DELETE) {
            player.displayClientMessage(
                Component.literal("✗ Switch to a different mode to set corners!")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }

        // The first corner is read from RegionWandData, not from the stack, so a selection cleared
        // there cannot be completed even if the stack still holds a corner.
        BlockPos corner1 = RegionWandData.getFirstCorner(player);
        if (corner1 == null) {
            player.displayClientMessage(
                Component.literal("✗ Set the first corner first!")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }

        // The second corner is stored before the volume and validity checks because both read it
        // back from RegionWandData; on an invalid selection both corners are cleared there, and
        // the player has to start again.
        RegionWandData.setSecondCorner(player, pos);
        long volume = RegionWandData.getSelectionVolume(player);

        if (!RegionWandData.isSelectionValid(player)) {
            player.displayClientMessage(
                Component.literal("✗ Invalid selection! ").withStyle(ChatFormatting.RED),
                true
            );
            RegionWandData.clearSelection(player);
            return;
        }

        // The check is strictly greater, so a 1000 × 100 × 100 selection of exactly 10,000,000
        // blocks gets no warning. The warning is shown in chat rather than on the action bar, and
        // the selection still goes ahead.
        if (volume > 10_000_000) {
            player.displayClientMessage(
                Component.literal("⚠ Large region warning: ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(String.format("%,d blocks", volume))
                        .withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" - Performance may be impacted with many cuboids")
                        .withStyle(ChatFormatting.YELLOW)),
                false
            );
        }

        // The redraw runs while both corners are still set, so the full box is sent. After
        // clearSelection below, the next ten-tick update finds no first corner and sends the hide
        // packet.
        RegionWandVisualizer.onCornerSet(player);

        player.displayClientMessage(
            Component.literal("✓ Selection complete: ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(String.format("%,d blocks", volume))
                    .withStyle(ChatFormatting.YELLOW)),
            true
        );
        
        // The dimension key is the level's resource location as a string, such as
        // "minecraft:overworld", and is the form that RegionManager lookups and new regions take
        // here.
        String dimension = player.level().dimension().location().toString();

        // NEW_CUBOID adds the box to an existing region at once, while NEW_REGION only parks it
        // until a name arrives. The corners are passed by value, so clearing the selection
        // afterwards does not affect the parked creation.
        switch (mode) {
            case NEW_CUBOID -> handleNewCuboid(player, corner1, pos, dimension);
            case NEW_REGION -> handleNewRegion(player, corner1, pos, dimension);
            // In any other mode the method returns without clearing the selection or playing the
            // completion sound.
            default -> { return; }
        }

        RegionWandData.clearSelection(player);
        RegionWandItem.clearSelection(stack);

        player.level().playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, 
            SoundSource.BLOCKS, 0.5f, 1.0f);
    }
    
    private static void handleNewCuboid(Player player, BlockPos corner1, BlockPos corner2, String dimension) {
        BlockPos playerPos = player.blockPosition();
        // The region to extend is found from where the player is standing, not from the selected
        // corners, so the new cuboid can lie outside the region it is added to.
        List<Region> regionsAtPlayer = RegionManager.getRegionsAt(playerPos, dimension);
        
        if (regionsAtPlayer.isEmpty()) {
            player.displayClientMessage(
                Component.literal("✗ Stand inside the region you want to add a cuboid to!")
                    .withStyle(ChatFormatting.RED),
                false
            );
            return;
        }
        
        Region targetRegion = Region.getSmallestRegion(regionsAtPlayer);
        if (targetRegion == null) {
            player.displayClientMessage(
                Component.literal("✗ No region found at your location")
                    .withStyle(ChatFormatting.RED),
                false
            );
            return;
        }
        
        Cuboid newCuboid = new Cuboid(corner1, corner2);
        
        // The save runs only when addCuboid reports success. The number shown is the count after
        // adding, so a region that had two cuboids reports "#3".
        if (targetRegion.addCuboid(newCuboid)) {
            RegionManager.saveRegions();
            
            int cuboidCount = targetRegion.getCuboidCount();
            player.displayClientMessage(
                Component.literal("✓ Added cuboid #")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(String.valueOf(cuboidCount))
                        .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" to region ")
                        .withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(targetRegion.getName())
                        .withStyle(ChatFormatting.AQUA)),
                false
            );
            
            if (player instanceof ServerPlayer serverPlayer) {
                RegionVisualizer.updatePlayerVisualizations(serverPlayer);
            }
            
        } else {
            player.displayClientMessage(
                Component.literal("✗ Failed to add cuboid to region")
                    .withStyle(ChatFormatting.RED),
                false
            );
        }
    }
    
    private static void handleNewRegion(Player player, BlockPos corner1, BlockPos corner2, String dimension) {
        UUID uuid = player.getUUID();
        // If the player already had a pending creation, it is replaced and its corners are lost.
        pendingCreations.put(uuid, new PendingRegionCreation(corner1, corner2, dimension));
        
        player.displayClientMessage(
            Component.literal("Enter region name in chat:")
                .withStyle(ChatFormatting.YELLOW),
            false
        );
        
        player.displayClientMessage(
            Component.literal("Type the name or 'cancel' to abort")
                .withStyle(ChatFormatting.GRAY),
            false
        );
    }
    
    /**
     * The handler runs at high priority, so a consumed name is cancelled before normal-priority
     * chat listeners see it and is never broadcast.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerChat(ServerChatEvent event) {
        // processChatForRegionName decides whether to cancel
        boolean canceled = processChatForRegionName(event.getPlayer(), event.getMessage().getString());
        if (canceled) {
            event.setCanceled(true);
        }
    }

    /**
     * Handle chat input when a player is creating a region.
     * Returns true if the event should be canceled (i.e., we consumed the input).
     */
    public static boolean processChatForRegionName(ServerPlayer player, String message) {
        UUID uuid = player.getUUID();
        PendingRegionCreation pending = pendingCreations.get(uuid);
        
        if (pending == null) {
            return false; // No pending creation, don't cancel
        }
        
        // An expired entry is dropped here and the message passes through as ordinary chat, so a
        // name typed too late just appears in chat.
        if (pending.isExpired()) {
            pendingCreations.remove(uuid);
            return false; // Expired, don't cancel
        }
        
        // We have a pending creation and non-expired state; consume the chat message
        pendingCreations.remove(uuid);
        
        // The whole message is compared case-insensitively, so "Cancel" or "CANCEL" also aborts.
        // The pending entry has already been removed at this point.
        if (message.equalsIgnoreCase("cancel")) {
            player.displayClientMessage(
                Component.literal("✗ Region creation cancelled")
                    .withStyle(ChatFormatting.RED),
                false
            );
            return true;
        }
        
        // Sanitize region name
        String inputName = message.trim().replaceAll("[^a-zA-Z0-9_-]", "");
        // Sanitizing keeps only ASCII letters, digits, underscores and hyphens, so "My Shop #2"
        // becomes "MyShop2". Input such as "!!!" leaves an empty name and is rejected, and the
        // pending selection is gone by then, so the player must select again.
        if (inputName.isEmpty()) {
            player.displayClientMessage(
                Component.literal("✗ Invalid region name")
                    .withStyle(ChatFormatting.RED),
                false
            );
            return true;
        }
        
        // Check if this is a market name and use auto-incremented name if so
        String regionName = inputName;
        String marketName = null;

        // When the input is recognized as a market, the region takes the name from
        // getNextRegionName and the duplicate check below is skipped. The market name is kept for
        // the tag and for registering the region with the market.
        if (MarketManager.isMarketName(inputName)) {
            marketName = inputName;
            regionName = MarketManager.getNextRegionName(inputName);
            if (regionName == null) {
                player.displayClientMessage(
                    Component.literal("✗ Failed to generate auto-incremented name for market '")
                        .withStyle(ChatFormatting.RED)
                        .append(Component.literal(inputName).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("'").withStyle(ChatFormatting.RED)),
                    false
                );
                return true;
            }
            LOGGER.info("Auto-incremented region name from '{}' to '{}' for player {}",
                        inputName, regionName, player.getName().getString());
        } else {
            // Not a market name - check if region already exists
            Region existing = RegionManager.getRegion(regionName);
            // The duplicate check applies only to typed names that are not market names;
            // RegionManager.addRegion's own result is still checked further down.
            if (existing != null) {
                player.displayClientMessage(
                    Component.literal("✗ Region '")
                        .withStyle(ChatFormatting.RED)
                        .append(Component.literal(regionName).withStyle(ChatFormatting.YELLOW))
                        .append(Component.literal("' already exists!").withStyle(ChatFormatting.RED)),
                    false
                );
                return true;
            }
        }
        
        // Create the region
        Region newRegion = new Region(regionName, pending.dimension, pending.corner1, pending.corner2);

        // If this is a market name, auto-add rentable tag
        if (marketName != null) {
            // The tag is the market name with a "rentable:" prefix, so market "bazaar" gives
            // "rentable:bazaar". It is added before addRegion, so the region is stored with the
            // tag already on it.
            String rentableTag = "rentable:" + marketName;
            newRegion.addTag(rentableTag);
            LOGGER.info("Auto-added rentable tag for region '{}'", regionName);
        }

        boolean added = RegionManager.addRegion(newRegion);

        // The region is registered with its market only after addRegion succeeds, so a failed add
        // never puts a region name in the market's list.
        if (added) {
            // If market tag was added, also add region to market's region list
            if (marketName != null) {
                MarketManager.addRegionToMarket(marketName, regionName);
                LOGGER.info("Added region '{}' to market '{}'", regionName, marketName);
            }

            MutableComponent msg = Component.literal("✓ Created new region '")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("'").withStyle(ChatFormatting.GREEN));

            if (marketName != null) {
                msg.append(Component.literal(" (market: ").withStyle(ChatFormatting.GREEN))
                   .append(Component.literal(marketName).withStyle(ChatFormatting.YELLOW))
                   .append(Component.literal(")").withStyle(ChatFormatting.GREEN));
            }

            player.displayClientMessage(msg, false);
            
            if (player instanceof ServerPlayer serverPlayer) {
                RegionVisualizer.updatePlayerVisualizations(serverPlayer);
            }
            
        } else {
            player.displayClientMessage(
                Component.literal("✗ Failed to create region")
                    .withStyle(ChatFormatting.RED),
                false
            );
        }
        // We consumed the message and handled the flow; cancel the broadcast
        return true;
    }
    
    private static void handleCopyProperties(Player player, BlockPos pos) {
        String dimension = player.level().dimension().location().toString();
        // The region is looked up at the player's own block position, so the clicked block does
        // not choose which region is copied; delete mode uses the clicked block instead.
        List<Region> regions = RegionManager.getRegionsAt(player.blockPosition(), dimension);
        
        if (regions.isEmpty()) {
            player.displayClientMessage(
                Component.literal("✗ No region found at this location")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        Region region = Region.getSmallestRegion(regions);
        // If there is no smallest region, the method returns without any message or sound.
        if (region == null) return;
        
        // The copy is stored per player in RegionWandData; handlePasteProperties later reads it
        // back as a RegionClipboard.
        RegionWandData.copyRegion(player, region);
        
        player.displayClientMessage(
            Component.literal("✓ Copied properties from region '")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(region.getName()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("'").withStyle(ChatFormatting.GREEN)),
            false
        );
        
        Set<String> tags = region.getTags();
        // Tags are listed only when there are some, joined with commas, for example "  Tags: pvp,
        // rentable:bazaar".
        if (!tags.isEmpty()) {
            player.displayClientMessage(
                Component.literal("  Tags: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(String.join(", ", tags))
                        .withStyle(ChatFormatting.YELLOW)),
                false
            );
        }
        
        player.level().playSound(null, player.blockPosition(), 
            SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.5f, 1.0f);
    }
    
    private static void handlePasteProperties(Player player, BlockPos pos) {
        RegionWandData.RegionClipboard clipboard = RegionWandData.getClipboard(player);
        
        if (clipboard == null) {
            player.displayClientMessage(
                Component.literal("✗ No properties in clipboard! Shift + Right-click a region first")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        String dimension = player.level().dimension().location().toString();
        // As with copying, the target is the region at the player's position, not at the clicked
        // block.
        List<Region> regions = RegionManager.getRegionsAt(player.blockPosition(), dimension);
        
        if (regions.isEmpty()) {
            player.displayClientMessage(
                Component.literal("✗ No region found at this location")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        Region region = Region.getSmallestRegion(regions);
        if (region == null) return;
        
        // The clipboard is applied to the live region object, and the save right after it writes
        // the change out.
        clipboard.applyTo(region);
        RegionManager.saveRegions();
        
        player.displayClientMessage(
            Component.literal("✓ Applied properties to region '")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal(region.getName()).withStyle(ChatFormatting.AQUA))
                .append(Component.literal("' from '").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(clipboard.sourceRegion).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("'").withStyle(ChatFormatting.GREEN)),
            false
        );
        
        player.level().playSound(null, player.blockPosition(), 
            SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.5f, 1.0f);
    }
    
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only process on server side
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        
        // Clean up stale data periodically (every 20 seconds)
        if (event.getEntity().tickCount % 400 == 0) {
            // Both cleanups are global, but each player's own tickCount triggers them, so with
            // several players online they can run several times in one 400-tick span. Without this
            // step, expired pending creations would be removed only when their player chats again.
            RegionWandData.cleanupStaleData();
            
            // Clean up expired pending creations
            pendingCreations.entrySet().removeIf(entry -> entry.getValue().isExpired());
        }
        
        // Update selection visualization for players holding the wand (every 10 ticks / ~0.5 seconds)
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Because RegionWandVisualizer sends a packet only when the color or corners differ
            // from what it last sent, calling it every 10 ticks costs nothing on the network while
            // the selection stays the same.
            if (serverPlayer.tickCount % 10 == 0) {
                RegionWandVisualizer.updateSelectionVisualization(serverPlayer);
            }
        }
    }
    
    private static void handleDeleteMode(Player player, BlockPos pos) {
        String dimension = player.level().dimension().location().toString();
        // Unlike copy and paste, delete mode finds regions at the clicked block, so the player can
        // delete from outside the region.
        List<Region> regions = RegionManager.getRegionsAt(pos, dimension);
        
        if (regions.isEmpty()) {
            player.displayClientMessage(
                Component.literal("✗ No region found at this location")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        // Get the smallest (most specific) region
        Region targetRegion = Region.getSmallestRegion(regions);
        if (targetRegion == null) return;
        
        // Check if player is crouching (shift is held)
        boolean isShiftClick = player.isShiftKeyDown();
        
        // Sneaking picks whether the whole region or only the clicked cuboid is deleted.
        if (isShiftClick) {
            // Delete entire region
            handleDeleteRegion(player, targetRegion);
        } else {
            // Delete individual cuboid
            handleDeleteCuboid(player, targetRegion, pos);
        }
    }
    
    private static void handleDeleteCuboid(Player player, Region region, BlockPos clickPos) {
        // Find which cuboid contains the clicked position
        List<Cuboid> cuboids = region.getCuboids();
        Cuboid targetCuboid = null;
        int cuboidIndex = -1;
        
        // Cuboids are checked in list order and the first that contains the click is chosen, so
        // where cuboids overlap the earlier one is deleted.
        for (int i = 0; i < cuboids.size(); i++) {
            Cuboid cuboid = cuboids.get(i);
            if (cuboid.contains(clickPos)) {
                targetCuboid = cuboid;
                // The index is 0-based and shown 1-based, as when the cuboid was added. With 3
                // cuboids, deleting the second reports "#2" and "(2 remaining)".
                cuboidIndex = i;
                break;
            }
        }
        
        if (targetCuboid == null) {
            player.displayClientMessage(
                Component.literal("✗ No cuboid found at this exact position")
                    .withStyle(ChatFormatting.RED),
                true
            );
            return;
        }
        
        // Safety check: don't delete the last cuboid
        if (cuboids.size() == 1) {
            player.displayClientMessage(
                Component.literal("✗ Cannot delete the last cuboid! Use Shift + Left-click to delete the entire region")
                    .withStyle(ChatFormatting.RED),
                false
            );
            return;
        }
        
        // Remove the cuboid
        if (region.removeCuboid(cuboidIndex)) {
            // Save the changes
            RegionManager.saveRegions();
            
            // Notify player
            player.displayClientMessage(
                Component.literal("✓ Deleted cuboid #")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(String.valueOf(cuboidIndex + 1))
                        .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" from region '")
                        .withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(region.getName())
                        .withStyle(ChatFormatting.AQUA))
                    .append(Component.literal("' (")
                        .withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(String.valueOf(region.getCuboidCount()))
                        .withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" remaining)")
                        .withStyle(ChatFormatting.GREEN)),
                false
            );
            
            // Update visualizations
            if (player instanceof ServerPlayer serverPlayer) {
                // The redraw and the sound follow only a successful removal and save; a failed
                // removeCuboid leaves the region unchanged and unsaved.
                RegionVisualizer.updatePlayerVisualizations(serverPlayer);
            }
            
            // Play sound
            player.level().playSound(null, clickPos, SoundEvents.ANVIL_BREAK, 
                SoundSource.BLOCKS, 0.5f, 1.0f);
        } else {
            player.displayClientMessage(
                Component.literal("✗ Failed to delete cuboid")
                    .withStyle(ChatFormatting.RED),
                false
            );
        }
    }
    
    private static void handleDeleteRegion(Player player, Region region) {
        String regionName = region.getName();
        
        // Check if region has delete-locked tag
        if (region.hasTag(RegionBlockManager.DELETE_LOCKED_TAG)) {
            player.displayClientMessage(
                Component.literal("✗ Region '")
                    .withStyle(ChatFormatting.RED)
                    .append(Component.literal(regionName).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("' is delete-locked!").withStyle(ChatFormatting.RED))
                    .append(Component.literal("\n§7Remove the '").withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("delete-locked").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("' tag first.").withStyle(ChatFormatting.GRAY)),
                false
            );
            return;
        }
        
        // Remove the region
        if (RegionManager.removeRegion(regionName)) {
            player.displayClientMessage(
                Component.literal("✓ Deleted region '")
                    .withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(regionName).withStyle(ChatFormatting.AQUA))
                    .append(Component.literal("'").withStyle(ChatFormatting.GREEN)),
                false
            );
            
            // Update visualizations to remove region visuals
            if (player instanceof ServerPlayer serverPlayer) {
                // The redraw is sent only to the player who deleted the region.
                RegionVisualizer.updatePlayerVisualizations(serverPlayer);
            }
            
            // Play destructive sound
            player.level().playSound(null, player.blockPosition(), 
                SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 0.7f, 0.8f);
        } else {
            player.displayClientMessage(
                Component.literal("✗ Failed to delete region '")
                    .withStyle(ChatFormatting.RED)
                    .append(Component.literal(regionName).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal("'").withStyle(ChatFormatting.RED)),
                false
            );
        }
    }
}

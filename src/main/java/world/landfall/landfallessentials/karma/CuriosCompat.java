/*
 * Reads and writes a player's Curios inventory through the Curios API handlers, to snapshot it
 * into a map keyed by slot type, write that snapshot back, pull conduit items out, or wipe it.
 * Saved lists keep one entry per slot, empty ones included, so restoreItems can put each stack
 * back at the same index. Every method catches all exceptions and only logs them, so callers get
 * no error and may be left with partly changed state in the caller-owned map or list.
 */
package world.landfall.landfallessentials.karma;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

import world.landfall.landfallessentials.item.custom.ConduitItem;

/**
 * All Curios API access isolated here.
 * Operates on the actual Curios inventory via CuriosApi handlers.
 */
final class CuriosCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger(CuriosCompat.class);

    /**
     * Never instantiated; all access is through the static methods.
     */
    private CuriosCompat() {
    }

    /**
     * Saves all items from Curios slots, keyed by slot identifier.
     */
    static void saveItems(ServerPlayer player, Map<String, List<ItemStack>> dest) {
        try {
            // When the player has no Curios inventory the Optional is empty and dest is left
            // untouched.
            Optional<ICuriosItemHandler> invOpt = CuriosApi.getCuriosInventory(player);
            LOGGER.info("Curios inventory present for player {}: {}",
                    player.getName().getString(), invOpt.isPresent());
            invOpt.ifPresent(inv -> {
                LOGGER.info("Processing Curios inventory for player {}, slot count: {}",
                        player.getName().getString(), inv.getCurios().size());
                inv.getCurios().forEach((slotId, handler) -> {
                    List<ItemStack> slotItems = new ArrayList<>();
                    for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                        ItemStack stack = handler.getStacks().getStackInSlot(i);
                        // Copies are stored so later changes to the live slot, such as
                        // clearInventory, do not alter the snapshot; empty stacks are added too,
                        // so a three-slot type with an item only at index 2 saves [empty, empty,
                        // item].
                        slotItems.add(stack.copy());
                        if (!stack.isEmpty()) {
                            LOGGER.info("Saving Curios item in slot '{}' index {}: {}",
                                    slotId, i, stack.getDisplayName().getString());
                        }
                    }
                    // Replaces any earlier entry for the same slot type; entries dest already held
                    // for other types stay and are included in the count logged below.
                    dest.put(slotId, slotItems);
                });
                LOGGER.info("Saved Curios items from {} slot types for player {}",
                        dest.size(), player.getName().getString());
            });
        } catch (Exception e) {
            LOGGER.error("Failed to save Curios items for player {}: {}",
                    player.getName().getString(), e.getMessage(), e);
        }
    }

    /**
     * Restores items to Curios slots.
     */
    static void restoreItems(ServerPlayer player, Map<String, List<ItemStack>> source) {
        try {
            LOGGER.info("Attempting to restore {} Curios slot types for player {}",
                    source.size(), player.getName().getString());
            Optional<ICuriosItemHandler> invOpt = CuriosApi.getCuriosInventory(player);
            // Unlike saveItems, a missing inventory here is logged as an error and nothing is
            // restored.
            if (invOpt.isEmpty()) {
                LOGGER.error("Failed to restore Curios items for player {}: " +
                        "getCuriosInventory returned empty! Curios inventory may not be initialized yet.",
                        player.getName().getString());
                return;
            }
            invOpt.ifPresent(inv ->
                    source.forEach((slotId, items) -> {
                        ICurioStacksHandler handler = inv.getCurios().get(slotId);
                        if (handler != null) {
                            // Writes only up to the smaller of the saved count and the current
                            // slot count: 3 saved into 2 slots writes indexes 0 and 1 and drops
                            // the third, while 1 saved into 3 slots leaves indexes 1 and 2 as they
                            // were. Saved empty stacks overwrite whatever the slot holds.
                            for (int i = 0; i < items.size() && i < handler.getStacks().getSlots(); i++) {
                                ItemStack item = items.get(i);
                                // Copying keeps the source map's stacks separate from the live
                                // inventory, so the same snapshot can be restored again.
                                handler.getStacks().setStackInSlot(i, item.copy());
                                if (!item.isEmpty()) {
                                    LOGGER.info("Restored Curios item to slot '{}' index {}: {}",
                                            slotId, i, item.getDisplayName().getString());
                                }
                            }
                            // items.size() counts every saved entry, empty ones and any beyond the
                            // slot count included, not the number actually written.
                            LOGGER.info("Restored {} items to Curios slot '{}' for player {}",
                                    items.size(), slotId, player.getName().getString());
                        } else {
                            LOGGER.warn("Could not find Curios slot '{}' for player {} during restore",
                                    slotId, player.getName().getString());
                        }
                    })
            );
        } catch (Exception e) {
            LOGGER.error("Failed to restore Curios items for player {}: {}",
                    player.getName().getString(), e.getMessage(), e);
        }
    }

    /**
     * Extracts all ConduitItems from Curios slots, adding them to list.
     */
    static void extractConduits(ServerPlayer player, List<ItemStack> conduitsToRemove) {
        try {
            CuriosApi.getCuriosInventory(player).ifPresent(inv ->
                    inv.getCurios().forEach((slotId, handler) -> {
                        for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                            ItemStack stack = handler.getStacks().getStackInSlot(i);
                            // The whole stack moves, whatever its count; all other items stay in
                            // place.
                            if (!stack.isEmpty() && stack.getItem() instanceof ConduitItem) {
                                // The copy is taken before the slot is emptied, so the list holds
                                // the item independently of the inventory.
                                conduitsToRemove.add(stack.copy());
                                handler.getStacks().setStackInSlot(i, ItemStack.EMPTY);
                                LOGGER.debug("Extracted conduit {} from player {} Curios slot '{}' for forced drop.",
                                        stack.getDisplayName().getString(),
                                        player.getName().getString(), slotId);
                            }
                        }
                    })
            );
        } catch (Exception e) {
            // Conduits extracted before the failure remain in the list and their slots stay empty.
            LOGGER.error("Failed to extract conduits from Curios slots for player {}: {}",
                    player.getName().getString(), e.getMessage());
        }
    }

    /**
     * Clears all Curios slots.
     */
    static void clearInventory(ServerPlayer player) {
        try {
            // No copy is kept, so a caller that needs the contents back must call saveItems first.
            CuriosApi.getCuriosInventory(player).ifPresent(inv ->
                    inv.getCurios().forEach((slotId, handler) -> {
                        for (int i = 0; i < handler.getStacks().getSlots(); i++) {
                            handler.getStacks().setStackInSlot(i, ItemStack.EMPTY);
                        }
                        // The logged number is the slot count of the type, not how many stacks
                        // were non-empty.
                        LOGGER.debug("Cleared {} slots in Curios slot type '{}' for player {}",
                                handler.getStacks().getSlots(), slotId, player.getName().getString());
                    })
            );
        } catch (Exception e) {
            LOGGER.error("Failed to clear Curios inventory for player {}: {}",
                    player.getName().getString(), e.getMessage());
        }
    }
}

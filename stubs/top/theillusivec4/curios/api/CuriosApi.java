// Stand-in for Curios' CuriosApi: only the members this mod calls, plus the host hook behind the console verb @curio.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    /** Curios inventories by entity UUID, so they follow a player through respawn like the real capability copy. */
    private static final Map<UUID, Inventory> INVENTORIES = new ConcurrentHashMap<>();

    private CuriosApi() {
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new Inventory()));
    }

    /** Host hook for @curio: puts the stack into the first empty slot of the slot type (index 0 when all are full). */
    public static void hostPutCurio(LivingEntity entity, String slotId, ItemStack stack) {
        Inventory inv = INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new Inventory());
        Stacks stacks = inv.handlers.computeIfAbsent(slotId, id -> new Handler(new Stacks(1))).stacks;
        int index = 0;
        for (int i = 0; i < stacks.getSlots(); i++) {
            if (stacks.getStackInSlot(i).isEmpty()) {
                index = i;
                break;
            }
        }
        stacks.setStackInSlot(index, stack);
    }

    private static final class Inventory implements ICuriosItemHandler {
        final Map<String, Handler> handlers = new LinkedHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, ICurioStacksHandler> getCurios() {
            return (Map<String, ICurioStacksHandler>) (Map<String, ?>) handlers;
        }
    }

    private record Handler(Stacks stacks) implements ICurioStacksHandler {
        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] items;

        Stacks(int size) {
            items = new ItemStack[size];
            java.util.Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return items.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            items[slot] = stack;
        }
    }
}

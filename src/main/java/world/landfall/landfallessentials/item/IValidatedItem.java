/*
 * Deletes, on the server only, any stack of an implementing item whose VALIDATED component is not
 * true, once per inventory tick.
 */
package world.landfall.landfallessentials.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import world.landfall.landfallessentials.registry.ModDataComponents;

public interface IValidatedItem {
    default void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide) {
            // A missing component comes back as null and counts as unvalidated, just like false.
            Boolean isValidated = stack.get(ModDataComponents.VALIDATED.get());
            if (isValidated == null || !isValidated) {
                // not validated => remove the whole stack
                stack.shrink(stack.getCount());
            }
        }
    }
}

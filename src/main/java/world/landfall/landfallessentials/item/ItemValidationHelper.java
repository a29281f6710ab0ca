/*
 * Static helpers that set, read and clear the VALIDATED flag on a stack. Items implementing
 * IValidatedItem keep a stack only while this flag is true, and lose it on their next server
 * inventory tick once removeValidation clears it.
 */
package world.landfall.landfallessentials.item;

import net.minecraft.world.item.ItemStack;

import world.landfall.landfallessentials.registry.ModDataComponents;

public class ItemValidationHelper {
    /**
     * Changes the given stack in place and returns that same stack, so it can wrap a stack while
     * it is being built.
     */
    public static ItemStack createValidated(ItemStack stack) {
        stack.set(ModDataComponents.VALIDATED.get(), true);
        return stack;
    }

    public static boolean isValidated(ItemStack stack) {
        Boolean isValidated = stack.get(ModDataComponents.VALIDATED.get());
        return isValidated != null && isValidated;
    }

    public static void removeValidation(ItemStack stack) {
        stack.remove(ModDataComponents.VALIDATED.get());
    }

    public static void validate(ItemStack stack) {
        stack.set(ModDataComponents.VALIDATED.get(), true);
    }
}

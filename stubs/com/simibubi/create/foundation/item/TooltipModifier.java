// Stand-in for Create's TooltipModifier: only the members this mod calls.
package com.simibubi.create.foundation.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface TooltipModifier {
    TooltipModifier EMPTY = (stack, tooltip) -> {};

    void modify(ItemStack stack, List<Component> tooltip);

    default TooltipModifier andThen(TooltipModifier after) {
        return (stack, tooltip) -> {
            modify(stack, tooltip);
            after.modify(stack, tooltip);
        };
    }

    static TooltipModifier mapNull(TooltipModifier modifier) {
        return modifier == null ? EMPTY : modifier;
    }
}

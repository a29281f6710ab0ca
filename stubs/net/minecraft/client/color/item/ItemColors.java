// Stand-in for Minecraft's ItemColors: the tint handlers registered through RegisterColorHandlersEvent.Item.
package net.minecraft.client.color.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new LinkedHashMap<>();

    public void register(ItemColor color, Item... items) {
        for (Item item : items) {
            colors.put(item, color);
        }
    }

    /** The tint of a stack's layer; -1 (no tint) for items without a handler. */
    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    /** Host: the items that have a handler. */
    public Iterable<Item> items() {
        return colors.keySet();
    }
}

// Stand-in for Minecraft's ItemLike: only the members this mod calls (items and blocks both are one).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}

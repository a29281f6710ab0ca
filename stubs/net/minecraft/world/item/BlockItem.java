// Stand-in for Minecraft's BlockItem: only the members this mod and the host call.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block; Item.byBlock(block) finds it. */
public class BlockItem extends Item {
    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        BY_BLOCK.put(block, this);
    }
}

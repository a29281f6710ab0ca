/*
 * Adds nothing to BlockItem: placing it places the block it was built with, under the given
 * properties.
 */
package world.landfall.landfallessentials.item.custom;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Block item of the shonk plushies.
 */
public class CuddlyItem extends BlockItem {
    public CuddlyItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}

package world.landfall.landfallessentials.item.custom;

import net.minecraft.world.item.Item;

/**
 * A bucket holding slag; like every bucket it does not stack.
 */
public class BucketOfSlagItem extends Item {
    public BucketOfSlagItem() {
        super(new Item.Properties().stacksTo(1));
    }
}

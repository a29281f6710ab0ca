// Stand-in for Create's KineticStats: only the members this mod calls.
package com.simibubi.create.foundation.item;

import net.minecraft.world.item.Item;

public class KineticStats {
    /** Kinetic stats exist only for Create's kinetic blocks; this mod has none, so there is no modifier. */
    public static TooltipModifier create(Item item) {
        return null;
    }
}

// Stand-in for Minecraft's TooltipFlag: only the members this mod and the host call.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}

// Stand-in for Minecraft's Stats: only the custom statistics this mod awards.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    public static final ResourceLocation OPEN_ENDERCHEST = ResourceLocation.withDefaultNamespace("open_enderchest");
    public static final ResourceLocation INTERACT_WITH_CRAFTING_TABLE = ResourceLocation.withDefaultNamespace("interact_with_crafting_table");
    public static final ResourceLocation INTERACT_WITH_ANVIL = ResourceLocation.withDefaultNamespace("interact_with_anvil");
}

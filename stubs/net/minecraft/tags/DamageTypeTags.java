// Stand-in for Minecraft's DamageTypeTags: only the tags this mod tests.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    public static final TagKey<DamageType> IS_FIRE = new TagKey<>("minecraft:is_fire");
    public static final TagKey<DamageType> IS_EXPLOSION = new TagKey<>("minecraft:is_explosion");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = new TagKey<>("minecraft:bypasses_invulnerability");
}

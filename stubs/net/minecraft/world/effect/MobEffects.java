// Stand-in for Minecraft's MobEffects: only the effects this mod uses.
package net.minecraft.world.effect;

/**
 * These effects carry no attribute modifiers here, unlike Minecraft, where speed, haste and
 * strength change attributes.
 */
public final class MobEffects {
    private MobEffects() {}

    public static final MobEffect MOVEMENT_SPEED = new MobEffect("minecraft:speed", false);
    public static final MobEffect DIG_SPEED = new MobEffect("minecraft:haste", false);
    public static final MobEffect DAMAGE_BOOST = new MobEffect("minecraft:strength", false);
    public static final MobEffect HEAL = new MobEffect("minecraft:instant_health", true);
    public static final MobEffect CONFUSION = new MobEffect("minecraft:nausea", false);
    public static final MobEffect REGENERATION = new MobEffect("minecraft:regeneration", false);
    public static final MobEffect DAMAGE_RESISTANCE = new MobEffect("minecraft:resistance", false);
    public static final MobEffect INVISIBILITY = new MobEffect("minecraft:invisibility", false);
    public static final MobEffect NIGHT_VISION = new MobEffect("minecraft:night_vision", false);
    public static final MobEffect ABSORPTION = new MobEffect("minecraft:absorption", false);
    public static final MobEffect GLOWING = new MobEffect("minecraft:glowing", false);
    public static final MobEffect SLOW_FALLING = new MobEffect("minecraft:slow_falling", false);
}

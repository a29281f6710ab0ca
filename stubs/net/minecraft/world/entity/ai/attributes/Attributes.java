// Stand-in for Minecraft's Attributes: only the attributes this mod and the host use.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    private Attributes() {}

    public static final Attribute MAX_HEALTH = new Attribute("minecraft:generic.max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("minecraft:generic.movement_speed", 0.1);
}

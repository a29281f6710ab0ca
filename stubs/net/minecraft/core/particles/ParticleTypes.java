// Stand-in for Minecraft's ParticleTypes: only the constants this mod uses.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("minecraft:snowflake");
}

// Stand-in for Minecraft's SimpleParticleType: a particle with no options beyond its id.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) { this.id = id; }

    @Override
    public String id() { return id; }
}

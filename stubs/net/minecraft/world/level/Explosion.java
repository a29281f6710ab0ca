// Stand-in for Minecraft's Explosion: only what this mod and the host's @explode verb use (a centre and a radius).
package net.minecraft.world.level;

import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, double x, double y, double z, float radius) {
        this.level = level;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Level level() { return level; }
    public Vec3 center() { return center; }
    public float radius() { return radius; }
}

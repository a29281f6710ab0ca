// Stand-in for Minecraft's ThrowableProjectile: flies along its motion, hitting the first block or entity in its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }

    protected double getDefaultGravity() { return 0.03; }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 start = position();
        Vec3 motion = getDeltaMovement();
        HitResult hit = findHit(start, motion);
        if (hit != null) {
            if (hit.getType() == HitResult.Type.BLOCK) setPos(hit.getLocation());
            onHit(hit);
            if (isRemoved()) return;
            if (hit.getType() == HitResult.Type.ENTITY) setPos(start.add(motion));
        } else {
            setPos(start.add(motion));
        }
        // Drag is always 0.99; Minecraft uses 0.8 while the projectile is in water.
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -getDefaultGravity(), 0));
    }

    /** The nearest entity whose box (grown by 0.3) the path crosses, else the first non-air block on it. */
    private HitResult findHit(Vec3 start, Vec3 motion) {
        double length = motion.length();
        if (length < 1.0E-7 || level() == null) return null;
        Vec3 end = start.add(motion);
        AABB sweep = new AABB(start, end).inflate(1.0);
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity e : level().getEntities(this, sweep, this::canHitEntity)) {
            double t = clip(e.getBoundingBox().inflate(0.3), start, motion);
            if (t >= 0 && t < bestT) { bestT = t; best = e; }
        }
        int steps = (int) Math.ceil(length / 0.1);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            if (best != null && t > bestT) break;
            Vec3 p = start.add(motion.scale(t));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            // Every non-air block counts as a full cube, found by sampling points about 0.1 blocks
            // apart rather than clipping collision shapes as Minecraft does, so water or grass
            // stops the projectile.
            if (!level().getBlockState(pos).isAir()) {
                Vec3 back = start.add(motion.scale((double) (i - 1) / steps));
                return new BlockHitResult(back, faceToward(motion), pos, false);
            }
        }
        return best == null ? null : new EntityHitResult(best, start.add(motion.scale(bestT)));
    }

    /** Fraction (0..1) of the path where it enters the box, or -1 if it misses. */
    private static double clip(AABB box, Vec3 start, Vec3 motion) {
        double tMin = 0, tMax = 1;
        double[] s = {start.x, start.y, start.z}, d = {motion.x, motion.y, motion.z};
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-9) {
                if (s[a] < lo[a] || s[a] > hi[a]) return -1;
            } else {
                double t1 = (lo[a] - s[a]) / d[a], t2 = (hi[a] - s[a]) / d[a];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return -1;
            }
        }
        return tMin;
    }

    private static Direction faceToward(Vec3 motion) {
        double ax = Math.abs(motion.x), ay = Math.abs(motion.y), az = Math.abs(motion.z);
        if (ay >= ax && ay >= az) return motion.y > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return motion.x > 0 ? Direction.WEST : Direction.EAST;
        return motion.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }
}

// Stand-in for Minecraft's Projectile: an owned entity that reports what it hits.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    /** The owner, found again by UUID in the server when it was replaced (respawn, relog). */
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null && getServer() != null) {
            Entity found = getServer().getPlayerList().getPlayer(ownerUUID);
            if (found != null) cachedOwner = found;
            return found;
        }
        return null;
    }

    /** Sets the motion toward the shooter's view direction (degrees) at the given speed. */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        double yr = Math.toRadians(yRot), xr = Math.toRadians(xRot);
        Vec3 dir = new Vec3(-Math.sin(yr) * Math.cos(xr), -Math.sin(Math.toRadians(xRot + zOffset)), Math.cos(yr) * Math.cos(xr));
        shoot(dir.x, dir.y, dir.z, velocity, inaccuracy);
        Vec3 shooterMotion = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(shooterMotion.x, shooter.onGround() ? 0.0 : shooterMotion.y, shooterMotion.z));
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // inaccuracy is ignored, so the shot goes exactly along the given direction; Minecraft
        // adds a random spread scaled by it.
        Vec3 motion = new Vec3(x, y, z).normalize().scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, Math.sqrt(motion.x * motion.x + motion.z * motion.z))));
    }

    protected boolean canHitEntity(Entity target) {
        // The owner can never be hit here; in Minecraft it can be once the projectile has left the
        // owner's box.
        return !target.isSpectator() && target.isAlive() && target != this && target != getOwner();
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) onHitEntity((EntityHitResult) result);
        else if (result.getType() == HitResult.Type.BLOCK) onHitBlock((BlockHitResult) result);
    }

    protected void onHitEntity(EntityHitResult result) {}
    protected void onHitBlock(BlockHitResult result) {}
}

/*
 * A thrown hammer that flies without gravity, strikes living entities for 10 damage and a small
 * knockback, then steers back to its thrower and is put into their inventory, or dropped at their
 * feet when the inventory is full. The returning flag is synced entity data: the server sets it on
 * any hit, after 50 ticks or beyond 50 blocks, and the return steering in tick reads it every
 * server tick. A tick counter caps the whole flight at 100 ticks. The counter, the flag and the
 * stack are written to save data, so a reloaded hammer carries on with its flight.
 */
package world.landfall.landfallessentials.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import world.landfall.landfallessentials.registry.ModEntityTypes;
import world.landfall.landfallessentials.registry.ModItems;

public class ThrownSnowbreakerEntity extends ThrowableProjectile {
    /**
     * Synced so that clients see the same outward or returning state that the server sets.
     */
    private static final EntityDataAccessor<Boolean> DATA_RETURNING = SynchedEntityData.defineId(ThrownSnowbreakerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Default for entities built from the type alone. readAdditionalSaveData replaces it with the
     * saved stack, or with an empty one when the save holds none.
     */
    private ItemStack hammerStack = new ItemStack(ModItems.SNOWBREAKER.get());
    /**
     * Counts the ticks since the entity was created or loaded; it drives the 100-tick cap, the
     * 50-tick return and the spin angle.
     */
    private int ticksFlying = 0;
    private static final int MAX_FLIGHT_TIME = 100;

    public ThrownSnowbreakerEntity(EntityType<? extends ThrownSnowbreakerEntity> type, Level level) {
        super(type, level);
    }

    public ThrownSnowbreakerEntity(Level level, Player thrower) {
        super(ModEntityTypes.THROWN_SNOWBREAKER.get(), thrower, level);
        // A copy of whatever is in the thrower's main hand at construction, so the hammer keeps
        // that stack's durability and components through the flight.
        this.hammerStack = thrower.getMainHandItem().copy();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RETURNING, false);
    }

    public boolean isReturning() {
        return this.entityData.get(DATA_RETURNING);
    }

    public void setReturning(boolean returning) {
        this.entityData.set(DATA_RETURNING, returning);
    }

    @Override
    protected double getDefaultGravity() {
        // With zero gravity the outward flight stays straight until the return steering takes
        // over.
        return 0.0;
    }

    @Override
    public void tick() {
        super.tick();
        
        ticksFlying++;
        // Because the counter is incremented after super.tick, this fires on the 101st tick and
        // hands the hammer back wherever it is, even if it never reached the player.
        if (ticksFlying > MAX_FLIGHT_TIME) {
            if (!this.level().isClientSide && this.getOwner() instanceof Player player) {
                if (!player.getInventory().add(this.hammerStack)) {
                    player.drop(this.hammerStack, false);
                }
                level().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.0f);
            }
            this.discard();
            return;
        }

        if (level().isClientSide) {
            Vec3 velocity = this.getDeltaMovement();
            double speed = velocity.length();
            
            if (speed > 0.1) {
                Vec3 velocityNorm = velocity.normalize();
                // Flakes start 0.3 blocks behind the hammer along its flight line.
                Vec3 particleOffset = velocityNorm.scale(-0.3);
                // The base angle turns 20 degrees per tick; each of the three flakes adds a random
                // full-turn offset and a radius of up to 0.5 in Y and Z, plus up to ±0.1 along the
                // flight direction.
                double angle = Math.toRadians(ticksFlying * 20.0f);
                
                for (int i = 0; i < 3; i++) {
                    double perpSpread = (random.nextDouble() - 0.5) * 0.6;
                    double parallelSpread = (random.nextDouble() - 0.5) * 0.2;
                    
                    double offsetRadius = random.nextDouble() * 0.5;
                    double offsetAngle = angle + random.nextDouble() * Math.PI * 2;
                    
                    double offsetX = particleOffset.x + velocityNorm.x * parallelSpread;
                    double offsetY = particleOffset.y + velocityNorm.y * parallelSpread + Math.sin(offsetAngle) * offsetRadius;
                    double offsetZ = particleOffset.z + velocityNorm.z * parallelSpread + Math.cos(offsetAngle) * offsetRadius;
                    
                    level().addParticle(ParticleTypes.SNOWFLAKE,
                        this.getX() + offsetX,
                        this.getY() + 0.3 + offsetY,
                        this.getZ() + offsetZ,
                        (random.nextDouble() - 0.5) * 0.05,
                        -0.02,
                        (random.nextDouble() - 0.5) * 0.05);
                }
                
            }
        }

        if (!level().isClientSide) {
            // With no living owner there is nobody to return to, so the stack drops where the
            // hammer is.
            if (this.getOwner() == null || !this.getOwner().isAlive()) {
                this.spawnAtLocation(hammerStack);
                this.discard();
                return;
            }

            if (this.getOwner() != null && !isReturning()) {
                double distance = this.distanceTo(this.getOwner());
                // Either condition starts the return; at 50 ticks the hammer still has half of its
                // 100-tick cap left to get home.
                if (distance > 50.0 || ticksFlying > 50) {
                    setReturning(true);
                }
            }

            if (isReturning() && this.getOwner() instanceof Player player) {
                // Aims at half of eye height, roughly the middle of the body.
                Vec3 targetPos = player.position().add(0, player.getEyeHeight() / 2.0, 0);
                Vec3 direction = targetPos.subtract(this.position());
                
                double actualDistance = direction.length();
                // Coming within 2 blocks counts as a catch, so the hammer never has to hit the
                // player's hitbox.
                if (actualDistance < 2.0) {
                    if (!player.getInventory().add(hammerStack)) {
                        player.drop(hammerStack, false);
                    }
                    level().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5f, 1.0f);
                    this.discard();
                } else if (actualDistance > 0.1) {
                    direction = direction.normalize();
                    // Speed is 0.4 times the distance, kept between 0.8 and 2.0 blocks per tick:
                    // at 10 blocks 4.0 is cut to 2.0, and at 3 blocks the hammer flies at 1.2.
                    double speed = Math.max(0.8, Math.min(2.0, actualDistance * 0.4));
                    this.setDeltaMovement(direction.scale(speed));
                }
            }
        }

        // Feeding the same angle to yaw and pitch makes the model tumble 20 degrees per tick on
        // both axes.
        float rotation = ticksFlying * 20.0f;
        this.setYRot(rotation);
        this.setXRot(rotation);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (level().isClientSide) return;

        Entity target = result.getEntity();
        Entity owner = this.getOwner();

        // The thrower is excluded, so the hammer never hurts its own owner.
        if (target != owner && target instanceof LivingEntity) {
            // Hits by a player count as that player's attack; for any other owner the source is a
            // thrown projectile with this entity as the direct cause.
            DamageSource damageSource = owner instanceof Player player 
                ? damageSources().playerAttack(player)
                : damageSources().thrown(this, owner);

            target.hurt(damageSource, 10.0f);

            // Knockback pushes 0.3 along the horizontal flight direction and adds a fixed 0.1
            // lift.
            Vec3 velocity = this.getDeltaMovement().normalize().scale(0.3);
            target.setDeltaMovement(target.getDeltaMovement().add(velocity.x, 0.1, velocity.z));

            level().playSound(null, target.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, 
                SoundSource.PLAYERS, 1.0f, 1.0f);

            // Each hit costs one point of durability; if the stack breaks it becomes empty, and an
            // empty stack is left out of save data.
            hammerStack.hurtAndBreak(1, (ServerLevel) level(), (ServerPlayer) owner, item -> {});

            // After an entity hit the hammer is not stopped, only turned around toward its owner.
            setReturning(true);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        
        // Only block hits stop the hammer in place and start its return.
        if (!level().isClientSide && result.getType() == HitResult.Type.BLOCK) {
            this.setDeltaMovement(Vec3.ZERO);
            setReturning(true);
            
            level().playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND, 
                SoundSource.BLOCKS, 0.5f, 1.5f);
        }
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // Ignoring the owner keeps the hammer from colliding with the thrower on the way back; the
        // catch is decided by distance in tick instead.
        return !other.equals(this.getOwner()) && super.canCollideWith(other);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A hammer that broke in flight is empty and cannot be encoded: it is left out
        if (!hammerStack.isEmpty()) {
            tag.put("HammerStack", hammerStack.save(level().registryAccess()));
        }
        tag.putBoolean("Returning", isReturning());
        tag.putInt("TicksFlying", ticksFlying);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HammerStack")) {
            // A saved stack that fails to parse is replaced by a fresh default hammer.
            hammerStack = ItemStack.parse(level().registryAccess(), tag.getCompound("HammerStack"))
                .orElse(new ItemStack(ModItems.SNOWBREAKER.get()));
        } else {
            // Saved without a stack: the hammer broke in flight
            hammerStack = ItemStack.EMPTY;
        }
        setReturning(tag.getBoolean("Returning"));
        // Restoring the counter keeps the 100-tick cap and the 50-tick return counting from the
        // saved point, not from zero.
        ticksFlying = tag.getInt("TicksFlying");
    }

    public ItemStack getHammerStack() {
        return hammerStack;
    }
}

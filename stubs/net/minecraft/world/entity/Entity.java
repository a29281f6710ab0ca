// Stand-in for Minecraft's Entity: only the members this mod and the host call.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class Entity {
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public int invulnerableTime;
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible, invisible, noGravity, invulnerable, silent, glowing, shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    // Position and movement
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /**
     * The first block that is not air along the look direction from the eyes within hitDistance (the host's
     * levels hold no fluids, so hitFluids changes nothing), else a miss at the end of the reach.
     */
    public HitResult pick(double hitDistance, float partialTicks, boolean hitFluids) {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 eye = new Vec3(x, getEyeY(), z);
        BlockPos before = BlockPos.containing(eye.x, eye.y, eye.z);
        // Samples the ray every 0.05 blocks and treats any non-air block as a full cube, so thin
        // corners can be skipped and the hit point lands inside the block; Minecraft traces exact
        // shapes to the face.
        for (double d = 0; d <= hitDistance; d += 0.05) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (!level.getBlockState(pos).isAir()) {
                Direction face = Direction.UP; // the side the ray came in through
                // When the ray enters through an edge or corner, no side meets the previous cell
                // and the face stays UP.
                for (Direction side : Direction.values()) if (pos.relative(side).equals(before)) face = side;
                return new BlockHitResult(at, face, pos, false);
            }
            before = pos;
        }
        Vec3 end = eye.add(look.scale(hitDistance));
        // Minecraft's miss takes its face from the look direction; here it is always UP.
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }
    public boolean onGround() { return onGround; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getHeight() * 0.85F; }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** Moves by the given offset, stopping on top of the first non-air block below. */
    public void move(Vec3 motion) {
        double nx = x + motion.x, ny = y + motion.y, nz = z + motion.z;
        onGround = false;
        // Only downward motion is checked, against one block at the destination; Minecraft
        // collides with block shapes on all three axes.
        if (motion.y < 0 && level != null) {
            BlockPos below = BlockPos.containing(nx, ny, nz);
            if (!level.getBlockState(below).isAir()) {
                ny = below.getY() + 1.0;
                onGround = true;
                // Halving horizontal speed on landing is this stub's own; Minecraft's move does
                // not do it.
                deltaMovement = new Vec3(deltaMovement.x * 0.5, 0, deltaMovement.z * 0.5);
            }
        }
        setPos(nx, ny, nz);
    }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // Identity and names
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return getStringUUID(); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    /** A changed name is printed: it is the text a client would show over the entity (bed holograms). */
    public void setCustomName(Component name) {
        boolean changed = name != null && (customName == null || !customName.getString().equals(name.getString()));
        this.customName = name;
        if (changed) System.out.println("[entity name] " + this);
    }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    /** Messages to a non-player entity go nowhere. */
    public void sendSystemMessage(Component message) {}

    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSpectator() { return false; }
    /**
     * Always false here; Minecraft asks the entity type.
     */
    public boolean fireImmune() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith(); }

    // Tags
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    // Removal
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null && !level.isClientSide()) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public boolean isAlive() { return !isRemoved(); }

    // Ticking
    public void tick() { baseTick(); }

    /**
     * Minecraft's base tick also handles fire, water and portals; this only counts ticks and
     * checks for falling below the world.
     */
    public void baseTick() {
        tickCount++;
        if (level != null && y < level.getMinBuildHeight() - 64) onBelowWorld();
    }

    protected void onBelowWorld() { discard(); }

    // Damage
    public DamageSources damageSources() { return DamageSources.INSTANCE; }

    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also lets a creative player's damage pass invulnerability and makes
        // fire-immune and fall-immune types ignore those damages; this stub checks neither.
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    // Drops
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // Saving (subclasses keep their own fields)
    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + ", " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    /** Whether a player's client is sent this entity; every entity is, unless a subclass says otherwise. */
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }

    public enum RemovalReason {
        /**
         * Minecraft also has UNLOADED_TO_CHUNK and CHANGED_DIMENSION; this stub has only three
         * reasons.
         */
        KILLED(true), DISCARDED(true), UNLOADED_WITH_PLAYER(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        /** Whether the entity is gone for good, not only unloaded with its player or chunk. */
        public boolean shouldDestroy() { return destroy; }
    }
}

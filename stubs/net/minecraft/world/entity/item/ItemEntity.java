// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, ages and can be destroyed.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The entity falls, slows and expires after 6000 ticks here. It never merges with nearby stacks
 * and is never picked up when a player touches it, both of which happen in the game.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private boolean unlimitedLifetime;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack == null ? ItemStack.EMPTY : stack; }

    public void setUnlimitedLifetime() { unlimitedLifetime = true; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public Component getName() { return hasCustomName() ? getCustomName() : item.getHoverName(); }

    @Override
    public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (isRemoved()) return;
        if (pickupDelay > 0) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        if (!onGround() || getDeltaMovement().lengthSqr() > 1.0E-5) move(getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (!unlimitedLifetime && ++age >= LIFETIME) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level() == null || level().isClientSide()) return false;
        if (item.isEmpty()) return false;
        health -= (int) amount;
        if (health <= 0) {
            discard();
        }
        return true;
    }
}

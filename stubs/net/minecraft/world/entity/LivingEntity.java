// Stand-in for Minecraft's LivingEntity: health, effects, attributes, equipment, damage and death.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities here never fall or take knockback, and damage ignores armour and absorption. Death
 * drops only the equipment, unlike the game, which also drops loot tables and experience.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    /** Strafe, vertical and forward movement input. */
    public float xxa, yya, zza;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only max health and movement speed get an instance here, while the game gives living
        // entities many more attributes, such as armour. getAttribute returns null for the others.
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(Attributes.MAX_HEALTH));
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
        health = getMaxHealth();
    }

    // Health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (health > 0.0F) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    // Attributes
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public Collection<AttributeInstance> getAttributes() { return attributes.values(); }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.getDefaultValue() : instance.getValue();
    }

    // Effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (effect.getEffect().isInstantenous()) {
            effect.getEffect().applyEffectTick(this, effect.getAmplifier());
            return true;
        }
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            activeEffects.put(effect.getEffect(), new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier(), effect.isAmbient(), effect.isVisible()));
            return true;
        }
        return current.update(effect);
    }

    public boolean hasEffect(MobEffect effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(MobEffect effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = activeEffects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick(this)) it.remove();
        }
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    // Eating: effects of the food, one item used up (none in creative)
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        for (FoodProperties.PossibleEffect possible : food.effects()) {
            if (random.nextFloat() < possible.probability()) addEffect(possible.effect());
        }
        if (!(this instanceof net.minecraft.world.entity.player.Player player && player.isCreative())) stack.shrink(1);
        return stack;
    }

    // Ticking
    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (invulnerableTime > 0) invulnerableTime--;
        tickEffects();
        // Host entities do not fall; one standing on a block (feet at its top) steps on it.
        if (level() != null) {
            BlockPos below = BlockPos.containing(getX(), getY() - 0.01, getZ());
            BlockState state = level().getBlockState(below);
            onGround = !state.isAir();
            if (onGround) state.getBlock().stepOn(level(), below, state, this);
        }
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    // Damage and death
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || dead || isDeadOrDying() || level() == null || level().isClientSide()) return false;
        boolean bypasses = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // A hit during the cooldown is dropped whole here, unlike the game, where a stronger hit
        // still deals its excess over the last damage.
        if (invulnerableTime > 10 && !bypasses) return false;
        invulnerableTime = 20;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !bypasses) amount *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    /** Death: LivingDeathEvent (cancelling keeps the entity alive), then the drops and LivingDropsEvent. */
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        // Every equipped stack drops here, unlike mobs in the game, whose equipment drops only by
        // chance.
        for (ItemStack stack : collectDeathDrops()) {
            if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
            for (ItemEntity drop : drops) {
                drop.setDefaultPickUpDelay();
                level().addFreshEntity(drop);
            }
        }
        onDeathFinished();
    }

    /** The stacks this entity drops on death, taken out of it. */
    protected List<ItemStack> collectDeathDrops() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) out.add(stack);
            setItemSlot(slot, ItemStack.EMPTY);
        }
        return out;
    }

    protected void onDeathFinished() { remove(RemovalReason.KILLED); }
}

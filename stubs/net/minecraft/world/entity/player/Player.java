// Stand-in for Minecraft's Player: inventory, abilities, food, experience, cooldowns and the messages a player gets.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Reach is fixed at 4.5 blocks even in creative here, unlike the game, where creative players
 * reach further through an attribute.
 */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected final Map<ResourceLocation, Integer> stats = new HashMap<>();
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        setUUID(uuid);
    }

    @Override public Component getName() { return Component.literal(name); }
    @Override public String getScoreboardName() { return name; }
    /**
     * The eye height stays at 1.62 even when crouching, unlike the game, where crouching lowers
     * the eyes.
     */
    @Override public float getEyeHeight() { return 1.62F; }

    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    /** How far the player reaches blocks: the survival default of 4.5 blocks. */
    public double blockInteractionRange() { return 4.5; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();

    /** Sends the abilities to the client. */
    public void onUpdateAbilities() {}

    public void displayClientMessage(Component message, boolean actionBar) {}

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void awardStat(ResourceLocation stat) { awardStat(stat, 1); }
    public void awardStat(ResourceLocation stat, int amount) { stats.merge(stat, amount, Integer::sum); }
    public int getStat(ResourceLocation stat) { return stats.getOrDefault(stat, 0); }

    /**
     * Always false here, so every permission check fails, whereas the game grants levels by
     * operator status.
     */
    public boolean hasPermissions(int level) { return false; }

    // Equipment lives in the inventory
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.getItem(Inventory.OFFHAND_SLOT);
            default -> inventory.getItem(Inventory.MAIN_SIZE + slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.setItem(Inventory.OFFHAND_SLOT, stack);
            default -> inventory.setItem(Inventory.MAIN_SIZE + slot.getIndex(), stack);
        }
    }

    // Food
    public boolean canEat(boolean alwaysEdible) { return abilities.invulnerable || alwaysEdible || foodData.needsFood(); }

    @Override
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    /** Throws the stack from the player's eyes; the item entity is added to the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        double yr = Math.toRadians(getYRot()), xr = Math.toRadians(getXRot());
        // The stack is thrown straight along the view here, without the random spread the game
        // adds.
        item.setDeltaMovement(-Math.sin(yr) * Math.cos(xr) * 0.3, -Math.sin(xr) * 0.3 + 0.1, Math.cos(yr) * Math.cos(xr) * 0.3);
        level().addFreshEntity(item);
        return item;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        foodData.tick(this);
        cooldowns.tick();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) stack.inventoryTick(level(), this, i, i == inventory.selected);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt) foodData.addExhaustion(0.1F);
        return hurt;
    }

    @Override
    protected List<ItemStack> collectDeathDrops() {
        List<ItemStack> out = new ArrayList<>();
        // The whole inventory drops here, with no keepInventory game rule check as the game makes.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) out.add(inventory.getItem(i));
        }
        inventory.clearContent();
        return out;
    }

    /** A dead player stays until it respawns. */
    @Override
    protected void onDeathFinished() {}
}

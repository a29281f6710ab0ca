/*
 * Lore-carrying item whose conduit type sets the effects it gives the player who holds it. On each
 * server-side inventory tick it refreshes short, particle-free status effects chosen by type, from
 * any inventory slot. On use, two of the types trigger a one-off effect behind a shared item
 * cooldown. Client-side calls apply nothing and leave effects to the server.
 */
package world.landfall.landfallessentials.item.custom;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ConduitItem extends ItemWithLore {
    /**
     * Fixed at construction and drives both switches. SILENCE has no passive effect, and only
     * CONTINUUM and SILENCE do anything on use.
     */
    private final ConduitType conduitType;

    public ConduitItem(ConduitType type, Item.Properties properties, String... lore) {
        super(properties, lore);
        this.conduitType = type;
    }

    public ConduitType getConduitType() {
        return conduitType;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Runs every tick for every slot holding the item. A 60-tick effect (3 seconds at 20 ticks
        // per second) is re-applied long before it expires, so it never lapses while the item is
        // carried. The arguments are amplifier 0 (level I), ambient true and visible false, so no
        // particles show.
        if (entity instanceof Player player && !level.isClientSide) {
            switch (conduitType) {
                case CONTINUUM:
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false));
                    break;
                case DOMINION:
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false));
                    break;
                case REVELATION:
                    player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false));
                    break;
                case ENTROPY:
                    player.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 0, true, false));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, true, false));
                    break;
                default:
                    break;
            }
        }
        super.inventoryTick(stack, level, entity, slotId, isSelected);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The cooldown is keyed to this Item, so all stacks of the same conduit item share it.
        // 1200 ticks is one minute at 20 ticks per second.
        if (!level.isClientSide) {
            switch (conduitType) {
                case CONTINUUM:
                    if (!player.getCooldowns().isOnCooldown(this)) {
                        // HEAL is instant, so the 20-tick duration has no lasting effect. At
                        // amplifier 0 it restores 4 health.
                        player.addEffect(new MobEffectInstance(MobEffects.HEAL, 20, 0, false, false));
                        player.getCooldowns().addCooldown(this, 1200);
                        return InteractionResultHolder.success(stack);
                    }
                    break;
                case SILENCE:
                    if (!player.getCooldowns().isOnCooldown(this)) {
                        // 600 ticks is 30 seconds. Unlike the passive effects, this one is
                        // non-ambient but still hides its particles.
                        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 600, 0, false, false));
                        player.getCooldowns().addCooldown(this, 1200);
                        return InteractionResultHolder.success(stack);
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached on the client, while on cooldown, or for types without a use action. Returning
        // pass lets other handling proceed.
        return InteractionResultHolder.pass(stack);
    }
}

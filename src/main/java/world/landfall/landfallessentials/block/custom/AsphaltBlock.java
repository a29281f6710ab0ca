package world.landfall.landfallessentials.block.custom;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Asphalt road block that provides increased speed and changed friction for living entities.
 * Living entities (players, mobs, etc.) walk faster on asphalt, keep their momentum while moving
 * and stop quickly when idle.
 * Items and projectiles are not affected. Block can be harvested by hand and drops itself.
 */
@EventBusSubscriber
public class AsphaltBlock extends Block {

    // ID for the speed attribute modifier
    private static final ResourceLocation ASPHALT_SPEED_ID =
        ResourceLocation.fromNamespaceAndPath("landfallessentials", "asphalt_speed_boost");

    // 50% speed increase
    private static final double SPEED_BOOST = 0.5;

    public AsphaltBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        // Friction is read on the client and on the server, so the input check below has to give
        // the same answer on both sides.
        if (entity instanceof LivingEntity living) {
            // Check if the entity is actively controlling movement
            // xxa and zza hold strafe and forward input. Input alone picks 0.98 or 0.1, whatever
            // the entity's current velocity.
            boolean hasMovementInput = living.xxa != 0 || living.zza != 0;

            if (hasMovementInput) {
                // Moving entities keep their momentum, like on ice
                return 0.98f;
            } else {
                // Idle entities stop almost immediately
                return 0.1f;
            }
        }

        // Normal friction for non-living entities (items, etc.)
        return 0.6f;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Apply speed boost when stepping on asphalt
        if (!level.isClientSide() && entity instanceof LivingEntity living) {
            addSpeedBoost(living);
        }
        super.stepOn(level, pos, state, entity);
    }

    /**
     * Add speed boost to living entity permanently (until they leave asphalt).
     */
    private static void addSpeedBoost(LivingEntity entity) {
        AttributeInstance speedAttribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        // The hasModifier check keeps stepOn and the tick handler from adding the same id twice.
        if (speedAttribute != null && !speedAttribute.hasModifier(ASPHALT_SPEED_ID)) {
            var modifier = new AttributeModifier(
                ASPHALT_SPEED_ID,
                SPEED_BOOST,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            );
            // A permanent modifier is saved with the entity. It only goes away when the tick
            // handler finds no asphalt in range.
            speedAttribute.addPermanentModifier(modifier);
        }
    }

    /**
     * Remove speed boost from living entity.
     */
    private static void removeSpeedBoost(LivingEntity entity) {
        AttributeInstance speedAttribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttribute != null && speedAttribute.hasModifier(ASPHALT_SPEED_ID)) {
            speedAttribute.removeModifier(ASPHALT_SPEED_ID);
        }
    }

    /**
     * Event handler to remove speed boost when entities leave asphalt.
     * Checks each tick if entity needs speed boost related to asphalt.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // This runs for every living entity on every tick, with up to three block lookups each.
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        if (living.level().isClientSide()) {
            return;
        }

        BlockPos entityPos = living.blockPosition();
        boolean onAsphalt = false;

        // Check the entity's own position, 1 below, and 2 below
        for (int i = 0; i <= 2; i++) {
            BlockPos checkPos = entityPos.below(i);
            BlockState blockState = living.level().getBlockState(checkPos);

            if (blockState.getBlock() instanceof AsphaltBlock) {
                onAsphalt = true;
                break;
            }
        }

        AttributeInstance speedAttribute = living.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttribute == null) {
            return;
        }

        boolean hasSpeedBoost = speedAttribute.hasModifier(ASPHALT_SPEED_ID);

        // Add or remove speed boost based on whether they're on asphalt
        if (onAsphalt && !hasSpeedBoost) {
            addSpeedBoost(living);
        } else if (!onAsphalt && hasSpeedBoost) {
            removeSpeedBoost(living);
        }
    }

    /**
     * When broken, just drop itself
     */
    @Override
    protected java.util.List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder builder) {
        // Ignores the loot table and the tool used, so breaking always gives exactly one item.
        return java.util.Collections.singletonList(new net.minecraft.world.item.ItemStack(this));
    }

    /**
     * Allow harvesting by hand
     */
    @Override
    public boolean canHarvestBlock(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return true; // Always harvestable
    }
}

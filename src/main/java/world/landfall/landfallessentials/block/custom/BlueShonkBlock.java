/*
 * Defines a shonk block whose effect on a living entity in range is regeneration level I, with a
 * range of 5.0 passed to the ShonkBlock constructor. The codec rebuilds the block from its
 * properties alone, and the block pairs with the blue shonk block entity type from
 * ModBlockEntities.
 */
package world.landfall.landfallessentials.block.custom;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import world.landfall.landfallessentials.block.entity.BlueShonkBlockEntity;
import world.landfall.landfallessentials.block.entity.ShonkBlockEntity;
import world.landfall.landfallessentials.registry.ModBlockEntities;

/**
 * Blue Shonk Block - lets entities and players heal.
 * Effect range: 5 blocks
 */
public class BlueShonkBlock extends ShonkBlock {
    public static final MapCodec<BlueShonkBlock> CODEC = simpleCodec(BlueShonkBlock::new);

    private static final double BLUE_SHONK_RANGE = 5.0;

    public BlueShonkBlock(BlockBehaviour.Properties properties) {
        super(properties, BLUE_SHONK_RANGE);
    }

    @Override
    protected MapCodec<? extends ShonkBlock> codec() {
        return CODEC;
    }

    @Override
    protected void applyEffectToEntity(LivingEntity entity, Level level, BlockPos shonkPos) {
        // Apply healing effect
        // Check if already has healing effect to avoid stacking
        if (!entity.hasEffect(MobEffects.REGENERATION)) {
            // 100 ticks lasts 5 seconds at 20 ticks per second; amplifier 0 is level I; the two
            // flags mark the effect ambient and hide its particles.
            entity.addEffect(new MobEffectInstance(
                MobEffects.REGENERATION,
                100, // 5 seconds duration
                0,    // Level I (slow healing)
                true, // ambient (particle effects are less intense)
                false // don't show particles
            ));
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BlueShonkBlockEntity(pos, state);
    }

    @Override
    protected net.minecraft.world.level.block.entity.BlockEntityType<? extends ShonkBlockEntity> getBlockEntityType() {
        return ModBlockEntities.BLUE_SHONK_BLOCK_ENTITY.get();
    }
}

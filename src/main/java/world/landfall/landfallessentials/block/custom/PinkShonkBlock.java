/*
 * Defines a shonk block whose effect on a living entity in range is damage resistance level I; the
 * range constant 5.0 goes to the ShonkBlock constructor. simpleCodec builds the codec from the
 * properties constructor, and newBlockEntity and getBlockEntityType both tie the block to the pink
 * shonk block entity.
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

import world.landfall.landfallessentials.block.entity.PinkShonkBlockEntity;
import world.landfall.landfallessentials.block.entity.ShonkBlockEntity;
import world.landfall.landfallessentials.registry.ModBlockEntities;

/**
 * Pink Shonk Block - grants entities and players damage resistance.
 * Effect range: 5 blocks
 */
public class PinkShonkBlock extends ShonkBlock {
    public static final MapCodec<PinkShonkBlock> CODEC = simpleCodec(PinkShonkBlock::new);

    private static final double RANGE = 5.0;

    public PinkShonkBlock(BlockBehaviour.Properties properties) {
        super(properties, RANGE);
    }

    @Override
    protected MapCodec<? extends ShonkBlock> codec() {
        return CODEC;
    }

    @Override
    protected void applyEffectToEntity(LivingEntity entity, Level level, BlockPos shonkPos) {
        // Apply damage resistance effect
        // Check if already has damage resistance effect to avoid stacking
        if (!entity.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
            // 100 ticks lasts 5 seconds at the normal 20 ticks per second; amplifier 0 means level
            // I.
            entity.addEffect(new MobEffectInstance(
                MobEffects.DAMAGE_RESISTANCE,
                100, // 5 seconds duration
                0,    // Level I
                true, // ambient (particle effects are less intense)
                false // don't show particles
            ));
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PinkShonkBlockEntity(pos, state);
    }

    @Override
    protected net.minecraft.world.level.block.entity.BlockEntityType<? extends ShonkBlockEntity> getBlockEntityType() {
        return ModBlockEntities.PINK_SHONK_BLOCK_ENTITY.get();
    }
}

/*
 * Block that owns a SpookiestRockBlockEntity: each placed block gets its own entity, and the
 * ticker forwards every server tick to that entity's tick method. The block itself keeps no state.
 */
package world.landfall.landfallessentials.block.custom;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import world.landfall.landfallessentials.block.entity.SpookiestRockBlockEntity;
import world.landfall.landfallessentials.registry.ModBlockEntities;

/**
 * A rock whose block entity plays cave sounds now and then.
 */
public class SpookiestRockBlock extends BaseEntityBlock {
    /**
     * Built with simpleCodec from the constructor that takes only properties, so the block has no
     * other fields to serialise.
     */
    public static final MapCodec<SpookiestRockBlock> CODEC = simpleCodec(SpookiestRockBlock::new);

    public SpookiestRockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpookiestRockBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, and MODEL makes the block draw its
        // baked block model.
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null on the client and for any type other than the registered rock entity type,
        // so the cast below only ever sees a SpookiestRockBlockEntity.
        return level.isClientSide || type != ModBlockEntities.SPOOKIEST_ROCK_BLOCK_ENTITY.get() ? null
                : (tickLevel, tickPos, tickState, blockEntity) -> ((SpookiestRockBlockEntity) blockEntity).tick();
    }
}

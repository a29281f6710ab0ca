/*
 * Ties the shared shonk ticking to the pink shonk block entity type taken from the registry; its
 * tick override only passes through to the parent.
 */
package world.landfall.landfallessentials.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import world.landfall.landfallessentials.registry.ModBlockEntities;

public class PinkShonkBlockEntity extends ShonkBlockEntity {
    public PinkShonkBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.PINK_SHONK_BLOCK_ENTITY.get(), pos, blockState);
    }

    @Override
    protected void onTick() {
        super.onTick();
    }
}

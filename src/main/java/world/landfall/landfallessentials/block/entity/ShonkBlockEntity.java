/*
 * Counts server ticks and, on every twentieth one, asks the block at this entity's position to
 * apply its area effects; subclasses only supply the registered block entity type.
 */
package world.landfall.landfallessentials.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import world.landfall.landfallessentials.block.custom.ShonkBlock;

public abstract class ShonkBlockEntity extends BlockEntity {

    private static final int EFFECT_INTERVAL = 20; // Apply effects every 20 ticks (1 second)
    private int tickCounter = 0;

    public ShonkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public void tick() {
        // With no level yet, or on the client, nothing is counted, so effects run on the server
        // only.
        if (level == null || level.isClientSide) return;

        tickCounter++;
        // The check first passes on call 20 and the counter resets to 0, so it passes again on
        // call 40.
        if (tickCounter >= EFFECT_INTERVAL) {
            tickCounter = 0;
            applyEffects();
        }
    }

    private void applyEffects() {
        if (getBlockState().getBlock() instanceof ShonkBlock shonkBlock) {
            shonkBlock.applyAreaEffects(level, getBlockPos());
        }
    }

    protected void onTick() {}
}

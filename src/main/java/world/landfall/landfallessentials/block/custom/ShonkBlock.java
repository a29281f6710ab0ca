/*
 * Abstract base for area-effect plushie blocks: subclasses supply the codec, the block entity type
 * and the effect for one entity, and this class supplies the range test and the ticker. The ticker
 * runs only on the server and hands each tick to the block entity.
 */
package world.landfall.landfallessentials.block.custom;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import world.landfall.landfallessentials.block.entity.ShonkBlockEntity;

/**
 * A plushie whose block entity applies an effect to living entities within range of it.
 */
public abstract class ShonkBlock extends BaseEntityBlock {
    /**
     * Radius in blocks, measured from the block's centre and fixed for each block instance by the
     * subclass constructor.
     */
    private final double range;

    protected ShonkBlock(BlockBehaviour.Properties properties, double range) {
        super(properties);
        this.range = range;
    }

    @Override
    protected abstract MapCodec<? extends ShonkBlock> codec();

    protected abstract void applyEffectToEntity(LivingEntity entity, Level level, BlockPos shonkPos);

    protected abstract BlockEntityType<? extends ShonkBlockEntity> getBlockEntityType();

    /**
     * Called by the block entity; applies the effect to every living entity within range of the
     * block's centre.
     */
    public void applyAreaEffects(Level level, BlockPos pos) {
        var centre = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        // The box is the block's cube grown by range on each side, so it also holds the corners
        // outside the sphere, and the distance test trims them. With range 5 at (0, 64, 0) the
        // centre is (0.5, 64.5, 0.5). An entity standing at (5.5, 64.5, 0.5) is exactly 5 away and
        // is affected. One at (4.5, 68.5, 4.5) is inside the box but about 6.9 away, so it is
        // skipped.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).inflate(range))) {
            if (entity.position().distanceTo(centre) <= range) {
                applyEffectToEntity(entity, level, pos);
            }
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, and MODEL makes the block draw its
        // baked model.
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for another block entity type, which also keeps
        // the cast in the lambda from failing.
        return level.isClientSide || type != getBlockEntityType() ? null
                : (tickLevel, tickPos, tickState, blockEntity) -> ((ShonkBlockEntity) blockEntity).tick();
    }
}

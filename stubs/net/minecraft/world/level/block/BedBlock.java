// Stand-in for Minecraft's BedBlock: a two-block bed (foot and head along FACING); placing or removing one half does the other.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Keeps the two halves of a bed in step: placing one half sets the other half next to it, and
 * removing one half clears its partner if that partner faces the same way. Unlike Minecraft's
 * BedBlock, this bed has no occupied property and is not an EntityBlock, so it has no bed block
 * entity.
 */
public class BedBlock extends Block {
    public static final DirectionProperty FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);

    public BedBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Where the other half of this half is. */
    private static BlockPos otherHalf(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        return pos.relative(state.getValue(PART) == BedPart.FOOT ? facing : facing.getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        BedPart other = state.getValue(PART) == BedPart.FOOT ? BedPart.HEAD : BedPart.FOOT;
        level.setBlock(otherHalf(pos, state), state.setValue(PART, other), 3);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        BlockPos otherPos = otherHalf(pos, state);
        BlockState other = level.getBlockState(otherPos);
        if (other.is(this) && other.getValue(PART) != state.getValue(PART) && other.getValue(FACING) == state.getValue(FACING)) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}

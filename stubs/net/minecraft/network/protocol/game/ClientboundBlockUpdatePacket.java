// Stand-in for Minecraft's ClientboundBlockUpdatePacket: tells the client the block now at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A record, so it compares equal by value, unlike the game's packet class.
 */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<Object> {
    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) {
        this(pos, level.getBlockState(pos));
    }

    @Override
    public String toString() {
        return "block_update " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + blockState;
    }
}

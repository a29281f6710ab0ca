/*
 * Plays the ambient cave sound at its block on the server after a random wait, then picks a new
 * wait and starts counting again.
 */
package world.landfall.landfallessentials.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import world.landfall.landfallessentials.registry.ModBlockEntities;

public class SpookiestRockBlockEntity extends BlockEntity {

    private int tickCounter = 0;
    private int nextSoundDelay;

    public SpookiestRockBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SPOOKIEST_ROCK_BLOCK_ENTITY.get(), pos, blockState);
        // Math.random() is in [0, 1), so the wait runs from 2400 to 5999 ticks; a draw of 0.5
        // gives 2400 + 1800 = 4200.
        this.nextSoundDelay = 2400 + (int)(Math.random() * 3600); // 2-5 minutes
    }

    public void tick() {
        Level level = getLevel();
        if (level == null || level.isClientSide) return;

        tickCounter++;
        if (tickCounter >= nextSoundDelay) {
            playSpookySound(level);
            tickCounter = 0;
            nextSoundDelay = 2400 + (int)(Math.random() * 3600); // 2-5 minutes
        }
    }

    private void playSpookySound(Level level) {
        BlockPos pos = getBlockPos();
        // A null player sends the sound to every nearby player; it is placed at the block's corner
        // coordinates, not its centre.
        level.playSound(null, pos.getX(), pos.getY(), pos.getZ(),
                SoundEvents.AMBIENT_CAVE.value(), SoundSource.BLOCKS, 1.0f, 1.0f);
    }
}

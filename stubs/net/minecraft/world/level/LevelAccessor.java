// Stand-in for Minecraft's LevelAccessor: the level block events carry.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}

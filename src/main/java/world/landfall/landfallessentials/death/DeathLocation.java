package world.landfall.landfallessentials.death;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a player last died: the dimension and the exact position.
 */
public record DeathLocation(ResourceKey<Level> dimension, double x, double y, double z) {
}

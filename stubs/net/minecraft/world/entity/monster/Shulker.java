// Stand-in for Minecraft's Shulker: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

import java.util.Optional;

/**
 * Only stores the colour; it never peeks, shoots or teleports as the game's shulker does.
 */
public class Shulker extends Mob implements Enemy {
    private Optional<DyeColor> variant = Optional.empty();

    public Shulker(EntityType<? extends Shulker> type, Level level) { super(type, level); }

    public void setVariant(Optional<DyeColor> variant) { this.variant = variant; }
}

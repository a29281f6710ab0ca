// Stand-in for Minecraft's ArmorStand: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    /** A marker stand has no hitbox: it cannot be hit and blocks no clicks. */
    public void setMarker(boolean marker) { this.marker = marker; }

    @Override
    public void kill() { remove(RemovalReason.KILLED); }
}

// Stand-in for Minecraft's Mob: a living entity that can have its AI switched off.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
}

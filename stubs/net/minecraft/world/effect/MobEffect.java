// Stand-in for Minecraft's MobEffect: a named effect; the few with an instant or per-tick result apply it here.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final String id;
    private final boolean instant;

    public MobEffect(String id, boolean instant) { this.id = id; this.instant = instant; }

    public String getId() { return id; }
    public boolean isInstantenous() { return instant; }

    /** Effect on the entity at the given amplifier (instant effects once, regeneration every 50 >> amplifier ticks). */
    public void applyEffectTick(LivingEntity entity, int amplifier) {
        if (this == MobEffects.HEAL) entity.heal(4 << amplifier);
        else if (this == MobEffects.REGENERATION) entity.heal(1.0F);
    }

    public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
        if (this == MobEffects.REGENERATION) {
            int interval = 50 >> amplifier;
            return interval <= 0 || remaining % interval == 0;
        }
        return false;
    }

    @Override public String toString() { return id; }
}

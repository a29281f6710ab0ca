// Stand-in for Minecraft's DamageSources: the sources this mod and the host console make.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import java.util.Set;

public class DamageSources {
    public static final DamageSources INSTANCE = new DamageSources();

    private static final DamageType GENERIC = new DamageType("generic", Set.of());
    private static final DamageType GENERIC_KILL = new DamageType("genericKill", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final DamageType OUT_OF_WORLD = new DamageType("outOfWorld", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY));
    private static final DamageType PLAYER = new DamageType("player", Set.<TagKey<DamageType>>of());
    private static final DamageType THROWN = new DamageType("thrown", Set.<TagKey<DamageType>>of());
    private static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource genericKill() { return new DamageSource(GENERIC_KILL); }
    public DamageSource fellOutOfWorld() { return new DamageSource(OUT_OF_WORLD); }
    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER, player); }
    /**
     * Owner ignored here; Minecraft keeps it as the causing entity.
     */
    public DamageSource thrown(Entity projectile, Entity owner) { return new DamageSource(THROWN, projectile); }
    /**
     * Cause ignored, type always explosion; Minecraft keeps the cause and may pick player
     * explosion.
     */
    public DamageSource explosion(Entity source, Entity cause) { return new DamageSource(EXPLOSION, source); }
}

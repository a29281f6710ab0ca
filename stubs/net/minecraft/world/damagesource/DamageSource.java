// Stand-in for Minecraft's DamageSource: only the members this mod and the host call.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * Keeps only the direct entity; Minecraft's source also keeps the causing entity.
 */
public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;

    public DamageSource(DamageType type, Entity directEntity) {
        this.type = type;
        this.directEntity = directEntity;
    }

    public DamageSource(DamageType type) { this(type, null); }

    public boolean is(TagKey<DamageType> tag) { return type.tags().contains(tag); }
    public String getMsgId() { return type.msgId(); }
    public Entity getDirectEntity() { return directEntity; }

    @Override public String toString() { return "DamageSource(" + type.msgId() + ")"; }
}

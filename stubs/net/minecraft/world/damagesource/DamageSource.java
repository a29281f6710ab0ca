// Stand-in for Minecraft's DamageSource: only the members this mod and the host call.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type) { this(type, null, null); }

    public boolean is(TagKey<DamageType> tag) { return type.tags().contains(tag); }
    public String getMsgId() { return type.msgId(); }
    public DamageType type() { return type; }
    public Entity getDirectEntity() { return directEntity; }
    public Entity getEntity() { return causingEntity; }

    @Override public String toString() { return "DamageSource(" + type.msgId() + ")"; }
}

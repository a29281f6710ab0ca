// Stand-in for Minecraft's DamageType: a message id and the damage-type tags it carries.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;

import java.util.Set;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {}

// Stand-in for Minecraft's MobCategory: only the members this mod and the host use.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, MISC }

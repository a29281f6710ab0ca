// Stand-in for Minecraft's EquipmentSlot: only the members this mod and the host use.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    public int getIndex() { return ordinal() - FEET.ordinal(); }
}

// Stand-in for Minecraft's RenderShape: how a block is drawn (nothing is drawn on the host).
package net.minecraft.world.level.block;

public enum RenderShape {
    MODEL
}

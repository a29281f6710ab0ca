// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members this mod calls (none beyond passing it on).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}

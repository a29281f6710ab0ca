// Stand-in for Minecraft's OverlayTexture: only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** The packed overlay coordinates meaning "no hurt flash, no white flash". */
    public static final int NO_OVERLAY = 10 << 16;
}

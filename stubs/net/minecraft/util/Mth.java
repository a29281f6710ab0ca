// Stand-in for Minecraft's Mth (math helpers): only the members this mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float sin(float f) { return (float) Math.sin(f); }
}

// Stand-in for Minecraft's RenderType: only the members this mod calls. A render type is its name (and texture).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType translucent() {
        return new RenderType("translucent");
    }

    public static RenderType glint() {
        return new RenderType("glint");
    }

    public static RenderType debugQuads() {
        return new RenderType("debug_quads");
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout[" + texture + "]");
    }

    /**
     * Equal by name, since each call makes a new object; Minecraft's types also carry render
     * state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && other.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

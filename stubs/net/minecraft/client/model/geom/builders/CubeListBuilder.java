// Stand-in for Minecraft's CubeListBuilder: only the members this mod calls (texture offsets do not matter here).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    private final List<float[]> boxes = new ArrayList<>();

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        boxes.add(new float[] {x, y, z, x + width, y + height, z + depth});
        return this;
    }

    List<float[]> boxes() {
        return List.copyOf(boxes);
    }
}

// Stand-in for Minecraft's VertexConsumer: only the members this mod calls. Vertices are recorded, not drawn.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** A vertex at (x, y, z) in the given pose's space. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setColor(int argb);
}

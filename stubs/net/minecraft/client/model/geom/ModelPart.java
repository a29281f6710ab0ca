// Stand-in for Minecraft's ModelPart: only the members this mod calls. Rendering records each box's faces as vertices.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

public final class ModelPart {
    /** Corner indices (bit 0 = max x, bit 1 = max y, bit 2 = max z) of the six faces. */
    private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

    /** Boxes in pixels: min x, y, z, max x, y, z. */
    private final List<float[]> boxes;
    private final Map<String, ModelPart> children;
    public float x, y, z, xRot, yRot, zRot;

    public ModelPart(List<float[]> boxes, Map<String, ModelPart> children) {
        this.boxes = boxes;
        this.children = children;
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, 0xFFFFFFFF);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        poseStack.pushPose();
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (zRot != 0) poseStack.mulPose(Axis.ZP.rotation(zRot));
        if (yRot != 0) poseStack.mulPose(Axis.YP.rotation(yRot));
        if (xRot != 0) poseStack.mulPose(Axis.XP.rotation(xRot));
        PoseStack.Pose pose = poseStack.last();
        for (float[] b : boxes) {
            for (int[] face : FACES) {
                for (int corner : face) {
                    buffer.addVertex(pose, b[(corner & 1) * 3] / 16f, b[1 + (corner >> 1 & 1) * 3] / 16f, b[2 + (corner >> 2 & 1) * 3] / 16f)
                            .setColor(color);
                }
            }
        }
        children.values().forEach(child -> child.render(poseStack, buffer, packedLight, packedOverlay, color));
        poseStack.popPose();
    }
}

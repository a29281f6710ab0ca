/*
 * Emits quads into the debug-quads buffer. drawThickWireBox turns each of a box's twelve edges
 * into a thin square bar, and drawBar writes each bar as six quads of four vertices. Every vertex
 * is transformed by the pose on top of the stack at call time and painted one flat colour.
 */
package world.landfall.landfallessentials.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;

/**
 * Draws box outlines whose twelve edges are thin bars of the given thickness.
 */
public class RegionRenderHelper {

    public static void drawThickWireBox(PoseStack poseStack, MultiBufferSource buffer, AABB box,
                                        float thickness, float r, float g, float b, float a) {
        VertexConsumer consumer = buffer.getBuffer(RenderType.debugQuads());
        PoseStack.Pose pose = poseStack.last();
        // Each bar reaches h past its edge on every side and at both ends, so neighbouring bars
        // overlap at the corners and the outline closes. For a box from 0 to 10 with thickness
        // 0.1, h is 0.05. The bottom front x-edge then spans x from -0.05 to 10.05, and y and z
        // from -0.05 to 0.05.
        double h = thickness / 2.0;
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        // Four edges along each axis, one through each pair of bounds of the other two axes.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                drawBar(consumer, pose, box.minX - h, ys[i] - h, zs[j] - h, box.maxX + h, ys[i] + h, zs[j] + h, r, g, b, a);
                drawBar(consumer, pose, xs[i] - h, box.minY - h, zs[j] - h, xs[i] + h, box.maxY + h, zs[j] + h, r, g, b, a);
                drawBar(consumer, pose, xs[i] - h, ys[j] - h, box.minZ - h, xs[i] + h, ys[j] + h, box.maxZ + h, r, g, b, a);
            }
        }
    }

    /**
     * The six faces of one bar.
     */
    private static void drawBar(VertexConsumer c, PoseStack.Pose pose, double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ, float r, float g, float b, float a) {
        float x0 = (float) minX, y0 = (float) minY, z0 = (float) minZ;
        float x1 = (float) maxX, y1 = (float) maxY, z1 = (float) maxZ;
        float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}
        };
        for (float[] f : faces) {
            // Each face holds its four corners as twelve floats, read three at a time. That gives
            // 24 vertices per bar and 288 per box.
            for (int v = 0; v < 12; v += 3) {
                c.addVertex(pose, f[v], f[v + 1], f[v + 2]).setColor(r, g, b, a);
            }
        }
    }
}

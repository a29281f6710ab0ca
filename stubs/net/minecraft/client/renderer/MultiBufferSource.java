// Stand-in for Minecraft's MultiBufferSource: only the members this mod calls. Vertices are recorded, not drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Records vertices per render type until endBatch, which adds their counts to drawnVertices. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, List<float[]>> pending = new LinkedHashMap<>();
        public final Map<RenderType, Integer> drawnVertices = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Vertices wait for endBatch; Minecraft flushes a non-fixed type's batch early when
            // another type is requested.
            List<float[]> vertices = pending.computeIfAbsent(renderType, type -> new ArrayList<>());
            return new VertexConsumer() {
                private float[] last() {
                    return vertices.get(vertices.size() - 1);
                }

                @Override
                public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    float[] p = pose.transform(x, y, z);
                    vertices.add(new float[] {p[0], p[1], p[2], 1, 1, 1, 1});
                    return this;
                }

                @Override
                public VertexConsumer setColor(float red, float green, float blue, float alpha) {
                    float[] v = last();
                    v[3] = red;
                    v[4] = green;
                    v[5] = blue;
                    v[6] = alpha;
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    return setColor((argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f);
                }
            };
        }

        public void endBatch() {
            pending.forEach((type, vertices) -> drawnVertices.merge(type, vertices.size(), Integer::sum));
            pending.clear();
        }
    }
}

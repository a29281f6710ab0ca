// Stand-in for Minecraft's PoseStack: only the members this mod calls. Keeps a real 4x4 transform per pushed pose.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Axis;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}));
    }

    public void pushPose() {
        poses.push(new Pose(poses.peek().m.clone()));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("PoseStack popped more often than pushed");
        }
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        last().multiply(new float[] {1, 0, 0, (float) x, 0, 1, 0, (float) y, 0, 0, 1, (float) z, 0, 0, 0, 1});
    }

    public void scale(float x, float y, float z) {
        last().multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    public void mulPose(Axis.Rotation r) {
        float c = (float) Math.cos(r.angle()), s = (float) Math.sin(r.angle()), t = 1 - c;
        float x = r.x(), y = r.y(), z = r.z();
        last().multiply(new float[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1});
    }

    /** A transform, row-major. */
    public static final class Pose {
        /**
         * Minecraft's Pose holds both a pose matrix and a normal matrix that rotations and scales
         * also update; this stub keeps only this single 4x4 transform.
         */
        private final float[] m;

        Pose(float[] m) {
            this.m = m;
        }

        void multiply(float[] o) {
            float[] r = new float[16];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        r[i * 4 + j] += m[i * 4 + k] * o[k * 4 + j];
                    }
                }
            }
            System.arraycopy(r, 0, m, 0, 16);
        }

        /** The point (x, y, z) moved by this transform. */
        public float[] transform(float x, float y, float z) {
            return new float[] {
                    m[0] * x + m[1] * y + m[2] * z + m[3],
                    m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11]};
        }
    }
}

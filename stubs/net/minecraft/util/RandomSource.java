// Stand-in for Minecraft's RandomSource: only the members this mod and the host call.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        Random r = new Random();
        return new RandomSource() {
            public int nextInt(int bound) { return r.nextInt(bound); }
            public double nextDouble() { return r.nextDouble(); }
            public float nextFloat() { return r.nextFloat(); }
            public boolean nextBoolean() { return r.nextBoolean(); }
        };
    }

    int nextInt(int bound);
    double nextDouble();
    float nextFloat();
    boolean nextBoolean();
}

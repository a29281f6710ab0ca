// Stand-in for Minecraft's DeltaTracker: only the members this mod calls. The host draws whole ticks, so no fraction.
package net.minecraft.client;

public class DeltaTracker {
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0f;
    }
}

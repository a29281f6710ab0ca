// Stand-in for Minecraft's Axis: only the members this mod calls. Rotations are plain axis-angle values for PoseStack.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Rotation(1, 0, 0, radians);
    Axis YP = radians -> new Rotation(0, 1, 0, radians);
    Axis ZP = radians -> new Rotation(0, 0, 1, radians);

    Rotation rotation(float radians);

    default Rotation rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }

    /** A rotation by an angle about a unit axis. */
    record Rotation(float x, float y, float z, float angle) {
    }
}

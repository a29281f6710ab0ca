/*
 * Represents an inclusive block box by per-axis bounds, built either from two corners in any order
 * or from bounds given as they are. It answers whether a position or a player's block lies inside,
 * whether it nests in another box, how many blocks it holds and how it prints. The six bounds are
 * the only state, and equals and hashCode both use exactly these six, so equal boxes hash alike.
 */
package world.landfall.landfallessentials.regions;

import com.google.gson.annotations.Expose;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * An axis-aligned box of blocks, stored as per-axis minimum and maximum. Both ends are inclusive.
 */
public class Cuboid {
    @Expose private int minX;
    @Expose private int minY;
    @Expose private int minZ;
    @Expose private int maxX;
    @Expose private int maxY;
    @Expose private int maxZ;

    /**
     * The corners may be given in any order.
     */
    public Cuboid(BlockPos corner1, BlockPos corner2) {
        // Sorts each axis on its own, so corners (5, 70, -3) and (2, 64, 4) give minimum (2, 64,
        // -3) and maximum (5, 70, 4).
        this(Math.min(corner1.getX(), corner2.getX()), Math.min(corner1.getY(), corner2.getY()),
             Math.min(corner1.getZ(), corner2.getZ()), Math.max(corner1.getX(), corner2.getX()),
             Math.max(corner1.getY(), corner2.getY()), Math.max(corner1.getZ(), corner2.getZ()));
    }

    /**
     * Stores the values without reordering: if a minimum exceeds its maximum, contains matches no
     * position and getVolume no longer counts blocks.
     */
    public Cuboid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }

    public BlockPos getMinCorner() { return new BlockPos(minX, minY, minZ); }
    public BlockPos getMaxCorner() { return new BlockPos(maxX, maxY, maxZ); }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX
            && pos.getY() >= minY && pos.getY() <= maxY
            && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /**
     * Tests the block the player stands in.
     */
    public boolean contains(Player player) {
        // The player's block position is the block their feet are in, so a player standing on the
        // box's top layer of blocks is outside it.
        return contains(player.blockPosition());
    }

    /**
     * Number of blocks inside, counting both ends.
     */
    public long getVolume() {
        // Casting the first factor makes the products long, so a 3000 by 384 by 3000 box gives
        // 3,456,000,000 instead of wrapping past the int limit; the per-axis differences are still
        // int.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /**
     * A null box contains nothing; an equal box counts as containing this one, since the bounds
     * are compared with >= and <=.
     */
    public boolean isFullyContainedWithin(Cuboid other) {
        return other != null
            && minX >= other.minX && maxX <= other.maxX
            && minY >= other.minY && maxY <= other.maxY
            && minZ >= other.minZ && maxZ <= other.maxZ;
    }

    public String toDisplayString() {
        return String.format("(%d, %d, %d) to (%d, %d, %d)", minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Cuboid c)) return false;
        return minX == c.minX && minY == c.minY && minZ == c.minZ
            && maxX == c.maxX && maxY == c.maxY && maxZ == c.maxZ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

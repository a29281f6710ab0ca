/*
 * Holds one saved home: position, facing, dimension, creation time, an optional bed block and a
 * disabled flag. Instances are built directly or rebuilt from a CompoundTag by fromNBT, and toNBT
 * writes the same keys back, so the two must stay in step. fromNBT returns null rather than
 * throwing when the data cannot be read. Equality compares name, coordinates, rotation and
 * dimension, while hashing uses only the name.
 */
package world.landfall.landfallessentials.home;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a player's saved home location
 */
public class Home {
    private static final Logger LOGGER = LoggerFactory.getLogger(Home.class);

    private final String name;
    private final double x, y, z;
    private final float yaw, pitch;
    private final ResourceKey<Level> dimension;
    private final long createdTime;
    /**
     * isBedBased is derived purely from whether this is null, so there is no separate flag to keep
     * in sync.
     */
    private final BlockPos bedPosition; // null for manual homes, set for bed-based homes
    /**
     * The only mutable field; it is saved and loaded but is deliberately outside equals, so
     * toggling it never changes a home's identity.
     */
    private boolean disabled;

    /**
     * Manual home constructor
     */
    public Home(String name, double x, double y, double z, float yaw, float pitch, ResourceKey<Level> dimension) {
        // The two short constructors stamp the current wall-clock milliseconds as creation time
        // and always start enabled.
        this(name, x, y, z, yaw, pitch, dimension, System.currentTimeMillis(), null, false);
    }

    /**
     * Bed-based home constructor
     */
    public Home(String name, double x, double y, double z, float yaw, float pitch, ResourceKey<Level> dimension, BlockPos bedPosition) {
        this(name, x, y, z, yaw, pitch, dimension, System.currentTimeMillis(), bedPosition, false);
    }

    /**
     * Full constructor with all fields
     */
    public Home(String name, double x, double y, double z, float yaw, float pitch, ResourceKey<Level> dimension,
                long createdTime, BlockPos bedPosition, boolean disabled) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
        this.createdTime = createdTime;
        this.bedPosition = bedPosition;
        this.disabled = disabled;
    }

    /**
     * Load home from NBT data
     */
    public static Home fromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        try {
            // Missing numeric keys read back as zero instead of failing, so a partial tag still
            // loads with default coordinates.
            String name = tag.getString("Name");
            double x = tag.getDouble("X");
            double y = tag.getDouble("Y");
            double z = tag.getDouble("Z");
            float yaw = tag.getFloat("Yaw");
            float pitch = tag.getFloat("Pitch");
            long createdTime = tag.getLong("CreatedTime");
            boolean disabled = tag.getBoolean("Disabled");

            // Parse dimension
            String dimensionString = tag.getString("Dimension");
            // tryParse yields null on a malformed id instead of throwing, and that null drops the
            // whole home rather than guessing a dimension.
            ResourceLocation dimensionLocation = ResourceLocation.tryParse(dimensionString);
            if (dimensionLocation == null) {
                LOGGER.warn("Invalid dimension in home data: {}", dimensionString);
                return null;
            }

            ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION,
                dimensionLocation
            );

            // Parse bed position (optional)
            BlockPos bedPosition = null;
            // All three keys must be present; if any is missing the home loads as a manual home
            // with a null bed position.
            if (tag.contains("BedX") && tag.contains("BedY") && tag.contains("BedZ")) {
                bedPosition = new BlockPos(
                    tag.getInt("BedX"),
                    tag.getInt("BedY"),
                    tag.getInt("BedZ")
                );
            }

            return new Home(name, x, y, z, yaw, pitch, dimension, createdTime, bedPosition, disabled);

        } catch (Exception e) {
            // Any other failure is logged and turned into null, so every caller must handle a null
            // result.
            LOGGER.warn("Failed to load home from NBT", e);
            return null;
        }
    }

    /**
     * Save home to NBT data
     */
    public CompoundTag toNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();

        tag.putString("Name", name);
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        // Stored as the full namespaced id, for example "minecraft:the_nether", which is exactly
        // what fromNBT parses back.
        tag.putString("Dimension", dimension.location().toString());
        tag.putLong("CreatedTime", createdTime);
        tag.putBoolean("Disabled", disabled);

        // Save bed position (if exists)
        if (bedPosition != null) {
            // The bed keys are written only for bed homes, matching the all-three-keys check in
            // fromNBT.
            tag.putInt("BedX", bedPosition.getX());
            tag.putInt("BedY", bedPosition.getY());
            tag.putInt("BedZ", bedPosition.getZ());
        }

        return tag;
    }

    // Getters
    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public BlockPos getBedPosition() {
        return bedPosition;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isBedBased() {
        return bedPosition != null;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Get location string for display purposes
     */
    public String getLocationString() {
        // Rounds to one decimal, e.g. x=10.26, y=64, z=-3.06 in the overworld gives "10.3, 64.0,
        // -3.1 in minecraft:overworld".
        return String.format("%.1f, %.1f, %.1f in %s", x, y, z, dimension.location().toString());
    }

    /**
     * Get dimension display name
     */
    public String getDimensionDisplayName() {
        String dimensionPath = dimension.location().getPath();
        // Matches on the path alone, ignoring the namespace, so any dimension whose path is
        // "the_end" shows as "End"; unknown paths are returned unchanged.
        return switch (dimensionPath) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            default -> dimensionPath;
        };
    }

    @Override
    public String toString() {
        return String.format("Home{name='%s', location=%s, disabled=%s}", name, getLocationString(), disabled);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Home home = (Home) obj;
        // Creation time, bed position and the disabled flag are ignored, so two homes at the same
        // spot with the same name compare equal.
        return Double.compare(home.x, x) == 0 &&
               Double.compare(home.y, y) == 0 &&
               Double.compare(home.z, z) == 0 &&
               Float.compare(home.yaw, yaw) == 0 &&
               Float.compare(home.pitch, pitch) == 0 &&
               name.equals(home.name) &&
               dimension.equals(home.dimension);
    }

    @Override
    public int hashCode() {
        // Consistent with equals because equal homes always share a name; different homes with the
        // same name simply share a bucket.
        return name.hashCode();
    }
}

/*
 * Holds one last-death position per player UUID and persists it through Minecraft's SavedData. get
 * fetches or creates the instance, and the tag constructor reads it back from NBT. save writes it
 * out, and every change marks it dirty so the game writes it on its next save. A new death for the
 * same player replaces the old entry.
 */
package world.landfall.landfallessentials.death;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Persistent data storage for each player's last death location.
 * Kept once for the whole server in the overworld's data storage, whichever level is passed in.
 */
public class DeathData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "landfallessentials_deaths";

    // Map: Player UUID -> last death location
    private final Map<UUID, DeathLocation> deathLocations = new HashMap<>();

    /**
     * Used by the factory when no saved data exists yet.
     */
    public DeathData() {
        super();
    }

    /**
     * Used by the factory when reading saved data. The registries are not needed for this data.
     */
    public DeathData(CompoundTag tag, HolderLookup.Provider registries) {
        this();
        load(tag);
    }

    /**
     * Get or create the server's DeathData (stored in the overworld)
     */
    public static DeathData get(ServerLevel level) {
        // Always the overworld's storage, so deaths in every dimension land in the same map under
        // one name.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(DeathData::new, DeathData::new),
            DATA_NAME
        );
    }

    private void load(CompoundTag tag) {
        CompoundTag deathsTag = tag.getCompound("Deaths");
        for (String uuidString : deathsTag.getAllKeys()) {
            try {
                CompoundTag deathTag = deathsTag.getCompound(uuidString);
                // A dimension that cannot be parsed skips only that player's entry, and the rest
                // still load.
                ResourceLocation dimension = ResourceLocation.tryParse(deathTag.getString("Dimension"));
                if (dimension == null) {
                    LOGGER.warn("Invalid dimension in death data for {}", uuidString);
                    continue;
                }
                deathLocations.put(UUID.fromString(uuidString), new DeathLocation(
                    ResourceKey.create(Registries.DIMENSION, dimension),
                    deathTag.getDouble("X"), deathTag.getDouble("Y"), deathTag.getDouble("Z")));
            } catch (IllegalArgumentException e) {
                // UUID.fromString throws IllegalArgumentException on a malformed key, so that
                // entry is dropped with a warning.
                LOGGER.warn("Invalid UUID in death data: {}", uuidString);
            }
        }
    }

    /**
     * Save data to NBT
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag deathsTag = new CompoundTag();
        for (Map.Entry<UUID, DeathLocation> entry : deathLocations.entrySet()) {
            DeathLocation location = entry.getValue();
            CompoundTag deathTag = new CompoundTag();
            // Stored as the dimension's namespaced ID string, such as minecraft:the_nether, which
            // load turns back into a ResourceKey.
            deathTag.putString("Dimension", location.dimension().location().toString());
            deathTag.putDouble("X", location.x());
            deathTag.putDouble("Y", location.y());
            deathTag.putDouble("Z", location.z());
            deathsTag.put(entry.getKey().toString(), deathTag);
        }
        tag.put("Deaths", deathsTag);
        return tag;
    }

    /**
     * Get a player's last death location, or null when none is recorded
     */
    public DeathLocation getDeathLocation(UUID playerUUID) {
        return deathLocations.get(playerUUID);
    }

    public void setDeathLocation(UUID playerUUID, DeathLocation location) {
        deathLocations.put(playerUUID, location);
        setDirty();
    }

    public void clearDeathLocation(UUID playerUUID) {
        // Marks the data dirty only when an entry was actually removed, so clearing an unknown
        // player triggers no write.
        if (deathLocations.remove(playerUUID) != null) {
            setDirty();
        }
    }
}

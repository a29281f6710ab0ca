/*
 * Keeps one player snapshot per UUID in a level's saved-data storage so it can be written to disk
 * and read back after a restart. get looks up or creates the instance by name in a level's
 * DimensionDataStorage, using the two-argument constructor when stored data exists and the
 * no-argument one otherwise. Snapshots live in an in-memory map that setSnapshot and
 * removeSnapshot change and then mark dirty. save writes the map as a "Snapshots" compound keyed
 * by UUID string, and load reads that same layout back.
 */
package world.landfall.landfallessentials.karma;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent storage for player snapshots using NeoForge's SavedData system.
 * Snapshots are stored per level and survive server restarts.
 */
public class PlayerSnapshotData extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerSnapshotData.class);
    private static final String DATA_NAME = "landfallessentials_player_snapshots";

    /**
     * In-memory source of truth with at most one entry per player, so a second setSnapshot for the
     * same UUID replaces the first.
     */
    private final Map<UUID, SnapshotEntry> snapshots = new HashMap<>();

    /**
     * Represents a saved player snapshot.
     */
    public static class SnapshotEntry {
        /**
         * The inventory is a list of compound tags and the Curios slots are one compound; both
         * stay as raw NBT and toNBT writes them back as they are.
         */
        public final ListTag inventoryItems;
        public final CompoundTag curiosItems;
        public final int experienceLevel;
        public final float experienceProgress;
        public final int totalExperience;
        public final int foodLevel;
        public final float saturationLevel;

        public SnapshotEntry(ListTag inventoryItems, CompoundTag curiosItems, int experienceLevel, 
                           float experienceProgress, int totalExperience, int foodLevel, float saturationLevel) {
            this.inventoryItems = inventoryItems;
            this.curiosItems = curiosItems;
            this.experienceLevel = experienceLevel;
            this.experienceProgress = experienceProgress;
            this.totalExperience = totalExperience;
            this.foodLevel = foodLevel;
            this.saturationLevel = saturationLevel;
        }

        /**
         * Missing keys read back as zero or empty values, so an entry stored without FoodLevel
         * loads with foodLevel 0 rather than failing.
         */
        public static SnapshotEntry fromNBT(CompoundTag tag) {
            ListTag inventoryItems = tag.getList("InventoryItems", Tag.TAG_COMPOUND);
            CompoundTag curiosItems = tag.getCompound("CuriosItems");
            int experienceLevel = tag.getInt("ExperienceLevel");
            float experienceProgress = tag.getFloat("ExperienceProgress");
            int totalExperience = tag.getInt("TotalExperience");
            int foodLevel = tag.getInt("FoodLevel");
            float saturationLevel = tag.getFloat("SaturationLevel");

            return new SnapshotEntry(inventoryItems, curiosItems, experienceLevel, experienceProgress,
                                   totalExperience, foodLevel, saturationLevel);
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.put("InventoryItems", inventoryItems);
            tag.put("CuriosItems", curiosItems);
            tag.putInt("ExperienceLevel", experienceLevel);
            tag.putFloat("ExperienceProgress", experienceProgress);
            tag.putInt("TotalExperience", totalExperience);
            tag.putInt("FoodLevel", foodLevel);
            tag.putFloat("SaturationLevel", saturationLevel);
            return tag;
        }
    }

    public PlayerSnapshotData() {
        super();
    }

    /**
     * Loading constructor handed to the SavedData factory; the registries argument is not passed
     * on to load.
     */
    public PlayerSnapshotData(CompoundTag tag, HolderLookup.Provider registries) {
        this();
        load(tag);
    }

    /**
     * Loads snapshot data from NBT.
     */
    private void load(CompoundTag tag) {
        // Cleared first so the map holds exactly what the tag holds.
        snapshots.clear();
        CompoundTag snapshotsTag = tag.getCompound("Snapshots");

        // Each key is a UUID string written by save; a key that UUID.fromString rejects is logged
        // and skipped, so one bad key does not stop the rest from loading.
        for (String uuidString : snapshotsTag.getAllKeys()) {
            try {
                UUID playerUUID = UUID.fromString(uuidString);
                CompoundTag snapshotTag = snapshotsTag.getCompound(uuidString);
                SnapshotEntry entry = SnapshotEntry.fromNBT(snapshotTag);
                snapshots.put(playerUUID, entry);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid UUID in player snapshot data: {}", uuidString);
            }
        }

        LOGGER.info("Loaded {} player snapshots from disk", snapshots.size());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag snapshotsTag = new CompoundTag();

        for (Map.Entry<UUID, SnapshotEntry> entry : snapshots.entrySet()) {
            snapshotsTag.put(entry.getKey().toString(), entry.getValue().toNBT());
        }

        tag.put("Snapshots", snapshotsTag);
        return tag;
    }

    /**
     * Gets the snapshot data for a specific level.
     */
    public static PlayerSnapshotData get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // The factory's first reference builds an empty instance when nothing is stored under
        // DATA_NAME, and the second decodes the stored tag. Storage belongs to the given level, so
        // snapshots set through one level are not seen through another.
        return storage.computeIfAbsent(new SavedData.Factory<>(
            PlayerSnapshotData::new,
            PlayerSnapshotData::new,
            null // DataFixTypes - using null for simple custom data
        ), DATA_NAME);
    }

    /**
     * Saves a player snapshot.
     */
    public void setSnapshot(UUID playerUUID, SnapshotEntry snapshot) {
        snapshots.put(playerUUID, snapshot);
        // Without setDirty the change stays in memory and is not written at the next save.
        setDirty();
        LOGGER.info("Saved snapshot for player {} to disk", playerUUID);
    }

    /**
     * Gets a player snapshot.
     */
    public SnapshotEntry getSnapshot(UUID playerUUID) {
        // Returns null when the player has no snapshot; hasSnapshot answers the same question
        // without fetching the entry.
        return snapshots.get(playerUUID);
    }

    /**
     * Removes a player snapshot.
     */
    public void removeSnapshot(UUID playerUUID) {
        SnapshotEntry removed = snapshots.remove(playerUUID);
        // The data is marked dirty only when an entry existed, so removing an absent UUID triggers
        // no write.
        if (removed != null) {
            setDirty();
            LOGGER.info("Removed snapshot for player {} from disk", playerUUID);
        }
    }

    /**
     * Checks if a player has a snapshot.
     */
    public boolean hasSnapshot(UUID playerUUID) {
        return snapshots.containsKey(playerUUID);
    }

    /**
     * Gets the number of stored snapshots.
     */
    public int getSnapshotCount() {
        return snapshots.size();
    }
}

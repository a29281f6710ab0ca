package world.landfall.landfallessentials.karma;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Handles persistent storage of player karma data.
 */
public class KarmaData extends SavedData {
    /**
     * The key under which this data is stored in the level's data storage. Renaming it makes
     * existing saves load as empty.
     */
    private static final String DATA_NAME = "landfallessentials_karma";
    /**
     * Whole karma per player. Fractional progress is kept apart in fractionalKarmaMap and moves in
     * here in whole units.
     */
    private final Map<UUID, Integer> karmaMap = new ConcurrentHashMap<>();
    private final Map<UUID, String> donorMap = new ConcurrentHashMap<>();
    private final Map<UUID, Double> fractionalKarmaMap = new ConcurrentHashMap<>();
    
    // Thread safety
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Creates a new KarmaData instance.
     */
    public KarmaData() {
        // New empty karma data
    }

    /**
     * Loads KarmaData from NBT.
     * 
     * @param tag The compound tag containing saved karma data.
     * @param provider The holder lookup provider for registries.
     */
    public KarmaData(CompoundTag tag, HolderLookup.Provider provider) {
        this();
        
        // Load karma data
        CompoundTag karmaTag = tag.getCompound("karma");
        for (String key : karmaTag.getAllKeys()) {
            try {
                // Keys that are not valid UUIDs are dropped. Since save writes only map entries,
                // they disappear from the file on the next save.
                UUID uuid = UUID.fromString(key);
                // Values are taken as stored. The zero floor applied by setKarma and removeKarma
                // is not applied on load.
                int karma = karmaTag.getInt(key);
                karmaMap.put(uuid, karma);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip this entry
            }
        }
        
        // Load donor data
        CompoundTag donorTag = tag.getCompound("donors");
        for (String key : donorTag.getAllKeys()) {
            try {
                UUID uuid = UUID.fromString(key);
                String donorLevel = donorTag.getString(key);
                donorMap.put(uuid, donorLevel);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip this entry
            }
        }
        
        // Load fractional karma data
        CompoundTag fractionalTag = tag.getCompound("fractional_karma");
        for (String key : fractionalTag.getAllKeys()) {
            try {
                UUID uuid = UUID.fromString(key);
                // A remainder loaded here is not checked to be below 1.0; only addFractionalKarma
                // normalises it.
                double fractionalKarma = fractionalTag.getDouble(key);
                fractionalKarmaMap.put(uuid, fractionalKarma);
            } catch (IllegalArgumentException e) {
                // Invalid UUID, skip this entry
            }
        }
    }

    /**
     * Writes all three maps in full each time, using the same UUID-string keys and tag names that
     * the loading constructor reads.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Save karma data
        CompoundTag karmaTag = new CompoundTag();
        for (Map.Entry<UUID, Integer> entry : karmaMap.entrySet()) {
            karmaTag.putInt(entry.getKey().toString(), entry.getValue());
        }
        tag.put("karma", karmaTag);
        
        // Save donor data
        CompoundTag donorTag = new CompoundTag();
        for (Map.Entry<UUID, String> entry : donorMap.entrySet()) {
            donorTag.putString(entry.getKey().toString(), entry.getValue());
        }
        tag.put("donors", donorTag);
        
        // Save fractional karma data
        CompoundTag fractionalTag = new CompoundTag();
        for (Map.Entry<UUID, Double> entry : fractionalKarmaMap.entrySet()) {
            fractionalTag.putDouble(entry.getKey().toString(), entry.getValue());
        }
        tag.put("fractional_karma", fractionalTag);
        
        return tag;
    }

    /**
     * Gets or creates the karma data for the server.
     * 
     * @param level The server level.
     * @return The level's karma data.
     */
    public static KarmaData get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // The first call loads from disk via the (tag, provider) constructor or creates an empty
        // instance. Data is per level, so callers must always pass the same level to see one
        // store.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                KarmaData::new, 
                KarmaData::new,
                null
            ),
            DATA_NAME
        );
    }

    /**
     * Gets a player's karma.
     * 
     * @param playerUUID The player's UUID.
     * @return The player's karma, or 0 if not found.
     */
    public int getKarma(UUID playerUUID) {
        lock.readLock().lock();
        try {
            return karmaMap.getOrDefault(playerUUID, 0);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sets a player's karma.
     * 
     * @param playerUUID The player's UUID.
     * @param karma The new karma value.
     */
    public void setKarma(UUID playerUUID, int karma) {
        lock.writeLock().lock();
        try {
            // Negative input is stored as 0, so -5 becomes 0.
            karmaMap.put(playerUUID, Math.max(0, karma));
            setDirty();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Adds karma to a player.
     * 
     * @param playerUUID The player's UUID.
     * @param amount The amount of karma to add.
     */
    public void addKarma(UUID playerUUID, int amount) {
        // Zero or negative amounts change nothing and do not mark the data dirty.
        if (amount <= 0) {
            return;
        }
        
        lock.writeLock().lock();
        try {
            int currentKarma = karmaMap.getOrDefault(playerUUID, 0);
            karmaMap.put(playerUUID, currentKarma + amount);
            setDirty();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Removes karma from a player.
     * 
     * @param playerUUID The player's UUID.
     * @param amount The amount of karma to remove.
     */
    public void removeKarma(UUID playerUUID, int amount) {
        if (amount <= 0) {
            return;
        }
        
        lock.writeLock().lock();
        try {
            int currentKarma = karmaMap.getOrDefault(playerUUID, 0);
            // Floors at zero, so 3 minus 5 leaves 0, not -2.
            karmaMap.put(playerUUID, Math.max(0, currentKarma - amount));
            setDirty();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Gets a player's fractional karma.
     * 
     * @param playerUUID The player's UUID.
     * @return The player's fractional karma, or 0.0 if not found.
     */
    public double getFractionalKarma(UUID playerUUID) {
        lock.readLock().lock();
        try {
            return fractionalKarmaMap.getOrDefault(playerUUID, 0.0);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Adds fractional karma to a player and converts to whole karma when possible.
     * 
     * @param playerUUID The player's UUID.
     * @param amount The amount of fractional karma to add.
     */
    public void addFractionalKarma(UUID playerUUID, double amount) {
        if (amount <= 0.0) {
            return;
        }
        
        lock.writeLock().lock();
        try {
            double currentFractional = fractionalKarmaMap.getOrDefault(playerUUID, 0.0);
            double newFractional = currentFractional + amount;
            
            // Convert to whole karma once the fractional part reaches 1.0
            int wholeKarma = (int)Math.floor(newFractional);
            double remainingFractional = newFractional - wholeKarma;
            
            if (wholeKarma > 0) {
                // Add whole karma
                int currentKarma = karmaMap.getOrDefault(playerUUID, 0);
                karmaMap.put(playerUUID, currentKarma + wholeKarma);
            }
            
            // Update fractional part
            fractionalKarmaMap.put(playerUUID, remainingFractional);
            
            // Marked dirty even when only the remainder changed, so partial progress survives a
            // restart.
            setDirty();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Gets a player's donor level.
     * 
     * @param playerUUID The player's UUID.
     * @return The player's donor level, or empty string if not a donor.
     */
    public String getDonorLevel(UUID playerUUID) {
        lock.readLock().lock();
        try {
            return donorMap.getOrDefault(playerUUID, "");
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Sets a player's donor level.
     * 
     * @param playerUUID The player's UUID.
     * @param level The donor level, or null or an empty string to remove it.
     */
    public void setDonorLevel(UUID playerUUID, String level) {
        lock.writeLock().lock();
        try {
            // Null and empty both remove the entry, so this path never stores an empty level.
            if (level == null || level.isEmpty()) {
                donorMap.remove(playerUUID);
            } else {
                donorMap.put(playerUUID, level);
            }
            setDirty();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Checks if a player has donor status.
     * 
     * @param playerUUID The player's UUID.
     * @return True if the player has donor status, false otherwise.
     */
    public boolean hasDonorLevel(UUID playerUUID) {
        lock.readLock().lock();
        try {
            // Still checks for empty because values loaded from the file can be empty strings. The
            // read lock keeps the entry from being removed between containsKey and get.
            return donorMap.containsKey(playerUUID) && !donorMap.get(playerUUID).isEmpty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets all player karma data.
     * 
     * @return A map of player UUIDs to karma values.
     */
    public Map<UUID, Integer> getAllKarma() {
        lock.readLock().lock();
        try {
            // Changes made by callers to the returned map are neither saved nor seen by this
            // instance.
            return new HashMap<>(karmaMap); // Return a copy to prevent concurrent modification
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Gets all donor data.
     * 
     * @return A map of player UUIDs to their donor levels.
     */
    public Map<UUID, String> getAllDonors() {
        lock.readLock().lock();
        try {
            return new HashMap<>(donorMap); // Return a copy to prevent concurrent modification
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Gets all fractional karma data.
     * 
     * @return A map of player UUIDs to fractional karma values.
     */
    public Map<UUID, Double> getAllFractionalKarma() {
        lock.readLock().lock();
        try {
            return new HashMap<>(fractionalKarmaMap); // Return a copy to prevent concurrent modification
        } finally {
            lock.readLock().unlock();
        }
    }
}

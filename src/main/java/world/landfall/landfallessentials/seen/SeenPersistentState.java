package world.landfall.landfallessentials.seen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Maps each player UUID to a name and last-seen time. The server's SavedData storage saves it
 * under DATA_NAME.
 */
public class SeenPersistentState extends SavedData {

    private final Map<UUID, PlayerSeenEntry> playerSeenData = new HashMap<>();
    private static final String DATA_NAME = "landfallessentials_seen_data";

    // Constructor used when no saved data exists
    public SeenPersistentState() {
    }

    // Loads the saved player data from NBT
    private SeenPersistentState(CompoundTag tag, HolderLookup.Provider registries) {
        // Load player data
        CompoundTag playersTag = tag.getCompound("players");
        // Keys are the UUID strings written by save. A key that does not parse is reported and
        // skipped, and the rest still load.
        for (String uuidString : playersTag.getAllKeys()) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                CompoundTag playerData = playersTag.getCompound(uuidString);
                String playerName = playerData.getString("playerName");
                long lastSeenTimestamp = playerData.getLong("lastSeenTimestamp");
                playerSeenData.put(uuid, new PlayerSeenEntry(playerName, lastSeenTimestamp));
            } catch (IllegalArgumentException e) {
                // Skip entries whose key is not a valid UUID
                System.err.println("Error loading seen data for UUID string: " + uuidString);
            }
        }
    }

    @NotNull
    public CompoundTag save(@NotNull CompoundTag nbt, @NotNull HolderLookup.Provider registries) {
        CompoundTag playersTag = new CompoundTag();
        for (Map.Entry<UUID, PlayerSeenEntry> entry : playerSeenData.entrySet()) {
            CompoundTag playerData = new CompoundTag();
            playerData.putString("playerName", entry.getValue().playerName());
            playerData.putLong("lastSeenTimestamp", entry.getValue().lastSeenTimestamp());
            // This string form must stay one that UUID.fromString accepts in the loading
            // constructor.
            playersTag.put(entry.getKey().toString(), playerData); // Store UUID as string key
        }
        nbt.put("players", playersTag);
        return nbt;
    }

    public PlayerSeenEntry getPlayerSeenEntry(UUID playerUuid) {
        return playerSeenData.get(playerUuid);
    }

    public void updatePlayerSeenEntry(UUID playerUuid, String playerName, long lastSeenTimestamp) {
        playerSeenData.put(playerUuid, new PlayerSeenEntry(playerName, lastSeenTimestamp));
        // Without setDirty the change stays in memory and is not written on the next save.
        setDirty(); // Mark that data needs to be saved
    }

    public void updatePlayerName(UUID playerUuid, String newPlayerName) {
        PlayerSeenEntry entry = playerSeenData.get(playerUuid);
        if (entry != null) {
            // Records are immutable, so the entry is replaced with a new one that keeps the old
            // timestamp.
            playerSeenData.put(playerUuid, new PlayerSeenEntry(newPlayerName, entry.lastSeenTimestamp()));
            setDirty();
        }
        // If entry is null, it wasn't tracked or hasn't joined since tracking started, so no name to update.
    }

    public Map<UUID, PlayerSeenEntry> getAllSeenEntries() {
        // Callers get a snapshot, and changing it does not touch the stored data.
        return new HashMap<>(playerSeenData); // Return a copy
    }

    private static final SavedData.Factory<SeenPersistentState> FACTORY = new SavedData.Factory<>(
        SeenPersistentState::new,
        SeenPersistentState::load,
        null // No data fixer
    );

    // This is the static factory function the Factory will use to deserialize.
    private static SeenPersistentState load(CompoundTag tag, HolderLookup.Provider registries) {
        return new SeenPersistentState(tag, registries); // Call the existing private constructor
    }

    // Helper to get or create instance
    public static SeenPersistentState getServerState(ServerLevel overworld) {
        // Returns the instance already loaded, loads it from storage, or creates an empty one when
        // none was saved.
        return overworld.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }
}

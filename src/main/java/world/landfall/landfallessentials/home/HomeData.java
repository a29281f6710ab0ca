package world.landfall.landfallessentials.home;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent data storage for player homes
 * Stores all player homes and teleportation cooldowns
 */
public class HomeData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(HomeData.class);
    private static final String DATA_NAME = "landfallessentials_homes";
    
    // Map: Player UUID -> Map: Home Name -> Home
    private final Map<UUID, Map<String, Home>> playerHomes = new HashMap<>();
    
    // Map: Player UUID -> Last teleport timestamp
    private final Map<UUID, Long> lastTeleportTimes = new HashMap<>();
    
    // Map: Bed position (dimension:x,y,z) -> Player UUID who owns that bed
    private final Map<String, UUID> bedOwnership = new HashMap<>();
    
    // Map: Bed position (dimension:x,y,z) -> Home name
    private final Map<String, String> bedToHomeName = new HashMap<>();

    /**
     * Used when no saved data exists yet; the two-argument constructor below is used when loading
     * it.
     */
    public HomeData() {
        super();
    }

    public HomeData(CompoundTag tag, HolderLookup.Provider registries) {
        this();
        load(tag, registries);
    }

    /**
     * Get or create HomeData for the given level
     */
    public static HomeData get(ServerLevel level) {
        // Data is stored per level under DATA_NAME. The factory's first constructor makes a fresh
        // instance, and the second loads one from its saved tag.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(HomeData::new, HomeData::new),
            DATA_NAME
        );
    }

    /**
     * Convert bed position to string key
     */
    private String bedPosToString(BlockPos pos, ResourceKey<Level> dimension) {
        // Gives keys such as "minecraft:overworld:10,64,-5". The dimension is part of the key, so
        // the same coordinates in different dimensions never collide.
        return dimension.location().toString() + ":" + 
               pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Load data from NBT
     */
    private void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Every map is rebuilt from the tag. The bed maps are never saved themselves. They are
        // derived only from bed-based homes.
        playerHomes.clear();
        lastTeleportTimes.clear();
        bedOwnership.clear();
        bedToHomeName.clear();
        
        // A missing or wrongly typed tag leaves all maps empty.
        if (tag.contains("PlayerHomes", Tag.TAG_COMPOUND)) {
            CompoundTag playerHomesTag = tag.getCompound("PlayerHomes");
            for (String uuidString : playerHomesTag.getAllKeys()) {
                // If a key is not a valid UUID, only that player's entry is skipped and the rest
                // still load.
                try {
                    UUID playerUUID = UUID.fromString(uuidString);
                    CompoundTag playerTag = playerHomesTag.getCompound(uuidString);
                    
                    Map<String, Home> homes = new HashMap<>();
                    if (playerTag.contains("Homes", Tag.TAG_LIST)) {
                        ListTag homesList = playerTag.getList("Homes", Tag.TAG_COMPOUND);
                        for (int i = 0; i < homesList.size(); i++) {
                            Home home = Home.fromNBT(homesList.getCompound(i), registries);
                            // Homes that Home.fromNBT cannot decode are dropped. They also create
                            // no bed claim.
                            if (home != null) {
                                homes.put(home.getName(), home);
                                
                                // Track bed ownership
                                if (home.isBedBased()) {
                                    String bedKey = bedPosToString(home.getBedPosition(), home.getDimension());
                                    bedOwnership.put(bedKey, playerUUID);
                                    bedToHomeName.put(bedKey, home.getName());
                                }
                            }
                        }
                    }
                    
                    // A player whose list was missing or empty still gets an empty map here.
                    playerHomes.put(playerUUID, homes);
                    
                    if (playerTag.contains("LastTeleport", Tag.TAG_LONG)) {
                        lastTeleportTimes.put(playerUUID, playerTag.getLong("LastTeleport"));
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Invalid UUID in home data: {}", uuidString);
                }
            }
        }
        
        LOGGER.info("Loaded home data for {} players with {} bed claims", 
                   playerHomes.size(), bedOwnership.size());
    }

    /**
     * Save data to NBT
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag playerHomesTag = new CompoundTag();
        
        for (Map.Entry<UUID, Map<String, Home>> entry : playerHomes.entrySet()) {
            UUID playerUUID = entry.getKey();
            Map<String, Home> homes = entry.getValue();
            
            CompoundTag playerTag = new CompoundTag();
            
            // Save homes
            ListTag homesList = new ListTag();
            for (Home home : homes.values()) {
                homesList.add(home.toNBT(registries));
            }
            // Every player in playerHomes is written, even with zero homes. This keeps the
            // player's LastTeleport value attached.
            playerTag.put("Homes", homesList);
            
            // Save last teleport time
            Long lastTeleport = lastTeleportTimes.get(playerUUID);
            if (lastTeleport != null) {
                playerTag.putLong("LastTeleport", lastTeleport);
            }
            
            playerHomesTag.put(playerUUID.toString(), playerTag);
        }
        
        tag.put("PlayerHomes", playerHomesTag);
        
        return tag;
    }

    /**
     * Get all homes for a player
     */
    public Map<String, Home> getPlayerHomes(UUID playerUUID) {
        // Any lookup, even a read, creates and keeps an empty map for an unknown player. That
        // empty map is written on the next save.
        return playerHomes.computeIfAbsent(playerUUID, k -> new HashMap<>());
    }

    /**
     * Get a specific home
     */
    public Home getHome(UUID playerUUID, String homeName) {
        return getPlayerHomes(playerUUID).get(homeName);
    }

    /**
     * Add or update a home
     */
    public void setHome(UUID playerUUID, String homeName, Home home) {
        // The old bed claim must be released before the new one is added. If the home moved to
        // another bed, the previous bed would otherwise stay claimed under this home's name. If
        // the bed is the same, the claim is removed and then put back.
        Map<String, Home> homes = getPlayerHomes(playerUUID);
        
        // Remove old bed ownership if updating existing home
        Home oldHome = homes.get(homeName);
        if (oldHome != null && oldHome.isBedBased()) {
            String oldBedKey = bedPosToString(oldHome.getBedPosition(), oldHome.getDimension());
            bedOwnership.remove(oldBedKey);
            bedToHomeName.remove(oldBedKey);
        }
        
        homes.put(homeName, home);
        
        // Add new bed ownership if bed-based
        if (home.isBedBased()) {
            String bedKey = bedPosToString(home.getBedPosition(), home.getDimension());
            bedOwnership.put(bedKey, playerUUID);
            bedToHomeName.put(bedKey, homeName);
        }
        
        setDirty();
    }

    /**
     * Delete a home
     */
    public boolean deleteHome(UUID playerUUID, String homeName) {
        Map<String, Home> homes = getPlayerHomes(playerUUID);
        // The bed key can only be rebuilt from the removed home's position, so the removed value
        // is kept.
        Home home = homes.remove(homeName);
        
        if (home != null) {
            // Remove bed ownership if this was a bed-based home
            if (home.isBedBased()) {
                String bedKey = bedPosToString(home.getBedPosition(), home.getDimension());
                bedOwnership.remove(bedKey);
                bedToHomeName.remove(bedKey);
            }
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Clear all homes for a player
     */
    public void clearPlayerHomes(UUID playerUUID) {
        // Bed claims are released while the homes are still present, because their keys come from
        // each home's position.
        Map<String, Home> homes = getPlayerHomes(playerUUID);
        
        // Remove all bed ownership for this player
        for (Home home : homes.values()) {
            if (home.isBedBased()) {
                String bedKey = bedPosToString(home.getBedPosition(), home.getDimension());
                bedOwnership.remove(bedKey);
                bedToHomeName.remove(bedKey);
            }
        }
        
        // setDirty is skipped when there was nothing to clear.
        if (!homes.isEmpty()) {
            homes.clear();
            setDirty();
        }
    }

    /**
     * Check if a bed is already claimed
     */
    public boolean isBedClaimed(BlockPos bedPos, ResourceKey<Level> dimension) {
        String bedKey = bedPosToString(bedPos, dimension);
        return bedOwnership.containsKey(bedKey);
    }

    /**
     * Get the owner of a bed
     */
    public UUID getBedOwner(BlockPos bedPos, ResourceKey<Level> dimension) {
        String bedKey = bedPosToString(bedPos, dimension);
        return bedOwnership.get(bedKey);
    }

    /**
     * Get the home name associated with a bed
     */
    public String getBedHomeName(BlockPos bedPos, ResourceKey<Level> dimension) {
        String bedKey = bedPosToString(bedPos, dimension);
        return bedToHomeName.get(bedKey);
    }

    /**
     * Disable a home when its bed is destroyed
     */
    public void disableHomeByBed(BlockPos bedPos, ResourceKey<Level> dimension) {
        // The home and its bed claim are both kept, so enableHomeByBed can find the same home when
        // a bed is placed here again.
        String bedKey = bedPosToString(bedPos, dimension);
        UUID owner = bedOwnership.get(bedKey);
        String homeName = bedToHomeName.get(bedKey);
        
        if (owner != null && homeName != null) {
            Home home = getHome(owner, homeName);
            if (home != null) {
                home.setDisabled(true);
                setDirty();
                LOGGER.info("Disabled home '{}' for player {} due to bed destruction at {}", 
                           homeName, owner, bedPos);
            }
        }
    }

    /**
     * Re-enable a home when its bed is placed again
     */
    public void enableHomeByBed(BlockPos bedPos, ResourceKey<Level> dimension) {
        String bedKey = bedPosToString(bedPos, dimension);
        UUID owner = bedOwnership.get(bedKey);
        String homeName = bedToHomeName.get(bedKey);
        
        if (owner != null && homeName != null) {
            Home home = getHome(owner, homeName);
            if (home != null) {
                home.setDisabled(false);
                setDirty();
                LOGGER.info("Re-enabled home '{}' for player {} due to bed placement at {}",
                           homeName, owner, bedPos);
            }
        }
    }

    /**
     * Get the number of homes a player has
     */
    public int getHomeCount(UUID playerUUID) {
        return getPlayerHomes(playerUUID).size();
    }

    /**
     * Check if a player has a home with the given name
     */
    public boolean hasHome(UUID playerUUID, String homeName) {
        return getPlayerHomes(playerUUID).containsKey(homeName);
    }

    /**
     * Get all home names for a player
     */
    public Set<String> getHomeNames(UUID playerUUID) {
        // Returns a copy, so callers can change the set without changing stored homes.
        return new HashSet<>(getPlayerHomes(playerUUID).keySet());
    }

    /**
     * Set last teleport time for a player
     */
    public void setLastTeleportTime(UUID playerUUID, long timestamp) {
        lastTeleportTimes.put(playerUUID, timestamp);
        setDirty();
    }

    /**
     * Get last teleport time for a player
     */
    public long getLastTeleportTime(UUID playerUUID) {
        // 0 means the player has never teleported. isOnCooldown and getRemainingCooldown treat it
        // that way.
        return lastTeleportTimes.getOrDefault(playerUUID, 0L);
    }

    /**
     * Check if player is on teleportation cooldown
     */
    public boolean isOnCooldown(UUID playerUUID, long cooldownSeconds) {
        long lastTeleport = getLastTeleportTime(playerUUID);
        if (lastTeleport == 0L) {
            return false; // Never teleported, no cooldown
        }
        
        long currentTime = System.currentTimeMillis();
        // Timestamps are in milliseconds, so the seconds value is converted before comparing.
        long cooldownMillis = cooldownSeconds * 1000L;
        return (currentTime - lastTeleport) < cooldownMillis;
    }

    /**
     * Get remaining cooldown time in seconds
     */
    public long getRemainingCooldown(UUID playerUUID, long cooldownSeconds) {
        long lastTeleport = getLastTeleportTime(playerUUID);
        if (lastTeleport == 0L) {
            return 0L;
        }
        
        long currentTime = System.currentTimeMillis();
        long cooldownMillis = cooldownSeconds * 1000L;
        long elapsed = currentTime - lastTeleport;
        
        if (elapsed >= cooldownMillis) {
            return 0L;
        }
        
        // Integer division rounds down. For example, with a 60 s cooldown and 45,500 ms elapsed:
        // (60000 - 45500) / 1000 = 14.
        return (cooldownMillis - elapsed) / 1000L;
    }
}

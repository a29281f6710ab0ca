/*
 * Keeps each player's seen entry up to date from NeoForge login and logout events, and gives the
 * commands read access to it. All data lives in a SeenPersistentState stored in the overworld's
 * data storage and fetched through getServerState on each use. Logout writes the name and current
 * time; login only creates a first entry or refreshes a changed name. The read methods return null
 * or an empty map when no server or overworld is available.
 */
package world.landfall.landfallessentials.seen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeenManager.class);

    /**
     * Only logs at debug level. The persistent state is created on first use through
     * getServerState.
     */
    public static void initialize() {
        // SeenPersistentState.getServerState is called lazily when data is first needed.
        // Login and logout are handled by the @SubscribeEvent methods below; SavedData handles saving itself.
        LOGGER.debug("SeenManager initialized. Event handling via NeoForge event bus.");
    }

    /**
     * A returning player's timestamp is left unchanged, so it keeps the last logout time. Only a
     * brand-new UUID gets its login time as the first timestamp.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            if (server == null) return;

            // The seen data is attached to the overworld's storage, so every lookup goes through
            // it.
            ServerLevel overworld = server.overworld();
            if (overworld == null) {
                LOGGER.warn("Overworld is null during PlayerLoggedInEvent for {}. Cannot update seen data.", player.getName().getString());
                return;
            }

            SeenPersistentState persistentState = SeenPersistentState.getServerState(overworld);
            PlayerSeenEntry existingEntry = persistentState.getPlayerSeenEntry(player.getUUID());

            if (existingEntry != null) {
                // Names are compared case-sensitively, so a change only in capitalization is also
                // saved.
                if (!existingEntry.playerName().equals(player.getName().getString())) {
                    persistentState.updatePlayerName(player.getUUID(), player.getName().getString());
                    LOGGER.debug("Updated player name for {} in seen data.", player.getName().getString());
                }
            } else {
                persistentState.updatePlayerSeenEntry(player.getUUID(), player.getName().getString(), System.currentTimeMillis());
                LOGGER.debug("Initial seen data created for new player {}.", player.getName().getString());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MinecraftServer server = player.getServer();
            if (server == null) return;

            ServerLevel overworld = server.overworld();
            if (overworld == null) {
                LOGGER.warn("Overworld is null during PlayerLoggedOutEvent for {}. Cannot update seen data.", player.getName().getString());
                return;
            }

            SeenPersistentState persistentState = SeenPersistentState.getServerState(overworld);
            // Overwrites both the name and the time, replacing any earlier entry for this UUID.
            persistentState.updatePlayerSeenEntry(player.getUUID(), player.getName().getString(), System.currentTimeMillis());
            LOGGER.debug("Recorded logout time for {}", player.getName().getString());
        }
    }

    /**
     * Returns null when there is no server or overworld, or when the UUID has no entry.
     */
    public static PlayerSeenEntry getPlayerSeenData(MinecraftServer server, UUID playerUuid) {
        if (server == null) return null;
        ServerLevel overworld = server.overworld();
        if (overworld == null) return null;
        SeenPersistentState persistentState = SeenPersistentState.getServerState(overworld);
        return persistentState.getPlayerSeenEntry(playerUuid);
    }

    /**
     * The returned map is a new copy from getAllSeenEntries, so callers can filter or sort it
     * without touching the stored data.
     */
    public static Map<UUID, PlayerSeenEntry> getAllSeenData(MinecraftServer server) {
        if (server == null) return new HashMap<>();
        ServerLevel overworld = server.overworld();
        if (overworld == null) return new HashMap<>();
        SeenPersistentState persistentState = SeenPersistentState.getServerState(overworld);
        return persistentState.getAllSeenEntries();
    }
}

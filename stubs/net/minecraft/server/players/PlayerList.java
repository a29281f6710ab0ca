// Stand-in for Minecraft's PlayerList: the online players and their operator levels.
package net.minecraft.server.players;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Operator levels exist only in memory here, unlike Minecraft, which saves operators to a file.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /**
     * Minecraft also logs a broadcast to the server console; this stub only messages the players.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
    }

    /** Operator level of a player (0 when not an operator); kept across respawns and relogs. */
    public int getOpLevel(UUID uuid) { return opLevels.getOrDefault(uuid, 0); }

    public void setOpLevel(UUID uuid, int level) {
        if (level <= 0) opLevels.remove(uuid); else opLevels.put(uuid, level);
    }

    /** Host: joins, leaves and respawns (which replace the player object). */
    public void add(ServerPlayer player) { players.add(player); }
    public void remove(ServerPlayer player) { players.remove(player); }

    public void replace(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        int i = players.indexOf(oldPlayer);
        if (i >= 0) players.set(i, newPlayer); else players.add(newPlayer);
    }
}

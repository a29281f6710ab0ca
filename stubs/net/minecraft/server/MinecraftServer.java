// Stand-in for Minecraft's MinecraftServer: levels, players, commands, ticks and the server-thread task queue.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Whichever thread calls this becomes the server thread, so isSameThread is true for a test's
 * calling thread; in Minecraft the server thread is fixed when the server starts.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** Where players join and respawn. */
    public static final BlockPos SPAWN = new BlockPos(0, Level.GROUND_Y, 0);

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path runDir) {
        this.worldDir = runDir.resolve("world");
    }

    // Levels
    public void createLevels() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    /** The console's command source: op level 4 in the overworld; feedback printed as [console]. */
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.console(this); }

    // Server thread
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    /** Runs the tasks other threads queued; the host calls this between ticks and console lines. */
    public void runAllTasks() {
        serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.error("Error running server task", e);
            }
        }
    }

    // Ticks
    public void tick() {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            // A dead player is respawned by the server itself on the next tick, unlike Minecraft,
            // where the server waits for the client to ask for the respawn.
            if (player.isDeadOrDying()) {
                respawn(player);
                continue;
            }
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(player)).isCanceled()) continue;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(player));
        }
        for (ServerLevel level : levels.values()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Player || entity.isRemoved() || entity.level() != level) continue;
                if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
                entity.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
    }

    // Players
    /** A new player at spawn in the overworld (offline-mode UUID from the name); PlayerLoggedInEvent. */
    public ServerPlayer connectPlayer(String name) {
        ServerPlayer online = playerList.getPlayerByName(name);
        if (online != null) return online;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, overworld(), name, uuid);
        player.moveTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5, 0.0F, 0.0F);
        playerList.add(player);
        overworld().addFreshEntity(player);
        LOGGER.info("{} joined the game", name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** PlayerLoggedOutEvent, then the player leaves the list and its level. */
    public void disconnectPlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.disconnect();
        playerList.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        LOGGER.info("{} left the game", player.getScoreboardName());
    }

    /** A dead player comes back as a new player object at spawn: PlayerEvent.Clone, then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old) {
        // The new player always lands at SPAWN in the overworld, whereas Minecraft uses the
        // player's respawn point or the world spawn.
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, old.getScoreboardName(), old.getUUID());
        player.moveTo(SPAWN.getX() + 0.5, SPAWN.getY(), SPAWN.getZ() + 0.5, 0.0F, 0.0F);
        player.restoreFrom(old, false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        old.remove(Entity.RemovalReason.KILLED);
        playerList.replace(old, player);
        level.addFreshEntity(player);
        System.out.printf("[%s respawn] %.2f, %.2f, %.2f in %s%n", player.getScoreboardName(), player.getX(), player.getY(), player.getZ(), level.dimension().location());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** Writes every level's saved data. */
    public void saveAll() {
        // Unlike Minecraft's saveAll, nothing else is written here: no chunks, no player data and
        // no level data, only each dimension's data storage.
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}

// The stand-in host's server start (the part Minecraft's dedicated server plays; no counterpart the mod calls).
// main(): boots (see HostBoot), starts the server, then ticks 20 times a second on this thread while a reader thread
// hands it the console lines from stdin. For tests: Main.start(runDir) boots the same way without ticking, then
// run(line) runs one console line on the calling thread and stop() stops the server without exiting the JVM.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import de.bluecolored.bluemap.api.BlueMapAPI;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.luckperms.standin.LuckPermsStandIn;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.HostBoot;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    private final MinecraftServer server;
    /** Work for the server thread: payloads from the loopback clients, and the console lines read from stdin. */
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private int ticks;

    private Main(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        Main main = start(Path.of(System.getProperty("landfall.runDir", "run")));
        Thread reader = new Thread(main::readConsole, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (main.running) {
            String line;
            while (main.running && (line = main.consoleLines.poll()) != null) main.run(line);
            main.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }

    /** Boots the mod and starts the server on the calling thread, which becomes the server thread. */
    public static Main start(Path runDir) {
        ModList.serverThread = Thread.currentThread();
        HostBoot.bootMod(Dist.DEDICATED_SERVER, runDir);
        LuckPermsStandIn.install();
        MinecraftServer server = new MinecraftServer(runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        server.createLevels();
        Main main = new Main(server);
        NetworkRegistry.serverExecutor = main.tasks::add;
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        TeleportCommand.register(dispatcher);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        BlueMapAPI.enableStandIn();
        LOGGER.info("Server started in {}", runDir.toAbsolutePath());
        return main;
    }

    /** Reads stdin; each line goes to the server thread, @wait holds back the lines after it. */
    private void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while (running && (line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("@wait")) {
                    Thread.sleep((long) (Double.parseDouble(words.length > 1 ? words[1] : "1") * 1000));
                } else if (!line.isBlank()) {
                    consoleLines.add(line);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Console reader stopped", e);
        }
    }

    /** One server tick, after the queued work; config files changed on disk are reloaded once a second. */
    private void tick() {
        runTasks();
        if (!running) return;
        server.tick();
        if (++ticks % 20 == 0) HostBoot.reloadChangedConfigs();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Server task failed", e);
            }
        }
        server.runAllTasks();
    }

    /** Runs one console line on the calling thread: a command as the console, or an @verb. */
    public void run(String line) {
        ModList.serverThread = Thread.currentThread();
        runTasks();
        line = line.trim();
        if (line.isEmpty()) return;
        try {
            if (!line.startsWith("@")) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            } else {
                String[] words = line.substring(1).split("\\s+");
                verb(words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Console line failed: {}", line, e);
            System.out.println("[console] Error: " + e);
        }
        runTasks();
    }

    private void verb(String verb, String[] args) {
        switch (verb) {
            case "join" -> server.connectPlayer(args[0]);
            case "leave" -> server.disconnectPlayer(player(args[0]));
            case "op" -> player(args[0]).setPermissionLevel(args.length > 1 ? Integer.parseInt(args[1]) : 4);
            case "as" -> {
                ServerPlayer player = player(args[0]);
                String command = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            }
            case "stop" -> stop();
            case "ticks" -> {
                int n = Integer.parseInt(args[0]);
                for (int i = 0; i < n; i++) tick();
            }
            case "wait" -> {
                try {
                    Thread.sleep((long) (Double.parseDouble(args[0]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "save" -> {
                server.saveAll();
                System.out.println("[console] Saved the game");
            }
            case "send" -> {
                ServerPlayer player = player(args[0]);
                System.out.println("[" + args[0] + " -> " + args[1] + "]");
                NetworkRegistry.sendEmpty(player, ResourceLocation.parse(args[1]));
            }
            case "perm" -> LuckPermsStandIn.setPermission(player(args[0]).getUUID(), args[1], Boolean.parseBoolean(args[2]));
            case "meta" -> LuckPermsStandIn.setMeta(player(args[0]).getUUID(), args[1],
                    String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            case "group" -> LuckPermsStandIn.setGroup(player(args[0]).getUUID(), args[1]);
            default -> {
                if (!GameplayVerbs.run(server, verb, args)) System.out.println("[console] Unknown verb @" + verb);
            }
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** Stops the server: ServerStoppingEvent, players disconnected, saved data written. The JVM keeps running. */
    public void stop() {
        if (!running) return;
        running = false;
        runTasks();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            server.disconnectPlayer(player);
        }
        server.saveAll();
        ServerLifecycleHooks.setCurrentServer(null);
        NetworkRegistry.serverExecutor = Runnable::run;
        LOGGER.info("Server stopped");
    }
}

/*
 * Starts a test server in a temporary run directory and checks what the mod has wired up once it
 * runs: the karma API, its root command names, region data with its nomobs flag across a restart,
 * and the config file. The second test rewrites a value in the generated config on disk and checks
 * that Config and command replies follow it without a restart.
 */
package world.landfall.landfallessentials.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.Config;
import world.landfall.landfallessentials.Landfallessentials;
import world.landfall.landfallessentials.TestServer;

class StartTest {
    @TempDir
    Path runDir;

    /** Registries, karma API, database and spawn flags at server start, command trees, logout cleanup. */
    @Test
    void modStartWiresEverythingAndLogoutCleansUp() throws Exception {
        TestServer server = TestServer.start(runDir);
        assertNotNull(Landfallessentials.getKarmaAPI());
        MinecraftServer mc = ServerLifecycleHooks.getCurrentServer();
        // Only root node names are read, so aliases such as ec and wb must each be registered as
        // roots of their own; subcommands are not checked.
        List<String> roots = mc.getCommands().getDispatcher().getRoot().getChildren().stream().map(n -> n.getName()).toList();
        assertTrue(roots.containsAll(List.of("home", "sethome", "homes", "delhome", "clearhomes", "homeinfo", "tpa",
                "tpahere", "tpaccept", "tpdeny", "tpacancel", "seen", "seenlist", "back", "enderchest", "ec", "workbench",
                "wb", "craft", "anvil", "feed", "feeder", "karma", "map", "region", "rent", "tps", "webhooktest", "clients",
                "clientapproval")), roots.toString());
        // alice's tpa to bob is still pending when she leaves; tpacancel after she rejoins finds
        // nothing, which shows that logout dropped her request.
        String out = server.run("@join alice", "@give alice landfallessentials:region_wand",
                "region new calm 0 0 0 20 100 20", "region edit calm tag add nomobs",
                "@join bob", "@as alice tpa bob", "@leave alice", "@join alice", "@as alice tpacancel");
        assertTrue(out.contains("[console] Gave 1 region_wand to alice"), out);
        assertTrue(out.contains("[alice] [TPA] You don't have any active teleport requests to cancel."), out);
        server.stop();

        // The region comes back from the database and its nomobs flag is set up again at start.
        server = TestServer.start(runDir);
        // 5 64 5 lies within the numbers given to region new calm, so after the restart this spawn
        // must be stopped by the nomobs flag reloaded with the region.
        out = server.run("@spawn minecraft:zombie 5 64 5");
        assertTrue(out.contains("[console] Spawn cancelled: "), out);
        server.stop();
    }

    /** The config file is written with its 19 defaults, read into Config, and a changed value takes effect. */
    @Test
    void configIsWrittenReadAndReloaded() throws Exception {
        TestServer server = TestServer.start(runDir);
        Path file = runDir.resolve("config/landfallessentials-common.toml");
        // A key is any line that is not a comment and contains " = ", so the count of 19 holds
        // only while each setting is written on one line.
        List<String> keys = Files.readAllLines(file).stream().filter(l -> !l.startsWith("#") && l.contains(" = ")).toList();
        assertEquals(19, keys.size(), keys.toString());
        assertTrue(keys.contains("backCommandKarmaCost = 100"), keys.toString());
        assertEquals(3, Config.defaultMaxHomes);
        assertEquals(50, Config.tpaKarmaCost);
        assertEquals(19, Config.whitelistedInteractBlocks.size());

        Files.writeString(file, Files.readString(file).replace("defaultMaxHomes = 3", "defaultMaxHomes = 1"));
        // The modified time is set five seconds ahead so the file reads as newer than when it was
        // loaded; @ticks 20 then lets the server pick up the change before sethome runs.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        String out = server.run("@ticks 20", "@join alice", "@as alice sethome", "@as alice sethome two");
        assertEquals(1, Config.defaultMaxHomes);
        // At a limit of 1 the plain sethome takes the only slot and sethome two is refused.
        assertTrue(out.contains("[alice] §cYou've reached your home limit (1)."), out);
        server.stop();
    }
}

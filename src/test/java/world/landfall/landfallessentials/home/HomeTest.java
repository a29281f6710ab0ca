/*
 * Drives a TestServer through scripted joins, teleports and commands run as players to check the
 * home feature: setting, using, listing and deleting homes, keeping them over a restart, a name
 * rule, a limit and a cooldown that LuckPerms nodes can change, and an optional rule that ties
 * each home to a bed. Two helpers read the armor-stand holograms the bed rule places, either all
 * of them in a level or only the ones a given player's client is sent. Extra config lines passed
 * to start switch on the bed rule for the tests that need it.
 */
package world.landfall.landfallessentials.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.TestServer;

class HomeTest {
    @TempDir
    Path runDir;

    /** Set, list, use, inspect, delete and clear homes; they survive a restart. */
    @Test
    void homesAreSetUsedDeletedAndSurviveARestart() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The first sethome, with no name, is taken at spawn and becomes the default home; "work"
        // is taken after the move to 10 64 10.
        String out = server.run("@join alice", "@as alice sethome", "@tp alice 10 64 10", "@as alice sethome work",
                "@as alice homes", "@as alice home", "@as alice homeinfo work", "@as alice delhome work",
                "@as alice homeinfo work");
        assertTrue(out.contains("[alice] §aHome \"work\" set at 10.0, 64.0, 10.0 in overworld"), out);
        // Two homes out of a base limit of 3.
        assertTrue(out.contains("[alice] §eYour homes (§62/3§e):"), out);
        // The bare home command goes to the default home at spawn.
        assertTrue(out.contains("[alice teleport] 0.50, 64.00, 0.50 in minecraft:overworld"), out);
        assertTrue(out.contains("[alice] §aWelcome home!"), out);
        assertTrue(out.contains("[alice] §eLocation: §a10.0, 64.0, 10.0 in minecraft:overworld"), out);
        assertTrue(out.contains("[alice] §aDeleted home \"work\"."), out);
        // Asking about "work" after deleting it shows the deletion took effect.
        assertTrue(out.contains("[alice] §cYou don't have a home named \"work\"."), out);
        server.stop();

        // The same run directory is reused, so this second server loads what the first one saved.
        server = TestServer.start(runDir);
        out = server.run("@join alice", "@as alice homeinfo default", "@as alice clearhomes", "@as alice homes");
        // The default home set before the restart is still there.
        assertTrue(out.contains("[alice] §eLocation: §a0.5, 64.0, 0.5 in minecraft:overworld"), out);
        // Only the default home remained, so clearing removes exactly one.
        assertTrue(out.contains("[alice] §aAll 1 home has been cleared."), out);
        assertTrue(out.contains("[alice] §eYou don't have any homes set yet."), out);
        server.stop();
    }

    /** Homes on a single-player or LAN world, whose integrated server runs on the client distribution. */
    @Test
    void homesWorkOnAnIntegratedServer() throws Exception {
        TestServer server = TestServer.start(runDir);
        // The distribution is switched only after the server has started, so it affects how
        // commands run, not how the server starts.
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            String out = server.run("@join alice", "@as alice sethome", "@tp alice 10 64 10", "@as alice home");
            assertTrue(out.contains("[alice] §aWelcome home!"), out);
        } finally {
            // The field is restored in finally so that later tests in the same JVM see a dedicated
            // server again, even if an assertion fails.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            server.stop();
        }
    }

    /** Name rule, limit raised by a LuckPerms bonus node, cooldown lifted by a LuckPerms cooldown node. */
    @Test
    void nameRuleLimitBonusAndCooldown() throws Exception {
        TestServer server = TestServer.start(runDir);
        // "a.b" breaks the name rule; a, b and c fill the base limit of 3, so the first "d" is
        // refused until the bonus node allows a fourth home; "home b" right after "home a" hits
        // the cooldown until the cooldown node is granted.
        String out = server.run("@join carol", "@as carol sethome a.b", "@as carol sethome a", "@as carol sethome b",
                "@as carol sethome c", "@as carol sethome d", "@perm carol landfallessentials.home.bonus.1 true",
                "@as carol sethome d", "@as carol homes", "@as carol home a", "@as carol home b",
                "@perm carol landfallessentials.home.cooldown.0 true", "@as carol home b");
        assertTrue(out.contains("[carol] §cInvalid home name. Names must be 1-16 characters"), out);
        assertTrue(out.contains("[carol] §cYou've reached your home limit (3)."), out);
        assertTrue(out.contains("[carol] §aHome \"d\" set at"), out);
        // The limit is reported as the base of 3 plus 1 from the bonus node.
        assertTrue(out.contains("[carol] §eYou can set up to §64 homes§e (§a3 base + 1 bonus§e)."), out);
        assertTrue(out.contains("[carol] §aWelcome to your home \"a\"!"), out);
        assertTrue(out.contains(" before teleporting to a home again."), out);
        assertTrue(out.contains("[carol] §aWelcome to your home \"b\"!"), out);
        server.stop();
    }

    /** Bed rule: a bed within 2 blocks, one owner per bed, a broken bed disables the home, a placed one enables it. */
    @Test
    void bedRuleClaimsDisablesAndReenables() throws Exception {
        // This extra config line switches on the bed rule for this server only.
        TestServer server = TestServer.start(runDir, "requireBedForHomes = true");
        // Alice first tries with no bed nearby; a bed is then placed 2 blocks away; bob, moved
        // near the same bed, tries to claim it; then bob breaks the bed and alice tries to go
        // home.
        String out = server.run("@join alice", "@join bob", "@as alice sethome",
                "@setblock 2 64 0 minecraft:red_bed[facing=east]", "@as alice sethome", "@tp bob 1 64 1",
                "@as bob sethome", "@break bob 3 64 0", "@as alice home");
        assertTrue(out.contains("[alice] §cYou must be within 2 blocks of a bed to set a home."), out);
        assertTrue(out.contains("[alice] §aHome \"default\" set at 0.5, 64.0, 0.5 in overworld"), out);
        assertTrue(out.contains("[bob] §cThis bed is already claimed by another player."), out);
        assertTrue(out.contains("[alice] §cYour home \"default\" is disabled because its bed was destroyed."), out);
        // Bob places a new bed where the old one stood, and alice's home works again.
        out = server.run("@place bob 2 64 0 minecraft:red_bed[facing=east]", "@as alice home");
        assertTrue(out.contains("[alice] §aWelcome home!"), out);
        server.stop();
    }

    /**
     * Reads the custom name of every armor stand in the level, sorted so the comparison does not
     * depend on entity order; all stands are assumed to be named holograms.
     */
    private static List<String> holograms(ResourceKey<Level> dimension) {
        return ServerLifecycleHooks.getCurrentServer().getLevel(dimension)
                .getEntities(EntityType.ARMOR_STAND, stand -> true).stream()
                .map(stand -> stand.getCustomName().getString()).sorted().toList();
    }

    /** The holograms a player's client is sent. */
    private static List<String> hologramsSentTo(String name) {
        ServerPlayer viewer = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
        // Only the stands that broadcastToPlayer allows for this viewer are kept, which is how the
        // per-viewer holograms are told apart.
        return viewer.serverLevel().getEntities(EntityType.ARMOR_STAND, stand -> stand.broadcastToPlayer(viewer)).stream()
                .map(stand -> stand.getCustomName().getString()).toList();
    }

    /** Holograms over nearby beds per viewer, gone on leaving; a nether claim shows its owner. */
    @Test
    void bedHologramsShowClaimsAndGoAway() throws Exception {
        TestServer server = TestServer.start(runDir, "requireBedForHomes = true");
        // Twenty ticks let the holograms refresh after the bed is placed.
        server.run("@join alice", "@setblock 2 64 0 minecraft:red_bed[facing=east]", "@ticks 20");
        assertEquals(List.of("§e○ Available for home"), holograms(Level.OVERWORLD));
        server.run("@as alice sethome", "@join bob", "@ticks 20");
        // With two viewers near one claimed bed there is one hologram per viewer: the owner's own
        // label and the one other players see.
        assertEquals(List.of("§a✓ Your Home: default", "§c✗ Claimed by another player"), holograms(Level.OVERWORLD));
        // Bob is sent only the label for other players, never alice's own.
        assertEquals(List.of("§c✗ Claimed by another player"), hologramsSentTo("bob"));
        server.run("@leave alice");
        // Alice's hologram goes away when she leaves, and bob's stays.
        assertEquals(List.of("§c✗ Claimed by another player"), holograms(Level.OVERWORLD));
        server.run("@tp bob 100 64 100", "@ticks 20");
        // Once bob is far from the bed, no hologram is left in the overworld.
        assertEquals(List.of(), holograms(Level.OVERWORLD));

        server.run("@tp bob 0 64 0 the_nether", "@setblock 1 64 0 minecraft:red_bed[facing=east] the_nether",
                "@as bob sethome nether", "@ticks 20");
        // The claim in the nether shows the owner's label to its owner, bob.
        assertEquals(List.of("§a✓ Your Home: nether"), holograms(Level.NETHER));
        server.stop();
    }
}

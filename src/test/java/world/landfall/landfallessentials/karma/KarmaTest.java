/*
 * Starts a TestServer per test and checks karma end to end: the player command, earnings per
 * minute that depend on nearby players and a LuckPerms donor node, admin commands that need op
 * level 2, how karma protects an inventory on death, the API other mods call, and the /map
 * visibility commands. Players are created with "@join", and karma values are set either by
 * console commands or through IKarmaAPI. Amounts are read back from the command output text, where
 * karma is printed as a whole part and two decimals in separate colours.
 */
package world.landfall.landfallessentials.karma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import world.landfall.landfallessentials.Landfallessentials;
import world.landfall.landfallessentials.TestServer;
import world.landfall.landfallessentials.api.karma.IKarmaAPI;
import world.landfall.landfallessentials.api.karma.KarmaTransaction;

class KarmaTest {
    @TempDir
    Path runDir;

    @Test
    void karmaCommandAnswersWithTheThreeKarmaLines() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Only the labels of the three lines are checked, not their values.
        String out = server.run("@join alice", "@as alice karma");
        assertTrue(out.contains("[alice] §eYour current Karma: "), out);
        assertTrue(out.contains("[alice] §eGroup Activity: "), out);
        assertTrue(out.contains("[alice] §eDonor Status: "), out);
        server.stop();
    }

    /** One minute gives 1 + players within 50 blocks of the same level + the LuckPerms donor bonus. */
    @Test
    void everyMinuteEachPlayerEarnsBasePlusNearbyPlayersPlusDonorBonus() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Alice and hank stay at spawn, carol is 30 blocks from alice, bob is 300 blocks away and
        // hank is in the nether; 1200 ticks is one minute at 20 ticks a second.
        server.run("@join alice", "@join bob", "@join carol", "@join hank", "@tp carol 30 64 0", "@tp bob 300 64 0",
                "@tp hank 300 64 0 the_nether", "@perm alice landfallessentials.karma.donorperk.50 true", "@ticks 1200");
        String out = server.run("@as alice karma", "@as bob karma", "@as carol karma", "@as hank karma");
        // Hank only gets the base 1, because players in another level do not count even when they
        // are near in coordinates.
        assertTrue(out.contains("[hank] §eYour current Karma: §71§8.00"), out);
        // Alice gets 1 base + 1 for carol within 50 blocks + 0.5 from the donor node = 2.50.
        assertTrue(out.contains("[alice] §eYour current Karma: §72§8.50"), out);
        assertTrue(out.contains("(+0.5)"), out);
        assertTrue(out.contains("[bob] §eYour current Karma: §71§8.00"), out);
        // Carol gets 1 base + 1 for alice = 2.00, with no donor bonus.
        assertTrue(out.contains("[carol] §eYour current Karma: §72§8.00"), out);
        server.stop();
    }

    /** The admin branches need op level 2; set, add, add @a, get, debug and info answer. */
    @Test
    void adminKarmaCommandsNeedOpTwo() throws Exception {
        TestServer server = TestServer.start(runDir);
        server.run("@join alice", "@join bob", "@op alice 2");
        // Bob has no op level, so neither the set nor the get branch should answer him.
        String refused = server.run("@as bob karma set alice 99", "@as bob karma get alice");
        assertFalse(refused.contains("Set Karma") || refused.contains("alice's Karma"), refused);
        // Bob is set to 40, gets +5 and then +3 from the @a branch: 40 + 5 + 3 = 48.
        String out = server.run("@as alice karma set bob 40", "@as alice karma add bob 5",
                "@as alice karma add @a 3", "@as alice karma get bob", "@as alice karma debug bob",
                "@as alice karma debug", "@as alice karma info");
        assertTrue(out.contains("[bob] §eYour Karma has been set to: §a40"), out);
        assertTrue(out.contains("[alice] §eSet Karma for bob to §a40"), out);
        assertTrue(out.contains("[alice] §eAdded §a5 §eKarma to bob"), out);
        // Both joined players are counted by the @a branch.
        assertTrue(out.contains("[alice] §eAdded §a3 §eKarma to all players (2 players affected)"), out);
        assertTrue(out.contains("[alice] §ebob's Karma: §748§8.00"), out);
        assertTrue(out.contains("[alice] §e--- §6Debug for bob §e---"), out);
        assertTrue(out.contains("[alice] §6Total Bonus: §a2.00 karma per minute"), out);
        assertTrue(out.contains("[alice] §6How to Earn Karma:"), out);
        server.stop();
    }

    /**
     * At the threshold the inventory and Curios come back after respawn, conduits drop, the
     * threshold and then the percentage are charged; below it the items are lost.
     */
    @Test
    void karmaAtTheThresholdKeepsTheInventoryOnDeath() throws Exception {
        // Two config lines set the keep-inventory threshold to 150 and the death penalty to 10%.
        TestServer server = TestServer.start(runDir, "keepInventoryKarmaThreshold = 150",
                "deathKarmaLossPercentage = 0.1");
        // Lines without "@" run as console commands, which is how karma is set here without opping
        // a player.
        server.run("@join alice", "@join bob", "karma set alice 200", "karma set bob 20",
                "@give alice landfallessentials:ricks_scroll 3", "@give alice landfallessentials:dominion_conduit",
                "@curio alice ring landfallessentials:astolfo_votive", "@give bob landfallessentials:ricks_scroll 2");
        String out = server.run("@die alice", "@inv alice", "karma get alice", "@die bob", "@inv bob", "karma get bob");
        assertTrue(out.contains("[alice] §6Your conduits have been dropped and cannot be protected by karma."), out);
        // Alice's 200 karma is at least 150, so the threshold is charged first: 200 − 150 = 50.
        assertTrue(out.contains("[alice] §aYour karma protected your inventory! §7(-150 karma)"), out);
        // The 10% penalty is then taken from what remains: 10% of 50 = 5, leaving 45.
        assertTrue(out.contains("[alice] §7You also lost §c5 karma §7from death (10% penalty)"), out);
        assertTrue(out.contains("[alice inv] 0: 3 ricks_scroll"), out);
        assertTrue(out.contains("[alice inv] curio ring/0: 1 astolfo_votive"), out);
        // The conduit is not kept in slot 1, as the dropped-conduits message says.
        assertFalse(out.contains("[alice inv] 1: 1 dominion_conduit"), out);
        assertTrue(out.contains("[console] §ealice's Karma: §745§8.00"), out);
        // Bob's 20 is below the threshold, so he keeps nothing.
        assertTrue(out.contains("[bob] §cYou need 150 karma to keep your inventory. You only have 20."), out);
        assertFalse(out.contains("[bob inv] 0:"), out);
        // Bob still pays the 10% penalty: 20 − 2 = 18.
        assertTrue(out.contains("[console] §ebob's Karma: §718§8.00"), out);
        server.stop();
    }

    /** Other mods change karma through the API; transactions apply only on commit. */
    @Test
    void karmaApiChangesKarmaWithTransactionsBatchesAndTopList() throws Exception {
        TestServer server = TestServer.start(runDir);
        server.run("@join alice", "@join bob");
        MinecraftServer mc = ServerLifecycleHooks.getCurrentServer();
        IKarmaAPI api = Landfallessentials.getKarmaAPI();
        var alice = mc.getPlayerList().getPlayerByName("alice");
        UUID aliceId = alice.getUUID();
        UUID bobId = mc.getPlayerList().getPlayerByName("bob").getUUID();

        // 10, then +5 = 15, then −3 = 12.
        assertTrue(api.setKarma(alice, 10, "test") && api.addKarma(alice, 5, "test") && api.removeKarma(alice, 3, "test"));
        // Spending 13 out of 12 fails and leaves the balance unchanged; spending 2 then leaves 10.
        assertFalse(api.spendKarma(alice, 13, "test"));
        assertTrue(api.spendKarma(alice, 2, "test"));
        assertEquals(10, api.getKarma(alice));

        // The transaction starts from the current 10 and only records +5 and −2.
        KarmaTransaction tx = api.beginTransaction(aliceId).add(5, null).remove(2, null);
        assertEquals(10, tx.getInitialKarma());
        // The planned result is 10 + 5 − 2 = 13, while the stored karma stays at 10 until the
        // commit.
        assertEquals(13, tx.calculateFinalKarma());
        assertEquals(10, api.getKarma(aliceId, mc));
        assertTrue(api.commitTransaction(tx, mc));
        // A transaction that is rolled back can no longer be committed, so its set to 0 never
        // applies.
        KarmaTransaction dropped = api.beginTransaction(aliceId).set(0, null);
        api.rollbackTransaction(dropped);
        assertFalse(api.commitTransaction(dropped, mc));
        assertEquals(13, api.getKarma(alice));

        // The batch gives alice +2 (13 → 15) and bob +20, and reports success for each id.
        assertEquals(Map.of(aliceId, true, bobId, true), api.addKarmaBatch(Map.of(aliceId, 2, bobId, 20), mc, "test"));
        // The top list is ordered highest first, so bob with his 20 added ranks above alice's 15.
        assertEquals(List.of(bobId, aliceId), new ArrayList<>(api.getTopKarmaPlayers(2, mc).keySet()));
        assertTrue(server.run("karma get alice").contains("[console] §ealice's Karma: §715§8.00"));
        server.stop();
    }

    /** /map shows, hides and toggles the player on the web map. */
    @Test
    void mapCommandsShowHideAndToggleThePlayer() throws Exception {
        TestServer server = TestServer.start(runDir);
        server.run("@join alice");
        // The status line before and after hiding shows the flag was changed; the "is now hidden"
        // line may be a notice to other listeners.
        String out = server.run("@as alice map", "@as alice map hide", "@as alice map");
        assertTrue(out.contains("[alice] §eYou are currently §avisible §eon the map."), out);
        assertTrue(out.contains(" is now hidden on the map"), out);
        assertTrue(out.contains("[alice] §eYou are now §chidden §eon the map."), out);
        assertTrue(out.contains("[alice] §eYou are currently §chidden §eon the map."), out);
        // Toggling a hidden player shows them again, and "show" on a visible player keeps them
        // visible.
        out = server.run("@as alice map toggle", "@as alice map show");
        assertTrue(out.contains(" is now shown on the map"), out);
        assertTrue(out.contains("[alice] §eYou are now §avisible §eon the map."), out);
        server.stop();
    }
}

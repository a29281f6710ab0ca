/*
 * Tests server commands through TestServer: each test starts a fresh server in its own temporary
 * folder, runs player and console lines, checks the printed output and stops the server. Lines
 * starting with @ act through the harness, for example joining, granting nodes, teleporting,
 * killing or ticking, while the others run from the console, as the console reply to karma get
 * shows.
 */
package world.landfall.landfallessentials.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import world.landfall.landfallessentials.TestServer;

class CommandTest {
    /**
     * An instance field, so each test gets its own folder and server data.
     */
    @TempDir
    Path runDir;

    /** /back needs its node; refusals, one paid return to the death spot, a nether death back to the nether. */
    @Test
    void backReturnsOnceToTheDeathSpotForKarma() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Without the node, /back does not exist for alice and the command is reported unknown.
        String out = server.run("@join alice", "@as alice back");
        assertTrue(out.contains("[alice] Unknown or incomplete command"), out);
        // Once the node is granted, /back first fails for want of a recorded death, then, after
        // dying at 10 64 10 with no karma, fails on the 100 karma cost.
        out = server.run("@perm alice landfallessentials.command.back true", "@as alice back", "@tp alice 10 64 10",
                "@die alice", "@as alice back");
        assertTrue(out.contains("[alice] §cYou have no previous death location recorded."), out);
        assertTrue(out.contains("[alice] §cYou do not have enough karma to use /back. Cost: 100 karma."), out);
        // With 150 karma the return succeeds and leaves 50; the second /back fails because the
        // death spot is used up after one return.
        out = server.run("karma set alice 150", "@as alice back", "karma get alice", "@as alice back");
        assertTrue(out.contains("[alice teleport] 10.00, 64.00, 10.00 in minecraft:overworld"), out);
        assertTrue(out.contains("[alice] §aTeleported back to your last death location. 100 karma deducted."), out);
        assertTrue(out.contains("[console] §ealice's Karma: §750"), out);
        assertTrue(out.contains("[alice] §cYou have no previous death location recorded."), out);
        // A balance equal to the cost is enough, and a nether death returns alice to the nether,
        // not to the overworld.
        out = server.run("@tp alice 5 70 5 the_nether", "@die alice", "karma set alice 100", "@as alice back");
        assertTrue(out.contains("[alice teleport] 5.00, 70.00, 5.00 in minecraft:the_nether"), out);
        server.stop();
    }

    /** The portable menus open the ender chest, crafting and anvil menus and award the vanilla stats. */
    @Test
    void portableMenusOpenAndAwardStats() throws Exception {
        TestServer server = TestServer.start(runDir);
        // enderchest and ec give 2 ender chest stats, workbench, wb and craft give 3 crafting
        // stats, and anvil gives 1.
        String out = server.run("@join alice", "@as alice enderchest", "@as alice ec", "@as alice workbench",
                "@as alice wb", "@as alice craft", "@as alice anvil");
        assertTrue(out.contains("[alice menu] container.enderchest: ChestMenu PlayerEnderChestContainer(27 slots)"), out);
        assertTrue(out.contains("[alice stat] minecraft:open_enderchest = 2"), out);
        assertTrue(out.contains("[alice menu] container.crafting: VirtualCraftingMenu"), out);
        assertTrue(out.contains("[alice stat] minecraft:interact_with_crafting_table = 3"), out);
        assertTrue(out.contains("[alice menu] container.repair: AnvilMenu"), out);
        assertTrue(out.contains("[alice stat] minecraft:interact_with_anvil = 1"), out);
        server.stop();
    }

    /**
     * Sets food to 4 of 20 so that any refill shows in the state line; health and saturation are
     * left as they are.
     */
    private static void starve(String name) {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayerByName(name);
        player.getFoodData().setFoodLevel(4);
    }

    /** /feed and /feeder need op 2 or their LuckPerms node; auto-feed fills the bar every tick until toggled off. */
    @Test
    void feedAndAutoFeedFollowPermissions() throws Exception {
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice", "@join bob", "@as alice feed");
        assertTrue(out.contains("[alice] Unknown or incomplete command"), out);
        starve("alice");
        // /feed fills health, food and saturation to 20 each.
        out = server.run("@perm alice landfallessentials.command.feed true", "@as alice feed", "@state alice");
        assertTrue(out.contains("[alice] §aYou feel full."), out);
        assertTrue(out.contains("[alice state] health 20.0/20.0, food 20, saturation 20.0"), out);

        // Op level 2 grants /feeder to bob without the node; this first call switches auto-feed
        // on.
        server.run("@op bob 2", "@as bob feeder");
        starve("bob");
        // A single tick refills bob's food, and the next /feeder switches auto-feed off.
        out = server.run("@ticks 1", "@state bob", "@as bob feeder");
        assertTrue(out.contains("food 20, saturation 20.0"), out);
        assertTrue(out.contains("[bob] §eAuto-feed §cdisabled§e."), out);
        starve("bob");
        // With auto-feed off a tick leaves food below 20.
        out = server.run("@ticks 1", "@state bob");
        assertFalse(out.contains("food 20,"), out);
        server.stop();
    }
}

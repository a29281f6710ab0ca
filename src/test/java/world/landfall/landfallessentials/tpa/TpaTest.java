/*
 * Runs scripted tpa sessions on a test server and checks the chat lines, clickable buttons,
 * vanilla teleports and karma balances that result. The first test follows two accepted requests,
 * one in each direction, with a cooldown refusal between them; the second covers cancel, deny,
 * refusal for lack of karma and the timeout, each reported to both sides.
 */
package world.landfall.landfallessentials.tpa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestServer;

class TpaTest {
    @TempDir
    Path runDir;

    /** /tpa and /tpahere, accepted, move the right player by the vanilla tp and charge tpaKarmaCost. */
    @Test
    void acceptedRequestsTeleportAndChargeKarma() throws Exception {
        TestServer server = TestServer.start(runDir);
        // alice starts at 120 and pays 50 when bob accepts, leaving the 70 read back by karma get;
        // her next tpa, sent at once, gets the wait reply. In the tpahere leg alice is again the
        // one moved, to bob's new spot at 50 64 50.
        String out = server.run("@join alice", "@join bob", "@tp bob 30 64 30", "karma set alice 120", "karma set bob 50",
                "@as alice tpa bob", "@as bob tpaccept alice", "karma get alice", "@as alice tpa bob",
                "@tp bob 50 64 50", "@as bob tpahere alice", "@as alice tpaccept bob");
        assertTrue(out.contains("[bob] [TPA] alice wants to teleport to you (alice -> You). [✔ Accept] [✘ Deny]"), out);
        assertTrue(out.contains("click \" [✔ Accept]\": run_command /tpaccept alice"), out);
        assertTrue(out.contains("[alice teleport] 30.00, 64.00, 30.00 in minecraft:overworld"), out);
        assertTrue(out.contains("[alice] [TPA] bob accepted your teleport request. (-50 karma)"), out);
        assertTrue(out.contains("[console] §ealice's Karma: §770"), out);
        assertTrue(out.contains("[alice] [TPA] You must wait "), out);
        assertTrue(out.contains("[alice teleport] 50.00, 64.00, 50.00 in minecraft:overworld"), out);
        server.stop();
    }

    /** /tpacancel tells the target, a request left 60 s times out for both; deny and too little karma. */
    @Test
    void cancelDenyKarmaRefusalAndTimeout() throws Exception {
        TestServer server = TestServer.start(runDir);
        // carol's karma is never set, so her second request fails at tpaccept with have 0: the
        // requester must hold the cost. @wait 61 goes past the 60 s limit, and the 20 ticks after
        // it let the expiry be reported to both players.
        String out = server.run("@join alice", "@join bob", "@join carol", "@as alice tpa bob", "@as alice tpacancel",
                "@as carol tpa bob", "@as bob tpdeny carol", "@as carol tpa bob", "@as bob tpaccept carol",
                "@as alice tpa bob", "@wait 61", "@ticks 20");
        assertTrue(out.contains("[bob] [TPA] alice cancelled their teleport request to you."), out);
        assertTrue(out.contains("[carol] [TPA] bob denied your teleport request."), out);
        assertTrue(out.contains("[carol] [TPA] You don't have enough karma to complete the teleport! (need 50, have 0)"), out);
        assertTrue(out.contains("[alice] [TPA] Your teleport request to bob has timed out."), out);
        assertTrue(out.contains("[bob] [TPA] The teleport request from alice has timed out."), out);
        server.stop();
    }
}

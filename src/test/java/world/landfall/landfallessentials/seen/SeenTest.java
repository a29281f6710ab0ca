/*
 * Drives a test server through a scripted session and searches the collected output for the /seen
 * and /seenlist replies, each tagged with its receiver in brackets. The server is then stopped and
 * started again on the same run directory, so the second half relies on bob's logout time having
 * been kept there.
 */
package world.landfall.landfallessentials.seen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestServer;

class SeenTest {
    @TempDir
    Path runDir;

    /** /seen for online, offline (partial name) and unknown players, /seenlist, kept over a restart. */
    @Test
    void seenReportsOnlineAndLastSeenAndSurvivesARestart() throws Exception {
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice", "@join bob", "@as alice seen bob", "@leave bob", "@as alice seen bo",
                "@as alice seen zed", "@as alice seenlist");
        assertTrue(out.contains("[alice] [Seen] bob is currently online."), out);
        assertTrue(out.contains("[alice] [Seen] bob was last seen 0 seconds ago ("), out);
        assertTrue(out.contains("[alice] [Seen] Player 'zed' not found."), out);
        assertTrue(out.contains("[alice] [Seen] ===== Player Logout Times (Page 1/1) ====="), out);
        assertTrue(out.contains("[alice] [Seen] bob: 0 seconds ago ("), out);
        server.stop();

        server = TestServer.start(runDir);
        // bobby is online and his name starts with bob, yet the expected reply is bob's last-seen
        // line, so an exact stored name must win over an online prefix match.
        out = server.run("@join alice", "@join bobby", "@as alice seen bob");
        assertTrue(out.contains("[alice] [Seen] bob was last seen "), out);
        server.stop();
    }
}

package world.landfall.landfallessentials.karma;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestServer;

class KarmaJobsTest {
    @TempDir
    Path runDir;

    @Test
    void karmaCommandAnswersWithTheThreeKarmaLines() throws Exception {
        TestServer server = TestServer.start(runDir);
        String out = server.run("@join alice", "@as alice karma");
        assertTrue(out.contains("[alice] §eYour current Karma: "), out);
        assertTrue(out.contains("[alice] §eGroup Activity: "), out);
        assertTrue(out.contains("[alice] §eDonor Status: "), out);
        server.stop();
    }
}

package world.landfall.landfallessentials.client;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestClient;

class ClientJobsTest {
    @TempDir
    Path runDir;

    @Test
    void explore() {
        TestClient client = TestClient.start(runDir);
        String out = client.started + client.run("@screen", "@click Continue Anyway", "@screen", "@swing landfallessentials:snowbreaker_new", "@swing");
        System.err.println("=====OUT\n" + out + "\n=====END");
    }
}

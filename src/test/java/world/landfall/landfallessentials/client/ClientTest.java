/*
 * Checks the client start through one TestClient booted in @BeforeAll into a temporary folder and
 * shared by every test. Tests read the startup output kept in client.started or run console lines
 * and check the printed lines. The client is shared, so a screen change made by one test stays for
 * the tests after it.
 */
package world.landfall.landfallessentials.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.landfall.landfallessentials.TestClient;

/** The client start (one per JVM, shared by the tests here). */
class ClientTest {
    @TempDir
    static Path runDir;
    static TestClient client;

    @BeforeAll
    static void start() {
        client = TestClient.start(runDir);
    }

    /** Below 8 GiB of heap the title screen gives way to the warning once; at 8 GiB or more it stays. */
    @Test
    void lowRamWarningReplacesTheTitleScreenOnce() {
        // Integer division rounds down, so a 7.9 GiB heap counts as 7 and takes the warning path.
        if (Runtime.getRuntime().maxMemory() / (1024L * 1024 * 1024) >= 8) {
            // With enough heap no warning screen appears and the title screen is the last thing
            // printed at start.
            assertTrue(client.started.endsWith("[client] screen: TitleScreen\n"), client.started);
            return;
        }
        assertTrue(client.started.contains("[client] screen: LowRAMWarningScreen"), client.started);
        String out = client.run("@screen");
        assertTrue(out.contains("[screen] LowRAMWarningScreen \"Low RAM Warning\""), out);
        // Equal first and last indexes rule out a second background line on the warning screen.
        assertEquals(out.indexOf("[screen]   background"), out.lastIndexOf("[screen]   background"), out);
        // The background line must come before the colour value printed for it.
        assertTrue(out.indexOf("[screen]   background") < out.indexOf("#CC000000"), out);
        assertTrue(out.contains("[screen]   button \"Continue Anyway\""), out);
        assertTrue(out.contains("[screen]   button \"Exit Game\""), out);
        assertTrue(out.contains("[screen]   text \"This modpack requires at least 8 GB for optimal performance\""), out);
        // Clicking Continue Anyway must lead to the title screen, with no warning screen printed
        // again.
        out = client.run("@click Continue Anyway", "@screen");
        assertTrue(out.contains("[client] screen: TitleScreen"), out);
        assertTrue(out.contains("[screen] TitleScreen"), out);
        assertFalse(out.contains("LowRAMWarningScreen"), out);
    }

    /** Conduit tints and the hammer's item and thrown renderers are registered. */
    @Test
    void conduitTintsAndHammerRendererAreRegistered() {
        assertTrue(client.started.contains("[client] entity renderer landfallessentials:thrown_snowbreaker: ThrownSnowbreakerRenderer"),
                client.started);
        assertTrue(client.started.contains("[client] item renderer landfallessentials:snowbreaker_new: SnowbreakerItemRenderer drew {"),
                client.started);
        // Looks the texture up on the test classpath.
        assertNotNull(getClass().getResource("/assets/landfallessentials/textures/item/snowbreaker_3d.png"), "the hammer's texture ships");
        assertTrue(client.started.contains("[client] item colour landfallessentials:continuum_conduit: layer 0 #CC00FF00, layer 1 #CC90EE90"),
                client.started);
        assertTrue(client.started.contains("[client] item colour landfallessentials:silence_conduit: layer 0 #CCC0C0C0, layer 1 #CCDCDCDC"),
                client.started);
    }

    /** Swinging the hammer at the air asks the server to throw it; another item does not. */
    @Test
    void swingingTheHammerSendsTheThrowRequest() {
        // Swinging another of the mod's items must send no throw request.
        String out = client.run("@swing landfallessentials:cotswold");
        assertFalse(out.contains("throw_snowbreaker"), out);
        out = client.run("@swing landfallessentials:snowbreaker_new");
        // The hammer swing must print the packet going from the client to the throw_snowbreaker
        // channel.
        assertTrue(out.contains("[client -> landfallessentials:throw_snowbreaker]"), out);
    }
}

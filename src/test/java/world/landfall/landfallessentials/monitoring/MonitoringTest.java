/*
 * Checks TPS statistics, TPS alerts and webhook messages against a small HTTP server on a loopback
 * port that plays the role of the Discord webhook. Each test starts the receiver before it runs
 * and stops it after, and points the mod's config at the receiver's port with webhookConfig. Every
 * body posted to the receiver is queued, so tests take posts out of the queue in order, with a
 * timeout where the mod posts asynchronously.
 */
package world.landfall.landfallessentials.monitoring;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import world.landfall.landfallessentials.TestServer;

class MonitoringTest {
    @TempDir
    Path runDir;

    /** A Discord-style receiver on a loopback port; every POSTed body lands in the queue. */
    private HttpServer receiver;
    /**
     * Filled by the receiver's handler thread and drained by the test thread, so it has to be a
     * thread-safe queue.
     */
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    @BeforeEach
    void startReceiver() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 leaves the queue length to the system
        // default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length −1 answers with no body, which is enough for the mod's client.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
    }

    private String[] webhookConfig(boolean enabled) {
        // Builds the two config lines that turn webhooks on or off and point them at this test's
        // receiver.
        return new String[] {"webhookEnabled = " + enabled,
                "webhookUrl = \"http://127.0.0.1:" + receiver.getAddress().getPort() + "/webhook\""};
    }

    /** /tps for op 1, /tps reset only for op 2. */
    @Test
    void tpsShowsStatisticsAndResetNeedsOpTwo() throws Exception {
        TestServer server = TestServer.start(runDir);
        // Forty ticks give the monitor some data to report; op level 1 is enough for /tps but not
        // for reset.
        server.run("@join alice", "@op alice 1", "@ticks 40");
        String out = server.run("@as alice tps", "@as alice tps reset");
        assertTrue(out.contains("[alice] §6=== TPS Statistics ==="), out);
        assertTrue(out.contains("[alice] §7Alert Threshold: "), out);
        // Reset is refused at op level 1.
        assertFalse(out.contains("TPS monitoring has been reset"), out);
        out = server.run("@op alice 2", "@as alice tps reset");
        assertTrue(out.contains("[alice] §aTPS monitoring has been reset. New data will be collected starting now."), out);
        server.stop();
    }

    /** A minute of low TPS makes the monitor post an alert to the webhook. */
    @Test
    void lowTpsForAMinutePostsAnAlert() throws Exception {
        TestServer server = TestServer.start(runDir, webhookConfig(true));
        // The mod's log (slf4j-simple) goes to standard error.
        PrintStream originalErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer so the alert log line can be checked, and it is
        // restored in finally even if the loop throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String alert = null;
        try {
            // Each pass runs 2 ticks and then waits 1 real second, holding the server at about 2
            // TPS, for at most 90 seconds or until an alert is posted.
            for (int second = 0; second < 90 && alert == null; second++) {
                server.run("@ticks 2", "@wait 1");
                // poll does not block, so the loop moves on at once when nothing has been posted
                // yet.
                alert = posted.poll();
            }
        } finally {
            System.setErr(originalErr);
        }
        assertNotNull(alert, "no TPS alert after 90 s at about 2 TPS");
        assertTrue(alert.contains("\"title\":\"CRITICAL: Server TPS very low\""), alert);
        String logged = log.toString(StandardCharsets.UTF_8);
        // The log line must give both TPS values with two decimals, a threshold of 15.0 and the
        // critical flag.
        assertTrue(logged.matches("(?s).*TPS Alert: Current=\\d+\\.\\d\\d, Average=\\d+\\.\\d\\d, Threshold=15\\.0, Critical=true\n.*"),
                logged);
        String out = server.run("tps");
        // The console /tps now shows the current TPS below the threshold and webhooks on.
        assertTrue(out.contains("§c[BELOW]") && out.contains("Webhooks ON"), out);
        server.stop();
    }

    /** Each /webhooktest kind posts its message; nothing is posted once webhooks are off. */
    @Test
    void webhookTestPostsEachKindAndNothingWhenDisabled() throws Exception {
        TestServer server = TestServer.start(runDir, webhookConfig(true));
        String out = server.run("@join alice", "@op alice 1", "@as alice webhooktest");
        // At op level 1 alice is refused, so no sending message comes back.
        assertFalse(out.contains("Sending"), out);
        // The four console runs post five bodies, because the tps kind sends both a warning and a
        // critical alert.
        out = server.run("webhooktest", "webhooktest conduit", "webhooktest tps", "webhooktest system");
        assertTrue(out.contains("[console] §aBasic webhook test message sent! Check your Discord channel."), out);
        assertTrue(out.contains("[console] §aTest TPS alerts sent (warning + critical)! Check your Discord channel."), out);
        StringBuilder bodies = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Each post is waited for up to 10 seconds, because sending happens off the command
            // thread.
            String body = posted.poll(10, TimeUnit.SECONDS);
            assertNotNull(body, "only " + i + " posts: " + bodies);
            bodies.append(body).append('\n');
        }
        for (String title : new String[] {"Webhook Test", "Conduit Destroyed", "Warning: Server TPS low",
                "CRITICAL: Server TPS very low", "Test System Alert"}) {
            assertTrue(bodies.toString().contains("\"title\":\"" + title + "\""), bodies.toString());
        }
        assertTrue(bodies.toString().contains("\"username\":\"Landfall Essentials\""), bodies.toString());

        // The config file is rewritten with webhooks off, and the 20 ticks give the server time to
        // load the change.
        Files.writeString(runDir.resolve("config/landfallessentials-common.toml"),
                String.join("\n", webhookConfig(false)) + "\n");
        server.run("@ticks 20");
        out = server.run("webhooktest", "webhooktest system");
        assertTrue(out.contains("[console] §cWebhook is disabled in the configuration."), out);
        // After two seconds with nothing in the queue, nothing was posted while webhooks were off.
        assertNull(posted.poll(2, TimeUnit.SECONDS));
        server.stop();
    }

    /** A dropped conduit that falls out of the world posts a destruction alert. */
    @Test
    void conduitFallingOutOfTheWorldPostsADestructionAlert() throws Exception {
        TestServer server = TestServer.start(runDir, webhookConfig(true));
        // Alice is moved to y −200, below the world, so the conduit she drops falls out of it
        // within the 20 ticks.
        server.run("@join alice", "@give alice landfallessentials:dominion_conduit", "@tp alice 0 -200 0",
                "@drop alice", "@ticks 20");
        String body = posted.poll(10, TimeUnit.SECONDS);
        assertNotNull(body, "no destruction alert");
        // The alert names the conduit type as DOMINION.
        assertTrue(body.contains("\"title\":\"Conduit Destroyed\"") && body.contains("\"value\":\"DOMINION\""), body);
        server.stop();
    }
}

/*
 * Sends webhook alerts: the public methods fill in title, description and name-value field pairs
 * for their AlertType, and each passes them to send. send reads the configuration, builds a JSON
 * body holding one embed, and posts it through one shared HttpClient without waiting for the
 * reply. Results are only logged: network errors and exceptions at error level, non-2xx replies at
 * warning level.
 */
package world.landfall.landfallessentials.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import world.landfall.landfallessentials.Config;

/**
 * Posts Discord-style webhook alerts to {@link Config#webhookUrl}. Sending happens off the calling
 * thread; failures are only logged, never thrown into the caller.
 */
public class WebhookUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebhookUtil.class);
    /**
     * One client is shared by every alert; its 10 second limit covers connecting, and each request
     * sets its own 10 second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Kind of alert; gives the embed colour. */
    public enum AlertType {
        TEST(0x3498DB),
        CONDUIT_DESTRUCTION(0xE67E22),
        TPS_WARNING(0xF1C40F),
        TPS_CRITICAL(0xE74C3C),
        SYSTEM_ERROR(0x992D22);

        /**
         * Packed RGB written into the embed's color property.
         */
        private final int color;

        AlertType(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public static void sendTestMessage() {
        send(AlertType.TEST, "Webhook Test",
                "This is a test message from Landfall Essentials. Webhook alerts are working.");
    }

    /**
     * Gives five inline fields; the position is shown to one decimal place per axis.
     */
    public static void sendConduitDestructionAlert(String name, String type, double x, double y, double z,
                                                   String dimension, String reason) {
        send(AlertType.CONDUIT_DESTRUCTION, "Conduit Destroyed",
                "A dropped conduit was destroyed.",
                "Conduit", name,
                "Type", type,
                "Position", String.format("%.1f, %.1f, %.1f", x, y, z),
                "Dimension", dimension,
                "Reason", reason);
    }

    public static void sendTpsAlert(double currentTps, double averageTps, boolean critical) {
        // The critical flag picks the type, title and description together; the threshold field
        // shows the configured alert threshold, not a value passed in.
        send(critical ? AlertType.TPS_CRITICAL : AlertType.TPS_WARNING,
                critical ? "CRITICAL: Server TPS very low" : "Warning: Server TPS low",
                critical ? "Server performance is critically degraded. Immediate attention required."
                        : "Server TPS has dropped below the alert threshold.",
                "Current TPS", String.format("%.2f", currentTps),
                "Average TPS", String.format("%.2f", averageTps),
                "Threshold", String.format("%.1f", Config.alertTpsThreshold));
    }

    /**
     * @param fields alternating field names and values; a trailing name without value is ignored
     */
    public static void sendSystemAlert(AlertType type, String title, String description, String... fields) {
        // Passes the pairs through unchanged, so the same pairing rule as send applies.
        send(type, title, description, fields);
    }

    private static void send(AlertType type, String title, String description, String... fields) {
        try {
            String url = Config.webhookUrl;
            // The URL is read once into a local, so the value checked here is the one posted to; a
            // disabled webhook or blank URL sends nothing and logs nothing.
            if (!Config.webhookEnabled || url == null || url.trim().isEmpty()) {
                return;
            }

            JsonObject embed = new JsonObject();
            embed.addProperty("title", title);
            embed.addProperty("description", description);
            embed.addProperty("color", type.getColor());
            // Instant.toString gives an ISO-8601 UTC time, which the embed timestamp takes.
            embed.addProperty("timestamp", Instant.now().toString());
            JsonArray fieldArray = new JsonArray();
            // Steps over name-value pairs: with five strings, pairs start at 0 and 2, and at 4 the
            // test 5 < 5 fails, so the trailing name is dropped; a null array gives an empty
            // fields list.
            for (int i = 0; fields != null && i + 1 < fields.length; i += 2) {
                JsonObject field = new JsonObject();
                field.addProperty("name", fields[i]);
                field.addProperty("value", fields[i + 1]);
                field.addProperty("inline", true);
                fieldArray.add(field);
            }
            embed.add("fields", fieldArray);

            JsonObject body = new JsonObject();
            body.addProperty("username", Config.webhookUsername);
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            body.add("embeds", embeds);

            // A malformed URL makes URI.create throw here, which the outer catch logs.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // Returns at once; the reply body is discarded and only its status is looked at in the
            // callback.
            CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            LOGGER.error("Failed to send webhook alert '{}': {}", title, error.toString());
                        } else if (response.statusCode() / 100 != 2) {
                            LOGGER.warn("Webhook alert '{}' rejected with HTTP {}", title, response.statusCode());
                        }
                    });
        } catch (Exception e) {
            // Catches failures raised before the request leaves, such as a bad URI; failures after
            // sending reach the callback instead.
            LOGGER.error("Failed to send webhook alert '{}'", title, e);
        }
    }
}

// Stand-in for the Discord-style webhook service: listens on 127.0.0.1, prints each JSON body POSTed to it, answers 204.
package webhook;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Start: {@code java -cp <classes> webhook.WebhookReceiver [port]} (default 8765), then set
 * {@code webhookUrl = "http://127.0.0.1:<port>/webhook"} in config/landfallessentials-common.toml.
 */
public class WebhookReceiver {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (System.out) {
                    System.out.println("[webhook] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                    System.out.flush();
                }
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("[webhook] listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}

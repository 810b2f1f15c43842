// Stand-in for the licence and update server; not the real one. It refuses every key.
// Run: java stubs/LicenseServer.java PORT LATEST_VERSION
// GET /activate?key=KEY answers "invalid"; GET /version answers LATEST_VERSION.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latestVersion = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/activate", exchange -> answer(exchange, "invalid"));
        server.createContext("/version", exchange -> answer(exchange, latestVersion));
        server.start();
        System.out.println("Licence server stand-in on port " + port + ", latest version " + latestVersion);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

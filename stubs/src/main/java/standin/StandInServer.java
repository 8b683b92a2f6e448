package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the servers the plugin talks to and that can't be had here (the broker, the
 * documentation portal, GitLab and its package registry). On 127.0.0.1 it serves a folder:
 * GET returns the file at the request path (404 when missing); POST and PUT need an
 * {@code Authorization}, {@code PRIVATE-TOKEN} or {@code JOB-TOKEN} header (401 without), write
 * each body to a new file under {@code received/}, named after the order and the request path,
 * and answer 201 with the received size and sha256. It prints one line per request.
 *
 * <p>Usage: {@code StandInServer PORT FOLDER}</p>
 */
public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Serving " + Path.of(args[1]).toAbsolutePath() + " on http://127.0.0.1:"
                + server.getAddress().getPort());
    }

    /** Starts the server on {@code port} (0 picks a free one) for {@code folder}. */
    public static HttpServer start(int port, Path folder) throws IOException {
        AtomicInteger order = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                int status = switch (exchange.getRequestMethod()) {
                    case "GET" -> get(exchange, folder.resolve(path.substring(1)).normalize(), folder);
                    case "POST", "PUT" -> receive(exchange, folder, order.incrementAndGet(), path);
                    default -> answer(exchange, 405, "{\"message\":\"405 Method Not Allowed\"}");
                };
                System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
            }
        });
        server.start();
        return server;
    }

    private static int get(HttpExchange exchange, Path file, Path folder) throws IOException {
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            return answer(exchange, 404, "{\"message\":\"404 Not Found\"}");
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
        return 200;
    }

    private static int receive(HttpExchange exchange, Path folder, int number, String path) throws IOException {
        var headers = exchange.getRequestHeaders();
        if (!headers.containsKey("Authorization") && !headers.containsKey("PRIVATE-TOKEN")
                && !headers.containsKey("JOB-TOKEN")) {
            return answer(exchange, 401, "{\"message\":\"401 Unauthorized\"}");
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Path received = folder.resolve("received");
        Files.createDirectories(received);
        Files.write(received.resolve(String.format("%04d%s", number, path.replace('/', '_'))), body);
        return answer(exchange, 201, "{\"receivedBytes\":" + body.length + ",\"sha256\":\"" + sha256(body) + "\"}");
    }

    private static int answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the app's popular-sounds server, which can't be had.
 *
 * A small program on the JDK alone. It serves GET /popular as a JSON array
 * [{"id":"...","popularity":N}, ...], most played first (ties by id), read fresh
 * at each request from a counts file: a sound id and its play count per line,
 * separated by whitespace; blank lines and lines starting with # are ignored.
 * Nothing is canned: the list comes only from the file. Unknown paths answer 404,
 * an unreadable or malformed file answers 500. It listens on loopback only.
 *
 * Run: java stubs/popular-server/PopularServer.java [port] [counts-file]
 * (defaults: 8765 and stubs/popular-server/play_counts.txt)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PopularServer {
    /**
     * Port used when none is given.
     */
    private static final int DEFAULT_PORT = 8765;

    /**
     * Counts file used when none is given.
     */
    private static final String DEFAULT_COUNTS_FILE = "stubs/popular-server/play_counts.txt";

    /**
     * Path that serves the popular sounds.
     */
    private static final String POPULAR_PATH = "/popular";

    /**
     * Starts the server.
     *
     * @param args Optional port and counts file.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path countsFile = Paths.get(args.length > 1 ? args[1] : DEFAULT_COUNTS_FILE);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, countsFile);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Popular-sounds stand-in on http://localhost:" + port + POPULAR_PATH + " reading " + countsFile.toAbsolutePath());
    }

    /**
     * Answers a request.
     *
     * @param exchange   Request and response.
     * @param countsFile File with the play counts.
     */
    private static void handle(HttpExchange exchange, Path countsFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!POPULAR_PATH.equals(path) && !(POPULAR_PATH + "/").equals(path)) {
            send(exchange, 404, "text/plain", "Not found: " + path + "\n");
            return;
        }

        List<Map.Entry<String, Long>> counts;
        try {
            counts = readCounts(countsFile);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot read " + countsFile + ": " + e);
            send(exchange, 500, "text/plain", "Cannot read the play counts\n");
            return;
        }

        // Most played first, ties by id
        counts.sort(Comparator.comparing((Map.Entry<String, Long> e) -> e.getValue()).reversed().thenComparing(Map.Entry::getKey));

        // Write the JSON array
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < counts.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append("{\"id\":\"").append(counts.get(i).getKey()).append("\",\"popularity\":").append(counts.get(i).getValue()).append('}');
        }
        json.append(']');
        send(exchange, 200, "application/json; charset=utf-8", json.toString());
    }

    /**
     * Reads the counts file.
     *
     * @param countsFile File with a sound id and its play count per line.
     * @return List of sound ids with their play counts, in file order.
     */
    private static List<Map.Entry<String, Long>> readCounts(Path countsFile) throws IOException {
        List<Map.Entry<String, Long>> counts = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(countsFile, StandardCharsets.UTF_8)) {
            lineNumber++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] parts = trimmed.split("\\s+");
            if (parts.length != 2) {
                throw new IllegalArgumentException("line " + lineNumber + ": expected <id> <count>");
            }
            counts.add(Map.entry(parts[0], Long.parseLong(parts[1])));
        }
        return counts;
    }

    /**
     * Sends a response.
     *
     * @param exchange    Request and response.
     * @param status      HTTP status code.
     * @param contentType Content type of the body.
     * @param body        Body text.
     */
    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the company gateway and the BI server that it names, which no machine here can
 * reach. It serves the app's calls from a data folder:
 * <ul>
 * <li>GET /firmappsettings/{domain}/2/: gateway/{domain}.json, with "{server}" replaced by this
 * server's address; 404 for an unknown domain.</li>
 * <li>POST {baseUrl}, form fields username=U and password=P: 200 when U:P is a line of users.txt,
 * else 401.</li>
 * <li>GET {baseUrl}app:sw/list, Basic auth: {"1": id, ...}, one id for each charts/{id}.svg in name
 * order; 401 without a known user.</li>
 * <li>GET {baseUrl}app:sw/{id}?format=svg, Basic auth: charts/{id}.svg; 404 for an unknown id.</li>
 * </ul>
 * Run: java stubs/server/standin/BiServer.java PORT DATA_DIR (port 0 takes a free one).
 */
public class BiServer {

    private final Path data;

    private BiServer(Path data) {
        this.data = data;
    }

    /** Starts the server on loopback and returns it; getAddress() gives the port taken. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BiServer handler = new BiServer(data);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String[] gateway = path.split("/");
        if (path.startsWith("/firmappsettings/") && gateway.length == 4 && gateway[3].equals("2")) {
            Path file = data.resolve("gateway").resolve(gateway[2] + ".json");
            if (!gateway[2].matches("[A-Za-z0-9.-]+") || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Unknown domain");
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json", Files.readString(file).replace("{server}", "http://" + host));
        } else if (path.endsWith("/app:sw/list")) {
            if (authorized(exchange)) {
                List<String> ids = chartIds();
                StringBuilder json = new StringBuilder("{");
                for (int i = 0; i < ids.size(); i++) {
                    json.append(i > 0 ? "," : "").append('"').append(i + 1).append("\":\"").append(ids.get(i)).append('"');
                }
                send(exchange, 200, "application/json", json.append('}').toString());
            }
        } else if (path.contains("/app:sw/")) {
            if (authorized(exchange)) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                if (chartIds().contains(id) && "svg".equals(query.get("format"))) {
                    send(exchange, 200, "image/svg+xml", Files.readString(data.resolve("charts").resolve(id + ".svg")));
                } else {
                    send(exchange, 404, "text/plain", "Unknown chart");
                }
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean known = users().contains(form.get("username") + ":" + form.getOrDefault("password", ""));
            send(exchange, known ? 200 : 401, "text/plain", known ? "OK" : "Unauthorized");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Answers 401 itself when the Basic credentials are no known user. */
    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            if (users().contains(pair)) {
                return true;
            }
        }
        send(exchange, 401, "text/plain", "Unauthorized");
        return false;
    }

    private List<String> users() throws IOException {
        return Files.readAllLines(data.resolve("users.txt")).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    }

    private List<String> chartIds() throws IOException {
        try (Stream<Path> files = Files.list(data.resolve("charts"))) {
            return files.map(f -> f.getFileName().toString()).filter(name -> name.endsWith(".svg"))
                    .map(name -> name.substring(0, name.length() - 4)).sorted().collect(Collectors.toList());
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

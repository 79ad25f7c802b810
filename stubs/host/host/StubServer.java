package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the launcher calls: the config server (device validation, preference
 * images), the weather API, the update server and the speed-test file host. One JDK HTTP server
 * answers all their paths from a data folder; the app keeps its host names, and the JVM's
 * http.proxyHost/http.proxyPort settings send its requests here.
 *
 * Run alone: java -cp ... host.StubServer PORT DATA_FOLDER
 */
public class StubServer {

    private final HttpServer server;
    private final File data;

    public StubServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/api/devices/validate", this::validate);
        server.createContext("/services/api/preferences/files", this::preferenceFile);
        server.createContext("/data/2.5/weather", this::weather);
        server.createContext("/", exchange -> send(exchange, new File(data, exchange.getRequestURI().getPath())));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stub server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public HttpServer http() {
        return server;
    }

    /** Sends the JVM's plain HTTP requests, for any host, to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port()));
    }

    /** Stops answering; the proxy settings stay, so late requests end at this closed port. */
    public void stop() {
        server.stop(0);
    }

    /** POST body: a MAC. "true" when it is registered. */
    private void validate(HttpExchange exchange) throws IOException {
        String mac = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        byte[] answer = Boolean.toString(isRegistered(mac)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** The image of the preference asked for, for a registered MAC only. */
    private void preferenceFile(HttpExchange exchange) throws IOException {
        if (!isRegistered(exchange.getRequestHeaders().getFirst("MAC"))) {
            status(exchange, 403);
        } else {
            send(exchange, new File(data, "preferences/" + query(exchange, "preference") + ".png"));
        }
    }

    /** The weather of the city asked for, matched without regard to case. */
    private void weather(HttpExchange exchange) throws IOException {
        String city = query(exchange, "q");
        send(exchange, new File(data, "weather/" + (city == null ? "" : city.toLowerCase(Locale.ROOT)) + ".json"));
    }

    private boolean isRegistered(String mac) throws IOException {
        List<String> macs = Files.readAllLines(new File(data, "macs.txt").toPath());
        for (String registered : macs) {
            if (mac != null && !registered.trim().isEmpty() && registered.trim().equalsIgnoreCase(mac.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            status(exchange, 404);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void status(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}

// Stand-in for the tracking server, which can't be had here: a small working replacement of its
// OsmAnd protocol endpoint, on this machine's loopback. Run it with `java stubs/OsmAndServer.java <port>`.
// GET /?id=..&lat=..&lon=..&timestamp=..&speed=.. answers 200 and prints the position as one line
// (device id, time, lat, lon, speed); without id, lat or lon, or with lat or lon not a number, 400.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OsmAndServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OsmAndServer::handle);
        server.start();
        System.out.println("OsmAnd endpoint on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        int status = 400;
        try {
            if (query.containsKey("id")) {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                System.out.println(query.get("id") + " " + query.getOrDefault("timestamp", "-") + " " + lat + " " + lon
                        + " " + query.getOrDefault("speed", "-"));
                status = 200;
            }
        } catch (NullPointerException | NumberFormatException e) {
            // lat or lon missing or not a number: 400
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}

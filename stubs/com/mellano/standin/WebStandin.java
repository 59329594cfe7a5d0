/*
 * Stand-in for an outside web API (the base the weather, question and places stand-ins share): a
 * small HTTP server on 127.0.0.1 at a free port, answering the GET requests the app makes from a
 * plain text file in the folder named by the system property "start.data". Each request it
 * answered is kept (path and query), so the start and the tests can see what the app asked.
 */
package com.mellano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class WebStandin {

    private HttpServer server;
    /** The data lines (blank lines and "#" comments left out), in file order. */
    protected final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /** Each request answered: path?query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Reads the data file of this name from start.data (none: no lines). */
    protected WebStandin(String fileName) throws IOException {
        String dir = System.getProperty("start.data");
        File file = dir == null || dir.isEmpty() ? null : new File(dir, fileName);
        if (file != null && file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) add(line);
        }
    }

    /** Adds one data line, as if it were the file's next line. */
    public void add(String line) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#")) lines.add(line);
    }

    /** Starts listening on the loopback address at a free port; returns the base address "http://127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        byte[] body;
        String type;
        int status = 200;
        try {
            String[] answer = answer(path, params(query));
            type = answer[0];
            body = answer[1].getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a GET of the path with the query's parameters: {content type, body}. */
    protected abstract String[] answer(String path, Map<String, String> params);

    static Map<String, String> params(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** "lat,lon" as two numbers, or null when the text is not a position. */
    static double[] position(String text) {
        if (text == null || !text.trim().matches("-?[0-9.]+\\s*,\\s*-?[0-9.]+")) return null;
        String[] parts = text.split(",");
        return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
    }

    /** Metres between two points (haversine). */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

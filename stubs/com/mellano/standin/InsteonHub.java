/*
 * Stand-in for an Insteon hub (the home-automation controller on the local network) as the app's
 * DeviceDatabase talks to it over HTTP: GET /3?<messages>=I=3 hands the hub raw PLM messages to send
 * (0262 <device id> <flags> <cmd1> <cmd2> to an Insteon device; 0263 <code> <flag> on the X10 power
 * line, several of them joined by P1 pauses) and is answered 200 with an empty body; GET
 * /buffstatus.xml returns the hub's buffer (the last message with its ACK). Listens on 127.0.0.1 on a
 * free port and keeps each device's state as the commands leave it: Insteon on (11/12) and off
 * (13/14), EZIO output relays on (45) and off (46), X10 units on (2) and off (3) after their address.
 *
 * Filled from insteon.txt in the folder named by the system property "start.data", if there:
 *
 *   login user|password      the hub's login (requests then need HTTP basic authentication)
 *   1A.2B.3C|on              a device's state before the start
 *
 * Blank lines and lines starting with "#" are skipped.
 */
package com.mellano.standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsteonHub {

    /** X10 house letters and unit numbers as their 4-bit codes (A / unit 1 = 6, B / 2 = E, ...). */
    private static final String X10_CODES = "6E2A195D7F3B084C";

    private static final Pattern MESSAGE = Pattern.compile("0262([0-9A-F]{6})([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})|0263([0-9A-F])([0-9A-F])(00|80)");

    private final HttpServer server;
    private final Map<String, String> states = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final Map<Character, List<String>> x10Addressed = new LinkedHashMap<>();
    private String lastMessage = "";
    private int seen;

    private InsteonHub(String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpContext send = server.createContext("/3", this::send);
        HttpContext status = server.createContext("/buffstatus.xml", this::status);
        if (user != null) {
            BasicAuthenticator login = new BasicAuthenticator("Insteon Hub") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && password.equals(p);
                }
            };
            send.setAuthenticator(login);
            status.setAuthenticator(login);
        }
        server.start();
    }

    /** Starts the hub, with the login and states of the start's insteon.txt if there is one. */
    public static InsteonHub start() throws IOException {
        String dir = System.getProperty("start.data");
        File file = dir == null || dir.isEmpty() ? null : new File(dir, "insteon.txt");
        List<String> lines = file != null && file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        String user = null;
        String password = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("login ") && line.indexOf('|') > 0) {
                user = line.substring(6, line.indexOf('|')).trim();
                password = line.substring(line.indexOf('|') + 1).trim();
            }
        }
        InsteonHub hub = new InsteonHub(user, password);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("login ") || line.indexOf('|') < 0) continue;
            hub.states.put(line.substring(0, line.indexOf('|')).trim().toUpperCase(), line.substring(line.indexOf('|') + 1).trim().toLowerCase());
        }
        return hub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The state of a device ("1A.2B.3C", "1A.2B.3C relay 2", X10 "C3"): on, off, or null if never switched. */
    public synchronized String state(String device) {
        return states.get(device.toUpperCase().replace(" RELAY ", " relay "));
    }

    /** What the hub sent out since the last call, one line a message ("1A.2B.3C on"). */
    public synchronized List<String> received() {
        List<String> out = new ArrayList<>(received.subList(seen, received.size()));
        seen = received.size();
        return out;
    }

    public void stop() {
        server.stop(0);
    }

    private void send(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int end = query == null ? -1 : query.indexOf("=I=");
        if (end < 0) {
            answer(exchange, 400, "");
            return;
        }
        String messages = query.substring(0, end).toUpperCase();
        synchronized (this) {
            Matcher m = MESSAGE.matcher(messages);
            while (m.find()) {
                lastMessage = m.group();
                if (m.group(1) != null) insteon(m.group(1), m.group(3), m.group(4));
                else x10(m.group(5).charAt(0), m.group(6).charAt(0), m.group(7).equals("80"));
            }
        }
        answer(exchange, 200, "");
    }

    private void insteon(String id, String cmd1, String cmd2) {
        String device = id.substring(0, 2) + "." + id.substring(2, 4) + "." + id.substring(4, 6);
        String state = null;
        if (cmd1.equals("11") || cmd1.equals("12")) state = "on";
        else if (cmd1.equals("13") || cmd1.equals("14")) state = "off";
        else if (cmd1.equals("45") || cmd1.equals("46")) {
            device += " relay " + (Integer.parseInt(cmd2, 16) + 1);
            state = cmd1.equals("45") ? "on" : "off";
        }
        if (state == null) {
            received.add(device + " command " + cmd1 + cmd2);
            return;
        }
        states.put(device, state);
        received.add(device + " " + state);
    }

    /** An X10 address (flag 00) selects a unit of its house; a function (flag 80) acts on the selected units. */
    private void x10(char house, char code, boolean function) {
        String letter = String.valueOf((char) ('A' + X10_CODES.indexOf(house)));
        List<String> units = x10Addressed.computeIfAbsent(house, h -> new ArrayList<>());
        if (!function) {
            String unit = letter + (X10_CODES.indexOf(code) + 1);
            if (!units.contains(unit)) units.add(unit);
            return;
        }
        String state = code == '2' ? "on" : code == '3' ? "off" : null;
        for (String unit : units) {
            if (state != null) states.put(unit, state);
            received.add(unit + " " + (state != null ? state : "function " + code));
        }
        units.clear();
    }

    private synchronized void status(HttpExchange exchange) throws IOException {
        answer(exchange, 200, "<response><BS>" + lastMessage + (lastMessage.isEmpty() ? "" : "06") + "</BS></response>");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

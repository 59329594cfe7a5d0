/*
 * Stand-in for a mobile carrier's MMS centre (MMSC) on this machine: an HTTP server on 127.0.0.1 (a
 * free port) taking the MMS PDUs phones post to http://127.0.0.1:port/mms. Each m-send-req is decoded
 * (From, To, its parts: content type, name, size) and kept; the answer is an m-send-conf with status
 * OK and a message id, or status "message format corrupt" for a PDU it cannot read.
 */
package com.mellano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MmsCentre {

    /** A message received: its sender, recipients and parts ("content type|name|bytes"). */
    public static class Message {
        public String from;
        public final List<String> to = new ArrayList<>();
        public final List<String> parts = new ArrayList<>();
        public final List<byte[]> data = new ArrayList<>();

        @Override
        public String toString() {
            return from + " -> " + String.join(",", to) + ": " + String.join(", ", parts);
        }
    }

    public final List<Message> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public MmsCentre start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mms", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The address phones post to (the mmsc of the carrier's APN). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] pdu = exchange.getRequestBody().readAllBytes();
        String transaction = "";
        int status = 0x80;
        String messageId = "";
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        try {
            Reader in = new Reader(pdu);
            Message message = new Message();
            transaction = in.decode(message);
            // Accepted messages are only stored in this list; unlike a carrier's MMS centre,
            // nothing is delivered onward and no recipient is notified.
            received.add(message);
            messageId = "M" + received.size();
        } catch (RuntimeException e) {
            status = 0x88;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x81);
        out.write(0x98);
        text(out, transaction);
        out.write(0x8D);
        out.write(0x92);
        out.write(0x92);
        out.write(status);
        if (status == 0x80) {
            out.write(0x8B);
            text(out, messageId);
        }
        byte[] answer = out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(answer);
        }
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /** Reads an m-send-req (WAP-209 encoding): its header fields, then the multipart body. */
    static class Reader {
        final byte[] b;
        int pos;

        Reader(byte[] b) {
            this.b = b;
        }

        int next() {
            if (pos >= b.length) throw new IllegalArgumentException("the PDU ends early");
            return b[pos++] & 0xFF;
        }

        String text() {
            if ((b[pos] & 0xFF) == 0x7F) pos++;
            int start = pos;
            while (next() != 0) { }
            return new String(b, start, pos - 1 - start, StandardCharsets.UTF_8);
        }

        long uintvar() {
            long value = 0;
            int octet;
            do {
                octet = next();
                value = (value << 7) | (octet & 0x7F);
            } while ((octet & 0x80) != 0);
            return value;
        }

        int valueLength() {
            int first = next();
            if (first < 31) return first;
            if (first == 31) return (int) uintvar();
            throw new IllegalArgumentException("not a value length: " + first);
        }

        /** An address text without its "/TYPE=..." suffix. */
        static String address(String text) {
            int type = text.indexOf("/TYPE=");
            return type < 0 ? text : text.substring(0, type);
        }

        /** Fills the message; returns the transaction id. */
        String decode(Message message) {
            if (next() != 0x8C || next() != 0x80) throw new IllegalArgumentException("not an m-send-req");
            String transaction = "";
            while (true) {
                int field = next();
                if (field == 0x98) {
                    transaction = text();
                } else if (field == 0x8D) {
                    next();
                } else if (field == 0x89) {
                    int length = valueLength();
                    int end = pos + length;
                    message.from = next() == 0x80 ? address(text()) : "";
                    pos = end;
                } else if (field == 0x97 || field == 0x82 || field == 0x81) {
                    message.to.add(address(text()));
                } else if (field == 0x96) {
                    text();
                } else if (field == 0x84) {
                    int type = b[pos] & 0xFF;
                    if (type >= 0x80) pos++;
                    else if (type < 31) pos += valueLength();
                    else text();
                    break;
                } else {
                    // Any header field other than those handled above makes the whole PDU count as
                    // unreadable here. A carrier's MMS centre accepts the other m-send-req fields
                    // that the MMS encapsulation defines, such as a date, a message class or a
                    // priority.
                    throw new IllegalArgumentException("a header field this MMS centre does not read: " + field);
                }
            }
            long count = uintvar();
            for (int n = 0; n < count; n++) {
                int headersLength = (int) uintvar();
                int dataLength = (int) uintvar();
                int end = pos + headersLength;
                String type = (b[pos] & 0xFF) >= 0x80 ? "type " + (next() & 0x7F) : text();
                String name = "";
                while (pos < end) {
                    int header = next();
                    if (header == 0x8E) name = text();
                    else { pos = end; }
                }
                byte[] data = new byte[dataLength];
                System.arraycopy(b, pos, data, 0, dataLength);
                pos += dataLength;
                message.parts.add(type + "|" + name + "|" + dataLength);
                message.data.add(data);
            }
            if (message.to.isEmpty()) throw new IllegalArgumentException("no recipient");
            return transaction;
        }
    }
}

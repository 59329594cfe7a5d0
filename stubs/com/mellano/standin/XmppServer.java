/*
 * Stand-in for an XMPP (Jabber) chat server, as the app's chat accounts reach it through Smack:
 * client streams over TCP on 127.0.0.1, a free port, with STARTTLS offered (a certificate for the
 * stream's domain made with the JDK's keytool and trusted by the JVM, as ExchangeServer's; with
 * offerTls false, none is offered), SASL PLAIN login
 * against its users, resource binding, the roster (jabber:iq:roster get), presence, and chat
 * messages routed to the addressee's online sessions (kept until the addressee logs in when it is
 * offline). Other iq requests are answered with a service-unavailable error.
 *
 * Filled from xmpp.txt in the folder named by the system property "start.data", if there, one user
 * a line:
 *
 *   address|password|name|contact address,contact address,...
 *
 * e.g. "ann@chat.local|secret|Ann Lee|bob@chat.local": the contacts are the user's roster, each
 * named by its own line's name. Blank lines and lines starting with "#" are skipped. Every message
 * that passes through it is kept ("from -> to: body") for the start and the tests to see, and
 * send() delivers a message from one of its users as if that user had typed it.
 */
package com.mellano.standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmppServer {

    /** A user: [address, password, name, contacts]. */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, List<String>> offline = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private int seen;
    private final ServerSocket socket;
    private int nextId = 1;
    /** The TLS context of each domain that has been asked for, its certificate made on first use. */
    private static final Map<String, SSLContext> tls = new LinkedHashMap<>();
    /** Whether STARTTLS is offered to new streams. */
    public volatile boolean offerTls = true;

    private XmppServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "XmppServer");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server with the users of start.data's xmpp.txt (none when there is no such file). */
    public static XmppServer start() throws IOException {
        XmppServer server = new XmppServer();
        String dir = System.getProperty("start.data");
        File file = dir == null ? null : new File(dir, "xmpp.txt");
        if (file != null && file.isFile())
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) server.addUser(line);
        return server;
    }

    /** Adds a user from a line of xmpp.txt's form. */
    public synchronized void addUser(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] f = (line + "|||").split("\\|", -1);
        users.put(f[0].trim().toLowerCase(), new String[] { f[0].trim().toLowerCase(), f[1].trim(), f[2].trim(), f[3].trim().toLowerCase() });
        // the domain's certificate is trusted before any client looks for it
        try {
            tlsFor(f[0].trim().toLowerCase().substring(f[0].trim().indexOf('@') + 1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions)) {
                s.write("</stream:stream>");
                s.close();
            }
        }
    }

    /** Every message routed so far, as "from -> to: body". */
    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    /** The messages routed since the last call. */
    public synchronized List<String> received() {
        List<String> out = new ArrayList<>(messages.subList(seen, messages.size()));
        seen = messages.size();
        return out;
    }

    /** Addresses logged in now. */
    public synchronized List<String> online() {
        List<String> out = new ArrayList<>();
        for (Session s : sessions) if (s.jid != null && !out.contains(s.user)) out.add(s.user);
        return out;
    }

    /** A chat message from one of the server's users (address) to another. */
    public void send(String from, String to, String body) {
        route(from.toLowerCase(), null, to, body);
    }

    private void route(String from, String fromJid, String to, String body) {
        String bare = bare(to).toLowerCase();
        String stanza = "<message type='chat' from='" + esc(fromJid != null ? fromJid : from) + "' to='" + esc(to) + "' id='m" + (nextId++)
                + "'><body>" + esc(body) + "</body></message>";
        List<Session> targets = new ArrayList<>();
        synchronized (this) {
            messages.add(from + " -> " + bare + ": " + body);
            for (Session s : sessions) if (s.jid != null && s.user.equals(bare)) targets.add(s);
            if (targets.isEmpty()) offline.computeIfAbsent(bare, k -> new ArrayList<>()).add(stanza);
        }
        for (Session s : targets) s.write(stanza);
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Session session = new Session(client);
                synchronized (this) {
                    sessions.add(session);
                }
                Thread t = new Thread(session::run, "XmppServer session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A TLS context whose certificate names the domain, made with keytool and trusted by the JVM. */
    static synchronized SSLContext tlsFor(String domain) throws Exception {
        SSLContext ssl = tls.get(domain);
        if (ssl == null) tls.put(domain, ssl = ExchangeServer.trustedContext("xmpp", "CN=" + domain, "SAN=dns:" + domain));
        return ssl;
    }

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** One client connection: reads the stream's top-level elements and answers them. */
    class Session {
        final Socket client;
        Reader in;
        OutputStream out;
        String domain = "localhost";
        boolean secure;
        String user;
        String jid;

        Session(Socket client) {
            this.client = client;
        }

        void run() {
            try {
                in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
                out = client.getOutputStream();
                for (String element; (element = next()) != null; ) handle(element);
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        void close() {
            synchronized (XmppServer.this) {
                sessions.remove(this);
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }

        synchronized void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /**
         * The next top-level piece of the stream: a stream header ("<stream:stream ...>"), its end
         * ("</stream:stream>") or one whole stanza; null at the end of the connection.
         */
        String next() throws IOException {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            while (true) {
                int c = in.read();
                if (c < 0) return null;
                if (c != '<') {
                    if (depth > 0) sb.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                char quote = 0;
                while (true) {
                    int d = in.read();
                    if (d < 0) return null;
                    tag.append((char) d);
                    if (quote != 0) {
                        if (d == quote) quote = 0;
                    } else if (d == '\'' || d == '"') {
                        quote = (char) d;
                    } else if (d == '>') {
                        break;
                    }
                }
                String t = tag.toString();
                if (t.startsWith("<?")) continue;
                if (t.startsWith("<stream:stream") || t.startsWith("</stream:stream")) return t;
                sb.append(t);
                if (t.startsWith("</")) depth--;
                else if (!t.endsWith("/>")) depth++;
                if (depth == 0) return sb.toString();
            }
        }

        void handle(String element) throws Exception {
            if (element.startsWith("</stream:stream")) {
                write("</stream:stream>");
                close();
                return;
            }
            if (element.startsWith("<stream:stream")) {
                String to = attribute(element, "to");
                if (to != null) domain = to;
                write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s"
                        + (nextId++) + "' from='" + esc(domain) + "' version='1.0' xml:lang='en'>");
                if (user == null)
                    write("<stream:features>" + (secure || !offerTls ? "" : "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>")
                            + "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
                else
                    write("<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></stream:features>");
                return;
            }
            Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(element.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            String name = e.getTagName();
            if (name.equals("starttls")) starttls();
            else if (name.equals("auth")) auth(e);
            else if (name.equals("iq")) iq(e);
            else if (name.equals("message")) message(e);
            else if (name.equals("presence")) presence(e);
        }

        /** Proceeds, then goes on over TLS (server side) on the same connection; the client opens a new stream. */
        void starttls() throws Exception {
            SSLContext ssl = tlsFor(domain);
            write("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
            SSLSocket secured = (SSLSocket) ssl.getSocketFactory().createSocket(client, null, client.getPort(), true);
            secured.setUseClientMode(false);
            secured.startHandshake();
            synchronized (this) {
                in = new InputStreamReader(secured.getInputStream(), StandardCharsets.UTF_8);
                out = secured.getOutputStream();
            }
            secure = true;
        }

        void auth(Element e) {
            String[] parts = new String(Base64.getDecoder().decode(e.getTextContent().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
            String login = parts.length > 1 ? parts[1] : "";
            String password = parts.length > 2 ? parts[2] : "";
            String address = (login.contains("@") ? login : login + "@" + domain).toLowerCase();
            String[] known;
            synchronized (XmppServer.this) {
                known = users.get(address);
            }
            if (known != null && known[1].equals(password)) {
                user = address;
                write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
            } else {
                write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
            }
        }

        void iq(Element e) {
            String id = e.getAttribute("id");
            String type = e.getAttribute("type");
            Element query = firstChild(e);
            String ns = query == null ? "" : query.getAttribute("xmlns");
            if (type.equals("result") || type.equals("error")) return;
            if (user != null && query != null && query.getTagName().equals("bind")) {
                Element resource = firstChild(query);
                String res = resource != null && resource.getTextContent().trim().length() > 0 ? resource.getTextContent().trim() : "r" + (nextId++);
                jid = user + "/" + res;
                write("<iq type='result' id='" + esc(id) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + esc(jid) + "</jid></bind></iq>");
                return;
            }
            if (jid != null && ns.equals("jabber:iq:roster") && type.equals("get")) {
                StringBuilder items = new StringBuilder();
                synchronized (XmppServer.this) {
                    for (String contact : users.get(user)[3].split(",")) {
                        contact = contact.trim();
                        if (contact.isEmpty()) continue;
                        String[] row = users.get(contact);
                        items.append("<item jid='").append(esc(contact)).append("' subscription='both'");
                        if (row != null && row[2].length() > 0) items.append(" name='").append(esc(row[2])).append("'");
                        items.append("/>");
                    }
                }
                write("<iq type='result' id='" + esc(id) + "' to='" + esc(jid) + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
                return;
            }
            if (jid != null && ns.equals("urn:ietf:params:xml:ns:xmpp-session")) {
                write("<iq type='result' id='" + esc(id) + "'/>");
                return;
            }
            write("<iq type='error' id='" + esc(id) + "'" + (jid != null ? " to='" + esc(jid) + "'" : "")
                    + "><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        }

        void message(Element e) {
            if (jid == null) return;
            String to = e.getAttribute("to");
            String body = null;
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ((Element) n).getTagName().equals("body")) body = n.getTextContent();
            if (to.isEmpty() || body == null) return;
            route(user, jid, to, body);
        }

        void presence(Element e) {
            if (jid == null || e.getAttribute("to").length() > 0) return;
            List<String> waiting;
            synchronized (XmppServer.this) {
                waiting = offline.remove(user);
            }
            if (waiting != null) for (String stanza : waiting) write(stanza);
        }

        Element firstChild(Element e) {
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) return (Element) n;
            return null;
        }

        String attribute(String tag, String name) {
            int i = tag.indexOf(" " + name + "=");
            if (i < 0) return null;
            int start = i + name.length() + 2;
            char quote = tag.charAt(start);
            int end = tag.indexOf(quote, start + 1);
            return end < 0 ? null : tag.substring(start + 1, end);
        }
    }
}

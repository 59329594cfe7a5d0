/*
 * Stand-in for a Microsoft Exchange server's web services (EWS, SOAP over HTTPS at
 * https://host/ews/exchange.asmx) on this machine: an HTTPS server on 127.0.0.1 (a free port, a
 * certificate made for it at start and added to the JVM's trusted certificates) holding one
 * mailbox in memory: the Calendar folder, further calendar folders under it, the Inbox, Drafts,
 * Sent Items and Deleted Items. It answers the calls the EWS Java API makes for the app from the
 * items it holds: GetFolder, FindFolder, FindItem (a CalendarView, with repeating appointments
 * expanded into occurrences, or a paged view with an IsGreaterThan restriction and a sort order),
 * GetItem (items, occurrences, recurring masters), CreateItem, UpdateItem
 * (SetItemField/DeleteItemField), DeleteItem (moved to Deleted Items), CreateAttachment (a file
 * attachment added to the item it names) and SendItem, and keeps what the app sends: a Message
 * sent by CreateItem, or a ReplyToItem / ReplyAllToItem (to the sender of the item it refers to,
 * and for all to its other recipients, with "Re:" and its subject, the new body before the quoted
 * one), goes to Sent Items from the mailbox's address with its To and Cc recipients; one saved
 * only (no folder named) goes to Drafts, and SendItem moves it to the folder it is to be saved in.
 *
 * It is filled from exchange.txt in the folder named by the system property "start.data". One
 * line a thing; blank lines and lines starting with "#" are skipped:
 *
 *   account|name|email address|password
 *   calendar|name                                   (a calendar folder beside "Calendar")
 *   event|calendar name|title|start|end|description|location
 *   mail|from name <address>|to address|subject|body|received|read
 *
 * An event's calendar name may be empty (the main "Calendar"); times are "yyyy-MM-dd HH:mm",
 * "today HH:mm" or "tomorrow HH:mm" in the device's time zone; read is "yes" or "no" (unread).
 */
package com.mellano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExchangeServer {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    /** A folder of the mailbox. */
    public static class Folder {
        public String id;
        public String name;
        public String folderClass;
        public String parentId;
        String wellKnown;
    }

    /** A file attached to an item. */
    public static class Attachment {
        public String id;
        public String name;
        public byte[] content;
    }

    /** An item of the mailbox: an appointment (CalendarItem) or a mail (Message). */
    public static class Item {
        public String id;
        public String kind;
        public String folderId;
        public String subject = "";
        public String body = "";
        public String location;
        public long start;
        public long end;
        public boolean allDay;
        public boolean reminderSet;
        public int reminderMinutes = 15;
        /** The Recurrence element as the app sent it, or null. */
        public String recurrence;
        public List<String> attendees = new ArrayList<>();
        public String fromName;
        public String fromAddress;
        public List<String> to = new ArrayList<>();
        public List<String> cc = new ArrayList<>();
        public List<Attachment> attachments = new ArrayList<>();
        public long received;
        public boolean read;
        int changes;
    }

    /** The account lines of the file: {name, email address, password}. */
    public final List<String[]> accounts = new ArrayList<>();
    public final List<Folder> folders = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    /** The operations asked for, in order ("FindItem", "CreateItem", ...). */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private final AtomicInteger nextId = new AtomicInteger(1);
    private HttpsServer server;

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "exchange.txt");
    }

    public ExchangeServer() {
        folder("calendar", "Calendar", "IPF.Appointment", null);
        folder("inbox", "Inbox", "IPF.Note", null);
        folder("drafts", "Drafts", "IPF.Note", null);
        folder("sentitems", "Sent Items", "IPF.Note", null);
        folder("deleteditems", "Deleted Items", "IPF.Note", null);
    }

    /** Adds the lines of the file (none when it is missing) and the extra lines. */
    public ExchangeServer load(File file, List<String> extra) throws IOException {
        List<String> lines = new ArrayList<>();
        if (file != null && file.exists()) lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        lines.addAll(extra);
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] f = (line + "|||||||").split("\\|", -1);
            if (f[0].equals("account")) {
                accounts.add(new String[] { f[1].trim(), f[2].trim(), f[3].trim() });
            } else if (f[0].equals("calendar")) {
                folder(null, f[1].trim(), "IPF.Appointment", wellKnown("calendar").id);
            } else if (f[0].equals("event")) {
                Item item = newItem("CalendarItem", calendarNamed(f[1].trim()).id);
                item.subject = f[2].trim();
                item.start = CalendarFile.parseTime(f[3]);
                item.end = f[4].trim().length() == 0 ? item.start + 3600000L : CalendarFile.parseTime(f[4]);
                item.body = f[5].trim();
                item.location = f[6].trim().length() == 0 ? null : f[6].trim();
            } else if (f[0].equals("mail")) {
                Item item = newItem("Message", wellKnown("inbox").id);
                String from = f[1].trim();
                int lt = from.indexOf('<');
                item.fromName = lt < 0 ? from : from.substring(0, lt).trim();
                item.fromAddress = lt < 0 ? from : from.substring(lt + 1, from.indexOf('>', lt)).trim();
                for (String to : f[2].split(",")) if (to.trim().length() > 0) item.to.add(to.trim());
                item.subject = f[3].trim();
                item.body = f[4].trim();
                item.received = f[5].trim().length() == 0 ? System.currentTimeMillis() : CalendarFile.parseTime(f[5]);
                item.read = f[6].trim().equalsIgnoreCase("yes");
            } else {
                throw new IllegalArgumentException("Not an exchange.txt line: " + line);
            }
        }
        return this;
    }

    /** Starts serving on 127.0.0.1 at a free port. */
    public ExchangeServer start() throws Exception {
        SSLContext ssl = trustedContext("ews", "CN=127.0.0.1", "SAN=ip:127.0.0.1,dns:localhost");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Requests are answered without any authentication, so the account password is never
        // checked here; a real Exchange server asks for credentials.
        server.createContext("/ews/exchange.asmx", this::handle);
        server.start();
        return this;
    }

    /**
     * A TLS context with a new certificate made with the JDK's keytool (the subject and subject
     * alternative names given), which the JVM trusts from then on.
     */
    static SSLContext trustedContext(String alias, String dname, String san) throws Exception {
        char[] pass = "standin".toCharArray();
        File dir = Files.createTempDirectory(alias + "-standin").toFile();
        File keys = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                "-keypass", "standin", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", dname, "-ext", san).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the stand-in's certificate");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, pass);
        }
        trust(keyStore.getCertificate(alias), dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Adds the certificate to the certificates the JVM trusts: a trust store holding the ones
     * trusted so far (the javax.net.ssl.trustStore in force, else the JDK's) and this one.
     */
    private static void trust(Certificate cert, File dir) throws Exception {
        String current = System.getProperty("javax.net.ssl.trustStore");
        File from = current != null ? new File(current) : new File(System.getProperty("java.home"), "lib/security/cacerts");
        String type = current != null ? System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()) : KeyStore.getDefaultType();
        String password = current != null ? System.getProperty("javax.net.ssl.trustStorePassword", "") : "changeit";
        KeyStore trusted = KeyStore.getInstance(type);
        if (from.exists()) {
            try (InputStream in = new FileInputStream(from)) {
                trusted.load(in, password.length() == 0 ? null : password.toCharArray());
            }
        } else {
            trusted.load(null, null);
        }
        KeyStore out = KeyStore.getInstance("PKCS12");
        out.load(null, null);
        for (String alias : Collections.list(trusted.aliases()))
            if (trusted.isCertificateEntry(alias)) out.setCertificateEntry(alias, trusted.getCertificate(alias));
        out.setCertificateEntry("ews-standin-" + dir.getName(), cert);
        File file = new File(dir, "trusted.p12");
        try (OutputStream o = new FileOutputStream(file)) {
            out.store(o, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** host:port, as the account's server setting names it. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A mail from the address arrives now in the Inbox, unread, to the first account's address. */
    public synchronized Item deliver(String from, String subject, String body) {
        Item item = newItem("Message", wellKnown("inbox").id);
        item.fromName = from;
        item.fromAddress = from;
        if (!accounts.isEmpty()) item.to.add(accounts.get(0)[1]);
        item.subject = subject;
        item.body = body;
        return item;
    }

    /** The items of the folder of that display name, in the order they were added. */
    public synchronized List<Item> itemsIn(String folderName) {
        List<Item> out = new ArrayList<>();
        for (Folder folder : folders) {
            if (!folder.name.equals(folderName)) continue;
            for (Item item : items) if (item.folderId.equals(folder.id)) out.add(item);
        }
        return out;
    }

    // ---- the mailbox ----

    private Folder folder(String wellKnown, String name, String folderClass, String parentId) {
        Folder f = new Folder();
        f.id = newId("AAMkAFolder");
        f.wellKnown = wellKnown;
        f.name = name;
        f.folderClass = folderClass;
        f.parentId = parentId;
        folders.add(f);
        return f;
    }

    private Item newItem(String kind, String folderId) {
        Item item = new Item();
        item.id = newId("AAMkAItem");
        item.kind = kind;
        item.folderId = folderId;
        item.received = System.currentTimeMillis();
        items.add(item);
        return item;
    }

    private String newId(String prefix) {
        return prefix + String.format(Locale.US, "%08d", nextId.getAndIncrement()) + "AAA=";
    }

    private Folder wellKnown(String name) {
        for (Folder f : folders) if (name.equalsIgnoreCase(f.wellKnown)) return f;
        return null;
    }

    private Folder calendarNamed(String name) {
        if (name.length() == 0) return wellKnown("calendar");
        for (Folder f : folders) if (f.name.equals(name) && f.folderClass.equals("IPF.Appointment")) return f;
        throw new IllegalArgumentException("No calendar named " + name + " in exchange.txt");
    }

    /** The folder a FolderId or DistinguishedFolderId element names, or null. */
    private Folder folderOf(Element idElement) {
        String id = idElement.getAttribute("Id");
        // Only the five folders made in the constructor have distinguished names, so names a real
        // mailbox also knows, such as contacts or msgfolderroot, give ErrorFolderNotFound here.
        if (idElement.getLocalName().equals("DistinguishedFolderId")) return wellKnown(id);
        for (Folder f : folders) if (f.id.equals(id)) return f;
        return null;
    }

    private Item itemById(String id) {
        for (Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    // ---- SOAP ----

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
            Element body = child(doc.getDocumentElement(), "Body");
            Element call = firstChild(body);
            String name = call.getLocalName();
            calls.add(name);
            StringBuilder out = new StringBuilder();
            synchronized (this) {
                switch (name) {
                    case "GetFolder": getFolder(call, out); break;
                    case "FindFolder": findFolder(call, out); break;
                    case "FindItem": findItem(call, out); break;
                    case "GetItem": getItem(call, out); break;
                    case "CreateItem": createItem(call, out); break;
                    case "UpdateItem": updateItem(call, out); break;
                    case "DeleteItem": deleteItem(call, out); break;
                    case "CreateAttachment": createAttachment(call, out); break;
                    case "SendItem": sendItem(call, out); break;
                    // Any other operation, such as GetAttachment or MoveItem, gets a SOAP fault
                    // here, whereas Exchange serves it.
                    default: throw new IllegalArgumentException("The request " + name + " is not served here");
                }
            }
            answer = envelope(name + "Response", out.toString()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>"
                    + "<faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></s:Fault></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(answer);
        }
    }

    private static String envelope(String response, String messages) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body"
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"" + TYPES + "\">"
                + "<m:" + response + "><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + response + "></s:Body></s:Envelope>";
    }

    private static void success(StringBuilder out, String message, String content) {
        out.append("<m:").append(message).append(" ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>")
                .append(content).append("</m:").append(message).append(">");
    }

    private static void error(StringBuilder out, String message, String code, String text) {
        out.append("<m:").append(message).append(" ResponseClass=\"Error\"><m:MessageText>").append(esc(text))
                .append("</m:MessageText><m:ResponseCode>").append(code).append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:")
                .append(message).append(">");
    }

    private void getFolder(Element call, StringBuilder out) {
        for (Element id : children(child(call, "FolderIds"))) {
            Folder f = folderOf(id);
            if (f == null) error(out, "GetFolderResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
            else success(out, "GetFolderResponseMessage", "<m:Folders>" + folderXml(f) + "</m:Folders>");
        }
    }

    private void findFolder(Element call, StringBuilder out) {
        boolean deep = "Deep".equals(call.getAttribute("Traversal"));
        for (Element id : children(child(call, "ParentFolderIds"))) {
            Folder parent = folderOf(id);
            if (parent == null) {
                error(out, "FindFolderResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
                continue;
            }
            List<Folder> found = new ArrayList<>();
            subfolders(parent, deep, found);
            StringBuilder xml = new StringBuilder();
            for (Folder f : found) xml.append(folderXml(f));
            success(out, "FindFolderResponseMessage", "<m:RootFolder TotalItemsInView=\"" + found.size()
                    + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + xml + "</t:Folders></m:RootFolder>");
        }
    }

    private void subfolders(Folder parent, boolean deep, List<Folder> found) {
        for (Folder f : folders) {
            if (!parent.id.equals(f.parentId)) continue;
            found.add(f);
            if (deep) subfolders(f, true, found);
        }
    }

    private String folderXml(Folder f) {
        String tag = f.folderClass.equals("IPF.Appointment") ? "t:CalendarFolder" : "t:Folder";
        int count = 0;
        int unread = 0;
        int childCount = 0;
        for (Item item : items) if (item.folderId.equals(f.id)) {
            count++;
            if (!item.read && item.kind.equals("Message")) unread++;
        }
        for (Folder c : folders) if (f.id.equals(c.parentId)) childCount++;
        StringBuilder x = new StringBuilder("<" + tag + "><t:FolderId Id=\"" + f.id + "\" ChangeKey=\"AQAAAA==\"/>");
        if (f.parentId != null) x.append("<t:ParentFolderId Id=\"").append(f.parentId).append("\" ChangeKey=\"AQAAAA==\"/>");
        x.append("<t:FolderClass>").append(f.folderClass).append("</t:FolderClass><t:DisplayName>").append(esc(f.name))
                .append("</t:DisplayName><t:TotalCount>").append(count).append("</t:TotalCount><t:ChildFolderCount>")
                .append(childCount).append("</t:ChildFolderCount>");
        if (!tag.equals("t:CalendarFolder")) x.append("<t:UnreadCount>").append(unread).append("</t:UnreadCount>");
        return x.append("</").append(tag).append(">").toString();
    }

    private void findItem(Element call, StringBuilder out) throws Exception {
        Element calendarView = child(call, "CalendarView");
        Element paged = child(call, "IndexedPageItemView");
        Element restriction = child(call, "Restriction");
        Element sort = child(call, "SortOrder");
        for (Element id : children(child(call, "ParentFolderIds"))) {
            Folder folder = folderOf(id);
            if (folder == null) {
                error(out, "FindItemResponseMessage", "ErrorFolderNotFound", "The specified folder could not be found in the store.");
                continue;
            }
            List<Item> found = new ArrayList<>();
            if (calendarView != null) {
                long from = parseTime(calendarView.getAttribute("StartDate"));
                long to = parseTime(calendarView.getAttribute("EndDate"));
                for (Item item : items) {
                    if (!item.folderId.equals(folder.id)) continue;
                    if (item.recurrence == null) {
                        if (overlaps(item.start, item.end, from, to)) found.add(item);
                    } else {
                        found.addAll(occurrences(item, from, to));
                    }
                }
                found.sort((a, b) -> Long.compare(a.start, b.start));
            } else {
                for (Item item : items) if (item.folderId.equals(folder.id) && matches(item, restriction)) found.add(item);
                if (sort != null) {
                    Element order = child(sort, "FieldOrder");
                    String field = child(order, "FieldURI").getAttribute("FieldURI");
                    boolean down = "Descending".equals(order.getAttribute("Order"));
                    found.sort((a, b) -> (down ? -1 : 1) * Long.compare(timeField(a, field), timeField(b, field)));
                }
            }
            int total = found.size();
            int offset = 0;
            Element view = calendarView != null ? calendarView : paged;
            // BasePoint is not read, so the offset always counts from the start of the view;
            // Exchange can also count it back from the end.
            if (paged != null && paged.getAttribute("Offset").length() > 0) offset = Integer.parseInt(paged.getAttribute("Offset"));
            int max = view != null && view.getAttribute("MaxEntriesReturned").length() > 0 ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : Integer.MAX_VALUE;
            List<Item> page = found.subList(Math.min(offset, total), Math.min(total, offset + Math.min(max, total)));
            StringBuilder xml = new StringBuilder();
            for (Item item : page) xml.append(itemXml(item));
            boolean last = offset + page.size() >= total;
            success(out, "FindItemResponseMessage", "<m:RootFolder" + (calendarView == null ? " IndexedPagingOffset=\"" + (offset + page.size()) + "\"" : "")
                    + " TotalItemsInView=\"" + total + "\" IncludesLastItemInRange=\"" + last + "\"><t:Items>" + xml + "</t:Items></m:RootFolder>");
        }
    }

    private static boolean overlaps(long start, long end, long from, long to) {
        return (start < to && end > from) || start == from;
    }

    /** The item's time field a restriction or sort names (received, start, end). */
    private static long timeField(Item item, String field) {
        if (field.equals("calendar:Start")) return item.start;
        if (field.equals("calendar:End")) return item.end;
        // A restriction or sort on any other field is compared against the received time, unlike
        // Exchange, which compares the field named.
        return item.received;
    }

    private static boolean matches(Item item, Element restriction) {
        if (restriction == null) return true;
        // Only a single plain comparison is served: an And, Or, Not, Exists or Contains
        // restriction has no FieldURI child and ends in a fault, though Exchange serves these.
        Element test = firstChild(restriction);
        String field = child(test, "FieldURI").getAttribute("FieldURI");
        long value = parseTime(child(child(test, "FieldURIOrConstant"), "Constant").getAttribute("Value"));
        long have = timeField(item, field);
        switch (test.getLocalName()) {
            case "IsGreaterThan": return have > value;
            case "IsGreaterThanOrEqualTo": return have >= value;
            case "IsLessThan": return have < value;
            case "IsLessThanOrEqualTo": return have <= value;
            case "IsEqualTo": return have == value;
            default: throw new IllegalArgumentException("The restriction " + test.getLocalName() + " is not served here");
        }
    }

    /** The occurrences of a repeating appointment that fall in the window, each with its own id. */
    private List<Item> occurrences(Item master, long from, long to) throws Exception {
        Element rec = parse(master.recurrence);
        Element pattern = firstChild(rec);
        Element range = children(rec).get(1);
        int interval = child(pattern, "Interval") == null ? 1 : Integer.parseInt(text(child(pattern, "Interval")));
        // Occurrences are laid out on UTC days from the master's start, so each one's weekday, day
        // of month and time come from UTC. Exchange expands a series in the appointment's own time
        // zone, which gives different results across daylight-saving changes and for appointments
        // near midnight UTC.
        ZonedDateTime first = Instant.ofEpochMilli(master.start).atZone(ZoneOffset.UTC);
        long until = Long.MAX_VALUE;
        if (child(range, "EndDate") != null) until = parseTime(text(child(range, "EndDate"))) + 86400000L;
        int count = child(range, "NumberOfOccurrences") == null ? Integer.MAX_VALUE : Integer.parseInt(text(child(range, "NumberOfOccurrences")));
        String days = child(pattern, "DaysOfWeek") == null ? "" : text(child(pattern, "DaysOfWeek"));
        List<Item> out = new ArrayList<>();
        long length = master.end - master.start;
        int n = 0;
        for (ZonedDateTime day = first; day.toInstant().toEpochMilli() < Math.min(to, until) && n < count; day = day.plusDays(1)) {
            boolean on;
            switch (pattern.getLocalName()) {
                case "DailyRecurrence":
                    on = java.time.temporal.ChronoUnit.DAYS.between(first.toLocalDate(), day.toLocalDate()) % interval == 0;
                    break;
                case "WeeklyRecurrence":
                    // Only named days match, so DaysOfWeek values such as Weekday or Day give no
                    // occurrences here. Weeks are also counted as whole seven-day spans from the
                    // first day, not as calendar weeks as in Exchange. For example, a series
                    // starting on a Wednesday with Monday and Friday, interval 2, has an
                    // occurrence here on the next Monday, which Exchange skips.
                    on = days.contains(day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US))
                            && java.time.temporal.ChronoUnit.WEEKS.between(first.toLocalDate(), day.toLocalDate()) % interval == 0;
                    break;
                case "AbsoluteMonthlyRecurrence":
                    // A DayOfMonth past a month's end, such as 31, skips that month here; Exchange
                    // places the occurrence on the month's last day.
                    on = day.getDayOfMonth() == Integer.parseInt(text(child(pattern, "DayOfMonth")))
                            && java.time.temporal.ChronoUnit.MONTHS.between(first.toLocalDate().withDayOfMonth(1), day.toLocalDate().withDayOfMonth(1)) % interval == 0;
                    break;
                case "AbsoluteYearlyRecurrence":
                    on = day.getDayOfMonth() == Integer.parseInt(text(child(pattern, "DayOfMonth")))
                            && day.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US).equals(text(child(pattern, "Month")));
                    break;
                // Relative monthly and yearly patterns, such as the second Tuesday, fault here,
                // though Exchange expands them.
                default:
                    throw new IllegalArgumentException("The recurrence " + pattern.getLocalName() + " is not served here");
            }
            if (!on) continue;
            n++;
            long start = day.toInstant().toEpochMilli();
            if (overlaps(start, start + length, from, to)) out.add(occurrence(master, start));
        }
        return out;
    }

    private static Item occurrence(Item master, long start) {
        Item o = new Item();
        o.id = master.id.substring(0, master.id.length() - 1) + "Occ" + start + "=";
        o.kind = master.kind;
        o.folderId = master.folderId;
        o.subject = master.subject;
        o.body = master.body;
        o.location = master.location;
        o.start = start;
        o.end = start + (master.end - master.start);
        o.allDay = master.allDay;
        o.reminderSet = master.reminderSet;
        o.reminderMinutes = master.reminderMinutes;
        o.attendees = master.attendees;
        o.received = master.received;
        return o;
    }

    /** The item or occurrence of that id, or null. */
    private Item find(String id) {
        Item item = itemById(id);
        if (item != null) return item;
        int occ = id.lastIndexOf("Occ");
        if (occ < 0) return null;
        Item master = itemById(id.substring(0, occ) + "=");
        if (master == null || master.recurrence == null) return null;
        return occurrence(master, Long.parseLong(id.substring(occ + 3, id.length() - 1)));
    }

    private void getItem(Element call, StringBuilder out) {
        for (Element id : children(child(call, "ItemIds"))) {
            Item item;
            if (id.getLocalName().equals("RecurringMasterItemId")) {
                String occurrence = id.getAttribute("OccurrenceId");
                Item found = find(occurrence);
                int occ = occurrence.lastIndexOf("Occ");
                item = found == null ? null : found.recurrence != null ? found : occ < 0 ? null : itemById(occurrence.substring(0, occ) + "=");
            } else {
                item = find(id.getAttribute("Id"));
            }
            if (item == null) error(out, "GetItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
            else success(out, "GetItemResponseMessage", "<m:Items>" + itemXml(item) + "</m:Items>");
        }
    }

    private void createItem(Element call, StringBuilder out) {
        Element saved = child(call, "SavedItemFolderId");
        for (Element e : children(child(call, "Items"))) {
            String kind = e.getLocalName();
            boolean reply = kind.equals("ReplyToItem") || kind.equals("ReplyAllToItem");
            // Both SendOnly and SendAndSaveCopy keep the message in Sent Items, and nothing
            // reaches any recipient's Inbox, not even this mailbox's own. Exchange keeps no copy
            // for SendOnly and delivers the mail.
            Folder folder = saved != null ? folderOf(firstChild(saved))
                    : wellKnown(kind.equals("CalendarItem") ? "calendar" : call.getAttribute("MessageDisposition").startsWith("Send") ? "sentitems" : "drafts");
            if (folder == null) folder = wellKnown("calendar");
            Item item = newItem(reply ? "Message" : kind, folder.id);
            if (item.kind.equals("Message") && !accounts.isEmpty()) item.fromName = item.fromAddress = accounts.get(0)[1];
            Item original = reply ? find(child(e, "ReferenceItemId").getAttribute("Id")) : null;
            if (original != null) {
                item.subject = "Re: " + original.subject;
                item.to.add(original.fromAddress);
                if (kind.equals("ReplyAllToItem")) for (String to : original.to) if (!to.equalsIgnoreCase(item.fromAddress)) item.to.add(to);
                item.body = "\n\n" + original.body.replaceAll("(?m)^", "> ");
            }
            for (Element field : children(e)) set(item, field);
            success(out, "CreateItemResponseMessage", "<m:Items><t:" + item.kind + "><t:ItemId Id=\"" + item.id
                    + "\" ChangeKey=\"" + changeKey(item) + "\"/></t:" + item.kind + "></m:Items>");
        }
    }

    private void updateItem(Element call, StringBuilder out) {
        for (Element change : children(child(call, "ItemChanges"))) {
            Item item = find(child(change, "ItemId").getAttribute("Id"));
            // Occurrences exist only as copies made from their master, so changing a single
            // occurrence gives ErrorItemNotFound here, while Exchange saves it as an exception.
            if (item == null || itemById(item.id) == null) {
                error(out, "UpdateItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            for (Element update : children(child(change, "Updates"))) {
                if (update.getLocalName().equals("DeleteItemField")) {
                    clear(item, child(update, "FieldURI").getAttribute("FieldURI"));
                } else {
                    // AppendToItemField is handled like SetItemField, so a body sent to be
                    // appended replaces the old one, unlike Exchange, which appends it.
                    for (Element e : children(update)) if (!e.getLocalName().endsWith("FieldURI")) for (Element field : children(e)) set(item, field);
                }
            }
            item.changes++;
            success(out, "UpdateItemResponseMessage", "<m:Items><t:" + item.kind + "><t:ItemId Id=\"" + item.id
                    + "\" ChangeKey=\"" + changeKey(item) + "\"/></t:" + item.kind + "></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
        }
    }

    private void deleteItem(Element call, StringBuilder out) {
        // Only HardDelete removes the item; SoftDelete moves it to Deleted Items just as
        // MoveToDeletedItems does. Exchange puts soft-deleted items out of sight in the
        // recoverable items store.
        boolean hard = "HardDelete".equals(call.getAttribute("DeleteType"));
        for (Element id : children(child(call, "ItemIds"))) {
            String key = id.getLocalName().equals("RecurringMasterItemId") ? id.getAttribute("OccurrenceId") : id.getAttribute("Id");
            Item item = itemById(key);
            int occ = key.lastIndexOf("Occ");
            // A plain ItemId of an occurrence is not found, so only the whole series can be
            // deleted here; Exchange deletes just that one occurrence.
            if (item == null && occ >= 0 && id.getLocalName().equals("RecurringMasterItemId")) item = itemById(key.substring(0, occ) + "=");
            if (item == null) {
                error(out, "DeleteItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            if (hard) items.remove(item);
            else item.folderId = wellKnown("deleteditems").id;
            success(out, "DeleteItemResponseMessage", "");
        }
    }

    private void createAttachment(Element call, StringBuilder out) {
        Item item = itemById(child(call, "ParentItemId").getAttribute("Id"));
        for (Element e : children(child(call, "Attachments"))) {
            if (item == null) {
                error(out, "CreateAttachmentResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            Attachment attachment = new Attachment();
            attachment.id = newId("AAMkAAttach");
            attachment.name = text(child(e, "Name"));
            attachment.content = Base64.getMimeDecoder().decode(text(child(e, "Content")));
            item.attachments.add(attachment);
            item.changes++;
            success(out, "CreateAttachmentResponseMessage", "<m:Attachments><t:" + e.getLocalName() + "><t:AttachmentId Id=\"" + attachment.id
                    + "\" RootItemId=\"" + item.id + "\" RootItemChangeKey=\"" + changeKey(item) + "\"/></t:" + e.getLocalName() + "></m:Attachments>");
        }
    }

    /** Sends the items: each moves to the folder it is to be saved in (Sent Items when none is named), or is gone. */
    private void sendItem(Element call, StringBuilder out) {
        Element saved = child(call, "SavedItemFolderId");
        for (Element id : children(child(call, "ItemIds"))) {
            Item item = itemById(id.getAttribute("Id"));
            if (item == null) {
                error(out, "SendItemResponseMessage", "ErrorItemNotFound", "The specified object was not found in the store.");
                continue;
            }
            if (!"true".equals(call.getAttribute("SaveItemToFolder"))) items.remove(item);
            else item.folderId = (saved != null ? folderOf(firstChild(saved)) : wellKnown("sentitems")).id;
            success(out, "SendItemResponseMessage", "");
        }
    }

    /** Sets the item's field from an element of an item (t:Subject, t:Start, ...). */
    private void set(Item item, Element field) {
        String value = text(field);
        switch (field.getLocalName()) {
            case "Subject": item.subject = value; break;
            case "Body": item.body = value; break;
            case "NewBodyContent": item.body = value + item.body; break;
            case "Location": item.location = value; break;
            case "Start": item.start = parseTime(value); break;
            case "End": item.end = parseTime(value); break;
            case "IsAllDayEvent": item.allDay = Boolean.parseBoolean(value); break;
            case "ReminderIsSet": item.reminderSet = Boolean.parseBoolean(value); break;
            case "ReminderMinutesBeforeStart": item.reminderMinutes = Integer.parseInt(value); break;
            case "IsRead": item.read = Boolean.parseBoolean(value); break;
            case "Recurrence": item.recurrence = serialize(field); break;
            case "RequiredAttendees":
                item.attendees.clear();
                for (Element attendee : children(field)) item.attendees.add(text(child(child(attendee, "Mailbox"), "EmailAddress")));
                break;
            case "ToRecipients":
            case "CcRecipients":
                List<String> recipients = field.getLocalName().equals("ToRecipients") ? item.to : item.cc;
                recipients.clear();
                for (Element box : children(field)) recipients.add(text(child(box, "EmailAddress")));
                break;
            default:
                // fields this mailbox does not keep (time zones, categories, ...)
        }
    }

    private static void clear(Item item, String fieldUri) {
        switch (fieldUri) {
            case "calendar:Recurrence": item.recurrence = null; break;
            case "calendar:Location": item.location = null; break;
            // DeleteItemField on any other field is accepted and changes nothing here, whereas
            // Exchange clears that field.
            case "item:Body": item.body = ""; break;
            case "calendar:RequiredAttendees": item.attendees.clear(); break;
            default:
        }
    }

    private static String changeKey(Item item) {
        return "CQAAA" + item.changes + "==";
    }

    /**
     * Every item is written with all its fields, in FindItem and GetItem alike, whatever item
     * shape is asked for. Exchange returns only the requested properties and never a body from
     * FindItem.
     */
    private String itemXml(Item item) {
        StringBuilder x = new StringBuilder("<t:" + item.kind + "><t:ItemId Id=\"" + item.id + "\" ChangeKey=\"" + changeKey(item) + "\"/>");
        x.append("<t:ParentFolderId Id=\"").append(item.folderId).append("\" ChangeKey=\"AQAAAA==\"/>");
        x.append("<t:ItemClass>").append(item.kind.equals("Message") ? "IPM.Note" : "IPM.Appointment").append("</t:ItemClass>");
        x.append("<t:Subject>").append(esc(item.subject)).append("</t:Subject>");
        // The body is always plain text here, whatever BodyType the request asks for; Exchange
        // honours the requested body type.
        x.append("<t:Body BodyType=\"Text\">").append(esc(item.body)).append("</t:Body>");
        x.append("<t:DateTimeReceived>").append(timeText(item.received)).append("</t:DateTimeReceived>");
        // HasAttachments stays false and no Attachments element is written, even after
        // CreateAttachment, unlike Exchange.
        x.append("<t:HasAttachments>false</t:HasAttachments>");
        if (item.kind.equals("Message")) {
            x.append("<t:ToRecipients>");
            for (String to : item.to) x.append("<t:Mailbox><t:EmailAddress>").append(esc(to)).append("</t:EmailAddress></t:Mailbox>");
            x.append("</t:ToRecipients><t:From><t:Mailbox><t:Name>").append(esc(item.fromName)).append("</t:Name><t:EmailAddress>")
                    .append(esc(item.fromAddress)).append("</t:EmailAddress></t:Mailbox></t:From><t:IsRead>").append(item.read).append("</t:IsRead>");
        } else {
            x.append("<t:ReminderIsSet>").append(item.reminderSet).append("</t:ReminderIsSet>");
            x.append("<t:ReminderMinutesBeforeStart>").append(item.reminderMinutes).append("</t:ReminderMinutesBeforeStart>");
            x.append("<t:Start>").append(timeText(item.start)).append("</t:Start><t:End>").append(timeText(item.end)).append("</t:End>");
            x.append("<t:IsAllDayEvent>").append(item.allDay).append("</t:IsAllDayEvent>");
            if (item.location != null) x.append("<t:Location>").append(esc(item.location)).append("</t:Location>");
            boolean occurrence = itemById(item.id) == null;
            x.append("<t:CalendarItemType>").append(occurrence ? "Occurrence" : item.recurrence != null ? "RecurringMaster" : "Single").append("</t:CalendarItemType>");
            if (!item.attendees.isEmpty()) {
                x.append("<t:RequiredAttendees>");
                for (String a : item.attendees) x.append("<t:Attendee><t:Mailbox><t:EmailAddress>").append(esc(a)).append("</t:EmailAddress></t:Mailbox></t:Attendee>");
                x.append("</t:RequiredAttendees>");
            }
            if (item.recurrence != null) x.append(item.recurrence);
        }
        return x.append("</t:").append(item.kind).append(">").toString();
    }

    // ---- XML and times ----

    private static Element child(Element parent, String localName) {
        if (parent == null) return null;
        for (Element e : children(parent)) if (e.getLocalName().equals(localName)) return e;
        return null;
    }

    private static Element firstChild(Element parent) {
        List<Element> all = children(parent);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The element again as text, in the types namespace with the prefix t. */
    private static String serialize(Element e) {
        StringBuilder x = new StringBuilder("<t:" + e.getLocalName());
        // the outermost element declares the prefix, so the text also parses on its own
        if (e.getLocalName().equals("Recurrence")) x.append(" xmlns:t=\"").append(TYPES).append("\"");
        x.append(">");
        List<Element> kids = children(e);
        if (kids.isEmpty()) x.append(esc(e.getTextContent()));
        for (Element k : kids) x.append(serialize(k));
        return x.append("</t:").append(e.getLocalName()).append(">").toString();
    }

    /** An xs:dateTime or xs:date ("...Z", "...+01:00", "2050-01-01", "2050-01-01Z") in ms. */
    static long parseTime(String text) {
        text = text.trim();
        if (text.length() <= 11) {
            String date = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
            return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        }
        if (text.length() > 10 && text.charAt(10) == 'T' && !text.endsWith("Z") && text.substring(10).indexOf('+') < 0 && text.substring(10).indexOf('-') < 0)
            text = text + "Z";
        return OffsetDateTime.parse(text).toInstant().toEpochMilli();
    }

    private static String timeText(long ms) {
        return Instant.ofEpochMilli(ms / 1000 * 1000).toString();
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

/*
 * Stand-in for the user's mail servers (SMTP, IMAP and POP3): a GreenMail server on 127.0.0.1,
 * each protocol on a free port, for the app's email accounts (EmailAccountDb, EmailMonitor) to
 * reach through the account's server and port settings. It is filled from a plain text file,
 * mail.txt in the folder named by the system property "start.data", one entry a line:
 *
 *   user <address>|<password>               a mailbox; its login is the address
 *   mail <from>|<to>|<subject>|<body>       a message already in <to>'s inbox
 *
 * Blank lines and lines starting with "#" are skipped. Mail that the app sends through SMTP is
 * delivered to the recipients' inboxes here (a recipient without a mailbox gets one) and is kept
 * for the start and the tests to see (sent()).
 */
package com.mellano.standin;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.imap.protocol.INTERNALDATE;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailServer {

    public static final String HOST = "127.0.0.1";

    private final GreenMail mail;
    private final List<String> users = new ArrayList<>();
    // Message-IDs of the messages put in by the stand-in itself; the others came through SMTP
    private final Set<String> putIn = new HashSet<>();
    private int sentSeen;

    public MailServer() {
        mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, HOST, ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, HOST, ServerSetup.PROTOCOL_POP3) });
        mail.start();
    }

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        return dir == null || dir.isEmpty() ? null : new File(dir, "mail.txt");
    }

    /** Reads the entries of a mail.txt file (none when the file is null or absent). */
    public void load(File file) throws IOException {
        if (file == null || !file.exists()) return;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) add(line);
    }

    /** One mail.txt entry. */
    public void add(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("user ")) {
            String[] f = line.substring(5).split("\\|", -1);
            addUser(f[0].trim(), f.length > 1 ? f[1].trim() : "");
        } else if (line.startsWith("mail ")) {
            String[] f = line.substring(5).split("\\|", 4);
            if (f.length < 4) throw new IllegalArgumentException("mail.txt: " + line);
            deliver(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim());
        } else {
            throw new IllegalArgumentException("mail.txt: " + line);
        }
    }

    public void addUser(String address, String password) {
        mail.setUser(address, address, password);
        users.add(address);
    }

    /** The first mailbox of mail.txt, or null. */
    public String firstUser() {
        return users.isEmpty() ? null : users.get(0);
    }

    public int smtpPort() {
        return mail.getSmtp().getPort();
    }

    public int imapPort() {
        return mail.getImap().getPort();
    }

    public int pop3Port() {
        return mail.getPop3().getPort();
    }

    /** A message arrives in the inbox of the mailbox <to> (created if missing). */
    public void deliver(String from, String to, String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setText(body.replace("\\n", "\n"), "UTF-8");
            message.setSentDate(new Date());
            message.saveChanges();
            putIn.add(message.getMessageID());
            GreenMailUser user = mail.getManagers().getUserManager().getUserByEmail(to);
            if (user == null) {
                addUser(to, to);
                user = mail.getManagers().getUserManager().getUserByEmail(to);
            }
            // JavaMail writes an IMAP arrival date with the zone it first met and the offset of the zone now; the start
            // moves the zone with its wall clock, so the date is set back by what that adds: the app reads the arrival
            // time, in whole seconds, the next one (a start's lines come within a second of a check, a device's do not)
            Date now = new Date((System.currentTimeMillis() + 999) / 1000 * 1000);
            long drift = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US).parse(INTERNALDATE.format(now)).getTime() - now.getTime();
            mail.getManagers().getImapHostManager().getInbox(user).appendMessage(message, new Flags(), new Date(now.getTime() - drift));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The messages the app sent (through SMTP) since the last call, each as
     * "from -> to[, cc]: subject | body" (the body's lines joined by " / ").
     */
    public List<String> sent() {
        List<String> out = new ArrayList<>();
        List<String> all = allSent();
        for (int i = sentSeen; i < all.size(); i++) out.add(all.get(i));
        sentSeen = all.size();
        return out;
    }

    /** Every message the app sent, in the form of sent(). */
    public List<String> allSent() {
        List<String> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            for (MimeMessage message : mail.getReceivedMessages()) {
                String id = message.getMessageID();
                // a message to several recipients sits in each of their inboxes
                if (putIn.contains(id) || !seen.add(id)) continue;
                StringBuilder to = new StringBuilder();
                for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC }) {
                    Address[] addresses = message.getRecipients(type);
                    for (int i = 0; addresses != null && i < addresses.length; i++)
                        to.append(to.length() > 0 ? ", " : "").append(type == Message.RecipientType.CC ? "cc " : "")
                                .append(((InternetAddress) addresses[i]).getAddress());
                }
                Address[] from = message.getFrom();
                out.add((from == null || from.length == 0 ? "" : ((InternetAddress) from[0]).getAddress()) + " -> " + to + ": "
                        + message.getSubject() + " | " + text(message).trim().replace("\r\n", "\n").replace("\n", " / "));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // the text of a message: its first text part, and the names of its attachments
    private static String text(Part part) throws Exception {
        if (part.isMimeType("text/*")) return String.valueOf(part.getContent());
        if (part.isMimeType("multipart/*")) {
            Multipart parts = (Multipart) part.getContent();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < parts.getCount(); i++) {
                Part sub = parts.getBodyPart(i);
                if (sub.getFileName() != null) out.append(" [attached ").append(sub.getFileName()).append(' ').append(sub.getContentType().split(";")[0]).append(']');
                else out.append(text(sub));
            }
            return out.toString();
        }
        return "";
    }

    /** Where the servers listen, for the start to show. */
    public String describe() {
        return "smtp " + HOST + ":" + smtpPort() + ", imap " + HOST + ":" + imapPort() + ", pop3 " + HOST + ":" + pop3Port()
                + (users.isEmpty() ? "" : ", mailboxes " + String.join(" ", users));
    }

    public void stop() {
        mail.stop();
    }
}

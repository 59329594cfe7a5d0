/*
 * Stand-in for the Google+ service of the BulletProof Gateway module (package com.mellano.gateway,
 * bound with action com.mellano.gateway.PLUS), as the app's PlusClient talks to it: Messages whose
 * what is the request (1 set account, 2 query users, 3 query the feed, 4 send, 5 post), whose arg1
 * is the request number and whose data Bundle holds the arguments; it answers to replyTo with the
 * same number. Queries run as SQL on its in-memory tables: users (the account's Google+ contacts)
 * and activities (their posts, and the account's own), SELECT <projection> FROM <table> WHERE
 * <selection> ORDER BY <sortOrder> with the selection arguments ("column like some words" asks for
 * the rows whose column contains the words; a user's published/updated dates asked by id are that
 * user's posts; times are in milliseconds); the rows come back as String[]
 * extras "0", "1", ..., and a query the tables cannot answer gives "ERROR". A post is kept as an
 * activity of the account (and in posts()); a sent message in sent(). Nothing leaves this machine.
 *
 * Filled from plus.txt in the folder named by the system property "start.data", if there:
 *
 *   id|display name|gender|birthday|emails|current location|tag line     a contact
 *   post id|contact id|yyyy-MM-dd HH:mm|text                             a contact's post
 *
 * Blank lines and lines starting with "#" are skipped.
 */
package com.mellano.standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PlusGateway {

    public static final String[] USER_COLUMNS = { "id", "displayname", "first_name", "pic_square", "pic", "pic_big", "objecttype",
            "url", "about_me", "age_range", "birthday", "bragging_rights", "circled_by_count", "current_location", "emails",
            "gender", "language", "nickname", "organizations", "places_lived", "plusone_count", "relationship_status",
            "tag_line", "published", "updated", "comments" };
    public static final String[] ACTIVITY_COLUMNS = { "id", "activity", "actorid", "wall", "thread", "published", "updated",
            "title", "content", "attachments", "likes", "comments", "url" };

    private final SQLiteDatabase db;
    private final Messenger messenger;
    private final List<String> posts = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private String account;
    private int nextPost = 1;

    private PlusGateway() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE users (" + String.join(" TEXT, ", USER_COLUMNS) + " TEXT)");
        db.execSQL("CREATE TABLE activities (" + String.join(" TEXT, ", ACTIVITY_COLUMNS) + " TEXT)");
        HandlerThread thread = new HandlerThread("PlusGateway");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer(msg);
            }
        });
    }

    /** The gateway with start.data's plus.txt (empty when there is none). */
    public static PlusGateway start() throws IOException {
        PlusGateway gateway = new PlusGateway();
        String dir = System.getProperty("start.data");
        File file = dir == null ? null : new File(dir, "plus.txt");
        if (file != null && file.isFile())
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) gateway.add(line);
        return gateway;
    }

    /** The binder a bind to the gateway's service gets. */
    public IBinder binder() {
        return messenger.getBinder();
    }

    /** Adds a contact or a post from a line of plus.txt's form. */
    public synchronized void add(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("post ")) {
            String[] f = (line.substring(5) + "|||").split("\\|", -1);
            long when;
            try {
                when = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f[2].trim()).getTime();
            } catch (Exception e) {
                when = System.currentTimeMillis();
            }
            insertActivity(f[0].trim(), f[1].trim(), null, null, Long.toString(when), f[3].trim());
            return;
        }
        String[] f = (line + "||||||").split("\\|", -1);
        String name = f[1].trim();
        db.execSQL("INSERT INTO users (id, displayname, first_name, gender, birthday, emails, current_location, tag_line, url, pic_square, pic, pic_big, objecttype)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '', '', '', 'person')",
                new Object[] { f[0].trim(), name, name.split(" ")[0], f[2].trim(), f[3].trim(), f[4].trim(), f[5].trim(), f[6].trim(),
                        "https://plus.google.com/" + f[0].trim() });
    }

    private void insertActivity(String id, String actor, String wall, String thread, String published, String text) {
        db.execSQL("INSERT INTO activities (id, activity, actorid, wall, thread, published, updated, title, content, likes, comments, url)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '0', '0', ?)",
                new Object[] { id, id, actor, wall, thread, published, published, text, text, "https://plus.google.com/" + actor + "/posts/" + id });
    }

    /** What the app posted, as "wall|thread|text" (wall and thread empty for a status update). */
    public synchronized List<String> posts() {
        return new ArrayList<>(posts);
    }

    /** What the app sent, as "to: message". */
    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    private final List<String> news = new ArrayList<>();

    /** Posts ("posted: wall|thread|text") and messages ("sent: to: message") since the last call. */
    public synchronized List<String> received() {
        List<String> out = new ArrayList<>(news);
        news.clear();
        return out;
    }

    private synchronized void answer(Message msg) {
        Bundle args = msg.getData();
        Bundle reply = new Bundle();
        switch (msg.what) {
            case 1:
                account = args.getString("account");
                break;
            case 2:
            case 3:
                query(msg.what == 3, args, reply);
                break;
            case 4:
                sent.add(args.getString("to") + ": " + args.getString("message"));
                news.add("sent: " + sent.get(sent.size() - 1));
                break;
            case 5:
                String wall = args.getString("wall");
                String thread = args.getString("thread");
                String text = args.getString("text");
                if (text == null || text.trim().isEmpty()) {
                    reply.putString("ERROR", "empty post");
                    break;
                }
                String id = "p" + (nextPost++);
                insertActivity(id, account == null ? "me" : account, wall, thread, Long.toString(System.currentTimeMillis()), text);
                posts.add((wall == null ? "" : wall) + "|" + (thread == null ? "" : thread) + "|" + text);
                news.add("posted: " + posts.get(posts.size() - 1));
                reply.putString("id", id);
                break;
            default:
                reply.putString("ERROR", "unknown request " + msg.what);
        }
        if (msg.replyTo == null) return;
        Message answer = Message.obtain(null, msg.what);
        answer.arg1 = msg.arg1;
        answer.setData(reply);
        try {
            msg.replyTo.send(answer);
        } catch (Exception e) {
            // the app went away
        }
    }

    /** Rows of users, or of activities for the feed and for projections of activity columns. */
    private void query(boolean feed, Bundle args, Bundle reply) {
        String[] projection = args.getStringArray("projection");
        String selection = args.getString("selection");
        String[] selectionArgs = args.getStringArray("selectionArgs");
        String sortOrder = args.getString("sortOrder");
        long max = args.getLong("max", 0);
        // "column like some words" (the gateway's search form): the column contains the words
        java.util.regex.Matcher like = java.util.regex.Pattern.compile("(?i)^\\s*(\\w+) like (?!['?])(.+)$").matcher(selection == null ? "" : selection);
        if (like.matches()) {
            selection = like.group(1) + " LIKE ?";
            selectionArgs = new String[] { "%" + like.group(2).trim() + "%" };
        }
        boolean activities = feed;
        if (projection != null) for (String column : projection) if (column.equals("actorid") || column.equals("content")) activities = true;
        if (!activities && projection != null && java.util.Arrays.asList(projection).contains("published") && selection != null) {
            // a user's dates asked by id: the posts of that user (their ids, times and comments)
            activities = true;
            selection = selection.replaceAll("\\bid\\b", "actorid");
        }
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + (activities ? "activities" : "users")
                + (selection == null || selection.trim().isEmpty() ? "" : " WHERE " + selection);
        Cursor c;
        try {
            c = db.rawQuery(sql + (sortOrder == null ? "" : " ORDER BY " + sortOrder) + (max > 0 ? " LIMIT " + max : ""), selectionArgs);
        } catch (Exception e) {
            try {
                // an order the tables have no column for ("closest"): the stored order
                c = db.rawQuery(sql + (max > 0 ? " LIMIT " + max : ""), selectionArgs);
            } catch (Exception e2) {
                reply.putString("ERROR", String.valueOf(e2.getMessage()));
                return;
            }
        }
        int n = 0;
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
            reply.putStringArray(Integer.toString(n++), row);
        }
        c.close();
    }
}

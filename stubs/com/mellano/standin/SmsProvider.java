/*
 * Stand-in for Android's SMS and MMS store (Telephony provider, authorities "sms" and "mms"), which
 * Robolectric lacks: the text messages (content://sms, sms/inbox, sms/sent, sms/<id>) and the
 * picture/voice messages (content://mms, mms/inbox, mms/<id>) in an in-memory SQLite database.
 * The box in the uri sets the row's type (sms: 1 inbox, 2 sent) or msg_box (mms: 1 inbox, 2 sent)
 * on insert and narrows queries, updates and deletes; selections and their args are applied as
 * given. Only the columns the app reads and writes.
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SmsProvider extends ContentProvider {

    public static final String SMS_AUTHORITY = "sms";
    public static final String MMS_AUTHORITY = "mms";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, "
                + "date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, "
                + "type INTEGER, body TEXT)");
        db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, "
                + "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, msg_box INTEGER, m_type INTEGER, tr_id TEXT, sub TEXT, ct_t TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return MMS_AUTHORITY.equals(uri.getAuthority()) ? "mms" : "sms";
    }

    private static String boxColumn(Uri uri) {
        return table(uri).equals("mms") ? "msg_box" : "type";
    }

    /** The box a uri names (inbox 1, sent 2, draft 3, outbox 4), or 0 for all. */
    private static int box(Uri uri) {
        List<String> path = uri.getPathSegments();
        String name = path.isEmpty() ? "" : path.get(0);
        if (name.equals("inbox")) return 1;
        if (name.equals("sent")) return 2;
        if (name.equals("draft")) return 3;
        if (name.equals("outbox")) return 4;
        return 0;
    }

    /** The selection, narrowed to the uri's box and to the row id when the uri ends in one. */
    private static String narrow(Uri uri, String selection) {
        StringBuilder where = new StringBuilder(selection == null || selection.trim().length() == 0 ? "1" : "(" + selection + ")");
        int box = box(uri);
        if (box > 0) where.append(" AND ").append(boxColumn(uri)).append("=").append(box);
        List<String> path = uri.getPathSegments();
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        if (last.matches("\\d+")) where.append(" AND _id=").append(Long.parseLong(last));
        return where.toString();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, narrow(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int box = box(uri);
        if (box > 0) row.put(boxColumn(uri), box);
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        if (box == 2 && !row.containsKey("read")) row.put("read", 1);
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, narrow(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), narrow(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri).equals("mms") ? "vnd.android-dir/mms" : "vnd.android-dir/mms-sms";
    }
}

/*
 * Stand-in for the phone's APN table (Telephony.Carriers, authority "telephony"): the data
 * connections the carrier set up on the phone, with their MMS centre address (mmsc) and MMS proxy.
 * carriers/current holds the APNs of the current carrier. In-memory SQLite; a query's projection,
 * selection and arguments are honoured.
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ApnProvider extends ContentProvider {

    public static final String AUTHORITY = "telephony";
    public static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, type TEXT, mmsc TEXT,"
                        + " mmsproxy TEXT, mmsport TEXT, current INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Adds an APN of the current carrier: name, APN name, types ("default,mms"), MMS centre, proxy, port. */
    public static void add(Context context, String name, String apn, String type, String mmsc, String proxy, String port) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("apn", apn);
        v.put("type", type);
        v.put("mmsc", mmsc);
        v.put("mmsproxy", proxy);
        v.put("mmsport", port);
        v.put("current", 1);
        context.getContentResolver().insert(CARRIERS, v);
    }

    private static boolean current(Uri uri) {
        return uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("current");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (current(uri)) selection = selection == null ? "current = 1" : "(" + selection + ") AND current = 1";
        return db.query("carriers", projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(CARRIERS, Long.toString(db.insert("carriers", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("carriers", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("carriers", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/telephony-carrier";
    }
}

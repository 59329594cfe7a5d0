/*
 * Stand-in for the browser's bookmarks provider (android.provider.Browser.BOOKMARKS_URI,
 * content://browser/bookmarks), which Robolectric lacks: one in-memory SQLite table with the
 * columns the app reads (bookmark, title, url, date in epoch milliseconds). Filled from
 * bookmarks.txt in the folder named by the system property "start.data", one bookmark a line:
 *
 *   title|url
 *
 * Blank lines and lines starting with "#" are skipped. Selections and their args are applied as
 * given.
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class BookmarksProvider extends ContentProvider {

    public static final String AUTHORITY = "browser";
    public static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookmark INTEGER DEFAULT 1, "
                + "title TEXT, url TEXT, date INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        return ContentUris.withAppendedId(BOOKMARKS, db.insert("bookmarks", null, row));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("bookmarks", values, selection, selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("bookmarks", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/bookmark";
    }

    /** Saves a bookmark as the browser does when the user bookmarks a page: dated now. */
    public static void add(Context context, String title, String url) {
        ContentValues row = new ContentValues();
        row.put("bookmark", 1);
        row.put("title", title);
        row.put("url", url);
        row.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(BOOKMARKS, row);
    }

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "bookmarks.txt");
    }

    /** Adds every "title|url" line of the file; a missing file adds nothing. */
    public static void load(Context context, File file) throws IOException {
        if (file == null || !file.exists()) return;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                int bar = line.indexOf('|');
                if (bar < 0) add(context, line, line);
                else add(context, line.substring(0, bar).trim(), line.substring(bar + 1).trim());
            }
        } finally {
            in.close();
        }
    }
}

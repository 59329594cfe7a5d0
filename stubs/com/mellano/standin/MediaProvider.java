/*
 * Stand-in for Android's media store provider (MediaStore, authority "media"), which Robolectric
 * lacks: the external volume's audio files, their artists and albums, playlists and playlist
 * members, in an in-memory SQLite database. Selections, arguments and sort orders are handed to
 * SQLite as the app writes them, over views that carry the columns the real provider offers
 * (artists and albums grouped from the audio rows; members joined with their audio rows).
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Maps media URIs of any volume to five SQLite relations: the audio, playlists and
 * audio_playlists_map tables, and the artists, albums and members views. Each query, insert,
 * update or delete runs against the relation its URI names, with an _id or playlist_id condition
 * taken from the path. Insert, update and delete throw for artist and album URIs, so those can
 * only be read. The helper is created in onCreate, so onCreate must run before any other call.
 */
public class MediaProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int MEDIA = 1, MEDIA_ID = 2, ARTISTS = 3, ARTIST_ID = 4, ALBUMS = 5, ALBUM_ID = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, MEMBER_ID = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", MEMBER_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory SQLite database, so every row is lost with the
        // provider, unlike the platform's media store, which keeps its database on the device's
        // storage.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                        + " album TEXT, artist_id INTEGER, album_id INTEGER, _display_name TEXT, _size INTEGER,"
                        + " _data TEXT, duration INTEGER, is_music INTEGER DEFAULT 1, mime_type TEXT DEFAULT 'audio/mpeg',"
                        + " date_added INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER NOT NULL, audio_id INTEGER NOT NULL, play_order INTEGER)");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist AS artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album AS album_key,"
                        + " MIN(artist) AS artist, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                        + " m.audio_id AS audio_id, m.play_order AS play_order, a.title AS title, a.artist AS artist,"
                        + " a.album AS album, a.artist_id AS artist_id, a.album_id AS album_id, a._data AS _data,"
                        + " a.duration AS duration, a._display_name AS _display_name, a.is_music AS is_music"
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case MEDIA: case MEDIA_ID: builder.setTables("audio"); break;
            case ARTISTS: case ARTIST_ID: builder.setTables("artists"); break;
            case ALBUMS: case ALBUM_ID: builder.setTables("albums"); break;
            case PLAYLISTS: case PLAYLIST_ID: builder.setTables("playlists"); break;
            case MEMBERS: case MEMBER_ID: builder.setTables("members"); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == MEMBERS || match == MEMBER_ID) builder.appendWhere("playlist_id = " + uri.getPathSegments().get(3));
        if (match == MEMBER_ID) builder.appendWhere(" AND _id = " + uri.getLastPathSegment());
        else if (match % 2 == 0) builder.appendWhere("_id = " + uri.getLastPathSegment());
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        String table;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                row.put("artist_id", idOf(db, "artist", row.getAsString("artist")));
                row.put("album_id", idOf(db, "album", row.getAsString("album")));
                row.put("date_added", now);
                break;
            case PLAYLISTS:
                table = "playlists";
                row.put("date_added", now);
                row.put("date_modified", now);
                break;
            case MEMBERS:
                table = "audio_playlists_map";
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, row);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The id of the artist or album of that name: the one its tracks have, or a new one. */
    private static long idOf(SQLiteDatabase db, String column, String name) {
        Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " IS ? LIMIT 1", new String[] { name });
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        c = db.rawQuery("SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio", null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        String table;
        String where = selection;
        switch (match) {
            case MEDIA: case MEDIA_ID: table = "audio"; break;
            case PLAYLISTS: case PLAYLIST_ID: table = "playlists"; break;
            case MEMBERS: case MEMBER_ID:
                table = "audio_playlists_map";
                where = and("playlist_id = " + uri.getPathSegments().get(3), where);
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == MEDIA_ID || match == PLAYLIST_ID || match == MEMBER_ID) where = and("_id = " + uri.getLastPathSegment(), where);
        db.beginTransaction();
        try {
            // the members of a deleted track or playlist go with it
            if (table.equals("audio"))
                db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id IN (SELECT _id FROM audio" + (where == null ? "" : " WHERE " + where) + ")", args(selectionArgs));
            else if (table.equals("playlists"))
                db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id IN (SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where) + ")", args(selectionArgs));
            int count = db.delete(table, where, selectionArgs);
            db.setTransactionSuccessful();
            if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table;
        String where = selection;
        switch (match) {
            case MEDIA: case MEDIA_ID: table = "audio"; break;
            case PLAYLISTS: case PLAYLIST_ID: table = "playlists"; break;
            case MEMBERS: case MEMBER_ID:
                table = "audio_playlists_map";
                where = and("playlist_id = " + uri.getPathSegments().get(3), where);
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == MEDIA_ID || match == PLAYLIST_ID || match == MEMBER_ID) where = and("_id = " + uri.getLastPathSegment(), where);
        int count = helper.getWritableDatabase().update(table, values, where, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String and(String first, String selection) {
        return selection == null || selection.length() == 0 ? first : first + " AND (" + selection + ")";
    }

    private static Object[] args(String[] selectionArgs) {
        return selectionArgs == null ? new Object[0] : selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA: case MEMBERS: return "vnd.android.cursor.dir/audio";
            case MEDIA_ID: case MEMBER_ID: return "audio/mpeg";
            case ARTISTS: return "vnd.android.cursor.dir/artists";
            case ARTIST_ID: return "vnd.android.cursor.item/artist";
            case ALBUMS: return "vnd.android.cursor.dir/albums";
            case ALBUM_ID: return "vnd.android.cursor.item/album";
            case PLAYLISTS: return "vnd.android.cursor.dir/playlist";
            case PLAYLIST_ID: return "vnd.android.cursor.item/playlist";
            default: return null;
        }
    }
}

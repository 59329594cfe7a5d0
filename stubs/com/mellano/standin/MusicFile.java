/*
 * Stand-in for the phone's music files: fills the media store stand-in (MediaProvider) from a
 * plain text file, music.txt in the folder named by the system property "start.data". One track
 * a line:
 *
 *   title|artist|album|seconds
 *
 * (album and seconds may be left off; a track lasts 180 seconds unless told). A line
 * "playlist <name>|title|title|..." makes a playlist holding those tracks (by title, in that
 * order). Each track gets a small file of its own under the app's files folder (Music/), named in
 * the media store's _data column. Blank lines and lines starting with "#" are skipped.
 */
package com.mellano.standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MusicFile {

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "music.txt");
    }

    /** Adds every line of the file (a missing file adds nothing), then the extra lines. */
    public static void load(Context context, File file, List<String> extra) throws IOException {
        if (file != null && file.exists()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) add(context, line);
            } finally {
                in.close();
            }
        }
        for (String line : extra) add(context, line);
    }

    /** Adds one line: a track ("title|artist|album|seconds") or a playlist ("playlist name|title|..."). */
    public static void add(Context context, String line) throws IOException {
        line = line.trim();
        if (line.length() == 0 || line.startsWith("#")) return;
        ContentResolver cr = context.getContentResolver();
        String[] fields = line.split("\\|", -1);
        if (fields[0].startsWith("playlist ")) {
            ContentValues list = new ContentValues();
            list.put(MediaStore.Audio.Playlists.NAME, fields[0].substring(9).trim());
            long listId = ContentUris.parseId(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list));
            Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", listId);
            for (int i = 1; i < fields.length; i++) {
                Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "title = ?",
                        new String[] { fields[i].trim() }, null);
                try {
                    if (!c.moveToFirst()) throw new IOException("music.txt: no track called " + fields[i].trim());
                    ContentValues member = new ContentValues();
                    member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, c.getLong(0));
                    member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i - 1);
                    cr.insert(members, member);
                } finally {
                    c.close();
                }
            }
            return;
        }
        String title = fields[0].trim();
        String artist = fields.length > 1 && fields[1].trim().length() > 0 ? fields[1].trim() : "<unknown>";
        String album = fields.length > 2 && fields[2].trim().length() > 0 ? fields[2].trim() : "<unknown>";
        int seconds = fields.length > 3 && fields[3].trim().length() > 0 ? Integer.parseInt(fields[3].trim()) : 180;
        File dir = new File(context.getFilesDir(), "Music");
        dir.mkdirs();
        String name = (artist + " - " + title).replaceAll("[^A-Za-z0-9 ._-]", "_") + ".mp3";
        File audio = new File(dir, name);
        FileOutputStream out = new FileOutputStream(audio);
        try {
            out.write(("ID3" + title + "\n" + artist + "\n" + album + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, audio.length());
        values.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());
        cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The length in milliseconds of the track at that content uri or file path, or -1. */
    public static int duration(Context context, String location) {
        Uri uri = location.startsWith("content://") ? Uri.parse(location) : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where = location.startsWith("content://") ? null : "_data = ?";
        Cursor c = context.getContentResolver().query(uri, new String[] { "duration" }, where,
                where == null ? null : new String[] { location }, null);
        try {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            if (c != null) c.close();
        }
    }
}

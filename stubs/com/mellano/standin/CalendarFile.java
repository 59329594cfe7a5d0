/*
 * Stand-in for the phone's calendar contents: fills the calendar provider stand-in
 * (CalendarProvider) from a plain text file, calendar.txt in the folder named by the system
 * property "start.data". One line a calendar or an event:
 *
 *   calendar|name
 *   event|calendar name|title|start|end|description|location|rrule|reminder minutes
 *
 * start and end are "yyyy-MM-dd HH:mm", or "today HH:mm" / "tomorrow HH:mm" (the end may be
 * left empty: one hour); an event's calendar is named as its calendar line names it (the first
 * calendar when empty); description, location, rrule (e.g. FREQ=WEEKLY) and reminder minutes may
 * be empty or left off. Calendars get the ids 1, 2, ... in file order. When the file names no
 * calendar, the device's one local calendar "Phone" (id 1) is made. Blank lines and lines
 * starting with "#" are skipped.
 */
package com.mellano.standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarFile {

    static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "calendar.txt");
    }

    /** Adds the lines of the file (none when it is missing) and the extra lines, calendars first. */
    public static void load(Context context, File file, List<String> extra) throws IOException {
        List<String> lines = new ArrayList<String>();
        if (file != null && file.exists()) lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        lines.addAll(extra);
        List<String> events = new ArrayList<String>();
        boolean calendars = false;
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            if (line.startsWith("calendar|")) {
                addCalendar(context, line.substring(9).trim());
                calendars = true;
            } else {
                events.add(line);
            }
        }
        if (!calendars) addCalendar(context, "Phone");
        for (String line : events) add(context, line);
    }

    /** Adds a local calendar; returns its id. */
    public static long addCalendar(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", name);
        values.put("account_name", name);
        values.put("account_type", "LOCAL");
        return ContentUris.parseId(context.getContentResolver().insert(CALENDARS, values));
    }

    /** Adds one event line ("event|calendar|title|start|end|description|location|rrule|reminder"); returns its id. */
    public static long add(Context context, String line) {
        String[] f = line.split("\\|", -1);
        if (!f[0].equals("event") || f.length < 4) throw new IllegalArgumentException("Not a calendar.txt line: " + line);
        ContentResolver cr = context.getContentResolver();
        long start = parseTime(f[3]);
        long end = f.length > 4 && f[4].trim().length() > 0 ? parseTime(f[4]) : start + 3600000L;
        String rrule = field(f, 7);
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId(cr, f[1].trim()));
        values.put("title", f[2].trim());
        values.put("description", field(f, 5));
        values.put("eventLocation", field(f, 6));
        values.put("dtstart", start);
        if (rrule == null) values.put("dtend", end);
        else values.put("duration", "P" + (end - start) / 1000 + "S");
        values.put("rrule", rrule);
        values.put("allDay", 0);
        values.put("eventTimezone", TimeZone.getDefault().getID());
        String reminder = field(f, 8);
        values.put("hasAlarm", reminder == null ? 0 : 1);
        long id = ContentUris.parseId(cr.insert(EVENTS, values));
        if (reminder != null) {
            ContentValues r = new ContentValues();
            r.put("event_id", id);
            r.put("method", 1);
            r.put("minutes", Integer.parseInt(reminder));
            cr.insert(REMINDERS, r);
        }
        return id;
    }

    private static String field(String[] f, int i) {
        return f.length > i && f[i].trim().length() > 0 ? f[i].trim() : null;
    }

    private static long calendarId(ContentResolver cr, String name) {
        Cursor c = name.length() == 0 ? cr.query(CALENDARS, new String[] { "_id" }, null, null, "_id")
                : cr.query(CALENDARS, new String[] { "_id" }, "calendar_displayName=?", new String[] { name }, null);
        try {
            if (!c.moveToFirst()) throw new IllegalArgumentException("No calendar named " + name + " in calendar.txt");
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** "yyyy-MM-dd HH:mm", "today HH:mm" or "tomorrow HH:mm" in the device's time zone. */
    static long parseTime(String text) {
        text = text.trim();
        String[] parts = text.split(" ");
        if (parts[0].equals("today") || parts[0].equals("tomorrow")) {
            String[] hm = parts[1].split(":");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (parts[0].equals("tomorrow")) cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a calendar.txt time: " + text);
        }
    }
}

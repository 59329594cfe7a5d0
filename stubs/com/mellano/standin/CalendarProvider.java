/*
 * Stand-in for Android's calendar provider (CalendarContract, authority "com.android.calendar"),
 * which Robolectric lacks: the tables calendars, events, reminders and attendees in an in-memory
 * SQLite database, and instances/when/<from>/<to>, the events' occurrences in that range with
 * the recurring ones (rrule: FREQ=DAILY|WEEKLY|MONTHLY|YEARLY, INTERVAL, BYDAY, COUNT, UNTIL)
 * expanded. Only the columns the app reads and writes; selections and their args are applied
 * as given.
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final String EVENT_COLUMNS = "calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, "
            + "dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, eventStatus INTEGER, "
            + "eventTimezone TEXT, accessLevel INTEGER, visibility INTEGER, transparency INTEGER, "
            + "hasAlarm INTEGER DEFAULT 0, rrule TEXT";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, "
                + "displayName TEXT, account_name TEXT, account_type TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_COLUMNS + ")");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, "
                + "attendeeEmail TEXT, attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER)");
        return true;
    }

    /** The table a content uri names: its first path segment. */
    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String name = path.isEmpty() ? "" : path.get(0);
        if (!name.equals("calendars") && !name.equals("events") && !name.equals("reminders") && !name.equals("attendees")
                && !name.equals("instances")) {
            throw new IllegalArgumentException("Unknown calendar uri " + uri);
        }
        return name;
    }

    /** The selection, narrowed to the row id when the uri ends in one (events/7). */
    private static String withId(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2) return selection;
        String byId = "_id=" + Long.parseLong(path.get(1));
        return selection == null || selection.length() == 0 ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.equals("instances")) {
            List<String> path = uri.getPathSegments();
            fillInstances(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
            return db.query("Instances", projection, selection, selectionArgs, null, null, sortOrder);
        }
        return db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("calendars") && values.containsKey("calendar_displayName") && !values.containsKey("displayName")) {
            values.put("displayName", values.getAsString("calendar_displayName"));
        }
        // Nothing checks the required columns here, so an event without dtstart or eventTimezone
        // is stored, whereas CalendarContract's provider rejects such an insert with an
        // IllegalArgumentException.
        long id = db.insertOrThrow(table, null, values);
        if (getContext() != null) getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (!table.equals("events")) return db.delete(table, withId(uri, selection), selectionArgs);
        // An event's reminders and attendees go with it.
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query("events", new String[] { "_id" }, withId(uri, selection), selectionArgs, null, null, null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        for (long id : ids) {
            String[] arg = { Long.toString(id) };
            db.delete("reminders", "event_id=?", arg);
            db.delete("attendees", "event_id=?", arg);
            db.delete("events", "_id=?", arg);
        }
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    /** Rebuilds the Instances table: one row for each occurrence that overlaps [from, to). */
    private void fillInstances(long from, long to) {
        db.execSQL("DROP TABLE IF EXISTS Instances");
        // Instance rows carry only the event's columns, plus event_id, begin and end.
        // CalendarContract.Instances also offers the calendar's columns, such as
        // calendar_displayName, which this table lacks.
        db.execSQL("CREATE TEMP TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, "
                + "end INTEGER, " + EVENT_COLUMNS + ")");
        Cursor c = db.query("events", null, null, null, null, null, "dtstart");
        while (c.moveToNext()) {
            long start = c.getLong(c.getColumnIndexOrThrow("dtstart"));
            String rrule = c.getString(c.getColumnIndexOrThrow("rrule"));
            long length = c.isNull(c.getColumnIndexOrThrow("dtend")) ? durationMillis(c.getString(c.getColumnIndexOrThrow("duration")))
                    : c.getLong(c.getColumnIndexOrThrow("dtend")) - start;
            for (long begin : occurrences(start, rrule, c.getString(c.getColumnIndexOrThrow("eventTimezone")), to)) {
                if (begin + Math.max(length, 1) <= from) continue;
                ContentValues row = new ContentValues();
                for (String column : c.getColumnNames()) {
                    if (column.equals("_id")) row.put("event_id", c.getLong(c.getColumnIndexOrThrow("_id")));
                    else row.put(column, c.getString(c.getColumnIndexOrThrow(column)));
                }
                row.put("begin", begin);
                row.put("end", begin + length);
                db.insert("Instances", null, row);
            }
        }
        c.close();
    }

    /** A duration such as "P3600S", "PT1H", "P1D" or "PT30M" in milliseconds (RFC 2445). */
    static long durationMillis(String duration) {
        long millis = 0;
        if (duration == null) return millis;
        Matcher m = Pattern.compile("(\\d+)([WDHMS])").matcher(duration);
        while (m.find()) {
            long n = Long.parseLong(m.group(1));
            switch (m.group(2).charAt(0)) {
                case 'W': millis += n * 7 * 86400000L; break;
                case 'D': millis += n * 86400000L; break;
                case 'H': millis += n * 3600000L; break;
                case 'M': millis += n * 60000L; break;
                default: millis += n * 1000L;
            }
        }
        return millis;
    }

    /** The starts of an event's occurrences before the limit: the first alone when it has no rrule. */
    static List<Long> occurrences(long start, String rrule, String timezone, long limit) {
        List<Long> starts = new ArrayList<Long>();
        if (rrule == null || rrule.length() == 0) {
            if (start < limit) starts.add(start);
            return starts;
        }
        // Only FREQ, INTERVAL, COUNT, UNTIL and a weekly BYDAY are read from the rule. Other
        // parts, such as BYMONTHDAY, BYSETPOS or BYDAY under another FREQ, are silently ignored,
        // whereas the platform provider expands them.
        String freq = part(rrule, "FREQ");
        int interval = part(rrule, "INTERVAL") == null ? 1 : Integer.parseInt(part(rrule, "INTERVAL"));
        int count = part(rrule, "COUNT") == null ? Integer.MAX_VALUE : Integer.parseInt(part(rrule, "COUNT"));
        String until = part(rrule, "UNTIL");
        if (until != null) limit = Math.min(limit, untilMillis(until) + 1);
        String byDay = part(rrule, "BYDAY");
        Calendar cal = Calendar.getInstance(timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone), Locale.US);
        cal.setTimeInMillis(start);
        int field = "DAILY".equals(freq) ? Calendar.DAY_OF_MONTH : "WEEKLY".equals(freq) ? Calendar.WEEK_OF_YEAR
                : "MONTHLY".equals(freq) ? Calendar.MONTH : Calendar.YEAR;
        if (byDay != null && "WEEKLY".equals(freq)) {
            // Weekly on the listed days: step a day at a time, keeping the listed days of every interval-th week.
            long weekStart = start;
            while (cal.getTimeInMillis() < limit && starts.size() < count) {
                long weeks = (cal.getTimeInMillis() - weekStart) / (7 * 86400000L);
                if (weeks % interval == 0 && byDay.contains(DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1])) starts.add(cal.getTimeInMillis());
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            return starts;
        }
        for (int i = 1; cal.getTimeInMillis() < limit && starts.size() < count; i++) {
            starts.add(cal.getTimeInMillis());
            cal.setTimeInMillis(start);
            cal.add(field, i * interval);
        }
        return starts;
    }

    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private static String part(String rrule, String name) {
        for (String part : rrule.split(";")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static long untilMillis(String until) {
        Calendar cal = Calendar.getInstance(until.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault(), Locale.US);
        cal.clear();
        cal.set(Integer.parseInt(until.substring(0, 4)), Integer.parseInt(until.substring(4, 6)) - 1, Integer.parseInt(until.substring(6, 8)), 23, 59, 59);
        if (until.length() >= 15) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(until.substring(9, 11)));
            cal.set(Calendar.MINUTE, Integer.parseInt(until.substring(11, 13)));
            cal.set(Calendar.SECOND, Integer.parseInt(until.substring(13, 15)));
        }
        return cal.getTimeInMillis();
    }
}

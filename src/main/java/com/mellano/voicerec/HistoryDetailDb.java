/*
 * Stores one row per use of a history header in the HistoryDtl table and mines those rows for
 * entries the user tends to pick near the current time of day. Each row keeps the header id, the
 * date text, the weekday from Date.getDay and the time as minutes past midnight, plus a purge time
 * in epoch seconds after which purgeExpired deletes it. findCommonEntries joins these rows with
 * HistoryHeaderDb's table, and every read goes through queryDetails, which returns each row as a
 * String array. Each method that touches the database opens one through DatabaseOpener and
 * normally closes it after its statement; the writing methods and queryDetails are synchronized on
 * the helper instance.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Opens the same BulletProof.db file at the same version as HistoryHeaderDb, so the framework runs
 * onCreate only for whichever helper first creates the file; this table otherwise appears through
 * the query failure path in queryDetails.
 */
public class HistoryDetailDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "BulletProof.db";
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_TABLE = "HistoryDtl";
    static final String KEY_ID = "_id";
    static final String KEY_HISTORYID = "HistoryID";
    static final String KEY_DATE = "EntryDate";
    static final String KEY_DAY_OF_WEEK = "EntryDayOfWeek";
    static final String KEY_TIME = "EntryTime";
    static final String KEY_PURGE = "EntryPurge";
    /**
     * Used only for logging; log calls are dropped when it is null.
     */
    ActivityMain activity;
    public HistoryDetailDb(ActivityMain activity) {
        super(activity, DATABASE_NAME, null, DATABASE_VERSION);
        this.activity = activity;
        // Probe query that normally matches no row; if the table does not exist yet, the failed
        // query makes queryDetails create it.
        queryDetails(DATABASE_TABLE, null, KEY_ID + " = 0", null, null, null, null);
        // Expired rows are removed on every construction, before any other call on the helper.
        purgeExpired();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The passed database is used as is and left open for its owner.
        try {
            // When the table already exists the CREATE fails and the exception is swallowed, so
            // repeat calls leave the table as it is.
            sqLiteDatabase.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY " +
                    ", " + KEY_HISTORYID + " INTEGER" +
                    ", " + KEY_DATE + " TEXT" +
                    ", " + KEY_DAY_OF_WEEK + " INTEGER" +
                    ", " + KEY_TIME + " INTEGER" +
                    ", " + KEY_PURGE + " INTEGER" +
                    ")");
        } catch (Exception ex2) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Changes only the columns supplied: a historyId above 0, a non-null date and a purge above 0;
     * a date also refreshes the weekday and minute columns when TextUtils2.parseDate can read it.
     * Returns -1 for a null id, otherwise the number of rows changed.
     */
    synchronized public int updateDetail(String id, long historyId, String date, long purge) {
        ContentValues args = new ContentValues();
        if (historyId > 0) args.put(KEY_HISTORYID, (int) historyId);
        if (date != null) {
            args.put(KEY_DATE, date);
            Date parsedDate = TextUtils2.parseDate(date);
            if (parsedDate != null) {
                args.put(KEY_DAY_OF_WEEK, parsedDate.getDay());
                int hours = parsedDate.getHours();
                int minutes = parsedDate.getMinutes();
                // Minutes past midnight, e.g. 14:30 gives 14*60+30 = 870, the unit
                // findCommonEntries compares against.
                int allMinutes = hours * 60 + minutes;
                args.put(KEY_TIME, allMinutes);
            }
        }
        if (purge > 0) args.put(KEY_PURGE, (int) purge);
        int numUpdated = -1;
        if (id != null) {
            String[] whereArgs = { id };
            SQLiteDatabase sqLiteDb = DatabaseOpener.getWritableDatabaseRetry(this);
            numUpdated = sqLiteDb.update(DATABASE_TABLE,
                    args, KEY_ID + "=?", whereArgs);
            closeDatabase(sqLiteDb);
        }
        return numUpdated;
    }

    /**
     * Passes the clause and values straight to SQLiteDatabase.delete, so a null clause deletes
     * every row; returns the number of rows deleted.
     */
    synchronized public int deleteWhere(String where, String[] whereValues) {
        SQLiteDatabase sqliteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
        int numDeleted  = sqliteDatabase.delete(DATABASE_TABLE,
                where, whereValues);
        closeDatabase(sqliteDatabase);
        return numDeleted;
    }

    /**
     * A null date stamps the row with the current time; otherwise the given text is stored and the
     * weekday and minute columns are filled only if it parses. Returns the new row id, or -1 when
     * the insert fails or throws.
     */
    synchronized public long insertDetail(long historyId, String date, long purge) {
        ContentValues args = new ContentValues();
        args.put(KEY_HISTORYID, (int) historyId);
        if (date != null) {
            args.put(KEY_DATE, date);
            Date parsedDate = TextUtils2.parseDate(date);
            if (parsedDate != null) {
                args.put(KEY_DAY_OF_WEEK, parsedDate.getDay());
                int hours = parsedDate.getHours();
                int minutes = parsedDate.getMinutes();
                int allMinutes = hours * 60 + minutes;
                args.put(KEY_TIME, allMinutes);
            }
        } else {
            Date parsedDate = new Date();
            // The first ten characters of this format are the calendar day, which
            // findCommonEntries counts with SUBSTR(...,1,10).
            args.put(KEY_DATE, TextUtils2.formatDate(parsedDate, "yyyy-MM-dd HH:mm:ss"));
            args.put(KEY_DAY_OF_WEEK, parsedDate.getDay());
            int hours = parsedDate.getHours();
            int minutes = parsedDate.getMinutes();
            int allMinutes = hours * 60 + minutes;
            args.put(KEY_TIME, allMinutes);
        }
        args.put(KEY_PURGE, (int) purge);
        long id = -1;
        try {
            SQLiteDatabase sqLiteDb = DatabaseOpener.getWritableDatabaseRetry(this);
            id = sqLiteDb.insert(DATABASE_TABLE, KEY_ID, args);
            closeDatabase(sqLiteDb);
        } catch (Exception ex) {
            logError(ex);
        }
        return id;
    }

    /**
     * Returns headers the user recorded inside a time-of-day window around now on comparable days,
     * each row holding header id, request code, response, entry, confidence, average minute of day
     * and number of distinct days. Headers must also have an empty status, a presented time older
     * than presented minutes, confidence above 7 and a purge time not yet passed; threshold is the
     * window width in minutes.
     */
    public ArrayList findCommonEntries(int threshold, int presented) {
        String[] omniColumns = { "b." + HistoryHeaderDb.KEY_ID,
                "b." + HistoryHeaderDb.KEY_REQUEST_CODE,
                "b." + HistoryHeaderDb.KEY_RESPONSE,
                "b." + HistoryHeaderDb.KEY_ENTRY,
                "b." + HistoryHeaderDb.KEY_CONFIDENCE,
                "AVG(a." + KEY_TIME + ")",
                "COUNT(DISTINCT SUBSTR(a." + KEY_DATE + ",1,10))"};
        ArrayList OmniResults;
        String omniWhereClause = "";
        String dayWhereClause;
        String fallbackDayWhereClause;
        String omniGroupBy = "b." + HistoryHeaderDb.KEY_ID
                + ", b." + HistoryHeaderDb.KEY_REQUEST_CODE
                + ", b." + HistoryHeaderDb.KEY_RESPONSE
                + ", b." + HistoryHeaderDb.KEY_ENTRY
                + ", b." + HistoryHeaderDb.KEY_CONFIDENCE;
        String omniHaving;
        String fallbackHaving;
        // Highest confidence first, then the earliest average time of day.
        String omniOrderBy = "b." + HistoryHeaderDb.KEY_CONFIDENCE + " DESC, "
                + "AVG(a." + KEY_TIME + ")";
        Date currentDate = new Date();
        int currentTime = currentDate.getHours() * 60 + currentDate.getMinutes();
        // The window starts a quarter of threshold before now and ends three quarters after:
        // threshold 60 at 08:00 (480) gives 465 to 525. The bounds are not wrapped, so near
        // midnight they fall below 0 or above 1439.
        int minRange = currentTime - (int) (threshold * 0.25);
        int maxRange = currentTime + (int) (threshold * 0.75);
        int lookbackDays;
        int fallbackLookbackDays;
        // Date.getDay(): 0 is Sunday, 6 is Saturday
        if ((currentDate.getDay() == 0) || (currentDate.getDay() == 6)) {
            // On a weekend only the same weekday over the last 31 days counts and an entry needs
            // more than one distinct day; the empty fallback clause means no second query runs.
            dayWhereClause = "a." + KEY_DAY_OF_WEEK + " = " + Integer.toString(currentDate.getDay());
            omniHaving = "COUNT(DISTINCT SUBSTR(a." + KEY_DATE + ",1,10))" + " > 1";
            fallbackDayWhereClause = "";
            fallbackHaving = "";
            lookbackDays = 31;
            fallbackLookbackDays = 0;
        }
        else {
            // On a weekday any Monday to Friday in the last 14 days counts with at least three
            // distinct days; the fallback narrows to today's weekday over 31 days with at least
            // two.
            dayWhereClause = "a." + KEY_DAY_OF_WEEK + " > 0 AND " + "a." + KEY_DAY_OF_WEEK + " < 6";
            omniHaving = "COUNT(DISTINCT SUBSTR(a." + KEY_DATE + ",1,10))" + " > 2";
            fallbackDayWhereClause = "a." + KEY_DAY_OF_WEEK + " = " + Integer.toString(currentDate.getDay());
            fallbackHaving = "COUNT(DISTINCT SUBSTR(a." + KEY_DATE + ",1,10))" + " > 1";
            lookbackDays = 14;
            fallbackLookbackDays = 31;
        }
        // Each fragment begins with AND, so the combined clause is appended straight after the day
        // clause; the empty-status test matches headers inserted with a null status.
        omniWhereClause += " AND a." + KEY_TIME + " >= " + Integer.toString(minRange)
                + " AND a." + KEY_TIME + " <= " + Integer.toString(maxRange)
                + " AND b." + HistoryHeaderDb.KEY_STATUS + " = ''";
        // Headers presented within the last presented minutes are skipped: presented 30 sets the
        // cutoff to now minus 1800 seconds.
        long presentedThreshold = System.currentTimeMillis() / 1000 - presented * 60;
        omniWhereClause += " AND b." + HistoryHeaderDb.KEY_PRESENTED + " < " + Long.toString(presentedThreshold);
        // Join condition tying each detail row to its header; without it the FROM list would pair
        // every detail with every header.
        omniWhereClause += " AND a." + KEY_HISTORYID + " = b." + HistoryHeaderDb.KEY_ID;
        omniWhereClause += " AND b." + HistoryHeaderDb.KEY_CONFIDENCE + " > 7 ";
        long now = System.currentTimeMillis() / 1000;
        omniWhereClause += " AND b." + HistoryHeaderDb.KEY_PURGE + " >= " + Long.toString(now);

        Date backDate = new Date();
        // Date normalises a day below 1 into the previous month, so this steps back lookbackDays
        // calendar days.
        backDate.setDate(backDate.getDate() - lookbackDays); // only consider recent history
        omniWhereClause += " AND a." + KEY_DATE + " >= ? ";
        // The cutoff is compared as text with the stored date, so both strings must sort in date
        // order.
        String[] whereValues = { TextUtils2.formatDate(backDate) };
        OmniResults = queryDetails(DATABASE_TABLE + " AS a, " + HistoryHeaderDb.DATABASE_TABLE + " AS b", omniColumns,
                dayWhereClause + omniWhereClause, whereValues,
                omniGroupBy, omniHaving, omniOrderBy);
        if (OmniResults.size() == 0 && !fallbackDayWhereClause.equals("")) {
            // nothing common on weekdays; retry with the same day of the week over a longer period
            Date fallbackDate = new Date();
            fallbackDate.setDate(fallbackDate.getDate() - fallbackLookbackDays);
            // Reuses the array: its single value becomes the longer cutoff while every other
            // filter stays the same.
            whereValues[0] = TextUtils2.formatDate(fallbackDate);
            OmniResults = queryDetails(DATABASE_TABLE + " AS a, " + HistoryHeaderDb.DATABASE_TABLE + " AS b", omniColumns,
                    fallbackDayWhereClause + omniWhereClause, whereValues,
                    omniGroupBy, fallbackHaving, omniOrderBy);
        }
        return OmniResults;
    }


    /**
     * Every detail row for one header, ordered by date text, with all six columns in table order.
     */
    public ArrayList findByHistoryId(String historyId) {
        ArrayList results = queryDetails(DATABASE_TABLE, null, KEY_HISTORYID + " = ?",
                new String[] { historyId }, null, null, KEY_DATE);
        return results;
    }
    
    /**
     * Runs a DISTINCT query and copies each row into a String array of all returned columns; a
     * null columns array selects the six table columns. Any query failure is treated as a missing
     * table: the database is reopened writable, onCreate creates HistoryDtl, and an empty list is
     * returned.
     */
    synchronized public ArrayList queryDetails(String tableName, String[] columns, String whereClause, String[] whereValues, String groupBy, String having, String sort) {
        ArrayList results = new ArrayList();
        if (columns == null) columns = new String[]{KEY_ID, KEY_HISTORYID, KEY_DATE, KEY_DAY_OF_WEEK, KEY_TIME, KEY_PURGE};
        SQLiteDatabase sqLiteDb = DatabaseOpener.getReadableDatabaseRetry(this);
        Cursor cursor = null;
        try {
            cursor = sqLiteDb.query(true, tableName,
                    columns,
                    whereClause, whereValues,
                    groupBy, having, sort, null);
        } catch (Exception ex) {
            closeDatabase(sqLiteDb);
            sqLiteDb = DatabaseOpener.getWritableDatabaseRetry(this);
            onCreate(sqLiteDb);
            closeDatabase(sqLiteDb);
            return results;
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // Reads every requested column per row, seven for omniColumns in findCommonEntries.
                String[] row = new String[cursor.getColumnCount()];
                // getString returns integer and aggregate values as text, so callers parse numbers
                // themselves.
                for (int i = 0; i < row.length; i++) row[i] = cursor.getString(i);
                results.add(row);
                cursor.moveToNext();
            }
            cursor.close();
            closeDatabase(sqLiteDb);
        }
        else {
            cursor.close();
            closeDatabase(sqLiteDb);
        }
        return results;
    }

    /**
     * Deletes rows whose purge time in epoch seconds is before now; a NULL purge compares as
     * unknown in SQL, so such rows stay.
     */
    synchronized public void purgeExpired() {
        long now = System.currentTimeMillis() / 1000;
        String[] whereVal = { Long.toString(now) };
        SQLiteDatabase sqLiteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
        sqLiteDatabase.delete(DATABASE_TABLE, KEY_PURGE + "< ?",
                whereVal);
        closeDatabase(sqLiteDatabase);
    }

    /**
     * Closes the database and ignores any exception from doing so.
     */
    public void closeDatabase(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.close();
        } catch (Exception e) {
        }
    }

    public void logMessage(String message) {
        if (activity != null) activity.logMessage(message);
    }

    public void logError(Exception e) {
        if (activity != null) activity.logError(e);
    }

    /**
     * Deletes the row with this _id; returns -1 for a null id, otherwise the count, which is 0
     * when no row matches.
     */
    synchronized public int deleteById(String id) {
        int numDeleted = -1;
        if (id != null) {
            String[] whereArgs = { id };
            SQLiteDatabase sqliteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
            numDeleted = sqliteDatabase.delete(DATABASE_TABLE,
                    KEY_ID + "=?", whereArgs);
            closeDatabase(sqliteDatabase);
        }
        return numDeleted;
    }

    public void onIdle() {
    }

}

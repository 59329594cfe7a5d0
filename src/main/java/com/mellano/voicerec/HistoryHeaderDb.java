/*
 * Keeps header rows in the HistoryHdr table that describe a spoken response, its type and request
 * code, with a confidence score, a status, a purge time and the time it was last presented, both
 * times in epoch seconds. recordEntryOn either inserts a header or refreshes the one findEntry
 * returns, then logs a detail row through the activity's historyDetailDb; suggestions come back
 * from that same helper's findCommonEntries. updateEntry and the helpers built on it change
 * confidence, purge and presented times of a row picked by its _id. Reads go through queryEntries,
 * which returns rows as nine-element String arrays in a fixed column order.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Opens the same BulletProof.db file at the same version as HistoryDetailDb, so the framework runs
 * onCreate only for the helper that first creates the file; the constructors' probe queries make
 * this table appear through the query failure path.
 */
public class HistoryHeaderDb extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "BulletProof.db";
    private static final int DATABASE_VERSION = 1;
    static final String DATABASE_TABLE = "HistoryHdr";
    static final String KEY_ID = "_id";
    static final String KEY_TYPE = "EntryType";
    static final String KEY_ENTRY = "Entry";
    static final String KEY_RESPONSE = "EntryResponse";
    static final String KEY_REQUEST_CODE = "EntryRequestCode";
    static final String KEY_CONFIDENCE = "EntryConfidence";
    static final String KEY_STATUS = "EntryStatus";
    static final String KEY_PURGE = "EntryPurge";
    static final String KEY_PRESENTED = "EntryPresented";
    /**
     * One-shot switch: when true, the next recordEntryOn call does nothing except reset it to
     * false.
     */
    public boolean skipNextUpdate = false;
    /**
     * Set only by the ActivityMain constructor; service is set by the BackgroundService and
     * RecognizerManager ones, and logging falls back from activity to service to Log.
     */
    ActivityMain activity;
    BackgroundService service;

    /**
     * Sets neither activity nor service, so logging goes straight to Log.
     */
    public HistoryHeaderDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // call query to have it perform its auto-create
        queryEntries("_id = 0", null);
    }
    /**
     * The only constructor that sets activity, which getTopEntries and recordEntryOn dereference
     * to reach historyDetailDb.
     */
    public HistoryHeaderDb(ActivityMain activity) {
        super(activity, DATABASE_NAME, null, DATABASE_VERSION);
        this.activity = activity;
        // call query to have it perform its auto-create
        queryEntries("_id = 0", null);
    }
    public HistoryHeaderDb(BackgroundService service) {
        super(service, DATABASE_NAME, null, DATABASE_VERSION);
        this.service = service;
        // call query to have it perform its auto-create
        queryEntries("_id = 0", null);
    }

    /**
     * Takes the context and logging target from the manager's service and, unlike the other
     * constructors, also purges expired headers at once.
     */
    public HistoryHeaderDb(RecognizerManager recognizerManager) {
        super(recognizerManager.service, DATABASE_NAME, null, DATABASE_VERSION);
        this.service = recognizerManager.service;
        // call query to have it perform its auto-create
        queryEntries("_id = 0", null);
        purgeExpired();
    }

    /**
     * When given a closed database, as queryEntries and purgeExpired pass after closing theirs,
     * the first execSQL throws and the catch opens a fresh writable database to create the table;
     * if the table already exists both attempts fail and the exceptions are dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY " +
                    ", " + KEY_TYPE + " TEXT" +
                    ", " + KEY_ENTRY + " TEXT" +
                    ", " + KEY_RESPONSE + " TEXT" +
                    ", " + KEY_REQUEST_CODE + " INTEGER" +
                    ", " + KEY_CONFIDENCE + " INTEGER" +
                    ", " + KEY_STATUS + " TEXT" +
                    ", " + KEY_PURGE + " INTEGER" +
                    ", " + KEY_PRESENTED + " INTEGER" +
                    ")");
        } catch (Exception ex2) {
            // Close, reopen and retry once; the reopened database is closed whether or not the
            // second CREATE succeeds.
            sqLiteDatabase.close();
            sqLiteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
            try {
                sqLiteDatabase.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY " +
                        ", " + KEY_TYPE + " TEXT" +
                        ", " + KEY_ENTRY + " TEXT" +
                        ", " + KEY_RESPONSE + " TEXT" +
                        ", " + KEY_REQUEST_CODE + " INTEGER" +
                        ", " + KEY_CONFIDENCE + " INTEGER" +
                        ", " + KEY_STATUS + " TEXT" +
                        ", " + KEY_PURGE + " INTEGER" +
                        ", " + KEY_PRESENTED + " INTEGER" +
                        ")");
                sqLiteDatabase.close();
            } catch (Exception ex) {
                sqLiteDatabase.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Only non-null arguments, times greater than 0 and a confidence of 0 or more are written, so
     * passing null, a time of 0 or a confidence below 0 leaves that column unchanged. Returns -1
     * when id is null or the update throws, otherwise the number of rows changed.
     */
    synchronized public int updateEntry(String id, String entry, String type, String response, int confidence, String status, long purge, long presented) {
        ContentValues args = new ContentValues();
        if (entry != null) args.put(KEY_ENTRY, entry);
        if (type != null)  args.put(KEY_TYPE, type);
        if (response != null)  args.put(KEY_RESPONSE, response);
        if (confidence >= 0) args.put(KEY_CONFIDENCE, confidence);
        if (status != null) args.put(KEY_STATUS, status);
        if (purge > 0) args.put(KEY_PURGE, (int) purge);
        if (presented > 0) args.put(KEY_PRESENTED, (int) presented);
        int numUpdated = -1;
        if (id != null) {
            String[] whereArgs = { id };
            SQLiteDatabase sqLiteDb = null;
            try {
                sqLiteDb = DatabaseOpener.getWritableDatabaseRetry(this);
                numUpdated = sqLiteDb.update(DATABASE_TABLE,
                        args, KEY_ID + "=?", whereArgs);
                closeDatabase(sqLiteDb);
            } catch (Exception e) {
                logError(e);
            }
        }
        return numUpdated;
    }

    /**
     * Inserts a new header without looking for an existing one. Null response and status become
     * empty strings, which findEntry's equality match and findCommonEntries' empty-status filter
     * depend on, while a null entry or type stays NULL. Returns the new row id, or -1 when the
     * insert fails or throws.
     */
    synchronized public long insertEntry(String entry, String type, String response, int requestCode, int confidence, String status, long purge, long presented) {
        ContentValues args = new ContentValues();
        if (entry != null) args.put(KEY_ENTRY, entry);
        if (type != null)  args.put(KEY_TYPE, type);
        if (response != null)  args.put(KEY_RESPONSE, response);
        else args.put(KEY_RESPONSE, "");
        args.put(KEY_REQUEST_CODE, requestCode);
        args.put(KEY_CONFIDENCE, confidence);
        if (status != null) args.put(KEY_STATUS, status);
        else args.put(KEY_STATUS, "");
        args.put(KEY_PURGE, (int) purge);
        args.put(KEY_PRESENTED, (long) presented);
        long id = -1;
        try {
            SQLiteDatabase sqLiteDb = DatabaseOpener.getWritableDatabaseRetry(this);
            id = sqLiteDb.insert(DATABASE_TABLE, KEY_ID, args);
            closeDatabase(sqLiteDb);
        } catch (Exception e) {
            logError(e);
        }
        return id;
    }

    /**
     * Index 1 is KEY_ENTRY in queryEntries' column order; returns null when no row has this id.
     */
    public String getEntry(String id) {
        String result = null;
        ArrayList entries = queryEntries(KEY_ID + " = ?",
                new String[] { id });
        if (entries.size() > 0) {
            result = ((String[])entries.get(0))[1];
        }
        return result;
    }

    /**
     * Dereferences activity, so it works only on helpers built from ActivityMain; threshold and
     * presented pass through unchanged.
     */
    public ArrayList getTopEntries(int threshold, int presented) {
        return activity.historyDetailDb.findCommonEntries(threshold, presented);
    }

    /**
     * Returns DISTINCT rows ordered by _id as String arrays: 0 id, 1 entry, 2 type, 3 response, 4
     * request code, 5 confidence, 6 status, 7 purge, 8 presented; findEntry and recordEntryOn rely
     * on positions 0 and 5.
     */
    synchronized public ArrayList queryEntries(String whereClause, String[] whereValues) {
        ArrayList results = new ArrayList();
        String orderBy = KEY_ID;
        SQLiteDatabase sqLiteDb = null;
        try {
            sqLiteDb = getWritableDatabase();
        } catch (Exception e) {
        }
        // Retries once a second until a database opens, holding this helper's lock meanwhile, so
        // other synchronized calls on it wait.
        while (sqLiteDb == null) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            try {
                sqLiteDb = getWritableDatabase();
            } catch (Exception e) {
            }
        }
        Cursor cursor = null;
        try {
            cursor = sqLiteDb.query(true, DATABASE_TABLE,
                    new String[]{KEY_ID, KEY_ENTRY, KEY_TYPE, KEY_RESPONSE, KEY_REQUEST_CODE, KEY_CONFIDENCE, KEY_STATUS, KEY_PURGE, KEY_PRESENTED},
                    whereClause, whereValues, null, null, orderBy, null);
        } catch (Exception ex) {
            // A failed query is taken as a missing table: onCreate receives the closed database,
            // opens its own and creates the table, and the caller gets an empty list.
            closeDatabase(sqLiteDb);
            onCreate(sqLiteDb);
            return results;
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                results.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                         cursor.getString(3), cursor.getString(4), cursor.getString(5),
                                         cursor.getString(6), cursor.getString(7), cursor.getString(8)});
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
     * Deletes headers whose purge time is before now. A delete that returns normally ends the
     * call; if it throws, onCreate creates the table, and after a one-second pause the delete runs
     * once more with errors ignored.
     */
    public void purgeExpired() {
        long now = System.currentTimeMillis() / 1000;
        String[] whereVal = { Long.toString(now) };
        SQLiteDatabase sqLiteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
        try {
            int rowsDeleted = sqLiteDatabase.delete(DATABASE_TABLE, KEY_PURGE + "< ?",
                    whereVal);
            closeDatabase(sqLiteDatabase);
            if (rowsDeleted >= 0) return;
            onCreate(sqLiteDatabase); // recreate the table if it is missing
        } catch (Exception e) {
            closeDatabase(sqLiteDatabase);
            onCreate(sqLiteDatabase); // recreate the table if it is missing
        }
        // wait a moment, then try the purge once more
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        sqLiteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
        try {
            sqLiteDatabase.delete(DATABASE_TABLE, KEY_PURGE + "< ?",
                    whereVal);
        } catch (Exception e) {
        }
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

    /**
     * The activity receives the message if set, else the service, else Log.d under the tag
     * bulletW.
     */
    public void logMessage(String message) {
        if (activity != null)
            activity.logMessage(message);
        else if (service != null)
            service.logMessage(message);
        else
            Log.d("bulletW", message);
    }

    /**
     * Without activity or service, writes the message and then every stack frame, one per line, to
     * Log.e under the tag bullet.
     */
    public void logError(Exception e) {
        if (activity != null)
            activity.logError(e);
        else if (service != null)
            service.logError(e);
        else {
            if (e.getMessage() != null) Log.e("bullet", e.getMessage());
            StringBuffer buf = new StringBuffer();
            StackTraceElement[] callerStack = e.getStackTrace();
            for (int s=0;s<callerStack.length;s++) {
                buf.append(callerStack[s].toString() + "\n");
            }
            Log.e("bullet", buf.toString());
        }

    }

    /**
     * Treats its first argument as a row _id and updates that header; no row is added. Confidence
     * is clamped to 0..20, so 25 becomes 20 and -3 becomes 0; the purge time moves 31 days
     * (2,678,400 seconds) ahead and presented becomes now.
     */
    public void addEntryWithConfidence(String entry, int ourConf) {
        if (ourConf < 0) ourConf = 0;
        else if (ourConf > 20) ourConf = 20;
        updateEntry(entry, null, null, null, ourConf, null,
                System.currentTimeMillis() / 1000 + (31 * 24 * 60 * 60),
                System.currentTimeMillis() / 1000);
    }
    /**
     * Suggestions for now: the entries commonly used around this time of day (see
     * getTopEntries).
     */
    public ArrayList getSuggestions(int threshold, int presented) {
        return getTopEntries(threshold, presented);
    }
    /**
     * The score goes through the same 0..20 clamp in addEntryWithConfidence.
     */
    public void setScore(String id, int score) {
        addEntryWithConfidence(id, score);
    }
    public void postpone(String id, int minutes) {
        // Marked as presented that many minutes from now, so the suggestion stays hidden longer.
        addPresentedEntry(id, -minutes);
    }
    /**
     * recordEntry takes response before entry, so the arguments are passed in swapped order here.
     */
    public void addEntry(String entry, String response, int requestCode) {
        recordEntry(response, entry, requestCode);
    }
    public void addDatedEntry(String entry, String response, int requestCode, Date on) {
        recordEntryOn(response, entry, requestCode, on);
    }
    /**
     * With no date the header and detail get the default purge of 31 days from now.
     */
    public void recordEntry(String response, String entry, int requestCode) {
        recordEntryOn(response, entry, requestCode, null);
    }
    /**
     * Needs a helper built from ActivityMain. Looks up the voice header (type V) by response and
     * request code; a new one starts at confidence 10, an existing one is raised to at least 10 (7
     * becomes 10, 15 stays 15). Either way purge and presented are refreshed, then a detail row is
     * added for that header.
     */
    public void recordEntryOn(String response, String entry, int requestCode, Date on) {
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        long val = System.currentTimeMillis() / 1000 + (31 * 24 * 60 * 60);
        long newpurge = val;
        if (on != null) {
            // Moves the caller's Date to 23:59 of its day, seconds unchanged; the purge is the
            // earlier of that and the default, so a date three days ahead expires that night while
            // one 40 days ahead keeps the 31-day purge.
            on.setHours(23);
            on.setMinutes(59);
            long purgeDate = on.getTime() / 1000;

            if (purgeDate < val) newpurge = purgeDate;
        }
        long presented = System.currentTimeMillis() / 1000;
        String [] foo = findEntry(response, "V", requestCode);
        long headerId = 0;
        if (foo == null) { // not already captured, so both header and detail need insert
            headerId = insertEntry(entry, "V", response, requestCode, 10, null, newpurge, presented);
        }
        else {
            String id = foo[0];
            int oldConf = Integer.parseInt(foo[5]);
            int newConf = oldConf < 10 ? 10 : oldConf;
            headerId = Long.parseLong(id);
            updateEntry(id, null, null, null, newConf, null, newpurge, presented);
        }
        // A null date makes insertDetail stamp the detail with the current time, and the detail
        // gets the same purge as its header.
        activity.historyDetailDb.insertDetail(headerId, null, newpurge); // log now
    }

    /**
     * Returns -1 for a null id, otherwise the number of rows deleted.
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

    /**
     * A null clause deletes every header; returns the number of rows deleted.
     */
    synchronized public int deleteWhere(String where, String[] whereValues) {

        SQLiteDatabase sqliteDatabase = DatabaseOpener.getWritableDatabaseRetry(this);
        int numDeleted  = sqliteDatabase.delete(DATABASE_TABLE,
                where, whereValues);
        closeDatabase(sqliteDatabase);

        return numDeleted;
    }

    public void onIdle() {
    }
    public void addPresentedEntry(String entry, int presentedMins) {
        // Presented is backdated by presentedMins minutes, so 30 gives now minus 1800 seconds. A
        // confidence of -1 leaves the stored confidence unchanged.
        long presented = System.currentTimeMillis() / 1000 - presentedMins * 60;
        // Also pushes the purge time to 31 days from now.
        updateEntry(entry, null, null, null, -1, null,
                System.currentTimeMillis() / 1000 + (31 * 24 * 60 * 60),
                presented);
    }
    /**
     * Exact match on response, type and request code, the code bound as text; returns the
     * lowest-_id match or null when none exists.
     */
    public String[] findEntry(String response, String type, int requestCode) {
        String [] result = null;
        ArrayList foo = queryEntries(KEY_RESPONSE + " = ? AND " +
                KEY_TYPE + " = ? AND " +
                KEY_REQUEST_CODE + " = ?",
                new String[] { response, type, Integer.toString(requestCode) });
        if (foo.size() > 0) result = (String[]) foo.get(0);
        return result;
    }

}

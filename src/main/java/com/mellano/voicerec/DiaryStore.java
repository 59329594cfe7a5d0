/*
 * Stores voice diary entries through CloudSync when it reports a connection, and otherwise in the
 * Diary table of the local SQLite file. Every public operation checks the connection first. On the
 * local path each operation opens the database, runs onCreate so the table exists, does its work
 * and closes the database again. The synchronized methods keep calls on one instance from
 * interleaving.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The voice diary: table "Diary" of BulletProof.db (same columns as Memo). While CloudSync is
 * connected the entries are kept in the notebook "<accountName>_Diary" instead. Rows are
 * String[5]: _id, Entry, EntryType, EntryDate, EntryStatus; recordings of local entries are
 * /EVA/journal/J<id>.3ga.
 */
public class DiaryStore extends SQLiteOpenHelper {

    static final String TABLE_DIARY = "Diary";

    static final String COLUMN_ID = "_id";
    static final String COLUMN_ENTRY_TYPE = "EntryType";
    static final String COLUMN_ENTRY = "Entry";
    static final String COLUMN_ENTRY_DATE = "EntryDate";
    static final String COLUMN_ENTRY_STATUS = "EntryStatus";

    ActivityMain activity;
    BackgroundService backgroundService;
    public CloudSync diarySync;

    public DiaryStore(ActivityMain _activity) {
        super(_activity, "BulletProof.db", null, 1);
        activity = _activity;
        // diarySync is still null here, so this call always takes the local path, and its onCreate
        // call creates the Diary table when it is missing.
        getEntries(COLUMN_ID + " = 0", null);
        diarySync = new CloudSync(_activity);
        diarySync.table = TABLE_DIARY;
    }

    public DiaryStore(VoiceHost host) {
        super(host.service, "BulletProof.db", null, 1);
        backgroundService = host.service;
        getEntries(COLUMN_ID + " = 0", null);
        diarySync = new CloudSync(host);
        diarySync.table = TABLE_DIARY;
    }

    public DiaryStore(Context context) {
        super(context, "BulletProof.db", null, 1);
        getEntries(COLUMN_ID + " = 0", null);
        diarySync = new CloudSync(context);
        diarySync.table = TABLE_DIARY;
    }

    /**
     * Returns the new entry's id, or "-1" when it could not be stored. A null date means now.
     */
    public synchronized String addEntry(String entry, String entryType, String entryDate,
                                        String filePath, String fileMimeType) {
        // The cloud path never touches the local table and returns the record id CloudSync gives,
        // with a null id mapped to "-1".
        if (diarySync != null && diarySync.isConnected()) {
            String recordId = diarySync.insertRecord(ActivityMain.accountName + "_Diary", TABLE_DIARY,
                    entry, entryType, entryDate, "", filePath, fileMimeType);
            return recordId != null ? recordId : "-1";
        }

        ContentValues cv = new ContentValues();
        if (entry != null) cv.put(COLUMN_ENTRY, entry);
        if (entryType != null) cv.put(COLUMN_ENTRY_TYPE, entryType);
        // Dates are stored as yyyy-MM-dd HH:mm:ss text, whose fixed width and largest-field-first
        // order make string order match time order, which the sort in getEntries relies on.
        cv.put(COLUMN_ENTRY_DATE, entryDate != null ? entryDate
                : TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        cv.put(COLUMN_ENTRY_STATUS, "");

        // Stays -1 when opening or inserting throws; SQLiteDatabase.insert also returns -1 when it
        // fails, so both cases give "-1".
        long recordId = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            onCreate(db);
            recordId = db.insert(TABLE_DIARY, COLUMN_ID, cv);
            closeDatabase(db);
        } catch (Exception e) {
            reportError(e);
        }
        return Long.toString(recordId);
    }

    public synchronized int deleteEntry(String entryId) {
        // A null id returns -1 before any store is used; otherwise the result is the number of
        // rows removed locally, or whatever CloudSync reports.
        if (entryId == null) return -1;
        if (diarySync != null && diarySync.isConnected()) {
            return diarySync.deleteEntry(entryId);
        }
        SQLiteDatabase db = getWritableDatabase();
        onCreate(db);
        int ret = db.delete(TABLE_DIARY, COLUMN_ID + "=?", new String[] { entryId });
        closeDatabase(db);
        return ret;
    }

    /**
     * Entries matching the filter, oldest first.
     */
    public synchronized ArrayList getEntries(String whereClause, String[] whereArgs) {
        if (diarySync != null && diarySync.isConnected()) {
            return diarySync.queryRecords(ActivityMain.accountName + "_Diary", whereClause, whereArgs);
        }

        ArrayList ret = new ArrayList();
        SQLiteDatabase db = getWritableDatabase();
        onCreate(db);
        // The distinct query sorts by EntryDate ascending, so with the text format above the
        // oldest entry comes first; each row becomes a String[5] in the column order listed here.
        Cursor cur = db.query(true, TABLE_DIARY, new String[] { COLUMN_ID, COLUMN_ENTRY, COLUMN_ENTRY_TYPE,
                COLUMN_ENTRY_DATE, COLUMN_ENTRY_STATUS }, whereClause, whereArgs, null, null, COLUMN_ENTRY_DATE, null);
        while (cur.moveToNext()) {
            ret.add(new String[] { cur.getString(0), cur.getString(1), cur.getString(2),
                    cur.getString(3), cur.getString(4) });
        }
        cur.close();
        closeDatabase(db);
        return ret;
    }

    /**
     * Errors from closing are ignored, so a close never throws out of the methods above.
     */
    public void closeDatabase(SQLiteDatabase db) {
        try {
            db.close();
        } catch (Exception e) {
            // already closed
        }
    }

    /**
     * BulletProof.db is shared with other helpers, so the table is created when missing rather
     * than only with the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run before every operation without failing once the table
        // exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DIARY +
                " (_id INTEGER PRIMARY KEY , EntryType TEXT, Entry TEXT, EntryDate TEXT, EntryStatus TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void reportError(Exception e) {
        // With the Context constructor neither field is set, so the exception is dropped without
        // being logged.
        if (activity != null) activity.logException(e);
        if (backgroundService != null) backgroundService.logException(e);
    }
}

/*
 * Stores voice memos in the local SQLite table Memo, or in a remote CloudSync table while that
 * sync reports a connection. Each insert, update, delete and remote-eligible query checks
 * memoSync.isConnected() first and takes the remote path when it is true, otherwise the local
 * database. The same call can therefore touch different stores depending on connectivity. Rows
 * written locally carry a status other than C, and syncPendingMemos later uploads them with any
 * matching audio file and marks them C. Errors and status text go to whichever of the activity or
 * background service the constructor received.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MemoStore extends SQLiteOpenHelper {

    static final String TABLE_MEMO = "Memo";

    static final String COLUMN_ID = "_id";

    static final String COLUMN_ENTRY_TYPE = "EntryType";

    static final String COLUMN_ENTRY = "Entry";

    static final String COLUMN_ENTRY_DATE = "EntryDate";

    static final String COLUMN_ENTRY_STATUS = "EntryStatus";

    ActivityMain activity;

    BackgroundService backgroundService;

    public CloudSync memoSync;

    /**
     * Keeps the activity for reportError and reportStatus; backgroundService stays null.
     */
    public MemoStore(ActivityMain _activity) {

        super(_activity, "BulletProof.db", null, 1);

        activity = _activity;

        // Runs before memoSync is assigned, so this query always goes to the local database. If
        // the Memo table is missing, the query throws and queryMemosOrRemote creates the table, so
        // it exists before any other call.
        queryMemos(COLUMN_ID + " = 0", null);

        memoSync = new CloudSync(activity);

        memoSync.table = TABLE_MEMO;

    }

    /**
     * Uses the host's service both as the database context and as the reporting target; activity
     * stays null.
     */
    public MemoStore(VoiceHost _serviceRef) {

        super(_serviceRef.service, "BulletProof.db", null, 1);

        backgroundService = _serviceRef.service;

        queryMemos(COLUMN_ID + " = 0", null);

        memoSync = new CloudSync(_serviceRef);

        memoSync.table = TABLE_MEMO;

    }

    /**
     * Sets neither activity nor backgroundService, so reportError and reportStatus do nothing for
     * this instance.
     */
    public MemoStore(Context context) {

        super(context, "BulletProof.db", null, 1);

        queryMemos(COLUMN_ID + " = 0", null);

        memoSync = new CloudSync(context);

        memoSync.table = TABLE_MEMO;

    }

    /**
     * Asked as the notebook sync connects (ProfileMenu$6, $11): the memos made before it go to the
     * notebook; the number of notes still waiting, -1 while it cannot be reached.
     */
    public int pendingCount() {

        syncPendingMemos();

        return memoSync.pendingCount();

    }

    /**
     * Returns -1 without a sync connection; otherwise it returns the number of local rows found
     * not yet marked C, including rows whose upload failed. Each row is uploaded to the account's
     * _Memos table, and only rows that get a non-null record id are marked C locally, so failed
     * rows are tried again on the next call.
     */
    public int syncPendingMemos() {

        int ret = -1;

        if (memoSync != null && memoSync.isConnected()) {

            // localOnly is true, so pending rows come from the local table even though the sync is
            // connected. A NULL EntryStatus does not satisfy !=, but insertMemo always writes a
            // value, an empty string by default.
            ArrayList rowList = queryMemosOrRemote("EntryStatus != 'C'", null, true);

            if (rowList != null) {

                File rootDir = Environment.getExternalStorageDirectory();

                for (String[] row : (ArrayList<String[]>)rowList) {

                    String fileMimeType = "audio/3gpp";

                    // Audio is found by row id: id 17 gives <external storage>/EVA/memo/M17.3ga,
                    // uploaded as audio/3gpp. Without that file, both path and type go up as null
                    // and only the text fields are sent.
                    String filePath = rootDir.getAbsolutePath() + "/EVA/memo/M" + row[0] + ".3ga";

                    if (!new File(filePath).exists()) {

                        filePath = null;

                        fileMimeType = null;

                    }

                    // Each row holds id, entry, type, date and status in query order, so row[1] to
                    // row[4] line up with insertRecord's entry, type, date and status arguments.
                    String recordId = memoSync.insertRecord(ActivityMain.accountName + "_Memos", TABLE_MEMO,
                            row[1], row[2], row[3], row[4], filePath, fileMimeType);

                    if (recordId != null) {

                        ContentValues cv = new ContentValues();

                        cv.put(COLUMN_ENTRY_STATUS, "C");

                        SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);

                        // Marks only this row, by id, so an interruption partway through leaves
                        // the later rows still pending.
                        db.update(TABLE_MEMO, cv, COLUMN_ID + "=?", new String[]{ row[0] });

                        closeDatabase(db);

                    }

                }

            }

            ret = rowList.size();

        }

        return ret;

    }

    /**
     * When connected, marks the remote record with status C instead of deleting it, and returns 1
     * or 0 from updateRecord. When offline, deletes the local row and returns the number of rows
     * removed, 0 if no id matches, or -1 if the id is null.
     */
    public synchronized int deleteMemo(String memoId) {

        int ret = -1;

        if (memoSync != null && memoSync.isConnected()) {

            ret = memoSync.updateRecord(memoId, null, null, null, null, "C") ? 1 : 0;

        } else if (memoId != null) {

            String[] whereArgs = new String[]{ memoId };

            SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);

            ret = db.delete(TABLE_MEMO, COLUMN_ID + "=?", whereArgs);

            closeDatabase(db);

        }

        return ret;

    }

    /**
     * Null arguments leave their column unchanged, and only non-null ones are written. When
     * connected, the remote record is updated and 1 or 0 is returned. When offline, the local row
     * with this id is updated and the count of changed rows is returned, or -1 when memoId is
     * null.
     */
    public synchronized int updateMemo(String memoId, String entry, String entryType,
                                       String entryDate, String entryStatus) {

        int ret = -1;

        if (memoSync != null && memoSync.isConnected()) {

            ret = memoSync.updateRecord(memoId, null, entry, entryType, entryDate, entryStatus) ? 1 : 0;

        } else {

            ContentValues cv = new ContentValues();

            if (entry != null) {

                cv.put(COLUMN_ENTRY, entry);

            }

            if (entryType != null) {
                cv.put(COLUMN_ENTRY_TYPE, entryType);
            }

            if (entryDate != null) {

                cv.put(COLUMN_ENTRY_DATE, entryDate);

            }

            if (entryStatus != null) {

                cv.put(COLUMN_ENTRY_STATUS, entryStatus);

            }

            if (memoId !=null) {

                String[] whereArgs = new String[]{ memoId };

                SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);

                ret = db.update(TABLE_MEMO, cv, COLUMN_ID + "=?", whereArgs);

                closeDatabase(db);

            }

        }

        return ret;

    }

    /**
     * Returns the new record's id as text. When connected, this is the remote id, or "-1" if
     * insertRecord gives null. When offline, it is the local row id, or "-1" if the insert throws
     * (logged through reportError) or db.insert reports failure. filePath and fileMimeType are
     * sent only on the remote path; offline rows get their audio later from the id-based path in
     * syncPendingMemos.
     */
    public synchronized String insertMemo(String entry, String entryType, String entryDate,
                                        String entryStatus, String filePath, String fileMimeType) {

        String memoId;

        if (memoSync != null && memoSync.isConnected()) {

            String recordId = memoSync.insertRecord(ActivityMain.accountName + "_Memos", TABLE_MEMO,
                    entry, entryType, entryDate, entryStatus, filePath, fileMimeType);

            memoId = recordId != null ? recordId: "-1";

        } else {

            ContentValues cv = new ContentValues();

            if (entry != null) {

                cv.put(COLUMN_ENTRY, entry);

            }

            if (entryType != null) {

                cv.put(COLUMN_ENTRY_TYPE, entryType);

            }

            if (entryDate != null) {

                cv.put(COLUMN_ENTRY_DATE, entryDate);

            } else {

                // A missing date becomes the current time. The year-first, zero-padded form sorts
                // as text in time order, which the EntryDate ordering of local queries relies on.
                cv.put(COLUMN_ENTRY_DATE, TextUtil.formatDate(new Date(),
                        "yyyy-MM-dd HH:mm:ss"));

            }

            if (entryStatus != null) {

                cv.put(COLUMN_ENTRY_STATUS, entryStatus);

            } else {

                // An empty status is not C, so the row counts as pending for syncPendingMemos.
                cv.put(COLUMN_ENTRY_STATUS, "");

            }

            long recordId = -1;

            try {

                SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);

                // _id is left out of cv, so SQLite assigns the next INTEGER PRIMARY KEY value,
                // which comes back as recordId.
                recordId = db.insert(TABLE_MEMO, COLUMN_ID, cv);

                closeDatabase(db);

            } catch (Exception e) {

                reportError(e);

            }

            memoId = Long.toString(recordId);

        }

        return memoId;

    }

    /**
     * uploadMemo, getEntries, deleteEntry and updateEntry are plain aliases that behave exactly
     * like insertMemo, queryMemos, deleteMemo and updateMemo.
     */
    public String uploadMemo(String entry, String entryType, String entryDate,
                             String entryStatus, String filePath, String fileMimeType) {
        return insertMemo(entry, entryType, entryDate, entryStatus, filePath, fileMimeType);
    }

    public ArrayList getEntries(String whereClause, String[] whereArgs) {
        return queryMemos(whereClause, whereArgs);
    }

    public int deleteEntry(String memoId) {
        return deleteMemo(memoId);
    }

    public int updateEntry(String memoId, String entry, String entryType, String entryDate, String entryStatus) {
        return updateMemo(memoId, entry, entryType, entryDate, entryStatus);
    }

    public ArrayList queryMemos(String whereClause, String[] whereArgs) {

        return queryMemosOrRemote(whereClause, whereArgs, false);

    }

    /**
     * Returns a list of String arrays {id, entry, type, date, status}, distinct and ordered by
     * EntryDate ascending, from the local table when localOnly is set or no sync is connected.
     * Otherwise it returns whatever queryRecords gives for the account's _Memos table with the
     * same where clause.
     */
    public synchronized ArrayList queryMemosOrRemote(String whereClause, String[] whereArgs,
                                                           boolean localOnly) {

        ArrayList ret;

        if (localOnly || memoSync == null || !memoSync.isConnected()) {

            ret = new ArrayList();

            SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);

            Cursor cur;

            try {

                cur = db.query(true, TABLE_MEMO, new String[] { COLUMN_ID, COLUMN_ENTRY, COLUMN_ENTRY_TYPE,
                        COLUMN_ENTRY_DATE, COLUMN_ENTRY_STATUS  }, whereClause, whereArgs,
                        null, null, COLUMN_ENTRY_DATE, null);

            } catch (Exception e) {

                // the table is missing, so create it
                onCreate(db);

                // The caller gets an empty list for this call. onCreate ignores its own errors, so
                // a query failure for any other reason also ends here with no rows.
                closeDatabase(db);

                return ret;

            }

            if (cur.moveToFirst()) {

                while (!cur.isAfterLast()) {

                    ret.add(new String[] { cur.getString(0), cur.getString(1), cur.getString(2),
                            cur.getString(3), cur.getString(4) });

                    cur.moveToNext();

                }

            }

            cur.close();

            closeDatabase(db);

        } else {

            ret = memoSync.queryRecords(ActivityMain.accountName + "_Memos", whereClause, whereArgs);

        }

        return ret;

    }

    /**
     * Close errors are swallowed, so callers never fail after their work is already done.
     */
    public void closeDatabase(SQLiteDatabase db) {

        try {

            db.close();

        } catch (Exception e) {

            // ignored

        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {

            // Errors are swallowed, so calling this when the table already exists is harmless. The
            // column order here differs from the queries, which name their columns explicitly.
            db.execSQL("CREATE TABLE " + TABLE_MEMO +
                    " (_id INTEGER PRIMARY KEY , EntryType TEXT, Entry TEXT, EntryDate TEXT, EntryStatus TEXT)");

        } catch (Exception e) {

            // ignored

        }

    }

    /**
     * Empty: every constructor fixes the version at 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reports to each target that is set; no constructor sets both.
     */
    public void reportError(Exception e) {

        if (activity != null) {

            activity.logException(e);

        }

        if (backgroundService != null) {

            backgroundService.logException(e);

        }

    }

    public void flush() {

    }

    public void reportStatus(String statusMesasge) {

        if (activity != null) {

            activity.showMessage(statusMesasge);

        }

        if (backgroundService != null) {

            backgroundService.showMessage(statusMesasge);

        }

    }

}

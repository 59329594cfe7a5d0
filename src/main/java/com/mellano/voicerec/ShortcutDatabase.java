package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A SQLite database wrapper that manages shortcut commands that can be created.
 */
public class ShortcutDatabase extends SQLiteOpenHelper {

    /* Class members */
    final static String tableName = "Shortcut";
    final static String idColumn = "_id";
    final static String entryNameColumn = "EntryName";
    final static String entryActionColumn = "EntryAction";
    final static String entryCmpColumn = "EntryCmp";
    final static String entryPkgColumn = "EntryPkg";
    final static String entryTypColumn = "EntryTyp";
    final static String entryFlagColumn = "EntryFlag";
    final static String entryDataColumn = "EntryData";
    final static String entryOtherColumn = "EntryOther";
    final static String entryIconColumn = "EntryIcon";
    final static String entryIconPkgColumn = "EntryIconPkg";
    final static String entryIconResColumn = "EntryIconRes";
    final static String entrySpeechPhraseColumn = "EntrySpeechPhrase";
    final static String entryLabelColumn = "EntryLabel";
    final static String entryButtonKeyColumn = "EntryButtonKey";

    /* Fields */
    ActivityMain activity;
    BackgroundService service;

    /**
     * Constructs the shortcut command database manager
     * @param context  the context used to open the database
     */
    public ShortcutDatabase(Context context) {
        // All database classes share one file at version 1; onUpgrade does nothing, so each table
        // is created lazily by the query fallback rather than by a version change.
        super(context, "BulletProof.db", null, 1);
        // This throwaway query runs the table-creation fallback when the table is missing.
        queryEntries("_id = 0", null);
    }

    /**
     * Constructs the shortcut command database manager
     * @param ac  the activity that receives messages and errors
     */
    public ShortcutDatabase(ActivityMain ac) {
        super(ac, "BulletProof.db", null, 1);
        activity = ac;
        queryEntries("_id = 0", null);
    }

    /**
     * Constructs the shortcut command database manager
     * @param vh  the host holding the background service
     */
    public ShortcutDatabase(VoiceHost vh) {
        super(vh.service, "BulletProof.db", null, 1);
        service = vh.service;
        queryEntries("_id = 0", null);
    }

    public void initialize() {
    }

    /**
     * Closes the database connection
     * @param theDatabase  the database to close
     */
    public void closeDatabase(SQLiteDatabase theDatabase) {
        try {
            theDatabase.close();
        } catch (Exception ex) {
        }
    }

    /* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(
	  *      android.database.sqlite.SQLiteDatabase)
	 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the handle passed in and leaves closing it to the caller; a table that already
        // exists makes CREATE fail and that failure is ignored.
        String createCommand = "CREATE TABLE " + tableName +
                " (_id INTEGER PRIMARY KEY ," +
                " " + entryNameColumn + " TEXT," +
                " " + entryActionColumn + " TEXT," +
                " " + entryCmpColumn + " TEXT," +
                " " + entryPkgColumn + " TEXT," +
                " " + entryTypColumn + " TEXT," +
                " " + entryFlagColumn + " TEXT," +
                " " + entryDataColumn + " TEXT," +
                " " + entryOtherColumn + " TEXT," +
                " " + entryIconColumn + " TEXT," +
                " " + entryIconPkgColumn + " TEXT," +
                " " + entryIconResColumn + " TEXT," +
                " " + entrySpeechPhraseColumn + " TEXT," +
                " " + entryLabelColumn + " TEXT," +
                " " + entryButtonKeyColumn + " TEXT)";
        try {
            db.execSQL(createCommand);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reports an error
     */
    public void reportError(Exception ex) {
        if (activity != null) {
            activity.reportException(ex);
        }
        if (service != null) {
            service.reportException(ex);
        }
    }

    /* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(
	   *      android.database.sqlite.SQLiteDatabase, int, int)
	 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Removes a shortcut command from the table, using a row id to
     * identify the row to remove.
     * @param rowId  the id of the row
     * @return the number of rows affected (should be one, we hope)
     */
    public synchronized int deleteEntry(String rowId) {
        String whereClause = idColumn + "=?";
        int result = -1;
        // A null id deletes nothing and returns -1, unlike TaskerDatabase.deleteTask, which
        // deletes every row.
        if (rowId != null) {
            String whereArgs[] = { rowId };
            SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
            result = database.delete(tableName, whereClause, whereArgs);
            closeDatabase(database);
        }
        return result;
    }

    /**
     * Removes shortcut commands from the table
     * @param selection  the selection criteria
     * @param settings   the selection values
     * @return the number of rows affected (should be one, we hope)
     */
    public synchronized int deleteEntries(String selection, String [] settings) {
        int result = -1;
        // A null selection returns -1 instead of deleting every row.
        if (selection != null) {
            SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
            result = database.delete(tableName, selection, settings);
            closeDatabase(database);
        }
        return result;
    }

    /**
     * Inserts a shortcut command into the table.  Generates a row id in the
     * invocations table. This id is returned if the insert operation was
     * successful.
     * @param entryName   the shortcut command name
     * @param entryAction the intent action
     * @param entryCmp    the intent class component
     * @param entryPkg    the intent package cmp
     * @param entryTyp    the intent data type
     * @param entryFlag   the intent flags
     * @param entryData   the intent data argument
     * @param entryOther  the intent other command values (typically string the describes it)
     * @param entryIcon   the icon for the shortcut
     * @param entryIconPkg the icon package name
     * @param entryIconRes the icon resource name
     * @param entrySpeechPhrase  the speech phrase that invokes the shortcut
     * @param entryLabel  the label for the shortcut
     * @param entryButtonKey  the button key value for proximity and other operations
     * @return the new row id, or -1 if an error occurred
     */
    public synchronized long insertEntry(String entryName, String entryAction, String entryCmp, String entryPkg,
                                         String entryTyp, String entryFlag, String entryData, String entryOther,
                                         String entryIcon, String entryIconPkg, String entryIconRes, String entrySpeechPhrase,
                                         String entryLabel, String entryButtonKey) {
        ContentValues newValues = new ContentValues();
        // Null arguments are left out, so those columns stay NULL in the new row.
        if (entryName != null) newValues.put(entryNameColumn, entryName);
        if (entryAction != null) newValues.put(entryActionColumn, entryAction);
        if (entryCmp != null) newValues.put(entryCmpColumn, entryCmp);
        if (entryPkg != null) newValues.put(entryPkgColumn, entryPkg);
        if (entryTyp != null) newValues.put(entryTypColumn, entryTyp);
        if (entryFlag != null) newValues.put(entryFlagColumn, entryFlag);
        if (entryData != null) newValues.put(entryDataColumn, entryData);
        if (entryOther != null) newValues.put(entryOtherColumn, entryOther);
        if (entryIcon != null) newValues.put(entryIconColumn, entryIcon);
        if (entryIconPkg != null) newValues.put(entryIconPkgColumn, entryIconPkg);
        if (entryIconRes != null) newValues.put(entryIconResColumn, entryIconRes);
        if (entrySpeechPhrase != null) newValues.put(entrySpeechPhraseColumn, entrySpeechPhrase);
        if (entryLabel != null) newValues.put(entryLabelColumn, entryLabel);
        if (entryButtonKey != null) newValues.put(entryButtonKeyColumn, entryButtonKey);
        // Insert the row
        long ret = -1;
        try {
            SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
            // Passing the id column as the null-column hack lets an insert with no values still
            // create a row.
            ret = database.insert(tableName, idColumn, newValues);
            closeDatabase(database);
        }
        catch (Exception ex) {
            reportError(ex);
        }
        return ret;
    }

    /**
     * Retrieves saved invocations from the table of saved invocations
     * which can later be used as intent objects or broadcast as events.
     * @param selection  the selection criteria
     * @param settings   the selection values
     * @return the arraylist of all the shortcut commands
     */
    public synchronized ArrayList queryEntries(String selection, String [] settings) {
        ArrayList data = new ArrayList();
        SQLiteDatabase database = DatabaseOpener.getReadableDatabaseRetry(this);
        Cursor c;
        try {
            // The query is DISTINCT and sorted by entry name; a failure is taken to mean the table
            // is missing.
            c = database.query(true, tableName, new String[] { idColumn, entryNameColumn, entryActionColumn,
                            entryCmpColumn, entryPkgColumn, entryTypColumn, entryFlagColumn, entryDataColumn,
                            entryOtherColumn, entryIconColumn, entryIconPkgColumn, entryIconResColumn, entrySpeechPhraseColumn,
                            entryLabelColumn, entryButtonKeyColumn }, selection , settings, null, null, entryNameColumn, null);
        }
        catch (Exception ex) {
            closeDatabase(database);
            // Table might not exist if upgrade was performed, if so, create now
            database = DatabaseOpener.getWritableDatabaseRetry(this);
            onCreate(database);
            closeDatabase(database);
            return data;
        }
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                // Each row yields 16 strings: the 15 columns in query order, then the type column
                // again at index 15.
                String[] values = new String[] { c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7),
                        c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12),
                        c.getString(13), c.getString(14), c.getString(5) };
                data.add(values);
                c.moveToNext();
            }
            c.close();
            closeDatabase(database);
        } else {
            c.close();
            closeDatabase(database);
        }
        return data;
    }

    /**
     * Sends a message to the activity
     * @param msg  the message string
     */
    public void showMessage(String msg) {
        if (activity != null) {
            activity.showMessage(msg);
        }
        if (service != null) {
            service.showMessage(msg);
        }
    }

}

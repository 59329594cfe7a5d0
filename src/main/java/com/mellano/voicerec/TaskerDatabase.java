package com.mellano.voicerec;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A SQLite database wrapper that manages tasker commands that can be created.
 */
public class TaskerDatabase extends SQLiteOpenHelper {

    /* Class members */
    final static String tableName = "Tasker";
    final static String idColumn = "_id";
    final static String commandNameColumn = "CommandName";
    final static String commandParamsColumn = "CommandParams";
    final static String speakPhraseColumn = "SpeakPhrase";

    /* Fields */
    ActivityMain activity;
    BackgroundService service;
    Context context;

    /**
     * Constructs the Tasker command database manager
     * @param c  the context used to open the database
     */
    public TaskerDatabase(Context c) {
        // Shares the same database file and version as ShortcutDatabase; the Tasker table is
        // created only by this class's own query fallback.
        super(c, "BulletProof.db", null, 1);
        context = c;
        queryTasks("_id = 0", null);
    }

    /**
     * Constructs the Tasker command database manager
     * @param ac  the activity that receives messages and errors
     */
    public TaskerDatabase(ActivityMain ac) {
        super(ac, "BulletProof.db", null, 1);
        activity = ac;
        context = activity;
        queryTasks("_id = 0", null);
    }

    /**
     * Constructs the Tasker command database manager
     * @param vh  the host holding the background service
     */
    public TaskerDatabase(VoiceHost vh) {
        super(vh.service, "BulletProof.db", null, 1);
        service = vh.service;
        context = vh.service;
        queryTasks("_id = 0", null);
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
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(
	  *      android.database.sqlite.SQLiteDatabase)
	 */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createCommand = "CREATE TABLE " + tableName +
                " (_id INTEGER PRIMARY KEY ," +
                " " + commandNameColumn + " TEXT," +
                " " + commandParamsColumn + " TEXT," +
                " " + speakPhraseColumn + " TEXT)";
        try {
            db.execSQL(createCommand);
        } catch (Exception ex) {
            return;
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
     * Removes a Tasker command from the table, or all of them when no row id is given.
     * @param rowId  the id of the row
     * @return the number of rows affected
     */
    public synchronized int deleteTask(String rowId) {
        SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
        // A null handle returns -1 before any delete is attempted.
        if (database == null) {
            return -1;
        }
        int result = -1;
        if (rowId != null) {
            String whereClause = idColumn + "=?";
            String whereArgs[] = { rowId };
            result = database.delete(tableName, whereClause, whereArgs);
        } else {
            // A null row id deletes every stored Tasker command.
            result = database.delete(tableName, null, null);
        }
        closeDatabase(database);
        return result;
    }

    /**
     * Updates a Tasker command that was previously stored.  The
     * rowid identifies the command to modify.
     * @param rowId      the id of the row to update
     * @param name       the Tasker task name
     * @param parameters the Tasker command parameters
     * @param phrase     the speak phrase
     * @return the number of rows updated, or -1 if no row id was given
     */
    public synchronized int updateTask(String rowId, String name, String parameters, String phrase) {
        ContentValues values = new ContentValues();
        if (name != null) values.put(commandNameColumn, name);
        if (parameters != null) values.put(commandParamsColumn, parameters);
        if (phrase != null) values.put(speakPhraseColumn, phrase);
        int result = -1;
        // Without a row id nothing is updated and -1 is returned; null fields are left unchanged
        // in the stored row.
        if (rowId != null) {
            String idClause = idColumn + "=?";
            String idArgs[] = { rowId };
            SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
            result = database.update(tableName, values, idClause, idArgs);
            closeDatabase(database);
        }
        return result;
    }

    /**
     * Inserts a previously defined Tasker command
     * @param name       the command name
     * @param parameters the command parameters
     * @param phrase     the speech phrase
     * @return the new row id, or -1 if an error occurred
     */
    public synchronized long insertTask(String name, String parameters, String phrase) {
        ContentValues values = new ContentValues();
        if (name != null) values.put(commandNameColumn, name);
        if (parameters != null) values.put(commandParamsColumn, parameters);
        if (phrase != null) values.put(speakPhraseColumn, phrase);
        // Insert the row
        long ret = -1;
        try {
            SQLiteDatabase database = DatabaseOpener.getWritableDatabaseRetry(this);
            // Insert failures are swallowed without reporting, leaving -1 as the only sign.
            ret = database.insert(tableName, idColumn, values);
            closeDatabase(database);
        }
        catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Retrieves tasker tasks stored in the database
     * which can later be used as intent objects or broadcast as events.
     * @param selection  the selection criteria
     * @param settings   the selection values
     * @return the arraylist of available tasks
     */
    public synchronized ArrayList queryTasks(String selection, String [] settings) {
        ArrayList data = new ArrayList();
        SQLiteDatabase database = DatabaseOpener.getReadableDatabaseRetry(this);
        Cursor c;
        try {
            // Rows are distinct and sorted by speak phrase in descending order; a failure is taken
            // to mean the table does not exist yet.
            c = database.query(true, tableName, new String[] { idColumn, commandNameColumn, commandParamsColumn,
                    speakPhraseColumn }, selection , settings, null, null, speakPhraseColumn + " DESC", null);
        }
        catch (Exception ex) {
            closeDatabase(database);
            // Table might not exist yet, if so, create now
            database = DatabaseOpener.getWritableDatabaseRetry(this);
            onCreate(database);
            closeDatabase(database);
            return data;
        }
        if (c.moveToFirst()) {
            while (c.isAfterLast() == false) {
                // Each entry is id, name, parameters and phrase, in that order.
                String[] values = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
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
     * Queries Tasker for the list of tasks that can be executed.
     * @param selection  the SQL query filter (not used)
     * @param settings   the SQL query parameters (not used)
     * @return the list of project and task names represented as ArrayList of string arrays
     */
    public synchronized ArrayList queryTaskerTasks(String selection, String [] settings) {
        ArrayList taskerCommands = new ArrayList();
        ContentResolver cr = context.getContentResolver();
        // A null cursor, such as when the provider is unavailable, yields an empty list; selection
        // and settings are not passed on.
        Cursor cursor = cr.query(Uri.parse("content://net.dinglisch.android.tasker/tasks"), null, null, null, null);
        if (cursor != null) {
            int nameCol = cursor.getColumnIndex("name");
            int projectCol = cursor.getColumnIndex("project_name");
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String name = cursor.getString(nameCol);
                    String project = cursor.getString(projectCol);
                    // Each entry is project name first, then task name.
                    String [] data = { project, name };
                    taskerCommands.add(data);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return taskerCommands;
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

    /**
     * Runs a Tasker command with parameters.
     * @param name        the Tasker command name
     * @param parameters  the list of parameters
     */
    public void runTask(String name, ArrayList parameters) { runTaskerTask(name, parameters); }

    public void runTaskerTask(String name, ArrayList parameters) {
        TaskerIntent taskerIntent = new TaskerIntent(name);
        // A null parameter list sends the task without parameters; every element must be a String
        // or the cast throws.
        if (parameters != null) {
            Iterator iterator = parameters.iterator();
            while (iterator.hasNext()) {
                String p = (String)iterator.next();
                taskerIntent.addParameter(p);
            }
        }
        context.sendBroadcast(taskerIntent);
        if (activity != null) {
            activity.onTaskerTaskSent();
        }
        if (service != null) {
            service.onTaskerTaskSent();
        }
    }

}

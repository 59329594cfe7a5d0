package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The items of the voice lists, in the "ListItems" table of BulletProof.db next to EntryDatabase's
 * "List" table that holds the lists themselves. Rows are returned as String[6] in column order id,
 * entry, type, date, status, list id.
 */
public class EntryListDatabase extends SQLiteOpenHelper {

	static final String TABLE_NAME = "ListItems";
	static final String COLUMN_ID = "_id";
	static final String COLUMN_ENTRY = "Entry";
	static final String COLUMN_ENTRY_TYPE = "EntryType";
	static final String COLUMN_ENTRY_DATE = "EntryDate";
	static final String COLUMN_ENTRY_STATUS = "EntryStatus";
	static final String COLUMN_LIST_ID = "ListId";

	public EntryListDatabase(Context context) {
		super(context, "BulletProof.db", null, 1);
		SQLiteDatabase db = DatabaseOpener.openWritable(this);
		createTable(db);
		closeDatabase(db);
	}

	/**
	 * Every table shares BulletProof.db, whose onCreate runs only for the helper that opens the
	 * file first, so the constructor also creates the table when it is missing.
	 */
	private void createTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY , "
					+ COLUMN_ENTRY + " TEXT, " + COLUMN_ENTRY_TYPE + " TEXT, " + COLUMN_ENTRY_DATE + " TEXT, "
					+ COLUMN_ENTRY_STATUS + " TEXT, " + COLUMN_LIST_ID + " TEXT)");
		} catch (Exception e) {
		}
	}

	/**
	 * The items of one list, oldest first.
	 */
	public synchronized ArrayList getItems(String listId) {
		ArrayList values = new ArrayList();
		SQLiteDatabase db = DatabaseOpener.openReadable(this);
		Cursor cursor;
		try {
			cursor = db.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_ENTRY, COLUMN_ENTRY_TYPE, COLUMN_ENTRY_DATE,
					COLUMN_ENTRY_STATUS, COLUMN_LIST_ID }, COLUMN_LIST_ID + " = ?", new String[] { listId }, null, null,
					COLUMN_ENTRY_DATE + ", " + COLUMN_ID);
		} catch (Exception e) {
			closeDatabase(db);
			return values;
		}
		while (cursor.moveToNext()) {
			values.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5) });
		}
		cursor.close();
		closeDatabase(db);
		return values;
	}

	/**
	 * Adds an item to a list; a null date means now. Returns the new row id, or -1 on failure.
	 */
	public synchronized long addItem(String entry, String listId, String entryDate, String entryStatus) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ENTRY, entry);
		values.put(COLUMN_ENTRY_TYPE, "");
		values.put(COLUMN_ENTRY_DATE, entryDate != null ? entryDate : TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		values.put(COLUMN_ENTRY_STATUS, entryStatus != null ? entryStatus : "");
		values.put(COLUMN_LIST_ID, listId);
		long id = -1;
		try {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			id = db.insert(TABLE_NAME, COLUMN_ID, values);
			closeDatabase(db);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Removes the item with this id from the list, or, when the id is null, the items named
	 * entryName, or, when both are null, every item of the list. True when a row was removed.
	 */
	public synchronized boolean removeItem(String listId, String entryName, String id) {
		String where = COLUMN_LIST_ID + " = ?";
		String[] args = new String[] { listId };
		if (id != null) {
			where += " AND " + COLUMN_ID + " = ?";
			args = new String[] { listId, id };
		} else if (entryName != null) {
			where += " AND " + COLUMN_ENTRY + " = ?";
			args = new String[] { listId, entryName };
		}
		int rows = 0;
		try {
			SQLiteDatabase db = DatabaseOpener.openWritable(this);
			rows = db.delete(TABLE_NAME, where, args);
			closeDatabase(db);
		} catch (Exception e) {
		}
		return rows > 0;
	}

	public void closeDatabase(SQLiteDatabase db) {
		try {
			db.close();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//we don't support other versions, so do nothing for now.
	}
}

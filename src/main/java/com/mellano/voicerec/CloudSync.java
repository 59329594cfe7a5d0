package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Keeps lists, memos and diary entries in the user's Evernote account. It is connected while an
 * Evernote account name is set (setting "EvernoteUsername") and the Evernote app is installed.
 * Each record is a note in a notebook ("<accountName>_Memos", "<accountName>_Lists"); notes get
 * a GUID as their id, and their audio is kept as /EVA/evernote/<guid>.3ga. The notes are
 * mirrored in the table "CloudNotes" of BulletProof.db, so the callers' SQL filters on Entry,
 * EntryType, EntryDate and EntryStatus work on them; new notes are handed to the Evernote app,
 * and those it could not take yet stay pending (Synced = 0). Rows are returned as String[5]: id,
 * entry, type, date, status.
 */
public class CloudSync extends SQLiteOpenHelper {

	static final String tableNotes = "CloudNotes";
	static final String evernotePackage = "com.evernote";

	Context context;
	BulletProofDatabase settings;
	/** The table whose notes this instance keeps (Memo, Diary, List); its owner sets it. */
	public String table;

	public CloudSync(Context context) {
		super(context, "BulletProof.db", null, 1);
		this.context = context;
		settings = new BulletProofDatabase(context);
	}

	public CloudSync(VoiceHost host) {
		super(host.service, "BulletProof.db", null, 1);
		this.context = host.service;
		settings = (host.database != null) ? host.database : new BulletProofDatabase(host.service);
	}

	/**
	 * True while an Evernote account is set up and the Evernote app is there to take the notes.
	 */
	public boolean isConnected() {
		String user = settings.getState("EvernoteUsername");
		if (user == null || user.trim().equals("")) return false;
		try {
			context.getPackageManager().getPackageInfo(evernotePackage, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isActive() {
		return isConnected();
	}

	public boolean isAvailable() {
		return isConnected();
	}

	/**
	 * Adds a note to the notebook and returns its GUID, or null when it could not be stored.
	 */
	public synchronized String insertRecord(String notebook, String table, String entry, String entryType,
			String entryDate, String entryStatus, String filePath, String mimeType) {
		String guid = UUID.randomUUID().toString();
		String audioPath = null;
		if (filePath != null && new File(filePath).exists()) {
			audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EVA/evernote/" + guid + ".3ga";
			if (!copyFile(filePath, audioPath)) audioPath = null;
		}

		ContentValues values = new ContentValues();
		values.put("Guid", guid);
		values.put("Notebook", notebook);
		values.put("TableName", table);
		values.put("Entry", entry);
		values.put("EntryType", entryType);
		values.put("EntryDate", entryDate != null ? entryDate : TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		values.put("EntryStatus", entryStatus != null ? entryStatus : "");
		values.put("FilePath", audioPath);
		values.put("MimeType", audioPath != null ? mimeType : null);
		values.put("Synced", 0);

		long rowId = -1;
		try {
			SQLiteDatabase db = openNotes();
			rowId = db.insert(tableNotes, null, values);
			db.close();
		} catch (Exception e) {
			rowId = -1;
		}
		if (rowId < 0) return null;

		if (sendToEvernote(notebook, entry, audioPath, mimeType)) markSynced(guid);
		return guid;
	}

	/**
	 * The number of this table's notes still waiting to be handed to Evernote, after handing
	 * them over once more; -1 while Evernote cannot be reached.
	 */
	public synchronized int pendingCount() {
		if (!isConnected()) return -1;
		int pending = 0;
		try {
			SQLiteDatabase db = openNotes();
			Cursor cursor = db.query(tableNotes, new String[] { "Guid", "Notebook", "Entry", "FilePath", "MimeType" },
					"Synced = 0 AND TableName = ?", new String[] { table }, null, null, "_id");
			ArrayList notes = new ArrayList();
			while (cursor.moveToNext()) {
				notes.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4) });
			}
			cursor.close();
			db.close();
			for (String[] note : (ArrayList<String[]>) notes) {
				if (sendToEvernote(note[1], note[2], note[3], note[4])) markSynced(note[0]);
				else pending++;
			}
		} catch (Exception e) {
			return -1;
		}
		return pending;
	}

	private void markSynced(String guid) {
		try {
			SQLiteDatabase db = openNotes();
			ContentValues values = new ContentValues();
			values.put("Synced", 1);
			db.update(tableNotes, values, "Guid=?", new String[] { guid });
			db.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Changes the given fields of a note (null leaves a field as it is). True when the note exists.
	 */
	public synchronized boolean updateRecord(String id, String notebook, String entry, String entryType,
			String entryDate, String entryStatus) {
		ContentValues values = new ContentValues();
		if (notebook != null) values.put("Notebook", notebook);
		if (entry != null) values.put("Entry", entry);
		if (entryType != null) values.put("EntryType", entryType);
		if (entryDate != null) values.put("EntryDate", entryDate);
		if (entryStatus != null) values.put("EntryStatus", entryStatus);
		if (id == null || values.size() == 0) return false;

		try {
			SQLiteDatabase db = openNotes();
			int rows = db.update(tableNotes, values, "Guid=?", new String[] { id });
			db.close();
			return rows > 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Notes of the notebook that match the filter, oldest first.
	 */
	public synchronized ArrayList queryRecords(String notebook, String where, String[] whereArgs) {
		ArrayList result = new ArrayList();
		String selection = "Notebook=?" + ((where == null || where.equals("")) ? "" : " AND (" + where + ")");
		int extra = (whereArgs == null) ? 0 : whereArgs.length;
		String[] args = new String[extra + 1];
		args[0] = notebook;
		for (int i = 0; i < extra; i++) args[i + 1] = whereArgs[i];

		try {
			SQLiteDatabase db = openNotes();
			Cursor cursor = db.query(tableNotes, new String[] { "Guid", "Entry", "EntryType", "EntryDate", "EntryStatus" },
					selection, args, null, null, "EntryDate");
			while (cursor.moveToNext()) {
				result.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4) });
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
		}
		return result;
	}

	// list entries (EntryDatabase) live in the notebook "<accountName>_Lists"

	public String addEntry(String entry) {
		return insertRecord(listNotebook(), EntryDatabase.tableList, entry, null, null, null, null, null);
	}

	public synchronized int deleteEntry(String id) {
		if (id == null) return -1;
		try {
			SQLiteDatabase db = openNotes();
			int rows = db.delete(tableNotes, "Guid=?", new String[] { id });
			db.close();
			return rows;
		} catch (Exception e) {
			return -1;
		}
	}

	public ArrayList query(String selection, String[] selectionArgs) {
		return queryRecords(listNotebook(), selection, selectionArgs);
	}

	public String getEntry(String id) {
		ArrayList rows = queryRecords(listNotebook(), "Guid=?", new String[] { id });
		if (rows.size() == 0) return null;
		return ((String[]) rows.get(0))[1];
	}

	private String listNotebook() {
		return ActivityMain.accountName + "_Lists";
	}

	/**
	 * Hands the new note to the Evernote app, tagged with the notebook name, with its audio attached.
	 */
	private boolean sendToEvernote(String notebook, String entry, String audioPath, String mimeType) {
		try {
			Intent intent = new Intent("com.evernote.action.CREATE_NEW_NOTE");
			intent.setPackage(evernotePackage);
			String title = (entry == null) ? "" : entry;
			int lineEnd = title.indexOf('\n');
			if (lineEnd > 0) title = title.substring(0, lineEnd);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putExtra(Intent.EXTRA_TEXT, entry);
			ArrayList<String> tags = new ArrayList<String>();
			tags.add(notebook);
			intent.putStringArrayListExtra("TAG_NAME_LIST", tags);
			if (audioPath != null) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(audioPath)));
				intent.setType(mimeType);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean copyFile(String from, String to) {
		try {
			new File(to).getParentFile().mkdirs();
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private SQLiteDatabase openNotes() {
		// BulletProof.db is shared by several helpers, so the table may be missing even when the
		// file exists
		SQLiteDatabase db = getWritableDatabase();
		onCreate(db);
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableNotes + " (_id INTEGER PRIMARY KEY, Guid TEXT, Notebook TEXT, "
				+ "TableName TEXT, Entry TEXT, EntryType TEXT, EntryDate TEXT, EntryStatus TEXT, FilePath TEXT, MimeType TEXT, "
				+ "Synced INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

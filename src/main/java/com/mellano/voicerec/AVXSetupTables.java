/*
 * Opens the engine's database in the constructor, creates the tables and then seeds the event
 * types, subsystems and queues, in that order, from the three static arrays. Each seed row is
 * checked with exists() by its key column before it is inserted. Everything happens in the
 * constructor: a failure in any step is handed to the service's reportError, and the database is
 * closed in every case once it was opened.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 *   Creates the tables of the job engine in BulletProof.db when they are missing, and fills in
 *   the event types, subsystems and job queues the engine needs:<br>
 *   event types A (auto-start), D (on demand), O (once) and R (recurring);<br>
 *   subsystems SYSTEM (system jobs) and RECEIVERS (background receivers), not limited in the
 *   number of jobs, and REQUESTS (requests and messages), which runs one job at a time;<br>
 *   queues QSYSTEM, QRECEIVERS, ADHOC, PRIORITY and the message queue families SMS:, EMAIL:,
 *   XMPP:, PLUS:, FACEBOOK:, TWITTER: and REMINDERS:.<br>
 *   Rows that exist already are left as they are.
 *
 *   @see AVXSubsystemMgr
 */
public class AVXSetupTables {
	/**
	 * Only assigned here; the constructor reports through its svc argument.
	 */
	BackgroundService service;

	/**
	 * IF NOT EXISTS makes these safe to run on every start, but an existing table keeps its old
	 * columns: a column added to a statement here does not reach a table that already exists.
	 */
	static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS AVXEvtTy (_id INTEGER PRIMARY KEY AUTOINCREMENT, EventType TEXT NOT NULL, TypeDesc TEXT NOT NULL DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS AVXSubs (_id INTEGER PRIMARY KEY AUTOINCREMENT, SubSysName TEXT NOT NULL, SubSysDesc TEXT NOT NULL DEFAULT '', "
			+ "maxJobs INTEGER NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 5, SubSysHeld TEXT NOT NULL DEFAULT 'N')",
		"CREATE TABLE IF NOT EXISTS AVXQueue (_id INTEGER PRIMARY KEY AUTOINCREMENT, QueueName TEXT NOT NULL, QueueDesc TEXT NOT NULL DEFAULT '', "
			+ "SubSysName TEXT NOT NULL DEFAULT '', priority INTEGER NOT NULL DEFAULT 5, QueueHeld TEXT NOT NULL DEFAULT 'N')",
		"CREATE TABLE IF NOT EXISTS AVXEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT, AVXSystem TEXT NOT NULL DEFAULT '', EventName TEXT NOT NULL DEFAULT '', "
			+ "JobQueue TEXT NOT NULL DEFAULT '', EventType TEXT NOT NULL DEFAULT 'D', ObjectType TEXT NOT NULL DEFAULT 'C', Object TEXT NOT NULL DEFAULT '', "
			+ "ObjectCons TEXT NOT NULL DEFAULT '', ObjectParm TEXT NOT NULL DEFAULT '', JobPriorty INTEGER NOT NULL DEFAULT 5, QuePriorty INTEGER NOT NULL DEFAULT 5, "
			+ "JobHeld TEXT NOT NULL DEFAULT 'N', NotifyUser INTEGER NOT NULL DEFAULT -1, NotifyVia TEXT NOT NULL DEFAULT '', NotifyOn TEXT NOT NULL DEFAULT '', "
			+ "LogEvent TEXT NOT NULL DEFAULT 'N', Status TEXT NOT NULL DEFAULT 'Y', Frequency TEXT NOT NULL DEFAULT 'D', FreqInt INTEGER NOT NULL DEFAULT 1, "
			+ "FreqDays TEXT NOT NULL DEFAULT 'YYYYYYY', FreqStDay INTEGER NOT NULL DEFAULT 0, FreqWeek INTEGER NOT NULL DEFAULT 0, FreqWeekDy INTEGER NOT NULL DEFAULT 0, "
			+ "StartDate INTEGER NOT NULL DEFAULT 0, StartTime INTEGER NOT NULL DEFAULT 0, EndDate INTEGER NOT NULL DEFAULT 0, EndTime INTEGER NOT NULL DEFAULT 0, "
			+ "RepFreq INTEGER NOT NULL DEFAULT 0, RepFreqUOM TEXT NOT NULL DEFAULT 'M')",
		"CREATE TABLE IF NOT EXISTS AVXEvtLo (_id INTEGER PRIMARY KEY AUTOINCREMENT, EventId INTEGER, AVXSystem TEXT, EventName TEXT, EvtSource TEXT, "
			+ "Category TEXT, UserName TEXT, Computer TEXT, QueueDate INTEGER, QueueTime INTEGER, JobQueue TEXT, SubSystem TEXT, StartDate INTEGER, "
			+ "StartTime INTEGER, EndDate INTEGER, EndTime INTEGER, ObjectType TEXT, Object TEXT, ObjectParm TEXT, ObjectCons TEXT, Notified INTEGER, "
			+ "NotifyVia TEXT, TotalTime INTEGER, FinalSts INTEGER, EventLog TEXT)",
		"CREATE TABLE IF NOT EXISTS AVXJobA (_id INTEGER PRIMARY KEY AUTOINCREMENT, AVXSystem TEXT, JobName TEXT, JobNumber INTEGER, EventType TEXT, "
			+ "JobOwner TEXT, QueueName TEXT, SubSysName TEXT, JobStatus INTEGER, JobPriorty INTEGER, QuePriorty INTEGER, ObjectType TEXT, Object TEXT, "
			+ "ObjectParm TEXT, ObjectCons TEXT, NotifyUser INTEGER, NotifyVia TEXT, NotifyOn TEXT, LogEvent TEXT, QueueDate INTEGER, QueueTime INTEGER, "
			+ "StartDate INTEGER, StartTime INTEGER, EndDate INTEGER, EndTime INTEGER, JobLog TEXT)"
	};

	// EventType, TypeDesc
	static final String[][] EVENT_TYPES = {
		{ "A", "Auto-start" },
		{ "D", "On demand" },
		{ "O", "Once" },
		{ "R", "Recurring" }
	};

	// SubSysName, SubSysDesc, maxJobs, priority
	static final String[][] SUBSYSTEMS = {
		{ "SYSTEM", "System jobs", "0", "5" },
		{ "RECEIVERS", "Background receivers", "0", "5" },
		{ "REQUESTS", "Requests and messages", "1", "5" }
	};

	// QueueName, QueueDesc, SubSysName, priority
	static final String[][] QUEUES = {
		{ "QSYSTEM", "System jobs", "SYSTEM", "5" },
		{ "QRECEIVERS", "Receivers", "RECEIVERS", "5" },
		{ "ADHOC", "Requests", "REQUESTS", "5" },
		{ "PRIORITY", "Priority messages", "REQUESTS", "1" },
		{ "SMS:", "Text messages", "REQUESTS", "5" },
		{ "EMAIL:", "E-mail", "REQUESTS", "5" },
		{ "XMPP:", "Chat messages", "REQUESTS", "5" },
		{ "PLUS:", "Google+", "REQUESTS", "5" },
		{ "FACEBOOK:", "Facebook", "REQUESTS", "5" },
		{ "TWITTER:", "Twitter", "REQUESTS", "5" },
		{ "REMINDERS:", "Reminders", "REQUESTS", "5" }
	};

	public AVXSetupTables(BackgroundService svc) {
		service = svc;
		AVXQuery helper = new AVXQuery(svc);
		SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(helper);
		// A null database means nothing could be opened, so there is nothing to create and nothing
		// to close.
		if (db == null) {
			svc.reportMessage("Job engine tables could not be opened");
			return;
		}
		// Only this catch wraps the steps and no transaction is opened, so an exception stops the
		// remaining statements and inserts while the rows already inserted stay.
		try {
			for (String sql : TABLES)
				db.execSQL(sql);
			// Rows are matched by key only: an existing "D" row keeps its TypeDesc even when it
			// differs from the array.
			for (String[] type : EVENT_TYPES) {
				if (!exists(db, "AVXEvtTy", "EventType", type[0])) {
					ContentValues values = new ContentValues();
					values.put("EventType", type[0]);
					values.put("TypeDesc", type[1]);
					db.insert("AVXEvtTy", null, values);
				}
			}
			for (String[] sub : SUBSYSTEMS) {
				if (!exists(db, "AVXSubs", "SubSysName", sub[0])) {
					ContentValues values = new ContentValues();
					values.put("SubSysName", sub[0]);
					values.put("SubSysDesc", sub[1]);
					// The arrays hold numbers as strings; here they become the INTEGER columns,
					// e.g. REQUESTS "1" gives maxJobs 1, so that subsystem runs one job at a time,
					// while "0" means no limit.
					values.put("maxJobs", Integer.parseInt(sub[2]));
					values.put("priority", Integer.parseInt(sub[3]));
					values.put("SubSysHeld", "N");
					db.insert("AVXSubs", null, values);
				}
			}
			// The "PREFIX:" rows serve as templates: AVXJobQueueMgr.findOrCreateQueue copies
			// "EMAIL:" into an in-memory queue for a submission to "EMAIL:3".
			for (String[] queue : QUEUES) {
				if (!exists(db, "AVXQueue", "QueueName", queue[0])) {
					ContentValues values = new ContentValues();
					values.put("QueueName", queue[0]);
					values.put("QueueDesc", queue[1]);
					values.put("SubSysName", queue[2]);
					// PRIORITY gets 1 and the rest 5; AVXJobQueueMgr.checkQueues sorts ascending,
					// so PRIORITY is served before the other REQUESTS queues.
					values.put("priority", Integer.parseInt(queue[3]));
					// AVXJobQueueMgr.loadQueues holds a queue only when this column reads "Y", so
					// "N" starts every seeded queue released.
					values.put("QueueHeld", "N");
					db.insert("AVXQueue", null, values);
				}
			}
		} catch (Exception e) {
			// An insert's failure code is not checked; only exceptions arrive here.
			svc.reportError(e);
		} finally {
			// Runs whether seeding finished or threw, so the database is closed on both paths.
			helper.closeDatabase(db);
		}
	}

	// True when the table has a row whose column holds the value
	boolean exists(SQLiteDatabase db, String table, String column, String value) {
		// The value is bound through the ? argument; table and column come from the constants
		// above, not from input.
		Cursor cursor = db.query(table, new String[] { column }, column + " = ?", new String[] { value }, null, null, null);
		try {
			// True when at least one row matches; an empty result leaves the cursor with no first
			// row.
			return cursor.moveToFirst();
		} finally {
			// Closed in finally so the cursor is released even though the try returns.
			cursor.close();
		}
	}
}

/*
 * Keeps email account rows in an SQLite table of the shared database file, plus a second table of
 * messages already handled, and uses those rows to send mail, send replies and flag messages as
 * read over JavaMail or Exchange Web Services. Profile dependent columns are merged on write and
 * resolved on read against the current profile from the settings store. That store comes from the
 * activity, the voice host or a private instance. Each table operation opens the database, does
 * its work and closes it again; most of these methods are synchronized on the instance.
 * syncAccounts turns read-enabled accounts into repeating check alarms, and log keeps a short
 * connection log per account in the settings store.
 */
package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.sun.mail.pop3.POP3Folder;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

/**
 * The user's email accounts (set up in EmailSetupMode) and the mail they send and read through
 * them. IMAP and POP3 accounts receive through their incoming server and send through SMTP;
 * Exchange accounts do both through Exchange Web Services at https://server/ews/exchange.asmx,
 * with the Windows domain kept in the outgoing server column.
 *
 * Rows come back as String[21] in the column order below. Columns 13 to 18 are profile dependent:
 * the stored text is a "|"-separated list, a default value followed by "profile:value" entries,
 * and queries return the value for the current profile.
 *
 * Messages are identified as the email checker queues them: the IMAP UID, the POP3 UID or the
 * Exchange item id, together with the account record number.
 */
public class EmailAccountDb extends SQLiteOpenHelper
{
	static final String TABLE_NAME = "EmailAccounts";
	static final String ID_COLUMN = "_id";
	static final String ACCOUNT_NAME = "AccountName";
	static final String EMAIL_ADDRESS = "EmailAddress";
	static final String PASSWORD = "Password";
	static final String SERVER_TYPE = "ServerType";
	static final String USERNAME = "Username";
	static final String INCOMING_SERVER = "IncomingServer";
	static final String SECURITY_TYPE = "SecurityType";
	static final String INCOMING_PORT = "IncomingPort";
	static final String ACCOUNT_TYPE = "AccountType";
	static final String OUTGOING_SERVER = "OutgoingServer";
	static final String OUTGOING_SECURITY = "OutgoingSecurity";
	static final String OUTGOING_PORT = "OutgoingPort";
	static final String INCOMING_HANDLING = "IncomingHandling";
	static final String OUTGOING_DEFAULT = "OutgoingDefault";
	static final String CONTACT_REQUIRED = "ContactRequired";
	static final String MARK_READ = "MarkRead";
	static final String READ_ENABLED = "ReadEnabled";
	static final String CHECK_INTERVAL = "CheckInterval";
	static final String REAL_NAME = "RealName";
	static final String SIGNATURE = "Signature";

	/**
	 * Order matters: a row's array index is its position here (row[4] server type, row[14]
	 * outgoing default, row[17] read enabled and so on), and buildValues maps its argument i-1 to
	 * column i.
	 */
	static final String[] COLUMNS = { ID_COLUMN, ACCOUNT_NAME, EMAIL_ADDRESS, PASSWORD, SERVER_TYPE, USERNAME,
		INCOMING_SERVER, SECURITY_TYPE, INCOMING_PORT, ACCOUNT_TYPE, OUTGOING_SERVER, OUTGOING_SECURITY,
		OUTGOING_PORT, INCOMING_HANDLING, OUTGOING_DEFAULT, CONTACT_REQUIRED, MARK_READ, READ_ENABLED,
		CHECK_INTERVAL, REAL_NAME, SIGNATURE };
	// first and last profile dependent column
	static final int FIRST_PROFILE_COLUMN = 13;
	/**
	 * Indexes 13 to 18 run from IncomingHandling to CheckInterval; query resolves them through
	 * extractValue unless filtering is suppressed, and buildValues merges them through mergeValue.
	 */
	static final int LAST_PROFILE_COLUMN = 18;

	// messages already handled, so a message is announced once
	static final String READ_TABLE_NAME = "EmailReadMessages";
	/**
	 * Every handled-message column is stored as text; Voicemail holds "Yes" or "No".
	 */
	static final String ACCOUNT_REC_NUM = "AccountRecNum";
	static final String MESSAGE_NUMBER = "MessageNumber";
	static final String TIMESTAMP = "Timestamp";
	static final String VOICEMAIL = "Voicemail";

	// BulletProofDatabase keys: the connection log of an account and its last line, and the
	// accounts whose check alarm is set
	static final String LOG_KEY = "EmailLog:";
	/**
	 * The log keys are prefixes with the account id appended, so each account has its own log and
	 * tail entries.
	 */
	static final String LOG_TAIL_KEY = "EmailLogTail:";
	/**
	 * Its stored value lists record numbers between colons, for example ":3:7:".
	 */
	static final String CHECK_TIMERS_KEY = "EmailCheckTimers";
	/**
	 * The log holds at most this many lines, the newest included.
	 */
	static final int LOG_LINES = 50;

	Context context;
	/**
	 * At most one of activity and host is set by a constructor, and which one decides where the
	 * settings store and log output come from.
	 */
	ActivityMain activity;
	VoiceHost host;
	BulletProofDatabase store;

	/**
	 * With neither activity nor host, getStore builds a private settings store and log output goes
	 * to logcat.
	 */
	public EmailAccountDb(Context appContext)
	{
		super(appContext, "BulletProof.db", null, 1);
		this.context = appContext;
		// Touches the tables so they are created through the query's failure path if missing.
		queryAccounts("_id = 0", null);
	}

	/**
	 * Settings store and log output go through the activity.
	 */
	public EmailAccountDb(ActivityMain appContext)
	{
		super(appContext, "BulletProof.db", null, 1);
		this.context = appContext;
		this.activity = appContext;
		queryAccounts("_id = 0", null);
	}

	/**
	 * The host's service is the Context; settings store and log output go through the host.
	 */
	public EmailAccountDb(VoiceHost host)
	{
		super(host.service, "BulletProof.db", null, 1);
		this.context = host.service;
		this.host = host;
		queryAccounts("_id = 0", null);
	}

	public void onCreate(SQLiteDatabase db)
	{
		// Every column but _id is TEXT, so ports, intervals and Yes/No flags are all stored and
		// compared as strings. IF NOT EXISTS lets query's failure path call this again on a
		// database that already holds the tables; errors are logged, not thrown.
		StringBuffer create = new StringBuffer("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID_COLUMN + " INTEGER PRIMARY KEY");
		for (int i = 1; i < COLUMNS.length; i++)
			create.append(", " + COLUMNS[i] + " TEXT");
		create.append(")");
		try
		{
			db.execSQL(create.toString());
			db.execSQL("CREATE TABLE IF NOT EXISTS " + READ_TABLE_NAME + " (" + ID_COLUMN + " INTEGER PRIMARY KEY, "
					+ ACCOUNT_REC_NUM + " TEXT, " + MESSAGE_NUMBER + " TEXT, " + TIMESTAMP + " TEXT, " + VOICEMAIL + " TEXT)");
		}
		catch (Exception exc)
		{
			logError(exc);
		}
	}

	/**
	 * Does nothing, so a version change leaves both tables as they are.
	 */
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2)
	{
	}

	private BulletProofDatabase getStore()
	{
		// Prefers the activity's store, then the host's, and creates and caches its own only when
		// neither exists.
		if (activity != null)
			return activity.db;
		if (host != null)
			return host.database;
		if (store == null)
			store = new BulletProofDatabase(context);
		return store;
	}

	//----------- Profile dependent values ----------------

	// The value for the current profile, else the default (first) value
	private String extractValue(String existing)
	{
		// Null and empty text pass through unchanged. Example: stored "No|work:Yes" with current
		// profile "work" gives "Yes"; with profile "home", or no profile, it gives the default
		// "No".
		if (existing == null || existing.equals(""))
			return existing;
		String currentProfile = getStore().loadCurrentProfile();
		StringTokenizer tokens = new StringTokenizer(existing, "|");
		String defaultValue = tokens.hasMoreTokens() ? tokens.nextToken() : "";
		if (currentProfile == null)
			return defaultValue;
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			// The match needs the profile name followed by a colon, so profile "work" does not
			// match a "workday:" entry; the value is everything after the token's first colon.
			if (token.startsWith(currentProfile + ":"))
				return token.substring(token.indexOf(":") + 1);
		}
		return defaultValue;
	}

	// Stores the new value as the default, or as the current profile's entry when a profile is on
	private String mergeValue(String existing, String newValue)
	{
		// Example: existing "No|work:Yes", profile "home", new value "Yes" gives
		// "No|work:Yes|home:Yes". With no profile, "Yes" replaces only the default, giving
		// "Yes|work:Yes".
		String currentProfile = getStore().loadCurrentProfile();
		// With nothing stored, the new value also becomes the default, so a first write under
		// profile "work" stores "Yes|work:Yes".
		if (existing == null || existing.equals(""))
			existing = newValue;
		StringTokenizer tokens = new StringTokenizer(existing, "|");
		String defaultValue = tokens.hasMoreTokens() ? tokens.nextToken() : newValue;
		StringBuffer merged = new StringBuffer(currentProfile == null ? newValue : defaultValue);
		boolean found = false;
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			// An existing entry for the profile is rewritten in place, keeping the order of the
			// other entries.
			if (currentProfile != null && token.startsWith(currentProfile + ":"))
			{
				token = currentProfile + ":" + newValue;
				found = true;
			}
			merged.append("|" + token);
		}
		if (currentProfile != null && !found)
			merged.append("|" + currentProfile + ":" + newValue);
		return merged.toString();
	}

	//----------- Queries ----------------

	public ArrayList queryAccounts(String where, String args[])
	{
		return query(where, args);
	}

	/**
	 * Account rows, sorted by account name; an empty where clause selects every account.
	 */
	public ArrayList query(String where, String args[])
	{
		return query(where, args, false);
	}

	/**
	 * suppressFiltering returns the raw stored text of the profile columns. updateAccount and
	 * clearDefaultFlags use that, so merges keep the other profiles' entries.
	 */
	public synchronized ArrayList query(String where, String args[], boolean suppressFiltering)
	{
		ArrayList result = new ArrayList();
		// A blank where clause becomes null, which selects every row.
		if (where != null && where.trim().equals(""))
			where = null;
		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		Cursor c = null;
		try
		{
			// Cursor column i is COLUMNS[i], which is what lets the row array use the same
			// indexes.
			c = db.query(TABLE_NAME, COLUMNS, where, args, null, null, ACCOUNT_NAME);
		}
		catch (Exception exc)
		{
			// A failed query is taken to mean missing tables: the read handle is closed, a
			// writable handle runs onCreate, and the caller gets an empty list instead of an
			// exception.
			closeDb(db);
			db = DatabaseOpener.getWritableDatabaseRetry(this);
			onCreate(db);
			closeDb(db);
			return result;
		}
		while (c.moveToNext())
		{
			String[] row = new String[COLUMNS.length];
			for (int i = 0; i < COLUMNS.length; i++)
			{
				row[i] = c.getString(i);
				if (!suppressFiltering && i >= FIRST_PROFILE_COLUMN && i <= LAST_PROFILE_COLUMN)
					row[i] = extractValue(row[i]);
			}
			result.add(row);
		}
		c.close();
		closeDb(db);
		return result;
	}

	public String[] getAccount(String accountId)
	{
		// Null for a null id or for no matching row; the row comes back with its profile columns
		// resolved.
		if (accountId == null)
			return null;
		ArrayList rows = query(ID_COLUMN + " = ?", new String[] { accountId });
		if (rows.size() == 0)
			return null;
		return (String[]) rows.get(0);
	}

	public String[] getAccountInfo(String accountId)
	{
		return getAccount(accountId);
	}

	public int getAccountCount()
	{
		// Counts by loading every row.
		return query(null, null).size();
	}

	/**
	 * The account marked as the outgoing default for the current profile, or null when none is.
	 */
	public String getDefaultAccountId()
	{
		// row[14] is already resolved for the current profile; when several accounts are marked,
		// the first in account-name order wins.
		ArrayList rows = query(null, null);
		for (Object o : rows)
		{
			String[] row = (String[]) o;
			if ("Yes".equals(row[14]))
				return row[0];
		}
		return null;
	}

	public String getDefaultAccount()
	{
		return getDefaultAccountId();
	}

	//----------- Changes ----------------

	private ContentValues buildValues(String[] existing, String[] values)
	{
		// values holds the twenty columns after _id, so values[i-1] goes to COLUMNS[i]. Null
		// values are left out, which is how updateAccount leaves a column unchanged and
		// insertAccount leaves it NULL. Profile columns merge with the raw stored text, or start
		// fresh on insert.
		ContentValues cv = new ContentValues();
		for (int i = 1; i < COLUMNS.length; i++)
		{
			String value = values[i - 1];
			if (value == null)
				continue;
			if (i >= FIRST_PROFILE_COLUMN && i <= LAST_PROFILE_COLUMN)
				value = mergeValue(existing == null ? null : existing[i], value);
			cv.put(COLUMNS[i], value);
		}
		return cv;
	}

	/**
	 * Returns the new record number, or -1 when the insert fails. Values for profile columns are
	 * stored as the default and, with a profile on, as that profile's entry too. Check alarms are
	 * left to syncAccounts.
	 */
	public synchronized long insertAccount(String accountName, String emailAddress, String password, String serverType,
			String username, String incomingServer, String securityType, String incomingPort, String accountType,
			String outgoingServer, String outgoingSecurity, String outgoingPort, String incomingHandling,
			String outgoingDefault, String contactRequired, String markRead, String readEnabled, String checkInterval,
			String realName, String signature)
	{
		ContentValues cv = buildValues(null, new String[] { accountName, emailAddress, password, serverType, username,
				incomingServer, securityType, incomingPort, accountType, outgoingServer, outgoingSecurity, outgoingPort,
				incomingHandling, outgoingDefault, contactRequired, markRead, readEnabled, checkInterval, realName, signature });
		long id = -1;
		try
		{
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			id = db.insert(TABLE_NAME, ID_COLUMN, cv);
			closeDb(db);
		}
		catch (Exception exc)
		{
			logError(exc);
		}
		return id;
	}

	/**
	 * Null arguments leave their columns unchanged. Returns the number of rows changed.
	 */
	public synchronized long updateAccount(String id, String accountName, String emailAddress, String password,
			String serverType, String username, String incomingServer, String securityType, String incomingPort,
			String accountType, String outgoingServer, String outgoingSecurity, String outgoingPort,
			String incomingHandling, String outgoingDefault, String contactRequired, String markRead,
			String readEnabled, String checkInterval, String realName, String signature)
	{
		// Returns -1 for a null id or a failed write; otherwise the count of changed rows, which
		// is 0 when no row has the id.
		if (id == null)
			return -1;
		// Raw text is read so the merge keeps other profiles' values; with no such row, existing
		// is null and the update changes nothing anyway.
		ArrayList rows = query(ID_COLUMN + " = ?", new String[] { id }, true);
		String[] existing = rows.size() > 0 ? (String[]) rows.get(0) : null;
		ContentValues cv = buildValues(existing, new String[] { accountName, emailAddress, password, serverType, username,
				incomingServer, securityType, incomingPort, accountType, outgoingServer, outgoingSecurity, outgoingPort,
				incomingHandling, outgoingDefault, contactRequired, markRead, readEnabled, checkInterval, realName, signature });
		int num = -1;
		try
		{
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			num = db.update(TABLE_NAME, cv, ID_COLUMN + " = ?", new String[] { id });
			closeDb(db);
		}
		catch (Exception exc)
		{
			logError(exc);
		}
		return num;
	}

	public synchronized int deleteAccount(String id)
	{
		// Returns -1 for a null id or a failure, else the number of account rows deleted.
		int num = -1;
		if (id == null)
			return num;
		try
		{
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			num = db.delete(TABLE_NAME, ID_COLUMN + " = ?", new String[] { id });
			// The account's handled-message records go with it; its check alarm stays until
			// syncAccounts runs.
			db.delete(READ_TABLE_NAME, ACCOUNT_REC_NUM + " = ?", new String[] { id });
			closeDb(db);
		}
		catch (Exception exc)
		{
			logError(exc);
		}
		return num;
	}

	/**
	 * No account is the outgoing default any more (for the current profile).
	 */
	public void clearDefaultFlags()
	{
		// Rows are read only for their ids. Each account gets its own update, so with a profile on
		// only that profile's entry becomes "No" and the default and other profiles keep theirs.
		ArrayList rows = query(null, null, true);
		for (Object o : rows)
		{
			String[] row = (String[]) o;
			updateAccount(row[0], null, null, null, null, null, null, null, null, null, null, null, null, null, "No",
					null, null, null, null, null, null);
		}
	}

	public synchronized void clearAll()
	{
		try
		{
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			db.delete(TABLE_NAME, null, null);
			db.delete(READ_TABLE_NAME, null, null);
			closeDb(db);
		}
		catch (Exception exc)
		{
			logError(exc);
		}
		// With no rows left, this cancels every alarm listed under CHECK_TIMERS_KEY and stores
		// ":".
		syncAccounts();
	}

	/**
	 * Brings the mail check alarms in line with the accounts: every account whose reading is on
	 * gets a repeating broadcast to EmailCheckReceiver at its check interval, carrying its record
	 * number as "TimerIndex"; alarms of deleted or disabled accounts are cancelled.
	 */
	public void syncAccounts()
	{
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		BulletProofDatabase settings = getStore();
		// The colons around each id let indexOf(":" + id + ":") match whole ids only, so id 1 is
		// not found inside ":12:".
		String previous = settings.getState(CHECK_TIMERS_KEY);
		if (previous == null)
			previous = ":";
		StringBuffer scheduled = new StringBuffer(":");
		for (Object o : query(null, null))
		{
			String[] row = (String[]) o;
			// row[17] and row[18] are resolved for the current profile, so the alarms follow the
			// profile active when this runs.
			if (!"On".equals(row[17]))
				continue;
			// Example: "10 minutes" gives 10 × 60000 = 600000 ms, with the first firing one
			// interval from now; the inexact alarm lets the system move firings.
			long interval = parseMinutes(row[18]) * 60000L;
			// The same request code and intent are reused, so rescheduling an account replaces its
			// alarm instead of adding a second one.
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
					checkIntent(row[0], PendingIntent.FLAG_UPDATE_CURRENT));
			scheduled.append(row[0] + ":");
		}
		StringTokenizer tokens = new StringTokenizer(previous, ":");
		while (tokens.hasMoreTokens())
		{
			String id = tokens.nextToken();
			if (scheduled.indexOf(":" + id + ":") >= 0)
				continue;
			// FLAG_NO_CREATE gives null when no such pending intent exists, so accounts without a
			// live alarm are skipped. Cancelling both the alarm and the PendingIntent stops a
			// later lookup from finding it.
			PendingIntent old = checkIntent(id, PendingIntent.FLAG_NO_CREATE);
			if (old != null)
			{
				alarms.cancel(old);
				old.cancel();
			}
		}
		settings.saveState(CHECK_TIMERS_KEY, scheduled.toString());
	}

	private PendingIntent checkIntent(String accountId, int flags)
	{
		// The record number is both the request code and the TimerIndex extra, so each account
		// gets a distinct PendingIntent; the id has to parse as an int.
		int index = Integer.parseInt(accountId);
		Intent intent = new Intent(context, EmailCheckReceiver.class);
		intent.putExtra("TimerIndex", index);
		return PendingIntent.getBroadcast(context, index, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}

	// "5 minutes" gives 5; anything unreadable counts as the setup default of 5 minutes
	static int parseMinutes(String interval)
	{
		try
		{
			// The first space-separated word is read; null, non-numeric, zero and negative values
			// all fall through to 5.
			int minutes = Integer.parseInt(interval.trim().split(" ")[0]);
			if (minutes > 0)
				return minutes;
		}
		catch (Exception e)
		{
		}
		return 5;
	}

	//----------- Message state ----------------

	public synchronized boolean isMessageRead(String accountRecNum, String messageNumber, String timestamp)
	{
		// A message counts as handled when any row pairs its account with its message number. A
		// database failure is logged and reported as not handled.
		boolean read = false;
		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		try
		{
			Cursor c = db.query(READ_TABLE_NAME, new String[] { ID_COLUMN }, ACCOUNT_REC_NUM + " = ? AND " + MESSAGE_NUMBER + " = ?",
					new String[] { accountRecNum, messageNumber }, null, null, null);
			read = c.moveToFirst();
			c.close();
		}
		catch (Exception exc)
		{
			logError(exc);
		}
		closeDb(db);
		return read;
	}

	/**
	 * Records the message as handled; when the account says "Mark messages as Read", the message
	 * is also flagged as read on the server.
	 */
	public void markMessage(String accountRecNum, String messageNumber, String timestamp, boolean isVoicemail)
	{
		// Only an unrecorded message is inserted, so repeated calls leave one row, while the
		// server flagging below runs on every call.
		if (!isMessageRead(accountRecNum, messageNumber, timestamp))
		{
			ContentValues cv = new ContentValues();
			cv.put(ACCOUNT_REC_NUM, accountRecNum);
			cv.put(MESSAGE_NUMBER, messageNumber);
			cv.put(TIMESTAMP, timestamp);
			cv.put(VOICEMAIL, isVoicemail ? "Yes" : "No");
			synchronized (this)
			{
				try
				{
					SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
					db.insert(READ_TABLE_NAME, ID_COLUMN, cv);
					closeDb(db);
				}
				catch (Exception exc)
				{
					logError(exc);
				}
			}
		}
		String[] account = getAccount(accountRecNum);
		// account[16] is the Mark read setting resolved for the current profile; only "Yes" leads
		// to a server call.
		if (account == null || !"Yes".equals(account[16]))
			return;
		try
		{
			// Exchange items are bound by item id and saved with AutoResolve; IMAP messages are
			// found by UID in INBOX opened read-write. No other server type has a branch, so for
			// those only the local record is made.
			if ("EXCHANGE".equals(account[4]))
			{
				ExchangeService service = exchangeService(account);
				EmailMessage message = EmailMessage.bind(service, new ItemId(messageNumber));
				message.setIsRead(true);
				message.update(ConflictResolutionMode.AutoResolve);
				service.close();
			}
			else if ("IMAP".equals(account[4]))
			{
				Store mailStore = openStore(account, account[2]);
				Folder inbox = mailStore.getFolder("INBOX");
				inbox.open(Folder.READ_WRITE);
				Message message = ((UIDFolder) inbox).getMessageByUID(Long.parseLong(messageNumber));
				if (message != null)
					message.setFlag(Flags.Flag.SEEN, true);
				inbox.close(false);
				mailStore.close();
			}
		}
		catch (Exception exc)
		{
			// A server failure goes only to the account log; the local record above stays.
			log(accountRecNum, "Failed to mark message " + messageNumber + " as read: " + exc.getMessage());
		}
	}

	//----------- Sending ----------------

	/**
	 * Sends a new message from the account; true when the server took it. The result is written
	 * to the account's connection log.
	 */
	public boolean sendMessage(String accountId, String[] to, String[] cc, String subject, String message,
			String attachmentMimeType, String attachmentPath)
	{
		String[] account = getAccount(accountId);
		if (account == null)
		{
			// An unknown account goes through logMessage, not an account log, and false is
			// returned.
			logMessage("Email account not found: " + accountId);
			return false;
		}
		try
		{
			// The file is attached by its path; sendAndSaveCopy sends and also keeps a copy in the
			// sent items.
			if ("EXCHANGE".equals(account[4]))
			{
				ExchangeService service = exchangeService(account);
				EmailMessage email = new EmailMessage(service);
				email.setSubject(subject);
				email.setBody(MessageBody.getMessageBodyFromText(message));
				for (String address : to)
					email.getToRecipients().add(address);
				if (cc != null)
					for (String address : cc)
						email.getCcRecipients().add(address);
				if (attachmentPath != null)
					email.getAttachments().addFileAttachment(attachmentPath);
				email.sendAndSaveCopy();
				service.close();
			}
			else
			{
				// Every server type other than EXCHANGE sends through SMTP, using the outgoing
				// columns 10 to 12.
				Session session = smtpSession(account);
				MimeMessage email = new MimeMessage(session);
				email.setFrom(fromAddress(account));
				for (String address : to)
					email.addRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
				if (cc != null)
					for (String address : cc)
						email.addRecipients(Message.RecipientType.CC, InternetAddress.parse(address));
				email.setSubject(subject, "UTF-8");
				setContent(email, message, attachmentMimeType, attachmentPath);
				transmit(session, account, email);
			}
			log(accountId, "Sent \"" + subject + "\"");
			return true;
		}
		catch (Exception exc)
		{
			log(accountId, "Failed to send \"" + subject + "\": " + exc.getMessage());
			logError(exc);
			return false;
		}
	}

	public boolean sendEmail(String accountId, String[] to, String[] cc, String subject, String message,
			String attachmentMimeType, String attachmentPath)
	{
		return sendMessage(accountId, to, cc, subject, message, attachmentMimeType, attachmentPath);
	}

	/**
	 * Replies to a received message, found on the server by its number. fromAddress is the
	 * address the message was sent to; replyAll "true" copies every other recipient. With
	 * markAnswered the original is flagged as answered.
	 */
	public boolean sendReply(String accountId, String messageNumber, String timestamp, String fromAddress,
			String replyAll, String message, String attachmentMimeType, String attachmentPath, boolean markAnswered)
	{
		String[] account = getAccount(accountId);
		if (account == null)
		{
			logMessage("Email account not found: " + accountId);
			return false;
		}
		// Only the exact text "true" turns on reply to all.
		boolean toAll = "true".equals(replyAll);
		try
		{
			if ("EXCHANGE".equals(account[4]))
			{
				ExchangeService service = exchangeService(account);
				// The reply is built from the bound original with the new text as body prefix.
				// With an attachment the reply is saved as a draft, the file is added to that
				// draft, and the draft is sent with a copy kept.
				EmailMessage original = EmailMessage.bind(service, new ItemId(messageNumber));
				ResponseMessage reply = original.createReply(toAll);
				reply.setBodyPrefix(MessageBody.getMessageBodyFromText(message));
				if (attachmentPath != null)
				{
					EmailMessage draft = reply.save();
					draft.getAttachments().addFileAttachment(attachmentPath);
					draft.sendAndSaveCopy();
				}
				else
				{
					reply.sendAndSaveCopy();
				}
				service.close();
			}
			else
			{
				// our own addresses are left out of a reply to all
				String alternates = account[2];
				// Example: fromAddress "a@x" and account address "b@x" give "a@x,b@x", which
				// Message.reply reads from mail.alternates to leave both out of a reply to all.
				if (fromAddress != null && !fromAddress.equals(""))
					alternates = fromAddress + "," + alternates;
				Store mailStore = openStore(account, alternates);
				Folder inbox = mailStore.getFolder("INBOX");
				// IMAP opens read-write so the answered flag can be set below; any other type
				// opens read only.
				inbox.open("IMAP".equals(account[4]) ? Folder.READ_WRITE : Folder.READ_ONLY);
				Message original = findMessage(inbox, messageNumber);
				if (original == null)
				{
					inbox.close(false);
					mailStore.close();
					log(accountId, "Message to reply to was not found: " + messageNumber);
					return false;
				}
				Session session = smtpSession(account);
				// Message.reply fills the recipients, the "Re:" subject and the threading headers
				// on the store's session. Those fields are then copied into a message on the SMTP
				// session, and a null CC list just leaves out the header.
				MimeMessage reply = (MimeMessage) original.reply(toAll);
				MimeMessage email = new MimeMessage(session);
				email.setFrom(fromAddress(account));
				email.setRecipients(Message.RecipientType.TO, reply.getRecipients(Message.RecipientType.TO));
				email.setRecipients(Message.RecipientType.CC, reply.getRecipients(Message.RecipientType.CC));
				email.setSubject(reply.getSubject(), "UTF-8");
				String[] inReplyTo = reply.getHeader("In-Reply-To");
				if (inReplyTo != null)
					email.setHeader("In-Reply-To", inReplyTo[0]);
				String[] references = reply.getHeader("References");
				if (references != null)
					email.setHeader("References", references[0]);
				setContent(email, message, attachmentMimeType, attachmentPath);
				transmit(session, account, email);
				// Only IMAP gets the answered flag.
				if (markAnswered && "IMAP".equals(account[4]))
					original.setFlag(Flags.Flag.ANSWERED, true);
				// Closing with false keeps deleted messages from being expunged.
				inbox.close(false);
				mailStore.close();
			}
			log(accountId, "Sent reply to message " + messageNumber);
			return true;
		}
		catch (Exception exc)
		{
			log(accountId, "Failed to send reply to message " + messageNumber + ": " + exc.getMessage());
			logError(exc);
			return false;
		}
	}

	private Message findMessage(Folder inbox, String messageNumber) throws Exception
	{
		// For an IMAP UIDFolder the number is a UID. In a POP3 folder it may be the server UID or
		// the sequence number, searched from the newest message back. Any other folder gives null.
		if (inbox instanceof UIDFolder)
			return ((UIDFolder) inbox).getMessageByUID(Long.parseLong(messageNumber));
		if (inbox instanceof POP3Folder)
		{
			Message[] messages = inbox.getMessages();
			for (int i = messages.length - 1; i >= 0; i--)
				if (messageNumber.equals(((POP3Folder) inbox).getUID(messages[i])) || messageNumber.equals(Integer.toString(messages[i].getMessageNumber())))
					return messages[i];
		}
		return null;
	}

	//----------- Connections ----------------

	private InternetAddress fromAddress(String[] account) throws Exception
	{
		// A real name in column 19 makes the From show as a UTF-8 encoded display name with the
		// address; without one the bare address is used.
		if (account[19] != null && !account[19].equals(""))
			return new InternetAddress(account[2], account[19], "UTF-8");
		return new InternetAddress(account[2]);
	}

	private static String loginName(String[] account)
	{
		// The Username column when it is set, otherwise the email address.
		if (account[5] != null && !account[5].equals(""))
			return account[5];
		return account[2];
	}

	private static int port(String value, int defaultPort)
	{
		try
		{
			// Null or non-numeric text gives the default; for example an empty outgoing port with
			// SSL gives 465.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultPort;
		}
	}

	private void setContent(MimeMessage email, String message, String attachmentMimeType, String attachmentPath)
			throws Exception
	{
		// Without an attachment the body is a single UTF-8 text part; with one, it is a multipart
		// of the text followed by the file.
		if (attachmentPath == null)
		{
			email.setText(message, "UTF-8");
			return;
		}
		Multipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(message, "UTF-8");
		parts.addBodyPart(text);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.attachFile(new File(attachmentPath));
		// The given MIME type replaces the type attachFile derives from the file name; null keeps
		// the derived type.
		if (attachmentMimeType != null)
			attachment.setHeader("Content-Type", attachmentMimeType);
		parts.addBodyPart(attachment);
		email.setContent(parts);
	}

	// "SSL" connects encrypted from the start, "TLS" upgrades a plain connection with STARTTLS
	private Session smtpSession(String[] account)
	{
		Properties props = new Properties();
		// Property names follow the protocol, so SSL uses mail.smtps.*. The STARTTLS keys are set
		// under mail.smtp, which is the protocol whenever security is "TLS".
		String protocol = "SSL".equals(account[11]) ? "smtps" : "smtp";
		props.put("mail.transport.protocol", protocol);
		props.put("mail." + protocol + ".host", account[10]);
		// Example: SSL with an empty port gives 465; TLS or no security gives 25.
		props.put("mail." + protocol + ".port", Integer.toString(port(account[12], "SSL".equals(account[11]) ? 465 : 25)));
		props.put("mail." + protocol + ".auth", "true");
		if ("TLS".equals(account[11]))
		{
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		// Connect timeout is 30 seconds and read timeout 60 seconds, in milliseconds.
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		return Session.getInstance(props);
	}

	private void transmit(Session session, String[] account, MimeMessage email) throws Exception
	{
		email.setSentDate(new java.util.Date());
		// saveChanges fills headers such as Message-ID before the message is sent.
		email.saveChanges();
		Transport transport = session.getTransport();
		// Host, port and login go straight to connect, with the password from column 3; the
		// finally block closes the transport even when sending throws.
		transport.connect(account[10], port(account[12], "SSL".equals(account[11]) ? 465 : 25), loginName(account), account[3]);
		try
		{
			// The message goes to every TO and CC recipient.
			transport.sendMessage(email, email.getAllRecipients());
		}
		finally
		{
			transport.close();
		}
	}

	private Store openStore(String[] account, String alternates) throws Exception
	{
		boolean ssl = "SSL".equals(account[7]);
		String protocol = "POP3".equals(account[4]) ? "pop3" : "imap";
		// Example: POP3 with SSL and no port uses pop3s on 995, and IMAP without SSL uses imap on
		// 143.
		int defaultPort = protocol.equals("pop3") ? (ssl ? 995 : 110) : (ssl ? 993 : 143);
		if (ssl)
			protocol += "s";
		Properties props = new Properties();
		// Message.reply reads this list to leave these addresses out of a reply to all.
		props.put("mail.alternates", alternates);
		props.put("mail." + protocol + ".connectiontimeout", "30000");
		props.put("mail." + protocol + ".timeout", "60000");
		// "TLS" keeps the plain protocol but requires STARTTLS.
		if ("TLS".equals(account[7]))
		{
			props.put("mail." + protocol + ".starttls.enable", "true");
			props.put("mail." + protocol + ".starttls.required", "true");
		}
		Store mailStore = Session.getInstance(props).getStore(protocol);
		// Connects to the incoming server (column 6) on the port from column 8 or the default
		// above.
		mailStore.connect(account[6], port(account[8], defaultPort), loginName(account), account[3]);
		return mailStore;
	}

	private ExchangeService exchangeService(String[] account) throws Exception
	{
		// the library looks its classes up through the context class loader
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		ExchangeService service = new ExchangeService();
		// Login, password and the domain kept in column 10 form the credentials; the caller closes
		// the service after use.
		service.setCredentials(new WebCredentials(loginName(account), account[3], account[10]));
		service.setUrl(new URI("https://" + account[6] + "/ews/exchange.asmx"));
		return service;
	}

	//----------- Logging ----------------

	/**
	 * Appends a dated line to the account's connection log (the last LOG_LINES lines are kept) and
	 * makes it the log's tail, both shown by EmailSetupMode.
	 */
	public void log(String accountId, String line)
	{
		BulletProofDatabase settings = getStore();
		// Each line is prefixed with the local date and time.
		line = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()) + " " + line;
		String existing = settings.getState(LOG_KEY + accountId);
		StringBuffer log = new StringBuffer();
		if (existing != null && !existing.equals(""))
		{
			String[] lines = existing.split("\n");
			// Keeps the last LOG_LINES-1 old lines so the new one brings the total to LOG_LINES.
			// Example: with 60 stored lines, indexes 11 to 59 are kept, 49 lines.
			for (int i = Math.max(0, lines.length - LOG_LINES + 1); i < lines.length; i++)
				log.append(lines[i] + "\n");
		}
		log.append(line);
		settings.saveState(LOG_KEY + accountId, log.toString());
		// The tail holds only the newest line, so it can be read without splitting the whole log.
		settings.saveState(LOG_TAIL_KEY + accountId, line);
		logMessage(line);
	}

	public void closeDb(SQLiteDatabase dbIn)
	{
		try
		{
			// A failed close is ignored so it does not disturb the caller's result.
			dbIn.close();
		}
		catch (Exception exc)
		{
		}
	}

	public void logMessage(String msg)
	{
		// Goes to the activity, the host or both; logcat under the tag "bullet" only when neither
		// is set.
		if (activity != null)
			activity.logMessage(msg);
		if (host != null)
			host.logMessage(msg);
		if (activity == null && host == null)
			Log.d("bullet", msg);
	}

	public void logError(Exception exc)
	{
		if (activity != null)
			activity.logException(exc);
		if (host != null)
			host.logException(exc);
		if (activity == null && host == null)
			Log.d("bullet", exc.getMessage() == null ? exc.toString() : exc.getMessage());
	}
}

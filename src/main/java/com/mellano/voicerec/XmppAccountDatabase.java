/*
 * Keeps XMPP account rows in the XmppAccounts table of the SQLite file BulletProof.db, and keeps
 * contact-category memberships as state strings in a BulletProofDatabase. Five account columns
 * (read mode, send mode, contact required, mark read, enabled) hold pipe-delimited per-profile
 * lists. mergeValue writes the current profile's entry into such a list and extractValue reads it
 * back, and queryAccounts resolves them unless asked for raw rows. Each write opens a database
 * through DatabaseOpener, closes it, then notifies the activity or service on a new thread. The
 * constructor used decides which owner gets notifications and which BulletProofDatabase getStore
 * returns.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class XmppAccountDatabase extends SQLiteOpenHelper
{
	
	static final String TABLE_NAME = "XmppAccounts";
    static final String ID_COLUMN = "_id";
    static final String ACCOUNT_NAME = "AccountName";
    static final String XMPP_ADDRESS = "XmppAddress";
    static final String PASSWORD = "Password";
    static final String SERVER_ADDRESS = "ServerAddress";
    static final String PORT = "Port";
    static final String SERVICE_NAME = "ServiceName";
	static final String READ_MODE = "ReadMode";
	static final String SEND_MODE = "SendMode";
	static final String CONTACT_RQD = "ContactRqd";
	static final String MARK_READ = "MarkRead";
	static final String ENABLED = "Enabled";

	static final String XMPP_SUPER_FULL_CONTACTS = "XmppSuperFullContacts";
	static final String XMPP_SUPER_CONTACTS = "XmppSuperContacts";
	static final String XMPP_PRIORITY_CONTACTS = "XmppPriorityContacts";
	static final String XMPP_INCLUDED_CONTACTS = "XmppIncludedContacts";

	/**
	 * Reassigned from getStore by mergeValue and extractValue, and also used as the store getStore
	 * creates lazily when there is neither an activity nor a service.
	 */
	BulletProofDatabase store;
	/**
	 * Filled by loadContacts. findAccountByAddress reloads it only while it is null or empty.
	 */
	ArrayList cachedContacts;
	Context context;
	ActivityMain activity;
	BackgroundService service;
	
	public XmppAccountDatabase(Context appContext)
	{
		super(appContext, "BulletProof.db", null, 1);
		this.context = appContext;
		
		// A query run at construction. If it fails, for example because the table is missing,
		// queryAccounts creates the table.
		queryAccounts("_id = 0", null);
	}

	public XmppAccountDatabase(ActivityMain appContext)
	{
		super(appContext, "BulletProof.db", null, 1);
		this.activity = appContext;
		
		queryAccounts("_id >= 0", null);
	}

	public XmppAccountDatabase(VoiceHost holder)
	{
		super(holder.service, "BulletProof.db", null, 1);
		this.service = holder.service;
		
		queryAccounts("_id = 0", null);
	}
	
	// Merge a new value for the current profile into the pipe-delimited list
	// passed in

	private String mergeValue(String existing, String newValue)
	{
		store = getStore();
		String currentProfile = store.loadCurrentProfile();
		
		StringBuffer updatedValue = new StringBuffer();
		boolean foundProfile = false;
		
		if (currentProfile == null)
			updatedValue.append(newValue);

		StringTokenizer tokens = new StringTokenizer(existing == null ? "" : existing, "|");
		if (currentProfile == null && tokens.hasMoreTokens())
			tokens.nextToken(); // Skip default value
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			if (token.startsWith("null") || token.endsWith(":null"))
				continue;
			if (updatedValue.length() > 0)
				updatedValue.append("|");

			if (currentProfile == null)
			{
				updatedValue.append(token);
			}
			else
			{
				if (token.startsWith(currentProfile+":"))
				{
					foundProfile = true;
					updatedValue.append(currentProfile+":"+newValue);
				}
				else
					updatedValue.append(token);
			}
		}
		
		if (!foundProfile && currentProfile != null)
		{
			if (updatedValue.length() > 0)
				updatedValue.append("|");
			updatedValue.append(currentProfile+":"+newValue);
		}
		
		return updatedValue.toString();
	}

	// Extract the current profile's value from the pipe-delimited list
	// passed in

	private String extractValue(String existing)
	{
		if (existing == null || existing.equals(""))
			return existing;
		
		store = getStore();
		String currentProfile = store.loadCurrentProfile();
		
		String defaultProfile = null;
		StringTokenizer tokens = new StringTokenizer(existing, "|");
		
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			if (defaultProfile == null)
				defaultProfile = token;
			
			if (currentProfile == null)
				return token;
			if (token.startsWith(currentProfile+":"))
			{
				String value = token.substring(token.indexOf(":")+1);
				if (!value.equals("null"))
					defaultProfile = value;
				break;
			}
		}
		
		return defaultProfile;
	}
	
	private void notifyListeners()
	{
		// The refresh runs on its own thread, after the write has closed its database, so the
		// caller does not wait on it.
		new Thread(new Runnable(){
			public void run()
			{
				if (activity != null)
					activity.refreshAccounts();
				if (service != null)
					service.refreshAccounts();
			}
		}).start();
	}

	/**
	 * Priority is the activity's db, then the static BackgroundService.database, then a private
	 * store. The first two can be null.
	 */
	private BulletProofDatabase getStore()
	{
		BulletProofDatabase answer;
		if (activity != null)
			answer = activity.db;
		else if (service != null)
			answer = BackgroundService.database;
		else
		{
			if (store == null)
				store = new BulletProofDatabase(context);
			answer = store;
		}
		
		return answer;
	}
	
	public void onCreate(SQLiteDatabase db)
	{
		// The table is created on the SQLiteDatabase passed in, which the caller closes. A
		// failed CREATE, for example because the table exists, is swallowed.

		try
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME+
						" ("+
						ID_COLUMN+" INTEGER PRIMARY KEY , "+
						ACCOUNT_NAME+" TEXT, "+
						XMPP_ADDRESS+" TEXT, "+
						PASSWORD+" TEXT, "+
						SERVER_ADDRESS+" TEXT, "+
						PORT+" TEXT, "+
						SERVICE_NAME+" TEXT, "+
						READ_MODE+" TEXT, "+
						SEND_MODE+" TEXT, "+
						CONTACT_RQD+" TEXT, "+
						MARK_READ+" TEXT, "+
						ENABLED+" TEXT)"+
						"");
		}
		catch(Exception exc)
		{
		}
	}
	
	//----------- Delete functions ----------------
	
	public synchronized int deleteAccount(String id)
	{
		// -1 means no id was given. Otherwise this is the number of rows deleted, and listeners
		// are notified even when that number is 0.
		int num = -1;
		
		if (id != null)
		{
	       	String[] args = new String[1];
	       	args[0] = id;
	       	SQLiteDatabase db = null;
	       	
	       	db = DatabaseOpener.getWritableDatabaseRetry(this);
	       	
	       	num = db.delete(TABLE_NAME, "_id=?", args);
	     	
	     	closeDb(db);

			notifyListeners();
		}
		
       	return num;
	}
	
	//----------- Update functions ----------------

	public synchronized int updateAccount(String id, String accountName, String xmppAddress, String password,
			String serverAddress, String port, String serviceName,
			String readMode, String sendMode, String contactRqd, String markRead,
			String enabled)
	{
		// Raw, unresolved lists are read so mergeValue changes only the current profile's entry.
		// Indexes 7 to 11 hold read mode, send mode, contact required, mark read and enabled.
		ArrayList accounts = queryAccounts("_id = '"+id+"'", null, true);
		if (accounts.size() > 0)
		{
			String modes[] = (String[])accounts.get(0);
			if (readMode != null)
				readMode = mergeValue(modes[7], readMode);
			if (sendMode != null)
				sendMode = mergeValue(modes[8], sendMode);
			if (contactRqd != null)
				contactRqd = mergeValue(modes[9], contactRqd);
			if (markRead != null)
				markRead = mergeValue(modes[10], markRead);
			if (enabled!= null)
				enabled = mergeValue(modes[11], enabled);
		}

		// A null argument leaves its column unchanged.
		ContentValues updateValues = new ContentValues();
		
		if (accountName != null)
			updateValues.put(ACCOUNT_NAME, accountName);
		if (xmppAddress != null)
			updateValues.put(XMPP_ADDRESS, xmppAddress);
		if (password != null)
			updateValues.put(PASSWORD, password);
		if (serverAddress != null)
			updateValues.put(SERVER_ADDRESS, serverAddress);
		if (port != null)
			updateValues.put(PORT, port);
		if (serviceName!= null)
			updateValues.put(SERVICE_NAME, serviceName);

		if (readMode != null)
			updateValues.put(READ_MODE, readMode);
		if (sendMode != null)
			updateValues.put(SEND_MODE, sendMode);
		if (contactRqd != null)
			updateValues.put(CONTACT_RQD, contactRqd);
		if (markRead != null)
			updateValues.put(MARK_READ, markRead);
		if (enabled != null)
			updateValues.put(ENABLED, enabled);

		int num = - 1;
		
		if (id != null)
		{
	       	String[] args = new String[1];
	       	args[0] = id;
	       	SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
	       	num = db.update(TABLE_NAME, updateValues, "_id=?", args);
	     	
	       	closeDb(db);
	       	
	       	notifyListeners();
		}
		
		return num;
	}
	
	//----------- Insert functions ----------------
	
	public synchronized long insertAccount(String accountName, String xmppAddress, String password,
			String serverAddress, String port, String serviceName,
			String readMode, String sendMode, String contactRqd, String markRead,
			String enabled)
	{
		// Unlike updateAccount, values are stored as given and not merged into per-profile lists.
		ContentValues insertValues = new ContentValues();
		
		if (accountName != null)
		{
			insertValues.put(ACCOUNT_NAME, accountName);
		}
		if (xmppAddress != null)
			insertValues.put(XMPP_ADDRESS, xmppAddress);
		if (password != null)
			insertValues.put(PASSWORD, password);
		if (serverAddress != null)
			insertValues.put(SERVER_ADDRESS, serverAddress);
		if (port != null)
			insertValues.put(PORT, port);
		if (serviceName!= null)
			insertValues.put(SERVICE_NAME, serviceName);

		if (readMode!= null)
			insertValues.put(READ_MODE, readMode);
		if (sendMode != null)
			insertValues.put(SEND_MODE, sendMode);
		if (contactRqd != null)
			insertValues.put(CONTACT_RQD, contactRqd);
		if (markRead != null)
			insertValues.put(MARK_READ, markRead);
		if (enabled != null)
			insertValues.put(ENABLED, enabled);

		long id = -1;
		
		try
		{
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			
			// Passing ID_COLUMN as the null-column hack lets an insert with no values still add a
			// row. A failure leaves the returned id at -1.
			id = db.insert(TABLE_NAME, ID_COLUMN, insertValues);
			
			closeDb(db);
			
			notifyListeners();
		}
		catch(Exception ex2)
		{
			logError(ex2);
		}
		
		return id;
	}

	//----------- Query functions ----------------
	
	// Query for account rows
	public ArrayList queryAccounts(String where, String args[])
	{
		return queryAccounts(where, args, false);
	}
	
	public synchronized ArrayList queryAccounts(String where, String args[], boolean suppressFiltering)
	{
		// Every returned row is a 12-element array in this column order, which callers index
		// directly.
		String[] project = new String[12];
		ArrayList result = new ArrayList();

		project[0] = ID_COLUMN;
		project[1] = ACCOUNT_NAME;
		project[2] = XMPP_ADDRESS;
		project[3] = PASSWORD;
		project[4] = SERVER_ADDRESS;
		project[5] = PORT;
		project[6] = SERVICE_NAME;
		project[7] = READ_MODE;
		project[8] = SEND_MODE;
		project[9] = CONTACT_RQD;
		project[10] = MARK_READ;
		project[11] = ENABLED;

		SQLiteDatabase db = DatabaseOpener.getReadableDatabaseRetry(this);
		Cursor c = null;
		try
		{
			// Distinct rows are sorted by account name.
			c = db.query(true, TABLE_NAME, project, where, args, null, null,
					ACCOUNT_NAME, null);
		}
		catch(Exception exc)
		{
			// A failed query is treated as a missing table: the table is created and an empty list
			// is returned.
			closeDb(db);
			db = DatabaseOpener.getWritableDatabaseRetry(this);
			onCreate(db);
			closeDb(db);
			return result;
		}

		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				String servName = c.getString(1);
				if (servName != null)
					servName = servName.replace("'", "");
				String usr[] = new String[12];
				usr[0] = c.getString(0);
				usr[1] = servName;
				usr[2] = c.getString(2);
				usr[3] = c.getString(3);
				usr[4] = c.getString(4);
				usr[5] = c.getString(5);
				usr[6] = c.getString(6);
				
				if (suppressFiltering)
				{
					usr[7] = c.getString(7);
					usr[8] = c.getString(8);
					usr[9] = c.getString(9);
					usr[10] = c.getString(10);
					usr[11] = c.getString(11);
				}
				else
				{
					usr[7] = extractValue(c.getString(7));
					usr[8] = extractValue(c.getString(8));
					usr[9] = extractValue(c.getString(9));
					usr[10] = extractValue(c.getString(10));
					usr[11] = extractValue(c.getString(11));
				}

				result.add(usr);
				c.moveToNext();
			}
		}

		c.close();

		closeDb(db);

		return result;
	}
	
	public void loadAll()
	{
		queryAccounts("_id >= 0", null);
	}
	
	public void closeDb(SQLiteDatabase dbIn)
	{
		try{
			dbIn.close();
		}
		catch(Exception exc)
		{}
	}
	
	/**
	 * The error is forwarded to the activity and the service if present, then to the shared
	 * logger, or else to logcat under the tag "bullet".
	 */
	public void logError(Exception exc)
	{
		if (activity != null)
			activity.logError(exc);
		if (service != null)
			service.logError(exc);
		if (BackgroundService.logger != null)
			BackgroundService.logger.logError(exc);
		else if (exc.getMessage() != null && !exc.getMessage().equals(""))
			Log.d("bullet", exc.getMessage());
		else
			Log.d("bullet", "Exception message was null or blank");
	}

	public void logMessage(String msg, int type)
	{
		if (activity != null)
		{
			activity.logMessage(msg, type);
		}
		if (service != null)
			service.logMessage(msg, type);
		if (BackgroundService.logger != null)
			BackgroundService.logger.logMessage(msg, type);
		else
		{
			Log.d("bullet", msg.equals("") ? "blank" : msg);
		}
	}

	/**
	 * State is colon-delimited with colons at both ends. Adding "carol" to ":alice:bob:" gives
	 * ":alice:bob:carol:", and removing "bob" gives ":alice:carol:". A missing state starts as
	 * ":". Adding a member who is already present, or removing one who is absent, returns without
	 * saving.
	 */
	public void setMembership(String category, String user, boolean member)
	{
		BulletProofDatabase db = getStore();
		if (db != null)
		{
			String currentState = db.getState(category);
			String newState;
			if (currentState == null)
				currentState = ":";
			
			if (member)
			{
				if (currentState.contains(":"+user+":"))
					return;

				newState = currentState+user+":";
			}
			else
			{
				if (!currentState.contains(":"+user+":"))
					return;

				newState = currentState.replace(":"+user+":", ":");
			}
			
			db.saveState(category, newState);
		}
	}
	
	public boolean hasMembership(String category, String user)
	{
		boolean answer = false;
		BulletProofDatabase db = getStore();
		if (db != null)
		{
			String currentState = db.readState(category, activity == null);
			if (currentState != null && currentState.contains(":"+user+":"))
				answer = true;
		}
		
		return answer;
	}

	public boolean setEnabled(String accountId, boolean state)
	{
		int num = 0;
		try
		{
			// The new value is merged into the raw enabled list for the current profile. If the
			// account is not found, the bare "On" or "Off" is written.
			String onOffState = state ? "On" : "Off";
			ArrayList accounts = queryAccounts("_id="+accountId, null, true);
			if (accounts.size() > 0)
				onOffState = mergeValue(((String[])accounts.get(0))[11], onOffState);
			SQLiteDatabase db = DatabaseOpener.getWritableDatabaseRetry(this);
			ContentValues updateValues = new ContentValues();
			updateValues.put(ENABLED, onOffState);
	       	num = db.update(TABLE_NAME, updateValues, "_id="+accountId, null);

	     	closeDb(db);

			notifyListeners();
		}
		catch(Exception exc)
		{
			logError(exc);
		}
		
		// Succeeds only when exactly one row was updated. Exceptions are logged and give false.
		return num != 1 ? false : true;
	}

	public int countEnabled()
	{
		// A null filter selects all rows. Each account's enabled value is already resolved for the
		// current profile, and it counts only if it is exactly "On".
		ArrayList accounts = queryAccounts(null, null);
		int count = 0;
		for (Iterator i = accounts.iterator(); i.hasNext(); )
			if ("On".equals(((String[])i.next())[11]))
				count++;
		return count;
	}

	public void logXmppMessage(String message)
	{
		if (activity != null)
			activity.logXmppMessage(message);
		if (service != null)
			service.logXmppMessage(message);
		if (BackgroundService.logger != null)
			BackgroundService.logger.logMessage("XMPP:"+message);
		else
			Log.d("bullet", message.equals("") ? "blank" : message);
	}

	public void reset()
	{
	}

	public void setSuperFull(String user, boolean member)
	{
		setMembership(XMPP_SUPER_FULL_CONTACTS, user, member);
	}

	public boolean isSuperFullContact(String user)
	{
		return hasMembership(XMPP_SUPER_FULL_CONTACTS, user);
	}

	public ArrayList loadContacts()
	{
		// When both sources exist, the service's contact source overrides the activity's. The
		// result is never null.
		if (activity != null)
			cachedContacts = activity.loadContacts(null);
		if (BackgroundService.contactSource != null)
			cachedContacts = BackgroundService.contactSource.loadContacts(null);
		
		if (cachedContacts == null)
			cachedContacts = new ArrayList();
		
		return cachedContacts;
	}

	public String getSuperFullContacts()
	{
		return getSetting(XMPP_SUPER_FULL_CONTACTS);
	}

	public void setSuper(String user, boolean member)
	{
		setMembership(XMPP_SUPER_CONTACTS, user, member);
	}

	public boolean isSuperContact(String user)
	{
		return hasMembership(XMPP_SUPER_CONTACTS, user);
	}

	public String getSuperContacts()
	{
		return getSetting(XMPP_SUPER_CONTACTS);
	}

	public void setPriority(String user, boolean member)
	{
		setMembership(XMPP_PRIORITY_CONTACTS, user, member);
	}

	public boolean isPriorityContact(String user)
	{
		return hasMembership(XMPP_PRIORITY_CONTACTS, user);
	}

	public String getPriorityContacts()
	{
		return getSetting(XMPP_PRIORITY_CONTACTS);
	}

	public void setIncluded(String user, boolean member)
	{
		setMembership(XMPP_INCLUDED_CONTACTS, user, member);
	}

	public boolean isIncludedContact(String user)
	{
		return hasMembership(XMPP_INCLUDED_CONTACTS, user);
	}

	public String getIncludedContacts()
	{
		return getSetting(XMPP_INCLUDED_CONTACTS);
	}

	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2)
	{
	}

	public String[] findAccountById(String accountId)
	{
		// Returns null unless exactly one row matches.
		ArrayList candidates = queryAccounts("_id="+accountId, null);
		if (candidates.size() == 1)
			return (String[])candidates.get(0);
		
		return null;
	}
	
	// The contact row for an id: [0] is the id, [1] the name
	public String[] getContact(String id)
	{
		return findAccountByAddress(id);
	}

	public String[] findAccountByAddress(String address)
	{
		if (cachedContacts == null || cachedContacts.size() == 0)
			loadContacts(); // Cache all contacts now
		
		Iterator matches = cachedContacts.iterator();
		
		while (matches.hasNext())
		{
			String contact[] = (String[])matches.next();
			
			// Matching is by suffix of element 0, and the first match in contact order wins, so
			// "bob" also matches "jimbob".
			if (contact[0].endsWith(address))
				return contact;
		}
		
		return null;
	}
	
	public void clearDefaultAccount()
	{
		String defaultAccount = getDefaultAccountId();
		// Only the current profile's send mode on the default account is set to "No"; other
		// profiles keep their values.
		if (defaultAccount != null)
			updateAccount(defaultAccount, null, null, null, null, null, null, null, "No", null, null, null);
	}

	public String getDefaultAccountId()
	{
		// The default account is the first one by name whose send mode, already resolved for the
		// current profile, is "Yes". A null send mode does not match.
		ArrayList accounts = queryAccounts(null, null);
		for (Iterator i = accounts.iterator(); i.hasNext(); )
		{
			String [] account = (String[])i.next();
			if ("Yes".equals(account[8]))
				return account[0];
		}
		
		return null;
	}
	
	public String getSetting(String name)
	{
		// Gives "" both when there is no store and when no state is saved.
		BulletProofDatabase db = getStore();
		if (db == null)
			return "";
		
		String state = db.readState(name, activity == null);
		if (state == null)
			state = "";
			
		return state;
	}

	public String getEnabled(String accountId)
	{
		// Gives "Off" unless exactly one row matches. A matched account can still give null when
		// its list has no value.
		ArrayList accounts = queryAccounts("_id="+accountId, null);
		if (accounts.size() == 1)
		{
			String[] user = (String[]) accounts.get(0);
			return user[11];
		}
		
		return "Off";
	}
}

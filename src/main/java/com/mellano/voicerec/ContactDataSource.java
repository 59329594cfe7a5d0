package com.mellano.voicerec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;

/**
 * Contact groups of the Android contacts provider: the groups themselves, their members, and the
 * group the user chose (setting "defaultGroupID") to limit contact lists and grammars to.
 */
public class ContactDataSource {

	ActivityMain activity;
	VoiceHost    host;
	Context      context;

	/**
	 * Group rows are {_id, title, account name, system id, visible, deleted}. A system id is set
	 * only for the account's built-in groups, which GroupMode and ContactMode leave out.
	 */
	static final String[] GROUP_COLUMNS = { Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME, Groups.SYSTEM_ID,
		Groups.GROUP_VISIBLE, Groups.DELETED };

	/**
	 * Member rows are {group id, contact id, display name, raw contact id}.
	 */
	static final String[] MEMBER_COLUMNS = { GroupMembership.GROUP_ROW_ID, Data.CONTACT_ID, Data.DISPLAY_NAME,
		Data.RAW_CONTACT_ID };

	public ContactDataSource(ActivityMain owner) {
		this.activity = owner;
		this.context = owner;
	}

	public ContactDataSource(VoiceHost host) {
		this.host = host;
		this.context = host.context;
	}

	public ContactDataSource(Context context) {
		this.context = context;
	}

	private BulletProofDatabase settings() {
		if (activity != null) return activity.db;
		if (host != null) return host.database;
		return null;
	}

	/**
	 * Queries the groups table and returns each row as a String[] of the requested columns. A null
	 * URI or projection means the groups table with GROUP_COLUMNS. A failing query gives the rows
	 * read so far, never null.
	 */
	public ArrayList<String[]> queryGroups(Uri sourceURI, String[] projection, String selection, String[] args,
			String sortOrder) {
		if (sourceURI == null) sourceURI = Groups.CONTENT_URI;
		if (projection == null) projection = GROUP_COLUMNS;
		if (sortOrder == null && sourceURI.equals(Groups.CONTENT_URI)) sortOrder = Groups.TITLE;
		return query(sourceURI, projection, selection, args, sortOrder);
	}

	private ArrayList<String[]> query(Uri sourceURI, String[] projection, String selection, String[] args,
			String sortOrder) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			Cursor cursor = context.getContentResolver().query(sourceURI, projection, selection, args, sortOrder);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String[] row = new String[projection.length];
					for (int i = 0; i < projection.length; i++) {
						row[i] = cursor.getString(i);
					}
					rows.add(row);
				}
				cursor.close();
			}
		} catch (Exception e) {
			logError("Group query failed: " + selection);
		}
		return rows;
	}

	/**
	 * The group the user selected; contact lists are limited to its members. "" when none is set.
	 */
	public String getGroupId() {
		BulletProofDatabase pdb = settings();
		if (pdb == null) return "";
		String groupId = pdb.readState("defaultGroupID", activity == null);
		if (groupId == null) groupId = "";
		return groupId;
	}

	/**
	 * The same stored group: GroupMode marks it "(default)" in the list of available groups.
	 */
	public String getDefaultGroupId() {
		return getGroupId();
	}

	/**
	 * The single row of the group, or an empty list when there is no such group.
	 */
	public ArrayList<String[]> getGroupInfo(String groupId) {
		return queryGroups(null, null, Groups._ID + " = ?", new String[] { groupId }, null);
	}

	/**
	 * Members of the group, ordered by name, as {group id, contact id, display name, raw id}.
	 */
	public ArrayList<String[]> getGroupMembers(String groupId) {
		String selection = Data.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?";
		return query(Data.CONTENT_URI, MEMBER_COLUMNS, selection,
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, groupId }, Data.DISPLAY_NAME);
	}

	public ArrayList<String[]> getMembers(String groupId) {
		return getGroupMembers(groupId);
	}

	/**
	 * The contact's group memberships, rows as in getGroupMembers.
	 */
	public ArrayList<String[]> getContactGroups(String contactId) {
		String selection = Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?";
		return query(Data.CONTENT_URI, MEMBER_COLUMNS, selection,
				new String[] { GroupMembership.CONTENT_ITEM_TYPE, contactId }, null);
	}

	/**
	 * Contacts with an email or chat address ending in the given address (a chat sender such as
	 * "bob@example.com"), most recently contacted first, as {contact id, display name, raw id}.
	 */
	public ArrayList<String[]> findByAddress(String address) {
		String selection = "(" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?) AND " + Data.DATA1 + " LIKE ?";
		return query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.RAW_CONTACT_ID }, selection,
				new String[] { Email.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE, "%" + address }, Data.LAST_TIME_CONTACTED + " DESC");
	}

	/**
	 * Adds the raw contact to the group; returns the new membership row, or null on failure.
	 */
	public Uri addToGroup(String groupId, String rawContactId) {
		try {
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, Long.parseLong(rawContactId));
			values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			values.put(GroupMembership.GROUP_ROW_ID, Long.parseLong(groupId));
			return context.getContentResolver().insert(Data.CONTENT_URI, values);
		} catch (Exception e) {
			logError("Adding " + rawContactId + " to group " + groupId + " failed");
			return null;
		}
	}

	/**
	 * Removes the raw contact's membership rows for the group; true when one was removed.
	 */
	public boolean removeFromGroup(String groupId, String rawContactId) {
		try {
			String selection = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND "
					+ GroupMembership.GROUP_ROW_ID + " = ?";
			int count = context.getContentResolver().delete(Data.CONTENT_URI, selection,
					new String[] { rawContactId, GroupMembership.CONTENT_ITEM_TYPE, groupId });
			return count > 0;
		} catch (Exception e) {
			logError("Removing " + rawContactId + " from group " + groupId + " failed");
			return false;
		}
	}

	/**
	 * Creates a visible group under the first Google account (the account ContactManager creates
	 * contacts in), or a local group when there is none. Returns the group's URI, whose last segment
	 * is the new group id, or null on failure.
	 */
	public Uri createGroup(String title) {
		try {
			ContentValues values = new ContentValues();
			values.put(Groups.TITLE, title);
			values.put(Groups.GROUP_VISIBLE, 1);
			Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");
			if (googleAccounts.length > 0) {
				values.put(Groups.ACCOUNT_NAME, googleAccounts[0].name);
				values.put(Groups.ACCOUNT_TYPE, googleAccounts[0].type);
			}
			return context.getContentResolver().insert(Groups.CONTENT_URI, values);
		} catch (Exception e) {
			logError("Creating group " + title + " failed");
			return null;
		}
	}

	/**
	 * Deletes the group; a deleted group that was the selected one is unselected.
	 */
	public boolean deleteGroup(String groupId) {
		try {
			ContentResolver cr = context.getContentResolver();
			int count = cr.delete(Groups.CONTENT_URI, Groups._ID + " = ?", new String[] { groupId });
			if (count > 0 && groupId.equals(getGroupId())) {
				BulletProofDatabase pdb = settings();
				if (pdb != null) pdb.saveState("defaultGroupID", "");
			}
			return count > 0;
		} catch (Exception e) {
			logError("Deleting group " + groupId + " failed");
			return false;
		}
	}

	public void logError(String line) {
		if (activity != null) {
			activity.logMessage(line);
		}
		if (host != null) {
			host.logMessage(line);
		}
	}
}

package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONObject;

/*
 * Repository for holding a local cache of profiles
 */

public class ProfileRepository {
	BulletProofDatabase dbHelper;

	Context context;
	PlusContactsAccess dataSource;
	Hashtable nameCache = new Hashtable(); // id -> display name cache
	ActivityMain activity;
	BackgroundService service;
	VoiceHost serviceHolder;

	public static final String[] defaultProjection = new String[] { "displayname", "first_name", "pic_square", "pic",
			"pic_big", "about_me", "birthday", "bragging_rights", "circled_by_count", "current_location", "emails",
			"gender", "nickname", "organizations", "places_lived", "relationship_status", "tag_line" };

	public static final String[] fullProjection = new String[] { "displayname", "first_name", "pic_square", "pic",
			"pic_big", "objecttype", "url", "about_me", "age_range", "birthday", "bragging_rights", "circled_by_count",
			"current_location", "emails", "gender", "language", "nickname", "organizations", "places_lived",
			"plusone_count", "relationship_status", "tag_line" };

	public static final String[] optionalFields = new String[] { "about_me", "birthday", "bragging_rights",
			"circled_by_count", "current_location", "[emails]", "gender", "language", "nickname", "[organizations]",
			"[places_lived]", "plusone_count", "relationship_status", "tag_line" };

	/**
	 * Constructor using the main activity's data sources
	 * 
	 * @param amain
	 *            the main activity
	 */

	public ProfileRepository(ActivityMain amain) {
		this.activity = amain;
		this.context = amain;
		this.dataSource = amain.contactsAccess;
		this.dbHelper = amain.db;
	}

	/*
	 * constructor supplying context that's invoking
	 */
	public ProfileRepository(Context context) {
		this.context = context;
		this.dbHelper = new BulletProofDatabase(context);
		this.dataSource = new PlusContactsAccess(context);
	}

	/**
	 * The activity is left null here, so reportError and reportStatus only reach
	 * BackgroundService.reporter.
	 */
	public ProfileRepository(VoiceHost serviceHandle) {
		this.serviceHolder = serviceHandle;
		this.service = serviceHandle.service;
		this.context = service;
		this.dataSource = serviceHandle.contactsAccess;
		// This null check comes after serviceHandle has already been dereferenced above, so it
		// cannot change the outcome. dbHelper comes from the shared static
		// BackgroundService.database.
		if (serviceHandle != null) {
			this.dbHelper = BackgroundService.database;
		}
	}

	/**
	 * provide report back to calling source
	 */
	public void reportError(Exception e) {
		if (this.activity != null)
			this.activity.showError(e);
		if (BackgroundService.reporter != null)
			BackgroundService.reporter.reportError(e);
	}

	public void reportStatus(String s) {
		if (this.activity != null)
			this.activity.showStatus(s);
		if (BackgroundService.reporter != null)
			BackgroundService.reporter.reportStatus(s);
	}

	/**
	 * Return the displayname associated with an id
	 * 
	 * @param id
	 *            - the profile record id
	 * @return - the Display Name, or "Unknown" if not found
	 */
	public String getDisplayName(String id) {

		// A cache hit skips the query entirely, so a name changed in the data source after it was
		// cached is not seen here.
		String ret = (String) nameCache.get(id);
		if (ret == null) {
			String[] projection = { "displayname" };
			String selection = "id = ? ";
			String[] selectionArgs = { id };

			ArrayList profileArray = queryWithCache(projection, selection, selectionArgs, null);
			if (profileArray.size() > 0 && ((String[]) profileArray.get(0))[0] != null) {
				nameCache.put(id, ((String[]) profileArray.get(0))[0]);
				ret = ((String[]) profileArray.get(0))[0];
			} else
				ret = "Unknown";
		}
		return ret;
	}

	public ArrayList queryProfiles(String selection, String[] selectionArgs) {
		return queryWithCache(defaultProjection, selection, selectionArgs, "");
	}

	public ArrayList queryBasicProfiles(String selection, String[] selectionArgs, String sortOrder) {
		return queryWithCache(new String[] { "id", "displayname", "pic_square", "pic_big", "gender" }, selection,
				selectionArgs, sortOrder);

	}

	public ArrayList query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// default projection is id, displayname & pic_square
		if (projection == null)
			projection = new String[] { "id", "displayname", "pic_square" };
		return queryWithCache(projection, selection, selectionArgs, sortOrder);
	}

	public void clear() {
	}

	public ArrayList getAllIds() {
		// get just ids
		String[] projection = new String[] { "id" };
		ArrayList user = new ArrayList();
		ArrayList profileArray = queryWithCache(projection, null, null, "id");

		// Column 0 of each row is the id, since the projection holds only "id". Rows are sorted by
		// id.
		for (String[] person :  (ArrayList<String[]>) profileArray) {
			user.add(person[0]);
		}
		return user;
	}

	/**
	 * A null projection falls back to id, displayname, pic_square, pic_big and gender. With that
	 * default the name cache can be filled.
	 */
	public ArrayList queryWithCache(String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		if (projection == null) // if projection not specified, use base set (id, name, pics & gender)
			projection = new String[] { "id", "displayname", "pic_square", "pic_big", "gender" };
		ArrayList profileArray = dataSource.queryUsers(projection, selection, selectionArgs, sortOrder);
		// The name cache is only filled while it holds fewer than 10 entries, and only when the
		// projection starts with "id" then "displayname", because each row is read as user[0] = id
		// and user[1] = name. Once past 10, names come from getDisplayName's own lookups.
		if (nameCache.size() < 10 && projection.length > 1 && projection[0].equals("id")
				&& projection[1].equals("displayname") && profileArray.size() > 0) {
			for (String[] user :  (ArrayList<String[]>) profileArray) {
				if (user[0] != null && user[1] != null)
					nameCache.put(user[0], user[1]);
			}
		}

		return profileArray;
	}

	/**
	 * Retrieve the basic profile for a specific id
	 * 
	 * @param address
	 *            the profile id
	 * @return the profile row, or null if not found
	 */
	public String[] getProfile(String address) {
		String[] ret = null;

		String selection = "id = ? ";
		String[] selectionArgs = { address };
		ArrayList profileArray = queryBasicProfiles(selection, selectionArgs, null);

		// A row whose first column is null is treated as not found.
		if (profileArray.size() > 0 && ((String[]) profileArray.get(0))[0] != null) {
			ret = (String[]) profileArray.get(0);
		}

		return ret;
	}

	/**
	 * return the id of the "me" profile, or "me" if not found
	 * 
	 * @return the id
	 */

	public String getMyId() {
		String myId = "me";

		String selection = "id = ? ";
		String[] selectionArgs = { myId };
		ArrayList profileArray = queryBasicProfiles(selection, selectionArgs, null);

		// If no row has the id "me", the literal "me" is returned. Otherwise the id of the first
		// row is returned.
		if (profileArray != null && profileArray.size() > 0) {
			myId = ((String[]) profileArray.get(0))[0];
		}

		return myId;
	}

	/**
	 * Retrieve the basic profile for a specific id if the contact is included
	 * 
	 * @param address
	 *            the profile id
	 * @return the profile row, or null if not included or not found
	 */
	public String[] getProfileIfValid(String address) {
		String[] ret = null;

		// The query only runs for contacts that the data source reports as included. Otherwise the
		// result is null.
		if (dataSource.isContactIncluded(address)) {
			String selection = "id = ?";
			String[] selectionArgs = { address };
			ArrayList profileArray = queryBasicProfiles(selection, selectionArgs, null);

			if (profileArray.size() > 0 && ((String[]) profileArray.get(0))[0] != null) {
				ret = (String[]) profileArray.get(0);
			}
		}
		return ret;
	}

	public ArrayList getBirthdays() {

		String[] projection = { "id", "displayname", "pic", "gender", "birthday", "pic_big" };
		ArrayList birthdays = new ArrayList();
		String selection;
		String[] selectionArgs;
		Date today = new Date();
		String todayDateStr = TextUtil.formatDate(today, "MM-dd");
		// Date.setDate rolls over the month and year, so 31 Dec becomes 1 Jan and tomorrowDateStr
		// is "01-01".
		today.setDate(today.getDate() + 1);

		String tomorrowDateStr = TextUtil.formatDate(today, "MM-dd");
		String[] splits = new String[1];

		selection = "id = ?";

		selectionArgs = splits;
		ArrayList profileArray = null;
		// included contact ids are ':'-separated
		String d = dataSource.getIncludedContacts();
		StringTokenizer cons = new StringTokenizer(d, ":");
		while (cons.hasMoreTokens()) {
			// selectionArgs is the same array as splits, so setting splits[0] changes the query
			// argument for each included contact id.
			splits[0] = cons.nextToken();

			profileArray = queryWithCache(projection, selection, selectionArgs, "");
			for (String[] user : (ArrayList<String[]>) profileArray) {
				// The match is on a trailing "MM-dd", so a birthday stored with or without a year
				// both match. user[4] is the birthday column from the projection, and it is
				// overwritten in the returned row.
				if (user[4] != null && user[4].endsWith(todayDateStr)) {
					user[4] = "today";
					birthdays.add(user);
				} else if (user[4] != null && user[4].endsWith(tomorrowDateStr)) {
					user[4] = "tomorrow";
					birthdays.add(user);

				}
			}
		}
		return birthdays;
	}

	/**
	 * Retrieve profile object fields (vs array) by address
	 * 
	 * @param address
	 *            the profile id
	 * @return the profile as JSON, or null if not found
	 */
	public JSONObject getProfileJson(String address) {

		JSONObject ret = null;

		ArrayList profileArray = queryProfiles("id = ? ", new String[] { address });

		if (profileArray.size() > 0 && ((String[]) profileArray.get(0))[0] != null) {
			String[] prof = ((String[]) profileArray.get(0));
			
			// create a Json representation of profile object
			ret = new JSONObject();
			int i = 0;
			// The key at position i must match column i of the row, which holds only while
			// queryProfiles uses defaultProjection. A failed put is ignored, and that key is left
			// out.
			for (String key : defaultProjection) {
				try {
					ret.put(key, prof[i]);
				} catch (Exception e) {
				}
				i++;
			}
		}
		return ret;
	}

	/**
	 * Retrieve emails for specific id
	 * 
	 * @param address
	 *            the profile id
	 * @return the matching rows
	 */
	public ArrayList getEmails(String address) {
		String[] projection = { "emails", "displayname", "id" };
		String selection = "id = ? ";
		String[] selectionArgs = { address };

		return queryWithCache(projection, selection, selectionArgs, null);
	}

	public ArrayList getCurrentLocations(String address) {
		String[] projection = { "current_location", "id" };
		String selection = "id = ? ";
		String[] selectionArgs = { address };

		ArrayList warr = queryWithCache(projection, selection, selectionArgs, null);

		ArrayList loc = new ArrayList();

		for (String[] oarr : (ArrayList<String[]>) warr) {
			loc.add(oarr);
		}
		return loc;
	}

	public ArrayList getOrganizations(String address) {
		String[] projection = { "id", "organizations" };
		String selection = "id = ? ";
		String[] selectionArgs = { address };

		ArrayList warr = queryWithCache(projection, selection, selectionArgs, null);

		ArrayList orgs = new ArrayList();

		for (String[] oarr : (ArrayList<String[]>) warr) {
			orgs.add(oarr);
		}
		return orgs;
	}

	/**
	 * return the id for an email
	 * 
	 * @param address
	 *            the email address
	 * @return the matching rows
	 */
	public ArrayList getProfilesByEmail(String address) {
		ArrayList profileArray = null;

		String[] projection = { "id", "displayname" };

		StringBuilder sb = new StringBuilder();
		sb.append("email = ?");

		profileArray = queryWithCache(projection, sb.toString(), new String[] { address }, null);
		return profileArray;
	}

	/**
	 * return the id using Name as a key
	 * 
	 * @param search
	 *            the display name
	 * @return the matching rows, empty if search is null or empty
	 */
	public ArrayList getProfilesByName(String search) {
		ArrayList profileArray = new ArrayList();

		// Null or empty input returns an empty list without querying.
		if (search != null && !search.equals("")) {
			String selection = "displayname = ?";

			profileArray = queryBasicProfiles(selection, new String[] { search }, null);
		}
		return profileArray;
	}

}

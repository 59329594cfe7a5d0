/*
 * Looks up friends of me() and single user profiles through a SQL-like query text sent to
 * ApiClient, and keeps an ignore list in the database. buildQuery turns field names, a selector
 * with ? placeholders and a sort order into one query string. query and getProfile send it, block
 * up to 60 seconds while FriendListCallback fills a list, cache the raw reply under the query
 * text, then parse it. Most lookups are thin wrappers over query that pick fields and a selector,
 * and return rows as String arrays in field order.
 */
package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendData {
	/**
	 * Field list that getProfile requests; buildQuery strips the square and curly brackets from
	 * each name before sending, so "[work]" goes out as work.
	 */
	public static final String[] profileFields = new String[] {
		"name", "first_name", "pic_square", "pic", "pic_big", "[affiliations]",
		"timezone", "religion", "birthday", "sex", "{hometown_location}",
		"[meeting_sex]", "[meeting_for]", "relationship_status", "significant_other_id",
		"political", "{current_location}", "activities", "interests", "music",
		"tv", "movies", "books", "quotes", "about_me", "notes_count", "wall_count",
		
		"{status}", "online_presence", "proxied_email", "profile_url", 
		"verified", "profile_blurb", "[family]", "website", "contact_email",
		"email", "games", "[work]", "[education]",
		"[sports]", "[favorite_athletes]", "[favorite_teams]", "[inspirational_people]",
		"[languages]", "likes_count", "friend_count", "mutual_friend_count"
	};
   
	public static final String[] userFields = new String[] {
		"first_name", "middle_name", "last_name", "pic_small", "pic_big", "pic_square", "pic",
		"affiliations", "profile_update_time", "timezone", "religion", "birthday",
		"birthday_date", "sex", "hometown_location", "meeting_sex", "meeting_for",
		"relationship_status", "significant_other_id", "political",
		"current_location", "activities", "interests", "is_app_user",
		"music", "tv", "movies", "books", "quotes", "about_me",
		"hs_info", "education_history", "work_history", "notes_count", "wall_count",
		"status", "has_added_app", "online_presence", "locale", "proxied_email",
		"profile_url", "email_hashes", "pic_small_with_logo", "pic_big_with_logo",
		"pic_square_with_logo", "pic_with_logo", "allowed_restrictions", "verified",
		"profile_blurb", "family", "website", "is_blocked", "contact_email",
		"email", "third_party_id", "name_format", "video_upload_limits",
		"games", "work", "education",
		"sports", "favorite_athletes", "favorite_teams", "inspirational_people",
		"languages", "likes_count", "friend_count", "mutual_friend_count", "can_post"
	};
	
	public static final String[] friendFields = new String[] {
		"[affiliations]",
		"timezone", "religion", "birthday", "sex", "{hometown_location}",
		"[meeting_sex]", "[meeting_for]", "relationship_status", "significant_other_id",
		"political", "{current_location}", "activities", "interests", "is_app_user",
		"music", "tv", "movies", "books", "quotes", "about_me", "notes_count", "wall_count",
		
		 "{status}", "online_presence", "verified", 
		"profile_blurb", "[family]", "website", "is_blocked", "contact_email",
		"email", "games", "[work]", "[education]",
		"[sports]", "[favorite_athletes]", "[favorite_teams]", "[inspirational_people]",
		"[languages]", "likes_count", "friend_count", "mutual_friend_count", "can_post"
	};

	Context context;
	BackgroundService service;
	VoiceHost host;
	ApiClient api;
	BulletProofDatabase prefs;
	ActivityMain activity;
	/**
	 * Raw reply strings keyed by the exact query text from buildQuery; cacheTimes holds, under the
	 * same key, the last-use time in milliseconds as a decimal string.
	 */
	Hashtable cache = new Hashtable();
	Hashtable cacheTimes = new Hashtable();

	/**
	 * Borrows the activity's ApiClient and database rather than creating its own.
	 */
	public FriendData(ActivityMain act) {
		activity = act;
		context = act;
		api = activity.apiClient;
		prefs = activity.database;
	}
	
	public FriendData(VoiceHost vh) {
		host = vh;
		service = host.service;
		context = service;
		api = host.apiClient;

		if (host != null) {
			prefs = BackgroundService.database;
		}
	}

	/**
	 * Builds its own database and ApiClient from the context and leaves activity unset, so
	 * ignore-list reads pass true to readState.
	 */
	public FriendData(Context ctx) {
		context = ctx;
		prefs = new BulletProofDatabase(context);
		api = new ApiClient(context);
	}
	
	/**
	 * The ignore list is one string that starts with a colon and has a colon after each uid, e.g.
	 * ":12:34:". Adding "56" gives ":12:34:56:", removing "34" gives ":12:56:", and a uid already
	 * in the wanted state leaves the stored value untouched. Matching on ":uid:" keeps "3" from
	 * matching inside "34".
	 */
	public void setIgnored(String uid, boolean value) {
		if (prefs != null) {
			String ignoredList = prefs.readState("IgnoredFacebookFriends", activity == null);
			if (ignoredList == null) {
				ignoredList = ":";
			}
			if (value) {				
				if (ignoredList.contains(":" + uid + ":")) {
					return;
				}
				ignoredList += uid + ":";
			} else {
				if (!ignoredList.contains(":" + uid + ":")) {
					return;
				}
				ignoredList = ignoredList.replace(":" + uid + ":", ":");
			}
			prefs.saveState("IgnoredFacebookFriends", ignoredList);
		}
	}
	
	public boolean isIgnored(String uid) {
		if (prefs != null) {
			String ignoredList = prefs.readState("IgnoredFacebookFriends", activity == null);
			if (ignoredList != null && ignoredList.contains(":" + uid + ":")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the raw colon-delimited string, or an empty string when there is no database or no
	 * saved list.
	 */
	public String getIgnoredList() {
		if (prefs == null) {
			return "";
		} else {
			String ignoredList = prefs.readState("IgnoredFacebookFriends", activity == null);
			if (ignoredList == null) {
				return "";
			} else {
				return ignoredList;
			}
		}
	}
	
	// drops cached responses that were last used more than 20 minutes ago
	private void pruneCache() {
		for (Enumeration e = cacheTimes.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			long time = Long.valueOf((String)cacheTimes.get(key));
			
			// 20 minutes is 1,200,000 ms, measured from last use, which query and getProfile
			// refresh on every cache hit.
			if (System.currentTimeMillis() - time > (1000 * 60 * 20)) {
				cacheTimes.remove(key);
				cache.remove(key);
			}
		}
	}
	
	/**
	 * Builds "select name from user where uid = <uid> order by name " and returns the first row's
	 * only column, or "Unknown" when no row came back.
	 */
	public String getName(String uid) {
		ArrayList returnValues = query(new String[] { "name" }, "uid = ? ", new String[] { uid }, null);
		if (returnValues.size() > 0 && ((String[])returnValues.get(0))[0] != null) {
			return ((String[])returnValues.get(0))[0];
		}
		return "Unknown";
	}
	
	public String getFriendName(String uid) {
		return getName(uid);
	}
	
	/**
	 * Rows hold, in order, uid, name, first_name, last_name, pic_square, pic_big and sex.
	 */
	public ArrayList getFriends(String selector, String[] selectorArgs) {
		String[] fields = new String[] { "uid", "name", "first_name", "last_name", "pic_square", "pic_big", "sex" };
		return query(fields, selector, selectorArgs, "name");
	}
	
	public ArrayList queryFriends(String selector, String[] selectorArgs) {
		return getFriends(selector, selectorArgs);
	}
	
	public ArrayList queryFriends(String[] fields, String selector, String[] selectorArgs, String sortOrder) {
		fields = new String[] { "uid", "name", "first_name", "last_name", "pic_square" };
		return query(fields, selector, selectorArgs, sortOrder);
	}
	
	public void reset() {
	}
	
	/**
	 * Sends to the activity and to the static service, each only if present, so an error may be
	 * logged twice or not at all.
	 */
	public void logError(Exception ex) {
		if (activity != null) {
			activity.logError(ex);
		}
		if (BackgroundService.service != null) {
			BackgroundService.service.logError(ex);
		}
	}
	
	public void logMessage(String message) {
		if (activity != null) {
			activity.logMessage(message);
		}
		if (BackgroundService.service != null) {
			BackgroundService.service.logMessage(message);
		}
	}
	
	/**
	 * With a null selector buildQuery selects every friend of me(), ordered by uid; column 0 of
	 * each row is collected.
	 */
	public ArrayList getUids() {
		String[] fields = new String[] { "uid" };
		ArrayList uids = new ArrayList();
		for (String[] value : (ArrayList<String[]>)query(fields, null, null, "uid")) {	
			uids.add(value[0]);
		}

		return uids;
	}
	
	/**
	 * A cache hit skips the request and only refreshes the entry's use time; a miss blocks until
	 * the callback answers or 60 one-second sleeps pass, and only a non-null reply is cached.
	 * Fields default to uid, name, first_name and last_name. The result is never null: a timeout
	 * or an unparseable reply gives an empty list.
	 */
	public ArrayList query(String[] fields, String selector, String[] selectorArgs, String sortOrder) {
		String finalQuery = "";
		String apiResponse = null;
		if (fields == null) {
			fields = new String[] { "uid", "name", "first_name", "last_name" };
		}
		ArrayList returnValues = new ArrayList();
		try {
			ArrayList apiResponses = new ArrayList();
			int timeout = 0;

			finalQuery = buildQuery(fields, selector, selectorArgs, sortOrder);			
			apiResponse = (String)cache.get(finalQuery);
			if (apiResponse == null) {
				api.query(finalQuery, new FriendListCallback(this, apiResponses));
				// wait up to 60 seconds for the callback to deliver a response
				while (apiResponses.size() == 0 && timeout++ < 60) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
				}
				if (apiResponses.size() > 0) {
					apiResponse = (String)apiResponses.get(0);
					if (apiResponse != null) {
						cache.put(finalQuery, apiResponse);
						cacheTimes.put(finalQuery, Long.toString(System.currentTimeMillis()));
					}
				}
			} else {
				cacheTimes.put(finalQuery, Long.toString(System.currentTimeMillis()));
			}

			// Pruning runs after the lookup, so the entry just used has a fresh time and is not
			// dropped here.
			pruneCache();
			
			if (apiResponse == null) {
				return returnValues;
			}
			JSONArray apiResults;
			try {
				apiResults = new JSONArray(apiResponse);
				int fieldCount = fields.length;
				try {
					for (int i = 0; i < apiResults.length(); i++) {
						JSONObject profile = apiResults.getJSONObject(i);
						String[] values = new String[fieldCount];
						boolean hasData = false;
						for (int fld = 0; fld < values.length; fld++) {
							// getString throws when a row lacks a requested field; the catch below
							// then logs it and query returns only the rows parsed before that one.
							values[fld] = profile.getString(fields[fld]);
							if (values[fld] != null) {
								hasData = true;
							}
						}
						if (hasData) {
							returnValues.add(values);
						}
					}

					return returnValues;
				} catch (Exception e) {
					logError(e);
				}
			} catch (Exception e) {}
		} catch (Exception e) {
			logMessage("Exception occured trying to get friend data for query:" + finalQuery);
			if (selectorArgs != null) {
				for  (String selectorArg : selectorArgs) {
					logMessage("arg:" + selectorArg);
				}
			}
			logMessage("apiResponse:" + apiResponse);			
			logError(e);
		}

		return returnValues;
	}
	
	
	/**
	 * Asks for the row where uid = me() and returns its column 0, which getFriends fills with uid;
	 * falls back to the literal "me()".
	 */
	public String getSelfName() {
		ArrayList user = getFriends("uid = ? ", new String[] { "me()" });
		if (user != null && user.size() > 0) {
			return ((String[])user.get(0))[0];
		}
		return "me()";
	}
	
	/**
	 * Returns the full getFriends row for the uid, or null when none came back.
	 */
	public String[] getFriend(String uid) {
		ArrayList user = getFriends("uid = ? ", new String[] { uid });
		if (user.size() > 0 && ((String[])user.get(0))[0] != null) {
			return (String[])user.get(0);
		}
		return null;
	}
	
	/**
	 * Example: fields {"uid", "[work]"}, selector "uid = ? ", args {"123"} and no sort order give
	 * "select uid, work from user where uid = 123 order by name ". Only the exact selector "uid =
	 * ? " selects the user directly, and it needs at least one argument; any other non-empty
	 * selector is joined with "and" onto the friends-of-me() filter after its placeholders are
	 * bound.
	 */
	public String buildQuery(String[] fields, String selector, String[] selectorArgs, String sortOrder) {
		StringBuffer fieldList = new StringBuffer();
		for (String field : fields) {
			if (fieldList.length() > 0) {
				fieldList.append(", ");
			}
			fieldList.append(field.replace("[", "").replace("]", "").replace("{", "").replace("}", ""));
		}
		if (selector != null && selector.equals("uid = ? ")) {
			fieldList.append(" from user where uid = " + toQueryValue(selectorArgs[0]));
		} else {
			fieldList.append(" from user where uid in (select uid2 from friend where uid1=me()) ");
			if (selector != null && !selector.equals("")) {
				if (selectorArgs != null) {
					StringBuffer bound = new StringBuffer();
					int start = 0;
					int argIndex = 0;
					int mark;
					// Each ? in turn takes the next argument: "name = ? and sex = ?" with
					// {"O'Neil", "male"} becomes "name = 'O\'Neil' and sex = 'male'". Once the
					// arguments run out, the remaining ? stay as written, and extra arguments are
					// ignored.
					while (argIndex < selectorArgs.length && (mark = selector.indexOf('?', start)) >= 0) {
						bound.append(selector.substring(start, mark));
						bound.append(toQueryValue(selectorArgs[argIndex++]));
						start = mark + 1;
					}
					// Appends the text after the last replaced ?, or the whole selector when it
					// had none.
					bound.append(selector.substring(start));
					selector = bound.toString();
				}
				fieldList.append(" and " + selector);
			}
		}
		if (sortOrder == null) {
			fieldList.append(" order by name ");
		} else {
			fieldList.append(" order by " + sortOrder);
		}
		
		return "select " + fieldList.toString() ;
	}
	
	/**
	 * null becomes the bare word null, me() and all-digit strings stay unquoted, and anything else
	 * is single-quoted with backslashes and quotes escaped, so abc becomes 'abc'.
	 */
	private static String toQueryValue(String value) {
		if (value == null) {
			return "null";
		}
		if (value.equals("me()") || value.matches("\\d+")) {
			return value;
		}
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	/**
	 * Ignored uids return null before any request. The selector " uid = ?" does not equal "uid = ?
	 * ", so buildQuery binds it as a condition on friends of me() rather than selecting the user
	 * directly.
	 */
	public String[] getUser(String uid) {
		if (isIgnored(uid)) {
			return null;
		}
		ArrayList returnValues = getFriends(" uid = ?", new String[] { uid });
		if (returnValues.size() > 0 && ((String[])returnValues.get(0))[0] != null) {
			String[] profile = (String[])returnValues.get(0);
			return profile;
		} else {
			return null;
		}
	}
	
	/**
	 * Column 6, birthday_date, of each row is replaced by "today" or "tomorrow", and rows with no
	 * uid or an ignored uid are skipped. strpos(...) = 0 keeps dates that begin with the month and
	 * day, e.g. "03/14" matches "03/14/1980".
	 */
	public ArrayList getBirthdays() {
		Date today = new Date();
		String[] fields = new String[] { "uid", "name", "first_name", "last_name", "pic", "sex", "birthday_date", "pic_big" };
		ArrayList todayReturnValues = query(fields, "strpos(birthday_date,'" + TextUtil.formatDate(today, "MM/dd") + "') = 0", null, "name");
		ArrayList returnValues = new ArrayList();
		for (String[] value : (ArrayList<String[]>)todayReturnValues) {
			if (value[0] == null || isIgnored(value[0])) {
				continue;
			}
			value[6] = "today";
			returnValues.add(value);
		}
		
		// Date normalizes day overflow, so the 31st of January moves to the 1st of February.
		today.setDate(today.getDate() + 1);
		for (String[] value : (ArrayList<String[]>)query(fields, "strpos(birthday_date,'" + TextUtil.formatDate(today, "MM/dd") + "') = 0", null, "name")) {
			if (value[0] == null || isIgnored(value[0])) {
				continue;
			}
			returnValues.add(value);		
			value[6] = "tomorrow";
		}
		return returnValues;
	}
	
	/**
	 * Repeats query's cache, wait and prune steps but returns the first object of the reply
	 * without splitting it into columns; null on timeout, an unparseable reply or an empty array.
	 */
	public JSONObject getProfile(String uid) {
		String finalQuery = buildQuery(profileFields, "uid = ? ", new String[] { uid }, null);
		String apiResponse = null;
		
		ArrayList apiResponses = new ArrayList();
		int timeout = 0;
		
		apiResponse = (String)cache.get(finalQuery);
		if (apiResponse == null) {
			api.query(finalQuery, new FriendListCallback(this, apiResponses));
			// wait up to 60 seconds for the callback to deliver a response
			while (apiResponses.size() == 0 && timeout++ < 60) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			if (apiResponses.size() > 0) {
				apiResponse = (String)apiResponses.get(0);
				if (apiResponse != null) {
					cache.put(finalQuery, apiResponse);
					cacheTimes.put(finalQuery, Long.toString(System.currentTimeMillis()));
				}
			}
		} else {
			cacheTimes.put(finalQuery, Long.toString(System.currentTimeMillis()));
		}
		pruneCache();

		if (apiResponse == null) {
			return null;
		}
		try {
			return new JSONArray(apiResponse).getJSONObject(0);
		} catch (Exception e) {}
		
		return null;
	}

	/**
	 * Rows are {email, name, uid} for the one user.
	 */
	public ArrayList getEmails(String uid) {
		String[] fields = new String[] { "email", "name", "uid" };
		return query(fields, "uid = ? ", new String[] { uid }, null);
	}
	
	/**
	 * Copies the query rows, each {current_location, uid}, into a new list.
	 */
	public ArrayList getLocations(String uid) {
		String[] fields = new String[] { "current_location", "uid" };
		ArrayList returnValues = query(fields, "uid = ? ", new String[] { uid }, null);
		ArrayList locations = new ArrayList();
		for (String[] val : (ArrayList<String[]>)returnValues) {
			locations.add(val);
		}
		return locations;
	}
	
	/**
	 * Copies the query rows, each {uid, work}, into a new list.
	 */
	public ArrayList getWork(String uid) {
		String[] fields = new String[] { "uid", "work" };
		ArrayList returnValues = query(fields, "uid = ? ", new String[] { uid }, null);
		ArrayList works = new ArrayList();
		for (String[] val : (ArrayList<String[]>)returnValues) {
			works.add(val);
		}
		return works;
	}
	
	public ArrayList getFriendsByEmail(String email) {
		// escape the value so quotes in it cannot break out of the string literal
		String escaped = email == null ? null : email.replace("\\", "\\\\").replace("'", "\\'");
		return query(new String[] { "uid", "name" }, "email = '" + escaped + "'", null, null);
	}

	/**
	 * An empty or null name returns an empty list without sending a request.
	 */
	public ArrayList getFriendsByName(String name) {
		if (name == null || name.equals("")) {
			return new ArrayList();
		}
		// escape the value so quotes in it cannot break out of the string literal
		return getFriends("name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "'", null);
	}

}

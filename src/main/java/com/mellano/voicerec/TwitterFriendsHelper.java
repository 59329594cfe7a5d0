/*
 * Looks up the signed-in account's Twitter friends, or given users by id, through twitter4j and
 * returns rows of string fields; it also keeps a per-user ignore list in the app's settings store.
 * The query methods all build on fetchUsers. fetchUsers picks ids from the selection string,
 * requests user details in groups of up to 100, and builds one String[] per user in the order of
 * the requested columns. The ignore list is a colon-fenced id string saved under
 * IgnoredTwitterFriends and read back by the ignore checks. Each constructor takes its context,
 * settings store and accessor from a different host, and errors and log lines go to whichever host
 * is set.
 */
package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONObject;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.User;

public class TwitterFriendsHelper {
	/**
	 * Column names fetchUsers understands, in the order getUserJson uses as JSON keys;
	 * queryUsersAllFields requests exactly these 12.
	 */
	public static final String[] userFields = { 
		"screenname", "name", "pic", "desc", "lang", "current_location",
		"timezone", "favcount", "follcount", "friendcount", "tweetcount",
		"status"
	};
	/**
	 * The same columns without pic, 11 in all.
	 */
	public static final String[] userFieldsNoPicture = {
		"screenname", "name",  "desc", "lang", "current_location",
		"timezone", "favcount", "follcount", "friendcount", "tweetcount",
		"status"
	};
	
    Hashtable friendCache = new Hashtable();

	Hashtable statusCache = new Hashtable();
	Context context;
	/**
	 * Store that holds the ignore list; when it is null no friend counts as ignored and
	 * setIgnoredFriend changes nothing.
	 */
	BulletProofDatabase prefs;
	TwitterAccessor twitter;
	ActivityMain activity;
	VoiceHost service;
	BackgroundService backgroundService;
	/**
	 * With this constructor activity and backgroundService stay null, so reportError and
	 * logMessage forward nothing.
	 */
	public TwitterFriendsHelper(Context inContext) {
		context = inContext;
		prefs = new BulletProofDatabase(inContext);
        twitter = new TwitterAccessor(inContext);
	}

	/**
	 * Shares the activity's accessor and database instead of creating new ones.
	 */
	public TwitterFriendsHelper(ActivityMain inActivity) {
		activity = inActivity;
		context = inActivity;
        twitter = inActivity.twitterAccessor;
        prefs = inActivity.db;
	}

	/**
	 * inHost must be non-null because its backgroundService is read first; prefs is the static
	 * BackgroundService.db.
	 */
	public TwitterFriendsHelper(VoiceHost inHost) {
		service = inHost;
		backgroundService = service.backgroundService;
		context = backgroundService;
        twitter = service.twitterAccessor;
		if( service != null ) {
			prefs = BackgroundService.db;
		}
	}

	/**
	 * Returns "Unknown" when the id yields no row, for example for a user with no status, whom
	 * fetchUsers skips, or when the screen name is null.
	 */
	public String getScreenName( String uid ) {
		ArrayList result = fetchUsers(new String[] { "screenname"}, "uid = ? ", new String[]{ uid } );
		return result.size() > 0 && ((String[])result.get(0))[0] != null ? ((String[])result.get(0))[0] : "Unknown";
	}

	/**
	 * Rows are [uid, screenname, name, pic], in that order.
	 */
	public ArrayList queryUsers(String selection, String[] args) {
		return fetchUsers( new String[] { "uid","screenname", "name",  "pic"} , selection, args );
	}
	public ArrayList queryUsersWithFields(String[] projection, String selection, String[] args) {
		return fetchUsers( projection, selection, args );
	}
	

	public void reset() {
	}

	
	/**
	 * Forwarded to the activity, the background service, or both, whichever are set.
	 */
	public void reportError( Exception ex ) {
		if( activity != null ) {
			activity.reportError(ex);
		}
		if( backgroundService != null ) {
			backgroundService.reportError(ex);
		}
	}

	/**
	 * The list looks like ":12:34:" with a colon on each side of every id, so a search for ":34:"
	 * cannot match 134. Ignoring 56 gives ":12:34:56:" and unignoring 34 gives ":12:56:"; a
	 * request that changes nothing returns early without saving.
	 */
	public void setIgnoredFriend( String inUid, boolean inIsIgnored ) {
		if( prefs != null ) {
			String ignoredFriendsString = prefs.readState("IgnoredTwitterFriends", activity == null);
			if( ignoredFriendsString == null ) {
				// Starting from ":" means the first id appended is already fenced by colons.
				ignoredFriendsString = ":";
			}
			if( inIsIgnored ) {
				if( !ignoredFriendsString.contains(":"+inUid+":")) {
					ignoredFriendsString += inUid + ":";
				} else {
					return;
				}
			} else {
				if( ignoredFriendsString.contains(":"+inUid+":")) {
					ignoredFriendsString = ignoredFriendsString.replace(":"+inUid+":", ":");
				} else {
					return;
				}
			}
			prefs.saveState("IgnoredTwitterFriends", ignoredFriendsString);
		}
	}
	
	public String getName( String uidFilter ) {
		ArrayList result = fetchUsers(new String[] { "name"}, "uid = ? ", new String[]{ uidFilter } );
		return result.size() > 0 && ((String[])result.get(0))[0] != null ? ((String[])result.get(0))[0] : "Unknown";
	}

	public ArrayList getUids() {
		String[] projection = { "uid" };
		ArrayList result = new ArrayList();
		// A null selection matches neither uid form, so this pages through every friend.
		ArrayList fetchedUsers = fetchUsers( projection, null, null );
		for( int i=0; i < fetchedUsers.size(); i++ ) {
			String[] userRecord = (String[])fetchedUsers.get(i);
			result.add(userRecord[0]);
		}
		return result;
	}

	public ArrayList queryUsersAllFields(String selection, String[] args) {
		return fetchUsers( userFields, selection, args );
	}

	
	
	// selection is "uid = ? " for one user, "uid IN (" followed by ids, or anything else for all friends;
	// a "name:" prefix additionally filters by screen name or name
	public ArrayList fetchUsers(String[] columns, String selection,
			String[] args) {
		// Null or empty columns default to uid, screenname and name.
		if( columns == null || columns.length == 0 ) {
			columns = new String[] {
				"uid", "screenname", "name" 
			};
		}
		ArrayList result = new ArrayList();
		try {
			// When login fails, no request is made and the empty list is returned.
			if( twitter.ensureLogin() ) {
		        String screenNameFilter = null;
		        long[] ids = null;
		        // -1 asks for the first page of friend ids, and the loop ends when the service
		        // returns next cursor 0.
		        long cursor = -1;
		        IDs followingIds = null;
		        do {
			        // The selection must equal "uid = ? " exactly, trailing space included;
			        // args[0] is parsed as a long, and a bad number ends the whole call in the
			        // catch below.
			        if( selection != null && selection.equals("uid = ? ")) {
			            ids = new long[] { Long.parseLong(args[0]) };
			        } else if( selection != null && selection.startsWith("uid IN (")) {
			        	// substring(8) removes "uid IN (", and the tokenizer splits on commas,
			        	// spaces and the closing ")", so only the ids remain as tokens.
			        	StringTokenizer st = new StringTokenizer(selection.substring(8), ", )");
			        	// For "uid IN (12, 34)" the tokens are 12 and 34, which gives ids {12,
			        	// 34}.
			        	ids = new long[st.countTokens()];
			        	int index = 0;
			        	while( st.hasMoreTokens() ) {
			        		ids[index++] = Long.parseLong(st.nextToken());
			        	}
		        	} else {
			            // getting friends of current user
						followingIds = twitter.twitter.getFriendsIDs(cursor); 
						// Any other selection, including null or a name: filter, pages through the
						// current user's friends.
						ids = followingIds.getIDs();
		        	}
		        	
		            if( selection != null && selection.startsWith("name:") ) {
		            	// The filter is lowercased once here and compared below with lowercased
		            	// screen names and names, so "name:ann" matches "Joanne".
		            	screenNameFilter = selection.substring(5).toLowerCase();
		            } 
	
		            final int BATCH_SIZE = 100;
		            // Ids go to lookupUsers in groups of at most 100: with 250 ids the calls cover
		            // indices 0-99, 100-199 and 200-249.
		            for( int s=0, e=BATCH_SIZE; s < ids.length ;s+= BATCH_SIZE,e+=BATCH_SIZE) {
		                long[] subList = new long[e - s];
			            if( e > ids.length) {
			            	e = ids.length;
			            }
		                for( int j=0, i=s;i < e; i++, j++ ) {
		                	subList[j] = ids[i];
		                }
		            	ResponseList<User> entries = twitter.twitter.lookupUsers(subList);
		                if( entries != null ) {
		    	        for(User entry : entries )
		    	        {
		    	            // Users without a latest status are left out in every mode, which also
		    	            // keeps getStatus().getText() below from failing.
		    	            if( entry.getStatus() == null ) {
		    	            	continue;
		    	            }
		    	            if( screenNameFilter != null ) {
		    	            	String screenName = entry.getScreenName();
		    	            	String name = entry.getName();
		    	            	if( !screenName.toLowerCase().contains( screenNameFilter ) && !name.toLowerCase().contains(screenNameFilter)) {
		    	            			continue;
		    	            	}
		    	            }
		    		        // Record slots follow the columns array; an unrecognised column name
		    		        // leaves its slot null but still advances the index.
		    		        String[] record = new String[columns.length];
		    		        int columnIndex = 0;
		    		        for( String column : columns ) {
		    		        	if( column.equals("uid")) {
		    		        		record[columnIndex] = Long.toString(entry.getId());
		    		        	} else if( column.equals("screenname")) {
		    		        		record[columnIndex] = entry.getScreenName();
		    		        	} else if( column.equals("name")) {
		    		        		record[columnIndex] = entry.getName();
		    		        	} else if( column.equals("pic")) {
		    		        		record[columnIndex] = entry.getProfileImageURL().toString(); 
		    		        	} else if( column.equals("desc" )) {
		    		        		record[columnIndex] = entry.getDescription();
		    		        	} else if( column.equals("lang")) {
		    		        		record[columnIndex] = entry.getLang();
		    		        	} else if( column.equals("current_location")) {
		    		        		record[columnIndex] = entry.getLocation();
		    		        	} else if( column.equals("timezone")) {
		    		        		record[columnIndex] = entry.getTimeZone();
		    		        	} else if( column.equals("favcount")) {
		    		        		record[columnIndex] = Integer.toString(entry.getFavouritesCount());
		    		        	} else if( column.equals("follcount")) {
		    		        		record[columnIndex] = Integer.toString(entry.getFollowersCount());
		    		        	} else if( column.equals("friendcount")) {
		    		        		record[columnIndex] = Integer.toString(entry.getFriendsCount());
		    		        	} else if( column.equals("tweetcount")) {
		    		        		record[columnIndex] = Integer.toString(entry.getStatusesCount());
		    		        	} else if( column.equals("status")) {
		    		        		record[columnIndex] = entry.getStatus().getText();
		    		        	}
		    		        	columnIndex++;
		    		        }
		    		        result.add(record);
		    	        }
		                }
		            }
		            // Only friend paging sets followingIds, so the uid modes run a single pass.
		            if( followingIds == null ) {
		            	break;
		            } else {
		            	cursor = followingIds.getNextCursor();
		            }
		        } while(cursor != 0L);
			}
	    } catch(Exception ex) {
	    	// Any failure, such as a lookup error or a bad id, is logged, and the rows gathered so
	    	// far are still returned.
	    	logMessage("Exception occured trying to get following people:");
	    }
		return result;
	}

	public String getIgnoredFriends() {
		// Returns the raw colon-fenced list, or an empty string when there is no store or nothing
		// is saved.
		String ignoredFriendsString = "";
		if( prefs != null ) {
			ignoredFriendsString = prefs.readState("IgnoredTwitterFriends", activity == null );
			if( ignoredFriendsString == null ) {
				ignoredFriendsString = "";
			}
		}
		return ignoredFriendsString;
	}

	public String[] getUserRow(String inUid) {
		ArrayList result = queryUsers("uid = ? ", new String[]{ inUid });
		// Null when the id has no row or the row's uid field is null.
		return result.size() > 0 && ((String[])result.get(0))[0] != null ? (String[])result.get(0) : null;
	}

	public String[] getVisibleUserRow(String inUidFilter) {
		// Ignored users are filtered out before any network lookup.
		if( isIgnoredFriend(inUidFilter)) {
			return null;
		} else {
			ArrayList result = queryUsers("uid = ? ", new String[]{ inUidFilter });
			return result.size() > 0 && ((String[])result.get(0))[0] != null ? (String[])result.get(0) : null;
		}
	}
	
	public JSONObject getUserJson(String inUid) {
		ArrayList result = queryUsersAllFields("uid = ? ", new String[]{ inUid });
		if( result.size() > 0 && ((String[])result.get(0))[0] != null ) {
			String[] userRecord = (String[])result.get(0);
			JSONObject userInfo = new JSONObject();
			// Pairs userFields names with record values by position, which relies on
			// queryUsersAllFields requesting that same array; a put that throws skips only that
			// field.
			for( int i = 0, j=0; i < userFields.length; j++, i++ ) {
				try {
					userInfo.put(userFields[i], userRecord[j]);
				} catch (Exception e) {
				}
			}
			return userInfo;
		} else {
			return null;
		}
	}

	public boolean isIgnoredFriend( String inUid ) {
		boolean isIgnored = false;
		if( prefs != null ) {
			String ignoredFriendsString = prefs.readState("IgnoredTwitterFriends", activity == null);
			if( ignoredFriendsString != null ) {
				// A substring test on the fenced form: ":34:" against ":12:34:" gives true.
				if( ignoredFriendsString.contains(":"+inUid+":")) {
					isIgnored = true;
				}
			}
		}
		return isIgnored;
	}
	public void logMessage( String msg ) {
		// Writes to both hosts when both are set, and to neither when only a context was given.
		if( activity != null ) {
			activity.logMessage(msg);
		}
		if( backgroundService != null ) {
			backgroundService.logMessage(msg);
		}
	}

	// The names FriendsList (twitterFriends) and TwitterFeedMode (twitterContacts) call these by.
	public JSONObject getFriendJson(String inUid) { return getUserJson(inUid); }
	public String getFriendName(String uidFilter) { return getName(uidFilter); }
	public String[] getUserDetails(String inUid) { return getUserRow(inUid); }
	public String[] lookup(String inUid) { return getUserRow(inUid); }
	public void setIgnored(String inUid, boolean inIsIgnored) { setIgnoredFriend(inUid, inIsIgnored); }
	public ArrayList searchFriends(String selection, String[] args) { return queryUsers(selection, args); }
	// PostSender (friendStore): a friend's row [uid, screen name, name, pic], and rows ending in the picture for its friend list
	public String[] getFriend(String inUid) { return getUserRow(inUid); }
	/**
	 * Adds desc before pic, so these rows have five fields.
	 */
	public ArrayList queryFriends(String selection, String[] args) { return fetchUsers(new String[] { "uid", "screenname", "name", "desc", "pic" }, selection, args); }

}

/*
 * Polls a social news feed on a repeating alarm and turns new posts into message Bundles.
 * startPolling schedules the alarm, and pollIfActive or checkFeed runs a check. fetchFeed builds a
 * stream query for posts newer than the last check, and queryFeed runs it through ApiClient, then
 * filters, merges and time-sorts the returned posts. checkFeed appends the result to
 * queuedResults. A thread started by startDelivery turns each entry into Bundles in the static
 * pendingBundles list through queueFeedBundles, and startDeliveryWorker drains that list into
 * BackgroundService.messageQueue under "FACEBOOK:FEED". The flags sending, pollingBusy and
 * deliveryBusy are checked and then set, so a new thread or check starts only while its flag is
 * clear. The settings store carries state between runs: the last check time, the seconds window
 * and the post sequence number.
 */
package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedPoller {
	BackgroundService service;
	FacebookFeedPoller self;
	/**
	 * Filled from ApiClient.readPollInterval; a value of zero or less means startPolling schedules
	 * no alarm.
	 */
	int pollIntervalSeconds;
	ArrayList pendingResults;
	PendingIntent alarmIntent;
	BulletProofDatabase settings;
	/**
	 * Starts true and is cleared by the constructor; the polling thread tests it before and after
	 * its startup delay.
	 */
	boolean stopped=true;
	FriendData friendList;
	FacebookGroupQuery responseCache;
	FacebookPageQuery feedTypeHelper;
	ApiClient apiClient;
	/**
	 * Each entry is a Vector of [JSONArray of posts, "Timed" or "Instant", "Current" or
	 * "History"], added by checkFeed and removed from the front by the startDelivery thread.
	 */
	ArrayList queuedResults = new ArrayList();
	/**
	 * Set while checkFeed is processing; a call that finds it set clears it and returns -2 instead
	 * of running.
	 */
	private boolean sending;
	boolean pollingBusy;
	boolean deliveryBusy;
	/**
	 * Reloaded from the settings for every post in queueFeedBundles, so numbering continues across
	 * restarts.
	 */
	public static int sequenceNumber = 1;
	
	final void logMessage(String message) {
		BackgroundService.context.log("FacebookRec>"+message);
	}
	/**
	 * Static, so all instances share it; queueFeedBundles appends and deliverBundles removes from
	 * the front.
	 */
	static ArrayList pendingBundles = new ArrayList();
	static final String TAG = "FacebookFeed";
	
	/**
	 * Returns true only when the settings are available, "FacebookActive" is present and not "No",
	 * and the current time falls between the parsed "FacebookCheckAfter" and "FacebookCheckUntil"
	 * values, bounds included.
	 */
	private boolean isInCheckWindow()
	{
		// Falls back to the service's shared database when no settings object has been created
		// yet.
		if (settings==null)
			settings = BackgroundService.database;
		if ((settings!=null))
		{
			String active = settings.readState("FacebookActive", true);
			
			String checkAfter = settings.readState("FacebookCheckAfter", true);
			String checkUntil = settings.readState("FacebookCheckUntil", true);

			if ((active==null)||(active.equals("No")))
 				return false;

			// A missing bound disables checking rather than leaving the window open.
			if ((checkAfter==null)||(checkUntil==null))
 				return false;

        	long currentTime = System.currentTimeMillis();
        	if (currentTime < TextUtils2.parseTime(checkAfter))
        		return false;
        	if (currentTime > TextUtils2.parseTime(checkUntil))
        		return false;
		}
		else
			return false;
		return true;
	}
	
	final void loadPollInterval()
	{
		if (apiClient==null)
			apiClient = new ApiClient(BackgroundService.app);
		pollIntervalSeconds = apiClient.readPollInterval();
	}

	/**
	 * Runs at most three passes while bundles remain; deliveryBusy is cleared when the thread
	 * ends, so a later call can start a new worker.
	 */
	final void startDeliveryWorker()
	{
   		if (!deliveryBusy) {
   			deliveryBusy = true;
   			new Thread (new Runnable() {
				public void run() {
					int count = 0;
                    while ((pendingBundles.size() > 0) && (count < 3)) {
						count++;
   						if (!deliverBundles())
   							try {
   								Thread.sleep(10 * 1000);
   							} catch (Exception exc) {};
   					}
	   				deliveryBusy = false;
				}}).start();
   		}
	}
	
	
	/**
	 * Takes bundles from the front one at a time until the list is empty. Before each enqueue it
	 * waits for BackgroundService.messageQueue to exist, restarting the background service first
	 * if the app or context is gone.
	 */
	final boolean deliverBundles() {
		int attempts;
		while (pendingBundles.size() > 0) {
			Bundle bundle = (Bundle)pendingBundles.remove(0);
			if ((BackgroundService.app==null) || (BackgroundService.context == null)) {
				// The explicit package keeps the implicit service action bound to this app.
				service.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(service.getPackageName()));
				try {
					Thread.sleep(5 * 1000);
				} catch (Exception exc) {}
			}
			// Yield the thread until the messageQueue exists
			attempts = 0;
			// Polls once a second, about 100 seconds at most, because the restarted service
			// creates the queue asynchronously.
			while ((BackgroundService.messageQueue == null) && (attempts < 100)) {
				attempts++;
				try {
					Thread.sleep(1 * 1000);
				} catch (Exception exc) {}
			}
			// When the queue never appeared, the bundle already removed from the list is dropped
			// rather than put back.
			if (attempts < 100)
				BackgroundService.messageQueue.enqueue(bundle.getString("queue"), bundle.getString("jobName"), "FACEBOOK:FEED", bundle);
			// The failure is also logged when delivery only succeeded on the last attempt
			if (attempts + 1 >= 100)
				logMessage("Failed to deliver message to FacebookFeed");
		}
		return true;
	}
	
	/**
	 * Clears stopped before startPolling so that the startup thread does not return at once.
	 */
	public FacebookFeedPoller(BackgroundService service) {
		this.service = service;
		self = this;
		stopped = false;
        
		startPolling();
	}

	// Returns the time of the last comment on the post made by a friend, or null
	private String findFriendCommentTime(JSONObject post)
	{
		String commentTime = null;
		JSONArray comments;
		try {
			// A post without "comments" or "comment_list" throws, and the method returns null.
			comments = post.getJSONObject("comments").getJSONArray("comment_list");
			if (comments == null)
				return commentTime;
		} catch (Exception exc) {
			return commentTime;
		}
		// The friend list and the two query helpers are taken from the app together on first use.
		if (friendList==null) {
			friendList = BackgroundService.app.friendData;
			responseCache = BackgroundService.app.groupQuery;
			feedTypeHelper = BackgroundService.app.pageQuery;
		}
		// A later match overwrites an earlier one, so the result is the time of the last friend
		// comment in array order.
		for (int ix=0; ix < comments.length(); ix++) {
			try {
				JSONObject comment = comments.getJSONObject(ix);
				long fromId = 0L;
				try {
					// A comment without "fromid" is looked up as friend "0".
					fromId = comment.getLong("fromid");
				} catch (JSONException exc) {}
				if (friendList.getFriend(Long.toString(fromId)) != null)
					commentTime = Integer.toString(comment.getInt("time"));
			} catch (JSONException exc) {}
		}
		return commentTime;
	}

	/**
	 * The sort key is updated_time only when it is later than created_time and a friend has
	 * commented. Otherwise it is created_time, and any parse failure leaves it 0. The times list
	 * stays ascending, and posts stays parallel to it.
	 */
	private void insertSortedByTime(ArrayList times, ArrayList posts, JSONObject post)
	{
		long newTime = 0L;
		try {
			String updatedTime = post.getString("updated_time");
			String createdTime = post.getString("created_time");
			
			String friendCommentTime = null;
			if (!updatedTime.equals(createdTime))
				friendCommentTime = findFriendCommentTime( post);

			if ((Long.parseLong(updatedTime) > Long.parseLong(createdTime)) && friendCommentTime != null)
				newTime = Long.parseLong(updatedTime);
			else
				newTime = Long.parseLong(createdTime);
		} catch (Exception exc) {		}
		int ix = 0;
		// Skips every key less than or equal to the new one, so equal keys go after existing
		// entries. For example, with times [100, 200] and newTime 150, the new entry is inserted
		// at index 1, giving [100, 150, 200].
		for (String t : (ArrayList<String>)times) {
			if (newTime >= Long.parseLong(t)) {
				ix++;
				continue;
			}
			try {
				// Inserting inside the for-each is followed at once by a return, so the iteration
				// never continues over the changed list.
				posts.add(ix, post);
				times.add(ix, Long.toString(newTime));
				return;
			} catch (Exception exc) {
				break;
			}
		}
		posts.add(post);
		times.add(Long.toString(newTime));
	}


	/**
	 * Maps post_id to "ignore" or "OK"; queryFeed replaces it before each query so that decisions
	 * do not carry over.
	 */
	private Hashtable decisionCache;
	/**
	 * Filled from friendList.getUids() at the start of each queryFeed call.
	 */
	private ArrayList ignoredFriends;
	
	/**
	 * Uses a cached decision when there is one. A post whose actor or source is in ignoredFriends
	 * is kept. Otherwise each liking friend's id is wrapped as ":id:" and looked up in
	 * ignoreFilter, and any match marks the post ignored. A JSON error, such as a post without
	 * likes, leaves it kept. Returns true for an ignored post.
	 */
	private boolean isIgnoredPost(String postKey, JSONObject object) {
		String decision = (String)decisionCache.get(postKey);
		if (decision != null)
			return decision.equals("ignore");
		boolean ok = true;
		try {
			String actorId = object.getString("actor_id");
			String targetId = object.getString("source_id");
			if (ignoredFriends.contains(actorId) || (ignoredFriends.contains(targetId))) {
				ok = true;
			}
			else {
				JSONObject likes = object.getJSONObject("likes");
				JSONArray array = likes.getJSONArray("friends");
				for (int ix=0; ix < array.length(); ix++) {
					Integer t = array.getInt(ix);
					String s = Integer.toString(t);
					s = ":"+s+":";
					// ignoreFilter comes from buildIgnoreClause, which fetchFeed runs before
					// queryFeed; if it is still null, the exception path keeps the post.
					if (ignoreFilter.contains(s))
						ok = false;
				}
			}
		} catch (Exception exc) {
		}
		if (!ok)
			decisionCache.put(postKey, "ignore");
		else
			decisionCache.put(postKey, "OK");
		return (!ok);
	}
	
	private String ignoreFilter;


	/**
	 * Joins the three colon-delimited ignore lists into SQL conditions on actor_id and source_id,
	 * and stores the raw joined text in ignoreFilter for isIgnoredPost.
	 */
	public String buildIgnoreClause()
	{
		// Reset first so that, with no settings, like-based ignoring is off as well.
		ignoreFilter = "";
		if (settings==null)
			return "";
		
		String ignoredFriends = settings.readState("IgnoredFacebookFriends", true);
		String ignoredGroups = settings.readState("IgnoredFacebookGroups", true);
		String ignoredPages = settings.readState("IgnoredFacebookPages", true);
		
		if (ignoredFriends==null)
			ignoredFriends = "";
		if (ignoredGroups==null)
			ignoredGroups = "";
		if (ignoredPages==null)
			ignoredPages = "";

		ignoreFilter = ignoredFriends + ignoredGroups+ignoredPages;
		String ignores = ignoredFriends + ignoredGroups+ignoredPages;
		
		// Collapses the doubled separator where two lists meet; ":11:22:" plus ":33:" becomes
		// ":11:22:33:".
		ignores = ignores.replace("::", ":");
		if (ignores.equals("") || ignores.equals(":"))
		{
			return "";
		}
		// Drops the trailing colon, giving ":11:22:33". Each remaining colon then becomes a
		// condition separator, and the leading quote is cut below. The result is " AND actor_id !=
		// '11' AND actor_id != '22' AND actor_id != '33'", followed by the same conditions with
		// source_id.
		ignores = ignores.substring(0, ignores.length()-1);
		ignores = ignores.replace(":", "' AND actor_id != '");
		if (ignores.length() <= 1)
		{
			return "";
		}
		ignores = ignores.substring(1)+"'";
		ignores += " " + ignores.replace("actor_id", "source_id");
		return ignores;
	}
	
	
	
	/**
	 * A count of 0 forces a timed query. The window in seconds is the time since
	 * "FacebookLastCheckTime", four hours when no check has been recorded, and is capped by
	 * "FacebookMaxPostAge". For example, a last check 30 minutes ago with a limit of "10 minutes"
	 * gives 1800, capped to 600.
	 */
	private JSONArray fetchFeed(boolean timed, int count)
	{
		if (count==0) timed = true;
		
		String number = settings.readState("FacebookMaxPosts", true);
		String age = settings.readState("FacebookMaxPostAge", true);
        long lastCheckTime = settings.getLong("FacebookLastCheckTime");
        if (lastCheckTime==0)
        	lastCheckTime = System.currentTimeMillis() - (4 * 60 * 60 * 1000);
        
        long seconds = (System.currentTimeMillis() - lastCheckTime) / 1000;
        if (age!=null && !age.equals("No max")) {
        	int maxSeconds = parseAgeSeconds(age);
        	if (seconds > maxSeconds)
        		seconds = maxSeconds;
        }
		
		// queueFeedBundles reads this window later to compute each bundle's checkFromTime.
		settings.saveState("LastFacebookSecondsDiff", Long.toString(seconds));
		
		// Taken before the query runs, so posts that arrive while it is in flight fall into the
		// next window.
		long newCheckTime = System.currentTimeMillis();
		
		String ignores = buildIgnoreClause();
		
		boolean historySort = false;
		String queryString = "SELECT post_id, source_id, actor_id, target_id, created_time, updated_time, now(), message, attribution, action_links, attachment, app_data, comments, likes, permalink, description, type FROM stream WHERE filter_key in (SELECT filter_key FROM stream_filter WHERE uid=me() AND type='newsfeed') AND is_hidden = 0 " + 
					ignores;
		if (timed) {
 			// Keeps posts created within the window, or updated within it where a friend has
 			// commented.
 			queryString += " AND (created_time > ( now() - "+ Long.toString(seconds) + ")" +
 					" OR (updated_time > ( now() - "+ Long.toString(seconds) + " ) AND comments.comment_list.fromid IN (select uid2 from friend where uid1=me())) ";
 			queryString += ") ORDER BY created_time DESC";
 			historySort = true;
		} else {
			queryString += " ORDER BY updated_time DESC";
		}
		
		// The LIMIT is twice the wanted count because queryFeed drops ignored and duplicate posts
		// and then trims to count. A count left at 0 means queryFeed returns every filtered post.
		if (!timed && (count > 0))
			queryString += " LIMIT "+Integer.toString(count*2);
		else if ((number!=null)&&(!number.equals("No max"))) {
			queryString += " LIMIT "+Integer.toString(Integer.parseInt(number)*2);
			count = Integer.parseInt(number);
		}
		else if (!timed && (count == 0)) {
			queryString += " LIMIT 15";
			count = 10;
		}
		else
			count = 0;
		JSONArray feedData = queryFeed(queryString, count, historySort);
        
    	// Only timed queries move the check window forward.
    	if (timed) {
    		settings.setLong("FacebookLastCheckTime", newCheckTime);
    		
            settings.getLong("FacebookLastCheckTime");
    	} 
    	
    	return feedData;
	}
	
	
	/**
	 * Expects a number, a space, then a unit; the value is read as minutes unless the text
	 * contains "hour". "2 hours" gives 7200 and "15 minutes" gives 900.
	 */
	private int parseAgeSeconds(String age) {
		String s = age.substring(0, age.indexOf(" "));
		int t = Integer.parseInt(s);
		int multiplier = 1;
		if (age.contains("hour"))
			multiplier *= 60;
		t *= multiplier * 60;
		return t;
	}

	/**
	 * Returns the number of posts found, or a code: -1 when the service is busy, -2 when a check
	 * was already running, -5 when the feature is disabled, -3 for a timed check whose handling is
	 * unset or "Ignore", -4 when responses are not loaded, and 0 when silent mode skips the check
	 * or nothing was fetched.
	 */
	public int checkFeed(boolean timed, int count) {
		JSONArray feedData;
		if (!canCheck())
			return -1;
		if (sending) {
			sending = false;
			return -2;
		}
		if (settings==null)
			settings = new BulletProofDatabase(service);
		
		String enabled = settings.readState("FacebookEnabled", true);
		if ((enabled==null)||(enabled.equals("No")))
 			return -5;
		
		// The fetch below receives this value as its timed flag, so any call with a count of 0
		// performs a timed query.
		boolean checkAllAnyway = (count==0) || timed;
		
		String handle = settings.readState("FacebookMessages", true);

		if (timed && ((handle==null)||(handle.equals("Ignore"))))
 			return -3;

		// Check if response cache is loaded
		if (BackgroundService.app.responses==null)
 			return -4;
		
		// PROCESSING BEGINS
		sending = true;
		// Instant checks still run when handling is "Ignore" or unset and use spoken prompts.
		if (handle==null)
			handle = "SpeakPrompt";
		else if (handle.equals("Ignore"))
			handle = "SpeakPrompt";

		if (!timed) {
			// Do not allow any other messages through the MessageQueue
			BackgroundService.messageQueue.setEnabled("FACEBOOK:FEED", false);
		}

		String hold = settings.readState("ObserveSilentModeFacebook", true);
		if (hold==null)
			hold="";
		// With "Ignore" or "On", a non-normal ringer skips the fetch entirely. "Hold" fetches
		// anyway, and the block below marks the posts as held.
		if (timed && ((hold.equals("Ignore")) || (hold.equals("On")))) {
	        AudioManager audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
	        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
	        	sending = false;
	        	return 0;
	        }
		}

        boolean holding = false;
        
        feedData = fetchFeed(checkAllAnyway?true:timed, count);

        if (timed && ((hold.equals("Ignore")) || (hold.equals("Hold")) || (hold.equals("On")))) {
        	AudioManager audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
        	if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
        		holding = true;
        }
        int postsLen = 0;
        if (feedData!=null) {
        	postsLen = feedData.length();
        	if (postsLen > 0) {
        		String prompt;
	        	// Response 12 is the plural prompt and 11 the single one; "&count" is filled with
	        	// the number, followed by " new" for timed checks.
	        	if (postsLen > 1)
	        		prompt = BackgroundService.app.responses.getResponse("FacebookFeed/FacebookFeed", 12);
    			else
    	        	prompt = BackgroundService.app.responses.getResponse("FacebookFeed/FacebookFeed", 11);
    			if (checkAllAnyway)
    				prompt = prompt.replace("&count", Integer.toString(postsLen)+" new");
    			else
    				prompt = prompt.replace("&count", Integer.toString(postsLen));
    			// holding can only be set on timed checks, so in practice the prompt is spoken
    			// whenever the check is not timed.
    			if (!holding && !timed)
    				service.speak(prompt, 0, null);
        	}
    		Vector v = new Vector();
    		v.add(feedData);
    		v.add(checkAllAnyway?"Timed":"Instant");
    		// Since checkAllAnyway already includes count 0, the third element is "Current"
    		// exactly when the second is "Timed".
    		v.add((checkAllAnyway || (count ==0))?"Current":"History");
    		
    		queuedResults.add(v);
    		startDelivery(handle);
        }
        sending = false;
        return postsLen;
	}

	private void startDelivery(final String handle)
	{
		// The handle given here applies to every entry this thread drains, including entries
		// queued by later checks while it is running.
		if (!pollingBusy) {
			pollingBusy = true;
			new Thread (new Runnable()
			{
				public void run() {
					while (self.queuedResults.size() > 0) {
						try {
							Vector v = (Vector)self.queuedResults.remove(0);
							JSONArray feedData = (JSONArray)v.elementAt(0);
							boolean checkAllAnyway = ((String)v.elementAt(1)).equals("Timed");
	          			
							self.queueFeedBundles(handle, feedData, checkAllAnyway, (String)v.elementAt(2));
						} catch (Exception exc) { }
					}
					self.startDeliveryWorker();
					self.pollingBusy = false;
				}
			}).start();
		}
	}
	
	/**
	 * Submits the query, waits for the callback's response, then builds the result. Ignored posts
	 * are dropped and copies of the same post are merged into one. The posts are ordered by
	 * insertSortedByTime, and the list is trimmed to count. Returns null if the submit fails, the
	 * wait times out or any step throws.
	 */
	public JSONArray queryFeed(String queryString, int count, boolean newestFirst)
	{
		try {
			
			if (friendList==null)
				friendList = BackgroundService.app.friendData;
			this.decisionCache = new Hashtable();
			ignoredFriends = friendList.getUids();
			
			final ArrayList results = new ArrayList();
			if (apiClient==null)
				apiClient = new ApiClient(BackgroundService.app);
			if (!apiClient.submitQuery(queryString, new ApiStringCallback() {
				protected void onReturn(Intent intent)
				{
					String response = intent.getStringExtra("Response");
					results.add(response);
				}
			})) 
				return null;
			// Wait up to a minute for the query result
			int count2 = 0;
			// Sleeps up to 60 times at one second each, so a response arriving after about a
			// minute is ignored.
			while (results.size()==0) {
				count2++;
				if (count2 > 60)
					break;
				try {
					Thread.sleep(1*1000);
				} catch (Exception exc) {
					
				}
			}
			
			String response = null;
			if (results.size() > 0)
				response = (String)results.get(0);
			
			if (response!=null)
			{
				ArrayList postNames = new ArrayList();
			    try {
			    	JSONArray posts = new JSONArray(response);
			    	
			    	ArrayList sortedKeys = new ArrayList();
			    	ArrayList sortedPosts = new ArrayList();
		    		for (int i=0; i < posts.length(); i++) {
		    			JSONObject post = posts.getJSONObject(i);
		    			String postName = post.getString("post_id");
		    			if (isIgnoredPost(postName, post))
		    				continue;
		    			// A post already used as the second half of a merged pair is skipped when
		    			// the loop reaches it.
		    			if (postNames.contains(postName))
		    				continue;
		    			int pos = postName.indexOf("_");
		    			boolean isDuplicate = false;
		    			if (pos > 0) {
		    				// The short name keeps the underscore, so "123_456" and "789_456" both
		    				// give "_456" and are treated as copies of one post.
		    				String shortName = postName.substring(pos);
		    				for (int j=i+1; (j < posts.length()); j++) {
		    	    			JSONObject post2 = posts.getJSONObject(j);
		    	    			String postName2 = post2.getString("post_id");
				    			if (isIgnoredPost(postName2, post2))
				    				continue;
		    	    			int pos2 = postName2.indexOf("_"); 
		    	    			if (pos2 > 0) {
			    	    			String shortName2 = postName2.substring(pos2);
				    	    		if (shortName2.equals(shortName)) 
				    	    		{		
				    	    			// Original created time is before copy posted time: use original... add other key
				    	    			// Original created time is after copy posted time use copy... add other key
				    	    			String post1Time = post.getString("created_time");
				    	    			String post2Time = post2.getString("created_time");
				    	    			
				    	    			JSONObject original, duplicate;
				    	    			// The copy created earlier becomes the original, and a
				    	    			// first post whose id starts with "0_" always yields to
				    	    			// the other copy.
				    	    			if ((Long.parseLong(post2Time) < Long.parseLong(post1Time)) || postName.startsWith("0_")) {
				    	    				// Post 2 was created first:  make it the original and add reference to post 1
				    	    				original = post2;
				    	    				duplicate = post;
				    	    			} else {
				    	    				// Post 2 was created later: make it the duplicate and add reference to post 2
				    	    				original = post;
				    	    				duplicate = post2;
				    	    			}
				    	    			original.put("orig_post_id", duplicate.getString("post_id"));
				    	    			original.put("orig_actor_id", duplicate.getString("actor_id"));
				    	    			original.put("orig_description", duplicate.getString("description"));
				    	    			
				    	    			isDuplicate = true;
				    	    			// Put original in sorted structure
				    	    			int type = 0;
				    	    			try { 
				    	    				type = original.getInt("type");
				    	    			} catch (Exception exc) {}
				    	    			String duplicateName = duplicate.getString("post_id");
				    	    			// Posts of type 245 or 257 are left out, unless the other
				    	    			// copy's id is empty.
				    	    			if (((type!=245)&&(type!=257)) || ((duplicateName!=null)&&(duplicateName.equals(""))))
				    	    				insertSortedByTime(sortedKeys, sortedPosts, original);

				    	    			postNames.add(postName2);
				    	    			break;
				    	    		}
		    	    			}
		    				}
		    			}

		    			if (!isDuplicate) {
		    				// Empty orig fields let queueFeedBundles read them with getString,
		    				// which would otherwise throw for non-merged posts.
		    				post.put("orig_post_id", "");
		    				post.put("orig_actor_id", "");
		    				post.put("orig_description", "");
		    				// Put original into sorted structure

		    				int type = 0;
		    				try { 
		    					type = post.getInt("type");
		    				} catch (Exception exc) {}
		    				if ((type!=245)&&(type!=257))
		    					insertSortedByTime(sortedKeys, sortedPosts, post);
		    			}
		    		}
		    	
		    		// Filtered and organized: Return the JSONArray
		    		if (newestFirst)
		    		{
			    		JSONArray sorted = new JSONArray();
			    		for (int ix=0; ix < sortedPosts.size(); ix++) {
				    		sorted.put( sortedPosts.get(ix));
			    			if (sorted.length() == count)
			    				break;
			    		}
			    		return sorted;
		    		}
		    		else
		    		{
			    		JSONArray sorted = new JSONArray();
			    		for (int ix=sortedPosts.size()-1; ix >=0; ix--) {
			    			sorted.put( sortedPosts.get(ix));
			    			if (sorted.length() == count)
			    				break;
			    		}
			    		return sorted;
		    		}
			    }
			    catch (Exception exc2) {
			    	if (response.contains("error_")) {
			    		if (response.contains("cannot be converted"))
			    		{
			    		}
			    	}
			    	if (response.contains("error_")) {
			    		// An access-validation error forces a full re-authorisation and disables
			    		// the feature until then.
			    		if (response.contains("Error validating access")) {
			    			settings.saveState("FacebookForceAuth", "true");
			    			settings.saveState("FacebookForceAuthFull", "true");
			    			settings.setProfileValue("FacebookEnabled", "No");
			    		}
			    	}
			    	logMessage("APIRESPONSE:"+response);
		    		logException(exc2);
		    	}
			}
		}
		catch (Exception exc) { 
			logMessage("Exception occured trying to get feed data for query:"+queryString);
			logException(exc);
		}
		return null;
	}

	/**
	 * Builds one Bundle per post and appends it to pendingBundles. The first exception stops the
	 * loop, but bundles already appended stay queued. For timed checks it then moves the last
	 * check time to just before the newest delivered post.
	 */
	final void queueFeedBundles(String handle, JSONArray feedData, boolean checkAllAnyway, String CurrentHistory)
	{
		long minSeconds = -1;
		
		long checkTime = System.currentTimeMillis();
		
		try {
			String lastSecondsDiff = settings.getState("LastFacebookSecondsDiff");
	        
	    	for (int ix=0; ix < feedData.length(); ix++) {
	        	
	        	JSONObject object = feedData.getJSONObject(ix);
	        	String actorId = object.getString("actor_id");
	        	String sourceId = object.getString("source_id");
  
	        	Bundle bundle = new Bundle();
	        	bundle.putString("queue", "FACEBOOK:FEED");
	        	bundle.putString("jobName", actorId);
	        	bundle.putString("FriendID", actorId);
	        	bundle.putString("SourceID", sourceId);

	        	String message = object.getString("message");
	        	if (message == null)
	        		message = "";
            	String smessage = ApiClient.normalizeText(message);	                
	        	bundle.putString("message", smessage);

	        	// Common fields
	        	String post = object.getString("post_id");
	        	bundle.putString("post_id", post);

	        	String otherPost = object.getString("orig_post_id");
	        	bundle.putString("orig_post_id", otherPost);
	        	bundle.putString("orig_actor_id", object.getString("orig_actor_id"));
	        	bundle.putString("orig_description", object.getString("orig_description"));
	        	
	        	String createdTime = object.getString("created_time");
	        	// The "anon" field is stored as "now" and is the reference time for the post's
	        	// age.
	        	String now = object.getString("anon");
	        	bundle.putString("now", now);
	        	long secondsDiff = Long.parseLong(now) - Long.parseLong(createdTime);
	        	// Re-expresses the creation time on the device clock. For example, "anon" 1000
	        	// with created_time 940 gives an age of 60 seconds, so created_time becomes the
	        	// local seconds minus 60. This removes any offset between the server and device
	        	// clocks.
	        	String createTime = Long.toString((System.currentTimeMillis() -(secondsDiff * 1000)) /1000 );

	        	bundle.putString("created_time", createTime);
	        	
	        	// What to query for subsequent updates
	        	bundle.putString("updated_time", object.getString("updated_time"));
	        	// Start of the window used for this fetch; history results carry an empty value
	        	// instead.
	        	long checkFromTime = Long.valueOf(now) - Long.valueOf(lastSecondsDiff);
	        	if (CurrentHistory.equals("Current"))
	        		bundle.putString("checkFromTime", Long.toString(checkFromTime));
	        	else
	        		bundle.putString("checkFromTime", "");
	        	
	        	// Tracks the smallest age, which belongs to the newest post in the batch.
	        	if ((minSeconds < 0) || (secondsDiff < minSeconds))
	        		minSeconds = secondsDiff;
	        	
	        	// Each optional field is copied only when present; an absent one is left out of
	        	// the bundle.
	        	try {
	        		String attribution = object.getString("attribution");
	        		bundle.putString("attribution", attribution);
	        	}
	        	catch (Exception exc2) {	        		
	        	}
	        		        	
	        	try {
	        		JSONObject actionLinks = object.getJSONObject("action_links");
	        		bundle.putString("actionLinks", actionLinks.toString());   // Keep as JSONObjects
	        	}
	        	catch (Exception exc2) {
	        	}
	        	try {
	        		JSONObject attachment = object.getJSONObject("attachment");
	        		bundle.putString("attachment", attachment.toString());   // Keep as JSONObjects 
	        	}
	        	catch (Exception exc2) {
	        	}
	        	try {
	        		JSONObject app_data = object.getJSONObject("app_data");
	        		bundle.putString("app_data", app_data.toString());   // Keep as JSONObjects 
	        	}
	        	catch (Exception exc2) {
	        	}
	        	try {
	        		JSONObject comments = object.getJSONObject("comments");
	        		bundle.putString("comments", comments.toString());   // Keep as JSONObjects
	        	}
	        	catch (Exception exc2) {	        		
	        	}
	        	try {
	        		JSONObject likes = object.getJSONObject("likes");
	        		bundle.putString("likes", likes.toString());   // Keep as JSONObjects
	        	}
	        	catch (Exception exc2) {	        		
	        	}
	        	try {
	        		String permalink = object.getString("permalink");
	        		bundle.putString("permalink", permalink);
	        	}
	        	catch (Exception exc2) {	        		
	        	}
	        	
	        	// Overrides
	        	try {
	        		String description = object.getString("description");
                	// A literal "null" description is treated as empty. The description replaces
                	// the message when the post has no message text.
                	if ((description == null) || (description.equals("null")))
                		description = "";                
	            	String sdescription = ApiClient.normalizeText(description);
	            	if (smessage.equals(""))
	            		bundle.putString("message", sdescription);
	            	bundle.putString("description", sdescription);
	        	}
	        	catch (Exception exc2) {	        		
	        	}
	        	
	        	try { 
	        		bundle.putInt("type", object.getInt("type"));
	        	}
	        	catch (Exception exc) {
	        		bundle.putInt("type", 0);	        		
	        	}
	        	
	        	// Driving information
	        	bundle.putString("HandleMode", handle);
	        	if (checkAllAnyway)
		        	bundle.putString("CheckMode", "Timed");
	        	else
		        	bundle.putString("CheckMode", "Instant");
	        	
	        	bundle.putString("CurrentOrHistory", CurrentHistory);
	        	
	        	sequenceNumber = settings.getInt("facebookSeqNum");
	        	// An unset counter reads as 0 and starts at 1; the incremented value is written
	        	// back after every post.
	        	if (sequenceNumber == 0) sequenceNumber = 1;
	        	bundle.putInt("FacebookseqNum", sequenceNumber++);
	        	
	        	settings.setInt("facebookSeqNum", sequenceNumber);
	        	
	        	pendingBundles.add(bundle);
	    	}
		}
		catch (Exception exc) {
			
		}
    	
    	// Overrides the time fetchFeed stored, moving it to one second after the newest post. With
    	// a newest post 60 seconds old, it becomes 59 seconds before checkTime.
    	if (checkAllAnyway && (minSeconds > 0)) {
    		settings.setLong("FacebookLastCheckTime", checkTime - ( 1000 * (minSeconds-1)) );
    	}
	}

	/**
	 * Runs on its own thread: it reloads the settings, returns silently when the feature is
	 * disabled, inactive or set to "Ignore", and waits 5 seconds before reading the poll interval
	 * and scheduling the alarm.
	 */
	public void startPolling() {
		new Thread( new Runnable() {
			public void run() {
				if (stopped)
					return;
				pendingResults = new ArrayList();
				settings = new BulletProofDatabase(service);
				String enabled = settings.readState("FacebookEnabled", true);
				if ((enabled==null)||(enabled.equals("No")))
					return;
				String active = settings.readState("FacebookActive", true);
				if ((active==null)||(active.equals("No")))
					return;
				String handle = settings.readState("FacebookMessages", true);
				if ((handle==null)||(handle.equals("Ignore")))
					return;
				try {
					Thread.sleep(5 * 1000);
				} catch (Exception exc) {}
				if (stopped)
					return;
				loadPollInterval();
				logMessage("polling interval="+Integer.toString(pollIntervalSeconds));
				if ((pollIntervalSeconds > 0) && (!stopped)) {
					logMessage("Monitoring Facebook");
					schedulePolling(pollIntervalSeconds * 1000);
				}
			}
		}).start();
	}

	/**
	 * Cancels any earlier alarm so that only one repeats. The fixed request code with
	 * FLAG_UPDATE_CURRENT reuses the same PendingIntent. The start time of 3000 ms is an RTC epoch
	 * time long past, so the first broadcast is delivered at once and then repeats every interval
	 * milliseconds.
	 */
	public void schedulePolling(long interval) {
		cancelAlarm();
		AlarmManager alarm = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(service, FacebookCheckReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(BackgroundService.context, 53001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, 3000L, interval, alarmIntent);
	}

	/**
	 * Logs the message, then every stack frame on its own line.
	 */
	public void logException(Exception e) {
		logMessage(e.getMessage());
		StringBuffer sb = new StringBuffer();
		StackTraceElement elements[] = e.getStackTrace();
		for (StackTraceElement el : elements) {
			sb.append(el.toString());
			sb.append("\n");
		}
		logMessage(sb.toString());
	}
	
	/**
	 * Matches the uid wrapped in colons, so with ":11:22:" the uid "2" is not found while "22" is.
	 */
	public boolean isFriendIgnored(String friendUid)
	{
		if (settings==null)
			return false;

		String check = settings.readState("IgnoredFacebookFriends", true);
		if (check==null)
			return false;
		return (check.contains(":"+friendUid+":"));
	}

	/**
	 * Retries cancelAlarm every 5 seconds until it completes without throwing.
	 */
	public void stop()
	{
		stopped = true;
		while (true)
			try {
				cancelAlarm();
				return;
			} catch (Exception exc) {
				try {
					Thread.sleep(5*1000);
				} catch (Exception exc2) {}
			}

	}
	
	/**
	 * Without a service, checks are always allowed; otherwise they wait until the background
	 * service reports idle.
	 */
	public boolean canCheck() {
		return ((service == null) || BackgroundService.isServiceIdle());				
	}
	public void cancelAlarm() {
		AlarmManager alarm = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		if (alarmIntent != null)
			alarm.cancel(alarmIntent);
	}
	
	public void checkFacebook() {
		pollIfActive();
	}

	/**
	 * Runs a timed check for all posts only inside the configured time window.
	 */
	public void pollIfActive() {
		if (isInCheckWindow())
			checkFeed(true, 0);
	}
}

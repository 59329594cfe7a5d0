/*
 * Reads Twitter feed items aloud and handles the spoken and tapped follow-ups to them. A job
 * arrives through enqueue, which hands its Bundle to processNextBundle. That method builds a
 * display row from the bundle's attachment and app-data JSON, speaks a heading and the tweet
 * according to the bundle's HandleMode, and may ask a question. The tweet's details are kept in
 * static fields and written to prefs, so loadLastMessage can restore them for the replay, reply
 * and retweet commands in processParseResults. The flags awaitingReplyChoice, awaitingPost,
 * hasMoreParts and awaitingCustomReply decide which answers handleVoiceResults accepts and whether
 * speechCompleted listens, and messageProcessingCompleted closes the held AVXMessage.
 */
package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterFeedMode extends VoiceModeHandler implements VoiceResultListener {
	/**
	 * Accessor used by the tap and photo paths; it is filled from the parent's or the service's
	 * accessor when still null.
	 */
	TwitterAccessor twitter;
	FeedQuery feedQuery;
	/**
	 * Photo ids from the last loadPhotos call; processNextBundle resets it to null for each new
	 * tweet.
	 */
	ArrayList photoIdList;
	/**
	 * Filled by loadPhotos with the same entries as photoIdList, in the same order, and passed to
	 * the image viewer under "images".
	 */
	ArrayList imageUrls;
	/**
	 * Cleared for each new tweet and restored from storage, where only the string "true" counts as
	 * replied.
	 */
	boolean repliedToLastMessage = true;
	/**
	 * Text to say again when a voice answer matches nothing; handleVoiceResults speaks it once and
	 * then nulls it, so a second unmatched answer ends the job.
	 */
	private String pendingSpeech = null;
	/**
	 * Command forwarded to handleCommand when an affirmative answer arrives while
	 * awaitingCustomReply is set.
	 */
	private String pendingChoice = null;
	
	/**
	 * Queue of feed bundles; enqueue appends and processNextBundle removes the head at once, so it
	 * holds at most the bundle being started.
	 */
	ArrayList pendingBundles = new ArrayList();
	/**
	 * Parts of the current message, read in order; partIndex is the index of the next part to
	 * speak and is advanced after each one.
	 */
	ArrayList messageParts;
	int partIndex;
	/**
	 * Set when a Notify-and-Prompt item only announced the sender; an affirmative answer then
	 * reads the tweet itself.
	 */
	private boolean awaitingPost;
	/**
	 * The static last* fields are shared by every instance, so a tweet handled by one instance is
	 * visible to the replay and reply commands of another.
	 */
	static String lastPostId;
	private boolean awaitingReplyChoice;
	/**
	 * Wall-clock millis of the tweet held in the last* fields; loadLastMessage only overwrites
	 * those fields when the stored time is later.
	 */
	static long lastMessageTime;
	/**
	 * True while messageParts still has unread parts; an affirmative answer then reads the next
	 * one.
	 */
	private boolean hasMoreParts;
	private boolean awaitingCustomReply;
	/**
	 * Each static field from here on mirrors a "TwitterlastReceived..." key written at the end of
	 * processNextBundle and read back by loadLastMessage.
	 */
	static String lastMessage;
	static String lastFriendId;
	static String lastFromName;
	static String lastFromNameTag;
	static String lastFromNameTitle;
	static String lastSourceId;
	static String lastCreatedTime;
	static String lastType;
	static String lastNow;
	static String lastCheckFromTime;
	static String lastUpdatedTime;
	static String lastLikes;
	static String lastComments;
	static String lastAttribution;
	static String lastContentTitle;
	static String lastContentMessage;
	static String lastContentPic;
	static String lastSubtitle;
	static String lastSpokenReply;
	static String lastPhotoIds;
	static String lastAttachment;
	static String lastAppData;
	static String lastCommentsCount;
	/**
	 * Photo list that loadPhotos compares against; a request with an equal list leaves the current
	 * lists as they are.
	 */
	private String lastPhotoSpec;
	static String lastPic;
	
	/**
	 * The action tag of the matched rule
	 */
	String lastAction;
	/**
	 * The text to speak in response
	 */
	String responseText;
	/**
	 * The id of the response that should be made (if any)
	 */
	String responseId;
	/**
	 * If a parameter needs to be returned, this holds it.
	 */
	String extraResult;
	
	/**
	 * The mode to respond in
	 */
	int responseMode;

	String queryText;
	
	/**
	 * Job whose Twitter item is being handled; speechCompleted sets or cancels its timeout, and
	 * messageProcessingCompleted completes it once.
	 */
	private AVXMessage avxMessage;

	ArrayList extraList;
	/**
	 * A field to hold any other string.
	 */
	String extraString;

	String pendingText;

	/**
	 * Bundle most recently taken from the queue; the hold command puts it back on its queue using
	 * its "queue" and "jobName" entries.
	 */
	static Bundle currentBundle;

	static boolean dirty = false;
	
	/**
	 * Returns true only when the TwitterEnabled setting is present and not "No", and the accessor
	 * reports a login. On failure it sets responseMode to 0 and picks the reply. Entry 17 is used
	 * when the setting said enabled but there is no login, and the setting is then rewritten to
	 * "No"; otherwise entry 16 is used. For example, a setting of "Yes" with no login gives entry
	 * 17 once, and the next call, now seeing "No", gives entry 16.
	 */
	private boolean checkEnabled() {
		boolean result = true;
		String mode = parent.db.getSetting("TwitterEnabled");
		if (mode == null || mode.equals("No") || !parent.twitterAccessor.isLoggedIn()) {
			result = false;
			responseMode = 0;
			if (mode != null && !mode.equals("No")) {
				responseText = getResponse(modeName+"/"+modeName,17);				
				parent.db.putString("TwitterEnabled","No");
			}
			else {
				responseText = getResponse(modeName+"/"+modeName,16);
			}
		}
		return result;
	}

	/**
	 * Restores the last* fields from the database, but only when the stored receive time is later
	 * than lastMessageTime, so a tweet already held in memory is not replaced by older stored
	 * data. For example, a stored time of 5000 against 3000 in memory reloads everything, while
	 * equal times leave the fields alone. The stored time must parse as a long.
	 */
	private void loadLastMessage() {
		String lastTime = parent.db.getString("TwitterlastMessageReceived",true);
		if (lastTime != null && Long.parseLong(lastTime) > lastMessageTime) {
			lastMessageTime = Long.parseLong(lastTime);
			lastMessage = parent.db.getString("TwitterlastReceivedMessage",true);
			lastPostId = parent.db.getString("TwitterlastReceivedMessageNumber",true);
			lastFriendId = parent.db.getString("TwitterlastReceivedFromFriendID",true);
			lastSourceId = parent.db.getString("TwitterlastReceivedFromSourceID",true);
			lastType = parent.db.getString("TwitterlastReceivedFromType",true);
			lastNow = parent.db.getString("TwitterlastReceivedNow",true);
			lastCheckFromTime = parent.db.getString("TwitterlastReceivedCheckFromTime",true);
			lastCreatedTime = parent.db.getString("TwitterlastReceivedCreatedTime",true);
			lastUpdatedTime = parent.db.getString("TwitterlastReceivedUpdatedTime",true);
			lastLikes = parent.db.getString("TwitterlastReceivedLikes",true);
			lastComments = parent.db.getString("TwitterlastReceivedComments",true);
			lastCommentsCount = parent.db.getString("TwitterlastReceivedCommentsCount",true);
			lastAttribution = parent.db.getString("TwitterlastReceivedAttribution",true);
			lastAttachment = parent.db.getString("TwitterlastReceivedAttachment",true);
			lastAppData = parent.db.getString("TwitterlastReceivedAppData",true);
			lastContentTitle = parent.db.getString("TwitterlastReceivedContentTitle",true);
			lastContentMessage = parent.db.getString("TwitterlastReceivedContentMessage",true);
			lastContentPic = parent.db.getString("TwitterlastReceivedContentPic",true);
			lastSubtitle = parent.db.getString("TwitterlastReceivedSubtitle",true);	
			lastSpokenReply = parent.db.getString("TwitterlastReceivedSpokenReply",true);	
			lastPhotoIds = parent.db.getString("TwitterlastReceivedPhotoIDs",true);	
			lastFromName = parent.db.getString("TwitterlastReceivedFromName",true);	
			lastFromNameTag = parent.db.getString("TwitterlastReceivedFromNameTag",true);
			lastFromNameTitle = parent.db.getString("TwitterlastReceivedFromNameTitle",true);	
			lastPic = parent.db.getString("TwitterlastReceivedFromPic",true);
			String replied = parent.db.getString("TwitterrepliedToLastMessage",true);
			// Anything other than the literal "true", including a missing value, counts as not
			// replied.
			repliedToLastMessage = replied != null && replied.equals("true");
			String lastProximity = parent.db.getString("TwittercurrentProximity",true);
			// The stored proximity string is compared directly, so this key is expected to have
			// been written along with the tweet.
			ActivityMain.proximityState.setNear(lastProximity.equals("true"));
		}
	}

	/**
	 * Takes the head bundle, stores its fields as the current tweet, speaks or shows it according
	 * to HandleMode, and writes everything to prefs. Mode strings are matched by substring:
	 * "Prompt" asks a follow-up question, "Notify" announces the sender without reading the
	 * message, and "Display" shows the message text rather than reading it. remove(0) throws on an
	 * empty queue, so callers add a bundle first, as enqueue does.
	 */
	public void processNextBundle() {
		Bundle b = (Bundle)pendingBundles.remove(0);
		currentBundle = b;
		String fromID = b.getString("FriendID");
		String sourceID = b.getString("SourceID");
		int type = b.getInt("type");
		String messageID = b.getString("post_id");
		String mode = b.getString("HandleMode");
		String currentString = b.getString("CurrentOrHistory");
		// Modes that will speak enter speech mode and pause five seconds before going on, and an
		// interrupted sleep is ignored; the other modes only leave alert mode.
		if (mode.equals("SpeakPrompt") || mode.equals("Speak") || mode.equals("Display")) {
			service.speechService.enterSpeechMode();		
			try {
				Thread.sleep(5000);			
			}
			catch (Exception e) {
				
			}
		}
		else {
			// take us out of alert mode if not currently using audio
			service.speechService.leaveAlertMode(true);
		}		
		String now = b.getString("now");
		String createdAt = b.getString("created_time");
		String updatedTime = b.getString("updated_time");
		String checkFromTime = b.getString("checkFromTime");
		String message = b.getString("message");
		String comments = b.getString("comments");
		String attribution = b.getString("attribution");
		String attachment = b.getString("attachment");
		String appData = b.getString("app_data");
		String subtitle = b.getString("orig_description");
		// A missing subtitle and the literal string "null" are both treated as no subtitle, so the
		// later checks can compare against the empty string.
		if (subtitle==null || subtitle.equals("null")) {
			subtitle = "";
		}
		String orig_actor_id = b.getString("orig_actor_id");
		lastFriendId = fromID;		
		lastSourceId = sourceID;
		lastType = Integer.toString(type);
		lastNow = now;
		lastCheckFromTime = checkFromTime;
		lastCreatedTime = createdAt;
		lastUpdatedTime = updatedTime;
		lastLikes = "T";
		lastComments = comments;
		lastCommentsCount = "T";
		if (lastCommentsCount.equals("")) {
			lastCommentsCount = "0";
		}			
		lastAttribution = attribution;
		lastAttachment = attachment;
		lastAppData = appData;
		imageUrls = null;
		photoIdList = null;
		String contentMessage = "";
		String contentPic = "";
		String contentTitle = "";
		String photoIds = "";
		// The attachment is JSON, and each field is read in its own try block, so a missing key
		// only leaves its default and the fields after it are still read. A string that is not
		// JSON leaves all content fields empty.
		if (lastAttachment != null && !lastAttachment.equals("")) {
			try {
				JSONObject jo = new JSONObject(lastAttachment);	
				try {
					// The title becomes the HTML-converted name followed by "href:" and the link;
					// if "href" is missing, the title keeps the name without a link.
					contentTitle = jo.getString("name");
					contentTitle = TwitterAccessor.toHtml(contentTitle);
					String href = jo.getString("href");
					contentTitle += "href:"+href;
				}
				catch (Exception e) {
					
				}
				try {
					contentMessage = jo.getString("caption");
					contentMessage = TwitterAccessor.toHtml(contentMessage);
				}
				catch (Exception e) {
					
				}
				// Caption, description and first property are joined with "<br>" only after a
				// non-empty piece, so no break is added before the first piece.
				try {
					String description = jo.getString("description");
					if (!description.equals("")) {
						description = TwitterAccessor.toHtml(description);						
						if (!contentMessage.equals("")) {
							contentMessage += "<br>";
						}
						contentMessage += description;
					}
				}
				catch (Exception e) {
					
				}		
				// Only the first property is used, rendered as its name, a space and its text.
				try {
					JSONArray jsonProperties = jo.getJSONArray("properties");
					if (jsonProperties != null) {
						JSONObject jp = (JSONObject)jsonProperties.getJSONObject(0);
						String propName = jp.getString("name");
						String propText = jp.getString("text");
						propText = TwitterAccessor.toHtml(propText);
						propName = TwitterAccessor.toHtml(propName);
						if (!contentMessage.equals("")) {
							contentMessage += "<br>";
						}
						contentMessage += propName+" "+propText;
					}
				}
				catch (Exception e) {
					
				}
				JSONArray jsonMedia = null;
				try {
					jsonMedia = jo.getJSONArray("media");
				}
				catch (Exception e) {
					
				}
				// The first media entry gives the picture as post id, "C:", src, "href:" and href;
				// for example, post id "55", src "a.jpg" and href "h" give "55C:a.jpghref:h".
				// Photo ids come from every media entry of type photo, and a failure here is
				// logged rather than ignored.
				if (jsonMedia != null) {
					try {
						JSONObject jp = (JSONObject)jsonMedia.getJSONObject(0);
						String src = jp.getString("src");
						contentPic = messageID+"C:"+src;
						String href = jp.getString("href");
						contentPic += "href:"+href;
						photoIds = collectPhotoFbids(jsonMedia);
					}
					catch (Exception e) {
						service.logException(e);
					}
				}
			}
			catch (Exception e) {
				
			}			
		}
		// A non-empty photo_ids list in the app data replaces the ids found in the attachment
		// media.
		if (lastAppData != null && !lastAppData.equals("")) {
			try {
				JSONObject jo = new JSONObject(lastAppData);
				JSONArray jsonPhotos = jo.getJSONArray("photo_ids");
				if (jsonPhotos != null) {
					String photoIdsArray = joinLongs(jsonPhotos);
					if (!photoIdsArray.equals("")) {
						photoIds = photoIdsArray;
					}
				}
			}
			catch (Exception e) {
				
			}
		}				
		lastContentTitle = contentTitle;
		lastContentMessage = contentMessage;
		lastContentPic = contentPic;
		lastSubtitle = subtitle;		
		lastPhotoIds = photoIds;
		// A subtitle carries the original actor id after "href:", the same text-then-link form
		// used by the title and picture fields.
		if (!subtitle.equals("")) {
			lastSubtitle += "href:"+orig_actor_id;
		}
		String fromName = "Unknown";
		String pic = "";
		// A found contact array supplies the display name at index 2, the alias at index 1 and the
		// picture URL at index 3, giving a name such as "Ann @ann"; the reply paths later take the
		// alias from after the last "@". The picture becomes the URL, "href:", and the URL with
		// "_normal" removed. An unknown sender stays "Unknown" with no picture.
		String[] contactName = service.twitterContacts.lookup(fromID);
		if (contactName != null) {
			fromName = contactName[2]+" @"+contactName[1];
			pic = contactName[3]+"href:"+contactName[3].replace("_normal", "");
		}
		lastFromName = fromName;
		// Cleared for each new tweet; the retweet command uses a non-empty comment id in place of
		// the post id.
		currentState.putString("TwitterlastReceivedCommentID", "");
		partIndex = 0;
		// A null message is only logged: nothing is spoken, but the sender and the other fields
		// are still stored and persisted below.
		if (message == null) {
			service.logDebug("Twitter message was null");
		}
		else {
			lastFromNameTag = fromName;
			lastFromNameTitle = fromName;
			// With a subtitle, the heading is the subtitle without a final period, plus " by " and
			// the sender; for example, "Shared a link." from "Ann @ann" becomes "Shared a link by
			// Ann @ann". Otherwise response entry 0 is used for current items or entry 3 for
			// history items, with &contactname replaced.
			if (!subtitle.equals("")) {
				responseText = subtitle;
				if (responseText.endsWith(".")) {
					responseText = responseText.substring(0,responseText.length()-1);
				}
				responseText += " by "+fromName;
			}
			else {
				if (currentString.equals("Current")) {
					responseText = getResponse(modeName+"/"+modeName,0);
				}
				else {
					responseText = getResponse(modeName+"/"+modeName,3);
				}
				responseText = responseText.replace("&contactname", fromName);
			}
			// Setting the TwitterTimestamps pref to "Yes" adds the formatted creation time to the
			// heading.
			String timestampContacts = service.prefs.getString("TwitterTimestamps",true);
			if (timestampContacts != null && timestampContacts.equals("Yes")) {
				String ts = TwitterAccessor.formatTimestamp(lastCreatedTime);
				responseText += " "+ts;				
			}
	    	lastSpokenReply = responseText + ". "+message;		        	
			String oldResponse = responseText;
   	
			// Silence is 0 for modes containing "Prompt" or lacking "Notify", except "Display",
			// and 2 otherwise.
			int silence = 2;
			if ((mode.contains("Prompt") || !mode.contains("Notify")) && oldResponse.equals(responseText) && !mode.equals("Display")) {
				silence = 0;
			}
			ArrayList l1 = new ArrayList();
			String prefix = "";

			// The display row holds fifteen values in a fixed order: mode id, post id, friend id,
			// picture, sender, created time, likes, comment count, attribution, content title,
			// content message, content picture, subtitle, spoken reply and photo ids. The
			// awaitingPost answer and the replay command build the same row, so the order must
			// stay the same in all three places.
			l1.add(new String[]{Integer.toString(modeIdentifier),messageID,fromID,pic,lastFromNameTitle,lastCreatedTime,lastLikes,lastCommentsCount,lastAttribution,lastContentTitle,lastContentMessage,lastContentPic,lastSubtitle,lastSpokenReply,lastPhotoIds});
			prefix = TwitterAccessor.joinStrings(l1);
			if (mode.equals("Speak") || mode.equals("Display")) {
				service.speechService.speak(responseText,silence,this);				
			}
			else{ 				
				service.speechService.speak(responseText,silence,this);			
			}
							
			// An empty pendingSpeech means nothing is queued to repeat unless a question is added
			// below.
			pendingSpeech = "";
			// Without "Notify", the whole message is one part. It is spoken with the display row
			// under the "Post" tag in the ReadLanguage locale, or, in "Display" mode, only shown,
			// which completes the job at once. With "Notify", the message is not read and the
			// heading is kept to repeat.
			if (!mode.contains("Notify")) {
				int silenceMessage = 2;
				if (mode.contains("Prompt")) {
					silenceMessage = 0;
				}
		    	messageParts = singletonList(message);
		    	partIndex = 0;
				if (oldResponse.equals(responseText) && !mode.equals("Display")) {
			    	service.speechService.speakWithDisplay((String)messageParts.get(partIndex++),silenceMessage,
						this,12,prefix,this,"Post",TextUtils2.toLocale(currentState.getString(ReadLanguage,true)),null);
				}
				else {					
		    		service.speechService.display(prefix+(String)messageParts.get(partIndex++),12,this,"Post");
					messageProcessingCompleted();
				}
	
			} 
			else {
				pendingSpeech = responseText;
			}
			
		}
		// The "more parts" prompt (entry 4) is used only when at least one part was read and more
		// remain; otherwise Prompt modes ask a question below. The flags set here decide which
		// answers handleVoiceResults accepts.
		hasMoreParts = false;
		if (messageParts != null && messageParts.size() > partIndex && partIndex > 0) {
			responseText = getResponse(modeName+"/"+modeName,4);
			hasMoreParts = true;
			if (mode.contains("Prompt") && !mode.contains("Notify")) {
				awaitingReplyChoice = true;
			}
	    	service.speechService.speak(responseText,1,this);
		}
		else if (mode.contains("Prompt")) {
			if (!mode.contains("Notify")) {
				if (lastPhotoIds == null || lastPhotoIds.equals("")) {
					awaitingReplyChoice = true;
					responseText = getResponse(modeName+"/"+modeName,1);
				}
				else {
					awaitingReplyChoice = true;
					responseText = getResponse(modeName+"/"+modeName,13);
				}
			}
			else {
				awaitingPost = true;
				responseText = getResponse(modeName+"/"+modeName,2);				
			}
			if (pendingSpeech != null && !pendingSpeech.equals("")) {
				pendingSpeech += ". "+responseText;
			}
			else {
				pendingSpeech = responseText;
			}
			service.speechService.speak(responseText,1,this);				
		}

		// The tweet becomes the last message, marked unreplied and stamped with the current time.
		// Every last* value is then written to prefs under the keys loadLastMessage reads,
		// together with the current proximity state.
		lastPic = pic;
		lastMessage = message;
		lastPostId = messageID;
		repliedToLastMessage = false;

		lastMessageTime = System.currentTimeMillis();
		service.prefs.putString("TwitterlastReceivedFromName",lastFromName);			
		service.prefs.putString("TwitterlastReceivedFromNameTag",lastFromNameTag);			
		service.prefs.putString("TwitterlastReceivedFromNameTitle",lastFromNameTitle);			
		service.prefs.putString("TwitterlastReceivedFromPic",lastPic);						
		service.prefs.putString("TwitterlastReceivedMessage",lastMessage);			
		service.prefs.putString("TwitterlastReceivedMessageNumber",lastPostId);			
		service.prefs.putString("TwitterlastReceivedFromFriendID",lastFriendId);			
		service.prefs.putString("TwitterlastReceivedFromSourceID",lastSourceId);			
		service.prefs.putString("TwitterlastReceivedFromType",lastType);			
		service.prefs.putString("TwitterlastReceivedNow",lastNow);			
		service.prefs.putString("TwitterlastReceivedCheckFromTime",lastCheckFromTime);						
		service.prefs.putString("TwitterlastReceivedCreatedTime",lastCreatedTime);						
		service.prefs.putString("TwitterlastReceivedUpdatedTime",lastUpdatedTime);						
		service.prefs.putString("TwitterlastReceivedLikes",lastLikes);						
		service.prefs.putString("TwitterlastReceivedComments",lastComments);						
		service.prefs.putString("TwitterlastReceivedCommentsCount",lastCommentsCount);						
		service.prefs.putString("TwitterlastReceivedAttribution",lastAttribution);						
		service.prefs.putString("TwitterlastReceivedAttachment",lastAttachment);						
		service.prefs.putString("TwitterlastReceivedAppData",lastAppData);	
		service.prefs.putString("TwitterlastReceivedContentTitle",lastContentTitle);						
		service.prefs.putString("TwitterlastReceivedContentMessage",lastContentMessage);							
		service.prefs.putString("TwitterlastReceivedContentPic",lastContentPic);
		service.prefs.putString("TwitterlastReceivedSubtitle",lastSubtitle);			
		service.prefs.putString("TwitterlastReceivedSpokenReply",lastSpokenReply);
		service.prefs.putString("TwitterlastReceivedPhotoIDs",lastPhotoIds);
		service.prefs.putString("TwitterlastMessageReceived",Long.toString(lastMessageTime));			
		service.prefs.putString("TwitterrepliedToLastMessage","false");				
		service.prefs.putString("TwittercurrentProximity", BackgroundService.proximitySensor.isNear() ? "true" : "false");
	}
	
	/**
	 * Joins the fbid of each media entry whose type is "photo" with commas, skipping empty ids;
	 * for example, entries photo 11, link, photo 12 give "11,12". The first entry that lacks a
	 * needed key stops the loop but keeps the ids collected so far.
	 */
	private String collectPhotoFbids(JSONArray jsonMedia) {
		
		StringBuffer result = new StringBuffer();
		
		try {
			for (int i=0;i<jsonMedia.length();i++) {
				JSONObject jobject = jsonMedia.getJSONObject(i);
				String type = jobject.getString("type");
				if (type != null && type.equals("photo")) {
					JSONObject photo = jobject.getJSONObject("photo");
					if (photo != null) {
						String fbid = photo.getString("fbid");
						if (fbid != null && !fbid.equals("")) {
							if (result.length() > 0) {
								result.append(",");
							}
							result.append(fbid);
						}
					}
				}
			}
		}
		catch (Exception e) {
			
		}
		return result.toString();
	}

	/**
	 * Wraps one message as the parts list that processNextBundle and the awaitingPost answer read
	 * from.
	 */
	private ArrayList singletonList(String message) {
		ArrayList result = new ArrayList();
		result.add(message);
		return result;
	}

    /**
     * Joins the array's values as longs separated by commas; for example, [12, 34] gives "12,34"
     * and an empty array gives "". A value that is not a number stops the loop and returns what
     * was joined before it.
     */
    private String joinLongs(JSONArray json) {
    	
    	StringBuffer sb = new StringBuffer();
    	
    	try {
    		for (int i=0;i<json.length();i++) {
    			long id = json.getLong(i);
    			if (sb.length() > 0) {
    				sb.append(",");
    			}
    			sb.append(Long.toString(id));
    		}
    	}
    	catch (Exception e) {
    		
    	}
    	return sb.toString();
	}

	/**
	 * Only sets the mode identity and registers with the recognition manager; no grammar is loaded
	 * here.
	 */
	public TwitterFeedMode(ActivityMain act, RecognitionManager rm) {
		super(act,rm);
		modeIdentifier = 10041;
		modeName = "TwitterFeed";
		ReadLanguage = "ReadTwitterLanguage";
		rm.registerMode(this);
	}

	/**
	 * Loads TwitterFeed/TwitterFeed.jsgf with its keywords but does not call registerMode. If
	 * loading fails, the error is logged and the mode runs without that grammar.
	 */
	public TwitterFeedMode(RecognizerManager service, RecognitionManager rm) {
		super(service,rm);
		modeIdentifier = 10041;
		modeName = "TwitterFeed";
		ReadLanguage = "ReadTwitterLanguage";
		RuleGrammar rg1;
		
		try {
			rg1 = rm.loadGrammarFile(modeName+"/"+modeName+".jsgf",this);				
			rg1.setKeywords(new String[]{"twitter","reply","retweet","discard","tweet","tweets"});		
			ruleGrammars.add(rg1);

		} catch (Exception e1) {
			service.logDebug("Failed to load grammar: "+modeName+".jsgf");
			service.logException(e1);
		}
		
	}
    /**
     * Splits a comma-separated id list into photoIdList and copies the same entries into
     * imageUrls; for example, "1,2" gives both lists "1" and "2". A list with no tokens, such as
     * "" or ",,", leaves both lists null. The shared image cache is created on first use.
     */
    public void loadPhotos(String pictureList, boolean triggerDownload) {
		
    	if (lastPhotoSpec == null || !lastPhotoSpec.equals(pictureList)) {
			imageUrls = null;
			photoIdList = null;
    		
    		if (Utility.cache == null) {
    			Utility.cache = new ImageLoader();
    		}
    		try {
	    		ArrayList temp = new ArrayList();
		    	StringBuffer sb = new StringBuffer();
	    		StringTokenizer st = new StringTokenizer(pictureList,",");
	    		while (st.hasMoreTokens()) {
	    			if (sb.length() > 0) {
	    				sb.append(",");
	    			}
	    			String url = st.nextToken();		    			
	    			sb.append(url);
	    			temp.add(url);		    			
	    		}
		    	if (sb.length() > 0) {
		    		imageUrls = new ArrayList();
		    		photoIdList = temp;
		    		Iterator i2 = photoIdList.iterator();
			    	while (i2.hasNext()) {
			    		String url = (String)i2.next();
			    		imageUrls.add(url);
			    	}
		    	}
    		}
    		catch (Exception e) {
    			
    		}
    	}
	}

	/**
	 * Synchronized, so one bundle is processed at a time; the bundle is handled before the call
	 * returns, and the call reports true. Each call replaces the stored AVXMessage, so it refers
	 * to the newest job.
	 */
	public synchronized boolean enqueue(AVXMessage message, Bundle b){
		avxMessage = message;
		pendingBundles.add(b);
		processNextBundle();
		return true;
	}

	/** The name AVXMessage hands a TWITTER:FEED job over by. */
	public boolean handleFeed(AVXMessage message, Bundle b) { return enqueue(message, b); }

	/**
	 * Tags end with ":<number>", the feed position, which is parsed from after the last colon
	 * before any branch runs, so a tag without a numeric tail throws. The volume is set to half
	 * first. Link branches cut the id from the text between the first colon at index 10 or later
	 * and the last colon; for example, "PROFILELINK:abc:3" gives id "abc" and position 3.
	 */
	@Override
	public void buttonClick(View view) {
		parent.setVolume(0.5f);
		final String tag = (String)view.getTag();
		if (tag != null) {
			final int parseInt = Integer.parseInt(tag.substring(tag.lastIndexOf(":")+1));
			if (tag.contains("MAIN:")){
				// nothing to do for the main entry
			}
			else if (tag.contains("PROFILELINK:")) {
				String temp = tag.substring(tag.indexOf(":",10)+1);
				String linkID = temp.substring(0,temp.lastIndexOf(":"));
				// The profile id goes to the image viewer as both "uid" and "pic". The viewer is
				// launched through the parent and, when a service is present, through the speech
				// service as well.
				Intent intent = new Intent(parent, ImageViewer.class);						
				Bundle b = new Bundle();
				b.putString("uid",linkID);
				b.putString("pic",linkID);
				intent.putExtras(b);
				if (parent != null) {
					parent.launchIntent(intent);
				}
				if (service != null) {
					service.speechService.startActivity(intent);	
				}
			}
			else {
				// Subtitle and friend taps open the friend view on a new thread, and a friend tap
				// uses the feed item's alias with "BD" removed. These checks are not exclusive, so
				// one tag can trigger several of them and then a retweet or reply.
				if (tag.contains("SUBTITLE:")) {
					String temp = tag.substring(tag.indexOf("SUBTITLE:")+"SUBTITLE:".length());
					final String linkID = temp.substring(0,temp.lastIndexOf(":"));	
					final TwitterFriendsMode fm = (TwitterFriendsMode)parent.twitterFriendsMode;
					if (fm != null) {
						new Thread(new Runnable() {
							public void run() {										
								fm.showFriend(0,linkID);
							}
						}).start();						
					}
				}
				if (tag.contains("FRIEND:")) {
					final TwitterFriendsMode fm = (TwitterFriendsMode)parent.twitterFriendsMode;
					if (fm != null) {
						new Thread(new Runnable() {
							public void run() {										
								FeedItem entry = parent.getFeedItem(parseInt);
								if (entry != null) {
									String lookup = entry.alias.replace("BD", "");
									fm.showFriend(0,lookup);
								}
							}
						}).start();						
					}
				}				
				// Retweet and reply buttons reuse handleSwipe with the post position: left for
				// retweet, right for reply.
				if (tag.contains("RETWEET:")) {
					handleSwipe("Post",Integer.toString(parseInt),0,"LEFT");
				}
				else if (tag.contains("REPLY:")) {
					handleSwipe("Post",Integer.toString(parseInt),0,"RIGHT");
				}
				else if (tag.contains("CONTENTLINK:")) {						
					if (twitter == null && parent != null) {
						twitter = parent.twitterAccessor;
					}
					// The link is opened on a new thread. A feed item with a photo list in extra
					// opens the image viewer with the lists built by loadPhotos; otherwise the
					// link id is parsed as a URI and opened with ACTION_VIEW.
					new Thread(new Runnable() {
						public void run() {
							String temp = tag.substring(tag.indexOf(":",10)+1);
							String linkID = temp.substring(0,temp.lastIndexOf(":"));
							Intent intent = null;
							FeedItem fi = parent.getFeedItem(parseInt);
							if (fi.extra != null && !fi.extra.equals("")) {
								loadPhotos(fi.extra,true);
								intent = new Intent(parent, ImageViewer.class);						
								Bundle b = new Bundle();
								b.putStringArrayList("images", imageUrls);
								b.putStringArrayList("pids", photoIdList);
								intent.putExtras(b);								

							}
							else {
								Uri uri = Uri.parse(linkID);
								intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(uri);
							}
							if (parent != null) {
								parent.launchIntent(intent);
							}
						}
					}).start();
				}
			}					
		}
	}

	@Override
	public boolean handleSwipe(String item, String tag, int flags, String direction) {
		
		boolean result = true;
		int postion = Integer.parseInt(tag);
		FeedItem entry = parent.getFeedItem(postion);
		if (entry == null) {
			result = false;
		}
		else {
			String key = entry.key;
			if (direction.equals("LEFT")) {
		    	if (item.startsWith("Post")) {
		    		TwitterMode mode = (TwitterMode)parent.twitterMode;
		    		mode.retweet(key);
		    	}				
		    	else {
		    		return false;
		    	}
			}
			if (direction.equals("RIGHT")) {
		    	if (item.startsWith("Post")) {	
		    		String label = entry.value;
		    		if (label != null) {
			    		int i1 = label.lastIndexOf("@");
			    		if (i1 >= 0) {
			    			String alias = label.substring(i1+1);
				    		TwitterMode cf = (TwitterMode)parent.twitterMode;
				    		cf.startEntry(null,alias,key,null);
			    		}
		    		}
		    	}				
		    	else {
		    		return false;
		    	}
			}			
		}
		return result;
	}

	/**
	 * Makes two passes over the candidates. The first lowercases each one and handles reply and
	 * retweet phrases while awaitingReplyChoice, and photo requests when the tweet has photos. The
	 * second matches the text as recognized: affirmatives act on the first pending state among
	 * hasMoreParts, awaitingPost, awaitingReplyChoice and awaitingCustomReply; "no" and "cancel"
	 * end with "OK"; discard, stop, hold and pause act on the queue. With no match, pendingSpeech
	 * is repeated once; otherwise the flags are cleared and the job completed.
	 */
	@Override
	public boolean handleVoiceResults(ArrayList results) {
		
		boolean result = false;
		
		// process results from recognize API
		if (results != null) {
			Iterator i = results.iterator();
			while (i.hasNext()) {
				String result2 = ((String)i.next()).toLowerCase();
				if (awaitingReplyChoice) {
			    	if (result2.startsWith("yes reply") || result2.startsWith("reply") ||
			    		result2.startsWith("yes re tweet") || result2.startsWith("re tweet") ||
			    		result2.startsWith("yes retweet") || result2.startsWith("retweet")) {
			    				    		
						service.speechService.echo(result2,1);
						ArrayList l = new ArrayList();
						// A leading "yes " is four characters, so "yes retweet this" is forwarded
						// as "retweet this".
						if (result2.startsWith("yes reply")) {
							result2 = result2.substring(4);
						}
						if (result2.startsWith("yes re tweet")) {
							result2 = result2.substring(4);
						}
						if (result2.startsWith("yes retweet")) {
							result2 = result2.substring(4);
						}		
						l.add(result2);								
						service.prefs.putString("currentProximity", BackgroundService.proximitySensor.isNear() ? "true" : "false");
						service.speechService.handleCommand(l);						
						awaitingReplyChoice = false;
						awaitingPost = false;
						pendingSpeech = null;	
				    	return true;
			    	}
				}		    	
				// A photo request turns listening off, says that messages are held, and holds the
				// TWITTER:FEED source. It then opens the image viewer with the tweet's photo lists
				// from loadPhotos.
				if (lastPhotoIds != null && !lastPhotoIds.equals("")) {
			    	if (result2.contains("picture") || result2.contains("photo")) {
						service.speechService.echo(result2,1);
						ArrayList l = new ArrayList();											
						service.prefs.putString("currentProximity", BackgroundService.proximitySensor.isNear() ? "true" : "false");
						service.speechService.handleCommand(l);						
						awaitingReplyChoice = false;
						awaitingPost = false;
						BackgroundService.listening = false;
						Intent intent = new Intent("android.intent.action.MAIN");
						intent.setComponent(new ComponentName(service.speechService.getBaseContext().getPackageName(), "com.mellano.voicerec.ImageViewer"));
						if (twitter == null && service != null) {
							twitter = service.twitterAccessor;
						}
						service.speechService.speak("messages held, say continue when done",2,this);										
						loadPhotos(lastPhotoIds,true);
						Bundle b = new Bundle();
						b.putStringArrayList("images", imageUrls);
						b.putStringArrayList("pids", photoIdList);
						intent.putExtras(b);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						BackgroundService.messageQueue.holdSource("TWITTER:FEED",true);
						pendingSpeech = null;
						service.speechService.getApplication().startActivity(intent);
				    	return true;
			    	}
				}
			}
			// second pass: confirmations and queue commands, on the results as recognized
			boolean finished = false;
			Iterator i2 = results.iterator();
			while (i2.hasNext()) {
				String result2 = (String)i2.next();
				// Affirmatives are candidates containing "yes" or "please", or starting with "ok";
				// case matters here because this pass does not lowercase.
				if (result2.contains("yes") || result2.contains("please") || result2.startsWith("ok")) {
					// Reads the next part with a row carrying only the sender name, then asks
					// entry 4 if parts remain, or entry 1 once the last part was read.
					if (hasMoreParts) {
						service.speechService.echo(result2,1);
						ArrayList l1 = new ArrayList();
						l1.add(new String[]{"","","","",lastFromName,""});
						String prefix = TwitterAccessor.joinStrings(l1);
						service.speechService.speakWithDisplay((String)messageParts.get(partIndex++),0,
								this,12,prefix,null,null,TextUtils2.toLocale(currentState.getString(ReadLanguage,true)),null);
						if (messageParts != null && messageParts.size() > partIndex) {
							responseText = getResponse(modeName+"/"+modeName,4);
							hasMoreParts = true;
						}
						else {
							responseText = getResponse(modeName+"/"+modeName,1);
							hasMoreParts = false;
						}
						service.speechService.speak(responseText,1,this);
						return true;
					}
					// Reads the held tweet with the full display row. When responseText is empty,
					// the message is spoken and shown together; otherwise responseText is spoken
					// and the message only shown. The reply question follows, using entry 13 when
					// there are photos, and awaitingReplyChoice replaces awaitingPost.
					if (awaitingPost) {
						service.speechService.echo(result2,1);
						messageParts = singletonList(lastMessage);
				    	partIndex = 0;
						ArrayList l1 = new ArrayList();						
						l1.add(new String[]{Integer.toString(modeIdentifier),lastPostId,lastFriendId,lastPic,lastFromNameTitle,lastCreatedTime,lastLikes,lastCommentsCount,lastAttribution,
								lastContentTitle,lastContentMessage,lastContentPic,lastSubtitle,lastSpokenReply,lastPhotoIds});

						String prefix = TwitterAccessor.joinStrings(l1);
						if (responseText.equals("")) {
					    	service.speechService.speakWithDisplay((String)messageParts.get(partIndex++),0,
									this,12,prefix,this,"Post",TextUtils2.toLocale(currentState.getString(ReadLanguage,true)),null);
						}
						else {
							service.speechService.speak(responseText,0,this);										
							service.speechService.display(prefix+(String)messageParts.get(partIndex++),12,this,"Post");
						}
						if (messageParts != null && messageParts.size() > partIndex) {
							responseText = getResponse(modeName+"/"+modeName,4);							
							hasMoreParts = true;
						}
						else {
							if (lastPhotoIds == null || lastPhotoIds.equals("")) {								
								responseText = getResponse(modeName+"/"+modeName,1);
							}
							else {
								responseText = getResponse(modeName+"/"+modeName,13);								
							}
						}
						service.speechService.speak(responseText,1,this);										
						pendingSpeech = responseText;
						awaitingReplyChoice = true;
						awaitingPost = false;
				    	return true;
					}
					// A plain yes to the reply question forwards "reply" as the command.
					if (awaitingReplyChoice && !hasMoreParts) {
						service.speechService.echo(result2,1);
						ArrayList l = new ArrayList();
						l.add("reply");							
						service.prefs.putString("currentProximity", BackgroundService.proximitySensor.isNear() ? "true" : "false");
						service.speechService.handleCommand(l);						
						awaitingReplyChoice = false;
						awaitingPost = false;
						pendingSpeech = null;	
				    	return true;
					}
					if (awaitingCustomReply) {
						service.speechService.echo(result2,1);
						ArrayList l = new ArrayList();
						l.add(pendingChoice);							
						service.prefs.putString("currentProximity", BackgroundService.proximitySensor.isNear() ? "true" : "false");
						service.speechService.handleCommand(l);						
						awaitingCustomReply = false;
						awaitingPost = false;
						pendingChoice = null;
						pendingSpeech = null;	
				    	return true;
					}
				}
		    	// Each branch from here returns or breaks, so the first candidate that matches one
		    	// decides; an affirmative with no pending state also falls through to these
		    	// checks.
		    	if (result2.startsWith("no")){
		    		service.speechService.echo(result2,1);
		    		finished = true;
		    		break;
		    	}
		    	else if (result2.contains("cancel")) {
		    		service.speechService.echo(result2,1);
		    		finished = true;
		    		break;
		    	}
		    	else if (result2.contains("discard") || result2.contains("stop")) {
		    		service.speechService.echo(result2,1);
		    		// clear all messages in the twitter queue
		    		BackgroundService.messageQueue.discard("TWITTER:",BulletProofDatabase.firstName);
					service.speechService.speak("Remaining messages discarded",2,this);										
		    		return true;
		    	} 
		    	else if (result2.contains("hold") || result2.contains("pause")) {
		    		// Hold or pause puts the current bundle back on its queue and holds the
		    		// TWITTER: sources; with "all", the email, XMPP, SMS, Plus and Facebook
		    		// sources are held too.
		    		service.speechService.echo(result2,1);
		    		// put the tweet back on its queue, to be read when the queue is released
		    		BackgroundService.messageQueue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "TWITTER:FEED", currentBundle, 4);
		    		if (result2.contains("all")) {
			    		BackgroundService.messageQueue.hold("EMAIL:",true);
			    		BackgroundService.messageQueue.hold("XMPP:",true);
			    		BackgroundService.messageQueue.hold("SMS:",true);
			    		BackgroundService.messageQueue.hold("PLUS:",true);
			    		BackgroundService.messageQueue.hold("FACEBOOK:",true);
						service.speechService.speak("holding all your messages",2,this);										
		    		}
		    		else {
						service.speechService.speak("holding twitter messages",2,this);										
		    		}
		    		BackgroundService.messageQueue.hold("TWITTER:",true);
		    		pendingSpeech = null;
		    		return true;
		    	} 
			}
			if (finished) {
				pendingSpeech = null;
				service.speechService.speak("OK",2,this);
				return true;
			}
		}
    	// When nothing matched, the pending text is said once and cleared, so a second miss
    	// reaches the else branch, which clears every flag and completes the job.
    	if (pendingSpeech != null) {
			service.speechService.speak(pendingSpeech,1,this);										
    		pendingSpeech = null;
    		result = true;
    	}
    	else {
	    	awaitingReplyChoice = false;
	    	awaitingPost = false;
	    	awaitingCustomReply = false;
	    	messageProcessingCompleted();
    	}
		return result;
	}

	/**
	 * Reads the feed item's source text aloud in the ReadLanguage locale, or a fixed notice when
	 * the text is empty; an unknown position does nothing.
	 */
	@Override
	public void listItemSelected(String items, String tag,
			int Flags) {
		
		int postion = Integer.parseInt(tag);
		FeedItem entry = parent.getFeedItem(postion);
		if (entry != null) {
			String text = entry.source;
			if (text == null || text.equals("")) {
				parent.speak("there was no text on this post",-1);
			}
			else {
				parent.speakInLanguage(text,-1,TextUtils2.toLocale(currentState.getSetting(ReadLanguage)),null);
			}
		}
	}


	/**
	 * Completes the held job once; clearing the field makes later calls do nothing until enqueue
	 * stores a new message.
	 */
	@Override
	public void messageProcessingCompleted() {
		if (avxMessage != null) {
			avxMessage.complete();
			avxMessage = null;
		}
	}


	/**
	 * Starts with a "say that again" reply. When allComplete is set, the mode is -1, and if no
	 * action changes it the method returns false without speaking. Parses failing checkRuleParse
	 * are skipped, and the text of the last parse no action took becomes the action shown at the
	 * end once the parses run out. Each action may break out, return early or continue to the next
	 * parse.
	 */
	@Override
	public boolean processParseResults(String action, Vector resultVec, boolean allComplete) {
		boolean result = true;
		responseMode = modeIdentifier;
		responseText = "I'm sorry can you say that again?";
		extraResult = null;
		if (allComplete) {
			responseMode = -1;
		}

		// text of the last parse that no action handled; shown if the results run out
		String unhandledAction = "";
		Iterator i = resultVec.iterator();
	    while (true) {
	    	if (!i.hasNext()) {
	    		action = unhandledAction;
	    		break;
	    	}
	        RuleParse rp = (RuleParse) i.next();
	        if (!checkRuleParse(rp)) {
	        	continue;
	        }
			lastAction = (String)parser.getTagValue("action",rp);
			responseId = (String)parser.getTagValue("responseID",rp);

			if (lastAction.equals("ReplayTwitter")) {
				loadLastMessage();
				String isTweet = (String)parser.getTagValue("isTweet",rp);
				// A bare replay, without the tweet tag, yields to e-mail, XMPP or generic messages
				// received after the held tweet, or to any of them when no tweet is known.
				// Breaking here leaves the default reply. For example, an e-mail time of 2000
				// against a tweet time of 1500 breaks out.
				if (isTweet.equals("")) {
					String lastTime = parent.db.getString("EmaillastMessageReceived",true);
					if (lastTime != null && (lastFriendId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
					lastTime = parent.db.getString("XmpplastMessageReceived",true);
					if (lastTime != null && (lastFriendId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
					lastTime = parent.db.getString("lastMessageReceived",true);
					if (lastTime != null && (lastFriendId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
				}
				// With no known tweet, entry 6 is spoken. Otherwise entry 5 names the sender, the
				// tweet is spoken with its full display row, and responseText is emptied so
				// nothing more is said at the end; the tweet counts as unreplied again.
				if (checkEnabled()) {
					parent.showUserText(action,1);
					action = "";						
					if (lastFriendId == null) {
						responseText = getResponse(modeName+"/"+modeName,6);
						responseMode = 10000;
					}
					else {
						responseText = getResponse(modeName+"/"+modeName,5);
						responseText = responseText.replace("&contactname", lastFromNameTag);
						parent.speakWithMode(responseText,9999,1);
						ArrayList l1 = new ArrayList();						
						l1.add(new String[]{Integer.toString(modeIdentifier),lastPostId,lastFriendId,lastPic,lastFromNameTitle,lastCreatedTime,lastLikes,lastCommentsCount,lastAttribution,
								lastContentTitle,lastContentMessage,lastContentPic,lastSubtitle,lastSpokenReply,lastPhotoIds});
										
						String prefix = TwitterAccessor.joinStrings(l1);
						parent.speakWithDisplay(lastMessage,0,1,
								12,prefix,this,"Post",TextUtils2.toLocale(currentState.getSetting(ReadLanguage)),null);
						responseMode = 10000;
						responseText = "";
						action = "";							
						repliedToLastMessage = false;
						currentState.putString("TwitterrepliedToLastMessage","false");			
					}
				}
				break;
			}
			else if (lastAction.equals("CheckTwitter")) {
				if (checkEnabled()) {
					// An empty maxPostsToDisplay tag means 0. A positive result from checkTwitter
					// leaves nothing more to say, zero keeps entry 6, and negatives choose entry
					// 14 for -5, entry 15 for -6 and entry 7 otherwise. Only non-negative results
					// are logged to history.
					String maxPosts = (String)parser.getTagValue("maxPostsToDisplay",rp);
					int max = 0;
					if (!maxPosts.equals("")) {
						max = Integer.parseInt(maxPosts);
					}
					parent.showUserText(action,1);
					action = "";
					responseText = getResponse(modeName+"/"+modeName,6);
					int checkComplete = parent.checkTwitter(max);
					if (checkComplete > 0) {
						responseText = "";
					}
					else if (checkComplete < 0) {
						if (checkComplete == -5) {
							responseText = getResponse(modeName+"/"+modeName,14);								
						}
						else if (checkComplete == -6) {
							responseText = getResponse(modeName+"/"+modeName,15);								
						}
						else {
							responseText = getResponse(modeName+"/"+modeName,7);								
						}
						println("Twitter check error code:"+Integer.toString(checkComplete));
					}
					if (checkComplete >= 0) {
						logHistory("check twitter","check twitter");
					}
					responseMode = 0;
				}
				break;
			}
			else if (lastAction.equals("DiscardMessages")) {
				// When disabled, this returns false at once, so the reply chosen by checkEnabled
				// is not spoken here.
				if (checkEnabled()) {
					responseText = getResponse(modeName+"/"+modeName,10);
					parent.discardMessages("TWITTER:",BulletProofDatabase.firstName);
					responseMode = 0;
				}
				else {
					return false;
				}
				break;
			}				
			else if (lastAction.equals("CommentPost")) {
				
			    // Reply utterances yield to newer messages from other sources in the same way as a
			    // bare replay. The held tweet must be under ten minutes old (600000 ms) for a
			    // reply or retweet to run; an older or missing tweet falls through to the next
			    // parse.
			    String isTweet = (String)parser.getTagValue("commentType",rp);
			    loadLastMessage();
				if (action.startsWith("reply")) {
					String lastTime = parent.db.getString("EmaillastMessageReceived",true);
					if (lastTime != null && (lastPostId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
					lastTime = parent.db.getString("XmpplastMessageReceived",true);
					if (lastTime != null && (lastPostId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
					lastTime = parent.db.getString("lastMessageReceived",true);
					if (lastTime != null && (lastPostId == null || Long.parseLong(lastTime) > lastMessageTime)) {
						break;
					}
				}
				if (!(lastPostId == null || lastPostId.equals("")) && System.currentTimeMillis()-lastMessageTime < 10*60*1000) {
					if (checkEnabled()) {
						parent.showUserText(action,1);
						unhandledAction = "";							
						responseMode = 0;

						// A retweet speaks entry 9 and retweets on a new thread, using the stored
						// comment id in place of the post id when it is set.
						if (isTweet.equals("Retweet")) {
							responseText = getResponse(modeName+"/"+modeName,9);

							new Thread(new Runnable() {
								public void run() {				
									String commentTweetId = parent.db.getString("TwitterlastReceivedCommentID",true);
									String tweetId = lastPostId;
									if (commentTweetId != null && !commentTweetId.equals("")) {
										tweetId = commentTweetId;
									}
									TwitterMode fm = (TwitterMode)parent.twitterMode;
									fm.retweet(tweetId);		
								}
							}).start();
							parent.speak(responseText,responseMode);
							return result;
						}
						// A reply starts an entry to the alias after the last "@" of the sender,
						// so "Ann @ann" gives "ann"; a sender without "@" moves on to the next
						// parse. When disabled, the loop ends.
						String fromName = lastFromNameTitle;
						if (fromName != null) {
				    		int i1 = fromName.lastIndexOf("@");
				    		if (i1 >= 0) {
				    			String alias = fromName.substring(i1+1);
								TwitterMode cf = (TwitterMode)parent.twitterMode;
								cf.startEntry(null,alias,lastPostId,null);
								return result;
				    		}					    		
						}
						continue;
					}
					break;
				}
			}
			unhandledAction = action;
	    }
		// The extra result is passed on, and the follow-up is cleared when there is none. The
		// collected action is shown and the reply spoken, each only when non-empty.
		parser.setExtraResult(this,extraResult);
        if (extraResult == null)
        	parser.setFollowUp(this,null);
		if (allComplete && responseMode == -1) {
			result = false;
		}
		else {
			if (!action.equals("")) {
				parent.showUserText(action,1);
			}
			if (!responseText.equals("")) {
				parent.speak(responseText,responseMode);
			}
		}
		return result;
	}


	@Override
	public void resetGrammarsRemote() {	  		
		super.resetGrammarsRemote();
	}


	/**
	 * Code 0 schedules the job's timeout with 30. Code 1 while a question is pending cancels the
	 * timeout and listens for the answer; code 1 with nothing pending does nothing. Code 2
	 * completes the job and returns false, and other codes return true.
	 */
	@Override
	public boolean speechCompleted(int messageCode) {
		
		boolean result = true;
		
		if (messageCode == 0) {
			if (avxMessage != null) {
				avxMessage.scheduleTimeout(30);
			}
		}
		else if (messageCode == 1 && (awaitingPost || awaitingReplyChoice || hasMoreParts || awaitingCustomReply)) {
			// a question is pending: listen for the answer
			if (avxMessage != null) {
				avxMessage.cancelTimeout();
			}
			service.speechService.listen(this);			
		}
		else if (messageCode == 2) {
	    	messageProcessingCompleted();
	    	result = false;
		}
		
		return result;
	}


	@Override
	public void speechReady() {
		// louder when the phone is held close
		if (BackgroundService.proximitySensor.isNear()) {
			service.speechService.setVolume(0.8f);
		}
		else {
			service.speechService.setVolume(0.05f);				    					
		}
	}
	
}

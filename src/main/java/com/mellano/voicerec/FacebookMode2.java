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
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMode2 extends VoiceModeHandler implements VoiceResultListener
{
	// state values used while waiting for the user's answer to a prompt
	private AVXMessage currentMessage;
	private String spokenPrompt = null;
	private String birthdayPostPrompt = null;
	private boolean awaitingCommentPrompt;
	private boolean awaitingRepliesPrompt;
	private boolean awaitingMessageReply;
	private boolean awaitingBirthdayReply;
	boolean repliedToLastMessage = true;
	static boolean birthdayPending = false;
	
	String pendingText;
	String pendingSource;
	ArrayList pendingRecords;
	String pendingParse;
	String pendingSpeech;
	
	String action;
	String responseText;
	String responseId;
	int resultCode;
	
	ArrayList pendingReplies;
	int replyIndex;
	
	ApiClient photoLookup;
	FeedQuery fqlClient;
	ArrayList photoUrls;
	ArrayList photoPids;
	private String lastPhotoIds;
	
	static long lastReceivedTime;
	static String lastMessage;
	static String lastMessageNumber;
	static String fromNameTag;
	static String fromNameTitle;
	static String fromName;
	static String fromPic;
	static String fromFriendId;
	static String fromSourceId;
	static String fromType;
	static String nowTime;
	static String checkFromTime;
	static String createdTime;
	static String updatedTime;
	static String likes;
	static String comments;
	static String commentsCount;
	static String attribution;
	static String attachment;
	static String appData;
	static String contentTitle;
	static String contentMessage;
	static String contentPic;
	static String subtitle;
	static String spokenReply;
	static String photoIds;
	
	ArrayList pendingBundles = new ArrayList();
	ArrayList pendingBirthdays = new ArrayList();
	static Bundle currentBundle;
	
	public FacebookMode2(ActivityMain activity,RecognitionManager recognitionManager)
	{
		super(activity,recognitionManager);
		
		// configure this mode
		modeIdentifier = 10037;
		modeName = "FacebookFeed";
		ReadLanguage = "ReadFacebookLanguage";
		
		recognitionManager.registerMode(this);
	}
	
	public FacebookMode2(RecognizerManager manager,RecognitionManager recognitionManager)
	{
		super(manager,recognitionManager);
		modeIdentifier = 10037;
		modeName = "FacebookFeed";
		ReadLanguage = "ReadFacebookLanguage";
		
		// load grammars for the default language
		try
		{
			RuleGrammar grammar = recognitionManager.loadGrammarFile(modeName + "/" + modeName + ".jsgf",this);
			grammar.setKeywords(new String[] {"facebook","comment","like","discard"});
			ruleGrammars.add(grammar);
		}
		catch (Exception e)
		{
			manager.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			manager.logException(e);
		}
	}
	
	private String extractValue(String aString,String name)
	{
		return ApiClient.extractField(aString,name);
	}
	
	private String extractListField(String aString,String name)
	{
		return ApiClient.extractList(aString,name);
	}
	
	private static boolean isNumericId(String aString)
	{
		if (aString == null || aString.length() == 0)
			return false;
		for (int i = 0;i < aString.length();i++)
		{
			char c = aString.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}
	
	private static String quoteFqlString(String aString)
	{
		if (aString == null)
			return "";
		return aString.replace("\\","\\\\").replace("'","\\'");
	}
	
	private String collectPhotoIds(JSONArray anArray)
	{
		StringBuffer sb = null;
		
		try
		{
			for (int n = 0;n < anArray.length();n++)
			{
				JSONObject element = anArray.getJSONObject(n);
				// determine the type of the json object
				
				String anObjectType = element.getString("type");
				if (anObjectType != null && anObjectType.equals("photo"))
				{
					// use the fbid value as the object_id value
					JSONObject photoDetails = element.getJSONObject("photo");
					if (photoDetails != null)
					{
						String objectId = photoDetails.getString("fbid");
						if (objectId != null && !objectId.equals(""))
						{
							if (sb == null)
								sb = new StringBuffer();
							else
								sb.append(",");
							sb.append(objectId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return (sb == null) ? "" : sb.toString();
	}
	
	
	private String collectFromIds(JSONArray anArray)
	{
		StringBuffer sb = null;
			
		try
		{
			for (int n = 0;n < anArray.length();n ++)
			{
				long fbid = anArray.getLong(n);
				if (sb == null)
					sb = new StringBuffer();
				else
					sb.append(",");
				sb.append(Long.toString(fbid));
			}
		}
		catch (Exception e)
		{
		}
		
		return (sb == null) ? "" : sb.toString();
	}
	
	private String formatComments(String aMessageText,String aFromName,String aNow,String aCreated,String anUpdated,String aCheckFromTime,String aComments,String aSpeakingStyle)
	{
		String aReply = aMessageText;
		
		// only look at the comments if no checkFromTime was given or the post was created before it
		if (aCheckFromTime.equals("") || Long.valueOf(aCreated) <= Long.valueOf(aCheckFromTime))
		{
			String list = extractListField(aComments,"comment_list");
			if (list != null)
			{
				// walk through the comments and describe who commented, what they said and when
				JSONArray array = null;
				
				try
				{
					array = new JSONArray(list);
				}
				catch (Exception e)
				{
					return aReply;
				}
					
				FriendData friendData;
				FacebookGroupQuery groupQuery;
				FacebookPageQuery pageQuery;
					
				if (parent != null)
				{
					friendData = parent.friendData;
					groupQuery = parent.groupData;
					pageQuery = parent.pageData;
				}
				else
				{
					friendData = service.friendData;
					groupQuery = service.groupData;
					pageQuery = service.pageData;
				}
				
				StringBuffer sb = new StringBuffer();

				
				for (int n = 0;n < array.length();n++)
				{
					JSONObject element = null;
					
					try
					{
						element = array.getJSONObject(n);
						String commentId = "";
						try
						{commentId = element.getString("id");} catch (JSONException e) {}
						long fromId = 0;
						try {fromId = element.getLong("fromid");} catch (JSONException e) {}
						int time = 0;
						try {time = element.getInt("time");} catch (JSONException e) {}
						
						// with a checkFromTime only comments made after it are described, without one only a post updated after it was created has comments to describe
						if ((aCheckFromTime.equals("") && Long.valueOf(anUpdated) > Long.valueOf(aCreated)) || (!aCheckFromTime.equals("") && Long.valueOf(time) > Long.valueOf(aCheckFromTime)))
						{
							// the timestamp is in the format of the numbers of seconds after jan 1 1970
							// convert that to an absolute time
							long now = Long.parseLong(aNow);
							long diff = now - time;
							diff = diff * 1000;
							diff = System.currentTimeMillis() - diff;
							String timestamp = Long.toString(diff / 1000);
							
							String name = "";
							String pronoun = "their";
							
							// get the name and/or pronoun
							String[] friend = friendData.getUser(Long.toString(fromId));
							if (friend != null)
							{
								name = friend[1];
								String gender = friend[6];
								if (gender != null)
								{
									if (gender.equals("male"))
										pronoun = "his";
									else if (gender.equals("female"))
										pronoun = "her";
								}
							}
							else
							{
								String[] group = groupQuery.getUnignoredGroupByUid(Long.toString(fromId));
								if (group != null)
								{
									name = group[1];
								}
								else
								{
									String[] page = pageQuery.getUnignoredPageByUid(Long.toString(fromId));
									if (page != null)
										name = page[1];
								}
							}

							if (!name.equals(""))
							{
								if (sb.length() == 0 && !aSpeakingStyle.equals("message"))
								{
									// no prefix we have to use the form
									// from has commented on the subject's post, where the subject is either their pronoun or the name + apostrophe s depending on if they are the same person
									
									sb.append(name + " commented on ");
									if (name.equals(aFromName))
									{
										// they are the same
										sb.append(pronoun + " post");
									}
									else
									{
										// they are different
										sb.append(aFromName + "'s post");
									}
									
									currentState.saveState("FacebooklastReceivedCommentID",commentId);
								}
								else
								{
									// we just should say from commented, from commented
									if (aSpeakingStyle.equals("message"))
									{
										// we want to strip the surname off
										int pos = name.indexOf(" ");
										if (pos > 0)
											sb.append(name.substring(0,pos));
										else
											sb.append(name);
									}
									else
										sb.append(name);
									sb.append(" commented");
								}
								
								// have they asked for timestamps
								String speakTimestamps = null;
								if (parent != null)
									speakTimestamps = parent.database.getState("FacebookTimestamps");
								if (service != null)
									speakTimestamps = service.ruleParser.readState("FacebookTimestamps",true);
								
								if (!aSpeakingStyle.equals("message"))
								{
									// add how long ago the comment was made
									if (speakTimestamps != null && speakTimestamps.equals("Yes"))
										sb.append(" " + ApiClient.formatTimeAgo(timestamp));
								}
								
								if (aSpeakingStyle.equals("intro"))
								{
									// in intro mode we just need one comment name and can stop
									break;
								}
								else
								{
									// add the comment text after a comma
									String text = "";
									try {text = element.getString("text");} catch (JSONException e) {}
									sb.append(", " + text);
								}
							}
						}
					}
					catch (JSONException e)
					{}
				}
				
				if (sb.length() > 0)
					aReply = sb.toString();
			}
		}
		
		return aReply;
	}
	
	final void loadComments(String commentsList,String aMessageNumber,String now,int position)
	{
		JSONArray array = null;
		
		if (commentsList == null)
		{
			// no list was provided we need to get the comments for this post ourselves make a fql query
			String fql = "SELECT id, fromid, username, time, text, likes, now() FROM comment WHERE post_id = '" + quoteFqlString(aMessageNumber) + "' AND is_private = 0 ORDER BY time";
			if (fqlClient == null)
				fqlClient = new FeedQuery(parent);
			array = fqlClient.fetchFeed(fql);
		}
		else
		{
			try
			{
				array = new JSONArray(commentsList);
			}
			catch (Exception e)
			{}
		}
		
		if (array != null)
		{
			ArrayList details = new ArrayList();
			
			FriendData friendData;
			FacebookGroupQuery groupQuery;
			FacebookPageQuery pageQuery;
			
			if (parent != null)
			{
				friendData = parent.friendData;
				groupQuery = parent.groupData;
				pageQuery = parent.pageData;
			}
			else
			{
				friendData = service.friendData;
				groupQuery = service.groupData;
				pageQuery = service.pageData;
			}
			
			for (int n = 0;n < array.length();n++)
			{
				JSONObject element = null;
				
				try
				{
					element = array.getJSONObject(n);
					String commentId = "";
					try
					{commentId = element.getString("id");} catch (JSONException e) {}
					long fromId = 0;
					try {fromId = element.getLong("fromid");} catch (JSONException e) {}
					int time = 0;
					try {time = element.getInt("time");} catch (JSONException e) {}
					String text = "";
					try {text = element.getString("text");} catch (JSONException e) {}
					int likes = 0;
					try {likes = element.getInt("likes");} catch (JSONException e) {}
					// without a now value take the one returned by the query, it is kept for the remaining comments
					if (now == null)
						now = element.getString("anon");

					// the timestamp is in the format of the numbers of seconds after jan 1 1970
					// convert that to an absolute time
					long nowNum = Long.parseLong(now);
					long diff = nowNum - time;
					diff = diff * 1000;
					diff = System.currentTimeMillis() - diff;
					String timestamp = Long.toString(diff / 1000);

					String name = "";
					String pic = "";

					// get the name and pic
					String[] friend = friendData.getFriend(Long.toString(fromId));
					if (friend != null)
					{
						name = friend[1];
						pic = friend[4] + "href:" + friend[5];
					}
					else
					{
						String[] group = groupQuery.getGroupByUid(Long.toString(fromId));
						if (group != null)
						{
							name = group[1];
							pic = group[2] + "href:" + group[3];
						}
						else
						{
							String[] page= pageQuery.getPageByUid(Long.toString(fromId));
							if (page != null)
							{
								name = page[1];
								pic = page[2] + "href:" + page[3];
							}
							else
								println("Could not get details for " + Long.toString(fromId));
						}
					}

					// create the details info we need
					ArrayList file = new ArrayList();
					file.add(new String[] {Integer.toString(modeIdentifier),commentId,Long.toString(fromId),pic,name,timestamp,Integer.toString(likes),"","","","","","",name + " said " + text});
					String displayText = ApiClient.encodeRows(file);

					details.add(displayText + text);
				}
				catch (JSONException e)
				{}
			}
			
			if (commentsList == null)
			{
				// remove the loading comments item which was added below this item
				parent.removeItems(position + 1,1);
			}
			
			if (details.size() > 0)
			{
				if (parent != null)
				{
					if (commentsList == null)
						parent.addListItems(details,12,this,"Comments:" + aMessageNumber,position + 1,"ADD");
					else
						parent.addListItems(details,12,this,"Comments:" + aMessageNumber,0,"ADD");
				}
				else if (service != null)
				{
					service.activity.addListItems(details,12,this,"Comments:" + aMessageNumber,0,"ADD");
				}
			}
		}
	}
	
	private void restoreState()
	{
		// check the database to see if any more recent message has been received
		String timestamp = parent.database.readState("FacebooklastMessageReceived",true);
		if (timestamp != null)
		{
			// if there is a more recent message
			if (Long.parseLong(timestamp) > lastReceivedTime)
			{
				// restore these values we need
				lastReceivedTime = Long.parseLong(timestamp);
				lastMessage = parent.database.readState("FacebooklastReceivedMessage",true);
				lastMessageNumber = parent.database.readState("FacebooklastReceivedMessageNumber",true);
				fromFriendId = parent.database.readState("FacebooklastReceivedFromFriendID",true);
				fromSourceId = parent.database.readState("FacebooklastReceivedFromSourceID",true);
				fromType = parent.database.readState("FacebooklastReceivedFromType",true);
				nowTime = parent.database.readState("FacebooklastReceivedNow",true);
				checkFromTime = parent.database.readState("FacebooklastReceivedCheckFromTime",true);
				createdTime = parent.database.readState("FacebooklastReceivedCreatedTime",true);
				updatedTime = parent.database.readState("FacebooklastReceivedUpdatedTime",true);
				likes = parent.database.readState("FacebooklastReceivedLikes",true);
				comments = parent.database.readState("FacebooklastReceivedComments",true);
				commentsCount = parent.database.readState("FacebooklastReceivedCommentsCount",true);
				attribution = parent.database.readState("FacebooklastReceivedAttribution",true);
				attachment = parent.database.readState("FacebooklastReceivedAttachment",true);
				appData = parent.database.readState("FacebooklastReceivedAppData",true);
				contentTitle = parent.database.readState("FacebooklastReceivedContentTitle",true);
				contentMessage = parent.database.readState("FacebooklastReceivedContentMessage",true);
				contentPic = parent.database.readState("FacebooklastReceivedContentPic",true);
				subtitle = parent.database.readState("FacebooklastReceivedSubtitle",true);
				spokenReply = parent.database.readState("FacebooklastReceivedSpokenReply",true);
				photoIds = parent.database.readState("FacebooklastReceivedPhotoIDs",true);
				fromName = parent.database.readState("FacebooklastReceivedFromName",true);
				fromNameTag = parent.database.readState("FacebooklastReceivedFromNameTag",true);
				fromNameTitle = parent.database.readState("FacebooklastReceivedFromNameTitle",true);
				fromPic = parent.database.readState("FacebooklastReceivedFromPic",true);
				
				String replied = parent.database.readState("FacebookrepliedToLastMessage",true);
				repliedToLastMessage = replied != null && replied.equals("true");
				
				String currentProximity = parent.database.readState("FacebookcurrentProximity",true);
				ActivityMain.proximityMonitor.setNear(currentProximity.equals("true"));
			}
		}
	}
	
	private ArrayList singletonList(String aString)
	{
		// create and return a list containing only this one element
		ArrayList result = new ArrayList();
		result.add(aString);
		return result;
	}
	
	private boolean speakNextBirthday()
	{
		boolean result = true;
		
		if (pendingBirthdays != null && pendingBirthdays.size() != 0)
		{
			String[] element = (String[])pendingBirthdays.remove(0);
		
			String who = element[1];
			String reply;
			String card;
			String maleTitle;
			int prompt;
					
			if (element[6].equals("tomorrow"))
			{
				reply = "It's " + who + "'s Birthday tomorrow.";
				birthdayPostPrompt = null;
				spokenPrompt = null;
				
				awaitingBirthdayReply = false;
				awaitingMessageReply = false;
				
				maleTitle = who + "'s Birthday tomorrow";
				card = reply;
				prompt = 2;
			}
			else
			{
				reply = "It's " + who + "'s Birthday today. ";

				// We need to determine if the user is male or female for the pronoun
				String pronoun = "them";
				String gender = element[5];
				if (gender != null)
				{
					if (gender.equals("male"))
						pronoun = "him";
					else if (gender.equals("female"))
						pronoun = "her";
				}
				
				card = reply + "Would you like to wish " + pronoun + " a Happy Birthday?";
				birthdayPostPrompt = "post on " + who + "'s wall";
				spokenPrompt = card;
				
				awaitingBirthdayReply = true;
				awaitingMessageReply = false;
				
				maleTitle = who + "'s Birthday";
				prompt = 1;
				birthdayPending = true;
			}
			ArrayList file = new ArrayList();
			file.add(new String[] {Integer.toString(modeIdentifier),element[0],element[0] + "BD",element[4] + "href:" + element[7],maleTitle,"","","","","","","","",reply,card});
			String displayText = ApiClient.encodeRows(file);
			
			service.activity.addPromptCard(card,prompt,this,12,displayText,this,"Birthday");
		}
		else
			result = false;
		
		return result;
	}
	
	public void processNextBundle()
	{
		Bundle aBundle = (Bundle)pendingBundles.remove(0);
		currentBundle = aBundle;
		String fromFriendId = aBundle.getString("FriendID");
		String fromSourceId = aBundle.getString("SourceID");
		int type = aBundle.getInt("type");
		String messageNumber = aBundle.getString("post_id");
		String replyMode = aBundle.getString("HandleMode");
		String age = aBundle.getString("CurrentOrHistory");
		
		if (replyMode.equals("SpeakPrompt") || replyMode.equals("Speak") || replyMode.equals("Display"))
		{
			// stop any notification tone which is playing
			service.activity.stopNotificationTone();
			// wait five seconds before continuing
			try
			{
				Thread.sleep(5 * 1000);
			}
			catch (Exception e)
			{}
		}
		else
		{
			// this is a notification mode
			service.activity.setNotifyOnly(true);
		}
		
		String now = aBundle.getString("now");
		String created = aBundle.getString("created_time");
		String updatedTime = aBundle.getString("updated_time");
		String checkFromTime = aBundle.getString("checkFromTime");
		String message = aBundle.getString("message");
		String description = aBundle.getString("orig_description");
		if (description == null || description.equals("null"))
			description = "";
		String subtitleSource = aBundle.getString("orig_actor_id");
		
		FacebookMode2.fromFriendId = fromFriendId;
		FacebookMode2.fromSourceId = fromSourceId;
		FacebookMode2.fromType = Integer.toString(type);
		
		// store the server time of this message so the comment times can be worked out later
		FacebookMode2.nowTime = now;
		FacebookMode2.checkFromTime = checkFromTime;
		FacebookMode2.createdTime = created;
		FacebookMode2.updatedTime = updatedTime;
		// if we have received likes info extract the count of likes
		String likesCount = extractValue(aBundle.getString("likes"),"count");
		FacebookMode2.likes = likesCount.equals("") ? "0" : likesCount;
		
		FacebookMode2.comments = aBundle.getString("comments");
		// if we have received comments info extract the count of comments
		String count = extractValue(FacebookMode2.comments,"count");
		FacebookMode2.commentsCount = count.equals("") ? "0" : count;
		
		FacebookMode2.attribution = aBundle.getString("attribution");
		FacebookMode2.attachment = aBundle.getString("attachment");
		FacebookMode2.appData = aBundle.getString("app_data");
		// extract the info we need from the attachment field
		String currentTitle = "";
		String currentMessage = "";
		String currentPic = "";
		String pictureIds = "";
		photoUrls = null;
		photoPids = null;
		if (attachment != null && !attachment.equals(""))
		{
			JSONObject json = null;
			try
			{
				json = new JSONObject(attachment);
			}
			catch (Exception e)
			{
				// not valid json
			}

			if (json != null)
			{
				try
				{
					currentTitle = json.getString("name");
					// strip out markup tags from the plain text version of this body
					currentTitle = ApiClient.stripMarkup(currentTitle);
					String href = json.getString("href");
					currentTitle = currentTitle + "href:" + href;
				} catch (Exception e)
				{
				}
				try
				{
					currentMessage = json.getString("caption");
					currentMessage = ApiClient.stripMarkup(currentMessage);
				} catch (Exception e)
				{
				}
				try
				{
					String addition = json.getString("description");
					if (!addition.equals(""))
					{
						addition = ApiClient.stripMarkup(addition);
						if (!currentMessage.equals(""))
							currentMessage = currentMessage + "<br>";
						currentMessage = currentMessage + addition;
					}
				} catch (Exception e)
				{
				}
				try
				{
					JSONArray property = json.getJSONArray("properties");
					if (property != null)
					{
						JSONObject keys = property.getJSONObject(0);
						String name = keys.getString("name");
						String value = keys.getString("text");
						value = ApiClient.stripMarkup(value);
						name = ApiClient.stripMarkup(name);
						if (!currentMessage.equals(""))
							currentMessage = currentMessage + "<br>";
						currentMessage = currentMessage + name + " " + value;
					}
				}
				catch (Exception e)
				{}
				try
				{
					JSONArray media = json.getJSONArray("media");
					if (media != null)
					{
						JSONObject mediaJson = media.getJSONObject(0);
						String src = mediaJson.getString("src");
						currentPic = messageNumber + "C:" + src;
						String href = mediaJson.getString("href");
						currentPic = currentPic + "href:" + href;
						// store the ids of the photos in the media
						pictureIds = collectPhotoIds(media);
					}
				}
				catch (Exception e)
				{}
			}

		}

		// if we have received app_data extract the info we need from that field
		if (appData != null && !appData.equals(""))
		{
			JSONObject json = null;
			try
			{
				json = new JSONObject(appData);
			}
			catch (Exception e)
			{
			}

			if (json != null)
			{
				try
				{
					JSONArray photos = json.getJSONArray("photo_ids");
					if (photos != null)
					{
						String pids = collectFromIds(photos);
						if (!pids.equals(""))
							pictureIds = pids;
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		FacebookMode2.contentTitle = currentTitle;
		FacebookMode2.contentMessage = currentMessage;
		FacebookMode2.contentPic = currentPic;
		FacebookMode2.subtitle = description;
		FacebookMode2.photoIds = pictureIds;
		
		// if there is a subtitle value append the actor id
		if (!FacebookMode2.subtitle.equals(""))
			FacebookMode2.subtitle = FacebookMode2.subtitle + "href:" + subtitleSource;

		// we now need to look up the name for the user who posted this from the user's cache
		String name = "";
		String pic = "";

		// get the name and pic
		String[] friend = service.friendData.getFriend(fromFriendId);
		if (friend != null)
		{
			name = friend[1];
			pic = friend[4] + "href:" + friend[5];
		}
		else
		{
			String[] group = service.groupData.getGroupByUid(fromFriendId);
			if (group != null)
			{
				name = group[1];
				pic = group[2] + "href:" + group[3];
			}
			else
			{
				String[] page= service.pageData.getPageByUid(fromFriendId);
				if (page != null)
				{
					name = page[1];
					pic = page[2] + "href:" + page[3];
				}
				else
					name = "Unknown";
			}
		}

		if (name.startsWith("FB_"))
		{
			// posts from names starting with FB_ are not spoken
			messageProcessingCompleted();
			return;
		}
		else if ((message == null || message.trim().equals("")) && (currentPic == null || currentPic.trim().equals("") || currentPic.trim().endsWith("C:")) && (currentMessage == null || currentMessage.trim().equals("")))
		{
			// this was a post with no message, no pic and no content we do not need to stop and speak these
			messageProcessingCompleted();
			return;
		}
		else
		{
			FacebookMode2.fromName = name;
			
			// this is a new post so no comment of it has been read yet
			currentState.saveState("FacebooklastReceivedCommentID","");
			
			// replyIndex is used to track where we are up to if we have already read some of the message
			replyIndex = 0;
			
			if (message == null)
				service.logMessage("Facebook message was null");
			else
			{
				// if the post was not made on the poster's own wall name the wall, group or page it was made on
				String title;
				if (!FacebookMode2.fromFriendId.equals(FacebookMode2.fromSourceId))
				{
					// first look to see if it on a person's wall from the cache
					String sourceName = service.friendData.getName(FacebookMode2.fromSourceId);
					if (!sourceName.equals("Unknown"))
					{
						title = name + " >> " + sourceName;
						name = name + " on " + sourceName + "'s wall";
					}
					else
					{
						// check to see if it was posted to a group
						String groupName = service.groupData.getGroupName(FacebookMode2.fromSourceId);
						if (!groupName.equals("Unknown"))
						{
							title = name + " >> " + groupName;
							name = name + " on " + groupName + "'s group";
						}
						else
						{
							// check to see if it was posted to a page
							String pageName = service.pageData.getPageName(FacebookMode2.fromSourceId);
							if (!pageName.equals("Unknown"))
							{
								title = name + " >> " + pageName;
								name = name + " on " + pageName + "'s page";
							}
							else
							{
								title = name;
							}
						}
					}
				}
				else
					// this was a post on the poster's own wall
					title = name;

				FacebookMode2.fromNameTag = name;
				FacebookMode2.fromNameTitle = title;
				
				// now display a new conversation to the user
				if (description.equals(""))
				{
					String reply;
					if (age.equals("Current"))
						reply = getResponse(modeName + "/" + modeName,0);
					else
						reply = getResponse(modeName + "/" + modeName,3);

					reply = reply.replace("&contactname",name);
					responseText = reply;
				}
				else
				{
					responseText = description;
					if (responseText.endsWith("."))
						responseText = responseText.substring(0,responseText.length() - 1);
					responseText = responseText + " by " + name;
				}
					
				String speakTimestamps = service.ruleParser.readState("FacebookTimestamps",true);
				if (speakTimestamps != null && speakTimestamps.equals("Yes"))
				{
					String timestamp = ApiClient.formatTimeAgo(created);
					responseText = responseText + " " + timestamp;
				}

				FacebookMode2.spokenReply = responseText + ". " + message;

				String displayName = responseText;
				// add the comments to the text to speak
				String style = "full";
				if (replyMode.contains("Notify"))
					style = "intro";
				if (!replyMode.contains("Display"))
					responseText = formatComments(responseText,FacebookMode2.fromName,now,created,updatedTime,checkFromTime,FacebookMode2.comments,style);
				
				int notificationTone = 2;
				if ((replyMode.contains("Prompt") || !replyMode.contains("Notify")) && displayName.equals(responseText) && !replyMode.equals("Display"))
					notificationTone = 0;
				
				// we need to store the message_id value so we can look up the comments if the user asks
				ArrayList file = new ArrayList();
				file.add(new String[] {Integer.toString(modeIdentifier),messageNumber,fromFriendId,pic,FacebookMode2.fromNameTitle,created,likes,commentsCount,attribution,contentTitle,contentMessage,contentPic,FacebookMode2.subtitle,spokenReply,photoIds});
				String displayText = ApiClient.encodeRows(file);
				
				// show the conversation and match it up with the reply
				if (replyMode.equals("Speak") || replyMode.equals("Display"))
					service.activity.speak(responseText,notificationTone,this);
				else
					service.activity.speak(responseText,notificationTone,this);
				spokenPrompt = "";
				
				// if we are displaying or speaking handle showing / reading the post and its comments
				if (!replyMode.contains("Notify"))
				{
					// the list of texts to read for this post and the index of the next one
					pendingReplies = singletonList(message);
					replyIndex = 0;
					
					int cardTone = 2;
					if (replyMode.contains("Prompt"))
						cardTone = 0;
					
					// if no comments were added to the spoken text the post is read out with its card
					if (displayName.equals(responseText) && !replyMode.equals("Display"))
					{
						service.activity.addCard((String)pendingReplies.get(replyIndex++),cardTone,this,12,displayText,this,"Post",TextUtils2.toLocale(currentState.readState(ReadLanguage,true)),null);
						// if we have comments load and display them now
						loadComments(extractListField(FacebookMode2.comments,"comment_list"),messageNumber,nowTime,0);
					}
					else
					{
						// add a card containing the message
						service.activity.addCardText(displayText + pendingReplies.get(replyIndex++),12,this,"Post");
						// if we have comments load and display them now
						loadComments(extractListField(FacebookMode2.comments,"comment_list"),messageNumber,nowTime,0);
						messageProcessingCompleted();
					}
				}
				else
				{
					// put this in a holding state, use it in the reply
					spokenPrompt = responseText;
				}
			}
			
			// if there are more texts to read ask if they want to hear them, otherwise prompt for a reply
			awaitingRepliesPrompt = false;
			if (pendingReplies != null && pendingReplies.size() > replyIndex && replyIndex > 0)
			{
				responseText = getResponse(modeName + "/" + modeName,4);
				awaitingRepliesPrompt = true;
				if ((replyMode.contains("Prompt") && !replyMode.contains("Notify")))
				{
					awaitingCommentPrompt = true;
				}
				service.activity.speak(responseText,1,this);
			}
			else if (replyMode.contains("Prompt"))
			{
				// if we are not notifying ask if they want to comment
				if (!replyMode.contains("Notify"))
				{
					awaitingCommentPrompt = true;
					
					if (photoIds == null || photoIds.equals(""))
						responseText = getResponse(modeName + "/" + modeName,1);
					else
						responseText = getResponse(modeName + "/" + modeName,13);
					
				}
				else
				{
					// otherwise ask if they want to hear the message
					awaitingMessageReply = true;
					responseText = getResponse(modeName + "/" + modeName,2);
				}
				
				if (spokenPrompt != null && !spokenPrompt.equals(""))
				{
					spokenPrompt = spokenPrompt + ". " + responseText;
				}
				else
				{
					spokenPrompt = responseText;
				}
				service.activity.speak(responseText,1,this);
			}

			// store details of the last fb message sent using the database and module level variables
			FacebookMode2.fromPic = pic;
			FacebookMode2.lastMessage = message;
			FacebookMode2.lastMessageNumber = messageNumber;

			repliedToLastMessage = false;
			lastReceivedTime = System.currentTimeMillis();
			
			service.ruleParser.saveState("FacebooklastReceivedFromName",fromName);
			service.ruleParser.saveState("FacebooklastReceivedFromNameTag",fromNameTag);
			service.ruleParser.saveState("FacebooklastReceivedFromNameTitle",fromNameTitle);
			service.ruleParser.saveState("FacebooklastReceivedFromPic",fromPic);
			service.ruleParser.saveState("FacebooklastReceivedMessage",lastMessage);
			service.ruleParser.saveState("FacebooklastReceivedMessageNumber",lastMessageNumber);
			service.ruleParser.saveState("FacebooklastReceivedFromFriendID",fromFriendId);
			service.ruleParser.saveState("FacebooklastReceivedFromSourceID",fromSourceId);
			service.ruleParser.saveState("FacebooklastReceivedFromType",FacebookMode2.fromType);
			service.ruleParser.saveState("FacebooklastReceivedNow",nowTime);
			service.ruleParser.saveState("FacebooklastReceivedCheckFromTime",checkFromTime);
			service.ruleParser.saveState("FacebooklastReceivedCreatedTime",FacebookMode2.createdTime);
			service.ruleParser.saveState("FacebooklastReceivedUpdatedTime",updatedTime);
			
			service.ruleParser.saveState("FacebooklastReceivedLikes",likes);
			service.ruleParser.saveState("FacebooklastReceivedComments",FacebookMode2.comments);
			service.ruleParser.saveState("FacebooklastReceivedCommentsCount",commentsCount);
			service.ruleParser.saveState("FacebooklastReceivedAttribution",attribution);
			service.ruleParser.saveState("FacebooklastReceivedAttachment",FacebookMode2.attachment);
			service.ruleParser.saveState("FacebooklastReceivedAppData",appData);
			service.ruleParser.saveState("FacebooklastReceivedContentTitle",contentTitle);
			service.ruleParser.saveState("FacebooklastReceivedContentMessage",contentMessage);
			service.ruleParser.saveState("FacebooklastReceivedContentPic",contentPic);
			service.ruleParser.saveState("FacebooklastReceivedSubtitle",subtitle);
			
			service.ruleParser.saveState("FacebooklastReceivedSpokenReply",spokenReply);
			service.ruleParser.saveState("FacebooklastReceivedPhotoIDs",photoIds);
			service.ruleParser.saveState("FacebooklastMessageReceived",Long.toString(lastReceivedTime));
			service.ruleParser.saveState("FacebookrepliedToLastMessage","false");
			service.ruleParser.saveState("FacebookcurrentProximity",BackgroundService.proximityMonitor.isNear() ? "true" : "false");
		}
	}
	

	public void loadPhotos(String photoIds,boolean requestCacheStatus)
	{
		// we may have already got the urls
		if (lastPhotoIds == null || !lastPhotoIds.equals(photoIds))
		{
			// we need to look them up
			photoUrls = null;
			photoPids = null;

			if (Utility.cache == null)
				// create the image cache
				Utility.cache = new ImageLoader();

			try
			{
				ArrayList pids = new ArrayList();
				StringBuffer sb = new StringBuffer();
				StringTokenizer tokens = new StringTokenizer(photoIds,",");
				while (tokens.hasMoreTokens())
				{
					String pid = tokens.nextToken();
					if (!isNumericId(pid))
						continue;
					if (sb.length() > 0)
						sb.append(",");
					sb.append(pid);	
					pids.add(pid);
				}
				
				if (sb.length() > 0)
				{
					// perform a query to get the pictures url for these object_ids
					String fql = "SELECT object_id, src_big FROM photo WHERE object_id IN (" + sb.toString() + ")";
					String[] names = new String[] {"object_id","src_big"};
					ArrayList objects = photoLookup.querySql(names,fql);
	
					photoUrls = new ArrayList();
					photoPids = pids;
					// now loop over using the pids to add the urls
					Iterator it = pids.iterator();
					while (it.hasNext())
					{
						String aPid = (String)it.next();
						
						// look for the pid in the result
						Iterator it2 = objects.iterator();
						while (it2.hasNext())
						{
							String[] values = (String[])it2.next();
							if (values[0].equals(aPid))
							{
								photoUrls.add(values[1]);
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	public synchronized boolean onFeedMessage(AVXMessage message,Bundle bundle)
	{
		// remember the message being handled
		this.currentMessage = message;
		
		pendingBundles.add(bundle);
		processNextBundle();
		
		return true;
	}
	
	public synchronized boolean onBirthdays(AVXMessage message,Bundle bundle)
	{
		// remember the message being handled
		this.currentMessage = message;
		
		ArrayList array = bundle.getStringArrayList("birthdays");
		
		// convert the array list to a normal array
		String[] birthdays = new String[array.size()];
		int n = 0;
		Iterator iterator = array.iterator();
		while (iterator.hasNext())
		{
			birthdays[n++] = (String)iterator.next();
		}
		
		pendingBirthdays.add(birthdays);
		
		service.activity.submitVoiceResults(new ArrayList());
		
		// wait ten seconds before announcing the birthday
		try
		{
			Thread.sleep(10 * 1000);
		}
		catch (Exception e)
		{}
		
		speakNextBirthday();

		return true;
	}

	// this method is when a user touches something in an item in the conversation
	@Override
	public void buttonClick(View v)
	{
		parent.setVolume(0.5f);
		
		String tag = (String)v.getTag();
		if (tag != null)
		{
			final int parseInt = Integer.parseInt(tag.substring(tag.lastIndexOf(":") + 1));
			if (!tag.contains("MAIN:"))
			{
				if (tag.contains("PROFILELINK:"))
				{
					// show the picture in the image viewer
					String element = tag.substring(tag.indexOf(":",10) + 1);
					final String uid = element.substring(0,element.lastIndexOf(":"));
					
					Intent intent = new Intent(parent,ImageViewer.class);
					// pass the image to show
					Bundle bundle = new Bundle();
					bundle.putString("uid",uid);
					bundle.putString("pic",uid);
					intent.putExtras(bundle);
					if (parent != null)
						parent.launchIntent(intent);
					if (service != null)
						service.activity.startActivity(intent);
				}
				else
				{
					if (tag.contains("SUBTITLE:"))
					{
						// show the friend named in the subtitle
						String element = tag.substring(tag.indexOf("SUBTITLE:") + "SUBTITLE:".length());
						final String uid = element.substring(0,element.lastIndexOf(":"));
						final FriendsMode friends = (FriendsMode)parent.friendsMode;
						if (friends != null)
						{
							new Thread(new Runnable()
							{
								public void run()
								{
									// show the details and profile of the friend
									friends.showFriend(0,uid);
								}
							}).start();
						}
					}
					
					if (tag.contains("FRIEND:"))
					{
						final FriendsMode friends = (FriendsMode)parent.friendsMode;
						if (friends != null)
						{
							new Thread(new Runnable()
							{
								public void run()
								{
									// show the details and profile of the friend
									FeedItem item = parent.getFeedItem(parseInt);
									if (item != null)
									{
										String id = item.alias.replace("BD","");
										friends.showFriend(0,id);
									}
								}
							}).start();
						}
					}
					
					if (tag.contains("LIKE:"))
					{
						// like the facebook message
						handleSwipe("Post",Integer.toString(parseInt),0,"LEFT");
					}
					else if (tag.contains("COMMENT:"))
					{
						// expand or collapse the comments under this post
						FeedItem item = parent.getFeedItem(parseInt);
						if (item != null)
						{
							item.enabled = !item.enabled;
							if (item.enabled)
							{
								// show a placeholder item under this item while the comments load
								ArrayList list = new ArrayList();
								ArrayList details = new ArrayList();
								details.add(new String[] {Integer.toString(modeIdentifier),"dummy","","","","Loading comments...","","","" });
								list.add(ApiClient.encodeRows(details));
								
								item.level = 1;
								parent.addListItems(list,12,this,"",parseInt + 1,"ADD");

								new Thread(new Runnable()
								{
									public void run()
									{
										// now make a fql query in a thread to retrieve the comments
										loadComments(null,item.key,null,parseInt);
									}
								}).start();
							}
							else
							{
								item.level = 0;
								// remove all the children of this item
								parent.removeItems(parseInt + 1,item.count);
							}
						}
					}
					else if (tag.contains("CONTENTLINK:"))
					{
						if (photoLookup == null)
						{
							if (parent != null)
								photoLookup = parent.apiClient;
						}

						new Thread(new Runnable()
						{
							public void run()
							{
								String element = tag.substring(tag.indexOf(":",10) + 1);
								String href = element.substring(0,element.lastIndexOf(":"));
								Intent intent;
								
								FeedItem item = parent.getFeedItem(parseInt);
								// check to see if the content has photos in which case start an image viewer
								if (item.extra != null && !item.extra.equals(""))
								{
									// we need to show the pictures but first we must look up the urls for each photo id in the fql photo table
									loadPhotos(item.extra,true);

									intent = new Intent(parent,ImageViewer.class);
									// pass the images to show
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("images",photoUrls);
									bundle.putStringArrayList("pids",photoPids);
									intent.putExtras(bundle);
								}
								else
								{
									// otherwise open a browser using the link specified
									intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.setData(Uri.parse(href));
								}
								if (parent != null)
									parent.launchIntent(intent);
							}
						}).start();
					}
				}
			}
		}
	}

	@Override
	public boolean handleSwipe(String tag, String parameter, int level, String direction)
	{
		boolean result = false;
		
		// for facebook conversations a left swipe means like
		int position = Integer.parseInt(parameter);
		FeedItem item = parent.getFeedItem(position);
		if (item == null)
			result = true;
		else
		{
			String displayText = parent.getDialogText(position);
			final String key = item.key;
			if (direction.equals("LEFT") && (tag.startsWith("Post") || tag.startsWith("Comment")))
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						// like the facebook message
						int likeResult = parent.apiClient.likePost(key);
						// tell the user if the like failed
						if (likeResult <= 0)
						{
							String reply = getResponse(modeName + "/" + modeName,8);
							parent.addDialog(reply,0);
						}
					}
				}).start();
				
				// we also need to increase the count of the number of likes in the display text
				int likesPos = 0;
				
				int count = 0;
				likesPos = displayText.indexOf("\u0003");
				while (likesPos > 0 && count++ < 5)
					// find the next occurrence of the token
					likesPos = displayText.indexOf(" \u0003",likesPos + 2);
				
				if (likesPos > 0)
				{
					// find the like count
					int beginPos = likesPos + 2;
					int endPos = displayText.indexOf(" \u0003",beginPos);
					String count2 = displayText.substring(beginPos,endPos).trim();
					// increase the like count by one
					int like = Integer.parseInt(count2);
					like ++;
					count2 = Integer.toString(like);
					
					String newText2 = displayText.substring(0,beginPos) + count2 + displayText.substring(endPos);
					displayText = newText2;
					
					parent.setDialogText(position,displayText);
				}
			}
			
			if (direction.equals("RIGHT"))
			{
				if (tag.startsWith("Birthday"))
				{
					String id = item.key;
					String name = parent.friendData.getName(id);
					
					// start a post on the friend's wall
					FacebookMode facebookMode = (FacebookMode)parent.facebookMode;
					facebookMode.startPost(id,name,null,null);
				}
				else if (!tag.startsWith("Post"))
				{
					// comments are consumed without an action, other tags are not handled
					if (tag.startsWith("Comment"))
						result = true;
					return result;
				}
				else
				{
					FacebookMode facebookMode = (FacebookMode)parent.facebookMode;
					facebookMode.startComment(key,null);
				}
			}
			
			// we handled the event the system must not handle the event now
			result = true;
		}
		return result;
	}

	@Override
	public boolean handleVoiceResults(ArrayList results)
	{
		if (results != null)
		{
			// first look for comment and like commands, or a request to see the photos
			Iterator r = results.iterator();
			while (r.hasNext())
			{
				String result = (String)r.next();
				result = result.toLowerCase();
				// if we are awaiting a comment prompt
				if (awaitingCommentPrompt && (result.startsWith("yes reply") || result.startsWith("reply") || result.startsWith("yes comment") || result.startsWith("comment") || result.startsWith("yes like") || result.startsWith("like")))
				{
					service.activity.addDialog(result,1);
					// pass the command on to be handled by the rule files
					ArrayList word = new ArrayList();
					if (result.startsWith("yes reply"))
						result = result.substring(4);
					if (result.startsWith("yes comment"))
						result = result.substring(4);
					if (result.startsWith("yes like"))
						result = result.substring(4);
					word.add(result);
					service.ruleParser.saveState("currentProximity",BackgroundService.proximityMonitor.isNear() ? "true" : "false");
					service.activity.submitVoiceResults(word);
					
					// also clear all the variables we have been using for this
					awaitingCommentPrompt = false;
					awaitingMessageReply = false;
					spokenPrompt = null;
					return true;
				}
				
				if (photoIds != null && !photoIds.equals("") && (result.contains("picture") || result.contains("photo")))
				{
					service.activity.addDialog(result,1);
					ArrayList word = new ArrayList();
					service.ruleParser.saveState("currentProximity",BackgroundService.proximityMonitor.isNear() ? "true" : "false");
					service.activity.submitVoiceResults(word);
					
					// also clear all the variables we have been using for this
					awaitingCommentPrompt = false;
					awaitingMessageReply = false;
					BackgroundService.listening = false;
					
					// the user has said photo so bring up the image viewer
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(service.activity.getBaseContext().getPackageName(),"com.mellano.voicerec.ImageViewer"));
					
					if (photoLookup == null)
					{
						if (service != null)
							photoLookup = service.apiClient;
					}

					// tell them that we have held their messages and they can continue
					service.activity.speak("messages held, say continue when done",2,this);

					// we need to show the pictures but first we must look up the urls for each photo id in the fql photo table
					loadPhotos(photoIds,true);

					// pass the images to show
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("images",photoUrls);
					bundle.putStringArrayList("pids",photoPids);
					intent.putExtras(bundle);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// hold the facebook messages while the photos are shown
					BackgroundService.messageQueue.holdForViewing("FACEBOOK:FEED",true);
					
					spokenPrompt = null;
					service.activity.getApplication().startActivity(intent);
					return true;
				}
			}
			
			// then look for yes, no and the other answers
			boolean answered = false;
			Iterator r2 = results.iterator();
			while (r2.hasNext())
			{
				String result = (String)r2.next();
				if (result.contains("yes") || result.contains("please") || result.startsWith("ok"))
				{
					if (awaitingRepliesPrompt)
					{
						// the user wants to hear the next text
						service.activity.addDialog(result,1);
						
						// and read the next message out
						ArrayList strings = new ArrayList();
						strings.add(new String[]{"","","","",fromName,""});
						String encodedMessages = ApiClient.encodeRows(strings);
						int prompt = 0;
						
						service.activity.addCard((String)pendingReplies.get(replyIndex++),prompt,this,12,encodedMessages,null,null,TextUtils2.toLocale(currentState.readState(ReadLanguage,true)),null);

						// determine the prompt to associate with this message
						if (pendingReplies != null && pendingReplies.size() > replyIndex)
						{
							responseText = getResponse(modeName + "/" + modeName,4);
							awaitingRepliesPrompt = true;
						}
						else
						{
							responseText = getResponse(modeName + "/" + modeName,1);
							awaitingRepliesPrompt = false;
						}
						service.activity.speak(responseText,1,this);
						return true;
					}
					
					if (awaitingMessageReply)
					{
						// the user wants to hear the message
						service.activity.addDialog(result,1);

						pendingReplies = singletonList(lastMessage);
						replyIndex = 0;
						
						// we now need to recreate a facebook conversation notification so we can add message to it
						ArrayList strings = new ArrayList();
						strings.add(new String[] {Integer.toString(modeIdentifier),lastMessageNumber,fromFriendId,fromPic,fromNameTitle,createdTime,likes,commentsCount,attribution,contentTitle,contentMessage,contentPic,subtitle,spokenReply,photoIds});
						String encodedMessages = ApiClient.encodeRows(strings);

						// make sure the comments will be added to the message
						responseText = formatComments("",fromName,nowTime,createdTime,updatedTime,checkFromTime,comments,"message");

						int prompt = 0;
						if (responseText.equals(""))
							service.activity.addCard((String)pendingReplies.get(replyIndex++),prompt,this,12,encodedMessages,this,"Post",TextUtils2.toLocale(currentState.readState(ReadLanguage,true)),null);
						else
						{
							service.activity.speak(responseText,prompt,this);
							service.activity.addCardText(encodedMessages + pendingReplies.get(replyIndex++),12,this,"Post");
						}
						loadComments(extractListField(FacebookMode2.comments,"comment_list"),lastMessageNumber,nowTime,0);
						
						// determine the prompt to associate with this message
						if (pendingReplies != null && pendingReplies.size() > replyIndex)
						{
							responseText = getResponse(modeName + "/" + modeName,4);
							awaitingRepliesPrompt = true;
						}
						else if (photoIds != null && !photoIds.equals(""))
							responseText = getResponse(modeName + "/" + modeName,13);
						else
							responseText = getResponse(modeName + "/" + modeName,1);
						service.activity.speak(responseText,1,this);
						spokenPrompt = responseText;
						
						awaitingCommentPrompt = true;
						awaitingMessageReply = false;
						return true;
					}
					
					if (awaitingCommentPrompt && !awaitingRepliesPrompt)
					{
						// the user wants to comment
						service.activity.addDialog(result,1);
						
						ArrayList word = new ArrayList();
						word.add("comment");
						service.ruleParser.saveState("currentProximity",BackgroundService.proximityMonitor.isNear() ? "true" : "false");
						service.activity.submitVoiceResults(word);
						
						awaitingCommentPrompt = false;
						awaitingMessageReply = false;
						spokenPrompt = null;
						return true;
					}
					
					if (awaitingBirthdayReply)
					{
						service.activity.addDialog(result,1);

						// pass the post command on to be handled by the rule files
						ArrayList word = new ArrayList();
						word.add(birthdayPostPrompt);
						service.ruleParser.saveState("currentProximity",BackgroundService.proximityMonitor.isNear() ? "true" : "false");
						service.activity.submitVoiceResults(word);
						
						// also clear all the variables we have been using for this
						awaitingBirthdayReply = false;
						awaitingMessageReply = false;
						birthdayPostPrompt = null;
						spokenPrompt = null;
						return true;
					}
				}
				
				if (result.startsWith("no"))
				{
					service.activity.addDialog(result,1);
					answered = true;
					break;
				}
				
				if (result.contains("cancel"))
				{
					service.activity.addDialog(result,1);
					answered = true;
					break;
				}
				
				if (result.contains("discard") || result.contains("stop"))
				{
					service.activity.addDialog(result,1);
					// discard the remaining facebook messages
					BackgroundService.messageQueue.discard("FACEBOOK:",BulletProofDatabase.firstName);
					service.activity.speak("Remaining messages discarded",2,this);
					return true;
				}
				
				if (result.contains("hold") || result.contains("pause"))
				{
					service.activity.addDialog(result,1);
					// put the post back on its queue, to be read when the queue is released
					BackgroundService.messageQueue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "FACEBOOK:FEED", currentBundle, 4);
					if (result.contains("all"))
					{
						BackgroundService.messageQueue.hold("EMAIL:",true);
						BackgroundService.messageQueue.hold("XMPP:",true);
						BackgroundService.messageQueue.hold("PLUS:",true);
						BackgroundService.messageQueue.hold("SMS:",true);
						BackgroundService.messageQueue.hold("TWITTER:",true);
						service.activity.speak("holding all your messages",2,this);
					}
					else
						service.activity.speak("holding facebook messages",2,this);
					BackgroundService.messageQueue.hold("FACEBOOK:",true);
					spokenPrompt = null;
					return true;
				}
			}

			if (answered)
			{
				spokenPrompt = null;
				service.activity.speak("OK",2,this);
				return true;
			}
		}

		boolean handled;
		if (spokenPrompt != null)
		{
			// re-speak the prompt since we do not understand
			service.activity.speak(spokenPrompt,1,this);
			spokenPrompt = null;
			handled = true;
		}
		else
		{
			// nothing more to ask, continue with the next message
			awaitingCommentPrompt = false;
			awaitingMessageReply = false;
			awaitingBirthdayReply = false;
			
			messageProcessingCompleted();
			handled = false;
		}
		
		return handled;
	}
	
	// this is called when the user selects an item, the text of the post is read out
	@Override
	public void listItemSelected(String conversationId,String selection,int option)
	{
		int position = Integer.parseInt(selection);
		FeedItem item = parent.getFeedItem(position);
		if (item != null)
		{
			String message = item.source;
			
			if (message != null && !message.equals(""))
			{
				// say the actual message text
				parent.speakInLanguage(message,-1,TextUtils2.toLocale(currentState.getState(ReadLanguage)),null);
			}
			else
				// tell the user there was no text on this post
				parent.addDialog("there was no text on this post",-1);
		}
	}
	
	@Override
	public void messageProcessingCompleted()
	{
		if (currentMessage != null)
		{
			// finish this message off
			currentMessage.finish();
			currentMessage = null;
		}
	}
	
	@Override
	public boolean processParseResults(String recognizedText,Vector parseResults,boolean timeout)
	{
		resultCode = modeIdentifier;
		responseText = "I'm sorry can you say that again?";
		pendingParse = null;
		
		if (timeout)
			// make sure no reply is spoken
			resultCode = -1;
		
		// the recognized text kept when the loop runs out of parse results
		String reply = "";
		final Iterator iterator = parseResults.iterator();
		while (true)
		{
			if (!iterator.hasNext())
			{
				recognizedText = reply;
				break;
			}
			RuleParse rp = (RuleParse)iterator.next();
			// check to see if this parse result was from this class
			if (!checkRuleParse(rp))
				continue;
			
			action = (String)parser.getTag("action",rp);
			responseId = (String)parser.getTag("responseID",rp);
			
			String state = parent.database.getState("FacebookEnabled");
			if (!parent.apiClient.hasAccessToken() || state == null || state.equals("No"))
			{
				resultCode = 0;
				if (state != null && !state.equals("No"))
				{
					if (!parent.apiClient.isConnected())
						responseText = getResponse(modeName + "/" + modeName,18);
					else
					{
						// offer the official app instead
						responseText = getResponse(modeName + "/" + modeName,17);
						
						ArrayList array = new ArrayList();
						array.add("Download the offical Facebook app");
						parent.showRecognizedText(recognizedText,1);
						parent.addDialog(responseText,resultCode);
						parent.showMenu(array,7,parent.menuListener,"installFacebook");
						// we no longer should show this menu
						parent.database.saveState("FacebookEnabled","No");
						// we have now handled this event there is no need for a reply
						responseText = "";
						recognizedText = "";
					}
				}
				else
					responseText = getResponse(modeName + "/" + modeName,16);
				break;
			}
			
			if (action.equals("ReplayFacebook"))
			{
				restoreState();
				
				if (fromFriendId == null)
				{
					responseText = getResponse(modeName + "/" + modeName,6);
					resultCode = 10000;
				}
				else
				{
					parent.showRecognizedText(recognizedText,1);
					String replyText = getResponse(modeName + "/" + modeName,5);
					replyText = replyText.replace("&contactname",fromNameTag);
					responseText = replyText;
					parent.addDialogEntry(responseText,9999,1);
					
					// we now need to recreate a facebook conversation notification
					ArrayList strings = new ArrayList();
					strings.add(new String[] {Integer.toString(modeIdentifier),lastMessageNumber,fromFriendId,fromPic,fromNameTitle,createdTime,likes,commentsCount,attribution,contentTitle,contentMessage,contentPic,subtitle,spokenReply,photoIds});
					String encodedMessages = ApiClient.encodeRows(strings);
					parent.addCardEntry(FacebookMode2.lastMessage,0,1,12,encodedMessages,this,"Post",TextUtils2.toLocale(currentState.getState(ReadLanguage)),null);
					
					resultCode = 10000;
					
					// we must now say it has not been replied to
					responseText = "";
					recognizedText = "";
					repliedToLastMessage = false;
					currentState.saveState("FacebookrepliedToLastMessage","false");
				}
				break;
			}
			
			if (action.equals("CheckFacebook"))
			{
				// grab the poll quantity parameter if there is one, otherwise pass 0
				String quantity = (String)parser.getTag("maxPostsToDisplay",rp);
				int numberOfMessages = !quantity.equals("") ? Integer.parseInt(quantity) : 0;
				parent.showRecognizedText(recognizedText,1);
				recognizedText = "";

				responseText = getResponse(modeName + "/" + modeName,6);
				int result = parent.checkFacebook(numberOfMessages);
				if (result > 0)
					responseText = "";
				else if (result < 0)
				{
					if (result == -5)
						responseText = getResponse(modeName + "/" + modeName,14);
					else if (result == -6)
						responseText = getResponse(modeName + "/" + modeName,15);
					else
						responseText = getResponse(modeName + "/" + modeName,7);
					println("Facebook check error code:" + Integer.toString(result));
				}
				
				if (result >= 0)
					// save the poll in the history
					logHistory("check facebook","check facebook");
				
				resultCode = 0;
				break;
			}
			
			if (action.equals("DiscardMessages"))
			{
				responseText = getResponse(modeName + "/" + modeName,10);
				parent.discardMessages("FACEBOOK:",BulletProofDatabase.firstName);
				resultCode = 0;
				break;
			}
			
			if (action.equals("CommentPost"))
			{
				restoreState();
				
				// only comment on a message received in the last ten minutes
				if (FacebookMode2.lastMessageNumber != null && !FacebookMode2.lastMessageNumber.equals("") && System.currentTimeMillis() - lastReceivedTime < 600000L)
				{
					parent.showRecognizedText(recognizedText,1);
					reply = "";
					resultCode = 0;
					
					String type = (String)parser.getTag("commentType",rp);
					
					if (type.equals("Like"))
					{
						responseText = getResponse(modeName + "/" + modeName,9);
						// like the last facebook message or comment received in a thread
						new Thread(new Runnable()
						{
							public void run()
							{
								String id = parent.database.readState("FacebooklastReceivedCommentID",true);
								if (id == null || id.equals(""))
									id = lastMessageNumber;
								// tell the user if the like failed
								if (parent.apiClient.likePost(id) <= 0)
								{
									String errorReply = getResponse(modeName + "/" + modeName,8);
									parent.addDialog(errorReply,0);
								}
								
								parent.updateMode(10037);
								
								parent.refreshDialog();
							}
						}).start();
						continue;
					}
					
					String message = (String)parser.getTag("facebookMessage",rp);
					FacebookMode facebookMode = (FacebookMode)parent.facebookMode;
					facebookMode.startComment(lastMessageNumber,message);
					return true;
				}
			}
			
			reply = recognizedText;
		}
		
		parser.storeParse(this,pendingParse);
		if (pendingParse == null)
			parser.resetParse(this,null);
		
		// a timeout which matched nothing is not handled here
		if (timeout && resultCode == -1)
			return false;
		
		if (!recognizedText.equals(""))
			parent.showRecognizedText(recognizedText,1);

		if (!responseText.equals(""))
			parent.addDialog(responseText,resultCode);
		
		return true;
	}

	@Override
	public void resetGrammarsRemote()
	{
		super.resetGrammarsRemote();
	}
	
	// called when speech has started or a prompt or message has been spoken
	@Override
	public boolean speechCompleted(int speechId)
	{
		if (speechId == 0)
		{
			// restart the timeout of the message
			if (currentMessage != null)
				currentMessage.scheduleTimeout(30);
		}
		else if (speechId == 1 && (awaitingMessageReply || awaitingCommentPrompt || awaitingRepliesPrompt || awaitingBirthdayReply))
		{
			// cancel the timer
			if (currentMessage != null)
				currentMessage.cancelTimer();

			// a prompt has been spoken, listen for the answer
			service.activity.startListening(this);
		}
		else if (speechId == 2)
		{
			// there are no more notifications at this point
			messageProcessingCompleted();
			return false;
		}
		
		return true;
	}
	
	@Override
	public void speechReady()
	{
		if (BackgroundService.proximityMonitor.isNear())
			service.activity.setVolume(0.8f);
		else
			service.activity.setVolume(0.05f);
	}
}

package com.mellano.voicerec;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Google+ feed mode ("PlusFeed", 10047): it announces and reads the posts PlusFeedChecker
 * queues as "PLUS:FEED" jobs and the birthdays PlusReminderReceiver queues as "PLUS:BDAY" jobs,
 * asks whether to comment (or to wish a happy birthday) and hands the answer to PlusMode. By voice
 * it checks the feed now, replays the last post, discards the waiting posts and comments on the
 * last post. PlusMode hands control back to this mode when a post is sent or cancelled.
 */
public class PlusFeedHandler extends VoiceModeHandler implements VoiceResultListener
{
	static final String RESPONSES = "PlusFeed/PlusFeed";

	// speech ids: 0 = part of a message (restart the timeout), 1 = a prompt (listen for the
	// answer), 2 = the last thing said for this message (finish it)
	static final int SPOKEN_PART = 0;
	static final int SPOKEN_PROMPT = 1;
	static final int SPOKEN_LAST = 2;

	private AVXMessage currentMessage;
	private String spokenPrompt = null;
	private boolean awaitingCommentPrompt;
	private boolean awaitingMessageReply;
	private boolean awaitingBirthdayReply;
	private String birthdayId;
	private String birthdayName;

	ArrayList pendingBundles = new ArrayList();
	ArrayList pendingBirthdays = new ArrayList();
	static Bundle currentBundle;

	// the last post received, kept in memory and in the settings store (Pluslast...) so the
	// activity side can replay it and comment on it
	static long lastReceivedTime;
	static String lastMessage;
	static String lastPostId;
	static String fromFriendId;
	static String fromName;
	static String createdTime;
	static String postUrl;
	boolean repliedToLastMessage = true;

	public PlusFeedHandler(ActivityMain activity, RecognitionManager recognitionManager)
	{
		super(activity, recognitionManager);
		modeIdentifier = 10047;
		modeName = "PlusFeed";
		ReadLanguage = "ReadGoogle+Language";

		recognitionManager.registerMode(this);
	}

	public PlusFeedHandler(VoiceHost manager, RecognitionManager recognitionManager)
	{
		super(manager, recognitionManager);
		modeIdentifier = 10047;
		modeName = "PlusFeed";
		ReadLanguage = "ReadGoogle+Language";

		// load grammars for the default language
		try
		{
			RuleGrammar grammar = recognitionManager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			grammar.setKeywords(new String[] {"plus", "google+"});
			ruleGrammars.add(grammar);
		}
		catch (Exception e)
		{
			manager.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			manager.logException(e);
		}
	}

	/**
	 * A post of the PLUS:FEED queue (the bundle PlusFeedChecker built). The job stays active until
	 * the post has been dealt with, then messageProcessingCompleted finishes it.
	 */
	public synchronized boolean enqueueMessage(AVXMessage message, Bundle bundle)
	{
		this.currentMessage = message;

		pendingBundles.add(bundle);
		processNextBundle();

		return true;
	}

	/**
	 * A birthday of the PLUS:BDAY queue: "birthdays" holds the profile row
	 * {id, name, pic, gender, today|tomorrow, pic_big}.
	 */
	public synchronized boolean enqueueBirthdays(AVXMessage message, Bundle bundle)
	{
		this.currentMessage = message;
		// no post is being handled while a birthday is
		currentBundle = null;

		ArrayList array = bundle.getStringArrayList("birthdays");
		if (array == null || array.size() < 5)
		{
			messageProcessingCompleted();
			return false;
		}
		pendingBirthdays.add(array.toArray(new String[array.size()]));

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

	private boolean speakNextBirthday()
	{
		if (pendingBirthdays.size() == 0)
			return false;

		String[] element = (String[]) pendingBirthdays.remove(0);
		String who = element[1];

		service.activity.stopNotificationTone();
		if (element[4].equals("tomorrow"))
		{
			awaitingBirthdayReply = false;
			spokenPrompt = null;
			String reply = getResponse(RESPONSES, 14).replace("&contactname", who);
			service.activity.addPromptCard(reply, SPOKEN_LAST, this, 0, reply, this, "Birthday");
		}
		else
		{
			// the pronoun follows the gender of the profile
			String pronoun = "them";
			String gender = element[3];
			if (gender != null)
			{
				if (gender.equalsIgnoreCase("male"))
					pronoun = "him";
				else if (gender.equalsIgnoreCase("female"))
					pronoun = "her";
			}
			String card = getResponse(RESPONSES, 13).replace("&contactname", who).replace("&pronoun", pronoun);
			birthdayId = element[0];
			birthdayName = who;
			awaitingBirthdayReply = true;
			awaitingMessageReply = false;
			awaitingCommentPrompt = false;
			spokenPrompt = card;
			service.activity.addPromptCard(card, SPOKEN_PROMPT, this, 0, card, this, "Birthday");
		}
		return true;
	}

	/**
	 * Announces the next waiting post and, as the HandleMode setting says, reads it (Speak...),
	 * shows it (Display) or only names who posted (Notify...); the ...Prompt forms then ask
	 * whether to comment on it (or, after a notification, whether to hear it).
	 */
	public void processNextBundle()
	{
		Bundle aBundle = (Bundle) pendingBundles.remove(0);
		currentBundle = aBundle;
		String friendId = aBundle.getString("FriendID");
		String postId = aBundle.getString("post_id");
		String replyMode = aBundle.getString("HandleMode");
		String age = aBundle.getString("CurrentOrHistory");
		if (replyMode == null)
			replyMode = "SpeakPrompt";
		if (age == null)
			age = "Current";

		if (replyMode.startsWith("Speak") || replyMode.equals("Display"))
		{
			// stop any notification tone which is playing and wait five seconds before continuing
			service.activity.stopNotificationTone();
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

		String text = plainText(aBundle.getString("message"));
		String content = attachmentTitle(aBundle.getString("attachment"));
		if (!content.equals("") && !text.contains(content))
			text = text.equals("") ? content : text + ". " + content;
		if (text.equals(""))
		{
			// a post with no text and no content is not announced
			messageProcessingCompleted();
			return;
		}

		String name = service.profileRepository.getDisplayName(friendId);

		fromFriendId = friendId;
		fromName = name;
		lastMessage = text;
		lastPostId = postId;
		createdTime = aBundle.getString("created_time");
		postUrl = aBundle.getString("url");
		repliedToLastMessage = false;
		lastReceivedTime = System.currentTimeMillis();
		saveLastMessage();

		String announcement = getResponse(RESPONSES, age.equals("Current") ? 0 : 3).replace("&contactname", name);
		boolean prompt = replyMode.contains("Prompt");
		awaitingCommentPrompt = false;
		awaitingMessageReply = false;
		awaitingBirthdayReply = false;
		spokenPrompt = null;

		if (replyMode.contains("Notify"))
		{
			if (prompt)
			{
				// say who posted, then ask if they want to hear it
				say(announcement, SPOKEN_PART, false, null);
				spokenPrompt = getResponse(RESPONSES, 2);
				awaitingMessageReply = true;
				say(spokenPrompt, SPOKEN_PROMPT, true, null);
			}
			else
				say(announcement, SPOKEN_LAST, false, null);
		}
		else if (replyMode.equals("Display"))
		{
			service.activity.addCardText(text, 0, this, name);
			say(announcement, SPOKEN_LAST, false, null);
		}
		else
		{
			// say who posted and read the post in the reading language
			say(announcement, SPOKEN_PART, false, null);
			Locale locale = TextUtils2.toLocale(currentState.readState(ReadLanguage, true));
			service.activity.addCard(text, prompt ? SPOKEN_PART : SPOKEN_LAST, this, TextToSpeech.QUEUE_ADD, name, null, null, locale, null);
			if (prompt)
			{
				spokenPrompt = getResponse(RESPONSES, 1);
				awaitingCommentPrompt = true;
				say(spokenPrompt, SPOKEN_PROMPT, true, null);
			}
		}
	}

	/** Speaks for the message being handled; queued speech waits for what is being said. */
	private void say(String text, int id, boolean queued, Locale locale)
	{
		service.activity.speakMessage(text, id, this, queued ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, null, null, locale, null);
	}

	/** The post's text as it is spoken: the html Google+ posts carry, without its markup. */
	private static String plainText(String html)
	{
		if (html == null || html.equals("null"))
			return "";
		return Html.fromHtml(html).toString().trim();
	}

	/** The title of the first attachment (a shared link, photo or video), or "". */
	private static String attachmentTitle(String attachment)
	{
		if (attachment == null || attachment.trim().equals("") || attachment.equals("null"))
			return "";
		try
		{
			JSONObject first;
			String json = attachment.trim();
			if (json.startsWith("["))
			{
				JSONArray array = new JSONArray(json);
				if (array.length() == 0)
					return "";
				first = array.getJSONObject(0);
			}
			else
				first = new JSONObject(json);
			return plainText(first.optString("displayName", ""));
		}
		catch (Exception e)
		{
			// not json: nothing more to say about it
			return "";
		}
	}

	private void saveLastMessage()
	{
		currentState.saveState("PluslastReceivedMessage", lastMessage);
		currentState.saveState("PluslastReceivedMessageNumber", lastPostId);
		currentState.saveState("PluslastReceivedFromFriendID", fromFriendId);
		currentState.saveState("PluslastReceivedFromName", fromName);
		currentState.saveState("PluslastReceivedCreatedTime", createdTime);
		currentState.saveState("PluslastReceivedURL", postUrl);
		currentState.saveState("PluslastMessageReceived", Long.toString(lastReceivedTime));
		currentState.saveState("PlusrepliedToLastMessage", repliedToLastMessage ? "true" : "false");
	}

	/** Reads back the last post received when the store holds a newer one than this side has. */
	private void restoreState()
	{
		String timestamp = currentState.readState("PluslastMessageReceived", true);
		if (timestamp != null && !timestamp.equals("") && Long.parseLong(timestamp) > lastReceivedTime)
		{
			lastReceivedTime = Long.parseLong(timestamp);
			lastMessage = currentState.readState("PluslastReceivedMessage", true);
			lastPostId = currentState.readState("PluslastReceivedMessageNumber", true);
			fromFriendId = currentState.readState("PluslastReceivedFromFriendID", true);
			fromName = currentState.readState("PluslastReceivedFromName", true);
			createdTime = currentState.readState("PluslastReceivedCreatedTime", true);
			postUrl = currentState.readState("PluslastReceivedURL", true);
			String replied = currentState.readState("PlusrepliedToLastMessage", true);
			repliedToLastMessage = replied != null && replied.equals("true");
		}
	}

	/** The Google+ mode (PlusMode) of the screen, which writes posts and comments. */
	private PlusMode getPlusMode()
	{
		ActivityMain activity = parent != null ? parent : ActivityMain.instance;
		if (activity == null)
			return null;
		return (PlusMode) activity.plusMode;
	}

	/** Starts a comment on the post through PlusMode; false when there is no screen to write it. */
	private boolean startComment(String postId, String text)
	{
		PlusMode plusMode = getPlusMode();
		if (plusMode == null)
			return false;
		repliedToLastMessage = true;
		currentState.saveState("PlusrepliedToLastMessage", "true");
		plusMode.startPost(null, null, postId, text);
		return true;
	}

	@Override
	public boolean handleVoiceResults(ArrayList results)
	{
		if (results != null)
		{
			Iterator r = results.iterator();
			while (r.hasNext())
			{
				String result = ((String) r.next()).toLowerCase();

				if (result.contains("discard") || result.contains("stop"))
				{
					service.activity.addDialog(result, 1);
					// discard the remaining Google+ posts
					BackgroundService.messageQueue.discard("PLUS:", BulletProofDatabase.firstName);
					clearPrompts();
					say(getResponse(RESPONSES, 9), SPOKEN_LAST, false, null);
					return true;
				}

				if (result.contains("hold") || result.contains("pause"))
				{
					service.activity.addDialog(result, 1);
					// put the post back on its queue, to be read when the queue is released
					if (currentBundle != null)
						BackgroundService.messageQueue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "PLUS:FEED", currentBundle, 4);
					String reply = getResponse(RESPONSES, 10);
					if (result.contains("all"))
					{
						BackgroundService.messageQueue.hold("EMAIL:", true);
						BackgroundService.messageQueue.hold("XMPP:", true);
						BackgroundService.messageQueue.hold("SMS:", true);
						BackgroundService.messageQueue.hold("FACEBOOK:", true);
						BackgroundService.messageQueue.hold("TWITTER:", true);
						reply = getResponse(RESPONSES, 15);
					}
					BackgroundService.messageQueue.hold("PLUS:", true);
					clearPrompts();
					say(reply, SPOKEN_LAST, false, null);
					return true;
				}

				if (awaitingCommentPrompt && (result.startsWith("yes") || result.startsWith("comment") || result.startsWith("reply")))
				{
					service.activity.addDialog(result, 1);
					// "comment saying ..." carries the comment itself
					String text = null;
					int saying = result.indexOf("saying ");
					if (saying >= 0)
						text = result.substring(saying + 7).trim();
					clearPrompts();
					messageProcessingCompleted();
					if (!startComment(lastPostId, text))
						say(getResponse(RESPONSES, 16), SPOKEN_LAST, false, null);
					return true;
				}

				if (awaitingMessageReply && (result.contains("yes") || result.contains("please") || result.startsWith("ok")))
				{
					// the user wants to hear the post
					service.activity.addDialog(result, 1);
					awaitingMessageReply = false;
					Locale locale = TextUtils2.toLocale(currentState.readState(ReadLanguage, true));
					service.activity.addCard(lastMessage, SPOKEN_PART, this, TextToSpeech.QUEUE_FLUSH, fromName, null, null, locale, null);
					spokenPrompt = getResponse(RESPONSES, 1);
					awaitingCommentPrompt = true;
					say(spokenPrompt, SPOKEN_PROMPT, true, null);
					return true;
				}

				if (awaitingBirthdayReply && (result.contains("yes") || result.contains("please") || result.startsWith("ok")))
				{
					// start a post on the friend's wall
					service.activity.addDialog(result, 1);
					String id = birthdayId;
					String name = birthdayName;
					clearPrompts();
					messageProcessingCompleted();
					PlusMode plusMode = getPlusMode();
					if (plusMode != null)
						plusMode.startPost(id, name, null, null);
					else
						say(getResponse(RESPONSES, 16), SPOKEN_LAST, false, null);
					return true;
				}

				if (result.startsWith("no") || result.contains("cancel"))
				{
					service.activity.addDialog(result, 1);
					clearPrompts();
					say(getResponse(RESPONSES, 17), SPOKEN_LAST, false, null);
					return true;
				}
			}
		}

		if (spokenPrompt != null)
		{
			// re-speak the prompt once since we did not understand
			String prompt = spokenPrompt;
			spokenPrompt = null;
			say(prompt, SPOKEN_PROMPT, false, null);
			return true;
		}

		// nothing more to ask, continue with the next message
		clearPrompts();
		messageProcessingCompleted();
		return false;
	}

	private void clearPrompts()
	{
		awaitingCommentPrompt = false;
		awaitingMessageReply = false;
		awaitingBirthdayReply = false;
		spokenPrompt = null;
	}

	@Override
	public void messageProcessingCompleted()
	{
		if (currentMessage != null)
		{
			// finish this message off so the queue can run the next one
			currentMessage.cancelTimer();
			currentMessage.finish();
			currentMessage = null;
		}
	}

	@Override
	public boolean processParseResults(String recognizedText, Vector parseResults, boolean testOnly)
	{
		Iterator iterator = parseResults.iterator();
		while (iterator.hasNext())
		{
			RuleParse rp = (RuleParse) iterator.next();
			// check to see if this parse result was from this class
			if (!checkRuleParse(rp))
				continue;

			String action = (String) parser.getTag("action", rp);
			if (!action.equals("CheckPlus") && !action.equals("ReplayPlus") && !action.equals("DiscardMessages")
					&& !action.equals("CommentPost"))
				continue;

			String enabled = currentState.getSetting("PlusEnabled");
			if (enabled == null || enabled.equals("No"))
			{
				respond(recognizedText, getResponse(RESPONSES, 7));
				return true;
			}

			if (action.equals("CheckPlus"))
			{
				// the number of posts asked for, 0 for the new ones
				String quantity = (String) parser.getTag("maxPostsToDisplay", rp);
				int numberOfMessages = !quantity.equals("") ? Integer.parseInt(quantity) : 0;
				String responseText;
				if (BackgroundService.plusChecker == null)
					responseText = getResponse(RESPONSES, 8);
				else
				{
					int result = BackgroundService.plusChecker.queueFeed(false, numberOfMessages);
					if (result > 0)
						// the checker says how many posts it found
						responseText = "";
					else if (result == 0)
						responseText = getResponse(RESPONSES, 5);
					else if (result == -5)
						responseText = getResponse(RESPONSES, 7);
					else if (result == -1 || result == -4)
						responseText = getResponse(RESPONSES, 8);
					else
						responseText = getResponse(RESPONSES, 6);
					if (result < 0)
						println("Google+ check error code:" + Integer.toString(result));
					else
						logHistory("check google plus", "check google plus");
				}
				respond(recognizedText, responseText);
				return true;
			}

			if (action.equals("ReplayPlus"))
			{
				restoreState();
				if (lastPostId == null || lastMessage == null)
					respond(recognizedText, getResponse(RESPONSES, 5));
				else
				{
					respond(recognizedText, getResponse(RESPONSES, 4).replace("&contactname", fromName));
					Locale locale = TextUtils2.toLocale(currentState.readState(ReadLanguage, true));
					if (parent != null)
						parent.speakMessage(lastMessage, 0, 1, ActivityMain.ROW_MESSAGE, null, null, null, locale, null);
					else
						service.activity.addCard(lastMessage, -1, this, TextToSpeech.QUEUE_ADD, fromName, null, null, locale, null);
					// it can be commented on again
					repliedToLastMessage = false;
					currentState.saveState("PlusrepliedToLastMessage", "false");
				}
				return true;
			}

			if (action.equals("DiscardMessages"))
			{
				BackgroundService.messageQueue.discard("PLUS:", BulletProofDatabase.firstName);
				respond(recognizedText, getResponse(RESPONSES, 9));
				return true;
			}

			// CommentPost: only a post received in the last ten minutes is commented on
			restoreState();
			if (lastPostId == null || lastPostId.equals("") || System.currentTimeMillis() - lastReceivedTime >= 600000L)
			{
				respond(recognizedText, getResponse(RESPONSES, 18));
				return true;
			}
			String message = (String) parser.getTag("plusMessage", rp);
			showRecognized(recognizedText);
			if (!startComment(lastPostId, message.equals("") ? null : message))
				respond("", getResponse(RESPONSES, 16));
			return true;
		}
		return false;
	}

	private void showRecognized(String recognizedText)
	{
		if (recognizedText.equals(""))
			return;
		if (parent != null)
			parent.showRecognizedText(recognizedText, 1);
		else
			service.activity.addDialog(recognizedText, 1);
	}

	/** Shows what was said and speaks the reply, on the side this mode runs on. */
	private void respond(String recognizedText, String responseText)
	{
		showRecognized(recognizedText);
		if (responseText.equals(""))
			return;
		if (parent != null)
			parent.speak(responseText, 0);
		else
			service.activity.speak(responseText, -1, this);
	}

	// called when a prompt or a part of a message has been spoken
	@Override
	public boolean speechCompleted(int speechId)
	{
		if (speechId == SPOKEN_PART)
		{
			// restart the timeout of the message
			if (currentMessage != null)
				currentMessage.scheduleTimeout(30);
		}
		else if (speechId == SPOKEN_PROMPT && (awaitingMessageReply || awaitingCommentPrompt || awaitingBirthdayReply))
		{
			if (currentMessage != null)
				currentMessage.cancelTimer();

			// a prompt has been spoken, listen for the answer
			service.activity.startListening(this);
		}
		else if (speechId == SPOKEN_LAST)
		{
			// there is nothing more to say about this message
			messageProcessingCompleted();
			return false;
		}
		return true;
	}

	@Override
	public void speechReady()
	{
		if (BackgroundService.proximityMonitor != null && BackgroundService.proximityMonitor.isNear())
			service.activity.setVolume(0.8f);
		else
			service.activity.setVolume(0.05f);
	}
}

package com.mellano.voicerec;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Voice mode for a summary of the messages waiting in the job engine's message queues (texts,
 * emails, chats, Google+, Facebook and Twitter). "check my messages" queues a
 * MESSAGECHECKSUMMARY job, which speaks how many of each kind are waiting and offers to release
 * the held ones; "list my messages" queues a MESSAGESUMMARY job, which shows one line per waiting
 * message. queueAutoCheck queues the check when the ringer comes back to normal; that check stays
 * silent when nothing is waiting.
 */
public class MessageSummaryMode extends VoiceMode
{
	static final String RESPONSES = "MessageSummary/MessageSummary";
	static final String QUEUE = "ADHOC";

	// queue prefix, the name of one message, the name of several
	static final String[][] SOURCES = {
		{"SMS:", "text message", "text messages"},
		{"EMAIL:", "email", "emails"},
		{"XMPP:", "chat message", "chat messages"},
		{"PLUS:", "Google+ post", "Google+ posts"},
		{"FACEBOOK:", "Facebook post", "Facebook posts"},
		{"TWITTER:", "tweet", "tweets"}
	};

	// speech ids: 0 = part of the summary, 1 = a prompt (listen for the answer), 2 = the last
	// thing said (finish the job)
	static final int SPOKEN_PART = 0;
	static final int SPOKEN_PROMPT = 1;
	static final int SPOKEN_LAST = 2;

	private AVXMessage currentMessage;
	private ArrayList heldPrefixes = new ArrayList();
	private boolean awaitingRelease;
	private String spokenPrompt;

	public MessageSummaryMode(ActivityMain activity, RecognitionManager recognitionManager)
	{
		super(activity, recognitionManager);
		modeIdentifier = 10039;
		modeName = "MessageSummary";

		recognitionManager.registerMode(this);
	}

	public MessageSummaryMode(VoiceHost manager, RecognitionManager recognitionManager)
	{
		super(manager, recognitionManager);
		modeIdentifier = 10039;
		modeName = "MessageSummary";

		try
		{
			RuleGrammar grammar = recognitionManager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			grammar.setKeywords(new String[] {"messages"});
			ruleGrammars.add(grammar);
		}
		catch (Exception e)
		{
			manager.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			manager.logException(e);
		}
	}

	/** Queues a check of the waiting messages that says nothing when there are none. */
	public void queueAutoCheck()
	{
		queueSummary("MESSAGECHECKSUMMARY", "Auto");
	}

	/** Queues a summary job of this type ("MESSAGECHECKSUMMARY" or "MESSAGESUMMARY"). */
	private boolean queueSummary(String type, String checkMode)
	{
		Bundle bundle = new Bundle();
		bundle.putString("queue", QUEUE);
		bundle.putString("jobName", type);
		bundle.putString("CheckMode", checkMode);
		if (parent != null)
			return parent.queueJob(QUEUE, type, type, bundle);
		if (BackgroundService.messageQueue == null)
			return false;
		return BackgroundService.messageQueue.submitJob(QUEUE, type, type, bundle) != null;
	}

	/**
	 * Runs a summary job: MESSAGECHECKSUMMARY speaks the counts of the waiting messages (and asks
	 * whether to release the held ones), MESSAGESUMMARY shows the waiting messages as a list. The
	 * job is finished once the last sentence has been spoken or the question answered.
	 */
	public synchronized void handleRequest(AVXMessage message, Bundle extras)
	{
		currentMessage = message;
		boolean auto = "Auto".equals(extras.getString("CheckMode"));
		AVXSubsystemMgr manager = AVXSubsystemMgr.getInstance();

		ArrayList counts = new ArrayList();
		ArrayList lines = new ArrayList();
		heldPrefixes = new ArrayList();
		for (int i = 0; i < SOURCES.length; i++)
		{
			String prefix = SOURCES[i][0];
			int count = 0;
			boolean held = false;
			if (manager != null)
			{
				for (Iterator it = new ArrayList(manager.jobs).iterator(); it.hasNext();)
				{
					AVXJob job = (AVXJob) it.next();
					// waiting means queued (2) or held (3); birthday announcements are no messages
					int status = job.getJobStatus();
					if ((status != 2 && status != 3) || !job.getJobQueue().startsWith(prefix) || job.getJobQueue().endsWith(":BDAY"))
						continue;
					count++;
					if (status == 3 || manager.isQueueHeld(job.getJobQueue()))
						held = true;
					lines.add(TextUtil.capitalize(SOURCES[i][1]) + " from " + senderName(prefix, job.getJobName()));
				}
			}
			if (count > 0)
			{
				counts.add(Integer.toString(count) + " " + (count == 1 ? SOURCES[i][1] : SOURCES[i][2]));
				if (held)
					heldPrefixes.add(prefix);
			}
		}

		awaitingRelease = false;
		spokenPrompt = null;
		if (counts.size() == 0)
		{
			if (auto)
				messageProcessingCompleted();
			else
				say(getResponse(RESPONSES, 0), SPOKEN_LAST, false);
			return;
		}

		String summary = getResponse(RESPONSES, 1).replace("&list", TextUtil.listToText(counts));
		if ("MESSAGESUMMARY".equals(message.type))
		{
			service.activity.addListItems(lines, 0, this, getResponse(RESPONSES, 5), 0, "ADD");
			say(summary, SPOKEN_LAST, false);
		}
		else if (heldPrefixes.size() > 0)
		{
			// some of them are held: offer to release them
			say(summary, SPOKEN_PART, false);
			spokenPrompt = getResponse(RESPONSES, 2);
			awaitingRelease = true;
			say(spokenPrompt, SPOKEN_PROMPT, true);
		}
		else
			say(summary, SPOKEN_LAST, false);
	}

	/** Who a waiting message is from: the job is named after the sender (an id for the feeds). */
	private String senderName(String prefix, String jobName)
	{
		String name = null;
		try
		{
			if (prefix.equals("PLUS:") && service.profileRepository != null)
				name = service.profileRepository.getDisplayName(jobName);
			else if (prefix.equals("FACEBOOK:") && service.friendData != null)
				name = service.friendData.getName(jobName);
		}
		catch (Exception e)
		{
			service.logException(e);
		}
		if (name == null || name.equals("") || name.equals("Unknown"))
			name = jobName;
		return name;
	}

	/** Speaks for the summary job; queued speech waits for what is being said. */
	private void say(String text, int id, boolean queued)
	{
		service.activity.speakMessage(text, id, this, queued ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, null, null, null, null);
	}

	@Override
	public boolean handleVoiceResults(ArrayList results)
	{
		if (awaitingRelease && results != null)
		{
			Iterator r = results.iterator();
			while (r.hasNext())
			{
				String result = ((String) r.next()).toLowerCase();
				if (result.contains("yes") || result.contains("please") || result.startsWith("ok") || result.startsWith("read"))
				{
					service.activity.addDialog(result, 1);
					// release the held queues; their messages follow this summary
					for (Iterator it = heldPrefixes.iterator(); it.hasNext();)
						BackgroundService.messageQueue.hold((String) it.next(), false);
					awaitingRelease = false;
					spokenPrompt = null;
					say(getResponse(RESPONSES, 3), SPOKEN_LAST, false);
					return true;
				}
				if (result.startsWith("no") || result.contains("later") || result.contains("cancel"))
				{
					service.activity.addDialog(result, 1);
					awaitingRelease = false;
					spokenPrompt = null;
					say(getResponse(RESPONSES, 4), SPOKEN_LAST, false);
					return true;
				}
			}
		}

		if (awaitingRelease && spokenPrompt != null)
		{
			// ask once more since we did not understand
			String prompt = spokenPrompt;
			spokenPrompt = null;
			say(prompt, SPOKEN_PROMPT, false);
			return true;
		}

		awaitingRelease = false;
		messageProcessingCompleted();
		return false;
	}

	@Override
	public void messageProcessingCompleted()
	{
		if (currentMessage != null)
		{
			// finish the job so the queue can run the next one
			currentMessage.cancelTimer();
			currentMessage.finish();
			currentMessage = null;
		}
	}

	@Override
	public boolean speechCompleted(int speechId)
	{
		if (speechId == SPOKEN_PART)
		{
			if (currentMessage != null)
				currentMessage.scheduleTimeout(30);
		}
		else if (speechId == SPOKEN_PROMPT && awaitingRelease)
		{
			if (currentMessage != null)
				currentMessage.cancelTimer();
			// the question has been asked, listen for the answer
			service.activity.startListening(this);
		}
		else if (speechId == SPOKEN_LAST)
		{
			messageProcessingCompleted();
			return false;
		}
		return true;
	}

	@Override
	public boolean processParseResults(String recognizedText, Vector parseResults, boolean testOnly)
	{
		for (Iterator it = parseResults.iterator(); it.hasNext();)
		{
			RuleParse rp = (RuleParse) it.next();
			if (!checkRuleParse(rp))
				continue;
			String action = (String) parser.getTag("action", rp);
			String type;
			if (action.equals("CheckMessages"))
				type = "MESSAGECHECKSUMMARY";
			else if (action.equals("ListMessages"))
				type = "MESSAGESUMMARY";
			else
				continue;

			// the summary job answers once the messages of the queues have been counted
			boolean queued = queueSummary(type, "Manual");
			if (parent != null)
			{
				parent.showRecognizedText(recognizedText, 1);
				if (!queued)
					parent.speak(getResponse(RESPONSES, 6), 0);
				else
					logHistory(recognizedText, recognizedText);
			}
			else
			{
				service.activity.addDialog(recognizedText, 1);
				if (!queued)
					service.activity.speak(getResponse(RESPONSES, 6), -1, this);
			}
			return true;
		}
		return false;
	}
}

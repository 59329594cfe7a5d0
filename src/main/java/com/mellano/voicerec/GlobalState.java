/*
 * Runs the spoken text-message mode: it turns parsed speech into outgoing SMS or recorded voice
 * (MMS) messages, and it announces, reads and answers incoming messages. For outgoing messages,
 * processParseResults gathers recipients into three parallel lists and message lines into
 * messageBodies. confirmTellRequest then either asks a confirmation question or leaves
 * promptMessage to ask for what is missing, start a recording, or send through applyLocationShare,
 * sendPending and sendMessages. For incoming messages, queueMessage hands each bundle to
 * handleIncoming, which announces it, may read or play it, sets awaitingReply or awaitingConfirm
 * and saves the sender as the static last-received state that loadLastReceived reads back from the
 * database. handleVoiceResults acts on the spoken answer, and messageProcessingCompleted must end
 * each incoming message so that its callback is released.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * The static fields describe the last received message and are shared by every instance in the
 * process, whichever constructor built it; the instance fields hold the conversation in progress.
 */
public class GlobalState extends VoiceMode implements VoiceResultListener
{ 
	/**
	 * Bodies of the SMS parts in the bundle being handled; isMessageRead and markAsRead match
	 * inbox rows on address plus each of these bodies, so the list stays empty for MMS and
	 * Google-gateway bundles.
	 */
	static ArrayList receivedMessages;
	/**
	 * Filled in step with receivedMessages from the bundle's timestamps list, one entry per part.
	 */
	static ArrayList receivedTimestamps;
	
	/**
	 * The last-received fields below are written by handleIncoming, saved to the database under
	 * matching keys, and read back by loadLastReceived before a reply, call or replay.
	 */
	static String lastGoogleMsgId;
	static String lastMmsMsgId;
	static long lastMessageTime;
	/**
	 * The bundle currently being announced; the "hold" answer requeues it with its own queue and
	 * job name.
	 */
	static Bundle currentBundle;
	static String lastGateway;
	static String lastNumber;
	static String lastFromId;
	static String lastFromName;
	static String lastMessageText;
	static String lastMessageUri;
	/**
	 * Handle mode of the last announced message; handleVoiceResults checks whether it contains
	 * "Notify" to decide whether silence earns an auto-reply.
	 */
	static String currentHandleMode;
	
	/**
	 * Grammar names passed to parser.enableGrammar; they select the follow-up grammars that the
	 * second constructor loads disabled.
	 */
	public static String detailsGrammarName = "com.mellano.SMSDetails";
	private static String tellWhereGrammarName = "com.mellano.ConfTellWhere";
	private static String confirmGrammarName = "com.mellano.ConfirmSMSMsg";
	
	static boolean pendingFlag = false;
	/**
	 * Raw recipient text from the last textTo tag, kept static and public.
	 */
	public static String recipientText = "";
	/**
	 * responseText and nextModeId are the per-turn output: processParseResults speaks responseText
	 * with nextModeId at the end unless the response has been cleared to "".
	 */
	String responseText;
	String responseId;
	/**
	 * Remembered when a confirmation question is asked, so that the TellWhereConf answer knows
	 * whether to place a call or send.
	 */
	String previousAction;
	/**
	 * Rule activated after the turn; null makes processParseResults disable all of this mode's
	 * grammars.
	 */
	String nextGrammar;
	int nextModeId;
	/**
	 * Contact ids in the order they were shown in the selector; the option index chosen in
	 * listItemSelected indexes this list.
	 */
	ArrayList contactChoices;
	/**
	 * Set to "addrecipient" when a spoken name matched several contacts, so promptMessage keeps
	 * asking for recipients even after one has been chosen.
	 */
	String pendingRecipientRule;
	/**
	 * callNumber and useSpeaker hold the pending call between the CallSMS question and its
	 * confirmation; callNumber() reads both.
	 */
	String callNumber;
	String useSpeaker;
	/**
	 * Place chosen for sharing; applyLocationShare turns it into three leading message lines and
	 * then clears it.
	 */
	public Object sharedLocation;
	/**
	 * Previous bundle passed to autoReply; the same object arriving again is ignored.
	 */
	Bundle lastBundle;
	/**
	 * Player and URI of the last audio attachment, kept so that playAudio resumes the same clip
	 * rather than reloading it.
	 */
	MediaPlayer mediaPlayer;
	String lastAudioUri;
	
	/**
	 * Recognition alternatives shown after "select", with a try-again entry appended last by
	 * addTryAgainMsg.
	 */
	private ArrayList textResults;
	/**
	 * awaitingReply means the user was asked whether to hear the message; awaitingConfirm means
	 * they were asked what to do after hearing it. handleVoiceResults reads both and clears them
	 * once the exchange is over.
	 */
	private boolean awaitingReply;
	private boolean awaitingConfirm;
	/**
	 * Callback of the incoming message being handled, replaced on every queueMessage and completed
	 * once by messageProcessingCompleted.
	 */
	private AVXMessage messageCallback;
	
	/**
	 * Network state saved by startMmsConnection so that stopMmsConnection can undo the Wi-Fi
	 * change.
	 */
	WifiManager wifiManager;
	boolean wifiWasEnabled;
	boolean mobileDataActive;
	ConnectivityManager connectivityManager;
	BroadcastReceiver mmsReceiver;
	/**
	 * Created by the connectivity receiver once the mobile MMS network connects; stopSendMms reads
	 * the address and settings it needs from this object.
	 */
	com.android.a.a.i mmsSender;
	MediaRecorder recorder;
	File audioFile;
	Timer recordTimer;
	Timer sendTimer;
	int pendingCount;
	int maxRetries;
	String gateway;
	boolean mmsBusy = false;
	
	/**
	 * Parallel lists: every add in this class appends to all three together, so index i of
	 * numbers, names and ids describes one recipient, and sendMessages relies on that to map a
	 * number back to its contact id.
	 */
	private ArrayList recipientIds = new ArrayList();
	private ArrayList recipientNames = new ArrayList();
	private ArrayList recipientNumbers = new ArrayList();
	/**
	 * Lines of the outgoing message; splitMessage joins them and cuts the result into SMS-sized
	 * parts.
	 */
	ArrayList messageBodies = new ArrayList();
	/**
	 * Contact or group name substituted for &persons in spoken confirmations.
	 */
	private String recipientLabel = "";
	/**
	 * While true, sendMessages builds the parts but sends nothing, and callers show the
	 * outgoing-message popup instead; setEdittext clears it and then sends.
	 */
	private boolean editMode = false;
	/**
	 * Set only by the activity constructor and passed to the alternate gateway's constructor in
	 * sendMessages.
	 */
	private String clientName = "";
	/**
	 * Allows one reply per received message: handleIncoming and a replay set it false, and a
	 * ReplySMS sets it true.
	 */
	boolean repliedToLast = true;
	/**
	 * Spoken again once when speech ends with no usable answer; handleIncoming sets it to "" or to
	 * the question it asked.
	 */
	private String pendingPrompt = null;
	/**
	 * FIFO of incoming bundles: queueMessage appends and handleIncoming removes index 0.
	 */
	ArrayList pendingBundles = new ArrayList();
	
	/**
	 * Keeps its value between turns when a parse carries no action tag, so a follow-up such as a
	 * recipient or "done" still belongs to the earlier send or tell request.
	 */
	String action = "";
	String replyBy = "";
	String isMms = "";
	String isGoogleVoice = "";
	String messageText = "";
	int retryCounter = 0;
	/**
	 * Utterance to add to the transcript at the end of the turn; branches that have already
	 * written it clear it so it is not shown twice.
	 */
	String rawSpeech = "";
	/**
	 * playAudio will not restart a clip within 500 ms of a pause.
	 */
	long lastPausedTime = 0;
	/**
	 * Request id passed to the send call in stopSendMms and incremented after each use.
	 */
	long mmsRequestId = 4000;
	/**
	 * Set by the connectivity receiver and polled by stopSendMms for up to 30 seconds.
	 */
	boolean mmsReady = false;
	/**
	 * Reference to this for the anonymous runnables and timer tasks.
	 */
	GlobalState self = this;
	
	/**
	 * Follow-up grammars from the second constructor; resetGrammarsRemote disables all three.
	 */
	RuleGrammar detailsGrammar;
	RuleGrammar tellWhereGrammar;
	RuleGrammar confirmGrammar;
	
    /**
     * Resolves a host name to an IPv4 address packed as an int with the first octet in the low
     * byte, the form passed to requestRouteToHost in stopSendMms; returns -1 when the name cannot
     * be resolved.
     */
    public static int resolveHost(String host) {
        int retval = -1;
        try {
            InetAddress addr = InetAddress.getByName(host);
            byte[] bytes = addr.getAddress();
            retval = ((bytes[3] & 0xff) << 24) |
                     ((bytes[2] & 0xff) << 16) |
                     ((bytes[1] & 0xff) << 8 ) |
                      (bytes[0] & 0xff);
        }
        catch(UnknownHostException e) {
        }
        
        return retval;
    }
	
	/**
	 * Constructor used with the main activity: it builds the client name sent with the alternate
	 * gateway, loads the keyword grammar and registers the mode with the parser.
	 */
	public GlobalState(ActivityMain parent, RecognitionManager parser)
    {
    	super(parent, parser);
    	
    	// The client name has the form "acmesoft-<appVersion>-<androidId>".
    	this.clientName = "acmesoft-" + ActivityMain.appVersion + "-" + parent.getAndroidId();
    	
    	// This id is what nextModeId is set to when the conversation should stay in this mode, and
    	// the id passed to closeMode.
    	modeIdentifier = 10011;
    	modeName = "SMS";
    	
    	loadKeywordTemplateGrammar();
    	
    	// register this mode with the parser
    	parser.registerMode(this);
    }

	/**
	 * Constructor used with a VoiceHost: it loads the keyword grammar file and the three follow-up
	 * grammars from "SMS/<name>.jsgf", leaving only the first enabled.
	 */
	public GlobalState(VoiceHost parent, RecognitionManager parser)
	{
		super(parent, parser);
	
		modeIdentifier = 10011;
		modeName = "SMS";
		
		try 
		{
			loadKeywordTemplateGrammar();
			
			// With modeName "SMS" this gives "SMS/SMS.jsgf".
			String keywordRef = modeName + "/" + modeName + ".jsgf";
					
			RuleGrammar grammar = parser.loadGrammarFile(keywordRef, this);
			// These keywords let the parser pick this grammar out of a spoken command.
			grammar.setKeywords(new String[] {"message", "text", "send", "sms", "voice", "audio", "mms", "reply", "replay", "repeat", "what", "show", "tell", "inform", "call"});
    		ruleGrammars.add(grammar);
			
			String detailsRef = modeName + "/SMSDetails" + ".jsgf";
			detailsGrammar = parser.loadGrammarFile(detailsRef, this);
			// Disabled here; parser.enableGrammar turns it on by name when a follow-up question
			// needs it.
			detailsGrammar.setEnabled(false);
			ruleGrammars.add(detailsGrammar);
			
            String tellWhereRef = modeName + "/ConfTellWhere" + ".jsgf";
			tellWhereGrammar = parser.loadGrammarFile(tellWhereRef, this);
			tellWhereGrammar.setEnabled(false);
			ruleGrammars.add(tellWhereGrammar);	
			
            String confirmRef = modeName + "/ConfirmSMSMsg" + ".jsgf";
            confirmGrammar = parser.loadGrammarFile(confirmRef, this);
            confirmGrammar.setEnabled(false);
            ruleGrammars.add(confirmGrammar);	
		}
		catch (Exception exc)
		{
			// A failed load skips the loads after it, so those grammar fields remain null.
			parent.log("Failed to load grammar: " + modeName + ".jsgf");
			parent.logException(exc);
		}
		
	}
    
    /**
     * Joins recipient names for speech: ["Ann","Bob","Cy"] gives "Ann, Bob and Cy", two names give
     * "Ann and Bob", and none gives "". Because names run parallel to numbers, a contact with two
     * numbers appears twice.
     */
    public String getRecipientNames()
    {
    	String recipientStr = "";
    	
    	if (recipientNames != null)
    	{
    		int counter = 0;
    		
    		for (String name: (ArrayList<String>) recipientNames)
    		{
    			if (!recipientStr.equals(""))
    			{
    				// " and " goes only before the last name; every earlier separator is ", ".
    				if (counter == (recipientNames.size() - 1))
    				{
    					recipientStr += " and ";
    				}
    				else
    				{    					
    					recipientStr += ", ";
    				}
    			}
    			
    			recipientStr += name;
    			counter++;
    		}
    	}
    	
    	return recipientStr;
    }

    /**
     * Each line is followed by "\n", the last one included, so ["a","b"] gives "a\nb\n".
     */
    private String joinLines(ArrayList lines)
	{
		StringBuffer message = new StringBuffer();
		
		for (String line: (ArrayList<String>) lines)
		{
			message.append(line + "\n");
		}
		
		return message.toString();
	}
    
    /**
     * Synchronized, so incoming messages are handled one at a time; the work runs on the caller's
     * thread, which handleIncoming blocks for at least five seconds. The return value is always
     * true.
     */
    public synchronized boolean queueMessage(AVXMessage callback, Bundle bundle)
	{
		this.messageCallback = callback;
    	pendingBundles.add(bundle);
    	
    	handleIncoming();
    	
    	return true;    	
	}
    
	/**
	 * Sends every message part to every number. A null argument falls back to the matching field,
	 * which is how sendPending sends the composed message while sendAutoReply passes its own
	 * lists.
	 */
	private void sendMessages(String gateway, ArrayList numbers, ArrayList messages)
	{
		if (gateway == null)
		{
			gateway = this.gateway;
		}
		
		if (numbers == null)
		{
			numbers = this.recipientNumbers;
		}
		
		if (messages == null)
		{
			messages = this.messageBodies;
		}
		
		BulletProofDatabase db = null;
		
		if (parent != null)
		{
			db = parent.db;
		}
		
		// When both hosts are set the service's database wins, because it is assigned last.
		if (service != null)
		{
			db = service.db;
		}
		
		String defaultGateway = db.readState("TextMessageGateway", true);
		SmsManager sms = null;
		com.c.a.a.a_2 googleVoice = null;
		
		// The default SMS path is used when no gateway is stored, when "Default" is stored, or
		// when the caller asks for "Default"; the per-call choice cannot override a stored
		// "Default".
		if ((defaultGateway == null || defaultGateway.equals("Default")) || (gateway != null && gateway.equals("Default")))
		{
			sms = android.telephony.SmsManager.getDefault();
			println("Sending via default gateway");
		}
		else
		{
		    // If the stored account or password is empty, or construction throws, neither sender
		    // exists and the loop below logs each number without sending anything.
		    if ((defaultGateway != null && defaultGateway.equals("Google Voice")) || (gateway != null && gateway.equals("Google")))
		    {
		    	String googleVoiceAcct = db.readState("googleVoiceAcct", true);
		    	String googleVoicePwd = db.readState("googleVoicePwd", true);
		    	
		    	if ((googleVoiceAcct != null && !googleVoiceAcct.equals("")) && (googleVoicePwd != null && !googleVoicePwd.equals("")))
		    	{
		    		try
		    		{
						googleVoice = new com.c.a.a.a_2(googleVoiceAcct, googleVoicePwd, this.clientName);
						println("Sending via Google Voice gateway");	
					}
		    		catch (Exception e1)
		    		{
					}
		    	}
		    }
		}		    
 
		String displayNums = "";
		int contactIndex = 0;
		
		try
		{
			Iterator i = numbers.iterator();
			
			while (i.hasNext())
			{					
				String rawNum = (String) i.next();
										
				if (!displayNums.equals(""))
				{
					displayNums += " ";
				}
				
				displayNums += rawNum;
				
				// Separators are stripped before sending: "(555) 123-4567" becomes "5551234567";
				// the unstripped form is kept for the failure message.
				String num = rawNum.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
				
				try
				{
				// The parts are recomputed for every number; a body of 160 characters or fewer
				// stays one part.
				for (String msg: (ArrayList<String>) splitMessage(messages))
				{
					ContentValues values = new ContentValues();
					values.put("address", num);
					values.put("body", msg);
					
					// In edit mode no part is stored or sent.
					if (!editMode)
					{
						println("Sending to number:" + num);
						
						if (sms != null)
						{
							if (parent != null)
							{
								// Each part is written to the sent folder before it goes out, so
								// it shows in the phone's message history.
								parent.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
							}
							
							if (service != null)
							{
								service.host.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
							}
							
							sms.sendTextMessage(num, null, msg, null, null);
						}
						else
						{						
							if (googleVoice != null)
							{
								googleVoice.a(num, msg);
							}
						}
					}							
				}
						
				}
				catch (Exception sendExc)
				{
					println("Failed to send to number:" + num);
					
					if (parent != null)
					{
						parent.addTranscript("Sorry but I failed to send your message to " + rawNum, 2);
						parent.logException(sendExc);
					}
					
					if (service != null)
					{
						service.host.addTranscript("Sorry but I failed to send your message to " + rawNum, 2);
						service.host.logException(sendExc);
					}
					
					// The index still advances after a failure so that later numbers keep lining
					// up with their entries in recipientIds.
					contactIndex++;
					continue;
				}
				
				// Only a number whose parts all went out reaches this point, and only the activity
				// host marks the contact as contacted.
				if (recipientIds.size() > contactIndex)
				{
					String id = (String) recipientIds.get(contactIndex);
					
					if (parent != null)
					{
						parent.contacts.markContacted(id);
					}
				}
						
				contactIndex++;
			}
		}
		catch (Exception exc3)
		{
		}	
	}
	
    /**
     * Two numbers count as the same when one ends with the other, so "+15551234567" and
     * "5551234567" match; an empty number matches any existing entry.
     */
    public boolean isNewRecipient(String number)
	{
		boolean found = false;
		
		for (String recipient: (ArrayList<String>) recipientNumbers)
		{
			if (recipient.equals(number) || recipient.endsWith(number) || number.endsWith(recipient))
			{
				found = true;
				break;
			}
		}

		return !found;
	}
    
    /**
     * Handles a message that contains a maps link: it opens the location in a map viewer, reads
     * the rest of the message and says a location prompt. It returns true when it did so, so that
     * callers skip their normal read-out, and false when there is no link or the link is not a
     * recognised maps URL.
     */
    private boolean handleMapsLink(String message, String fromName, boolean promptFromName, int priority)
	{
		int pos = message.indexOf("http://maps");
		boolean result = false;
		
    	if (pos >= 0)
    	{
    		String mapsURL = message.substring(pos);
    		
    		pos = mapsURL.indexOf(" ");
    		
    		if (pos > 0)
    		{
    			mapsURL = mapsURL.substring(0, pos);
    		}
    		
    		String navURL = mapsURL.replace("http://maps.google.com/maps?q=loc:", "geo:0,0?q=loc:");
    		
    		navURL = navURL.replace("http://maps.google.com/maps?q=", "geo:0,0?q=loc:");
    		
    		if (navURL.endsWith("."))
    		{
    			navURL = navURL.substring(0, navURL.length()-1);
    		}
    		
    		// A link from another maps host keeps its http form and is not opened.
    		if (!navURL.startsWith("geo:"))
    		{
    			return result;
    		}
    		
    		Uri uri = Uri.parse(navURL);
    		
    		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
    		
    		if (parent != null)
	   		{
    			parent.startIntent(intent);
	   		}
    		else
    		{
    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	       	service.host.startActivity(intent);
    		}
    		
	   		String locationMsg = getResponse(modeName + "/" + modeName, 18);
					
	   		ArrayList contactInfo = new ArrayList();		    						
	   		contactInfo.add(new String[] {"", "", "", "", fromName, ""});
	   					    						
	   		// A six-field contact row with only the name set yields the spoken or displayed sender
	   		// prefix.
	   		String smsPrefix = ApiClient.buildPrefix(contactInfo);
	   		
	   		if (parent != null)
			{
	   			// When asked to speak, the link is removed from the spoken text; otherwise the
	   			// whole message goes to the transcript.
	   			if (promptFromName)
				{
	   				String rawText = message.replace(mapsURL, "");
	   				parent.speakMessage(rawText, priority, 1, 12, smsPrefix, null, null, TextUtil.toLocale(currentState.readSetting(ReadLanguage)), null);
				}
	   			else
				{
	   				parent.addTranscript(smsPrefix + message, 12);
				}
	   			
	   			parent.speakTranscript(locationMsg, 9999, 1);
			}
	   		else
			{
	   			if (promptFromName)
				{
	   				String rawText = message.replace(mapsURL, "");
	   				service.host.speakMessage(rawText + "\n" + locationMsg, priority, this, 12, smsPrefix, null, null, TextUtil.toLocale(currentState.readState(ReadLanguage, true)), null);
				}
	   			else
				{
	   				service.host.displayMessage(smsPrefix + message, 12, this, "");
	   				this.messageProcessingCompleted();
				}
			}
	   		
			result = true;
    	}
    	
    	return result;
	}
    
    /**
     * Asks the settings widget to flip GPS when its state differs from the requested one. It
     * returns true when a flip was requested and false when GPS was already in the requested
     * state.
     */
    private boolean toggleGps(boolean enabled)
	{
    	boolean result = true;
    	    	
    	// Reads the allowed location providers, for example "network,gps", and checks whether
    	// "gps" is among them.
    	if ((Settings.Secure.getString(parent.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps")) == enabled)
    	{
    		result = false;
    	}
    	else
		{
	        final Intent intent = new Intent();
	        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
	        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	        intent.setData(Uri.parse("3"));
	        parent.sendBroadcast(intent);
		}
    	
    	return result;
	}

    /**
     * Fills in the lines the Tell actions need and decides whether a confirmation question comes
     * next. It returns true when it has set up such a question (or the GPS notice), and false when
     * the caller should go on to promptMessage.
     */
    private boolean confirmTellRequest()
	{
		boolean result = true;
		
    	// Lines are added only when none exist, so a second call for the same request does not add
    	// them twice.
    	if (action.equals("TellLocationSMS") && messageBodies.size() == 0)
    	{  
    		// When GPS had to be switched on there is no fix yet, so the user hears response 25
    		// and the request ends without a location.
    		if (toggleGps(true))
    		{
    			responseText = getResponse(modeName + "/" + modeName, 25);
    			nextModeId = 0;
    			return result;
    		}
    		
    		messageBodies.add("Right now I am at this location");
    		messageBodies.add("http://maps.google.com/maps?q=loc:" + this.getLocationString());
    	}
    	
    	if (action.equals("TellAboutEVA") && messageBodies.size() == 0)
    	{    		
    		if (ActivityMain.isAvx)
    		{
    			messageBodies.add("Checkout AVX for Android. I'm using AVX on my phone and it's cool");
    			messageBodies.add("https://market.android.com/details?id=com.mellano.voicerec.avxfree");
    		}
    		else if (ActivityMain.isEvan)
    		{
    			messageBodies.add("Checkout EVAN for Android. I'm using EVAN on my phone and he's cool");
    			messageBodies.add("https://market.android.com/details?id=com.mellano.voicerec.evanintern");
    		}
    		else
    		{
    			messageBodies.add("Checkout EVA for Android. I'm using EVA on my phone and she's cool");
    			messageBodies.add("https://market.android.com/details?id=com.mellano.voicerec.intern");
    		}
    	}
    	
    	// The dictated text from the command, if any, follows any lines added above.
    	if (!messageText.equals(""))
    	{
    		messageBodies.add(messageText);
    	}
    	    	
    	if (action.equals("TellLocationSMS"))
    	{
			// The location-sharing question is skipped when confirmations are off for the session
			// or the parse gave no response id; the caller then prompts and sends directly.
			if (!parent.skipConfirmation && !responseId.equals(""))
			{					
				responseText = getResponse(modeName + "/" + responseId, 21);
				responseText = responseText.replace("&persons", recipientLabel);
				nextGrammar = "confirmtellwhere";
				
				parser.enableGrammar(this, GlobalState.tellWhereGrammarName);
				nextModeId = modeIdentifier;
				previousAction = action;
				return result;
			}
    	}
    	else
    	{
    		if (action.equals("TellAboutEVA") && !responseId.equals(""))
			{					
				responseText = getResponse(modeName + "/" + responseId, 23);
				responseText = responseText.replace("&persons", recipientLabel);
				nextGrammar = "confirmtellwhere";
				
				parser.enableGrammar(this, GlobalState.tellWhereGrammarName);
				nextModeId = modeIdentifier;
				previousAction = action;
				return result;
			}
    		
    		// Voice-message requests: an explicit MMS, or a reply where the last message carried
    		// audio (not an image) and "text" was not asked for, or any reply "by voice". The
    		// utterance is shown now and false sends the caller to promptMessage, which starts the
    		// recording.
    		if (isMms.equals("true") || (action.equals("ReplySMS") && ((lastMessageUri != null && !lastMessageUri.equals("") && !lastMessageUri.startsWith("IMG:") && !replyBy.equals("text")) || replyBy.equals("voice"))))
	    	{
	    		parent.addTranscript(rawSpeech, 1);
	    		responseText = "";
	    		rawSpeech = "";
			
	    		nextModeId = 0;
	    		this.previousAction = action;
				return false;
	    	}
    		
    		if (messageBodies.size() > 0 && recipientNumbers.size() > 0)
			{			    						
				String confirmTexts = currentState.readState("ConfirmTexts", true);	    						
				// Texts are read back for confirmation only when ConfirmTexts is exactly "On"; the
				// spoken question starts with the message text.
				if (confirmTexts != null && confirmTexts.equals("On") && !parent.skipConfirmation && !responseId.equals(""))
				{
					responseText = messageText + ". ";
					responseText += getResponse(modeName + "/" + responseId, 30);
					responseText = responseText.replace("&persons", recipientLabel);
					nextGrammar = "confirmSMSMsg";
					
					parser.enableGrammar(this, GlobalState.confirmGrammarName);
					nextModeId = modeIdentifier;
					previousAction = action;
					return result;
				}		    					
			}
    	}
    	
    	return false;
	}
    
    /**
     * Reloads the last received message from the database unless the stored one is older than
     * what is in memory (the time is shared with the service, which may have set it already). This
     * keeps state written by the service visible in the activity.
     */
    private void loadLastReceived()
	{    			    	
		String lastMessageTimeStr = parent.db.readState("lastMessageReceived", true);		
         				
		// Uses ">=" so a stored time equal to the one in memory still reloads the fields.
		if (lastMessageTimeStr != null && Long.parseLong(lastMessageTimeStr) >= lastMessageTime)
		{
			lastMessageTime = Long.parseLong(lastMessageTimeStr);			
			lastGateway = parent.db.readState("lastReceivedFromGateway", true);
			lastNumber = parent.db.readState("lastReceivedFromNumber", true);
			lastFromId = parent.db.readState("lastReceivedFromID", true);
			lastFromName = parent.db.readState("lastReceivedFromName", true);
			lastMessageText = parent.db.readState("lastReceivedMessage", true);
			lastMessageUri = parent.db.readState("lastReceivedMessageUri", true);
			lastGoogleMsgId = parent.db.readState("lastGoogleMsgID", true);
			lastMmsMsgId = parent.db.readState("lastMMSMsgID", true);
			
			String replied = parent.db.readState("repliedToLastMessage", true);
			repliedToLast = replied != null && replied.equals("true");
			String proximity = parent.db.readState("currentProximity", true);						
			ActivityMain.proximityMonitor.setNear(proximity.equals("true"));
		}
	}
    
    /**
     * Sends the composed message using the field values: the gateway, the recipient numbers and
     * messageBodies.
     */
    private void sendPending()
	{
		sendMessages(null, null, null);
	}
    
    /**
     * Joins the lines and, if the result exceeds 160 characters, packs whole words greedily into
     * parts. A word joins the current part while partLength + wordLength < 160, with the
     * separating space not counted.
     */
    private ArrayList splitMessage(ArrayList messageLines)
	{
    	ArrayList smsMessages = new ArrayList();
    	String message = TextUtil.join(messageLines);
		
		if (message.length() > 160)
		{
			StringBuffer fragment = new StringBuffer();
			StringTokenizer wordsTokenizer = new StringTokenizer(message, " ");
			
			while (wordsTokenizer.hasMoreTokens())
			{					
				String tok = wordsTokenizer.nextToken();
				
				// Example: with a 150-character part, a 9-character word fits (159 < 160) and
				// makes the part 160 characters with its space; a 10-character word starts a new
				// part.
				if ((fragment.length() + tok.length()) < 160)
				{	
					if (fragment.length() > 0)
					{
						fragment.append(" ");
					}
					
					fragment.append(tok);
				}
				else
				{
					smsMessages.add(fragment.toString());
					fragment.setLength(0);
					fragment.append(tok);
				}
			}
			
			if (fragment.length() > 0)
			{
				smsMessages.add(fragment.toString());
			}
		}
		else
		{
			smsMessages.add(message);
		}
		
		return smsMessages;
	}
    
    /**
     * Selects the contact's numbers by type pattern, Google numbers for a Google-voice request and
     * mobile numbers otherwise; each row carries the number at index 0.
     */
    public ArrayList getNumbersForContact(String id)
	{
    	String gVoice = isGoogleVoice.equals("true") ? "google%" : "mobile%";
		return parent.contacts.getPhoneNumbers(id, gVoice);
	}
    
    /**
     * Starts a new outgoing message. The lists are replaced with new ones; action, messageText and
     * the reply state are left alone.
     */
    public void resetState()
	{
    	gateway = null;
    	sharedLocation = null;
        recipientIds = new ArrayList();
        recipientNames = new ArrayList();
        recipientNumbers = new ArrayList();
        messageBodies = new ArrayList();
        recipientLabel = "";
        editMode = false;   
        retryCounter = 0;
	}
    
    /**
     * Returns "latitude,longitude" from the last known fix, for example "40.5,-73.25", or "" when
     * there is none.
     */
    public String getLocationString()
    {
    	String locationStr = "";
    	
    	Location lastKnownLocation = TextUtil.getLastLocation(parent);
    	
    	if (lastKnownLocation != null)
    	{
    		locationStr = Double.toString(lastKnownLocation.getLatitude()) + "," + Double.toString(lastKnownLocation.getLongitude());
    	}
    	
    	return locationStr;
    }
    
	@Override
	public void resetGrammarsRemote() 
	{
		super.resetGrammarsRemote();
		
		// The three follow-up grammars are this mode's own, so they are switched off here too.
		detailsGrammar.setEnabled(false);
		tellWhereGrammar.setEnabled(false);
		confirmGrammar.setEnabled(false);
	}
	
	/**
	 * The profile changed: the keyword grammar is built again from the new profile's edit, done,
	 * select, again and cancel keywords.
	 */
	public void refresh()
	{
		loadKeywordTemplateGrammar();
	}
	
	/**
	 * Handles a tap on one of the lists this mode shows: a contact choice ("SelectContact"), a
	 * recognition alternative ("getmessage") or the send/cancel rows of a voice recording
	 * ("SendVoiceMessage").
	 */
	@Override
	public void listItemSelected(String id, String value, int option)
	{
		if (id.equals("SelectContact"))
		{
			// The option is the row index, so contactChoices must still hold the ids in the order
			// the selector showed them.
			String contactId = (String) contactChoices.get(option);
			String contactName = parent.contacts.getContactName(contactId);
			boolean hasNumbers = false;
			
			recipientLabel = contactName;	
			
			responseId = modeName;
			
			// Only numbers not already present are added, and hasNumbers records whether this
			// contact added any.
			for (String[] nums: (ArrayList<String[]>) getNumbersForContact(contactId))
			{									
				String number = nums[0];
				
				if (isNewRecipient(number))
				{							
					recipientNumbers.add(number);
					recipientNames.add(contactName);
					recipientIds.add(contactId);
					
					hasNumbers = true;
				}
			}	
			
			// If no recipients exist at all, the user hears response 26, or 19 for the Tell
			// actions, and the list choice ends there.
			if (!action.equals("TellLocationSMS") && !action.equals("TellAboutEVA"))
			{
				if (recipientNumbers.size() == 0)
				{					
					responseText = getResponse(modeName + "/" + modeName, 26);
					responseText = responseText.replace("&contactname", contactName);
					parent.speak(responseText, 0);
					
					return;
				}				
			}
			else
			{
				if (recipientNumbers.size() == 0)
				{
					responseText = getResponse(modeName + "/" + modeName, 19);
					responseText = responseText.replace("&contactname", contactName);
					parent.speak(responseText, 0);
					
					return;
				}
			}							
						
			// Response 12 when this contact added nothing new (all its numbers were already
			// present), otherwise 9; both lead to asking for more recipients.
			if (!hasNumbers)
			{
				responseText = getResponse(modeName + "/" + responseId, 12);
			}
			else
			{
				responseText = getResponse(modeName + "/" + responseId, 9);
			}			
			
			nextGrammar = "addrecipient";
			
			parser.enableGrammar(this, GlobalState.detailsGrammarName);
			nextModeId = modeIdentifier;

			parser.setActiveRule(this, nextGrammar);

			if (nextGrammar == null) 
			{
				parser.enableGrammar(this, null);
			}
			
			if ((!responseText.equals("")))
			{
				parent.speak(responseText, nextModeId);
			}
		}
		
		if (id.equals("getmessage"))
		{
			// The last row is the try-again entry, so choosing it only asks the user to speak
			// again.
			if (option == (textResults.size() - 1))
			{
				responseText = "Say again";
			}
			else
			{	
				String message = TextUtil.formatMessage((String) textResults.get(option));	
								
				messageBodies.add(message);
				
				String promptMsg = parent.db.readState("PromptTexts", true);
    			String readback = parent.db.readState("ReadbackTexts", true);
    			responseText = "";
    			
    			// Both settings count as "On" when unset. With both on the reply is "<message>.
    			// <select/edit/cancel phrase>"; with readback only it is the message; with prompts
    			// only it is the phrase; with both off it is response 36.
    			if (readback == null || readback.equals("On"))
    			{
    				responseText = message;
    			}
    			
    			if (promptMsg == null || promptMsg.equals("On"))
    			{
    				if (!responseText.equals(""))
    				{
    					responseText += ". ";
    				}
    				responseText += selectEditCancelPhrase;
    				
    				// The readback locale is set only when the message itself is spoken.
    				currentReadbackLocale = TextUtil.toLocale(currentState.readSetting(ReadLanguage));
    			}		
    			else
    			{
    				if (responseText.equals(""))
        			{
    					responseText = getResponse(modeName + "/" + modeName, 36);
        			}
    				else
    				{
    					currentReadbackLocale = TextUtil.toLocale(currentState.readSetting(ReadLanguage));
    				}
    			}
			}
						
			parser.setActiveRule(this, "getmessage");

			parser.enableGrammar(this, GlobalState.detailsGrammarName);
			// Dictation is switched on so that the next utterance is taken as free text in the
			// send language.
			parser.setDictation(true);
			this.currentRecognitionLanguage = currentState.readSetting(SendLanguage);
									
			parent.speakLocalized(responseText, modeIdentifier, currentReadbackLocale, currentRecognitionLanguage);
			
			// Cleared after speaking so the locales do not carry into the next turn.
			this.currentReadbackLocale = null;
			this.currentRecognitionLanguage = null;
		}
		
		if (id.equals("SendVoiceMessage"))
		{
			try
			{
				parent.setRecordingUi(false);				
				
				// value holds the transcript index of the recording list.
				int voiceIndex = Integer.parseInt(value);
				
				// The higher index is removed first so that the lower one still points at the same
				// item: send removes index+1 then index, cancel removes index then index-1.
				if (option == 0)
				{
					parent.removeTranscriptItem(voiceIndex + 1);
					parent.removeTranscriptItem(voiceIndex);
				}
				else
				{
					parent.removeTranscriptItem(voiceIndex);
					parent.removeTranscriptItem(voiceIndex-1);
				}
								
				parent.clearSelection(this, id);
			}
			catch (Exception e)
			{				
			}
			
			final int selectedOption = option;
			
			// stopSendMms can wait up to 30 seconds for the network, so it runs off the UI thread;
			// option 0 sends and any other option discards.
			new Thread(new Runnable()
			{
				public void run() 
				{
					stopSendMms(selectedOption == 0); 
				}
				
			}).start();			
		}
	}
	
	@Override
	public void speechReady() 
	{
		// Speech is played at 0.8 volume when the proximity sensor reports near and 0.05
		// otherwise.
		if (BackgroundService.proximity.isNear())
		{
			service.host.setVolume(0.8f);
		}
		else
		{
			service.host.setVolume(0.05f);
		}
	}

	/**
	 * Called with the count of failed listening attempts after speech ends: 0 extends the incoming
	 * message's timeout by 30, 1 listens again if an answer is awaited, and 2 finishes the message
	 * and stops listening. Any other count just returns true.
	 */
	@Override
	public boolean speechCompleted(int failureCount) 
	{
		boolean shouldListen = true;
		
		if (failureCount == 0)
		{
			if (messageCallback != null)
			{
				this.messageCallback.extendTimeout(30);
			}
		}
		else if (failureCount == 1)
		{
			if (awaitingReply || awaitingConfirm)
			{
				if (messageCallback != null)
				{
					this.messageCallback.cancelTimeout();
				}
				
				service.host.startListening(this);
			}
		}
		else if (failureCount == 2)
		{
			this.messageProcessingCompleted();
			shouldListen = false;
		}		
		
		return(shouldListen);
	}

	/**
	 * Acts on the spoken answer to an incoming-message announcement. A first pass handles
	 * auto-reply, reply and call commands while awaitingConfirm; a second pass handles yes, no,
	 * cancel, discard, stop and hold. Anything else, including the empty list sent when playback
	 * finishes, falls through to the repeat-or-finish logic at the end.
	 */
	@Override
	public boolean handleVoiceResults(ArrayList results)
	{
		if (results != null)
		{
			for (String phrase: (ArrayList<String>) results)
			{								
				// Only this pass lower-cases the phrase; the second pass below matches the phrases
				// as received.
				phrase = phrase.toLowerCase();
				
				if (awaitingConfirm)
				{
					if (phrase.contains("auto"))
					{
						service.host.addTranscript(phrase, 1);
						
						responseText = getResponse(modeName + "/" + modeName, 47);			
						service.host.speak(responseText, 2, this);
						
						// An empty key passes sendAutoReply's check whenever the SendSMSAutoReply
						// setting exists.
						this.sendAutoReply("", lastGateway, lastNumber);
				    	
				    	service.db.saveState("currentProximity", BackgroundService.proximity.isNear() ? "true" : "false");
				    	
				    	awaitingConfirm = false;
						awaitingReply = false;
				    	pendingPrompt = null;
				    	
				    	this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);

				    	return true;
					}
					
					// Each match ends the exchange: it clears both flags and pendingPrompt and
					// marks the message read.
					if (phrase.startsWith("yes reply") || phrase.startsWith("reply"))
		    		{		    			
		    			service.host.addTranscript(phrase, 1);
		    			
		    			ArrayList msgs = new ArrayList();
		    			
		    			if (phrase.startsWith("yes reply"))
		    			{
		    				// Drops "yes " so that "yes reply by sms" becomes "reply by sms",
		    				// which the next check turns into "reply by text".
		    				phrase = phrase.substring(4);
		    			}
		    			
		    			if (phrase.contains("text") || phrase.contains("sms"))
			    		{
		    				phrase = "reply by text";
			    		}
		    			
		    			if (phrase.contains("voice") || phrase.contains("mms"))
			    		{
		    				phrase = "reply by voice";
			    		}
		    			
		    			msgs.add(phrase);		    			
		                service.db.saveState("currentProximity", BackgroundService.proximity.isNear() ? "true" : "false");		    			
		                service.host.processCommands(msgs);
		    			
		    			awaitingConfirm = false;
						awaitingReply = false;
						pendingPrompt = null;
						
						this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);
						
		    			return true;
		    		}
					
					// "call" becomes "dial <lastNumber>", plus " using speakerphone" when asked;
					// unlike the other branches it returns false.
					if (phrase.startsWith("call"))
		    		{
		    			service.host.addTranscript(phrase, 1);
		    			
		    			ArrayList msgs = new ArrayList();
		    			
		    			String cmd = "dial " + lastNumber;
		    			
		    			if (phrase.contains("speaker"))
		    			{
		    				cmd += " using speakerphone";
		    			}
		    			
		    			msgs.add(cmd);
		    			
		                service.db.saveState("currentProximity", BackgroundService.proximity.isNear() ? "true" : "false");
		                
		                service.host.processCommands(msgs);
		    			
		    			awaitingConfirm = false;
						awaitingReply = false;
						pendingPrompt = null;
						
						this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);
		    			
		    			return false;
		    		}
				}		
			}
			
			for (String phrase: (ArrayList<String>) results)			
			{				
				boolean acknowledged = false;
				
				// "yes", "please" or a leading "ok" means different things depending on which
				// question was asked last.
				if (phrase.contains("yes") || phrase.contains("please") || phrase.startsWith("ok"))
		    	{										
		    		// After "Do you want to hear it?" the message is played or read, the follow-up
		    		// question 34 is asked, and the state moves to awaitingConfirm.
		    		if (awaitingReply)
		    		{
		    			service.host.addTranscript(phrase, 1);

		    			String locationMsg = getResponse(modeName + "/" + modeName, 34);
		    			
		    			// An image attachment carries an "IMG:" prefix, and the path after it is
		    			// opened in the image viewer.
		    			if (lastMessageUri != null && lastMessageUri.startsWith("IMG:"))
						{
    						Intent imageIntent = new Intent(service.host, ImageViewer.class);
    						
    						Bundle imageBundle = new Bundle();
    						imageBundle.putString("uid", lastMessageUri);
    						imageBundle.putString("pic", lastMessageUri.substring(4));
    						imageIntent.putExtras(imageBundle);
    						
    						imageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			       	    
    						if (service != null)
	    					{
	    						service.host.startActivity(imageIntent);
	    					}
						}
		    			
		    			// A non-image URI is audio; playAudio speaks the follow-up question when
		    			// the clip ends, while text goes through the maps-link check and then the
		    			// normal read-out.
		    			if (lastMessageUri != null && !lastMessageUri.equals("") && !lastMessageUri.startsWith("IMG:"))
		    			{	
		    				this.playAudio(lastMessageUri, locationMsg, this);
		    			}
		    			else
		    			{
			    			if (!this.handleMapsLink(lastMessageText, lastFromName, true, 0))
			    			{	    						    						
			    				ArrayList contactInfo = new ArrayList();		    						
			    				contactInfo.add(new String[] {"", "", "", "", lastFromName, ""});
			    				    						
			    				String smsPrefix = ApiClient.buildPrefix(contactInfo);
			    				
				   				service.host.speakMessage(lastMessageText, 0, this, 12, smsPrefix, null, null, TextUtil.toLocale(currentState.readState(ReadLanguage, true)), null);
				    		}
		    			
				   	    	service.host.speak(locationMsg, 1, this);
		    			}
		    			
			    		// Stored so that the question is repeated once if the next listening
			    		// attempt hears nothing.
			    		pendingPrompt = locationMsg;
			    		
					    awaitingConfirm = true;
				    	awaitingReply = false;
				    	
		    			return true;
		    		}					    
		    		else if (awaitingConfirm)
		    		{		    			
		    			service.host.addTranscript(phrase, 1);
		    			
		    			ArrayList msgs = new ArrayList();
		    			
		    			// Builds "reply", "reply by text" or "reply by voice" from the answer and
		    			// runs it as a command.
		    			String reply = "reply";
		    			
		    			if (phrase.contains("text") || phrase.contains("sms"))
			    		{
		    				reply += " by text";
			    		}
		    			
		    			if (phrase.contains("voice") || phrase.contains("mms"))
			    		{
		    				reply += " by voice";
			    		}
		    			
		    			msgs.add(reply);		    			
		                service.db.saveState("currentProximity", BackgroundService.proximity.isNear() ? "true" : "false");		    			
		                service.host.processCommands(msgs);
		    			
		    			awaitingConfirm = false;
						awaitingReply = false;
						pendingPrompt = null;
						
						this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);
						
		    			return true;
		    		}		    		
		    	}
				
				// "no" and "cancel" are only acknowledged; the waiting flags are left as they are.
				if (phrase.startsWith("no"))
		    	{
		    		acknowledged = true;			
		    	}	
		    	else if (phrase.contains("cancel"))
				{		    		
		    		acknowledged = true;
				}
		    	else if (phrase.contains("discard") || phrase.contains("stop"))
		    	{
		    		service.host.addTranscript(phrase, 1);
		    		
		    		BackgroundService.queue.discard("SMS:", BulletProofDatabase.firstName);
		    		service.host.speak("Remaining text messages discarded", 2, this);
		   		   		    		
		    		return true;
		    	}	
				else if (phrase.contains("hold"))
		    	{		    		
		    		service.host.addTranscript(phrase, 1);
	   		    	
		    		if (phrase.contains("all"))
		    		{
		    			BackgroundService.queue.holdPrefix("EMAIL:", true);
		    			BackgroundService.queue.holdPrefix("XMPP:", true);
		    			BackgroundService.queue.holdPrefix("PLUS:", true);
		    			BackgroundService.queue.holdPrefix("FACEBOOK:", true);
		    			BackgroundService.queue.holdPrefix("TWITTER:", true);	    		
		    			
		    			service.host.speak("holding all your messages", 2, this);
		    		}
		    		else
		    		{
		    			service.host.speak("holding text messages", 2, this);
		    		}
	   		   		    		
		    		BackgroundService.queue.holdPrefix("SMS:", true);
		    		BackgroundService.queue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "SMS", currentBundle, 4);
		    		
		    		pendingPrompt = null;
		    		
		    		return true;
		    	}	
		    			    	
				if (acknowledged)
				{					
					service.host.addTranscript(phrase, 1);
					
					pendingPrompt = null;
					service.host.speak("OK", 2, this);
					
					if (awaitingConfirm)
					{
						this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);
					}
					
					return true;
				}		
			}
		}
			
		// Any non-null prompt, even the "" that handleIncoming sets, takes this branch once and is
		// then cleared.
		if (pendingPrompt != null)
		{
			service.host.speak(pendingPrompt, 1, this);
	    	
    		pendingPrompt = null;
    		
    		return true;
		}
		
    	// Silence earns the "Miss" auto-reply when the user was asked whether to hear the message,
    	// or asked what to do in a mode without Notify.
    	if (awaitingReply || (awaitingConfirm && !currentHandleMode.contains("Notify")))
    	{
    		sendAutoReply("Miss", lastGateway, lastNumber);
    	}
	
    	if (awaitingConfirm)
    	{
    		this.markAsRead(service.host, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);
    	}
    	
    	awaitingConfirm = false;
		awaitingReply = false;
    	
    	messageProcessingCompleted();
		
		return false;
    }
	
	@Override
	public void println(String msg)
	{
		// Logs only when logging is enabled on every host that is present, and writes to each of
		// them.
		if ((parent == null || parent.db.isLoggingEnabled()) && (service == null || service.db.isLoggingEnabled()))
		{
			if (parent != null)
			{
				parent.log(msg);
			}
			
			if (service != null)
			{
				service.log(msg);
			}
		}
	}
	
	/**
	 * Completes the current incoming message's callback at most once; later calls do nothing until
	 * queueMessage sets a new one.
	 */
	@Override
	public void messageProcessingCompleted()
	{
		if (this.messageCallback != null)
		{
			this.messageCallback.complete();
			this.messageCallback = null;
		}
	}
    
	/**
	 * Waits on a background thread, checking once a second, until playback stops, then sends the
	 * composed message and shows the edit popup when in edit mode.
	 */
	public void startWatching() 
	{				
		new Thread(new Runnable()
		{
			public void run()
			{										
				while (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					try 
					{
						Thread.sleep(1000);
					} 
					catch (Exception exc2) 
					{
					}
				}
				
				sendPending();	
				
				if (editMode)
				{
					refreshUi();
				}
			}			
			
		}).start();
	}
	
	public void refreshUi()
	{
		// The popup must be built on the UI thread; init passes this mode into the anonymous
		// runnable.
		parent.runOnUiThread(new Runnable()
    	{
			GlobalState mode;
			
			Runnable init(GlobalState mode)
			{
				this.mode = mode;
				
				return this;
			}
			
			public void run()
			{					
				View messagesPopup = parent.inflater.inflate(R.layout.outmessagesview, null);
				parent.showPopup(messagesPopup, true, false, null, true, mode);
				((Button) messagesPopup.findViewById(R.id.outTelLocationButton)).setVisibility(View.GONE);
				((Button) messagesPopup.findViewById(R.id.outEvaToEvaButton)).setVisibility(View.GONE);			
			}
    		
        }.init(this));		
	}
	
	/**
	 * Sends the composed message after putting any shared place in front of it; in edit mode the
	 * outgoing-message popup is shown instead, because sendMessages sends nothing then.
	 */
	public void applyLocationShare()
	{
		if (sharedLocation != null)
		{			
			String latLon = parent.places.getLatLon(sharedLocation);
			// Inserted at indexes 0, 1 and 2 so the intro line, place name and maps link stay
			// ahead of the dictated lines, in that order.
			messageBodies.add(0, "I am sharing this location");
			messageBodies.add(1, parent.places.getName(sharedLocation));
			messageBodies.add(2,"http://maps.google.com/maps?q=loc:" + latLon);
			
			sharedLocation = null;
		}
		
		try
		{			
			sendPending();
			
			if (editMode)
			{
				refreshUi();
			}
		}
		catch (Exception exc1)
		{
			parent.logException(exc1);
		}		
	}
	
	/**
	 * Announces the oldest queued incoming message, plays or reads it depending on its HandleMode,
	 * sets up the follow-up question and saves the sender as the last-received message. It blocks
	 * the calling thread for five seconds, plus three more in announce modes without Notify.
	 */
	public void handleIncoming()
	{		
		// Called right after queueMessage adds a bundle, so the list is not empty.
		Bundle incomingBundle = (Bundle) pendingBundles.remove(0);
		currentBundle = incomingBundle;
		String handleMode = incomingBundle.getString("HandleMode");
		String from = incomingBundle.getString("number");
		
		println("SMS handleMode:" + handleMode);
		
		// Spoken modes prepare speech output; every other mode shows a notification instead.
		if (handleMode.equals("SpeakPrompt") || handleMode.equals("Speak") || handleMode.equals("Display"))
		{
			service.host.prepareSpeech();
		}
		else
		{
			service.host.showNotification(true);
		}
		
		try
		{
			Thread.sleep(5000);
		}
		catch (Exception exc)
		{
		}
		
		ArrayList messageInfo = new ArrayList();
		receivedMessages = new ArrayList();
		receivedTimestamps = new ArrayList();
		
		// Three bundle shapes: a messageUri marks an MMS (an empty URI becomes null), a missing
		// number marks SMS parts with parallel numbers, msgs and timestamps lists, and anything
		// else is a Google-gateway message with a msgID.
		String uri = incomingBundle.getString("messageUri");
		
		if (uri != null)
		{			
			println("MMS number:" + from);
			println("MMS uri:" + uri);
			lastMmsMsgId = incomingBundle.getString("messageID");
			
			messageInfo.add(new String[] {from, incomingBundle.getString("message"), uri.equals("") ? null : uri});
			lastGateway = "Default";
			lastGoogleMsgId = null;
		}
		else if (from == null)
		{
			ArrayList numbers = incomingBundle.getStringArrayList("numbers");
			ArrayList msgs = incomingBundle.getStringArrayList("msgs");
			ArrayList times = incomingBundle.getStringArrayList("timestamps");
			StringBuffer compoundMsg = new StringBuffer();
			int i = 0;
			
			// Parts are concatenated with no separator, and the sender is always the first entry
			// of numbers.
			for (String msg: (ArrayList<String>) msgs)
			{								
				from = (String) numbers.get(0);				
				compoundMsg.append(msg);
				
				receivedMessages.add(msg);
				receivedTimestamps.add((String) times.get(i++));
			}
			
			println("SMS number:" + from);
			messageInfo.add(new String[] {from, compoundMsg.toString(), null});
			lastGateway = "Default";
			lastGoogleMsgId = null;
			lastMmsMsgId = null;
		}
		else
		{
			println("Google SMS number:" + from);
			messageInfo.add(new String[] {from, incomingBundle.getString("message"), null});
			lastGateway = "Google";
			lastGoogleMsgId = incomingBundle.getString("msgID");
			println("Google msgID:" + lastGoogleMsgId);
			lastMmsMsgId = null;
		}				
					
		// A message that was already read elsewhere is finished without being announced.
		if (isMessageRead(service.host, from, receivedMessages, lastGoogleMsgId, lastMmsMsgId))
		{
			this.messageProcessingCompleted();
			println("SMS has been read");
			return;
		}
			
		// Used as the response index: 1 for an audio attachment and 2 otherwise.
		int notifyPriority = 2;
		
		for (String[] nums: (ArrayList<String[]>) messageInfo)
		{
			from = nums[0];
			String msg = nums[1];
			
			if (msg == null || msg.equals(""))
			{
				msg = "the message was blank";
			}
			
			String uid = nums[2];
			
			String sender = TextUtil.lookupName(from);
			String rawNum = TextUtil.extractNumber(from);
						
			String contactId = incomingBundle.getString("ContactID");
			String contactName = incomingBundle.getString("ContactName");
			
			if (contactName == null || contactName.equals(""))
			{
				contactName = sender;
			}
			
			if (contactId == null)
			{
				contactId = "";
			}
			
			println("SMS contact:" + contactId + ":" + contactName);
			println("MMS uri:" + uid);
			
			if (uid != null && !uid.equals("") && !uid.startsWith("IMG:"))
			{
				notifyPriority = 1;
			}
			
			boolean showMessage = true;
			int priority = 2;
			
			// Priority 0 for Prompt modes and for modes without Notify, and 2 for the rest.
			if (handleMode.contains("Prompt") || !handleMode.contains("Notify"))
			{
				priority = 0;
			}
				
			// Modes other than exactly "Display" or "Speak" announce the sender first; those
			// without Notify then wait three seconds before reading.
			if (!handleMode.equals("Display") && !handleMode.equals("Speak"))
			{
				responseText = getResponse(modeName + "/" + modeName, notifyPriority);
				responseText = responseText.replace("&contactname", contactName);
				service.host.speak(responseText, priority, this);
				
				if (!handleMode.contains("Notify"))
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (Exception exc)
					{
					}
				}
			}
			else
			{	
				// "Display" uses response 3 and shows the text instead of speaking it; "Speak"
				// uses the attachment-dependent response.
				if (handleMode.contains("Display"))
				{
					responseText = getResponse(modeName + "/" + modeName, 3);
					showMessage = false;
					priority = 2;
				}
				else
				{
					responseText = getResponse(modeName + "/" + modeName, notifyPriority);
				}
				
				responseText = responseText.replace("&contactname", contactName);
				service.host.speak(responseText, priority, this);
			}
			
			// Reset each time; the branches below decide whether it stays "" or holds a question
			// to repeat.
			pendingPrompt = "";
	
			// Modes without Notify deliver the content now and mark it read; Notify modes only
			// announce and keep the announcement for later.
			if (!handleMode.contains("Notify"))
			{
				int defaultPriority = 2;
				
				if (handleMode.contains("Prompt"))
				{
					defaultPriority = 0;
				}
												
				if (uid != null && uid.startsWith("IMG:"))
				{
	    			Intent imageIntent = new Intent(service.host, ImageViewer.class);
	    						    			
	    			Bundle imageBundle = new Bundle();
	    			imageBundle.putString("uid", uid);
	    			imageBundle.putString("pic", uid.substring(4));
	    			imageIntent.putExtras(imageBundle);
	    						    		
	    			imageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			       	    
	    			if (service != null)
    				{
	    				service.host.startActivity(imageIntent);
    				}
				}
				
				if (uid != null && !uid.equals("") && !uid.startsWith("IMG:"))
				{					
					this.playAudio(uid, null, this);
				}
				else
				{					
					// showMessage is false for "Display", so a maps link is then shown rather than
					// spoken.
					if (!this.handleMapsLink(msg, contactName, showMessage, defaultPriority))
					{
		   				ArrayList contactInfo = new ArrayList();		    						
			   			contactInfo.add(new String[] {"", "", "", "", contactName, ""});
			   					    						
			   			String smsPrefix = ApiClient.buildPrefix(contactInfo);
			   			
			   			if (handleMode.equals("Display"))
			   			{
			   				service.host.displayMessage(smsPrefix + msg, 12, this, "");
			   				this.messageProcessingCompleted();
			   			}
			   			else
			   			{
			   				service.host.speakMessage(msg, defaultPriority, this, 12, smsPrefix, null, null, TextUtil.toLocale(currentState.readState(ReadLanguage, true)), null);
			   			}
					}
				}
				
				this.markAsRead(service.host, rawNum, receivedMessages, lastGoogleMsgId, lastMmsMsgId);				
			}
			else
			{
				pendingPrompt = responseText;
			}
			
			// Prompt modes ask a question: without Notify the state becomes awaitingConfirm with
			// question 34, asked after any audio finishes; with Notify it becomes awaitingReply
			// with question 35.
			if (handleMode.contains("Prompt"))
			{
				if (!handleMode.contains("Notify"))
				{
					awaitingConfirm = true;
					
					responseText = getResponse(modeName + "/" + modeName, 34);
			   	    
					if (uid != null && !uid.equals("") && !uid.startsWith("IMG:"))
					{						
						this.playAudio(null, responseText, this);
					}
					else
					{					
			   	    	service.host.speak(responseText, 1, this);
					}
				}
				else
				{
					awaitingReply = true;
					
					responseText = getResponse(modeName + "/" + modeName, 35);
			   	    
			    	service.host.speak(responseText, 1, this);		    	
				}
							    							    				
				// A kept announcement is joined with the question, giving "<announcement>.
				// <question>".
				if (pendingPrompt != null && !pendingPrompt.equals(""))
				{
					pendingPrompt += ". " + responseText;
				}
				else
				{
					pendingPrompt = responseText;
				}					
			}
			
			lastNumber = rawNum;
			lastFromId = contactId;
			lastFromName = contactName;
			lastMessageText = msg;
			lastMessageUri = uid;
			currentHandleMode = handleMode;
	    	repliedToLast = false;
	    	lastMessageTime = System.currentTimeMillis();
	    	
	    	// Saved so that an instance in another host can pick up the same sender through
	    	// loadLastReceived.
	    	service.db.saveState("lastReceivedFromGateway", lastGateway);
	    	service.db.saveState("lastReceivedFromNumber", lastNumber);
	    	service.db.saveState("lastReceivedFromID", lastFromId);
			service.db.saveState("lastReceivedFromName", lastFromName);
			service.db.saveState("lastReceivedMessage", lastMessageText);
			service.db.saveState("lastReceivedMessageUri", lastMessageUri);
			service.db.saveState("lastMessageReceived", Long.toString(lastMessageTime));
			service.db.saveState("lastGoogleMsgID", lastGoogleMsgId);
			service.db.saveState("lastMMSMsgID", lastMmsMsgId);
			service.db.saveState("repliedToLastMessage", "false");
			service.db.saveState("currentProximity", BackgroundService.proximity.isNear() ? "true" : "false");
		}						
	}		
	
	/**
	 * Plays an audio attachment, or, with a null URI, attaches promptId and listener to the clip
	 * already loaded. When playback ends, promptId goes to the transcript (activity) or is run as
	 * a command (service), and the listener receives an empty result list.
	 */
	public void playAudio(String uri, final String promptId, final VoiceResultListener listener)
	{	
		if (uri != null)
		{
			// The same URI resumes the loaded player instead of reloading it; a resume within 500
			// ms of a pause is ignored.
			if (uri.equals(lastAudioUri) && mediaPlayer != null)
			{						
				if ((System.currentTimeMillis() - lastPausedTime) >= 500)
				{
					mediaPlayer.start();
				}
				
				if (parent != null)
				{
					parent.showPlayer(mediaPlayer, false);
				}
				
				return;
			}
			
			lastAudioUri = uri;
		
			Uri resourceUri = Uri.parse(uri);
			
			// Any previous clip is released before the new one is created.
			if (mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}	
			
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception exc)
			{
			}
			
			// create can return null; in that case nothing is played.
			mediaPlayer = MediaPlayer.create(context, resourceUri);	
			
			if (mediaPlayer != null)
			{							
				mediaPlayer.setLooping(false);
				
				if (parent != null)
				{
					parent.stopSpeech();
					parent.setListeningState(-1, false);
				}
				
				if (service != null)
				{
					service.host.pauseSpeech();
				}
			
				try
				{
					mediaPlayer.prepare();
				}
				catch (Exception mediaPrepareExc) 
				{
				}
				
				// Playback restarts after every completed seek.
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() 
				{
					public void onSeekComplete(MediaPlayer mPlayer) 
					{			
						mPlayer.start();
					}
				});
				
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					public void onCompletion(MediaPlayer player) 
					{			
						// Only a non-empty prompt is shown or run.
						if (promptId != null && !promptId.equals(""))
						{
							if (parent != null)
							{
								parent.addTranscript(promptId, 2);
							}
							
							if (service != null)
							{															
								ArrayList phrases = new ArrayList();
								phrases.add(promptId);
								service.host.processCommands(phrases);										
							}							
						}		
						
						// An empty result list drives handleVoiceResults into its repeat-or-finish
						// logic.
						if (listener != null)
						{
							listener.handleVoiceResults(new ArrayList());
						}
					}
				});
				
				// Stop listening (if we are) so that audio doesn't get interrupted
				if (parent != null)
				{
					parent.setListening(false);
				}
	
				if (service != null)
				{
					service.host.haltRecognition();
				}
				
				// Queued requests are held so that they do not talk over the clip.
				if (parent != null)
				{
					parent.holdQueue("REQUESTS", true);
				}
				
				if (service != null)
				{
					BackgroundService.queue.hold("REQUESTS", true, true);
				}
				
				mediaPlayer.start();
				
				if (parent != null)
				{
					parent.showPlayer(mediaPlayer, true);
				}
				
				return;
			}		
		}
		
		// Null-URI path: only the completion action of the current clip changes, so the prompt
		// follows the audio already playing.
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				public void onCompletion(MediaPlayer player) 
				{			
					if (promptId != null && !promptId.equals(""))
					{
						if (parent != null)
						{
							parent.addTranscript(promptId, 2);
						}
						
						if (service != null)
						{																						
							ArrayList phrases = new ArrayList();
							phrases.add(promptId);
							service.host.processCommands(phrases);										
						}							
					}		
					
					if (listener != null)
					{
						listener.handleVoiceResults(new ArrayList());
					}
				}
			});
		}
	}
	
	/**
	 * Same as playAudio.
	 */
	public void playAudioMessage(String uri, String promptId, VoiceResultListener listener)
	{
		playAudio(uri, promptId, listener);
	}
	
	/**
	 * Records the pause time that playAudio checks before resuming.
	 */
	public void pausePlayback()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			lastPausedTime = System.currentTimeMillis();
								
			if (parent != null)
			{
				parent.playerPaused(mediaPlayer);
			}
		}
	}
	
	/**
	 * Cancels the whole message, speaks the cancel response, and closes the mode two seconds later
	 * on another thread so the speech can begin first.
	 */
	@Override
	public void setEditCancel(String selection)
	{
		responseText = getResponse(modeName + "/" + modeName, 11);
		messageBodies = new ArrayList();
		recipientIds = new ArrayList();
		recipientNames = new ArrayList();
		recipientNumbers = new ArrayList();
		parser.enableGrammar(this, null);
		nextModeId = 10000;
		this.sharedLocation = null;
			
		parent.speak(responseText, 0);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (Exception exception)
				{
					parent.logException(exception);
				}
									
				parent.closeMode(modeIdentifier);
			}
		}).start();
	}
	
	/**
	 * Replaces all lines with the edited text, leaves edit mode, sends, and confirms with response
	 * 0 naming the recipients.
	 */
	@Override
	public void setEdittext(String result)
	{	
		this.messageBodies.clear();
		this.messageBodies.add(result);
		
		editMode = false;
		
		sendPending();
		parser.enableGrammar(this, null);		
		String recipientStr = this.getRecipientNames();
		
		responseText = getResponse(modeName + "/" + modeName, 0);
		responseText = responseText.replace("&contactname", recipientStr);
		responseText = responseText.replace("&persons", recipientLabel);				
		
		parent.speak(responseText, 0);
	}
	
	/**
	 * Handles one recognition result for this mode. Each branch sets responseText, nextGrammar and
	 * nextModeId, and after the loop the chosen rule is activated and the response spoken. The
	 * first usable parse is handled and the loop breaks; only the send and prompt path continues
	 * to the next parse.
	 */
	@Override
	public boolean processParseResults(String phraseStr, Vector parseResults, boolean isPartial) 
    {	    	    
    	boolean returnResult;
    	rawSpeech = "";
    	
    	// Defaults for a turn no branch handles: stay in the mode and ask the user to repeat.
    	nextModeId = modeIdentifier;
		responseText = "I'm sorry can you say that again?";
		nextGrammar = null;
					
		// A partial result leaves nextModeId at -1 unless a branch changes it, and then the method
		// returns false without speaking.
		if (isPartial)
		{
			nextModeId = -1; 
		}

		for (RuleParse parse : (Vector<RuleParse>) parseResults) 
		{			
			if (!checkRuleParse(parse)) 
			{
				continue;
			}

			String tag;
			String rulename = parse.getRuleName().getSimpleRuleName();
			
			String actionTag = (String) parser.getTag("action", parse);
			
			// An empty action tag keeps the previous action.
			if (!actionTag.equals(""))
			{
				this.action = actionTag;
			}
			
			responseId = (String) parser.getTag("responseID", parse);
			
			rawSpeech = phraseStr;			
			
			tag = (String) parser.getTag("cancel", parse);
			
			// The cancel tag also carries "select", "done", "edit" and "again", which are read
			// further down.
			if (tag.equals("cancel"))
			{
				responseText = getResponse(modeName + "/" + modeName, 11);
				messageBodies = new ArrayList();
				recipientIds = new ArrayList();
				recipientNames = new ArrayList();
				recipientNumbers = new ArrayList();
				parser.enableGrammar(this, null);
				nextModeId = 10000;
				this.sharedLocation = null;
				parent.closeMode(modeIdentifier);
				
				break;
			}
			
			// "select" drops the last dictated line and shows the recognition alternatives as a
			// list; the choice arrives in listItemSelected("getmessage").
			if (tag.equals("select"))
			{
				if (messageBodies.size() > 0)
				{
					messageBodies.remove(messageBodies.size() - 1);
				}
				
				responseText = getResponse(modeName + "/" + modeName, 16);
				responseText = responseText.replace("&type", "this sentence");
				parser.enableGrammar(this, null);
				nextModeId = 0;
				
				parent.addTranscript(rawSpeech, 1);
				parent.speak(responseText, nextModeId);
				
				this.textResults = parent.recognitionResults;
				
				parent.showingResultList = true;
				
				this.addTryAgainMsg(textResults);
				
				parent.showResultList(textResults, 6, this, rulename);
				
				rawSpeech = "";
				responseText = "";
				
				break;
			}
			
			// Follow-up answers while recipients are being collected.
			if (rulename.equals("addrecipient"))
			{
				String tellephonenumber = (String) parser.getTag("textTo", parse);
				
				// "unknown" means the name was not recognised.
				if (!tellephonenumber.equals("unknown"))
				{
					if (tellephonenumber.toLowerCase().equals("done"))
					{
						pendingRecipientRule = null;
						responseText = "";
						
						// "done" ends recipient collection: either a confirmation question is
						// asked or promptMessage asks for the message or sends it.
						if (!confirmTellRequest())
						{
							promptMessage();
						}
					}
					else
					{
						recipientText = tellephonenumber;
						
						boolean foundRecipient = false;
						
						String id = (String) parser.getTag("ID", parse);
						String contactName = parent.contacts.getContactName(id);
						String groupId = (String) parser.getTag("groupID", parse);
						
						if (!id.equals(""))
						{
							String contactNames = (String) parser.getTag("IDs", parse);
							
							// Several matching contacts: a selector is shown, and
							// pendingRecipientRule makes promptMessage keep asking for recipients
							// afterwards.
							if (!contactNames.equals(""))
							{
								// hold onto the most recent rule in case the user replies with something other than a number
								pendingRecipientRule = rulename;
								
								parent.addTranscript(rawSpeech, 1);
							
								responseText = getResponse(modeName + "/" + responseId, 31);
								String contactname = (String) parser.getTag("contactname", parse);
								responseText = responseText.replace("&contactname", contactname);
								parent.speak(responseText, 0);
								
								this.contactChoices = displayContactSelector(contactNames, "SelectContact");	
								
								nextModeId = 0;
								responseText = "";
								rawSpeech = "";
								
								break;
							}
							else
							{
								for (String[] nums: (ArrayList<String[]>) getNumbersForContact(id))
								{									
									String number = nums[0];
									
									if (number != null && recipientNumbers != null && isNewRecipient(number))
									{							
										recipientNumbers.add(number);
										recipientNames.add(contactName);
										recipientIds.add(id);
										
										foundRecipient = true;
									}
								}	
							}
						}							
							
						// Group members are rows with the contact id at index 1 and the name at
						// index 2; each member's new numbers are added.
						if (!groupId.equals(""))
						{
							for (String[] members: (ArrayList<String[]>) parent.groups.getGroupMembers(groupId))
							{
								for (String nums[]: (ArrayList<String[]>) getNumbersForContact(members[1]))
								{				
									String number = nums[0];
									
									if (number != null && recipientNumbers != null && isNewRecipient(number))
									{
										recipientNumbers.add(number);
										recipientNames.add(members[2]);
										foundRecipient = true;
										recipientIds.add(members[1]);
									}
								}
							}
						}
						
						// Nothing added: response 12 for a contact or 5 for a group. Something
						// added: 10 when the recipient names list has more than one entry,
						// otherwise 9.
						if (!foundRecipient)
						{							
							if (groupId.equals(""))
							{
								responseText = getResponse(modeName + "/" + responseId, 12);
							}
							else
							{
								responseText = getResponse(modeName + "/" + responseId, 5);
							}
						}
						else
						{
							if (recipientNames.size() > 1)
							{
								responseText = getResponse(modeName + "/" + responseId, 10);
							}
							else
							{
								responseText = getResponse(modeName + "/" + responseId, 9);
							}
						}
					
						nextGrammar = rulename;
						
						parser.enableGrammar(this, GlobalState.detailsGrammarName);
						nextModeId = modeIdentifier;
					}
				}
				else
				{
					// Every second miss in a row gives the longer help response 41 and resets the
					// count: miss 1 gives 15, miss 2 gives 41, miss 3 gives 15 again.
					retryCounter++;
					
					if (retryCounter == 2)
					{
						retryCounter = 0;
						responseText = getResponse(modeName + "/" + responseId, 41);
					}
					else
					{
						responseText = getResponse(modeName + "/" + responseId, 15);
					}
					
					nextGrammar = rulename;
					
					parser.enableGrammar(this, GlobalState.detailsGrammarName);
					nextModeId = modeIdentifier;
				}
				
				break;
			}         

			// Dictated message text, either for the getmessage rule or for a parse tagged
			// confirmRedo.
			String replaceFlag = (String) parser.getTag("confirmRedo", parse);
			
			if (rulename.equals("getmessage") || replaceFlag.equals("true"))
			{
				String SMSMessage = (String) parser.getTag("smsMessage", parse);
				
				if (!SMSMessage.equals(""))
				{					
					// "done" and "edit" clear the action and fall through to promptMessage at the
					// end of the loop, which sends when recipients and lines exist; in edit mode
					// it shows the outgoing-message popup instead.
					if (tag.equals("done") && messageBodies.size() > 0)
					{
						editMode = false;
						
						action = "";
						
						parser.enableGrammar(this, null);
					}
					else if (tag.equals("edit"))
					{
						action = "";
						editMode = true;
						
						parser.enableGrammar(this, null);
					}
					else if (tag.equals("again"))
					{						
						parser.enableGrammar(this, null);

						// "again" drops the last line (response 6), or says there was nothing to
						// drop (response 8), and listens for dictation again.
						if (messageBodies.size() > 0)
						{
							messageBodies.remove(messageBodies.size() - 1);
							
							responseText = getResponse(modeName + "/" + responseId, 6);
						}
						else
						{
							responseText = getResponse(modeName + "/" + responseId, 8);
						}
						
						nextGrammar = "getmessage";
						
						parser.enableGrammar(this, GlobalState.detailsGrammarName);
						parser.setDictation(true);
						nextModeId = modeIdentifier;
						this.currentRecognitionLanguage = currentState.readSetting(SendLanguage);
						break;
					}
					else
					{					
						// A new line is stored and read back following the same PromptTexts and
						// ReadbackTexts rules as listItemSelected.
						String encodedSMSMessage = TextUtil.formatMessage(SMSMessage);	
						
						messageBodies.add(encodedSMSMessage);
						
						String promptMsg = parent.db.readState("PromptTexts", true);
		    			String readback = parent.db.readState("ReadbackTexts", true);
		    			responseText = "";
		    			
		    			if (readback == null || readback.equals("On"))
		    			{
		    				responseText = encodedSMSMessage;
		    			}
		    			
		    			if (promptMsg == null || promptMsg.equals("On"))
		    			{
		    				if (!responseText.equals(""))
		    				{
		    					responseText += ". ";
		    				}
		    				
		    				responseText += selectEditCancelPhrase;
		    				
		    				currentReadbackLocale = TextUtil.toLocale(currentState.readSetting(ReadLanguage));
		    			}
		    			else
		    			{
		    				if (responseText.equals(""))
		        			{
		    					responseText = getResponse(modeName + "/" + responseId, 36);
		        			}
		    				else
		    				{
		    					currentReadbackLocale = TextUtil.toLocale(currentState.readSetting(ReadLanguage));
		    				}
		    			}
		    			
		    			nextGrammar = rulename;
		    			
		    			parser.enableGrammar(this, GlobalState.detailsGrammarName);
		    			parser.setDictation(true);
		    			nextModeId = modeIdentifier;
		    			this.currentRecognitionLanguage = currentState.readSetting(SendLanguage);
		    			break;
					}
				}			
			}
			
			if (action.equals("DiscardMessages"))
			{		
				responseText = getResponse(modeName + "/" + modeName, 40);
	    		parent.discardMessages("SMS:", BulletProofDatabase.firstName);
	    		nextModeId = 0;
	    		break;
			}
								
			// Calls back whoever wrote most recently. An XMPP or email message newer than the last
			// SMS (or with no SMS at all) and under five minutes old wins; otherwise the last SMS
			// sender is called if that message is at most five minutes old.
			if (action.equals("CallSMS"))
			{
				loadLastReceived();
				
				String lastMessageTimeStr = parent.db.readState("XmpplastMessageReceived", true);
		        
				if (lastMessageTimeStr != null && (lastNumber == null || Long.parseLong(lastMessageTimeStr) > lastMessageTime)
						&& (System.currentTimeMillis() - Long.parseLong(lastMessageTimeStr)) < (5 * 60000))
		        {
	        		String lastFromNumber = parent.db.readState("XmpplastReceivedFromNumber", true);
	        		
	        		// Keeps only the text after the first ">": "abc>555" becomes "555".
	        		int pos = lastFromNumber.indexOf(">");
	        		
					if (pos > 0)
					{
						lastFromNumber = lastFromNumber.substring(pos + 1);
					}
	        		
					// Only the first contact found is called.
					for (String[] nums: (ArrayList<String[]>) parent.contacts.findContactsByNumber(lastFromNumber))
			        {
			        	ArrayList msgs = new ArrayList();
			        	String cmd = "call " + nums[1].toLowerCase();
			        	
			        	if (((String) parser.getTag("useSpeaker", parse)).equals("true"))
		        		{
		        			cmd += " using speakerphone";
		        		}
			        	
			        	msgs.add(cmd);
			        	
			        	parent.cancelListening();
			        	parent.processCommands(msgs, 0);
			        	
			        	return true;
			        }
		        }

				lastMessageTimeStr = parent.db.readState("EmaillastMessageReceived", true);
		        
				if (lastMessageTimeStr != null && (lastNumber == null || Long.parseLong(lastMessageTimeStr) > lastMessageTime)
						&& (System.currentTimeMillis() - Long.parseLong(lastMessageTimeStr)) < (5 * 60000))
		        {
	        		String lastFromNumber = parent.db.readState("EmaillastReceivedFromName", true);
	        		        		
		        	ArrayList msgs = new ArrayList();
		        	String cmd = "call " + lastFromNumber.toLowerCase();
		        	
		        	if (((String) parser.getTag("useSpeaker", parse)).equals("true"))
	        		{
	        			cmd += " using speakerphone";
	        		}
		        	
		        	msgs.add(cmd);
		        	
		        	parent.cancelListening();
		        	parent.processCommands(msgs, 0);
		        	
		        	return true;
		        }
				
				// 300000 ms is five minutes; an older SMS gives no call and keeps the default
				// response.
				if ((System.currentTimeMillis() - lastMessageTime) <= 300000)
				{
					useSpeaker = (String) parser.getTag("useSpeaker", parse);
					callNumber = lastNumber;
					
					if (callNumber != null && !callNumber.equals(""))
					{
						String confirmCalls = parent.db.readState("ConfirmCalls", true);				
						// ConfirmCalls counts as "On" when unset; the answer arrives as
						// TellWhereConf.
						if (confirmCalls == null || confirmCalls.equals("On"))
						{
							responseText = getResponse(modeName + "/" + responseId, 39);
							responseText = responseText.replace("&contactname", lastFromName);
							nextGrammar = "confirmtellwhere";
							
							parser.enableGrammar(this, GlobalState.tellWhereGrammarName);
							nextModeId = modeIdentifier;
							previousAction = action;
						}
						else
						{
							callNumber(rawSpeech);
							rawSpeech = "";
						}
					}
				}
				
				break;
			}
			
			// Answer to a confirmation question; what happens next depends on previousAction.
			if (action.equals("TellWhereConf"))
			{
				String proceed = (String) parser.getTag("confirmTellWhere", parse);
				
				if (!proceed.equals("true"))
				{
					responseText = getResponse(modeName + "/" + modeName, 22);
				}
				else if (previousAction.equals("CallSMS"))
				{
					callNumber(rawSpeech);
					rawSpeech = "";
				}
				else
				{
					// A confirmed send goes out here, with any shared place in front of the lines.
					applyLocationShare();
					
					if (previousAction.equals("TellLocationSMS"))
					{
						responseText = getResponse(modeName + "/" + responseId, 17);
						responseText = responseText.replace("&persons", recipientLabel);
					}
					else if (previousAction.equals("TellAboutEVA"))
					{
						responseText = getResponse(modeName + "/" + responseId, 24);
						responseText = responseText.replace("&persons", recipientLabel);
					}
					else
					{
						responseText = getResponse(modeName + "/" + responseId, 0);
						responseText = responseText.replace("&contactname", recipientLabel);
					}
				}
				
				nextModeId = 0;
				
				parser.enableGrammar(this, null);
				
				break;
			}
			
			if (action.equals("ReplaySMS"))
			{				    
				isMms = (String) parser.getTag("isMms", parse);
				loadLastReceived();
				
				// When the user did not name SMS or MMS and an email, XMPP or Twitter message is
				// newer, the default response is kept and nothing is replayed.
				if (((String) parser.getTag("isSms", parse)).equals("") && isMms.equals(""))
				{					
					// Only allow play back of SMS if the last message received was an SMS
					String otherLastMessageReceived = parent.db.readState("EmaillastMessageReceived", true);
					
					if (otherLastMessageReceived != null && (lastNumber == null || Long.parseLong(otherLastMessageReceived) > lastMessageTime))
					{					
						break;
					}
					
					otherLastMessageReceived = parent.db.readState("XmpplastMessageReceived", true);
					
					if (otherLastMessageReceived != null && (lastNumber == null || Long.parseLong(otherLastMessageReceived) > lastMessageTime))
					{					
						break;
					}
					
					otherLastMessageReceived = parent.db.readState("TwitterlastMessageReceived", true);
					
					if (otherLastMessageReceived != null && (lastNumber == null || Long.parseLong(otherLastMessageReceived) > lastMessageTime))
					{					
						break;
					}
				}
			
				// Response 14 when no message has been received.
				if (lastNumber == null)
				{
					responseText = getResponse(modeName + "/" + modeName, 14);
					nextModeId = 10000;
				}
				else
				{	
					parent.addTranscript(rawSpeech, 1);
					
					responseText = getResponse(modeName + "/" + modeName, 13);			
					responseText = responseText.replace("&contactname", lastFromName);
					parent.speakTranscript(responseText, 9999, 1);
					
					// Text and images are read or shown now; audio is played after a three-second
					// pause.
					if (isMms.equals("") && (lastMessageUri == null || lastMessageUri.equals("") || lastMessageUri.startsWith("IMG:")))
					{
						if (lastMessageUri != null && lastMessageUri.startsWith("IMG:"))
						{
    						Intent imageIntent = new Intent(parent, ImageViewer.class);
    						
    						Bundle imageBundle = new Bundle();
    						imageBundle.putString("uid", lastMessageUri);
    						imageBundle.putString("pic", lastMessageUri.substring(4));
    						imageIntent.putExtras(imageBundle);
    						
    						imageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			       	    
    						if (parent != null)
	    					{
    							parent.startIntent(imageIntent);
	    					}
						}
						
						if (!this.handleMapsLink(lastMessageText, lastFromName, true, 0))
		    			{	    						    						
		    				ArrayList contactInfo = new ArrayList();		    						
		    				contactInfo.add(new String[] {"", "", "", "", lastFromName, ""});
		    				    						
		    				String smsPrefix = ApiClient.buildPrefix(contactInfo);
		    				
		    				currentReadbackLocale = TextUtil.toLocale(currentState.readSetting(ReadLanguage));
				   			parent.speakMessage(lastMessageText, 0, 1, 12, smsPrefix, null, null, currentReadbackLocale, null);
				   			
				   			currentReadbackLocale = null;
		    			}	
						
						nextModeId = 10000;
					}
					else
					{
						try
						{
							Thread.sleep(3000);
						}
						catch (Exception e)
						{
						}
												
						this.playAudio(lastMessageUri, null, this);
						nextModeId = 0;
					}		
					
					this.markAsRead(parent, lastNumber, receivedMessages, lastGoogleMsgId, lastMmsMsgId);		
					
					responseText = "";
					rawSpeech = "";
					
					// A replay allows a fresh reply to the same message.
					repliedToLast = false;     				
					currentState.saveState("repliedToLastMessage", "false");
				}
			}
			else
			{
				// Starts a new outgoing message from one utterance, which may name the recipients,
				// the text, or both.
				if (action.equals("SendSMS") || action.equals("ReplySMS") || action.equals("TellLocationSMS") || action.equals("TellAboutEVA"))
				{
					replyBy = (String) parser.getTag("replyBy", parse);
					isMms = (String) parser.getTag("isMms", parse);
					isGoogleVoice = (String) parser.getTag("isGoogleVoice", parse);
	
					// Clears recipients and lines from any earlier message before this request is
					// read.
					resetState();
					
					if (action.equals("ReplySMS"))
					{
						loadLastReceived();
					}
					
					messageText = (String) parser.getTag("smsMessage", parse);
					messageText = TextUtil.cleanMessage(messageText);
		    				    					    					
	   				// "sendList" appends the current list, one line each, after the dictated text.
	   				if (((String) parser.getTag("sendList", parse)).equals("true"))
	   				{
	   					if (parent.currentList != null && parent.currentList.size() > 0)
	   					{
	   						if (!messageText.equals(""))
	   						{
	   							messageText += "\n";
	   						}
	   						
	   						messageText += joinLines(parent.currentList);
	   					}
	   				}
	   				
					String tellephonenumber = (String) parser.getTag("textTo", parse);
					
					if (!tellephonenumber.equals(""))
					{
						recipientText = tellephonenumber;
						
						String id = (String) parser.getTag("ID", parse);
						String groupId = (String) parser.getTag("groupID", parse);
						
						if (!id.equals(""))
						{
							// If we have multiple contacts then build a list
							String contactNames = (String) parser.getTag("IDs", parse);
													
							// Several contacts match: confirmTellRequest runs, the lines and text
							// gathered so far are cleared, and the contact selector is shown.
							if (!contactNames.equals(""))
							{
								confirmTellRequest();
		        				
								// Clear out all the message texts accumulated
	   		    				pendingRecipientRule = "";
	   		    				messageBodies.clear();
	   		    				messageText = "";
	   		    				
		        				parent.addTranscript(rawSpeech, 1);
								
								responseText = getResponse(modeName + "/" + responseId, 31);
								String contactname = (String) parser.getTag("contactname", parse);
								responseText = responseText.replace("&contactname", contactname);
								parent.speak(responseText, 0);	
								
								this.contactChoices = displayContactSelector(contactNames, "SelectContact");	
								
								nextModeId = 0;
								responseText = "";
								rawSpeech = "";
								
								break;
							}
							else
							{				
								String contactName = parent.contacts.getContactName(id);
								recipientLabel = contactName;
		
								for (String nums[]: (ArrayList<String[]>) getNumbersForContact(id))
								{				
									String number = nums[0];
									
									if (isNewRecipient(number))
									{			
										recipientNumbers.add(number);
										recipientNames.add(contactName);
										
										recipientIds.add(id);
									}
								}	
	
								// A named contact with no usable numbers ends the request with
								// response 26, or 19 for the Tell actions.
								if (!action.equals("TellLocationSMS") && !action.equals("TellAboutEVA"))
								{
									if (recipientNumbers.size() == 0)
									{					
										responseText = getResponse(modeName + "/" + modeName, 26);
										responseText = responseText.replace("&contactname", contactName);
										nextModeId = 10000;
										
										break;
									}				
								}
								else
								{
									if (recipientNumbers.size() == 0)
									{
										responseText = getResponse(modeName + "/" + modeName, 19);
										responseText = responseText.replace("&contactname", contactName);
										nextModeId = 10000;
																			
										break;
									}
								}  							
							}			
						}
						
						if (!groupId.equals(""))
						{				
							for (String members[]: (ArrayList<String[]>) parent.groups.getGroupMembers(groupId))
							{
								for (String nums[]: (ArrayList<String[]>) getNumbersForContact(members[1]))
								{									
									String number = nums[0];		
				
									if (isNewRecipient(number))
									{
										recipientNumbers.add(number);
										recipientNames.add(members[2]);		
										recipientIds.add(members[1]);
									}
								}
							}
							
							String groupName = (String) parser.getTag("groupname", parse);
	
							// A group with no usable numbers ends with response 27, or 20 for the
							// Tell actions; otherwise the group name becomes the &persons label.
							if (!action.equals("TellLocationSMS") && !action.equals("TellAboutEVA"))
							{
								if (recipientNumbers.size() == 0)
								{					
									responseText = getResponse(modeName + "/" + modeName, 27);
									responseText = responseText.replace("&groupname", groupName);
									nextModeId = 10000;
									
									break;
								}
							}
							else
							{
								if (recipientNumbers.size() == 0)
								{
									responseText = getResponse(modeName + "/" + modeName, 20);
									responseText = responseText.replace("&groupname", groupName);
									nextModeId = 10000;
									
									break;
								}
							} 
							
							recipientLabel = groupName;
						}		
					}	
					else if (action.equals("ReplySMS"))
					{
						loadLastReceived();
						
						// A bare "reply" is left to other channels when it names an email or XMPP
						// target or when their last message is newer than the last SMS.
						if (phraseStr.startsWith("reply"))
						{
							if (!((String) parser.getTag("emailTo", parse)).equals("") || !((String) parser.getTag("xmppTo", parse)).equals(""))
							{
								break;
							}
							
							String emailLastMessageReceived = parent.db.readState("EmaillastMessageReceived", true);
							
							if (emailLastMessageReceived != null && (lastNumber == null || Long.parseLong(emailLastMessageReceived) > lastMessageTime))
							{
								break;
							}
							
							String xmppLastMessageReceived = parent.db.readState("XmpplastMessageReceived", true);
							
							if (xmppLastMessageReceived != null && (lastNumber == null || Long.parseLong(xmppLastMessageReceived) > lastMessageTime))
							{
								break;
							}
							
							String twitterLastMessageReceived = parent.db.readState("TwitterlastMessageReceived", true);
							
							if (twitterLastMessageReceived != null && (lastNumber == null || Long.parseLong(twitterLastMessageReceived) > lastMessageTime))
							{
								break;
							}
						}
						
						// With no sender the answer is response 32; when the last message was
						// already answered it is 33.
						if (lastNumber == null)
						{
							responseText = getResponse(modeName + "/" + modeName, 32);
							nextModeId = 10000;
							
							break;
						}
						
						if (repliedToLast)
						{
							responseText = getResponse(modeName + "/" + modeName, 33);
							nextModeId = 10000;
							
							break;
						}
						
						recipientNumbers.add(lastNumber);
						recipientNames.add(lastFromName);
						recipientIds.add(lastFromId);
						
						repliedToLast = true;
						
						currentState.saveState("repliedToLastMessage", "true");
						
						recipientLabel = lastFromName;
						// The reply goes out through the gateway the message came in on.
						this.gateway = lastGateway;
					}
					
					// A confirmation question ends the turn; otherwise promptMessage asks for what
					// is missing or sends.
					if (confirmTellRequest())
					{
						break;
					}
				}
				
				// Any other action also ends up here, so promptMessage runs for the current state.
				promptMessage();
				continue;
			}
			
			break;
		}

		// A null rule disables this mode's grammars, so the next utterance goes back to the
		// top-level commands.
		parser.setActiveRule(this, nextGrammar);
		
		if (nextGrammar == null)
		{
			parser.enableGrammar(this, null);
		}
			
		if (isPartial && nextModeId == -1)
		{
			returnResult = false;
		}
		else
		{
			if (!rawSpeech.equals(""))
			{
				parent.addTranscript(rawSpeech, 1);
			}
			
			if ((!responseText.equals("")))
			{
				parent.speakLocalized(responseText, nextModeId, currentReadbackLocale, currentRecognitionLanguage);
			}
			
			// Locales set for this turn are cleared so they do not affect the next one.
			this.currentReadbackLocale = null;
			this.currentRecognitionLanguage = null;
			returnResult = true;
		}

		return returnResult;
	}
	
	/**
	 * Announces and dials callNumber after stripping spaces. A number that then fails
	 * Long.parseLong (for example "555-1234") returns false with nothing spoken; "555 1234" dials
	 * "5551234".
	 */
	private boolean callNumber(String prompt) 
	{
		boolean result = true;
		
		// The speaker choice is handed to CallMode through its static field.
		CallMode.useSpeaker = useSpeaker.equals("true");
		
		callNumber = callNumber.replace(" ", "");
		
		try
		{						
			Long.parseLong(callNumber);
		}
		catch (Exception exc2)
		{
			return false;
		}
		
		nextModeId = 0;
		
		responseText = getResponse(modeName + "/" + responseId, 38);				
		responseText = responseText.replace("&number", callNumber);
		
		if (!prompt.equals(""))
		{
			parent.addTranscript(prompt, 1);
		}
		
		parent.speak(responseText, nextModeId);
		
		responseText = "";
		
		try
		{
			// Wait 3.5 seconds 
			Thread.sleep(3500);
					
			// Dials with ACTION_CALL, starting the call directly rather than showing the dialer.
			Uri call = Uri.parse("tel:" + callNumber);
			
			Intent callIntent = new Intent(Intent.ACTION_CALL, call);
			
			parent.startIntent(callIntent);
		}
		catch (Exception callErr)
		{
		}
		
		return result;
	}

	/**
	 * Asks for whatever the message still lacks or sends it. In order: recipients first, then the
	 * voice recording or the dictated text, and once both recipients and lines exist it speaks the
	 * confirmation, sends and closes the mode.
	 */
	public void promptMessage() 
	{			
		// Also taken while a contact choice is pending, so the user is asked for more recipients
		// (9) rather than for the message; response 44 when there are none.
		if (this.recipientNumbers.size() == 0 || (pendingRecipientRule != null && pendingRecipientRule.equals("addrecipient")))
		{
			if (recipientNumbers.size() == 0)
			{
				responseText = getResponse(modeName + "/" + responseId, 44);
			}
			else
			{
				responseText = getResponse(modeName + "/" + responseId, 9);
			}
			nextGrammar = "addrecipient";
			
			parser.enableGrammar(this, GlobalState.detailsGrammarName);
			nextModeId = modeIdentifier;
		}															
		else if (isMms.equals("true") || (action.equals("ReplySMS") && ((lastMessageUri != null && !lastMessageUri.equals("") && !lastMessageUri.startsWith("IMG:") && !replyBy.equals("text")) || replyBy.equals("voice"))))
		{
			// Voice messages: the MMS link is started and recording begins; nothing is spoken here
			// because startMmsConnection speaks its own prompts.
			this.startMmsConnection();	
			this.startRecording();
			responseText = "";
		}
		else
		{
			if (messageBodies.size() == 0)
			{
				String promptMsg = parent.db.readState("PromptTexts", true);
				
				// Response 4 when PromptTexts is on or unset, otherwise 37.
				if (promptMsg == null || promptMsg.equals("On"))
				{
					responseText = getResponse(modeName + "/" + responseId, 4);
				}
				else
				{
					responseText = getResponse(modeName + "/" + responseId, 37);
				}
				
				responseText = responseText.replace("&contactname", this.getRecipientNames());			
	        	nextGrammar = "getmessage";
	        		        	
	        	parser.enableGrammar(this, GlobalState.detailsGrammarName);
	        	parser.setDictation(true);
				nextModeId = modeIdentifier;		
				
				this.currentRecognitionLanguage = currentState.readSetting(SendLanguage);
			}
		}
		
		// Later checks override earlier ones: the Tell responses 17 and 24 replace the edit-mode
		// response 29, which replaces response 0.
		if (recipientNumbers.size() > 0 && messageBodies.size() > 0)
    	{   
			nextModeId = 0;		  				
			responseText = getResponse(modeName + "/" + responseId, 0);
			
			if (editMode)
			{
				responseText = getResponse(modeName + "/" + responseId, 29);
			}	
			
			if (action.equals("TellLocationSMS"))
			{
				responseText = getResponse(modeName + "/" + responseId, 17);
			}
			
			if (action.equals("TellAboutEVA"))
			{
				responseText = getResponse(modeName + "/" + responseId, 24);
			}	
			
			String recipientStr = this.getRecipientNames();
			
			responseText = responseText.replace("&contactname", recipientStr);
			responseText = responseText.replace("&persons", recipientLabel);			
    		
			// The message is sent here, before the mode is closed.
			this.applyLocationShare();			
			parent.closeMode(modeIdentifier);
	    								    								
			// Only single-recipient SendSMS requests are added to the command history, with "g "
			// marking Google voice.
			if (action.equals("SendSMS") && recipientNames.size() == 1)
			{
				String gv = "";
				
				if (isGoogleVoice.equals("true"))
				{
					gv = "g ";
				}
				
				if (isMms.equals("true"))
				{
					logHistory("send a new voice " + gv + "message to " + recipientStr, "voice message " + recipientStr);
				}
				else
				{
					logHistory("send a new " + gv + "text to " + recipientStr, "send a new text to " + recipientStr);					
				}
			}   				
    	}
	}
	
	/**
	 * Prepares the mobile MMS network for a voice message: it may switch Wi-Fi off and mobile data
	 * on, then requests the MMS feature and registers a receiver for connectivity changes. It
	 * blocks the caller for up to eleven seconds.
	 */
	private void startMmsConnection()
	{
		mmsBusy = false;
		mmsReady = false;
		
		if (wifiManager == null)
		{
			if (parent != null)
			{
				wifiManager = (WifiManager) parent.getSystemService(Context.WIFI_SERVICE);
			}
			
			if (service != null)
			{
				wifiManager = (WifiManager) service.host.getSystemService(Context.WIFI_SERVICE);
			}
		}
		
		// wifiWasEnabled records whether this method turned Wi-Fi off, and stopMmsConnection turns
		// it back on only when it is true.
		wifiWasEnabled = wifiManager.isWifiEnabled();
		mobileDataActive = ((MobileDataToggle) parent.networkToggle).isEnabled(parent);
		
		String disableWifi = currentState.readSetting("VoiceMsgDisableWifi");
		
		// Wi-Fi is left alone unless VoiceMsgDisableWifi is unset or "Yes"; in that case the flag
		// is forced false so nothing is restored later.
		if (disableWifi != null && !disableWifi.equals("Yes"))
		{
			wifiWasEnabled = false;
		}
		else
		{
			if (wifiWasEnabled)
			{
				wifiManager.setWifiEnabled(false);
				
				// Mobile data is switched on only when Wi-Fi was on and data was off, with ten
				// seconds for it to come up.
				if (!mobileDataActive)
				{
					println("starting mobile broadband");
					((MobileDataToggle) parent.networkToggle).setEnabled(parent, true);
					
					String response = getResponse(modeName + "/" + responseId, 45);
					parent.speak(response, 0);
					
					try
					{
						Thread.sleep(10000);
					}
					catch (Exception exc)
					{
					}
				}
			}
			
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception exc)
			{
			}
		}
		
		String sendingMsg = getResponse(modeName + "/" + responseId, 42).replace("&contactname", getRecipientNames());
		parent.speak(sendingMsg, 0);
		
		connectivityManager = (ConnectivityManager) parent.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		// Waits for the MMS connection and picks up its settings
		mmsReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context receiverContext, Intent intent)
			{
				NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				
				// Only a connected mobile MMS network counts; its extra info is passed to the
				// sender object built here.
				if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE_MMS && info.isConnected())
				{
					mmsSender = new com.android.a.a.i(receiverContext, info.getExtraInfo());
					mmsReady = true;
				}
			}
		};
		
		parent.registerReceiver(mmsReceiver, filter);
	}
	
	/**
	 * Records the voice message while the MMS link comes up. The recording goes to a 3GP file that
	 * stopSendMms attaches; recordTimer redraws the countdown row every second (RecordingTickTask,
	 * maxRetries = seconds left) and sendTimer ends the recording when the VoiceMsgTimeout setting
	 * runs out (RecordingTimeoutTask, which sends or discards as VoiceMsgAfterTimeout says). A tap
	 * on the two rows ends it sooner through listItemSelected("SendVoiceMessage"): row 0 sends,
	 * row 1 discards.
	 */
	private void startRecording()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// Lets the recording prompt finish before the microphone is taken.
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception exc)
				{
				}
				
				parent.prepareForRecording();
				
				// The recorder is also published on ActivityMain; stopSendMms clears it.
				ActivityMain.activeRecorder = new MediaRecorder();
				recorder = ActivityMain.activeRecorder;
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				
				File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EVA/temp/");
				tempDir.mkdirs();
				// The same file name is used for every recording, so each one replaces the last.
				audioFile = new File(tempDir, "textmessage.3ga");
				recorder.setOutputFile(audioFile.getAbsolutePath());
				
				// The setting reads "<number> <unit>", e.g. "30 seconds"; 30 seconds when unset.
				maxRetries = 30;
				String timeoutSetting = currentState.readSetting("VoiceMsgTimeout");
				
				if (timeoutSetting != null && !timeoutSetting.trim().equals(""))
				{
					try
					{
						// Only the first word is parsed: "45 seconds" gives 45, and an unparsable
						// first word keeps 30.
						maxRetries = Integer.parseInt(timeoutSetting.trim().split(" ")[0]);
					}
					catch (NumberFormatException exc)
					{
					}
				}
				
				// The countdown row is claimed on the first tick.
				pendingCount = -1;
				
				// The first tick comes about when recording starts, after prepare and the pause.
				recordTimer = new Timer();
				recordTimer.schedule(new RecordingTickTask(self), 3000, 1000);
				
				// The recording ends three seconds after the shown count reaches zero.
				sendTimer = new Timer();
				// With the default 30 the timeout fires after 33000 ms.
				sendTimer.schedule(new RecordingTimeoutTask(self), (maxRetries + 3) * 1000);
				
				try
				{
					recorder.prepare();
					Thread.sleep(2000);
				}
				catch (Exception exc)
				{
					parent.logException(exc);
				}
				
				ArrayList items = new ArrayList();
				// Row 0 shows the seconds left; the tick task updates it.
				items.add("<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(maxRetries) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
				items.add("<center><br><big><big><b><i><FONT COLOR=\"#DE1111\">CANCEL MESSAGE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
				
				parent.showList(items, 7, self, "SendVoiceMessage");
				parent.setRecordingUi(true);
				parent.playBeep();
				
				try
				{
					recorder.start();
				}
				catch (Exception exc)
				{
					println("failed to start recording: " + exc.getMessage());
					parent.logException(exc);
					
					// Cancels the timers, frees the recorder and drops the MMS link.
					stopSendMms(false);
				}
			}
		}).start();
	}
	
	/**
	 * Undoes startMmsConnection. The receiver is unregistered and the feature released only while
	 * a receiver is registered, so repeated calls are harmless; Wi-Fi is turned back on if this
	 * code turned it off.
	 */
	final void stopMmsConnection()
	{
		if (mmsReceiver != null)
		{
			parent.unregisterReceiver(mmsReceiver);
			mmsReceiver = null;
			
			if (connectivityManager != null)
			{
				connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
			}
		}
		
		if (wifiWasEnabled)
		{
			wifiManager.setWifiEnabled(wifiWasEnabled);
		}
	}
	
	/**
	 * Sends the stored auto-reply text to the sender of an incoming bundle. The same bundle object
	 * twice, an unset reply text, or an incoming text equal to the reply text (ignoring case and
	 * outer spaces) sends nothing.
	 */
	public void autoReply(Bundle incomingBundle, final String gateway)
	{	
		if (incomingBundle == lastBundle)
		{						
			return;
		}
		
		lastBundle = incomingBundle;
		
		final String from = incomingBundle.getString("number");
		final String theGateway = incomingBundle.getString("gateway");
		String lastMessage = incomingBundle.getString("lastMessageText");
		
		String autoReplyText = currentState.readState("SMSAutoReply", true);
		
		if (autoReplyText == null || autoReplyText.equals(""))
		{
			return;
		}
		
		if (lastMessage != null && !lastMessage.equals(""))
		{
			// This stops a message identical to the auto-reply text from triggering another
			// auto-reply.
			if (autoReplyText.trim().toLowerCase().equals(lastMessage.trim().toLowerCase()))
			{
				return;
			}				
		}
		
		// Bundles of SMS parts carry the sender as the first entry of numbers.
		if (from == null)
		{
			final ArrayList numbers = incomingBundle.getStringArrayList("numbers");
			
			sendAutoReply(gateway, theGateway, (String) numbers.get(0));	
		}
		else
		{
			sendAutoReply(gateway, theGateway, from);	
		}		
	}	
	
	/**
	 * Sends the auto-reply text to one number when SendSMSAutoReply contains the gateway key, or
	 * when the key is "". The parameter named modeIdentifier is the gateway that sendMessages
	 * uses.
	 */
	public void sendAutoReply(String gateway, String modeIdentifier, String number)
	{
		final ArrayList results = new ArrayList();
		String autoNumbers = currentState.readState("SendSMSAutoReply", true);
    	        	
    	// The key is matched as a substring of the setting; for example "Miss" passes whenever
    	// "Miss" appears in the stored value.
    	if (autoNumbers == null || (!autoNumbers.contains(gateway) && !gateway.equals("")))
    	{
    		return;
    	}
		
    	String autoReplyText = currentState.readState("SMSAutoReply", true);
    	
    	if (autoReplyText != null && !autoReplyText.equals(""))
    	{
			results.add(number);
			
			final ArrayList messages = new ArrayList();
			messages.add(autoReplyText);
			
			sendMessages(modeIdentifier, results, messages);	
    	}
	}
	
	/**
	 * Same as stopSendMms.
	 */
	public void sendMms(boolean sendNow)
	{
		stopSendMms(sendNow);
	}
	
	/**
	 * Ends a voice recording: it stops the timers and recorder, then either drops the MMS link or
	 * builds the message, waits for the network and sends it. sendTimer is the guard, so only the
	 * first of the tap and the timeout has any effect.
	 */
	public void stopSendMms(boolean sendNow)
	{			  
		if (sendTimer == null)
		{
			return;
		}			
		
		try
		{
			sendTimer.cancel();
		}
		catch (Exception exc)
		{
		}
		
		sendTimer = null;
	
		if (recordTimer != null)
		{
			try
			{
				recordTimer.cancel();
			}
			catch (Exception exc)
			{
			}
			
			recordTimer = null;
		}
		
	   	// Closing the mode first means a later utterance no longer reaches this mode.
	   	parent.closeMode(modeIdentifier);
					   	
	    // Errors from stop and release are ignored; stop can fail when nothing was recorded.
	    try
	    {
	    	recorder.stop();
	    }
	    catch (Exception recExc)
	    {
	    }
	    try
	    {
	    	recorder.release();
	    }
	    catch (Exception recExc)
	    {
	    }
	   	    	
	   	ActivityMain.activeRecorder = null;
	   	
	   	parent.releaseAudio();
	   	parent.restoreVolume();		
	   	
	   	if (parent != null)
		{
			parent.refreshDisplay();
		}
	   	
	    // Cancelling only undoes the network changes.
	    if (!sendNow)
	    {				
			this.stopMmsConnection();
	    }
	    else
	    {
	    	try
            {    	
            	// Reset before re-requesting the feature so that only a fresh connected broadcast
            	// marks the link ready.
            	mmsReady = false;
            	this.connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
	            com.google.android.a.a.y message = new com.google.android.a.a.y();
	            com.google.android.a.a.e[] from = com.google.android.a.a.e.b("");
	            
	    		if (from != null && from.length > 0)
	    		{
	    			message.a(from[0]);
	    		}

	    		// Every recipient number is added as a "to" address.
	    		for (String number: (ArrayList<String>) recipientNumbers)
	    		{
		    		com.google.android.a.a.e[] to = com.google.android.a.a.e.b(number);
	    			
	    			if (to != null && to.length > 0)
		    		{
	    				message.b(to[0]);
	    				println("sending to:" + to[0].c());
		    		}
	    		}
	    		
	    		TelephonyManager mTelephonyMgr = (TelephonyManager)parent.getSystemService(Context.TELEPHONY_SERVICE);
	    		
	    		com.google.android.a.a.e[] sender2 = com.google.android.a.a.e.b(mTelephonyMgr.getLine1Number()); 
	    		
	    		if (sender2 != null && sender2.length > 0)
		    	{
	    			message.e(sender2[0]);
	    			println("sending from:" + sender2[0].c());
		    	}
	    		
	    		com.google.android.a.a.j body = new com.google.android.a.a.j();
	            com.google.android.a.a.r bodyPart = new com.google.android.a.a.r();
	            	
	            // The body part carries the text "AudioMessage", then the audio type and the
	            // recording's bytes.
	            String plainText = "AudioMessage";
                bodyPart.g(plainText.getBytes());	
	            		            		        
	            RandomAccessFile audioIn = null;
	            	
	            try
                {
            		audioIn = new RandomAccessFile(audioFile, "r");
            		
	            	int fileLength = (int) audioIn.length();            	
	            	
	            	println("Data bytes=" + Integer.toString(fileLength));            					            	
	            	
                    // The whole file is read into memory; if reading fails, the part keeps only
                    // its text.
                    byte[] data = new byte[fileLength];
                    audioIn.readFully(data);
	                	
	                bodyPart.e("audio/3gp".getBytes());
	                bodyPart.a(data);
                }
                catch (Exception exc)
                {               	
                }
	            
	            if (audioIn != null)
	            {
	            	try
                	{
		            	audioIn.close();
                	}
	            	catch (Exception exc)
	            	{
	            	}
	            }
	        	            				            	
            	body.a(bodyPart);
            	message.a(body);	
            	
	            byte[] data = new com.google.android.a.a.k(parent, message).a();
	            	
            	try
            	{
            		// Wait for the MMS connection to be established
            		println("waiting for network");
            		int timeoutCount = 0;
            		
            		// Polls once a second, at most 30 times, until the receiver reports the link.
            		while (!mmsReady && timeoutCount++ < 30)
            		{
            			Thread.sleep(1000);
            		}							
            		
            		println("send via Url:" + mmsSender.a());
            		
            		String smsc = mmsSender.a();
            		
            		// The route must be requested for the numeric address of the host in the
            		// sender's URL.
            		int inetAddr = resolveHost(Uri.parse(smsc).getHost());
            		
            		// An unknown host is reported by voice and in the transcript, and the link is
            		// dropped.
            		if (inetAddr == -1)
            		{
            			String response = getResponse(modeName + "/" + responseId, 46);
    	   			    parent.speak(response, 0);
    	   			 
            			parent.addTranscript("Cannot establish route for " + smsc + ": Unknown host", 2);
            			stopMmsConnection();
            			return;
            		}
            		
            		String response = getResponse(modeName + "/" + responseId, 43);
				    parent.speak(response, 0);
                	
                	println("inetAddr:" + Integer.toString(inetAddr));
                	
            		boolean myBoolean = connectivityManager.requestRouteToHost(2, inetAddr);
            		
            		if (!myBoolean)
            		{
            			parent.addTranscript("Cannot establish route to " + inetAddr + " for " + smsc, 2);
            			stopMmsConnection();
            			return;
            		}
					
            		// A non-null result counts as sent: the confirmation is spoken and every
            		// recipient contact is marked contacted.
            		if (com.android.a.a.c_2.a(parent, mmsRequestId++, 
            				mmsSender.a(), data, 1,
							mmsSender.d(), mmsSender.b(), mmsSender.c()) != null)
            		{
           			    responseText = getResponse(modeName + "/" + responseId, 0);
           			    responseText = responseText.replace("&contactname", getRecipientNames());
           			    parent.speak(responseText, 0);
           			    
						for (String id: (ArrayList<String>) recipientIds)
						{		
							parent.contacts.markContacted(id);
						}           			    
            		}
            	}
            	catch(Exception exc3)
            	{
            		parent.addTranscript("Sorry but I failed to send your MMS message. Possibly try restarting your device.", 2);
        			parent.logException(exc3);
            	}
            }
            catch (Exception exc2)
            {
            	parent.addTranscript("Sorry but I encountered a problem trying to send your MMS message. Possibly try restarting your device.", 2);
            	parent.logException(exc2);
            }

    	    // Every path that gets this far drops the link here; the two early returns drop it
    	    // themselves.
    	    stopMmsConnection();
	    }
	}

	/**
	 * Decides whether an incoming message was already read. SMS bodies are looked up in the inbox
	 * by address and body; when any row matches, the answer is true only if every matching row is
	 * read. With no match, a Google id gives false, an MMS id gives the read state of the MMS row
	 * with that transaction id, and anything else gives false.
	 */
	public boolean isMessageRead(Context context, String number, ArrayList texts, String googleMsgId, String mmsMsgId)
    {
		boolean isRead = false;
		
		if (texts.size() > 0)
		{
			try
			{
		        ContentResolver contentResolver = context.getContentResolver();
		        Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		        String projection[] = {"read"};
		        
		        // Starts true so that a match with no unread row returns true; once an unread row
		        // is seen the result stays false.
		        isRead = true;
		        
		        boolean foundMessage = false;
		        
		        for (String txt: (ArrayList<String>) texts)
		        {
		        	Cursor cursor = contentResolver.query(SMS_INBOX, projection, " address=? and body=?", new String[] {String.valueOf(number), txt}, "read");
		        	
		        	if (cursor != null)
				    {
				    	if (cursor.moveToFirst())
				    	{		
				    		foundMessage = true;
				    		
				    		do
				    		{
				    			// Example: two parts whose rows have read values 1 and 0 give
				    			// false.
				    			if (cursor.getString(0).equals("0"))
			    				{
				    				isRead = false;
				    				break;
			    				}
				    		}
				    		while (cursor.moveToNext());	   
				    	}
				    	
				    	cursor.close();
				    }
		        }
		        
		        // When no text matched, the answer comes from the ids below.
		        if (foundMessage)
		        {
		        	return isRead;
		        }
			}
			catch (Exception exc)
			{
				if (parent != null)
				{
					parent.logException(exc);
				}
				
				if (service != null)
				{
					service.host.logException(exc);
				}
			}
		}
		
		if (googleMsgId != null)
		{
			isRead = false;
		}
		else if (mmsMsgId != null)
		{
			 // True only if an MMS row with this transaction id exists and is marked read.
			 String selection = "tr_id = ? AND read = 1";
			 Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms"), null, selection, new String[] {mmsMsgId}, null);
			 isRead = cursor.moveToFirst();
			 cursor.close();
		}
		else
		{
			isRead = false;
		}
		
		return isRead;
    }

	/**
	 * True when the bundle's message has not been read yet; for SMS parts it uses the first sender
	 * and the msgs list, and it never checks a Google id.
	 */
	public boolean shouldReadMessage(Bundle callBundle)
	{
		String number = callBundle.getString("number");
		String mmsMsgId = callBundle.getString("messageID");
		ArrayList texts = new ArrayList();
		
		if (number == null)
		{			
			ArrayList numbers = callBundle.getStringArrayList("numbers");
			number = (String) numbers.get(0);
			texts = callBundle.getStringArrayList("msgs");
		}
		
		return !isMessageRead(service.host, number, texts, null, mmsMsgId);
	}
	
    /**
     * Marks the message read and seen on background threads, SMS rows by address and body and the
     * MMS row by transaction id. MarkSMSRead set to "No" turns both off.
     */
    public void markAsRead(Context context, final String number, ArrayList texts, final String googleMsgId, final String mmsId)
    {		
    	final Context markContext = context;
    	
    	if (texts != null && texts.size() > 0)
    	{
    		String markSMSRead = currentState.readSetting("MarkSMSRead");
    		
    		// When texts are present this return also skips the MMS step below.
    		if (markSMSRead != null && markSMSRead.equals("No"))
    		{
    			return;
    		}
    		
    		final ArrayList markTexts = texts;
    		
    		new Thread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			try
	    			{
			    		for (String txt: (ArrayList<String>) markTexts)
				        {				
					        ContentResolver contentResolver = markContext.getContentResolver();
					        Uri SMS_INBOX = Uri.parse("content://sms/inbox");
					        
					        ContentValues markAsRead = new ContentValues();
					        markAsRead.put("read", true);
					        markAsRead.put("seen", true);
					        
					        // Every inbox row with this address and body is updated, so identical
					        // earlier messages from the same sender are marked too.
					        contentResolver.update(SMS_INBOX, markAsRead, " address=? and body=?", new String[] {String.valueOf(number), txt});
				        }	
	    			}
	    			catch (Exception exc)
	    			{
	    			}
	    		}
	    		
	    	}).start();
    	}
        
        if (mmsId != null)
        {
        	String markSMSRead = currentState.readSetting("MarkSMSRead");
    		
    		if (markSMSRead == null || !markSMSRead.equals("No"))
    		{
    			new Thread(new Runnable()
    	    	{
    	    		public void run()
    	    		{
    	    			try
    	    			{
    	    				ContentValues markAsRead = new ContentValues();
    				        markAsRead.put("read", 1);
    				        markAsRead.put("seen", 1);
    				        
    				        markContext.getContentResolver().update(Uri.parse("content://mms/inbox"), markAsRead, "tr_id = ?", new String[] {mmsId});
    	    			}
    	    			catch (Exception exc)
    	    			{
    	    			}
    	    		}
    	    		
    	    	}).start();
    		}
        }
    }
}

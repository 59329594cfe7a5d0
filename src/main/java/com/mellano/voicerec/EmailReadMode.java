/*
 * Reads incoming email aloud and handles the spoken answers that follow. Each message arrives as a
 * Bundle through queueMessage, which queues it and runs handleNewMessages at once. That method
 * skips messages that are already read or invalid, announces the sender and subject according to
 * the bundle's HandleMode, and reads the body in chunks of about 200 characters. It then records
 * the message as the last email in static fields and settings. handleVoiceResults and
 * speechCompleted drive the dialog through the awaitingPrompt, awaitingMessageAction and
 * hasMoreChunks flags, while processParseResults replays the stored last email when a grammar
 * command asks for it.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class EmailReadMode extends VoiceMode implements VoiceResultListener{
	/**
	 * Set once a follow-up question after reading has been asked; while true, handleVoiceResults
	 * accepts "auto" and "reply" answers, and a plain yes is turned into a reply command.
	 */
	private boolean awaitingPrompt;
	/**
	 * Set in modes containing both Prompt and Notify, where only the sender and subject were
	 * spoken; a yes then reads the full stored message and moves on to awaitingPrompt.
	 */
	private boolean awaitingMessageAction;
	/**
	 * True while messageChunks still holds unspoken chunks, so an affirmative answer reads the
	 * next chunk before anything else is considered.
	 */
	private boolean hasMoreChunks;
	/**
	 * Reloaded from the EmailrepliedToLastMessage preference and set to false each time a message
	 * is handled or replayed.
	 */
	boolean  repliedToLast = true;
	int resultCode;
	/**
	 * Local clock time at which the email held in the static last* fields was handled;
	 * loadLastReceived reloads only newer data, and processParseResults compares it with the times
	 * of other message types.
	 */
	static long  lastReceivedMillis;
	String action, responseId, responseText, tempText, isVoice;
	String pendingResponse;
	private String pendingReadback = null;
	/**
	 * Static, so every instance of this mode shares them; handleNewMessages writes them and
	 * mirrors them into settings, and loadLastReceived restores them from preferences.
	 */
	static String lastFromAddress, lastFromId,lastFromName,lastMessage,lastMessageUri,lastTimestamp,lastToAddress,lastSubject,lastMessageNumber,lastRecipientCount,currentAccountRecNum, lastHandleMode, lastEmailAccountRecNum;
	static boolean loaded = false;
	/**
	 * Bundle of the email being handled, passed back to EmailMode for missed or automatic handling
	 * and to the message queue when holding.
	 */
	static Bundle currentBundle;
	String pendingLabel, pendingName;
	private AVXMessage currentMessage;
	/**
	 * pendingBundles is the inbound queue filled by queueMessage and emptied by handleNewMessages;
	 * messageChunks holds the body split by splitIntoChunks.
	 */
	ArrayList pendingList, pendingBundles = new ArrayList(), messageChunks;
	/**
	 * Index of the next chunk in messageChunks to speak; each read uses it and then increments it.
	 */
	int chunkIndex;
	/**
	 * Created on first use by whichever of parent or service is available.
	 */
	EmailAccountDb emailHelper;

/**
 * Builds the mode for the activity side and registers it with the recognition manager; no grammar
 * is loaded by this constructor.
 */
public EmailReadMode(ActivityMain main, RecognitionManager manager) {
		super(main, manager);
		modeIdentifier = 10034;
		modeName = "EmailRead";
		ReadLanguage = "ReadEmailLanguage";
		manager.registerMode(this);
	}

	
	/**
	 * Builds the mode for the service side and loads the EmailRead JSGF grammar with its keywords;
	 * if loading fails, the error is logged and ruleGrammars is left without this grammar.
	 */
	public EmailReadMode(RecognizerManager bPService, RecognitionManager r) {
		super(bPService, r);
		modeIdentifier = 10034;
		modeName = "EmailRead";
		ReadLanguage = "ReadEmailLanguage";
		try {
			RuleGrammar  katGrammar = r.loadGrammarFile(modeName+"/"+modeName+".jsgf", this );
			


			String keywords[] = {"email", "e-mail", "mail", "message"};

			katGrammar.setKeywords(keywords);

			ruleGrammars.add(katGrammar);
		} catch (Exception e) {
			bPService.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			bPService.logError(e);
		}
	}
	
	/**
	 * Consumes the text one segment at a time and chooses the first separator type present: blank
	 * line, CRLF, CR, LF, then the first space at or after index 200. Each segment loses its CRs,
	 * has its LFs turned into spaces, and ends with CRLF CRLF. Segments build up until a chunk
	 * passes 200 characters or the text runs out. Whitespace-only chunks are dropped, and an empty
	 * result gets one fallback sentence, so callers can always read index 0. Example:
	 * "Hi\r\n\r\nSee you" splits at 2, then "See you" has no separator, so it gives the single
	 * chunk "Hi\r\n\r\nSee you".
	 */
	private ArrayList splitIntoChunks(String message){
		ArrayList chunks = new ArrayList();
		int p, seperatorLength = 2;
		StringBuffer currentChunk = new StringBuffer();
		while(!message.equals("")){
			p = message.indexOf("\r\n\r\n");
			seperatorLength = 4;
			if(p < 0){
				p = message.indexOf("\r\n");
				seperatorLength =2;
			}
			if(p < 0){
				p = message.indexOf("\r");
				seperatorLength = 1;
			}
			if(p < 0){
				p = message.indexOf("\n");
				seperatorLength = 1;
			}
			if(p < 0){
				// For text shorter than about 200 characters indexOf returns -1, so the remainder
				// is appended whole and the loop ends.
				p = message.indexOf(" ", 200);
				seperatorLength = 1;
			}
			if(p >=0){
				currentChunk.append(message.substring(0, p).replace("\r", "").replace("\n"," ")+"\r\n\r\n");
				message = message.substring(p + seperatorLength);
			} else {
				currentChunk.append(message.replace("\r", "").replace("\n"," "));
				message = "";
			}
		
			// A chunk is closed only after a whole segment has been appended, so one long segment
			// can make a chunk much longer than 200 characters.
			if(message.equals("") || currentChunk.length() > 200){
				if(!currentChunk.toString().replace("\n","").replace("\r", "").trim().equals("")){
					chunks.add(currentChunk.toString());
				}
				currentChunk.setLength(0);
			}

		}
		if(chunks.size() == 0){
			chunks.add("It appears that the message was blank or I could not read it");
		}
		return chunks;
	}
	
	/**
	 * Hands an audio attachment, or only a prompt when messageUri is null, to SmsMode for playback
	 * with this mode as the listener; when both the activity and the service have an SmsMode, both
	 * receive the call.
	 */
	private void forwardToListener(String messageUri, String prompt, VoiceResultListener listener){
		if(parent!=null &&  parent.smsMode!=null){
			SmsMode smsMode = (SmsMode)parent.smsMode;
			smsMode.playAudioMessage(messageUri, prompt, listener);
		}
		if(service!=null && service.smsMode!=null){
			SmsMode smsMode = (SmsMode)service.smsMode;
			smsMode.playAudioMessage(messageUri, prompt, listener);
		}
	}
	
	/**
	 * Marks the message in the account store on a new thread and returns at once, so callers
	 * continue speaking while the write happens.
	 */
	private void markMessageAsync(final String accountRecNum, final String messageNumber, final String timestamp, final boolean isVoicemail ){
		if(emailHelper==null && parent!=null){
			emailHelper = new EmailAccountDb(parent);
		}
		if(emailHelper==null && service!=null){
			emailHelper = new EmailAccountDb(service);
		}
		Thread thread = new Thread( new Runnable(){
			public void run(){
				emailHelper.markMessage( accountRecNum, messageNumber, timestamp, isVoicemail );
			}
		});
		thread.start();	
	}
	
	/**
	 * Runs the store query on a worker thread that adds a single "read" or "notread" entry to a
	 * shared list. The caller polls that list once a second for up to 30 seconds, so it blocks for
	 * at least one second even when the answer is immediate.
	 */
	private boolean isMessageRead(final String accountRecNum, final String messageNumber, final String timestamp ){
		if(emailHelper==null && parent!=null){
			emailHelper = new EmailAccountDb(parent);
		}
		if(emailHelper==null && service!=null){
			emailHelper = new EmailAccountDb(service);
		}
		final ArrayList list = new ArrayList();
		Thread thread = new Thread( new Runnable(){
			public void run(){
				if(emailHelper.isMessageRead( accountRecNum, messageNumber, timestamp )){
					list.add("read");
				} else {
					list.add("notread");
				}
			}
		});
		thread.start();	
		
		for(int i=0; i<30; i++){
			try{
				Thread.sleep(1000);
			} catch (Exception e){
			}
			if(list.size()>0){
				break;
			}
		}
		//no answer within the time limit counts as not read
		if(list.size()==0){
			return false;
		}
		if(((String)list.get(0)).equals("read")){
			return true;
		} else {
			return false;
		}
	}
	
	private boolean handleMapLink(String message, String contactName, boolean showSubject, String subject,
			int promptBehaviour){
		//handle getdirections links
		int p =message.indexOf("http://maps");
		if(p<0){
			return false;
		} else{
			String mapUri = message.substring(p);
			// The link runs up to the next space; with no space after it, it runs to the end of
			// the text.
			int nextSpace = mapUri.indexOf(" ");
			if(nextSpace>0){
				mapUri = mapUri.substring(0,nextSpace);
			}
			String geoUri = mapUri.replace("http://maps.google.com/maps?q=loc:", "geo:0,0?q=loc:");
			geoUri = geoUri.replace("http://maps.google.com/maps?q=", "geo:0,0?q=loc:");
			if(geoUri.endsWith(".")){
				geoUri = geoUri.substring(0, geoUri.length()-1);
			}
			Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
			if(parent!=null){
				parent.launchIntent(map);
			} else {
				// A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an
				// activity.
				map.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				service.speechService.startActivity(map);
			}
			String tempText = getResponse(modeName+"/"+modeName, 3);
			ArrayList list = new ArrayList();
			// A one-row list with the contact name in its fifth slot becomes the rewrite string
			// passed along with the message text.
			list.add(new String[] {"","","","", contactName ,""});
			String smsRewrite = ApiClient.buildRewrite(list);
			if(parent!=null){
				if(showSubject){
					parent.speakMessage(subject+" : "+message.replace(mapUri, ""), promptBehaviour, 
							1, 12 ,
							smsRewrite, null, null, TextUtils2.toLocale(currentState.getPreference(ReadLanguage)),
							null);
				} else {
					// Without a spoken subject the text is only shown, with the link still in it.
					parent.showText(smsRewrite + subject+" : "+message, 12);
				}
				parent.speak(tempText, 9999, 1);
			} else {
				// The chunks are stored on the instance, so a later "more" answer in
				// handleVoiceResults continues from chunkIndex 1.
				messageChunks = splitIntoChunks(message.replace(mapUri, ""));
				chunkIndex = 0;
				service.speechService.speakMessage(subject+" : "+(String)messageChunks.get(chunkIndex++)+"\n"+tempText, 
						promptBehaviour,
						this, 12 ,
						smsRewrite, null, null, TextUtils2.toLocale(currentState.readPreference(ReadLanguage,true)),
						null);
			}
			return true;
		}
	}
	/**
	 * Reads through parent's database, so it is usable only when the activity side exists, as in
	 * processParseResults. Every field is refreshed only when the stored time is greater than
	 * lastReceivedMillis, so state already held in memory is not replaced by older stored data.
	 * The method also restores the replied flag and the proximity sensor's near state.
	 */
	private void loadLastReceived(){
		//ensure that the variables holding email state are up to date
				String lastTime = parent.db.readPreference("EmaillastMessageReceived", true);
				if(lastTime!=null){
					if(Long.parseLong(lastTime) > lastReceivedMillis ){
						lastReceivedMillis = Long.parseLong(lastTime);
						lastFromAddress = parent.db.readPreference("EmaillastReceivedFromAddress", true);
						lastToAddress = parent.db.readPreference("EmaillastReceivedToAddress", true);
						lastFromId = parent.db.readPreference("EmaillastReceivedFromID", true);
						lastFromName = parent.db.readPreference("EmaillastReceivedFromName", true);
						lastMessage = parent.db.readPreference("EmaillastReceivedMessage", true);
						lastMessageUri = parent.db.readPreference("EmaillastReceivedMessageUri", true);
						lastTimestamp = parent.db.readPreference("EmaillastReceivedTimestamp", true);
						lastSubject = parent.db.readPreference("EmaillastReceivedSubject", true);
						lastMessageNumber = parent.db.readPreference("EmaillastReceivedMessageNumber", true);
						lastRecipientCount = parent.db.readPreference("EmaillastReceivedRecipientCount", true);
						lastEmailAccountRecNum = parent.db.readPreference("EmaillastReceivedEmailAccountRecNum", true);
						String lastReplied = parent.db.readPreference("EmailrepliedToLastMessage", true);
						
						// Anything other than the exact string "true", including a missing value,
						// counts as not replied.
						repliedToLast = (lastReplied!=null && lastReplied.equals("true"));
						
						//try to get last proximity data
						String lastProximity = parent.db.readPreference("EmailcurrentProximity", true);
						boolean newProximity = (lastProximity.equals("true"));
						ActivityMain.proximitySensor.setNear( newProximity);
					}
				}
	}
	/**
	 * Takes the oldest pending bundle and runs one email through announcement, reading and
	 * prompting on the service's speech service. It returns early, finishing the queued message,
	 * when there is no sender, the message is already read, the account is unknown, or the body is
	 * null. Modes containing Notify speak only the sender and subject and may ask to read the
	 * rest. Other modes read the body or play the audio attachment, and may then ask about
	 * replying. After any full pass the message is stored as the last email.
	 */
	public void handleNewMessages(){
		println("handleNewMessagesFromReceiver");
		// queueMessage adds one bundle right before each call, so each call consumes the bundle it
		// was given.
		Bundle myExtras = (Bundle)pendingBundles.remove(0);
		currentBundle = myExtras;
		String accountNumber = myExtras.getString("EmailAccountRecNum");
		
		
		String messageNumber;
		// The string form wins when it is present; otherwise the int extra, which is 0 when
		// absent, is used as text.
		int messageNumberInt = myExtras.getInt("messageNumber");
		messageNumber = myExtras.getString("messageNumberString");
		if(messageNumber==null){
			messageNumber = Integer.toString(messageNumberInt);
		}
		println("messageNumber:"+messageNumber);
		String handleMode = myExtras.getString("HandleMode");
		
		
		
		String[] addresses = myExtras.getStringArray("fromAddress");
		if(addresses.length==0){
			println("addresses.length is zero");
			messageProcessingCompleted();
			return;
		}
		String from, subject, message, contactID, contactName, timestamp;
		from = addresses[0];
		subject = myExtras.getString("subject");
		timestamp = myExtras.getString("timestamp");
		// Can block for up to about 30 seconds inside isMessageRead before anything is spoken.
		if(isMessageRead(accountNumber,messageNumber,timestamp )){
			println("Email message already read:"+messageNumber);
			messageProcessingCompleted();
			return;
		}
		if(subject==null){
			subject = "blank";
		}
		
		message = myExtras.getString("message");
		int recipientCount = myExtras.getInt("recipientCount");
		chunkIndex = 0;
		// Speaking and displaying modes bring the service to the front and wait five seconds;
		// every other mode switches it to background mode.
		if(handleMode.equals("SpeakPrompt") || handleMode.equals("Speak") || handleMode.equals("Display") ){
			service.speechService.bringToFront();
			try{
				Thread.sleep(5000);
			} catch (Exception e){
			}
		} else {	
			service.speechService.setBackgroundMode(true);
		}
		contactID = myExtras.getString("ContactID");
		contactName = myExtras.getString("ContactName");
		String messageUri = myExtras.getString("AUDIOFILE");
		println("Email uri:"+messageUri);
		
		// A missing contact name falls back to the sender address, so the announcement always has
		// a name to insert.
		if(contactName==null || contactName.equals("")){
			contactName = from;
		}
		if(contactID==null){ contactID = "";}
		
		if(emailHelper==null && parent!=null){
			emailHelper = new EmailAccountDb(parent);
		}
		if(emailHelper==null && service!=null){
			emailHelper = new EmailAccountDb(service);
		}

		// The account count decides whether the account name is spoken; accountDetails index 1
		// fills &accountname, and index 2 later becomes lastToAddress.
		int accountCount = emailHelper.getAccountCount();
		String[] accountDetails = emailHelper.getAccountInfo(accountNumber);

		if(accountDetails==null || accountDetails.length==0){
			println("failed to find account");
			messageProcessingCompleted();
			return;
		}
		currentAccountRecNum = accountNumber;

		
		if(message == null){
			service.logMessage("Email message was null");
			messageProcessingCompleted();
			return;
		} else {
			int promptBehaviour = 0;
			if(!handleMode.contains("Prompt") && handleMode.contains("Notify")){ promptBehaviour = 2;}
			
			//respond to users preferences
			pendingReadback="";
			
			// Notify modes speak the intro template with its &subject placeholder removed, then
			// speak the subject itself in the read language. pendingReadback keeps the intro, plus
			// the subject added below, so it can be repeated when the answer is not understood.
			if(handleMode.contains("Notify")){
				if(subject.toLowerCase().startsWith("re:")){
					responseText = getResponse(modeName+"/"+modeName, 9);
					responseText = responseText.replace("&subject","");
					if(accountCount > 1){
						responseText = responseText.replace("&accountname",accountDetails[1]);
					} else {
						// With a single account the placeholder is removed together with its
						// trailing space.
						responseText = responseText.replace("&accountname ","");
					}
					responseText = responseText.replace("&contactname", contactName);
					pendingReadback = responseText;
					service.speechService.speak(responseText,0,null);
					// Example: subject "Re: Lunch" gives substring(3) " Lunch", trimmed to
					// "Lunch".
					responseText = subject.substring(3).trim();

				} else {
					responseText = getResponse(modeName+"/"+modeName, 8);
					responseText = responseText.replace("&subject","");
					if(accountCount > 1){
						responseText = responseText.replace("&accountname",accountDetails[1]);
					} else {
						responseText = responseText.replace("&accountname ","");
					}
					responseText = responseText.replace("&contactname", contactName);
					pendingReadback = responseText;
					service.speechService.speak(responseText,0,null);
					responseText = subject;
				}
				currentReadbackLocale = TextUtils2.toLocale(currentState.getPreference(ReadLanguage));
				// When the read language is not English, no readback is kept.
				if(currentReadbackLocale!=null && !(currentReadbackLocale.getLanguage().startsWith("en"))){
					pendingReadback = "";
				}
			} else {
				responseText = getResponse(modeName+"/"+modeName, 0);
				if(accountCount > 1){
					responseText = responseText.replace("&accountname",accountDetails[1]);

				} else {
					responseText = responseText.replace("&accountname ","");
				}
				responseText = responseText.replace("&contactname", contactName);

			}
			boolean showSubject;
			// Display mode speaks the intro with behaviour 2, and showSubject false makes
			// handleMapLink only display the text.
			if(handleMode.equals("Display")){
				service.speechService.speakLocalized(responseText,2,this,currentReadbackLocale,null);
				currentReadbackLocale = null;
				showSubject = false;
			} else {
				service.speechService.speakLocalized(responseText,promptBehaviour, this,currentReadbackLocale,null);
				currentReadbackLocale = null;
				if(!handleMode.contains("Notify") ){
					//delay a few seconds to give user a chance to interrupt before reading message
					try{
						Thread.sleep(3000);
					} catch (Exception e){
					}

				}
				showSubject = true;
			}

			// Appends the subject to the intro kept for readback; an empty readback stays empty.
			if(pendingReadback!=null && !pendingReadback.equals("")){
				pendingReadback+=" "+ responseText;
			}

			// Only modes without Notify read or play the body now; Notify modes wait for a yes
			// handled in handleVoiceResults.
			if(!handleMode.contains("Notify") ){

				promptBehaviour = 2;
				pendingReadback="";

				if(handleMode.contains("Prompt")){ promptBehaviour = 0;}
				if(messageChunks!=null && messageChunks.size() > 0){
					promptBehaviour = 0;
				}
				//show an image if one was included
				if(messageUri!=null && messageUri.startsWith("IMG:")){
					Intent intent = new Intent(service.speechService,ImageViewer.class);
					Bundle bundle = new Bundle();
					bundle.putString("uid", messageUri);
					bundle.putString("pic", messageUri.substring(4));
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(service!=null){
						service.speechService.startActivity(intent);
					}
				}


				// Text is read when there is no attachment or only an image; any other AUDIOFILE
				// value goes to SmsMode for playback.
				if(messageUri==null || messageUri.equals("") || messageUri.startsWith("IMG:")){
					//handle getdirections links
					if(!handleMapLink(message, contactName, showSubject , subject, promptBehaviour)){

						messageChunks = splitIntoChunks(message);
						chunkIndex = 0;
						ArrayList list = new ArrayList();
						list.add(new String[] {"","","","", contactName ,""});
						String smsRewrite = ApiClient.buildRewrite(list);
						// Speak mode reads the whole message at once, Display shows it and
						// finishes the queued message right away, and other modes read only the
						// first chunk.
						if(handleMode.equals("Speak")){
							service.speechService.speakMessage(subject+" : "+message,promptBehaviour,this, 
									12 ,
									smsRewrite, null, null, TextUtils2.toLocale(currentState.readPreference(ReadLanguage,true)), null);
						}
						else if(handleMode.equals("Display")){
							service.speechService.displayMessage(smsRewrite + subject+" : "+message,12 ,this,"");
							messageProcessingCompleted();
						} else {
							service.speechService.speakMessage(subject+" : "+(String)messageChunks.get(chunkIndex++), 
									promptBehaviour, 
									this, 12 ,
									smsRewrite, null, null, TextUtils2.toLocale(currentState.readPreference(ReadLanguage,true)), null);
						}
					}

				} else {

					forwardToListener(messageUri, null, this);
				}
				// Every mode except Display marks the message in the store here.
				if(!handleMode.equals("Display")){
					markMessageAsync(accountNumber,messageNumber,timestamp ,false);
				}
			} 
		}
		
		hasMoreChunks = false;
		// chunkIndex above 0 means a chunk was read by this call. Example: three chunks after the
		// first was read gives 3 > 1, so response 4 is spoken and hasMoreChunks is set. Speak mode
		// leaves chunkIndex at 0, so it never offers more.
		if(messageChunks!=null && messageChunks.size() > chunkIndex && chunkIndex > 0 ){
			responseText = getResponse(modeName+"/"+modeName, 4);
			hasMoreChunks = true;
			if(handleMode.contains("Prompt") && !handleMode.contains("Notify")){
				awaitingPrompt = true;
			}
			service.speechService.speak(responseText,1, this);
		} else {

			// With Prompt, non-Notify modes ask response 1, through SmsMode when an audio
			// attachment is playing, and wait on awaitingPrompt; Notify modes ask response 2 and
			// wait on awaitingMessageAction. The question is added to pendingReadback.
			if(handleMode.contains("Prompt")){

				if(!handleMode.contains("Notify")){
					awaitingPrompt = true;
					//check to see if there is there an attachment that we can't handle, if there is then forward to the active service
					responseText = getResponse(modeName+"/"+modeName, 1);
					if(messageUri==null || messageUri.equals("") || messageUri.startsWith("IMG:")){
						service.speechService.speak(responseText,1, this);
					} else {
						forwardToListener(null, responseText, this);
					}




				} else {
					awaitingMessageAction = true;
					responseText = getResponse(modeName+"/"+modeName, 2);
					service.speechService.speak(responseText,1, this);
				}
				if(pendingReadback!=null && !pendingReadback.equals("")){
					pendingReadback+= ". "+responseText;
				} else {
					pendingReadback = responseText;
				}

			} 
		}
		
		// Records the handled message as the last email in memory and in settings, so replay and
		// reply commands can find it later.
		lastFromAddress = from;
		lastToAddress = accountDetails[2];
		lastFromId = contactID;
		lastFromName = contactName;
		lastMessage = message;
		lastMessageUri = messageUri;
		lastTimestamp = timestamp;
		lastSubject = subject;
		lastMessageNumber = messageNumber;
		lastRecipientCount = Integer.toString(recipientCount);
		lastEmailAccountRecNum = accountNumber;
		lastHandleMode = handleMode;
		repliedToLast = false;
		// Uses the local clock rather than the email's own timestamp, and this value is what the
		// other message types' times are compared against.
		lastReceivedMillis = System.currentTimeMillis();
		
		service.settings.putPreference("EmaillastReceivedFromAddress", lastFromAddress);
		service.settings.putPreference("EmaillastReceivedToAddress", lastToAddress);
		service.settings.putPreference("EmaillastReceivedFromID", lastFromId);
		service.settings.putPreference("EmaillastReceivedFromName", lastFromName );
		service.settings.putPreference("EmaillastReceivedMessage", lastMessage);
		service.settings.putPreference("EmaillastReceivedMessageUri", lastMessageUri);
		service.settings.putPreference("EmaillastReceivedTimestamp", lastTimestamp);
		service.settings.putPreference("EmaillastReceivedSubject", lastSubject);
		service.settings.putPreference("EmaillastReceivedMessageNumber",lastMessageNumber);
		service.settings.putPreference("EmaillastReceivedRecipientCount", lastRecipientCount);
		service.settings.putPreference("EmaillastReceivedEmailAccountRecNum", lastEmailAccountRecNum);
		service.settings.putPreference("EmaillastMessageReceived", Long.toString(lastReceivedMillis));
		service.settings.putPreference("EmailrepliedToLastMessage", "false");

				
		
		// Stored so that loadLastReceived can restore the sensor state.
		service.settings.putPreference("EmailcurrentProximity",BackgroundService.proximitySensor.isNear()?"true":"false");
	}
	
	/**
	 * Uses the same message-number rule as handleNewMessages and returns true when the store does
	 * not report the message as read; it blocks while isMessageRead waits.
	 */
	public boolean isNewMessage(Bundle myExtras){
		String accountNumber = myExtras.getString("EmailAccountRecNum");
		
		
		String messageNumber;
		int messageNumberInt = myExtras.getInt("messageNumber");
		messageNumber = myExtras.getString("messageNumberString");
		if(messageNumber==null){
			messageNumber = Integer.toString(messageNumberInt);
		}
		String timestamp = myExtras.getString("timestamp");
		if(isMessageRead(accountNumber,messageNumber,timestamp )){
			println("Email already read:"+messageNumber);
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Synchronized, so this instance handles one arrival at a time. The bundle is queued and
	 * processed at once on the caller's thread, and the method always returns true. currentMessage
	 * is replaced each time, so messageProcessingCompleted finishes the most recently queued
	 * message.
	 */
	public synchronized boolean queueMessage(AVXMessage m, Bundle bundle){
		currentMessage = m;
		pendingBundles.add(bundle);
		handleNewMessages();
		return true;
	}




	/**
	 * Interprets the recognizer's alternatives after a prompt. A null list means nothing usable
	 * was heard: a pending readback is spoken once, and otherwise the dialog is closed. The
	 * alternatives are then scanned twice. The first pass takes prompt answers ("auto", "reply")
	 * and "call", and the second takes affirmatives, negatives, discard and hold. If no phrase
	 * matches, the same fallback as for a null list runs.
	 */
	@Override
	public boolean handleVoiceResults(ArrayList list) {
		if(list==null){
			if(pendingReadback!=null){
				service.speechService.speak(pendingReadback,1,this);
				pendingReadback = null;
			} else {
				// The && binds first, so a pending message action always counts as missed, while
				// an open reply prompt counts only outside Notify modes.
				if(awaitingMessageAction || awaitingPrompt && !lastHandleMode.contains("Notify")){
					// Polls each second, with no limit, until the background service and its
					// EmailMode exist.
					while(BackgroundService.instance == null || BackgroundService.instance.emailMode == null){
						try{
							Thread.sleep(1000);
						} catch (Exception e){
						}
					}
					EmailMode mode = (EmailMode)service.emailMode;
					mode.onEmailReceived(currentBundle, "Miss");
				}

				if(awaitingPrompt){
					markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
				}
				awaitingPrompt = false;
				awaitingMessageAction = false;
				messageProcessingCompleted();
				return false;
			}
			return true;

		}


		Iterator i = list.iterator();
		String s;
		while(i.hasNext()){
			s = (String)i.next();
			s = s.toLowerCase();
			if(awaitingPrompt){ 
				if(s.contains("auto")){
					service.speechService.showUtterance(s,1);
					responseText = getResponse(modeName+"/"+modeName, 11);
					service.speechService.speak(responseText,2,this);
					EmailMode mode = (EmailMode)service.emailMode;
					// Hands the message to EmailMode with an empty reason string, unlike the
					// "Miss" reason used for unanswered prompts.
					mode.onEmailReceived(currentBundle, "");
					service.settings.putPreference("currentProximity",BackgroundService.proximitySensor.isNear()?"true":"false");
					awaitingPrompt = false;
					awaitingMessageAction = false;
					pendingReadback = null;
					markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
					return true;
				} else if (s.startsWith("yes reply") || s.startsWith("reply")){
					service.speechService.showUtterance(s,1);
					ArrayList list2 = new ArrayList();
					//convenience/compatibility
					if(s.startsWith("yes reply")){ s = s.substring(4); }
					if(s.contains("text") || s.contains("mail") ) {
						s = "reply by email";
					}
					if(s.contains("voice")){ s = "reply by voice";}
					list2.add(s );
					service.settings.putPreference("currentProximity",BackgroundService.proximitySensor.isNear()?"true":"false");
					service.speechService.executeCommands(list2);
					awaitingPrompt = false;
					awaitingMessageAction = false;
					pendingReadback = null;
					markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
					return true;
				} 
			}
			
			// Builds a call command from the stored sender name in lower case, adding " using
			// speakerphone" when "speaker" was heard; unlike the other matches, it returns false.
			if(s.startsWith("call")){
				service.speechService.showUtterance(s,1);
				ArrayList list2 = new ArrayList();
				String command = "call "+lastFromName.toLowerCase();
				if(s.contains("speaker")){
					command+=" using speakerphone";
				}
				list2.add(command);
				service.settings.putPreference("currentProximity",BackgroundService.proximitySensor.isNear()?"true":"false");
				service.speechService.executeCommands(list2);
				awaitingPrompt = false;
				awaitingMessageAction = false;
				pendingReadback = null;
				markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
				return false;
			}
			
		}
		// A local resultCode that is separate from the field; it is set to 1 by "no" or "cancel".
		int resultCode = 0;
		i = list.iterator();
		while(i.hasNext()){
			s = (String)i.next();
			s = s.toLowerCase();
			// An affirmative is applied in order of priority: first the next chunk, then reading
			// the full message after a Notify announcement, then a reply when a reply prompt is
			// open and no chunks remain.
			if(s.contains("yes") || s.contains("more") || s.contains("please") || s.startsWith("ok")) {
				if(hasMoreChunks){
					service.speechService.showUtterance(s,1);
					ArrayList list2 = new ArrayList();
					list2.add(new String[] {"","","","", lastFromName ,""});
					String smsRewrite = ApiClient.buildRewrite(list2);
					service.speechService.speakMessage((String)messageChunks.get(chunkIndex++),
							0,this, 12 ,
							smsRewrite, null, null, TextUtils2.toLocale(currentState.readPreference(ReadLanguage,true)), null);
					// Response 4 keeps offering more while chunks remain; otherwise response 1 is
					// asked and hasMoreChunks is cleared.
					if(messageChunks!=null && messageChunks.size() > chunkIndex ){
						responseText = getResponse(modeName+"/"+modeName, 4);
						hasMoreChunks = true;
					} else {
						responseText = getResponse(modeName+"/"+modeName, 1);
						hasMoreChunks = false;
					}
					service.speechService.speak(responseText,1, this);

					return true;
				}
				// Reads the stored last message in full: it shows any image, opens map links, or
				// otherwise speaks the first chunk; audio attachments go to SmsMode with the
				// follow-up question.
				if(awaitingMessageAction){
					service.speechService.showUtterance(s,1);

					//check to see if there is there an attachment that we can't handle, if there is then forward to the active service
					
					responseText = getResponse(modeName+"/"+modeName, 1);
					if(lastMessageUri==null || lastMessageUri.equals("") || lastMessageUri.startsWith("IMG:")){

						//show an image if one was included
						if(lastMessageUri!=null && lastMessageUri.startsWith("IMG:")){
							Intent intent = new Intent(service.speechService,ImageViewer.class);
							Bundle bundle = new Bundle();
							bundle.putString("uid", lastMessageUri);
							bundle.putString("pic", lastMessageUri.substring(4));
							intent.putExtras(bundle);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							if(service!=null){
								service.speechService.startActivity(intent);
							}
						}

						if(!handleMapLink(lastMessage, lastFromName, true, lastSubject,  0)){
							messageChunks = splitIntoChunks(lastMessage);
							chunkIndex = 0;
							ArrayList list2 = new ArrayList();
							list2.add(new String[] {"","","","", lastFromName ,""});
							String smsRewrite = ApiClient.buildRewrite(list2);
							service.speechService.speakMessage(lastSubject+" : "+(String)messageChunks.get(chunkIndex++),
									0,this, 12 ,
									smsRewrite, null, null, TextUtils2.toLocale(currentState.readPreference(ReadLanguage,true)), null);
						}
						if(messageChunks!=null && messageChunks.size() > chunkIndex ){
							responseText = getResponse(modeName+"/"+modeName, 4);
							hasMoreChunks = true;
						} else {
							responseText = getResponse(modeName+"/"+modeName, 1);
						}
						service.speechService.speak(responseText,1, this);
					} else {

						forwardToListener(lastMessageUri, responseText, this);


					}

					// The follow-up question becomes the readback, and the dialog moves from the
					// message action to the reply prompt.
					pendingReadback = responseText;
					awaitingPrompt = true;
					awaitingMessageAction = false;



					return true;
				}
				if(awaitingPrompt && !hasMoreChunks){
					service.speechService.showUtterance(s,1);
					ArrayList list2 = new ArrayList();
					list2.add("reply");
					service.settings.putPreference("currentProximity",BackgroundService.proximitySensor.isNear()?"true":"false");
					service.speechService.executeCommands(list2);
					awaitingPrompt = false;
					awaitingMessageAction = false;
					pendingReadback = null;
					markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
					return true;
				}
			}
			// "No" and "cancel" stop the scan and fall through to the spoken "OK" below.
			if (s.startsWith("no")){
				service.speechService.showUtterance(s,1);
				resultCode = 1;
				break;
			} else if(s.contains("cancel")){
				service.speechService.showUtterance(s,1);
				resultCode = 1;
				break;
			} else if(s.contains("discard") || s.contains("stop")){
				service.speechService.showUtterance(s,1);
				// Drops every queued email, not only the current one.
				BackgroundService.messageQueue.discardMessages("EMAIL:", BulletProofDatabase.firstName);
				service.speechService.speak("Remaining email messages discarded",2,this);

				return true;
			} else if(s.contains("hold")){
				service.speechService.showUtterance(s,1);
				//see if will hold all
				if(s.contains("all")){
					BackgroundService.messageQueue.holdMessages("SMS:", true);
					BackgroundService.messageQueue.holdMessages("PLUS:", true);
					BackgroundService.messageQueue.holdMessages("FACEBOOK:", true);
					BackgroundService.messageQueue.holdMessages("TWITTER:", true);
					BackgroundService.messageQueue.holdMessages("XMPP:", true);
					service.speechService.speak("holding all your messages",2,this);
				} else {
					service.speechService.speak("holding emails",2,this);
				}
				
				BackgroundService.messageQueue.holdMessages("EMAIL:", true);
				BackgroundService.messageQueue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "EMAIL", currentBundle, 4);
				pendingReadback = null;
				return true;
			}
		}
		// Marks the message only if a reply prompt was open, because in Notify modes the body has
		// not been read yet.
		if(resultCode!=0){
			
			pendingReadback = null;
			service.speechService.speak("OK",2,this);
			if(awaitingPrompt){
				markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
			}
			awaitingPrompt = false;
			awaitingMessageAction = false;
			return true;
			
		}
		
		// Speech that matched nothing gets the readback once; a second miss ends the dialog the
		// same way as silence.
		if(pendingReadback!=null){
			service.speechService.speak(pendingReadback,1, this);
			pendingReadback = null;
		} else {
			if(awaitingMessageAction || awaitingPrompt && !lastHandleMode.contains("Notify")){
				while(BackgroundService.instance == null || BackgroundService.instance.emailMode == null){
					try{
						Thread.sleep(1000);
					} catch (Exception e){
					}
				}
				EmailMode mode = (EmailMode)service.emailMode;
				mode.onEmailReceived(currentBundle, "Miss");
			}
			if(awaitingPrompt){
				markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);
			}
			awaitingPrompt = false;
			awaitingMessageAction = false;
			messageProcessingCompleted();
			return false;
			
		}
		return true;
	}

	/**
	 * Handles parsed grammar commands on the activity side. DiscardMessages drops queued emails.
	 * ReplayEmail reloads and replays the last email, unless a generic replay should go to a newer
	 * SMS, XMPP or Twitter message; in that case the loop ends with the default apology and the
	 * tag shown. Other actions only remember their tag for echoing. Afterwards follow-up state is
	 * set, and a non-empty tag and response are shown and spoken through parent.
	 */
	@Override
	public boolean processParseResults(String tag, Vector parses, boolean secondPass) {
		// modeIdentifier on a first pass and -1 on a second pass; it becomes 0 or 10000 once an
		// action is handled.
		resultCode = modeIdentifier; //normal response
		responseText = "I'm sorry can you say that again?";
		pendingResponse = null;
		if(secondPass){ resultCode = -1;}
		String tempText = "";
		//the tag is only echoed when some other action was parsed
		String unmatchedTag = "";
		Iterator l = parses.iterator();
		while(true){
			if(!l.hasNext()){
				tag = unmatchedTag;
				break;
			}
			RuleParse parse = (RuleParse)l.next();
			if(!checkRuleParse(parse)){
				continue;
			}
			action =(String) parser.getTagValue("action", parse);
			responseId = (String) parser.getTagValue("responseID", parse);
			if(action.equals("DiscardMessages")){
				responseText = getResponse(modeName+"/"+modeName, 7);
				parent.discardMessages("EMAIL:", BulletProofDatabase.firstName);
				resultCode = 0;
				break;
			} else if(action.equals("ReplayEmail")){
				isVoice = (String) parser.getTagValue("isVoice", parse);

				//load up last received into all the static
				loadLastReceived();
				
				

				//if genericReplay or sms replay and sms is latest
				String pEmail = (String) parser.getTagValue("isEmail", parse);
				// Empty isEmail and isVoice tags mean a generic replay, which defers to another
				// message type when that type is newer or when no email is stored.
				if(pEmail.equals("") && isVoice.equals("")){
					//if there has been an smsmessage and it was received after the last email.
					String lastSMS = parent.db.getPreference("lastMessageReceived");
					// Example: a stored SMS time of 2000 and a lastReceivedMillis of 1000 hand the
					// replay to the SMS side.
					if(lastSMS!=null &&  (lastFromAddress==null || Long.parseLong(lastSMS)> lastReceivedMillis )){
						break;
					}
					String lastXmpp = parent.db.getPreference("XmpplastMessageReceived");
					if(lastXmpp!=null &&  (lastFromAddress==null || Long.parseLong(lastXmpp)> lastReceivedMillis )){
						break;
					}
					String lastTwitter = parent.db.getPreference("TwitterlastMessageReceived");
					if(lastTwitter!=null &&  (lastFromAddress==null || Long.parseLong(lastTwitter)> lastReceivedMillis )){
						break;
					}
				}

				// No email has been stored in this process or in preferences, so response 6 is
				// given.
				if(lastFromAddress==null){
					responseText = getResponse(modeName+"/"+modeName, 6);
					resultCode = 0 + 10000;
					break;
				}
				
				parent.showText(tag, 1);

				// Mirrors the announcement in handleNewMessages: a "re:" prefix selects response
				// 10 and is removed from the subject spoken next.
				if(lastSubject.toLowerCase().startsWith("re:")){
					responseText = getResponse(modeName+"/"+modeName, 10);
					responseText = responseText.replace("&contactname", lastFromName);
					responseText = responseText.replace("&subject","");
					parent.speak(responseText,9999,1);
					tempText = lastSubject.substring(3).trim();
				} else {
					responseText= getResponse(modeName+"/"+modeName, 5);
					responseText = responseText.replace("&contactname", lastFromName);
					responseText = responseText.replace("&subject","");
					parent.speak(responseText,9999,1);
					tempText = lastSubject;
				}

				currentReadbackLocale = TextUtils2.toLocale(currentState.getPreference(ReadLanguage));
				parent.speakLocalized(tempText,9999,1,currentReadbackLocale,null);
				currentReadbackLocale = null;
				// Text is replayed unless voice playback was asked for or an audio attachment
				// exists; those go to SmsMode after a three-second pause.
				if(isVoice.equals("")  && (lastMessageUri==null || lastMessageUri.equals("") || lastMessageUri.startsWith("IMG:"))){
					
					//display any image that came with the message
					if(lastMessageUri!=null && lastMessageUri.startsWith("IMG:")){
						Intent intent = new Intent(parent,ImageViewer.class);
						Bundle bundle = new Bundle();
						bundle.putString("uid", lastMessageUri);
						bundle.putString("pic", lastMessageUri.substring(4));
						intent.putExtras(bundle);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(parent!=null){
							parent.launchIntent(intent);
						}
					}
					
					//provides some sort of playback, usually text to speech
					if(!handleMapLink(lastMessage, lastFromName, true, lastSubject,  0)){
						ArrayList list = new ArrayList();
						list.add(new String[] {"","","","", lastFromName ,""});
						String smsRewrite = ApiClient.buildRewrite(list);
						parent.speakMessage(lastMessage,0, 1, 12 ,
								smsRewrite, null, null, TextUtils2.toLocale(currentState.getPreference(ReadLanguage)), null);
					}
					resultCode = 0 + 10000;
				} else {
					try{
						Thread.sleep(3000);
					} catch (Exception e){

					}
					forwardToListener(lastMessageUri, null, this);
					resultCode = 0;
				} 
				// Clearing both makes the final echo and respond steps below skip themselves.
				tag ="";
				responseText = "";


				//so reset the replied state so can reply to the last of the series
				repliedToLast = false;
				// Persisted so that loadLastReceived restores the same replied state.
				currentState.putPreference("EmailrepliedToLastMessage", "false");
				markMessageAsync(lastEmailAccountRecNum, lastMessageNumber, lastTimestamp , false);

				break;


			} else {
				// Only a parse with another action keeps the tag, so the tag is echoed only when
				// such a parse was found.
				unmatchedTag = tag;
			}
		}
		// pendingResponse stays null in this method, so setRootAction runs after every call.
		parser.setFollowUp(this,pendingResponse);
		if(pendingResponse==null){
			parser.setRootAction(this, null); //ensure it knows that it was a root action so returns false
		}
		
		// A second pass that handled nothing returns false.
		if(secondPass && resultCode==-1){
			return false;
		}
		if(!tag.equals("")){
			parent.showText(tag,1);
		}
		if(!responseText.equals("")){
			parent.respond(responseText,resultCode);
		}
		
		return true;
	}

	/**
	 * Finishes the queued message once and clears it, so repeated calls do nothing.
	 */
	@Override
	public void messageProcessingCompleted() {
		if(currentMessage!=null){
			currentMessage.finish();
			currentMessage = null;
		}
	}

	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
	}
	
	
	@Override
	public void listItemSelected(String id, String label, int mode){
		
	}
	
	/**
	 * Reacts to the code reported when speech ends. 0 arms scheduleTimeout(30) on the queued
	 * message. 1 cancels the timer and starts listening, but only while an answer or the next
	 * chunk is expected. 2 finishes the message and returns false, and any other code returns true
	 * with no action.
	 */
	@Override
	public boolean speechCompleted(int intData){
		 if (intData == 0) {
			 if(currentMessage!=null){
				 currentMessage.scheduleTimeout(30);
			 }
         } else if (intData == 1) {
        	 
        	 if(awaitingMessageAction || awaitingPrompt || hasMoreChunks){
        		 if(currentMessage!=null){
        			 currentMessage.cancelTimer(); //cannot ever timeout while waiting for answer/command
        		 }
        		 service.speechService.startListening(this);
        	 }
        	 
        } else if (intData == 2){
        	messageProcessingCompleted();
        	
        	return false;
       }
		 return true;
	}
	
	/**
	 * Sets the speech volume before speaking: 0.8 when the proximity sensor reports near,
	 * otherwise 0.05.
	 */
	@Override
	public void speechReady(){
		 if(BackgroundService.proximitySensor.isNear()){
         	service.speechService.setVolume(0.8f);
         } else {
         	service.speechService.setVolume(0.05f);
         }
	}
}

package com.mellano.voicerec;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Acts as both a voice mode, whose parse results arrive through processParseResults, and a raw
 * result listener, whose plain recognized strings arrive through handleVoiceResults after an
 * incoming-message prompt.
 */
public class XmppMode extends VoiceModeHandler implements VoiceResultListener {
 /**
  * Rule name passed to parser.enableRule whenever the dialog asks for more recipients or for
  * dictated message text.
  */
 public static String xmppDetailsRuleName = "com.mellano.XmppDetails";

 /**
  * contactNames, contactIds and recipientIds grow together when a recipient is added. recipientIds
  * holds the ids handed to the send calls, and contactNames is joined for speech. Cancel paths set
  * all three to null, and clearState builds fresh empty lists.
  */
 private ArrayList contactNames;
 private ArrayList contactIds;
 private ArrayList recipientIds;
 /**
  * Name of the contact most recently chosen, substituted for &persons in replies; it is one name,
  * not the joined recipient list.
  */
 private String recipientNames;
 /**
  * When true, sendComposedMessage opens the message editor instead of sending. It is set by the
  * edit command and cleared by setEdittext and clearState.
  */
 private boolean composingMode = false;
 /**
  * Dictated sentences in order; joinSentences adds the punctuation between them when the message
  * is sent.
  */
 ArrayList messageTexts;

 /**
  * callContact calls replace on phoneNumber and equals on autoDialSetting, so both need non-null
  * values before it runs.
  */
 String phoneNumber;
 String autoDialSetting;
 
 /**
  * Static so every instance shares it; false means the last received message still has no reply,
  * and ReplyXmpp refuses a second reply while it is true.
  */
 static boolean replied = true;
  
 
 /**
  * Grammar generated by buildContactGrammar; in the service build it is set to null when loading
  * fails.
  */
 RuleGrammar contactListGrammar;

 RuleGrammar xmppDetailsGrammar;

 /**
  * Rule enabled while waiting for a yes or no to a location or app-info message; the answer comes
  * back as the TellWhereConf action.
  */
 private static String confTellWhereRuleName = "com.mellano.ConfTellWhereXmpp";
 RuleGrammar confTellWhereGrammar;
 /**
  * Action saved when a confirmation is asked, so the TellWhereConf branch knows whether to call or
  * which reply to speak after sending.
  */
 String confirmAction;

 /**
  * Rule enabled only when the ConfirmXmpp setting is On, to confirm a plain message before it is
  * sent.
  */
 private static String confirmXmppRuleName = "com.mellano.ConfirmXmppMsg";
 RuleGrammar confirmXmppGrammar;

 /**
  * Location object handed to parent.locationHelper; when it is non-null, sendComposedMessage puts
  * three lines in front of the message and clears it.
  */
 public Object sharedLocation;

 private XmppAccountDatabase accounts;

 // Last received Xmpp message
 static String lastSenderNumber;
 /**
  * Statics describing the last received message. dequeueBundle writes them and persists them under
  * the Xmpp... setting keys, and loadLastReceived reads them back when the stored time is newer.
  */
 static String lastSenderId;
 static String lastSenderName;
 static String lastMessageText;
 static String lastMessageMode;
 static ArrayList currentBundleRows;
 /**
  * Receipt time in milliseconds from System.currentTimeMillis, compared against other message
  * types to pick the most recent one.
  */
 static long lastReceivedTime;
 /**
  * Bundle being handled now; the hold command puts it back on its queue.
  */
 static Bundle currentBundle;

 /**
  * FIFO of incoming bundles: enqueue appends and dequeueBundle removes index 0.
  */
 ArrayList bundleQueue = new ArrayList();
 /**
  * Value of the responseID tag; getResponse(modeName + "/" + responseId, n) selects the response
  * set for the current phrase.
  */
 String responseId;
 /**
  * Cleaned text from the xmppMessage tag. prepareConfirmation appends it to messageTexts and uses
  * it as the start of the confirm prompt, so it must be non-null before that call.
  */
 String messageBody;
 /**
  * Text spoken again if the next recognition yields nothing usable; null means there is nothing to
  * repeat, and the empty string means only the prompt suffix gets added.
  */
 private String pendingPrompt = null;
 /**
  * At most one pending reset task; scheduleTimeout cancels any earlier timer before it starts a
  * new one.
  */
 Timer timer;
 String action;
 /**
  * awaitingReply is set when a notify-style prompt asks whether to read the message;
  * awaitingChoice is set when the prompt offers reply, call or auto reply.
  */
 private boolean awaitingReply;
 private boolean awaitingChoice;
 /**
  * Compared by reference in handleIncomingAutoReply so the same Bundle object never triggers two
  * auto replies.
  */
 Bundle lastBundle;

 /**
  * Queued message being handled. messageProcessingCompleted completes it, and speechCompleted can
  * delay it or keep it open while an answer is awaited.
  */
 private AVXMessage pendingMessage;
 /**
  * Busy flag for startResetThread; a new reset waits while an earlier one still runs.
  */
 boolean resetInProgress;

 static boolean enabled = false;

 /**
  * List destination for contact lists; listItemSelected and handleSwipe branch on it.
  */
 private static final String CONTACTS_TYPE = "contacts";
 /**
  * Value of the isPriority tag, kept so listItemSelected can apply it once an ambiguous name has
  * been resolved from a list.
  */
 private String priorityType;

 /**
  * Ids in the order parseContactIds showed them; a pick on a SelectContactDisplayed list indexes
  * into it.
  */
 ArrayList displayedContacts;
 /**
  * While equal to addxmpprecipient, promptRecipients keeps asking for more recipients even after
  * one is chosen; the done answer sets it to null.
  */
 String pendingAction;
 /**
  * Choices shown with showChoices. addTryAgainMsg appends a try-again entry, so index size-1 means
  * the user asked to say it again. searchResultNames is filled only for contact searches.
  */
 private ArrayList searchResultIds;
 private ArrayList searchResultNames;
 /**
  * Rows as [id, name, extra], where the extra column is shown in parentheses. matchedRows is kept
  * in display order, so a list resultIndex maps straight to its row.
  */
 ArrayList allContacts;
 ArrayList matchedContacts;
 ArrayList matchedRows;
 /**
  * responseMode is passed to speak along with responseText. modeIdentifier keeps this mode
  * handling the next turn, and -1 marks a recursive pass that produced no answer.
  */
 String responseText;
 String pendingRule;
 int responseMode;

 /**
  * Activity-side constructor: it sets the mode id and name, loads the template grammar and the
  * contact grammar, and registers the mode. It does not load the JSGF files that the service
  * constructor loads.
  */
 public XmppMode(ActivityMain activity, RecognitionManager iRecognitionManager) {
  super(activity, iRecognitionManager);
  modeIdentifier = 10043;
  modeName = "Xmpp";
  accounts = activity.xmppAccountDatabase;
  loadKeywordTemplateGrammar();
  buildContactGrammar();
  iRecognitionManager.registerMode(this);
 }
 /**
  * Service-side constructor. It loads the main grammar and three dialog grammars, which stay
  * disabled until a dialog step enables their rule. If any load throws, the error is logged and
  * the fields after the failing step stay null.
  */
 public XmppMode(VoiceHost iservice, RecognitionManager iRecognitionManager) {
  super(iservice, iRecognitionManager);
  modeIdentifier = 10043;
  modeName = "Xmpp";
  accounts = iservice.xmppAccountDatabase;

  RuleGrammar ok = null;
  try {
   loadKeywordTemplateGrammar();

   buildContactGrammar();

   ok = iRecognitionManager.loadGrammarFile(modeName + "/" + modeName
     + ".jsgf", this);
   // Keyword list attached to the main grammar, kept exactly as given, including near-duplicate
   // spoken forms.
   ok.setKeywords(new String[] { "message", "instant", "send", "chat",
     "reply", "replay", "repeat", "what", "show", "tell", "inform",
     "call", "priority", "included", "super", "full", "control" });
   ruleGrammars.add(ok);

   xmppDetailsGrammar = iRecognitionManager.loadGrammarFile(modeName
     + "/XmppDetails.jsgf", this);
   // Disabled at load so that recipient and dictation phrases match only while the dialog expects
   // them.
   xmppDetailsGrammar.setEnabled(false);
   ruleGrammars.add(xmppDetailsGrammar);

   confTellWhereGrammar = iRecognitionManager.loadGrammarFile(modeName
     + "/ConfTellWhereXmpp.jsgf", this);
   confTellWhereGrammar.setEnabled(false);
   ruleGrammars.add(confTellWhereGrammar);

   confirmXmppGrammar = iRecognitionManager.loadGrammarFile(modeName
     + "/ConfirmXmppMsg.jsgf", this);
   confirmXmppGrammar.setEnabled(false);
   ruleGrammars.add(confirmXmppGrammar);
  } catch (Exception err) {
   iservice.log("Failed to load grammar: " + modeName + ".jsgf");
   iservice.logException(err);
  }
 }

 /**
  * Joins the sentences with the separator each needs. For example, ["hi", "how are you?",
  * "list\n"] gives "hi. how are you? list\n"; a trailing space or period is kept at the end.
  */
 private String joinSentences(ArrayList messageTexts) {
  StringBuffer buf = new StringBuffer();
  Iterator i = messageTexts.iterator();
  while (i.hasNext()) {
   String messageText = (String) i.next();
   // Text that already ends in a newline, such as a list from joinLines, is appended unchanged.
   if (messageText.endsWith("\n")) {
    buf.append(messageText);
   } else if (messageText.endsWith("?") || messageText.endsWith("!")) {
    buf.append(messageText + " ");
   } else {
    buf.append(messageText + ". ");
   }
  }
  return buf.toString();
 }

 /**
  * Null arguments fall back to the current dialog lists. The same joined text goes to every
  * recipient, through the activity when parent is set and through the shared sender when service
  * is set, so both are used when both exist.
  */
 private void sendToRecipients(ArrayList recipientIds, ArrayList messageTexts) {
  if (recipientIds == null)
   recipientIds = this.recipientIds;
  if (messageTexts == null)
   messageTexts = this.messageTexts;
  String messageText = joinSentences(messageTexts);
  Iterator it = recipientIds.iterator();
  while (it.hasNext()) {
   String recipient = (String) it.next();
   // Send message
   if (parent != null) {
    parent.sendXmppMessage(recipient, messageText);
   }
   if (service != null) {
    BackgroundService.xmppSender.send(recipient, messageText);
   }
  }
 }

 private boolean openMapLink(String messageText, String senderName,
   boolean showOnScreen, int priorityLevel) {
  boolean openedMapLink = false;
  int i = messageText.indexOf("http://maps");
  if (i >= 0) {
   String mapLink = messageText.substring(i);
   // Cuts the link at the first space; the search started at the link itself, so j is never 0.
   int j = mapLink.indexOf(" ");
   if (j > 0) {
    mapLink = mapLink.substring(0, j);
   }
   // The loc: form is replaced first. If the plain q= prefix were replaced first, it would also
   // match inside the loc: form and leave loc: twice. Example: with P as the first target, "here
   // P1.5,2.5. ok" gives link "P1.5,2.5.", which becomes "geo:0,0?q=loc:1.5,2.5." and then loses
   // its trailing period.
   String googleMapLink = mapLink.replace(
     "http://maps.google.com/maps?q=loc:", "geo:0,0?q=loc:");
   googleMapLink = googleMapLink.replace(
     "http://maps.google.com/maps?q=", "geo:0,0?q=loc:");
   if (googleMapLink.endsWith(".")) {
    googleMapLink = googleMapLink
      .substring(0, googleMapLink.length() - 1);
   }
   Uri geo = Uri.parse(googleMapLink);
   // Links on other map hosts are left unrewritten and fail this check, so nothing is launched for
   // them.
   if (!isMapUri(geo)) {
    return false;
   }
   Intent intent = new Intent(android.content.Intent.ACTION_VIEW, geo);
   if (parent != null) {
    parent.startIntent(intent);
   } else {
    // Started from the service context rather than an activity, the view intent needs
    // FLAG_ACTIVITY_NEW_TASK to be allowed to start.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_SINGLE_TOP
      | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    service.backgroundService.startActivity(intent);
   }
   String response = getResponse(modeName + "/" + modeName, 18);
   ArrayList currentRow = new ArrayList();
   // Six-column row with only the sender name, in column 4, filled in; formatSenderHeader builds
   // the display header from this layout.
   currentRow.add(new String[] { "", "", "", "", senderName, "" });
   String name = ApiClient.formatSenderHeader(currentRow);
   // Display and read the rest of the message
   if (parent != null) {
    if (showOnScreen) {
     // mapLink still holds the untrimmed link, so removing it also drops a period that ended the
     // link.
     String remainingText = messageText.replace(mapLink, "");
     parent.showMessage(
       remainingText,
       priorityLevel,
       1,
       12,
       name,
       null,
       null,
       TextUtils2.toLocale(currentState
         .getSettingValue(ReadLanguage)), null);
    } else {
     parent.showText(name + messageText, 12);
    }
    parent.speakQueued(response, 9999, 1);
   } else {
    if (showOnScreen) {
     String remainingText = messageText.replace(mapLink, "");
     service.backgroundService
       .readMessage(remainingText
         + "\n"
         + response,
         priorityLevel,
         this,
         12,
         name,
         null,
         null,
         TextUtils2.toLocale(currentState
           .getSetting(ReadLanguage, true)), null);
    } else {
     service.backgroundService.displayMessage(name + messageText,
       12, this, "");
     // The display-only branch completes the queued message at once; the readMessage branch
     // instead passes this mode as its listener.
     messageProcessingCompleted();
    }
   }
   openedMapLink = true;
  }
  return openedMapLink;
 }

 /**
  * Accepts geo: URIs and plain-http URIs on the maps host, compared case-insensitively. An https
  * link or any other host returns false.
  */
 private static boolean isMapUri(Uri uri) {
  String scheme = uri.getScheme();
  if ("geo".equals(scheme)) {
   return true;
  }
  return "http".equals(scheme)
    && "maps.google.com".equalsIgnoreCase(uri.getHost());
 }

 /**
  * Compares whether gps appears in the allowed-providers setting with the wanted state. On a
  * mismatch it broadcasts to the settings widget provider and returns true, meaning a toggle was
  * requested, not that gps has changed yet.
  */
 private boolean toggleGpsSetting(boolean gpsEnabled) {
  boolean toggledGps = false;
  String str = Settings.Secure.getString(parent.getContentResolver(),
    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
  if (str.contains("gps") != gpsEnabled) {
   final Intent poke = new Intent();
   poke.setClassName("com.android.settings",
     "com.android.settings.widget.SettingsAppWidgetProvider");
   poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
   poke.setData(Uri.parse("3"));
   parent.sendBroadcast(poke);
   toggledGps = true;
  }
  return toggledGps;
 }

 /**
  * Ends every item with a newline, so joinSentences later appends the block unchanged instead of
  * adding ". ".
  */
 private String joinLines(ArrayList messageTexts) {
  StringBuffer buf = new StringBuffer();
  Iterator i = messageTexts.iterator();
  while (i.hasNext()) {
   String messageText = (String) i.next();
   buf.append(messageText + "\n");
  }
  return buf.toString();
 }

 /**
  * Strips spaces and accepts the number only if Long.parseLong succeeds. Digits that overflow a
  * long, or any letters, make it return false before anything is spoken. It then speaks the
  * number, waits 3.5 s on the calling thread and starts ACTION_CALL. Errors while starting the
  * call are ignored, and true is still returned.
  */
 private boolean callContact(String queryText) {
  boolean success = true;
  // Speakerphone use comes from the autoDialSetting text being exactly "true".
  CallMode.useSpeaker = autoDialSetting.equals("true");
  phoneNumber = phoneNumber.replace(" ", "");
  try {
   Long.parseLong(phoneNumber);
  } catch (Exception err) {
   return false;
  }
  // responseText is cleared after speaking, so the shared reply step at the end of
  // processParseResults does not say it again.
  responseMode = 0;
  responseText = getResponse(modeName + "/" + responseId, 38);
  responseText = responseText.replace("&number", phoneNumber);
  if (!queryText.equals(""))
   parent.showText(queryText, 1);
  parent.speak(responseText, responseMode);
  responseText = "";
  try {
   // Wait before placing the call
   Thread.sleep(3500);
   Uri number = Uri.parse("tel:" + phoneNumber);
   Intent callIntent = new Intent(Intent.ACTION_CALL, number);
   parent.startIntent(callIntent);
  } catch (Exception err) {
  }
  return success;
 }

 /**
  * Fills messageTexts for the action and sets up a confirmation prompt. It returns true when a
  * prompt or a gps notice was prepared and the caller should stop there. It returns false when the
  * caller should go straight to promptRecipients, which sends the message.
  */
 private boolean prepareConfirmation() {
  boolean confirm = true;
  if (action.equals("TellLocationXmpp")) {
   // If gps had to be switched on, it returns with only the gps notice and adds no location text,
   // so the user repeats the request once a fix can be had.
   boolean wokeGps = toggleGpsSetting(true);
   if (wokeGps) {
    responseText = getResponse(modeName + "/" + modeName, 25);
    responseMode = 0;
    return confirm;
   } else {
    // Add location to the message to be sent
    messageTexts.add("Right now I am at this location");
    // getLocationString returns "" without a fix, so the link can end in "loc:" with no
    // coordinates.
    messageTexts.add("http://maps.google.com/maps?q=loc:"
      + getLocationString());
   }
  }

  if (action.equals("TellAboutEVA")) {
   // The edition flags choose which promotion line and store link are added.
   if (ActivityMain.avxEdition) {
    messageTexts.add("Checkout AVX for Android. I'm using AVX on my phone and it's cool");
    messageTexts
      .add("https://market.android.com/details?id=com.mellano.voicerec.avxfree");
   } else if (ActivityMain.evanEdition) {
    messageTexts.add("Checkout EVAN for Android. I'm using EVAN on my phone and he's cool");
    messageTexts.add("https://market.android.com/details?id=com.mellano.voicerec.evanintern");
   } else {
    messageTexts.add("Checkout EVA for Android. I'm using EVA on my phone and she's cool");
    messageTexts.add("https://market.android.com/details?id=com.mellano.voicerec.intern");
   }
  }

  if (!messageBody.equals("")) {
   messageTexts.add(messageBody);
  }
  if (action.equals("TellLocationXmpp")) {
   responseText = getResponse(modeName + "/" + responseId,
     21);
   responseText = responseText.replace("&persons", recipientNames);
   pendingRule = "confirmtellwherexmpp";
   parser.enableRule(this, confTellWhereRuleName);
   responseMode = this.modeIdentifier;
   confirmAction = action;
  } else if (action.equals("TellAboutEVA")) {
   responseText = getResponse(modeName + "/" + responseId,
     23);
   responseText = responseText.replace("&persons", recipientNames);
   pendingRule = "confirmtellwherexmpp";
   parser.enableRule(this, confTellWhereRuleName);
   responseMode = this.modeIdentifier;
   confirmAction = action;
  } else if ((messageTexts.size() > 0) && (recipientIds.size() > 0)) {
   String confirmSetting = currentState.getSetting("ConfirmXmpp", true);
   if ((confirmSetting != null) && (confirmSetting.equals("On"))
     && !parent.confirmDisabled) {
    // The confirm prompt repeats messageBody, the spoken body, and not the joined messageTexts.
    responseText = messageBody + ". ";

    responseText = responseText
      + getResponse(modeName + "/" + responseId,
        30);
    responseText = responseText.replace("&persons",
      recipientNames);
    pendingRule = "confirmXmppMsg";
    parser.enableRule(this, confirmXmppRuleName);
    responseMode = this.modeIdentifier;
    confirmAction = action;
   } else {
    confirm = false;
   }
  } else {
   confirm = false;
  }

  return confirm;
 }

 /**
  * Reloads the persisted last message only when its stored time is newer than lastReceivedTime, so
  * the activity picks up what the service recorded. The stored time must parse as a long, and the
  * proximity setting must exist whenever a newer time is found.
  */
 private void loadLastReceived() {
  String lastReceivedStr = parent.db.getSetting("XmpplastMessageReceived",
    true);
  if ((lastReceivedStr != null)
    && (Long.parseLong(lastReceivedStr) > lastReceivedTime)) {
   lastReceivedTime = Long.parseLong(lastReceivedStr);
   lastSenderNumber = parent.db.getSetting("XmpplastReceivedFromNumber",
     true);
   lastSenderId = parent.db.getSetting("XmpplastReceivedFromID", true);
   lastSenderName = parent.db.getSetting("XmpplastReceivedFromName", true);
   lastMessageText = parent.db.getSetting("XmpplastReceivedMessage", true);
   String repliedToLast = parent.db.getSetting("XmpprepliedToLastMessage",
     true);
   replied = (repliedToLast != null)
     && (repliedToLast.equals("true"));
   String currentProximity = parent.db.getSetting(
     "XmppcurrentProximity", true);
   ActivityMain.proximitySensor.setActive(currentProximity.equals("true"));
  }
 }

 private void sendPending() {
  sendToRecipients(null, null);
 }

 /**
  * Splits a colon-separated id list such as "a:b" into its ids and shows one row per contact as
  * "name (id)", with "id:V:id" as the row data. It returns the ids in display order so a later
  * pick can index them. The local contactIds shadows the field of that name.
  */
 public ArrayList parseContactIds(String ids, String resultDestination) {
  ArrayList contactIds = new ArrayList();
  ArrayList currentRow = new ArrayList();
  ArrayList contactIdsArray = new ArrayList();
  StringTokenizer tokenizer = new StringTokenizer(ids, ":");
  while (tokenizer.hasMoreTokens()) {
   String id = (String) tokenizer.nextToken();
   contactIds.add(id);
   // Got the contact name
   String[] contactRow = parent.xmppAccountDatabase.getContact(id);
   // Truncate out the id
   int j = id.indexOf(">");
   if (j > 0) {
    id = id.substring(j + 1);
   }
   currentRow.add(contactRow[1] + " (" + id + ")");
   contactIdsArray.add(contactRow[0] + ":V:" + contactRow[0]);
  }
  parent.showList(currentRow, contactIdsArray,
    6, this, resultDestination, 0, "");
  return contactIds;
 }

 /**
  * Restarts the 10 s countdown to XmppResetTask, so repeated swipes push the reset back instead of
  * stacking tasks.
  */
 public void scheduleTimeout() {
  if (timer != null) {
   timer.cancel();
  }
  timer = new Timer();
  timer.schedule(new XmppResetTask(this), 10000);
 }

 /**
  * Sends the configured auto reply to the sender address unless the incoming text equals that
  * reply, ignoring case and surrounding spaces. An incoming message that is itself the auto-reply
  * text therefore gets nothing back.
  */
 public void handleIncomingAutoReply(Bundle b, String address) {
  if (b != lastBundle) {
   this.lastBundle = b;
   String autoReplyText = b.getString("fromAddress");
   String currentReplyText = b.getString("message");
   String autoReply = currentState.getSetting("XMPPAutoReply", true);
   if ((autoReply != null)
     && !autoReply.equals("")
     && ((currentReplyText == null)
       || currentReplyText.equals("") || !autoReply.trim()
       .toLowerCase()
       .equals(currentReplyText.trim().toLowerCase()))
     && (autoReplyText != null))
    sendAutoReply(address, autoReplyText);
  }
 }

 /**
  * Synchronized so that only one caller at a time stores pendingMessage and queues a bundle. The
  * bundle is handled at once on the calling thread, so the queue normally holds one item.
  */
 public synchronized boolean enqueue(AVXMessage message, Bundle bundle) {
  pendingMessage = message;
  bundleQueue.add(bundle);
  dequeueBundle();
  return true;
 }

 /**
  * Treats ids as the same when they are equal or either one ends with the other. For example,
  * "x>bob@h" and "bob@h" count as one recipient. recipientIds must be non-null.
  */
 public boolean isNewRecipient(String newRecipientId) {
  boolean newRecipient = true;
  for (Iterator i = recipientIds.iterator(); i.hasNext();) {
   String oldRecipientId = (String) i.next();
   if (oldRecipientId.equals(newRecipientId)
     || oldRecipientId.endsWith(newRecipientId)
     || newRecipientId.endsWith(oldRecipientId)) {
    newRecipient = false;
    break;
   }
  }
  return newRecipient;
 }

 /**
  * Waits up to 20 one-second polls for an earlier reset to finish, then rebuilds the contact
  * grammar on a background thread. Errors during the rebuild are ignored, and the busy flag is
  * cleared afterwards either way.
  */
 public void startResetThread() {
  // Rebuild the contact grammar in the background
  Thread t = new Thread(new Runnable() {
   public void run() {
    int i = 0;
    while (resetInProgress && (i < 20)) {
     try {
      Thread.sleep(1000);
     } catch (Exception err) {
     }
     i++;
    }
    resetInProgress = true;
    try {
     reloadContactGrammar();
    } catch (Exception err) {
    }
    resetInProgress = false;
   }
  });
  t.start();

 }

 /**
  * recipient is checked by substring against the SendXMPPAutoReply setting; an empty recipient
  * skips that check, which the spoken auto command relies on. autoReplyText is the address the
  * reply is sent to. Nothing is sent when either setting is missing or the reply text is empty.
  */
 public void sendAutoReply(String recipient, String autoReplyText) {
  String activationList = currentState.getSetting("SendXMPPAutoReply", true);
  if ((activationList != null)
    && (activationList.contains(recipient) || recipient.equals(""))) {
   String message = currentState.getSetting("XMPPAutoReply", true);
   if ((message != null) && !message.equals("")) {
    ArrayList recipients = new ArrayList();
    recipients.add(autoReplyText);
    ArrayList messages = new ArrayList();
    messages.add(message);
    sendToRecipients(recipients, messages);
   }
  }
 }

 /**
  * Announces and handles the oldest queued bundle according to its HandleMode. Modes containing
  * Prompt ask a follow-up question, and modes containing Notify only announce. Display shows the
  * text, and other modes read it aloud.
  */
 public void dequeueBundle() {
  Bundle b = (Bundle) bundleQueue.remove(0);
  currentBundle = b;
  String lastHandleMode = b.getString("HandleMode");
  println("Xmpp handleMode:" + lastHandleMode);
  // For these modes music is paused and the thread waits 5 s before speaking; any other mode only
  // prepares audio.
  if (lastHandleMode.equals("SpeakPrompt")
    || lastHandleMode.equals("Speak") ||
    lastHandleMode.equals("Display")) {
   service.backgroundService.pauseMusic();
   // Wait before speaking
   try {
    Thread.sleep(5000);
   } catch (Exception err) {
   }
  } else {
   service.backgroundService.prepareAudio(true);
  }
  ArrayList messages = new ArrayList();
  // Only one message row is built per bundle, so the loop below runs once.
  currentBundleRows = new ArrayList();
  messages.add(new String[] { b.getString("fromAddress"),
    b.getString("message") });
  for (Iterator mi = messages.iterator(); mi.hasNext();) {
   String[] messageRow = (String[]) mi.next();
   String sender = messageRow[0];
   String messageText = messageRow[1];
   String cleanedSender = sender.replace(" ", "");
   String senderId = b.getString("ContactID");
   String senderName = b.getString("ContactName");
   // With no contact name, the sender address with its spaces removed is spoken instead.
   if ((senderName == null) || senderName.equals(""))
    senderName = cleanedSender;
   if (senderId == null) {
    senderId = "";
   }
   println("Xmpp contact:" + senderId + ":" + senderName);
   boolean showOnScreen = true;
   if (messageText == null) {
    service.log("Xmpp message was null");
   } else {
    int priorityLevel = 2;

    // priorityLevel stays 2 only for modes containing Notify and not Prompt; every other mode
    // speaks at level 0.
    if (lastHandleMode.contains("Prompt")
      || (lastHandleMode.contains("Notify") == false)) {
     priorityLevel = 0;
    }
    if (lastHandleMode.equals("Display")
      || lastHandleMode.equals("Speak")) {
     // Inside this equals test, contains("Display") is true only for the exact mode Display, which
     // shows the text without speaking it and announces with response 3.
     if (lastHandleMode.contains("Display")) {
      responseText = getResponse(modeName + "/" + modeName,
        3);
      showOnScreen = false;
      priorityLevel = 2;
     } else {
      showOnScreen = true;
      responseText = getResponse(modeName + "/" + modeName,
        2);
     }
     // Announce the new Xmpp message
     responseText = responseText.replace("&contactname", senderName);
     service.backgroundService.speak(responseText, priorityLevel, this);
    } else {
     responseText = getResponse(modeName + "/" + modeName,
       2);
     responseText = responseText.replace("&contactname", senderName);
     service.backgroundService.speak(responseText, priorityLevel, this);
     if (!lastHandleMode.contains("Notify")) {
      try {
       Thread.sleep(3000);
      } catch (Exception err) {
      }
     }
    }
    // Trace: for NotifyPrompt, pendingPrompt starts as the announcement and later becomes
    // "announcement. " plus response 35. For SpeakPrompt, it starts empty and becomes response 34
    // alone.
    pendingPrompt = "";
    int openPriorityLevel = 2;

    if (lastHandleMode.contains("Notify") == false) {
     if (lastHandleMode.contains("Prompt") == true) {
      openPriorityLevel = 0;
     }
    } else {
     pendingPrompt = responseText;
    }
    // Notify modes stop at the announcement. The others open a map link if there is one, or else
    // display or read the whole text.
    if (lastHandleMode.contains("Notify") == false) {
     if (!openMapLink(messageText, senderName, showOnScreen,
       openPriorityLevel)) {
      // Read whole Xmpp message
      ArrayList currentRow = new ArrayList();
      currentRow.add(new String[] { "", "", "", "",
        senderName, "" });
      String name = ApiClient
        .formatSenderHeader(currentRow);
      if (lastHandleMode.equals("Display")) {
       service.backgroundService
         .displayMessage(name
           + messageText,
           12,
           this, "");
       messageProcessingCompleted();
      } else {
       // Display and read the message
       service.backgroundService
         .readMessage(messageText,
           openPriorityLevel,
           this,
           12,
           name,
           null,
           null,
           TextUtils2
             .toLocale(currentState
               .getSetting(ReadLanguage,
                 true)),
           null);
      }
     }
    }
   }

   // Prompt modes wait for an answer. Without Notify they set awaitingChoice and offer reply, call
   // or auto reply. With Notify they set awaitingReply and ask whether to read the message.
   if (lastHandleMode.contains("Prompt")) {
    if (lastHandleMode.contains("Notify") == false) {
     this.awaitingChoice = true;
     this.responseText = getResponse(modeName + "/"
       + modeName, 34);
    } else {
     this.awaitingReply = true;
     this.responseText = getResponse(modeName + "/"
       + modeName, 35);
    }
    if ((pendingPrompt != null) && !pendingPrompt.equals("")) {
     pendingPrompt = pendingPrompt + ". " + responseText;
    } else {
     pendingPrompt = responseText;
    }

    service.backgroundService.speak(responseText, 1, this);
   }
   // These values are what replay and reply work from, and replied is reset because a new message
   // is unanswered.
   lastSenderNumber = sender;
   lastSenderId = senderId;
   lastSenderName = senderName;
   lastMessageText = messageText;
   lastMessageMode = lastHandleMode;
   replied = false;
   lastReceivedTime = System.currentTimeMillis();

   // Remember the last received message in the settings
   service.settingsDb.putSetting("XmpplastReceivedFromNumber", lastSenderNumber);
   service.settingsDb.putSetting("XmpplastReceivedFromID", lastSenderId);
   service.settingsDb.putSetting("XmpplastReceivedFromName", lastSenderName);
   service.settingsDb.putSetting("XmpplastReceivedMessage", lastMessageText);
   service.settingsDb.putSetting("XmpplastMessageReceived", Long
     .toString(lastReceivedTime));
   service.settingsDb.putSetting("XmpprepliedToLastMessage", "false");
   service.settingsDb.putSetting("XmppcurrentProximity", BackgroundService.proximitySensor
     .isActive() ? "true" : "false");
  }
 }

 /**
  * Returns "latitude,longitude" from the last known fix, for example "1.5,2.5", or "" when there
  * is none.
  */
 public String getLocationString() {
  String location = "";
  Location l = TextUtils2.getLastLocation(parent);
  if (l != null) {
   location = Double.toString(l.getLatitude()) + ","
     + Double.toString(l.getLongitude());
  }
  return location;
 }

 /**
  * Reads the contact-list template and replaces its insertNames marker with alternatives built
  * from contacts that have any of the four rank flags. A first pass adds first names, grouping
  * contacts that share one; a second pass adds full names not already present. Each alternative
  * tags the contact id. Trace, for ids 1 and 2 whose cleaned first name is ann: "( ann | anns |
  * ann's ) { this.ID = \"1\"; this.IDs = \"1:2\"; } ".
  */
 public void buildContactGrammar() {
  // Build the contact list grammar
  StringBuffer sb = new StringBuffer();
  try {
   InputStream is = getAssets().open(
     modeName + "/XmppContactListTemplate.jsgf");
   InputStreamReader reader = new InputStreamReader(is);
   BufferedReader br = new BufferedReader(reader, 1024);
   String line = br.readLine();
   for (; line != null; line = br.readLine()) {
    sb.append(line);
    sb.append("\n");
   }
  } catch (Exception err) {
  }
  String template = sb.toString();

  sb = new StringBuffer();
  Vector names = new Vector();
  ArrayList contacts = accounts.loadContacts();
  String superFullContacts = accounts.getSuperFullContacts();
  String superContacts = accounts.getSuperContacts();
  String priorityContacts = accounts.getPriorityContacts();
  String includedContacts = accounts.getIncludedContacts();
  boolean initialized = false;
  int contactCount = 0;

  StringBuffer currentContactIds = new StringBuffer();
  String lastId = "";
  for (Iterator i = contacts.iterator(); i.hasNext();) {
   String[] contact = (String[]) i.next();
   // Rows missing an id or a name are skipped.
   if ((contact[0] == null) || (contact[1] == null)) {

   } else if (priorityContacts.contains(":" + contact[0]
     + ":") || includedContacts.contains(":" + contact[0] + ":")
     || superContacts.contains(":" + contact[0] + ":")
     || superFullContacts.contains(":" + contact[0] + ":")) {

    // Add first version of name
    int firstspace = contact[1].indexOf(" ");
    // Names without a space inside are skipped here and picked up by the full-name pass.
    if (firstspace > 0) {
     // First name
     String name = TextUtils2.cleanName(contact[1]
       .substring(0, firstspace).toLowerCase());

     if ((name.equals("")) || (contact[0].equals(""))) {
      // Skip empty names and ids

     } else if (!names.contains(name)) {
      // A new first name begins, so any ids gathered for the previous name are written inside that
      // name's still-open tag block first.
      if (currentContactIds.length() > 0) {
       sb.append("this.IDs = \"");
       sb.append(currentContactIds);
       sb.append("\"; ");
      }
      currentContactIds.setLength(0);

      // Closes the previous tag block before the " | " separator. initialized shows that a block
      // is open.
      if (sb.length() > 0) {
       if (initialized) {
        sb.append("}");
       }
       sb.append(" | ");
      }
      initialized = true;
      sb.append("( ");
      // Variants: "steve" gives steve | steves | steve's; "james" gives james | james's, since a
      // name ending in s gets no plural; "bob's" gives only bob's.
      if (!name.endsWith("'s")) {
       sb.append(TextUtils2.escapeGrammarWord(name));
       sb.append(" | ");
      }
      if (!name.endsWith("s")) { // Steve --> Steves
       sb.append(TextUtils2.escapeGrammarWord(name + "s"));
       sb.append(" | ");
      }
      if (!name.endsWith("'s")) { // Steve --> Steve's
       sb.append(TextUtils2.escapeGrammarWord(name + "'s"));
      } else {
       sb.append(TextUtils2.escapeGrammarWord(name));
      }
      sb.append(" ) { this.ID = \"");
      sb.append(contact[0]);
      lastId = contact[0];
      sb.append("\"; ");
      names.add(name);
     } else if (!lastId.equals("") && !lastId.equals(contact[0])) {
      // Collect the IDs of further contacts sharing this first name

      if (currentContactIds.length() == 0) {
       currentContactIds.append(lastId);
      }
      String ids = ":" + currentContactIds.toString() + ":";
      if ((currentContactIds.length() > 0)
        && !(ids.contains(":" + contact[0] + ":"))) {
       currentContactIds.append(":" + contact[0]);
      }
     }
    }
   }
  }
  // Writes the ids still pending for the last group and closes the open block.
  if (currentContactIds.length() > 0) {
   sb.append("this.IDs = \"");
   sb.append(currentContactIds);
   sb.append("\"; ");
   initialized = true;
  }

  if (initialized) {
   sb.append("} ");
  }

  // Now add full names if not already there
  for (Iterator i = contacts.iterator(); i.hasNext();) {
   String[] contact = (String[]) i.next();
   if (contact[0] == null || contact[1] == null) {
    continue;
   }

   if (!(priorityContacts.contains(":" + contact[0] + ":"))
     && (!includedContacts.contains(":" + contact[0] + ":"))
     && (!superContacts.contains(":" + contact[0] + ":"))
     && !(superFullContacts.contains(":" + contact[0] + ":"))) {
    continue;
   }

   // Full name
   String name = TextUtils2.cleanName(contact[1].toLowerCase());

   if ((name.equals("")) || (contact[0].equals(""))) {
    continue;
   }
   if (names.contains(name)) {
    continue;
   }
   if (sb.length() > 0)
    sb.append(" | ");
   sb.append("( ");
   if (!name.endsWith("'s")) {
    sb.append(TextUtils2.escapeGrammarWord(name));
    sb.append(" | ");
   }
   if (!name.endsWith("s")) { // Steve --> Steves
    sb.append(TextUtils2.escapeGrammarWord(name + "s"));
    sb.append(" | ");
   }
   if (!name.endsWith("'s")) { // Steve --> Steve's
    sb.append(TextUtils2.escapeGrammarWord(name + "'s"));
   } else {
    sb.append(TextUtils2.escapeGrammarWord(name));
   }
   sb.append(" ) { this.ID = \"");
   sb.append(contact[0]);
   sb.append("\"; } ");

   names.add(name);
   // Limit the number of full names added
   if (contactCount++ > 1000) {
    break;
   }
  }

  // A placeholder keeps the inserted alternative non-empty when no contact qualifies.
  if (sb.length() == 0) {
   sb.append("dummy");
  }
  String newTemplate = sb.toString();
  // The template must contain insertNames; 11 is that marker's length, so the text after it is
  // kept.
  int splitIndex = template.indexOf("insertNames");
  StringBuffer newGrammar = new StringBuffer();
  newGrammar.append(template.substring(0, splitIndex));
  newGrammar.append(newTemplate);
  newGrammar.append(template.substring(splitIndex + 11));
  // The service build keeps the loaded grammar and logs the generated text if loading fails. The
  // activity build loads it with an empty keyword list and keeps no reference.
  if (service != null) {
   try {
    this.contactListGrammar = parser.loadGrammar(
      "XmppContactList.jsgf", newGrammar.toString(), this);
    this.contactListGrammar.setKeywords(new String[] {});
   } catch (Exception err) {
    println("Failed to load grammar for Contact List");
    service.logException(err);
    contactListGrammar = null;
    service.log(newGrammar.toString());
   }
  } else {
   parser.loadGrammarWithKeywords("XmppContactList.jsgf", newGrammar.toString(), this,
     new String[] {});
  }
 }

 /**
  * In the service build, the current contact grammar is taken out of ruleGrammars before it is
  * rebuilt.
  */
 public void reloadContactGrammar() {
  if (service != null) {
   this.ruleGrammars.remove(this.contactListGrammar);
  }
  buildContactGrammar();
 }

 /**
  * Starts a new message with empty lists. This is needed after a cancel, which leaves the
  * recipient lists null.
  */
 public void clearState() {
  sharedLocation = null;
  contactIds = new ArrayList();
  contactNames = new ArrayList();
  recipientIds = new ArrayList();
  messageTexts = new ArrayList();
  recipientNames = "";
  composingMode = false;
 }

 /**
  * Asks for a recipient when there is none, or while more are being added. With recipients but no
  * text, it asks for dictation in the send language. With both present, it sends, finishes the
  * mode and speaks a sent reply. The sending check runs last, so while recipients are being added
  * it overrides the prompt chosen above.
  */
 public void promptRecipients() {
  if ((recipientIds.size() == 0)
    || ((pendingAction != null) && (pendingAction
      .equals("addxmpprecipient")))) {
   // Prompt for recipient
   if (recipientIds.size() == 0) {
    // Response 44 asks for the first recipient, and response 9 asks whether there are more.
    responseText = getResponse(modeName + "/" + responseId,
      44);
   } else {
    responseText = getResponse(modeName + "/" + responseId,
      9);
   }
   pendingRule = "addxmpprecipient";
   parser.enableRule(this, xmppDetailsRuleName);
   responseMode = this.modeIdentifier;
  } else if (messageTexts.size() == 0) {
   // Prompt for message text if not already defined
   String promptMode = parent.db.getSetting("PromptXmpp", true);
   // A missing PromptXmpp setting counts as On and selects the longer prompt, response 4; Off
   // selects response 37.
   if ((promptMode == null) || (promptMode.equals("On"))) {
    responseText = getResponse(modeName + "/" + responseId,
      4);
   } else {
    responseText = getResponse(modeName + "/" + responseId,
      37);
   }
   responseText = responseText.replace("&contactname",
     joinRecipientNames());
   pendingRule = "getxmppmessage";
   parser.enableRule(this, xmppDetailsRuleName);
   parser.setDictation(true);
   responseMode = this.modeIdentifier;
   currentRecognitionLanguage = currentState
     .getSettingValue(SendLanguage);
  }
  if ((recipientIds.size() > 0) && (messageTexts.size() > 0)) {
   responseMode = 0;
   responseText = getResponse(modeName + "/" + responseId,
     0);
   // The reply wording depends on whether the editor opens, the location is shared or app info is
   // sent; later checks override earlier ones.
   if (composingMode) {
    responseText = getResponse(modeName + "/" + responseId,
      29);
   }
   if (action.equals("TellLocationXmpp")) {
    responseText = getResponse(modeName + "/" + responseId,
      17);
   }
   if (action.equals("TellAboutEVA")) {
    responseText = getResponse(modeName + "/" + responseId,
      24);
   }
   String contactName = joinRecipientNames();
   responseText = responseText.replace("&contactname",
     contactName);
   responseText = responseText.replace("&persons",
     recipientNames);
   sendComposedMessage();
   parent.finishMode(this.modeIdentifier);
   // Recorded in history only for a plain send to a single recipient.
   if (action.equals("SendXmpp") && (contactNames.size() == 1)) {
    logHistory("send a new instant message to " + contactName,
      "send a new instant message to " + contactName);
   }
  }
 }

 /**
  * Joins names with commas and puts "and" before the last one. For example, ["Ann","Bob","Cy"]
  * gives "Ann, Bob and Cy" and ["Ann"] gives "Ann". A null list gives "".
  */
 public String joinRecipientNames() {
  String contactName = "";
  if (contactNames != null) {
   Iterator i = contactNames.iterator();
   int j = 0;
   while (i.hasNext()) {
    String name = (String) i.next();
    if (contactName.equals("") == false) {
     if (j == contactNames.size() - 1) {
      contactName += " and ";
     } else {
      contactName += ", ";
     }
    }
    contactName += name;
    j++;
   }
  }
  return contactName;
 }

 /**
  * Puts the shared location in front as three lines (caption, place name, map link) and clears it
  * so it is sent once. It then opens the editor or sends, and any exception is logged rather than
  * thrown.
  */
 public void sendComposedMessage() {
  if (sharedLocation != null) {
   String location = parent.locationHelper.getLatLon(sharedLocation);
   messageTexts.add(0, "I am sharing this location");
   messageTexts.add(1, parent.locationHelper.getName(sharedLocation));
   messageTexts.add(2, "http://maps.google.com/maps?q=loc:" + location);
   sharedLocation = null;
  }
  try {
   if (this.composingMode) {
    sendOnUiThread();
   } else {
    sendPending();
   }
  } catch (Exception err) {
   parent.logException(err);
  }
 }

 /**
  * The editor must be opened on the UI thread. It reports back through setEdittext or
  * setEditCancel.
  */
 public void sendOnUiThread() {
  parent.runOnUiThread(new Runnable() {
   public void run() {
    parent.openMessageEditor(true, XmppMode.this, TextUtils2.joinTexts(messageTexts));
   }
  });
 }

 /**
  * Swiping a contact row steps its rank and updates both the database and the row's label. Left
  * moves none → included → priority → super → super/full → none; right moves the other way round.
  * "(super)" does not match "(super/full)", so each label is told apart. Each change restarts the
  * reset timeout, and true is returned.
  */
 @Override
 public boolean handleSwipe(String resultDestination, String resultData,
   int resultIndex, String direction) {
  // resultData is the visible row number, and resultIndex indexes matchedRows, which is kept in
  // the same order as the rows.
  int rowNumber = Integer.parseInt(resultData);
  String selectedText = parent.getListItemText(rowNumber);
  String actionSelect;
  if (resultDestination.equals(CONTACTS_TYPE)) {
   actionSelect = "Select";
  } else {
   actionSelect = "";
  }

  if (direction.equals("LEFT") && actionSelect.equals("Select")) {
   if (!selectedText.contains("(included)")
     && !selectedText.contains("(priority)")
     && !selectedText.contains("(super)")
     && !selectedText.contains("(super/full)")) {
    if (resultDestination.equals(CONTACTS_TYPE)) {
     String[] nameIDAndPhoneNumber = (String[]) matchedRows
       .get(resultIndex);
     parent.xmppAccountDatabase.setIncluded(nameIDAndPhoneNumber[0], true);
     String newSelectionText = selectedText + " (included)";
     parent.setListItemText(rowNumber, newSelectionText);
    } else {
     return false;
    }
   } else {
    if (selectedText.contains("(included)")) {
     if (resultDestination.equals(CONTACTS_TYPE)) {
      String[] nameIDAndPhoneNumber = (String[]) matchedRows
        .get(resultIndex);
      parent.xmppAccountDatabase.setIncluded(nameIDAndPhoneNumber[0], false);
      parent.xmppAccountDatabase.setPriority(nameIDAndPhoneNumber[0], true);
      String newSelectionText = selectedText.replace(
        " (included)", " (priority)");
      parent.setListItemText(rowNumber, newSelectionText);
     } else {
      return false;
     }
    } else {
     if (selectedText.contains("(priority)")) {
      if (resultDestination.equals(CONTACTS_TYPE)) {
       String[] nameIDAndPhoneNumber = (String[]) matchedRows
         .get(resultIndex);
       parent.xmppAccountDatabase.setPriority(nameIDAndPhoneNumber[0],
         false);
       parent.xmppAccountDatabase.setSuper(nameIDAndPhoneNumber[0], true);
       String newSelectionText = selectedText
         .replace(
           " (priority)",
           " (super)");
       parent.setListItemText(rowNumber, newSelectionText);
      } else {
       return false;
      }
     } else {
      if (selectedText.contains("(super)")) {
       if (resultDestination.equals(CONTACTS_TYPE)) {
        String[] nameIDAndPhoneNumber = (String[]) matchedRows
          .get(resultIndex);
        parent.xmppAccountDatabase.setSuper(nameIDAndPhoneNumber[0], false);
        parent.xmppAccountDatabase.setSuperFull(nameIDAndPhoneNumber[0], true);
        String newSelectionText = selectedText.replace(
          " (super)", " (super/full)");
        parent.setListItemText(rowNumber, newSelectionText);
       } else {
        return false;
       }
      } else {
       if (resultDestination.equals(CONTACTS_TYPE)) {
        String[] nameIDAndPhoneNumber = (String[]) matchedRows
          .get(resultIndex);
        parent.xmppAccountDatabase.setSuperFull(nameIDAndPhoneNumber[0], false);
        String newSelectionText = selectedText.replace(
          " (super/full)", "");
        parent.setListItemText(rowNumber, newSelectionText);
       } else {
        return false;
       }
      }
     }
    }
   }
   scheduleTimeout();
  }

  if (direction.equals("RIGHT") && actionSelect.equals("Select")) {
   if (!selectedText
     .contains("(included)")
     && !selectedText
     .contains("(priority)")
     && !selectedText.contains("(super)")
     && !selectedText.contains("(super/full)")) {
    if (resultDestination.equals(CONTACTS_TYPE)) {
     String[] nameIDAndPhoneNumber = (String[]) matchedRows
       .get(resultIndex);
     parent.xmppAccountDatabase.setSuperFull(nameIDAndPhoneNumber[0], true);
     String newSelectionText = selectedText + " (super/full)";
     parent.setListItemText(rowNumber, newSelectionText);
    } else {
     return false;
    }
   } else {
    if (selectedText.contains("(super/full)")) {
     if (resultDestination.equals(CONTACTS_TYPE)) {
      String[] nameIDAndPhoneNumber = (String[]) matchedRows
        .get(resultIndex);
      parent.xmppAccountDatabase.setSuperFull(nameIDAndPhoneNumber[0], false);
      parent.xmppAccountDatabase.setSuper(nameIDAndPhoneNumber[0], true);
      String newSelectionText = selectedText.replace(
        " (super/full)", " (super)");
      parent.setListItemText(rowNumber, newSelectionText);
     } else {
      return false;
     }
    } else {
     if (selectedText.contains("(super)")) {
      if (resultDestination.equals(CONTACTS_TYPE)) {
       String[] nameIDAndPhoneNumber = (String[]) matchedRows
         .get(resultIndex);
       parent.xmppAccountDatabase.setSuper(nameIDAndPhoneNumber[0], false);
       parent.xmppAccountDatabase.setPriority(nameIDAndPhoneNumber[0], true);
       String newSelectionText = selectedText.replace(
         " (super)", " (priority)");
       parent.setListItemText(rowNumber, newSelectionText);
      } else {
       return false;
      }
     } else {
      if (selectedText
        .contains("(priority)")) {
       if (resultDestination.equals(CONTACTS_TYPE)) {
        String[] nameIDAndPhoneNumber = (String[]) matchedRows
          .get(resultIndex);
        parent.xmppAccountDatabase.setPriority(nameIDAndPhoneNumber[0],
          false);
        parent.xmppAccountDatabase
          .setIncluded(nameIDAndPhoneNumber[0], true);
        String newSelectionText = selectedText
          .replace(
            " (priority)",
            " (included)");
        parent.setListItemText(rowNumber, newSelectionText);
       } else {
        return false;
       }
      } else {
       if (resultDestination.equals(CONTACTS_TYPE)) {
        String[] nameIDAndPhoneNumber = (String[]) matchedRows
          .get(resultIndex);
        parent.xmppAccountDatabase.setIncluded(nameIDAndPhoneNumber[0], false);
        String newSelectionText = selectedText.replace(
          " (included)",
          "");
        parent.setListItemText(rowNumber, newSelectionText);
       } else {
        return false;
       }
      }
     }
    }
   }
   scheduleTimeout();
  }
  return true;
 }

 /**
  * First pass, lowercased, while awaitingChoice: auto sends the auto reply, reply hands a reply
  * command back to the recognizer, and call looks up the sender and hands back a call command.
  * Second pass, on the original text: yes reads the message or starts a reply; no and cancel stop;
  * discard, stop and hold change the message queue. With no match, it repeats pendingPrompt once,
  * and otherwise it finishes the message.
  */
 @Override
 public boolean handleVoiceResults(ArrayList results) {
  boolean handledText = false;
  if (results != null) {
   // go through the list of results and see if any of them match up
   for (Iterator i = results.iterator(); i.hasNext();) {
    String queryText = (String) i.next();
    queryText = queryText.toLowerCase();
    if (this.awaitingChoice) {
     if (queryText.contains("auto")) {
      service.backgroundService.showText(queryText, 1);
      responseText = getResponse(modeName + "/"
        + modeName, 45);
      service.backgroundService.speak(responseText, 2,
        this);
      // The empty first argument skips the activation-list check, so a spoken auto always sends
      // when a reply text is set.
      sendAutoReply("", lastSenderNumber);
      service.settingsDb
        .putSetting("currentProximity",
          BackgroundService.proximitySensor.isActive() ? "true"
            : "false");
      this.awaitingChoice = false;
      this.awaitingReply = false;
      pendingPrompt = null;
      return true;
     } else if (queryText.startsWith("yes reply")
       || queryText.startsWith("reply")) {
      service.backgroundService.showText(queryText, 1);
      ArrayList resultArray = new ArrayList();
      if (queryText.startsWith("yes reply") == true) {
       // Drops "yes " so "yes reply ok" is handed on as "reply ok".
       queryText = queryText.substring(4);
      }
      resultArray.add(queryText);
      service.settingsDb.putSetting("currentProximity",
        BackgroundService.proximitySensor.isActive() ? "true" : "false");
      service.backgroundService.processResults(resultArray);
      this.awaitingChoice = false;
      this.awaitingReply = false;
      pendingPrompt = null;
      return true;
     } else if (queryText.startsWith("call")) {
      service.backgroundService.showText(queryText, 1);
      ArrayList resultArray = new ArrayList();
      String senderNumber = lastSenderNumber;
      // Reduces the sender to a bare address. For example, "a>ann@h/phone" becomes "ann@h", the
      // form used to look up a contact with a phone number.
      int index = senderNumber.indexOf(">");
      if (index > 0) {
       senderNumber = senderNumber.substring(index + 1);
      }
      index = senderNumber.indexOf("/");
      if (index > 0) {
       senderNumber = senderNumber.substring(0, index);
      }
      ArrayList numbers = service.contactLookup
        .findByAddress(senderNumber);
      Iterator it = numbers.iterator();
      if (it.hasNext()) {
       String name = ((String[]) it.next())[1];
       name = name.toLowerCase();
       String callText = "call " + name;
       if (queryText.contains("speaker")) {
        callText += " using speakerphone";
       }
       resultArray.add(callText);
       service.settingsDb
         .putSetting("currentProximity",
           BackgroundService.proximitySensor
             .isActive() ? "true"
             : "false");
       service.backgroundService.processResults(resultArray);
       this.awaitingChoice = false;
       this.awaitingReply = false;
       pendingPrompt = null;
       // Returns false after handing the call command on, unlike the other answers in this loop.
       return false;
      } else {
       // With no matching contact, the user hears response 41 followed by the choice prompt again,
       // and the mode keeps waiting for a choice.
       this.responseText = getResponse(modeName
         + "/" + modeName, 41)
         + " "
         + getResponse(modeName + "/"
           + modeName, 34);

       service.backgroundService
         .speak(
           this.responseText,
           1,
           this);
       pendingPrompt = responseText;
       this.awaitingChoice = true;
       this.awaitingReply = false;
       return true;
      }
     }
    }
   }
   // Loop again and compare each statement against yes/no
   boolean cancel = false;
   for (Iterator i = results.iterator(); i.hasNext();) {
    String queryText = (String) i.next();
    if (queryText.contains("yes") || queryText.contains("please")
      || queryText.startsWith("ok")) {
     // After a notify prompt, yes reads the full message, or opens its map link, and then asks the
     // reply question; the mode moves from awaitingReply to awaitingChoice.
     if (this.awaitingReply) {
      service.backgroundService.showText(queryText, 1);
      // Handle it
      responseText = getResponse(modeName + "/"
        + modeName, 34);

      if (!openMapLink(lastMessageText, lastSenderName, true,
        0)) {
       ArrayList currentRow = new ArrayList();
       currentRow.add(new String[] { "", "", "", "",
         lastSenderName, "" });
       String name = ApiClient.formatSenderHeader(currentRow);
       service.backgroundService
         .readMessage(lastMessageText,
           0,
           this,
           12,
           name,
           null,
           null,
           TextUtils2
             .toLocale(currentState
               .getSetting(
                 ReadLanguage,
                 true)), null);
      }
      service.backgroundService.speak(responseText, 1,
        this);

      // Now prompt whether to reply
      pendingPrompt = responseText;
      this.awaitingChoice = true;
      this.awaitingReply = false;
      return true;
     } else if (this.awaitingChoice) {
      service.backgroundService.showText(queryText, 1);
      // Handle it
      ArrayList resultArray = new ArrayList();
      resultArray.add("reply");

      service.settingsDb.putSetting("currentProximity",
        BackgroundService.proximitySensor.isActive() ? "true" : "false");
      service.backgroundService.processResults(resultArray);
      this.awaitingChoice = false;
      this.awaitingReply = false;
      pendingPrompt = null;
      return true;
     }
    }
    if (queryText.startsWith("no")) {
     service.backgroundService.showText(queryText, 1);
     cancel = true;
     break;
    } else if (queryText.contains("cancel")) {
     service.backgroundService.showText(queryText, 1);
     cancel = true;
     break;
    } else if (queryText.contains("discard")
      || queryText.contains("stop")) {
     service.backgroundService.showText(queryText, 1);
     BackgroundService.messageQueue
       .discard("XMPP:",
         BulletProofDatabase.firstName);
     service.backgroundService.speak("Remaining text messages discarded",
       2, this);
     return true;
    } else if (queryText.contains("hold")) {
     service.backgroundService.showText(queryText, 1);
     // Puts the message back on its queue, to be read when the queue is released, so a held
     // message is not lost.
     BackgroundService.messageQueue.requeue(currentBundle.getString("queue"), currentBundle.getString("jobName"), "XMPP", currentBundle, 4);

     // Hold all also holds the other message queues. The instant-message queue is held in either
     // case below.
     if (queryText.contains("all")) {
      // Hold messages of every kind
      BackgroundService.messageQueue
        .hold("EMAIL:", true);
      BackgroundService.messageQueue
        .hold("XMPP:", true);
      BackgroundService.messageQueue
        .hold("PLUS:", true);
      BackgroundService.messageQueue
        .hold("FACEBOOK:", true);
      BackgroundService.messageQueue
        .hold("TWITTER:", true);
      service.backgroundService.speak("holding all your messages",
              2, this);
     } else {
      service.backgroundService.speak("holding text messages",
        2, this);
     }
     BackgroundService.messageQueue
       .hold("XMPP:", true);

     pendingPrompt = null;
     return true;
    }
   }
   if (cancel) {
    pendingPrompt = null;
    service.backgroundService.speak("OK", 2, this);
    return true;
   }
  }

  // If there is some pending prompt waiting to be played then play it
  if (pendingPrompt != null) {
   service.backgroundService.speak(pendingPrompt, 1, this);
   pendingPrompt = null;
   handledText = true;
  } else {
   // The "Miss" argument is checked against the SendXMPPAutoReply setting, so the auto reply goes
   // out here only if that setting text contains it.
   if (this.awaitingReply
     || (this.awaitingChoice && !lastMessageMode
       .contains("Notify"))) {
    // Only reply automatically if the message was not just a
    // notification
    sendAutoReply("Miss", lastSenderNumber);
   }

   this.awaitingChoice = false;
   this.awaitingReply = false;
   messageProcessingCompleted();
  }
  return handledText;
 }

 /**
  * Handles list picks. A contacts-list pick starts a new SendXmpp to that contact, and
  * SelectContactDisplayed resolves an ambiguous name. getxmppmessage takes a dictation
  * alternative, and a destination ending in Wildcards reruns a contact search with the chosen
  * term.
  */
 public void listItemSelected(String resultDestination, String resultData,
   int resultIndex) {
  if (resultDestination.equals(CONTACTS_TYPE)) {
   clearState();
   action = "SendXmpp";
   resultDestination = "SelectContact";
  }
  if (resultDestination.startsWith("SelectContact")) {
   String contactId;
   String[] contactRow;
   // A displayed pick indexes the ids from parseContactIds; other contact picks index matchedRows,
   // in the order they were shown.
   if (resultDestination.equals("SelectContactDisplayed")) {
    contactId = (String) displayedContacts.get(resultIndex);
    contactRow = parent.xmppAccountDatabase.getContact(contactId);
   } else {
    contactRow = (String[]) matchedRows.get(resultIndex);
    contactId = contactRow[0];
   }
   String contactName = contactRow[1];
   if (action.equals("RemoteControl")) {
    responseMode = 0;
    responseText = getResponse(modeName + "/" + responseId, 0);
    responseText = responseText.replace("&xmppcontactname",
      contactRow[1]);
    parent.speak(responseText, responseMode);
    parent.sendXmppMessage(contactId, ">>Control");
    return;
   }
   // Applies the rank that was stored when the ambiguous name came up. The four flags are set so
   // at most one is on, and any other value clears all four.
   if (action.equals("MakePriority")) {
    responseMode = 0;
    if (priorityType.equals("priority")) {
     responseText = getResponse(modeName + "/" + responseId,
       0);
     parent.xmppAccountDatabase.setPriority(contactId, true);
     parent.xmppAccountDatabase.setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase.setSuperFull(contactId, false);
    } else if (priorityType.equals("included")) {
     responseText = getResponse(modeName + "/" + responseId,
       1);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase.setIncluded(contactId, true);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase.setSuperFull(contactId, false);
    } else if (priorityType.equals("super")) {
     responseText = getResponse(modeName + "/" + responseId,
       2);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase.setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, true);
     parent.xmppAccountDatabase.setSuperFull(contactId, false);
    } else if (priorityType.equals("superfull")) {
     responseText = getResponse(modeName + "/" + responseId,
       2);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase.setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase.setSuperFull(contactId, true);
    } else {
     responseText = getResponse(modeName + "/" + responseId,
       3);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase.setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase.setSuperFull(contactId, false);
    }
    responseText = responseText.replace("&xmppcontactname",
      contactName);
    parent.speak(responseText, responseMode);
    return;
   }
   recipientNames = contactName;
   responseId = modeName;
   boolean hasRecipient = false;
   // A pick that duplicates an existing recipient is not added again.
   if (isNewRecipient(contactId)) {
    recipientIds.add(contactId);
    contactNames.add(contactName);
    contactIds.add(contactId);
    hasRecipient = true;
   }
   if (action.equals("TellLocationXmpp")
     || action.equals("TellAboutEVA")) {
    if (recipientIds.size() == 0) {
     responseText = getResponse(modeName + "/" + modeName, 19);
     responseText = responseText.replace("&contactname",
       contactName);
     parent.speak(responseText, 0);
     return;
    }
   } else if (recipientIds.size() == 0) {
    responseText = getResponse(modeName + "/" + modeName, 26);
    responseText = responseText.replace("&contactname",
      contactName);
    parent.speak(responseText, 0);
    return;
   }
   if (hasRecipient == false) {
    responseText = getResponse(modeName + "/" + responseId, 12);
   } else {
    responseText = getResponse(modeName + "/" + responseId, 9);
   }
   responseMode = this.modeIdentifier;
   // promptRecipients chooses the next question or sends; the rule it leaves in pendingRule is
   // registered, and a null rule disables the extra rules.
   promptRecipients();
   parser.setPendingRule(this, pendingRule);
   if (pendingRule == null) {
    parser.enableRule(this, null);
   }
   if (!responseText.equals("")) {
    parent.speak(responseText, responseMode);
   }
  }
  if (resultDestination.equals("getxmppmessage")) {
   // The last entry is the try-again line, so it gives "Say again" and the dictation rule stays
   // enabled.
   if (resultIndex == searchResultIds.size() - 1) {
    responseText = "Say again";
   } else {
    String xmppMessage = TextUtils2
      .cleanDictation((String) searchResultIds.get(resultIndex));
    messageTexts.add(xmppMessage);
    String speakMode = parent.db.getSetting("PromptXmpp", true);
    String readbackMode = parent.db.getSetting("ReadbackXmpp", true);
    responseText = "";
    // Missing ReadbackXmpp and PromptXmpp settings count as On. Both On gives "text. " plus the
    // select/edit/cancel phrase. Readback On and prompt Off gives the text alone in the read
    // language. Both Off gives response 36.
    if ((readbackMode == null) || (readbackMode.equals("On"))) {
     responseText = xmppMessage;
    }
    if ((speakMode == null) || (speakMode.equals("On"))) {
     if (!responseText.equals("")) {
      responseText += ". ";
     }
     responseText += selectEditCancelPhrase;
     currentReadbackLocale = TextUtils2.toLocale(currentState
       .getSettingValue(ReadLanguage));
    } else {
     if (responseText.equals("")) {
      responseText = getResponse(modeName + "/" + modeName, 36);
     } else {
      currentReadbackLocale = TextUtils2.toLocale(currentState
        .getSettingValue(ReadLanguage));
     }
    }
   }
   parser.setPendingRule(this, "getxmppmessage");
   parser.enableRule(this, xmppDetailsRuleName);
   parser.setDictation(true);
   currentRecognitionLanguage = currentState
     .getSettingValue(SendLanguage);
   parent.speakInLanguage(responseText, this.modeIdentifier,
     currentReadbackLocale, currentRecognitionLanguage);
   currentReadbackLocale = null;
   currentRecognitionLanguage = null;
  } else if (resultDestination.endsWith("Wildcards")) {
   // The last entry is the try-again line and gives "Say again". Any other pick strips the
   // 9-character "Wildcards" suffix, so "ListContactsWildcards" becomes "ListContacts".
   if (resultIndex != searchResultIds.size() - 1) {
    String listAction = resultDestination.substring(0,
      resultDestination.length() - 9);
    String searchTerm = (String) searchResultNames.get(resultIndex);
    String searchTermStr = "";
    if (!searchTerm.equals("")) {
     searchTermStr = " containing " + searchTerm;
    }
    searchTerm = searchTerm.toLowerCase();
    matchedContacts = new ArrayList();
    for (Iterator i = allContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (searchTerm.equals("")
       || (row[1].toLowerCase().contains(searchTerm))) {
      // If contact has the search term
      matchedContacts.add(row);
     }
    }
    if (matchedContacts.size() == 0) {
     responseMode = 10000;
     responseText = getResponse(modeName + "/NameContacts", 3);
     responseText = responseText.replace(" &searchTerm",
       searchTermStr);
     parent.speak(responseText, responseMode);
     return;
    }
    responseText = getResponse(modeName + "/" + listAction, 0);
    responseText = responseText.replace(" &searchTerm",
      searchTermStr);
    responseMode = 0;
    ArrayList currentRow3 = new ArrayList();
    ArrayList matchedContactIds = new ArrayList();
    String superFullContacts = parent.xmppAccountDatabase
      .getSuperFullContacts();
    String superContacts = parent.xmppAccountDatabase.getSuperContacts();
    String priorityContacts = parent.xmppAccountDatabase.getPriorityContacts();
    String includedContacts = parent.xmppAccountDatabase.getIncludedContacts();
    matchedRows = new ArrayList();
    // Ranked contacts are listed first, each under its highest flag in the order super/full,
    // super, priority, included; unranked contacts follow. matchedRows gets the same order so list
    // indexes line up.
    for (Iterator i = matchedContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (superFullContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1] + " (" + row[2] + ") (super/full)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (superContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1] + " (" + row[2] + ") (super)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (priorityContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1] + " (" + row[2] + ") (priority)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (includedContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1] + " (" + row[2] + ") (included)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     }
    }
    for (Iterator i = matchedContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (!(superFullContacts.contains(":" + row[0] + ":"))
       && (!superContacts.contains(":" + row[0] + ":"))
       && (!priorityContacts.contains(":" + row[0] + ":"))
       && (!includedContacts.contains(":" + row[0] + ":"))) {

      currentRow3.add(row[1] + " (" + row[2] + ")");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     }
    }
    // ListContacts only shows the list, while NameContacts speaks and shows a list prompt that
    // expects a pick.
    if (action.equals("ListContacts")) {
     parent.speakQueued(responseText, 0, 1);
     parent.showList(currentRow3, matchedContactIds,
       6, this, CONTACTS_TYPE, 0, "");
     return;
    }
    parent.speak(responseText, responseMode);
    parent.showListPrompt(currentRow3, matchedContactIds,
      10000, 1, 6, "", this, CONTACTS_TYPE);
    return;
   }
   responseText = "Say again";
   responseMode = 10000;
   parent.speak(responseText, responseMode);
  }
 }

 /**
  * Completes the queued message at most once; the null check makes later calls do nothing.
  */
 @Override
 public void messageProcessingCompleted() {
  if (pendingMessage != null) {
   pendingMessage.complete();
   pendingMessage = null;
  }
 }

 /**
  * Editor cancel: it drops the message, speaks the cancel reply and finishes the mode 3 s later on
  * a background thread, so the reply starts before the mode ends.
  */
 @Override
 public void setEditCancel(String phrase) {
  responseText = getResponse(modeName + "/" + modeName, 11);
  messageTexts = new ArrayList();
  contactIds = null;
  contactNames = null;
  recipientIds = null;
  this.parser.enableRule(this, null);
  responseMode = 10000;
  sharedLocation = null;
  parent.speak(this.responseText, 0);
  Thread t = new Thread(new Runnable() {
   public void run() {
    try {
     Thread.sleep(3000);
    } catch (Exception err) {
    }
    parent.finishMode(XmppMode.this.modeIdentifier);
   }
  });
  t.start();
 }

 /**
  * Replaces all dictated sentences with the edited text, sends it to the current recipients and
  * speaks the sent reply.
  */
 @Override
 public void setEdittext(String messageText) {
  this.messageTexts.clear();
  this.messageTexts.add(messageText);
  this.composingMode = false;
  sendPending();
  this.parser.enableRule(this, null);
  String contactName = joinRecipientNames();
  responseText = getResponse(modeName + "/" + modeName, 0);
  responseText = responseText.replace("&contactname", contactName);
  responseText = responseText.replace("&persons", recipientNames);
  parent.speak(responseText, 0);
 }

 /**
  * Logs only when debug is enabled on each settings store that is present, writing to both the
  * activity and the service when both exist.
  */
 @Override
 public void println(String message) {
  if (((parent == null) || (parent.db.isDebugEnabled()))
    && ((service == null) || (service.settingsDb.isDebugEnabled()))) {
   if (parent != null) {
    parent.log(message);
   }
   if (service != null) {
    service.log(message);
   }
  }
 }

 /**
  * Tries the parses in order and skips any that fail checkRuleParse. Most branches set
  * responseText, responseMode and pendingRule and break. A parse that reaches promptRecipients
  * without breaking stores its query text, and the loop moves on to the next parse. After the
  * loop, the pending rule is registered and the reply is shown and spoken, unless a recursive pass
  * ended with responseMode still at -1.
  */
 @Override
 public boolean processParseResults(String queryText, Vector parses,
   boolean recurse) {
  responseMode = this.modeIdentifier;
  responseText = "I'm sorry can you say that again?";
  pendingRule = null;
  // -1 survives only if no branch sets a mode, which makes the call return false so the utterance
  // counts as unhandled.
  if (recurse) {
   responseMode = -1;
  }
  Iterator parseIterator = parses.iterator();
  // Query text kept from the last parse that went on to prompt for recipients
  String lastQueryText = "";
  while (true) {
   if (!parseIterator.hasNext()) {
    // When the parses run out, the text shown is the query from the last parse that reached
    // promptRecipients, or "" if none did.
    queryText = lastQueryText;
    break;
   }
   RuleParse parse = (RuleParse) parseIterator.next();
   if (!checkRuleParse(parse)) {
    continue;
   }
   String rule = parse.getRuleName().getSimpleRuleName();
   action = (String) parser.getTag("action", parse);
   responseId = (String) parser.getTag("responseID", parse);

   String cancel = (String) parser.getTag("cancel", parse);
   // cancel drops the whole message, ends the mode and speaks response 11. select removes the last
   // sentence and shows recognition alternatives for it; the rule name becomes the list
   // destination, which listItemSelected handles when it is getxmppmessage.
   if (cancel.equals("cancel")) {
    responseText = getResponse(modeName + "/" + modeName,
      11);
    messageTexts = new ArrayList();
    contactIds = null;
    contactNames = null;
    recipientIds = null;
    parser.enableRule(this, null);
    responseMode = 10000;
    sharedLocation = null;
    parent.finishMode(this.modeIdentifier);
    break;
   } else if (cancel.equals("select")) {
    if (messageTexts.size() > 0) {
     messageTexts.remove(messageTexts.size() - 1);
    }
    responseText = getResponse(modeName + "/" + modeName,
      16);
    responseText = responseText.replace("&type", "this sentence");
    parser.enableRule(this, null);
    responseMode = 0;
    parent.showText(queryText, 1);
    parent.speak(responseText, responseMode);
    searchResultIds = parent.alternateResults;
    parent.showingAlternates = true;
    addTryAgainMsg(searchResultIds);
    parent.showChoices(searchResultIds,
      6, this, rule);
    queryText = "";
    responseText = "";
    break;
   }

   if (rule.equals("addxmpprecipient")) {
    String xmppTo = (String) parser.getTag("xmppTo", parse);
    // unknown asks again with response 15, and done clears pendingAction and falls through. Any
    // other value adds the tagged contact; if a shared first name carries several IDs, it shows
    // them as a list instead.
    if (xmppTo.equals("unknown")) {
     responseText = getResponse(modeName + "/" + responseId,
       15);
     pendingRule = rule;
     parser.enableRule(this, xmppDetailsRuleName);
     responseMode = this.modeIdentifier;
     break;
    } else if (!xmppTo.toLowerCase().equals("done")) {
     String contactId = (String) parser.getTag("ID", parse);
     boolean hasRecipient = false;
     if (!contactId.equals("")) {
      String IDs = (String) parser.getTag("IDs", parse);
      if (!IDs.equals("")) {
       pendingAction = rule;
       parent.showText(queryText, 1);
       responseText = getResponse(modeName + "/"
         + responseId, 31);
       String contactName = (String) parser.getTag(
         "contactname", parse);
       responseText = responseText.replace("&contactname",
         contactName);
       parent.speak(responseText, 0);
       displayedContacts = parseContactIds(IDs,
         "SelectContactDisplayed");

       responseMode = 0;
       responseText = "";
       queryText = "";
       break;
      }
      String[] contactRow = parent.xmppAccountDatabase
        .getContact(contactId);
      // After a cancel, recipientIds is null and nothing is added; the reply then reports that no
      // recipient was added.
      if (recipientIds != null && isNewRecipient(contactRow[0])) {
       recipientIds.add(contactRow[0]);
       contactNames.add(contactRow[1]);
       contactIds.add(contactId);
       hasRecipient = true;
      }
     }
     // Response 12 means the contact was already a recipient, 10 follows a second or later
     // recipient and 9 follows the first.
     if (hasRecipient == false) {
      responseText = getResponse(modeName + "/"
        + responseId, 12);
     } else if (contactNames.size() > 1) {
      responseText = getResponse(modeName + "/"
        + responseId, 10);
     } else {
      responseText = getResponse(modeName + "/"
        + responseId, 9);
     }
     pendingRule = rule;
     parser.enableRule(this, xmppDetailsRuleName);
     responseMode = this.modeIdentifier;
     break;
    } else {
     pendingAction = null;
    }
   }
   String confirmRedo = (String) parser.getTag("confirmRedo",
     parse);
   // Dictation handling. done with at least one sentence turns composing off and falls through,
   // which sends. edit clears action, turns composing on and falls through, so promptRecipients
   // opens the editor. again removes the last sentence and asks again. Any other case appends the
   // cleaned sentence and reads it back according to the settings. Empty dictation falls through.
   if (rule.equals("getxmppmessage") || confirmRedo.equals("true")) {
    String xmppMessage = (String) parser.getTag("xmppMessage",
      parse);
    if (!xmppMessage.equals("")) {
     if (cancel.equals("done") && (messageTexts.size() > 0)) {
      composingMode = false;
     } else if (cancel.equals("edit")) {
      action = "";
      composingMode = true;
      parser.enableRule(this, null);
     } else if (cancel.equals("again")) {
      parser.enableRule(this, null);
      // Continue message composition from where it was
      // left off
      if (messageTexts.size() > 0) {
       messageTexts.remove(messageTexts.size() - 1);
       responseText = getResponse(modeName + "/"
         + responseId, 6);
       pendingRule = "getxmppmessage";
       parser.enableRule(this, xmppDetailsRuleName);
       parser.setDictation(true);
       responseMode = this.modeIdentifier;
       currentRecognitionLanguage = currentState
         .getSettingValue(SendLanguage);
       break;
      } else {
       responseText = getResponse(modeName + "/"
         + responseId, 8);
       pendingRule = "getxmppmessage";
       parser.enableRule(this, xmppDetailsRuleName);
       parser.setDictation(true);
       responseMode = this.modeIdentifier;
       currentRecognitionLanguage = currentState
         .getSettingValue(SendLanguage);
       break;
      }
     } else {
      xmppMessage = TextUtils2.cleanDictation(xmppMessage);
      messageTexts.add(xmppMessage);
      String speakMode = parent.db.getSetting("PromptXmpp", true);
      String readbackMode = parent.db.getSetting("ReadbackXmpp",
        true);
      responseText = "";
      if ((readbackMode == null) || (readbackMode.equals("On"))) {
       responseText = xmppMessage;
      }
      if ((speakMode == null) || (speakMode.equals("On"))) {
       if (!responseText.equals("")) {
        responseText += ". ";
       }
       responseText += selectEditCancelPhrase;
       currentReadbackLocale = TextUtils2
         .toLocale(currentState
           .getSettingValue(ReadLanguage));
      } else {
       if (responseText.equals("")) {
        responseText = getResponse(modeName + "/"
          + responseId, 36);
       } else {
        currentReadbackLocale = TextUtils2
          .toLocale(currentState
            .getSettingValue(ReadLanguage));
       }
      }
      pendingRule = rule;
      parser.enableRule(this, xmppDetailsRuleName);
      parser.setDictation(true);
      responseMode = this.modeIdentifier;
      currentRecognitionLanguage = currentState
        .getSettingValue(SendLanguage);
      break;
     }
    }
   }

   // Discards the queued instant messages for the current user and replies with response 40.
   if (action.equals("DiscardMessages")) {
    responseText = getResponse(modeName + "/" + modeName,
      40);
    parent.discardMessages("XMPP:",
      BulletProofDatabase.firstName);
    responseMode = 0;
    break;
   }

   if (action.equals("TellWhereConf")) {
    String confirm = (String) parser.getTag("confirmTellWhere",
      parse);
    // Any answer other than true counts as a decline, replied to with response 22, and nothing is
    // sent.
    if (!confirm.equals("true")) {
     responseText = getResponse(modeName + "/"
       + modeName, 22);

    } else {
     // A confirmed call dials at once; queryText is cleared because callContact has already shown
     // it.
     if (confirmAction.equals("CallXmpp")) {
      // Automatically call
      callContact(queryText);
      queryText = "";
     } else {
      sendComposedMessage();
      parent.finishMode(this.modeIdentifier);
      if (confirmAction.equals("TellLocationXmpp")) {
       responseText = getResponse(modeName + "/"
         + responseId, 17);
       responseText = responseText.replace(
         "&persons", recipientNames);
      } else if (confirmAction.equals("TellAboutEVA")) {
       responseText = getResponse(modeName + "/"
         + responseId, 24);
       responseText = responseText.replace(
         "&persons", recipientNames);
      } else {
       responseText = getResponse(modeName + "/"
         + responseId, 0);
       responseText = responseText.replace(
         "&contactname", recipientNames);
      }
     }
    }
    responseMode = 0;
    parser.enableRule(this, null);
    break;
   } else if (action.equals("ReplayXmpp")) {
    // A bare replay with an empty isXmpp tag gives way to a newer text, email or social-network
    // message by leaving the default reply in place. For example, another type stored at 2000
    // against 1500 here breaks out. A recursive pass then returns false so another mode can take
    // the phrase.
    loadLastReceived();
    String location = (String) parser.getTag("isXmpp", parse);
    if (location.equals("")) {
     String otherLastMessage = parent.db.getSetting(
       "lastMessageReceived", true);
     if ((otherLastMessage != null)
       && ((lastSenderNumber == null) || (Long
         .parseLong(otherLastMessage) > lastReceivedTime))) {
      // Another kind of message is most recent
      break;
     }

     otherLastMessage = parent.db.getSetting(
       "EmaillastMessageReceived", true);
     if ((otherLastMessage != null)
       && ((lastSenderNumber == null) || (Long
         .parseLong(otherLastMessage) > lastReceivedTime))) {
      // Email is most recent
      break;
     }

     otherLastMessage = parent.db.getSetting(
       "TwitterlastMessageReceived", true);
     if ((otherLastMessage != null)
       && ((lastSenderNumber == null) || (Long
         .parseLong(otherLastMessage) > lastReceivedTime))) {
      // Twitter is most recent
      break;
     }
    }

    // With no stored message it replies with response 14; otherwise it announces the sender, shows
    // or opens the message, and marks it unreplied again so a reply is allowed.
    if (lastSenderNumber == null) {
     responseText = getResponse(modeName + "/" + modeName,
       14);
     responseMode = 10000;
    } else {
     parent.showText(queryText, 1);
     responseText = getResponse(modeName + "/" + modeName,
       13);
     responseText = responseText.replace("&contactname",
       lastSenderName);
     parent.speakQueued(responseText, 9999, 1);
     if (!openMapLink(lastMessageText, lastSenderName, true, 0)) {
      ArrayList currentRow = new ArrayList();
      currentRow.add(new String[] { "", "", "", "",
        lastSenderName, "" });
      String name = ApiClient.formatSenderHeader(currentRow);
      parent.showMessage(lastMessageText,
        0,
        1,
        12,
        name,
        null,
        null,
        TextUtils2.toLocale(currentState
          .getSettingValue(ReadLanguage)), null);
     }
     responseMode = 10000;
     responseText = "";
     queryText = "";
     replied = false;
     currentState.putSetting("XmpprepliedToLastMessage", "false");
    }
    break;
   } else if (action.equals("NameContacts")
     || action.equals("ListContacts")) {
    // Filters contacts by a case-insensitive substring of the name, where an empty term matches
    // all. With no match, "context" and "contact" are rewritten to "contacts" in the query and
    // hypotheses, and other matches are looked for. Two or more are offered as choices with
    // destination action + "Wildcards"; a single one is not offered, and the no-match reply
    // follows.
    allContacts = parent.getXmppContacts(null);

    String searchTerm = (String) parser.getTag("searchTerm", parse);
    String searchTermStr = "";
    if (!searchTerm.equals("")) {
     searchTermStr = " containing " + searchTerm;
    }
    searchTerm = searchTerm.toLowerCase();

    matchedContacts = new ArrayList();
    for (Iterator i = allContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (searchTerm.equals("")
       || (row[1].toLowerCase().contains(searchTerm))) {
      // If contact has the search term
      matchedContacts.add(row);
     }
    }
    if (matchedContacts.size() == 0) {
     String queryHypo = queryText.replace("context ",
       "contacts ").replace("contact ",
       "contacts ");
     int j = 0;
     for (Iterator it = parent.hypotheses
       .iterator(); it.hasNext();j++) {
      String hypo = (String) it.next();
      hypo = hypo.replace("context ", "contacts ")
        .replace("contact ", "contacts ");
      parent.hypotheses.set(j, hypo);
     }
     ArrayList possibleMatches = getOtherMatches(
       queryHypo, searchTerm, parent.hypotheses);
     if (possibleMatches.size() > 1) {
      searchResultIds = new ArrayList();
      searchResultNames = new ArrayList();
      for (Iterator i = possibleMatches
        .iterator(); i.hasNext();) {
       String[] row = (String[]) i.next();
       searchResultIds.add(row[0]);
       searchResultNames.add(row[1]);
      }
      responseText = getResponse(modeName + "/NameContacts", 1);
      responseText = responseText.replace(" &searchTerm",
        searchTermStr);
      parser.enableRule(this, null);
      responseMode = 0;
      parent.showText(queryText, 1);
      parent.speak(responseText, responseMode);
      addTryAgainMsg(searchResultIds);
      parent.showChoices(searchResultIds,
        6, this,
        action + "Wildcards");
      queryText = "";
      responseText = "";
      break;
     }
    }

    if (matchedContacts.size() == 0) {
     responseMode = 10000;
     if (searchTerm.equals("") == false) {
      responseText = getResponse(modeName + "/NameContacts",
        3);
      responseText = responseText.replace(" &searchTerm",
        searchTermStr);
     } else {
      responseText = getResponse(modeName + "/NameContacts",
        2);
     }
     break;
    }

    parent.showText(queryText, 1);
    responseText = getResponse(modeName + "/" + responseId,
      0);
    responseText = responseText.replace(" &searchTerm",
      searchTermStr);
    responseMode = 0;
    ArrayList currentRow3 = new ArrayList();
    ArrayList matchedContactIds = new ArrayList();
    String superFullContacts = parent.xmppAccountDatabase
      .getSuperFullContacts();
    String superContacts = parent.xmppAccountDatabase.getSuperContacts();
    String priorityContacts = parent.xmppAccountDatabase.getPriorityContacts();
    String includedContacts = parent.xmppAccountDatabase.getIncludedContacts();
    matchedRows = new ArrayList();
    for (Iterator i = matchedContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (superFullContacts.contains(":" + row[0] + ":")) {
      currentRow3
        .add(row[1]
          + " ("
          + row[2]
          + ") (super/full)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (superContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1] + " (" + row[2]
        + ") (super)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (priorityContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1]
        + " ("
        + row[2]
        + ") (priority)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     } else if (includedContacts.contains(":" + row[0] + ":")) {
      currentRow3.add(row[1]
        + " ("
        + row[2]
        + ") (included)");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     }
    }
    for (Iterator i = matchedContacts.iterator(); i.hasNext();) {
     String[] row = (String[]) i.next();
     if (!(superFullContacts.contains(":" + row[0] + ":"))
       && (!superContacts.contains(":" + row[0] + ":"))
       && (!priorityContacts.contains(":" + row[0] + ":"))
       && (!includedContacts.contains(":" + row[0] + ":"))) {

      currentRow3.add(row[1] + " (" + row[2] + ")");
      matchedContactIds.add(row[0] + ":V:" + row[0]);
      matchedRows.add(row);
     }
    }

    if (action.equals("ListContacts")) {
     parent.speakQueued(responseText, 0, 1);
     parent.showList(currentRow3, matchedContactIds,
       6, this, CONTACTS_TYPE, 0, "");
    } else {
     parent.speak(responseText, responseMode);
     parent.showListPrompt(currentRow3, matchedContactIds,
       10000,
       1,
       6, "", this,
       CONTACTS_TYPE);
    }
    queryText = "";
    responseText = "";
    break;
   } else if (action.equals("RemoteControl")) {
    responseMode = 0;
    responseText = "";
    String contactId = (String) parser.getTag("ID", parse);
    String[] contactRow2 = parent.xmppAccountDatabase.getContact(contactId);
    if (!contactId.equals("")) {
     String IDs = (String) parser.getTag("IDs", parse);
     if (!IDs.equals("")) {
      parent.showText(queryText, 1);
      responseText = getResponse(modeName + "/" + modeName,
        43);
      String contactName = (String) parser.getTag(
        "contactname", parse);
      responseText = responseText.replace("&contactname",
        contactName);
      parent.speak(responseText, 0);
      displayedContacts = parseContactIds(IDs,
        "SelectContactDisplayed");
      responseMode = 0;
      responseText = "";
      queryText = "";
      break;
     }
    }

    responseText = getResponse(modeName + "/" + responseId,
      0);
    responseText = responseText.replace("&xmppcontactname",
      contactRow2[1]);
    parent.sendXmppMessage(contactId, ">>Control");
    break;
   } else if (action.equals("MakePriority")) {
    responseMode = 0;
    responseText = "";
    String contactId = (String) parser.getTag("ID", parse);
    String[] contactRow2 = parent.xmppAccountDatabase.getContact(contactId);
    priorityType = (String) parser.getTag("isPriority", parse);

    if (!contactId.equals("")) {
     String IDs = (String) parser.getTag("IDs", parse);
     if (!IDs.equals("")) {
      parent.showText(queryText, 1);
      responseText = getResponse(modeName + "/" + modeName,
        42);
      String contactName = (String) parser.getTag(
        "contactname", parse);
      responseText = responseText.replace("&contactname",
        contactName);
      parent.speak(responseText, 0);
      displayedContacts = parseContactIds(IDs,
        "SelectContactDisplayed");
      responseMode = 0;
      responseText = "";
      queryText = "";
      break;
     }
    }

    if (priorityType.equals("priority")) {
     responseText = getResponse(modeName + "/" + responseId,
       0);
     parent.xmppAccountDatabase.setPriority(contactId, true);
     parent.xmppAccountDatabase
       .setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase
       .setSuperFull(contactId, false);
    } else if (priorityType.equals("included")) {
     responseText = getResponse(modeName + "/" + responseId,
       1);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase
       .setIncluded(contactId, true);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase
       .setSuperFull(contactId, false);
    } else if (priorityType.equals("super")) {
     responseText = getResponse(modeName + "/" + responseId,
       2);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase
       .setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, true);
     parent.xmppAccountDatabase
       .setSuperFull(contactId, false);
    } else if (priorityType.equals("superfull")) {
     responseText = getResponse(modeName + "/" + responseId,
       2);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase
       .setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase
       .setSuperFull(contactId, true);
    } else {
     responseText = getResponse(modeName + "/" + responseId,
       3);
     parent.xmppAccountDatabase.setPriority(contactId, false);
     parent.xmppAccountDatabase
       .setIncluded(contactId, false);
     parent.xmppAccountDatabase.setSuper(contactId, false);
     parent.xmppAccountDatabase
       .setSuperFull(contactId, false);
    }

    responseText = responseText.replace("&xmppcontactname",
      contactRow2[1]);
    break;
   } else if (action.equals("SendXmpp")
     || action.equals("ReplyXmpp")
     || action.equals("TellLocationXmpp")
     || action.equals("TellAboutEVA")) {
    // Starts from empty lists. When sendList is true and a list is on screen, the list's lines are
    // appended under the spoken body.
    clearState();
    messageBody = (String) parser.getTag("xmppMessage", parse);
    messageBody = TextUtils2.cleanMessage(messageBody);
    String sendList = (String) parser.getTag("sendList", parse);
    if (sendList.equals("true") && (parent.currentList != null)
      && (parent.currentList.size() > 0)) {
     if (!messageBody.equals("")) {
      messageBody += "\n";
     }
     messageBody += joinLines(parent.currentList);
    }
    String cleanedXmppContact = (String) parser.getTag("xmppTo", parse);
    if (!cleanedXmppContact.equals("")) {
     String contactId = (String) parser.getTag("ID", parse);
     if (!contactId.equals("")) {
      String IDs = (String) parser.getTag("IDs", parse);
      // An ambiguous name prepares the message and confirmation state before the list is shown, so
      // the pick only has to add the recipient.
      if (!IDs.equals("")) {
       prepareConfirmation();
       pendingAction = "";
       parent.showText(queryText, 1);
       responseText = getResponse(modeName + "/"
         + responseId, 31);
       String contactName = (String) parser.getTag(
         "contactname", parse);
       responseText = responseText.replace("&contactname",
         contactName);
       parent.speak(responseText, 0);
       displayedContacts = parseContactIds(IDs,
         "SelectContactDisplayed");
       responseMode = 0;
       responseText = "";
       queryText = "";
       break;
      }

      String[] contactRow2 = parent.xmppAccountDatabase
        .getContact(contactId);
      if (recipientIds != null && isNewRecipient(contactRow2[0])) {
       recipientIds.add(contactRow2[0]);
       contactNames.add(contactRow2[1]);
       contactIds.add(contactId);
      }
      String contactName = contactRow2[1];
      recipientNames = contactName;
      // Location and app-info requests need a recipient and reply with response 19 when none is
      // set; other sends reply with response 26.
      if (action.equals("TellLocationXmpp")
        || action.equals("TellAboutEVA")) {
       if (recipientIds.size() == 0) {
        responseText = getResponse(modeName
          + "/" + modeName, 19);
        responseText = responseText.replace(
          "&contactname", contactName);
        responseMode = 10000;
        break;
       }
      } else if (recipientIds.size() == 0) {
       responseText = getResponse(modeName + "/"
         + modeName, 26);
       responseText = responseText.replace("&contactname",
         contactName);
       responseMode = 10000;
       break;
      }
     }
    } else if (action.equals("ReplyXmpp")) {
     // Reply to last received Xmpp message
     loadLastReceived();
     // A spoken reply aimed at an email or text recipient, or one made while a newer message of
     // another type exists, is left to the default reply.
     if (queryText.startsWith("reply")) {
      String emailTo = (String) parser.getTag("emailTo",
        parse);
      String textTo = (String) parser.getTag("textTo",
        parse);
      if (!(emailTo.equals("") && textTo.equals(""))) {
       break;
      }
      String otherLastMessage = parent.db
        .getSetting("lastMessageReceived", true);
      if (otherLastMessage != null
        && (Long
          .parseLong(otherLastMessage) > lastReceivedTime)) {
       // Another kind of message is most recent
       break;
      }
      otherLastMessage = parent.db
        .getSetting("EmaillastMessageReceived", true);
      if ((otherLastMessage != null)
        && ((lastSenderNumber == null) || (Long
          .parseLong(otherLastMessage) > lastReceivedTime))) {
       // Email is most recent
       break;
      }
      otherLastMessage = parent.db
        .getSetting("TwitterlastMessageReceived", true);
      if ((otherLastMessage != null)
        && ((lastSenderNumber == null) || (Long
          .parseLong(otherLastMessage) > lastReceivedTime))) {
       // Twitter is most recent
       break;
      }
     }
     // Response 32 means no message has been received, and response 33 means it was already
     // answered. Otherwise the last sender becomes the only recipient, and replied is set and
     // persisted so a second reply is refused.
     if (lastSenderNumber == null) {
      responseText = getResponse(modeName + "/"
        + modeName, 32);
      responseMode = 10000;
      break;
     } else if (replied) {
      responseText = getResponse(modeName + "/"
        + modeName, 33);
      responseMode = 10000;
      break;
     } else {
      recipientIds.add(lastSenderNumber);
      contactNames.add(lastSenderName);
      contactIds.add(lastSenderId);
      replied = true;
      currentState.putSetting("XmpprepliedToLastMessage",
        "true");
      recipientNames = lastSenderName;
     }
    }
    // True means a confirmation or gps prompt is ready and the dialog waits. False falls through
    // to promptRecipients, which sends or asks for what is missing.
    if (prepareConfirmation()) {
     break;
    }
   }
   promptRecipients();
   lastQueryText = queryText;
  }
  parser.setPendingRule(this, pendingRule);
  if (pendingRule == null) {
   parser.enableRule(this, null);
  }
  boolean handled;
  // A recursive pass that set no mode shows and speaks nothing and reports the phrase as
  // unhandled.
  if (recurse && (responseMode == -1)) {
   handled = false;
  } else {
   if (!queryText.equals("")) {
    parent.showText(queryText, 1);
   }
   if (!this.responseText.equals("")) {
    parent.speakInLanguage(responseText, responseMode, currentReadbackLocale,
      currentRecognitionLanguage);
   }
   // The readback locale and recognition language apply to a single reply and are cleared here.
   currentReadbackLocale = null;
   currentRecognitionLanguage = null;
   handled = true;
  }
  return handled;
 }

 /**
  * Resets the base grammars, then disables the three dialog grammars so none stays active after a
  * reset. All three must have loaded.
  */
 @Override
 public void resetGrammarsRemote() {
  super.resetGrammarsRemote();
  // Make sure these are all disabled
  xmppDetailsGrammar.setEnabled(false);
  confTellWhereGrammar.setEnabled(false);
  confirmXmppGrammar.setEnabled(false);
 }

 /**
  * Speaks at 0.8 volume when the proximity sensor is active and at 0.05 otherwise.
  */
 @Override
 public void speechReady() {
  if (BackgroundService.proximitySensor.isActive()) {
   service.backgroundService.setVolume(.8f);
  } else {
   service.backgroundService.setVolume(.05f);
  }
 }

 /**
  * Index 0 delays the queued message by 30. Index 1, while an answer is awaited, keeps the message
  * open and starts listening. Index 2 completes the message and returns false; every other case
  * returns true.
  */
 @Override
 public boolean speechCompleted(int resultIndex) {
  boolean passthrough = true;
  if (resultIndex == 0) {
   if (pendingMessage != null) {
    pendingMessage.delay(30);
   }
  } else if (resultIndex == 1
    && (awaitingReply || awaitingChoice)) {
   if (pendingMessage != null) {
    pendingMessage.keepOpen();
   }
   service.backgroundService.listen(this);
  } else if (resultIndex == 2) {
   passthrough = false;
   messageProcessingCompleted();
  }
  return passthrough;
 }
}

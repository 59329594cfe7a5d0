/*
 * Runs a spoken email dialog: it collects recipients, subject and dictated lines from recognized
 * speech, or records a voice message, then sends through a stored email account or, when none is
 * set, through an Android send chooser. processParseResults reads tags from each rule parse,
 * updates the shared draft fields (toAddresses, ccAddresses, subject, messageLines, attachment
 * fields) and then calls advanceDialog, which asks for the first missing piece in this order:
 * reply-all choice, a recipient, a recording, a subject, a message, then confirmation or sending.
 * listItemSelected handles picks from list dialogs and re-enters the same flow. The recipient
 * lists must be created by a CreateEmail/ReplyEmail parse or by addRecipient before follow-up
 * rules or list picks touch them, because cancelling sets them back to null.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class EmailMode extends VoiceMode
{
    /**
     * Empty string means no subject has been given yet; advanceDialog checks for that to decide
     * whether to prompt for one.
     */
    String subject = "";
    /**
     * Dictated body lines, joined with TextUtil.joinLines when sending or showing the editor; an
     * empty list makes advanceDialog prompt for the message.
     */
    ArrayList messageLines;
    /**
     * Temporary recording target that startVoiceRecording creates under the EVA/temp folder on
     * external storage, with the same file name for every recording.
     */
    File voiceFile;
    /**
     * Set from voiceFile only when a recording is sent; the chooser path attaches it as a stream,
     * while account sends use attachmentPath and attachmentMimeType instead.
     */
    private Uri attachmentUri = null;
    String attachmentPath = null;
    String attachmentMimeType = null;
    /**
     * The isVoice tag of the starting parse; "true" sends the dialog to voice recording instead of
     * subject and message dictation.
     */
    String isVoice = "";
    /**
     * The replyBy tag: "voice" forces a recorded reply and "text" blocks the recording that an
     * incoming message with a media URI would otherwise trigger.
     */
    String replyBy = "";
    String action;
    /**
     * Copy of the action that began the current draft, kept across follow-up parses so
     * advanceDialog and sendEmail know whether they are handling a reply.
     */
    String emailAction = "";
    /**
     * Account chosen by the emailID tag; empty means the default account from EmailAccountDb is
     * used.
     */
    String emailId = "";
    /**
     * Contact ids of the chosen recipients, each held once; sendEmail marks every one as contacted
     * after a send is started.
     */
    private ArrayList selectedContactIds;
    /**
     * Display names kept alongside the ids; joinRecipientNames reads them for the recording
     * prompt.
     */
    private ArrayList contactNames;
    ArrayList toAddresses;
    ArrayList ccAddresses;
    /**
     * Recognition alternatives shown for a select request; listItemSelected treats the last index
     * of this list as a request to say it again.
     */
    private ArrayList recognitionResults;
    /**
     * Recognized text of the current parse, echoed as the user's chat line at the end of
     * processParseResults unless a branch already echoed it and cleared it.
     */
    String pendingText;
    String responseText;
    /**
     * Mode passed with the spoken response; when a pending result is processed it starts at -1,
     * and processParseResults returns false if it is still -1 after the loop.
     */
    int responseMode;
    /**
     * Rule the recognizer should expect next; left null, processParseResults also calls setGrammar
     * with null for this mode.
     */
    String nextRule;
    String responseId;
    RuleGrammar emailDetailsGrammar;
    RuleGrammar confEmailGrammar;
    private static String emailDetailsRuleName = "com.mellano.EmailDetails";
    private static String confEmailRuleName = "com.mellano.ConfEmail";
    MediaRecorder recorder;
    /**
     * When true, sendEmail asks the user to confirm a reply before sending it, as long as
     * confirmation is enabled.
     */
    boolean confirmPending = false;
    /**
     * Set only when the user says "edit" on a message line; advanceDialog then opens the message
     * editor rather than sending.
     */
    boolean editingMessage = false;
    int recordingProgress;
    /**
     * Recording limit in seconds, parsed from the EmailVoiceMsgTimeout setting; the timeout task
     * is scheduled this many seconds plus 5.
     */
    int recordingSeconds;
    /**
     * Besides counting down, a non-null countdownTimer marks a recording in progress:
     * stopVoiceRecording does nothing while it is null and sets it to null once it has run.
     */
    Timer countdownTimer;
    Timer timeoutTimer;
    /**
     * Rule to return to after the user picks one of several matching contacts; an empty string
     * means the pick came from the opening command, so listItemSelected calls advanceDialog.
     */
    String pendingRule;
    /**
     * Contact ids in the order they were offered in the selector, indexed by the position the user
     * picks.
     */
    ArrayList contactChoices;
    /**
     * Static cache of the most recent incoming email, shared by every instance;
     * loadLastReceivedEmail refreshes it only when the stored receive time is newer than
     * lastReceivedTime.
     */
    static long lastReceivedTime;
    static String lastReceivedFromAddress;
    static String lastReceivedToAddress;
    static String lastReceivedFromId;
    static String lastReceivedFromName;
    static String lastReceivedMessage;
    static String lastReceivedMessageUri;
    static String lastReceivedTimestamp;
    static String lastReceivedSubject;
    static String lastReceivedMessageNumber;
    static String lastReceivedRecipientCount;
    static String lastReceivedAccountRecNum;
    static String pendingEmailKey;
    static String lastReceivedMessageKey;
    /**
     * The CC tag of the latest recipient parse; "cc" sends resolved addresses to ccAddresses, any
     * other value to toAddresses, and listItemSelected reuses it for a delayed contact pick.
     */
    String ccType;
    /**
     * Null means the user has not yet said whether to reply to all, which makes advanceDialog ask;
     * otherwise the string is handed to sendReply as its cc argument.
     */
    String replyAll;
    boolean repliedToLastMessage = true;
    /**
     * Bundle most recently handled by onEmailReceived; the same object arriving again is skipped
     * by a reference comparison.
     */
    Bundle lastBundle;
    long defaultDelayMs = 4000;
    /**
     * Plain reference to this instance, used where code inside an anonymous Runnable must pass the
     * mode to showListDialog.
     */
    EmailMode self = this;
    
    /**
     * Copies a list of strings into an array; a null list gives an empty array, so the send calls
     * and intent extras always get an array. For example ["x@y"] becomes a one-element array.
     */
    private String[] toStringArray(ArrayList list){
        String [] stringArray;
        if(list!=null) {
            stringArray = new String[list.size()];
            int counter=0;
            for(Object o: list) {
                stringArray[counter++] = (String) o;
            }
        } else {
            stringArray=new String[0];
        }
        return stringArray;
    }
    
    /**
     * Builds the quoted header that goes under a reply's text: two blank lines, a separator, then
     * From, Sent, To and Subject, each ending with CRLF. Sent is formatted as weekday, month name,
     * two-digit day, year and a 12-hour time with an AM/PM marker.
     */
    final String buildReplyHeader(String lastReceivedFromAddress2,
            long lastReceivedTime2, String lastReceivedToAddress2,
            String lastReceivedSubject2) {
        String replyText = "\r\n\r\n";
            replyText += "-----Original Message-----\r\n";
            replyText += "From: " + lastReceivedFromAddress2 + "\r\n";
            replyText += "Sent: " + TextUtil.formatDate(new Date(
                    lastReceivedTime2),
                    "EEEE, MMMM dd, yyyy hh:mm a") + "\r\n";
            replyText += "To: " + lastReceivedToAddress2 + "\r\n";;
            replyText += "Subject: " + lastReceivedSubject2 + "\r\n";;
        return replyText;
    }

    /**
     * Fills the reply header from the static cache of the last received email, so
     * loadLastReceivedEmail must have run for the values to match the message being answered.
     */
    final String buildReplyText() {
        return buildReplyHeader(lastReceivedFromAddress,
                lastReceivedTime, lastReceivedToAddress,
                lastReceivedSubject);
    }

    /**
     * Handles one recognition result: resets the response state, walks the rule parses and lets
     * the first matching branch update the draft and pick the next rule, then applies that rule,
     * echoes the user's words and speaks the response. Returns false only for a pending result
     * that no branch handled.
     */
    @Override public boolean processParseResults(String parseResults, Vector ruleParses, boolean isPending)
    {
        // Defaults for a parse that no branch handles: the "say that again" prompt, spoken in this
        // mode with no next rule.
        pendingText = "";
        responseMode = modeIdentifier;
        responseText = "I'm sorry can you say that again?";
        nextRule = null;

        if(isPending) responseMode = -1;

        // Most branches end with break, so usually one parse acts; a parse that reaches the final
        // advanceDialog call without it returning true lets the loop go on to the next parse.
        for(Iterator i = ruleParses.iterator(); i.hasNext();)
        {
            RuleParse ruleParse = (RuleParse)i.next();
            // Parses rejected by checkRuleParse are skipped before any tag is read or any state
            // changes.
            if (!checkRuleParse(ruleParse))
                continue;

            String ruleName = ruleParse.getRuleName().getSimpleRuleName();
            action = (String)parser.getTag("action", ruleParse);
            responseId = (String)parser.getTag("responseID", ruleParse);

            // Recording the text here, after the check, means only parses that are acted on get
            // echoed as the user's line.
            pendingText = parseResults;

            // The cancel tag carries the control words handled below: "cancel", "select", "done",
            // "again" and "edit".
            String cancel = (String)parser.getTag("cancel", ruleParse);
            // Drops the whole draft; the recipient lists become null, so a new
            // CreateEmail/ReplyEmail parse or addRecipient has to recreate them before they are
            // used again.
            if(cancel.equals("cancel")) {
                responseText = getResponse(modeName + "/" + modeName, 8);
                subject="";
                messageLines=new ArrayList();
                attachmentUri=null;
                attachmentPath = null;
                attachmentMimeType = null;
                selectedContactIds = null;
                contactNames = null;
                toAddresses = null;
                ccAddresses = null;
                parser.setGrammar(this,null);
                responseMode = 10000;
                parent.dismissDialogs();
                break;
            }
            
            // The user wants to choose among recognition alternatives; for a message line the last
            // dictated line is removed first, because the chosen alternative is added back by
            // listItemSelected.
            if(cancel.equals("select")) {
                responseText = getResponse((modeName+"/")+modeName, 11);
                if(ruleName.equals("getsubject")) {
                    responseText = responseText.replace("&type", "the Subject");
                } else {
                    if (messageLines.size() > 0)
                        messageLines.remove(messageLines.size() -1);
                    responseText = responseText.replace("&type", "this sentence");
                }
                parser.setGrammar(this,null);
                responseMode = 0;
                // The echo and prompt happen here directly, and responseText and pendingText are
                // cleared afterwards so the end of the method does not repeat them.
                parent.addChatLine(pendingText, 1);
                parent.speak(responseText, responseMode);
                recognitionResults = parent.recognitionAlternatives;
                parent.alternativesShown = true;
                addTryAgainMsg(recognitionResults);
                parent.showListDialog(recognitionResults, 6, this, ruleName);
                responseText = "";
                pendingText = "";
                break;
            }

            // Follow-up rule for adding more recipients to a draft that already exists.
            if(ruleName.equals("addrecipient"))
            {
                String emailTo = (String) parser.getTag("emailTo", ruleParse);
                // The recipient was not recognized: reprompt and keep the same rule active so the
                // user can try again.
                if(emailTo.equals("unknown"))
                {
                    responseText = getResponse(modeName + "/" + responseId, 15);
                    nextRule = ruleName;
                    parser.setGrammar(this, emailDetailsRuleName);
                    responseMode = modeIdentifier;
                    break;
                } else
                {
                    // check for "done"
                    if (emailTo.toLowerCase().equals("done")) {
                        // nothing to add for "done"
                    } else {
                        String id = (String)parser.getTag("ID", ruleParse);
                        String groupId = (String)parser.getTag("groupID", ruleParse);
                        ArrayList matches;
                       boolean gotAddress = false;
                        
                        ccType = (String)parser.getTag("CC", ruleParse);
                        // A non-empty IDs tag means several contacts matched the spoken name; a
                        // selector is shown and pendingRule remembers this rule so
                        // listItemSelected comes back to it after the pick.
                        if(!id.equals("")) {
                            String ids = (String) parser.getTag("IDs", ruleParse);
                            if(!ids.equals("")) {
                                pendingRule = ruleName;
                                parent.addChatLine(pendingText, 1);
                                responseText = getResponse(modeName + "/" + responseId, 16);
                                String contactName = (String) parser.getTag("contactname", ruleParse);
                                responseText = responseText.replace("&contactname", contactName);
                                parent.speak(responseText, 0);
                                contactChoices = displayContactSelector(ids, "SelectContact");
                                responseText = "";
                                pendingText = "";
                                responseMode = 0;
                                break;
                            } else {
                                // Each address entry holds the address at index 0;
                                // keepMatchingEntry cuts the list down to the contact's preferred
                                // address when one of them matches it.
                                matches = parent.contacts.getEmailAddresses(id);
                                keepMatchingEntry(id, matches);
                                for(Iterator j = matches.iterator(); j.hasNext();)
                                {
                                    String[] addressInfo = (String[])j.next();
                                    String address = addressInfo[0];
                                    if (!ccType.equals("cc")){
                                        // Addresses and contact ids are added only when not
                                        // already present, so naming the same person twice changes
                                        // nothing.
                                        if(!toAddresses.contains(address)) toAddresses.add(address);
                                    } else {
                                        if(!ccAddresses.contains(address)) ccAddresses.add(address);
                                    }
                                    gotAddress = true;
    
                                    if(!selectedContactIds.contains(id)) {
                                        selectedContactIds.add(id);
                                        String fullName = parent.contacts.getContactName(id);
                                        contactNames.add(fullName);
                                    }
                                }
                            }
                        }
                        
                        // A group can be added in the same parse as a single contact; each member
                        // entry holds the contact id at index 1, and members go through the same
                        // resolution as a single contact.
                        if(!groupId.equals("")) {
                            ArrayList group = parent.groups.getGroupMembers(groupId);
                            for(Iterator k = group.iterator(); k.hasNext();) {
                                String[] groupInfo = (String[])k.next();
                                matches = parent.contacts.getEmailAddresses((String) groupInfo[1]);
                                keepMatchingEntry(groupInfo[1], matches);
                                for(Iterator j = matches.iterator(); j.hasNext();)
                                {
                                    String[] addressInfo = (String[])j.next();
                                    String address = addressInfo[0];
                                    if (!ccType.equals("cc")){
                                        if(!toAddresses.contains(address)) toAddresses.add(address);
                                    } else {
                                        if(!ccAddresses.contains(address)) ccAddresses.add(address);
                                    }
                                    gotAddress = true;
    
                                    if(!selectedContactIds.contains(groupInfo[1])) {
                                        selectedContactIds.add(groupInfo[1]);
                                        String fullName = parent.contacts.getContactName(groupInfo[1]);
                                        contactNames.add(fullName);
                                    }
                                }
                            }
                        }
                        
                        // Picks the response: when no address was found, one index for a lone
                        // contact and another for a group; when addresses were found, the plural
                        // wording applies once either list holds more than one, for example two To
                        // addresses.
                        if(gotAddress == false) {
                                if(groupId.equals("")) {
                                    responseText = getResponse(modeName + "/" + responseId, 9);
                                } else {
                                    responseText = getResponse(modeName + "/" + responseId, 10);
                                }
                        } else {
                            if(toAddresses.size() > 1 || ccAddresses.size() > 1) {
                                responseText = getResponse(modeName + "/" +
                                        responseId, 7);
                            } else {
                                responseText = getResponse(modeName + "/"
                                            + responseId, 6);
                            }
                        }
                        // Stays on addrecipient so the user can keep naming people or say "done".
                        nextRule = ruleName;
                        parser.setGrammar(this, emailDetailsRuleName);
                        responseMode = modeIdentifier;
                        break;
                    }
                }
            }

            if(ruleName.equals("getsubject")) {
                String newSubject = (String)parser.getTag("emailSubject", ruleParse);
                // A subject is taken when the tag is non-empty and either the word was not "done"
                // or no subject exists yet; "done" with a subject already set falls through to
                // advanceDialog, which moves on to the message.
                if(!newSubject.equals("") && (!cancel.equals("done") || subject.equals(""))) {
                    // "again" repeats the subject prompt without changing the subject; the next
                    // accepted dictation replaces it.
                    if(cancel.equals("again")) {
                        responseText = getResponse(modeName + "/" + responseId, 0);
                        nextRule = "getsubject";
                        parser.setGrammar(this, emailDetailsRuleName);
                        parser.setDictation(true);
                        responseMode = modeIdentifier;
                        currentRecognitionLanguage = currentState.getValue(SendLanguage);
                        break;
                    }
                    subject = TextUtil.cleanText(newSubject);
                    // Reads the subject back with the select/cancel phrase; readback uses the
                    // ReadLanguage locale while dictation listens in the SendLanguage language.
                    responseText = subject + ". " + selectCancelPhrase;
                    nextRule = ruleName;
                    parser.setGrammar(this, emailDetailsRuleName);
                    parser.setDictation(true);
                    responseMode = modeIdentifier;
                    currentReadbackLocale = TextUtil.toLocale(currentState.getValue(ReadLanguage));
                    currentRecognitionLanguage = currentState.getValue(SendLanguage);
                    break;
                }
            }

            
            if(ruleName.equals("getmessage")) {
                // Cleared on every message parse so only an explicit "edit" on this turn leads to
                // the editor.
                editingMessage = false;
                String message = (String)parser.getTag("emailMessage", ruleParse);
                if(!message.equals("")) {
                    // "edit" only sets the flag and falls through to advanceDialog, which shows
                    // the editor because lines already exist.
                    if(cancel.equals("edit")) {
                        editingMessage = true;
                    } else {

                        // "done" with at least one line falls through to advanceDialog to send;
                        // "done" with no lines is treated like dictation.
                        if(cancel.equals("done") && messageLines.size() > 0);
                        else {
                            // "again" drops the last line and reprompts; with no lines there is
                            // nothing to drop and a different prompt is used.
                            if(cancel.equals("again")) {
                                if(messageLines.size() > 0) {
                                    messageLines.remove(messageLines.size() - 1);
                                    responseText = getResponse(modeName + "/" + responseId, 3);
                                    nextRule = ruleName;
                                    parser.setGrammar(this, emailDetailsRuleName);
                                    parser.setDictation(true);
                                    responseMode = modeIdentifier;
                                    currentRecognitionLanguage = currentState.getValue(SendLanguage);
                                    break;
                                } else {
                                    responseText = getResponse(modeName + "/" + responseId, 5);
                                    nextRule = ruleName;
                                    parser.setGrammar(this, emailDetailsRuleName);
                                    parser.setDictation(true);
                                    responseMode = modeIdentifier;
                                    currentRecognitionLanguage = currentState.getValue(SendLanguage);
                                    break;
                                }
                            }
                            message = TextUtil.cleanText(message);
                            messageLines.add(message);
                            // Both settings count as On when unset. Readback and prompt On gives
                            // "line. " plus the phrase; readback Off gives the phrase alone;
                            // prompt Off gives the line alone; both Off gives the stock response
                            // 19.
                            String promptMode = parent.db.getSetting("PromptEmail", true);
                            String readback = parent.db.getSetting("ReadbackEmail", true);
                            responseText = "";
                            if(readback == null || readback.equals("On")) {
                                responseText = message;
                            }
                            if(promptMode == null || promptMode.equals("On")) {
                                if(!responseText.equals("")) {
                                    responseText += ". ";
                                }
                                responseText += selectEditCancelPhrase;
                                currentReadbackLocale = TextUtil.toLocale(currentState.getValue(ReadLanguage));
                            } else {
                                if(responseText.equals("")) {
                                    responseText = getResponse(modeName + "/" + responseId, 19);
                                } else {
                                    currentReadbackLocale = TextUtil.toLocale(currentState.getValue(ReadLanguage));
                                }
                            }
                            nextRule = ruleName;
                            parser.setGrammar(this, emailDetailsRuleName);
                            parser.setDictation(true);
                            responseMode = modeIdentifier;
                            currentRecognitionLanguage = currentState.getValue(SendLanguage);
                            break;
                        }
                    }
                }
            }

            // Stores the reply-all answer; the loop is left only if advanceDialog returns true,
            // otherwise the parse goes on to the action checks.
            if(ruleName.equals("replyall")) {
                String isReplyAll = (String)parser.getTag("replyAll", ruleParse);
                replyAll = isReplyAll;
                if(advanceDialog()) {
                    break;
                }
            }

            // Answer to the confirmation question: only "true" sends, and confirmPending is
            // cleared first so sendEmail does not ask again.
            if(action.equals("EmailConf")) {
                String isConfirmed = (String)parser.getTag("confirmEmail", ruleParse);
                if(!isConfirmed.equals("true")) {
                    responseText = getResponse(modeName + "/" + modeName, 8);
                } else {
                    confirmPending = false;
                    sendEmail();
                }
                responseMode = 0;
                parser.setGrammar(this, null);
                break;
            }

            // Starts a new draft; the recipient lists are set to null and then created again, so
            // every draft begins with empty, non-null lists.
            if(action.equals("CreateEmail") || action.equals("ReplyEmail"))
            {
                emailAction = action;
                emailId = "";
                replyAll = null;

                isVoice = (String)parser.getTag("isVoice", ruleParse);
                replyBy = (String)parser.getTag("replyBy", ruleParse);

                selectedContactIds = null;
                contactNames = null;
                toAddresses = null;
                ccAddresses = null;
                if (this.selectedContactIds == null) {
                  this.selectedContactIds= new ArrayList();
                }

                if (this.contactNames == null) {
                  this.contactNames = new ArrayList();
                }

                if (this.toAddresses == null) {
                  this.toAddresses = new ArrayList();
                }

                if (this.ccAddresses == null) {
                  this.ccAddresses = new ArrayList();
                }

                if(action.equals("ReplyEmail"))
                {
                    String replyAllValue = (String)parser.getTag("replyAll", ruleParse);
                    // replyAll is set here only for an explicit "true"; otherwise it stays null
                    // and advanceDialog asks the question.
                    if (replyAllValue.equals("true")) {
                      replyAll = "true";
                    }

                    loadLastReceivedEmail();
                    // With no cached subject, no received email is known; the loop is left with
                    // the default "say that again" response.
                    if(lastReceivedSubject == null) {
                        break;
                    }
                    
                    // a "reply" is not meant for the last email if a text, XMPP or Twitter
                    // recipient was named or such a message arrived later
                    if(pendingText.startsWith("reply")) {
                        // Breaking here, or for a newer text, XMPP or Twitter receive time, leaves
                        // the draft half built with the default response; the stored times are
                        // compared as epoch-style longs against lastReceivedTime.
                        String fromNumber = (String)parser.getTag("textTo", ruleParse);
                        if(!fromNumber.equals("")) {
                            break;
                        }
                        String fromId = (String)parser.getTag("xmppTo", ruleParse);
                        if(!fromId.equals("")) {
                            break;
                        }
                        String time = parent.db.getSetting("lastMessageReceived", true);
                        if(time != null && Long.parseLong(time) > lastReceivedTime) {
                            break;
                        }
                        time = parent.db.getSetting("XmpplastMessageReceived", true);
                        if(time != null && Long.parseLong(time) > lastReceivedTime) {
                            break;
                        }
                        time = parent.db.getSetting("TwitterlastMessageReceived", true);
                        if(time != null && Long.parseLong(time) > lastReceivedTime) {
                            break;
                        }
                        // A single or unknown recipient count means reply-all is pointless, so
                        // "false" is set and advanceDialog skips the question.
                        if(lastReceivedRecipientCount == null || lastReceivedRecipientCount.equals("1")) {
                            replyAll = "false";
                        }
                        // Only the bare reply phrases skip confirmation; any longer phrase, such
                        // as one carrying dictated words, makes sendEmail ask first.
                        if(pendingText.equals("reply") || 
                                pendingText.equals("reply by email") ||
                                pendingText.equals("reply all") ||
                                pendingText.equals("reply to all")) {
                            confirmPending = false;
                        } else {
                            confirmPending = true;
                        }
                    }
                    // Avoids a double prefix: "RE: lunch" is kept as it is, while "lunch" becomes
                    // "Re: lunch".
                    if(lastReceivedSubject.toLowerCase().startsWith("re:")) {
                        subject = lastReceivedSubject;
                    } else {
                        subject = "Re: " + lastReceivedSubject;
                    }
                    // The reply goes to the cached sender; the name is kept for the recording
                    // prompt and the confirmation text.
                    toAddresses.add(lastReceivedFromAddress);
                    contactNames.add(lastReceivedFromName);
                } else {
                    subject = "";
                    emailId = (String)parser.getTag("emailID", ruleParse);
                }
                messageLines = new ArrayList();
                attachmentUri = null;
                attachmentPath = null;
                attachmentMimeType = null;
                responseMode = modeIdentifier;

                String emailTo = (String)parser.getTag("emailTo", ruleParse);
                String emailSubject = (String)parser.getTag("emailSubject", ruleParse);
                String emailMessage = (String)parser.getTag("emailMessage", ruleParse);

                // With sendList "true" and a non-empty active list, the list text is appended to
                // the spoken message, after a newline when the message already has text.
                boolean includeList = ((String)parser.getTag("sendList", ruleParse)).equals("true");
                String summary;
                if(includeList && parent.activeList != null && parent.activeList.size() > 0) {
                    summary = TextUtil.listToText(parent.activeList);
                    if(!emailMessage.equals("")) {
                        emailMessage += "\n";
                    }
                    emailMessage += summary;
                }

                // Resolves a recipient named in the opening command the same way addrecipient
                // does; pendingRule is set to empty for the selector case, so after a pick
                // listItemSelected calls advanceDialog.
                if(!emailTo.equals("")) {

                    String id = (String)parser.getTag("ID", ruleParse);
                    String groupId = (String)parser.getTag("groupID", ruleParse);
                    ArrayList matches;
                    String contactName;
                    
                    ccType = (String)parser.getTag("CC", ruleParse);
                    if(!id.equals("")) {
                        String ids = (String) parser.getTag("IDs", ruleParse);
                        if(!ids.equals("")) {
                            pendingRule = "";
                            parent.addChatLine(pendingText, 1);
                            responseText = getResponse(modeName + "/" + responseId, 16);
                            String contactName2 = (String) parser.getTag("contactname", ruleParse);
                            responseText = responseText.replace("&contactname", contactName2);
                            parent.speak(responseText, 0);
                            contactChoices = displayContactSelector(ids, "SelectContact");
                            responseText = "";
                            pendingText = "";
                            responseMode = 0;
                            break;
                        } else {
                            contactName = parent.contacts.getContactName(id);
                            matches = parent.contacts.getEmailAddresses(id);
                            keepMatchingEntry(id, matches);
                            for(Iterator j = matches.iterator(); j.hasNext();)
                            {
                                String[] addressInfo = (String[])j.next();
                                String address = addressInfo[0];
                                if (ccType.equals("cc")){
                                    if(!ccAddresses.contains(address)) {
                                        ccAddresses.add(address);
                                    }
                                } else {
                                    if(!toAddresses.contains(address)) {
                                        toAddresses.add(address);
                                    }
                                }
                            }
                            
                            if(!selectedContactIds.contains(id)) {
                                selectedContactIds.add(id);
                            }
    
                            if(!contactNames.contains(contactName)) {
                                contactNames.add(contactName);
                            }
                            
                            // With no To address after resolving, for example when the contact has
                            // no email address or everything went to CC, the user is told and the
                            // dialog stops here instead of advancing.
                            if(toAddresses.size() == 0) {
                                responseText = getResponse(modeName + "/" +
                                        modeName, 13);
                                responseText = responseText.replace(
                                        "&contactname", contactName);
                                responseMode = 10000;
                                break;
                            }
                        }
                    } else if(!groupId.equals("")) {
                        String groupName2 = (String)parser.getTag("groupname", ruleParse);
                        ArrayList group = parent.groups.getGroupMembers(groupId);
                        for(Iterator k = group.iterator(); k.hasNext();) {
                            String[] groupInfo = (String[])k.next();
                            matches = parent.contacts.getEmailAddresses(groupInfo[1]);
                            keepMatchingEntry(groupInfo[1], matches);
                            for(Iterator j = matches.iterator(); j.hasNext();)
                            {
                                String[] addressInfo = (String[])j.next();
                                String address = addressInfo[0];
                                if (ccType.equals("cc")){
                                    if(!ccAddresses.contains(address)) {
                                        ccAddresses.add(address);
                                    }
                                } else {
                                    if(!toAddresses.contains(address)) {
                                        toAddresses.add(address);
                                    }
                                }
                                if(!selectedContactIds.contains(groupInfo[1])) {
                                    selectedContactIds.add(groupInfo[1]);
                                    String fullName = parent.contacts.getContactName(
                                            groupInfo[1]);
                                    contactNames.add(fullName);
                                }
                            }
                        }
                        if(toAddresses.size() == 0) {
                            responseText = getResponse(modeName + "/" +
                                    modeName, 14);
                            responseText = responseText.replace(
                                    "&groupname", groupName2);
                            responseMode = 10000;
                            break;
                        }
                    } else {
                        // With neither a contact id nor a group id, the spoken emailTo text is
                        // used as the address itself.
                        toAddresses.add(emailTo);
                    }
                   
                   
                    if(isVoice.equals("true")) {
                        logHistory("send a voice email to " + emailTo, pendingText);
                    } else {
                        logHistory("send an email to " + emailTo, pendingText);
                    }
                }

                if(!emailSubject.equals("")) {
                    subject = TextUtil.cleanText(emailSubject);
                }
                // A recording is needed when voice was requested, or for a reply when the cached
                // message has a non-empty URI not starting with "IMG:" and replyBy is not "text",
                // or replyBy is "voice". Any dictated message tag is then ignored, and the echo
                // happens here so advanceDialog does not repeat it.
                if(isVoice.equals("true") || (action.equals("ReplyEmail") &&
                    ((lastReceivedMessageUri != null && !lastReceivedMessageUri.equals("")
                        && !lastReceivedMessageUri.startsWith("IMG:") && !replyBy.equals("text")) || replyBy.equals("voice")))) {
                    parent.addChatLine(pendingText, 1);
                    responseText = "";
                    pendingText = "";
                    responseMode = 0;
                } else {
                    if(!emailMessage.equals("")) {
                        messageLines.add(TextUtil.cleanText(emailMessage));
                    }
                }
            }

            // Every parse that was not broken off earlier comes here; a true result means
            // recording started and nothing else should run for this result.
            if (advanceDialog())
                break;
        }

        // Applies the rule chosen by the branch or by advanceDialog; a null rule also switches
        // this mode's grammar off.
        parser.setRule(this, nextRule);
        
        if(nextRule == null) parser.setGrammar(this, null);

        if(isPending && responseMode == -1)
            return false;

        if(!pendingText.equals(""))
            parent.addChatLine(pendingText, 1);

        if(!responseText.equals(""))
            parent.speakInLanguage(responseText, responseMode, currentReadbackLocale, currentRecognitionLanguage);

        // The locales apply only to this response; clearing them returns later responses to the
        // default language.
        currentReadbackLocale = null;
        currentRecognitionLanguage = null;
        return true;
    }

    /**
     * Moves the draft to its next step by checking, in order, reply-all choice, To recipients,
     * recording, subject and message lines, then opening the editor or sending. Returns true only
     * when a voice recording was started. toAddresses must be non-null when this runs.
     */
    public boolean advanceDialog() {
        // replyAll stays null until the user has said whether to reply to all
        if(emailAction.equals("ReplyEmail") && replyAll == null) {
            responseText = getResponse(modeName + "/" + responseId, 22);
            nextRule = "replyall";
            parser.setGrammar(this, emailDetailsRuleName);
            responseMode = modeIdentifier;
        } else {
            if(toAddresses.size() == 0) {
                responseText = getResponse(modeName + "/" + responseId, 23);
                nextRule = "addrecipient";
                parser.setGrammar(this, emailDetailsRuleName);
                responseMode = modeIdentifier;
            } else if(isVoice.equals("true") || (emailAction.equals("ReplyEmail") && ((lastReceivedMessageUri != null && !lastReceivedMessageUri.equals("")
                        && !lastReceivedMessageUri.startsWith("IMG:") && !replyBy.equals("text")) || replyBy.equals("voice")))) {
                // The user's words are echoed before the recording prompt because this path
                // returns before processParseResults would echo them.
                if(!pendingText.equals("")) {
                    parent.addChatLine(pendingText, 1);
                    pendingText = "";
                }
                startVoiceRecording();
                responseText = "";
                // The subject and body of a voice email come from state values, falling back to
                // fixed text; the recording itself is attached when stopVoiceRecording sends.
                subject = currentState.getValue("EmailVoiceMsgSubject");
                if(subject == null) {
                    subject = "Voice Message";
                }
                String msg = currentState.getValue("EmailVoiceMsgText");
                if(msg == null) {
                    msg = "Please listen to the attached recording";
                }
                messageLines.add(msg);
                return true;
            } else {
                if(subject.equals("")) {
                    responseText = getResponse(modeName + "/" + responseId, 0);
                    nextRule = "getsubject";
                    parser.setGrammar(this, emailDetailsRuleName);
                    parser.setDictation(true);
                    responseMode = modeIdentifier;
                    currentRecognitionLanguage = currentState.getValue(SendLanguage);
                } else {
                    if(messageLines.size() == 0) {
                        String promptMode = parent.db.getSetting("PromptEmail", true);
                        if(promptMode == null || promptMode.equals("On")) {
                            responseText = getResponse(modeName + "/" + responseId, 1);
                        } else {
                            responseText = getResponse(modeName + "/" + responseId, 20);
                        }
                        nextRule = "getmessage";
                        parser.setGrammar(this, emailDetailsRuleName);
                        parser.setDictation(true);
                        responseMode = modeIdentifier;
                        currentRecognitionLanguage = currentState.getValue(SendLanguage);
                    } else {
                        // The editor is opened when a stored account will send, that is for a
                        // reply, an explicit account or an existing default account; with none of
                        // these sendEmail goes to the chooser, where the user edits in the mail
                        // app anyway.
                        if(editingMessage) {
                            EmailAccountDb db = new EmailAccountDb(parent);
                            if(emailAction.equals("ReplyEmail") ||
                                    (emailId != null && !emailId.equals("")) ||
                                    db.getDefaultAccountId() != null) {
                                responseText = getResponse(modeName + "/" +
                                        modeName, 18);
                                showConfirmation();
                            } else {
                                sendEmail();
                            }
                            responseMode = 0;
                        } else {
                            responseMode = 0;
                            sendEmail();
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Joins recipient names for speech, with ", " between names and " and " before the last: [X,
     * Y, Z] gives "X, Y and Z", [X, Y] gives "X and Y", and a null list gives "".
     */
    public String joinRecipientNames() {
        String names = "";
        if(contactNames != null) {
            int i = 0;
            for (Object string : contactNames) {
                String name = (String) string;
                if (!names.equals("")) {
                    if (i == contactNames.size() - 1) {
                        names += " and ";
                    } else {
                        names += ", ";
                    }
                }
                names += name;
                ++i;
            }
        }
        return names;
    }
    
    /**
     * Speaks the recording prompt, then does the setup on a worker thread: it waits a second,
     * stops listening, creates a 3GPP microphone recorder shared through
     * ActivityMain.voiceRecorder, mutes speech and recognition, schedules the timeout and
     * countdown, shows the done/cancel list and starts recording.
     */
    private void startVoiceRecording()
    {

        String msg = getResponse(modeName + "/" + responseId, 24);
        msg = msg.replace("&contactname", joinRecipientNames());

        parent.speak(msg, 0);

        new Thread(new Runnable()
        {
            public void run()
            {

                try
                {
                    Thread.sleep(1000);
                }
                catch(Exception e)
                {
                }

                parent.stopListening();
                ActivityMain.voiceRecorder = new MediaRecorder();
                recorder = ActivityMain.voiceRecorder;
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                File extStorage = Environment.getExternalStorageDirectory();
                String extStorDir = extStorage.getAbsolutePath();
                String EVADir = extStorDir + "/EVA";
                String temp = EVADir + "/temp/";
                (new File(temp)).mkdirs();
                // Every recording overwrites this file, so it must be sent before another
                // recording begins.
                voiceFile = new File(temp, "voicemessage.3ga");

                recorder.setOutputFile(voiceFile.getAbsolutePath());
                if(parent != null) parent.pauseSpeech();
                if(service != null) service.host.muteSpeech();
                if(parent != null) parent.pauseRecognition();
                if(service != null) service.host.muteRecognition();
                // The setting is expected as a number, a space and a unit; the text before the
                // first space is the number, so "30 seconds" gives 30.
                String maxSeconds = currentState.getValue("EmailVoiceMsgTimeout");
                if(maxSeconds == null) maxSeconds = "30 seconds";
                int n = maxSeconds.indexOf(" ");
                maxSeconds = maxSeconds.substring(0, n);

                recordingSeconds = Integer.parseInt(maxSeconds);
                timeoutTimer = new Timer();
                try {
                    // The timeout runs recordingSeconds plus 5 seconds after scheduling, which
                    // covers the 4-second wait before recorder.start; with 30 seconds it fires at
                    // 35 seconds.
                    timeoutTimer.schedule(new EmailTimeoutTask(EmailMode.this), (recordingSeconds + 5) * 1000);
                } catch (Exception tx) {
                }
                countdownTimer = new Timer();
                try {
                    // The countdown first runs 5 seconds after scheduling and then every second
                    // until stopVoiceRecording cancels it.
                    countdownTimer.schedule(new EmailCountdownTask(EmailMode.this), 5000, 1000);
                } catch (Exception tx) {
                }
                try
                {
                    recorder.prepare();
                    Thread.sleep(4000);
                }
                catch(Exception e)
                {
                    parent.logException(e);
                }
                
                recordingProgress = -1;


                ArrayList items = new ArrayList();
                // Item 0 is the recording/done entry and item 1 the cancel entry; listItemSelected
                // sends only when item 0 is chosen.
                String item1 = "<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(recordingSeconds) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>";
                items.add(item1);
                String item2 = "<center><br><big><big><b><i><FONT COLOR=\"#DE1111\">CANCEL MESSAGE&nbsp;&nbsp;</FONT></i></b></big></big><br>";
                items.add(item2);
                
                parent.showListDialog(items, 7,
                    self, "SendVoiceEmailMessage");
                
                parent.setMicEnabled(false);
                parent.showPanel("REQUESTS", true);
                
                if(ActivityMain.proximitySensor.isEnabled()) {
                    parent.setVolume(0.8F);
                } else {
                    parent.setVolume(ActivityMain.defaultVolume);
                }
                parent.setRecognizerState(false, false);
                try {
                    recorder.start();
                } catch(Exception x) {
                    println("failed to start recording: " + x.getMessage());
                    parent.logException(x);
                    // When start fails, the recorder is released and audio and listening are
                    // restored without sending anything.
                    stopVoiceRecording(false);
                }
            }

        }
        ).start();
    }

    private void onRecordingStopped()
    {
    }

    
    /**
     * Sends the draft by one of three paths: a reply through the cached account, a new email
     * through the chosen or default account, or an Android chooser when no account exists. Account
     * sends run on worker threads. Returns true once a send or confirmation prompt has begun,
     * false if an exception was caught.
     */
    private boolean sendEmail()
    {
        try
        {
            final EmailAccountDb db = new EmailAccountDb(parent);

            if(emailAction.equals("ReplyEmail")) {

                // Confirmation applies only to replies with confirmPending set, when
                // skipConfirmation is off and ConfirmEmail is On or unset; the body is read back
                // before the question, and the method returns before any contact is marked
                // contacted.
                if(confirmPending && !parent.skipConfirmation) {
                    String confirmSetting = parent.db.getSetting("ConfirmEmail", true);
                    if(confirmSetting == null || confirmSetting.equals("On")) {
                        responseText = TextUtil.joinLines(messageLines);
                        responseText += getResponse(modeName + "/" + modeName, 21);
                        responseText = responseText.replace("&persons", lastReceivedFromName);
                        nextRule = "confirmemail";
                        responseMode = modeIdentifier;
                        parser.setGrammar(this, confEmailRuleName);
                        return true;
                    }
                }

                new Thread(new Runnable() {
                    public void run() {
                        // The cached fields are read when the thread runs, so the reply uses
                        // whatever received email the cache holds at that moment.
                        final String accountID = lastReceivedAccountRecNum;
                        String messageID = lastReceivedMessageNumber;
                        final String timestamp = lastReceivedTimestamp;
                        final String to = lastReceivedToAddress;
                        String cc = replyAll;
                        String message = TextUtil.joinLines(messageLines);
                        
                        String [] accountInfo = db.getAccount(accountID);

                        // Index 4 of the account record is compared with "EXCHANGE"; for every
                        // other account type the quoted header is appended to the body.
                        if(!accountInfo[4].equals("EXCHANGE")) {
                            message = message + "\r\n" + buildReplyText();
                        } 

                        // mark replied
                        parent.db.putSetting("EmailrepliedToLastMessage", "true");
                        parent.dismissDialogs();
                        db.sendReply(accountID, messageID, timestamp, to, cc, message, attachmentMimeType, attachmentPath, true);
                    }
                }).start();
                // Only the response text is set here; the caller speaks it, while the send
                // finishes in the background.
                responseText = getResponse(modeName + "/" + responseId, 17);
            } else {
                final String accountId;
                // An explicit account from the emailID tag takes precedence over the default
                // account.
                if(emailId.equals("")) {
                    accountId = db.getDefaultAccountId();
                } else {
                    accountId = emailId;
                }
                if(accountId != null) {
                    final String [] accountInfo = db.getAccount(accountId);
                    new Thread(new Runnable() {
                        public void run() {
                            parent.dismissDialogs();
                            db.sendMessage(accountId, toStringArray(toAddresses), toStringArray(ccAddresses), subject, 
                                appendSignature(accountInfo, TextUtil.joinLines(messageLines)), attachmentMimeType, attachmentPath);
                        }
                    }).start();
                    responseText = getResponse(modeName + "/" + responseId, 17);
                } else {
                    responseText = getResponse(modeName + "/" + responseId, 2);
                    // Without any account the chooser is used; the recording is attached only on
                    // this path and switches the MIME type to audio.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    String[] toA = toStringArray(toAddresses);
                    String[] ccA = toStringArray(ccAddresses);
                    intent.putExtra(Intent.EXTRA_EMAIL, toA);
                    intent.putExtra(Intent.EXTRA_CC, ccA);
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, TextUtil.joinLines(messageLines));
                    if(attachmentUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                        intent.setType("audio/3gp");
                    } else {
                        intent.setType("plain/text");
                    }
                    parent.launchIntent(Intent.createChooser(intent, "Choose Email Client"));
                    // Dialogs are dismissed after a fixed 10-second delay, since nothing here
                    // signals when the chooser finishes.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(10000);
                            } catch(Exception x) {}
                            parent.dismissDialogs();
                        }
                    }).start();
                }
            }
            // Runs for every path that did not return for confirmation, before the background
            // sends have finished.
            for (Object id: selectedContactIds) {
                String contactID = (String)id;
                parent.contacts.markContacted(contactID);
            }
            return true;
        }
        catch(Exception e)
        {
          printException(e);
        }
        return false;
    }

    /**
     * Reloads the cached last email only when the stored receive time is newer than the cached
     * one; with the static cache, a newer email loaded by any instance is seen by all of them.
     */
    private void loadLastReceivedEmail() {
        String timeString = parent.db.getSetting("EmaillastMessageReceived", true);
        if(timeString != null && (Long.parseLong(timeString) > lastReceivedTime)) {
            lastReceivedTime = Long.parseLong(timeString);
            lastReceivedFromAddress = parent.db.getSetting("EmaillastReceivedFromAddress", true);
            lastReceivedToAddress = parent.db.getSetting("EmaillastReceivedToAddress", true);
            lastReceivedFromId = parent.db.getSetting("EmaillastReceivedFromID", true);
            lastReceivedFromName= parent.db.getSetting("EmaillastReceivedFromName", true);
            lastReceivedMessage = parent.db.getSetting("EmaillastReceivedMessage", true);
            lastReceivedMessageUri = parent.db.getSetting("EmaillastReceivedMessageUri", true);
            lastReceivedTimestamp = parent.db.getSetting("EmaillastReceivedTimestamp", true);
            lastReceivedSubject = parent.db.getSetting("EmaillastReceivedSubject", true);
            lastReceivedMessageNumber = parent.db.getSetting("EmaillastReceivedMessageNumber", true);
            lastReceivedRecipientCount = parent.db.getSetting("EmaillastReceivedRecipientCount", true);
            lastReceivedAccountRecNum = parent.db.getSetting("EmaillastReceivedEmailAccountRecNum", true);

            String val = parent.db.getSetting("EmailrepliedToLastMessage", true);
            // Only the exact value "true" counts as replied; a missing setting means not replied.
            if(val != null && val.equals("true")) {
                repliedToLastMessage = true;
            } else {
                repliedToLastMessage = false;
            }
            String proximityValue = parent.db.getSetting("EmailcurrentProximity", true);
            ActivityMain.proximitySensor.setProximity(proximityValue.equals("true"));
        }
    }


    /**
     * Opens the message editor on the UI thread with the joined body and the account signature;
     * the account is the explicit one when emailId is set, otherwise the default.
     */
    public void showConfirmation() {
        EmailAccountDb db = new EmailAccountDb(parent);

        final String [] accountInfo = db.getAccount(emailId.equals("")?
                db.getDefaultAccountId(): emailId);
        parent.runOnUiThread(new Runnable() {
            public void run() {
                parent.showMessageEditor(true, EmailMode.this,
                        appendSignature(accountInfo, TextUtil.joinLines(messageLines)));
            }
        });
    }
    
    /**
     * Appends the signature held at index 20 of the account record after a blank line, unless the
     * message already ends with it. "Hi" with signature S gives "Hi\n\nS", and calling again on
     * that result changes nothing, so text coming back from the editor is not signed twice.
     */
    public String appendSignature(String[] accountInfo, String message) {
        if(accountInfo == null) {
            return message;
        }
        String signature = accountInfo[20];
        if(signature != null && !signature.equals("") && !message.endsWith(signature)) {
            message += "\n\n" + signature;
        }
        return message;
    }

    /**
     * Sends an automatic reply when EmailAutoReply text is set and the incoming message does not
     * already contain that text (trimmed, case-insensitive), so a message quoting the auto-reply
     * gets none. Needs at least one From and one To address and uses the first of each.
     */
    public void onEmailReceived(Bundle emailBundle, String from) {
            if (emailBundle != lastBundle) { // prevent duplicates
                lastBundle = emailBundle;
                String accountID = emailBundle.getString("EmailAccountRecNum");
                String [] fromAddressList = emailBundle.getStringArray("fromAddress");
                String [] toAddressList = emailBundle.getStringArray("toAddress");
                String message = emailBundle.getString("message");
                String autoReply = currentState.getSetting("EmailAutoReply", true);
                if(autoReply != null && !autoReply.equals("")) {
                    if(message == null || message.equals("")
                        || !message.trim().toLowerCase().contains(autoReply.trim().toLowerCase())) {

                        if(fromAddressList != null && fromAddressList.length > 0 && toAddressList != null && toAddressList.length > 0) {
                            // The message number comes from messageNumberString, falling back to
                            // the integer messageNumber turned into text.
                            String number = emailBundle.getString("messageNumberString", Integer.toString(emailBundle.getInt("messageNumber")));
                            String timestamp = emailBundle.getString("timestamp");
                            String fromAddress = fromAddressList[0];
                            String toAddress = toAddressList[0];
                            String subject = emailBundle.getString("subject");
                            sendAutoReply(from, accountID, number, timestamp, fromAddress, toAddress, subject);
                        }
                    }
                }
            }
        }

        /**
         * Replies only when the SendEmailAutoReply setting contains the sender tag or the tag is
         * empty, and the reply text is non-empty; the quoted header is built from the incoming
         * message, so timestamp must parse as a long. Sends with no cc and no attachment on a
         * worker thread.
         */
        public void sendAutoReply(String from, final String accountID,
                final String messageID, final String timestamp,
                final String fromAddress, final String toAddress,
                final String subject) {
            String sendFor = currentState.getSetting("SendEmailAutoReply", true);
            if(sendFor != null && (sendFor.contains(from) || from.equals(""))) {
                final String autoReplyText = currentState.getSetting("EmailAutoReply", true);
                if(autoReplyText != null && !autoReplyText.equals("")) {
                    final EmailAccountDb db = new EmailAccountDb(service);
                    new Thread(new Runnable() {
                        public void run() {
                            String[] accountInfo = db.getAccount(accountID);
                            String message = autoReplyText;
                            if(!accountInfo[4].equals("EXCHANGE")) {
                                message = message + "\r\n" +
                                    buildReplyHeader(fromAddress,
                                            Long.parseLong(timestamp),
                                            toAddress,
                                            subject);
                            } 
                            db.sendReply(accountID, messageID, timestamp, toAddress, "", message, null, null, false);
                        }
                    }).start();
                }
            }
        }
    
    /**
     * Starts a fresh draft from outside the speech flow with one recipient: an identifier
     * containing "@" is used as an address for the given contact, anything else as a group id
     * whose members are resolved. Then it prompts and waits on the addrecipient rule.
     */
    public void addRecipient(String identifier, String contactID) {
        emailId = "";
        subject = "";

        messageLines = new ArrayList();
        attachmentUri = null;
        attachmentPath = null;
        attachmentMimeType = null;
        selectedContactIds = new ArrayList();
        contactNames = new ArrayList();
        toAddresses = new ArrayList();
        ccAddresses = new ArrayList();

        if(identifier.contains("@")) {
            toAddresses.add(identifier);
            if(!selectedContactIds.contains(contactID)) {
                selectedContactIds.add(contactID);
                String fullName = parent.contacts.getContactName(contactID);
                contactNames.add(fullName);
            }
        
        } else {
            ArrayList foundContacts = parent.groups.getGroupMembers(identifier);
            for(Iterator k = foundContacts.iterator(); k.hasNext();) {
                String[] entry4 = (String[])k.next();
                ArrayList matches = parent.contacts.getEmailAddresses(entry4[1]);
                keepMatchingEntry(entry4[1], matches);
                for(Iterator j = matches.iterator(); j.hasNext();)
                {
                    String[] addressInfo = (String[])j.next();
                    if(!toAddresses.contains(addressInfo[0])) {
                        toAddresses.add(addressInfo[0]);
                    }
                    if(!selectedContactIds.contains(entry4[1])) {
                        selectedContactIds.add(entry4[1]);
                        String contactName2 = parent.contacts.getContactName(entry4[1]);
                        contactNames.add(contactName2);
                    }
                } 
            }
        }
        String response = getResponse(modeName + "/" + modeName, 6);
        parser.setRule(this, "addrecipient");
        parser.setGrammar(this, emailDetailsRuleName);
        parent.speak(response, modeIdentifier);
    }

    /**
     * Narrows the address list in place to the entry equal to the contact's preferred address;
     * when none matches, every entry is kept. If several entries equal it, the last one found is
     * kept. For example [a, b] with preferred b becomes [b], and with preferred c stays [a, b].
     */
    public void keepMatchingEntry(String id, ArrayList matches) {
        String name = parent.contacts.getPreferredEmail(id);
        String[] match = null;
        for(Object obj: matches) {
            String[] addressEntry = (String[]) obj;
            if(addressEntry[0].equals(name)) {
                match = addressEntry;
            }
        }
        if(match != null) {
            matches.clear();
            matches.add(match);
        }
    } 

    
    /**
     * This constructor only loads the keyword template grammar and registers with the recognition
     * manager; the detail and confirmation grammars are loaded by the VoiceHost constructor.
     */
    public EmailMode(ActivityMain parent, RecognitionManager recognitionManager)
    {
        super(parent, recognitionManager);
        modeIdentifier = 10007;
        modeName = "Email";
        loadKeywordTemplateGrammar();
        recognitionManager.register(this);
    }


    public EmailMode(VoiceHost host, RecognitionManager recognitionManager)
    {
        super(host, recognitionManager);
        modeIdentifier = 10007;

        modeName = "Email";

        try
        {
            loadKeywordTemplateGrammar();
            RuleGrammar ruleGrammar = recognitionManager.loadGrammar(modeName + "/" + modeName + ".jsgf", this);
            ruleGrammars.add(ruleGrammar);

            // The details and confirmation grammars start disabled, and resetGrammarsRemote
            // disables them again.
            emailDetailsGrammar = recognitionManager.loadGrammar(modeName + "/EmailDetails.jsgf", this);
            emailDetailsGrammar.setEnabled(false);
            ruleGrammars.add(emailDetailsGrammar);

            confEmailGrammar = recognitionManager.loadGrammar(modeName + "/ConfEmail.jsgf", this);
            confEmailGrammar.setEnabled(false);
            ruleGrammars.add(confEmailGrammar);
        }
        catch(Exception e)
        {
            // Any failure stops loading at that point and is logged; grammars after the failing
            // one are not loaded.
            host.logError("Failed to load grammar: " + modeName + ".jsgf");
            host.logException(e);
        }
    }


    /**
     * Ends a recording started by startVoiceRecording; it runs only while countdownTimer is set,
     * so once one call has cleared it a later call does nothing. Releases the recorder, restores
     * listening and audio, and with send true attaches the file and sends without confirmation.
     */
    public void stopVoiceRecording(boolean send)
    {
        if(countdownTimer != null) {
            try {
                countdownTimer.cancel();
            } catch (Exception ex) {
            }
            countdownTimer = null;
            if (timeoutTimer != null) {
                try {
                    timeoutTimer.cancel();
                } catch (Exception ex) {
                }
                timeoutTimer = null;
            }
            parent.dismissDialogs();
            try
            {
                // stop can throw when recording never started, and that is ignored so the recorder
                // is still released and the audio state restored.
                recorder.stop();
            }
            catch(Exception e)
            {
            }
            try
            {
                recorder.release();
            }
            catch(Exception e)
            {
            }
            // Release errors are ignored as well, and the shared reference is cleared so no later
            // code reuses the released recorder.
            ActivityMain.voiceRecorder = null;
            parent.resumeListening();
            parent.restoreAudio();
            if(parent != null) {
                parent.refreshState();
            }
            // cancel/done clicked
            if (!send) {
                onRecordingStopped();
            } else {
                // The attachment fields are filled before sendEmail, which picks the path or URI
                // depending on whether an account exists.
                attachmentUri = Uri.fromFile(voiceFile);
                try {
                    attachmentPath = voiceFile.getCanonicalPath();
                    attachmentMimeType = "AUDIO/3GPP";
                    confirmPending = false;
                    sendEmail();
                    parent.speak(responseText, 0);
                } catch (Exception e) {
                    printException(e);
                }
                onRecordingStopped();
            }
        }
    }
    
    /**
     * Handles picks from the list dialogs this mode opened, told apart by the list type: a contact
     * among several matches, a subject or message alternative, or the recording done/cancel list.
     */
    @Override
    public void listItemSelected(String typeOfList, String selectionInfo, int selectedItem) {
        if(typeOfList.equals("SelectContact")) {
            String contactID = (String)contactChoices.get(selectedItem);
            String contactName = parent.contacts.getContactName(contactID);
            // Setting responseId to modeName makes the later lookups use the mode's own response
            // section.
            responseId = modeName;
            ArrayList matches = parent.contacts.getEmailAddresses(contactID);
            keepMatchingEntry(contactID, matches);
            boolean gotAddress = false;
            for(Iterator j = matches.iterator(); j.hasNext();)
            {
                String[] addressInfo = (String[])j.next();
                String address = addressInfo[0];
                if (ccType.equals("cc")){
                    if(!ccAddresses.contains(address)) {
                        ccAddresses.add(address);
                    }
                } else {
                    if(!toAddresses.contains(address)) {
                        toAddresses.add(address);
                    }
                }
                gotAddress = true;
            }
            
            if(!selectedContactIds.contains(contactID)) {
                selectedContactIds.add(contactID);
                contactNames.add(contactName);
            }
            
            // With no To address after the pick the user is told, as in processParseResults;
            // otherwise an empty pendingRule means the pick came from the opening command and the
            // dialog advances, and a non-empty one returns to that rule.
            if(toAddresses.size() == 0) {
                    responseText = getResponse(modeName + "/" +
                            modeName, 13);
                    responseText = responseText.replace(
                            "&contactname", contactName);
                    responseMode = 10000;
            } else {
                if(pendingRule == null || pendingRule.equals("")) {
                    advanceDialog();
                } else {
                    if(gotAddress == false) {
                            responseText = getResponse(modeName + "/" + responseId, 9);
                    } else {
                        responseText = getResponse(modeName + "/" + responseId, 6);
                    }
                    nextRule = pendingRule;
                    parser.setGrammar(this, emailDetailsRuleName);
                    responseMode = modeIdentifier;
                }
            }
            parser.setRule(this, nextRule);
            if (nextRule == null) {
              parser.setGrammar(this, null);
            }

            if(!responseText.equals("")) {
              parent.speak(responseText, responseMode);
            }
        }
        if(typeOfList.equals("getsubject")) {
            // The last alternative is the "say again" entry: the subject rule stays active; any
            // other pick becomes the subject and the dialog moves to the message rule.
            if(selectedItem == recognitionResults.size() - 1) {
                responseText = "Say again";
                parser.setRule(this, typeOfList);
            } else {
                subject = (String)recognitionResults.get(selectedItem);
                subject = TextUtil.cleanText(subject);
                responseText = getResponse(modeName + "/" + modeName, 1);
                parser.setRule(this, "getmessage");
            }
            parser.setGrammar(this, emailDetailsRuleName);
            parser.setDictation(true);
            currentRecognitionLanguage = currentState.getValue(SendLanguage); 
            parent.speakInLanguage(responseText, modeIdentifier, currentReadbackLocale, currentRecognitionLanguage);
            currentReadbackLocale = null;
            currentRecognitionLanguage = null;
        }
        if(typeOfList.equals("getmessage")) {
            // As with dictation, a picked alternative becomes a new line read back according to
            // the PromptEmail and ReadbackEmail settings; picking the last entry only asks to say
            // it again.
            if(selectedItem == recognitionResults.size() - 1) {
                responseText = "Say again";
            } else {
                String message = (String) recognitionResults.get(selectedItem);
                message = TextUtil.cleanText(message);
                messageLines.add(message);
                String promptMode = parent.db.getSetting("PromptEmail", true);
                String readback = parent.db.getSetting("ReadbackEmail", true);
                responseText = "";
                if(readback == null || readback.equals("On")) {
                    responseText = message;
                }
                if(promptMode == null || promptMode.equals("On")) {
                    if(!responseText.equals("")) {
                        responseText += ". ";
                    }
                    responseText += selectEditCancelPhrase;
                    currentReadbackLocale = TextUtil.toLocale(currentState.getValue(ReadLanguage));
                } else {
                    if(responseText.equals("")) {
                        responseText = getResponse(modeName + "/" + modeName,
                                19);
                    } else {
                        currentReadbackLocale = TextUtil.toLocale(currentState.getValue(ReadLanguage));
                    }
                }
            }
            parser.setRule(this, "getmessage");
            parser.setGrammar(this, emailDetailsRuleName);
            parser.setDictation(true);
            currentRecognitionLanguage = currentState.getValue(SendLanguage);
            parent.speakInLanguage(responseText, modeIdentifier, currentReadbackLocale, currentRecognitionLanguage);
            currentReadbackLocale = null;
            currentRecognitionLanguage = null;
        }
        if(typeOfList.equals("SendVoiceEmailMessage")) {
            // Only item 0 sends; any other item cancels the recording.
            final boolean send = (selectedItem == 0);
            try {
                parent.setListVisible(false);
                // selectionInfo carries a chat line index; the higher index is removed first so
                // the lower one still points at the same line.
                int rIndex = Integer.parseInt(selectionInfo);
                if(selectedItem == 0) {
                    parent.removeChatLine(rIndex + 1);
                    parent.removeChatLine(rIndex);
                } else {
                    parent.removeChatLine(rIndex);
                    parent.removeChatLine(rIndex  - 1);
                }
                parent.listClosed(this, typeOfList);
            } catch (Exception ex) {
            }
            // Stopping runs on a new thread; it still runs if the list or chat line handling above
            // threw.
            new Thread(new Runnable() {
                public void run() {
                    stopVoiceRecording(send);
                }
            }).start();
        }
    }

    /**
     * Beyond the base reset, the details and confirmation grammars are disabled so only the main
     * email grammar remains.
     */
    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
        emailDetailsGrammar.setEnabled(false);
        confEmailGrammar.setEnabled(false);
        return;
    }

    /**
     * Discards the draft the same way the spoken cancel does, speaks the cancel response and
     * dismisses dialogs after three seconds.
     */
    @Override
    public void setEditCancel(String text) {
        responseText = getResponse(modeName + "/" + modeName, 8);
        subject="";
        messageLines=new ArrayList();
        attachmentUri=null;
        attachmentPath = null;
        attachmentMimeType = null;
        selectedContactIds = null;
        contactNames = null;
        toAddresses = null;
        ccAddresses = null;
        parser.setGrammar(this, null);
        responseMode = 10000;
        parent.speak(responseText, 0);
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {}
                parent.dismissDialogs();
            }
        }).start();
    }
    
    /**
     * Replaces the whole body with the single text given and sends it; the response is then set to
     * index 17, replacing whatever sendEmail set, and spoken with the current responseMode.
     */
    @Override
    public void setEdittext(String text) {
        messageLines.clear();
        messageLines.add(text);
        sendEmail();
        parser.setGrammar(this, null);
        responseText = getResponse(modeName + "/" + modeName, 17);
        parent.speak(responseText, responseMode);
    }
}

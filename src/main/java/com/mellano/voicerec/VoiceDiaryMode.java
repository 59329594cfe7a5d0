/*
 * Runs the voice journal mode. processParseResults and listItemSelected collect the pieces of an
 * entry's description from recognized speech and list taps. With those pieces the mode either
 * saves a text entry through parent.diaryStore or records audio with MediaRecorder on a background
 * thread. While recording, a two-row list is shown, RecordingCountdownTask updates it every
 * second, and RecordingTimeoutTask ends the recording when time runs out. A tap on the list, the
 * timeout, or a failed start all end in stopRecording, which saves or discards the audio. The
 * CreateDiaryEntry action has to run before the other paths, because it is the only place that
 * creates descriptionParts.
 */
package com.mellano.voicerec;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class VoiceDiaryMode extends VoiceMode {
    /**
     * Grammar name passed to parser.setActiveGrammar to make the details grammar the active one
     * while a description is being collected.
     */
    private static String diaryDetailsName = "com.mellano.DiaryDetails";
    /**
     * Grammar for follow-up description phrases. It stays disabled until needed and is null when
     * grammars were not loaded.
     */
    RuleGrammar detailsGrammar;

    /**
     * Same object as ActivityMain.activeRecorder while a recording runs; stopRecording releases it
     * and clears the static reference.
     */
    MediaRecorder recorder;
    File audioFile;
    Timer timeoutTimer;
    Timer countdownTimer;
    /**
     * List row index of the "RECORDING..." row. It is set to -1 before the list is shown, and
     * RecordingCountdownTask replaces a negative value with the last row index.
     */
    int messageId;
    /**
     * Seconds left to record, read from the timeout setting and lowered by one on each countdown
     * tick, never below zero.
     */
    int remainingSeconds;

    /**
     * Normalized description pieces that are joined into the entry text; an "again" or "select"
     * removes the last one.
     */
    private ArrayList descriptionParts;
    /**
     * Descriptions shown in a match list, index for index with matchIds. Only this list gets the
     * trailing try-again row, so the last index is checked before matchIds is read.
     */
    private ArrayList matchDescriptions;
    private ArrayList matchIds;
    /**
     * Reset to an empty string on each CreateDiaryEntry and passed unchanged to addEntry.
     */
    private String userId;

    /**
     * Result string from diaryStore.addEntry. "-1" selects failure response 6, and any other
     * numeric value is used to rename the audio file.
     */
    String uploadResult;
    /**
     * Copied from the isVoice tag: "true" records audio, while an empty string saves text only and
     * asks for more details.
     */
    String isVoice = "";
    long delayMillis = 4000L;
    /**
     * Lets the anonymous Runnable in startRecording hand this mode to the timer tasks and the
     * list, since inside the Runnable "this" is the Runnable itself.
     */
    VoiceDiaryMode self;

    /**
     * Registers the mode with the recognition manager but loads no grammars, so detailsGrammar
     * stays null for this construction path.
     */
    public VoiceDiaryMode(ActivityMain p_parent, RecognitionManager p_myRecManager) {
        super(p_parent, p_myRecManager);
        modeIdentifier = 10013;
        modeName = "Diary";

        p_myRecManager.registerMode(this);
        self = this;
    }

    // constructor
    public VoiceDiaryMode(VoiceHost p_host, RecognitionManager p_myRecManager) {
        super(p_host, p_myRecManager);
        modeIdentifier = 10013;
        modeName = "Diary";
        self = this;

        try {
            // The keywords "diary" and "journal" are attached to the main grammar, while the
            // details grammar is added disabled so it only listens once the mode switches to it.
            RuleGrammar diaryGrammar = p_myRecManager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
            diaryGrammar.setKeywords(new String[] {"diary", "journal"});
            ruleGrammars.add(diaryGrammar);

            detailsGrammar = p_myRecManager.loadGrammarFile(modeName + "/DiaryDetails.jsgf", this);
            detailsGrammar.setEnabled(false);
            ruleGrammars.add(detailsGrammar);
        }
        catch (Exception e) {
            // If loading fails, the mode is still built, but detailsGrammar may be null, and
            // resetGrammarsRemote skips it.
            p_host.logError("Failed to load grammar: " + modeName + ".jsgf");
            p_host.handleException(e);
        }
    }

    /**
     * Announces response 10, then sets up and starts the recorder on a new thread so the sleeps
     * below do not block the caller.
     */
    private void startRecording() {
        String microphoneMessage = getResponse(modeName + "/" + modeName, 10);
        parent.say(microphoneMessage, 0);

        // Set up and start the recording on a separate thread
        new Thread(new Runnable() {
            public void run() {
                // Wait a bit
                try { Thread.sleep(1000L); } catch (Exception e) { }

                parent.stopRecognition();

                // create new media recorder
                ActivityMain.activeRecorder = new MediaRecorder();
                // Kept in a static field as well as in recorder, so ActivityMain can reach the
                // active recorder.
                recorder = ActivityMain.activeRecorder;

                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and output file, then prepare, then start.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                // set output file
                File sdRoot = Environment.getExternalStorageDirectory();
                String dir = sdRoot.getAbsolutePath().concat("/EVA/journal/");
                new File(dir).mkdirs();
                // Every recording goes to the same file name, so a new one overwrites any temp
                // file that was never renamed.
                audioFile = new File(dir, "Jtemp.3ga");
                recorder.setOutputFile(audioFile.getAbsolutePath());

                if (parent != null) parent.muteRecognition();
                if (service != null) service.engine.muteRecognition();

                if (parent != null) parent.playBeep();
                if (service != null) service.engine.playBeep();

                // Figure out an allowable length of time
                String timeoutString = currentState.getSetting("DiaryVoiceMsgTimeout");
                if (timeoutString == null)
                    timeoutString = "120 seconds";
                // The setting must hold a number followed by a space. For example, "120 seconds"
                // gives 120, and the null default gives the same.
                remainingSeconds = Integer.parseInt(timeoutString.substring(0, timeoutString.indexOf(" ")));

                // Schedule countdown to stop recording
                timeoutTimer = new Timer();
                try {
                    // Three seconds longer than the shown time. For example, 120 seconds schedules
                    // the timeout after 123000 ms.
                    int usTimeout = (remainingSeconds + 3) * 1000;
                    timeoutTimer.schedule(new RecordingTimeoutTask(self), usTimeout);
                }
                catch (Exception e) {
                    // Unimportant
                }

                // Update screen with progress
                countdownTimer = new Timer();
                try {
                    // First tick after 3000 ms, then one tick every second, each lowering
                    // remainingSeconds and redrawing the recording row.
                    countdownTimer.schedule(new RecordingCountdownTask(self), 3000L, 1000L);
                }
                catch (Exception e) {
                    // Unimportant
                }

                try {
                    recorder.prepare();
                    // Wait a bit
                    Thread.sleep(2000L);
                }
                catch (Exception e) {
                    parent.handleException(e);
                }

                // Display message for recording mode
                messageId = -1;
                ArrayList messages = new ArrayList();
                // Row 0 ends the recording and saves it, and row 1 cancels it; clicks come back
                // through listItemSelected under "SaveVoiceDiaryMessage".
                messages.add("<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(remainingSeconds) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
                messages.add("<center><br><big><big><b><i><FONT COLOR=\"#DE1111\">CANCEL JOURNAL ENTRY&nbsp;&nbsp;</FONT></i></b></big></big><br>");
                parent.showList(messages, 7, self, "SaveVoiceDiaryMessage");
                parent.setProcessing(false);
                parent.refreshTab("REQUESTS", true);

                // 0.8 while the device is active, otherwise the app default volume.
                if (ActivityMain.deviceState.isActive()) parent.setVolume((float)0.8);
                else parent.setVolume(ActivityMain.defaultVolume);

                parent.setOpenMic(false, false);

                try {
                    recorder.start();
                }
                catch (Exception e) {
                    println("failed to start recording: " + e.getMessage());
                    parent.handleException(e);
                    // If start fails, the audio is discarded and the timers are cancelled through
                    // the normal stop path.
                    stopRecording(false);
                }
            }
        }).start();
    }

    // Stops the recording and either saves or discards the audio
    public void stopRecording(boolean p_shouldSave) {
        // All stop work runs only while countdownTimer is set. It is cleared at once, so a later
        // call, such as a tap after the timeout has fired, does nothing.
        if (countdownTimer != null) {
            try {
                countdownTimer.cancel();
            }
            catch (Exception e) {
                // Unimportant
            }
            countdownTimer = null;

            if (timeoutTimer != null) {
                // Attempt to cancel
                try {
                    // This also works when the call comes from RecordingTimeoutTask on this
                    // timer's own thread: Timer.cancel lets the running task finish and stops
                    // further runs.
                    timeoutTimer.cancel();
                }
                catch (Exception e) {
                    // Unimportant
                }
                timeoutTimer = null;
            }

            // The recorder is stopped and released even if it never started. Any exception from
            // stop is logged, and release still runs when stop throws.
            parent.endMode(modeIdentifier);

            try {
                recorder.stop();
            }
            catch (Exception e) {
                println("failed to stop recording: " + e.getMessage());
            }
            try {
                recorder.release();
            }
            catch (Exception e) { }

            ActivityMain.activeRecorder = null;

            parent.unmuteRecognition();

            parent.startRecognition();

            if (parent != null) parent.playEndBeep();

            if (!p_shouldSave) {
                try {
                    if (audioFile != null) audioFile.delete();
                }
                catch (Exception e) {
                    // Unimportant
                }

                cleanup();
            }
            else {
                File sdRoot = Environment.getExternalStorageDirectory();
                // The path is rebuilt from the same fixed location startRecording used, instead of
                // being read from audioFile.
                String audioPath = sdRoot.getAbsolutePath().concat("/EVA/journal/Jtemp.3ga");
                String succeedMessage = getResponse(modeName + "/" + modeName, 11);
                // Saves the joined description with the audio path and the MIME type "audio/3gpp";
                // response 11 is kept unless the result is "-1".
                uploadResult = parent.diaryStore.addEntry(TextUtils2.join(descriptionParts), userId, null, audioPath, "audio/3gpp");
                if (uploadResult.equals("-1"))
                    succeedMessage = getResponse(modeName + "/" + modeName, 6);

                // Rename the file properly
                try {
                    // The result must parse as an integer, or the rename is skipped. For example,
                    // "42" turns Jtemp.3ga into J42.3ga, and an existing J42.3ga is deleted first.
                    int id = Integer.parseInt(uploadResult);
                    File tempButNotTemp = new File(audioPath);
                    String newPath = audioPath.replace("temp", uploadResult);
                    File realFile = new File(newPath);
                    if (realFile.exists()) realFile.delete();
                    tempButNotTemp.renameTo(realFile);
                }
                catch (Exception e) {
                    // Unimportant
                }

                parent.say(succeedMessage, 0);
                cleanup();
            }
        }
    }

    private void cleanup() {
    }

    @Override
    public void listItemSelected(String p_ruleName, String p_text, int p_index) {

        // Clicked an exact match to a get description response
        if (p_ruleName.equals("getdescription")) {
            String responseMessage = "";
            // The last row is the try-again entry, which only asks the user to speak again.
            if (p_index == matchDescriptions.size() - 1) {
                responseMessage = "Say again";
            }
            else {
                String description = TextUtils2.normalize((String)matchDescriptions.get(p_index));
                descriptionParts.add(description);
                responseMessage = description + ". " + getResponse(modeName + "/" + modeName, 2);
            }

            // Both cases keep the details grammar exclusive with getdescription pending, so the
            // next utterance adds another piece.
            parser.setPendingRule(this, "getdescription");
            parser.setActiveGrammar(this, diaryDetailsName);
            parser.setExclusive(true);
            parent.say(responseMessage, modeIdentifier);
        }

        if (p_ruleName.endsWith("Wildcards")) {
            // The last item is the try-again entry
            if (p_index == matchDescriptions.size() - 1) {
                String responseMessage = "Say again";
                parser.setPendingRule(this, "getdescription");
                parser.setActiveGrammar(this, diaryDetailsName);
                parser.setExclusive(true);
                parent.say(responseMessage, modeIdentifier);
            }
            else {
                // The piece added comes from the matchIds entry at the tapped index, not from the
                // shown description.
                String description = TextUtils2.normalize((String)matchIds.get(p_index));
                descriptionParts.add(description);

                // A voice entry starts recording after the choice is made, while a text entry is
                // saved at once with response 5, or response 6 on "-1".
                if (isVoice.equals("true")) {
                    startRecording();
                }
                else {
                    String succeedMessage = getResponse(modeName + "/" + modeName, 5);
                    uploadResult = parent.diaryStore.addEntry(TextUtils2.join(descriptionParts), userId, null, null, null);
                    if (uploadResult.equals("-1"))
                        succeedMessage = getResponse(modeName + "/" + modeName, 6);

                    parent.say(succeedMessage, 0);
                }
            }
        }

        if (p_ruleName.equals("SaveVoiceDiaryMessage")) {
            try {
                parent.setListEnabled(false);
                // p_text carries the list row id of the tapped row.
                int id = Integer.parseInt(p_text);

                // A tap on row 0, the recording row, removes it and the cancel row after it. A tap
                // on row 1, the cancel row, removes it and the recording row before it.
                if (p_index == 0) {
                    parent.removeListItem(id + 1);
                    parent.removeListItem(id);
                }
                else {
                    parent.removeListItem(id);
                    parent.removeListItem(id - 1);
                }

                parent.setListHandler(this, p_ruleName);
            }
            catch (Exception e) {
                // Ignored
            }

            // Stop the recording on a separate thread; the first item saves it
            new Thread(new Runnable() {
                public void run() {
                    // Only a tap on row 0 saves; a tap on the cancel row discards the audio.
                    stopRecording(p_index == 0);
                }
            }).start();
        }
    }

    @Override
    public boolean processParseResults(String p_text,  Vector p_ruleParses, boolean p_finalResult) {
        String responseMessage = "I'm sorry can you say that again?";
        String pendingRule = null;
        String spokenText = "";
        // Stays -1 for a final result unless some branch sets a state. In that case the method
        // returns false without speaking or showing anything.
        int nextState = p_finalResult ? -1 : modeIdentifier;

        // Go through each rule parse that was found
        Iterator iter = p_ruleParses.iterator();
        while (true) {
            if (!iter.hasNext()) {
                // Reached only when the rule parses run out without a break, so the shown text is
                // whatever a branch stored in spokenText, or an empty string.
                p_text = spokenText;
                break;
            }
            RuleParse parse = (RuleParse)iter.next();

            if (!checkRuleParse(parse)) continue;

            String ruleName = parse.getRuleName().getSimpleRuleName();
            String action = (String)parser.getTagValue("action", parse);
            String phoneticResponseID = (String)parser.getTagValue("responseID", parse);
            String cancel = (String)parser.getTagValue("cancel", parse);

            // The cancel tag decides first: "cancel" leaves with response 4 and state 10000, and
            // "select" shows the last match list again.
            if (cancel.equals("cancel")) {
                // User voice command to cancel recording diary
                responseMessage = getResponse(modeName + "/" + modeName, 4);
                parser.setActiveGrammar(this, null);
                nextState = 10000;
                break;
            }

            if (cancel.equals("select")) {
                // Drops the most recent description piece before the user picks again from
                // parent.lastMatchList.
                if (descriptionParts.size() > 0)
                    descriptionParts.remove(descriptionParts.size()-1);
                String varTypeRef = getResponse(modeName + "/" + modeName, 7);
                varTypeRef = varTypeRef.replace("&type", "this sentence");
                
                parser.setActiveGrammar(this, null);
                nextState = 0;
                
                parent.showUserText(p_text, 1);
                parent.say(varTypeRef, 0);

                matchDescriptions = parent.lastMatchList;
                parent.matchListShown = true;
                addTryAgainMsg(matchDescriptions);
                // The rule name becomes the list handler name, so a tap comes back to
                // listItemSelected under this rule.
                parent.showList(matchDescriptions, 6, this, ruleName);

                p_text = ""; // Clear out text, so it doesn't get processed
                responseMessage = "";
                break;
            }

            if (ruleName.equals("getdescription")) {
                String description = (String)parser.getTagValue("entryDescription", parse);

                // If the value for "entryDescription" is provided
                if (!description.equals("")) {
                    // "done" clears the pending rule and does not break, so control falls through
                    // to the action checks below. With pieces already collected, that reaches the
                    // final else, which records or saves.
                    if (description.toLowerCase().equals("done")) {
                        pendingRule = null;
                        parser.setActiveGrammar(this, null);
                    }
                    else if (description.toLowerCase().equals("again") || description.toLowerCase().equals("try again")) {
                        // Undoes the last piece with response 1 when there is one; with nothing to
                        // undo it uses response 3. Both keep asking for details.
                        if (descriptionParts.size() > 0) {
                            descriptionParts.remove(descriptionParts.size() - 1);
                            responseMessage = getResponse(modeName + "/" + phoneticResponseID, 1);

                            parser.setActiveGrammar(this, diaryDetailsName);
                            parser.setExclusive(true);
                            pendingRule = ruleName;
                            nextState = modeIdentifier;
                            break;
                        }
                        else {
                            responseMessage = getResponse(modeName + "/" + phoneticResponseID, 3);

                            parser.setActiveGrammar(this, diaryDetailsName);
                            parser.setExclusive(true);
                            pendingRule = ruleName;
                            nextState = modeIdentifier;
                            break;
                        }
                    }
                    else {
                        String categoryString = TextUtils2.normalize(description);
                        descriptionParts.add(categoryString);

                        // Ask for further details unless a voice note is requested
                        if (isVoice.equals("")) {
                            responseMessage = categoryString + ". " + getResponse(modeName + "/" + phoneticResponseID, 2);
                            parser.setActiveGrammar(this, diaryDetailsName);
                            parser.setExclusive(true);
                            pendingRule = ruleName;
                            nextState = modeIdentifier;
                            break;
                        }
                        else {
                            pendingRule = null;
                            parser.setActiveGrammar(this, null);
                        }
                    }
                }
            }

            if (action.equals("CreateDiaryEntry")) {
                // Clear out the categories we have selected so far
                descriptionParts = new ArrayList();
                userId = "";
                
                isVoice = (String)parser.getTagValue("isVoice", parse);
                String description = (String)parser.getTagValue("entryDescription", parse);

                if (!description.equals("")) {
                    // Each match is a two-element array: index 0 is the shown description and
                    // index 1 is the value stored in matchIds.
                    ArrayList matches = getOtherMatches(p_text, description, parent.diaryDescriptions);
                    // More than one match asks the user to choose, but only for text entries; a
                    // voice entry always takes the spoken description.
                    if (matches.size() > 1 && isVoice.equals("")) {
                        matchDescriptions = new ArrayList();
                        matchIds = new ArrayList();
                        Iterator iterator = matches.iterator();
                        while (iterator.hasNext()) {
                            String[] entry = (String[])iterator.next();
                            matchDescriptions.add(entry[0]);
                            matchIds.add(entry[1]);
                        }

                        responseMessage = getResponse(modeName + "/" + phoneticResponseID, 8);
                        nextState = 0;

                        parent.showUserText(p_text, 1);
                        parent.say(responseMessage, 0);

                        addTryAgainMsg(matchDescriptions);
                        // The handler name becomes "CreateDiaryEntryWildcards", which
                        // listItemSelected matches by its "Wildcards" suffix.
                        parent.showList(matchDescriptions, 6, this, action + "Wildcards");

                        responseMessage = "";
                        p_text = "";
                        break;
                    }
                    else {
                        descriptionParts.add(TextUtils2.normalize(description));
                        
                        if (isVoice.equals("true")) {
                            parent.showUserText(p_text, 1);
                            startRecording();

                            spokenText = "";
                            responseMessage = "";
                            nextState = 0;
                            p_text = "";
                            break;
                        }
                        else {
                            String succeedMessage = getResponse(modeName + "/" + phoneticResponseID, 5);
                            uploadResult = parent.diaryStore.addEntry(TextUtils2.join(descriptionParts), userId, null, null, null);
                            if (uploadResult.equals("-1"))
                                succeedMessage = getResponse(modeName + "/" + phoneticResponseID, 6);

                            responseMessage = succeedMessage;
                            nextState = 10000;
                            spokenText = p_text;
                            break;
                        }
                    }
                }
                else {
                    // No description was spoken, so the mode asks for one, using response 12 for a
                    // voice entry or response 0 for a text entry, and waits on getdescription.
                    nextState = modeIdentifier;
                    if (isVoice.equals("true"))
                        responseMessage = getResponse(modeName + "/" + phoneticResponseID, 12);
                    else
                        responseMessage = getResponse(modeName + "/" + phoneticResponseID, 0);
                    parser.setActiveGrammar(this, diaryDetailsName);
                    parser.setExclusive(true);
                    logHistory("create a new diary entry", p_text);
                    pendingRule = "getdescription";
                    spokenText = p_text;
                }
            }
            else if (descriptionParts.size() == 0) {
                // We do not have an entry yet and we have not heard one, so ask for it
                responseMessage = getResponse(modeName + "/" + phoneticResponseID, 0);
                parser.setActiveGrammar(this, diaryDetailsName);
                parser.setExclusive(true);
                nextState = modeIdentifier;
                pendingRule = "getdescription";
                spokenText = p_text;
            }
            else {
                //  If we have everything we need to create the journal entry already
                //  then go ahead and do so
                String succeedMessage;

                // Pieces are already there, so the description grammar is turned off before
                // recording or saving.
                parser.setActiveGrammar(this, null);
                if (isVoice.equals("true")) {
                    parent.showUserText(p_text, 1);
                    startRecording();

                    spokenText = "";
                    pendingRule = null;
                    responseMessage = "";
                    nextState = 0;
                    p_text = "";
                    break;
                }
                else {
                    succeedMessage = getResponse(modeName + "/" + phoneticResponseID, 5);
                    uploadResult = parent.diaryStore.addEntry(TextUtils2.join(descriptionParts), userId,null, null, null);
                    if (uploadResult.equals("-1"))
                        succeedMessage = getResponse(modeName + "/" + phoneticResponseID, 6);
                    responseMessage = succeedMessage;
                    pendingRule = null;
                    nextState = 10000;
                    spokenText = p_text;
                    break;
                }
            }
        }

        // The pending rule from the loop is passed to the parser, and a null pending rule also
        // clears the active grammar.
        parser.setPendingRule(this, pendingRule);
        if (pendingRule == null)
            parser.setActiveGrammar(this, null);

        // Shows the user's text and speaks the response only when they are not empty. This lets
        // branches that already did so, such as the list and recording paths, blank them out.
        if (!(p_finalResult && nextState == -1)) {
            if (!p_text.equals(""))
                parent.showUserText(p_text, 1);

            if (!responseMessage.equals(""))
                parent.say(responseMessage,nextState);
            return true;
        }
        else return false;
    }

    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
        // Re-disables the details grammar after the base reset, so only the main diary grammar
        // listens. It is null when no grammars were loaded.
        if (detailsGrammar != null)
            detailsGrammar.setEnabled(false);
    }
}

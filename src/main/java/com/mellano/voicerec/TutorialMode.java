/*
 * Runs a numbered, step-by-step voice tutorial as one recognition mode. The current step is kept
 * in shared state under TutorialStep as a number, with an R suffix once that step has been shown.
 * showCurrentStep parses that value, picks the step's response text and fills the screen with a
 * response, optional syntax examples and a selectable option list. startTutorial, resumeTutorial,
 * goToStep and refreshStep set the state and then draw through showCurrentStep, while list
 * selections are passed to TutorialStepRunnable on a new thread. processParseResults handles
 * spoken start, restart, stop and resume commands and the follow-up answers they ask for, using
 * pendingAction and pendingOption to remember which question is open, with the details grammar
 * named as the follow-up grammar.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Relies on inherited members (parent, currentState, parser, ruleGrammars, modeIdentifier,
 * modeName), and sends all screen and speech output through parent.
 */
public class TutorialMode extends VoiceMode
{
    /**
     * Static, so one flag is shared by every TutorialMode instance; each navigation method in this
     * class sets it to false and none here sets it to true.
     */
    static public boolean tutorialRunning = false;
    /**
     * Holds the step value, including its R suffix, that resumeTutorial last redisplayed;
     * resumeTutorial compares against it to avoid redrawing a step that is already on screen.
     */
    String lastStep = "";
    /**
     * Passed to parser.setFollowUpGrammar when a start or restart confirmation is asked, so the
     * user's next reply is matched against the details grammar.
     */
    static String detailsGrammarName = "com.mellano.TutorialDetails";
    /**
     * Reset to false every time a step is drawn; resumeTutorial only skips a redisplay while this
     * is still false.
     */
    boolean stepDone;
    /**
     * Used only in the progress percentage. Steps 0 to 56 each have their own case, and any number
     * from 57 up falls to the completion screen.
     */
    private final int totalSteps = 57;

    static String fontSizeLabel = "FontSize";
    /**
     * Appended as the go-back entry to the option list of every step from 3 onward and to the
     * final list; steps 0 to 2 do not offer it.
     */
    static String previousLabel = "Previous";
    /**
     * Prefix of the next-step entry, shown with the progress percentage, and also appended as the
     * last entry of the name-choice list in the GetName follow-up.
     */
    static String continueLabel = "Continue tutorial";

    /**
     * Action of the question that is awaiting a free answer; processParseResults compares it with
     * StartTutorial and with the GetName prefix.
     */
    String pendingAction;
    /**
     * Option tag of a pending StartTutorial question, either restart or start, which decides how
     * the reply is read.
     */
    String pendingOption;
    /**
     * Loaded disabled by the VoiceHost constructor and disabled again on each grammar reset; it
     * stays null if loading fails or the ActivityMain constructor is used.
     */
    RuleGrammar detailsGrammar;
    /**
     * Candidate names built from the last recognition results; when more than one is heard they
     * are shown as a list for the user to pick from.
     */
    ArrayList matchedNames;

    /**
     * Registers this mode with recMgr but loads no grammars. The VoiceHost constructor does the
     * opposite: it loads grammars but does not register.
     */
    public TutorialMode(ActivityMain mainActivity, RecognitionManager recMgr)
    {
        super(mainActivity, recMgr);
        // Both constructors set the same identifier. processParseResults also uses it as the list
        // flag for responses that wait for an answer.
        modeIdentifier = 10045;
        modeName = "Tutorial";
        recMgr.registerMode(this);
    }

    public TutorialMode(VoiceHost voiceHost, RecognitionManager recMgr)
    {
        super(voiceHost, recMgr);
        modeIdentifier = 10045;
        modeName = "Tutorial";

        try
        {
            // Grammar files are looked up under a folder named after the mode, so the main grammar
            // path is Tutorial/Tutorial.jsgf.
            RuleGrammar gram = recMgr.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
            String[] triggerPhrases = new String[2];
            triggerPhrases[0] = "tutorial";
            triggerPhrases[1] = "tutorials";
            // Both the singular and plural spoken forms are set as keywords on the main grammar
            // only.
            gram.setKeywords(triggerPhrases);
            ruleGrammars.add(gram);

            // If the main grammar throws, this load is skipped as well and detailsGrammar stays
            // null, which is why resetGrammarsRemote checks for null.
            detailsGrammar = recMgr.loadGrammarFile(modeName + "/TutorialDetails.jsgf", this);
            // Left disabled here and added to ruleGrammars so the grammar reset can manage it; it
            // is only referred to by name as a follow-up grammar.
            detailsGrammar.setEnabled(false);
            ruleGrammars.add(detailsGrammar);
        }
        catch (Exception e)
        {
            // Load failures are logged and swallowed, so the mode is still built with whatever
            // grammars were added before the error.
            voiceHost.logError("Failed to load grammar: " + modeName + ".jsgf");
            voiceHost.logException(e);
        }
    }

    // Escapes angle brackets so the text can be shown as HTML
    private String escapeMarkup(String markup)
    {
        // Only angle brackets are replaced, so "call <contact>" becomes "call &lt;contact&gt;".
        // Ampersands are left as they are, and neither replacement adds a bracket, so the order of
        // these two calls does not change the result.
        markup = markup.replace("<", "&lt;");
        markup = markup.replace(">", "&gt;");

        return markup;
    }

    /**
     * Jumps to a step as a first visit. It closes any popup or panel, stops queued speech and
     * stores the bare number, so showCurrentStep uses the step's first-time text and then marks
     * the step with R.
     */
    void goToStep(int stepNumber)
    {
        if (parent.isPopupShown())
            parent.setPopupShown(false);

        if (ActivityMain.panelShown)
            parent.setPanelShown(false);

        // Cleared before the step is stored and drawn, matching the other navigation methods.
        tutorialRunning = false;
        parent.cancelPendingSpeech();
        currentState.setState("TutorialStep", Integer.toString(stepNumber));
        showCurrentStep(false);
    }

    /** Shows the step again in its seen form, e.g. after the name shown in it has changed. */
    void refreshStep(int stepNumber) { goToRepeatStep(stepNumber); }

    /**
     * Stores the step with the R suffix so that showCurrentStep first looks up the repeat text,
     * for example Step5R, falls back to Step5, and for step 5 picks its repeat entry.
     */
    private void goToRepeatStep(int stepNumber)
    {
        tutorialRunning = false;
        parent.cancelPendingSpeech();
        currentState.setState("TutorialStep", Integer.toString(stepNumber) + "R");
        showCurrentStep(false);
    }

    /**
     * With bNext true it advances one step and stores the new bare number; with false it redraws
     * the stored step and marks it as seen. Either way it resets stepDone, turns on the tutorial
     * view and draws the response and the step's lists.
     */
    private void showCurrentStep(boolean bNext)
    {
        stepDone = false;
        parent.setTutorialView(true);

        // A null value, meaning no step has been stored yet, is drawn as step 0.
        String stepNumberS = currentState.getState("TutorialStep");
        if (stepNumberS == null)
            stepNumberS = "0";

        int stepNum = 0;
        boolean bResponse = false;
        try
        {
            // A seen step such as "12R" makes parseInt throw; the catch strips the R and sets
            // bResponse, so "12R" gives stepNum 12 with bResponse true. Any other non-numeric text
            // throws again from inside the catch.
            stepNum = Integer.parseInt(stepNumberS);
        }
        catch (Exception e)
        {
            stepNum = Integer.parseInt(stepNumberS.replace("R", ""));
            bResponse = true;
        }

        // Advancing stores the new bare number, so the next step counts as a first visit; for
        // example "5R" becomes "6" and the response key becomes Step6.
        if (bNext)
        {
            ++stepNum;
            stepNumberS = Integer.toString(stepNum);
            currentState.setState("TutorialStep", stepNumberS);
            // Speech still queued from the previous step is dropped only on this advancing path;
            // the other callers cancel it before they get here.
            parent.cancelPendingSpeech();
        }
        else
        {
            // If first time for this step, mark it as being seen by adding an "R" to it.
            if (!stepNumberS.endsWith("R"))
                currentState.setState("TutorialStep", stepNumberS + "R");
        }

        // Progress uses integer division: step 10 gives 1000 / 57 = 17%, step 56 gives 5600 / 57 =
        // 98%, and step 0 gives 0%. A numbered step never shows 100%, and the completion screen
        // has no next entry.
        String nextPrompt = continueLabel + "  (" + Integer.toString(stepNum * 100 / totalSteps) + "%)";

        // The bare StepN text serves both as the fallback response key and as the list name passed
        // with each option list.
        String stepText = "Step" + Integer.toString(stepNum);

        // On a repeat visit stepNumberS still carries the R, so StepNR is tried first; when that
        // lookup returns text starting with Undefined, the bare StepN key is used. On a first
        // visit the local value has no R even though the stored one now does.
        String response = getResponse(modeName + "/Step" + stepNumberS, -2);
        if (response.startsWith("Undefined"))
            response = getResponse(modeName + "/" + stepText, -2);

        // The recipient text replaces the lowercase placeholder name in several step texts and
        // example phrases; an empty recipient falls back to a fixed default name.
        String mode = GlobalState.recipientText;
        if (mode.equals(""))
            mode = "John";

        // Each case draws the response, then optionally a syntax list and a "Try this/these"
        // heading, then a selectable option list. The case numbers must stay in line with the
        // StepN response entries and with totalSteps.
        switch (stepNum)
        {
            case 0:
            {
                // The first step offers three choices and has neither the previous nor the next
                // entry, so moving on depends on how the selection is handled.
                parent.showResponse(response, 0, 1);

                ArrayList tutorialRecItems = new ArrayList();
                tutorialRecItems.add("Install a third party voice");
                tutorialRecItems.add("Watch Svox voice installation video");
                tutorialRecItems.add("Continue with the tutorial");

                parent.showList(tutorialRecItems, 7, this, stepText);
            }
            break;

            case 1:
            {
                // Step 1 always uses entry 0 of Step1, replacing the text looked up above, so a
                // repeat visit shows the same text as the first visit.
                response = getResponse(modeName + "/" + stepText, 0);
                parent.showResponse(response, 0, 1);
                // The contacts check runs on its own thread, so showCurrentStep returns without
                // waiting for it.
                Thread thread = new Thread(new TutorialContactsCheck(this, this, stepText));
                thread.start();
            }
            break;

            case 2:
            {
                // Step 2 shows entry 0, then has the group mode display the contacts, then shows
                // entry 1 below them; the single option asks for that display again.
                response = getResponse(modeName + "/" + stepText, 0);
                parent.showResponse(response, 0, 1);
                GroupMode groupMode = (GroupMode) parent.groupMode;
                groupMode.display("trueNoMsg");
                ArrayList tutorialRecItems = new ArrayList();
                tutorialRecItems.add("Display my contacts again");

                response = getResponse(modeName + "/" + stepText, 1);
                parent.showResponse(response, 0, 1);
                parent.showList(tutorialRecItems, 7, this, stepText);
            }
            break;

            case 3:
            {
                parent.showResponse(response, 0, 1);

                ArrayList options = new ArrayList();
                options.add("Make font smaller");
                options.add("Make font larger");
                options.add(previousLabel);
                options.add(nextPrompt);

                parent.showList(options, 7, this, stepText);
            }
            break;

            case 4:
            {
                ArrayList options = new ArrayList();

                // The theme pair and the response entry both depend on whether the white theme is
                // available: entry 0 is used with the white theme and entry 1 without it.
                if (ActivityMain.whiteThemeAvailable)
                {
                    response = getResponse(modeName + "/" + stepText, 0);
                    options.add("Soft Blue");
                    options.add("High Contrast White");
                }
                else
                {
                    response = getResponse(modeName + "/" + stepText, 1);
                    options.add("Soft Blue");
                    options.add("Bold Red");
                }

                options.add(previousLabel);
                options.add(nextPrompt);

                parent.showResponse(response, 0, 1);

                parent.showList(options, 7, this, stepText);
            }
            break;

            case 5:
            {
                // A first visit uses entry 0, and a repeat visit uses entry 4; processParseResults
                // reaches the repeat form through goToRepeatStep(5) after a single name has been
                // saved.
                if (!bResponse)
                    response = getResponse(modeName + "/" + stepText, 0);
                else
                    response = getResponse(modeName + "/" + stepText, 4);

                parent.showResponse(response, 0, 1);

                ArrayList options = new ArrayList();
                options.add("Say my new name");
                options.add("Type my new name with the keyboard");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 6:
            {
                // String.replace is case-sensitive, so only the lowercase placeholder in the
                // response is swapped for the recipient's name.
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Tap to say 'call " + mode + "'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 7:
            {
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                // Syntax lines are escaped so their angle-bracket placeholders appear as text.
                // This list is shown with no handler and an empty name, while the option list
                // below names this mode and the step.
                rawMessages.add(escapeMarkup("call <contact> [ at <numbertype> ] [ on speaker ]"));
                parent.showList(rawMessages, 7, null, "");
                // The heading is drawn between the syntax list and the option list, so the order
                // of these calls sets the on-screen layout.
                parent.showText("Try this:", 2);
                ArrayList options = new ArrayList();
                options.add("'call " + mode + " at home using speaker'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 8:
            {
                parent.showResponse(response, 0, 1);
                // Stored reading style names are turned into labels: for example,
                // SpeakSoftlyPrompt becomes WhisperPrompt and then "Whisper and Prompt".
                String readStyle = currentState.getReadingStyle();
                if (readStyle.startsWith("SpeakSoftly"))
                    readStyle = readStyle.replace("SpeakSoftly", "Whisper");

                if (readStyle.endsWith("Prompt"))
                    readStyle = readStyle.replace("Prompt", " and Prompt");

                String altReadStyle = currentState.getAltReadingStyle();
                if (altReadStyle.startsWith("SpeakSoftly"))
                    altReadStyle = altReadStyle.replace("SpeakSoftly", "Whisper");

                if (altReadStyle.endsWith("Prompt"))
                    altReadStyle.replace("Prompt", " and Prompt");

                ArrayList messageOptions = new ArrayList();
                messageOptions.add("Reading Messages : " + readStyle);
                messageOptions.add(previousLabel);
                messageOptions.add(nextPrompt);
                parent.showList(messageOptions, 7, this, stepText);
            }
            break;

            case 9:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 10:
            {
                // Same placeholder swap as step 6, used here so the example command uses the
                // user's actual recipient name.
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("text [ <contact> [ <message> ] ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try this:", 2);
                ArrayList options = new ArrayList();
                options.add("'tell " + mode + " I have not heard from you in awhile'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 11:
            {
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("text [ <contact> [ <message> ] ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try this:", 2);
                ArrayList options = new ArrayList();
                // The example spells out punctuation as words (comma, question mark) as the user
                // would say them.
                options.add("'text " + mode + " hi " + mode + " comma what's up question mark'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 12:
            {
                parent.showResponse(response, 0, 1);
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'hold text messages'");
                options.add("'release text messages'");
                options.add("'stop text messages'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 13:
            {
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( voice | mms ) [ message ] [ <contact> ] ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("Watch a video on voice messaging");
                options.add("'voice message'");
                options.add("'mms " + mode + "'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 14:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("look for <business_type> [ in <city_or_zip> ]"));
                rawMessages.add(escapeMarkup("call <business_name> [ in <city_or_zip> ]"));
                rawMessages.add(escapeMarkup("what's to eat [ in <city_or_zip> ]"));
                rawMessages.add(escapeMarkup("I'm ( hungry | thirsty )"));
                rawMessages.add(escapeMarkup("I need a <business_service>"));
                rawMessages.add(escapeMarkup("where can I <do_something>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'I'm hungry'");
                options.add("'I need a haircut'");
                options.add("'look for sushi restaurants in Los Angeles'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 15:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("[ extended ] weather [ forecast ] [ in <city> ]"));
                rawMessages.add(escapeMarkup("( temperature | wind | humidity | pressure | sky | rain | visibility ) [ in <city> ]"));
                rawMessages.add(escapeMarkup("will it rain <day> [ in <city> ]"));
                rawMessages.add(escapeMarkup("is it going to be hot <day> [ in <city> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'weather'");
                options.add("'what's the extended forecast'");
                options.add("'what's the forecast for Los Angeles'");
                options.add("'is it windy in San Francisco'");
                options.add("'is it going to rain tomorrow'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 16:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("wake me ( at <time> | in <timeamount> )"));
                rawMessages.add(escapeMarkup("set alarm ( at <time> | in <timeamount> )"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'set my alarm for 7am'");
                options.add("'wake me up in 8 hours'");
                options.add("'wake me up in 30 seconds'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 17:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("<at_time> [ <on_day> ] remind me <do_something>"));
                rawMessages.add(escapeMarkup("remind me <do_something> <at_time> [ <on_day> ]"));
                rawMessages.add(escapeMarkup("<in_time_amount> remind me <do_something>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'at 6pm remind me to take my medicine'");
                options.add("'at 9pm on July 31st remind me to call my accountant'");
                options.add("'remind me to go by the post office on friday at 8am'");
                options.add("'every day at 8am remind me to take me medication'");
                options.add("'in 3 hours remind me to walk the dog'");
                options.add("'display my reminders'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 18:
            {
                // After the response, the calendar mode's stored utterance is cleared and its
                // settings prompt is shown, before this step's options.
                parent.showResponse(response, 0, 1);
                ((CalendarMode) parent.scheduleMode).utterance = "";
                ((CalendarMode) parent.scheduleMode).promptCalendarSettings();
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 19:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                // A missing setting counts as Off. The entry that matches the current setting
                // carries the "(default)" marker.
                String alarmStatus = currentState.getState("SpeakCalendarAlarms");
                if ((alarmStatus == null) || (alarmStatus.equals("Off")))
                {
                    options.add("Announce Calendar Event Reminders");
                    options.add("Do not announce Calendar Event Reminders (default)");
                }
                else
                {
                    options.add("Announce Calendar Event Reminders (default)");
                    options.add("Do not announce Calendar Event Reminders");
                }
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 20:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("schedule <event_type> [ for <duration> ] [ with <attendee> ] [ <onphrase> [ for <duration> ] ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'schedule dinner on friday at 7pm'");
                options.add("'schedule lunch on July 31st at 11am for 2 hours'");
                options.add("'schedule dentist next wednesday at 11am'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 21:
            {
                parent.showResponse(response, 0, 1);
                ((CalendarMode) parent.webMode).promptCalendarSettings();
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 22:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("what's next"));
                rawMessages.add(escapeMarkup("what's on my ( agenda | schedule ) [ for <datephrase> ] [ containing <description> ] [ display details ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'what's next'");
                options.add("'what's on my schedule'");
                options.add("'what's on my agenda on July 31st'");
                options.add("'what's on my schedule next week containing lunch, show details'");
                options.add("'show the calendar for July 31st'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 23:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( memo | note ) [ <notedescription> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'memo'");
                options.add("'note I need to start planning my kids birthday party'");
                options.add("'memo purchase that new best selling novel'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 24:
            {
                parent.showResponse(response, 0, 1);
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                // The example phrases say words letter by letter with spaces, as a user would
                // spell them aloud.
                options.add("'note tell j o h n n i e that we need to discuss our vacation'");
                options.add("'memo stop by S p l e n d a supply company'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 25:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("display [ completed ] memos [ for <datephrase> ] [ containing <description> ]"));
                rawMessages.add(escapeMarkup("complete <itemnumber>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'display memos for last week'");
                options.add("'show me memos containing kids'");
                options.add("'list completed notes for last June containing novel'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 26:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("create list [ <listname> ]"));
                rawMessages.add(escapeMarkup("select <listname>"));
                rawMessages.add(escapeMarkup("new item"));
                rawMessages.add(escapeMarkup("add <itemname> [ to <listname> ]"));
                rawMessages.add(escapeMarkup("( display | list ) <listname>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'create list shopping'");
                options.add("'select shopping'");
                options.add("'add bananas'");
                options.add("'list shopping'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 27:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 28:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                // The label joins the formatted assistant name with the current voice name, both
                // read at the moment the step is drawn.
                options.add(TextUtil.formatName(ActivityMain.assistantName) + "'s Voice : " + TextUtil.getVoiceName());
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 29:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("display contacts [ ( named | containing ) <namelike> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'display contacts containing Mary'");
                options.add("'display contacts named John'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 30:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("change ( his | her | their ) nickname [ to <new_nickname> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'change his nick name to my husband'");
                options.add("'change her nick name to my wife'");
                options.add("'change his nick name to speedy'");
                options.add("'change her nick name'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 31:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 32:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("map [ of ] [ [ the nearest ] <location> | <contactname>'s [ home | work ] ] [ showing traffic ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'map'");
                options.add("'map of san francisco showing traffic'");
                options.add("'map of john's place'");
                options.add("'map of the nearest starbucks'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 33:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("[ get ] directions [ to [ the nearest ] <location> | <contactname>'s [ home | work ] ] [ showing traffic ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'get directions'");
                options.add("'directions to san francisco showing traffic'");
                options.add("'get directions to john's place'");
                options.add("'directions to the nearest starbucks'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 34:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( navigate | take me | walk | take the ( bus | train ) ) [ to [ the nearest ] <location> | <contactname>'s [ home | work ] ] [ showing traffic ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'navigate'");
                options.add("'take the train to san francisco'");
                options.add("'walk to john's place'");
                options.add("'take me to the nearest starbucks'");
                options.add("'take me home showing traffic'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 35:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                ArrayList options = new ArrayList();
                options.add("'remember this location'");
                options.add("'remember a location'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 36:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                ArrayList options = new ArrayList();
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 37:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( when | every time | <delaytime> after ) I ( get [ to ] ( <location> | <contactname>'s [ home | work ] ) | leave ( <location> | <contactname>'s [ home | work ] ) | go past ( <location> | <contactname>'s [ home | work ] ) [ heading <direction> ] ) [ ( after | before ) <timeofday> ] remind me <dosomething>"));
                rawMessages.add(escapeMarkup("display location reminders"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("Watch a video on Location based reminders/actions");
                options.add("'when I get to john's place remind me to wish him a happy birthday'");
                options.add("'when I go past walmart remind me to call my wife'");
                options.add("'every time I leave home remind me to put my seat belt on'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 38:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( when | every time | <delaytime> after ) I ( get [ to ] ( <location> | <contactname>'s [ home | work ] ) | leave ( <location> | <contactname>'s [ home | work ] ) | go past ( <location> | <contactname>'s [ home | work ] ) [ heading <direction> ] ) [ ( after | before ) <timeofday> ] <action>"));
                rawMessages.add(escapeMarkup("display location actions"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'every time I get to work activate work profile'");
                options.add("'every time I leave home disable wifi'");
                options.add("'every time I go past walmart heading north after 6pm text my wife I'll be home shortly'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 39:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("find ( hotels | motels ) [ in <city> ] [ for <date> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'find hotels in san francisco for saturday night'");
                options.add("'book a motel in los angeles'");
                options.add("'find a place to stay for July 31st in Boston'");
                options.add("'find accomodation in Miami on July 31st'");
                options.add("'search for a place to stay on August 21st'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 40:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("google [ images of ] <searchphrase>"));
                rawMessages.add(escapeMarkup("search ebay for <searchphrase>"));
                rawMessages.add(escapeMarkup("dictionary <word>"));
                rawMessages.add(escapeMarkup("youtube <searchphrase>"));
                rawMessages.add(escapeMarkup("wikipedia <searchphrase>"));
                rawMessages.add(escapeMarkup("amazon <product>"));
                rawMessages.add(escapeMarkup("wolfram <searchphrase>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'google images of kittens'");
                options.add("'search ebay for sunglasses'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 41:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( calculate | what is ) <mathcalculation>"));
                rawMessages.add(escapeMarkup("( add | subtract | multiply by | divide by ) <nextvalue>"));
                rawMessages.add(escapeMarkup("( calculate | what is ) that ( plus | minus | multiplied by | divided by ) <nextvalue>"));
                rawMessages.add(escapeMarkup("( calculate | what is ) <percent> of that"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'calculate 25 times 18'");
                options.add("'add 120'");
                options.add("'divide that by 3'");
                options.add("'calculate 15% of that'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 42:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("what is <contactname>'s <item_type>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'what is john's address'");
                options.add("'what is mary's email address'");
                options.add("'what is mark's mobile number'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 43:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Watch a video on setting up your email account");
                options.add("'define a new email account'");
                options.add("'display my email accounts'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 44:
            {
                response = response.replace("john", mode);
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("email [ <contact_or_groupname> ] [ subject <subject> [ message <message> ] ] [ using <emailaccount> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try this:", 2);
                ArrayList options = new ArrayList();
                options.add("'email " + mode + "'");
                options.add("'email " + mode + " using gmail'");
                options.add("'email " + mode + " subject what's new'");
                options.add("'email " + mode + " subject lunch message are you free tomorrow question mark'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 45:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Watch Running Tasker Actions Video");
                options.add("Watch Sending phrases back from Tasker to me");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 46:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("<at_time> [ <on_day> ] <action>"));
                rawMessages.add(escapeMarkup("<action> <at_time> [ <on_day> ]"));
                rawMessages.add(escapeMarkup("<in_time_amount> <action>"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'at 6pm enable bluetooth'");
                options.add("'at 9pm on July 31st text john happy birthday'");
                options.add("'every day at 8 am what's the weather'");
                options.add("'in 3 hours latest news'");
                options.add("'display my actions'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 47:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("( enable | disable ) ( screen lock | shake | beep | silent mode | wifi | bluetooth [ mic ] | gps | audio | ( text | call | facebook | twitter ) confirmation | facebook | twitter | car [ mode ] | wake [ mode ] | mobile data | <emailaccount> | <instantmessageaccount> )"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'enable bluetooth'");
                options.add("'disable facebook'");
                options.add("'disable call confirmation'");
                options.add("'enable wifi'");
                options.add("'disable shake'");
                options.add("'disable screen lock'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 48:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("[ latest ] [ market ] ( news | summary ) [ on <news_topic> ]"));
                rawMessages.add(escapeMarkup("what's the [ zulu ] time [ in <city_name_or_zip> ]"));
                rawMessages.add(escapeMarkup("what's the date [ in <city_name_or_zip> ]"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'latest news'");
                options.add("'market summary'");
                options.add("'latest news on Google'");
                options.add("'what's the time in Tokyo'");
                options.add("'what's the zulu time'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 49:
            {
                parent.showResponse(response, 0, 1);
                boolean bShake = currentState.isShakeEnabled();
                ArrayList options = new ArrayList();
                // The shake state and sensitivity are read when the step is drawn, so the labels
                // only change when the step is drawn again.
                options.add("Shake : " + (currentState.isShakeEnabled() ? "On" : "Off"));
                options.add("Shake Sensitivity : " + Integer.toString(currentState.getShakeSensitivity()));
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 50:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Watch a video showing calling contacts with tricky names using a replacement word");
                options.add("'define a replacement word'");
                options.add("'display replacement words'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 51:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("open <appname>"));
                rawMessages.add(escapeMarkup("register an application"));
                rawMessages.add(escapeMarkup("refresh applications"));
                rawMessages.add(escapeMarkup("display applications"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'open gmail'");
                options.add("'register an application'");
                options.add("'refresh applications'");
                options.add("'display applications'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 52:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("open <bookmarkname>"));
                rawMessages.add(escapeMarkup("register a bookmark"));
                rawMessages.add(escapeMarkup("display bookmarks"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("'register a bookmark'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 53:
            {
                parent.showResponse(response, 0, 1);
                ArrayList rawMessages = new ArrayList();
                rawMessages.add(escapeMarkup("car mode"));
                rawMessages.add(escapeMarkup("music"));
                rawMessages.add(escapeMarkup("calls"));
                rawMessages.add(escapeMarkup("custom ( 1 | 2 )"));
                parent.showList(rawMessages, 7, null, "");
                parent.showText("Try these:", 2);
                ArrayList options = new ArrayList();
                options.add("Watch the Car Mode video");
                options.add("'car mode'");
                options.add("'music'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 54:
            {
                // Missing wake display settings are saved with defaults (On for the phrase in the
                // notification, Off for showing heard words) before their labels are built, so
                // later reads find a value.
                String dispWake = currentState.getState("DisplayWakePhrase");
                if (dispWake == null)
                {
                    dispWake = "On";
                    currentState.saveSetting("DisplayWakePhrase", "On");
                }

                String dispWakeWords = currentState.getState("DisplayWakeWords");
                if (dispWakeWords == null)
                {
                    dispWakeWords = "Off";
                    currentState.saveSetting("DisplayWakeWords", "Off");
                }

                parent.showResponse(response, 0, 1);
                boolean bShake = currentState.isShakeEnabled();
                ArrayList options = new ArrayList();
                options.add("Watch the Voice Messaging video using Wake mode");
                // The stored wake-up phrase is formatted by TextUtil.formatPhrase before it is
                // shown in the label.
                options.add("Wake Up Phrase : " + TextUtil.formatPhrase(currentState.getState("WakeUpPhrase"), true));
                options.add("Show wake phrase in notification : " + dispWake);
                options.add("Show what I'm hearing : " + dispWakeWords);
                options.add("'enable wake mode'");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 55:
            {
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Watch the Profiles video");
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            case 56:
            {
                // A missing voice-recognition beep setting is saved as On before it is shown; the
                // two other beep labels show the stored values as they are.
                String beepSettingS = currentState.getState("UseVoiceRecBeep");
                if (beepSettingS == null)
                {
                    beepSettingS = "On";
                    currentState.saveSetting("UseVoiceRecBeep", beepSettingS);
                }
                parent.showResponse(response, 0, 1);
                ArrayList options = new ArrayList();
                options.add("Android Voice Beep : " + beepSettingS);
                options.add("Beep : " + currentState.getState("SpeakBeepSound"));
                options.add("Beep Volume : " + currentState.getState("SpeakBeepVolume"));
                options.add(previousLabel);
                options.add(nextPrompt);
                parent.showList(options, 7, this, stepText);
            }
            break;

            // Reached by any step number without its own case, normally 57 and above. The response
            // comes from the Completed key, and the list is named EndTutorial instead of the step
            // text.
            default: // End of tutorial
                response = getResponse(modeName + "/Completed", -2);
                parent.showResponse(response, 0, 1);

                ArrayList finalOptions = new ArrayList();
                finalOptions.add("My YouTube channel (please subscribe as there are new videos often)");
                finalOptions.add("Watch video on Facebook integration");
                finalOptions.add("Watch video on Twitter integration");
                finalOptions.add("Watch video on Google Talk integration");
                finalOptions.add("Watch video on NFC tag integration");
                finalOptions.add("Watch video on Home Automation");
                // The final list has no next entry; previous is its only navigation option.
                finalOptions.add(previousLabel);
                parent.showList(finalOptions, 7, this, "EndTutorial");
        }
    }

    /**
     * Marks the tutorial as paused without touching TutorialStep, so a later resume or non-restart
     * start carries on from the same step.
     */
    private void pauseTutorial()
    {
        tutorialRunning = false;
        currentState.setState("TutorialMode", "paused");
    }

    /**
     * Marks the tutorial active and redraws the stored step as a repeat visit. A bare number is
     * always redrawn. For a seen value such as "7R" it returns early when that same value was the
     * last one resumed and stepDone is still false. TutorialStep is expected to hold a number,
     * with or without R.
     */
    public void resumeTutorial()
    {
        tutorialRunning = false;
        currentState.setState("TutorialMode", "active");
        String stepS = currentState.getState("TutorialStep");
        int curStep = 0;
        try
        {
            curStep = Integer.parseInt(stepS);
        }
        catch (Exception e)
        {
            // The R is stripped to get the number; only seen steps can take the early return
            // below.
            curStep = Integer.parseInt(stepS.replace("R", ""));
            if (lastStep.equals(stepS) && !stepDone)
                return;
        }

        // Recorded only when the step is actually redrawn, so an early return leaves lastStep
        // unchanged.
        lastStep = stepS;
        goToRepeatStep(curStep);
    }

    /**
     * True restarts at step 0. False continues at the saved step and first speaks entry 2 of the
     * main response when that step is past 0. Both paths close any popup or panel, clear the
     * display and end in showCurrentStep(false).
     */
    public void startTutorial(boolean restartTutorial)
    {
        if (parent.isPopupShown())
            parent.setPopupShown(false);

        if (ActivityMain.panelShown)
            parent.setPanelShown(false);

        // The screen is cleared and queued speech stopped before the step is chosen, so the step
        // is drawn on an empty screen.
        parent.clearDisplay();
        parent.cancelPendingSpeech();
        tutorialRunning = false;
        // The tutorial mode is set to active before drawing, so later start or restart commands
        // ask for confirmation instead of acting at once.
        currentState.setState("TutorialMode", "active");

        String curStep;
        if (restartTutorial)
            currentState.setState("TutorialStep", "0");
        else
        {
            curStep = currentState.getState("TutorialStep");
            // Nothing is spoken for a fresh start, where the step is null, or when the saved step
            // is 0.
            if ((curStep != null) && !curStep.equals("0"))
            {
                String response = getResponse(modeName + "/" + modeName, 2);
                parent.respond(response, 0);
                parent.cancelPendingSpeech();
            }
        }

        // A null saved step is drawn as step 0 by showCurrentStep, which also marks it as seen.
        showCurrentStep(false);
    }

    // User has selected an item from a recognition list
    @Override
    public void listItemSelected(String listName, String context, int selectedItemIdx)
    {
        // Each selection is handled on its own new thread, so this returns at once, and two quick
        // selections can be processed at the same time.
        Thread thread = new Thread(new TutorialStepRunnable(this, listName, context, selectedItemIdx, this));
        thread.start();
    }

    @Override
    public boolean processParseResults(String utterance, Vector results, boolean recOnly)
    {
        // listFlag starts as modeIdentifier, is set to -1 for recognition-only calls so that
        // unmatched input is reported as unhandled, and is set to 0 once a command has been acted
        // on.
        int listFlag = modeIdentifier;
        String displayUtterance = "";
        String responseList = "";

        if (recOnly)
            listFlag = -1;

        // Walks the parses in order; a parse that fails checkRuleParse or carries no handled
        // action is skipped, and the first one handled ends the loop with break.
        Iterator it = results.iterator();
        while (true)
        {
            // When the results run out, the retry prompt is set; for a recognition-only call it is
            // never shown because handled becomes false.
            if (!it.hasNext())
            {
                responseList = "I'm sorry can you say that again?";
                break;
            }

            RuleParse rp = (RuleParse) it.next();

            if (!checkRuleParse(rp))
                continue;

            String ruleName = rp.getRuleName().getSimpleRuleName();
            String action = (String) parser.getTagValue("action", rp);
            // getanyresponse is the free answer to an open question. The utterance is shown, both
            // follow-ups are cleared, and pendingAction then decides what the answer means.
            if (ruleName.equals("getanyresponse"))
            {
                // The utterance is shown here and displayUtterance is cleared, so the final
                // display block does not show it a second time.
                parent.showText(utterance, 1);
                displayUtterance = "";

                String any = (String) parser.getTagValue("anyresponse", rp);
                parser.setFollowUpGrammar(this, null);
                parser.setFollowUpList(this, null);

                // An answer containing cancel or stop closes any pending question with entry 3 of
                // the main response, whatever was pending.
                if (any.contains("cancel") || any.contains("stop"))
                {
                    responseList = getResponse(modeName + "/" + modeName, 3);
                    listFlag = 0;
                    break;
                }

                if (pendingAction.equals("StartTutorial"))
                {
                    // For restart, an answer with yes restarts from step 0 and anything else
                    // continues at the saved step. For start, an answer containing start restarts
                    // and anything else continues.
                    if (pendingOption.equals("restart"))
                    {
                        if (any.contains("yes"))
                            startTutorial(true);
                        else
                            startTutorial(false);
                    }
                    else
                        if (pendingOption.equals("start"))
                        {
                            if (any.contains("start"))
                                startTutorial(true);
                            else
                                startTutorial(false);
                        }

                    // startTutorial has already drawn the step, so no response text is added.
                    listFlag = 0;
                    responseList = "";
                    break;
                }
                else
                    if (pendingAction.startsWith("GetName"))
                    {
                        // The candidate names come from the parent's last recognition results, not
                        // from this parse.
                        matchedNames = TextUtil.toNameList(parent.lastResults);
                        listFlag = 0;
                        // Several candidates are offered as a list named after pendingAction.
                        // Entry 3 of Step5 is spoken first, addTryAgainMsg adjusts the list, and
                        // continueLabel is appended last.
                        if (matchedNames.size() > 1)
                        { // Several candidate names: let the user pick one
                            responseList = getResponse(modeName + "/Step5", 3);
                            parent.respond(responseList, 0);
                            addTryAgainMsg(matchedNames);
                            matchedNames.add(continueLabel);
                            parent.showList(matchedNames, 6, this, pendingAction);
                        }
                        else
                        { // Single matched name
                            // A single candidate is saved as the name right away. Listening is
                            // stopped on the UI thread, and step 5 is redrawn as a repeat visit,
                            // which picks its entry 4 text.
                            currentState.setName((String) matchedNames.get(0));
                            parent.runOnUiThread(new TutorialStopListening(this));
                            goToRepeatStep(5);
                        }

                        displayUtterance = "";
                        responseList = "";
                        break;
                    }
                else
                    displayUtterance = "";
            }
            else
                displayUtterance = utterance;

            // A parse whose action is not StartTutorial is not handled, and the loop moves on to
            // the next result.
            if (action.equals("StartTutorial"))
            {
                parent.cancelPendingSpeech();
                // Any utterance held from an unmatched free answer is shown before the command
                // runs, then cleared.
                parent.showText(displayUtterance, 1);
                displayUtterance = "";

                // A missing mode counts as stopped, so start and restart then begin from step 0
                // without asking.
                String tutorialMode = currentState.getState("TutorialMode");
                if (tutorialMode == null)
                    tutorialMode = "stopped";

                pendingOption = (String) parser.getTagValue("option", rp);
                // While a tutorial is active or paused, restart and start ask for confirmation
                // with entries 0 and 1, name the details grammar as the follow-up and store
                // pendingAction. listFlag stays modeIdentifier so the question is spoken as
                // awaiting an answer.
                if (pendingOption.equals("restart")) // Restart tutorial
                {
                    if (tutorialMode.equals("active") || tutorialMode.equals("paused"))
                    {
                        responseList = getResponse(modeName + "/" + modeName, 0);
                        parser.setFollowUpGrammar(this, detailsGrammarName);
                        pendingAction = action;
                        listFlag = modeIdentifier;
                        break;
                    }
                    else
                        startTutorial(true);
                }
                else
                    if (pendingOption.equals("start"))
                    {
                        if (tutorialMode.equals("active") || tutorialMode.equals("paused"))
                        {
                            responseList = getResponse(modeName + "/" + modeName, 1);
                            parser.setFollowUpGrammar(this, detailsGrammarName);
                            pendingAction = action;
                            listFlag = modeIdentifier;
                            break;
                        }
                        else
                            startTutorial(true);
                    }
                else
                    if (pendingOption.equals("stop"))
                        pauseTutorial();
                    else
                        startTutorial(false);

                // Reached after restart or start began at once, after stop paused the tutorial, or
                // after any other option continued from the saved step; the step has already been
                // drawn, so no response is added.
                listFlag = 0;
                responseList = "";
                break;
            }
        }

        boolean handled = true;
        // Only a recognition-only call that matched nothing returns false. Every other call shows
        // any utterance still held and any response still set.
        if (recOnly && (listFlag == -1))
            handled = false;
        else
            // Display user text and any response
        {
            if (!displayUtterance.equals(""))
                parent.showText(displayUtterance, 1);

            // The flag passed to respond is modeIdentifier for a confirmation question or the
            // retry prompt, and 0 for the cancel answer.
            if (!responseList.equals(""))
                parent.respond(responseList, listFlag);
        }

        return handled;
    }

    @Override
    public void resetGrammarsRemote()
    {
        // The base reset runs first and the details grammar is disabled afterwards. The null check
        // covers a failed load and the ActivityMain constructor, which loads no grammars.
        super.resetGrammarsRemote();
        if (detailsGrammar != null)
            detailsGrammar.setEnabled(false);
    }
}

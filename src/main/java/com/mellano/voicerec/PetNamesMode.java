/*
 * Runs the voice mode whose modeName is "General": it loads its speech grammars, turns each
 * recognized utterance into a spoken reply or an action, and handles taps and swipes on the lists
 * it shows. processParseResults reads the "action" and "responseID" tags of each parse and either
 * acts or moves on to the next parse. Several steps span two utterances or an utterance and a list
 * tap, using shared fields. dialNumber and useSpeaker pass from a dial request to its
 * confirmation. spokenNames passes from a name capture to the list pick, and petNameList and
 * tipIndexes pass from a shown list to listItemSelected and handleSwipe. The confirm-dial and
 * pet-name grammars start disabled and are switched on only through setActiveGrammar with their
 * target strings.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Uses modeIdentifier 10000; processParseResults also passes that same number to respond as the
 * mode index for follow-up prompts.
 */
public class PetNamesMode
        extends VoiceMode {
    /**
     * List id shared by showPetNameMenu, handleSwipe and listItemSelected, so taps and swipes on
     * the pet-name list come back to this mode.
     */
    static final String PET_NAMES_TAG = "PetNames";
    /**
     * Target passed to setActiveGrammar when the next utterance should be matched against the
     * pet-name capture grammar.
     */
    private static String getPetNameTarget = "com.mellano.GetPetName";

    /**
     * Disabled at load and again in resetGrammarsRemote; it is activated only through
     * confirmDialTarget while a dial request awaits confirmation.
     */
    RuleGrammar confirmDialGrammar;
    /**
     * Cleaned digits of a pending dial, kept from the DialANumber parse until the confirmdial
     * parse; an empty string means no dial is pending.
     */
    String dialNumber;
    RuleGrammar getPetNameGrammar;

    /**
     * Rows of the pet-name list as shown, whose last entry is the "Add a new pet name" row, so
     * only positions below size() - 1 are real names.
     */
    ArrayList petNameList;
    RuleGrammar nameGrammar;
    String pendingText;
    /**
     * Maps each row of the tips list to that line's position among the non-empty lines of
     * Tips/TipMenuList; showTips fills it and listItemSelected reads it.
     */
    ArrayList tipIndexes;
    /**
     * Raw "useSpeaker" tag value; only the exact string "true" turns on CallMode.useSpeaker when
     * the call is placed.
     */
    String useSpeaker;

    private static String confirmDialTarget = "com.mellano.ConfirmDial";

    /**
     * Recognizer alternatives for a spoken pet name, followed by the entry that addTryAgainMsg
     * appends; listItemSelected treats the last position as a retry.
     */
    private ArrayList<String> spokenNames;

    /**
     * Loads every grammar inside one try block, so the first failing load skips all later ones and
     * is only logged. The Generic grammar is loaded but not added to ruleGrammars.
     */
    public PetNamesMode(VoiceHost host, RecognitionManager manager) {
        super(host, manager);
        this.modeIdentifier = 10000;
        this.modeName = "General";
        try {
            loadNameGrammar();
            manager.loadGrammar("Library/Generic.jsgf", this).setKeywords(new String[0]);
            RuleGrammar modeGrammar = manager.loadGrammar(this.modeName + "/" + this.modeName + ".jsgf", this);
            this.ruleGrammars.add(modeGrammar);
            RuleGrammar dialGrammar = manager.loadGrammar(this.modeName + "/Dial.jsgf", this);
            // Gives the dial grammar the single keyword "dial", while the generic and name
            // grammars get an empty keyword array.
            dialGrammar.setKeywords(new String[]{"dial"});
            this.ruleGrammars.add(dialGrammar);
            this.confirmDialGrammar = manager.loadGrammar(this.modeName + "/ConfirmDial.jsgf", this);
            // Kept off until a dial request asks for confirmation, so "yes"/"no" style rules
            // cannot match outside that prompt.
            this.confirmDialGrammar.setEnabled(false);
            this.ruleGrammars.add(this.confirmDialGrammar);
            this.getPetNameGrammar = manager.loadGrammar(this.modeName + "/GetPetName.jsgf", this);
            this.getPetNameGrammar.setEnabled(false);
            this.ruleGrammars.add(this.getPetNameGrammar);
        } catch (Exception e) {
            host.logMessage("Failed to load grammar: " + this.modeName + ".jsgf");
            host.logException(e);
        }
    }

    /**
     * Builds only the name grammar and then registers with the manager. The mode, dial,
     * confirm-dial and pet-name grammars are not loaded here, so confirmDialGrammar and
     * getPetNameGrammar stay null.
     */
    public PetNamesMode(ActivityMain activity, RecognitionManager manager) {
        super(activity, manager);
        this.modeIdentifier = 10000;
        this.modeName = "General";
        loadNameGrammar();
        manager.registerMode(this);
    }

    /**
     * Puts a newline after every line, including the last. For ["a", "b"] it returns "a\nb\n", and
     * an empty list gives "".
     */
    private String joinLines(ArrayList<String> lines) {
        StringBuffer buffer = new StringBuffer();
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            buffer.append(line + "\n");
        }
        return buffer.toString();
    }

    /**
     * Appends the add-new row after the stored names, so that row is always last and handleSwipe
     * and listItemSelected can tell it apart by position.
     */
    public void showPetNameMenu() {
        this.petNameList = this.currentState.getPetNames();
        this.petNameList.add("Add a new pet name");
        this.parent.showList(this.petNameList, 6, this, "PetNames");
    }

    /**
     * A null or empty message falls back to the first PromptForModule response. The one-row list's
     * id "installFromMarketGateway" is what listItemSelected matches to open the store search for
     * the gateway package.
     */
    public void installGatewayPrompt(String message) {
        if ((message == null) || (message.equals(""))) {
            message = getResponse(this.modeName + "/PromptForModule", 0);
        }
        this.parent.respond(message, 0);

        ArrayList<String> list = new ArrayList<String>();
        list.add("BulletProof Gateway Module on Google Play");
        this.parent.showList(list, 6, this, "installFromMarketGateway");
    }

    public void showWhatsNew(boolean upgrade) {
        showTips(upgrade, false);
    }

    /**
     * Builds the tips list in up to three passes over the same text, so rows come out grouped
     * rather than in file order. In normal mode the rows are "(NEW)" lines, then lines containing
     * the version name, then the other lines ending in ")" except "(FAQ)" ones. In FAQ mode only
     * "(FAQ)" lines appear. For lines "A (NEW)", "B (1.2)", "C (FAQ)", "D (x)" and version 1.2,
     * normal mode shows A, B, D with tipIndexes [0, 1, 3], and FAQ mode shows C with [2].
     */
    public void showTips(boolean upgrade, boolean showFaq) {
        int i = 0;
        String defaultVersion = "?";
        String whatsNew = getResponse(this.modeName + "/WhatsNew", -1);
        String intro;
        // When ActivityMain.isUpgraded is set, only the second WhatsNewUpgrade response is spoken
        // and no list is shown. Otherwise the first WhatsNewUpgrade response replaces the usual
        // WhatsNew intro.
        if (upgrade) {
            if (ActivityMain.isUpgraded) {
                String upgradeMsg = getResponse(this.modeName + "/WhatsNewUpgrade", 1);
                this.parent.respond(upgradeMsg, 0);
                return;
            }
            whatsNew = getResponse(this.modeName + "/WhatsNewUpgrade", 0);
        }
        if (showFaq) {
            intro = getResponse(this.modeName + "/DisplayFAQ", -1);
        } else {
            intro = whatsNew;
        }
        this.parent.respond(intro, 0);

        String versionName;
        // The installed versionName is matched as plain text against tip lines. If the package
        // lookup fails it becomes "?", and any tip line containing a question mark then counts as
        // a version line.
        try {
            String packageName = this.parent.getPackageName();
            versionName = this.parent.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = defaultVersion;
        }

        String tips = getResponse("Tips/TipMenuList", -3);
        // StringTokenizer drops empty tokens, so blank lines in TipMenuList are not counted, and
        // every index below counts only non-empty lines.
        StringTokenizer tokenizer = new StringTokenizer(tips, "\n");
        StringBuffer tipsBuffer = new StringBuffer();
        this.tipIndexes = new ArrayList();

        String tip;
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            tip = tokenizer.nextToken();
            if ((tip.contains("(NEW)")) && (!showFaq)) {
                tipsBuffer.append(tip);
                tipsBuffer.append("\n");
                this.tipIndexes.add(Integer.valueOf(index));
            }
            index += 1;
        }

        // The second pass restarts the count at zero so its indexes line up with the first pass
        // for the same lines.
        StringTokenizer tokenizer1 = new StringTokenizer(tips, "\n");
        index = 0;
        while (tokenizer1.hasMoreTokens()) {
            tip = tokenizer1.nextToken();
            if ((tip.contains(versionName)) && (!showFaq)) {
                tipsBuffer.append(tip);
                tipsBuffer.append("\n");
                this.tipIndexes.add(Integer.valueOf(index));
            } else if ((tip.contains("(FAQ)")) && (showFaq)) {
                tipsBuffer.append(tip);
                tipsBuffer.append("\n");
                this.tipIndexes.add(Integer.valueOf(index));
            }
            index += 1;
        }

        // This catch-all pass runs only outside FAQ mode; lines that do not end in ")" are never
        // shown.
        if (!showFaq) {
            StringTokenizer tokenizer2 = new StringTokenizer(tips, "\n");
            while (tokenizer2.hasMoreTokens()) {
                tip = tokenizer2.nextToken();
                if ((!tip.endsWith(")")) || (tip.endsWith("(FAQ)")) || (tip.contains("(NEW)")) || (tip.contains(versionName))) {
                }
                else {
                    tipsBuffer.append(tip);
                    tipsBuffer.append("\n");
                    this.tipIndexes.add(Integer.valueOf(i));
                }
                i += 1;
            }
        }

        // The list id "NewTips" sends row taps to the tip expand and collapse code in
        // listItemSelected.
        tips = tipsBuffer.toString();
        this.parent.showTextList(tips, 6, this, "NewTips");
    }

    /**
     * Reads the NameTemplate.jsgf asset line by line; any read error is ignored and leaves only
     * what was read so far.
     */
    public void loadNameGrammar() {
        StringBuffer programGrammarBuffer = new StringBuffer();
        try {
            InputStream stream = getAssets().open(this.modeName + "/NameTemplate.jsgf");
            InputStreamReader streamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(streamReader, 1024);
            String line = reader.readLine();
            while (line != null) {
                programGrammarBuffer.append(line);
                programGrammarBuffer.append("\n");
                line = reader.readLine();
            }
        } catch (Exception ignored) {
        }

        // A stored WakeUpPhrase setting takes priority over the names held in ActivityMain.
        String wakeupPhrase = this.currentState.getSetting("WakeUpPhrase", true);
        if (wakeupPhrase == null) {
            // The screen's wake-up name, or the assistant's own name until one is set
            wakeupPhrase = ActivityMain.wakeUpName.length() > 0 ? ActivityMain.wakeUpName : ActivityMain.assistantName;
        }
        // The phrase is lowercased and a leading "hey " is removed before cleaning, so "Hey
        // Computer" becomes "computer".
        wakeupPhrase = wakeupPhrase.toLowerCase();
        if (wakeupPhrase.startsWith("hey ")) {
            wakeupPhrase = wakeupPhrase.substring(4);
        }
        wakeupPhrase = TextUtil.cleanPhrase(wakeupPhrase);

        String template = programGrammarBuffer.toString();

        // The cleaned phrase is written back to the static ActivityMain.wakeUpName, so a later
        // call without a stored setting starts from this cleaned form.
        ActivityMain.wakeUpName = wakeupPhrase;
        ActivityMain.wakeUpNameForm = TextUtil.formatPhrase(wakeupPhrase, true);

        // Substitute the wake-up name for the "insertNames" placeholder in the template
        StringBuffer jsgfRuleBuffer = new StringBuffer();
        // Only the first "insertNames" in the template is replaced; the 11 added below is that
        // word's length. For example "<name> = insertNames;" with phrase "computer" becomes
        // "<name> = computer;".
        int tagIndex = template.indexOf("insertNames");
        template = jsgfRuleBuffer.append(template.substring(0, tagIndex)).append(wakeupPhrase).append(template.substring(tagIndex + 11)).toString();
        // With a service, the grammar is parsed here, and on failure the filled-in template is
        // logged and nameGrammar is set to null. Without one, the text goes to
        // loadGrammarTextRemote and nameGrammar is not assigned.
        if (this.service != null) {
            try {
                this.nameGrammar = this.parser.loadGrammarText("NamePhrase.jsgf", template, this);
                this.nameGrammar.setKeywords(new String[0]);
            } catch (Exception e) {
                this.println("Failed to load grammar for Name Phrase");
                this.service.logException(e);
                this.nameGrammar = null;
                this.service.logMessage(template);
            }
        } else {
            this.parser.loadGrammarTextRemote("NamePhrase.jsgf", template, this, new String[0]);
        }
    }

    /**
     * itemTag is the row's position in the displayed list, while itemIndex is its position in
     * petNameList. Only real pet-name rows are handled; the add-new row and other lists return
     * false. A swipe rotates the priority marker and saves the whole list.
     */
    @Override
    public boolean handleSwipe(String listId, String itemTag, int itemIndex, String direction) {
        int index = Integer.parseInt(itemTag);
        String listItem = this.parent.getListItem(index);
        boolean handled = false;
        String newListItem;
        if ((listId.equals("PetNames")) && (itemIndex < this.petNameList.size() - 1)) {
            handled = true;
            // LEFT moves high to medium, medium to low and low to high; any other direction turns
            // the other way. "Rex (low)" swiped LEFT becomes "Rex (high)". A row with no marker
            // falls to the "(high)" replace, which changes nothing, but the row is still saved.
            if (direction.equals("LEFT")) {
                if (listItem.contains("(low)")) {
                    newListItem = listItem.replace("(low)", "(high)");
                } else if (listItem.contains("(medium)")) {
                    newListItem = listItem.replace("(medium)", "(low)");
                } else {
                    newListItem = listItem.replace("(high)", "(medium)");
                }
            } else {
                if (listItem.contains("(low)")) {
                    newListItem = listItem.replace("(low)", "(medium)");
                } else if (listItem.contains("(medium)")) {
                    newListItem = listItem.replace("(medium)", "(high)");
                } else {
                    newListItem = listItem.replace("(high)", "(low)");
                }
            }

            this.parent.setListItem(index, newListItem);
            this.petNameList.set(itemIndex, newListItem);
            this.currentState.savePetNames(this.petNameList);
        }
        return handled;
    }

    /**
     * The dialog id picks the work. After the installFacebook case, the remaining checks are
     * separate if statements, so each one tests the same id in turn.
     */
    @Override
    public void listItemSelected(String dialogID, String itemText, int itemIndex) {
        if (dialogID.startsWith("installFacebook")) {
            Uri uri = Uri.parse("market://search?q=pname:com.facebook.katana");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            this.parent.launchIntent(intent);
        } else {
            String upgradeURL;
            // Each store-search link is chosen from the dialog id, then the ActivityMain.isAvx and
            // isEvan flags, then whether the first row (itemIndex 0) was tapped. Any other row
            // picks the alternate package, which for the "installFromMarketLic" id is the avxfree
            // package.
            if (dialogID.startsWith("installFromMarket")) {
                if (dialogID.equals("installFromMarketGateway")) {
                    upgradeURL = "market://search?q=pname:com.mellano.gateway";
                } else if (dialogID.equals("installFromMarketFlyingHigh")) {
                    upgradeURL = "market://search?q=pname:com.mellano.wallpaper.flyinghigh";
                } else if (ActivityMain.isAvx) {
                    if (itemIndex == 0) {
                        upgradeURL = "market://search?q=pname:com.mellano.voicerec.avx";
                    } else {
                        upgradeURL = "market://search?q=pname:com.mellano.voicerec.avxfree";
                    }
                } else if (ActivityMain.isEvan) {
                    if (itemIndex == 0) {
                        upgradeURL = "market://search?q=pname:com.mellano.voicerec.evan";
                    } else {
                        if (dialogID.equals("installFromMarketLic")) {
                            upgradeURL = "market://search?q=pname:com.mellano.voicerec.avxfree";
                        } else {
                            upgradeURL = "market://search?q=pname:com.mellano.voicerec.evanintern";
                        }
                    }
                } else {
                    if (itemIndex == 0) {
                        upgradeURL = "market://search?q=pname:com.mellano.voicerec";
                    } else {
                        if (dialogID.equals("installFromMarketLic")) {
                            upgradeURL = "market://search?q=pname:com.mellano.voicerec.avxfree";
                        } else {
                            upgradeURL = "market://search?q=pname:com.mellano.voicerec.intern";
                        }
                    }
                }

                Uri uri = Uri.parse(upgradeURL);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                this.parent.launchIntent(intent);
            }

            // itemText carries the row's display position as text. A row that already contains " :
            // <br>" is collapsed back to its title with the bold tags removed. Otherwise the tip's
            // key is looked up through tipIndexes and its detail is appended, so tapping twice
            // toggles a tip. Any failure, such as a non-numeric itemText, leaves the row
            // unchanged.
            if (dialogID.equals("NewTips")) {
                try {
                    int index = Integer.parseInt(itemText);
                    String itemHtml = this.parent.getListItem(index);
                    int i = itemHtml.indexOf(" : <br>");
                    if (i > 0) {
                        // Collapse an expanded tip back to its title
                        itemHtml = itemHtml.substring(0, i).replace("<b>", "").replace("</b>", "");
                    } else {
                        String tipIndex = getResponse("Tips/TipIndex", (Integer) this.tipIndexes.get(itemIndex));
                        String tipDetail = getResponse("Tips/" + tipIndex, -2);
                        itemHtml = "<b>" + itemHtml + "</b> : <br>" + tipDetail + "<br>";
                        String readDetails = this.currentState.getOption("ReadHelpDetails");
                        // Details are read aloud only when the ReadHelpDetails option is "On"; a
                        // detail longer than 300 characters also has its row expanded.
                        if ((readDetails != null) && (readDetails.equals("On"))) {
                            this.parent.respond(tipDetail, -1);
                            if (tipDetail.length() > 300) {
                                this.parent.expandListItem(index);
                            }
                        }
                    }
                    this.parent.setListItem(index, itemHtml);
                    this.parent.listView.setSelectionFromTop(index, 10);
                } catch (Exception ignored) {
                }
            }

            // On a real name, "delete" replaces the entry with the text "removed", speaks a
            // confirmation and saves; any other itemText does nothing. The last row instead arms
            // the pet-name grammar and expects a "getpetname" reply.
            if (dialogID.equals(PET_NAMES_TAG)) {
                if (itemIndex < this.petNameList.size() - 1) {
                    try {
                        if (!itemText.equals("select")) {
                            if (itemText.equals("delete")) {
                                String confirmMsg = getResponse(this.modeName + "/DisplayPetNames", 1);
                                this.petNameList.set(itemIndex, "removed");
                                if (itemText.equals("delete")) {
                                    this.parent.respond(confirmMsg, 10000);
                                }
                                this.currentState.savePetNames(this.petNameList);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    String actionMsg = this.getResponse(this.modeName + "/DisplayPetNames", 2);
                    this.parser.setActiveGrammar(this, getPetNameTarget);
                    this.parser.setExpectedRule(this, "getpetname");
                    this.parent.respond(actionMsg, this.modeIdentifier);
                }
            }

            String itemMsg;
            // Positions past spokenNames are ignored. The last position is the try-again entry and
            // re-arms the capture grammar. Any other pick is saved as "<name> (low)", the parser's
            // expected rule, active grammar and state are cleared, and the refreshed menu is shown
            // again.
            if (dialogID.equals("getpetname")) {
                if (itemIndex >= this.spokenNames.size()) {
                    return;
                }
                if (itemIndex == this.spokenNames.size() - 1) {
                    this.parser.setActiveGrammar(this, getPetNameTarget);
                    this.parser.setExpectedRule(this, dialogID);
                    itemMsg = "Say again";
                    int modeId = this.modeIdentifier;
                    this.parent.respond(itemMsg, modeId);
                } else {
                    String name = this.spokenNames.get(itemIndex);
                    this.petNameList = this.currentState.getPetNames();
                    this.petNameList.add(name + " (low)");
                    this.currentState.savePetNames(this.petNameList);
                    this.parser.setExpectedRule(this, null);
                    this.parser.setActiveGrammar(this, null);
                    this.parser.resetState();
                    itemMsg = getResponse(this.modeName + "/DisplayPetNames", 0);
                    this.parent.respond(itemMsg, 0);
                    this.petNameList = this.currentState.getPetNames();
                    this.petNameList.add("Add a new pet name");
                    this.parent.showList(this.petNameList, 6, this, "PetNames");
                }
            }

            if (dialogID.equals("SelectHomeActivity")) {
                this.parent.selectHomeActivity(itemIndex);
            }
        }
    }

    /**
     * Walks the parses in order. The first parse that passes checkRuleParse and is handled ends
     * the loop with break, while unhandled ones continue to the next. setResult holds the rule to
     * expect from the next utterance, and null means none. If every parse is unhandled, the text
     * echoed is the last unhandled utterance and no reply rule is set.
     */
    @Override
    public boolean processParseResults(String originalText, Vector rules, boolean isFinal) {
        String entry, setResult;
        int modeIndex;
        // A final result starts with mode index -1, and the method returns false if nothing
        // changes it. Handled actions set 0, follow-up prompts set 10000 (this mode's identifier),
        // and farewells set 9998.
        modeIndex = isFinal ? -1 : this.modeIdentifier;
        String response = "I'm sorry can you say that again?";
        String text = originalText, confirmDialVal;
        // Text to echo when no parse handled the utterance
        String unhandledText = "";
        Iterator iterator = rules.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                text = unhandledText;
                setResult = null;
                break;
            }
            RuleParse ruleParse = (RuleParse) iterator.next();
            if (!this.checkRuleParse(ruleParse)) {

            } else {
                entry = ruleParse.getRuleName().getSimpleRuleName();
                String actionVal = (String) this.parser.getTagValue("action", ruleParse);
                String responseIDVal = (String) this.parser.getTagValue("responseID", ruleParse);

                // Repeats the shared sayAgainText and keeps the follow-up mode index.
                if (actionVal.equals("SayAgain")) {
                    response = ActivityMain.sayAgainText;
                    modeIndex = 10000;
                    setResult = null;
                    break;
                }
                // Between 08:00 and 17:59 (getHours above 7 and below 18) a GoodNight request gets
                // the NotQuiteNight reply, so at 14:00 it says NotQuiteNight and at 22:00 it says
                // GoodNight. GoodNight also mutes, stores "IamMuted" as "On" and returns at once,
                // skipping the expected-rule reset at the end.
                if (actionVal.equals("GoodBye")) {
                    modeIndex = 9998;
                    Date currTime = new Date();
                    if ((currTime.getHours() > 7) && (currTime.getHours() < 18) && (responseIDVal.equals("GoodNight"))) {
                        response = this.getResponse(this.modeName + "/NotQuiteNight", -1);
                    } else {
                        response = this.getResponse(this.modeName + "/" + responseIDVal, -1);
                    }
                    this.parent.setListening(false);
                    if (responseIDVal.equals("GoodNight")) {
                        this.parent.showUserText(originalText, 1);
                        this.parent.respond(response, 9998);
                        this.parent.setMuted(true);
                        this.parent.db.setSetting("IamMuted", "On");
                        return true;
                    }
                    setResult = null;
                    break;
                }
                if (actionVal.equals("ReadClipboard")) {

                    // The clipboard is read and spoken later on the UI thread; an empty or
                    // unreadable clipboard speaks the first ReadClipboard response instead. Here
                    // text and response are emptied so the common tail shows and speaks nothing.
                    parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String copiedText = null;
                            try {
                                copiedText = parent.clipboard.getText().toString();
                            } catch (Exception ignored) {
                            }
                            String respText = copiedText;
                            if ((copiedText == null) || (copiedText.equals(""))) {
                                respText = getResponse(modeName + "/ReadClipboard", 0);
                            }
                            parent.respond(respText, -1);
                        }
                    });
                    text = "";
                    response = "";
                    setResult = null;
                    modeIndex = 0;
                    break;
                }
                if (actionVal.equals("WhatsNew")) {
                    this.parent.showUserText(originalText, 1);
                    showWhatsNew(false);
                    text = "";
                    response = "";
                    setResult = null;
                    modeIndex = 0;
                    break;
                }
                if (actionVal.equals("DisplayFAQ")) {
                    this.parent.showUserText(originalText, 1);
                    showTips(false, true);
                    text = "";
                    response = "";
                    setResult = null;
                    modeIndex = 0;
                    break;
                }
                // Enters for every rule except confirmdial, and for confirmdial only when its
                // confirmDial tag is "true". A confirmdial with any other value goes to the final
                // else, which clears the pending number and speaks the third DialANumber response.
                if ((!entry.equals("confirmdial")) || (((String) this.parser.getTagValue("confirmDial", ruleParse)).equals("true"))) {
                    if (entry.equals("getpetname")) {
                        confirmDialVal = (String) this.parser.getTagValue("spokenname", ruleParse);
                        // "cancel" gets the fourth DisplayPetNames response and keeps the
                        // follow-up mode. Any other name copies all recognizer alternatives and
                        // adds the try-again entry. It then shows them under the rule name
                        // "getpetname", which listItemSelected handles.
                        if (!confirmDialVal.equals("cancel")) {
                            // Offer the recognized alternatives as pet name candidates
                            response = getResponse(this.modeName + "/DisplayPetNames", 4);
                            this.spokenNames = new ArrayList<>();
                            for (String alt : (ArrayList<String>) this.parent.spokenAlternatives) {
                                this.spokenNames.add(alt);
                            }
                            modeIndex = 0;
                            this.parent.showUserText(text, 1);
                            this.parent.respond(response, 0);
                            this.addTryAgainMsg(this.spokenNames);
                            this.parent.showList(this.spokenNames, 6, this, entry);
                            text = "";
                            response = "";
                            setResult = null;
                            break;
                        }
                        response = getResponse(this.modeName + "/DisplayPetNames", 3);
                        modeIndex = 10000;
                        setResult = null;
                        break;
                    }
                    if (actionVal.equals("DialANumber")) {
                        // Strips spaces, hyphens and parentheses, then checks that the rest parses
                        // as a long once any "+" is removed. "(555) 123-4567" becomes
                        // "5551234567". On failure the number is cleared and the default apology
                        // is kept.
                        this.dialNumber = ((String) this.parser.getTagValue("numberToDial", ruleParse));
                        this.dialNumber = this.dialNumber.replace(" ", "");
                        this.dialNumber = this.dialNumber.replace("-", "");
                        this.dialNumber = this.dialNumber.replace("(", "");
                        this.dialNumber = this.dialNumber.replace(")", "");
                        try {
                            Long.parseLong(this.dialNumber.replace("+", ""));
                        } catch (Exception e) {
                            this.dialNumber = "";
                            setResult = null;
                            break;
                        }
                        this.useSpeaker = ((String) this.parser.getTagValue("useSpeaker", ruleParse));
                        // When ConfirmCalls is unset or "On", this asks for confirmation and
                        // expects "confirmdial" next, keeping dialNumber and useSpeaker for that
                        // reply. With confirmation off, control falls through and dials at once.
                        confirmDialVal = this.parent.db.getSetting("ConfirmCalls", true);
                        if ((confirmDialVal == null) || (confirmDialVal.equals("On"))) {
                            response = this.getResponse(this.modeName + "/DialANumber", 1).replace("&number", this.dialNumber);
                            setResult = "confirmdial";
                            this.parser.setActiveGrammar(this, this.confirmDialTarget);
                            modeIndex = this.modeIdentifier;
                            break;
                        }
                    }

                    // Dials on an unconfirmed request or on a confirmed confirmdial parse, but
                    // only while a non-empty number is pending. Sleeping 3500 ms blocks the
                    // calling thread between the spoken reply and the call intent. The number is
                    // cleared afterwards so a later confirmation cannot dial it again.
                    if ((actionVal.equals("DialANumber") || entry.equals("confirmdial")) && (this.dialNumber != null) && (!this.dialNumber.equals(""))) {
                        CallMode.useSpeaker = this.useSpeaker.equals("true");
                        modeIndex = 0;
                        response = this.getResponse(this.modeName + "/DialANumber", 0).replace("&number", this.dialNumber);
                        this.parent.showUserText(originalText, 1);
                        this.parent.respond(response, 0);
                        this.logHistory(response.replace("Dialing", "dial"), originalText);
                        text = "";
                        try {
                            Thread.sleep(3500L);

                            Uri uri = Uri.parse("tel:" + this.dialNumber);
                            Intent intent = new Intent("android.intent.action.CALL", uri);
                            this.parent.launchIntent(intent);
                        } catch (Exception ignored) {
                        }
                        this.dialNumber = "";
                        response = "";
                        setResult = null;
                        break;
                    }

                    boolean noPhraseSpoken = false;
                    // "nophrase" stops listening and ends the loop later without a handled action,
                    // replying "okay" with the user name.
                    if (entry.equals("nophrase")) {
                        modeIndex = 0;
                        noPhraseSpoken = true;
                        response = "okay " + ActivityMain.userName;
                        this.parent.setListening(false);
                    }

                    // A numeric item number is handed to selectListItem with the normalized
                    // utterance, and its result is returned directly, skipping the tail. A
                    // non-numeric one breaks with an empty reply. An exception during selection
                    // shows the error and the third response for responseIDVal, then returns
                    // false.
                    if (actionVal.equals("SelectListItem")) {
                        String itemNumberVal = (String) this.parser.getTagValue("itemNumber", ruleParse);
                        String listTypeVal = (String) this.parser.getTagValue("listType", ruleParse);
                        String itemFunctionVal = (String) this.parser.getTagValue("itemFunction", ruleParse);
                        try {
                            int itemNum = Integer.parseInt(itemNumberVal);
                            try {
                                setResult = TextUtil.normalizeText(originalText);
                                boolean ok = this.parent.selectListItem(listTypeVal, itemFunctionVal, itemNum, setResult);
                                return ok;
                            } catch (Exception e) {
                                response = this.getResponse(this.modeName + "/" + responseIDVal, 2);
                                this.parent.showUserText(originalText, 1);
                                this.parent.showErrorMessage(e.getLocalizedMessage());
                            }
                        } catch (Exception e) {
                            setResult = null;
                            response = "";
                            break;
                        }
                        if (!response.equals("")) {
                            this.parent.respond(response, modeIndex);
                        }

                        return false;
                    }
                    // Sharing needs at least one displayed item. The lines are joined with
                    // newlines and sent through a chooser, with a subject picked from the same
                    // isAvx and isEvan flags used for store links.
                    if ((actionVal.equals("ShareList")) && (this.parent.displayedItems != null) && (this.parent.displayedItems.size() > 0)) {

                        String shareText = joinLines(this.parent.displayedItems);

                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        if (ActivityMain.isAvx) {
                            shareIntent.putExtra("android.intent.extra.SUBJECT", "Shared from AVX on Android");
                        } else if (ActivityMain.isEvan) {
                            shareIntent.putExtra("android.intent.extra.SUBJECT", "Shared from EVAN on Android");
                        } else {
                            shareIntent.putExtra("android.intent.extra.SUBJECT", "Shared from EVA on Android");
                        }

                        Intent chooser = Intent.createChooser(shareIntent, "Share...");
                        response = getResponse(this.modeName + "/" + responseIDVal, 0);
                        modeIndex = 0;
                        this.parent.showUserText(originalText, 1);
                        this.parent.respond(response, 0);
                        text = "";
                        this.parent.launchIntent(chooser);
                        response = "";
                        setResult = null;
                        break;
                    } else {
                        if (actionVal.equals("DisplayPetNames")) {
                            response = this.getResponse(this.modeName + "/" + responseIDVal, 0);
                            modeIndex = 0;
                            this.parent.showUserText(originalText, 1);
                            this.parent.respond(response, 0);
                            this.showPetNameMenu();
                            text = "";
                            response = "";
                            setResult = null;
                            break;
                        } else {
                            // While the mode index is still 10000 (a non-final result), the
                            // CanIHelp text is appended to the pending reply, after a comma if the
                            // reply is not empty.
                            if (modeIndex == 10000) {
                                if (!response.equals("")) {
                                    response = response + " ,";
                                }
                                response = response + " " + this.getResponse(this.modeName + "/CanIHelp", -1);
                            }
                            // An unhandled parse records the utterance for echoing and moves on to
                            // the next parse; only "nophrase" ends the loop here.
                            if (!noPhraseSpoken) {
                                // Not handled here; try the next parse
                                unhandledText = originalText;
                                continue;
                            }
                            setResult = null;
                            break;
                        }
                    }
                } else {
                    response = this.getResponse(this.modeName + "/DialANumber", 2);
                    modeIndex = 10000;
                    this.dialNumber = "";
                    setResult = null;
                    break;
                }
            }
        }

        // Setting the expected rule to null also clears the active grammar, so the confirm-dial
        // and pet-name grammars stay active only while their prompt is outstanding.
        this.parser.setExpectedRule(this, setResult);
        if (setResult == null) {
            this.parser.setActiveGrammar(this, null);
        }
        // A final result that no branch gave a mode index returns false so the caller sees it as
        // not handled, and nothing is shown or spoken.
        if ((isFinal) && (modeIndex == -1)) {
            return false;
        }
        if (!text.equals("")) {
            this.parent.showUserText(text, 1);
        }
        if (!response.equals("")) {
            this.parent.respond(response, modeIndex);
        }
        return true;
    }

    /**
     * After the base reset, both prompt-only grammars are switched off again so they match only
     * while their prompt is active.
     */
    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
        this.confirmDialGrammar.setEnabled(false);
        this.getPetNameGrammar.setEnabled(false);
    }
}

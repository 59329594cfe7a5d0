/*
 * Keeps JSGF rule grammars for voice modes and matches spoken text against them, in one of two
 * roles chosen by the constructor. On the activity side most calls go to the bound remote service,
 * and its Bundle replies are rebuilt into RuleParse objects. On the service side grammars are
 * loaded from assets or text into a shared parser that initEngine creates, and they are parsed
 * locally. Each load records the grammar by name, ties it to its mode and adds the mode to
 * recentModes, the ordered list that recognizeSecondPass reorders, walks and updates; wildcard
 * grammars it queues are tried later by recognizeFallback. The many one-line methods at the end
 * map the names modes call onto a few operations, each picking its side by whether mainActivity is
 * null.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.sun.speech.recognition.result.b_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;

/**
 * Several fields start out null: ruleParser until initEngine runs, secondPassModes until
 * recognizeSecondPass creates it, and, depending on the constructor, either the activity fields or
 * the service fields.
 */
public class RecognitionManager {
    /**
     * Set only by the service constructor; the catch blocks of the local parse and load methods
     * log through it.
     */
    BackgroundService backgroundService;
    /**
     * Modes in the order the second pass tries them. Each load appends its mode once, at the end,
     * and a successful parse moves the mode to index 0, so recently matched modes are tried first.
     */
    private ArrayList recentModes;
    /**
     * grammarsByName maps a grammar's file name or given name to its RuleGrammar. modesByName is
     * filled by registerMode and emptied by clearModes, and it is the first place remote replies
     * look up a mode by name.
     */
    Hashtable grammarsByName, modesByName;
    /**
     * Maps the same names as grammarsByName to the mode each grammar was loaded for;
     * recognizeWithGrammar returns this mode with its parse, and the keyword loaders prefer it
     * over a lookup by mode name.
     */
    Hashtable modesByGrammarName;
    AssetManager assetManager;
    ActivityMain mainActivity;
    Activity activity;
    /**
     * secondPassModes holds "text:mode:wildcards" strings already tried, and no constructor
     * creates it. secondPassFallbackModes and secondPassGrammars are parallel lists: entry i of
     * one is the mode of grammar i of the other, and recognizeFallback walks them by that shared
     * index.
     */
    ArrayList secondPassModes, secondPassFallbackModes, secondPassGrammars;
    RecognitionState recognitionState;
    /**
     * Chooses the path that resolveValue and getParseArray take on the activity side: true asks
     * the service, false reads the parse's own tags.
     */
    boolean useRemoteService = true;
    /**
     * Changed through setTestOnly, but only on the activity side; read back by isTestOnly.
     */
    boolean testOnly=false;
    /**
     * loadGrammarFile fills these from each loaded mode's modeIdentifier, using the number beside
     * each field, and recognizeSecondPass reads them to order the modes. Its pairwise ordering
     * rules skip a pair when either mode is null.
     */
    VoiceMode commandMode, //10004
        fallbackMode, //10011
        lastCommandMode, //10010
        confirmMode, //10008
        dictateMode, //10019
        wakeMode, //10024
        wildcardMode, //10006
        openMode, //10025
        callMode, //10017
        replyMode, //10016
        searchMode, //10012
        noteMode, //10003
        messageMode, //10026
        contactMode, //10009
        numberMode, //10030
        startMode; //10000
    /**
     * Shared parser, created and allocated by initEngine. Every local grammar load and
     * enableGrammarByName go through it, so initEngine must run before them.
     */
    b_2 ruleParser;

    /**
     * Activity side: casts the activity to ActivityMain, so any other Activity fails here with
     * ClassCastException. backgroundService and recognitionState stay null.
     */
    public RecognitionManager(Activity theActivity) {
        this.activity = theActivity;
        this.mainActivity = (ActivityMain) this.activity;
        this.grammarsByName = new Hashtable();
        this.modesByGrammarName = new Hashtable();
        this.recentModes = new ArrayList();
        this.secondPassFallbackModes = new ArrayList();
        this.secondPassGrammars = new ArrayList();
        this.modesByName = new Hashtable();
    }

    /**
     * Service side: mainActivity stays null, and the facade methods below test that to run
     * locally. recognitionState is copied from the static BackgroundService field, and the local
     * recognize methods copy it again on each call.
     */
    public RecognitionManager(BackgroundService service) {
        this.backgroundService = service;
        this.recognitionState = BackgroundService.recognitionState;
        this.grammarsByName = new Hashtable();
        this.modesByGrammarName = new Hashtable();
        this.recentModes = new ArrayList();
        this.secondPassFallbackModes = new ArrayList();
        this.secondPassGrammars = new ArrayList();
        this.modesByName = new Hashtable();
    }

    /**
     * Linear search of the activity's recognitionModes by exact modeName; returns null when none
     * matches. It reads mainActivity, so it works only on the activity side.
     */
    public VoiceMode findMode(String modeName) {
        for(Object modeObj : mainActivity.recognitionModes) {
            VoiceMode mode = (VoiceMode)modeObj;
            if(mode.modeName.equals(modeName)) return mode;
        }
        return null;
    }

    /**
     * Lower-cases String results only; lists and null pass through unchanged, so a tag value "Bob"
     * comes back as "bob".
     */
    public Object getParseValue(String tag, RuleParse parse) {
        Object ret = resolveValue(tag, parse);
        if(ret instanceof String) {
            ret = ((String)ret).toLowerCase();
        }
        return ret;
    }

    /**
     * Forwards the load only when the service is both connected and ready; otherwise the call is
     * dropped with no log. A RemoteException is logged and reported through handleServiceFailure.
     */
    public void loadRemoteGrammar(String grammarName, VoiceMode mode, String[] keywords) {
        if (!(!mainActivity.serviceConnected || mainActivity.serviceReady == false)) {
            try {
                mainActivity.remoteService.loadGrammar(grammarName, mode.modeName, mode.modeIdentifier, keywords);
            } catch (RemoteException e) {
                log("Remote call to loadGrammar failed");
                mainActivity.handleServiceFailure();
            }
        }
    }

    /**
     * Asks the service to parse the text with one mode. The reply Bundle holds "Count" and, for
     * each index i, "PackageName"+i, "SimpleGrammarName"+i, "SimpleRuleName"+i and "tags"+i.
     * Unlike recognizeRemote, the Vector holds bare RuleParse objects, not parse and mode pairs.
     */
    public Vector recognizeUsingMode(String text, VoiceMode mode, boolean attemptWildcards) {
        Vector doesRecognize = new Vector();
        try {
            Bundle bundle = mainActivity.remoteService.recognizeUsingMode(text, mode.modeName, attemptWildcards).getExtras();
            if(bundle != null) {
                // A missing "Count" makes parseInt throw NumberFormatException, which the
                // RemoteException handler below does not catch, so it reaches the caller.
                int count = Integer.parseInt(bundle.getString("Count"));
                for (int b=0; b<count; b++) {
                    String index = Integer.toString(b);
                    String packageName = bundle.getString("PackageName" + index);
                    String simpleGrammarName = bundle.getString("SimpleGrammarName" + index);
                    String simpleRuleName = bundle.getString("SimpleRuleName" + index);
                    String[] tags = bundle.getStringArray("tags" + index);
                    RuleName ruleName = new RuleName(packageName, simpleGrammarName, simpleRuleName);
                    // Only the rule name and tags come over the wire, with no parse tree, so later
                    // tag lookups on these parses rely on the tag strings or on the service.
                    RuleParse rp = new RuleParse(ruleName, null);
                    rp.setTags(tags);
                    doesRecognize.add(rp);
                }
                return doesRecognize;
            }
        } catch (RemoteException e) {
            log("Remote call to recognizeUsingMode failed");
            mainActivity.logException(e);
            mainActivity.handleServiceFailure();
        }
        return doesRecognize;
    }

    /**
     * Parses with one named grammar locally, and a null name hands the whole job to
     * recognizeSecondPass. A grammar that is inactive, or whose keywords the text lacks, gives an
     * empty Vector. When wildcards are requested, a grammar without wildcards is skipped as well.
     * A match comes back as the pair {RuleParse, mode from modesByGrammarName}.
     */
    public Vector recognizeWithGrammar(String text, String expectedRule, String grammarName, boolean attemptWildcards) {
        if(grammarName == null) return recognizeSecondPass(text, expectedRule, attemptWildcards);
        Vector doesRecognize = new Vector();
        try {
            // An unknown name gives null here. The NullPointerException on the next line is caught
            // below, so the call ends with an empty result and the exception logged through
            // backgroundService.
            RuleGrammar grammar = (RuleGrammar) grammarsByName.get(grammarName);
            if(!grammar.isActive() || !matchesKeywords(text, grammar)) return doesRecognize;
            if (!attemptWildcards || grammar.isContainsWildcards()) {
                // The flag is set on the shared grammar just before the parse, so it carries this
                // call's wildcard choice into the parse.
                grammar.setWildcardsAreActive(attemptWildcards);
                RuleParse r = grammar.parse(text, expectedRule);
                if (r != null) {
                    Object[] objectOfGrammarModeAndParse = { r, modesByGrammarName.get(grammarName) };
                    doesRecognize.add(objectOfGrammarModeAndParse);
                }
            }
        }
        catch(Exception e) {
            backgroundService.logException(e);
        }
        return doesRecognize;
    }

    /**
     * Activity side of recognize: the service does the recognition and replies in the same Bundle
     * layout as recognizeUsingMode, plus "modeName"+i. Each entry comes back as {RuleParse,
     * VoiceMode}.
     */
    public Vector recognizeRemote(String text, String expectedRule, boolean attemptWildcards) {
        Vector doesRecognize = new Vector();
        try {
            Bundle bundle = mainActivity.remoteService.recognize(text, expectedRule, attemptWildcards).getExtras();
            if(bundle != null) {
                int count = Integer.parseInt(bundle.getString("Count"));
                for (int b=0; b<count; b++) {
                    String index = Integer.toString(b);
                    String packageName = bundle.getString("PackageName" + index);
                    String simpleGrammarName = bundle.getString("SimpleGrammarName" + index);
                    String simpleRuleName = bundle.getString("SimpleRuleName" + index);
                    String[] tags = bundle.getStringArray("tags" + index);
                    RuleName ruleName = new RuleName(packageName, simpleGrammarName, simpleRuleName);
                    RuleParse rp = new RuleParse(ruleName, null);
                    rp.setTags(tags);
                    Object[] objectOfParseAndMode = { rp, null };
                    String mName = bundle.getString("modeName" + index);
                    // The mode name is looked up in modesByName first, then among the activity's
                    // recognitionModes.
                    VoiceMode mode = (VoiceMode) modesByName.get(mName);
                    if(mode == null) {
                        mode = findMode(mName);
                    }
                    int count2 = 0;
                    // While the service is reported disconnected and the mode is still unknown,
                    // both lookups are retried every 500 ms, at most 1200 times. A single entry
                    // can therefore block this thread for up to 600 seconds.
                    while(mode == null && ActivityMain.serviceConnected == false) {
                        if(count2 < 1200) {
                            count2++;
                            try { Thread.sleep(500); } catch(Exception e) {}
                            mode = (VoiceMode) modesByName.get(mName);
                            if(mode == null) {
                                mode = findMode(mName);
                            }
                        }
                        else {
                            break;
                        }
                    }
                    objectOfParseAndMode[1] = mode;
                    // An entry whose mode is still unknown after the wait is dropped, so the
                    // Vector can hold fewer entries than Count.
                    if (mode != null) doesRecognize.add(objectOfParseAndMode);
                }
                return doesRecognize;
            }
        } catch (Exception e) {
            mainActivity.handleServiceFailure();
            mainActivity.showMessage("It appears as though you may have a task manager running that is killing my background service. If so you need to make an exception for me. If not please remove any applications you are no longer using that may contain a background service in order to free up memory. Then restart your device and try to restart it every few days. It will run much better.", 2);
            log("Remote call to recognizeRemote failed");
            mainActivity.logException(e);
        }
        return doesRecognize;
    }

    /**
     * Writes to every side this instance has; on the activity side that is only the activity's
     * log.
     */
    private void log(String s) {
        if(mainActivity != null) mainActivity.log(s);
        if(this.backgroundService != null) this.backgroundService.log(s);
    }

    /**
     * Opens the named asset, parses it as JSGF with the shared parser, enables and commits it,
     * then records it by file name and ties it to the mode. The AssetManager is fetched once, from
     * whichever side exists, and reused. The mode identifier also fills the matching named field:
     * a mode with identifier 10004 becomes commandMode, and a later mode with the same identifier
     * replaces it.
     */
    public synchronized RuleGrammar loadGrammarFile(String FN, VoiceMode mode)
    throws IOException, GrammarException {
        if(assetManager == null) {
            if (activity != null) assetManager = activity.getAssets();
            else if(backgroundService != null) assetManager = backgroundService.getAssets();
        }
        // A missing asset throws IOException here, before anything is recorded.
        InputStream ip = assetManager.open(FN);
        InputStreamReader grammarReader = new InputStreamReader(ip);
        RuleGrammar rg = ruleParser.loadJSGF(grammarReader);
        rg.setEnabled(true);
        ruleParser.commitChanges();
        // A second load under the same file name replaces the earlier grammar and mode entries.
        grammarsByName.put(FN, rg);
        modesByGrammarName.put(FN, mode);
        // A new mode is appended once, at the end, so it is tried last until it first matches.
        if(recentModes.contains(mode) == false) recentModes.add(mode);
        if(mode.modeIdentifier == 10004) commandMode = mode;
        if(mode.modeIdentifier == 10019) dictateMode = mode;
        if(mode.modeIdentifier == 10011) fallbackMode = mode;
        if(mode.modeIdentifier == 10024) wakeMode = mode;
        if(mode.modeIdentifier == 10006) wildcardMode = mode;
        if(mode.modeIdentifier == 10025) openMode = mode;
        if(mode.modeIdentifier == 10017) callMode = mode;
        if(mode.modeIdentifier == 10016) replyMode = mode;
        if(mode.modeIdentifier == 10012) searchMode = mode;
        if(mode.modeIdentifier == 10003) noteMode = mode;
        if(mode.modeIdentifier == 10026) messageMode = mode;
        if(mode.modeIdentifier == 10009) contactMode = mode;
        if(mode.modeIdentifier == 10030) numberMode = mode;
        if(mode.modeIdentifier == 10000) startMode = mode;
        if(mode.modeIdentifier == 10008) confirmMode = mode;
        if(mode.modeIdentifier == 10010) lastCommandMode = mode;
        return rg;
    }

    /**
     * Registers the grammar the same way as loadGrammarFile, but from a string, and it fills none
     * of the named mode fields. A mode loaded only this way therefore never takes part in
     * recognizeSecondPass's ordering rules. The text is encoded and decoded with the platform
     * default charset.
     */
    public synchronized RuleGrammar loadGrammarFromText(String grammarName, String grammarText, VoiceMode mode)
    throws GrammarException {
        ByteArrayInputStream ip = new ByteArrayInputStream(grammarText.getBytes());
        InputStreamReader grammarReader = new InputStreamReader(ip);
        try {
            RuleGrammar rg = ruleParser.loadJSGF(grammarReader);
            rg.setEnabled(true);
            ruleParser.commitChanges();
            grammarsByName.put(grammarName, rg);
            modesByGrammarName.put(grammarName, mode);
            if(recentModes.contains(mode) == false) recentModes.add(mode);
            return rg;
        }
        catch(GrammarException g) {
            log("failed to load grammar");
            backgroundService.logException(g);
            log(grammarText);
            throw g;
        }
    }

    /**
     * Must run before any local load or enable. Calling it again replaces the parser, while the
     * maps keep the grammars loaded into the old one.
     */
    public void initEngine() {
        ruleParser = new b_2();
        ruleParser.allocate();
    }

    /**
     * Activity side: asks the service to enable or disable one grammar of the mode. It returns
     * false when no service is bound, and any exception, not only RemoteException, counts as a
     * service failure.
     */
    public boolean enableGrammar(VoiceMode mode, String grammarName, boolean enable) {
        boolean ret = false;
        if(mainActivity.remoteService != null) {
            try {
                ret = mainActivity.remoteService.enableGrammar(mode.modeName, grammarName, enable);
            } catch (Exception e) {
                log("Remote call to enableGrammar failed");
                if(ActivityMain.debug) mainActivity.logException(e);
                mainActivity.handleServiceFailure();
            }
        }
        return ret;
    }

    /**
     * Keyed by modeName, so registering a second mode under the same name replaces the first.
     */
    public void registerMode(VoiceMode mode) {
        modesByName.put(mode.modeName, mode);
    }

    /**
     * Service-side handler for a grammar sent as text. The mode is found first by the grammar's
     * name, which gives the mode it was loaded for before, and then by mode name; if neither is
     * found, the grammar is ignored. After loading, the keywords are attached, and removeGrammar
     * is called with the new grammar's name before it is appended to ruleGrammars.
     */
    public void loadGrammarFromTextWithKeywords(String fileName, String grammarText, String modeName, int modeIdentifier, String[] keywords) {
        VoiceMode mode = (VoiceMode) modesByGrammarName.get(fileName);
        if(mode == null) {
            mode = (VoiceMode) modesByName.get(modeName);
            if(mode == null) return;
        }
        try {
            RuleGrammar rg = loadGrammarFromText(fileName, grammarText, mode);
            if(keywords != null) rg.setKeywords(keywords);
            mode.removeGrammar(rg.getName());
            mode.ruleGrammars.add(rg);
        }
        catch(Exception e) {
            backgroundService.log(e.getLocalizedMessage());
            backgroundService.logException(e);
        }
    }

    /**
     * Works like loadGrammarFromTextWithKeywords, but reads the grammar from an asset file.
     * Failures are logged by message only and swallowed.
     */
    public void loadGrammarWithKeywords(String fileName, String modeName, int modeIdentifier, String[] keywords) {
        VoiceMode mode = (VoiceMode) modesByGrammarName.get(fileName);
        if(mode == null) {
            mode = (VoiceMode) modesByName.get(modeName);
            if(mode == null) return;
        }
        try {
            RuleGrammar rg = loadGrammarFile(fileName, mode);
            if(keywords != null) rg.setKeywords(keywords);
            mode.removeGrammar(rg.getName());
            mode.ruleGrammars.add(rg);
        }
        catch(Exception e) {
            backgroundService.log(e.getLocalizedMessage());
        }
    }

    /**
     * Activity side: sends grammar text to the service only when it is connected, ready and bound.
     * Synchronized on this manager, like the local loads.
     */
    public synchronized void loadRemoteGrammarWithName(String grammarName, String grammarText, VoiceMode mode, String[] keywords) {
        if (!(!mainActivity.serviceConnected || mainActivity.serviceReady == false) && mainActivity.remoteService != null) {
            try {
                mainActivity.remoteService.loadGrammarFromText(grammarName, grammarText, mode.modeName, mode.modeIdentifier, keywords);
            } catch (RemoteException e) {
                log("Remote call to loadGrammar failed");
                mainActivity.handleServiceFailure();
            }
        }
    }

    /**
     * The local flag changes only on the activity side. When recognitionState is present, the flag
     * is also passed to its recognizer, and both happen if both are set.
     */
    public void setTestOnly(boolean test) {
        if(mainActivity != null) testOnly = test;
        if(recognitionState != null) recognitionState.recognizer.setTestOnly(test);
    }

    public boolean isGrammarEnabled(VoiceMode mode, String grammarName) {
        boolean enabled = false;
        try {
            enabled = mainActivity.remoteService.isGrammarEnabled(mode.modeName, grammarName);
        } catch (RemoteException e) {
            log("Remote call to isGrammarEnabled failed");
            mainActivity.handleServiceFailure();
        }
        return enabled;
    }

    /**
     * Whole-word filter: with no keywords every text passes. Otherwise the text and each keyword
     * are padded with spaces, so keyword "call" matches " call bob " but not " callback ". Only
     * the text is lower-cased, so a keyword with capitals never matches, and an empty keyword
     * array matches nothing.
     */
    public boolean matchesKeywords(String text, RuleGrammar grammar) {
        boolean matches = true;
        String keywords[] = grammar.getKeywords();
        if(keywords != null) {
            text = " " + text.toLowerCase() + " ";
            matches = false;
            for(String keyword : keywords) {
                if(text.contains(" " + keyword + " ")) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Local on/off switch for a grammar by its recorded name; it returns false only when no
     * grammar has that name. The change is committed through the shared parser, as the loaders do
     * after setEnabled.
     */
    public boolean enableGrammarByName(String grammarName, boolean enable) throws GrammarException {
        boolean found = false;
        RuleGrammar grammar = (RuleGrammar)grammarsByName.get(grammarName);
        if(grammar == null) return false;
        grammar.setEnabled(enable);
        ruleParser.commitChanges();
        found = true;
        return found;
    }

    /**
     * Tells the service to switch its test-only mode; when unbound, nothing is sent.
     */
    public void setRemoteTestOnly(boolean testOnly) {
        if(mainActivity.remoteService != null) {
            try {
                mainActivity.remoteService.setTestOnlyMode(testOnly);
            } catch (RemoteException e) {
                log("Remote call to setTestOnlyMode failed");
                mainActivity.handleServiceFailure();
            }
        }
    }

    public boolean isTestOnly() {
        return testOnly;
    }

    /**
     * Activity side: asks the service to parse the mode's next answer with the named grammar. It
     * returns false when unbound, which is logged, or when the call fails.
     */
    public boolean setExpectedGrammar(VoiceMode mode, String grammarName) {
        boolean expectedGrammarIsSet = false;
        if (mainActivity.remoteService != null) {
            try {
                expectedGrammarIsSet = mainActivity.remoteService.setExpectedGrammar(mode.modeName, grammarName);
            } catch (RemoteException e) {
                log("Remote call to setExpectedGrammar failed");
                mainActivity.handleServiceFailure();
            }
        }
        else mainActivity.log("setExpectedGrammar: Service is not ready");
        return expectedGrammarIsSet;
    }

    /**
     * On the activity side with useRemoteService set, the service resolves the tag by the parse's
     * rule name and returns the Bundle's "getParseString" entry. For the tag "contactname" a
     * trailing "'s" is cut, so "bob's" becomes "bob". Any exception in that call is swallowed and
     * the empty string is returned. Otherwise the value is read from the parse's tag strings by
     * getTagValue.
     */
    public Object resolveValue(String tag, RuleParse parse) {
        String ret = "";
        if (mainActivity != null && useRemoteService == true) {
            try {
                Bundle bundle = mainActivity.remoteService.getParseString(tag, parse.getRuleName().getRuleName()).getExtras();
                if (bundle != null) {
                    String mRet = bundle.getString("getParseString");
                    if(mRet != null && tag.equals("contactname") && mRet.endsWith("'s")) {
                        mRet = mRet.substring(0, mRet.length() - 2);
                    }
                    return mRet;
                }
                // A null Bundle also gives the empty string.
                return ret;
            } catch (Exception e) {
            }
        } else {
            // The local path qualifies a bare tag with "this." before the lookup.
            if(tag.indexOf(".") < 0) {
                tag = "this." + tag;
            }
            Object r = getTagValue(tag, parse);
            if(r != null && r instanceof String) {
                String mRet = (String)r;
                if(tag.equals("contactname") && mRet.endsWith("'s")) {
                    mRet = mRet.substring(0, mRet.length() - 2);
                }
                // The spoken word "dot" becomes a period, so "bob dot smith" turns into "bob.
                // smith". A doubled space after a period is reduced to one, and the ends are
                // trimmed.
                r = mRet.replace(" dot ", ". ").replace(".  ", ". ").trim();
                return r;
            }
            return r;
        }
        return ret;
    }

    /**
     * Activity side: the name of the grammar the service will use for the mode's next answer, or
     * null when unbound or on failure.
     */
    public String getExpectedGrammar(VoiceMode mode) {
        String expectedGrammar = null;
        if (mainActivity.remoteService != null) {
            try {
                expectedGrammar = mainActivity.remoteService.getExpectedGrammar(mode.modeName);
            } catch (RemoteException e) {
                log("Remote call to getExpectedGrammar failed");
                mainActivity.handleServiceFailure();
            }
        }
        return expectedGrammar;
    }

    /**
     * Uses the same Bundle decoding, mode lookup and wait as recognizeRemote, for the service's
     * second pass. Only RemoteException is caught here, so a malformed reply reaches the caller.
     */
    public Vector recognizeSecondPassRemote(String text) {
        Vector doesRecognize = new Vector();
        try {
            Bundle bundle = mainActivity.remoteService.recognizeSecondPass(text).getExtras();
            if(bundle != null) {
                int count = Integer.parseInt(bundle.getString("Count"));
                for (int b=0; b<count; b++) {
                    String index = Integer.toString(b);
                    String packageName = bundle.getString("PackageName" + index);
                    String simpleGrammarName = bundle.getString("SimpleGrammarName" + index);
                    String simpleRuleName = bundle.getString("SimpleRuleName" + index);
                    String[] tags = bundle.getStringArray("tags" + index);
                    RuleName ruleName = new RuleName(packageName, simpleGrammarName, simpleRuleName);
                    RuleParse rp = new RuleParse(ruleName, null);
                    rp.setTags(tags);
                    Object[] objectOfParseAndMode = { rp, null };
                    String mName = bundle.getString("modeName" + index);
                    VoiceMode mode = (VoiceMode) modesByName.get(mName);
                    if(mode == null) {
                        mode = findMode(mName);
                    }
                    int count2 = 0;
                    while(mode == null && ActivityMain.serviceConnected == false) {
                        if(count2 < 1200) {
                            count2++;
                            try { Thread.sleep(500); } catch(Exception e) {}
                            mode = (VoiceMode) modesByName.get(mName);
                            if(mode == null) {
                                mode = findMode(mName);
                            }
                        }
                        else {
                            break;
                        }
                    }
                    objectOfParseAndMode[1] = mode;
                    if (mode != null) doesRecognize.add(objectOfParseAndMode);
                }
                return doesRecognize;
            }
        } catch (RemoteException e) {
            mainActivity.handleServiceFailure();
            mainActivity.showMessage("It appears as though you may have a task manager running that is killing my background service. If so you need to make an exception for me. If not please remove any applications you are no longer using that may contain a background service in order to free up memory. Then restart your device and try to restart it every few days. It will run much better.", 2);
            log("Remote call to recognizeSecondPassRemote failed");
            mainActivity.logException(e);
        }
        return doesRecognize;
    }

    /**
     * Local parse within one mode, and a null mode gives an empty Vector. If expectedGrammar is
     * set, it is used alone and the keyword check is skipped. Otherwise the mode's grammars are
     * tried in order and the first parse wins. Results are bare RuleParse objects.
     */
    public Vector recognizeInMode(String text, VoiceMode mode, boolean attemptWildcards) {
        recognitionState = BackgroundService.recognitionState;
        Vector doesRecognize = new Vector();
        try {
            if(mode == null) {
                log("Recognition Mode was null in recognize");
                return doesRecognize;
            }
            if(mode.expectedGrammar != null) {
                RuleGrammar grammar = mode.expectedGrammar;
                if(!grammar.isActive()) return doesRecognize;
                // When wildcards are requested and the expected grammar has none, the call falls
                // through with an empty result; the mode's other grammars are not tried.
                if (!attemptWildcards || grammar.isContainsWildcards()) {
                    grammar.setWildcardsAreActive(attemptWildcards);
                    RuleParse r = grammar.parse(text, mode.expectedRuleName);
                    if (r != null) {
                        doesRecognize.add(r);
                    }
                    return doesRecognize;
                }
            }
            else if(mode.ruleGrammars != null) {
                for(Object gObj : mode.ruleGrammars) {
                    // A cancel request is honoured between grammars, but it stays set for the
                    // caller to clear.
                    if(recognitionState != null && recognitionState.cancelRequested == true) return doesRecognize;
                    RuleGrammar grammar = (RuleGrammar)gObj;
                    if(!grammar.isActive() || !matchesKeywords(text, grammar)) continue;
                    if (!attemptWildcards || grammar.isContainsWildcards()) {
                        grammar.setWildcardsAreActive(attemptWildcards);
                        RuleParse r = grammar.parse(text, mode.expectedRuleName);
                        if (r != null) {
                            doesRecognize.add(r);
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            backgroundService.logException(e);
        }
        return doesRecognize;
    }

    /**
     * Main local recognition pass. It orders recentModes, then parses the text with each active
     * mode's grammars and adds each match as {RuleParse, VoiceMode}. For most texts the first
     * match ends the pass and moves its mode to the front. Texts starting with words such as
     * "open", "call" or "what" keep collecting matches across all modes instead. On wildcard
     * passes, grammars marked for the second pass are queued for recognizeFallback instead of
     * parsed.
     */
    public Vector recognizeSecondPass(String text, String expectedRule, boolean attemptWildcards) {
        recognitionState = BackgroundService.recognitionState;
        Vector<Object[]> doesRecognize = new Vector<Object[]>();
        String lowerText = text;
        try {
            lowerText = text.toLowerCase();
            ArrayList currentViewModes = null;
            // When only some modes are active, the ordering works on a clone, and the dedupe list
            // is created if missing. With all modes active, the ordering is applied to recentModes
            // itself, so it lasts between calls.
            if(recognitionState != null && recognitionState.allModesActive == false) {
                currentViewModes = (ArrayList)recentModes.clone();
                if(secondPassModes == null) {
                    secondPassModes = new ArrayList();
                }
            }
            else {
                currentViewModes = recentModes;
            }
            // The wildcard mode moves to the end unless it is already last, and then the search
            // mode goes after it. For [wildcard, command, search] this gives [command, search,
            // wildcard] and then [command, wildcard, search].
            if(wildcardMode != null) {
                if(currentViewModes.indexOf(wildcardMode) < currentViewModes.size() - 1) {
                    currentViewModes.remove(wildcardMode);
                    currentViewModes.add(wildcardMode);
                }
            }
            if(currentViewModes.indexOf(searchMode) >= 0) {
                currentViewModes.remove(searchMode);
                currentViewModes.add(searchMode);
            }
            // Each pairwise rule moves the first mode to the second mode's index when both are
            // listed and the first comes later: open before call, command before dictate and
            // fallback, message before fallback, wake before dictate, contact before number, start
            // before contact, confirm before lastCommand. For [call, x, open], open is removed and
            // inserted at index 0. The rules run in this order, so a later move can shift a mode
            // placed earlier.
            if(openMode != null && callMode != null) {
                int idx = currentViewModes.indexOf(openMode);
                int idx2 = currentViewModes.indexOf(callMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(openMode);
                    currentViewModes.add(idx2, openMode);
                }
            }
            if(commandMode != null && dictateMode != null) {
                int idx = currentViewModes.indexOf(commandMode);
                int idx2 = currentViewModes.indexOf(dictateMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(commandMode);
                    currentViewModes.add(idx2, commandMode);
                }
            }
            if(commandMode != null && fallbackMode != null) {
                int idx = currentViewModes.indexOf(commandMode);
                int idx2 = currentViewModes.indexOf(fallbackMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(commandMode);
                    currentViewModes.add(idx2, commandMode);
                }
            }
            if(messageMode != null && fallbackMode != null) {
                int idx = currentViewModes.indexOf(messageMode);
                int idx2 = currentViewModes.indexOf(fallbackMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(messageMode);
                    currentViewModes.add(idx2, messageMode);
                }
            }
            if(wakeMode != null && dictateMode != null) {
                int idx = currentViewModes.indexOf(wakeMode);
                int idx2 = currentViewModes.indexOf(dictateMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(wakeMode);
                    currentViewModes.add(idx2, wakeMode);
                }
            }
            if(contactMode != null && numberMode != null) {
                int idx = currentViewModes.indexOf(contactMode);
                int idx2 = currentViewModes.indexOf(numberMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(contactMode);
                    currentViewModes.add(idx2, contactMode);
                }
            }
            if(startMode != null && contactMode != null) {
                int idx = currentViewModes.indexOf(startMode);
                int idx2 = currentViewModes.indexOf(contactMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(startMode);
                    currentViewModes.add(idx2, startMode);
                }
            }
            if(confirmMode != null && lastCommandMode != null) {
                int idx = currentViewModes.indexOf(confirmMode);
                int idx2 = currentViewModes.indexOf(lastCommandMode);
                if(idx >= 0 && idx2 >= 0 && idx > idx2) {
                    currentViewModes.remove(confirmMode);
                    currentViewModes.add(idx2, confirmMode);
                }
            }
            VoiceMode firstMode = null;
            for (Object modeObj : currentViewModes) {
                VoiceMode mode = (VoiceMode)modeObj;
                // The wildcard mode is tried only on wildcard passes.
                if (mode == wildcardMode && !attemptWildcards) {
                    continue;
                }
                // Between modes a cancel request is consumed: it is cleared here, and the matches
                // found so far are returned.
                if (recognitionState != null && recognitionState.cancelRequested == true) {
                    recognitionState.cancelRequested = false;
                    return doesRecognize;
                }
                if(recognitionState != null) {
                    // Inactive modes are skipped. While secondPassModes exists, each combination
                    // of lower-cased text, mode and wildcard flag, such as "call bob:Phone:true",
                    // is tried at most once. resetSecondPassModes turns this off until a
                    // partial-mode pass creates the list again.
                    if(!recognitionState.allModesActive && !recognitionState.activeModes.contains(mode)) continue;
                    boolean skip = false;
                    if(secondPassModes != null) {
                        String passString = lowerText + ":" + mode.modeName + ":" + (attemptWildcards ? "true" : "false");
                        if(secondPassModes.contains(passString)) skip = true;
                        else secondPassModes.add(passString);
                    }
                    if (skip) {
                        continue;
                    }
                }
                else {
                    // modes are only searched while a recognition state is available
                    continue;
                }
                if (mode.ruleGrammars != null) {
                    try {
                        for (Object ruleGrammarObj : mode.ruleGrammars) {
                            RuleGrammar rule = (RuleGrammar)ruleGrammarObj;
                            boolean goodState = rule.isActive();
                            // On a wildcard pass, grammars marked to process wildcards on the
                            // second pass are not parsed here; they are queued further down
                            // instead.
                            if(goodState && rule.isProcessWildcardsOnSecondPass() && attemptWildcards) {
                                goodState = false;
                            }
                            // The mode with identifier 10006, the one loadGrammarFile stores as
                            // wildcardMode, is parsed on any pass and keeps its own wildcard
                            // setting. On a wildcard pass, other grammars need wildcards of their
                            // own.
                            if (goodState && matchesKeywords(lowerText, rule) && (!attemptWildcards || rule.isContainsWildcards() || mode.modeIdentifier == 10006)) {
                                if (mode.modeIdentifier != 10006) {
                                    rule.setWildcardsAreActive(attemptWildcards);
                                }
                                if(recognitionState != null && recognitionState.cancelRequested == true) {
                                    return doesRecognize;
                                }
                                // The parse uses the original text, not the lower-cased copy. Only
                                // the keyword and prefix checks use the lower-cased text. Without a
                                // rule from the caller, the rule the mode expects next is matched.
                                RuleParse r = rule.parse(text, expectedRule != null ? expectedRule : mode.expectedRuleName);
                                if (r != null) {
                                    Object[] returnArray = new Object[2];
                                    returnArray[0] = r;
                                    returnArray[1] = mode;
                                    doesRecognize.add(returnArray);
                                    if(firstMode == null) {
                                        firstMode = mode;
                                    }
                                    // Texts with one of these prefixes go on to the next grammar
                                    // and mode to gather every reading. Most prefixes have no
                                    // trailing space, so "reply" also covers "replying". Any other
                                    // text returns its first match at once, after moving that mode
                                    // to the front.
                                    if(lowerText.startsWith("open ") || lowerText.startsWith("start ") ||
                                       lowerText.startsWith("launch ") || lowerText.startsWith("select ") ||
                                       lowerText.startsWith("dial ") || lowerText.startsWith("call ") ||
                                       lowerText.startsWith("reply") || lowerText.startsWith("replay") ||
                                       lowerText.startsWith("play") || lowerText.startsWith("what was") ||
                                       lowerText.startsWith("repeat") || lowerText.startsWith("read") ||
                                       lowerText.startsWith("add") || lowerText.startsWith("include") ||
                                       lowerText.startsWith("what")) {
                                        continue;
                                    }
                                    recentModes.remove(mode);
                                    recentModes.add(0, mode);
                                    return doesRecognize;
                                }
                            }
                            // Queues each grammar once, checked by grammar rather than by mode,
                            // with its mode at the same index, for recognizeFallback.
                            if(rule.isProcessWildcardsOnSecondPass() && attemptWildcards && matchesKeywords(lowerText, rule) && rule.isActive() && !secondPassGrammars.contains(rule)) {
                                secondPassFallbackModes.add(mode);
                                secondPassGrammars.add(rule);
                            }
                        }
                    }
                    catch(Exception e) {
                        // A parse failure is logged and skips the rest of that mode's grammars,
                        // and the walk goes on with the next mode.
                        if(mode.modeName == null) {
                            mode.modeName = "Unknown";
                        }
                        backgroundService.log("Error in mode: " + mode.modeName + " trying to parse: " + text);
                    }
                }
            }
            // Reached only when no early return happened; the first mode that matched then moves
            // to the front of recentModes.
            if(firstMode != null) {
                recentModes.remove(firstMode);
                recentModes.add(0, firstMode);
            }
        }
        catch(Exception e) {
            // An error outside a mode's grammars ends the pass with whatever was gathered so far.
            backgroundService.log("Error trying to parse: " + lowerText);
        }
        return doesRecognize;
    }

    /**
     * Activity side: sets the rule the service expects next for the mode. It returns false when
     * unbound or on any failure.
     */
    public boolean setExpectedRuleName(VoiceMode mode, String expectedRuleName) {
        boolean expectedRuleNameIsSet = false;
        if (mainActivity.remoteService != null) {
            try {
                expectedRuleNameIsSet = mainActivity.remoteService.setExpectedRuleName(mode.modeName, expectedRuleName);
            } catch (Exception e) {
                log("Remote call to setExpectedRuleName failed");
                mainActivity.handleServiceFailure();
            }
        }
        return expectedRuleNameIsSet;
    }

    /**
     * Finds a tag's value in the parse's tag strings, each split at ";" into assignments such as
     * this.contactname = "bob". The value starts one character after " = ", which skips the
     * opening quote, and ends at the next quote, giving bob. An unquoted value ends at a ";" and
     * also loses its first character. The placeholder "&EVA" is replaced with
     * ActivityMain.assistantName. With no assignment for the tag, the result is the empty string.
     */
    public Object getTagValue(String tag, RuleParse parse) {
        // A bare name is qualified as the grammars assign it, so "ID" does not match "this.responseID".
        if(tag.indexOf(".") < 0) {
            tag = "this." + tag;
        }
        String[] tags = parse.getTags();
        String ret = "";
        for(int b2 = 0; b2 < tags.length; b2++) {
            String selectedTag = tags[b2];
            StringTokenizer st = new StringTokenizer(selectedTag , ";");
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                // The "\\n" and "\\t" patterns are two-character backslash sequences, not newline
                // or tab characters.
                token = token.replace("\\n", "").trim().replace("\\t", "");
                // The first token that assigns the tag wins, even if a later tag assigns it again.
                int idx = token.indexOf(tag + " = ");
                if(idx >= 0) {
                    idx = token.indexOf(" = ", idx);
                    int startIdx = idx + 3;
                    ret = token.substring(startIdx + 1);
                    int idx2 = ret.indexOf("\"");
                    if(idx2 >= 0) {
                        ret = ret.substring(0, idx2);
                    }
                    else {
                        idx2 = ret.indexOf(";");
                        if(idx2 > 0) {
                            ret = ret.substring(0, idx2);
                        }
                        // A value of ".$value" means the tag refers to a list (the matched words,
                        // which only the service's parse holds). Its elements are joined with single spaces.
                        if(ret.equals(".$value")) {
                            ArrayList array = getParseArray(tag, parse);
                            ret = "";
                            for(Object ob : array) {
                                String s = (String)ob;
                                if(ret.length() > 0) {
                                    ret += " ";
                                }
                                ret += s;
                            }
                        }
                    }
                    return ret.replace("&EVA", ActivityMain.assistantName);
                }
            }
        }
        return "".replace("&EVA", ActivityMain.assistantName);
    }

    /**
     * Activity side: the rule the service expects next for the mode, or null.
     */
    public String getExpectedRuleName(VoiceMode mode) {
        String expectedRuleName = null;
        if (mainActivity.remoteService != null) {
            try {
                expectedRuleName = mainActivity.remoteService.getExpectedRuleName(mode.modeName);
            } catch (RemoteException e) {
                log("Remote call to getExpectedRuleName failed");
                mainActivity.handleServiceFailure();
            }
        }
        return expectedRuleName;
    }

    /**
     * Second, wildcard-enabled attempt over the grammars that recognizeSecondPass queued. Each
     * grammar is parsed with wildcards on and no expected rule, and results are {RuleParse,
     * VoiceMode} pairs. A prefix check decides between returning at the first match and collecting
     * all matches.
     */
    public Vector recognizeFallback(String text) {
        recognitionState = BackgroundService.recognitionState;
        Vector<Object[]> doesRecognize = new Vector<Object[]>();
        try {
            String lowerText = text.toLowerCase();
            Iterator iter = secondPassFallbackModes.iterator();
            int count = 0;
            VoiceMode lastMatchedMode = null;
            while(iter.hasNext()) {
                VoiceMode mode = (VoiceMode)iter.next();
                if(recognitionState != null && recognitionState.cancelRequested == true) {
                    return doesRecognize;
                }
                // count is the shared index, so the two lists must stay the same length; entries
                // are only added in pairs and cleared together by clearSecondPass.
                RuleGrammar rule = (RuleGrammar)secondPassGrammars.get(count++);
                rule.setWildcardsAreActive(true);
                if(recognitionState != null && recognitionState.cancelRequested == true) {
                    return doesRecognize;
                }
                RuleParse r = rule.parse(text, null);
                if (r != null) {
                    Object[] returnArray = new Object[2];
                    returnArray[0] = r;
                    returnArray[1] = mode;
                    doesRecognize.add(returnArray);
                    lastMatchedMode = mode;
                    // This prefix list is shorter than the one in recognizeSecondPass: "replay",
                    // "play", "repeat" and "read" are missing, so those texts return at their
                    // first match here. Texts that do match fall through the empty branch and keep
                    // scanning.
                    if(lowerText.startsWith("open ") || lowerText.startsWith("start ") ||
                       lowerText.startsWith("launch ") || lowerText.startsWith("select ") ||
                       lowerText.startsWith("dial ") || lowerText.startsWith("call ") ||
                       lowerText.startsWith("reply") ||
                       lowerText.startsWith("add") || lowerText.startsWith("include") ||
                       lowerText.startsWith("what")) {
                    }
                    else {
                        recentModes.remove(mode);
                        recentModes.add(0, mode);
                        return doesRecognize;
                    }
                }
            }
            // After a full scan, the last mode that matched, not the first, moves to the front.
            if(lastMatchedMode != null) {
                recentModes.remove(lastMatchedMode);
                recentModes.add(0, lastMatchedMode);
            }
        }
        catch(Exception e) {
            backgroundService.logException(e);
        }
        return doesRecognize;
    }

    /**
     * Empties both parallel lists together, which keeps their indexes in step for
     * recognizeFallback.
     */
    public void clearSecondPass() {
        secondPassFallbackModes.clear();
        secondPassGrammars.clear();
    }

    /**
     * Puts the mode at index 0 of the second-pass order, adding it if it was not listed.
     */
    public void moveModeToFront(VoiceMode mode) {
        recentModes.remove(mode);
        recentModes.add(0, mode);
    }

    /**
     * Activity side: asks the service whether the named rule parses for the mode. Any exception,
     * including one from an unbound service, gives false and is reported as a service failure.
     */
    public boolean checkRuleParse(VoiceMode mode, String name) {
        boolean ruleParsed = false;
        try {
            ruleParsed = mainActivity.remoteService.checkRuleParse(mode.modeName, name);
        } catch (Exception e) {
            log("Remote call to checkRuleParse failed");
            mainActivity.handleServiceFailure();
        }
        return ruleParsed;
    }

    /**
     * Clears the service's queued second-pass grammars. Failures are only logged and not treated
     * as a service failure.
     */
    public void clearSecondPassGrammars() {
        if (mainActivity.remoteService != null) {
            try {
                mainActivity.remoteService.clearSecondPassGrammars();
            } catch (RemoteException e) {
                log("Remote call to clearSecondPassGrammars failed");
            }
        }
    }

    /**
     * Turns off recognizeSecondPass's dedupe until a pass with only some modes active creates a
     * fresh list.
     */
    public void resetSecondPassModes() {
        secondPassModes = null;
    }

    /**
     * Only the name index is emptied; loaded grammars, recentModes and the named mode fields stay.
     */
    public void clearModes() {
        modesByName.clear();
    }

    /**
     * List counterpart of resolveValue. The remote path returns the Bundle's "getParseArray"
     * strings in order, and a null Bundle or a RemoteException gives an empty list. The local path
     * qualifies the tag with "this." and returns the parse's own list for it.
     */
    public ArrayList getParseArray(String tag, RuleParse parse) {
        ArrayList ret;
        if (mainActivity != null && useRemoteService == true) {
            ret = new ArrayList();
            try {
                Bundle bundle = mainActivity.remoteService.getParseArray(tag, parse.getRuleName().getRuleName()).getExtras();
                if (bundle != null) {
                    String[] mRet = bundle.getStringArray("getParseArray");
                    for (String s : mRet) {
                        ret.add(s);
                    }
                    return ret;
                }
            } catch (RemoteException e) {
                return ret;
            }
        } else {
            if(tag.indexOf(".") < 0) {
                tag = "this." + tag;
            }
            ret = parse.getArray(tag);
            return ret;
        }
        return ret;
    }

    /**
     * Activity side: asks the service to reset every grammar; when unbound, nothing is sent.
     */
    public void resetGrammars() {
        if (mainActivity.remoteService != null) {
            try {
                mainActivity.remoteService.resetGrammars();
            } catch (RemoteException e) {
                log("Remote call to resetGrammars failed");
                mainActivity.handleServiceFailure();
            }
        }
    }

    /**
     * As with clearSecondPassGrammars, failures are only logged.
     */
    public void clearLastWorkQueue() {
        if (mainActivity.remoteService != null) {
            try {
                mainActivity.remoteService.clearLastWorkQueue();
            } catch (RemoteException e) {
                log("Remote call to clearLastWorkQueue failed");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The forms the modes call. Each one works on the side it is called on: on the activity side
    // through the remote calls above, on the service side directly on the service's manager and
    // modes.

    /**
     * Sets the rule the next answer is expected to match (null clears it).
     */
    public boolean setExpectedRule(VoiceMode mode, String ruleName) {
        // mainActivity is null only in an instance built by the service constructor. There the
        // rule is written straight into the mode, and the call always reports success.
        if (mainActivity == null) {
            mode.expectedRuleName = ruleName;
            return true;
        }
        return setExpectedRuleName(mode, ruleName);
    }

    /**
     * The service side reads the mode's field, and the activity side asks the service.
     */
    public String getExpectedRule(VoiceMode mode) {
        if (mainActivity == null) {
            return mode.expectedRuleName;
        }
        return getExpectedRuleName(mode);
    }

    /**
     * Makes the named grammar the one the next answer is parsed with (null goes back to all of
     * the mode's grammars).
     */
    public boolean setActiveGrammar(VoiceMode mode, String grammarName) {
        // The service side goes through the static BackgroundService.recognizer, keyed by mode
        // name, instead of this manager's maps.
        if (mainActivity == null) {
            return BackgroundService.recognizer.setExpectedGrammar(mode.modeName, grammarName);
        }
        return setExpectedGrammar(mode, grammarName);
    }

    /**
     * The service side reads the grammar name stored on the mode.
     */
    public String getActiveGrammar(VoiceMode mode) {
        if (mainActivity == null) {
            return mode.expectedGrammarName;
        }
        return getExpectedGrammar(mode);
    }

    /**
     * Turns one grammar of the mode on or off.
     */
    public boolean setGrammarEnabled(VoiceMode mode, String grammarName, boolean enable) {
        // The service side uses the static recognizer. The activity side goes through
        // enableGrammar, which returns false when unbound.
        if (mainActivity == null) {
            return BackgroundService.recognizer.enableGrammar(mode.modeName, grammarName, enable);
        }
        return enableGrammar(mode, grammarName, enable);
    }

    /**
     * Ends the mode's follow-up dialog: no expected rule, all of its grammars again.
     */
    public void clearPending(VoiceMode mode, String grammarName) {
        // Works on either side, because each of the two calls chooses its side itself.
        setExpectedRule(mode, null);
        setActiveGrammar(mode, null);
    }

    /**
     * The next answer is taken as free text (dictation) instead of being parsed.
     */
    public void setDictation(boolean dictation) {
        // A static field on ActivityMain, so every manager and mode in the process sees the same
        // value.
        ActivityMain.dictationMode = dictation;
    }

    /**
     * Each of these names sets the same dictation flag to the value passed, whatever the name
     * suggests.
     */
    public void setDictationMode(boolean dictation) { setDictation(dictation); }
    public void setFreeForm(boolean dictation) { setDictation(dictation); }
    public void setFreeText(boolean dictation) { setDictation(dictation); }
    public void setFreeTextEnabled(boolean dictation) { setDictation(dictation); }
    public void setFollowUpEnabled(boolean dictation) { setDictation(dictation); }
    public void setExclusive(boolean dictation) { setDictation(dictation); }

    // Expected rule, under the names the modes use
    public boolean setActiveRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    /**
     * Each of these passes its second argument on as the expected rule name. resetContext,
     * resetParse and storeParse therefore set a rule too, and null clears it.
     */
    public boolean setNextRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setPendingRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setFollowUp(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setExtraResult(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setState(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setCallback(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setLastGrammar(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setIterativeRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setListRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setFocusRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setFollowUpList(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setExpectedResponse(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setContextRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean resetContext(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean storeParse(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean resetParse(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public boolean setFallbackRule(VoiceMode mode, String ruleName) { return setExpectedRule(mode, ruleName); }
    public String getContextRule(VoiceMode mode) { return getExpectedRule(mode); }

    /**
     * Names either the next grammar ("com.mellano.XmppDetails") or the next rule ("getdescription");
     * null ends the follow-up (no rule, all grammars).
     */
    public boolean enableRule(VoiceMode mode, String name) {
        // For null this returns true without using either clearing call's result.
        if (name == null) {
            clearPending(mode, null);
            return true;
        }
        // A rule name that contains a dot is therefore taken as a grammar name.
        return name.indexOf('.') >= 0 ? setActiveGrammar(mode, name) : setExpectedRule(mode, name);
    }

    // Expected grammar, under the names the modes use
    public boolean enableGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    /**
     * All of these pass the name as given to setActiveGrammar.
     */
    public boolean enableRuleSet(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setSubRule(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setNextGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setExclusiveGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setFocusGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setGrammarClass(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setSubGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setTag(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setFollowUpGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setFollowUpClass(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setExpectedRuleClass(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean setRootAction(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean activateGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean loadRuleGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    public boolean loadGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, grammarName); }
    /**
     * Clears the active grammar whatever name is passed, so the mode parses with all of its
     * grammars again.
     */
    public boolean removeGrammar(VoiceMode mode, String grammarName) { return setActiveGrammar(mode, null); }
    /**
     * With enable false, the active grammar is cleared instead of naming one.
     */
    public boolean addGrammar(VoiceMode mode, String grammarName, boolean enable) {
        return setActiveGrammar(mode, enable ? grammarName : null);
    }
    public String getNextGrammar(VoiceMode mode) { return getActiveGrammar(mode); }
    public String getSubRule(VoiceMode mode) { return getActiveGrammar(mode); }

    // One grammar on or off, under the names the modes use
    public boolean enableSubRule(VoiceMode mode, String grammarName, boolean enable) { return setGrammarEnabled(mode, grammarName, enable); }
    /**
     * Each of these switches a single grammar on or off through setGrammarEnabled.
     */
    public boolean setGrammarKeyEnabled(VoiceMode mode, String grammarName, boolean enable) { return setGrammarEnabled(mode, grammarName, enable); }
    public boolean setRuleSetEnabled(VoiceMode mode, String grammarName, boolean enable) { return setGrammarEnabled(mode, grammarName, enable); }
    public boolean setClassEnabled(VoiceMode mode, String grammarName, boolean enable) { return setGrammarEnabled(mode, grammarName, enable); }
    public boolean prepareSequenceGrammar(VoiceMode mode, String grammarName, boolean enable) { return setGrammarEnabled(mode, grammarName, enable); }

    // End of a follow-up dialog
    public void clearResults(VoiceMode mode, String grammarName) { clearPending(mode, grammarName); }
    /**
     * Each of these ends the follow-up exactly as clearPending does.
     */
    public void updateContext(VoiceMode mode, String grammarName) { clearPending(mode, grammarName); }
    public void releaseMode(VoiceMode mode, String grammarName) { clearPending(mode, grammarName); }

    /**
     * Puts every mode's grammars back to their loaded state.
     */
    public void resetRecognizer() {
        // The service side resets through the static recognizer, and the activity side asks the
        // bound service.
        if (mainActivity == null) {
            BackgroundService.recognizer.resetGrammars();
        } else {
            resetGrammars();
        }
    }

    public void resetState() { resetRecognizer(); }

    // Registration and loading, under the names the modes use
    public void addMode(VoiceMode mode) { registerMode(mode); }
    /**
     * Both of these are registerMode under another name.
     */
    public void register(VoiceMode mode) { registerMode(mode); }

    /**
     * The loadGrammar overloads differ by side. This one and the three-argument text form load
     * locally into the shared parser, while the (String, String, int, String[]) form handles a
     * service-side file load with keywords.
     */
    public RuleGrammar loadGrammar(String fileName, VoiceMode mode) throws IOException, GrammarException {
        return loadGrammarFile(fileName, mode);
    }

    public RuleGrammar loadGrammar(String grammarName, String grammarText, VoiceMode mode) throws GrammarException {
        return loadGrammarFromText(grammarName, grammarText, mode);
    }
    /**
     * Text loads under other names; all of them register the grammar locally through
     * loadGrammarFromText.
     */
    public RuleGrammar loadGrammarText(String grammarName, String grammarText, VoiceMode mode) throws GrammarException { return loadGrammarFromText(grammarName, grammarText, mode); }
    public RuleGrammar loadGrammarString(String grammarName, String grammarText, VoiceMode mode) throws GrammarException { return loadGrammarFromText(grammarName, grammarText, mode); }
    public RuleGrammar createGrammar(String grammarName, String grammarText, VoiceMode mode) throws GrammarException { return loadGrammarFromText(grammarName, grammarText, mode); }

    /**
     * Sends a grammar built from text to the service for the mode (activity side).
     */
    public void loadKeywordGrammar(String grammarName, String grammarText, VoiceMode mode, String[] keywords) {
        // Nothing is registered locally: the grammar exists only in the service, and only if it
        // was connected, ready and bound.
        loadRemoteGrammarWithName(grammarName, grammarText, mode, keywords);
    }
    /**
     * This loadGrammarWithKeywords takes a VoiceMode and sends the grammar to the service. The
     * overloads that take a mode name and identifier load locally on the service side.
     */
    public void loadGrammarWithKeywords(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void loadGrammarRemote(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void loadGrammarTextRemote(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void loadGrammarStringWithKeywords(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void createRemoteGrammar(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void createGrammarWithKeywords(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void sendGrammar(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void queueGrammarText(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void registerGrammarText(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }
    public void addGrammarText(String grammarName, String grammarText, VoiceMode mode, String[] keywords) { loadKeywordGrammar(grammarName, grammarText, mode, keywords); }

    // Server side of the activity's remote loads (RecognizerManager)
    public void loadGrammar(String fileName, String modeName, int modeIdentifier, String[] keywords) {
        // Service-side file load, resolved to the asset-based loadGrammarWithKeywords.
        loadGrammarWithKeywords(fileName, modeName, modeIdentifier, keywords);
    }

    /**
     * Service-side text load; this five-argument overload routes to
     * loadGrammarFromTextWithKeywords.
     */
    public void loadGrammarWithKeywords(String fileName, String grammarText, String modeName, int modeIdentifier, String[] keywords) {
        loadGrammarFromTextWithKeywords(fileName, grammarText, modeName, modeIdentifier, keywords);
    }

    /**
     * Service side: parses the text with every recent mode's grammars (see recognizeSecondPass).
     */
    public Vector recognize(String text, String expectedRule, boolean attemptWildcards) {
        // Same result shape as recognizeSecondPass: pairs of RuleParse and VoiceMode.
        return recognizeSecondPass(text, expectedRule, attemptWildcards);
    }

    /**
     * Activity side: whether an enabled grammar of the mode defines the rule.
     */
    public boolean hasActiveRule(VoiceMode mode, String ruleName) {
        // Any failure, including an unbound service, comes back as false.
        return checkRuleParse(mode, ruleName);
    }

    // Tag values, under the names the modes use
    public Object getTag(String tag, RuleParse parse) { return getTagValue(tag, parse); }
    /**
     * getTag and getRuleTag read only the local tag strings, unlike resolveValue. getTagList and
     * getTagValues follow getParseArray's remote or local choice.
     */
    public Object getRuleTag(String tag, RuleParse parse) { return getTagValue(tag, parse); }
    public ArrayList getTagList(String tag, RuleParse parse) { return getParseArray(tag, parse); }
    public ArrayList getTagValues(String tag, RuleParse parse) { return getParseArray(tag, parse); }

    /**
     * The names of the tags set in the parse, without their "this." prefix, in the order they
     * appear, each once; for example the tags "this.action = \"Call\"; this.contactname = \"bob\""
     * give action and contactname. The caller names the text the names are wanted for.
     */
    public ArrayList getTagNames(String purpose, RuleParse parse) {
        ArrayList names = new ArrayList();
        String[] tags = parse.getTags();
        if (tags == null) {
            return names;
        }
        for (String tagText : tags) {
            StringTokenizer st = new StringTokenizer(tagText, ";");
            while (st.hasMoreTokens()) {
                // The backslash sequences are removed before trimming here, the reverse of the
                // order in getTagValue.
                String token = st.nextToken().replace("\\n", "").replace("\\t", "").trim();
                // idx <= 0 skips tokens without " = " and tokens that start with it, since neither
                // has a name.
                int idx = token.indexOf(" = ");
                if (idx <= 0) {
                    continue;
                }
                String name = token.substring(0, idx).trim();
                if (name.startsWith("this.")) {
                    name = name.substring(5);
                }
                // A repeated name keeps the position where it first appeared.
                if (name.length() > 0 && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }
}

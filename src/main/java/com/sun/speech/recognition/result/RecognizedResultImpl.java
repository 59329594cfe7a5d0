package com.sun.speech.recognition.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.speech.EngineStateError;
import javax.speech.SpeechEvent;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.FinalResult;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.ResultStateError;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Implementation of the FinalRuleResult and FinalDictationResult interfaces.  
 * 
 */
public class RecognizedResultImpl implements Serializable, Cloneable,
	FinalDictationResult, FinalResult, FinalRuleResult, Result {
    /**
     * Holds one entry per whitespace-separated word of the parsed text; its length always equals
     * tokenCount when set by parseText or fromResult.
     */
    String[] spokenTexts;
    int tokenCount;
    String[] tags;
    String ruleName;
    /**
     * Listeners are kept without duplicates; the fire methods call them in the order they were
     * added.
     */
    private final List listeners = new ArrayList();
    /**
     * Most finalized-only accessors throw while the state still equals UNFINALIZED, so the engine
     * must call setResultState before handing the result out.
     */
    int resultState = UNFINALIZED;
    /**
     * Transient, so after deserialization the grammar is null and every rule or dictation accessor
     * throws ResultStateError until setGrammar is called.
     */
    transient Grammar grammar;

    public RecognizedResultImpl() {
	this(null);
    }

    public RecognizedResultImpl(Grammar grammar) {
	this(grammar, null);
    }

    /** Creates a new RecognizedResultImpl with the given grammar and text */
    public RecognizedResultImpl(Grammar grammar, String text) {
	this.grammar = grammar;
	// A null or unparsable text leaves the result empty, with zero tokens and null tags and rule
	// name.
	parseText(grammar, text);
    }

    /** Creates a result from the given result */
    static RecognizedResultImpl fromResult(Result result) {
	RecognizedResultImpl rr;

	// A foreign Result is copied only by its best tokens' spoken text; tags, rule name, listeners
	// and state are not carried over.
	if (!(result instanceof RecognizedResultImpl)) {
	    rr = new RecognizedResultImpl(result.getGrammar());
	    rr.tokenCount = result.numTokens();
	    rr.spokenTexts = new String[rr.tokenCount];

	    for (int i = 0; i < result.numTokens(); i++) {
		rr.spokenTexts[i] = result.getBestToken(i).getSpokenText();
	    }
	} else {
	    try {
		// The clone is shallow, so the copy shares the listener list and the token and tag arrays
		// with the original.
		rr = (RecognizedResultImpl) ((RecognizedResultImpl) result)
			.clone();
	    } catch (CloneNotSupportedException ex) {
		System.out.println("ERROR: " + ex);
		// Callers can receive null here and must handle it.
		rr = null;
	    }
	}

	return rr;
    }

    /** Sets the result state */
    public void setResultState(int state) {
	resultState = state;
    }

    /** Dispatches the given speech event */
    public void dispatchEvent(SpeechEvent event) {
	// Ids outside the six result events are ignored; a non-ResultEvent with one of these ids fails
	// the cast.
	switch (event.getId()) {
	case ResultEvent.RESULT_CREATED:
	    fireResultCreated((ResultEvent) event);
	    break;
	case ResultEvent.RESULT_UPDATED:
	    fireResultUpdated((ResultEvent) event);
	    break;
	case ResultEvent.GRAMMAR_FINALIZED:
	    fireGrammarFinalized((ResultEvent) event);
	    break;
	case ResultEvent.RESULT_ACCEPTED:
	    fireResultAccepted((ResultEvent) event);
	    break;
	case ResultEvent.RESULT_REJECTED:
	    fireResultRejected((ResultEvent) event);
	    break;
	case ResultEvent.TRAINING_INFO_RELEASED:
	    fireTrainingInfoReleased((ResultEvent) event);
	    break;
	}
    }

    /** Sets the grammar */
    public void setGrammar(Grammar grammar) {
	this.grammar = grammar;
    }

    /** Fires a grammar finalized event to any interested listeners */
    public void fireGrammarFinalized(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();

	    rl.grammarFinalized(event);
	}
    }

    /**
     * Parses the given text into tokens, returning false if it could not be
     * parsed given the Grammar's context
     */
    public boolean parseText(Grammar grammar, String text) {
	// Returns false without changing any field, so a failed parse keeps the previous tokens.
	if (text == null || grammar == null) {
	    return false;
	}

	if (grammar instanceof RuleGrammar) {
	    try {
		RuleParse rp = ((RuleGrammar) grammar).parse(text, null);

		if (rp == null) {
		    return false;
		} else {
		    // Fields are replaced only after a successful parse, so a GrammarException or a null
		    // parse leaves the result unchanged.
		    this.grammar = grammar;
		    tags = rp.getTags();
		    ruleName = rp.getRuleName().getSimpleRuleName();

		    // Tokens split on whitespace only; "turn  on the light" gives four tokens, not
		    // matching the grammar's own tokenization if it differs.
		    StringTokenizer st = new StringTokenizer(text);
		    tokenCount = st.countTokens();
		    spokenTexts = new String[tokenCount];

		    int i = 0;

		    while (st.hasMoreTokens()) {
			spokenTexts[i++] = st.nextToken();
		    }

		    return true;
		}

	    } catch (GrammarException ex) {
		return false;
	    }
	} else {
	    return false;
	}
    }

    /** Add a listener for result events from this result */
    public void addResultListener(ResultListener listener) {
	if (!listeners.contains(listener)) {
	    listeners.add(listener);
	}
    }

    /** Throws if the result is in the given state */
    protected void checkResultState(int state) {
	// Throws when the current state equals the given one, which is the opposite of requiring that
	// state.
	if (getResultState() == state) {
	    throw new EngineStateError("Invalid ResultState: "
		    + getResultState());
	}
    }

    /** Fires a result accepted event to any interested listeners */
    public void fireResultAccepted(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();
	    rl.resultAccepted(event);
	}
    }

    /** Fires a result created event to any interested listeners */
    public void fireResultCreated(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();

	    rl.resultCreated(event);
	}
    }

    /** Fires a result rejected event to any interested listeners */
    public void fireResultRejected(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();

	    rl.resultRejected(event);
	}
    }

    /** Fires a result updated event to any interested listeners */
    public void fireResultUpdated(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();

	    rl.resultUpdated(event);
	}
    }

    /** Fires a training info released event to any interested listeners */
    public void fireTrainingInfoReleased(ResultEvent event) {
	for (Iterator i = listeners.iterator(); i.hasNext();) {
	    ResultListener rl = (ResultListener) i.next();

	    rl.trainingInfoReleased(event);
	}
    }

    /** Returns the best tokens for guess 0, otherwise null */
    public ResultToken[] getAlternativeTokens(int guess) {
	checkResultState(UNFINALIZED);

	if (!(grammar instanceof RuleGrammar)) {
	    throw new ResultStateError("Result is not a FinalRuleResult");
	} else {
	    // Only one guess is ever kept, so any guess other than 0 yields null rather than an error.
	    return (guess == 0) ? getBestTokens() : null;
	}
    }

    /**
     * Alternative token sequences are not supported; always returns null
     * for a dictation result
     */
    public ResultToken[][] getAlternativeTokens(ResultToken startToken,
	    ResultToken endToken, int guess) {
	checkResultState(UNFINALIZED);

	// This check needs a DictationGrammar, while the other finalized accessors need a RuleGrammar,
	// so no single result passes both.
	if (!(grammar instanceof DictationGrammar)) {
	    throw new ResultStateError("Result is not a FinalDicationResult");
	}

	return null;
    }

    /** Returns the best token for the given index */
    public ResultToken getBestToken(int tokenIndex) {
	// Valid indexes run from 0 to tokenCount - 1; with zero tokens every index is rejected.
	if (tokenIndex < 0 || tokenIndex > tokenCount - 1) {
	    throw (new IllegalArgumentException("Token index out of range."));
	}

	// A new token object is made on each call, so tokens from two calls are never the same
	// instance.
	return new ResultTokenImpl(this, spokenTexts[tokenIndex]);
    }

    /** Returns the best tokens for the result */
    public ResultToken[] getBestTokens() {
	ResultToken[] tokens = new ResultToken[tokenCount];

	for (int i = 0; i < tokenCount; i++) {
	    tokens[i] = getBestToken(i);
	}

	return tokens;
    }

    /** Returns the grammar */
    public Grammar getGrammar() {
	return grammar;
    }

    /** Returns the number of guesses for the current result */
    public int getNumberGuesses() {
	checkResultState(UNFINALIZED);

	if (!(grammar instanceof RuleGrammar)) {
	    throw new ResultStateError("Result is not a FinalRuleResult");
	} else {
	    // Exactly one guess is supported, matching the guess == 0 checks in the other accessors.
	    return 1;
	}
    }

    /** Returns the result state */
    public int getResultState() {
	return resultState;
    }

    /** Returns the rule grammar for the given index */
    public RuleGrammar getRuleGrammar(int guess) {
	checkResultState(UNFINALIZED);

	if (!(grammar instanceof RuleGrammar)) {
	    throw new ResultStateError("Result is not a FinalRuleResult");
	} else {
	    return (guess == 0) ? (RuleGrammar) grammar : null;
	}
    }

    /** Returns the rule name for the given index */
    public String getRuleName(int guess) {
	checkResultState(UNFINALIZED);

	if (!(grammar instanceof RuleGrammar)) {
	    throw new ResultStateError("Result is not a FinalRuleResult");
	} else {
	    return (guess == 0) ? ruleName : null;
	}
    }

    /** Returns the tags associated with the best guess for the result */
    public String[] getTags() {
	checkResultState(UNFINALIZED);

	if (!(grammar instanceof RuleGrammar)) {
	    throw new ResultStateError("Result is not a FinalRuleResult");
	} else {
	    return tags;
	}
    }

    /**
     * Returns the tokens in the result that have not undergone finalization
     */
    public ResultToken[] getUnfinalizedTokens() {
	// No partial results are tracked, so this is always an empty array, never null.
	return new ResultToken[0];
    }

    /** Audio is never available */
    public boolean isAudioAvailable() {
	checkResultState(UNFINALIZED);
	return false;
    }

    /** Training info is never available */
    public boolean isTrainingInfoAvailable() {
	checkResultState(UNFINALIZED);
	return false;
    }

    /** Returns the number of tokens in the result */
    public int numTokens() {
	return tokenCount;
    }

    /** Only checks the result state; no audio is kept */
    public void releaseAudio() {
	checkResultState(UNFINALIZED);
    }

    /** Only checks the result state; no training info is kept */
    public void releaseTrainingInfo() {
	checkResultState(UNFINALIZED);
    }

    /** Removes a result listener */
    public void removeResultListener(ResultListener listener) {
	listeners.remove(listener);
    }

    /** Returns the result as a string */
    public String toString() {
	// An empty result prints as a placeholder instead of an empty string.
	if (numTokens() == 0) {
	    return ("<nothing>");
	}

	// Words are joined with single spaces, so original spacing in the parsed text is not kept.
	StringBuilder sb = new StringBuilder(getBestToken(0).getWrittenText());
	for (int i = 1; i < numTokens(); i++) {
	    sb.append(' ').append(getBestToken(i).getWrittenText());
	}
	return sb.toString();
    }

    /** Only checks the result state; corrections are not applied */
    public void tokenCorrection(String[] correctTokens, ResultToken tokenStart,
	    ResultToken tokenEnd, int guess) {
	checkResultState(UNFINALIZED);
    }
}

/*
 * Represents one word of a RecognizedResultImpl as a ResultToken, giving back that word as both
 * spoken and written text, with confidence, hints and times fixed at zero.
 */
package com.sun.speech.recognition.result;

import javax.speech.recognition.Result;
import javax.speech.recognition.ResultToken;

public class ResultTokenImpl implements ResultToken {

    final RecognizedResultImpl result;
    String text;

    /**
     * RecognizedResultImpl.getBestToken builds a fresh instance on every call, so repeated calls
     * yield distinct objects.
     */
    ResultTokenImpl(RecognizedResultImpl result,String word) {
        this.result = result;
        this.text = word;
    }

    public int getConfidence() {
        return 0;
    }

    public int getCapitalizationHint() {
        return 0;
    }

    public long getEndTime() {
        return 0;
    }

    public Result getResult() {
        return null;
    }

    public int getSpacingHint() {
        return 0;
    }

    public String getSpokenText() {
        return text;
    }

    public long getStartTime() {
        return 0;
    }

    /**
     * Returns the same string as getSpokenText, so RecognizedResultImpl.toString joins the words
     * unchanged with single spaces.
     */
    public String getWrittenText() {
        return text;
    }
}

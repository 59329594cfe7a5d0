// Stand-in for javax.speech.recognition.Result (Java Speech API 1.0), which no registry serves.
package javax.speech.recognition;

/** What a recognizer heard for one utterance: its tokens and the grammar they matched. */
public interface Result {
    /** State of a result the recognizer is still working on. */
    int UNFINALIZED = 300;

    Grammar getGrammar();

    int numTokens();

    ResultToken getBestToken(int tokenIndex);
}

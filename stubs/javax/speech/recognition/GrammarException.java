// Stand-in for javax.speech.recognition.GrammarException (Java Speech API 1.0), which no registry
// serves.
package javax.speech.recognition;

/** A grammar could not be read, linked or used: bad JSGF text or an unknown rule reference. */
public class GrammarException extends Exception {
    public GrammarException(String message) {
        super(message);
    }
}

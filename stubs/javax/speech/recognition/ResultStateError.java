// Stand-in for javax.speech.recognition.ResultStateError (Java Speech API 1.0), which no registry
// serves.
package javax.speech.recognition;

/** Thrown when a result is asked for something its kind or state does not have. */
public class ResultStateError extends Error {
    public ResultStateError(String message) {
        super(message);
    }
}

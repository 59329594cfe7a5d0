// Stand-in for javax.speech.recognition.ResultToken (Java Speech API 1.0), which no registry
// serves.
package javax.speech.recognition;

/** One word of a result. */
public interface ResultToken {
    /** The word as it was spoken. */
    String getSpokenText();

    /** The word as it is written. */
    String getWrittenText();
}

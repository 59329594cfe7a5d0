// Stand-in for javax.speech.recognition.FinalResult (Java Speech API 1.0), which no registry
// serves. Only used as a type.
package javax.speech.recognition;

/** A result the recognizer has finished with. */
public interface FinalResult extends Result {
}

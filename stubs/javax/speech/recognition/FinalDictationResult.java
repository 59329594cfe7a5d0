// Stand-in for javax.speech.recognition.FinalDictationResult (Java Speech API 1.0), which no
// registry serves. Only used as a type.
package javax.speech.recognition;

/** A finished result that matched a dictation grammar. */
public interface FinalDictationResult extends FinalResult {
}

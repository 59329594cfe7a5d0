// Stand-in for javax.speech.recognition.DictationGrammar (Java Speech API 1.0), which no registry
// serves. Only used as a type test by the result classes.
package javax.speech.recognition;

/** A grammar for free dictation rather than rules. */
public interface DictationGrammar extends Grammar {
}

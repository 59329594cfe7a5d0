// Stand-in for javax.speech.recognition.Grammar (Java Speech API 1.0), which no registry serves.
package javax.speech.recognition;

/**
 * A set of rules a recognizer listens for. Only the members the app calls are declared.
 */
public interface Grammar {
    /** The grammar's full name as given in its header, e.g. "com.mellano.SMSDetails". */
    String getName();

    /** Whether the grammar is switched on; a change counts at once. */
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether the recognizer currently listens to the grammar: enabled and committed. */
    boolean isActive();
}

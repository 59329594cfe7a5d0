// Stand-in for javax.speech.recognition.ResultEvent (Java Speech API 1.0), which no registry
// serves.
package javax.speech.recognition;

import javax.speech.SpeechEvent;

/** A change in the life of a result, sent to its ResultListeners. */
public class ResultEvent extends SpeechEvent {
    public static final int RESULT_CREATED = 801;
    public static final int RESULT_UPDATED = 802;
    public static final int GRAMMAR_FINALIZED = 803;
    public static final int RESULT_ACCEPTED = 804;
    public static final int RESULT_REJECTED = 805;
    public static final int TRAINING_INFO_RELEASED = 807;

    public ResultEvent(Result source, int id) {
        super(source, id);
    }
}

// Stand-in for javax.speech.recognition.ResultListener (Java Speech API 1.0), which no registry
// serves.
package javax.speech.recognition;

/** Receives the events of a result, one method per ResultEvent id. */
public interface ResultListener {
    void resultCreated(ResultEvent event);

    void resultUpdated(ResultEvent event);

    void grammarFinalized(ResultEvent event);

    void resultAccepted(ResultEvent event);

    void resultRejected(ResultEvent event);

    void trainingInfoReleased(ResultEvent event);
}

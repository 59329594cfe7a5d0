// Stand-in for javax.speech.EngineStateError (Java Speech API 1.0), which no registry serves.
package javax.speech;

/**
 * Thrown when an engine or one of its results is asked to do something its current state does
 * not allow, e.g. a result queried before it is finalized or a grammar loaded before allocate().
 */
public class EngineStateError extends Error {
    public EngineStateError(String message) {
        super(message);
    }
}

// Stand-in for javax.speech.SpeechEvent (Java Speech API 1.0), which no registry serves.
package javax.speech;

import java.util.EventObject;

/** An event from a speech engine or one of its objects, told apart by its numeric id. */
public class SpeechEvent extends EventObject {
    protected int id;

    public SpeechEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    /** The kind of event, one of the constants of the concrete event class. */
    public int getId() {
        return id;
    }
}

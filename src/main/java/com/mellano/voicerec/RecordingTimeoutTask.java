package com.mellano.voicerec;

import java.util.TimerTask;

// Triggers if a user does not save audio within a certain time frame
public class RecordingTimeoutTask extends TimerTask {
    final VoiceDiaryMode owner;

    // Constructor
    public RecordingTimeoutTask(final VoiceDiaryMode p_owner) {
        super();
        owner = p_owner;
    }

    // Stops the recording, then saves or discards it depending on the setting
    @Override
    public void run() {
        // Removes the last two list items, assumed to be the recording and cancel items, before
        // stopping. The DiaryVoiceMsgAfterTimeout setting decides whether to save or discard; when
        // it is unset, the recording is saved.
        int id = owner.parent.getListItemCount();
        owner.parent.removeListItem(id);
        owner.parent.removeListItem(id - 1);

        // Check what should happen after the timeout
        String timeoutMode = owner.parent.db.getSetting("DiaryVoiceMsgAfterTimeout");
        if (timeoutMode != null && timeoutMode.equals("Cancel Journal Entry")) {
            owner.stopRecording(false);
        }
        else {
            owner.stopRecording(true);
        }
    }
}

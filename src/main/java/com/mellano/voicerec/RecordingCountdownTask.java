package com.mellano.voicerec;

import java.util.TimerTask;

// Updates the remaining recording time shown on screen
public class RecordingCountdownTask extends TimerTask {
    final VoiceDiaryMode owner;

    // Constructor
    public RecordingCountdownTask(final VoiceDiaryMode p_owner) {
        super();
        owner = p_owner;
    }

    // Counts down one second and refreshes the recording message
    @Override
    public void run() {
        // On the first tick, the last list item is taken as the recording message to refresh.
        if (owner.messageId < 0)
            owner.messageId = owner.parent.getListItemCount() - 1;

        owner.parent.setProcessing(false);
        owner.parent.refreshTab("REQUESTS", true);

        // Stops at zero. The timeout task fires about three seconds later.
        if (owner.remainingSeconds > 0)
            owner.remainingSeconds--;

        owner.parent.updateListItem(owner.messageId, "<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(owner.remainingSeconds) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
    }
}

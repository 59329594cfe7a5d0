/*
 * Timer task that clears the given activity's finishTimer field, then finishes the static
 * ActivityMain.activityToFinish if one is set.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class ActivityFinishTask extends TimerTask {
    final ActivityMain activity;

    public ActivityFinishTask(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishTimer = null;
        if (ActivityMain.activityToFinish != null) {
            ActivityMain.activityToFinish.finish();
        }
    }
}

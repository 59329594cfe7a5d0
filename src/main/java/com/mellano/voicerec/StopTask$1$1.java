package com.mellano.voicerec;

/**
 * Waits on its own thread for the recognizer to report that it stopped, polling without blocking
 * the UI thread.
 */
class StopTask$1$1 implements Runnable {
    final StopTask$1 owner;

    StopTask$1$1(StopTask$1 stoptask$1) {
        super();
        owner = stoptask$1;
    }

    @Override
    public void run() {
        int x = 0;
        // give the recognizer 1 sec to stop
        while (owner.owner.activity.recognizerStopped == false && x++ < 10) {
            try {
                Thread.sleep(100);
            } catch (Exception exception) {
            }
        }
        // Still running after about 1 second (10 polls of 100 ms), so the cancel is forced on the
        // UI thread.
        if (!owner.owner.activity.recognizerStopped) {
            owner.owner.activity.recognizerStopTask = null;
            owner.owner.activity.runOnUiThread(new StopTask$1$1$1(this));
        }
    }
}

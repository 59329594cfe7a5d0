/*
 * Polls recognizerStopped every 100 ms, at most 10 times, for about one second. If the flag is
 * still false, it clears recognizerStopTask and posts RecognizerForcedCancel to the UI thread. If
 * the flag turned true, nothing more happens.
 */
package com.mellano.voicerec;

class RecognizerStopWait implements Runnable {
    final RecognizerStopRequest owner;

    RecognizerStopWait(RecognizerStopRequest stopRequest) {
        super();
        owner = stopRequest;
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
        if (!owner.owner.activity.recognizerStopped) {
            owner.owner.activity.recognizerStopTask = null;
            owner.owner.activity.runOnUiThread(new RecognizerForcedCancel(this));
        }
    }
}

/*
 * Last step of the stop chain, run on the UI thread. It cancels and drops the shared speech
 * recognizer, ignoring any error from cancel. It then sends error code 7 to the activity's
 * recognition listener, so the normal error handling runs.
 */
package com.mellano.voicerec;

class RecognizerForcedCancel implements Runnable {
    final RecognizerStopWait owner;

    RecognizerForcedCancel(RecognizerStopWait stopWait) {
        super();
        owner = stopWait;
    }

    @Override
    public void run() {
        if (ActivityMain.speechRecognizer != null) {
            try {
                ActivityMain.speechRecognizer.cancel();
            } catch (Exception exception) {
            }
            ActivityMain.speechRecognizer = null;
        }
        owner.owner.owner.activity.recognitionListener.onError(7);
    }
}

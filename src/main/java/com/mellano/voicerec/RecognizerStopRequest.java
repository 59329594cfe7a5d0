/*
 * On the UI thread, asks the speech recognizer to stop and clears the pending timeout. It then
 * starts RecognizerStopWait on a new thread, so waiting for confirmation does not block the UI.
 */
package com.mellano.voicerec;

class RecognizerStopRequest implements Runnable {
    final StopTask owner;

    RecognizerStopRequest(StopTask stoptask) {
        super();
        owner = stoptask;
    }

    @Override
    public void run() {
        if (ActivityMain.speechRecognizer != null)
            ActivityMain.speechRecognizer.stopListening();
        owner.activity.recognizerTimeout = null;
        new Thread(new RecognizerStopWait(this)).start();
    }
}

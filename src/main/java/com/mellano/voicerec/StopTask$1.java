package com.mellano.voicerec;

/**
 * First step of a graceful stop: asks the recognizer to stop listening, then waits for
 * confirmation off the UI thread.
 */
class StopTask$1 implements Runnable {
    final StopTask owner;

    StopTask$1(StopTask stoptask) {
        super();
        owner = stoptask;
    }

    @Override
    public void run() {
        if (ActivityMain.speechRecognizer != null)
            ActivityMain.speechRecognizer.stopListening();
        owner.activity.recognizerTimeout = null;
        new Thread(new StopTask$1$1(this)).start();
    }
}

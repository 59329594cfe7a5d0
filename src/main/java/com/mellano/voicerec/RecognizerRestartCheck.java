/*
 * Posted to the UI thread by PeriodicCheckTask. It restarts the recognizer only when a recognizer
 * service exists and reports that it is not listening.
 */
package com.mellano.voicerec;

class RecognizerRestartCheck implements Runnable {
    final PeriodicCheckTask owner;

    RecognizerRestartCheck(PeriodicCheckTask periodiccheck) {
        super();
        owner = periodiccheck;
    }

    @Override
    public void run() {
        if (ActivityMain.recognizerService != null && ActivityMain.recognizerService.isListening() == false) {
            owner.activity.restartRecognizer();
        }
    }
}

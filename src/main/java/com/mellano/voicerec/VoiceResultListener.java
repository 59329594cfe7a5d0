/*
 * Callback contract for speech results, plus readiness and completion signals.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

public interface VoiceResultListener {
    boolean handleVoiceResults(ArrayList matches);
    void speechReady();
    boolean speechCompleted(int sourceProperty);
}

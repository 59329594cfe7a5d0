/*
 * Callbacks for session start and end, fanned out by FacebookListenerRegistry.
 */
package com.mellano.voicerec.facebook;

public interface SessionStateListener {
    public void onStarted();
    public void onEnded();
}

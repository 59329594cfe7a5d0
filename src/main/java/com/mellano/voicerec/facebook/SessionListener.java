/*
 * Callbacks for session errors and opening, fanned out by FacebookListenerRegistry.
 */
package com.mellano.voicerec.facebook;

public interface SessionListener {
    public void onError(String error);
    public void onOpened();
}

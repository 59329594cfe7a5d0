package com.mellano.voicerec;

import android.os.StrictMode;

/**
 * This class deals with Strict Mode policy settings, that allow various
 * conditions to exist while testing or debugging the application.
 */
public class StrictModeConfigurator extends BaseConfigurator {

    /**
     * Configures the application for various policies we don't really want
     * to enforce.
     */
    @Override
    public void configure() {
        // Allows every thread operation, including disk and network access on the main thread, for
        // whatever thread calls this.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

}

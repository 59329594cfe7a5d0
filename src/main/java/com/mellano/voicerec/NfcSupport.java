package com.mellano.voicerec;

import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

/**
 * Version-neutral front for NFC features; create returns null on devices without the API level.
 */
public abstract class NfcSupport {

    public abstract boolean isAvailable();

    public abstract boolean isEnabled();

    public abstract void stop();

    public abstract boolean handleIntent(Intent i);

    public abstract void processRows(ArrayList rows, VoiceModeHandler check);

    public abstract void setCallback(VoiceModeHandler check);

    public static NfcSupport create(ActivityMain act) {
        // Build.VERSION.SDK is a string and is parsed here; below API 10 no NFC support object is
        // made, so callers must handle null.
        return ((Integer.parseInt(Build.VERSION.SDK) >= 10) ? new NfcSupportImpl(act) : null);
    }

}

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

    public abstract void processRows(ArrayList rows, VoiceMode check);

    public abstract void setCallback(VoiceMode check);

    // The names the voice modes use: read the next tag, write rows to the next tag, NFC usable
    public void readTags(VoiceMode callback) { setCallback(callback); }
    public void writeTag(ArrayList rows, VoiceMode callback) { processRows(rows, callback); }
    public boolean isReady() { return isEnabled(); }

    public static NfcSupport create(ActivityMain act) {
        // Build.VERSION.SDK is a string and is parsed here; below API 10 no NFC support object is
        // made, so callers must handle null.
        return ((Integer.parseInt(Build.VERSION.SDK) >= 10) ? new NfcActivityHandler(act) : null);
    }

}

package com.mellano.voicerec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

/**
 * Wraps Android foreground NFC dispatch for one activity, so that while it is in front, tag
 * intents come back to that activity instead of going to other apps.
 */
public class NfcForegroundDispatcher {

    protected NfcAdapter adapter;
    protected boolean enabled = false;
    protected PendingIntent pendingIntent;
    protected IntentFilter[] intentFilters;
    protected Activity activity;
    protected NfcTagListener tagListener;
    protected NdefMessage ndefMessage;
    private ActivityMain main;

    @SuppressLint("NewApi")
    public NfcForegroundDispatcher(NfcActivityHandler nfcSupport) {
        activity = nfcSupport.activity;
        main = nfcSupport.activity;
        // init the NFC stuff
        adapter = NfcAdapter.getDefaultAdapter(activity);

        // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
        pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    }

    @SuppressLint("NewApi")
    public void enableDispatch() {

        // Guards against registering twice; enabled is cleared only by disableDispatch.
        if (!enabled) {

            // Declare intent filters to handle the intents that the you wish to intercept.
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            IntentFilter tch = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            // All three actions are listed so NDEF, tech and plain tag scans all reach
            // handleIntent; the null tech list adds no extra tech filtering.
            intentFilters = new IntentFilter[]{ndef, td, tch};

            // Android only accepts this call while the activity is resumed, so it belongs in the
            // resume path, paired with disableDispatch on pause.
            adapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, null);

            enabled = true;

        }

    }

    public void setTagListener(NfcTagListener listener) {
        tagListener = listener;
    }

    public void showStatus(String text) {
        if (main != null) {
            main.showStatusMessage(text);
        }

    }

    /**
     * Returns true only when the listener reports that it handled the tag; a null intent or an
     * unrelated action returns false. A tag listener must be set first, or a matching action
     * throws.
     */
    public boolean handleIntent(Intent intent) {
        boolean picked = false;

        if (intent != null) {
            // Check for available NFC NDEF NDEF_DISCOVERED intent.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

                // Only NDEF scans cut off speech and listening before the listener runs; the tag
                // and tech branches leave audio as it is.
                main.stopSpeaking();
                main.stopListening();
                picked = tagListener.onTagDiscovered(intent, NfcAdapter.ACTION_NDEF_DISCOVERED);

            } else
            // Check for available NFC TAG_DISCOVERED intent.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

                // uses default handling in all cases for now
                picked = tagListener.onTagDiscovered(intent, NfcAdapter.ACTION_TAG_DISCOVERED);

            } else
            // Check for available NFC TECH_DISCOVERED intent.
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

                picked = tagListener.onTagDiscovered(intent, NfcAdapter.ACTION_TECH_DISCOVERED);


            }

        }
        return picked;
    }

    @SuppressLint("NewApi")
    public void disableDispatch() {

        if (enabled) {
            // Turn off the NFC foreground dispatcher
            adapter.disableForegroundDispatch(activity);
            enabled = false;
        }

    }

    public NfcTagListener getTagListener() {
        return tagListener;
    }
}

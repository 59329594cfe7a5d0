package com.mellano.voicerec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;

/**
 * Reads the NDEF messages of a scanned tag and hands them to its NfcReadListener.
 */
public class NdefReader {

    protected ActivityMain activity;
    protected NfcReadListener listener;

    public NdefReader(ActivityMain activity) {
        this.activity = activity;
    }

    public void setListener(NfcReadListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the tag held NDEF messages; they are passed to onMessagesRead first. The
     * messages come from the intent (NDEF_DISCOVERED) or, for a tag or tech intent, are read from
     * the tag itself.
     */
    @SuppressLint("NewApi")
    public boolean readTag(Intent intent) {
        if (listener != null) {
            listener.onDiscovered();
        }
        NdefMessage[] messages = null;
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null && raw.length > 0) {
            messages = new NdefMessage[raw.length];
            for (int i = 0; i < raw.length; i++) {
                messages[i] = (NdefMessage) raw[i];
            }
        } else {
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Ndef ndef = tag == null ? null : Ndef.get(tag);
            if (ndef != null) {
                try {
                    ndef.connect();
                    NdefMessage message = ndef.getNdefMessage();
                    if (message != null) {
                        messages = new NdefMessage[] { message };
                    }
                } catch (Exception e) {
                    activity.logException(e);
                } finally {
                    try {
                        ndef.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        boolean read = messages != null;
        if (read && listener != null) {
            listener.onMessagesRead(messages);
        }
        if (listener != null) {
            listener.onReadFinished();
        }
        return read;
    }
}

/*
 * Writes the message in one of two ways: through the tag's Ndef technology, or by formatting a
 * non-NDEF tag with the message. Each branch returns its own result and closes its connection in a
 * finally block. The listener, when set, hears onWriteStart once a tag is present and then exactly
 * one outcome.
 */
package com.mellano.voicerec;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

/**
 * Writes an NDEF message to a scanned tag, formatting it first when it is not NDEF yet, and
 * reports each outcome to its NfcWriteListener.
 */
public class NdefWriter {

    protected ActivityMain activity;
    protected NfcWriteListener listener;

    public NdefWriter(ActivityMain activity) {
        this.activity = activity;
    }

    public void setListener(NfcWriteListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the whole message was written.
     */
    @SuppressLint("NewApi")
    public boolean writeTag(NdefMessage message, Intent intent) {
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            if (listener != null) listener.onCannotWriteTech();
            return false;
        }
        if (listener != null) listener.onWriteStart();
        // Compared with the tag's capacity below: a 200-byte message on a tag with a capacity of
        // 137 bytes reports onNotEnoughRoom(200, 137) and writes nothing.
        int size = message.toByteArray().length;
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                // These early returns still pass through the finally block, so the connection is
                // closed.
                if (!ndef.isWritable()) {
                    if (listener != null) listener.onNotWritable();
                    return false;
                }
                if (ndef.getMaxSize() < size) {
                    if (listener != null) listener.onNotEnoughRoom(size, ndef.getMaxSize());
                    return false;
                }
                ndef.writeNdefMessage(message);
                if (listener != null) listener.onWriteComplete();
                return true;
            } catch (Exception e) {
                if (listener != null) listener.onWriteFailed(e);
                return false;
            } finally {
                try {
                    ndef.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only when the tag lacks the Ndef technology, because the Ndef branch returns on
        // every path.
        NdefFormatable format = NdefFormatable.get(tag);
        if (format == null) {
            if (listener != null) listener.onCannotWriteTech();
            return false;
        }
        try {
            format.connect();
            // Formatting writes the message in the same step, and this branch has no size check.
            format.format(message);
            if (listener != null) listener.onWriteComplete();
            return true;
        } catch (Exception e) {
            // Formatting failures go to onWriteError, while Ndef write failures go to
            // onWriteFailed.
            if (listener != null) listener.onWriteError(e);
            return false;
        } finally {
            try {
                format.close();
            } catch (Exception e) {
            }
        }
    }
}

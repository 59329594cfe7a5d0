/*
 * Callback for a scanned NFC tag intent, given the intent and its action; it returns whether it
 * handled the tag.
 */
package com.mellano.voicerec;

import android.content.Intent;

public interface NfcTagListener {

    public boolean onTagDiscovered(Intent data, String tech);

}

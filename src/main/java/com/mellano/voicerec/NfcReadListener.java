/*
 * Callbacks through which a tag reader reports discovery, the messages read and completion.
 */
package com.mellano.voicerec;

import android.nfc.NdefMessage;

public interface NfcReadListener {
    
    public void onDiscovered();

    public void onMessagesRead(NdefMessage[] messages);

    public void onReadFinished();

}

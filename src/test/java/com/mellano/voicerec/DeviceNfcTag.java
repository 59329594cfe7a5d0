package com.mellano.voicerec;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * The NFC tags the user holds to the phone (registered in robolectric.properties): each is a
 * writable NDEF tag of 888 bytes (an NTAG216) that keeps the message written to it, by tag id,
 * and gives it back when read. AppDriver.nfcTouch makes the tags.
 */
@Implements(Ndef.class)
public class DeviceNfcTag extends ShadowBasicTagTechnology {

    static final int MAX_SIZE = 888;
    private static final Map<String, NdefMessage> contents = new HashMap<>();
    private Tag tag;

    @Implementation
    protected static Ndef get(Tag tag) {
        if (tag == null) return null;
        Ndef ndef = Shadow.newInstanceOf(Ndef.class);
        ((DeviceNfcTag) Shadow.extract(ndef)).tag = tag;
        return ndef;
    }

    /** What the tag with that id holds, or null while it is blank. */
    static synchronized NdefMessage contents(byte[] id) {
        return contents.get(key(id));
    }

    private static String key(byte[] id) {
        return new java.math.BigInteger(1, id).toString(16);
    }

    @Implementation
    protected boolean isWritable() {
        return true;
    }

    @Implementation
    protected int getMaxSize() {
        return MAX_SIZE;
    }

    @Implementation
    protected Tag getTag() {
        return tag;
    }

    @Implementation
    protected NdefMessage getNdefMessage() {
        synchronized (DeviceNfcTag.class) {
            return contents.get(key(tag.getId()));
        }
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws java.io.IOException {
        if (message.toByteArray().length > MAX_SIZE) throw new java.io.IOException("tag full");
        synchronized (DeviceNfcTag.class) {
            contents.put(key(tag.getId()), message);
        }
    }
}

/*
 * Callbacks through which a tag writer reports the start and completion of a write, and each kind
 * of failure, including lack of space.
 */
package com.mellano.voicerec;

public interface NfcWriteListener {
    
    public void onNotEnoughRoom(int required, int available);

    public void onWriteError(Exception e);

    public void onWriteFailed(Exception e);

    public void onNotWritable();

    public void onCannotWriteTech();

    public void onWriteStart();

    public void onWriteComplete();

}

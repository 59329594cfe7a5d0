package com.mellano.voicerec;

/**
 * Raw sound resource ids by the names the code uses. alarmSound is a short beep in res/raw
 * (stored uncompressed, so Resources.openRawResourceFd can hand it to a MediaPlayer).
 */
public final class SoundResources {
    public static final int alarmSound = R.raw.alarm_sound;
}

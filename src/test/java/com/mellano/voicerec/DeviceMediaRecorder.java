package com.mellano.voicerec;

import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's recorder (registered in robolectric.properties): as on a phone, start() creates the
 * output file and stop() writes what the microphone took in meanwhile, here AMR-NB silence (a
 * 32-byte frame for each 20 ms). AppDriver's media player plays such files.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
        write(AMR_HEADER, false);
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int frames = (int) Math.max(1, (System.currentTimeMillis() - startedAt) / 20);
        byte[] silence = new byte[frames * 32];
        for (int i = 0; i < silence.length; i += 32) silence[i] = 0x3C; // frame header: 12.2 kbit/s, good quality
        write(silence, true);
    }

    private void write(byte[] data, boolean append) {
        if (getOutputPath() == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(getOutputPath()), append)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

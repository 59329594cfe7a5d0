/*
 * Wraps a single MediaPlayer for MediaPlaybackService. It loads a path synchronously or
 * asynchronously, tracks in initialized whether a source is loaded, and reports events back
 * through the service and a Handler. setHandler must be called before playback can complete or the
 * media server can die, because those listeners send messages to it. After a server death the
 * player is replaced, and listeners are attached again only by the next setDataSource or
 * setDataSourceAsync.
 */
package com.mellano.voicerec;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

class MultiPlayer {

    MediaPlayer mediaPlayer;

    Handler handler;

    boolean initialized;

    final MediaPlaybackService service;

    public MultiPlayer(MediaPlaybackService service) {

        this.service = service;

        mediaPlayer = new MediaPlayer();

        initialized = false;

        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {

                // Holds the service's wake lock for up to 30 seconds so the device stays awake
                // while the handler processes messages 1 and 2.
                service.wakeLock.acquire(30000L);

                handler.sendEmptyMessage(1);

                handler.sendEmptyMessage(2);

            }
        };

        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {

                service.notifyChange("com.mellano.music.asyncopencomplete");

            }
        };

        errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        // MediaPlayer has crashed, so a new one is created
                        // and the handler is told to restart playback

                        initialized = false;

                        mediaPlayer.release();

                        mediaPlayer = new MediaPlayer();

                        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);

                        handler.sendMessageDelayed(handler.obtainMessage(3), 2000L);

                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener. The default branch returns false, which
                        // lets that call happen.
                        return true;
                    default:
                        Log.d("MultiPlayer", "Error: " + what + "," + extra);

                        return false;
                }

            }
        };

        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);

    }

    /**
     * Narrows to int milliseconds and returns the requested value rather than the position
     * MediaPlayer settles on: seekTo(90000) returns 90000.
     */
    public long seekTo(long i) {

        mediaPlayer.seekTo((int) i);

        return i;

    }

    public void setVolume(float vol) {

        mediaPlayer.setVolume(vol, vol);

    }

    public void setHandler(Handler h) {

        handler = h;

    }

    MediaPlayer.OnCompletionListener completionListener;

    MediaPlayer.OnPreparedListener preparedListener;

    MediaPlayer.OnErrorListener errorListener;

    public void setDataSourceAsync(String path) {

        try {

            mediaPlayer.reset();

            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(preparedListener);

            mediaPlayer.prepareAsync();

        } catch (IOException ex) {

            initialized = false;

            return;

        } catch (IllegalArgumentException ex) {

            initialized = false;

            return;

        }

        mediaPlayer.setOnCompletionListener(completionListener);

        mediaPlayer.setOnErrorListener(errorListener);

        initialized = true;

    }

    public boolean isInitialized() {

        return initialized;

    }

    public void play() {

        mediaPlayer.start();

    }

    public void setDataSource(String path) {

        try {

            mediaPlayer.reset();

            // Clears any listener left by an earlier async load, so a synchronous load sends no
            // asyncopencomplete notice.
            mediaPlayer.setOnPreparedListener(null);

            if (path.startsWith("content://")) {

                mediaPlayer.setDataSource(service, Uri.parse(path));

            } else {

                mediaPlayer.setDataSource(path);

            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.prepare();

        } catch (IOException ex) {

            initialized = false;

            return;

        } catch (IllegalArgumentException ex) {

            initialized = false;

            return;

        }

        mediaPlayer.setOnCompletionListener(completionListener);

        mediaPlayer.setOnErrorListener(errorListener);

        initialized = true;

    }

    public void reset() {

        mediaPlayer.reset();

        initialized = false;

    }

    public void release() {

        // Resets first so initialized reads false; the MediaPlayer must not be used after release.
        reset();

        mediaPlayer.release();

    }

    public void pause() {

        mediaPlayer.pause();

    }

    public long getDuration() {

        // MediaPlayer's int milliseconds are widened to long here and in getCurrentPosition.
        return mediaPlayer.getDuration();

    }

    public long getCurrentPosition() {

        return mediaPlayer.getCurrentPosition();

    }

}

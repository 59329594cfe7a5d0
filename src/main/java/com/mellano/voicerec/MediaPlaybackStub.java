/*
 * Forwards every playback-control and query call to a MediaPlaybackService, so the service can be
 * reached through the MediaPlaybackServiceStub type. Each method looks the service up again
 * through a weak reference, casts it, and passes arguments and results through unchanged. The
 * class keeps no other state and does no checks of its own, and only stop adds an argument the
 * caller did not give.
 */
package com.mellano.voicerec;

import java.lang.ref.WeakReference;

class MediaPlaybackStub extends MediaPlaybackServiceStub {

    /**
     * A raw WeakReference, so this object does not keep the service from being garbage-collected.
     * Once the service is gone, get() returns null, and every forwarding method uses that result
     * directly. Calls therefore need the service to still be alive.
     */
    WeakReference serviceRef;

    MediaPlaybackStub(MediaPlaybackService service) {

        // This is the only assignment, so the target stays the same for the life of this object.
        serviceRef = new WeakReference(service);

    }

    @Override
    public int getCount() {

        return ((MediaPlaybackService) serviceRef.get()).getCount();

    }

    @Override
    public long getTimeAt(long timeMS) {

        return ((MediaPlaybackService) serviceRef.get()).getTimeAt(timeMS);
    }

    @Override
    public void selectIndex(int index) {

        ((MediaPlaybackService) serviceRef.get()).selectIndex(index);

    }

    @Override
    public void moveItem(int position, int delta) {

        ((MediaPlaybackService) serviceRef.get()).moveItem(position, delta);

    }

    @Override
    public void openFile(String path) {

        ((MediaPlaybackService) serviceRef.get()).openFile(path);

    }

    @Override
    public void openStream(String streamName, boolean openDialer) {

        ((MediaPlaybackService) serviceRef.get()).openStream(streamName, openDialer);
    }

    @Override
    public void enqueue(long[] list, int action) {

        ((MediaPlaybackService) serviceRef.get()).enqueue(list, action);

    }

    @Override
    public int getValueAt(int index, int tableRow) {

        return ((MediaPlaybackService) serviceRef.get()).getValueAt(index, tableRow);

    }

    @Override
    public int findIndex(long value) {

        return ((MediaPlaybackService) serviceRef.get()).findIndex(value);

    }

    @Override
    public void setRepeatMode(int repeatmode) {

        ((MediaPlaybackService) serviceRef.get()).setRepeatMode(repeatmode);

    }

    @Override
    public void replaceQueue(long[] list, int action) {

        ((MediaPlaybackService) serviceRef.get()).replaceQueue(list, action);

    }

    @Override
    public boolean isPlaying() {

        return ((MediaPlaybackService) serviceRef.get()).isPlaying();

    }

    @Override
    public void play() {

        ((MediaPlaybackService) serviceRef.get()).play();

    }

    @Override
    public void setShuffleMode(int shuffle) {

        ((MediaPlaybackService) serviceRef.get()).setShuffleMode(shuffle);

    }

    @Override
    public void pause() {

        ((MediaPlaybackService) serviceRef.get()).pause();

    }

    @Override
    public void next() {

        ((MediaPlaybackService) serviceRef.get()).next();

    }

    @Override
    public void previous() {

        ((MediaPlaybackService) serviceRef.get()).previous();

    }

    /**
     * The interface's stop takes no argument and always maps to the service's stop with true, so
     * no other flag value can be passed through this object.
     */
    @Override
    public void stop() {

        ((MediaPlaybackService) serviceRef.get()).stop(true);

    }

    @Override
    public long getDuration() {

        return ((MediaPlaybackService) serviceRef.get()).getDuration();

    }

    @Override
    public long getPosition() {

        return ((MediaPlaybackService) serviceRef.get()).getPosition();

    }

    @Override
    public String getTrackName() {

        return ((MediaPlaybackService) serviceRef.get()).getTrackName();

    }

    @Override
    public String getArtistName() {

        return ((MediaPlaybackService) serviceRef.get()).getArtistName();

    }

    @Override
    public long getAlbumId() {

        return ((MediaPlaybackService) serviceRef.get()).getAlbumId();

    }

    @Override
    public String getAlbumName() {

        return ((MediaPlaybackService) serviceRef.get()).getAlbumName();

    }

    @Override
    public long getTrackId() {

        return ((MediaPlaybackService) serviceRef.get()).getTrackId();

    }

    @Override
    public long[] getQueue() {

        // Returns whatever array the service hands back; this method makes no copy of its own.
        return ((MediaPlaybackService) serviceRef.get()).getQueue();
    }

    @Override
    public String getPath() {

        return ((MediaPlaybackService) serviceRef.get()).getPath();

    }

    @Override
    public long getAudioId() {

        return ((MediaPlaybackService) serviceRef.get()).getAudioId();
    }

    @Override
    public int getRepeatMode() {

        return ((MediaPlaybackService) serviceRef.get()).getRepeatMode();

    }

    @Override
    public int getShuffleMode() {

        return ((MediaPlaybackService) serviceRef.get()).getShuffleMode();

    }

    @Override
    public int getQueuePosition() {

        // Like every getter here, this reads live state from the service on each call, and nothing
        // is cached in this object.
        return ((MediaPlaybackService) serviceRef.get()).getQueuePosition();

    }
}

package com.mellano.voicerec;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Random;

/**
 * The app's own music player ("bulletproof"), started and bound by MusicController through the
 * action com.mellano.voicerec.MUSIC_SERVICE when no other player service is found. It keeps a play
 * queue of MediaStore audio ids and plays the current one with a MultiPlayer; MediaPlaybackStub
 * hands the binder calls to it. Queue positions are 0-based; repeat 0 none, 1 current track,
 * 2 all; shuffle 0 off, else on; enqueue action 1 plays now, 2 plays next, 3 adds last.
 */
public class MediaPlaybackService extends Service {

    static final String META_CHANGED = "com.mellano.music.metachanged";
    static final String PLAYSTATE_CHANGED = "com.mellano.music.playstatechanged";
    static final String QUEUE_CHANGED = "com.mellano.music.queuechanged";
    static final String ASYNC_OPEN_COMPLETE = "com.mellano.music.asyncopencomplete";

    /** Held for 30 s by MultiPlayer when a track ends, so the next one can be opened. */
    PowerManager.WakeLock wakeLock;

    private MultiPlayer player;
    private final ArrayList<Long> queue = new ArrayList<Long>();
    private final ArrayList<Integer> history = new ArrayList<Integer>();
    private final Random random = new Random();
    private int position = -1;
    private int shuffleMode = 0;
    private int repeatMode = 0;
    private boolean playing;
    private boolean playWhenPrepared;
    private int mediaMountedCount;

    private String path;
    private long audioId = -1, albumId = -1, artistId = -1;
    private String trackName, artistName, albumName;

    private final IBinder binder = new MediaPlaybackStub(this);

    /** Messages from MultiPlayer: 1 track ended, 2 release the wake lock, 3 the player died. */
    private Handler mediaHandler;

    private BroadcastReceiver mountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaMountedCount++;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);
        mediaHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (repeatMode == 1) {
                            seek(0);
                            play();
                        } else {
                            gotoNext(false);
                        }
                        break;
                    case 2:
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        break;
                    case 3:
                        if (playing)
                            gotoNext(true);
                        else
                            openCurrent();
                        break;
                }
            }
        };
        player = new MultiPlayer(this);
        player.setHandler(mediaHandler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mountReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        player.release();
        unregisterReceiver(mountReceiver);
        if (wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    /**
     * Broadcasts a state change with the current track's details. The asynchronous open's
     * completion also starts playback when openStream asked for it.
     */
    void notifyChange(String what) {
        if (what.equals(ASYNC_OPEN_COMPLETE) && playWhenPrepared) {
            playWhenPrepared = false;
            play();
        }
        Intent intent = new Intent(what);
        intent.putExtra("id", audioId);
        intent.putExtra("artist", artistName);
        intent.putExtra("album", albumName);
        intent.putExtra("track", trackName);
        intent.putExtra("playing", playing);
        sendBroadcast(intent);
    }

    private void clearTrackInfo() {
        path = null;
        audioId = albumId = artistId = -1;
        trackName = artistName = albumName = null;
    }

    /**
     * Reads the track's details from the media store: by its content uri, or by file path.
     */
    private void loadTrackInfo(String location) {
        clearTrackInfo();
        path = location;
        String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID };
        Cursor cursor = null;
        try {
            if (location.startsWith("content://"))
                cursor = getContentResolver().query(Uri.parse(location), columns, null, null, null);
            else
                cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                        MediaStore.Audio.Media.DATA + " = ?", new String[] { location }, null);
            if (cursor != null && cursor.moveToFirst()) {
                audioId = cursor.getLong(0);
                trackName = cursor.getString(1);
                artistName = cursor.getString(2);
                albumName = cursor.getString(3);
                artistId = cursor.getLong(4);
                albumId = cursor.getLong(5);
            }
        } catch (Exception e) {
            // the details stay unknown; playback does not need them
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Opens the queue entry at position, without starting it. An empty queue leaves the player
     * reset.
     */
    private void openCurrent() {
        if (position < 0 || position >= queue.size()) {
            player.reset();
            clearTrackInfo();
            return;
        }
        String uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                queue.get(position)).toString();
        loadTrackInfo(uri);
        player.setDataSource(uri);
        notifyChange(META_CHANGED);
    }

    public void openFile(String path) {
        stop(false);
        loadTrackInfo(path);
        player.setDataSource(path);
        notifyChange(META_CHANGED);
    }

    /**
     * Opens a stream or file without waiting for it to be prepared; with play set, playback
     * starts once it is.
     */
    public void openStream(String url, boolean play) {
        stop(false);
        loadTrackInfo(url);
        playWhenPrepared = play;
        player.setDataSourceAsync(url);
    }

    public void enqueue(long[] list, int action) {
        if (list == null || list.length == 0)
            return;
        boolean wasEmpty = queue.isEmpty();
        int insertAt = (action == 3 || wasEmpty) ? queue.size() : position + 1;
        for (int i = 0; i < list.length; i++)
            queue.add(insertAt + i, list[i]);
        notifyChange(QUEUE_CHANGED);
        if (action == 1) {
            stop(false);
            position = insertAt;
            openCurrent();
            play();
        } else if (wasEmpty) {
            position = 0;
            openCurrent();
        }
    }

    /** Same as enqueue, but the queue is replaced by the list, and position is opened. */
    public void replaceQueue(long[] list, int index) {
        stop(false);
        queue.clear();
        history.clear();
        if (list != null)
            for (long id : list)
                queue.add(id);
        position = (list == null || list.length == 0) ? -1 : Math.max(0, Math.min(index, list.length - 1));
        notifyChange(QUEUE_CHANGED);
        openCurrent();
    }

    public long[] getQueue() {
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = queue.get(i);
        return ids;
    }

    public int getQueuePosition() {
        return position;
    }

    /** Plays the queue entry at index (the stock player's setQueuePosition). */
    public void selectIndex(int index) {
        if (index < 0 || index >= queue.size())
            return;
        stop(false);
        position = index;
        openCurrent();
        play();
    }

    /** Moves a queue entry (the stock player's moveQueueItem); the current track stays current. */
    public void moveItem(int from, int to) {
        if (from < 0 || from >= queue.size())
            return;
        to = Math.max(0, Math.min(to, queue.size() - 1));
        queue.add(to, queue.remove(from));
        if (position == from)
            position = to;
        else if (from < position && to >= position)
            position--;
        else if (from > position && to <= position)
            position++;
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * Removes queue entries first..last inclusive (the stock player's removeTracks) and returns
     * how many went. Removing the current track opens the one now at its place.
     */
    public int getValueAt(int first, int last) {
        if (first < 0)
            first = 0;
        if (last >= queue.size())
            last = queue.size() - 1;
        if (first > last)
            return 0;
        boolean currentGone = position >= first && position <= last;
        for (int i = last; i >= first; i--)
            queue.remove(i);
        int removed = last - first + 1;
        history.clear();
        if (currentGone) {
            boolean wasPlaying = playing;
            stop(false);
            position = queue.isEmpty() ? -1 : (first < queue.size() ? first : 0);
            openCurrent();
            if (wasPlaying && position >= 0)
                play();
        } else if (position > last) {
            position -= removed;
        }
        notifyChange(QUEUE_CHANGED);
        return removed;
    }

    /** Removes every queue entry of the track id (the stock player's removeTrack). */
    public int findIndex(long id) {
        int removed = 0;
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i) == id)
                removed += getValueAt(i, i);
        }
        return removed;
    }

    public void play() {
        if (!player.isInitialized() && !queue.isEmpty()) {
            if (position < 0)
                position = 0;
            openCurrent();
        }
        if (player.isInitialized()) {
            player.play();
            playing = true;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public void pause() {
        if (playing) {
            player.pause();
            playing = false;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    /**
     * Stops and resets the player; goIdle also forgets the open track, so play reopens the
     * current queue entry.
     */
    public void stop(boolean goIdle) {
        if (player.isInitialized())
            player.reset();
        boolean wasPlaying = playing;
        playing = false;
        playWhenPrepared = false;
        if (goIdle)
            clearTrackInfo();
        if (wasPlaying)
            notifyChange(PLAYSTATE_CHANGED);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void next() {
        gotoNext(true);
    }

    /**
     * Moves to the next track: a random other one with shuffle on, else the following one. At the
     * end of the queue it wraps when repeating all or when the user asked (force); a track that
     * ends by itself at the end of the queue stops playback.
     */
    private void gotoNext(boolean force) {
        if (queue.isEmpty())
            return;
        int nextPos;
        if (shuffleMode != 0 && queue.size() > 1) {
            do {
                nextPos = random.nextInt(queue.size());
            } while (nextPos == position);
        } else {
            nextPos = position + 1;
            if (nextPos >= queue.size()) {
                if (repeatMode != 2 && !force) {
                    stop(false);
                    return;
                }
                nextPos = 0;
            }
        }
        if (position >= 0)
            history.add(position);
        stop(false);
        position = nextPos;
        openCurrent();
        play();
    }

    /** Back to the track played before (shuffle), or the one before in the queue. */
    public void previous() {
        if (queue.isEmpty())
            return;
        int prevPos;
        if (shuffleMode != 0 && !history.isEmpty())
            prevPos = history.remove(history.size() - 1);
        else
            prevPos = position > 0 ? position - 1 : queue.size() - 1;
        stop(false);
        position = Math.min(prevPos, queue.size() - 1);
        openCurrent();
        play();
    }

    public long getDuration() {
        return player.isInitialized() ? player.getDuration() : -1;
    }

    public long getPosition() {
        return player.isInitialized() ? player.getCurrentPosition() : -1;
    }

    /** Seeks within the current track (the stock player's seek); returns the new position. */
    public long getTimeAt(long pos) {
        return seek(pos);
    }

    private long seek(long pos) {
        if (!player.isInitialized())
            return -1;
        long duration = player.getDuration();
        if (pos < 0)
            pos = 0;
        if (duration > 0 && pos > duration)
            pos = duration;
        return player.seekTo(pos);
    }

    public String getPath() {
        return path;
    }

    public long getAudioId() {
        return audioId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public long getAlbumId() {
        return albumId;
    }

    /** The current track's artist id (the stock player's getArtistId). */
    public long getTrackId() {
        return artistId;
    }

    /** How often storage was mounted while the service ran (the stock player's getMediaMountedCount). */
    public int getCount() {
        return mediaMountedCount;
    }

    public void setShuffleMode(int shufflemode) {
        shuffleMode = shufflemode;
        history.clear();
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public void setRepeatMode(int repeatmode) {
        repeatMode = repeatmode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }
}

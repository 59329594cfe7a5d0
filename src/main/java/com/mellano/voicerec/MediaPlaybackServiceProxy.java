/*
 * Client stub for the app's playback service: each method packs its arguments behind the interface
 * token, sends them by a blocking transaction, and unpacks one typed result. request() builds the
 * parcel, call() transacts and checks the reply's exception header, and the
 * callInt/callLong/callString helpers read the value and recycle the reply. The only state is the
 * remote binder, set once in the constructor. Arguments are written in a fixed order per code, so
 * the stub must read them back in that same order. The stock-named methods at the end forward to
 * the service-named ones.
 */
package com.mellano.voicerec;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the app's own playback service (MediaPlaybackService, bound by the action
 * com.mellano.voicerec.MUSIC_SERVICE): each call is a blocking binder transaction with the codes
 * and argument order MediaPlaybackServiceStub reads. MusicController holds it as builtInService
 * and calls it by the stock player's method names, which are given beside the service's own.
 */
class MediaPlaybackServiceProxy implements IMediaPlaybackService2 {
    /**
     * Interface token that request() writes at the head of every outgoing parcel, before any
     * argument.
     */
    private static final String DESCRIPTOR = "com.mellano.voicerec.IMediaPlaybackService";

    /**
     * Every transaction goes through this binder, and asBinder hands back the same object.
     */
    private IBinder remote;

    MediaPlaybackServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Each call needs a fresh parcel from this method; call() recycles it, so a parcel is never
     * sent twice.
     */
    private Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /**
     * Sends data (recycled here) and returns the reply past its exception header; the caller
     * reads the result and recycles the reply.
     */
    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a two-way call, so the thread blocks until the service has
            // replied.
            remote.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply and moves past that header,
            // so the next read is the result.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // On failure the reply never reaches the caller, so it is recycled here before the
            // rethrow; data is recycled in finally on every path.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private void callVoid(int code, Parcel data) throws RemoteException {
        // Void calls still wait for the reply and check its exception header; the reply is then
        // dropped unread.
        call(code, data).recycle();
    }

    private int callInt(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
            // The read type must match what the stub writes for this code, or the value comes back
            // garbled.
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    private long callLong(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
            return reply.readLong();
        } finally {
            reply.recycle();
        }
    }

    private String callString(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void openFile(String url) throws RemoteException {
        Parcel data = request();
        data.writeString(url);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_openFile, data);
    }

    @Override
    public void openStream(String url, boolean play) throws RemoteException {
        Parcel data = request();
        data.writeString(url);
        // The boolean travels as an int, 1 or 0; isPlaying decodes the same way, reading any
        // nonzero value as true.
        data.writeInt(play ? 1 : 0);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_openStream, data);
    }

    @Override
    public void enqueue(long[] list, int action) throws RemoteException {
        Parcel data = request();
        // The list goes first and the action second; the action is 1 to play now, 2 to play next,
        // 3 to add last.
        data.writeLongArray(list);
        data.writeInt(action);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_enqueue, data);
    }

    /**
     * The service ignores an index outside the queue; otherwise it stops, opens that entry and
     * starts playing it.
     */
    @Override
    public void selectIndex(int index) throws RemoteException {
        Parcel data = request();
        data.writeInt(index);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_selectIndex, data);
    }

    @Override
    public long[] getQueue() throws RemoteException {
        // No arguments, so the bare token parcel goes straight to call(); createLongArray builds a
        // new array from the reply.
        Parcel reply = call(MediaPlaybackServiceStub.TRANSACTION_getQueue, request());
        try {
            return reply.createLongArray();
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void moveItem(int from, int to) throws RemoteException {
        Parcel data = request();
        data.writeInt(from);
        data.writeInt(to);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_moveItem, data);
    }

    @Override
    public long getAudioId() throws RemoteException {
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getAudioId, request());
    }

    @Override
    public int getQueuePosition() throws RemoteException {
        return callInt(MediaPlaybackServiceStub.TRANSACTION_getQueuePosition, request());
    }

    @Override
    public void play() throws RemoteException {
        callVoid(MediaPlaybackServiceStub.TRANSACTION_play, request());
    }

    @Override
    public void stop() throws RemoteException {
        callVoid(MediaPlaybackServiceStub.TRANSACTION_stop, request());
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        // The service's boolean arrives as an int and is turned back into a boolean here.
        return callInt(MediaPlaybackServiceStub.TRANSACTION_isPlaying, request()) != 0;
    }

    @Override
    public String getPath() throws RemoteException {
        return callString(MediaPlaybackServiceStub.TRANSACTION_getPath, request());
    }

    @Override
    public long getAlbumId() throws RemoteException {
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getAlbumId, request());
    }

    @Override
    public String getAlbumName() throws RemoteException {
        return callString(MediaPlaybackServiceStub.TRANSACTION_getAlbumName, request());
    }

    @Override
    public long getTrackId() throws RemoteException {
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getTrackId, request());
    }

    @Override
    public String getTrackName() throws RemoteException {
        return callString(MediaPlaybackServiceStub.TRANSACTION_getTrackName, request());
    }

    @Override
    public String getArtistName() throws RemoteException {
        return callString(MediaPlaybackServiceStub.TRANSACTION_getArtistName, request());
    }

    @Override
    public long getDuration() throws RemoteException {
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getDuration, request());
    }

    @Override
    public long getPosition() throws RemoteException {
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getPosition, request());
    }

    @Override
    public void pause() throws RemoteException {
        callVoid(MediaPlaybackServiceStub.TRANSACTION_pause, request());
    }

    @Override
    public void next() throws RemoteException {
        callVoid(MediaPlaybackServiceStub.TRANSACTION_next, request());
    }

    @Override
    public void previous() throws RemoteException {
        callVoid(MediaPlaybackServiceStub.TRANSACTION_previous, request());
    }

    @Override
    public int getCount() throws RemoteException {
        return callInt(MediaPlaybackServiceStub.TRANSACTION_getCount, request());
    }

    @Override
    public void setShuffleMode(int shufflemode) throws RemoteException {
        Parcel data = request();
        data.writeInt(shufflemode);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_setShuffleMode, data);
    }

    @Override
    public int getShuffleMode() throws RemoteException {
        return callInt(MediaPlaybackServiceStub.TRANSACTION_getShuffleMode, request());
    }

    /**
     * The service clamps the target to the range 0..duration and returns -1 when nothing is open;
     * with a duration of 60000, asking for 90000 seeks to 60000.
     */
    @Override
    public long getTimeAt(long index) throws RemoteException {
        Parcel data = request();
        data.writeLong(index);
        return callLong(MediaPlaybackServiceStub.TRANSACTION_getTimeAt, data);
    }

    /**
     * Despite the names, the arguments are the first and last queue index to remove, inclusive; on
     * a 4-entry queue, (2, 4) clamps last to 3 and returns 2.
     */
    @Override
    public int getValueAt(int index, int val) throws RemoteException {
        Parcel data = request();
        data.writeInt(index);
        data.writeInt(val);
        return callInt(MediaPlaybackServiceStub.TRANSACTION_getValueAt, data);
    }

    /**
     * The argument is a track id, not an index; the result counts every queue entry with that id
     * that was removed.
     */
    @Override
    public int findIndex(long index) throws RemoteException {
        Parcel data = request();
        data.writeLong(index);
        return callInt(MediaPlaybackServiceStub.TRANSACTION_findIndex, data);
    }

    @Override
    public void setRepeatMode(int repeatmode) throws RemoteException {
        Parcel data = request();
        data.writeInt(repeatmode);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_setRepeatMode, data);
    }

    @Override
    public int getRepeatMode() throws RemoteException {
        return callInt(MediaPlaybackServiceStub.TRANSACTION_getRepeatMode, request());
    }

    /**
     * The service clamps index into the list: a 3-entry list with index 7 opens entry 2, and an
     * empty or null list leaves position at -1.
     */
    @Override
    public void replaceQueue(long[] list, int index) throws RemoteException {
        Parcel data = request();
        data.writeLongArray(list);
        data.writeInt(index);
        callVoid(MediaPlaybackServiceStub.TRANSACTION_replaceQueue, data);
    }

    // The stock player's names for the same calls, as MusicController uses them.
    public long position() throws RemoteException { return getPosition(); }
    /**
     * These aliases add no behaviour; each forwards to the matching service-named call, so both
     * sets of names send the same transaction.
     */
    public long duration() throws RemoteException { return getDuration(); }
    public void prev() throws RemoteException { previous(); }
    public long seek(long pos) throws RemoteException { return getTimeAt(pos); }
    public int getMediaMountedCount() throws RemoteException { return getCount(); }
    public long getArtistId() throws RemoteException { return getTrackId(); }
    public int removeTrack(long id) throws RemoteException { return findIndex(id); }
    public int removeTracks(int first, int last) throws RemoteException { return getValueAt(first, last); }
    /**
     * The service clamps to into the queue and adjusts its position so the current track stays
     * current.
     */
    public void moveQueueItem(int from, int to) throws RemoteException { moveItem(from, to); }
    /**
     * Plays the chosen entry at once, rather than only moving the position.
     */
    public void setQueuePosition(int index) throws RemoteException { selectIndex(index); }
}

/*
 * Receives Binder transactions for the media playback interface and turns each into a call on the
 * abstract methods a subclass implements. asInterface is the entry point for clients: it hands
 * back the local object when the binder lives in the same process, and otherwise a
 * MediaPlaybackServiceProxy that sends parcels to it. onTransact switches on the transaction code,
 * checks the interface token, reads arguments in the order the caller wrote them, invokes the
 * method, and writes a no-exception header followed by any return value. The TRANSACTION_
 * constants name the same codes the switch spells as literals.
 */
package com.mellano.voicerec;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub that dispatches incoming media playback service transactions.
 */
public abstract class MediaPlaybackServiceStub extends Binder implements IMediaPlaybackService2 {
    /**
     * The constructor, asInterface and every case spell out this same descriptor string as
     * literals; all copies must stay identical, or local lookup and the token check stop matching.
     */
    private static final String DESCRIPTOR = "com.mellano.voicerec.IMediaPlaybackService";

    /**
     * Registers this object under the descriptor so that queryLocalInterface on this binder
     * returns it, which is what lets asInterface skip the proxy for in-process callers.
     */
    public MediaPlaybackServiceStub() {
        this.attachInterface(this, "com.mellano.voicerec.IMediaPlaybackService");
    }

    public static IMediaPlaybackService2 asInterface(IBinder obj) {
        // A null binder yields null rather than a proxy, so callers must check the result.
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface("com.mellano.voicerec.IMediaPlaybackService");
        // The instanceof check covers a local object registered under this descriptor that does
        // not implement this interface; in that case, as for a binder from another process, a
        // proxy is created.
        return (iin != null && iin instanceof IMediaPlaybackService2) ? (IMediaPlaybackService2) iin
                : new MediaPlaybackServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        // The stub is itself the binder, so no wrapping is needed when it is handed out.
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
            throws RemoteException {
        // This stays true for every code handled here; only the default branch can change it, by
        // taking Binder's own answer.
        boolean result = true;
        switch (code) {
            case 1:
                // enforceInterface reads the token at the head of the parcel and throws
                // SecurityException when it does not match, before any argument is read.
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                // Java evaluates the arguments left to right, so the string is read before the
                // int; any nonzero int, say 2, becomes true.
                this.openStream(data.readString(), data.readInt() != 0 ? true : false);
                // The header is written only after the method returns normally, so the caller
                // reads this status first and then any value.
                reply.writeNoException();
                break;
            case 2:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.openFile(data.readString());
                reply.writeNoException();
                break;
            case 3:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                // createLongArray reads a length followed by that many longs; a length of -1
                // produces a null array.
                this.enqueue(data.createLongArray(), data.readInt());
                reply.writeNoException();
                break;
            case 4:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                int count = this.getCount();
                reply.writeNoException();
                reply.writeInt(count);
                break;
            case 5:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                boolean playing = this.isPlaying();
                reply.writeNoException();
                // Booleans travel as ints: true is sent as 1 and false as 0.
                reply.writeInt(playing ? 1 : 0);
                break;
            case 6:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.play();
                reply.writeNoException();
                break;
            case 7:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.pause();
                reply.writeNoException();
                break;
            case 8:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.next();
                reply.writeNoException();
                break;
            case 9:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.previous();
                reply.writeNoException();
                break;
            case 10:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.stop();
                reply.writeNoException();
                break;
            case 11:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long duration = this.getDuration();
                reply.writeNoException();
                reply.writeLong(duration);
                break;
            case 12:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long position = this.getPosition();
                reply.writeNoException();
                reply.writeLong(position);
                break;
            case 13:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long time = this.getTimeAt(data.readLong());
                reply.writeNoException();
                reply.writeLong(time);
                break;
            case 14:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                String trackName = this.getTrackName();
                reply.writeNoException();
                reply.writeString(trackName);
                break;
            case 15:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                String artistName = this.getArtistName();
                reply.writeNoException();
                reply.writeString(artistName);
                break;
            case 16:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long albumId = this.getAlbumId();
                reply.writeNoException();
                reply.writeLong(albumId);
                break;
            case 17:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                String albumName = this.getAlbumName();
                reply.writeNoException();
                reply.writeString(albumName);
                break;
            case 18:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long trackId = this.getTrackId();
                reply.writeNoException();
                reply.writeLong(trackId);
                break;
            case 19:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.replaceQueue(data.createLongArray(), data.readInt());
                reply.writeNoException();
                break;
            case 20:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long[] queue = this.getQueue();
                reply.writeNoException();
                // writeLongArray writes the length before the elements, matching what
                // createLongArray expects on the other end; a null queue is written as length -1.
                reply.writeLongArray(queue);
                break;
            case 21:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                // The first int read becomes from and the second becomes to, so a caller must
                // write them in that order; swapping them moves the wrong item.
                this.moveItem(data.readInt(), data.readInt());
                reply.writeNoException();
                break;
            case 22:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.selectIndex(data.readInt());
                reply.writeNoException();
                break;
            case 23:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                String path = this.getPath();
                reply.writeNoException();
                reply.writeString(path);
                break;
            case 24:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                long audioId = this.getAudioId();
                reply.writeNoException();
                reply.writeLong(audioId);
                break;
            case 25:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.setRepeatMode(data.readInt());
                reply.writeNoException();
                break;
            case 26:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                int repeatMode = this.getRepeatMode();
                reply.writeNoException();
                reply.writeInt(repeatMode);
                break;
            case 27:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                // As with moveItem, index is read before val.
                int value = this.getValueAt(data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(value);
                break;
            case 28:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                int index = this.findIndex(data.readLong());
                reply.writeNoException();
                reply.writeInt(index);
                break;
            case 29:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                this.setShuffleMode(data.readInt());
                reply.writeNoException();
                break;
            case 30:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                int shuffleMode = this.getShuffleMode();
                reply.writeNoException();
                reply.writeInt(shuffleMode);
                break;
            case 31:
                data.enforceInterface("com.mellano.voicerec.IMediaPlaybackService");
                int queuePosition = this.getQueuePosition();
                reply.writeNoException();
                reply.writeInt(queuePosition);
                break;
            // This code is answered without a token check: the reply holds only the descriptor
            // string, with no exception header, and no method is called.
            case 1598968902:
                reply.writeString("com.mellano.voicerec.IMediaPlaybackService");
                break;
            default:
                // Codes outside the list go to Binder.onTransact, whose boolean result is returned
                // unchanged.
                result = super.onTransact(code, data, reply, flag);
        }

        return result;
    }

    /**
     * These constants must match the literals in the switch and the codes that senders use;
     * changing one here does not change dispatch, because the switch does not refer to them.
     */
    static final int TRANSACTION_openStream = 1;

    static final int TRANSACTION_openFile = 2;

    static final int TRANSACTION_enqueue = 3;

    static final int TRANSACTION_getCount = 4;

    static final int TRANSACTION_isPlaying = 5;

    static final int TRANSACTION_play = 6;

    static final int TRANSACTION_pause = 7;

    static final int TRANSACTION_next = 8;

    static final int TRANSACTION_previous = 9;

    static final int TRANSACTION_stop = 10;

    static final int TRANSACTION_getDuration = 11;

    static final int TRANSACTION_getPosition = 12;

    static final int TRANSACTION_getTimeAt = 13;

    static final int TRANSACTION_getTrackName = 14;

    static final int TRANSACTION_getArtistName = 15;

    static final int TRANSACTION_getAlbumId = 16;

    static final int TRANSACTION_getAlbumName = 17;

    static final int TRANSACTION_getTrackId = 18;

    static final int TRANSACTION_replaceQueue = 19;

    static final int TRANSACTION_getQueue = 20;

    static final int TRANSACTION_moveItem = 21;

    static final int TRANSACTION_selectIndex = 22;

    static final int TRANSACTION_getPath = 23;

    static final int TRANSACTION_getAudioId = 24;

    static final int TRANSACTION_setRepeatMode = 25;

    static final int TRANSACTION_getRepeatMode = 26;

    static final int TRANSACTION_getValueAt = 27;

    static final int TRANSACTION_findIndex = 28;

    static final int TRANSACTION_setShuffleMode = 29;

    static final int TRANSACTION_getShuffleMode = 30;

    /**
     * 31 is the highest code; a new method needs the next free number in the constants, in the
     * switch and in the sender.
     */
    static final int TRANSACTION_getQueuePosition = 31;
}

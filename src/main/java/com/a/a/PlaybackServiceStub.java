/*
 * Service-side half of the playback interface: a Binder subclass whose onTransact decodes each
 * incoming call, invokes the matching abstract method implemented by a subclass, and writes the
 * result into the reply. asInterface is the entry point for clients: it returns the local object
 * when the binder lives in the same process and otherwise wraps it in PlaybackServiceProxy. Both
 * sides depend on the same descriptor string and transaction codes, and each case reads arguments
 * in exactly the order the proxy writes them.
 */
package com.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PlaybackServiceStub
extends Binder
implements IPlaybackService {
  private static final String DESCRIPTOR = "com.miui.player.IMediaPlaybackService";
  /**
   * Transaction codes, one per interface method, numbered 1 to 31; PlaybackServiceProxy uses the
   * same numbers as literals, so renumbering here without changing it would route calls to the
   * wrong methods.
   */
  static final int TRANSACTION_openPathAutoPlay = 1;
  static final int TRANSACTION_openPath = 2;
  static final int TRANSACTION_enqueue = 3;
  static final int TRANSACTION_getState = 4;
  static final int TRANSACTION_isPlaying = 5;
  static final int TRANSACTION_play = 6;
  static final int TRANSACTION_pause = 7;
  static final int TRANSACTION_stop = 8;
  static final int TRANSACTION_next = 9;
  static final int TRANSACTION_previous = 10;
  static final int TRANSACTION_getDuration = 11;
  static final int TRANSACTION_getPosition = 12;
  static final int TRANSACTION_getItemAt = 13;
  static final int TRANSACTION_getTrackTitle = 14;
  static final int TRANSACTION_getArtistName = 15;
  static final int TRANSACTION_getAlbumId = 16;
  static final int TRANSACTION_getAlbumName = 17;
  static final int TRANSACTION_getTrackId = 18;
  static final int TRANSACTION_insertTracks = 19;
  static final int TRANSACTION_getQueue = 20;
  static final int TRANSACTION_setVolume = 21;
  static final int TRANSACTION_setShuffleMode = 22;
  static final int TRANSACTION_getFilePath = 23;
  static final int TRANSACTION_getBufferedPosition = 24;
  static final int TRANSACTION_removeAt = 25;
  static final int TRANSACTION_getRepeatMode = 26;
  static final int TRANSACTION_findTrackIndex = 27;
  static final int TRANSACTION_indexOfTrack = 28;
  static final int TRANSACTION_setEqualizerPreset = 29;
  static final int TRANSACTION_getShuffleMode = 30;
  static final int TRANSACTION_getAudioSessionId = 31;

  /**
   * attachInterface registers this object under the descriptor so queryLocalInterface finds it;
   * without it asInterface would wrap even a same-process service in a proxy and parcel every
   * call.
   */
  public PlaybackServiceStub() {
    this.attachInterface(this, "com.miui.player.IMediaPlaybackService");
  }

  /**
   * Returns null for a null binder, the local object itself when queryLocalInterface finds an
   * IPlaybackService, and a new PlaybackServiceProxy otherwise, so callers get direct calls
   * in-process and transactions across processes.
   */
  public static IPlaybackService asInterface(IBinder iBinder) {
    if (iBinder == null) {
      return null;
    }
    IInterface iInterface = iBinder.queryLocalInterface("com.miui.player.IMediaPlaybackService");
    // The instanceof test guards against a local interface registered under the same descriptor
    // that does not implement IPlaybackService; such a binder falls through to the proxy.
    if (iInterface != null && iInterface instanceof IPlaybackService) {
      return (IPlaybackService)iInterface;
    }
    return new PlaybackServiceProxy(iBinder);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean handled = true;
    switch (code) {
      case TRANSACTION_openPathAutoPlay: {
        // enforceInterface throws SecurityException if the token the caller wrote differs from the
        // descriptor, so a parcel built for another interface is rejected before any argument is
        // read.
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        // Java evaluates arguments left to right, so the path string is read before the int flag,
        // matching the proxy's write order; any nonzero int means true.
        this.openPathAutoPlay(data.readString(), data.readInt() != 0);
        reply.writeNoException();
        break;
      }
      case TRANSACTION_openPath: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.openPath(data.readString());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_enqueue: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        // createLongArray reads the length prefix and allocates the array, returning null for a
        // null array sent by the proxy; the action int follows it.
        this.enqueue(data.createLongArray(), data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getState: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        int state = this.getState();
        reply.writeNoException();
        // The result goes after writeNoException because the proxy calls readException before
        // reading the value.
        reply.writeInt(state);
        break;
      }
      case TRANSACTION_isPlaying: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        boolean playing = this.isPlaying();
        reply.writeNoException();
        // The boolean is sent as 1 or 0, and the proxy treats any nonzero int as true.
        reply.writeInt(playing ? 1 : 0);
        break;
      }
      case TRANSACTION_play: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.play();
        reply.writeNoException();
        break;
      }
      case TRANSACTION_pause: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.pause();
        reply.writeNoException();
        break;
      }
      case TRANSACTION_stop: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.stop();
        reply.writeNoException();
        break;
      }
      case TRANSACTION_next: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.next();
        reply.writeNoException();
        break;
      }
      case TRANSACTION_previous: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.previous();
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getDuration: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long duration = this.getDuration();
        reply.writeNoException();
        reply.writeLong(duration);
        break;
      }
      case TRANSACTION_getPosition: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long position = this.getPosition();
        reply.writeNoException();
        reply.writeLong(position);
        break;
      }
      case TRANSACTION_getItemAt: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long item = this.getItemAt(data.readLong());
        reply.writeNoException();
        reply.writeLong(item);
        break;
      }
      case TRANSACTION_getTrackTitle: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        String title = this.getTrackTitle();
        reply.writeNoException();
        reply.writeString(title);
        break;
      }
      case TRANSACTION_getArtistName: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        String artist = this.getArtistName();
        reply.writeNoException();
        reply.writeString(artist);
        break;
      }
      case TRANSACTION_getAlbumId: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long albumId = this.getAlbumId();
        reply.writeNoException();
        reply.writeLong(albumId);
        break;
      }
      case TRANSACTION_getAlbumName: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        String album = this.getAlbumName();
        reply.writeNoException();
        reply.writeString(album);
        break;
      }
      case TRANSACTION_getTrackId: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long trackId = this.getTrackId();
        reply.writeNoException();
        reply.writeLong(trackId);
        break;
      }
      case TRANSACTION_insertTracks: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.insertTracks(data.createLongArray(), data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getQueue: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long[] queue = this.getQueue();
        reply.writeNoException();
        // writeLongArray writes a length prefix, or -1 for a null queue, which the proxy's
        // createLongArray turns back into null.
        reply.writeLongArray(queue);
        break;
      }
      case TRANSACTION_setVolume: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        // The two readInt calls run in argument order, so the first value the proxy wrote becomes
        // the first parameter.
        this.setVolume(data.readInt(), data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_setShuffleMode: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.setShuffleMode(data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getFilePath: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        String path = this.getFilePath();
        reply.writeNoException();
        reply.writeString(path);
        break;
      }
      case TRANSACTION_getBufferedPosition: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        long buffered = this.getBufferedPosition();
        reply.writeNoException();
        reply.writeLong(buffered);
        break;
      }
      case TRANSACTION_removeAt: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.removeAt(data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getRepeatMode: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        int repeatMode = this.getRepeatMode();
        reply.writeNoException();
        reply.writeInt(repeatMode);
        break;
      }
      case TRANSACTION_findTrackIndex: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        // As with setVolume, left-to-right evaluation keeps first and second in the order the
        // proxy wrote them.
        int index = this.findTrackIndex(data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(index);
        break;
      }
      case TRANSACTION_indexOfTrack: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        // Reads a long, not an int, matching indexOfTrack's writeLong on the proxy side.
        int index = this.indexOfTrack(data.readLong());
        reply.writeNoException();
        reply.writeInt(index);
        break;
      }
      case TRANSACTION_setEqualizerPreset: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        this.setEqualizerPreset(data.readInt());
        reply.writeNoException();
        break;
      }
      case TRANSACTION_getShuffleMode: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        int shuffleMode = this.getShuffleMode();
        reply.writeNoException();
        reply.writeInt(shuffleMode);
        break;
      }
      case TRANSACTION_getAudioSessionId: {
        data.enforceInterface("com.miui.player.IMediaPlaybackService");
        int sessionId = this.getAudioSessionId();
        reply.writeNoException();
        reply.writeInt(sessionId);
        break;
      }
      // interface descriptor query
      case 1598968902: {
        // This case skips enforceInterface and writeNoException: the reply is only the descriptor
        // string, which the caller reads directly.
        reply.writeString("com.miui.player.IMediaPlaybackService");
        break;
      }
      default: {
        // Codes outside this switch go to Binder's own handling, and its return value becomes the
        // result.
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
    }
    return handled;
  }
}

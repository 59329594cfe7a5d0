/*
 * Client-side half of the playback interface: each method packs its arguments into a pooled
 * Parcel, sends it through the held IBinder under a fixed transaction code, then unpacks the
 * reply. Every call follows the same order: write the interface token, write arguments in
 * declaration order, transact synchronously, call readException, read the result, and recycle both
 * parcels in finally. The codes and the argument order must match PlaybackServiceStub.onTransact
 * exactly, because the proxy hard-codes the numbers instead of referring to the stub's constants.
 */
package com.a.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PlaybackServiceProxy
implements IPlaybackService {
  /**
   * Binder handle of the service, set once in the constructor; every transaction goes through it
   * and asBinder hands it back.
   */
  private IBinder remote;

  /**
   * PlaybackServiceStub.asInterface creates it for a non-null binder that has no local
   * IPlaybackService, so calls made here go through a transaction.
   */
  PlaybackServiceProxy(IBinder iBinder) {
    this.remote = iBinder;
  }

  /**
   * Returns the remote binder, not this object, so passing the result back to asInterface builds a
   * new proxy for the same service.
   */
  @Override
  public IBinder asBinder() {
    return this.remote;
  }

  @Override
  public void enqueue(long[] ids, int action) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeLongArray(ids);
      data.writeInt(action);
      // Flags 0 makes this a two-way call: the thread blocks until the service has handled it and
      // filled reply.
      this.remote.transact(3, data, reply, 0);
      // Consumes the exception header the stub writes with writeNoException; if the service side
      // reported an exception, it is rethrown here instead of returning.
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int findTrackIndex(int first, int second) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeInt(first);
      data.writeInt(second);
      this.remote.transact(27, data, reply, 0);
      reply.readException();
      first = reply.readInt();
      return first;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getAudioSessionId() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(31, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getBufferedPosition() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(24, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getAlbumName() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(17, data, reply, 0);
      reply.readException();
      String result = reply.readString();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getArtistName() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(15, data, reply, 0);
      reply.readException();
      String result = reply.readString();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getDuration() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(11, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getFilePath() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(23, data, reply, 0);
      reply.readException();
      String result = reply.readString();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  /**
   * Not part of IPlaybackService; it returns the same descriptor string that every call writes as
   * its token and the stub checks with enforceInterface.
   */
  public String getInterfaceDescriptor() {
    return "com.miui.player.IMediaPlaybackService";
  }

  @Override
  public long[] getQueue() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(20, data, reply, 0);
      reply.readException();
      long[] result = reply.createLongArray();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getRepeatMode() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(26, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getShuffleMode() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(30, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getState() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(4, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public String getTrackTitle() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(14, data, reply, 0);
      reply.readException();
      String result = reply.readString();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getTrackId() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(18, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getAlbumId() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(16, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getItemAt(long value) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeLong(value);
      this.remote.transact(13, data, reply, 0);
      reply.readException();
      value = reply.readLong();
      return value;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public long getPosition() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(12, data, reply, 0);
      reply.readException();
      long result = reply.readLong();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int indexOfTrack(long id) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeLong(id);
      this.remote.transact(28, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      return result;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void insertTracks(long[] ids, int position) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeLongArray(ids);
      data.writeInt(position);
      this.remote.transact(19, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public boolean isPlaying() throws RemoteException {
    // Starts false so only a nonzero int from the service turns it true: a reply of 1 gives true,
    // 0 gives false.
    boolean playing = false;
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(5, data, reply, 0);
      reply.readException();
      int result = reply.readInt();
      if (result != 0) {
        playing = true;
      }
      return playing;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void next() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(9, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void openPath(String path) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeString(path);
      this.remote.transact(2, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void openPathAutoPlay(String path, boolean autoPlay) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeString(path);
      // The flag travels as an int, 1 for true and 0 for false, which the stub turns back into a
      // boolean with readInt() != 0.
      int flag = autoPlay ? 1 : 0;
      data.writeInt(flag);
      this.remote.transact(1, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void pause() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(7, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void play() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(6, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void previous() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(10, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void removeAt(int index) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeInt(index);
      this.remote.transact(25, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void setEqualizerPreset(int preset) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeInt(preset);
      this.remote.transact(29, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void setShuffleMode(int mode) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeInt(mode);
      this.remote.transact(22, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void setVolume(int first, int second) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      data.writeInt(first);
      data.writeInt(second);
      this.remote.transact(21, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void stop() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.miui.player.IMediaPlaybackService");
      this.remote.transact(8, data, reply, 0);
      reply.readException();
      return;
    }
    finally {
      reply.recycle();
      data.recycle();
    }
  }
}

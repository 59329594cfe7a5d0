/*
 * Declares the remote control surface of a playback service: opening and queueing tracks,
 * transport controls, and queries for the current track, queue, position and modes.
 * PlaybackServiceStub implements it on the service side and PlaybackServiceProxy on the client
 * side, so any call may cross a process boundary and can fail with RemoteException.
 */
package com.a.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPlaybackService
extends IInterface {
  public long getItemAt(long value) throws RemoteException;

  public void setShuffleMode(int mode) throws RemoteException;

  public void setVolume(int first, int second) throws RemoteException;

  public void openPath(String path) throws RemoteException;

  /**
   * The proxy sends autoPlay as an int, 1 or 0, and the stub turns any nonzero value back into
   * true.
   */
  public void openPathAutoPlay(String path, boolean autoPlay) throws RemoteException;

  public void enqueue(long[] ids, int action) throws RemoteException;

  public int findTrackIndex(int first, int second) throws RemoteException;

  public int indexOfTrack(long id) throws RemoteException;

  public void removeAt(int index) throws RemoteException;

  public void insertTracks(long[] ids, int position) throws RemoteException;

  public int getState() throws RemoteException;

  /**
   * Travels over the wire as an int; the proxy maps any nonzero reply to true.
   */
  public boolean isPlaying() throws RemoteException;

  public void play() throws RemoteException;

  public void setEqualizerPreset(int preset) throws RemoteException;

  public void pause() throws RemoteException;

  public void stop() throws RemoteException;

  public void next() throws RemoteException;

  public void previous() throws RemoteException;

  public long getDuration() throws RemoteException;

  public long getPosition() throws RemoteException;

  public String getTrackTitle() throws RemoteException;

  public String getArtistName() throws RemoteException;

  public long getAlbumId() throws RemoteException;

  public String getAlbumName() throws RemoteException;

  public long getTrackId() throws RemoteException;

  public long[] getQueue() throws RemoteException;

  public String getFilePath() throws RemoteException;

  public long getBufferedPosition() throws RemoteException;

  public int getRepeatMode() throws RemoteException;

  public int getShuffleMode() throws RemoteException;

  public int getAudioSessionId() throws RemoteException;
}

// Stand-in for HTC Music's IMediaPlaybackService (AIDL; track ids are ints).
package com.htc.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.music.AidlBridge;

/**
 * Stand-in for HTC Music's IMediaPlaybackService (AIDL; track ids are ints): the binder interface
 * of the player app's playback service (descriptor "com.htc.music.IMediaPlaybackService"), with
 * only the calls the app makes. Stub is the service side; Stub.asInterface gives callers the
 * local service or a proxy that transacts with the remote one (see AidlBridge).
 */
public interface IMediaPlaybackService extends IInterface {

	/** The playing position in milliseconds. */
	long position() throws RemoteException;

	/** The length of the current track in milliseconds. */
	long duration() throws RemoteException;

	/** Whether the player is playing. */
	boolean isPlaying() throws RemoteException;

	/** Goes back to the previous track. */
	void prev() throws RemoteException;

	/** Skips to the next track. */
	void next() throws RemoteException;

	/** Pauses playback. */
	void pause() throws RemoteException;

	/** Stops playback. */
	void stop() throws RemoteException;

	/** Starts or resumes playback. */
	void play() throws RemoteException;

	/** The index of the current track in the queue. */
	int getQueuePosition() throws RemoteException;

	/** How many times media storage has been mounted (changes when the library changes). */
	int getMediaMountedCount() throws RemoteException;

	/** The shuffle mode (0 none, 1 normal, 2 auto). */
	int getShuffleMode() throws RemoteException;

	/** The repeat mode (0 none, 1 current track, 2 all). */
	int getRepeatMode() throws RemoteException;

	/** The file path of the current track. */
	String getPath() throws RemoteException;

	/** The media store id of the current track. */
	long getAudioId() throws RemoteException;

	/** The media store ids of the queued tracks. */
	int[] getQueue() throws RemoteException;

	/** The title of the current track. */
	String getTrackName() throws RemoteException;

	/** The artist of the current track. */
	String getArtistName() throws RemoteException;

	/** The media store artist id of the current track. */
	long getArtistId() throws RemoteException;

	/** The media store album id of the current track. */
	long getAlbumId() throws RemoteException;

	/** The album of the current track. */
	String getAlbumName() throws RemoteException;

	/** Queues the tracks (action 1: play now, 2: play next, 3: play last). */
	void enqueue(int[] list, int action) throws RemoteException;

	/** Moves to the position in milliseconds and returns the position reached. */
	long seek(long position) throws RemoteException;

	/** Removes every queue entry of the track and returns how many were removed. */
	int removeTrack(int id) throws RemoteException;

	/** Removes the queue entries first..last and returns how many were removed. */
	int removeTracks(int first, int last) throws RemoteException;

	/** Sets the repeat mode. */
	void setRepeatMode(int repeatmode) throws RemoteException;

	/** Sets the shuffle mode. */
	void setShuffleMode(int shufflemode) throws RemoteException;

	/** Moves a queue entry. */
	void moveQueueItem(int from, int to) throws RemoteException;

	/** Plays the queue entry at the index. */
	void setQueuePosition(int index) throws RemoteException;

	/** The service side of the interface, and asInterface for callers. */
	public static abstract class Stub extends Binder implements IMediaPlaybackService {

		static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local service behind the binder, else a proxy to the remote one; null for null. */
		public static IMediaPlaybackService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMediaPlaybackService) {
				return (IMediaPlaybackService) local;
			}
			return AidlBridge.proxy(IMediaPlaybackService.class, DESCRIPTOR, binder);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (AidlBridge.dispatch(this, IMediaPlaybackService.class, DESCRIPTOR, code, data, reply)) {
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}

// Stand-in for the (obfuscated) Google Music playback service interface.
package com.google.android.b.a;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the (obfuscated) playback service interface of the Google Music app, reached
 * through the "com.google.android.MUSIC_SERVICE" binder; only the calls the app makes. b_2 is its
 * service side and b_2.a(IBinder) its asInterface.
 */
public interface a_2 extends IInterface {

	/** The playing position in milliseconds. */
	long i() throws RemoteException;

	/** The length of the current track in milliseconds. */
	long h() throws RemoteException;

	/** Whether the player is playing. */
	boolean b() throws RemoteException;

	/** Goes back to the previous track. */
	void f() throws RemoteException;

	/** Skips to the next track. */
	void g() throws RemoteException;

	/** Pauses playback. */
	void d() throws RemoteException;

	/** Stops playback. */
	void c() throws RemoteException;

	/** Starts or resumes playback. */
	void e() throws RemoteException;

	/** The index of the current track in the queue. */
	int a() throws RemoteException;

	/** How many times media storage has been mounted (changes when the library changes). */
	int t() throws RemoteException;

	/** The shuffle mode (0 none, 1 normal, 2 auto). */
	int r() throws RemoteException;

	/** The repeat mode (0 none, 1 current track, 2 all). */
	int s() throws RemoteException;

	/** The file path of the current track. */
	String p() throws RemoteException;

	/** The media store id of the current track. */
	long q() throws RemoteException;

	/** The media store ids of the queued tracks. */
	long[] o() throws RemoteException;

	/** The title of the current track. */
	String j() throws RemoteException;

	/** The artist of the current track. */
	String m() throws RemoteException;

	/** The media store artist id of the current track. */
	long n() throws RemoteException;

	/** The media store album id of the current track. */
	long l() throws RemoteException;

	/** The album of the current track. */
	String k() throws RemoteException;

	/** Queues the tracks (action 1: play now, 2: play next, 3: play last). */
	void b(long[] list, int action) throws RemoteException;

	/** Moves to the position in milliseconds and returns the position reached. */
	long a(long position) throws RemoteException;

	/** Removes every queue entry of the track and returns how many were removed. */
	int b(long id) throws RemoteException;

	/** Removes the queue entries first..last and returns how many were removed. */
	int b(int first, int last) throws RemoteException;

	/** Sets the repeat mode. */
	void c(int repeatMode) throws RemoteException;

	/** Sets the shuffle mode. */
	void b(int shuffleMode) throws RemoteException;

	/** Moves a queue entry. */
	void a(int from, int to) throws RemoteException;

	/** Plays the queue entry at the index. */
	void a(int index) throws RemoteException;
}

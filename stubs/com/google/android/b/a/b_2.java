// Stand-in for the (obfuscated) Google Music playback service Stub (a = asInterface).
package com.google.android.b.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.music.AidlBridge;

/**
 * Stand-in for the (obfuscated) service side of the Google Music app's playback service
 * interface a_2; a(IBinder) gives callers the local service or a proxy that transacts with the
 * remote one (see AidlBridge).
 */
public abstract class b_2 extends Binder implements a_2 {

	static final String DESCRIPTOR = "com.google.android.music.playback.IMusicPlaybackService";

	public b_2() {
		attachInterface(this, DESCRIPTOR);
	}

	/** The local service behind the binder, else a proxy to the remote one; null for null. */
	public static a_2 a(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof a_2) {
			return (a_2) local;
		}
		return AidlBridge.proxy(a_2.class, DESCRIPTOR, binder);
	}

	public IBinder asBinder() {
		return this;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (AidlBridge.dispatch(this, a_2.class, DESCRIPTOR, code, data, reply)) {
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
}

/*
 * Sends progress, text, level, state and other event notifications across a Binder connection to
 * the object behind the wrapped IBinder. Each of the sixteen callback methods obtains a pooled
 * Parcel, writes the interface token followed by its arguments, and calls transact on the shared
 * remote binder with its own code from 1 to 16, a null reply parcel and flag 1, which is
 * IBinder.FLAG_ONEWAY, so the call returns without waiting for the receiver. The data parcel is
 * recycled in a finally block whether or not transact throws.
 */
package com.mellano.voicerec;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for calling an IBackgroundServiceCallback object.
 */
class BackgroundServiceCallbackProxy implements IBackgroundServiceCallback {
    /**
     * Binder of the receiving side; every callback goes through it, and only the constructor sets
     * it.
     */
    private IBinder remote;

    /**
     * The binder is stored without any check; a null obj makes asBinder return null and makes each
     * callback method throw NullPointerException at transact.
     */
    BackgroundServiceCallbackProxy(IBinder obj) {
        remote = obj;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Returns the same token string that every method writes first into its parcel, so a receiver
     * can check that the parcel is meant for this interface before reading arguments.
     */
    public String getInterfaceDescriptor() {
        return "com.mellano.voicerec.IBackgroundServiceCallback";
    }

    @Override
    public void onProgress(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            // Code 1 identifies onProgress; with no reply parcel and the one-way flag, an error in
            // the receiver's handler is not reported back here, and only transport errors such as
            // a dead binder can surface as RemoteException.
            remote.transact(1, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onText(String val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            // Parcel.writeString accepts null, so a null val is sent as a null string rather than
            // failing here.
            _data.writeString(val);
            remote.transact(2, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onMessageWithLevel(String val1, int val2)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            // The string is written before the int, and the receiver must read them in the same
            // order, since a Parcel carries no field names.
            _data.writeString(val1);
            _data.writeInt(val2);
            remote.transact(3, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onStopped() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            // No arguments follow the token; the transaction code 4 alone tells the receiver which
            // event happened.
            remote.transact(4, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onLevelChanged(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(5, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onStatus(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(6, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onResult(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(7, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onEvent(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(8, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onException(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(9, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onStateChanged(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(10, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onMessage(String val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeString(val);
            remote.transact(11, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onStarted() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            remote.transact(12, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onReset() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            remote.transact(13, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onModeChanged(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(14, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onCountChanged(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            remote.transact(15, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onError(int val) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mellano.voicerec.IBackgroundServiceCallback");
            _data.writeInt(val);
            // Code 16 is the highest used; a new callback needs a new code that the receiving side
            // also maps.
            remote.transact(16, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }
}

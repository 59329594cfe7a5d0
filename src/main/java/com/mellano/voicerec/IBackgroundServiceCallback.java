/*
 * Binder contract for calls delivered to a registered callback. Stub unpacks each transaction by
 * its fixed code and calls the matching method. Each call carries at most a string and an int, and
 * nothing is written to the reply, so the sender gets neither a result nor an exception status.
 * These codes are numbered separately from IBackgroundService's, so code 1 here is onProgress, not
 * registerCallback.
 */
package com.mellano.voicerec;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBackgroundServiceCallback extends IInterface {
    /**
     * Transaction code 12.
     */
    void onStarted() throws RemoteException;

    /**
     * Transaction code 6.
     */
    void onStatus(int status) throws RemoteException;

    /**
     * Transaction code 11.
     */
    void onMessage(String message) throws RemoteException;

    /**
     * Transaction code 3; the message is read before the level.
     */
    void onMessageWithLevel(String message, int level) throws RemoteException;

    /**
     * Transaction code 4.
     */
    void onStopped() throws RemoteException;

    /**
     * Transaction code 10.
     */
    void onStateChanged(int status) throws RemoteException;

    /**
     * Transaction code 2.
     */
    void onText(String message) throws RemoteException;

    /**
     * Transaction code 13.
     */
    void onReset() throws RemoteException;

    /**
     * Transaction code 1.
     */
    void onProgress(int status) throws RemoteException;

    /**
     * Transaction code 14.
     */
    void onModeChanged(int mode) throws RemoteException;

    /**
     * Transaction code 5.
     */
    void onLevelChanged(int level) throws RemoteException;

    /**
     * Transaction code 15.
     */
    void onCountChanged(int count) throws RemoteException;

    /**
     * Transaction code 7.
     */
    void onResult(int result) throws RemoteException;

    /**
     * Transaction code 8.
     */
    void onEvent(int event) throws RemoteException;

    /**
     * Transaction code 16.
     */
    void onError(int errorCode) throws RemoteException;

    /**
     * Transaction code 9.
     */
    void onException(int exCode) throws RemoteException;

    /**
     * Receiving half of the callback binder: a client registers a subclass of this, and onTransact
     * dispatches the one-way calls BackgroundServiceCallbackProxy sends, by their codes 1 to 16.
     */
    public static abstract class Stub extends Binder implements IBackgroundServiceCallback {
        static final String DESCRIPTOR = "com.mellano.voicerec.IBackgroundServiceCallback";

        /**
         * attachInterface lets asInterface return this object directly for in-process callers.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, otherwise a new
         * BackgroundServiceCallbackProxy on each call; a null binder gives null.
         */
        public static IBackgroundServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBackgroundServiceCallback) {
                return (IBackgroundServiceCallback) local;
            }
            return new BackgroundServiceCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Binder's descriptor query is answered with the token itself, with no interface
            // check.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            // Unlike the service Stub, no case writes the no-exception header; each case only
            // checks the token, reads arguments and calls.
            case 1: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onProgress(arg0);
                return true;
            }
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                onText(arg0);
                return true;
            }
            // The string is read before the int, so the sender must write them in that order.
            case 3: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                int arg1 = data.readInt();
                onMessageWithLevel(arg0, arg1);
                return true;
            }
            case 4: {
                data.enforceInterface(DESCRIPTOR);
                onStopped();
                return true;
            }
            case 5: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onLevelChanged(arg0);
                return true;
            }
            case 6: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onStatus(arg0);
                return true;
            }
            case 7: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onResult(arg0);
                return true;
            }
            case 8: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onEvent(arg0);
                return true;
            }
            case 9: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onException(arg0);
                return true;
            }
            case 10: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onStateChanged(arg0);
                return true;
            }
            case 11: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                onMessage(arg0);
                return true;
            }
            case 12: {
                data.enforceInterface(DESCRIPTOR);
                onStarted();
                return true;
            }
            case 13: {
                data.enforceInterface(DESCRIPTOR);
                onReset();
                return true;
            }
            case 14: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onModeChanged(arg0);
                return true;
            }
            case 15: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onCountChanged(arg0);
                return true;
            }
            case 16: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                onError(arg0);
                return true;
            }
            }
            // Unknown codes go to Binder's default handling, which returns false for codes it does
            // not recognise.
            return super.onTransact(code, data, reply, flags);
        }
    }
  }

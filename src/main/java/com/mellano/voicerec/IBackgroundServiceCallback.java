package com.mellano.voicerec;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks the background service sends to a registered client; every call can throw
 * RemoteException when the client side fails.
 */
public interface IBackgroundServiceCallback extends IInterface {
    void onStarted() throws RemoteException;

    void onStatus(int status) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    /**
     * Like onMessage, with an extra level value.
     */
    void onMessageWithLevel(String message, int level) throws RemoteException;

    void onStopped() throws RemoteException;

    void onStateChanged(int status) throws RemoteException;

    void onText(String message) throws RemoteException;

    void onReset() throws RemoteException;

    void onProgress(int status) throws RemoteException;

    void onModeChanged(int mode) throws RemoteException;

    void onLevelChanged(int level) throws RemoteException;

    void onCountChanged(int count) throws RemoteException;

    void onResult(int result) throws RemoteException;

    void onEvent(int event) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onException(int exCode) throws RemoteException;
  }

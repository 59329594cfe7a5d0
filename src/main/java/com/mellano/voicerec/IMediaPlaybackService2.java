/*
 * Declares the operations a media playback service exposes through Binder, from opening files or
 * streams and editing the play queue to transport controls and queries for the current track,
 * position, and shuffle and repeat modes. MediaPlaybackServiceStub implements it on the service
 * side and maps each method to a numbered transaction, and every method may throw RemoteException
 * when the call crosses processes.
 */
package com.mellano.voicerec;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the media playback service.
 */
public interface IMediaPlaybackService2 extends IInterface {

    void openFile(String url)
            throws RemoteException;

    /**
     * The stub receives play as an int and treats any nonzero value as true.
     */
    void openStream(String url, boolean play)
            throws RemoteException;

    void enqueue(long[] list, int action)
            throws RemoteException;

    void selectIndex(int index)
            throws RemoteException;

    long[] getQueue()
            throws RemoteException;

    /**
     * The stub reads from and then to, in this order, from the parcel.
     */
    void moveItem(int from, int to)
            throws RemoteException;

    long getAudioId()
            throws RemoteException;

    int getQueuePosition()
            throws RemoteException;

    void play()
            throws RemoteException;

    void stop()
            throws RemoteException;

    boolean isPlaying()
            throws RemoteException;

    String getPath()
            throws RemoteException;

    long getAlbumId()
            throws RemoteException;

    String getAlbumName()
            throws RemoteException;


    long getTrackId()
            throws RemoteException;


    String getTrackName()
            throws RemoteException;

    String getArtistName()
            throws RemoteException;


    long getDuration()
            throws RemoteException;

    long getPosition()
            throws RemoteException;

    void pause()
            throws RemoteException;

    void next()
            throws RemoteException;

    void previous()
            throws RemoteException;

    int getCount()
            throws RemoteException;

    void setShuffleMode(int shufflemode)
            throws RemoteException;

    int getShuffleMode()
            throws RemoteException;

    long getTimeAt(long index)
            throws RemoteException;

    /**
     * Arrives at the stub as transaction 27, with index read before val.
     */
    int getValueAt(int index, int val)
            throws RemoteException;

    int findIndex(long index) throws RemoteException;

    void setRepeatMode(int repeatmode) throws RemoteException;

    int getRepeatMode() throws RemoteException;

    void replaceQueue(long[] list, int index)
            throws RemoteException;

}

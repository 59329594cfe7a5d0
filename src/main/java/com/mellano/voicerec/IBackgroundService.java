package com.mellano.voicerec;

import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the background service; every call can throw RemoteException when the remote
 * side fails.
 */
public interface IBackgroundService extends IInterface {
    void stopAll() throws RemoteException;

    int getState() throws RemoteException;

    Bundle getBundle(String key) throws RemoteException;

    String getText(int index, String key) throws RemoteException;

    void setState(int state) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Register and unregister take the same callback object; status and messages come back through
     * it.
     */
    void registerCallback(IBackgroundServiceCallback callback) throws RemoteException;

    void sendCommand(String name, String action, int type, String[] values) throws RemoteException;

    void sendCommandWithHistory(String name, String action, String history, int type, String[] values) throws RemoteException;

    void setActive(boolean active) throws RemoteException;

    boolean setValue(String key, String value) throws RemoteException;

    boolean setValueForGroup(String key, String value, int group) throws RemoteException;

    /**
     * submitJob and submitJobWithPriority mirror the job queue's queue, job name, type and Bundle
     * arguments; the boolean reports acceptance.
     */
    boolean submitJob(String queue, String jobName, String jobType, Bundle data) throws RemoteException;

    boolean submitJobWithPriority(String queue, String jobName, String jobType, Bundle data, int priority) throws RemoteException;

    boolean setValueFlag(String key, String value, boolean flag) throws RemoteException;

    boolean setFlag(String key, boolean flag) throws RemoteException;

    int queryState(int state) throws RemoteException;

    Intent createIntent(String name, String type, boolean flag) throws RemoteException;

    Bundle getSettings(String key) throws RemoteException;

    /**
     * The group argument scopes the key, matching setValueForGroup.
     */
    String readValue(String key, String defaultValue, int group) throws RemoteException;

    void start() throws RemoteException;

    void unregisterCallback(IBackgroundServiceCallback callback) throws RemoteException;

    void putValue(String key, String value) throws RemoteException;

    void putFlag(String key, boolean flag) throws RemoteException;

    void setMuted(boolean muted) throws RemoteException;

    int queryCount(int index) throws RemoteException;

    Intent createServiceIntent(String name, String type, boolean flag) throws RemoteException;

    void stop() throws RemoteException;

    void updateFlag(String key, boolean flag) throws RemoteException;

    void setListening(boolean listening) throws RemoteException;

    boolean hasKey(String key) throws RemoteException;

    boolean matches(String key, String value) throws RemoteException;

    int queryLimit(int index) throws RemoteException;

    void pause() throws RemoteException;

    void setPaused(boolean paused) throws RemoteException;

    boolean remove(String key) throws RemoteException;

    boolean removeValue(String key, String value) throws RemoteException;

    String getValue(String key) throws RemoteException;

    void resume() throws RemoteException;

    void cancelTimer(int index) throws RemoteException;

    void setSpeaking(boolean speaking) throws RemoteException;

    boolean checkValue(String key, String value) throws RemoteException;

    String getLabel(String key) throws RemoteException;

    void refresh() throws RemoteException;

    void setDebug(boolean debug) throws RemoteException;

    boolean compareValue(String key, String value) throws RemoteException;

    Intent getIntent(String name) throws RemoteException;

    Intent getIntentFor(String name, String target) throws RemoteException;

    void setWakeMode(boolean wake) throws RemoteException;

    boolean isRunning() throws RemoteException;

    Intent buildIntent(String name, String message) throws RemoteException;

    String getName(String key) throws RemoteException;

    void reload() throws RemoteException;

    String lookupValue(String key, String name) throws RemoteException;

    void reset() throws RemoteException;

    void clear() throws RemoteException;

    void wake() throws RemoteException;

    void sleep() throws RemoteException;

    void sync() throws RemoteException;

    void flush() throws RemoteException;

    void cancel() throws RemoteException;

    int getCount() throws RemoteException;

    void startListening() throws RemoteException;

    void stopListening() throws RemoteException;

    void startSpeaking() throws RemoteException;

    void stopSpeaking() throws RemoteException;

    void update() throws RemoteException;

    boolean isActive() throws RemoteException;

    boolean isListening() throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void restart() throws RemoteException;
}

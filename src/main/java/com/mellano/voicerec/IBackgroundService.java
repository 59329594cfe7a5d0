/*
 * Binder contract for the background service: the interface lists every remote call, and Stub
 * turns incoming transactions back into those calls. Each transaction starts with the interface
 * token, followed by the arguments in parameter order. Booleans travel as ints, and each Bundle or
 * Intent is preceded by a 1 or 0 presence marker so null survives. Replies begin with the
 * no-exception header, then any result in the same encoding. Codes are fixed numbers shared with
 * BackgroundServiceProxy, so renumbering a case or reordering its reads breaks any proxy that
 * writes the other layout.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBackgroundService extends IInterface {
    /**
     * Sent as transaction code 62 with no arguments.
     */
    void clearLastWorkQueue() throws RemoteException;

    /**
     * Transaction code 3; the int result follows the reply header.
     */
    int getState() throws RemoteException;

    /**
     * Transaction code 34; a null result comes back as marker 0.
     */
    Bundle getBundle(String key) throws RemoteException;

    /**
     * Transaction code 46; index is read before key.
     */
    String getText(int index, String key) throws RemoteException;

    /**
     * Transaction code 5.
     */
    void setState(int state) throws RemoteException;

    /**
     * Transaction code 72; the six values are read in parameter order.
     */
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Transaction code 1; the callback crosses as a binder.
     */
    void registerCallback(IBackgroundServiceCallback callback) throws RemoteException;

    /**
     * Transaction code 50; keywords travel as a string array.
     */
    void loadGrammar(String grammarName, String modeName, int modeIdentifier, String[] keywords) throws RemoteException;

    /**
     * Transaction code 51.
     */
    void loadGrammarFromText(String grammarName, String grammarText, String modeName, int modeIdentifier, String[] keywords) throws RemoteException;

    /**
     * Transaction code 4; sent as 1 or 0.
     */
    void setActive(boolean active) throws RemoteException;

    /**
     * Transaction code 33.
     */
    boolean setValue(String key, String value) throws RemoteException;

    /**
     * Transaction code 23.
     */
    boolean setValueForGroup(String key, String value, int group) throws RemoteException;

    /**
     * Transaction code 39; data may be null.
     */
    boolean submitJob(String queue, String jobName, String jobType, Bundle data) throws RemoteException;

    /**
     * Transaction code 40; priority follows the Bundle.
     */
    boolean submitJobWithPriority(String queue, String jobName, String jobType, Bundle data, int priority) throws RemoteException;

    /**
     * Transaction code 53.
     */
    boolean enableGrammar(String modeName, String grammarName, boolean enable) throws RemoteException;

    /**
     * Transaction code 42.
     */
    boolean setFlag(String key, boolean flag) throws RemoteException;

    /**
     * Transaction code 27.
     */
    int queryState(int state) throws RemoteException;

    /**
     * Transaction code 65; a null result comes back as marker 0.
     */
    Intent recognize(String text, String expectedRule, boolean attemptWildcards) throws RemoteException;

    /**
     * Transaction code 35.
     */
    Bundle getSettings(String key) throws RemoteException;

    /**
     * Transaction code 47.
     */
    String readValue(String key, String defaultValue, int group) throws RemoteException;

    /**
     * Transaction code 11.
     */
    void start() throws RemoteException;

    /**
     * Transaction code 2.
     */
    void unregisterCallback(IBackgroundServiceCallback callback) throws RemoteException;

    /**
     * Transaction code 45.
     */
    void putValue(String key, String value) throws RemoteException;

    /**
     * Transaction code 43.
     */
    void putFlag(String key, boolean flag) throws RemoteException;

    /**
     * Transaction code 6.
     */
    void setMuted(boolean muted) throws RemoteException;

    /**
     * Transaction code 30.
     */
    int queryCount(int index) throws RemoteException;

    /**
     * Transaction code 67.
     */
    Intent recognizeUsingMode(String text, String modeName, boolean attemptWildcards) throws RemoteException;

    /**
     * Transaction code 10.
     */
    void stop() throws RemoteException;

    /**
     * Transaction code 44.
     */
    void updateFlag(String key, boolean flag) throws RemoteException;

    /**
     * Transaction code 7.
     */
    void setListening(boolean listening) throws RemoteException;

    /**
     * Transaction code 38.
     */
    boolean hasKey(String key) throws RemoteException;

    /**
     * Transaction code 52.
     */
    boolean isGrammarEnabled(String modeName, String grammarName) throws RemoteException;

    /**
     * Transaction code 32.
     */
    int queryLimit(int index) throws RemoteException;

    /**
     * Transaction code 8.
     */
    void pause() throws RemoteException;

    /**
     * Transaction code 63.
     */
    void setPaused(boolean paused) throws RemoteException;

    /**
     * Transaction code 41.
     */
    boolean remove(String key) throws RemoteException;

    /**
     * Transaction code 55.
     */
    boolean setExpectedGrammar(String modeName, String grammarName) throws RemoteException;

    /**
     * Transaction code 54.
     */
    String getExpectedGrammar(String modeName) throws RemoteException;

    /**
     * Transaction code 9.
     */
    void resume() throws RemoteException;

    /**
     * Transaction code 37.
     */
    void cancelTimer(int index) throws RemoteException;

    /**
     * Transaction code 60.
     */
    void setTestOnlyMode(boolean testOnly) throws RemoteException;

    /**
     * Transaction code 57.
     */
    boolean setExpectedRuleName(String modeName, String ruleName) throws RemoteException;

    /**
     * Transaction code 56.
     */
    String getExpectedRuleName(String modeName) throws RemoteException;

    /**
     * Transaction code 17.
     */
    void refresh() throws RemoteException;

    /**
     * Transaction code 13.
     */
    void setDebug(boolean debug) throws RemoteException;

    /**
     * Transaction code 58.
     */
    boolean checkRuleParse(String modeName, String ruleName) throws RemoteException;

    /**
     * Transaction code 66.
     */
    Intent recognizeSecondPass(String text) throws RemoteException;

    /**
     * Transaction code 68.
     */
    Intent getParseString(String tag, String ruleName) throws RemoteException;

    /**
     * Transaction code 64.
     */
    void setWakeMode(boolean wake) throws RemoteException;

    /**
     * Transaction code 14.
     */
    boolean isRunning() throws RemoteException;

    /**
     * Transaction code 69.
     */
    Intent getParseArray(String tag, String ruleName) throws RemoteException;

    /**
     * Transaction code 70.
     */
    String getData(String request) throws RemoteException;

    /**
     * Transaction code 15.
     */
    void reload() throws RemoteException;

    /**
     * Transaction code 71.
     */
    String getDataWithArg(String request, String argument) throws RemoteException;

    /**
     * Transaction code 16.
     */
    void reset() throws RemoteException;

    /**
     * Transaction code 18.
     */
    void clear() throws RemoteException;

    /**
     * Transaction code 19.
     */
    void wake() throws RemoteException;

    /**
     * Transaction code 20.
     */
    void sleep() throws RemoteException;

    /**
     * Transaction code 22.
     */
    void sync() throws RemoteException;

    /**
     * Transaction code 21.
     */
    void flush() throws RemoteException;

    /**
     * Transaction code 12.
     */
    void cancel() throws RemoteException;

    /**
     * Transaction code 24.
     */
    int getCount() throws RemoteException;

    /**
     * Transaction code 28.
     */
    void startListening() throws RemoteException;

    /**
     * Transaction code 29.
     */
    void stopListening() throws RemoteException;

    /**
     * Transaction code 25.
     */
    void startSpeaking() throws RemoteException;

    /**
     * Transaction code 26.
     */
    void stopSpeaking() throws RemoteException;

    /**
     * Transaction code 31.
     */
    void update() throws RemoteException;

    /**
     * Transaction code 36.
     */
    boolean isActive() throws RemoteException;

    /**
     * Transaction code 48.
     */
    boolean isListening() throws RemoteException;

    /**
     * Transaction code 49.
     */
    void connect() throws RemoteException;

    /**
     * Transaction code 59.
     */
    void resetGrammars() throws RemoteException;

    /**
     * Transaction code 61.
     */
    void clearSecondPassGrammars() throws RemoteException;

    /**
     * Service-side half of the binder: the bound service returns a subclass of this, and
     * onTransact reads each call in the order BackgroundServiceProxy writes it and dispatches on the
     * proxy's transaction code.
     */
    public static abstract class Stub extends Binder implements IBackgroundService {
        static final String DESCRIPTOR = "com.mellano.voicerec.IBackgroundService";

        /**
         * attachInterface makes queryLocalInterface return this Stub for callers in the same
         * process, which lets asInterface skip the proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub itself when the binder lives in this process, otherwise a proxy on it.
         */
        public static IBackgroundService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBackgroundService) {
                return (IBackgroundService) local;
            }
            return new BackgroundServiceProxy(binder);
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
            // The callback binder is wrapped by the callback Stub's asInterface, so a callback in
            // this process is called directly and a null binder becomes null.
            case 1: {
                data.enforceInterface(DESCRIPTOR);
                IBackgroundServiceCallback arg0 = IBackgroundServiceCallback.Stub.asInterface(data.readStrongBinder());
                registerCallback(arg0);
                reply.writeNoException();
                return true;
            }
            // Wrapped the same way as code 1, so a remote callback arrives here as a new proxy
            // object rather than the one passed at registration.
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                IBackgroundServiceCallback arg0 = IBackgroundServiceCallback.Stub.asInterface(data.readStrongBinder());
                unregisterCallback(arg0);
                reply.writeNoException();
                return true;
            }
            // The int result is written after the no-exception header, matching the order the
            // proxy reads.
            case 3: {
                data.enforceInterface(DESCRIPTOR);
                int result = getState();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Any nonzero int reads as true.
            case 4: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setActive(arg0);
                reply.writeNoException();
                return true;
            }
            // One int argument and a header-only reply.
            case 5: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                setState(arg0);
                reply.writeNoException();
                return true;
            }
            // Boolean argument sent as an int, where nonzero means true.
            case 6: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setMuted(arg0);
                reply.writeNoException();
                return true;
            }
            // Same boolean-as-int layout as codes 4 and 6.
            case 7: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setListening(arg0);
                reply.writeNoException();
                return true;
            }
            // Codes 8 through 12 carry only the token and reply with only the header.
            case 8: {
                data.enforceInterface(DESCRIPTOR);
                pause();
                reply.writeNoException();
                return true;
            }
            case 9: {
                data.enforceInterface(DESCRIPTOR);
                resume();
                reply.writeNoException();
                return true;
            }
            case 10: {
                data.enforceInterface(DESCRIPTOR);
                stop();
                reply.writeNoException();
                return true;
            }
            case 11: {
                data.enforceInterface(DESCRIPTOR);
                start();
                reply.writeNoException();
                return true;
            }
            case 12: {
                data.enforceInterface(DESCRIPTOR);
                cancel();
                reply.writeNoException();
                return true;
            }
            // Boolean argument sent as an int.
            case 13: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setDebug(arg0);
                reply.writeNoException();
                return true;
            }
            // The boolean result goes back as 1 or 0.
            case 14: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = isRunning();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Codes 15 through 22 take no arguments and reply with only the header.
            case 15: {
                data.enforceInterface(DESCRIPTOR);
                reload();
                reply.writeNoException();
                return true;
            }
            case 16: {
                data.enforceInterface(DESCRIPTOR);
                reset();
                reply.writeNoException();
                return true;
            }
            case 17: {
                data.enforceInterface(DESCRIPTOR);
                refresh();
                reply.writeNoException();
                return true;
            }
            case 18: {
                data.enforceInterface(DESCRIPTOR);
                clear();
                reply.writeNoException();
                return true;
            }
            case 19: {
                data.enforceInterface(DESCRIPTOR);
                wake();
                reply.writeNoException();
                return true;
            }
            case 20: {
                data.enforceInterface(DESCRIPTOR);
                sleep();
                reply.writeNoException();
                return true;
            }
            case 21: {
                data.enforceInterface(DESCRIPTOR);
                flush();
                reply.writeNoException();
                return true;
            }
            case 22: {
                data.enforceInterface(DESCRIPTOR);
                sync();
                reply.writeNoException();
                return true;
            }
            // Reads key, value and then group; the result is 1 or 0.
            case 23: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                int arg2 = data.readInt();
                boolean result = setValueForGroup(arg0, arg1, arg2);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // The int result follows the header.
            case 24: {
                data.enforceInterface(DESCRIPTOR);
                int result = getCount();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // No arguments and no result.
            case 25: {
                data.enforceInterface(DESCRIPTOR);
                startSpeaking();
                reply.writeNoException();
                return true;
            }
            // No arguments and no result.
            case 26: {
                data.enforceInterface(DESCRIPTOR);
                stopSpeaking();
                reply.writeNoException();
                return true;
            }
            // One int in, one int out.
            case 27: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                int result = queryState(arg0);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // No arguments and no result.
            case 28: {
                data.enforceInterface(DESCRIPTOR);
                startListening();
                reply.writeNoException();
                return true;
            }
            // No arguments and no result.
            case 29: {
                data.enforceInterface(DESCRIPTOR);
                stopListening();
                reply.writeNoException();
                return true;
            }
            // Int in, int out, the same layout as code 27.
            case 30: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                int result = queryCount(arg0);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // No arguments and no result.
            case 31: {
                data.enforceInterface(DESCRIPTOR);
                update();
                reply.writeNoException();
                return true;
            }
            // Int in, int out, the same layout as code 27.
            case 32: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                int result = queryLimit(arg0);
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            // Two strings in, with the boolean result as 1 or 0.
            case 33: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean result = setValue(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // A non-null Bundle is sent after marker 1, and a null one as marker 0 alone;
            // PARCELABLE_WRITE_RETURN_VALUE flags the write as a return value.
            case 34: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                Bundle result = getBundle(arg0);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same null-marker layout as code 34.
            case 35: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                Bundle result = getSettings(arg0);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The boolean result goes back as 1 or 0.
            case 36: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = isActive();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // A single int argument and a header-only reply.
            case 37: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                cancelTimer(arg0);
                reply.writeNoException();
                return true;
            }
            // One string in, boolean out.
            case 38: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean result = hasKey(arg0);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Three strings, then the Bundle; a 0 marker means the caller sent null, and no Bundle
            // bytes follow it.
            case 39: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                String arg2 = data.readString();
                Bundle arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                boolean result = submitJob(arg0, arg1, arg2, arg3);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Like code 39, but the priority int is read after the Bundle, so it must also be
            // written after it.
            case 40: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                String arg2 = data.readString();
                Bundle arg3 = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                int arg4 = data.readInt();
                boolean result = submitJobWithPriority(arg0, arg1, arg2, arg3, arg4);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // One string in, boolean out.
            case 41: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean result = remove(arg0);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // A string and a boolean-as-int in, boolean out.
            case 42: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean arg1 = data.readInt() != 0;
                boolean result = setFlag(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Same arguments as code 42, but with no result.
            case 43: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean arg1 = data.readInt() != 0;
                putFlag(arg0, arg1);
                reply.writeNoException();
                return true;
            }
            // Same arguments as code 43.
            case 44: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                boolean arg1 = data.readInt() != 0;
                updateFlag(arg0, arg1);
                reply.writeNoException();
                return true;
            }
            // Two strings in and a header-only reply.
            case 45: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                putValue(arg0, arg1);
                reply.writeNoException();
                return true;
            }
            // Int, then string; a null String result is carried by writeString.
            case 46: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                String arg1 = data.readString();
                String result = getText(arg0, arg1);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Two strings, then the group int; the result is a String.
            case 47: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                int arg2 = data.readInt();
                String result = readValue(arg0, arg1, arg2);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // The boolean result goes back as 1 or 0.
            case 48: {
                data.enforceInterface(DESCRIPTOR);
                boolean result = isListening();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // No arguments and no result.
            case 49: {
                data.enforceInterface(DESCRIPTOR);
                connect();
                reply.writeNoException();
                return true;
            }
            // Two strings, an int, then a string array; createStringArray returns null when a null
            // array was written.
            case 50: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                int arg2 = data.readInt();
                String[] arg3 = data.createStringArray();
                loadGrammar(arg0, arg1, arg2, arg3);
                reply.writeNoException();
                return true;
            }
            // Three strings, an int, then a string array; the grammar text sits between the
            // grammar name and the mode name.
            case 51: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                String arg2 = data.readString();
                int arg3 = data.readInt();
                String[] arg4 = data.createStringArray();
                loadGrammarFromText(arg0, arg1, arg2, arg3, arg4);
                reply.writeNoException();
                return true;
            }
            // Two strings in, boolean out.
            case 52: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean result = isGrammarEnabled(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Two strings and a boolean-as-int in, boolean out.
            case 53: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean arg2 = data.readInt() != 0;
                boolean result = enableGrammar(arg0, arg1, arg2);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // One string in, one string out.
            case 54: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String result = getExpectedGrammar(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Two strings in, boolean out.
            case 55: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean result = setExpectedGrammar(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Same layout as code 54.
            case 56: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String result = getExpectedRuleName(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Same layout as code 55.
            case 57: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean result = setExpectedRuleName(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // Same layout as code 55.
            case 58: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean result = checkRuleParse(arg0, arg1);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            // No arguments and no result.
            case 59: {
                data.enforceInterface(DESCRIPTOR);
                resetGrammars();
                reply.writeNoException();
                return true;
            }
            // Boolean argument sent as an int.
            case 60: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setTestOnlyMode(arg0);
                reply.writeNoException();
                return true;
            }
            // No arguments and no result.
            case 61: {
                data.enforceInterface(DESCRIPTOR);
                clearSecondPassGrammars();
                reply.writeNoException();
                return true;
            }
            // No arguments and no result.
            case 62: {
                data.enforceInterface(DESCRIPTOR);
                clearLastWorkQueue();
                reply.writeNoException();
                return true;
            }
            // Boolean argument sent as an int.
            case 63: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setPaused(arg0);
                reply.writeNoException();
                return true;
            }
            // Boolean argument sent as an int.
            case 64: {
                data.enforceInterface(DESCRIPTOR);
                boolean arg0 = data.readInt() != 0;
                setWakeMode(arg0);
                reply.writeNoException();
                return true;
            }
            // Two strings and a boolean-as-int in; the Intent result uses the same 1/0 marker as
            // Bundle results.
            case 65: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean arg2 = data.readInt() != 0;
                Intent result = recognize(arg0, arg1, arg2);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One string in; the Intent result is preceded by its presence marker.
            case 66: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                Intent result = recognizeSecondPass(arg0);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same layout as code 65, with the second string a mode name.
            case 67: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                boolean arg2 = data.readInt() != 0;
                Intent result = recognizeUsingMode(arg0, arg1, arg2);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Two strings in; the Intent result is preceded by its presence marker.
            case 68: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                Intent result = getParseString(arg0, arg1);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same layout as code 68.
            case 69: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                Intent result = getParseArray(arg0, arg1);
                reply.writeNoException();
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // One string in, one string out.
            case 70: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String result = getData(arg0);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Two strings in, one string out.
            case 71: {
                data.enforceInterface(DESCRIPTOR);
                String arg0 = data.readString();
                String arg1 = data.readString();
                String result = getDataWithArg(arg0, arg1);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            // Reads an int, a long, a boolean-as-int, a float, a double and a string, in that
            // order; the writer must use the same types and order, since these primitives carry no
            // type tags.
            case 72: {
                data.enforceInterface(DESCRIPTOR);
                int arg0 = data.readInt();
                long arg1 = data.readLong();
                boolean arg2 = data.readInt() != 0;
                float arg3 = data.readFloat();
                double arg4 = data.readDouble();
                String arg5 = data.readString();
                basicTypes(arg0, arg1, arg2, arg3, arg4, arg5);
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes go to Binder's default handling, which returns false for codes it does
            // not recognise.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

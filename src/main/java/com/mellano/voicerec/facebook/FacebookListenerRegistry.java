/*
 * Keeps two process-wide static lists of listeners and fans each notify call out to them in the
 * order they were added. SessionListener objects receive onError and onOpened, and
 * SessionStateListener objects receive onStarted and onEnded.
 */
package com.mellano.voicerec.facebook;

import java.util.Iterator;
import java.util.LinkedList;

public class FacebookListenerRegistry {
    /**
     * Adding the same listener twice makes it receive each notification twice, and each remove
     * drops only its first occurrence.
     */
    private static LinkedList listeners = new LinkedList();
    private static LinkedList stateListeners = new LinkedList();

    public static void addListener(SessionListener listener) {
	listeners.add( listener);
    }

    public static void notifyError(String error) {
	// A callback that adds or removes a listener of the same list while this loop runs makes the
	// iterator throw ConcurrentModificationException.
	Iterator iter = listeners.iterator();
	while (iter.hasNext()) {
	    ((SessionListener) iter.next()).onError(error);
	}
    }

    public static void notifyOpened() {
	Iterator iter = listeners.iterator();
	while (iter.hasNext()) {
	    ((SessionListener) iter.next()).onOpened();
	}
    }

    public static void removeListener(SessionListener listener) {
	listeners.remove(listener);
    }

    public static void addStateListener(SessionStateListener listener) {
	stateListeners.add(listener);
    }

    public static void notifyStarted() {
	Iterator iter = stateListeners.iterator();
	while (iter.hasNext()) {
	    ((SessionStateListener) iter.next()).onStarted();
	}
    }

    public static void removeStateListener(SessionStateListener listener) {
	stateListeners.remove(listener);
    }

    public static void notifyEnded() {
	Iterator iter = stateListeners.iterator();
	while (iter.hasNext()) {
	    ((SessionStateListener) iter.next()).onEnded();
	}
    }
}

/*
 * Holds one compile-time constant, DEBUG, fixed at false.
 */
package com.mellano.voicerec;

public final class DebugFlags {


	public final static boolean DEBUG = false;

}

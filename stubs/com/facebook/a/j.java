// Stand-in for the service error of the (obfuscated) Facebook Android SDK.
package com.facebook.a;

/**
 * Stand-in for the error of the (obfuscated) Facebook Android SDK that the service reports for a
 * request or a dialog (its message is the service's error text).
 */
public class j extends RuntimeException {

	public j(String message) {
		super(message);
	}
}

// Stand-in for the dialog error of the (obfuscated) Facebook Android SDK.
package com.facebook.a;

/**
 * Stand-in for the dialog error of the (obfuscated) Facebook Android SDK: the sign-in or post
 * dialog could not be shown or its page failed to load.
 */
public class c_2 extends Throwable {

	public c_2(String message) {
		super(message);
	}
}

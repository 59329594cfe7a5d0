// Stand-in for the application error codes of the (obfuscated) Android licence library.
package com.android.vending.licensing;

/**
 * Stand-in for the application error codes of the (obfuscated) Android licence verification
 * library, passed to j.a(k) when a check cannot be made.
 */
public enum k {
	/** The callback was already waiting on a check. */
	CHECK_IN_PROGRESS,
	/** The package name of the app could not be read. */
	INVALID_PACKAGE_NAME
}

// Stand-in for the licence check callback of the (obfuscated) Android licence library.
package com.android.vending.licensing;

/**
 * Stand-in for the licence check callback of the (obfuscated) Android licence verification
 * library: told the outcome of a LicenseChecker.checkAccess call.
 */
public interface j {

	/** The licence is valid: the app may run. */
	void a();

	/** The check could not be made because of an error in the app's own setup. */
	void a(k reason);

	/** The licence is not valid: the app may not run. */
	void b();
}

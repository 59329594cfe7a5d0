// Stand-in for the dialog listener of the (obfuscated) Facebook Android SDK.
package com.facebook.a;

import android.os.Bundle;

/**
 * Stand-in for the dialog listener of the (obfuscated) Facebook Android SDK: told how a sign-in
 * or post dialog ended.
 */
public interface e {

	/** The dialog completed; values holds what it returned (for example "post_id"). */
	void a(Bundle values);

	/** The user cancelled the dialog. */
	void a();

	/** The dialog failed (it could not load). */
	void a(c_2 error);

	/** The service answered with an error. */
	void a(j error);
}

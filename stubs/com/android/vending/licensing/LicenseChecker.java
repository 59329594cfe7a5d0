// Stand-in for the licence checker of the Android licence verification library.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the licence checker of the Android licence verification library. No licence
 * service is reachable here, so every check is refused: the callback's not-allowed method, b(),
 * is called on the main thread. Asking again for a callback whose check is still pending is an
 * application error (k.CHECK_IN_PROGRESS), and a context without a package name gives
 * k.INVALID_PACKAGE_NAME.
 */
public class LicenseChecker {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<j> pending = new HashSet<j>();

	public LicenseChecker(Context context) {
		this.context = context;
	}

	/** Checks the licence and reports the outcome to the callback (always refused). */
	public synchronized void checkAccess(final j callback) {
		if (pending.contains(callback)) {
			callback.a(k.CHECK_IN_PROGRESS);
			return;
		}
		String packageName = context.getPackageName();
		if (packageName == null || packageName.length() == 0) {
			callback.a(k.INVALID_PACKAGE_NAME);
			return;
		}
		pending.add(callback);
		handler.post(new Runnable() {
			public void run() {
				synchronized (LicenseChecker.this) {
					pending.remove(callback);
				}
				callback.b();
			}
		});
	}
}

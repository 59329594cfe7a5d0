package com.mellano.voicerec;

/**
 * Receives licence check results and records them on the activity.
 */
class LicenseCallback implements com.android.vending.licensing.j {
	final ActivityMain activity;

	LicenseCallback(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void a() {
		if (activity.isFinishing()) {
			return;
		}
		// Allowed: passes "2" and stores the time of the check.
		ActivityMain.access$6300(activity, "2");

		// update the last license check date
		if (activity.db != null) {
			activity.db.updateLicenseCheck();
		}
	}

	@Override
	public void a(com.android.vending.licensing.k reason) {
		if (activity.isFinishing()) {
			return;
		}
		String errorStr;
		errorStr = String.format("Application error: %1$s", reason);
		ActivityMain.access$6300(activity, errorStr);
	}

	/**
	 * Not allowed: the app is only marked unlicensed after more than a week without a successful
	 * check.
	 */
	@Override
	public void b() {
		if (activity.isFinishing()) {
			return;
		}

		long lastLicenseCheck = System.currentTimeMillis();
		// get the last license check date
		if (activity.db != null) {
			lastLicenseCheck = activity.db.getLastLicenseCheck();
			// With no stored check time, the clock starts now, so the first failure never counts
			// as overdue.
			if (lastLicenseCheck == 0) {
				lastLicenseCheck = System.currentTimeMillis();
				// set the default time
				activity.db.updateLicenseCheck();
			}
		}

		// if the license has not been checked for a week, mark it as unlicensed
		if ((System.currentTimeMillis() - lastLicenseCheck) > 60 * 60 * 1000L * 24 * 7) {
			ActivityMain.access$6300(activity, "0");
			ActivityMain.licensed = false;
		}
	}
}

/*
 * Timer task that asks the shared main activity instance to refresh with false.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class RefreshOffTask extends TimerTask {

	@Override
	public void run() {
		ActivityMain.instance.refresh(false);
	}

}

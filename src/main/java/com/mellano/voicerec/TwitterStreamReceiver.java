/*
 * On any broadcast, whatever its action, restarts the background service's stream manager on a new
 * thread, first starting the service and waiting five seconds when its static runtime or instance
 * is still null.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TwitterStreamReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		new Thread(new Runnable() {
		    public void run() {
				if (BackgroundService.runtime == null || BackgroundService.instance == null) {
					//start the background service and give it time to come up
					context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
					try {
						Thread.sleep(5000);
					} catch (Exception e) {}
				} 

				try {
					// If streamManager is still null after that wait, the restart is skipped
					// silently, and any exception is only logged.
					if (BackgroundService.streamManager != null) {
						BackgroundService.streamManager.stop();	
						BackgroundService.streamManager.start(true, 0);
						BackgroundService.streamManager.listen();	
					}
				} catch (Exception e) {
					Log.d("bullet", "Exception in TwitterStreamReceiver: " + e.getMessage());
				}
		    }
		  }).start();
	}

}

package com.mellano.voicerec;

import java.util.TimerTask;

/**
 * The console's refresh timer: keeps the scroll position and loads the console again.
 */
public class ScrollPositionTask extends TimerTask {
	final ConsoleActivity activity;

	public ScrollPositionTask(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.listView != null) ConsoleActivity.scrollPosition = activity.listView.getFirstVisiblePosition();
				activity.loadConsole();
			}
		});
	}
}

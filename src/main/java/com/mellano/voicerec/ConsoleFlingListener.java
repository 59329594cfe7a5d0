package com.mellano.voicerec;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A sideways fling over a console line dismisses that line.
 */
public class ConsoleFlingListener extends GestureDetector.SimpleOnGestureListener {
	final ConsoleActivity activity;

	public ConsoleFlingListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null || activity.listView == null) return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dy) > 250 || Math.abs(dx) < 120 || Math.abs(velocityX) < 200) return false;
		// Row 0 of the list is the header view, so list row N is console line N - 1.
		int row = activity.listView.pointToPosition((int) e1.getX(), (int) e1.getY()) - 1;
		if (row < 0) return false;
		activity.selectRow(row);
		return true;
	}
}

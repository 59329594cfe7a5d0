package com.mellano.voicerec;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pages ImageViewer through its images: a fling to the left shows the next image, a fling to the
 * right the previous one; a single picture stays. Other touches are left to the image view (zoom and pan).
 */
public class ImageViewerSwipeListener implements View.OnTouchListener {
	private static final int MIN_DISTANCE = 120;
	private static final int MAX_OFF_PATH = 250;
	private static final int MIN_VELOCITY = 200;

	private final ImageViewer viewer;
	private final GestureDetector detector;

	public ImageViewerSwipeListener(ImageViewer imageViewer) {
		viewer = imageViewer;
		detector = new GestureDetector(imageViewer, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A single picture (opened by uid) has no list to page through.
				if (e1 == null || e2 == null || viewer.images == null)
					return false;
				float dx = e2.getX() - e1.getX();
				if (Math.abs(e2.getY() - e1.getY()) > MAX_OFF_PATH || Math.abs(velocityX) < MIN_VELOCITY)
					return false;
				if (dx < -MIN_DISTANCE)
					return viewer.showNext();
				if (dx > MIN_DISTANCE)
					return viewer.showPrevious();
				return false;
			}
		});
	}

	public boolean onTouch(View view, MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}

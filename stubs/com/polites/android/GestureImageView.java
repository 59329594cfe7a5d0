// Stand-in for GestureImageView (com.polites.android, with obfuscated method names).
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for GestureImageView (com.polites.android, with obfuscated method names): an ImageView
 * that shows its image fitted and centred, zooms it with a two-finger pinch (1x to 5x) and drags
 * it while zoomed. A touch listener given with a(...) sees every touch first; when it consumes
 * the touch the view does not zoom or drag.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 5f;

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private OnTouchListener touchListener;
	private float scale = 1f;
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float lastX;
	private float lastY;

	public GestureImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				applyMatrix();
				return true;
			}
		});
	}

	/** Gives the touch listener that sees every touch before the zoom and drag handling. */
	public void a(OnTouchListener listener) {
		touchListener = listener;
	}

	/** Back to the fitted, centred, unzoomed view. */
	public void l() {
		scale = 1f;
		offsetX = 0f;
		offsetY = 0f;
		applyMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		applyMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null && touchListener.onTouch(this, event)) {
			return true;
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
				offsetX += event.getX() - lastX;
				offsetY += event.getY() - lastY;
				applyMatrix();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Fits the image inside the view, centres it, then applies the zoom and the drag offset; the
	 * offset is kept within the zoomed image's overhang so the image never leaves the view.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (drawable == null || viewWidth == 0 || viewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		float fit = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		float shownWidth = imageWidth * fit * scale;
		float shownHeight = imageHeight * fit * scale;
		float maxX = Math.max(0f, (shownWidth - viewWidth) / 2f);
		float maxY = Math.max(0f, (shownHeight - viewHeight) / 2f);
		offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
		offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
		matrix.setScale(fit * scale, fit * scale);
		matrix.postTranslate((viewWidth - shownWidth) / 2f + offsetX, (viewHeight - shownHeight) / 2f + offsetY);
		setImageMatrix(matrix);
	}
}

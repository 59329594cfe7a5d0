// Stand-in for MapView of the Google Maps v1 add-on.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MapView of the Google Maps v1 add-on. No map tiles can be fetched, so the view
 * draws a plain background with a grid of the projection and its overlays on top; it keeps the
 * map state (centre, zoom level, overlays), pans when dragged, passes taps on to its overlays and
 * offers zoom controls.
 */
public class MapView extends View {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;
	private final Paint gridPaint = new Paint();
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragged;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridPaint.setColor(Color.LTGRAY);
		setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xDD));
		setClickable(true);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	/** The controller that moves and zooms this map. */
	public MapController getController() {
		return controller;
	}

	/** The overlays drawn over the map, in drawing order; changes take effect on the next draw. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** The map's current projection between map points and screen pixels. */
	public Projection getProjection() {
		return new Projection(center, zoom, getWidth(), getHeight());
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		if (zoomControls != null) {
			zoomControls.setIsZoomInEnabled(zoom < MAX_ZOOM);
			zoomControls.setIsZoomOutEnabled(zoom > MIN_ZOOM);
		}
		invalidate();
		return zoom;
	}

	/** The zoom in / zoom out buttons for this map, to be placed in the layout by the caller. */
	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomIn();
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.zoomOut();
				}
			});
			setZoom(zoom);
		}
		return zoomControls;
	}

	/** Shows the zoom controls; with takeFocus they also take the focus. */
	public void displayZoomControls(boolean takeFocus) {
		View controls = getZoomControls();
		controls.setVisibility(VISIBLE);
		if (takeFocus) {
			controls.requestFocus();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Grid lines on the 256-pixel tile edges of the world map: the world's top left corner
		// (85.05N, 180W) is on one.
		Projection projection = getProjection();
		android.graphics.Point origin = projection.toPixels(new GeoPoint(85051129, -180000000), null);
		int width = getWidth();
		int height = getHeight();
		for (int x = Math.floorMod(origin.x, 256); x < width; x += 256) {
			canvas.drawLine(x, 0, x, height, gridPaint);
		}
		for (int y = Math.floorMod(origin.y, 256); y < height; y += 256) {
			canvas.drawLine(0, y, width, y, gridPaint);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10) {
				dragged = true;
			}
			if (dragged) {
				// The point under the finger stays under it: the centre moves the other way.
				Projection projection = getProjection();
				int cx = getWidth() / 2 - Math.round(event.getX() - lastX);
				int cy = getHeight() / 2 - Math.round(event.getY() - lastY);
				setCenter(projection.fromPixels(cx, cy));
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint point = getProjection().fromPixels(Math.round(event.getX()), Math.round(event.getY()));
				for (int n = overlays.size() - 1; n >= 0; n--) {
					if (overlays.get(n).onTap(point, this)) {
						break;
					}
				}
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}

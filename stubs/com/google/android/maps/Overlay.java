// Stand-in for Overlay of the Google Maps v1 add-on.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for Overlay of the Google Maps v1 add-on: something drawn over the map (markers,
 * routes) that may also answer taps on the map.
 */
public abstract class Overlay {

	/**
	 * Draws the overlay; called twice each time the map is drawn, first with shadow true, then
	 * false. Use mapView.getProjection() to place points.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at point; return true when the overlay handled it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}

// Stand-in for Projection of the Google Maps v1 add-on.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Projection of the Google Maps v1 add-on: converts between map points and the
 * MapView's screen pixels, for the map's centre and zoom level at the time it was taken, with
 * the Web Mercator projection (256 pixel tiles, the world 256 * 2^zoom pixels wide).
 */
public class Projection {

	private final double centerX;
	private final double centerY;
	private final double worldSize;
	private final int halfWidth;
	private final int halfHeight;

	Projection(GeoPoint center, int zoom, int width, int height) {
		worldSize = 256.0 * Math.pow(2, zoom);
		centerX = worldX(center.getLongitudeE6());
		centerY = worldY(center.getLatitudeE6());
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1e6 + 180.0) / 360.0 * worldSize;
	}

	private double worldY(int latitudeE6) {
		double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitudeE6 / 1e6)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize;
	}

	/** The screen pixel of the point, written into out (a new Point when out is null). */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(point.getLongitudeE6()) - centerX) + halfWidth;
		out.y = (int) Math.round(worldY(point.getLatitudeE6()) - centerY) + halfHeight;
		return out;
	}

	/** The map point shown at the screen pixel (x, y). */
	public GeoPoint fromPixels(int x, int y) {
		double wx = centerX + (x - halfWidth);
		double wy = centerY + (y - halfHeight);
		double lon = wx / worldSize * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}

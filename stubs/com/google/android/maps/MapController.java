// Stand-in for MapController of the Google Maps v1 add-on.
package com.google.android.maps;

/**
 * Stand-in for MapController of the Google Maps v1 add-on: moves and zooms its MapView. Moves
 * take effect at once (there are no map tiles to animate over).
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on the point. */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level (clamped to 1..21) and returns the level now in force. */
	public int setZoom(int level) {
		return mapView.setZoom(level);
	}

	/** Zooms in one level; false when already at the closest level. */
	public boolean zoomIn() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before + 1) != before;
	}

	/** Zooms out one level; false when already at the farthest level. */
	public boolean zoomOut() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before - 1) != before;
	}
}

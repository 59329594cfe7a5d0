package com.mellano.voicerec;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * The place picker's overlay on MapsActivity's map: a tap chooses the tapped point as the
 * destination (read back through MapsActivity.getDestination) and centres the map on it.
 */
public class MapOverlay extends Overlay {
	private final MapsActivity activity;

	public MapOverlay(MapsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		activity.destination = point;
		activity.mapController.animateTo(point);
		return true;
	}
}

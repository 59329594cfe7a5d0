// Stand-in for CGLatLon of the CityGrid SDK.
package com.citygrid;

/**
 * Stand-in for CGLatLon of the CityGrid SDK: a position in degrees.
 */
public class CGLatLon {

	private final double latitude;
	private final double longitude;

	public CGLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

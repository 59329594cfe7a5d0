package com.mellano.voicerec;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * Location updates for the car page: forwards GPS fixes to the registered listeners and keeps the
 * last speed, which getRelativeSpeed gives in km/h.
 */
public class SpeedMonitor implements LocationListener {
	private final LocationManager locationManager;
	private final ArrayList listeners = new ArrayList();
	private float lastSpeed = 0f;

	public SpeedMonitor(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts sending fixes to the listener every minTime ms / minDistance m. */
	public synchronized void requestUpdates(long minTime, float minDistance, LocationListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
		} catch (SecurityException e) {
			android.util.Log.d("SpeedMonitor", "no location permission");
		} catch (Exception e) {
			android.util.Log.d("SpeedMonitor", "no GPS provider: " + e);
		}
	}

	/** Stops the updates of the listener; GPS stops with the last one. */
	public synchronized void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				android.util.Log.d("SpeedMonitor", "removeUpdates: " + e);
			}
		}
	}

	/** The last speed in km/h. */
	public int getRelativeSpeed() {
		return Math.round(lastSpeed * 3.6f);
	}

	public void onLocationChanged(Location location) {
		if (location.hasSpeed()) lastSpeed = location.getSpeed();
		ArrayList copy;
		synchronized (this) {
			copy = new ArrayList(listeners);
		}
		for (Object o : copy) ((LocationListener) o).onLocationChanged(location);
	}
}

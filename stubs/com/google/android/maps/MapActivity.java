// Stand-in for MapActivity of the Google Maps v1 add-on.
package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for MapActivity of the Google Maps v1 add-on: the Activity a MapView lives in. The
 * subclass tells whether it shows a route (the map service uses that for its terms of use).
 */
public abstract class MapActivity extends Activity {

	/** Whether the activity currently shows route information. */
	protected abstract boolean isRouteDisplayed();
}

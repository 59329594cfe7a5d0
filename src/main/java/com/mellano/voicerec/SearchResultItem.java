package com.mellano.voicerec;

import com.citygrid.content.places.search.CGPlacesSearchLocation;

import org.json.JSONObject;

/**
 * One place found by PlaceDatabase.findPlaces: a CityGrid result in searchLocation, or a Google
 * Places result in json (the other field is null), and its distance from the device.
 */
public class SearchResultItem {
	public CGPlacesSearchLocation searchLocation;
	public JSONObject json;
	/** Metres from the device's last known position; 0 when unknown. */
	public float distance;

	public SearchResultItem(CGPlacesSearchLocation searchLocation, float distance) {
		this.searchLocation = searchLocation;
		this.distance = distance;
	}

	public SearchResultItem(JSONObject json, float distance) {
		this.json = json;
		this.distance = distance;
	}
}

// Stand-in for CGPlacesSearchLocation of the CityGrid SDK.
package com.citygrid.content.places.search;

import com.citygrid.CGAddress;
import com.citygrid.CGLatLon;
import com.citygrid.content.places.detail.CGPlacesDetailLocation;

import java.net.URL;

/**
 * Stand-in for CGPlacesSearchLocation of the CityGrid SDK: one place found by a places search.
 * The rating is on CityGrid's 0-10 scale; latlon is the place's position or null. The details
 * of the place, when the search had them, come from placesDetailLocation().
 */
public class CGPlacesSearchLocation {

	private final String name;
	private final CGAddress address;
	private final String phone;
	private final URL website;
	private final CGLatLon latlon;
	private final float rating;
	private final String tagline;
	private final String offers;
	private final CGPlacesDetailLocation detailLocation;

	public CGPlacesSearchLocation(String name, CGAddress address, String phone, URL website,
			CGLatLon latlon, float rating, String tagline, String offers,
			CGPlacesDetailLocation detailLocation) {
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.website = website;
		this.latlon = latlon;
		this.rating = rating;
		this.tagline = tagline;
		this.offers = offers;
		this.detailLocation = detailLocation;
	}

	public String getName() {
		return name;
	}

	public CGAddress getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public URL getWebsite() {
		return website;
	}

	public CGLatLon getLatlon() {
		return latlon;
	}

	public float getRating() {
		return rating;
	}

	public String getTagline() {
		return tagline;
	}

	/** Whether the place has offers (see getOffers). */
	public boolean isHasOffers() {
		return offers != null && offers.length() > 0;
	}

	/** The place's offers as text, or null. */
	public String getOffers() {
		return offers;
	}

	/** The details of the place, or null when there are none. */
	public CGPlacesDetailLocation placesDetailLocation() {
		return detailLocation;
	}
}

// Stand-in for CGPlacesSearchResults of the CityGrid SDK.
package com.citygrid.content.places.search;

/**
 * Stand-in for CGPlacesSearchResults of the CityGrid SDK: the places one search found.
 */
public class CGPlacesSearchResults {

	private final CGPlacesSearchLocation[] locations;

	public CGPlacesSearchResults(CGPlacesSearchLocation[] locations) {
		this.locations = locations == null ? new CGPlacesSearchLocation[0] : locations;
	}

	/** The places found, never null. */
	public CGPlacesSearchLocation[] getLocations() {
		return locations;
	}
}

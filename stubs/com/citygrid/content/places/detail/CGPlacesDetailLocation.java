// Stand-in for CGPlacesDetailLocation of the CityGrid SDK.
package com.citygrid.content.places.detail;

/**
 * Stand-in for CGPlacesDetailLocation of the CityGrid SDK: the details of a place beyond its
 * search result (business hours and reviews).
 */
public class CGPlacesDetailLocation {

	private final String businessHours;
	private final CGPlacesDetailReviews reviews;

	public CGPlacesDetailLocation(String businessHours, CGPlacesDetailReviews reviews) {
		this.businessHours = businessHours;
		this.reviews = reviews;
	}

	/** The opening hours as text, or null. */
	public String getBusinessHours() {
		return businessHours;
	}

	/** The reviews, or null when there are none. */
	public CGPlacesDetailReviews getReviews() {
		return reviews;
	}
}

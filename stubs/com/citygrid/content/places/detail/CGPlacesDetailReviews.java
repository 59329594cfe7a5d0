// Stand-in for CGPlacesDetailReviews of the CityGrid SDK.
package com.citygrid.content.places.detail;

import com.citygrid.CGBaseReview;

/**
 * Stand-in for CGPlacesDetailReviews of the CityGrid SDK: the reviews of a place.
 */
public class CGPlacesDetailReviews {

	private final CGBaseReview[] reviews;

	public CGPlacesDetailReviews(CGBaseReview[] reviews) {
		this.reviews = reviews == null ? new CGBaseReview[0] : reviews;
	}

	/** The reviews, never null. */
	public CGBaseReview[] getReviews() {
		return reviews;
	}
}

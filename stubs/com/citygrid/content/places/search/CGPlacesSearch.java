// Stand-in for CGPlacesSearch of the CityGrid SDK.
package com.citygrid.content.places.search;

import java.io.IOException;

/**
 * Stand-in for CGPlacesSearch of the CityGrid SDK: a places search by what (a business name or
 * kind) and where (a place name) or a position, one page of results. The CityGrid service has
 * been shut down and no stand-in for it is reachable, so search() checks the query and then
 * fails with an IOException saying the service is unavailable.
 */
public class CGPlacesSearch {

	private String what;
	private String where;
	private Double latitude;
	private Double longitude;
	private int resultsPerPage = 20;

	public void setWhat(String what) {
		this.what = what;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** How many places one search returns at most (1..50). */
	public void setResultsPerPage(int resultsPerPage) {
		this.resultsPerPage = Math.max(1, Math.min(50, resultsPerPage));
	}

	/**
	 * Runs the search. Throws IllegalStateException when neither where nor a full position is
	 * set, and IOException because the CityGrid service cannot be reached.
	 */
	public CGPlacesSearchResults search() throws IOException {
		boolean hasPosition = latitude != null && longitude != null;
		if ((where == null || where.length() == 0) && !hasPosition) {
			throw new IllegalStateException("CityGrid search needs where or latitude and longitude");
		}
		String near = hasPosition && (where == null || where.length() == 0)
				? latitude + "," + longitude : where;
		throw new IOException("CityGrid places search unavailable: cannot search for \""
				+ (what == null ? "" : what) + "\" near " + near + " (" + resultsPerPage + " results)");
	}
}

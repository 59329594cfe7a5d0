// Stand-in for CGPlacesSearch of the CityGrid SDK.
package com.citygrid.content.places.search;

import com.citygrid.CGAddress;
import com.citygrid.CGBaseReview;
import com.citygrid.CGLatLon;
import com.citygrid.content.places.detail.CGPlacesDetailLocation;
import com.citygrid.content.places.detail.CGPlacesDetailReviews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for CGPlacesSearch of the CityGrid SDK: a places search by what (a business name or
 * kind) and where (a place name) or a position, one page of results. search() asks the CityGrid
 * places API of the server (setServer; CityGrid's own address by default), GET
 * /content/places/v2/search/where?what=&where=&rpp=&format=json or /search/latlon?what=&lat=
 * &lon=&rpp=&format=json, and reads its JSON: results.locations[] with name, address (street,
 * city, state, postal_code), phone_number, website, latitude, longitude, rating, tagline, offers,
 * and the details business_hours and reviews[] (review_title, review_text, review_author,
 * review_date yyyy-MM-dd, review_rating).
 */
public class CGPlacesSearch {

	private String what;
	private String where;
	private Double latitude;
	private Double longitude;
	private int resultsPerPage = 20;
	private String server = "http://api.citygridmedia.com";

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

	/** The address of the CityGrid API server, e.g. "http://api.citygridmedia.com". */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Runs the search. Throws IllegalStateException when neither where nor a full position is
	 * set, and IOException when the service cannot be reached or answers with an error.
	 */
	public CGPlacesSearchResults search() throws IOException {
		boolean hasPosition = latitude != null && longitude != null;
		if ((where == null || where.length() == 0) && !hasPosition) {
			throw new IllegalStateException("CityGrid search needs where or latitude and longitude");
		}
		String query = "what=" + encode(what == null ? "" : what) + "&rpp=" + resultsPerPage + "&format=json";
		String url = (where != null && where.length() > 0)
				? server + "/content/places/v2/search/where?" + query + "&where=" + encode(where)
				: server + "/content/places/v2/search/latlon?" + query + "&lat=" + latitude + "&lon=" + longitude;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != 200) {
				throw new IOException("CityGrid places search failed: HTTP " + connection.getResponseCode());
			}
			String body;
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONArray found = new JSONObject(body).getJSONObject("results").optJSONArray("locations");
			CGPlacesSearchLocation[] locations = new CGPlacesSearchLocation[found == null ? 0 : found.length()];
			for (int i = 0; i < locations.length; i++) {
				locations[i] = location(found.getJSONObject(i));
			}
			return new CGPlacesSearchResults(locations);
		} catch (JSONException e) {
			throw new IOException("CityGrid places search: unreadable answer", e);
		} finally {
			connection.disconnect();
		}
	}

	private static CGPlacesSearchLocation location(JSONObject o) throws JSONException {
		JSONObject a = o.optJSONObject("address");
		CGAddress address = a == null ? null : new CGAddress(a.optString("street", null), a.optString("city", null),
				a.optString("state", null), a.optString("postal_code", null));
		URL website = null;
		try {
			if (o.optString("website", "").length() > 0) website = new URL(o.getString("website"));
		} catch (IOException e) {
		}
		CGLatLon latlon = o.has("latitude") && o.has("longitude") ? new CGLatLon(o.getDouble("latitude"), o.getDouble("longitude")) : null;
		JSONArray r = o.optJSONArray("reviews");
		CGBaseReview[] reviews = new CGBaseReview[r == null ? 0 : r.length()];
		for (int i = 0; i < reviews.length; i++) {
			JSONObject review = r.getJSONObject(i);
			Date date = null;
			try {
				date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(review.optString("review_date", ""));
			} catch (ParseException e) {
			}
			reviews[i] = new CGBaseReview(review.optString("review_title", ""), review.optString("review_text", ""),
					review.optString("review_author", ""), date, review.optInt("review_rating", 0));
		}
		CGPlacesDetailLocation detail = new CGPlacesDetailLocation(o.optString("business_hours", null), new CGPlacesDetailReviews(reviews));
		return new CGPlacesSearchLocation(o.optString("name", ""), address, o.optString("phone_number", null), website, latlon,
				(float) o.optDouble("rating", 0), o.optString("tagline", null), o.optString("offers", null), detail);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}

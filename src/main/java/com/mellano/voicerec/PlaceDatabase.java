package com.mellano.voicerec;

import android.content.Context;
import android.location.Location;

import com.citygrid.CGLatLon;
import com.citygrid.content.places.search.CGPlacesSearch;
import com.citygrid.content.places.search.CGPlacesSearchLocation;
import com.citygrid.content.places.search.CGPlacesSearchResults;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Business search: finds places by what and where through the CityGrid places search and answers
 * the name, phone numbers, position and website of a found place (a SearchResultItem). Places
 * from Google Places (SearchResultItem.json) are read with the field names of that service.
 */
public class PlaceDatabase {

	Context context;

	public PlaceDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Searches for what (a business name or kind) in where (a city, address or zip code; "" means
	 * near the device) and returns at most maxResults places (10 when maxResults is 0), nearest
	 * first when the device position is known. With exactName only places whose name equals what
	 * (ignoring case) are kept; type, when not "", must appear in the place's name or tagline.
	 * Returns null when the search fails.
	 */
	public Object[] findPlaces(String where, String what, String type, boolean exactName, int maxResults) {
		if (maxResults <= 0)
			maxResults = 10;
		Location here = TextUtils2.getLastLocation(context);
		CGPlacesSearchLocation[] found;
		try {
			CGPlacesSearch search = new CGPlacesSearch();
			search.setWhat(what);
			if (where != null && !where.equals(""))
				search.setWhere(where);
			else if (here != null) {
				search.setLatitude(here.getLatitude());
				search.setLongitude(here.getLongitude());
			}
			search.setResultsPerPage(maxResults);
			// the CityGrid server: the setting CityGridApiUrl, else CityGrid's own
			String server = new BulletProofDatabase(context).getSetting("CityGridApiUrl");
			if (server != null && !server.equals(""))
				search.setServer(server);
			CGPlacesSearchResults results = search.search();
			found = results.getLocations();
		} catch (Exception e) {
			return null;
		}
		ArrayList items = new ArrayList();
		for (CGPlacesSearchLocation location : found) {
			if (exactName && !what.equalsIgnoreCase(location.getName()))
				continue;
			if (type != null && !type.equals("")) {
				String text = (location.getName() + " " + location.getTagline()).toLowerCase();
				if (!text.contains(type.toLowerCase()))
					continue;
			}
			float distance = 0;
			CGLatLon latLon = location.getLatlon();
			if (here != null && latLon != null) {
				float[] meters = new float[1];
				Location.distanceBetween(here.getLatitude(), here.getLongitude(), latLon.getLatitude(), latLon.getLongitude(), meters);
				distance = meters[0];
			}
			// keep the list ordered by distance, unknown distances last
			int at = items.size();
			for (int i = 0; i < items.size(); i++) {
				float other = ((SearchResultItem) items.get(i)).distance;
				if (distance > 0 && (other == 0 || distance < other)) {
					at = i;
					break;
				}
			}
			items.add(at, new SearchResultItem(location, distance));
		}
		while (items.size() > maxResults)
			items.remove(items.size() - 1);
		return items.toArray();
	}

	public String getName(Object place) {
		SearchResultItem item = (SearchResultItem) place;
		if (item.searchLocation != null)
			return item.searchLocation.getName();
		if (item.json != null)
			return item.json.optString("name", "");
		return "";
	}

	/**
	 * The place's numbers as {number, type, spoken type}; CityGrid gives one main number. With a
	 * type other than "", only numbers of that type are returned.
	 */
	public ArrayList getPhoneNumbers(Object place, String type) {
		SearchResultItem item = (SearchResultItem) place;
		ArrayList numbers = new ArrayList();
		String phone = null;
		if (item.searchLocation != null)
			phone = item.searchLocation.getPhone();
		else if (item.json != null)
			phone = item.json.optString("formatted_phone_number", null);
		if (phone != null && !phone.equals("")
				&& (type == null || type.equals("") || type.equalsIgnoreCase("Main")))
			numbers.add(new String[] { phone, "Main", "Main" });
		return numbers;
	}

	/**
	 * "latitude,longitude" of the place, or null when it has no position.
	 */
	public String getLatLon(Object place) {
		SearchResultItem item = (SearchResultItem) place;
		if (item.searchLocation != null) {
			CGLatLon latLon = item.searchLocation.getLatlon();
			if (latLon == null)
				return null;
			return Double.toString(latLon.getLatitude()) + "," + Double.toString(latLon.getLongitude());
		}
		if (item.json != null) {
			JSONObject location = item.json.optJSONObject("geometry");
			if (location != null)
				location = location.optJSONObject("location");
			if (location != null && location.has("lat") && location.has("lng"))
				return Double.toString(location.optDouble("lat")) + "," + Double.toString(location.optDouble("lng"));
		}
		return null;
	}

	public String getWebsite(Object place) {
		SearchResultItem item = (SearchResultItem) place;
		if (item.searchLocation != null && item.searchLocation.getWebsite() != null)
			return item.searchLocation.getWebsite().toString();
		if (item.json != null)
			return item.json.optString("website", null);
		return null;
	}

	/**
	 * The detail fields (formatted_phone_number, website) of a Google Places result, taken from
	 * the result itself; null when it carries neither.
	 */
	public JSONObject getGoogleDetailData(JSONObject place) {
		JSONObject details = new JSONObject();
		try {
			String phone = place.optString("formatted_phone_number", place.optString("international_phone_number", ""));
			if (!phone.equals(""))
				details.put("formatted_phone_number", phone);
			String website = place.optString("website", place.optString("url", ""));
			if (!website.equals(""))
				details.put("website", website);
		} catch (Exception e) {
			return null;
		}
		if (details.length() == 0)
			return null;
		return details;
	}
}

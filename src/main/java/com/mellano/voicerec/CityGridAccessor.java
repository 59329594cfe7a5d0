package com.mellano.voicerec;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Looks up places by name for the modes: a spoken city, zip code or address becomes an Address
 * with its position and locality.
 */
public class CityGridAccessor {

	/**
	 * The first place the geocoder finds for the text, or null when it finds none or no app
	 * context (the main activity or the background service) is running.
	 */
	public static Address getLocationForCity(String city) {
		Context context = ActivityMain.instance;
		if (context == null)
			context = BackgroundService.instance;
		if (context == null || city == null || city.trim().equals(""))
			return null;
		try {
			List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocationName(city.trim(), 1);
			if (found != null && found.size() > 0)
				return found.get(0);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * What is known of a spoken city or zip code, as a JSONObject: "time" is the local time there
	 * ("yyyy-MM-dd HH:mm"), "timezone" its time zone id and "city" the place found. The zone is
	 * the one named after the city (e.g. "new york" gives America/New_York); otherwise the
	 * geocoder's place is used: a zone named after its locality, or the zone of its country
	 * nearest to the sun time at its longitude. Null when the place or its zone is not found.
	 */
	public static JSONObject getInfoForCityOrZip(String city) {
		if (city == null || city.trim().equals(""))
			return null;
		String place = city.trim();
		TimeZone zone = findTimeZone(place);
		if (zone == null) {
			Address address = getLocationForCity(place);
			if (address == null)
				return null;
			if (address.getLocality() != null) {
				place = address.getLocality();
				zone = findTimeZone(place);
			}
			if (zone == null && address.hasLongitude())
				zone = findCountryTimeZone(address.getCountryCode(), address.getLongitude());
		}
		if (zone == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(zone);
		try {
			JSONObject info = new JSONObject();
			info.put("time", format.format(new Date()));
			info.put("timezone", zone.getID());
			info.put("city", place);
			return info;
		} catch (Exception e) {
			return null;
		}
	}

	/** The time zone whose id ends in the city's name, or null. */
	static TimeZone findTimeZone(String city) {
		String name = city.trim().replace(' ', '_');
		for (String id : TimeZone.getAvailableIDs()) {
			int slash = id.lastIndexOf('/');
			if (slash > 0 && id.substring(slash + 1).equalsIgnoreCase(name))
				return TimeZone.getTimeZone(id);
		}
		return null;
	}

	/** Of the country's time zones, the one whose offset is nearest to longitude / 15 hours. */
	static TimeZone findCountryTimeZone(String countryCode, double longitude) {
		if (countryCode == null)
			return null;
		long sunOffset = (long) (longitude / 15.0 * 3600000L);
		TimeZone best = null;
		for (String id : android.icu.util.TimeZone.getAvailableIDs(countryCode)) {
			TimeZone zone = TimeZone.getTimeZone(id);
			if (best == null || Math.abs(zone.getRawOffset() - sunOffset) < Math.abs(best.getRawOffset() - sunOffset))
				best = zone;
		}
		return best;
	}
}

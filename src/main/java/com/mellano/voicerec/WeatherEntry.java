package com.mellano.voicerec;

/**
 * One block of a weather report: the current conditions (type "current_condition") or one
 * forecast day (type "weather"). WeatherResponseHandler fills it from the XML elements, and
 * WeatherModule reads it to build the spoken and displayed reply. Values are kept as the text the
 * service sent; fields the service did not send stay "".
 */
public class WeatherEntry {
	/** When the entry was fetched, used by WeatherFetcher's 15-minute cache; 0 when unset. */
	long timestamp = 0;
	/** Section of the report: "current_condition" or "weather". */
	String type = "";
	/** Kind of place the service matched, e.g. "City", "Zipcode" or "LatLon". */
	String queryType = "";
	/** The place the service matched, e.g. "London, United Kingdom". */
	String location = "";
	/** Observation time as sent (UTC), e.g. "10:30 AM". */
	String observationTime = "";
	/** The observation time moved to the device's time zone. */
	String localObservationTime = "";
	String date = "";
	String tempC = "";
	String tempF = "";
	String tempMaxC = "";
	String tempMaxF = "";
	String tempMinC = "";
	String tempMinF = "";
	String weatherCode = "";
	String iconUrl = "";
	String description = "";
	String windSpeedMiles = "";
	String windSpeedKmph = "";
	String windDirDegree = "";
	/** 16-point compass direction of the current wind, e.g. "NNE". */
	String windDirection = "";
	/** 16-point compass direction of a forecast day's wind. */
	String forecastWindDirection = "";
	String precipitation = "";
	String humidity = "";
	String visibility = "";
	String pressure = "";
	String cloudcover = "";
}

/*
 * SAX handler that turns a weather service's XML reply into WeatherEntry objects appended to a
 * list the caller owns. Each element is tracked by one boolean flag. A start tag sets its flag
 * only under the right parent (data, current_condition or weather), the matching end tag clears
 * it, and characters copies text into the field of the first true flag. A type element inside data
 * starts a timestamped entry that current_condition then fills, and each weather element inside
 * data starts another entry. The text buffer is emptied at each start tag, so a value is the text
 * read since the most recent start tag.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class WeatherResponseHandler extends DefaultHandler {

	/**
	 * The entry that receives text; it is replaced when a type or weather element starts inside
	 * data.
	 */
	WeatherEntry currentEntry;
	
	/**
	 * One flag per element, true between its start tag and its end tag.
	 */
	boolean inData = false;
	boolean inType = false;
	boolean inQuery = false;
	boolean inCurrentCondition = false;
	boolean inWeather = false;
	boolean inObservationTime = false;
	boolean inTempC = false;
	boolean inTempF = false;
	boolean inWeatherCode = false;
	boolean inWeatherIconUrl = false;
	boolean inWeatherDesc = false;
	boolean inWindspeedMiles = false;
	boolean inWindspeedKmph = false;
	boolean inWindDirDegree = false;
	boolean inWindDir16Point = false;
	boolean inPrecipMm = false;
	boolean inHumidity = false;
	boolean inVisibility = false;
	boolean inPressure = false;
	boolean inCloudcover = false;
	boolean inDate = false;
	boolean inTempMaxC = false;
	boolean inTempMaxF = false;
	boolean inTempMinC = false;
	boolean inTempMinF = false;
	boolean inWindDirection = false;

	/**
	 * The caller's list, filled in the order the entry-starting elements appear in the reply.
	 */
	private final ArrayList entries;
	final WeatherFetcher owner;
	/**
	 * Text read since the last start tag, kept across characters calls.
	 */
	private final StringBuilder text = new StringBuilder();

	WeatherResponseHandler( WeatherFetcher wf, ArrayList inEntries) {
		entries = inEntries;
		owner = wf;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		text.append(ch, start, length);
		String content = text.toString();
		// Each chunk reassigns the field with all text read so far in the element, so a value
		// that arrives in several chunks is kept whole.
		if( inData ) {
			// Only the first true flag in this chain receives the text, so when flags overlap this
			// order wins.
			if( inObservationTime) {
				currentEntry.observationTime = content;
			} else if( inType ) {
				currentEntry.queryType = content;
			} else if( inQuery ) {
				currentEntry.location = content;
			} else if( inTempC ) {
				currentEntry.tempC = content;
			} else if( inTempF ) {
				currentEntry.tempF = content;
			} else if( inWeatherCode ) {
				currentEntry.weatherCode = content;
			} else if( inWeatherIconUrl ) {
				currentEntry.iconUrl = content;
			} else if( inWeatherDesc ) {
				currentEntry.description = content;
			} else if( inWindspeedMiles ) {
				currentEntry.windSpeedMiles = content;
			} else if( inWindspeedKmph ) {
				currentEntry.windSpeedKmph = content;
			} else if( inWindDirDegree ) {
				currentEntry.windDirDegree = content;
			} else if( inWindDir16Point ) { 
				// winddir16Point fills windDirection, while the forecast-only winddirection
				// element fills forecastWindDirection.
				currentEntry.windDirection = content; 
			} else if( inPrecipMm ) { 
				currentEntry.precipitation = content; 
			} else if( inHumidity ) { 
				currentEntry.humidity = content; 
			} else if( inVisibility ) { 
				currentEntry.visibility = content; 
			} else if( inPressure ) { 
				currentEntry.pressure = content; 
			} else if( inCloudcover ) { 
				currentEntry.cloudcover = content; 
			} else if( inDate ) { 
				currentEntry.date = content; 
			} else if( inTempMaxC ) { 
				currentEntry.tempMaxC = content; 
			} else if( inTempMaxF ) { 
				currentEntry.tempMaxF = content; 
			} else if( inTempMinC ) { 
				currentEntry.tempMinC = content; 
			} else if( inTempMinF ) { 
				currentEntry.tempMinF = content; 
			} else if( inWindDirection ) { 
				currentEntry.forecastWindDirection = content; 
			}
		}
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// End tags clear their flags regardless of nesting; once data, current_condition or
		// weather closes, its children can no longer set flags.
		if( localName.equals("data") ) {
			inData = false;
		} else if( localName.equals("type") ) {
			inType = false;
		} else if( localName.equals("query")) {
			inQuery = false;
		} else if( localName.equals("current_condition") ) {
			inCurrentCondition = false;
		} else if( localName.equals("weather") ) {
			inWeather = false;
		} else if( localName.equals("observation_time") ) {
			// Runs only when the element was opened inside current_condition and text arrived.
			// getTimezoneOffset gives UTC minus local time in minutes, for example -120 two hours
			// east of UTC, so the hour moves by +2 and "10:30 AM" becomes "12:30 PM". Integer
			// division drops any half-hour part of the offset.
			if( inObservationTime && currentEntry.observationTime != null ) {
				Date dt = TextUtil.parseDate( currentEntry.observationTime, "hh:mm aa" );
				dt.setHours( dt.getHours() - dt.getTimezoneOffset()/60);
				currentEntry.localObservationTime = TextUtil.formatDate( dt,"hh:mm aa");
			}
			inObservationTime = false;
		} else if( localName.equals("temp_C") ) {
			inTempC = false;
		} else if( localName.equals("temp_F") ) {
			inTempF = false;
		} else if( localName.equals("weatherCode") ) {
			inWeatherCode = false;
		} else if( localName.equals("weatherIconUrl") ) {
			inWeatherIconUrl = false;
		} else if( localName.equals("weatherDesc") ) {
			inWeatherDesc = false;
		} else if( localName.equals("windspeedMiles") ) {
			inWindspeedMiles = false;
		} else if( localName.equals("windspeedKmph") ) {
			inWindspeedKmph = false;
		} else if( localName.equals("winddirDegree") ) {
			inWindDirDegree = false;
		} else if( localName.equals("winddir16Point") ) {
			inWindDir16Point = false;
		} else if( localName.equals("precipMM") ) {
			inPrecipMm = false;
		} else if( localName.equals("humidity") ) {
			inHumidity = false;
		} else if( localName.equals("visibility") ) {
			inVisibility = false;
		} else if( localName.equals("pressure") ) {
			inPressure = false;
		} else if( localName.equals("cloudcover") ) {
			inCloudcover = false;
		} else if( localName.equals("date") ) {
			inDate = false;
		} else if( localName.equals("tempMaxC") ) {
			inTempMaxC = false;
		} else if( localName.equals("tempMaxF") ) {
			inTempMaxF = false;
		} else if( localName.equals("tempMinC") ) {
			inTempMinC = false;
		} else if( localName.equals("tempMinF") ) {
			inTempMinF = false;
		} else if( localName.equals("winddirection") ) {
			inWindDirection = false;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Because the buffer restarts at every start tag, text in a child element, such as the
		// value nested inside weatherDesc, is still assigned while the parent's flag stays set.
		text.setLength(0);
		if( localName.equals("data") ) {
			inData = true;
		} else if( localName.equals("error") || localName.equals("request") ) {
			// error and request elements are ignored
		} else if( localName.equals("type") ) {
			// Children of the ignored elements are still matched by their own names; a type inside
			// data starts a new entry stamped with the current wall-clock time.
			if( inData ) {
				inType = true;
				currentEntry = new WeatherEntry();
				currentEntry.timestamp = System.currentTimeMillis( );
				entries.add( currentEntry );
			}
		} else if( localName.equals("query") ) {
			if( inData ) {
				inQuery = true;
			}
		} else if( localName.equals("current_condition") ) {
			if( inData ) {
				// No entry is created here: the entry made at type is marked as a
				// current_condition entry, so a type element must come first.
				currentEntry.type = localName; 
				inCurrentCondition = true;
			}
		} else if( localName.equals("weather") ) {
			if( inData ) {
				// Each weather element gets its own entry, typed "weather" and left without a
				// timestamp.
				currentEntry = new WeatherEntry();
				currentEntry.type = localName;
				entries.add(currentEntry);
				inWeather = true;
			}
		} else if( localName.equals("observation_time") ) {
			// observation_time, the current temperatures, humidity, visibility, pressure and
			// cloudcover count only under current_condition.
			if( inCurrentCondition ) {
				inObservationTime = true;
			}
		} else if( localName.equals("temp_C") ) {
			if( inCurrentCondition ) {
				inTempC = true;
			}
		} else if( localName.equals("temp_F") ) {
			if( inCurrentCondition ) {
				inTempF = true;
			}
		} else if( localName.equals("weatherCode") ) {
			// These shared fields count under either parent and go to whichever entry is current.
			if( inCurrentCondition || inWeather ) {
				inWeatherCode = true;
			}
		} else if( localName.equals("weatherIconUrl") ) {
			if( inCurrentCondition || inWeather ) {
				inWeatherIconUrl = true;
			}
		} else if( localName.equals("weatherDesc") ) {
			if( inCurrentCondition || inWeather ) {
				inWeatherDesc = true;
			}
		} else if( localName.equals("windspeedMiles") ) {
			if( inCurrentCondition || inWeather ) {
				inWindspeedMiles = true;
			}
		} else if( localName.equals("windspeedKmph") ) {
			if( inCurrentCondition || inWeather ) {
				inWindspeedKmph = true;
			}
		} else if( localName.equals("winddirDegree") ) {
			if( inCurrentCondition || inWeather ) {
				inWindDirDegree = true;
			}
		} else if( localName.equals("winddir16Point") ) {
			if( inCurrentCondition || inWeather ) {
				inWindDir16Point = true;
			}
		} else if( localName.equals("precipMM") ) {
			if( inCurrentCondition || inWeather ) {
				inPrecipMm = true;
			}
		} else if( localName.equals("humidity") ) {
			if( inCurrentCondition ) {
				inHumidity = true;
			}
		} else if( localName.equals("visibility") ) {
			if( inCurrentCondition ) {
				inVisibility = true;
			}
		} else if( localName.equals("pressure") ) {
			if( inCurrentCondition ) {
				inPressure = true;
			}
		} else if( localName.equals("cloudcover") ) {
			if( inCurrentCondition ) {
				inCloudcover = true;
			}
		} else if( localName.equals("date") ) {
			// date, the max and min temperatures and winddirection count only under weather.
			if( inWeather ) {
				inDate = true;
			}
		} else if( localName.equals("tempMaxC") ) {
			if( inWeather ) {
				inTempMaxC = true;
			}
		} else if( localName.equals("tempMaxF") ) {
			if( inWeather ) {
				inTempMaxF = true;
			}
		} else if( localName.equals("tempMinC") ) {
			if( inWeather ) {
				inTempMinC = true;
			}
		} else if( localName.equals("tempMinF") ) {
			if( inWeather ) {
				inTempMinF = true;
			}
		} else if( localName.equals("winddirection")) {
			if( inWeather ) {
				inWindDirection = true;
			}
		}
	}

}

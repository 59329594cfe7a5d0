/*
 * Fetches a multi-day weather forecast as XML from a weather HTTP service and parses it into a
 * list of entries, for either a named place or the device's current position. getWeather first
 * checks a static cache shared by all instances. On a miss, it calls getCurrentLocation when no
 * place is given, builds the request URL on getServer's base address, reads the whole response
 * into a string and hands it to parseWeatherXml. parseWeatherXml fills the caller's list through a
 * WeatherResponseHandler. Only non-empty results are cached, and entries go stale after fifteen
 * minutes.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherFetcher
{
	/**
	 * Keyed by listSize followed by the place, for example "3" plus "Paris" gives "3Paris", or
	 * plain "3" for the current position. Each value is the entry list, and the timestamp of its
	 * first WeatherEntry decides freshness.
	 */
	static Hashtable cache = new Hashtable();
	ActivityMain activity;
	/**
	 * Created on the first fallback that needs it and reused by later calls on this instance.
	 */
	private LocationDatabase gpsLocator;
	
	public WeatherFetcher(ActivityMain aActivity)
	{
		this.activity = aActivity;
	}

	/**
	 * Tries three sources in order: the stored last location, then a fresh request through
	 * LocationDatabase, then the last known fix of any provider. It returns null, after telling
	 * the user, only when all three give nothing.
	 */
	public Location getCurrentLocation()
	{
		Location lastKnownLocation = TextUtils2.getLastLocation(activity);
		if (lastKnownLocation == null) 
		{
			// Nothing cached locally - request a fresh fix

			activity.showMessage("Please wait while I determine our location", Toast.LENGTH_SHORT);
			
			if (gpsLocator == null)
				gpsLocator = new LocationDatabase(activity);
			lastKnownLocation = gpsLocator.requestLocation(30, 5000.0f, 0);
			if (lastKnownLocation == null)
			{
				// Fall back to the first last-known position any provider has
				LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
				List providers = lm.getAllProviders();
				// Providers are checked in the order getAllProviders returns them, and the first
				// non-null fix returns at once, so the failure message below is not shown.
				for (Iterator i = providers.iterator(); i.hasNext(); ) 
				{
					String localProvider = (String)i.next();
					
					Location localLocation = lm.getLastKnownLocation(localProvider);
					
					if (localLocation != null)
					{
						return localLocation;
					}
				}
			}
			
			if (lastKnownLocation == null)
				activity.showMessage("I could not determine our location", Toast.LENGTH_SHORT);
		}
		
		return lastKnownLocation;
	}
	
	/** The weather service's address: the setting WeatherApiUrl, else World Weather Online's. */
	String getServer()
	{
		String server = activity.db == null ? null : activity.db.getSetting("WeatherApiUrl");
		return server == null || server.equals("") ? "http://api.worldweatheronline.com" : server;
	}

	public ArrayList getWeather(String listSize, String location)
	{
		// These words are treated as no place, so the lookup falls through to the device position
		// and its cache key is listSize alone.
		if (location.equals("for") || location.equals("in") || location.equals("like") 
				|| location.equals("now") || location.equals("doing"))
			location = "";
		
		String key = listSize+location;
		ArrayList cachedValue = (ArrayList)cache.get(key);
		if (cachedValue != null)
		{
			boolean stale = true;
			if (cachedValue.size() > 0)
			{
				WeatherEntry entry = (WeatherEntry)cachedValue.get(0);
				// Fifteen minutes is 900,000 ms, so an entry fetched 10 minutes ago is returned
				// and one fetched 16 minutes ago is dropped. An empty cached list also counts as
				// stale.
				if (System.currentTimeMillis() - entry.timestamp < 1000l * 60 * 15)
					stale = false;
			}
			
			if (!stale)
			{
				return cachedValue;
			}
			else
			{
				cache.remove(key);
			}
		}
		
		ArrayList results = new ArrayList();
		try{
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet();
			
			if (location == null || location.equals(""))
			{
				Location lastKnownLocation = getCurrentLocation();
				if (lastKnownLocation == null)
					return null;

				String lat = Double.toString(lastKnownLocation.getLatitude());
				String lon = Double.toString(lastKnownLocation.getLongitude());
				// Keep at most the first six characters of each coordinate
				lat = lat.substring(0, Math.min(6, lat.length())); 
				lon = lon.substring(0, Math.min(6, lon.length()));
	
				request.setURI(new URI(getServer() + "/free/v1/weather.ashx" +
						"?q="+lat+","+lon+"&format=xml&num_of_days=" +listSize+ "&key=YOUR_API_KEY"));
			}
			else
			{
				// Encoding keeps spaces and punctuation valid in the query string, so "New York"
				// is sent as "New+York".
				location = URLEncoder.encode(location, "UTF-8");
				request.setURI(new URI(getServer() + "/free/v1/weather.ashx" +
						"?q="+location+"&format=xml&num_of_days=" +listSize+ "&key=YOUR_API_KEY"));
			}
			
			HttpResponse response = client.execute(request);
			
			BufferedReader in = 
			  new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
			  sb.append(line + NL);
			}
			in.close();
			
			String weatherInfo = sb.toString();
			
			parseWeatherXml(weatherInfo, results);
			
			// Only non-empty results are stored, so a failed or empty lookup is tried again on the
			// next call.
			if (results.size() > 0)
			{
				cache.put(key, results);
			}
		}catch(ClientProtocolException e){
		}
		catch (Exception e2)
		{
		
		}
		
		// Any exception above leaves the list empty, so callers get null both for a failed request
		// and for a reply with no entries.
		if (results.size() == 0)
			results = null;
		
		return results;
	}
	
	/**
	 * Fills and returns the same list it was given. If parsing fails partway, the list keeps
	 * whatever entries the handler had already added.
	 */
	protected ArrayList parseWeatherXml(String weatherInfo, ArrayList result)
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handler matches elements by localName
		try
		{ 
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader(); 
			// Do not resolve external entities from the downloaded document
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception featureExc)
			{
			}
			WeatherResponseHandler xmlHandler = new WeatherResponseHandler(this, result);
			xr.setContentHandler(xmlHandler);
			// getBytes and InputStreamReader both use the platform default charset, so the text is
			// decoded the same way it was encoded.
			ByteArrayInputStream bais = new ByteArrayInputStream(weatherInfo.getBytes());
			InputStreamReader sr = new InputStreamReader(bais);
			xr.parse(new InputSource(sr));
		}
		catch(Exception e)
		{
		} 	
		
		return result;
	}
}

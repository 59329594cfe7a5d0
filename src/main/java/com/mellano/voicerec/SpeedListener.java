package com.mellano.voicerec;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

/*
 * Class used to handle the location callbacks for the speedometer
*/
public class SpeedListener implements LocationListener
{
	final CarMode m_pRef;
	Button label;
	LocationDatabase ld;
	Location lastLoc;
	public String unit;
	String title;
	
	/**
	 * Reads display metrics once into the shared CarMode.displayMetrics. The text scale is a
	 * quarter of the shorter side: 480x800 gives 120 px.
	 */
	public SpeedListener(CarMode ref,Button label2,String unit2,String title2)
	{
		m_pRef=ref;
		label=label2;
		unit=unit2;
		title=title2;
		ld=ActivityMain.instance.locationDb;
		// Get screen Size informatino
		if(CarMode.displayMetrics==null)
		{
			CarMode.displayMetrics = new DisplayMetrics();
			ActivityMain.instance.getWindowManager().getDefaultDisplay().getMetrics(CarMode.displayMetrics);
		}//end if
		// Set up the Button
		int screenMin=CarMode.displayMetrics.widthPixels;
		if(CarMode.displayMetrics.heightPixels<screenMin)
		{
			screenMin=CarMode.displayMetrics.heightPixels;
		}//end if
		m_pRef.scale = screenMin/4.0f;
		this.resetView();
	}//end Constructor()
	
	//Reset the label to a large "0"
	public void resetView()
	{
		label.setText("0");
		label.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		label.setTextAppearance(m_pRef.parent,ResourceIds.speedTextAppearance);
		// Recorded only while still 0, after the text appearance is applied, so later resets keep
		// the first value.
		if(m_pRef.baseTextSize==0)
		{
			m_pRef.baseTextSize = label.getTextSize();
		}//end if
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_pRef.scale);
		label.setGravity(Gravity.CENTER);
	}//end resetView
	
	@Override
	public void onLocationChanged(Location location)
	{
		// Do we have a speed?
		if(location.hasSpeed())
		{
			// Convert from m/s to km/h
			String colorValue;
			// m/s times 3.6 gives km/h, and times 0.62 more gives mph. 10 m/s shows 36 km/h or 22
			// mph, truncated by the int cast.
			if(ActivityMain.useMetric) colorValue=Integer.toString((int)(location.getSpeed()*3.6f));
			else colorValue = Integer.toString((int)(location.getSpeed()*3.6f*0.62f));
			label.setText(colorValue);
		}//end if
		// If we don't, can we calculate it
		else if(this.lastLoc!=null && location.getTime()>this.lastLoc.getTime())
		{
			double dist = ld.distanceFromPoint(location,lastLoc.getLatitude(),lastLoc.getLongitude());
			// The millisecond gap is divided by 1000 in double arithmetic, so 2500 ms counts as 2.5 s.
			double sp = dist/((location.getTime() - lastLoc.getTime())/1000.0);
			String colorValue;
			if(ActivityMain.useMetric) colorValue=Integer.toString((int)(sp*3.6f));
			else colorValue = Integer.toString((int)(sp*3.6f*0.62f));
			label.setText(colorValue);
		}//end else if
		// Updated on every fix, even when no speed is shown.
		lastLoc = location;
	}//end onLocationChanged()
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}//end onProviderEnabled()
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}//end onProviderDisabled()
	
	@Override
	public void onStatusChanged(String provider,int status,Bundle extras)
	{
	}//end onStatusChanged()
	
}//end class SpeedListener

package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

//Used by a thread to launch a map by itself to give directions to the user's desired location
class DirectionsLauncher implements Runnable
{
	private final String destination;
	final ContactMode m_pRef;
	
	DirectionsLauncher(ContactMode ref, String coordinates)
	{
		m_pRef=ref;
		destination=coordinates;
	}//end constructor
	
	@Override
	public void run()
	{
		//Also get the users current coordinates
		String origCoords=((MapsMode)m_pRef.parent.mapsMode).getCurrentCoords();
		//Create the Map activity, and map a route to the destination
		String Url="http://maps.google.com/maps?saddr="+origCoords+"&daddr="+destination;
		Intent mapLauncher=new Intent(Intent.ACTION_VIEW,Uri.parse(Url));
		m_pRef.parent.launchIntent(mapLauncher);
	}//end run()
}//end DirectionsLauncher

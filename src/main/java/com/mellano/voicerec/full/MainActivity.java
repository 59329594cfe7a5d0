/*
 * Marks the activity as the full edition, setting both flags before the inherited onCreate runs.
 */
package com.mellano.voicerec.full;

import android.os.Bundle;

import com.mellano.voicerec.ActivityMain;

public class MainActivity extends ActivityMain
{
	@Override
	public void onCreate(Bundle b)
	{
		isLiteVersion = false;
		isFullVersion = true;
		super.onCreate(b);
	}
}

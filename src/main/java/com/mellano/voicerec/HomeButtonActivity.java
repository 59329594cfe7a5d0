/*
 * Pass-through activity: onStart, onRestart and onNewIntent each forward the intent and then
 * finish. If ActivityMain has a live instance, the intent goes straight to it; otherwise a
 * launcher intent for this package starts the app, marked with CALLFROMHOME.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HomeButtonActivity extends Activity 
{		
	private int counter = 0;
	
	private long lastHomeAt  = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
	 }

	@Override
	protected void onNewIntent(Intent intent) 
	{	
		// Each entry point forwards before finish, so the activity closes after every launch path.
		relaunchWithIntent(intent);
		super.onNewIntent(intent);
		finish();
	}

	@Override
	protected void onRestart() {
		relaunchWithIntent(getIntent());
		super.onRestart();
		finish();
	}

	@Override
	protected void onStart() 
	{
		relaunchWithIntent(getIntent());
		super.onStart();		
		finish();
	}
	
	private void relaunchWithIntent(Intent intent)
	{
		// Within a second of the first call only one repeat gets through
		if ((System.currentTimeMillis() - lastHomeAt) < 1000)
		{
			// The window is timed from the first call. Example: calls at 0 ms and 400 ms both pass
			// (counter 0, then 1), while a third at 700 ms makes counter 2 and returns.
			counter++;
			if (counter > 1)
				return;
		}
		else
		{
			counter = 0;
			lastHomeAt = System.currentTimeMillis();
		}
		
		if (ActivityMain.activeInstance != null)
		{
			// The existing intent is reused and marked so ActivityMain can tell this call came
			// from here.
			intent.putExtra("CALLFROMHOME", "true");
			ActivityMain.activeInstance.onNewIntent(intent);
		}
		else
		{			
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.setPackage(getBaseContext().getPackageName()); 
			homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			homeIntent.putExtra("CALLFROMHOME", "true");
			// CLEAR_TOP with SINGLE_TOP brings an existing instance forward; NEW_TASK is needed
			// because of the launch flags used here.
			homeIntent.setFlags(		
			               Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			             
			try{
				startActivity(homeIntent);
			}
			catch(Exception e){}
		}
		
	}
}

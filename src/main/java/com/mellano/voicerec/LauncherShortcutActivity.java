/*
 * Activity that handles the home screen's create-shortcut request. A background thread launches
 * ActivityMain with an empty text list and polls until that activity has set its current mode.
 * After a further pause it casts the mode to ShortcutsMode and calls startCreateShortcut. Any
 * other action only records the instance.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class LauncherShortcutActivity extends Activity {

	public static LauncherShortcutActivity instance;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        final Intent intent = getIntent();
        String action = intent.getAction();

        // Only the create-shortcut action starts the thread.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action) ) {
        	
        	// Sleeping and polling happen here rather than in onCreate, so the calling thread is
        	// not blocked.
        	Thread t = new Thread(new Runnable() 
        	{ 
   			 	public void run() 
   			 	{
   			 		try
   			 		{
			    		//start the main activity, wait for its mode to be set,
			    		//then call startCreateShortcut
			        	String cName = getBaseContext().getPackageName() + ".ActivityMain";
			            Intent intent = new Intent(Intent.ACTION_MAIN);
			            // The class name is built as the package name plus ".ActivityMain".
			            intent.setComponent(new ComponentName(getBaseContext().getPackageName(), cName));
			            intent.putStringArrayListExtra(Intent.EXTRA_TEXT, new ArrayList());
			            
			            // After this call, the loop checks once per second until both
			            // ActivityMain.instance and its currentMode are non-null, with no upper
			            // limit on waiting.
			            startActivity(intent);
			            
			            //now wait for it to be done, then call create shortcut
			            while (ActivityMain.instance == null || ActivityMain.instance.currentMode == null)
			            {
			            	try
			            	{
			            		Thread.sleep(1000);
			            	}
			            	catch(Exception e) {}
			            }
			            
			            try
			            {
			            	// Waits three more seconds after the mode appears. If the mode is not
			            	// a ShortcutsMode, the cast throws and the outer catch silently drops
			            	// it.
			            	Thread.sleep(3000);
			            }
			            catch(Exception e) {}
			            
			            ((ShortcutsMode)ActivityMain.instance.currentMode).startCreateShortcut();
   			 		}
   			 		catch(Exception e) {}
   			 	}});
        	
        	t.start();
        	
        	
			
        }

    }
	
}

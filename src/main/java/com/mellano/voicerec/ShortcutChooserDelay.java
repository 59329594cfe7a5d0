/*
 * Waits four seconds on a background thread, then posts a ChooserLaunchTask to the parent's UI
 * thread, which opens the shortcut chooser.
 */
package com.mellano.voicerec;

class ShortcutChooserDelay implements Runnable {

	final ShortcutsMode owner;

	ShortcutChooserDelay(ShortcutsMode owner){
		this.owner = owner;
	}
	
	public void run() {  
	
		try{
			Thread.sleep(4000);
		}catch(Exception e){}
		
		/*
		 * Launch the activity chooser intent
		 */

		owner.parent.runOnUiThread(new ChooserLaunchTask(this));
	}
}

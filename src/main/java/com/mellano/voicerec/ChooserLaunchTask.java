/*
 * Opens the system chooser for apps that offer ACTION_CREATE_SHORTCUT. Request code 8888 routes
 * the picked result to ShortcutsMode.onActivityResult, which reads it with readShortcutExtras.
 */
package com.mellano.voicerec;

import android.content.Intent;

class ChooserLaunchTask implements Runnable {
	
	final ShortcutChooserDelay owner;

	ChooserLaunchTask(ShortcutChooserDelay owner){
		this.owner = owner; 	
	}
	
	public void run() {   

	    Intent pickIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		owner.owner.parent.startActivityForResult(Intent.createChooser(pickIntent, "Create a new shortcut:"), 8888);
	}
}

/*
 * Runs on the UI thread to show the parent's name prompt for the target mode, passing the static
 * shortcutName just read from the chooser result.
 */
package com.mellano.voicerec;

class ToggleRefreshTask implements Runnable {

	final ShortcutsMode owner;

	private final ShortcutsMode target;
	
	ToggleRefreshTask(ShortcutsMode owner, ShortcutsMode target){
		this.owner = owner;
		this.target = target;
	}
	
	public void run() {  
		
		owner.parent.showNamePrompt(true, target, ShortcutsMode.shortcutName);		
	}
}

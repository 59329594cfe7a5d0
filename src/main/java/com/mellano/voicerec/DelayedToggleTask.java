/*
 * Waits for the given delay on its own thread, then has the parent run the mode's toggleCommand as
 * it stands when the wait ends.
 */
package com.mellano.voicerec;

class DelayedToggleTask implements Runnable {
	
	final ShortcutsMode owner;

	private final long delayMs;

	DelayedToggleTask(ShortcutsMode owner, long delay){
		this.owner = owner;
		delayMs = delay;
	}
	
	public void run() {   

		try{
			Thread.sleep(delayMs);
		}catch(Exception e){}

		owner.parent.runButtonCommand(owner.toggleCommand);
	}
}

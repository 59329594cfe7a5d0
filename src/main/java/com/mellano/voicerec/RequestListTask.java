/*
 * Waits half a second on a background thread, then hands the list of in-app request strings to the
 * parent's runRequests with code 10000 and hides the REQUESTS panel.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

class RequestListTask implements Runnable {
	
	final ShortcutsMode owner;

	private final ArrayList rows;

	RequestListTask(ShortcutsMode macroMode, ArrayList rows){
		this.owner = macroMode;
		this.rows = rows;
	}
	
	public void run() {   

		try{
			Thread.sleep(500);
		}catch(Exception e){}
		
		owner.parent.runRequests(rows, 10000);
		owner.parent.setPanelVisible("REQUESTS", false);
		 
	}}

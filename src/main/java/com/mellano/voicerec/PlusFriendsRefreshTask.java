/*
 * Timer task that, on each scheduled run, asks its PlusFriendsMode to refresh.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class PlusFriendsRefreshTask extends TimerTask {	
	final PlusFriendsMode parent;
	
	public PlusFriendsRefreshTask(PlusFriendsMode parent) {
		this.parent=parent;
	}
	
	@Override
	public void run() {
		parent.refresh();
	}
}

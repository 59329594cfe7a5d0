package com.mellano.voicerec;

import java.util.TimerTask;

/**
 * Timer task that calls refresh on the given PlusFriendsMode each time it runs.
 */
public class RefreshTask2 extends TimerTask {	
	final PlusFriendsMode parent;
	
	public RefreshTask2(PlusFriendsMode parent) {
		this.parent=parent;
	}
	
	@Override
	public void run() {
		parent.refresh();
	}
}

/*
 * Logs the start and end of a Facebook logout through the shared ApiClient without changing any
 * state.
 */
package com.mellano.voicerec;

import com.mellano.voicerec.facebook.SessionStateListener;

public class LogoutListener implements SessionStateListener{
	final ApiClient facebook;
	public LogoutListener(ApiClient c) {
		facebook = c;
	}

	@Override
	public void onStarted() {
		facebook.log("Logging out of Facebook...");			
	}

	@Override
	public void onEnded() {
		facebook.log("You have logged out of Facebook! ");
		
	}

}

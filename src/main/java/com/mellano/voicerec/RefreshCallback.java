/*
 * On each completed request, ignores the response and posts a task to the ApiClient's handler that
 * calls FacebookListenerRegistry.notifyEnded, so listeners hear of it on the handler's thread.
 */
package com.mellano.voicerec;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;
import com.mellano.voicerec.facebook.FacebookListenerRegistry;

/**
 *	The Callback class for Facebook Responses
 *
 */
class RefreshCallback extends DefaultFacebookRequestListener {
	
	final ApiClient facebook;
	RefreshCallback(ApiClient c){facebook = c;}
	@Override
	public void onComplete(final String response,Object state) {
	
		Runnable showMessage = new Runnable(){
			public void run() {
	        	FacebookListenerRegistry.notifyEnded();
			}
		};
		facebook.handler.post(showMessage);
		

	}

	
}

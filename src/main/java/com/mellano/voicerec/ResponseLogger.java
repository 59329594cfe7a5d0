/*
 * Logs each completed request's response text through the shared ApiClient, prefixed with
 * Response:.
 */
package com.mellano.voicerec;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

public class ResponseLogger extends DefaultFacebookRequestListener {

	final ApiClient facebook;
	
	public ResponseLogger(ApiClient c) {
		facebook = c;
	}

	@Override
	public void onComplete(String response, Object state) {
		facebook.log("Response: " + response.toString());			

	}

	
}

/*
 * Appends each completed request's response string to the list given at construction, and on error
 * logs a failure message through the ApiClient's activity.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

/**
 *	The Callback class for Facebook Responses
 *
 */
public class PageLookupCallback extends DefaultFacebookRequestListener {

	final ApiClient facebook;
	ArrayList results;
	
	public PageLookupCallback(ApiClient c,ArrayList results) {
		facebook = c;
		this.results = results;
	}

	

	
	public void onError(com.facebook.a.j error) {
		
		
		facebook.activity.logMessage("Failed to get page list");

	}

	@Override
	public void onComplete(String response, Object state) {
		results.add(response);
	}



}

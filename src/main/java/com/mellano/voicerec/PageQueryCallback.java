package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

/**
 * Gathers the raw response text into the shared list that FacebookPageQuery polls.
 */
public class PageQueryCallback extends DefaultFacebookRequestListener {
	
	
	final FacebookPageQuery pageQuery;
	ArrayList results;
	
	public PageQueryCallback(FacebookPageQuery p,ArrayList results){
		pageQuery = p;
		this.results = results;
	}
	
	public void onError(com.facebook.a.j error) {
		// Logs through the query, to its activity or service, whichever is set.
		pageQuery.logError("Failed to get page list");
	}

	@Override
	public void onComplete(String response, Object state) {
		results.add(response);
	}

}

package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

/**
 * Gathers the raw response text into the shared list that FacebookGroupQuery polls.
 */
public class GroupQueryCallback extends DefaultFacebookRequestListener {
	
	
	final FacebookGroupQuery groupQuery;
	ArrayList results;
	
	public GroupQueryCallback(FacebookGroupQuery p,ArrayList results){
		groupQuery = p;
		this.results = results;
	}
	
	public void onError(com.facebook.a.j error) {
		// Logs through the query, to its activity or service, whichever is set.
		groupQuery.logError("Failed to get group list");
	}

	@Override
	public void onComplete(String response, Object state) {
		results.add(response);
	}

}

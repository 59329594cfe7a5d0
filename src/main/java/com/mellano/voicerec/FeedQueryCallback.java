package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

/**
 * Appends each query response to the caller's shared list, which the polling loop in FeedQuery
 * watches.
 */
public class FeedQueryCallback extends DefaultFacebookRequestListener {
	ArrayList items;
	final FeedQuery owner;

	public FeedQueryCallback(FeedQuery activity, ArrayList itms) {
		owner = activity;
		items = itms;
	}
	
	public void onError(com.facebook.a.j error) {
		// Logs through the owner, to its activity or service, whichever is set.
		owner.logMessage("Failed to get friend list");
	}

	@Override
	public void onResult(String response, Object state) {
		items.add(response);
	}

}

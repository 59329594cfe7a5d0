/*
 * Collects raw API responses into the caller's list, one per onResult call, and reports a failed
 * request through the owning FacebookFeedPoller's logMessage.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

public class FeedListCallback extends DefaultFacebookRequestListener {
	ArrayList items;
	final FacebookFeedPoller owner;

	public FeedListCallback(FacebookFeedPoller activity, ArrayList itms) {
		owner = activity;
		items = itms;
	}
	
	public void onError(com.facebook.a.j error) {
		owner.logMessage("Failed to get feed list");
	}

	@Override
	public void onResult(String response, Object state) {
		items.add(response);
	}

}

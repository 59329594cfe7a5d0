/*
 * Appends each raw API response to the list a FriendData lookup polls, so its waiting loop sees a
 * non-empty list and stops sleeping.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

import com.mellano.voicerec.facebook.DefaultFacebookRequestListener;

public class FriendListCallback extends DefaultFacebookRequestListener {
	ArrayList items;
	final FriendData owner;

	public FriendListCallback(FriendData activity, ArrayList itms) {
		owner = activity;
		items = itms;
	}
	
	public void onError(com.facebook.a.j error) {
		owner.activity.logMessage("Failed to get friend list");
	}

	@Override
	public void onResult(String response, Object state) {
		items.add(response);
	}
}

/*
 * On dialog completion, logs whether the returned bundle held a post_id, then, when the client has
 * an activity, sends it handler message 10037 whichever way the post went.
 */
package com.mellano.voicerec;

import android.os.Bundle;

import com.mellano.voicerec.facebook.DefaultFacebookListener;

public class WallPostCallback extends DefaultFacebookListener {

	final ApiClient facebook;	
	
	public WallPostCallback(ApiClient c) {
		facebook = c;
	}

	@Override
	public void onComplete(Bundle values) {
		final String postId = values.getString("post_id");
      if (postId != null) {
    	  facebook.log("Message posted on the wall.");
      } else {
    	  facebook.log("No message posted on the wall.");
      }
		if(facebook.activity != null)
			facebook.activity.sendHandlerMessage(10037);
	}

	
}

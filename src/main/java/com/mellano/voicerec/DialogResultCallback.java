/*
 * Handles a dialog's completion bundle by logging through the ApiClient either the returned
 * post_id or that no wall post was made.
 */
package com.mellano.voicerec;

import android.os.Bundle;

import com.mellano.voicerec.facebook.DefaultFacebookListener;

public class DialogResultCallback extends
		DefaultFacebookListener {
	
	final ApiClient facebook;

	public DialogResultCallback(ApiClient c) {
		facebook = c;
	}

	@Override
	public void onComplete(Bundle values) {
		final String postId = values.getString("post_id");

        if (postId != null) {
            facebook.log("Dialog Success! post_id=" + postId);
        } else {
            facebook.log( "No wall post made");
        }
	}

}

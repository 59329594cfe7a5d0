/*
 * Persists or clears login credentials for the shared ApiClient. On success it stores the
 * session's d() and e() values in default shared preferences under access_token and
 * access_expires; on error it calls b(null) and a(0L) on the session, removes both keys and sets
 * loginFailed.
 */
package com.mellano.voicerec;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import com.mellano.voicerec.facebook.SessionListener;

/**
 *	The listener stub class for Facebook login authentication
 *	Response from Login also provides new tokens for accessing user info.
 *
 */
public class LoginResultListener implements SessionListener {

	final ApiClient facebook;
	public LoginResultListener(ApiClient c){
		facebook = c;
	}
	
	@Override
	public void onOpened() {
        facebook.log("You have logged in to Facebook!");

        String token = facebook.session.d();
        long expires = facebook.session.e();

        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(facebook.context);

        // Each key gets its own editor and commit, so the two writes are separate synchronous
        // saves.
        preferences.edit().putLong("access_expires", expires).commit();
        preferences.edit().putString("access_token", token).commit();

		facebook.log("FaceBook setting expires: " + new Date(expires).toString());

	}

	@Override
	public void onError(String error) {
        facebook.log("Login Failed: " + error);
        facebook.session.b(null);
        facebook.session.a(0L);
        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(facebook.context);

        preferences.edit().remove("access_token").commit();
        preferences.edit().remove("access_expires").commit();
        facebook.loginFailed = true;
		
	}
    
}

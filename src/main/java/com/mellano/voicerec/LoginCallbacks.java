/*
 * Forwards the four a callbacks to FacebookListenerRegistry: the no-argument one reports Action
 * Canceled, the two error-typed ones report their error's message, and the Bundle one reports an
 * opened session without reading the bundle.
 */
package com.mellano.voicerec;

import android.os.Bundle;

import com.mellano.voicerec.facebook.FacebookListenerRegistry;

 final class LoginCallbacks implements
        com.facebook.a.e {
	final ApiClient facebook;
	LoginCallbacks(ApiClient api){facebook = api;}

	@Override
	public void a() {
		FacebookListenerRegistry.notifyError("Action Canceled");
	}

	@Override
	public void a(com.facebook.a.c_2 facebookError) {
		FacebookListenerRegistry.notifyError(facebookError.getMessage());
	}

	@Override
	public void a(Bundle values) {


        FacebookListenerRegistry.notifyOpened();
    	
    }


	@Override
	public void a(com.facebook.a.j error) {
		FacebookListenerRegistry.notifyError(error.getMessage());
	}


    
};

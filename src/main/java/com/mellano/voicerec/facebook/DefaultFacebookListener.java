/*
 * Adapts the e callback interface so a subclass implements only onComplete; the Bundle overload
 * forwards to it, and the other overloads print a stack trace or do nothing.
 */
package com.mellano.voicerec.facebook;

import android.os.Bundle;

import com.facebook.a.c_2;
import com.facebook.a.e;
import com.facebook.a.j;

public abstract class DefaultFacebookListener implements e {

    @Override
    public void a(Bundle values) {
	onComplete(values);
    }

    public abstract void onComplete(Bundle values);

    @Override
    public void a(c_2 e) {
	e.printStackTrace();
    }

    @Override
    public void a() {

    }

    @Override
    public void a(j error) {
	error.printStackTrace();
    }
}

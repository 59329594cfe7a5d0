/*
 * Adapts the b_2 callback interface so a string answer and its state pass from a(String, Object)
 * to onComplete and then to onResult. Each of those two steps can be overridden, and every failure
 * overload prints its stack trace.
 */
package com.mellano.voicerec.facebook;

import com.facebook.a.b_2;
import com.facebook.a.j;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class DefaultFacebookRequestListener implements b_2 {

    @Override
    public void a(String response, Object state) {
	onComplete(response, state);
    }

    /**
     * A subclass that overrides onComplete without calling super skips onResult, and the state
     * object is passed through unchanged.
     */
    public void onComplete(String response, Object state) {
	onResult(response, state);
    }

    /** Reached when a subclass handles the answer in neither onComplete nor onResult. */
    public void onResult(String response, Object state) {
	System.out.println(response);
    }

    @Override
    public void a(MalformedURLException e, Object state) {
	e.printStackTrace();
    }

    @Override
    public void a(IOException e, Object state) {
	e.printStackTrace();
    }

    @Override
    public void a(FileNotFoundException e, Object state) {
	e.printStackTrace();

    }

    @Override
    public void a(j error, Object state) {
	error.printStackTrace();
    }
}

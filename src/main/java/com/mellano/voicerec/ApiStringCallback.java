package com.mellano.voicerec;

import android.content.Intent;

/**
 * Receives the answer of a query sent with ApiClient.submitQuery. The Intent's extra "Response"
 * holds the service's answer text, or is absent when the query could not be completed.
 */
public abstract class ApiStringCallback {

	protected abstract void onReturn(Intent intent);
}

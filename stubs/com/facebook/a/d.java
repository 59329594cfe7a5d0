// Stand-in for the session object of the (obfuscated) Facebook Android SDK.
package com.facebook.a;

/**
 * Stand-in for the session object of the (obfuscated) Facebook Android SDK: it holds the app id,
 * the access token and the token's expiry time, and tells whether the session can be used.
 * Sign-in itself is the service's part; this stand-in only keeps the state the app saves and
 * restores.
 */
public class d {

	final String appId;
	private String accessToken;
	private long accessExpires;

	public d(String appId) {
		this.appId = appId;
	}

	/** The access token, or null when not signed in. */
	public String d() {
		return accessToken;
	}

	/** The expiry time of the token in milliseconds since 1970; 0 means it does not expire. */
	public long e() {
		return accessExpires;
	}

	/** Sets the access token (null signs out). */
	public void b(String token) {
		accessToken = token;
	}

	/** Sets the expiry time of the token in milliseconds since 1970 (0: no expiry). */
	public void a(long time) {
		accessExpires = time;
	}

	/**
	 * The SDK's sign-in: shows the sign-in dialog for the permissions and tells listener how it
	 * ended. Here a plain stand-in of that dialog: the user signs in, the session gets a new token
	 * valid for 60 days, and listener gets access_token and expires_in (seconds).
	 */
	public void a(android.app.Activity activity, String[] permissions, e listener) {
		accessToken = "standin-" + java.util.UUID.randomUUID();
		long expiresIn = 60L * 24 * 60 * 60;
		accessExpires = System.currentTimeMillis() + expiresIn * 1000;
		android.os.Bundle values = new android.os.Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", Long.toString(expiresIn));
		listener.a(values);
	}

	/** Whether the session holds a token that has not expired. */
	public boolean b() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}
}

// Stand-in for the (obfuscated) Google Voice client.
package com.c.a.a;

import java.io.IOException;

/**
 * Stand-in for the (obfuscated) Google Voice client: signs in with a Google account and sends
 * text messages through Google Voice. The Google Voice service is not reachable from here, so
 * the client keeps the account it was given and every send fails with an IOException saying
 * the service is unavailable.
 */
public class a_2 {

	private final String account;

	/**
	 * A client for the account; clientName names the calling app to the service. Throws
	 * IOException when the account or password is empty.
	 */
	public a_2(String account, String password, String clientName) throws IOException {
		if (account == null || account.length() == 0 || password == null || password.length() == 0) {
			throw new IOException("Google Voice: account and password are required");
		}
		this.account = account;
	}

	/** Sends a text message to the number; always fails here (service unavailable). */
	public void a(String number, String message) throws IOException {
		throw new IOException("Google Voice service unavailable: cannot send to " + number
				+ " for " + account);
	}
}

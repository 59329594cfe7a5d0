// Stand-in for the request listener of the (obfuscated) Facebook Android SDK.
package com.facebook.a;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the request listener of the (obfuscated) Facebook Android SDK: told how an
 * asynchronous request to the service ended. state is the object given with the request.
 */
public interface b_2 {

	/** The request succeeded; response is the service's answer text. */
	void a(String response, Object state);

	/** The request failed on the connection. */
	void a(IOException e, Object state);

	/** The requested resource does not exist. */
	void a(FileNotFoundException e, Object state);

	/** The request address was malformed. */
	void a(MalformedURLException e, Object state);

	/** The service answered with an error. */
	void a(j error, Object state);
}

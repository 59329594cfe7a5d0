// Stand-in for android.net.http.AndroidHttpClient (removed from Android 6).
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for android.net.http.AndroidHttpClient (removed from Android 6): an Apache HttpClient 4
 * DefaultHttpClient with the given user agent, whose close() shuts its connections down and
 * throws nothing.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {
	}

	/** A new client sending the given User-Agent header. */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	/** Shuts down the client's connections; it cannot be used afterwards. */
	@Override
	public void close() {
		getConnectionManager().shutdown();
	}
}

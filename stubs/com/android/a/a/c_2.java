// Stand-in for the HTTP part of the (obfuscated) MMS sending code.
package com.android.a.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Stand-in for the HTTP part of the (obfuscated) MMS sending code: sends an encoded MMS PDU to the
 * carrier's MMS server (POST) or fetches one from it (GET), through the MMS proxy when one is set.
 */
public class c_2 {

	/** Method code: send the PDU. */
	public static final int METHOD_POST = 1;
	/** Method code: fetch from the address. */
	public static final int METHOD_GET = 2;

	/**
	 * Runs one MMS HTTP request; token names the request in errors. Returns the server's answer
	 * (an encoded PDU); throws IOException when the server cannot be reached or refuses.
	 */
	public static byte[] a(Context context, long token, String url, byte[] pdu, int method,
			boolean isProxySet, String proxyHost, int proxyPort) throws IOException {
		if (url == null) {
			throw new IOException("MMS request " + token + ": no MMS server address");
		}
		if (method != METHOD_POST && method != METHOD_GET) {
			throw new IOException("MMS request " + token + ": unknown method " + method);
		}
		Proxy proxy = Proxy.NO_PROXY;
		if (isProxySet && proxyHost != null) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		try {
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message, application/vnd.wap.sic");
			if (method == METHOD_POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
				connection.setFixedLengthStreamingMode(pdu.length);
				OutputStream out = connection.getOutputStream();
				out.write(pdu);
				out.close();
			} else {
				connection.setRequestMethod("GET");
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("MMS request " + token + ": HTTP " + status + " "
						+ connection.getResponseMessage());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}

// Stand-in for the encoded string value of the (obfuscated) MMS PDU library.
package com.google.android.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the encoded string value of the (obfuscated) MMS PDU library: one address or text
 * header value of an MMS message.
 */
public class e {

	private final String text;

	public e(String text) {
		this.text = text;
	}

	/**
	 * Splits a ";"-separated address list into values; an empty or null list gives none.
	 */
	public static e[] b(String addresses) {
		List<e> values = new ArrayList<e>();
		if (addresses != null) {
			for (String address : addresses.split(";")) {
				if (address.trim().length() > 0) {
					values.add(new e(address.trim()));
				}
			}
		}
		return values.toArray(new e[values.size()]);
	}

	/** The text of the value. */
	public String c() {
		return text;
	}
}

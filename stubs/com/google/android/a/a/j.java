// Stand-in for the body of an MMS message in the (obfuscated) MMS PDU library.
package com.google.android.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the body of an MMS message in the (obfuscated) MMS PDU library: its parts in
 * order.
 */
public class j {

	final List<r> parts = new ArrayList<r>();

	/** Adds a part at the end. */
	public void a(r part) {
		parts.add(part);
	}
}

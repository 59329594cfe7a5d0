// Stand-in for the send request (m-send-req) of the (obfuscated) MMS PDU library.
package com.google.android.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the send request (m-send-req) of the (obfuscated) MMS PDU library: the From
 * address, the To addresses and the body of an MMS message to send.
 */
public class y {

	e from;
	final List<e> to = new ArrayList<e>();
	j body;

	/** Sets the From address; an empty address is left for the MMS server to fill in. */
	public void a(e from) {
		this.from = from;
	}

	/** Sets the From address to the sending phone's own number (replaces a(e)). */
	public void e(e sender) {
		this.from = sender;
	}

	/** Adds a To address. */
	public void b(e address) {
		to.add(address);
	}

	/** Sets the message body. */
	public void a(j body) {
		this.body = body;
	}
}

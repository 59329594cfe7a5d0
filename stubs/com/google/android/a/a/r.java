// Stand-in for a part of an MMS message body in the (obfuscated) MMS PDU library.
package com.google.android.a.a;

/**
 * Stand-in for a part of an MMS message body in the (obfuscated) MMS PDU library: its name
 * (content location), content type and data.
 */
public class r {

	byte[] name;
	byte[] contentType;
	byte[] data;

	/** Sets the part's name (its content location). */
	public void g(byte[] name) {
		this.name = name;
	}

	/** Sets the part's content type, e.g. "audio/3gp". */
	public void e(byte[] contentType) {
		this.contentType = contentType;
	}

	/** Sets the part's data. */
	public void a(byte[] data) {
		this.data = data;
	}
}

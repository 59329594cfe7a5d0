// Stand-in for the PDU composer of the (obfuscated) MMS PDU library.
package com.google.android.a.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the PDU composer of the (obfuscated) MMS PDU library: encodes a send request as
 * the binary m-send-req of the WAP MMS encapsulation (version 1.2), with a
 * multipart/mixed body holding its parts.
 */
public class k {

	private static final int MESSAGE_TYPE = 0x8C;
	private static final int TRANSACTION_ID = 0x98;
	private static final int MMS_VERSION = 0x8D;
	private static final int FROM = 0x89;
	private static final int TO = 0x97;
	private static final int CONTENT_TYPE = 0x84;
	private static final int CONTENT_LOCATION = 0x8E;

	private static final int M_SEND_REQ = 0x80;
	private static final int VERSION_1_2 = 0x92;
	private static final int ADDRESS_PRESENT = 0x80;
	private static final int INSERT_ADDRESS = 0x81;
	/** application/vnd.wap.multipart.mixed as a short-integer well-known type. */
	private static final int MULTIPART_MIXED = 0xA3;

	private final y message;

	/** The context is the one the message is sent from; parts carry their data themselves. */
	public k(Context context, y message) {
		this.message = message;
	}

	/** The encoded PDU, or null when the message has no To address. */
	public byte[] a() {
		if (message.to.isEmpty()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MESSAGE_TYPE);
		out.write(M_SEND_REQ);
		out.write(TRANSACTION_ID);
		textString(out, "T" + Long.toHexString(System.currentTimeMillis()));
		out.write(MMS_VERSION);
		out.write(VERSION_1_2);

		out.write(FROM);
		String fromText = message.from == null ? "" : message.from.c();
		if (fromText.length() == 0) {
			valueLength(out, 1);
			out.write(INSERT_ADDRESS);
		} else {
			ByteArrayOutputStream address = new ByteArrayOutputStream();
			address.write(ADDRESS_PRESENT);
			textString(address, plmn(fromText));
			valueLength(out, address.size());
			out.write(address.toByteArray(), 0, address.size());
		}
		for (e address : message.to) {
			out.write(TO);
			textString(out, plmn(address.c()));
		}
		out.write(CONTENT_TYPE);
		out.write(MULTIPART_MIXED);

		j body = message.body;
		int count = body == null ? 0 : body.parts.size();
		uintvar(out, count);
		for (int n = 0; n < count; n++) {
			r part = body.parts.get(n);
			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			textString(headers, part.contentType == null ? "application/octet-stream"
					: new String(part.contentType, StandardCharsets.ISO_8859_1));
			if (part.name != null) {
				headers.write(CONTENT_LOCATION);
				textString(headers, new String(part.name, StandardCharsets.ISO_8859_1));
			}
			byte[] data = part.data == null ? new byte[0] : part.data;
			uintvar(out, headers.size());
			uintvar(out, data.length);
			out.write(headers.toByteArray(), 0, headers.size());
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	/** A phone number becomes "number/TYPE=PLMN"; an e-mail address stays as it is. */
	private static String plmn(String address) {
		if (address.indexOf('@') >= 0 || address.indexOf("/TYPE=") >= 0) {
			return address;
		}
		return address + "/TYPE=PLMN";
	}

	/** Text-string: quoted when it starts with a byte of 0x80 or more, ended by 0. */
	private static void textString(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80) {
			out.write(0x7F);
		}
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	/** Value-length: one byte below 31, else 31 followed by a uintvar. */
	private static void valueLength(ByteArrayOutputStream out, int length) {
		if (length < 31) {
			out.write(length);
		} else {
			out.write(31);
			uintvar(out, length);
		}
	}

	/** Unsigned variable-length integer: 7 bits a byte, high bit set on all but the last. */
	private static void uintvar(ByteArrayOutputStream out, long value) {
		int shift = 0;
		while ((value >>> (shift + 7)) != 0) {
			shift += 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write((int) (((value >>> shift) & 0x7F) | 0x80));
		}
		out.write((int) (value & 0x7F));
	}
}

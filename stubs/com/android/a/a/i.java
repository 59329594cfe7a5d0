// Stand-in for the MMS transaction settings of the (obfuscated) MMS sending code.
package com.android.a.a;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the MMS transaction settings of the (obfuscated) MMS sending code: the carrier's
 * MMS server address and proxy for the data connection (APN) named apnName, read from the
 * device's APN table (content://telephony/carriers/current). When the table or the APN is missing
 * the address and proxy stay unset.
 */
public class i {

	private static final Uri CURRENT_APNS = Uri.parse("content://telephony/carriers/current");

	private String serviceCenter;
	private String proxyAddress;
	private int proxyPort = -1;

	public i(Context context, String apnName) {
		String selection = (apnName != null && apnName.trim().length() > 0) ? "apn = ?" : null;
		String[] args = selection == null ? null : new String[] { apnName.trim() };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(CURRENT_APNS,
					new String[] { "type", "mmsc", "mmsproxy", "mmsport" }, selection, args, null);
			while (cursor != null && cursor.moveToNext()) {
				if (!carriesMms(cursor.getString(0))) {
					continue;
				}
				serviceCenter = trimmed(cursor.getString(1));
				proxyAddress = trimmed(cursor.getString(2));
				String port = trimmed(cursor.getString(3));
				if (proxyAddress != null) {
					try {
						proxyPort = port == null ? 80 : Integer.parseInt(port);
					} catch (NumberFormatException e) {
						proxyPort = 80;
					}
				}
				break;
			}
		} catch (RuntimeException e) {
			// No readable APN table: the settings stay unset.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** An APN carries MMS when its type list is empty or names "mms" or "*". */
	private static boolean carriesMms(String types) {
		if (types == null || types.trim().length() == 0) {
			return true;
		}
		for (String type : types.split(",")) {
			String t = type.trim();
			if (t.equals("mms") || t.equals("*")) {
				return true;
			}
		}
		return false;
	}

	private static String trimmed(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}

	/** The MMS server (MMSC) address, or null. */
	public String a() {
		return serviceCenter;
	}

	/** The MMS proxy host, or null. */
	public String b() {
		return proxyAddress;
	}

	/** The MMS proxy port, or -1 without a proxy. */
	public int c() {
		return proxyPort;
	}

	/** Whether an MMS proxy is set. */
	public boolean d() {
		return proxyAddress != null;
	}
}

// Stand-in for ParseUtils of the client API's JSON helper library.
package com.client.api.json.util;

import b.a.a.f;
import b.a.a.g;

/**
 * Stand-in for ParseUtils of the client API's JSON helper library: small text and JSON array
 * helpers the model classes use.
 */
public class ParseUtils {

	/**
	 * The text between the first occurrence of start and the next occurrence of end after it,
	 * with both markers kept when includeMarkers is set. Null when the text or either marker is
	 * missing.
	 */
	public static String extractBetween(String text, String start, String end, boolean includeMarkers) {
		if (text == null) {
			return null;
		}
		int from = text.indexOf(start);
		if (from < 0) {
			return null;
		}
		int to = text.indexOf(end, from + start.length());
		if (to < 0) {
			return null;
		}
		if (includeMarkers) {
			return text.substring(from, to + end.length());
		}
		return text.substring(from + start.length(), to);
	}

	/** The elements of a JSON array of numbers as an int array. */
	public static int[] toIntArray(f array) throws g {
		int[] result = new int[array.a()];
		for (int n = 0; n < result.length; n++) {
			result[n] = array.d(n);
		}
		return result;
	}
}

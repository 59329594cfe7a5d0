package com.mellano.voicerec;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * More text helpers; most share their work with TextUtil. This class writes the Bundle text form
 * that TextUtil.stringToBundle reads back, and holds the spoken time format.
 */
public class TextUtils2 {
	/** Time of day as spoken, "h:mm a" or "HH:mm" on a 24-hour device; see refresh. */
	public static String timeFormat = "h:mm a";
	/** US state names (lower case, as spoken) and their codes, index for index. */
	public static String[] regionNames = toLower(TextUtil.STATE_NAMES);
	public static String[] regionCodes = TextUtil.STATE_CODES;

	static String[] toLower(String[] names) {
		String[] lower = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			lower[i] = names[i].toLowerCase();
		}
		return lower;
	}

	/**
	 * Reloads what depends on the device and the active profile: the spoken time format.
	 */
	public static void refresh() {
		timeFormat = TextUtil.getTimeFormat().equals("HH:mm") ? "HH:mm" : "h:mm a";
		TextUtil.timeFormat = timeFormat;
	}

	// ------------------------------------------------------------------ shared with TextUtil

	public static String capitalize(String text, boolean allWords) { return TextUtil.capitalize(text, allWords); }
	public static String formatLabel(String text, boolean allWords) { return TextUtil.capitalize(text, allWords); }
	public static String formatName(String name, boolean allWords) { return TextUtil.formatName(name, allWords); }
	public static String titleCase(String text) { return TextUtil.toTitleCase(text); }
	public static String toTitleCase(String text) { return TextUtil.toTitleCase(text); }
	public static String cleanMessage(String text) { return TextUtil.cleanMessage(text); }
	public static String cleanDictation(String text) { return TextUtil.cleanMessage(text); }
	public static String cleanEntry(String text) { return TextUtil.cleanMessage(text); }
	public static String cleanName(String name) { return TextUtil.cleanName(name); }
	public static String normalize(String text) { return TextUtil.normalize(text); }
	public static String normalizeText(String text) { return TextUtil.normalize(text); }
	public static String normalizePhrase(String text) { return TextUtil.normalize(text); }
	public static String normalizeName(String name) { return TextUtil.normalize(name); }
	public static String toGrammarText(String text) { return TextUtil.toGrammarText(text); }
	public static String toGrammarToken(String text) { return TextUtil.toGrammarToken(text); }
	public static String toGrammarTokens(String text) { return TextUtil.toGrammarToken(text); }
	public static String escapeGrammarWord(String text) { return TextUtil.toGrammarToken(text); }
	public static String maskPassword(String password) { return TextUtil.maskPassword(password); }
	public static String join(ArrayList items) { return TextUtil.join(items); }
	public static String joinTexts(ArrayList items) { return TextUtil.join(items); }
	public static String joinLines(ArrayList lines) { return TextUtil.joinLines(lines); }
	public static Locale toLocale(String language) { return TextUtil.toLocale(language); }
	public static ArrayList toNameList(ArrayList results) { return TextUtil.toNameOptions(results); }
	public static ArrayList filterResults(ArrayList results) { return TextUtil.toNameOptions(results); }
	public static ArrayList findNameAlternatives(ArrayList results) { return TextUtil.toNameOptions(results); }
	public static Date parseDate(String text) { return TextUtil.parseDate(text); }
	public static Date parseDate(String text, String format) { return TextUtil.parseDate(text, format); }
	public static long parseTime(String time) { return TextUtil.parseTime(time); }
	public static String formatDate(Date date, String format) { return TextUtil.formatDate(date, format); }
	public static Location getLastLocation(Context context) { return TextUtil.getLastLocation(context); }
	public static Location getLastLocation(ActivityMain activity) { return TextUtil.getLastLocation((Context) activity); }
	public static Location getLastKnownLocation(ActivityMain activity) { return TextUtil.getLastLocation((Context) activity); }

	/** The stored form of a date, "yyyy-MM-dd HH:mm:ss", which sorts and compares as text. */
	public static String formatDate(Date date) {
		return TextUtil.formatDbDate(date);
	}

	/** A date for the job tables' SQL: its milliseconds, or NULL. */
	public static String toSqlDate(Date date) {
		return date == null ? "NULL" : Long.toString(date.getTime());
	}

	/** Words without digits or symbols, which the speech engine cannot say: "call 555 now!" gives "call now". */
	public static String removeNonWords(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String word : text.split("\\s+")) {
			String w = word.replaceAll("[^\\p{L}']", "");
			if (w.length() == 0 || !word.replaceAll("[\\p{Punct}]", "").matches("[\\p{L}']+")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(w);
		}
		return sb.toString();
	}

	/** Keeps letters, digits, spaces and common sentence marks; drops symbols and emoji. */
	public static String filterUnspeakable(String text) {
		if (text == null) {
			return "";
		}
		return TextUtil.collapse(text.replaceAll("[^\\p{L}\\p{N}\\s.,!?'-]", " "));
	}

	/** A time span in words ("5 minutes"), or compact as "h:mm:ss" for lists. */
	public static String formatElapsed(long millis) {
		return formatElapsed(millis, false);
	}

	public static String formatElapsed(long millis, boolean compact) {
		long seconds = Math.max(0, millis) / 1000;
		if (compact) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		if (seconds < 60) {
			return seconds + (seconds == 1 ? " second" : " seconds");
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + (minutes == 1 ? " minute" : " minutes");
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + (hours == 1 ? " hour" : " hours");
		}
		long days = hours / 24;
		return days + (days == 1 ? " day" : " days");
	}

	/** A tablet-sized screen (large or extra large). */
	public static boolean isLargeScreen(ActivityMain activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A Bundle as text for a job's parameters: Base64 of a JSON object, each entry {t: type, v:
	 * value}, so the text holds no commas or quotes. TextUtil.stringToBundle reads it back.
	 */
	public static String bundleToString(Bundle bundle) {
		JSONObject obj = new JSONObject();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				try {
					JSONObject entry = new JSONObject();
					if (value instanceof String || value == null) {
						entry.put("t", "S").put("v", value == null ? JSONObject.NULL : value);
					} else if (value instanceof Integer) {
						entry.put("t", "I").put("v", value);
					} else if (value instanceof Long) {
						entry.put("t", "L").put("v", value);
					} else if (value instanceof Boolean) {
						entry.put("t", "B").put("v", value);
					} else if (value instanceof Double) {
						entry.put("t", "D").put("v", value);
					} else if (value instanceof Float) {
						entry.put("t", "F").put("v", ((Float) value).doubleValue());
					} else if (value instanceof String[]) {
						JSONArray arr = new JSONArray();
						for (String s : (String[]) value) {
							arr.put(s == null ? JSONObject.NULL : s);
						}
						entry.put("t", "SA").put("v", arr);
					} else if (value instanceof ArrayList) {
						JSONArray arr = new JSONArray();
						for (Object s : (ArrayList) value) {
							arr.put(s == null ? JSONObject.NULL : String.valueOf(s));
						}
						entry.put("t", "SL").put("v", arr);
					} else if (value instanceof int[]) {
						JSONArray arr = new JSONArray();
						for (int n : (int[]) value) {
							arr.put(n);
						}
						entry.put("t", "IA").put("v", arr);
					} else if (value instanceof long[]) {
						JSONArray arr = new JSONArray();
						for (long n : (long[]) value) {
							arr.put(n);
						}
						entry.put("t", "LA").put("v", arr);
					} else if (value instanceof Bundle) {
						entry.put("t", "BU").put("v", bundleToString((Bundle) value));
					} else {
						entry.put("t", "S").put("v", String.valueOf(value));
					}
					obj.put(key, entry);
				} catch (Exception e) {
					android.util.Log.e("bullet", "Job parameter not stored: " + key);
				}
			}
		}
		try {
			return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}

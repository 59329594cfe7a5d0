package com.mellano.voicerec;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers shared by the modes: capitalising and cleaning spoken text, building grammar
 * tokens, names and choices from recognition results, phone numbers and e-mail addresses from
 * speech, dates and times, and the Bundle text form of queued jobs.
 */
public class TextUtil {
	/** Time of day as shown in lists, for example "5:30 PM". */
	public static final String TIME_FORMAT = "h:mm a";
	/** Time of day as spoken in replies; 24-hour when the device is set to it (see refresh). */
	public static String timeFormat = "h:mm a";
	/** First and last string id of the tutorial prompt shown with tutorialHint. */
	public static int tutorialFirst = PromptIds.TUTORIAL_PRIMARY;
	public static int tutorialSecond = PromptIds.TUTORIAL_SECONDARY;

	static final String[] STATE_NAMES = { "Alabama", "Alaska", "Arizona", "Arkansas", "California", "Colorado",
			"Connecticut", "Delaware", "District of Columbia", "Florida", "Georgia", "Hawaii", "Idaho", "Illinois",
			"Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maine", "Maryland", "Massachusetts", "Michigan",
			"Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "Nevada", "New Hampshire", "New Jersey",
			"New Mexico", "New York", "North Carolina", "North Dakota", "Ohio", "Oklahoma", "Oregon", "Pennsylvania",
			"Rhode Island", "South Carolina", "South Dakota", "Tennessee", "Texas", "Utah", "Vermont", "Virginia",
			"Washington", "West Virginia", "Wisconsin", "Wyoming" };
	static final String[] STATE_CODES = { "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI",
			"ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
			"NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA",
			"WV", "WI", "WY" };
	static final String[] NUMBER_WORDS = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
			"nine" };

	/** The app's context: the activity when it runs, else the background service. */
	static Context appContext() {
		if (ActivityMain.instance != null) {
			return ActivityMain.instance;
		}
		return BackgroundService.instance;
	}

	static BulletProofDatabase settings() {
		if (ActivityMain.instance != null && ActivityMain.instance.db != null) {
			return ActivityMain.instance.db;
		}
		return BackgroundService.db;
	}

	// ------------------------------------------------------------------ case

	/** First letter upper case: "hello there" gives "Hello there". */
	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text == null ? "" : text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/** With allWords every word starts upper case: "new york" gives "New York". */
	public static String capitalize(String text, boolean allWords) {
		if (!allWords) {
			return capitalize(text);
		}
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		boolean start = true;
		for (char c : text.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : c);
			start = Character.isWhitespace(c) || c == '-';
		}
		return sb.toString();
	}

	public static ArrayList capitalizeAll(ArrayList items) {
		ArrayList result = new ArrayList();
		if (items != null) {
			for (Object item : items) {
				result.add(capitalize(String.valueOf(item), true));
			}
		}
		return result;
	}

	/** Every word capitalised, the rest lower case: "NEW york" gives "New York". */
	public static String toTitleCase(String text) {
		return text == null ? "" : capitalize(text.toLowerCase(), true);
	}

	/** With lowerRest the rest of each word is lower-cased first. */
	public static String toTitleCase(String text, boolean lowerRest) {
		if (text == null) {
			return "";
		}
		return capitalize(lowerRest ? text.toLowerCase() : text, true);
	}

	public static String formatName(String name) {
		return capitalize(name == null ? "" : name.replace("_", " ").trim(), true);
	}

	/** A name for speaking: underscores become spaces; with allWords each word is capitalised. */
	public static String formatName(String name, boolean allWords) {
		if (name == null) {
			return "";
		}
		String n = name.replace("_", " ").trim();
		return allWords ? capitalize(n, true) : n;
	}

	public static String formatPhrase(String phrase, boolean allWords) {
		return phrase == null ? "" : capitalize(collapse(phrase), allWords);
	}

	public static String formatPlace(String place, boolean allWords) {
		return place == null ? "" : capitalize(collapse(place.toLowerCase()), allWords);
	}

	public static String formatTitle(String title, boolean allWords) {
		return title == null ? "" : capitalize(collapse(title), allWords);
	}

	/** A sentence: first letter upper case and a closing full stop when it has none. */
	public static String formatSentence(String text) {
		String s = cleanMessage(text);
		if (s.length() > 0 && ".!?".indexOf(s.charAt(s.length() - 1)) < 0) {
			s += ".";
		}
		return s;
	}

	/** A region of an address: a two-letter code upper case, a name in title case. */
	public static String formatRegion(String region) {
		if (region == null) {
			return "";
		}
		String r = region.trim();
		return r.length() == 2 ? r.toUpperCase() : toTitleCase(r);
	}

	// ------------------------------------------------------------------ cleaning spoken text

	static String collapse(String text) {
		return text == null ? "" : text.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Dictated text made ready to send: spoken punctuation becomes marks, spaces are tidied and the
	 * first letter is capitalised. "see you soon period" gives "See you soon.".
	 */
	public static String cleanMessage(String text) {
		if (text == null) {
			return "";
		}
		String s = " " + collapse(text) + " ";
		s = s.replaceAll("(?i) question mark ", "? ").replaceAll("(?i) exclamation (point|mark) ", "! ")
				.replaceAll("(?i) full stop ", ". ").replaceAll("(?i) period ", ". ")
				.replaceAll("(?i) comma ", ", ").replaceAll("(?i) new line ", "\n");
		return capitalize(s.replaceAll(" +", " ").trim().replace(" \n", "\n").replace("\n ", "\n"));
	}

	/** Text with the grammar's own symbols removed and its spaces tidied; case, marks, # and @ stay. */
	public static String cleanText(String text) {
		return escapeForGrammar(text);
	}

	public static String cleanUp(String text) {
		return cleanMessage(text);
	}

	public static String tidyText(String text) {
		return cleanMessage(text);
	}

	public static String formatMessage(String text) {
		return cleanMessage(text);
	}

	/** Alternatives from a keyword setting: "finish |  done | " gives "finish | done". */
	public static String cleanAlternatives(String alternatives) {
		if (alternatives == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String part : alternatives.split("\\|")) {
			String p = collapse(part);
			if (p.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(p);
		}
		return sb.toString();
	}

	public static String removePunctuation(String text) {
		return text == null ? "" : collapse(text.replaceAll("[\\p{Punct}&&[^']]", " "));
	}

	/** Accents removed, lower case, only letters, digits, spaces and apostrophes. */
	public static String normalize(String text) {
		if (text == null) {
			return "";
		}
		String s = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return collapse(s.toLowerCase().replaceAll("[^a-z0-9' ]", " "));
	}

	public static String normalizeText(String text) {
		return normalize(text);
	}

	public static String cleanName(String name) {
		return normalize(name);
	}

	public static String cleanPhrase(String phrase) {
		return normalize(phrase);
	}

	/** A rule name for a grammar: letters and digits only, others become "_". */
	public static String normalizeName(String name) {
		return name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9]", "_");
	}

	/** Text safe inside a JSGF rule: the grammar's own symbols are removed. */
	public static String escapeForGrammar(String text) {
		return text == null ? "" : collapse(text.replaceAll("[()\\[\\]{}<>|*+/;=\"\\\\]", " "));
	}

	/** One alternative of a generated grammar; several words are quoted: "mary smith" gives "\"mary smith\"". */
	public static String toGrammarText(String text) {
		String token = escapeForGrammar(normalize(text));
		return token.indexOf(' ') > 0 ? "\"" + token + "\"" : token;
	}

	public static String toGrammarWords(String text) {
		return toGrammarText(text);
	}

	/** One alternative of a grammar list: normalised, with the JSGF symbols removed. */
	public static String toGrammarToken(String text) {
		return toGrammarText(text);
	}

	public static String toToken(String text) {
		return toGrammarText(text);
	}

	/** A quoted JSGF token, for words the grammar could not otherwise hold. */
	public static String quoteName(String name) {
		return "\"" + (name == null ? "" : name.replace("\"", "")) + "\"";
	}

	/** A name as a file name: "Mary Ann" gives "maryann". */
	public static String toFileName(String name) {
		return name == null ? "" : normalize(name).replace(" ", "").replace("'", "");
	}

	public static String maskPassword(String password) {
		if (password == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			sb.append('*');
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ joining

	/** The items separated by single spaces. */
	public static String join(ArrayList items) {
		return join(items, " ");
	}

	static String join(List items, String separator) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (Object item : items) {
				if (item == null) {
					continue;
				}
				String s = String.valueOf(item).trim();
				if (s.length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static String joinParts(ArrayList parts) {
		return join(parts, " ");
	}

	public static String joinLines(ArrayList lines) {
		return join(lines, "\n");
	}

	/** A list read out as "a, b and c". */
	public static String listToText(ArrayList items) {
		ArrayList texts = new ArrayList();
		if (items != null) {
			for (Object item : items) {
				texts.add(item instanceof String[] ? ((String[]) item)[0] : String.valueOf(item));
			}
		}
		if (texts.size() <= 1) {
			return join(texts, "");
		}
		String last = (String) texts.remove(texts.size() - 1);
		return join(texts, ", ") + " and " + last;
	}

	// ------------------------------------------------------------------ choices from speech results

	/** The distinct phrases of the results, tidied, in their order. */
	public static ArrayList filterPhrases(ArrayList results) {
		ArrayList choices = new ArrayList();
		if (results != null) {
			for (Object r : results) {
				String s = collapse(String.valueOf(r));
				if (s.length() > 0 && !containsIgnoreCase(choices, s)) {
					choices.add(s);
				}
			}
		}
		return choices;
	}

	static boolean containsIgnoreCase(List list, String s) {
		for (Object o : list) {
			if (String.valueOf(o).equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/** Name choices from speech results: distinct, each word capitalised. */
	public static ArrayList toNameOptions(ArrayList results) {
		ArrayList names = new ArrayList();
		for (Object r : filterPhrases(results)) {
			String name = formatName(removePunctuation((String) r));
			if (name.length() > 0 && !containsIgnoreCase(names, name)) {
				names.add(name);
			}
		}
		return names;
	}

	public static ArrayList toNameList(ArrayList results) {
		return toNameOptions(results);
	}

	public static ArrayList buildNameOptions(ArrayList results) {
		return toNameOptions(results);
	}

	public static ArrayList extractNames(ArrayList results) {
		return toNameOptions(results);
	}

	/** A spoken e-mail address: "john dot smith at gmail dot com" gives "john.smith@gmail.com". */
	public static String toEmailAddress(String spoken) {
		String s = " " + collapse(spoken.toLowerCase()) + " ";
		s = s.replace(" at ", "@").replace(" dot ", ".").replace(" underscore ", "_").replace(" dash ", "-")
				.replace(" hyphen ", "-");
		return s.replace(" ", "");
	}

	public static ArrayList toEmailOptions(ArrayList results) {
		ArrayList options = new ArrayList();
		for (Object r : filterPhrases(results)) {
			String email = toEmailAddress((String) r);
			if (!options.contains(email)) {
				options.add(email);
			}
		}
		return options;
	}

	public static ArrayList toEmailAddresses(ArrayList results) {
		return toEmailOptions(results);
	}

	/** A spoken Twitter name: "at john smith" gives "@johnsmith". */
	public static String toTwitterName(String spoken) {
		String s = collapse(spoken == null ? "" : spoken.toLowerCase());
		if (s.startsWith("at ")) {
			s = s.substring(3);
		}
		s = s.replace(" underscore ", "_").replaceAll("[^a-z0-9_]", "");
		return "@" + s;
	}

	public static ArrayList toTwitterOptions(ArrayList results) {
		ArrayList options = new ArrayList();
		for (Object r : filterPhrases(results)) {
			String name = toTwitterName((String) r);
			if (!options.contains(name)) {
				options.add(name);
			}
		}
		return options;
	}

	public static ArrayList toTwitterNames(ArrayList results) {
		return toTwitterOptions(results);
	}

	// ------------------------------------------------------------------ numbers and addresses

	/** Only the digits, and a leading plus. */
	public static String cleanNumber(String number) {
		if (number == null) {
			return "";
		}
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	public static String normalizeNumber(String number) {
		return cleanNumber(number);
	}

	/** A spoken number: number words become digits, "five five five one two" gives "55512". */
	public static String toPhoneNumber(String spoken) {
		if (spoken == null) {
			return "";
		}
		if (spoken.trim().equalsIgnoreCase("skip")) {
			return "skip";
		}
		StringBuilder sb = new StringBuilder();
		for (String word : spoken.toLowerCase().split("[\\s-]+")) {
			int digit = -1;
			for (int i = 0; i < NUMBER_WORDS.length; i++) {
				if (NUMBER_WORDS[i].equals(word) || (word.equals("oh") && i == 0)) {
					digit = i;
				}
			}
			if (digit >= 0) {
				sb.append(digit);
			} else if (word.equals("plus") && sb.length() == 0) {
				sb.append('+');
			} else {
				sb.append(word.replaceAll("[^0-9+]", ""));
			}
		}
		return sb.toString();
	}

	public static String extractPhoneNumber(String spoken) {
		return toPhoneNumber(spoken);
	}

	/** The number in a sender such as "Bob <+15551234567>", else the sender's digits. */
	public static String extractNumber(String from) {
		if (from == null) {
			return "";
		}
		int open = from.indexOf('<');
		int close = from.indexOf('>', open + 1);
		if (open >= 0 && close > open) {
			return cleanNumber(from.substring(open + 1, close));
		}
		return cleanNumber(from);
	}

	/** The contact name for a sender's number, or the sender as given when no contact has it. */
	public static String lookupName(String from) {
		String number = extractNumber(from);
		Context ctx = appContext();
		if (number.length() > 0 && ctx != null) {
			Cursor c = null;
			try {
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				c = ctx.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
						null, null, null);
				if (c != null && c.moveToFirst()) {
					return c.getString(0);
				}
			} catch (Exception e) {
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		int open = from == null ? -1 : from.indexOf('<');
		return open > 0 ? from.substring(0, open).trim() : from;
	}

	public static String formatPhoneNumber(String number) {
		if (number == null) {
			return "";
		}
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	/** A number for reading out: its digits one by one, "555 12" gives "5 5 5 1 2". */
	public static String displayNumber(String number) {
		String digits = cleanNumber(number).replace("+", "");
		StringBuilder sb = new StringBuilder();
		for (char c : digits.toCharArray()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** A contact address type code (home 1, work 2, other 3) as a word. */
	public static String addressTypeName(String type) {
		if (type == null) {
			return "other";
		}
		String t = type.trim();
		if (t.equals(String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME))) {
			return "home";
		}
		if (t.equals(String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK))) {
			return "work";
		}
		if (t.equals(String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER)) || t.length() == 0) {
			return "other";
		}
		return t;
	}

	/** A US state name as its code, "new york" gives "NY"; anything else is upper-cased. */
	public static String toStateCode(String state) {
		String s = collapse(state);
		for (int i = 0; i < STATE_NAMES.length; i++) {
			if (STATE_NAMES[i].equalsIgnoreCase(s)) {
				return STATE_CODES[i];
			}
		}
		return s.toUpperCase();
	}

	/** A US state code or spoken name as the full name, "ny" gives "New York". */
	public static String toStateName(String state) {
		String s = collapse(state);
		for (int i = 0; i < STATE_CODES.length; i++) {
			if (STATE_CODES[i].equalsIgnoreCase(s) || STATE_NAMES[i].equalsIgnoreCase(s)) {
				return STATE_NAMES[i];
			}
		}
		return toTitleCase(s);
	}

	public static String formatAmount(float amount) {
		return String.format(Locale.getDefault(), "%.2f", amount);
	}

	public static String getCurrencySymbol() {
		try {
			return Currency.getInstance(Locale.getDefault()).getSymbol();
		} catch (Exception e) {
			return "$";
		}
	}

	/**
	 * A beep volume setting such as "Low (default)" as a volume: Off 0, Low 0.3, Medium 0.6, High
	 * 1.
	 */
	public static float parseBeepVolume(String setting) {
		String s = setting == null ? "" : setting.toLowerCase();
		if (s.startsWith("off")) {
			return 0f;
		}
		if (s.startsWith("high")) {
			return 1f;
		}
		if (s.startsWith("medium")) {
			return 0.6f;
		}
		return 0.3f;
	}

	/** A seek bar position (0 to 100) as a position within a track of the given length. */
	public static int progressToPosition(int progress, int duration) {
		return (int) ((long) progress * duration / 100);
	}

	// ------------------------------------------------------------------ dates and times

	public static String formatDate(Date date, String format) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String formatTime(Date date, String format) {
		return formatDate(date, format);
	}

	public static String formatDbDate(Date date) {
		return formatDate(date, "yyyy-MM-dd HH:mm:ss");
	}

	/** A stored date, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", or null when it is neither. */
	public static Date parseDate(String text) {
		Date d = parseDate(text, "yyyy-MM-dd HH:mm:ss");
		return d != null ? d : parseDate(text, "yyyy-MM-dd");
	}

	public static Date parseDate(String text, String format) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(format, Locale.getDefault()).parse(text.trim());
		} catch (Exception e) {
			// AM/PM and month names as English services write them
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			} catch (Exception e2) {
				return null;
			}
		}
	}

	/** Today's time for "HH:mm" (or "h:mm a"), in milliseconds; 0 when it cannot be read. */
	public static long parseTime(String time) {
		Date t = parseDate(time, "h:mm a");
		if (t == null) {
			t = parseDate(time, "HH:mm");
		}
		if (t == null) {
			return 0;
		}
		Calendar at = Calendar.getInstance();
		Calendar parsed = Calendar.getInstance();
		parsed.setTime(t);
		at.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		at.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at.getTimeInMillis();
	}

	/**
	 * A date from the job tables as milliseconds text: numbers are kept, dates are converted, and
	 * an empty value gives "0".
	 */
	public static String normalizeDate(String text) {
		if (text == null || text.trim().length() == 0) {
			return "0";
		}
		String t = text.trim();
		if (t.matches("-?\\d+")) {
			return t;
		}
		Date d = parseDate(t);
		return d == null ? "0" : Long.toString(d.getTime());
	}

	public static boolean isToday(Date date) {
		if (date == null) {
			return false;
		}
		Calendar a = Calendar.getInstance();
		Calendar b = Calendar.getInstance();
		b.setTime(date);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** "hh:mm a" on a 12-hour device, "HH:mm" on a 24-hour one. */
	public static String getTimeFormat() {
		Context ctx = appContext();
		if (ctx != null && android.text.format.DateFormat.is24HourFormat(ctx)) {
			return "HH:mm";
		}
		return "hh:mm a";
	}

	/**
	 * A time span in words: 2 hours 5 minutes gives "2 hours and 5 minutes"; a past time ends in
	 * "ago".
	 */
	public static String describeDuration(long millis) {
		boolean past = millis < 0;
		long minutes = Math.abs(millis) / 60000;
		long days = minutes / 1440;
		long hours = (minutes % 1440) / 60;
		minutes = minutes % 60;
		ArrayList parts = new ArrayList();
		if (days > 0) {
			parts.add(days + (days == 1 ? " day" : " days"));
		}
		if (hours > 0) {
			parts.add(hours + (hours == 1 ? " hour" : " hours"));
		}
		if (minutes > 0 || parts.size() == 0) {
			parts.add(minutes + (minutes == 1 ? " minute" : " minutes"));
		}
		String text = listToText(parts);
		return past ? text + " ago" : text;
	}

	// ------------------------------------------------------------------ locale and location

	/**
	 * A language setting as a locale: "fr", "fr_CA", "fr-CA" or a language name such as
	 * "French"; empty gives the default locale.
	 */
	public static Locale toLocale(String language) {
		if (language == null || language.trim().length() == 0) {
			return Locale.getDefault();
		}
		String l = language.trim();
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getDisplayName(Locale.ENGLISH).equalsIgnoreCase(l)
					|| locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(l) && locale.getCountry().length() == 0) {
				return locale;
			}
		}
		String[] parts = l.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/** The newest last-known location of any provider, or null. */
	public static Location getLastLocation(Context context) {
		if (context == null) {
			return null;
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime())) {
					best = loc;
				}
			} catch (SecurityException e) {
			}
		}
		return best;
	}

	public static Location getLastLocation(ActivityMain activity) {
		return getLastLocation((Context) activity);
	}

	public static Location getLastKnownLocation(ActivityMain activity) {
		return getLastLocation((Context) activity);
	}

	/**
	 * The most accurate recent location: among the providers' last fixes no older than maxAge
	 * minutes, the one with the smallest error, preferring those within the wanted accuracy in
	 * metres; the newest fix when none is recent.
	 */
	public static Location getAccurateLocation(ActivityMain activity, float accuracy, float maxAgeMinutes) {
		LocationManager lm = activity == null ? null : (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		long oldest = System.currentTimeMillis() - (long) (maxAgeMinutes * 60000);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc == null || loc.getTime() < oldest) {
					continue;
				}
				if (best == null || loc.getAccuracy() < best.getAccuracy()) {
					best = loc;
				}
			} catch (SecurityException e) {
			}
		}
		if (best != null && best.getAccuracy() <= accuracy) {
			return best;
		}
		return best != null ? best : getLastLocation(activity);
	}

	/** Records the user's zip code for the weather and place searches. */
	public static void setZipCode(String zip) {
		BulletProofDatabase db = settings();
		if (db != null) {
			db.saveState("ZipCode", zip == null ? "" : zip.replace(" ", ""));
		}
	}

	/** The text-to-speech engine the device uses. */
	public static String getVoiceName() {
		Context ctx = appContext();
		String engine = ctx == null ? null
				: android.provider.Settings.Secure.getString(ctx.getContentResolver(), "tts_default_synth");
		return engine == null || engine.length() == 0 ? "Default" : engine;
	}

	/** The hint under the tutorial prompt: how to start talking to the assistant. */
	public static String tutorialHint() {
		BulletProofDatabase db = settings();
		String phrase = db == null ? null : db.getState("WakeUpPhrase");
		if (phrase != null && phrase.length() > 0) {
			return "Say \"" + phrase + "\" or tap the speak button";
		}
		return "Tap the speak button and talk";
	}

	// ------------------------------------------------------------------ queued job parameters

	/**
	 * Reads the Bundle text written by TextUtils2.bundleToString (Base64 of a JSON object whose
	 * entries carry a type and a value).
	 */
	public static Bundle stringToBundle(String text) {
		Bundle bundle = new Bundle();
		if (text == null || text.trim().length() == 0) {
			return bundle;
		}
		try {
			String json = new String(Base64.decode(text.trim(), Base64.NO_WRAP), "UTF-8");
			JSONObject obj = new JSONObject(json);
			for (Iterator keys = obj.keys(); keys.hasNext();) {
				String key = (String) keys.next();
				JSONObject entry = obj.getJSONObject(key);
				String type = entry.getString("t");
				if (type.equals("S")) {
					bundle.putString(key, entry.isNull("v") ? null : entry.getString("v"));
				} else if (type.equals("I")) {
					bundle.putInt(key, entry.getInt("v"));
				} else if (type.equals("L")) {
					bundle.putLong(key, entry.getLong("v"));
				} else if (type.equals("B")) {
					bundle.putBoolean(key, entry.getBoolean("v"));
				} else if (type.equals("D")) {
					bundle.putDouble(key, entry.getDouble("v"));
				} else if (type.equals("F")) {
					bundle.putFloat(key, (float) entry.getDouble("v"));
				} else if (type.equals("SA") || type.equals("SL")) {
					JSONArray arr = entry.getJSONArray("v");
					ArrayList list = new ArrayList();
					for (int i = 0; i < arr.length(); i++) {
						list.add(arr.isNull(i) ? null : arr.getString(i));
					}
					if (type.equals("SA")) {
						bundle.putStringArray(key, (String[]) list.toArray(new String[0]));
					} else {
						bundle.putStringArrayList(key, list);
					}
				} else if (type.equals("IA")) {
					JSONArray arr = entry.getJSONArray("v");
					int[] values = new int[arr.length()];
					for (int i = 0; i < values.length; i++) {
						values[i] = arr.getInt(i);
					}
					bundle.putIntArray(key, values);
				} else if (type.equals("LA")) {
					JSONArray arr = entry.getJSONArray("v");
					long[] values = new long[arr.length()];
					for (int i = 0; i < values.length; i++) {
						values[i] = arr.getLong(i);
					}
					bundle.putLongArray(key, values);
				} else if (type.equals("BU")) {
					bundle.putBundle(key, stringToBundle(entry.getString("v")));
				}
			}
		} catch (Exception e) {
			android.util.Log.e("bullet", "Unreadable job parameters: " + e);
		}
		return bundle;
	}
}

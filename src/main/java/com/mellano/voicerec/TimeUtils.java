package com.mellano.voicerec;

/**
 * Spoken descriptions of times.
 */
public class TimeUtils {

	/**
	 * How long ago a time was, as a spoken phrase: seconds is a time in seconds since 1970 (as
	 * text, the form BulletProofDatabase stores the car location's time in). Gives "" for under a
	 * minute (and for text that is not a number), otherwise e.g. "5 minutes ago",
	 * "1 hour and 10 minutes ago" or "3 days ago".
	 */
	public static String formatTimeSince(String seconds) {
		long then;
		try {
			then = Long.parseLong(seconds.trim());
		} catch (Exception e) {
			return "";
		}
		long minutes = (System.currentTimeMillis() / 1000L - then) / 60L;
		if (minutes < 1)
			return "";
		if (minutes < 60)
			return plural(minutes, "minute") + " ago";
		long hours = minutes / 60;
		if (hours < 24) {
			long rest = minutes % 60;
			if (rest == 0)
				return plural(hours, "hour") + " ago";
			return plural(hours, "hour") + " and " + plural(rest, "minute") + " ago";
		}
		return plural(hours / 24, "day") + " ago";
	}

	private static String plural(long count, String unit) {
		return Long.toString(count) + " " + unit + (count == 1 ? "" : "s");
	}
}

package com.mellano.voicerec;

/**
 * TextUtil under the name the device code uses (extractNames comes from TextUtil), plus the forms
 * of a device name that its generated grammar holds.
 */
public class Phrases extends TextUtil {

	static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
		"ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
	static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };

	/**
	 * A device name as it is compared and spoken: accents removed, lower case, only letters,
	 * digits, spaces and apostrophes. "Living-Room Lamp 2" gives "living room lamp 2".
	 */
	public static String normalizeName(String name) {
		return normalize(name);
	}

	/**
	 * The alternatives of a JSGF rule that match a spoken device name: the name, and when it holds
	 * numbers also the name with the numbers in words. "lamp 2" gives "lamp 2 | lamp two";
	 * "hall light" gives "\"hall light\"".
	 */
	public static String toPhonetic(String name) {
		String written = toGrammarText(name);
		String spoken = toGrammarText(numbersToWords(normalize(name)));
		return written.equals(spoken) ? written : written + " | " + spoken;
	}

	// Every number below 1000 standing as a word of its own is written in words
	static String numbersToWords(String text) {
		StringBuilder sb = new StringBuilder();
		for (String word : text.split(" ")) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			if (word.matches("\\d{1,3}")) {
				sb.append(numberToWords(Integer.parseInt(word)));
			} else {
				sb.append(word);
			}
		}
		return sb.toString();
	}

	static String numberToWords(int n) {
		if (n < 20) {
			return ONES[n];
		}
		if (n < 100) {
			return TENS[n / 10] + (n % 10 == 0 ? "" : " " + ONES[n % 10]);
		}
		return ONES[n / 100] + " hundred" + (n % 100 == 0 ? "" : " " + numberToWords(n % 100));
	}
}

/*
 * Runs a spoken dialog that gathers a city and a start date for a hotel search, then broadcasts an
 * Intent carrying both. processParseResults walks the recognition results and handles cancel, list
 * selection and a one-time install prompt. Any other parse tied to a hotel search goes to
 * handleParse, which fills city and startDate from grammar tags, using parseDate for the date.
 * While either value is missing, handleParse sets pendingRule and switches the parser to the
 * details grammar so the next utterance is matched against getcity or getstartdate. These fields
 * carry state from one utterance to the next, and listItemSelected resumes the dialog by calling
 * handleParse with a null parse.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

// Searches for a hotel on Kayak
public class KayakMode extends VoiceMode {
	/**
	 * Set to "SearchHotels" when a search starts, so follow-up parses whose own action differs are
	 * still routed to handleParse.
	 */
	String lastAction = "";
	String city = "";
	
	/**
	 * Utterance still to be echoed as a user message; cleared to "" once echoed so it is not shown
	 * twice.
	 */
	String pendingUtterance = "";
	String responseText = "";
	/**
	 * Name of the follow-up rule the parser should expect next; null makes processParseResults
	 * drop the details grammar.
	 */
	String pendingRule = null;
	/**
	 * Mode passed to parent.respond; the code uses 0, modeIdentifier, 10000 on cancel and -1 on
	 * timeout, and -1 makes processParseResults return false.
	 */
	int responseMode = 0;
	/**
	 * Starts as the full search utterance, and each answered follow-up appends ", " plus its text;
	 * it is sent as the spoken_string extra.
	 */
	String spokenText = "";
	
	RuleGrammar detailsGrammar;
    /**
     * Index matches Date.getDay(), where 0 is Sunday.
     */
    static final String[] weekdays = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    /**
     * Index matches Date.getMonth(), where 0 is January; also used to name the month in the
     * history log.
     */
    static final String[] months = {"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december" };
    /**
     * Position plus one is the day number, so "third" gives 3; only the first ten ordinals are
     * covered.
     */
    static final String[] ordinals = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth" };

	private static String detailsClassName = "com.mellano.KayakDetails";
	
	/**
	 * Alternatives shown in the choice list; the last entry is the try-again item added by
	 * addTryAgainMsg.
	 */
	private ArrayList listItems;
	
	/**
	 * Stays null until a date parses, and null triggers the getstartdate prompt.
	 */
	private Date startDate;
	
	/**
	 * Registers with the manager but loads no grammars, unlike the VoiceHost constructor.
	 */
	public KayakMode(ActivityMain main, RecognitionManager r)
	{
		super(main, r);
		modeIdentifier = 10025;
		modeName = "Kayak";
		r.registerMode(this);
	}

	/**
	 * Loads the main grammar with its trigger keywords, then the details grammar. If loading
	 * throws, the exception is logged and construction continues with whatever grammars were
	 * already added.
	 */
	public KayakMode(VoiceHost vh, RecognitionManager r)
	{
		super(vh, r);
		modeIdentifier = 10025;
		modeName = "Kayak";
		
		try {
			RuleGrammar g = r.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			String[] keywords = {"where", "hotel", "motel", "hotels", "motels", "accommodation", "accommodations",  "stay", "sleep", "reservation", "reservations", "booking", "bookings"};
			g.setKeywords(keywords);
			ruleGrammars.add(g);

			detailsGrammar = r.loadGrammarFile(modeName + "/" + "KayakDetails.jsgf", this);
			// Starts disabled; it is brought in only through setExpectedGrammar when a follow-up
			// answer is awaited.
			detailsGrammar.setEnabled(false);
			ruleGrammars.add(detailsGrammar);
		}
		catch (Exception e) {
			vh.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			vh.logException(e);
		}
	}
	
	/**
	 * Each suffix is checked once, in the order for, on, during, so "paris on for" becomes "paris
	 * on" and then "paris".
	 */
	public String stripTrailingWords(String e) {
		// strip trailing words from the city phrase
		if (e.endsWith(" for")) {
			e = e.substring(0, e.length() - 4);
		}
		if (e.endsWith(" on")) {
			e = e.substring(0, e.length() - 3);
		}
		if (e.endsWith(" during")) {
			e = e.substring(0, e.length() - 7);
		}
		return e;
	}
	
	/**
	 * Builds a Date from the current time by adjusting fields from the grammar tags. Each resolved
	 * tag is dereferenced, so resolveValue must return "" rather than null when a tag is absent.
	 * Returns null, with responseText set, when the time, day or year cannot be parsed, or when a
	 * reminder names a month without a day.
	 */
	public Date parseDate(RuleParse rp) {
		String action = (String) parser.resolveValue("action", rp);
		String nextWeek = (String) parser.resolveValue("nextWeek", rp);
		String onDay = (String) parser.resolveValue("onDay", rp);
		String timeOfDay = (String) parser.resolveValue("timeOfDay", rp);
		String timeOfDayToday = (String) parser.resolveValue("timeOfDayToday", rp);
		// A non-empty timeOfDayToday forces onDay to "today", which matches no weekday, tomorrow
		// or yesterday, so the date stays as it is. Otherwise timeOfDay feeds the same variable
		// for the morning/evening block below.
		if (!timeOfDayToday.equals("")) {
			// today is a special case
			onDay = "today";
		} else {
			// normal case
			timeOfDayToday = timeOfDay;
		}
		String atTime = (String) parser.resolveValue("atTime", rp);
		atTime = atTime.replace(" o'clock", "");
		atTime = atTime.replace(" hours", "");
		String history = (String) parser.resolveValue("history", rp);
		String onMonth = (String) parser.resolveValue("onMonth", rp);
		String monthDay = (String) parser.resolveValue("monthDay", rp);
		String yearNum = (String) parser.resolveValue("yearNum", rp);
		
		// A lone number of 1900 or more is treated as a year, so monthDay "1999" with no yearNum
		// becomes yearNum "1999".
		if ((yearNum.equals("")) && (!(monthDay.equals("")))) {
			// if year num is missing and month day is 1900 or more, assume it's the year num
			try {
				int intMonthDay = Integer.parseInt(monthDay);
				if (intMonthDay >= 1900) {
					monthDay = "";
					yearNum = Integer.toString(intMonthDay);
				}
			} catch (Exception e) {
			}
		}

		// A small or non-numeric "year" is moved into the time text, so yearNum "45" with atTime
		// "pm" becomes atTime "45 pm".
		if (!(yearNum.equals(""))) {
			// if year num is below 1900, assume it's part of atTime
			try {
				int intYearNum = Integer.parseInt(yearNum);
				if (intYearNum < 1900) {
					atTime = yearNum + " " + atTime;
					yearNum = "";
				}
			} catch (Exception e) {
				// must be a "thirty fives" type of number which can't be converted to an int
				atTime = yearNum + " " + atTime;
				yearNum = "";
			}
		}

		Date now = new Date();
		Date when = new Date();

		if (!atTime.equals("")) {
			int at;

			try {
				// Takes the number before the first space. For example, "730 pm" gives 730, then
				// hours 7 and minutes 30, then 19:00 after the pm shift. "10 am" gives 10, which
				// is scaled to 1000, or 10:00.
				int leading = atTime.indexOf(" ");
				if (leading > 0) {
					at = Integer.parseInt(atTime.substring(0, leading));
				} else {
					at = Integer.parseInt(atTime);
				}

				// hack to fix the fact that sometimes it reports ten am as 10 vs. 1000
				if (at < 20)
					at *= 100;

				int hours = at / 100;
				int mins = at % 100;

				// pm adds 12 only below noon, so "1230 pm" stays at hour 12.
				when.setHours(atTime.endsWith("pm") && (hours < 12) ? hours + 12 : hours);
				when.setMinutes(mins);
			} catch (Exception e) {
				// the time could not be converted to an int
				responseText = getResponse(modeName + "/BasicLookup", 4);
				responseText = subValues(responseText, rp);
				return null;
			}
		}

		// next or last shifts the date by a week first; the weekday loop then steps forward one
		// day at a time until getDay matches. On a Wednesday, "next friday" lands 9 days ahead,
		// and today's own weekday resolves to today.
		if (!onDay.equals("")) {
			if (nextWeek.equals("next"))
				when.setDate(when.getDate() + 7);

			if (nextWeek.equals("last"))
				when.setDate(when.getDate() - 7);

			int numd = 0;

			for (String d : weekdays) {
				if (onDay.equals(d)) {
					while (when.getDay() != numd)
						when.setDate(when.getDate() + 1);
				}
				numd++;
			}

			if (onDay.equals("tomorrow"))
				when.setDate(when.getDate() + 1);

			if (onDay.equals("yesterday"))
				when.setDate(when.getDate() - 1);
		}

		// Time-of-day words apply only without an explicit time and set fixed hours, such as
		// evening giving 18:00.
		if (atTime.equals("")) {
			if (timeOfDayToday.equals("morning")) {
				when.setHours(6);
				when.setMinutes(0);
			} else if (timeOfDayToday.equals("afternoon")) {
				when.setHours(12);
				when.setMinutes(0);
			} else if (timeOfDayToday.equals("evening")) {
				when.setHours(18);
				when.setMinutes(0);
			} else if (timeOfDayToday.equals("night")) {
				when.setHours(21);
				when.setMinutes(0);
			}
		}

		if (!onMonth.equals("")) {
			// Setting day 1 before changing the month keeps a late day from overflowing.
			// Otherwise, moving a 31st into February would roll over into March.
			if (!monthDay.equals(""))
				when.setDate(1);

			if (nextWeek.equals("next"))
				when.setYear(when.getYear() + 1);

			if (nextWeek.equals("last"))
				when.setYear(when.getYear() - 1);

			// nm counts up from the current month until the name matches, so it passes 11 when the
			// month is behind. For example, from October, "march" gives nm 14, and setMonth(14)
			// lands in March of the next year.
			int nm = when.getMonth();

			while (!onMonth.equals(months[nm % 12]))
				nm++;

			if (when.getMonth() <= (nm % 12)) {
				when.setMonth(nm);
			} else {
				// Months behind the current month roll over to next year, except for lookups
				// into the past (history or DiaryMemoLookup), which go to last year
				if (action.equals("BasicLookup") || action.equals("DiaryMemoLookup")) {
					if (history.equals("true") || action.equals("DiaryMemoLookup")) {
						// Subtracting 12 turns 14 into 2, which is March of the current year,
						// already past.
						nm -= 12;
						when.setMonth(nm);
					} else {
						when.setMonth(nm);
					}
				} else {
					when.setMonth(nm);
				}
			}
		}

		if (!monthDay.equals("")) {
			String day = "";
			int i = 0;

			// An ordinal word is tried first; otherwise the digits are kept, so "21st" gives 21.
			// If no digits remain, parseInt("") throws and response 5 is used.
			for (String d : ordinals) {
				if (monthDay.equals(d))
					day = Integer.toString(i + 1);
				i++;
			}

			if (day.equals("")) {
				for (char c : monthDay.toCharArray()) {
					if ((c >= '0') && (c <= '9'))
						day = day + c;
				}
			}

			try {
				when.setDate(Integer.parseInt(day));
			} catch (Exception e) {
				// The day number could not be parsed
				responseText = getResponse(modeName + "/BasicLookup", 5);
				responseText = subValues(responseText, rp);
				return null;
			}
		} else {
			// With a month but no day, a reminder (or no action) fails with response 7, a lookup
			// uses day 1, and other actions keep today's day number.
			if (!onMonth.equals("")) {
				if (action.equals("BasicReminder") || action.equals("")) {
					// A reminder needs a day number in the month
					responseText = getResponse(modeName + "/BasicReminder", 7);
					return null;
				}
				if (action.equals("BasicLookup") || action.equals("DiaryMemoLookup")) {
					// You do not need to specify a day number in the month when looking up reminders
					when.setDate(1);
				}
			}
		}

		// An hour before noon with no day, no month day and no am/pm suffix (both end in "m") that
		// is already past is moved to pm for reminders. At 15:00, "at 9" becomes 21:00.
		if (onDay.equals("") && monthDay.equals("") && !atTime.endsWith("m") && when.getHours() < 12 && when.before(now)) {
			if (action.equals("BasicReminder") || action.equals("")) {
				// Always assume it will be pm if the time would have been in the past and am/pm was unspecified
				when.setHours(when.getHours() + 12);
			}
		}

		if (!atTime.equals("")) {
			if (!atTime.endsWith("m")) {
				if (when.getHours() < 12)
					atTime += " am";
				else
					atTime += " pm";
			}
		}
		
		// A reminder whose explicit time has already passed moves to the next day.
		if (!atTime.equals("") && when.before(now)) {
			if (action.equals("BasicReminder") || action.equals("")) {
				// move to the next day if the time would be in the past
				when.setDate(when.getDate() + 1);		
			}
		}

		// Date years count from 1900, so 2013 is stored as 113; a year of 1900 or less is rejected
		// with response 8.
		if (!(yearNum.equals(""))) {
			// exact year number
			try {
				int intYearNum = Integer.parseInt(yearNum);
				if (intYearNum <= 1900) {
					responseText = getResponse(modeName + "/BasicLookup", 8);
					responseText = subValues(responseText, rp);
					return null;
				}
				when.setYear(intYearNum - 1900);
			} catch (Exception e) {
				// The year number could not be parsed
				responseText = getResponse(modeName + "/BasicLookup", 8);
				responseText = subValues(responseText, rp);
				return null;
			}
		}
		
		// A past-tense lookup that resolved to the future is moved back one year, except for diary
		// memo lookups.
		if ((history.equals("true")) && (when.getTime() > now.getTime()) && (!action.equals("DiaryMemoLookup"))) {
			// A history date can't be in the future, so move it back a year
			when.setYear(when.getYear() - 1);
			Integer.toString(when.getYear() + 1900);
		}		
		
		return when;
	}
	
	/**
	 * Handles one parse, or a null parse when resuming after a list choice. Returns false only
	 * when the date fails to parse, which lets the caller try the next alternative; otherwise it
	 * returns true.
	 */
	public boolean handleParse(RuleParse rp, String utterance) {
		String ruleName = "";
		String action = "";
		if (rp != null) {
			ruleName = rp.getRuleName().getSimpleRuleName();
			action = (String) parser.resolveValue("action", rp);
		}
		
		ActivityMain.pendingResult = null;

		// Answer to the city prompt. "done" keeps the current city. When several recognition
		// alternatives exist, it echoes the city and returns early with getcity still pending, so
		// the user can confirm or pick from the list.
		if (ruleName.equals("getcity")) {
			String resCity = (String) parser.resolveValue("resCity", rp);
			resCity = stripTrailingWords(resCity);
			if (!resCity.equals("")) {
				if (resCity.toLowerCase().equals("done")) {
					spokenText += ", " + city;
				} else {
					city = TextUtil.capitalize(resCity);
					
					if (parent.recognitionAlternatives.size() > 1) {
						responseText = city + ". " + getResponse(modeName + "/" + modeName, 2);
						pendingRule = ruleName;
						parser.setExpectedGrammar(this, detailsClassName);
						responseMode = modeIdentifier;
						return true;
					} else {
						spokenText += ", " + city;
					}					
				}
			}
		}
		
		if (ruleName.equals("getstartdate")) {
			String phrase = (String) parser.resolveValue("onphrase", rp);
			if (!phrase.equals("")) {
				startDate = parseDate(rp);
				if (startDate != null) {
					spokenText += ", " + phrase;
				} else {
					return false;
				}
			}
		}
		
		// A new search resets city and startDate to null, so the checks below prompt for whatever
		// the utterance lacked. The city prompt runs after the date prompt and overwrites its
		// response.
		if (action.equals("SearchHotels")) {
			spokenText = utterance;
			lastAction = action;
			startDate = null;
			city = null;
			responseMode = modeIdentifier;
			String resCity = (String) parser.resolveValue("resCity", rp);
			resCity = stripTrailingWords(resCity);
			String onPhrase = (String) parser.resolveValue("onphrase", rp);
			if (!(onPhrase.equals(""))) {
				// parseDate returns null if it can't give back a valid date.
				startDate = parseDate(rp);
				if (startDate == null) {
					return false;
				}
			} else {
				responseText = getResponse(modeName + "/" + modeName, 3);
				pendingRule = "getstartdate";
				parser.setExpectedGrammar(this, detailsClassName);
				responseMode = modeIdentifier;	
			}
				
			if (!resCity.equals("")) {
				city = TextUtil.formatPlace(resCity, true);
			} else {
				responseText = getResponse(modeName + "/" + modeName, 4);
				pendingRule = "getcity";
				parser.setExpectedGrammar(this, detailsClassName);
				responseMode = modeIdentifier;	
			}
		}
		
		
		// Asks for the city before the date; once both are known, it clears pendingRule, drops the
		// details grammar and launches the search.
		if (city == null) {
			responseText = getResponse(modeName + "/" + modeName, 4);
			pendingRule = "getcity";
			parser.setExpectedGrammar(this, detailsClassName);
			responseMode = modeIdentifier;	
		} else if (startDate == null) {
			responseText = getResponse(modeName + "/" + modeName, 3);
			pendingRule = "getstartdate";
			parser.setExpectedGrammar(this, detailsClassName);
			responseMode = modeIdentifier;	
		} else {
			responseMode = 0;
			pendingRule = null;
			parser.setExpectedGrammar(this, null);
			Intent data = new Intent("android.intent.action.KAYAK.HOTELSEARCH.VLINGO");
			data.putExtra("spoken_string", this.spokenText);
			data.putExtra("location", city);
			data.putExtra("date", TextUtil.formatDate(startDate, "MMddyyyy"));
			data.putExtra("source", "EVA");
			responseText = getResponse(modeName + "/" + modeName, 5);

			// Only a real parse echoes pendingUtterance here and then clears it, so
			// processParseResults does not echo it again.
			if (rp != null) {
				parent.addUserMessage(pendingUtterance, 1);
				pendingUtterance = "";
			}

			parent.respond(responseText, responseMode);
			// The day comes as "dd yyyy" with a leading zero removed, so 05 is shown as 5 after
			// the capitalized month name.
			String month = TextUtil.capitalize(KayakMode.months[startDate.getMonth()]);
			String day = TextUtil.formatDate(startDate, "dd yyyy");
			if (day.startsWith("0"))
				day = day.substring(1);
			String date = month + " " + day;
			logHistory("search for hotels in " + city + " on " + date, "search for hotels in " + city + " on " + date, startDate);
			// Cleared after responding so the caller does not speak the same text again.
			responseText = "";
			parent.sendBroadcast(data);
			return true;
		}
		
		return true;
	}
	
	@Override
	public void listItemSelected(String ruleName, String listItem, int position)
	{
		if (ruleName.equals("getcity")) {
			if (position == listItems.size() - 1) {
				// it's the "Say again" choice
				responseMode = modeIdentifier;
				pendingRule = "getcity";
				parser.setExpectedGrammar(this, detailsClassName);
				parent.respond("Say again", responseMode);
			} else {
				city = (String) listItems.get(position);
				city = TextUtil.capitalize(city);
				spokenText += ", " + city;
				handleParse(null, "");
				parser.setExpectedRuleName(this, pendingRule);
				if (!responseText.equals("")) {
					parent.respond(responseText, responseMode);
				}
			}	
		}
	}

	@Override
	public boolean processParseResults(String utterance, Vector recResults, boolean timedOut)
	{
		pendingUtterance = "";
		responseMode = modeIdentifier;
		responseText = "I'm sorry can you say that again?";
		pendingRule = null;

		if (timedOut)
			responseMode = -1;

		Enumeration e = recResults.elements();

		while (e.hasMoreElements()) {
			RuleParse rec = (RuleParse) e.nextElement();

			// Results that fail checkRuleParse are skipped without setting pendingUtterance, so
			// nothing is echoed if none qualifies.
			if (!checkRuleParse(rec))
				continue;

			String ruleName = rec.getRuleName().getSimpleRuleName();
			String rAction = (String) parser.resolveValue("action", rec);

			pendingUtterance = utterance;

			String cancel = (String) parser.resolveValue("cancel", rec);

			if (cancel.equals("cancel")) {
				// user cancelled the operation
				responseText = getResponse(modeName + "/" + modeName, 0);
				parser.setExpectedGrammar(this, null);
				lastAction = "";
				responseMode = 10000;
				break;
			}

			// Shows the recognition alternatives as a choice list; the chosen item arrives through
			// listItemSelected.
			if (cancel.equals("select")) {
				// user wants to choose a choice from the list
				responseText = getResponse(modeName + "/" + modeName, 1);
				
				if (ruleName.equals("getcity"))
					responseText = responseText.replace("&type", "the City");
				
				parser.setExpectedGrammar(this, null);
				responseMode = 0;
				parent.addUserMessage(pendingUtterance, 1);
				parent.respond(responseText, responseMode);
				listItems = parent.alternativeList;
				parent.showingAlternatives = true;
				addTryAgainMsg(listItems);
				parent.showChoiceList(listItems, 6, this, ruleName);
				pendingUtterance = "";
				responseText = "";
				break;
			}
			
			// Guarded by a static flag, so this runs once across instances. The install message
			// replaces handling of this parse, and the market search opens after 16 seconds on a
			// background thread.
			if (!ActivityMain.kayakInstallPrompted) {
				ActivityMain.kayakInstallPrompted = true;
				responseText = getResponse(modeName + "/" + "InstallKayak", -2);
				responseMode = 0;					
				parent.addUserMessage(pendingUtterance, 1);
				parent.respond(responseText, responseMode);
				pendingUtterance = "";
				responseText = "";
				final Uri uri = Uri.parse("market://search?q=pname:com.kayak.android");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
				// Open the market search from a child thread after a delay
				Thread timerThread = new Thread(new Runnable(){
					public void run() {
						try {
							Thread.sleep(16000);
						} catch (Exception e) {}
						parent.launchIntent(intent);
					}
				});
				
				timerThread.start();
				lastAction = "";
				break;
			}

			// Follow-up rules carry no SearchHotels action, so lastAction keeps them routed here;
			// a false result moves on to the next alternative.
			if ((rAction.equals("SearchHotels")) || (lastAction.equals("SearchHotels"))) {
				boolean handled = handleParse(rec, utterance);
				if (handled)
					break;
			}
		}

		// A null pendingRule clears the expected rule and also drops the details grammar.
		parser.setExpectedRuleName(this, pendingRule);

		if (pendingRule == null) {
			parser.setExpectedGrammar(this, null);
		}

		if ((timedOut) && (responseMode == -1)) {
			return false;
		}
		if (!pendingUtterance.equals("")) {
			parent.addUserMessage(pendingUtterance, 1);
		}
		if (!responseText.equals("")) {
			parent.respond(responseText, responseMode);
		}
		return true;
	}
	
	@Override
	public void resetGrammars()
	{
		// Clears the dialog text; city and startDate are reset only when a new search starts.
		super.resetGrammars();
		lastAction = "";
		spokenText = "";
	}
	
	@Override
	public void resetGrammarsRemote()
	{
		super.resetGrammarsRemote();
		detailsGrammar.setEnabled(false);
	}
}

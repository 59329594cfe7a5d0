/*
 * Runs a voice-driven calendar dialog: processParseResults takes the speech parses for each
 * utterance, reads grammar tags through parser and dispatches on the "action" tag. The branches
 * create events, move or cancel them, set reminders, actions and alarms, and look up calendar
 * events or diary, memo and expense entries. Multi-turn dialogs keep their state in instance
 * fields (currentAction, pendingAction, subject, startTime, endTime and others). While a dialog is
 * open the calendar-details sub-rule stays active, so the next utterance is routed back to
 * handleCreateEvent or handleMoveOrCancel. Spoken dates and times go through parseDateTime, which
 * builds a Date relative to now. Answers are spoken and shown through parent, and taps and swipes
 * on the shown lists come back through listItemSelected and handleSwipe, which index the events or
 * entries list stored by the last lookup.
 */
package com.mellano.voicerec;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class CalendarMode extends VoiceMode {

	/**
	 * Indexed by Date.getDay(), so position 0 is Sunday; parseDateTime walks this array with a
	 * counter that must stay in step with getDay() values, and the reminder and event responses
	 * pick the weekday name for weekly recurrences from it.
	 */
	static final String[] weekdayNames = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
	/**
	 * Indexed by the 0-based Date.getMonth(); spoken month names are matched against these
	 * lowercase entries, and responses capitalize the entry for display, e.g. getMonth() 2 gives
	 * "March".
	 */
	static final String[] monthNames = {"january", "february", "march", "april", "may", "june", "july", "august", "september",
			"october", "november", "december"};
	/**
	 * An ordinal's position plus one is the day of the month it stands for, so "third" becomes day
	 * 3 in parseDateTime; ordinals past "tenth" are not listed and go through digit extraction
	 * instead.
	 */
	static final String[] ordinalWords = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth",
			"tenth"};
	/**
	 * A number word's position plus one is its value, so a spoken "three" becomes "3" before the
	 * amount is parsed in the time-range loops.
	 */
	static final String[] numberWords = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};

	/**
	 * Lines of the event description collected one utterance at a time while creating an event and
	 * joined when the event is added; an empty list means the description has not been asked yet,
	 * while a single empty string means the user finished without giving one.
	 */
	private ArrayList descriptions;
	/**
	 * Each default calendar id below is read from the settings db at construction and rewritten
	 * from the settings lists; null or empty means no default, in which case the first calendar
	 * returned by the provider is used.
	 */
	public String defaultRemindersCalendarId;
	public String defaultEventsCalendarId;
	public String defaultActionsCalendarId;
	public String defaultAlarmsCalendarId;
	
	/**
	 * Requires the calendars field to be filled first (promptCalendarSettings does this before
	 * calling); returns an empty string for a null or empty id and "Unknown" when no loaded
	 * calendar has that id.
	 */
	public String getCalendarName(String calendarId) {
		if (calendarId == null || calendarId.equals("")) return "";
		Iterator iterator = calendars.iterator();
		while(iterator.hasNext()) {
			CalendarInfo cal = (CalendarInfo)iterator.next();
			if (cal.id.equals(calendarId)) {
				return cal.name;
			}
		}
		return "Unknown";
	}
	
	/* This mode works with the phone calendar, reminders, actions and alarms.  It allows the user to schedule events, look at existing events,
	   move or cancel events and look up diary, memo and expense entries.
	 */
	private long remindBefore = -1;              //Time to create a reminder in advance of the event.
	/**
	 * True once the create-event dialog has asked its first follow-up or filled in defaults; while
	 * false and no new CreateEvent request arrives, the question chain asks for attendees first.
	 */
	private boolean eventInProgress = false;
	/**
	 * Overwritten by each calendar lookup and by a time match in handleMoveOrCancel;
	 * listItemSelected and handleSwipe index it by list position, so it must be the list that was
	 * shown last.
	 */
	ArrayList events;                  //List of calendar events returned by the lookup.
	/**
	 * Filled by diary, memo and expense lookups and by listActiveMemos; each row is a String[]
	 * whose element 0 is the entry id, 1 the text and 3 the date, and list callbacks index it by
	 * position.
	 */
	ArrayList entries;                  //List of diary/memo/expense entries returned by the lookup.
	String category;                   //Category of the list ("Diary","Memo","Expense","Event")
	String[] selectedMemo;              //Set of data for the selected memo
	String[] selectedDiary;             //Set of data for the selected diary entry.
	String[] selectedExpense;           //Set of data for the selected expense entry.
	CalendarEvent selectedEvent;              //Set of data for the selected calendar event.
	CalendarMode self;
	CalendarManager calendarProvider;
	DiaryStore diaryStore;
	MemoStore memoStore;
	ExpenseDatabase expenseStore;
	String utterance = ""; //utterance that triggered the response
	/**
	 * Holds "CreateEvent", "MoveEvent" or "CancelEvent" while a dialog is open and is cleared on
	 * cancel; together with the active sub-rule it decides whether a follow-up utterance belongs
	 * to that dialog.
	 */
	String currentAction = "";
	/**
	 * The "isReminder" tag of the last reminder request: "true" when the word reminder was heard,
	 * otherwise empty, which makes the request an action.
	 */
	String isReminder = "";
	/**
	 * "true" for alarm requests (including wake up); parseDateTime uses it to roll an
	 * already-passed time to the next day.
	 */
	String setAlarm = "";
	/**
	 * Contact ids shown in the SelectContact list, indexed by the position tapped.
	 */
	ArrayList contacts;
	/**
	 * The question that was waiting when the contact picker was shown; listItemSelected restores
	 * it as pendingAction once a contact is chosen.
	 */
	String pendingRule;
	/**
	 * Contact ids already in attendees, checked before each add so the same contact is never added
	 * twice; recreated at the start of each CreateEvent.
	 */
	private ArrayList addedIds;
	/**
	 * Each row is {contact id, display name}; emails are looked up again from the contact id when
	 * the event is finally created.
	 */
	private ArrayList attendees;
	private String location;
	private String subject;
	private Date startTime;
	/**
	 * Begin time of the event found by handleMoveOrCancel; parseDateTime copies its clock time and
	 * date into a new time when the user leaves those parts out.
	 */
	private Date matchStart;
	private Date endTime;
	/**
	 * 1 for an "all day" duration, otherwise 0; passed straight to addEvent.
	 */
	private int allDayFlag;
	/**
	 * A recurrence rule such as "FREQ=WEEKLY"; null means not yet asked (create dialog) or not
	 * recurring (reminders), and an empty string means the user chose no recurrence.
	 */
	private String recurrenceRule;
	/**
	 * Lookup or reminder window in epoch milliseconds; reminders use rangeStart as the time to
	 * fire.
	 */
	private long rangeStart;
	private long rangeEnd;
	private String timeUnit;
	private ArrayList calendars;
	/**
	 * Parallel lists for a choice list: label shown, value used and, for actions, the action id as
	 * text; the last position is the try-again row, which the selection handlers treat as "Say
	 * again".
	 */
	private ArrayList choiceLabels;
	private ArrayList choiceValues;
	private ArrayList choiceAmounts;
	/**
	 * Passed to parent.speak with each response; processParseResults returns false only when this
	 * is -1 on the last parse.
	 */
	int responseMode;
	String response;
	String historyResponse;
	String savedResponse;
	String savedHistoryResponse;
	String pendingAction;
	/**
	 * Action id found for the spoken text; when above 0 it is passed to addEvent in text form, and
	 * it also stops the display rewording in buildReminderResponse.
	 */
	int reminderOffset;
	
	/**
	 * Wires the stores and calendar manager from the activity, registers the mode and loads the
	 * four default calendar ids; it loads no grammars, unlike the VoiceHost constructor.
	 */
	public CalendarMode(ActivityMain main, RecognitionManager rm) {
		super(main, rm);
		self = this;
		calendarProvider = main.calendarManager;
		diaryStore = main.diaryStore;
		memoStore = main.memoStore;
		expenseStore = main.expenseStore;
		modeIdentifier = 10004;
		modeName = "Calendar";
		rm.registerMode(this);
		descriptions = new ArrayList();
		defaultRemindersCalendarId = main.db.getValue("DefaultCalendarIDReminders");
		defaultEventsCalendarId = main.db.getValue("DefaultCalendarIDEvents");
		defaultActionsCalendarId = main.db.getValue("DefaultCalendarIDActions");
		defaultAlarmsCalendarId = main.db.getValue("DefaultCalendarIDAlarms");
	}
	
	/**
	 * Name handed to parser.setSubRule; processParseResults compares the active sub-rule with this
	 * value to send a follow-up answer back into the open create, move or cancel dialog.
	 */
	private static String calendarDetailsRule = "com.mellano.CalendarDetails";
	static String calendarUpdateRule = "com.mellano.CalendarUpdateOptions";
	
	/**
	 * Loads the main grammar with its keyword list plus two follow-up grammars that start disabled
	 * until a dialog turns them on; a failure is logged and reported, and any grammar loaded
	 * before it stays registered.
	 */
	public CalendarMode(VoiceHost l, RecognitionManager rm) {
		super(l, rm);
		modeIdentifier = 10004;
		modeName = "Calendar";
		try {
			RuleGrammar rgen = rm.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			rgen.setKeywords(new String[] { "cancel", "move", "reschedule", "actions", "functions", "commands", "action", "function", "command", "day", "do", "in", "on", "at", "alarm", "wake", "get", "available", "find", "when", "what", "what's", "diary", "journal", "expense", "expenses", "memo", "note", "memos", "notes", "remind", "reminder", "schedule", "create", "mark", "make", "new", "add", "calendars", "calendar", "agenda", "appointments", "meetings", "plate", "table", "items", "plan", "plans", "activities", "events", "commitments", "reminder", "reminders", "going"});
			ruleGrammars.add(rgen);
			calendarDetailsGrammar = rm.loadGrammarFile(modeName + "/CalendarDetails.jsgf", this);
			// The details grammar holds the answers to follow-up questions, so it stays off until
			// setSubRule activates calendarDetailsRule.
			calendarDetailsGrammar.setEnabled(false);
			ruleGrammars.add(calendarDetailsGrammar);			
	        calendarUpdateGrammar = rm.loadGrammarFile(modeName + "/CalendarUpdateOptions.jsgf", this);
			calendarUpdateGrammar.setEnabled(false);
			ruleGrammars.add(calendarUpdateGrammar);
		} catch (Exception ex) {
			l.logError("Failed to load grammar: " + modeName + ".jsgf");
			l.reportException(ex);
		}
	}
	
	//Play the given audio through the available audio handlers so diaries or memos can be listened to.
	private void forwardResponse(String resText,String fileName, VoiceResultListener listener) {
		// Both controllers are tried in turn, so when the activity and the service both have one,
		// the audio is handed to each of them.
		if (parent != null && parent.audioController != null) {
			((GlobalState)parent.audioController).playAudio(resText,fileName,listener);
		}
		if (service != null && service.audioController != null) {
			((GlobalState)service.audioController).playAudio(resText,fileName,listener);
		}
	}
	
	private String buildReminderResponse(String dosomething, String calendarItemType) {
		// Starts from the templates saved in processParseResults, so a later call from a list
		// selection substitutes into a fresh copy rather than an already filled response.
		response = savedResponse;
		historyResponse = savedHistoryResponse;
		//Set the response with the substitutions done.
		dosomething = dosomething.replace(" i "," I ");
		if (dosomething.startsWith("i ")) {
			dosomething = "I " + dosomething.substring(2);
		}
		// The reminder goes to the first calendar unless a default is set for its item type; the
		// calendars list must already hold at least one entry, which processParseResults checks
		// before calling.
		CalendarInfo ci = (CalendarInfo)calendars.get(0);
		String calId = ci.id;
		String calName = ci.name;
		if (calendarItemType.equals("Action")) {
			if (defaultActionsCalendarId != null && !defaultActionsCalendarId.equals("")) {
				calId = defaultActionsCalendarId;
				calName = calendarProvider.getCalendarName(calId);
			}
		} else if (calendarItemType.equals("Alarm")) {
			if (defaultAlarmsCalendarId != null && !defaultAlarmsCalendarId.equals("")) {
				calId = defaultAlarmsCalendarId;
				calName = calendarProvider.getCalendarName(calId);
			}
		} else {
			if (defaultRemindersCalendarId != null && !defaultRemindersCalendarId.equals("")) {
				calId = defaultRemindersCalendarId;
				calName = calendarProvider.getCalendarName(calId);
			}
		}
		String reminderTimeSig = (reminderOffset > 0) ? Integer.toString(reminderOffset) : "";
        // The item type, the tidied text and the action id go into the positions that event
        // creation uses for title, description and location, which is why lookups filter on titles
        // 'Alarm' and 'Action' and show the description of items titled "Reminder".
        if (calendarProvider.addEvent(calId, calendarItemType, TextUtil.tidyText(dosomething), reminderTimeSig, rangeStart, rangeEnd, 0, 0, 0, 0, 0, recurrenceRule, null, 0L) == null) {
    		// A null result means the provider did not add the item, so the failure text names the
    		// calendar that was tried.
    		this.response = getResponse(modeName + "/BasicReminder",2);
    		this.response = this.response.replace("&calname",calName);
		} else {
            Date rmStart = new Date(rangeStart);
			String inMonth = TextUtil.capitalize(monthNames[rmStart.getMonth()]);
			// A one-off item reads "on March 5"; the history text only needs this case because
			// history is logged only for non-recurring items.
			if (recurrenceRule == null || recurrenceRule.equals("")) {
                this.response = this.response.replace("&date", "on " + inMonth + " " + Integer.toString(rmStart.getDate()));
                this.historyResponse = this.historyResponse.replace("&date", "on " + inMonth + " " + Integer.toString(rmStart.getDate()));
			} else {
                int dayOfWeek = rmStart.getDay();
            	String redate = "";
            	if (recurrenceRule.contains("DAILY")) {
            		redate = "daily beginning ";
            	} else if(recurrenceRule.contains("MO,TU,WE,TH,FR")) {
            		redate = "every week day beginning ";
            	} else if(recurrenceRule.contains("WEEKLY")) {
            		// The weekday comes from rangeStart, so a weekly reminder first due on a
            		// Tuesday reads "on tuesday's weekly beginning".
            		redate = "on " + weekdayNames[dayOfWeek] + "'s weekly beginning ";
            	} else if(recurrenceRule.contains("MONTHLY")) {
            		redate = "monthly beginning ";
            	} else if(recurrenceRule.contains("YEARLY")) {
            		redate = "yearly beginning ";
            	}
    			this.response = this.response.replace("&date", redate + inMonth + " " + Integer.toString(rmStart.getDate()));       			
			}
    		String atTime = TextUtil.formatTime(rmStart, TextUtil.TIME_FORMAT);
    		this.response = this.response.replace("&time", atTime);
    		historyResponse = historyResponse.replace("&time", atTime);
    		//Format phrase nicer for displaying.
    		if (!dosomething.equals("") && reminderOffset == 0) {
    			dosomething = dosomething.replace(" my "," your ").replace(" I "," you ");
    			String prefix = "";
    			if (dosomething.startsWith("I ")) {
    				dosomething = "you " + dosomething.substring(2);
    				prefix = "that ";
    			}
    			if (!dosomething.startsWith(prefix) && !dosomething.startsWith("it") && !dosomething.startsWith("that") && !dosomething.startsWith("the")) {
    				dosomething = prefix + dosomething;
    			}
    		}
    		this.response = this.response.replace("&dosomething", dosomething);
    		this.historyResponse = this.historyResponse.replace("&dosomething", dosomething);
    		//Display the calendar name to help the user understand the data that was added.
    		this.response = this.response.replace("&calname",ci.name);
    		// Redraws the calendar view only after the item was added.
    		parent.refreshCalendar();
		}
        return this.response;
	}

	/**
	 * Lowercases a spoken time and puts it into the "h:mm am" form the parsers expect; e.g. "5.30
	 * P.M." becomes "5.30 pm" after the dotted forms are merged, then "5:30 pm" after dots turn
	 * into colons.
	 */
	public static String normalizeSpeechTime(String atTime) {
		String lower = atTime.toLowerCase();
		//Strip out dots in times such as 5.30 pm.
		//Add spaces before am or pm since these occur sometimes without them.
		atTime = lower.replace("im","im").replace(".m.","m").replace(".m", "m");
		// Inserting a space before am or pm and then collapsing double spaces handles both "5pm"
		// and "5 pm".
		atTime = atTime.replace("am"," am").replace("pm"," pm").replace("  ", " ");
		atTime = atTime.replace(".", ":").replace("to","").replace(" o'clock", "");
		atTime = atTime.replace(" hours", " 2m");
		// Universal-time words become the "zm" suffix, which the time parsers turn into local time
		// by subtracting the timezone offset.
		atTime = atTime.replace(" zulu", " zm").replace(" utc", " zm").replace(" universal", " zm");
		// Named times become clock times, so "noon" parses as 12 pm and "midnight" as 12 am, which
		// the parsers then turn into hour 0.
		atTime = atTime.replace("noon", "12 pm").replace("mid day","12 pm").replace("midday","12 pm").replace("midnight","12 am");
		return atTime;
	}

	/**
	 * Each call starts a new Timer that runs ResetTimerTask once after 60 seconds; it is used
	 * after the update-options sub-rule is enabled for a selected list item.
	 */
	private void scheduleTimeout() {
		Timer timer = new Timer();
        timer.schedule(new ResetTimerTask(this), 60000L);
	}

	private boolean isEmailRequired() {
		String emailRequired = currentState.getSetting("CalendarEmailRequired");
		// A missing setting counts as "Yes", so emails are required unless the setting holds some
		// other value.
		return (emailRequired == null || emailRequired.equals("Yes")) ? true : false;
	}
	
	private int getDefaultDuration() {
		String defaultDuration = currentState.getSetting("CalendarDefaultDuration");
		// "45 minutes" gives 45; a missing setting throws inside the try and, like any unparsable
		// value, gives 30.
		try { return Integer.parseInt(defaultDuration.replace(" minutes",""));
		} catch (Exception ex) { return 30; }
	}

	/**
	 * Same parsing as getDefaultDuration with a fallback of 15 minutes; callers multiply by 60000
	 * to get milliseconds.
	 */
	private int getDefaultRemindBefore() {
		String defaultRemindBefore = currentState.getSetting("CalendarDefaultRemindBefore");
		try { return Integer.parseInt(defaultRemindBefore.replace(" minutes",""));
		} catch (Exception ex) { return 15; }
	}

	public String describeTimeUntil(CalendarEvent event) {
		// The difference is negative for an event that has already begun; how it is worded is up
		// to TextUtil.describeDuration.
		long diff = event.begin.getTime() - System.currentTimeMillis();
		return TextUtil.describeDuration(diff);
	}
	
	/**
	 * Acts on the item chosen in listItemSelected: category comes from the list id and the
	 * selected* fields from the tapped row, so those must be set first; an action other than
	 * complete or delete returns an empty string.
	 */
	public String applyUpdateAction(String action, String responseId) {
		String response = "";
		// Only memos can be completed, by setting their status to "C", which the active-memo
		// filters exclude; any other category gets the response at index 2.
		if (action.equals("complete")) {
			if (category.equals("Memo")) {
				memoStore.updateEntry(selectedMemo[0], null, null, null, "C");
                response = getResponse(modeName + "/" + responseId, 0);
			} else {
	            response = getResponse(modeName + "/" + responseId, 2);					
			}
		} else if (action.equals("delete")) {
			if (category.equals("Memo")) {
				memoStore.deleteEntry(selectedMemo[0]);
				//Try to delete the extra media if possible
	        	File root = Environment.getExternalStorageDirectory();
	        	// Audio only exists for numeric ids, so parseInt throwing on any other id skips
	        	// the file step while the database row is still deleted.
	        	try {
	        		int id = Integer.parseInt(selectedMemo[0]);
	        		String fileName = root.getAbsolutePath() + "/EVA/memo/M" + selectedMemo[0] + ".3ga";
	        		File f = new File(fileName);
	        		if (f.exists()) {
	        			f.delete();
	        		}
	        	} catch (Exception ex) {}
                response = getResponse(modeName + "/" + responseId, 1);
			} else if (category.equals("Diary")) {
				diaryStore.deleteEntry(selectedDiary[0]);
				//Try to delete the extra media if possible
	        	File root = Environment.getExternalStorageDirectory();
	        	try {
	        		int id = Integer.parseInt(selectedDiary[0]);
	        		String fileName = root.getAbsolutePath() + "/EVA/journal/J" + selectedDiary[0] + ".3ga";
	        		File f = new File(fileName);
	        		if (f.exists()) {
	        			f.delete();
	        		}
	        	} catch (Exception ex) {}
                response = getResponse(modeName + "/" + responseId, 1);
			} else if (category.equals("Expense")) {
				expenseStore.deleteEntry(selectedExpense[0]);
                response = getResponse(modeName + "/" + responseId, 1);
			} else if (category.equals("Event")) {					
				// Deletes by the event's _id, then refreshes the calendar view so the removed
				// event disappears.
				calendarProvider.deleteEvent(selectedEvent, "_id = ?", new String[] {selectedEvent.id });
                response = getResponse(modeName + "/" + responseId, 1);					
                parent.refreshCalendar();
			}
		}
		return response;
	}
	
	//Step the date back a day at a time until its month is no later than the given month (0 based index).
	public Date rollBackToMonth(Date date, int month) {
		// Relies on Date being lenient: setting January 31 to February gives March 3 in a common
		// year, and stepping back one day at a time from there with month 1 ends at February 28;
		// the date object is changed in place and returned, and a month argument of 11 or more
		// leaves it untouched.
		while(date.getMonth() > month) {
			date.setDate(date.getDate() - 1);
		}
		return date;
	}

	/**
	 * Reloads calendars from the provider, so later list taps index the same list that is shown
	 * here.
	 */
	public void promptCalendarSettings() {
		if (!utterance.equals("")) parent.displayText(utterance, 1);
		this.response = getResponse(modeName + "/ListCalendars", -1);
		this.responseMode = 0;
		calendars = calendarProvider.getCalendars();
		ArrayList calendarNames = new ArrayList();
		Iterator iterator = calendars.iterator();
		while(iterator.hasNext()) {
			CalendarInfo cal = (CalendarInfo)iterator.next();
			String name = cal.name;
			// The "(ignore)" suffix is what the calendars branch of listItemSelected checks to
			// toggle the state back.
			if (isCalendarIgnored(cal)) name = name + " (ignore)"; 
			calendarNames.add(name);
		}
		parent.speakAndDisplay(this.response,0,1);
		parent.displayList(calendarNames,7,this,"calendars");
		// The four rows must stay in this order because the eventtypes branch maps positions 0 to
		// 3 to reminders, events, actions and alarms.
		ArrayList eventTypes = new ArrayList();
		eventTypes.add("Reminders : " + getCalendarName(defaultRemindersCalendarId));
		eventTypes.add("Events : " + getCalendarName(defaultEventsCalendarId));
		eventTypes.add("Actions : " + getCalendarName(defaultActionsCalendarId));
		eventTypes.add("Alarms : " + getCalendarName(defaultAlarmsCalendarId));
		this.response = getResponse(modeName + "/CalTypeDefaults", -1);
		parent.speakAndDisplay(this.response,0,1);
		parent.displayList(eventTypes,7,this,"eventtypes");
	}
	
	/**
	 * Ignored ids are stored as one colon-separated string such as ":5:12:", so contains(":" + id
	 * + ":") matches whole ids only and id 1 does not match ":12:".
	 */
	public void setCalendarIgnored(CalendarInfo calendar, boolean ignored) {
		String ignoredList = parent.db.getValue("CalendarsIgnored");
		// With nothing stored the list starts as ":", so ignoring id 5 gives ":5:", ignoring 12
		// then gives ":5:12:", and un-ignoring 5 replaces ":5:" with ":" to leave ":12:".
		if (ignoredList == null) ignoredList = ":";
		if (ignored && !ignoredList.contains(":" + calendar.id + ":")) {
			ignoredList = ignoredList + calendar.id + ":";
		} else if (!ignored && ignoredList.contains(":" + calendar.id + ":")) {
			ignoredList = ignoredList.replace(":" + calendar.id + ":", ":");
		}
		parent.db.setValue("CalendarsIgnored",ignoredList);
	}
	
	/**
	 * Turns the id into the contact lookup key and, when some row's element 0 equals it, shrinks
	 * the list in place to that one row (the last match wins); with no match the list is left as
	 * it was.
	 */
	public void retainMatchingEntry(String idToLookup, ArrayList entries) {
		idToLookup = parent.contactManager.getLookupKey(idToLookup);
		String[] toRetain = null;
		Iterator iterator = entries.iterator();
		while(iterator.hasNext()) {
			String[] entry = (String[])iterator.next();
			if (entry[0].equals(idToLookup)) toRetain = entry;
		}
		if (toRetain != null) {
			entries.clear();
			entries.add(toRetain);
		}
	}
	
	/**
	 * Uses the same colon-delimited matching as setCalendarIgnored; with no stored list nothing is
	 * ignored.
	 */
	public boolean isCalendarIgnored(CalendarInfo calendar) {
		String ignoredList = parent.db.getValue("CalendarsIgnored");
		return (ignoredList != null && ignoredList.contains(":" + calendar.id + ":")) ? true : false;
	}

	//Return true if we need to listen for more input
	public boolean parseDurationOrReminder(String action, RuleParse rps, String responseId) {
		// numberAmounts and timeAmounts are parallel lists from the grammar, read by index, e.g.
		// ["2","30"] with ["hour","minute"].
		ArrayList numberAmounts = parser.getTagList("numberAmounts",rps);
		ArrayList timeAmounts = parser.getTagList("timeAmounts",rps);
		long eventStart = startTime.getTime();
		// For a reminder the offset is measured from zero, so "15 minutes" gives 0 + 15 * 60 *
		// 1000 = 900000 ms, later stored as a 15-minute reminder; for a duration it is added to
		// startTime, which must already be set.
		if (action.equals("getremindtime")) eventStart = 0;
		long rm = eventStart;
		Date now = new Date();
		now.setSeconds(0);
		String timeUnit = (String)parser.getTag("TimeUnit",rps);
		String eventUntil = (String)parser.getTag("onphrase",rps);
		// "all day" ends the event at 18:00 on its start day and sets the all-day flag.
		if (action.equals("getduration") && timeUnit.equals("all day")) {
        	endTime = new Date(eventStart);
        	endTime.setHours(18);
        	endTime.setMinutes(0);
        	allDayFlag = 1;
		} else if (!timeUnit.equals("")) {
			// This local timeUnit shadows the field, so parsing a duration leaves the field
			// parseDateTime sets unchanged.
			if (action.equals("getduration")) allDayFlag = 0;
			Iterator iterator = timeAmounts.iterator();
			int rangeIndex = 0;
			while(iterator.hasNext()) {
				String unit = (String)iterator.next();
				String rangeString = (String)numberAmounts.get(rangeIndex++);
				// Spoken number words become digits first, so "three hours" adds 3 * 3600 * 1000 =
				// 10800000 ms.
				for(int i = 0; i < numberWords.length; i++) {
					if (rangeString.equals(numberWords[i])) {
						rangeString = Integer.toString(i + 1);
						break;
					}
				}
				int rangeAmount = 0;
				try {
					rangeAmount = Integer.parseInt(rangeString);
				} catch (Exception ex) {
					// A bare unit such as "an hour" arrives with the unit in the amount slot; it
					// counts as one unit and the lists are reduced to that single pair.
					if (rangeString.equals("minute") || rangeString.equals("hour") ||  rangeString.equals("day") || rangeString.equals("week") || rangeString.equals("month")) {
						rangeAmount = 1;
						unit = rangeString;
						rangeString = "1";
						timeAmounts.clear();
						timeAmounts.add(unit);
						numberAmounts.clear();
						numberAmounts.add("1");
					} else {
			    		// An amount that is neither a number nor a known unit asks again;
			    		// returning true tells the caller to keep waiting on this question.
			    		this.response = getResponse(modeName + "/" + responseId, 3);
			    		this.response = subValues(this.response, rps); //substitute sub parameters
			    		return true;
					}
				}
				int rangeMultiplier = 1;
				if (unit.startsWith("minute")) rangeMultiplier = 60;
				if (unit.startsWith("hour")) rangeMultiplier = 60 * 60;
				if (unit.startsWith("day")) rangeMultiplier = 60 * 60 * 24;
				if (unit.startsWith("week")) rangeMultiplier = 60 * 60 * 24 * 7;
				// Months vary in length, so the offset is the real span from now to the same clock
				// time that many months on, rather than a fixed multiplier.
				if (unit.startsWith("month")) {
					//If the month is set as the time unit then move the date by the given number of months.
                    Date aMonth = new Date();
                    aMonth.setSeconds(0);
                    aMonth.setMonth(aMonth.getMonth() + rangeAmount);
                    aMonth = rollBackToMonth(aMonth, aMonth.getMonth() + 1);
                    rm = rm + aMonth.getTime() - now.getTime();
				} else {
					rm = rm + (long)rangeAmount * rangeMultiplier * 1000;
				}
			}
			// The summed offsets become the end time for a duration or the milliseconds-before
			// value for a reminder.
			if (action.equals("getduration")) endTime = new Date(rm);
			if (action.equals("getremindtime")) remindBefore = rm;
		} else if (!eventUntil.equals("")) {
			// An "until" phrase is parsed like a start time; if it cannot be read, the default
			// duration is used instead.
			endTime = parseStartTime(rps);
			// Days are then added until the end is not before the start, so a 22:00 start with
			// "until 1 am" ends at 01:00 the next day.
			if (endTime == null) endTime = new Date(eventStart + getDefaultDuration() * 60 * 1000); //Add default duration minutes
			while(endTime.before(startTime)) endTime.setDate(endTime.getDate() + 1); //roll to the next day until it is after the start
		} else {
			// No amount and no phrase means the default duration for an event and no reminder for
			// the reminder question.
			if (action.equals("getduration")) endTime = new Date(eventStart + getDefaultDuration() * 60 * 1000); //Add default duration minutes
			if (action.equals("getremindtime")) remindBefore = 0;
		}
		return false; //Continue listening after the parse.
	}

	//Collect the attendees through the input from the rps and the contacts DB
	public boolean collectAttendees(RuleParse rps) {
		// Adds the spoken contact and every member of a spoken group; a contact counts when it has
		// an email entry, or whenever emails are not required, and addedIds keeps repeats out;
		// returns true when at least one candidate was accepted or already present.
		boolean processed = false;
		String attendee = (String)parser.getTag("ID",rps);
		String attendeeGroupID = (String)parser.getTag("groupID",rps);
		String displayName = parent.contactManager.getDisplayName(attendee);
		//first check if the provided contact exists in the contacts database.
		if (!attendee.equals("")) {
			// The email rows are narrowed to the one matching the contact's lookup key before
			// checking whether any exist.
			ArrayList entries = parent.contactManager.getEmails(attendee);
			retainMatchingEntry(attendee,entries);
			if (entries.size() > 0) {
				if (!addedIds.contains(attendee)) {
					attendees.add(new String[] {attendee, displayName});
					addedIds.add(attendee);
				}
				processed = true;
			}  
			// When emails are optional the contact is added without one; its email is looked up
			// again at creation and left empty if none is found.
			if (processed == false && !isEmailRequired()) {
				if (!addedIds.contains(attendee)) {
					attendees.add(new String[] {attendee, displayName});
					addedIds.add(attendee);
				}
				processed = true;				
			} //Add even if no email exists when emails are not required.
		}
		if (!attendeeGroupID.equals("")) {
			ArrayList entries = parent.groupManager.getMembers(attendeeGroupID);
			Iterator iterator = entries.iterator();
			while(iterator.hasNext()) {
				// Group rows carry the contact id in element 1 and the display name in element 2.
				String[] groupEntry = (String[])iterator.next();
				ArrayList check = parent.contactManager.getEmails(groupEntry[1]);
				retainMatchingEntry(groupEntry[1],check);
				if (check.size() > 0) {
					if (!addedIds.contains(groupEntry[1])) {
						attendees.add(new String[] {groupEntry[1], groupEntry[2]});
						addedIds.add(groupEntry[1]);
					}
					processed = true;
				}  
				if (processed == false && !isEmailRequired()) {
					if (!addedIds.contains(groupEntry[1])) {
						attendees.add(new String[] {groupEntry[1], groupEntry[2]});
						addedIds.add(groupEntry[1]);
					}
					processed = true;				
				} //Add even if no email exists when emails are not required.
			}
		}
		return processed;
	}

	public boolean handleCreateEvent(RuleParse rps, String utterance) {
		// For a follow-up answer the rule name names the question being answered (addattendee,
		// getsubject, getlocation and so on); each branch below handles one of them and the chain
		// after them asks for the next missing detail.
		String question = rps.getRuleName().getSimpleRuleName();
		String action = (String)parser.getTag("action", rps);
		String responseId = (String)parser.getTag("responseID", rps);
		String resp = (String)parser.getTag("item", rps);
		// The pending prompt is cleared each turn and set again only while attendees are being
		// asked for.
		ActivityMain.pendingPrompt = null;
		String completeEvent = (String)parser.getTag("finishEvent",rps);
		// "finish" fills every missing detail with a default and clears the question, so the chain
		// below finds everything set and goes on to create the event.
		if (completeEvent.equals("true")) {
			pendingAction = null; //Forget the sub rule we have been using
			parser.setSubRule(this, null);
			eventInProgress = true;
			if (location == null) { 
				location = ""; //Override location to default.
			} 
			if (startTime == null) {
	    		startTime = new Date();
	    		startTime.setSeconds(0);
	    		// The default start is the next whole hour: at 14:37 it becomes 15:00, and at
	    		// 23:37 setHours(24) rolls over to 00:00 the next day.
	    		startTime.setHours(startTime.getHours() + 1); //Default to an hour from now.
	    		startTime.setMinutes(0); //Default to the beginning of the hour.
			} if (endTime == null) {
        		endTime = new Date(startTime.getTime() + getDefaultDuration() * 60 * 1000); //Add default duration
			} if (recurrenceRule == null) {
				recurrenceRule = "";
			} if (remindBefore < 0) {
        		remindBefore = getDefaultRemindBefore() * 60 * 1000;   //Default reminder time before the event.
			} if (descriptions.size() == 0) {
				descriptions.add("");
			}
			// With no question left, none of the answer branches below run.
			question = ""; //Nothing more to ask if the user is done.
		}
		if (question.equals("addattendee")) {
			String theAttendee = (String)parser.getTag("attendee",rps);
			// An unrecognized attendee repeats the attendee prompt and keeps the question active.
			if (theAttendee.equals("unknown")) {
				this.response = getResponse(modeName + "/" + responseId,13);
				pendingAction = question; //Indicate we need to look for the details of the event
				parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
				responseMode = this.modeIdentifier;
				ActivityMain.pendingPrompt = getResponse(modeName + "/" + responseId,13);
				return true;
			} else if (theAttendee.toLowerCase().equals("done")) {
				// "done" ends the attendee stage and lets the chain ask for the next detail.
				pendingAction = null;
				parser.setSubRule(this, null);
			} else {
				String contactName = (String)parser.getTag("ID",rps);
				if (!contactName.equals("")) {
					// Several contacts matching the spoken name are listed for the user to pick;
					// this turn then returns false with the response and utterance cleared, so the
					// caller says nothing more, and listItemSelected resumes the dialog from
					// pendingRule.
					String matchingIDs = (String)parser.getTag("IDs",rps);
					if (!matchingIDs.equals("")) {
						parent.contactManager.getDisplayName(contactName);
						pendingRule = question; //set the next rule to handle the selection of contact
						parent.displayText(this.utterance, 1);	       			    	
						this.response = getResponse(modeName + "/" + responseId, 22);
						String theName = (String)parser.getTag("contactname", rps);
			        	this.response = this.response.replace("&contactname",theName);
						parent.speak(this.response,0);
						contacts = displayContactSelector(matchingIDs, "SelectContact");
						this.responseMode = 0;
						this.response = "";
						this.utterance = "";
	            		return false; //Nothing more to do, we are waiting for the contact to be selected.						
					}
				}
				String contactGroupID = (String)parser.getTag("groupID",rps);
				// Response 15 or 16 reports that the contact or the group gave no usable attendee,
				// 7 is used once there is more than one attendee and 6 for the first; either way
				// the attendee question stays open for more names.
				if (!collectAttendees(rps)) {
					if (contactGroupID.equals("")) {
						this.response = getResponse(modeName + "/" + responseId, 15);
					} else {
						this.response = getResponse(modeName + "/" + responseId, 16);
					}
				} else if (attendees.size() > 1) {
					this.response = getResponse(modeName + "/" + responseId, 7);					
				} else {
					this.response = getResponse(modeName + "/" + responseId, 6);					
				}
				pendingAction = question; //Indicate we need to look for the details of the event
				parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
				responseMode = this.modeIdentifier;
				ActivityMain.pendingPrompt = getResponse(modeName + "/" + responseId,13);
				return true;
			}
		}
	    if (question.equals("getsubject")) {
			String theSubject = (String)parser.getTag("eventSubject",rps);
			// An accepted subject is read back and the same question stays open, so the subject
			// can be replaced; "done" or an answer starting with "ok" moves on to the chain.
			if (!theSubject.equals("") && !theSubject.startsWith("ok") && !theSubject.toLowerCase().equals("done")) {
				this.subject = TextUtil.tidyText(theSubject);
				this.response = subject + ". " + getResponse(modeName + "/" + responseId, 18);  //Read back the subject
				pendingAction = question; //Indicate we need to look for the details of the event
				parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
				responseMode = this.modeIdentifier;
				return true;
			}
		}
		if (question.equals("getlocation")) {
			String theLocation = (String)parser.getTag("eventLocation",rps);
			if (!theLocation.equals("") && !theLocation.toLowerCase().equals("done")) {
				// "skip" stores an empty location, which is turned into null when the event is
				// added, and moves on.
				if (!theLocation.toLowerCase().toLowerCase().equals("skip")) { 
					this.location = TextUtil.tidyText(theLocation);
					this.response = this.location + ". " + getResponse(modeName + "/" + responseId, 18);  //Read back the location
					pendingAction = question; //Indicate we need to look for the details of the event
					parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
					responseMode = this.modeIdentifier;
					return true;
				}
				this.location = "";
			}
		}
		if (question.equals("getstarttime")) {
			String restime = (String)parser.getTag("onphrase",rps);
			if (!restime.equals("")) {
				startTime = parseStartTime(rps);
				// An unreadable start time keeps the same question active and asks again.
				if (startTime == null) {
					pendingAction = question; //Indicate we need to look for the details of the event
					parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
					responseMode = this.modeIdentifier;
					return true;
				}
			}
		}
		if (question.equals("getfrequency")) {
			String freq = (String)parser.getTag("recurringFrequency",rps);
			// Answering with no frequency stores an empty rule, which marks the question as
			// answered, unlike null.
			recurrenceRule = ""; //Default to no recurrence.
			if (!freq.equals("")) {
				// The spoken frequency is upper-cased into the rule, so "weekly" gives
				// "FREQ=WEEKLY".
				recurrenceRule = "FREQ=" + freq.toUpperCase();
				freq.equals("weekly");
			}
		}
		if (question.equals("getduration") || question.equals("getremindtime")) {
			//Determine the duration of the event or the reminder time.
			boolean needMore = false;
			// "skip" for the reminder stores 0, which means no alarm is added to the event.
			if (question.equals("getremindtime") && resp.toLowerCase().equals("skip")) {
	    		remindBefore = 0;
   			} else {
				needMore = parseDurationOrReminder(question,rps,responseId); 
   			}
			if (needMore) return true;
		}
		if (question.equals("getdescription")) {
			String details = (String)parser.getTag("eventDescription",rps);
			if (!details.equals("")) {
				if (!details.toLowerCase().equals("done")) {
					// "again" or "try again" drops the last description line and asks again, with
					// a different prompt when no line was stored yet.
					if (details.toLowerCase().equals("again") || details.toLowerCase().equals("try again")) {
						if (descriptions.size() > 0) {
							descriptions.remove(descriptions.size() - 1);
							this.response = getResponse(modeName + "/" + responseId, 3);
							pendingAction = question; //Indicate we need to look for the details of the event
							parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
							responseMode = this.modeIdentifier;
				    	} else {
				        	this.response = getResponse(modeName + "/" + responseId, 5);
							pendingAction = question; //Indicate we need to look for the details of the event
							parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
							responseMode = this.modeIdentifier;				        	
				    	}
						return true;
					}
					// Each accepted line is capitalized, appended and read back, and the question
					// stays open for more lines until "done".
					details = TextUtil.capitalize(details);
					descriptions.add(details);
					this.response = details + ". " + getResponse(modeName + "/" + responseId, 4);
					pendingAction = question; //Indicate we need to look for the details of the event
					parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
					responseMode = this.modeIdentifier;
					return true;
				} else { //The user is done with the description.
					// Finishing without any line stores one empty line, so the chain treats the
					// description as answered.
					if (descriptions.size() == 0) descriptions.add("");	//done with none said leaves it empty
					pendingAction = null;
					parser.setSubRule(this, null);
				}
			}
		}
		//Process the input information and create the event
		if (action.equals("CreateEvent")) {
			//Reset all of the event details and then ask for the missing ones step by step.
			subject = null;
			// Every detail of a previous event is reset here so nothing carries over into a new
			// request.
			descriptions = new ArrayList();
			startTime = null;
			endTime = null;
			remindBefore = -1;
			location = null;
			recurrenceRule = null;
			addedIds = new ArrayList();
			attendees = new ArrayList();
			eventInProgress = false;
			allDayFlag = 0;
			setAlarm = "";
			responseMode = this.modeIdentifier;
			String quickEvent = (String)parser.getTag("quickEvent", rps);
			String eventSubject = (String)parser.getTag("eventType", rps);
			// A spoken event type becomes the title, formatted by TextUtil.formatTitle.
			if (!eventSubject.equals("")) subject = TextUtil.formatTitle(eventSubject, true);
			String theAttendee = (String)parser.getTag("IDs",rps);
			// When the grammar already matched several contacts through IDs, attendees are not
			// collected here but through the attendee question later.
			if (theAttendee.equals("")) collectAttendees(rps);
			String restime = (String)parser.getTag("onphrase",rps);
			String eventTimeUnit = (String)parser.getTag("TimeUnit",rps);
			// The start time is parsed only when a date phrase or time unit was heard; otherwise
			// startTime stays null and the dialog asks for the subject first.
			if (!restime.equals("") || !eventTimeUnit.equals("")) {
				//Only process the start time if an on phrase or time unit exists.
				startTime = parseStartTime(rps);
			}
			String abbrieviatedPrompt = currentState.getSetting("CalendarAbbreviatedPrompt");
			if (startTime != null) {
				if (endTime == null) {
					// When the utterance gave only a start phrase, the "until" branch parses that
					// same phrase again, so the end equals the start and the 10-second check below
					// clears it, which makes the chain ask for a duration.
					parseDurationOrReminder("getduration",rps, "Calendar"); //Try to determine the duration of the event.					
					if (endTime.getTime() - startTime.getTime() < 10000) {
						endTime = null; //Ask for the value if the end is too close to the start.
					}
				}
				// A quick event takes defaults for every missing detail and goes straight to
				// creation without follow-up questions.
				if (quickEvent.equals("true")) {
					pendingAction = null; //Forget the sub rule we have been using
					parser.setSubRule(this, null);
					eventInProgress = true;
					if (location == null) { 
						location = ""; //Override location to default.
					} 
					if (endTime == null) {
		        		endTime = new Date(startTime.getTime() + getDefaultDuration() * 60 * 1000); //Add default duration
					} if (recurrenceRule == null) {
						recurrenceRule = "";
					} if (remindBefore < 0) {
		        		remindBefore = getDefaultRemindBefore() * 60 * 1000;   //Default reminder time before the event.
					} if (descriptions.size() == 0) {
						descriptions.add("");
					}
				} else {
					// A missing setting or "No" gives the full prompt (response 21 followed by 6);
					// any other value gives only the short prompt 6.
					if (abbrieviatedPrompt != null && !abbrieviatedPrompt.equals("No")) {
			    		this.response = getResponse(modeName + "/" + responseId, 6);
					} else {
						this.response = getResponse(modeName + "/" + responseId, 21) + " " + getResponse(modeName + "/" + responseId, 6);
					}
					// The dialog continues with the attendee question, and the remaining details
					// are asked one by one on later turns.
					pendingAction = "addattendee"; //Indicate we need more details before continuing...
					ActivityMain.pendingPrompt = getResponse(modeName + "/" + modeName,13);
					eventInProgress = true;
					parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
					responseMode = this.modeIdentifier;
					return true;
				}
			} else {
				// Without a start time the dialog asks for the title first, with &title filled
				// from any spoken event type.
				if (abbrieviatedPrompt != null && !abbrieviatedPrompt.equals("No")) {
		    		this.response = getResponse(modeName + "/" + responseId, 33);
				} else {
		    		this.response = getResponse(modeName + "/" + responseId, 0);
				}
		        this.response = this.response.replace("&title", subject == null ? "" : subject);
				pendingAction = "getsubject"; //Indicate we need to look for the details of the event
				parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
				responseMode = this.modeIdentifier;
				return true;
			}
		} else if (!eventInProgress) {
    		// The chain asks for one missing detail per turn in a fixed order: attendees,
    		// location, start time, duration, frequency, reminder, description; each step returns
    		// true so the caller stops processing other parses.
    		this.response = getResponse(modeName + "/" + responseId, 6);
			pendingAction = "addattendee"; //Indicate we need more details before continuing...
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			ActivityMain.pendingPrompt = getResponse(modeName + "/" + modeName,13);
			eventInProgress = true;
			return true;
		} else if (location == null) {
    		// A null location means not asked, while an empty string means skipped.
    		this.response = getResponse(modeName + "/" + responseId, 2);
			pendingAction = "getlocation"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			return true;		
	    } else if (startTime == null) {
    		this.response = getResponse(modeName + "/" + responseId, 8);
			pendingAction = "getstarttime"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			return true;			
		} else if (endTime == null) {
    		this.response = getResponse(modeName + "/" + responseId, 9);
			pendingAction = "getduration"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			return true;			
		} else if (recurrenceRule == null) {
    		this.response = getResponse(modeName + "/" + responseId, 20);
			pendingAction = "getfrequency"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			return true;						
		} else if (remindBefore < 0) {
    		this.response = getResponse(modeName + "/" + responseId, 19);
			pendingAction = "getremindtime"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			return true;			
		} else if (descriptions.size() == 0) {
    		// Only the description question turns on free-form mode in the parser, since the
    		// description is open text.
    		this.response = getResponse(modeName + "/" + responseId, 1);
			pendingAction = "getdescription"; //Indicate we need to look for the details of the event.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			parser.setFreeForm(true);
			responseMode = this.modeIdentifier;
			return true;
		} 
		//All of the details are known so create the event.
		responseMode = 0;
		// All details are known here; the success template is loaded before creation and the
		// sub-rule is cleared so the dialog ends.
		this.response = getResponse(modeName + "/" + responseId, 10);
   		pendingAction = null;
   		parser.setSubRule(this, null);
		try {
		    ArrayList calendars = calendarProvider.getCalendars();
		    // With no calendar on the device nothing can be created and response 12 is given.
		    if (calendars.size() == 0) {
				this.response = getResponse(modeName + "/" + responseId, 12);
		        return true;
		    }
			// The first calendar is used unless a default events calendar is set.
			CalendarInfo c = (CalendarInfo)calendars.get(0);
			String calId = c.id;
			String calName = c.name;
			if (defaultEventsCalendarId != null && !defaultEventsCalendarId.equals("")) {
				calId = defaultEventsCalendarId;
				calName = calendarProvider.getCalendarName(calId);
			}
			// An alarm is requested only for a reminder time above zero.
			int hasAlarm = remindBefore > 0 ? 1 : 0;
			if (location.equals("")) location = null; //Null since there is no location.
			// Builds {display name, email} rows for the provider: each email row containing "@"
			// gives one row, so a contact with two addresses gives two, and a contact with none
			// gives one row with an empty email.
			ArrayList theattendee2 = new ArrayList();
			Iterator iterator = attendees.iterator();
			while(iterator.hasNext()) {
				String[] anAttend = (String[])iterator.next();
				ArrayList entries = parent.contactManager.getEmails(anAttend[0]);
				retainMatchingEntry(anAttend[0],entries);
				Iterator iter = entries.iterator();
				boolean hasEmail = false;
				while(iter.hasNext()) {
					String anEmail = ((String[])iter.next())[0];
					if (anEmail.contains("@")) {
						theattendee2.add(new String[] {anAttend[1],anEmail});
						hasEmail = true;
					}
				}
				if (!hasEmail) {
					theattendee2.add(new String[] {anAttend[1],""});
				}
			}
			if (endTime == null) {
        		endTime = new Date(startTime.getTime() + getDefaultDuration() * 60 * 1000); //Add default duration
			}
			// The joined description lines, the start and end in milliseconds, the all-day flag,
			// the recurrence rule, the attendee rows and remindBefore are handed to the provider
			// in one call.
			Uri id = calendarProvider.addEvent(calId, subject, TextUtil.join(descriptions), location, startTime.getTime(),endTime.getTime(), allDayFlag, 0, 0, 0, hasAlarm, recurrenceRule, theattendee2, remindBefore);
			// A null result means the event was not added, and the failure text names the calendar
			// that was tried.
			if (id == null) {
				this.response = getResponse(modeName + "/" + responseId, 11);
				this.response = this.response.replace("&calname",calName);
				return true;
			}
			// Attendees and the reminder are added only after the new event can be read back; the
			// reminder is given in whole minutes, so 900000 ms becomes 15.
			if (!id.equals(Uri.parse(""))) {
				ArrayList theEvents = calendarProvider.getEvents(id,null,null,1,0L,0L);
				if (theEvents.size() > 0) {
					CalendarEvent created = (CalendarEvent)theEvents.get(0);
					if (created.id.length() < 10) {
						iterator = theattendee2.iterator();
						while(iterator.hasNext()) {
							String[] anAttend = (String[])iterator.next();
							Uri attendId = calendarProvider.addAttendee(created.id, anAttend[0], anAttend[1], 3, 1, 2);
	            			if (attendId == null) {
	    		        		parent.logMessage("Failed to add attendee: " + anAttend[0] + ":" + anAttend[0]);								
	            			}
	        			}
						if (remindBefore > 0) {
							long eventID = Long.parseLong(id.getLastPathSegment());
							Uri alarmId = calendarProvider.addReminder(eventID, (int)(remindBefore / (60 * 1000L)), 1);
			    			if (alarmId == null) {
			    		        parent.logMessage("Failed to add reminder");
			    			}
						}
	        		}
				} else {
	        		parent.logMessage("Failed to find newly created event");					
				}
			}
       		// The confirmation uses the same date wording as reminders: "on March 5" for a one-off
       		// event, or the recurrence phrase followed by the first date.
       		this.response = subValues(this.response, rps); //substitute sub parameters
			Date atTime = startTime;
			String whatMonth = TextUtil.capitalize(monthNames[atTime.getMonth()]);
			if (recurrenceRule == null || recurrenceRule.equals("")) {
                this.response = this.response.replace("&date", "on " + whatMonth + " " + Integer.toString(atTime.getDate()));
			} else {
				String redate = "";
				int dayOfWeek = atTime.getDay();
            	if (recurrenceRule.contains("DAILY")) {
            		redate = "daily beginning ";
            	} else if(recurrenceRule.contains("MO,TU,WE,TH,FR")) {
            		redate = "every week day beginning ";
            	} else if(recurrenceRule.contains("WEEKLY")) {
            		redate = "on " + weekdayNames[dayOfWeek] + "'s weekly beginning ";
            	} else if(recurrenceRule.contains("MONTHLY")) {
            		redate = "monthly beginning ";
            	} else if(recurrenceRule.contains("YEARLY")) {
            		redate = "yearly beginning ";
            	}
            	this.response = this.response.replace("&date", redate + whatMonth + " " + Integer.toString(atTime.getDate()));	            	
			}
       		String atTimeString = TextUtil.formatTime(atTime, TextUtil.TIME_FORMAT);
       		this.response = this.response.replace("&time", atTimeString);
			// Pronouns in the title are turned around for reading back, e.g. "My review" becomes
			// "Your review".
			String todossomething = (subject == null ? "" : subject).replace("My ","Your ").replace("I ", "you ");	
       		this.response = this.response.replace("&dosomething", todossomething);
       		//Display the calendar name to help the user understand the data that was added.
       		this.response = this.response.replace("&calname",c.name);
       		parent.refreshCalendar();
		} catch (Exception ex) {
       		parent.reportException(ex);
       		return false;
		}
		return true;
	}

	/**
	 * Only "current" is replaced, by the name of today's month; any other value, including an
	 * empty one, comes back unchanged.
	 */
	public String resolveMonthName(String monthName) {
		if (monthName.equals("current")) { 
			Date now = new Date();
			monthName = monthNames[now.getMonth()];
		}
		return monthName;
	}

	/**
	 * Passing null rather than "" stops parseDateTime from taking missing parts from matchStart;
	 * the move dialog passes "" when asking for the new time.
	 */
	public Date parseStartTime(RuleParse rps) {
		return parseDateTime(rps,null);
	}

	/**
	 * Replaces entries with the memos whose status is not "C", so taps on the shown list index the
	 * same rows; a memo dated today is shown with its time only.
	 */
	public void listActiveMemos() {
		entries = memoStore.getEntries("( EntryStatus is null OR EntryStatus != 'C' )", null);
		ArrayList results = new ArrayList();
		Iterator iterator = entries.iterator();
		while(iterator.hasNext()) {
			String[] entry = (String[])iterator.next();
			String memoDetails = "";
			Date atTime = TextUtil.parseDate(entry[3]);
			if (!TextUtil.isToday(atTime)) {
                String month = TextUtil.capitalize(monthNames[atTime.getMonth()]);
                memoDetails = memoDetails + "On " + month + " " + Integer.toString(atTime.getDate()) + " ";
			}
			String timeString = TextUtil.formatTime(atTime, TextUtil.TIME_FORMAT);
			memoDetails = memoDetails + "At " + timeString + " ";
			memoDetails = memoDetails + entry[1];
			results.add(memoDetails);
		}
		if (entries.size() > 0) {
			parent.displayText("These are your active memos:",2);
			parent.displayList(results,6,this,"Memo");
		} else {
			parent.displayText("You have no active memos at this time",2);
		}
	}

	//Determine the appropriate event to move or cancel based on the current time and the search params given
	public boolean handleMoveOrCancel(RuleParse rps, String utterance) {
		// Always returns true, so the caller stops after it; when a follow-up is needed it sets
		// pendingAction and the details sub-rule again after clearing them here.
		String question = rps.getRuleName().getSimpleRuleName();
		String responseId = (String)parser.getTag("responseID", rps);
		String eventType = (String)parser.getTag("eventType", rps);
		ActivityMain.pendingPrompt = null;
		this.responseMode = 10000;
		pendingAction = null; //Forget the sub rule we have been using
		parser.setSubRule(this, null);
		// A follow-up with the new time uses suffix "", so a day given without a clock time keeps
		// the original event's time from matchStart.
		if (question.equals("getstarttime")) {
			String restime = (String)parser.getTag("onphrase",rps);
			if (!restime.equals("")) {
				startTime = parseDateTime(rps,"");
				if (startTime == null) {
					pendingAction = question; //Indicate we need to look for the details of the event
					parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
					responseMode = this.modeIdentifier;
					return true;
				}
			}
		}
		// Only "true" deletes the selected event; a result of 1 counts as success, and any other
		// answer leaves the event in place with response 29.
		if (question.equals("confirmrequest")) {
			String confirmRequest = (String)parser.getTag("confirmRequest",rps);
			if (confirmRequest.equals("true")) {
				int result = calendarProvider.deleteEvent(selectedEvent, "_id = ?", new String[] { selectedEvent.id } );
				if (result == 1) {
					String event = TextUtil.capitalize(selectedEvent.title.trim()).replace("My ","Your ").replace("I ", "you ");
					this.response = getResponse(modeName + "/" + responseId, 30);
	        		this.response = this.response.replace("&dosomething", event);
					parent.refreshCalendar();
				} else {
					this.response = getResponse(modeName + "/" + responseId, 31);
				}
			} else {
				this.response = getResponse(modeName + "/" + responseId, 29);				
			}
		} else {
			this.responseMode = 10000;
			String onphrase = (String)parser.getTag("onphrase",rps);
			String onphrase1 = (String)parser.getTag("onphrase1",rps);
			//Check if we have an event at the given time
			if (!question.equals("getstarttime") && !onphrase.equals("") && eventType.equals("")) {
				Date onTime = parseStartTime(rps);
				if (onTime == null) return true;
				long milisecs = onTime.getTime();
				events = calendarProvider.findEvents(null, null, null, 1, milisecs, milisecs + 60*1000L, null, null, null);
				if (events.size() > 0) {
					matchStart = ((CalendarEvent)events.get(0)).begin;
					selectedEvent = (CalendarEvent)events.get(0); 
				}
			} 
			//Then search by type within the next month or the given day.
			if (matchStart == null && !eventType.equals("")) {
				long searchStart = System.currentTimeMillis();
				Date searchEnd = new Date();
				searchEnd.setMonth(searchEnd.getMonth() + 1);
				if (!onphrase.equals("")) {
					Date tempStartTime = parseStartTime(rps);
					if (tempStartTime != null) {
						Date startTime1 = new Date(tempStartTime.getTime());
						Date now = new Date();
						//If the date has been set but the time has not been changed, search from the start of that day
						if ( (now.getYear() != tempStartTime.getYear() || now.getMonth() != tempStartTime.getMonth() || now.getDate() != tempStartTime.getDate()) && now.getHours() == tempStartTime.getHours() && now.getMinutes() == tempStartTime.getMinutes() ) { 
							startTime1.setHours(0);
							startTime1.setMinutes(0);
						}
						searchStart = startTime1.getTime();
						searchEnd = new Date(startTime1.getTime());
						searchEnd.setHours(23);
						searchEnd.setMinutes(59);
					}
				} 
				// Alarms and actions are stored as events titled 'Alarm' or 'Action', so they are
				// left out of event searches.
				String filterStr = "title != 'Alarm' AND title != 'Action'";
				// A single plural word loses its final s, so "meetings" matches titles with
				// "meeting"; quotes are doubled because the term goes inside a SQL string literal,
				// so "bob's" becomes "bob''s".
				if (eventType.endsWith("s") && !eventType.contains(" ")) {
					eventType = eventType.substring(0, eventType.length() - 1); //Remove the s of a plural
				}
				if (!eventType.equals("")) {
					eventType = eventType.replace("'","''");
					filterStr = filterStr + " AND (title LIKE '%" + eventType + "%')";
				} 
				ArrayList events1 = calendarProvider.findEvents(null, null, null, 1, searchStart, searchEnd.getTime(), filterStr, null, eventType);
				if (events1.size() > 0) {
					matchStart = ((CalendarEvent)events1.get(0)).begin;
					selectedEvent = (CalendarEvent)events1.get(0); 					
				} else {
					// If the typed search finds nothing, any event beginning in the first minute
					// of the searched range is taken.
					if (!question.equals("getstarttime") && !onphrase.equals("")) { //Fall back to the start of the search range
						events1 = calendarProvider.findEvents(null, null, null, 1, searchStart, searchStart + 60*1000L, null, null, null);
						if (events1.size() > 0) {
							matchStart = ((CalendarEvent)events1.get(0)).begin;
							selectedEvent = (CalendarEvent)events1.get(0); 							
						}
					}
				}
			}
			// The destination of "move X to Y" is read from the tags with suffix "1", which also
			// makes parseDateTime use the toTime tag as the clock time.
			if (!onphrase1.equals("")) {
				startTime = parseDateTime(rps,"1");
			}
			if (matchStart != null) {
				if (selectedEvent != null) {
					String summary = TextUtil.capitalize(selectedEvent.title.trim()).replace("My ","Your ").replace("I ", "you ");
					//Build the prompts.
					if (currentAction.equals("MoveEvent") && startTime == null) {
						// A move without a destination asks for the new start time and keeps
						// matchStart for the follow-up.
						this.response = getResponse(modeName + "/" + responseId, 26);
						this.response = this.response.replace("&dosomething", summary);
						pendingAction = "getstarttime";
						parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
						responseMode = this.modeIdentifier;
					} else if (currentAction.equals("CancelEvent")){
						// The cancel confirmation says "today" for an event on the current date,
						// otherwise the month and day, plus the time.
						this.response = getResponse(modeName + "/" + responseId, 28);
						Date atTime = matchStart;
						String whatMonth = TextUtil.capitalize(monthNames[atTime.getMonth()]);
						String atTimeString = TextUtil.formatTime(atTime, TextUtil.TIME_FORMAT);
						Date now = new Date();
						if (now.getYear() == atTime.getYear() && now.getMonth() == atTime.getMonth() && now.getDate() == atTime.getDate()) {
							this.response = this.response.replace("&date","today");
						} else {
							this.response = this.response.replace("&date", whatMonth + " " + Integer.toString(atTime.getDate()));						
						}
		        		this.response = this.response.replace("&time", atTimeString);
		        		this.response = this.response.replace("&dosomething", summary);
			    		pendingAction = "confirmrequest";
						parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
	    				responseMode = this.modeIdentifier;
					} else {
						//Keep the duration of the event when moving it.
						long delta =  selectedEvent.end.getTime() - selectedEvent.begin.getTime();
						// The original length is kept: an event from 10:00 to 11:30 moved to 14:00
						// ends at 15:30; updateEvent gets the old begin time from matchStart.
						selectedEvent.begin = startTime;
						selectedEvent.end = new Date(delta + startTime.getTime());
						
						int result = calendarProvider.updateEvent(selectedEvent, matchStart);
						if (result == 1) {
							this.response = getResponse(modeName + "/" + responseId, 24);
							Date atTime = startTime;
							String whatMonth = TextUtil.capitalize(monthNames[atTime.getMonth()]);
							String atTimeString = TextUtil.formatTime(atTime, TextUtil.TIME_FORMAT);
							Date now = new Date();
							if (now.getYear() == atTime.getYear() && now.getMonth() == atTime.getMonth() && now.getDate() == atTime.getDate()) {
								this.response = this.response.replace("&date","today");
							} else {
								this.response = this.response.replace("&date", whatMonth + " " + Integer.toString(atTime.getDate()));						
							}
			        		this.response = this.response.replace("&time", atTimeString);
			        		this.response = this.response.replace("&dosomething", summary);
			        		parent.refreshCalendar();
						} else {
				        	this.response = getResponse(modeName + "/" + responseId, 25);
						}							
					}
				} else {
					// Nothing matched: response 32 when no time was given, 23 when a time was
					// given.
					if (onphrase.equals("")) {
			        	this.response = getResponse(modeName + "/" + responseId, 32);										
					} else {
	        			this.response = getResponse(modeName + "/" + responseId, 23);					
					}
				} 
			} else {
				if (onphrase.equals("")) {
		        	this.response = getResponse(modeName + "/" + responseId, 32);										
				} else {
        			this.response = getResponse(modeName + "/" + responseId, 23);					
				}
			}
		}
		return true;
	}
	
	/**
	 * Cycles the default calendar through the list: it starts after the named calendar (or at the
	 * first when the name is empty) and skips ignored ones, so with A, B ignored and C, "A" gives
	 * C, "C" gives null, and an empty name then gives A again.
	 */
	public CalendarInfo findNextCalendar(String calName) {
		int i = 0;
		if (!calName.equals("")) {
			while(i < calendars.size() && !(((CalendarInfo)calendars.get(i)).name).equals(calName)) i++;
			// A name not in the list leaves i at the list size, so after this step no calendar is
			// returned.
			i++; //Advance to the next calendar
		}
		while(i < calendars.size()) {
			if (!isCalendarIgnored((CalendarInfo)calendars.get(i))) {
				return (CalendarInfo)calendars.get(i);
			} i++;
		}
		return null;
	}
	
	/**
	 * Builds a Date from now (seconds zeroed) by applying, in order: a relative offset, the clock
	 * time, weekday words, time-of-day words, the month, the day, roll-forward rules, the year and
	 * history; it returns null when a part cannot be read, usually after setting response, and
	 * also sets the timeUnit, rangeStart and endTime fields.
	 */
	public Date parseDateTime(RuleParse rps, String suffix) {
		// Both null and "" read the plain tags, but only a non-null suffix lets missing parts be
		// copied from matchStart.
		String tagSuffix = (suffix == null) ? "" : suffix;
		String action = (String)parser.getTag("action",rps);
		String dateReg = (String)parser.getTag("nextWeek" + tagSuffix,rps);
		String whatDay = (String)parser.getTag("onDay" + tagSuffix,rps);
		// "every monday" becomes "monday", while "every day", "everyday" and "every week day" all
		// end up as "today".
		if (whatDay.equals("everyday")) whatDay = "every day";
		if (whatDay.startsWith("every ")) {
			whatDay = whatDay.substring(6);
			if (whatDay.startsWith("week ")) whatDay = whatDay.substring(5);
		}
		if (whatDay.equals("day")) whatDay = "today"; //Convert day to today.
		String whatTime = (String)parser.getTag("timeOfDay" + tagSuffix,rps);
		String whatTimeToday = (String)parser.getTag("timeOfDayToday" + tagSuffix,rps);
		// A time of day such as "this evening" implies today; the "every " prefix is dropped here
		// because recurrence is decided elsewhere.
		if (!whatTimeToday.equals("")) {
			whatTime = whatTimeToday.replace("every ","");		
			whatDay = "today"; //Setting the time of day today implies a day.
		}
		String history = (String)parser.getTag("history" + tagSuffix,rps);
		String atMonth = (String)parser.getTag("onMonth" + tagSuffix,rps);
		boolean checkNextDay = false;
		// "every month" or "month" means the current month, and a day already passed then rolls
		// into next month.
		if (atMonth.startsWith("every ")) atMonth = atMonth.substring(6);
		if (atMonth.equals("month")) {
			atMonth = "current";
			checkNextDay = true;
		}
		atMonth = resolveMonthName(atMonth);
		String atDate = (String)parser.getTag("monthDay" + tagSuffix,rps);
		String atYear = (String)parser.getTag("yearNum" + tagSuffix,rps);
		// "every year" stands for the current year, getYear() + 1900.
		if (atYear.equals("every year")) {
			atYear = Integer.toString((new Date()).getYear() + 1900);
		}
		if (atDate.equals("every year")) atDate = "";
		// Any day value of 1900 or more is taken as the year and the day is cleared.
		if (atYear.equals("") && !atDate.equals("")) {
			//A day of the month of 1900 or more is really a year.
			try {
				int intYear = Integer.parseInt(atDate);
				if (intYear >= 1900) {
					atDate = "";
					atYear = Integer.toString(intYear);
				}
			} catch (Exception ex) {}
		}
		String atTime = (String)parser.getTag("atTime",rps);
		if (tagSuffix.equals("1")) {
			atTime = (String)parser.getTag("toTime",rps);
		}
		// A day value that also carries a time is split at its first space, e.g. "21 7:30 pm"
		// becomes day "21" and time "7:30 pm".
		if (atTime.equals("") && atDate.contains(" ")) {
			atTime = atDate.substring(atDate.indexOf(" ") + 1);
			atDate = atDate.substring(0, atDate.indexOf(" ")); //Split up the date and the time
		}
		atDate = atDate.replace(" at", "");
		atTime = normalizeSpeechTime(atTime);
		String toTime = normalizeSpeechTime((String)parser.getTag("toTime" + tagSuffix,rps));

		// A year value under 1900 is moved to the front of the clock time and cleared; a
		// non-numeric year is dropped.
		if (!atYear.equals("")) {
			try {
				int intYear = Integer.parseInt(atYear);
				if (intYear < 1900) {
					atTime = atYear + " " + atTime;	//A small number is part of the time
					atYear = "";
				}
			} catch (Exception ex) {
				atYear = "";
			}
		}
		Date orig = new Date();
		orig.setSeconds(0);
		Date reftime = new Date();
		reftime.setSeconds(0);
		
        // A relative phrase moves the reference time forward by the sum of its amounts, e.g. "in 2
        // hours 30 minutes" adds 7200000 + 1800000 = 9000000 ms to now.
        timeUnit = (String)parser.getTag("TimeUnit" + tagSuffix,rps);
        if (!timeUnit.equals("")) {
        	ArrayList theRanges = parser.getTagList("timeAmounts",rps);
        	ArrayList theAmounts = parser.getTagList("numberAmounts",rps);
    		rangeStart = (new Date()).getTime();
    		Iterator iterator = theRanges.iterator();
    		int rangeIndex = 0;
    		while(iterator.hasNext()) {
    			String unit = (String)iterator.next();
    			String rangeString = (String)theAmounts.get(rangeIndex++);
    			for(int i = 0; i < numberWords.length; i++) {
    				if (rangeString.equals(numberWords[i])) {
    					rangeString = Integer.toString(i + 1);
    					break;
    				}
    			}
    			int rangeAmount = 0;
    			try {
    				rangeAmount = Integer.parseInt(rangeString);
    			} catch (Exception ex) {
    				if (rangeString.equals("minute") || rangeString.equals("hour") ||  rangeString.equals("day") || rangeString.equals("week") || rangeString.equals("month")) {
    					rangeAmount = 1;
    					unit = rangeString;
    					rangeString = "1";
    					theRanges.clear();
    					theRanges.add(unit);
    					theAmounts.clear();
    					theAmounts.add("1");    					
    				} else {
    					// An amount that is neither a number nor a known unit leaves an error
    					// response and returns null.
    					this.response = getResponse(modeName + "/BasicReminder",3);
    		    		this.historyResponse = getResponse(modeName + "/BasicReminderHist",3);
    		    		this.response = subValues(this.response, rps); //substitute sub parameters
    		    		this.historyResponse = subValues(this.historyResponse, rps);
    		    		return null;
    				}
    			}
    			int rangeMultiplier = 1;
    			if (unit.startsWith("minute")) rangeMultiplier = 60;
    			if (unit.startsWith("hour")) rangeMultiplier = 60 * 60;
    			if (unit.startsWith("day")) rangeMultiplier = 60 * 60 * 24;
    			if (unit.startsWith("week")) rangeMultiplier = 60 * 60 * 24 * 7;
    			// A month offset uses the real span from now to the same clock time that many
    			// months on.
    			if (unit.startsWith("month")) {
    				//If the month is set as the time unit then move the date by the given number of months.
                    Date aMonth = new Date();
                    aMonth.setSeconds(0);
                    aMonth.setMonth(aMonth.getMonth() + rangeAmount);
                    aMonth = rollBackToMonth(aMonth, aMonth.getMonth() + 1);
                    rangeStart = rangeStart + aMonth.getTime() - orig.getTime();
				} else {
		    		rangeStart = rangeStart + (long)rangeAmount * rangeMultiplier * 1000;
				}
    		}
    		reftime = new Date(rangeStart);
    	}
		// The clock time is read as a number without spaces or colons, after dropping a trailing
		// am or pm word, so "7:45 pm" reads as 745, i.e. hour 7 and 45 minutes.
		if (!atTime.equals("")) {
			//Parse the time - if it cannot be parsed there is no date.
			try {
				int atTimeNum;
				int spacePos = atTime.lastIndexOf(" ");
				if (spacePos > 0 && atTime.endsWith("m")) {
					atTimeNum = Integer.parseInt(atTime.substring(0, spacePos).replace(" ", "").replace(":",""));
				} else {
					atTimeNum = Integer.parseInt(atTime.replace(" ", "").replace(":",""));
				}
				// A value under 20 is a bare hour, so "7" becomes 700, while "1400" stays 14:00.
				if (atTimeNum < 20) atTimeNum *= 100;
				int hour = atTimeNum / 100;
				int mins = atTimeNum % 100;
				if (hour == 12 && atTime.endsWith("am")) {
					hour = 0;
				}
				// The hour is used as said when no time-of-day word (or only "morning") was given
				// and pm was not said, or when it is already 12 or more; otherwise 12 is added, so
				// "8" in the evening or "7 pm" become 20:00 and 19:00.
				if (((whatTime.equals("") || whatTime.equals("morning")) && !atTime.endsWith("pm")) || hour >= 12) {
					reftime.setHours(hour);
				} else {
					reftime.setHours(hour + 12); //Move to 24 hour format
				}
				reftime.setMinutes(mins);
				// getTimezoneOffset() is UTC minus local time in minutes, e.g. -60 one hour east
				// of UTC, so 14:00 universal time becomes 15:00 local.
				if (atTime.endsWith("zm")) {
					reftime.setMinutes(reftime.getMinutes() - reftime.getTimezoneOffset());
				}
			} catch (Exception ex) {
				return null;
			}
		} else {
			// With no clock time, a suffixed parse keeps the clock time of the matched event.
			if (suffix != null && matchStart != null) {
				reftime.setHours(matchStart.getHours());
				reftime.setMinutes(matchStart.getMinutes());
				reftime.setSeconds(matchStart.getSeconds());
			}
		}
		if (!whatDay.equals("")) {
			// "next" or "last" first shifts the date by seven days; the date then moves forward to
			// the named weekday, so on a Wednesday "friday" is 2 days on and "next friday" 9 days
			// on.
			if (dateReg.equals("next")) {
				reftime.setDate(reftime.getDate() + 7);
			} if (dateReg.equals("last")) {
				reftime.setDate(reftime.getDate() - 7);
			} int i = 0;
			// The counter i is the getDay() value of the weekday name being compared.
			for (String dayName : weekdayNames) {
				if (whatDay.equals(dayName)) {
					while(reftime.getDay() != i) {
						reftime.setDate(reftime.getDate() + 1);
					}
				} 
				i++;
			}
			if (whatDay.equals("tomorrow")) {
				reftime.setDate(reftime.getDate() + 1);
			} if (whatDay.equals("yesterday")) {
				reftime.setDate(reftime.getDate() - 1);
			}
		}
		if (atTime.equals("")) {
			// Without a clock time, morning, afternoon, evening and night start at 6:00, 12:00,
			// 18:00 and 21:00.
			if (whatTime.equals("morning")) {
				reftime.setHours(6);
				reftime.setMinutes(0);
			} else if (whatTime.equals("afternoon")){
				reftime.setHours(12);
				reftime.setMinutes(0);
			} else if (whatTime.equals("evening")){
				reftime.setHours(18);
				reftime.setMinutes(0);
			} else if (whatTime.equals("night")){
				reftime.setHours(21);
				reftime.setMinutes(0);
			}
		}
		// "next" or "last" with a month moves to the following or previous year.
		if (!atMonth.equals("")) {
			if (dateReg.equals("next")) {
				reftime.setYear(reftime.getYear() + 1);
			} if (dateReg.equals("last")) {
				reftime.setYear(reftime.getYear() - 1);
			}
			// i counts forward from the current month to the named one, so a month earlier in the
			// year ends with i of 12 or more; e.g. in October, "february" stops at 13.
			int i = reftime.getMonth(); //Move forward from the current month to the named one
			while (atMonth.equals(monthNames[i % 12]) == false) i++;
			// A named month not before the current one is simply set in the current year.
			if (reftime.getMonth() <= (int)(i % 12)) {
				reftime.setMonth(i);
				reftime = rollBackToMonth(reftime,i);
			} else if (!action.equals("BasicLookup") && !action.equals("DiaryMemoLookup")) {
				if (reftime.getMonth() < (new Date()).getMonth()) {
					reftime.setMonth(i + 12);
					reftime = rollBackToMonth(reftime,i);
				} else {
					reftime.setMonth(i);
					reftime = rollBackToMonth(reftime,i);
				}
			} else if (!history.equals("true") && !action.equals("DiaryMemoLookup")) {
				reftime.setMonth(i);
				reftime = rollBackToMonth(reftime,i);	
			} else {
				// Calendar lookups asking about the past, and all diary and memo lookups, take the
				// earlier month in the current year instead.
				reftime.setMonth(i - 12);
				reftime = rollBackToMonth(reftime,i);
			}
		}
    	if (!atDate.equals("")) {
    		String atDate1 = "";
    		int i = 0;
    		// Ordinal words give the day directly; otherwise only the digits are kept, so "21st"
    		// becomes "21".
    		for (String ordinal : ordinalWords) {
				if (atDate.equals(ordinal)) atDate1 = Integer.toString(i + 1);
				i++;
			}
			if (atDate1.equals("")) {
				//Keep only the digits so that 1st becomes 1
				char[] chars = atDate.toCharArray();
				for(char digit : chars) {
					if (digit >= '0' && digit <= '9') {
						atDate1 = atDate1 + digit;
					}
				} 	
    		}
			// An unreadable day leaves the BasicLookup response 5 and returns null.
			try {
				//Roll to the next month if the day is before now and the month was given as 'month'
				reftime.setDate(Integer.parseInt(atDate1));
				// For "the 5th of the month" said on the 20th, the 5th has passed, so next month's
				// 5th is used.
				if (checkNextDay && reftime.before(orig)) {
					reftime.setMonth(reftime.getMonth() + 1);
					reftime = rollBackToMonth(reftime,reftime.getMonth() + 1);
				}
			} catch (Exception ex) {
				this.response = getResponse(modeName + "/BasicLookup",5);
	    		this.response = subValues(this.response, rps); //substitute sub parameters
	    		return null;    				
			}
    	} else if (!atMonth.equals("")) {
			// A reminder needs a day, so a month without one leaves response 7 and returns null,
			// while lookups start from the 1st of the month.
			if (action.equals("BasicReminder") || action.equals("")) {
	        	this.response = getResponse(modeName + "/BasicReminder",7);
				return null;
			}
			if (action.equals("BasicLookup") || action.equals("DiaryMemoLookup")) {
				reftime.setDate(1);
			}
		}
		//Check if a date was specified and check the time of day based on that time
    	if (whatDay.equals("") && atDate.equals("")) {
    		// When neither a weekday nor a day of the month was given, a suffixed parse takes the
    		// matched event's date.
    		if (suffix != null && matchStart != null) {
    			reftime.setYear(matchStart.getYear());
    			reftime.setMonth(matchStart.getMonth());
    			reftime.setDate(matchStart.getDate());
    		} else if (!atTime.endsWith("m") && reftime.getHours() < 12 && reftime.before(orig) && (action.equals("BasicReminder") || currentAction.equals("CreateEvent") || currentAction.equals("MoveEvent") || currentAction.equals("CancelEvent") || action.equals(""))) {
				// Otherwise a morning-range hour already passed today, said without am or pm,
				// moves forward: with a 12-hour format, "at 3" said at 14:30 becomes 15:00 today;
				// said at 16:00, or with a 24-hour format, it becomes 03:00 tomorrow.
				if (TextUtil.getTimeFormat().equals("hh:mm a") && (reftime.getHours() + 12) >= orig.getHours()) {
					reftime.setHours(reftime.getHours() + 12);
				} else {
					reftime.setHours(reftime.getHours() + 24);
				}
    		}
		}
		if (!atTime.equals("") && !atTime.endsWith("m")) {
			//Convert to am or pm after all the values are created
			if (reftime.getHours() < 12) {
				atTime = atTime + " am";
			} else {
				atTime = atTime + " pm";    					
			}
		} //Roll a passed time over to the next day for reminders and alarms
		// A one-off reminder, action or alarm whose time has already passed today moves to
		// tomorrow, e.g. "7 am" said at 20:00 fires at 07:00 the next day.
		if (recurrenceRule == null && !atTime.equals("") && reftime.before(orig) && ((action.equals("BasicReminder") && isReminder.equals("")) || (setAlarm != null && setAlarm.equals("true")) || (isReminder != null && isReminder.equals("true")))) {
			reftime.setDate(reftime.getDate() + 1);								    				
		}
		if (!atYear.equals("")) {
			try {
				int intYear = Integer.parseInt(atYear);
				// Date stores years since 1900, so the spoken year has 1900 subtracted; 1900 or
				// below gives response 8 and null.
				if (intYear > 1900) {
					intYear -= 1900;
					reftime.setYear(intYear);
				} else {
					this.response = getResponse(modeName + "/BasicLookup",8);
		    		this.response = subValues(this.response, rps); //substitute sub parameters
		    		return null;
				}
			} catch (Exception ex) {
				this.response = getResponse(modeName + "/BasicLookup",8);
	    		this.response = subValues(this.response, rps); //substitute sub parameters
	    		return null;    				
			}
		}
		// Looking back in history, a result that lies in the future is moved back one year.
		if (history.equals("true") && reftime.getTime() > orig.getTime() && !action.equals("DiaryMemoLookup")) {
			//Looking back in history so roll back a year.
			reftime.setYear(reftime.getYear() - 1);
			atYear = Integer.toString(reftime.getYear() + 1900);
		}
		// The end time is put on the same date as the result; a missing am or pm follows the
		// start, so "from 2 pm to 4" gives "4 pm", i.e. 16:00.
		if (!toTime.equals("")) {
			if (!toTime.endsWith("m")) {
				//Convert to am or pm after all the values are created
				if (reftime.getHours() < 12) {
					toTime = toTime + " am";
				} else {
					toTime = toTime + " pm";    					
				}
			} try {
				// endTime is a field, so this also sets the end of the event being edited; it
				// becomes null if the end cannot be read.
				endTime = new Date(reftime.getTime());
				int toTimeNum;
				int spacePos = toTime.lastIndexOf(" ");
				if (spacePos > 0 && toTime.endsWith("m")) {
					toTimeNum = Integer.parseInt(toTime.substring(0, spacePos).replace(" ", "").replace(":",""));
				} else {
					toTimeNum = Integer.parseInt(toTime.replace(" ", "").replace(":",""));
				}
				if (toTimeNum < 20) toTimeNum *= 100;
				int hour = toTimeNum / 100;
				int mins = toTimeNum % 100;
				if (hour == 12 && toTime.endsWith("am")) {
					hour = 0;
				}
				if (((whatTime.equals("") || whatTime.equals("morning")) && !toTime.endsWith("pm")) || hour >= 12) {
					endTime.setHours(hour);
				} else {
					endTime.setHours(hour + 12); //Move to 24 hour format
				}
				endTime.setMinutes(mins);
				if (toTime.endsWith("zm")) {
					endTime.setMinutes(endTime.getMinutes() - endTime.getTimezoneOffset());
				}
			} catch (Exception ex) {
				endTime = null;
			}
		}
		return reftime;
	}

	/**
	 * key1 is the list item id; a left swipe deletes a memo, diary, expense or event row and a
	 * right swipe completes a memo; position indexes the entries or events list stored by the last
	 * lookup; returns true when a background job was started.
	 */
	@Override
	public boolean handleSwipe(String listName, String key1, int position, String key2) {
		boolean handledRequest = false;
		// parseInt throws on a non-numeric key, and nothing here catches it.
		int key1Action = Integer.parseInt(key1);
		if (parent.getListItem(key1Action)!=null) {
			String theItem = parent.getListItemText(key1Action);
			if (key2.equals("LEFT") && currentState.isSwipeLeftEnabled()) {
				if (listName.equals("Memo") || listName.equals("Diary") || listName.equals("Expense") || listName.equals("Event")) {
					// Rows already marked "(deleted)" are not acted on again.
					if (!theItem.contains("(deleted)")) {
						//Delete the swiped entry in the background and mark it in the list.
						Thread thread = new Thread (new Runnable() {
				    		// Java anonymous classes cannot take constructor arguments, so init
				    		// copies the values into fields and returns the runnable to the
				    		// Thread.
				    		String listName;
				    		int position;
				    		String theItem;
				    		int key1Action;
				    		public void run() {
				    			if (listName.equals("Memo")) {
				    				String[] memo = (String[])entries.get(position);
					    			memoStore.deleteEntry(memo[0]);
						        	File root = Environment.getExternalStorageDirectory();
						        	try {
						        		// Only numeric ids can have an audio file, so parseInt
						        		// throwing skips deletion of the file while the entry is
						        		// still deleted.
						        		Integer.parseInt(memo[0]);
						        		File f = new File(root.getAbsolutePath() + "/EVA/memo/M" + memo[0] + ".3ga");
						        		if (f.exists()) {
						        			f.delete();
						        		}
						        	} catch (Exception ex) {}
					    		} else if (listName.equals("Diary")) {
					    			String[] diary = (String[])entries.get(position);
					    			diaryStore.deleteEntry(diary[0]);
						        	File root = Environment.getExternalStorageDirectory();
						        	try {
						        		Integer.parseInt(diary[0]);
						        		File f = new File(root.getAbsolutePath() + "/EVA/journal/J" + diary[0] + ".3ga");
						        		if (f.exists()) {
						        			f.delete();
						        		}
						        	} catch (Exception ex) {}						    			
					    		} else if (listName.equals("Event")) {
					    			CalendarEvent event = (CalendarEvent)events.get(position);
					    			calendarProvider.deleteEvent(event, "_id = ?", new String[] { event.id } );
									parent.refreshCalendar();
					    		} else if (listName.equals("Expense")) {
					    			String[] expense = (String[])entries.get(position);
					    			expenseStore.deleteEntry(expense[0]);
					    		}
			    				// The row is relabeled rather than removed, so positions of the
			    				// remaining rows still line up with the stored list.
			    				parent.setListItemText(key1Action, theItem + " (deleted)");
				    		}
							public Runnable init (String listName, int position, String theItem, int key1Action) {
					    	    this.listName = listName;
					    	    this.position = position;
					    	    this.theItem = theItem;
					    	    this.key1Action = key1Action;
					    	    return(this);
						    }
						}.init(listName, position, theItem, key1Action));
						thread.start();
						handledRequest = true;
					}
				}
			} else if (key2.equals("RIGHT") && currentState.isSwipeRightEnabled()) {
				if (listName.equals("Memo")) {
					if (!theItem.contains("(deleted)")) {
						//Mark the swiped memo as completed in the background.
						Thread thread = new Thread (new Runnable() {
				    		String listName;
				    		int position;
				    		String theItem;
				    		int key1Action;
				    		public void run() {
				    			// Completing sets status "C", which drops the memo from later
				    			// active-memo lookups.
				    			String[] memo = (String[])entries.get(position);
				    			memoStore.updateEntry(memo[0], null, null, null, "C");
			    				parent.setListItemText(key1Action, theItem + " (completed)");
				    		}
							public Runnable init (String listName, int position, String theItem, int key1Action) {
					    	    this.listName = listName;
					    	    this.position = position;
					    	    this.theItem = theItem;
					    	    this.key1Action = key1Action;
					    	    return(this);
						    }
						}.init(listName, position, theItem, key1Action));
						thread.start();
						handledRequest = true;
					}
				}
			}
		}
		return handledRequest;
	}
	
	/**
	 * title carries either the tapped row's numeric id (calendar settings lists) or a command word
	 * such as "complete" or "delete"; category is set from the list id so applyUpdateAction knows
	 * which store to use.
	 */
	@Override
	public void listItemSelected(String listId, String title, int position) {
		this.responseMode = modeIdentifier;
		category = listId;
		int listIndex = 0;
		// A title that is not a number leaves listIndex at 0.
		try {
			listIndex = Integer.parseInt(title);
		} catch (Exception ex) {}
		// Applies the same acceptance rules as collectAttendees to the picked contact, then
		// resumes the question that showed the picker.
		if (listId.equals("SelectContact")) {
			String ID = (String)contacts.get(position);
			String displayName = parent.contactManager.getDisplayName(ID);
			boolean processed = false;
			ArrayList entries = parent.contactManager.getEmails(ID);
			retainMatchingEntry(ID,entries);
			if (entries.size() > 0) {
				if (!addedIds.contains(ID)) {
					attendees.add(new String[] {ID, displayName});
					addedIds.add(ID);
				}
				processed = true;
			}  
			if (processed == false && !isEmailRequired()) {
				if (!addedIds.contains(ID)) {
					attendees.add(new String[] {ID, displayName});
					addedIds.add(ID);
				}
				processed = true;				
			} //Add even if no email exists when emails are not required.
			if (processed == false) {
				this.response = getResponse(modeName + "/Calendar", 15);
			} else {
				this.response = getResponse(modeName + "/Calendar", 6);					
			}
			pendingAction = pendingRule; //Continue with the rule that asked for the contact
			pendingRule = null;
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			responseMode = this.modeIdentifier;
			ActivityMain.pendingPrompt = getResponse(modeName + "/Calendar",13);
			// setNextRule routes the next utterance to the question restored from pendingRule.
			parser.setNextRule(this, pendingAction);
        	parent.speak(this.response,responseMode);
		}
		if (listId.equals("Memo")) {
			selectedMemo = (String[])entries.get(position);
			// Command words act at once; otherwise the memo's recorded audio is played when it
			// exists.
			if (title.equals("complete") || title.equals("delete")) {
				this.response = applyUpdateAction(title, "CalendarUpdateOptions");
				parent.speak(this.response,10000);
				selectedMemo = null;				
			} else {
				boolean playingAudio = false;
		    	String filePath = "";
		    	//Look for the audio file of the entry and play it.
		    	try {
		    		// Numeric ids have their audio in the memo folder; for any other id parseInt
		    		// throws and the fallback folder is tried instead.
		    		int id = Integer.parseInt(selectedMemo[0]);
		        	File root = Environment.getExternalStorageDirectory();
		        	filePath = root.getAbsolutePath() + "/EVA/memo/M" + selectedMemo[0] + ".3ga";
		        	File f = new File(filePath);
		        	if (f.exists()) {
		        		String uriPath = Uri.fromFile(f).toString();
				    	forwardResponse(uriPath, null, null);
				    	parent.setListItemActive(listIndex, true);
				    	playingAudio = true;
		        	}
		        } catch (Exception ex) {
		        	File root = Environment.getExternalStorageDirectory();
		        	filePath = root.getAbsolutePath() + "/EVA/evernote/" + selectedMemo[0] + ".3ga";
		        	File f = new File(filePath);
		        	if (f.exists()) {
		        		String uriPath = Uri.fromFile(f).toString();
				    	forwardResponse(uriPath, null, null);
				    	parent.setListItemActive(listIndex, true);
				    	playingAudio = true;
		        	}
		        }
				// Without audio the user is offered spoken update commands, which stay enabled
				// until the 60-second timeout task runs.
				if (!playingAudio) {
					parser.enableSubRule(this,calendarUpdateRule,true); //Enable the update options sub-rule.
					parent.speak("You can ask me to complete or delete this memo",10000);
		            scheduleTimeout();
		        }
			}
		}
		if (listId.equals("Diary")) {
			selectedDiary = (String[])entries.get(position);
			if (title.equals("delete")) {
				this.response = applyUpdateAction(title, "CalendarUpdateOptions");
				parent.speak(this.response,10000);
				selectedDiary = null;				
			} else {
		        boolean playingAudio = false;
		    	String filePath = "";
		    	//Look for the audio file of the entry and play it.
		    	try {
		    		int id = Integer.parseInt(selectedDiary[0]);
		        	File root = Environment.getExternalStorageDirectory();
		        	filePath = root.getAbsolutePath() + "/EVA/journal/J" + selectedDiary[0] + ".3ga";
		        	File f = new File(filePath);
		        	if (f.exists()) {
		        		String uriPath = Uri.fromFile(f).toString();
				    	forwardResponse(uriPath, null, null);
				    	parent.setListItemActive(listIndex, true);
				    	playingAudio = true;
		        	}
		        } catch (Exception ex) {
		        	File root = Environment.getExternalStorageDirectory();
		        	filePath = root.getAbsolutePath() + "/EVA/evernote/" + selectedDiary[0] + ".3ga";
		        	File f = new File(filePath);
		        	if (f.exists()) {
		        		String uriPath = Uri.fromFile(f).toString();
				    	forwardResponse(uriPath, null, null);
				    	parent.setListItemActive(listIndex, true);
				    	playingAudio = true;
		        	}
		        }
				if (!playingAudio) {
					parser.enableSubRule(this,calendarUpdateRule,true); //Enable the update options sub-rule.
					parent.speak("You can ask me to delete this entry",10000);
		            scheduleTimeout();
		        }
			}		
		} if (listId.equals("Expense")) {
			// Expenses have no audio, so a tap without a command offers deletion only.
			selectedExpense = (String[])entries.get(position);
			if (title.equals("delete")) {
				this.response = applyUpdateAction(title, "CalendarUpdateOptions");
				parent.speak(this.response,10000);
				selectedExpense = null;				
			} else {
				parser.enableSubRule(this,calendarUpdateRule,true); //Enable the update options sub-rule.
				parent.speak("You can ask me to delete this expense",10000);
	            scheduleTimeout();
			}
		} else if (listId.equals("Event")) {
			// Events are indexed in the events list from the last calendar lookup.
			selectedEvent = (CalendarEvent)events.get(position);
			if (title.equals("delete")) {
				this.response = applyUpdateAction(title, "CalendarUpdateOptions");
				parent.speak(this.response,10000);
				selectedEvent = null;
			} else {
				parser.enableSubRule(this,calendarUpdateRule,true); //Enable the update options sub-rule.
				parent.speak("You can ask me to delete this event",10000);
	            scheduleTimeout();
			}
		} else if (listId.equals("getsubject")) {
			// These lists come from the "select" alternatives; the last row re-asks the same
			// question, and another row stores the choice and moves on, from subject to location
			// to start time.
			if (position == choiceLabels.size() - 1) {
				this.response = "Say again";
	        	parser.setNextRule(this,listId);
	        } else {
	        	this.subject = TextUtil.tidyText((String)choiceLabels.get(position));
	        	this.response = getResponse(this.modeName + "/" + this.modeName, 2);
				parser.setNextRule(this,"getlocation");
			} //Switch to the next prompt.
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			parent.speak(this.response,this.modeIdentifier);
		} else if (listId.equals("getlocation")) {
			if (position == choiceLabels.size() - 1) {
				this.response = "Say again";
	        	parser.setNextRule(this,"getlocation");
	        } else {
	        	this.location = TextUtil.tidyText((String)choiceLabels.get(position));
	        	this.response = getResponse(this.modeName + "/" + this.modeName, 8);
				parser.setNextRule(this,"getstarttime");
			}
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			parent.speak(this.response,this.modeIdentifier);
		} else if (listId.equals("getdescription")) {
			// A picked description line is appended and the description question stays open for
			// more lines.
			if (position == choiceLabels.size() - 1) {
				this.response = "Say again";
	        	parser.setNextRule(this,listId);
	        } else {
	        	String descrip = TextUtil.capitalize((String)choiceLabels.get(position));
				descriptions.add(descrip);
				this.response = descrip + ". " + getResponse(this.modeName + "/" + this.modeName, 4);
				parser.setNextRule(this,"getdescription");
			}
			parser.setSubRule(this, calendarDetailsRule); //Set the subrule active
			parser.setFreeForm(true);
			parent.speak(this.response,this.modeIdentifier);
		} else if (listId.endsWith("Wildcards")) {
			// Lists named after their action plus "Wildcards" offer alternative readings of a
			// reminder's text; the last row asks the user to repeat.
			if (position == choiceLabels.size() - 1) {
				this.response = "Say again";
				this.responseMode = 10000;
				parent.speak(this.response,this.responseMode);
			} else {
				this.responseMode = 0;
		        String dosomething = (String)choiceValues.get(position);
				reminderOffset = 0;
				String calendarItemType = "Reminder";
				// A choice carrying an action id turns the item into an Action with that id,
				// unless the request used the word reminder.
				if (choiceAmounts != null && !isReminder.equals("true") && choiceAmounts.size() > position) {
					reminderOffset = Integer.parseInt((String)choiceAmounts.get(position));
					calendarItemType = "Action";
				}
				this.response = this.buildReminderResponse(dosomething, calendarItemType);
				// Only one-off items are logged to history.
				if (this.recurrenceRule == null || this.recurrenceRule.equals("")) {
    				this.logHistory(this.historyResponse, (String)choiceLabels.get(position));
				}
    			parent.speak(this.response,this.responseMode);
			}
		} else if (listId.equals("calendars")) {
			try {
				// The row text is read again by id, so the current "(ignore)" state decides the
				// toggle.
				int actualID = Integer.parseInt(title); 
				title = parent.getListItemText(actualID);
				int index = position;
				CalendarInfo cal = (CalendarInfo)calendars.get(position);
				String newTitle;
				if (title.endsWith("(ignore)")) {
					newTitle = title.replace("(ignore)","");
					setCalendarIgnored(cal,false);
				} else {
					setCalendarIgnored(cal,true);
					newTitle = title + " (ignore)";
					if (defaultRemindersCalendarId != null && defaultRemindersCalendarId.equals(cal.id)) {
						// Ignoring a calendar that is a default clears that default and its row in
						// the type list, found by offset from the tapped row: with 3 calendars and
						// the first (id 10) tapped, the Reminders to Alarms rows are 14, 15, 16
						// and 17.
						parent.setListItemText(actualID + calendars.size() - index + 1,"Reminders : ");
						defaultRemindersCalendarId = "";
						parent.db.setValue("DefaultCalendarIDReminders", defaultRemindersCalendarId);
					}
					if (defaultEventsCalendarId != null && defaultEventsCalendarId.equals(cal.id)) {
						parent.setListItemText(actualID + calendars.size() - index + 2,"Events : ");
						defaultEventsCalendarId = "";
						parent.db.setValue("DefaultCalendarIDEvents", defaultEventsCalendarId);
					}
					if (defaultActionsCalendarId != null && defaultActionsCalendarId.equals(cal.id)) {
						parent.setListItemText(actualID + calendars.size() - index + 3,"Actions : ");
						defaultActionsCalendarId = "";
						parent.db.setValue("DefaultCalendarIDActions", defaultActionsCalendarId);
					}
					if (defaultAlarmsCalendarId != null && defaultAlarmsCalendarId.equals(cal.id)) {
						parent.setListItemText(actualID + calendars.size() - index + 4,"Alarms : ");
						defaultAlarmsCalendarId = "";
						parent.db.setValue("DefaultCalendarIDAlarms", defaultAlarmsCalendarId);
					}
				}
				parent.giveFeedback(0.5f);
				parent.setListItemText(actualID,newTitle);
				parent.refreshCalendar();
			} catch(Exception ex) {
			}
		} else if (listId.equals("eventtypes")) {
			// Errors in this branch, such as a non-numeric title, are caught and ignored, so
			// nothing changes.
			try {
				int actualID = Integer.parseInt(title); 
				title = parent.getListItemText(actualID);
				// The current calendar name follows ": " in the row text, e.g. "Events : Work"
				// gives "Work", and the next usable calendar after it becomes the new default.
				int dIndex = title.indexOf(":") + 2;
				CalendarInfo cal = findNextCalendar(title.substring(dIndex));
				String calID = "";
				String calName = "";
				if (cal != null) {
					calID = cal.id;
					calName = cal.name;
				}
				String newTitle = title.substring(0,title.indexOf(":") + 2) + calName;
				// Positions follow the row order built in promptCalendarSettings; with no next
				// calendar the default is stored as empty.
				if (position == 0) {
					defaultRemindersCalendarId = calID;
					parent.db.setValue("DefaultCalendarIDReminders", defaultRemindersCalendarId);
				} if (position == 1) {
					defaultEventsCalendarId = calID;
					parent.db.setValue("DefaultCalendarIDEvents", defaultEventsCalendarId);
				} if (position == 2) {
					defaultActionsCalendarId = calID;
					parent.db.setValue("DefaultCalendarIDActions", defaultActionsCalendarId);
				} if (position == 3) {
					defaultAlarmsCalendarId = calID;
					parent.db.setValue("DefaultCalendarIDAlarms", defaultAlarmsCalendarId);
				}
				parent.giveFeedback(0.5f);
				parent.setListItemText(actualID,newTitle);
			} catch(Exception ex) {
			}
		}
	}
	
	/**
	 * Handles one utterance: the first parse that passes checkRuleParse is processed and each
	 * handled case breaks out of the loop; returns false only for the last parse when responseMode
	 * is -1, otherwise it shows the utterance, speaks the response and returns true.
	 */
	@Override
	public boolean processParseResults(String inputUtterance, Vector parses, boolean last) {
		// The fallback reply remains in place when no parse is handled; pendingAction is cleared
		// so that only a handler that wants a follow-up sets it again.
		utterance = ""; //Reset input utterance for logging
		responseMode = modeIdentifier; //Change back to the default response mode
		response = "I'm sorry can you say that again?";
		pendingAction = null;
		// On the last parse, a responseMode still at -1 at the end makes the method return false.
		if (last) responseMode = -1;
		Iterator parseIterator = parses.iterator();
		while(parseIterator.hasNext()) {
			RuleParse rps = (RuleParse)parseIterator.next();
			if (checkRuleParse(rps)) {
				String question = rps.getRuleName().getSimpleRuleName();
				utterance = inputUtterance;
	    		String action = (String)parser.getTag("action",rps);
	    		String responseId = (String)parser.getTag("responseID",rps);
	    		String clearItem = (String)parser.getTag("cancel",rps);
				// "cancel" ends any open dialog and resets the grammars; moving uses response 27,
				// anything else 14.
				if (clearItem.equals("cancel")) {
					if (currentAction.equals("MoveEvent")) {
						this.response = getResponse(modeName + "/" + modeName, 27);						
					} else {
						this.response = getResponse(modeName + "/" + modeName, 14);
					}
					currentAction = "";
					parser.setSubRule(this, null);
					resetGrammars();
					responseMode = 10000;
			    	break;	
				} else if (clearItem.equals("select")) {	
					// "select" shows the recognizer's alternatives for the current question; the
					// list is named after the question, so listItemSelected stores the choice in
					// that field.
					this.response = getResponse(modeName + "/" + modeName, 17);
			        if (question.equals("getsubject")) {
			        	this.response = this.response.replace("&type", "the Title");
					} else if (question.equals("getdescription")) {
						// "select" on a description drops the last line heard before showing
						// alternatives. With no line heard yet, nothing is dropped.
						if (descriptions.size() > 0) descriptions.remove(descriptions.size() - 1);
						this.response = this.response.replace("&type", "the Description");
					} else {
			        	this.response = this.response.replace("&type", "the Location");
					}
					parser.setSubRule(this, null);
					responseMode = 0;
					parent.displayText(utterance,1);
			    	parent.speak(this.response,responseMode);
					// The try-again row is appended last, which is why selection handlers treat
					// the last position as "Say again".
					choiceLabels = parent.alternatives;
					parent.alternativesShown = true;
					addTryAgainMsg(choiceLabels);
					parent.displayList(choiceLabels,6,this,question);
					utterance = "";
					this.response = "";
					break; //Wait for the selection
				}
				String subRule = parser.getSubRule(this);
	    		// Update commands act on the item chosen earlier from a list.
	    		if (action.equals("UpdateAction")) {
	    			String updateAction = ((String)parser.getTag("updateAction",rps)).toLowerCase();
	    			responseMode = 10000;
	    			this.response = applyUpdateAction(updateAction, responseId);
	    		}
	    		//Create event keeps state between the calls back and forth.
	    		if (action.equals("CreateEvent") || (currentAction.equals("CreateEvent") && subRule != null && subRule.equals(calendarDetailsRule))) {
					// A new CreateEvent request sets currentAction; follow-ups arrive with other
					// actions but are routed here while the details sub-rule is active.
					if (action.equals("CreateEvent")) currentAction = action;
	    			if (handleCreateEvent(rps, inputUtterance)) break;
	    		}
	    		//Handle the Move and Cancel events including the follow up answers from the user.
	    		if (action.equals("MoveEvent") || action.equals("CancelEvent") || ((currentAction.equals("MoveEvent") || currentAction.equals("CancelEvent")) && subRule != null && subRule.equals(calendarDetailsRule))) {
					// A new move or cancel request forgets the previous match and start time;
					// follow-ups keep them.
					if (action.equals("MoveEvent") || action.equals("CancelEvent")) {
						matchStart = null;
						startTime = null;
						currentAction = action;
					}
	    			if (handleMoveOrCancel(rps, inputUtterance)) break;
	    		}
    			// Listing calendars shows the settings lists and says nothing more.
    			if (action.equals("ListCalendars")) {
    				promptCalendarSettings();
    				this.response = "";
    				utterance = "";
    				break;
    			}
    			Date now = new Date();
    			now.setSeconds(0);
				if (action.equals("BasicReminder") || action.equals("BasicLookup") || action.equals("DiaryMemoLookup") || action.equals("OpenCalendar")) {
					String nextWeek, theNext;
	    			Date refmatch;
	    			isReminder = (String)parser.getTag("isReminder",rps);
	    			String dosomething = (String)parser.getTag("dosomething",rps);
					setAlarm = (String)parser.getTag("setAlarm",rps);
		        	// Anything ending in "wake up" becomes an alarm and uses the BasicAlarm
		        	// responses.
		        	if (dosomething.endsWith("wake up")) {
						setAlarm = "true"; //Wake up is a special case of reminder.
		        		responseId = "BasicAlarm";
		        	}
					String displayDetails = (String)parser.getTag("displayDetails",rps);
	        		ArrayList theAmounts = parser.getTagList("numberAmounts",rps);
					ArrayList theRanges = parser.getTagList("timeAmounts",rps);
	        		responseMode = 10000;
		        	this.response = getResponse(modeName + "/" + responseId,0);
		        	// Each response id has a matching history template with the "Hist" suffix,
		        	// filled the same way and logged at the end.
		        	this.historyResponse = getResponse(modeName + "/" + responseId + "Hist",0); //History response saved at the end.
		        	if (action.equals("OpenCalendar")) {
		        		this.response = getResponse(modeName + "/BasicLookup",11);
		        		this.historyResponse = getResponse(modeName + "/BasicLookupHist",11);
		        	}
					// Without the word reminder the request is treated as an action, and the
					// wording says so.
					if (action.equals("BasicReminder") && isReminder.equals("")) {
        				this.response = this.response.replace("reminder", "action");
        				this.historyResponse = this.historyResponse.replace("reminder", "action");
					} //Use the word action if reminder was not heard.
		        	nextWeek = (String)parser.getTag("nextWeek",rps);
		        	theNext = (String)parser.getTag("theNext",rps);
		        	String whatDay = (String)parser.getTag("onDay",rps);
		        	// Recurrence comes from "every" phrases: "every day" gives daily, "every week
		        	// day" the weekday rule starting today, and a weekday such as "every monday"
		        	// weekly.
		        	recurrenceRule = null;
		        	if (whatDay.equals("everyday")) whatDay = "every day";
		        	if (whatDay.startsWith("every ")) {
		        		whatDay = whatDay.substring(6);
		        		if (whatDay.equals("day")) {
		        			recurrenceRule = "FREQ=DAILY";			        			
		        		} else if (whatDay.equals("week day")) {
		        			recurrenceRule = "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR";
		        			whatDay = "day";
		        		} else {
			        		recurrenceRule = "FREQ=WEEKLY";
		        		}
		        	}
		        	if (whatDay.equals("day")) whatDay = "today"; //Convert day to today.
					String whatTime = (String)parser.getTag("timeOfDay",rps);
					String whatTimeToday = (String)parser.getTag("timeOfDayToday",rps);
					// "every" with a time of day, such as "every morning", makes the item daily.
					if (whatTimeToday.startsWith("every ")) {
		        		recurrenceRule = "FREQ=DAILY";
						whatTimeToday = whatTimeToday.substring(6);
					}
					if (!whatTimeToday.equals("")) {
						whatDay = "today"; //Setting the time of day today implies a day.
					} else {
						whatTimeToday = whatTime;
					}
					String atBeforeOrAfter = (String)parser.getTag("atBeforeOrAfter",rps);
					String atTime = normalizeSpeechTime((String)parser.getTag("atTime",rps));
					//Insert the : after the hour in case the time was spoken without it, e.g. 1400 or 10 30.
					if (!atTime.equals("") && atTime.indexOf(":") < 0) {
						// Times spoken without a colon get one: "1400" becomes "14:00", "10 30" is
						// joined to "1030" and becomes "10:30", and "7 pm" becomes "7:00 pm".
						int spacePos = atTime.indexOf(" ");
						int spacePos2 = atTime.lastIndexOf(" ");
						if (spacePos > 0 && (spacePos2 > spacePos || !atTime.endsWith("m"))) {
							atTime = atTime.substring(0,spacePos) + atTime.substring(spacePos + 1);
							spacePos = atTime.indexOf(" ");
						} 
						if (spacePos < 0) spacePos = atTime.length();
						if (spacePos > 2) {
							atTime = atTime.substring(0,spacePos-2) + ":" + atTime.substring(spacePos - 2);
						} else {
							atTime = atTime.substring(0, spacePos) + ":00" + atTime.substring(spacePos);
						}
					}
					String toTime = normalizeSpeechTime((String)parser.getTag("toTime",rps));
					// The end time gets the same colon insertion as the start time.
					if (!toTime.equals("") && toTime.indexOf(":") < 0) {
						int spacePos = toTime.indexOf(" ");
						int spacePos2 = toTime.lastIndexOf(" ");
						if (spacePos > 0 && (spacePos2 > spacePos || !toTime.endsWith("m"))) {
							toTime = toTime.substring(0,spacePos) + toTime.substring(spacePos + 1);
							spacePos = toTime.indexOf(" ");
						} 
						if (spacePos < 0) spacePos = toTime.length();
						if (spacePos > 2) {
							toTime = toTime.substring(0,spacePos-2) + ":" + toTime.substring(spacePos - 2);
						} else {
							toTime = toTime.substring(0, spacePos) + ":00" + toTime.substring(spacePos);
						}
					}
					String history = (String)parser.getTag("history",rps);
					String onMonth = (String)parser.getTag("onMonth",rps);
					// "every month" gives a monthly rule and "every year" a yearly one.
					if (onMonth.startsWith("every ")) {
						recurrenceRule = "FREQ=MONTHLY";
		        		onMonth = onMonth.substring(6);
					}
					if (onMonth.equals("month")) onMonth = "current";
					onMonth = resolveMonthName(onMonth);
					String monthDay = (String)parser.getTag("monthDay",rps);
					String yearNum = (String)parser.getTag("yearNum",rps);
					if (yearNum.equals("every year")) {
						yearNum = "";
						recurrenceRule = "FREQ=YEARLY";
					}
					if (monthDay.equals("every year")) {
						monthDay = "";
						recurrenceRule = "FREQ=YEARLY";
					}
					// As in parseDateTime, a day value of 1900 or more is taken as the year.
					if (yearNum.equals("") && !monthDay.equals("")) {
						//A day of the month of 1900 or more is really a year.
						try {
							int intYear = Integer.parseInt(monthDay);
							if (intYear >= 1900) {
								monthDay = "";
								yearNum = Integer.toString(intYear);
							}
						} catch (Exception ex) {}
					}
					String onphrase = (String)parser.getTag("onphrase",rps);
					timeUnit = (String)parser.getTag("TimeUnit",rps);
					// A calendar lookup with neither a time unit nor a date defaults to the next
					// week from now.
					if (action.equals("BasicLookup")) {
						if (timeUnit.equals("") && onphrase.equals("")) {
							timeUnit = "week";
							theNext = "fromNow";
							theRanges.add("week");
		    				theAmounts.add("1");
						}
					}
		    		// Reminders get a one-minute window from now, while lookups start with both
		    		// ends at now and are widened below.
		    		rangeStart = System.currentTimeMillis();
		    		rangeEnd = System.currentTimeMillis() + 60*1000;
					if (action.equals("BasicLookup")) {
						rangeEnd = System.currentTimeMillis();
					} if (action.equals("DiaryMemoLookup")) {
						rangeStart = System.currentTimeMillis();
						rangeEnd = System.currentTimeMillis();
					}
		    		// A relative unit shifts both ends by the same amount, so "in the next 3 days"
		    		// moves both to now + 259200000 ms; the window is rebuilt later from now to
		    		// that point.
		    		if (!timeUnit.equals("")) {
		    			if (action.equals("OpenCalendar")) {
			        		this.response = getResponse(modeName + "/BasicLookup",10);
			        		this.historyResponse = getResponse(modeName + "/BasicLookupHist",10);
			        	}
		    			boolean doContinue = false;
		    			Iterator iterator = theRanges.iterator();
		    			int rangeIndex = 0;
		    			while(iterator.hasNext()) {
		    				String unit = (String)iterator.next();
		    				String rangeString = (String)theAmounts.get(rangeIndex++);
		    				for(int i = 0; i < numberWords.length; i++) {
		    					if (rangeString.equals(numberWords[i])) {
		    						rangeString = Integer.toString(i + 1);
		    						break;
		    					}
		    				}
		    				int rangeAmount = 0;
		    				try {
		    					rangeAmount = Integer.parseInt(rangeString);
		    				} catch (Exception ex) {
		    					if (rangeString.equals("minute") || rangeString.equals("hour") ||  rangeString.equals("day") || rangeString.equals("week") || rangeString.equals("month")) {
		    						rangeAmount = 1;
		    						unit = rangeString;
		    						rangeString = "1";
		    						theRanges.clear();
		    						theRanges.add(unit);
		    						theAmounts.clear();
		    						theAmounts.add("1");
		    					} else {
		    						this.response = getResponse(modeName + "/" + responseId,3);
		    						this.historyResponse = getResponse(modeName + "/" + responseId + "Hist",3);
		    			    		this.response = subValues(this.response, rps); //substitute sub parameters
		    			    		this.historyResponse = subValues(this.historyResponse, rps);
				    				doContinue = true;
		    				        break;
		    					}
		    				}
		        			int rangeMultiplier = 1;
		        			if (unit.startsWith("minute")) rangeMultiplier = 60;
		        			if (unit.startsWith("hour")) rangeMultiplier = 60 * 60;
		        			if (unit.startsWith("day")) rangeMultiplier = 60 * 60 * 24;
		        			if (unit.startsWith("week")) rangeMultiplier = 60 * 60 * 24 * 7;
		        			// A month shifts both ends by the real span from now to the same
		        			// moment that many months on.
		        			if (unit.startsWith("month")) {
			    				//Move the range by the given number of months.
		                        Date aMonth = new Date();
		                        aMonth.setSeconds(0);
		                        aMonth.setMonth(aMonth.getMonth() + rangeAmount);
		                        aMonth = rollBackToMonth(aMonth, rangeAmount + aMonth.getMonth());
		                        long monthDelta = aMonth.getTime() - now.getTime();
		                        rangeStart = rangeStart + monthDelta;
		                        rangeEnd = monthDelta + rangeEnd;
		        			} else {
				        		rangeStart = rangeStart + (long)rangeAmount * rangeMultiplier * 1000;
		            			rangeEnd = rangeEnd + (long)rangeAmount * rangeMultiplier * 1000;
		        			}
        				}
		    			// An unreadable amount leaves response 3 and ends processing of this
		    			// parse.
		    			if (doContinue) break;
		    		} else if (action.equals("DiaryMemoLookup")) {
		        		this.response = getResponse(modeName + "/" + responseId, 7);
						this.historyResponse = getResponse(modeName + "/" + responseId + "Hist", 7);
		    		}
		    		//Only adjust the range if a date or time was given.
		    		if (!onphrase.equals("")) {
		    			// With a date phrase the responses switch to the dated templates and the
		    			// range is built from the parsed time.
		    			this.response = getResponse(modeName + "/" + responseId, 6);  
		    			this.historyResponse = getResponse(modeName + "/" + responseId + "Hist", 6);  
		    			if (action.equals("OpenCalendar")) {
			        		this.response = getResponse(modeName + "/BasicLookup",9);
			        		this.historyResponse = getResponse(modeName + "/BasicLookupHist",9);
		    			}
						if (action.equals("BasicReminder") && isReminder.equals("")) {
	        				this.response = this.response.replace("reminder", "action");
	        				this.historyResponse = this.historyResponse.replace("reminder", "action");
						} //Use the word action if reminder was not heard.
		    			refmatch = parseStartTime(rps);
		    			// An unreadable date sets responseMode -1 and stops, so on the last parse
		    			// the method returns false.
		    			if (refmatch == null) {
		    				responseMode = -1;
		    				break;
		    			}
		    			// A diary or memo lookup more than 20 seconds ahead gets response 10 and
		    			// stops.
		    			if (action.equals("DiaryMemoLookup") && refmatch.getTime() > now.getTime() + 20000) {
			        		this.response = getResponse(modeName + "/" + responseId, 10);
			        		this.historyResponse = getResponse(modeName + "/" + responseId + "Hist", 10);
		    				break;
		    			}
						//Convert to am or pm after all the values are created
						if (!atTime.equals("") && !atTime.endsWith("m")) {
							if (refmatch.getHours() < 12) {
								atTime = atTime + " am";
							} else {
								atTime = atTime + " pm";    					
							}
						}
		    			// The parsed moment is the start; the end is the spoken end time or, by
		    			// default or when it cannot be read, 10 minutes later.
		    			rangeStart = refmatch.getTime();
	            		if (!toTime.equals("")) {
							if (!toTime.endsWith("m")) {
								//Convert to am or pm after all the values are created
								if (refmatch.getHours() < 12) {
									toTime = toTime + " am";
								} else {
									toTime = toTime + " pm";    					
								}
							}
                            try {
                            	Date aTime = new Date(rangeStart);
			    				int spacePos = toTime.indexOf(" ");
								int toTimeNum;
								if (spacePos > 0) {
									toTimeNum = Integer.parseInt(toTime.substring(0, spacePos));
								} else {
									toTimeNum = Integer.parseInt(toTime);
								}
			        			if (toTimeNum < 20) toTimeNum *= 100;
			        			int hour = toTimeNum / 100;
			        			int mins = toTimeNum % 100;
			    				if (hour == 12 && toTime.endsWith("am")) {
			    					hour = 0;
			    				}
								if (((whatTimeToday.equals("") || whatTimeToday.equals("morning")) && !toTime.endsWith("pm")) || hour >= 12) {
			    					aTime.setHours(hour);
								} else {
			    					aTime.setHours(hour + 12); //Move to 24 hour format
			    				}
								aTime.setMinutes(mins);
	    						if (toTime.endsWith("zm")) {
	    							aTime.setMinutes(aTime.getMinutes() - aTime.getTimezoneOffset());
	    						}
			    				rangeEnd = aTime.getTime();
                            } catch (Exception ex) {
	        	        		rangeEnd = rangeStart + 10 * 60 * 1000;
                            }
		        		} else {
		        			rangeEnd = rangeStart + 10 * 60 * 1000;
		        		}
		    		}
					// Creating a reminder needs at least one calendar; with none, response 1 is
					// given.
					if (action.equals("BasicReminder")) {
		            	try {
		    			    calendars = calendarProvider.getCalendars();
						    if (calendars.size() == 0) {
								this.response = getResponse(modeName + "/" + responseId, 1);
								this.historyResponse = getResponse(modeName + "/" + responseId + "Hist", 1);
								if (isReminder.equals("")) {
			        				this.response = this.response.replace("reminder", "action");
			        				this.historyResponse = this.historyResponse.replace("reminder", "action");
								} //Use the word action if reminder was not heard.
						    } else {
								this.response = subValues(this.response, rps); //substitute sub parameters
								this.historyResponse = subValues(this.historyResponse, rps);
								// The filled templates are saved so buildReminderResponse can
								// start from them again after a list selection.
								savedResponse = this.response;
								savedHistoryResponse = this.historyResponse;
								String calendarItemType = "Reminder"; 
								if (!isReminder.equals("true")) {
									this.response = this.response.replace("reminder", "action");
									calendarItemType = "Action";
								} 
								// For a reminder, several plausible readings of the spoken text
								// are offered as a list first, except for alarms.
								if (isReminder.equals("true")) {
									reminderOffset = 0;  //ensure reminder is reset
									//If other matches of the wildcard exist let the user pick one.
									ArrayList labels = getOtherMatches(inputUtterance,dosomething,parent.recognitionResults);
									if (labels.size() > 1 && setAlarm.equals("")) {
										choiceLabels = new ArrayList();
										choiceValues = new ArrayList();
										Iterator iterator = labels.iterator();
										while(iterator.hasNext()) {
											String[] label = (String[])iterator.next();
											choiceLabels.add(label[0]);
											choiceValues.add(label[1]);
										}
						        		this.response = getResponse(modeName + "/" + responseId,9);
										this.responseMode = 0;
										parent.displayText(utterance,1);
										parent.speak(this.response,responseMode);
										addTryAgainMsg(choiceLabels);
										parent.displayList(choiceLabels,6,this,action + "Wildcards");
										utterance = "";
										this.response = "";
										break; //Wait for the selection
									}
								} else if (ActivityMain.autoActionsEnabled) {
						        	// With automatic actions on, each reading is mapped to an
						        	// action id and only readings with an id above 0 are kept:
						        	// none returns false, one is used directly, more are listed.
						        	this.response = this.response.replace("reminder", "action");
				        			this.historyResponse = this.historyResponse.replace("a reminder", "an action");
									ArrayList labels = getOtherMatches(inputUtterance,dosomething,parent.recognitionResults);
					        		if (labels.size() > 1) {
					        			choiceLabels = new ArrayList();
					        			choiceValues = new ArrayList();
					        			choiceAmounts = new ArrayList();
					        			Iterator iterator = labels.iterator();
					        			while(iterator.hasNext()) {
					        				String[] match = (String[])iterator.next();
					        				reminderOffset = parent.findActionId(match[1],false);
					        	    		// Returning false here skips the rest of the method,
					        	    		// so nothing more is spoken for this utterance.
					        	    		if (parent.speechInterrupted) return false;
					        				if (reminderOffset > 0) {
					        					choiceLabels.add(match[0]);
					        					choiceValues.add(match[1]);
					        					choiceAmounts.add(Integer.toString(reminderOffset));
					        				}
					        			}
					        			if (choiceLabels.size() == 0) {
					        				return false; //No options
					        			}
					        			if (choiceLabels.size() != 1) {
							        		this.response = getResponse(modeName + "/" + responseId,9);
								        	this.response = this.response.replace("reminder", "action");
					    	    			this.responseMode = 0;
					        				parent.displayText(utterance,1);
					        				parent.speak(this.response,responseMode);
					        				addTryAgainMsg(choiceLabels);
					        				parent.displayList(choiceLabels,6,this,action + "Wildcards");
					        				utterance = "";
					        				this.response = "";
					        				break; //Wait for the selection
					        			} else { //Only one choice just continue with it.
					        				reminderOffset = Integer.parseInt((String)choiceAmounts.get(0));
									    	this.responseMode = 10000;
								        	dosomething = (String)choiceValues.get(0);
								        	utterance = (String)choiceLabels.get(0);
					        			}
									} else {
					    				// A single reading is mapped to its action id directly,
					    				// and a negative id returns false.
					    				reminderOffset = parent.findActionId(dosomething,false);
						        		if (reminderOffset < 0) {
											return false;
										}
									}
								} else {
					    			// With automatic actions off, a request without the word
					    			// reminder gets response 11.
					    			this.responseMode = 0;
									this.response = getResponse(modeName + "/" + responseId,11);
						        	break;
								}
				        		if (parent.speechInterrupted) return false;
			    				// An alarm whose text is just "Alarm" is stored with empty text.
			    				if (setAlarm.equals("true")) {
			    					calendarItemType = "Alarm";
			    					if (dosomething.equals("Alarm")) {
			    						dosomething = "";
			    					}
			    				}
					        	this.response = this.buildReminderResponse(dosomething, calendarItemType);
					        	this.response = subValues(this.response, rps); //substitute sub parameters
					        	this.historyResponse = subValues(this.historyResponse, rps); //substitute sub parameters
				    			if (this.recurrenceRule == null || this.recurrenceRule.equals("")) {
				    				this.logHistory(this.historyResponse, inputUtterance);
				    			}
						    }
						} catch (Exception ex) {
							parent.reportException(ex);
						}
					} else if (action.equals("BasicLookup") || action.equals("DiaryMemoLookup") || action.equals("OpenCalendar")) {
						String showCategory = (String)parser.getTag("entryType",rps);
                		// The empty-result text is index 1, index 2 when a date was spoken, or
                		// index 9 for a diary or memo lookup without a time unit.
                		String emptyResponse = getResponse(modeName + "/" + responseId,1); //Used when nothing is found
						if (!onphrase.equals("")) {
	    					emptyResponse = getResponse(modeName + "/" + responseId,2);
						} else if (timeUnit.equals("") && action.equals("DiaryMemoLookup")) {
                    		emptyResponse = getResponse(modeName + "/" + responseId,9);									
						}
						// A history lookup never reaches past now and uses past-tense wording; any
						// other lookup never starts before now.
						if (!history.equals("") && !history.equals("false")) {
							if (rangeEnd > System.currentTimeMillis()) {
								rangeEnd = System.currentTimeMillis();
							} if (!action.equals("DiaryMemoLookup")) {
								this.response = this.response.replace("contains ", "contained ");
								this.historyResponse = this.historyResponse.replace("contains ", "contained ");
								emptyResponse = emptyResponse.replace("contains ", "contained ");
			        		}		        		
			        	} else {
			        		if (rangeStart < System.currentTimeMillis()) {
								rangeStart = System.currentTimeMillis();
			        		}
			        	}
			        	if (onphrase.equals("")) {
					        // "this" covers the current unit aligned to the calendar: for a day it
					        // runs from midnight for 24 hours; for a week from today's midnight to
					        // the next Monday, a full week on when today is Monday.
					        if (theNext.equals("this")) {
								this.response = this.response.replace("In the next ", "This ");
								this.historyResponse = this.historyResponse.replace("In the next ", "This ");
								emptyResponse = emptyResponse.replace("In the next ", "This ");
					    		Date aTime = new Date();
					    		aTime.setSeconds(0);
					    		if (theRanges.size() == 1) {
					    			String unit = (String)theRanges.get(0);
		        					if (unit.startsWith("minute")) {
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*1000;
		        					} if (unit.startsWith("hour")) {
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*60*1000;
		        					} if (unit.endsWith("day")) {
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 24*60*60*1000;
		        					} if (unit.startsWith("week")) {
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				        				if (aTime.getDay() == 1) {
				        					aTime.setDate(aTime.getDate() + 1);
				        				}
				            			while(aTime.getDay() != 1) {
				            				aTime.setDate(aTime.getDate() + 1);
				            			}
				    		    		rangeEnd = aTime.getTime();
				    		    		// Expenses for "this week" run from this week's Monday at
				    		    		// midnight up to now.
				    		    		if (showCategory.equals("Expense")) {
				    		    			rangeEnd = (new Date()).getTime();
				    		    			aTime = new Date(rangeEnd);
				    		    			aTime.setHours(0);
		        							aTime.setMinutes(0);
		        							aTime.setSeconds(0);
				            				while(aTime.getDay() != 1) {
				            					aTime.setDate(aTime.getDate() - 1);
				            				}
				    		    			rangeStart = aTime.getTime();
				    		    		}
		        					} if (unit.startsWith("month")) {
		        						// "this month" runs from the 1st at midnight to the 1st of
		        						// the next month.
		        						aTime.setDate(1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
		        						aTime.setMonth(aTime.getMonth() + 1);
		        						rangeEnd = rollBackToMonth(aTime,aTime.getMonth() + 1).getTime();
		        					}
					    		}
				        	} else if (theNext.equals("remainder")) {
								// "remainder" runs from now to the end of the current unit, e.g.
								// the rest of the hour ends at the next whole hour.
								this.response = this.response.replace("In the next ", "For the rest of the ");
								this.historyResponse = this.historyResponse.replace("In the next ", "For the rest of the ");
								emptyResponse = emptyResponse.replace("In the next ", "For the rest of the ");
					    		Date aTime = new Date();
					    		aTime.setSeconds(0);
					    		rangeStart = aTime.getTime();
					    		if (theRanges.size() == 1) {
					    			String unit = (String)theRanges.get(0);
		        					if (unit.startsWith("minute")) {
		        						aTime.setSeconds(0);
		        						aTime.setMinutes(aTime.getMinutes() + 1);
		        					} if (unit.startsWith("hour")) {
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						aTime.setHours(aTime.getHours() + 1);
		        					} if (unit.endsWith("day")) {
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						aTime.setDate(aTime.getDate() + 1);
		        					} if (unit.startsWith("week")) {
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						if (aTime.getDay() == 1) {
		        							aTime.setDate(aTime.getDate() + 1);
		        						}
		            					while(aTime.getDay() != 1) {
		            						aTime.setDate(aTime.getDate() + 1);
		            					}
		        					} if (unit.startsWith("month")) {
		        						aTime.setDate(1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
	        							aTime.setMonth(aTime.getMonth() + 1);
	        							aTime = rollBackToMonth(aTime,aTime.getMonth() + 1);
		        					}
	        						rangeEnd = aTime.getTime();
					    		}
				        	} else if (theNext.equals("next")) {
								// "next" covers the whole following unit: the next minute, hour or
								// day, the week from next Monday, or the following calendar month.
								this.response = this.response.replace("In the ", "");
								this.historyResponse = this.historyResponse.replace("In the ", "");
								emptyResponse = emptyResponse.replace("In the ", "");
					    		Date aTime = new Date();
					    		aTime.setSeconds(0);
					    		if (theRanges.size() == 1) {
					    			String unit = (String)theRanges.get(0);
		        					if (unit.startsWith("minute")) {
		        						aTime.setMinutes(aTime.getMinutes() + 1);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*1000;
		        					} if (unit.startsWith("hour")) {
		        						aTime.setHours(aTime.getHours() + 1);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*60*1000;
		        					} if (unit.startsWith("day")) {
		        						aTime.setDate(aTime.getDate() + 1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 24*60*60*1000;
		        					} if (unit.startsWith("week")) {
		        						if (aTime.getDay() == 1) {
		        							aTime.setDate(aTime.getDate() + 1);
		        						}
		            					while(aTime.getDay() != 1) {
		            						aTime.setDate(aTime.getDate() + 1);
		            					}
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 24*60*60*1000*7;
		        					} if (unit.startsWith("month")) {
		        						aTime.setMonth(aTime.getMonth() + 1);
			        					aTime = rollBackToMonth(aTime,aTime.getMonth() + 1);
			        					aTime.setDate(1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
		        						aTime.setMonth(aTime.getMonth() + 1);
		        						rangeEnd = rollBackToMonth(aTime,aTime.getMonth() + 1).getTime();
		        					}
					    		}
				        	} else if (theNext.equals("last")) {
								// "last" covers the whole previous unit, e.g. last week is the
								// seven days from the previous week's Monday at midnight.
								this.response = this.response.replace("In the next", "Last");
								this.historyResponse = this.historyResponse.replace("In the next", "Last");
								emptyResponse = emptyResponse.replace("In the next", "Last");
					    		Date aTime = new Date();
					    		aTime.setSeconds(0);
					    		if (theRanges.size() == 1) {
					    			String unit = (String)theRanges.get(0);
		        					if (unit.startsWith("minute")) {
		        						aTime.setMinutes(aTime.getMinutes() - 1);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*1000;
		        					} if (unit.startsWith("hour")) {
		        						aTime.setHours(aTime.getHours() - 1);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 60*60*1000;
		        					} if (unit.startsWith("day")) {
		        						aTime.setDate(aTime.getDate() - 1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
				    		    		rangeEnd = rangeStart + 24*60*60*1000;
		        					} if (unit.startsWith("week")) {
		            					while(aTime.getDay() != 1) {
		            						aTime.setDate(aTime.getDate() - 1);
		            					}
		            					aTime.setDate(aTime.getDate() - 7); //Monday of the previous week.
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
			    						rangeStart = aTime.getTime();
		        						rangeEnd = rangeStart + 24*60*60*1000*7;
		        					} if (unit.startsWith("month")) {
			        					aTime.setDate(0); //Last day of the previous month
			        					aTime.setDate(1);
		        						aTime.setHours(0);
		        						aTime.setMinutes(0);
		        						aTime.setSeconds(0);
		        						rangeStart = aTime.getTime();
		        						aTime.setMonth(aTime.getMonth() + 1);
		        						rangeEnd = rollBackToMonth(aTime,aTime.getMonth() + 1).getTime();
		        					}
					    		}
				        	} else if (theNext.equals("beforeNow")) {
								// "before now" only changes the wording and, with a unit, places
								// the window so it ends now.
								this.response = this.response.replace("In the next ", "In the last ");
								this.historyResponse = this.historyResponse.replace("In the next ", "In the last ");
								emptyResponse = emptyResponse.replace("In the next ", "In the last ");
				        		if (!timeUnit.equals("")) {
				            		Date aTime = new Date();
				            		aTime.setSeconds(0);
				            		long rangeX = rangeStart - rangeEnd;
				            		rangeEnd = aTime.getTime();
				            		rangeStart = rangeEnd;
				            		rangeStart -= rangeX;
				        		}
			        		} else if (!timeUnit.equals("")) {
			        			// With a unit and no qualifier the window runs from now to the
			        			// shifted point.
			        			rangeEnd = rangeStart;
			        			rangeStart = now.getTime();  //Start from right now.
			        		}
			        	}
		        		if (!onphrase.equals("")) {
		        			// A spoken time gives a window around it: 10 minutes each side for
		        			// "at", "for" or "to", 30 for "around"; "before" runs from midnight to
		        			// the time and "after" from the time to 23:59.
		        			if (atBeforeOrAfter.equals("at") || atBeforeOrAfter.equals("for") || atBeforeOrAfter.equals("to")) {
				        		//Take 10 minutes in each direction
				        		rangeEnd = rangeStart + 10 * 60 * 1000;
				        		rangeStart = rangeStart - 10 * 60 * 1000;
				        	} else if (atBeforeOrAfter.contains("around")) {
				        		//Take 30 minutes in each direction
				        		rangeEnd = rangeStart + 30 * 60 * 1000;
				        		rangeStart = rangeStart - 30 * 60 * 1000;
				        	} else if (atBeforeOrAfter.equals("before")) {
			            		//From the beginning of the day to the given time.
			            		rangeEnd = rangeStart;
			            		Date aTime = new Date(rangeStart);
			            		aTime.setHours(0);
			            		aTime.setMinutes(0);
			            		rangeStart = aTime.getTime();
				        	} else if (atBeforeOrAfter.equals("after")) {
			            		Date aTime = new Date(rangeStart);
			            		aTime.setHours(23);
			            		aTime.setMinutes(59);
			            		rangeEnd = aTime.getTime();
			            	} else {
			            		// Without at, before or after, a time of day covers 6 hours from
			            		// its start (3 hours for night) and anything else the whole day;
			            		// the time placeholders are removed because no single time
			            		// applies.
			            		Date aTime = new Date(rangeStart);
			            		if (whatTimeToday.equals("morning")) {
			            			rangeEnd = aTime.getTime() + 6 * 60 * 60 * 1000;
			            		} else if (whatTimeToday.equals("afternoon")) {
			            			rangeEnd = aTime.getTime() + 6 * 60 * 60 * 1000;
			            		} else if (whatTimeToday.equals("evening")) {
			            			rangeEnd = aTime.getTime() + 6 * 60 * 60 * 1000;
			            		} else if (whatTimeToday.equals("night")) {
			            			rangeEnd = aTime.getTime() + 3 * 60 * 60 * 1000;
			            		} else {
				            		aTime.setHours(0);
				            		aTime.setMinutes(0);
				            		rangeStart = aTime.getTime();
				            		aTime.setHours(23);
				            		aTime.setMinutes(59);
				            		rangeEnd = aTime.getTime();
				            	}
								this.response = this.response.replace("&atBeforeOrAfter &time ", "");
								this.response = this.response.replace("&atBeforeOrAfter 12:00 AM", "");
								this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter &time ", "");
								this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter 12:00 AM", "");
								emptyResponse = emptyResponse.replace("&atBeforeOrAfter &time ", "").replace("&atBeforeOrAfter 12:00 AM", "");
			        		}
		        			// A month without a day covers the whole month: setting day 31
		        			// overshoots short months, e.g. April 31 becomes May 1, and stepping
		        			// back finds April 30.
		        			if (monthDay.equals("") && !onMonth.equals("")) {
			        			//Use the whole month if only the month was given.
			            		Date aTime = new Date(rangeStart);
			            		aTime.setDate(1);
			            		aTime.setHours(0);
			            		aTime.setMinutes(0);
			            		rangeStart = aTime.getTime();
			            		int mon = aTime.getMonth();
			            		aTime.setDate(31);
			            		aTime.setHours(23);
			            		aTime.setMinutes(59);
			            		while(aTime.getMonth() != mon) {
               						aTime.setDate(aTime.getDate() - 1);
			            		}
			            		rangeEnd = aTime.getTime();
								this.response = this.response.replace("&atBeforeOrAfter &time ", "");
								this.response = this.response.replace("&atBeforeOrAfter 12:00 AM", "");
								this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter &time ", "");
								this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter 12:00 AM", "");
								emptyResponse = emptyResponse.replace("&atBeforeOrAfter &time ", "").replace("&atBeforeOrAfter 12:00 AM", "");
			        		}
		        		}
						String completedEntries = (String)parser.getTag("completedEntries",rps);
			        	String searchValue = (String)parser.getTag("searchTerm",rps);
			        	String searchTerm;
			        	if (action.equals("BasicLookup")) {
			        		events = null;
			                // "next only" returns at most one event and looks no further than the
			                // end of today.
			                boolean nextOnly = ((String)parser.getTag("nextOnly",rps)).equals("true");
			                String filterStr;
			                String displayAction = (String)parser.getTag("displayActions",rps);
			                // Actions are stored as events titled 'Action', so an action lookup
			                // selects that title and other lookups exclude actions and alarms.
			                if (displayAction.equals("true")) {
			                	filterStr = "title = 'Action'";
								this.response = this.response.replace("item", "action");
								emptyResponse = emptyResponse.replace("item", "action");				                	
			                } else {
			                	filterStr = "title != 'Alarm' AND title != 'Action'";
			                }
			                if (searchValue.endsWith("s") && !searchValue.contains(" ")) {
								searchTerm = searchValue.substring(0, searchValue.length() - 1); //Remove the s of a plural
			                } else {
			                	searchTerm = searchValue;
			                }
			                if (!searchTerm.equals("")) {
			                	searchTerm = searchTerm.replace("'","''");
			                	filterStr = filterStr + " AND (description LIKE '%" + searchTerm + "%'" + " OR title LIKE '%" + searchTerm + "%')";
			                }
			                int maxCount = 200;
			                if (nextOnly) {
			                	maxCount = 1;
			                	Date aTime = new Date();
			                	aTime.setHours(23);
			                	aTime.setMinutes(59);
			                	aTime.setSeconds(59);
			            		rangeEnd = aTime.getTime();
			                }
			                // The unmodified search value is also passed to findEvents, separately
			                // from the SQL filter.
			                events = calendarProvider.findEvents(null, null, null, maxCount, rangeStart, rangeEnd, filterStr, null, searchValue);
			    		    int sz = events.size();
			    	    	// The count is put into the response: "items" becomes "item" for one
			    	    	// or "3 items" for three, or the empty text when nothing matched.
			    	    	if (sz == 0) {
			                	this.response = emptyResponse;
				        		if (nextOnly) {
		                    		this.response = getResponse(modeName + "/" + responseId, 13);
				        		}
			        		} else if (sz == 1) {
			        			// A single next event also reports the time left until it begins.
			        			if (nextOnly) {
		                    		this.response = getResponse(modeName + "/" + responseId, 12);
		                    		String timeChange = describeTimeUntil((CalendarEvent)events.get(0));
		                    		this.response = this.response.replace("&timeTill",timeChange);
			        			}	
			            		this.response = this.response.replace("items","item");
			            	} else {
			            		this.response = this.response.replace("items",Integer.toString(sz) + " items");
			            	}
			        	} else {
			        		searchTerm = searchValue;
			        	}
		        		entries = null;
			        	if (action.equals("DiaryMemoLookup") && showCategory.equals("Diary")) {
			        		String diaryFilter = null;
			        		String[] diaryFilterArgs = null;
			        		// The date filter uses bound arguments and is only added when a time
			        		// unit or date was given; a search term adds a LIKE test on the entry
			        		// text.
			        		if (!timeUnit.equals("") || !onphrase.equals("")) {
			        			diaryFilter = "EntryDate >= ? AND EntryDate <= ?";
			        			diaryFilterArgs = new String[] { TextUtil.formatDbDate(new Date(rangeStart)), TextUtil.formatDbDate(new Date(rangeEnd)) };
			        		}
			        		if (!searchTerm.equals("")) {
			        			String prefixStr = "";
			        			if (diaryFilter != null) prefixStr = diaryFilter + " AND ";
			        			searchTerm = searchTerm.replace("'","''");
			        			diaryFilter = prefixStr + "Entry LIKE '%" + searchTerm + "%'";
			        		}
				            entries = diaryStore.getEntries(diaryFilter, diaryFilterArgs);
					    	int rsz = entries.size();
					    	if (rsz == 0) {
			            		this.response = emptyResponse;
			            	} else if (rsz == 1) {
			            		this.response = this.response.replace("items","item");
			            	} else {
			            		this.response = this.response.replace("items",Integer.toString(rsz) + " items");
			            	}            		
			        	}
			        	if (action.equals("DiaryMemoLookup") && showCategory.equals("Memo")) {
			        		String memoFilter = null;
			        		String[] memoFilterArgs = null;
			        		if (!timeUnit.equals("") || !onphrase.equals("")) {
			        			memoFilter = "EntryDate >= ? AND EntryDate <= ?";
			        			memoFilterArgs = new String[] { TextUtil.formatDbDate(new Date(rangeStart)), TextUtil.formatDbDate(new Date(rangeEnd)) };
			        		}
			        		if (!searchTerm.equals("")) {
			        			String prefixStr = "";
			        			if (memoFilter != null) prefixStr = memoFilter + " AND ";
			        			searchTerm = searchTerm.replace("'","''");
			        			memoFilter = prefixStr + "Entry LIKE '%" + searchTerm + "%'";
			        		}
			        		String prefixStr = "";
			        		if (memoFilter != null) prefixStr = memoFilter + " AND ";
			        		// Memos and expenses also filter by status: completed ones ("C") when
			        		// asked for, otherwise the rest.
			        		if (!completedEntries.equals("")) {
			        			memoFilter = prefixStr + "EntryStatus = 'C'";
			        		} else {
			        			memoFilter = prefixStr + "( EntryStatus is null OR EntryStatus != 'C' )";
			        		}
				            entries = memoStore.getEntries(memoFilter, memoFilterArgs);
					    	int rsz = entries.size();
					    	if (rsz == 0) {
			            		this.response = emptyResponse;
			            	} else if (rsz == 1) {
			            		this.response = this.response.replace("items","item");
			            	} else {
			            		this.response = this.response.replace("items",Integer.toString(rsz) + " items");
			            	}            		
			        	}
			        	if (action.equals("DiaryMemoLookup") && showCategory.equals("Expense")) {
			        		String expenseFilter = null;
			        		String[] expenseFilterArgs = null;
			        		if (!timeUnit.equals("") || !onphrase.equals("")) {
			        			expenseFilter = "EntryDate >= ? AND EntryDate <= ?";
			        			expenseFilterArgs = new String[] { TextUtil.formatDbDate(new Date(rangeStart)), TextUtil.formatDbDate(new Date(rangeEnd)) };
			        		}
			        		if (!searchTerm.equals("")) {
			        			String prefixStr = "";
			        			if (expenseFilter != null) prefixStr = expenseFilter + " AND ";
			        			searchTerm = searchTerm.replace("'","''");
			        			expenseFilter = prefixStr + "Entry LIKE '%" + searchTerm + "%'";
			        		}
			        		String prefixStr = "";
			        		if (expenseFilter != null) prefixStr = expenseFilter + " AND ";
			        		if (!completedEntries.equals("")) {
			        			expenseFilter = prefixStr + "EntryStatus = 'C'";
			        		} else {
			        			expenseFilter = prefixStr + "( EntryStatus is null OR EntryStatus != 'C' )";
			        		}
				            entries = expenseStore.getEntries(expenseFilter, expenseFilterArgs);
					    	int rsz = entries.size();
					    	if (rsz != 0) {
					    		if (rsz == 1) {
				            		this.response = this.response.replace("items","item");
				            	} else {
				            		this.response = this.response.replace("items",Integer.toString(rsz) + " items");
				            	}
				            	// Sums the amounts of the matched expenses for the &totalvalue
				            	// placeholder.
				            	float totalValue = 0.0f;
				            	Iterator entryIterator = entries.iterator();
				            	while(entryIterator.hasNext()) {
				            		String[] entry = (String[])entryIterator.next();
				            		// Expense amounts are in field 5 as text. An empty value counts
				            		// as 0; another non-numeric value throws and is not caught here.
				            		float currVal = entry[5].equals("") ? 0.0f : Float.valueOf(entry[5]);
				            		totalValue = totalValue + currVal;
				            	}
				            	this.response = this.response.replace("&totalvalue",TextUtil.formatAmount(totalValue));
					    	} else {
			            		this.response = emptyResponse;
					    	}
			        	}
	        			responseMode = 0;
		        		this.response = subValues(this.response, rps); //substitute sub parameters
		        		this.historyResponse = subValues(this.historyResponse, rps); //substitute sub parameters
		        		// &date is built from the spoken words, e.g. "next" and "friday" give
		        		// "next friday", with the day number and year added when they were spoken.
		        		Date startDate = new Date(rangeStart);
		        		Date endDate = new Date(rangeEnd);
		            	String monthDisplayName = TextUtil.capitalize(monthNames[startDate.getMonth()]);
	    	        	String dtStr = "";
	        			if (!onMonth.equals("")) {
		        			dtStr = new String(dtStr + (nextWeek + " " + monthDisplayName).trim());
	            		} else {
	            			String dayDisplayName = whatDay;
	            			// A time of day on today reads as "this evening" rather than "today
	            			// evening".
	            			if (!whatTimeToday.equals("") && whatDay.equals("today")) {
	            				dayDisplayName = "this";
	            			}
	        				dtStr = new String(dtStr + (nextWeek + " " + dayDisplayName + " " + whatTimeToday).trim());			        				
	            		}
	        			if (!monthDay.equals("")) {
			        		dtStr = dtStr + " " + Integer.toString(startDate.getDate());
			        		if (!whatTimeToday.equals("")) {
				        		dtStr = dtStr + " in the " + whatTimeToday;
			        		}
	        			}
    		        	if (!yearNum.equals("")) {
			        		dtStr = dtStr + " " + yearNum;
	        			}
		            	this.response = this.response.replace("&TimeUnit", timeUnit);
		            	this.historyResponse = this.historyResponse.replace("&TimeUnit", timeUnit);
		            	this.response = this.response.replace("&date", dtStr);
		            	this.historyResponse = this.historyResponse.replace("&date", dtStr);
	        			String startTimeString = TextUtil.formatTime(startDate, TextUtil.TIME_FORMAT);
	        			// For "at" and "around" the spoken time is kept; "before" shows the
	        			// window's end and any other case its start.
	        			if (!atBeforeOrAfter.equals("at") && !atBeforeOrAfter.contains("around")) {
	        				if (atBeforeOrAfter.equals("before")) {
	        					atTime = TextUtil.formatTime(endDate, TextUtil.TIME_FORMAT);
	        				} else {
	        					atTime = startTimeString;
	        				}
	        			}
			        	this.response = this.response.replace("&time", atTime);
	    				this.historyResponse = this.historyResponse.replace("&time", atTime);
    					// A search term is repeated at the end, e.g. "... containing dentist".
    					if (!searchTerm.equals("")) {
				    		this.response = this.response + " containing " + searchTerm;
				    		this.historyResponse = this.historyResponse + " containing " + searchTerm;
    					}
    					if (!completedEntries.equals("")) {
				    		this.response = this.response.replace("memos","completed memos");
				    		this.historyResponse = this.historyResponse.replace("memos","completed memos");
				    		this.response = this.response.replace("expense reports","completed expense reports");
				    		this.historyResponse = this.historyResponse.replace("expense reports","completed expense reports");
    					}
						this.response = this.response.replace("&atBeforeOrAfter &time ", "");
						this.response = this.response.replace("&atBeforeOrAfter 12:00 AM", "");
						this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter &time ", "");
						this.historyResponse = this.historyResponse.replace("&atBeforeOrAfter 12:00 AM", "");
	    				this.logHistory(this.historyResponse, inputUtterance);
	    				parent.displayText(utterance,1);
	    				utterance = "";
	        			// Opening the calendar jumps to the start date and says nothing further.
	        			if (action.equals("OpenCalendar")) {
		                	responseMode = 0;
		                	parent.speakAndDisplay(this.response,responseMode,1);
		                	parent.calendarManager.showDate(startDate);
			    			this.response = ""; //The calendar is shown so nothing further is said.
                        } else {
			        		if (action.equals("BasicLookup")) {
			        			// With no events nothing is listed; listOnly shows the list
			        			// without reading it out.
			        			String listOnly = (String)parser.getTag("listOnly",rps);
							    if (events.size() == 0) {
							    	responseMode = 10000;
							    } else if (listOnly.equals("true")) {
							    	responseMode = 0;
                        		}
				        	    String displayAction = (String)parser.getTag("displayActions",rps);
							    parent.speakAndDisplay(this.response,responseMode,1);
							    ArrayList contents = new ArrayList();
		                    	Iterator iterator = events.iterator();
		                        while(iterator.hasNext()) {
			        			    CalendarEvent event = (CalendarEvent)iterator.next();
			        			    String content = "";
			        			    // Events on other days get their date in front, and all-day
			        			    // events say "All Day" instead of a time.
			        			    if (monthDay.equals("") && !TextUtil.isToday(event.begin)) {
					                	String val = TextUtil.capitalize(monthNames[event.begin.getMonth()]);
					                	content = content + "On " + val + " " + Integer.toString(event.begin.getDate()) + " ";
			        			    }
					                if (event.allDay == 1) {
						                content = content + "All Day ";
						            } else {
						                String val = TextUtil.formatTime(event.begin, TextUtil.TIME_FORMAT);
								        content = content + "At " + val + " ";
			        			    }
					                // Reminders store their text in the description, so that is
					                // shown instead of the title "Reminder".
					                if (event.title != null && event.title.equals("Reminder")) {
						                content = content + event.description;
			        			    } else {
						                if (event.title == null) {
						                	content = content + "an untitled event";
			        			    	} else {
						                	content = content + event.title;
			        			    	}
						                if (displayDetails.equals("true")) {
							            	if (event.description != null && !event.description.equals("")) {
							            		if (!content.endsWith(".")) content = content + ".";
							            		content = content + " " + event.description; 
							            	}
							            	if (event.location != null && !event.location.equals("") && !displayAction.equals("true")) {
							            		if (!content.endsWith(".")) content = content + ".";
							            		content = content + " Location: " + event.location; 
							            	} 
						                }
			        			    }
						            contents.add(content);
			        			}
		                        if (events.size() > 0) {
					                if (listOnly.equals("true")) {
					                	parent.displayList(contents,6,this,showCategory);
					                } else {
					                	parent.speakAndDisplayList(contents,responseMode,1,6,this,showCategory);
		                        	}
                        		}
		                        this.response = "";
		                        break;
			        		}
			        		if (action.equals("DiaryMemoLookup")) {
			        			// Diary, memo and expense rows show date, time and text, then
			        			// element 4 in brackets and element 5 as an amount with the
			        			// currency symbol when present.
			        			String listOnly = (String)parser.getTag("listOnly",rps);
							    if (entries.size() == 0) {
			    			    	responseMode = 10000;
							    } else if (listOnly.equals("true")) {
							    	responseMode = 0;
			        		    }
							    parent.speakAndDisplay(this.response,responseMode,1);
							    String currencySymbol = TextUtil.getCurrencySymbol();
				        	    File root = Environment.getExternalStorageDirectory();
							    ArrayList contents = new ArrayList();
							    Iterator iterator = entries.iterator();
	 		                    while(iterator.hasNext()) {
		        				    String[] entry = (String[])iterator.next();
		        				    String audioFile;
		        				    String content = "";
		        				    Date atTimeDate = TextUtil.parseDate(entry[3]);
		        				    if (monthDay.equals("") && !TextUtil.isToday(atTimeDate)) {
					                	String inMonth = TextUtil.capitalize(monthNames[atTimeDate.getMonth()]);
					                	content = content + "On " + inMonth + " " + Integer.toString(atTimeDate.getDate()) + " ";
						            } 
				                	String timeString = TextUtil.formatTime(atTimeDate, TextUtil.TIME_FORMAT);
							        content = content + "At " + timeString + " ";
						            content = content + entry[1];
						            if (entry.length > 4 && !entry[4].equals("")) {
						            	content = content + " (" + entry[4] + ")"; 
						            } if (entry.length > 5 && !entry[5].equals("")) {
						            	content = content + " " + currencySymbol + entry[5]; 
						            } if (showCategory.equals("Diary") || showCategory.equals("Memo")) {
						            	// Numeric ids look for audio in the journal or memo
						            	// folder, other ids in the fallback folder, and a found
						            	// file adds "(Audio)".
						            	try {
						            		int id = Integer.parseInt(entry[0]);
							            	if (showCategory.equals("Diary")) {
							                	audioFile = root.getAbsolutePath() + "/EVA/journal/J" + entry[0] + ".3ga";
							            	} else {
							                	audioFile = root.getAbsolutePath() + "/EVA/memo/M" + entry[0] + ".3ga";								            		
							            	}
							            	File f = new File(audioFile);
							            	if (f.exists()) {
						            			content = content + " (Audio)"; //The entry has audio
							            	}
						            	} catch (Exception ex) {
							            	audioFile = root.getAbsolutePath() + "/EVA/evernote/" + entry[0] + ".3ga";
							            	File f = new File(audioFile);
							            	if (f.exists()) {
						            			content = content + " (Audio)"; //The entry has audio
							            	}
						            	}
						            }
						            contents.add(content);
					            }
	 		                    if (entries.size() > 0) {
					                if (listOnly.equals("true")) {
					                	parent.displayList(contents,6,this,showCategory);
					                } else {
							            parent.speakAndDisplayList(contents,responseMode,1,6,this,showCategory);
                        			}
	 		                    }
	 		                	this.response = "";
			        		}
                        }
		        	}
					break;
				}
			}
		}
		// The next utterance is routed to the pending question; with none, the sub-rule is cleared
		// so follow-up grammar no longer applies.
		parser.setNextRule(this,pendingAction);
		if (pendingAction == null) parser.setSubRule(this,null);
    	boolean needContinue;
    	// Only the last parse with responseMode -1 ends listening; otherwise the pending utterance
    	// and response are shown and spoken.
    	if (last && responseMode == -1) {
        	needContinue = false;   //Nothing else to do.
    	} else {
    		if (!utterance.equals("")) {
    			parent.displayText(utterance,1);
    		}
    		if (!response.equals("")) {
    			parent.speak(response,responseMode);
    		}
    		needContinue = true;
    	}
		return needContinue;
	}
	
	/**
	 * After the base reset both follow-up grammars are turned off again; they are assumed to have
	 * been loaded by the VoiceHost constructor.
	 */
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		calendarDetailsGrammar.setEnabled(false);
        calendarUpdateGrammar.setEnabled(false);
	}

	/**
	 * Loaded disabled by the VoiceHost constructor and enabled through the parser's sub-rule calls
	 * while a dialog needs them.
	 */
	RuleGrammar calendarDetailsGrammar;
	RuleGrammar calendarUpdateGrammar;
	
}

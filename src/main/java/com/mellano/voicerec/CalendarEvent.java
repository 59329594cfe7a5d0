package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Date;

/**
 * One calendar event (or one instance of a recurring event) as read from the Android calendar
 * provider or from an Exchange calendar. Voice reminders, actions and alarms are events whose
 * title is "Reminder", "Action" or "Alarm"; their description holds the task.
 */
public class CalendarEvent {

	public String calendarId;		//id of the calendar the event belongs to (local ids are short, Exchange ids long)
	public String id;				//event id: the provider's event_id, or the Exchange item id
	public String externalId;		//set when the event is owned by another source, which then deletes it itself
	public String title;
	public String description;
	public String location;
	public Date begin;				//start of this instance
	public Date end;				//end of this instance
	public int allDay;				//1 for an all-day event
	public int hasAlarm;			//1 when reminders are set
	public String rrule;			//recurrence rule (RFC 2445), null for a single event
	public String timezone;
	public ArrayList reminders;		//String[] {eventId, method, minutes}

	public CalendarEvent(String calendarId, String id, String title) {
		this.calendarId = calendarId;
		this.id = id;
		this.title = title;
	}
}

/*
 * Reads and writes calendar events through the Android calendar content provider and, for accounts
 * stored in EmailAccountDb, through ExchangeCalendarSync. Inserts, updates and deletes check the
 * calendar id: ids longer than ten characters are looked up in getCalendars and handled by
 * Exchange when that account connects, otherwise the provider is used. getEvents merges provider
 * rows and Exchange results into one list ordered by begin time, optionally filtered by the
 * ignored-calendar list that getIgnoredCalendars builds from stored state. The account store and
 * Exchange helper are created lazily and shared by all calls, and showCalendar needs the
 * ActivityMain constructor.
 */
package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class CalendarManager   {


	private Context context;
	private ActivityMain activity;
	/**
	 * Created on first need, from the activity when one was given, otherwise from the context, and
	 * reused afterwards.
	 */
	EmailAccountDb accountStore;
	/**
	 * Shared and lazily created; each Exchange call reconnects it to the account at hand, so it
	 * holds whichever account was connected last.
	 */
	ExchangeCalendarSync exchangeHelper;
	/**
	 * Opened on the first getIgnoredCalendars call, and only when no activity is present.
	 */
	private BulletProofDatabase prefs;
	
	public CalendarManager(Context ctx) {
		context=ctx;
	}

	public CalendarManager(ActivityMain act) {
		activity=act;
		context=act;
	}

	public CalendarManager(BackgroundService ctx) {
		context=ctx;
	}

	// delete event
	public int deleteEvent(CalendarEvent aEvent, String where, String[] selectionArgs) {
		// see if it is an exchange calendar
		if (aEvent.calendarId.length() > 10) {
			// The matching calendar is found by scanning the full getCalendars list; if none
			// matches or connect fails, control falls through to the local provider delete.
			for (CalendarInfo ci : (ArrayList<CalendarInfo>) getCalendars()) {
				if (ci.id.equals(aEvent.calendarId)) {

					if (activity != null && accountStore == null)
						accountStore = new EmailAccountDb(activity);
					if (context != null && accountStore == null)
						accountStore = new EmailAccountDb(context);

					if (exchangeHelper == null && activity != null)
						exchangeHelper = new ExchangeCalendarSync(activity);
					if (exchangeHelper == null && context != null)
						exchangeHelper = new ExchangeCalendarSync(context);

					// The Exchange boolean is mapped to 1 or 0 so callers can treat it like a row
					// count.
					if (exchangeHelper.connect(ci.account))
						return exchangeHelper.deleteEvent(aEvent) ? 1 : 0;
				}
			}
		}

		Uri eventsUri = Uri.parse("content://com.android.calendar/events");
		// On this path where and selectionArgs alone decide which rows are deleted; the event
		// object is not consulted.
		return context.getContentResolver().delete(eventsUri, where, selectionArgs);
	}

	// update event
	public int updateEvent(CalendarEvent aEvent, Date newStart) {
		// see if it is an exchange calendar
		if (aEvent.calendarId.length() > 10) {
			// Same Exchange lookup and local fallback as deleteEvent.
			for (CalendarInfo ci : (ArrayList<CalendarInfo>) getCalendars()) {
				if (ci.id.equals(aEvent.calendarId)) {

					if (activity != null && accountStore == null)
						accountStore = new EmailAccountDb(activity);
					if (context != null && accountStore == null)
						accountStore = new EmailAccountDb(context);

					if (exchangeHelper == null && activity != null)
						exchangeHelper = new ExchangeCalendarSync(activity);
					if (exchangeHelper == null && context != null)
						exchangeHelper = new ExchangeCalendarSync(context);

					if (exchangeHelper.connect(ci.account))
						return exchangeHelper.updateEvent(aEvent,newStart) ? 1 : 0;
				}
			}
		}
		
		int rowUpdated = -1;
		ContentValues values = new ContentValues();
		values.put("calendar_id", aEvent.calendarId);
		values.put("title", aEvent.title);
		values.put("description", aEvent.description);
		values.put("eventLocation", aEvent.location);

		long startMillis = aEvent.begin.getTime();
		long endMillis = aEvent.end.getTime();
		
		values.put("dtstart", startMillis);			
		// Recurring rows get a duration in seconds instead of dtend, e.g. a one-hour event gives
		// 3,600,000 ms / 1000 = "P3600S"; the provider expects this pairing for rows with an
		// rrule.
		if(aEvent.rrule!=null && !aEvent.rrule.equals("")){
			try {
				values.put("duration", "P" + java.lang.Long.toString((endMillis-startMillis)/1000) + "S");		//"P84000S"
			} catch(Exception e) {
				values.put("dtend", endMillis);
			}
		}else{
			values.put("dtend", endMillis);			
		}
		values.put("allDay", aEvent.allDay);		
		// The device's current time zone is written, not the timezone stored on the event.
		values.put("eventTimezone", Time.getCurrentTimezone());

		values.put("hasAlarm", aEvent.hasAlarm);
		if(aEvent.rrule!=null && !aEvent.rrule.equals(""))
			values.put("rrule", aEvent.rrule);

		Uri updateUri = Uri.parse("content://com.android.calendar/events/" + aEvent.id);
		// The row is chosen by the event id in the URI; the provider's updated-row count is
		// returned.
		rowUpdated = context.getContentResolver().update(updateUri, values, null, null);
		return rowUpdated;
	}
	
	
	/**
	 * Returns the Uri of the new reminder row, or whatever null the resolver returns on failure.
	 */
	public Uri insertReminder(long eventId, int minutes, int method) {
		Uri uri = null;

		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("method", method);
		values.put("minutes", minutes);

		ContentResolver cr = context.getContentResolver();
		Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
		uri = cr.insert(remindersUri, values);
		
		return uri;
	}
	
	public Uri insertAttendee(String eventId, String name, String email, int status, int relationship, int type) {
		Uri uri = null;

		//we can only handle local calendars for this function so return right now
		if (eventId.length() > 10)
			return null;

		ContentValues values = new ContentValues();
		
		values.put("event_id", eventId);
		values.put("attendeeName", name);
		values.put("attendeeEmail", email);
		values.put("attendeeStatus", status);
		values.put("attendeeRelationship", relationship);
		values.put("attendeeType", type);

		ContentResolver cr = context.getContentResolver();
		Uri attendeesUri = Uri.parse("content://com.android.calendar/attendees");
		uri = cr.insert(attendeesUri, values);
		
		return uri;
	}

	
	public Uri insertEvent(String calId, String title, String description, String location, long startMillis, long endMillis, 
			int allDayFlag, int status, int visibility, int transparency, int hasAlarm, String rrule, ArrayList attendees, long reminderInterval) {
		Uri uri = null;


		// see if it is an exchange calendar
		if (calId.length() > 10) {
			// On success the Exchange path returns a Uri parsed from an empty string, and null on
			// failure, so callers can only test for null, not read a row id from it.
			for (CalendarInfo ci : (ArrayList<CalendarInfo>) getCalendars()) {
				if (ci.id.equals(calId)) {

					if (activity != null && accountStore == null)
						accountStore = new EmailAccountDb(activity);
					if (context != null && accountStore == null)
						accountStore = new EmailAccountDb(context);

					if (exchangeHelper == null && activity != null)
						exchangeHelper = new ExchangeCalendarSync(activity);
					if (exchangeHelper == null && context != null)
						exchangeHelper = new ExchangeCalendarSync(context);

					if (exchangeHelper.connect(ci.account))
						return exchangeHelper.addEvent(ci, title, description, location, startMillis, endMillis, allDayFlag, status, visibility, transparency, hasAlarm, rrule, attendees, reminderInterval) ? Uri.parse("") : null;
				}
			}
		}


		
		int sdkversion = Build.VERSION.SDK_INT;
		
		ContentValues values = new ContentValues();
		
		values.put("calendar_id", calId);
		values.put("title", title);
		values.put("description", description);
		values.put("eventLocation", location);

		values.put("dtstart", startMillis);			
		if(rrule!=null && !rrule.equals("")){
			try {
				values.put("duration", "P" + java.lang.Long.toString((endMillis-startMillis)/1000) + "S");		//"P84000S"
			} catch(Exception e) {
				values.put("dtend", endMillis);
			}
		}else{
			values.put("dtend", endMillis);			
		}
		values.put("allDay", allDayFlag);
		values.put("eventStatus", status);
		values.put("eventTimezone", Time.getCurrentTimezone());
		// From API 14 the provider takes accessLevel and transparency is not written; older
		// versions take visibility and transparency.
		if (sdkversion >= 14) {
			values.put("accessLevel", visibility);
		} else {
			values.put("visibility", visibility);
			values.put("transparency", transparency);
		}
		values.put("hasAlarm", hasAlarm);
		if(rrule!=null && !rrule.equals(""))
			values.put("rrule", rrule);

		// The local insert writes only the event row; attendees and reminderInterval take effect
		// only on the Exchange path.
		ContentResolver cr = context.getContentResolver();
		Uri eventsUri = Uri.parse("content://com.android.calendar/events");
		uri = cr.insert(eventsUri, values);
		
		return uri;
	}	
	
	/**
	 * Alias of insertEvent, just as addAttendee and addReminder forward to their insert
	 * counterparts.
	 */
	public Uri addEvent(String calId, String title, String description, String location, long startMillis, long endMillis, 
			int allDayFlag, int status, int visibility, int transparency, int hasAlarm, String rrule, ArrayList attendees, long reminderInterval) {
		return insertEvent(calId, title, description, location, startMillis, endMillis, allDayFlag, status, visibility, transparency, hasAlarm, rrule, attendees, reminderInterval);
	}

	public Uri addAttendee(String eventId, String name, String email, int status, int relationship, int type) {
		return insertAttendee(eventId, name, email, status, relationship, type);
	}

	public Uri addReminder(long eventId, int minutes, int method) {
		return insertReminder(eventId, minutes, method);
	}

	public String getCalendarName(String aCalendarId) {	
		// Each call rebuilds the whole list, querying the provider and connecting every enabled
		// Exchange account; an id that matches nothing yields "Unknown calendar".
		for (CalendarInfo c : (ArrayList<CalendarInfo>) getCalendars()) {
			if (c.id.equals(aCalendarId))
				return c.name;
		}	
		
		return "Unknown calendar";
	}

	
	/**
	 * Returns CalendarInfo objects, local calendars first, then those of each account whose entry
	 * holds "EXCHANGE" at index 4 and "On" at index 17. When the provider cursor is null, the list
	 * comes back empty, without Exchange calendars either.
	 */
	public ArrayList getCalendars() {
		ArrayList al=new ArrayList();
		
		ContentResolver cr = context.getContentResolver();   
		String [] colTemp = {"_id","displayName"};

		// API 14 and later use calendar_displayName for the name column, earlier versions
		// displayName.
		if (Build.VERSION.SDK_INT >= 14) {
			colTemp = new String[] {"_id","calendar_displayName"};
		} 
		final String [] columns = colTemp;
		
		Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");
		Cursor c = cr.query(calendarUri,columns, null, null, null);    
		
		if(c!=null){
			while(c.moveToNext()){
				String id = c.getString(0);
				String calendarName = c.getString(1);

				CalendarInfo ci = new CalendarInfo(calendarName, id);
				al.add(ci);
			}			

			c.close();

			//get calendars from exchange
			if (activity != null && accountStore == null)
				accountStore = new EmailAccountDb(activity);
			if (context != null && accountStore == null)
				accountStore = new EmailAccountDb(context);

			if (accountStore != null) {
				for (String [] accountEntry : (ArrayList<String[]>) accountStore.queryAccounts("", null)) {

					String type = accountEntry[4];
					if (type.equals("EXCHANGE") && accountEntry[17] != null && accountEntry[17].equals("On")) {			//inbound server type

						//connect to exchange calendar
						if (exchangeHelper == null && activity != null)
							exchangeHelper = new ExchangeCalendarSync(activity);
						if (exchangeHelper == null && context != null)
							exchangeHelper = new ExchangeCalendarSync(context);
						// An account whose connect fails contributes no calendars and raises no
						// error.
						if (exchangeHelper.connect(accountEntry)) {
							ArrayList<CalendarInfo> arrayList = exchangeHelper.getCalendarList();
							for (CalendarInfo calendarinfo : arrayList)
								al.add(calendarinfo);
						}
					}
				}  
			}
		}		


		return al;
	}

	
	public ArrayList getEvents(Uri eventUri) {
		// Queries the given URI with count 1, so at most one local row is taken.
		return this.getEvents(eventUri,null,null,1,0,0,null,null,null);	
	}

	public ArrayList getEvents(Uri eventUri,String calendarid,String eventID, int count, long timeFrom, long timeTo) {
		return this.getEvents(eventUri,calendarid,eventID,count,timeFrom,timeTo,null,null,null);
	}

	/**
	 * count caps how many local rows are read, with 0 meaning no cap, while every Exchange event
	 * is added. timeFrom and timeTo of 0 select default windows when no URI is given.
	 */
	public ArrayList getEvents(Uri eventUri,String calendarid,String eventID, int count, long timeFrom, long timeTo, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList al=new ArrayList();
		Cursor eventCursor = null;

		String[] events = {"event_id","title","begin","end","allDay","description","eventLocation","rrule","eventTimezone","calendar_id"};
		
		//only query the local provider if neither id belongs to an exchange calendar
		if ((calendarid == null || calendarid.length() < 10) && (eventID == null || eventID.length() < 10)) {
			Uri.Builder builder = null;
			String sort = "begin ASC";
					

			
			//if no event uri is given then we are running a standard search, use the instances uri and create it here
			if(eventUri==null){
                // With no URI, the instances/when URI carries the window as two appended path
                // segments, from and to in milliseconds.
                builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();

                long aTime=new Date().getTime();
     			if(eventID==null){
     				//standard search, by default from now until 7 days ahead
     				timeFrom = (timeFrom==0) ? aTime : timeFrom;
     				// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week, which still fits in an
     				// int before being added to the long.
     				timeTo = (timeTo==0) ? aTime+(7 * 24 * 60 * 60 * 1000) : timeTo;

     				ContentUris.appendId(builder, timeFrom);
     				ContentUris.appendId(builder, timeTo);
     				
              	} else {
     				//instance search, by default from 7 days before until 7 days after now
     				timeFrom = (timeFrom==0) ? aTime-(7 * 24 * 60 * 60 * 1000) : timeFrom;
     				timeTo = (timeTo==0) ? aTime+(7 * 24 * 60 * 60 * 1000) : timeTo;

               		ContentUris.appendId(builder, timeFrom);
              		ContentUris.appendId(builder, timeTo);
              	}
            	
     			//restrict to the given calendar, otherwise leave out the ignored calendars
    			if (calendarid != null) {
    				// Each clause joins any caller selection with AND; calendarid and eventID are
    				// inserted into the SQL text, not bound as arguments.
    				String prefix = (selection == null) ? "" : (selection + " AND ");
    				selection = prefix + "calendar_id=" + calendarid;
    			} 
    			else {
    				// The ignored-calendar filter applies only when no calendar id was given.
    				String tempFilter = getIgnoredCalendarsFilter();

    				if (tempFilter != null) {
        				String prefix = (selection == null) ? "" : (selection + " AND ");
    					selection = prefix + tempFilter;
    				}
    			}

     			//if the instance id is set, modify the "where" statement to include an "Instances.event_id=" clause
    			if (eventID != null) {
     				String prefix = (selection == null) ? "" : (selection + " AND ");
     				selection = prefix + "Instances.event_id=" + eventID;
     			}

     			eventUri = builder.build();
            } else {
            	//query the given uri with the event table's column names
            	String columns[] = {"_id","title","dtstart","dtend","allDay","description","eventLocation","rrule","eventTimezone","calendar_id"};        
     	        // With an explicit URI the events-table columns and dtstart sort are used, and
     	        // calendarid, eventID and the time window do not enter the local query.
     	        events = columns;
     	        sort = "dtstart ASC";
            }
			
           	ContentResolver cr = context.getContentResolver();         	
 	        try{
 	        	eventCursor = cr.query(eventUri,events, selection, selectionArgs, sort);
 	        }catch(Exception ex){
 	        	logException(ex);
 	        	eventCursor = null;
 	        }
 	        
 			// A failed or null local query returns the empty list at once, so Exchange results are
 			// skipped too.
 			if(eventCursor==null) {
 				if(activity!=null) activity.logMessage("eventCursor was null in Calendar.getEvents");
 				return al;
 			}  
		}
		
        //get events from exchange
        ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
		// Exchange events of each enabled account are collected with the same arguments, whether
		// or not the local query ran.
		if (activity != null && accountStore == null)
			accountStore = new EmailAccountDb(activity);
		if (context != null && accountStore == null)
			accountStore = new EmailAccountDb(context);

		if (accountStore != null) {
			for (String [] accountEntry : (ArrayList<String[]>) accountStore.queryAccounts("", null)) {

				String type = accountEntry[4];
				if (type.equals("EXCHANGE") && accountEntry[17] != null && accountEntry[17].equals("On")) {			//inbound server type

					//connect to exchange calendar
					if (exchangeHelper == null && activity != null)
						exchangeHelper = new ExchangeCalendarSync(activity);
					if (exchangeHelper == null && context != null)
						exchangeHelper = new ExchangeCalendarSync(context);
					if (exchangeHelper.connect(accountEntry)) {
						ArrayList<CalendarEvent> exchangeArrayList = exchangeHelper.getEvents(calendarid, eventID, count, timeFrom, timeTo, selection, selectionArgs, sortOrder);
						for (CalendarEvent calendarevent : exchangeArrayList)
							eventList.add(calendarevent);
					
					}
				}
			}  
		}
		
		
		//sort local and exchange event results
		CalendarEvent localEvent = null;
		CalendarEvent exchangeEvent = null;
		int counter = 0;
		// Two-way merge: one pending local event and one pending Exchange event are held, and each
		// pass emits the earlier of the two.
		while ((eventCursor != null && !eventCursor.isAfterLast()) || eventList.size() > 0){		
			if (localEvent == null) {
				// moveToNext runs before the count test, so once count is reached the cursor keeps
				// advancing without building events until it passes the last row, which ends the
				// loop.
				if (eventCursor != null && eventCursor.moveToNext() && (counter < count || count == 0)) {
					String eventID2 = eventCursor.getString(0);
					String title2 = eventCursor.getString(1);
					Date begin = new Date(eventCursor.getLong(2));
					Date end = new Date(eventCursor.getLong(3));
					
					localEvent = new CalendarEvent(eventCursor.getString(9),eventID2,title2);	
					localEvent.begin=begin;
					localEvent.end=end;
					localEvent.allDay=java.lang.Integer.parseInt(eventCursor.getString(4));		//allDay		
					
					// All-day instances are given a begin 12 hours (43,200,000 ms) before their
					// end, so an end at E becomes a begin of E − 43,200,000.
					long b2=eventCursor.getLong(3)-(12 * 60 * 60 * 1000);		//12hrs before end time
					if(localEvent.allDay==1) localEvent.begin=new Date(b2);	//allDay			

					localEvent.description=eventCursor.getString(5);
					localEvent.location=eventCursor.getString(6);
					localEvent.rrule=eventCursor.getString(7);
					localEvent.timezone=eventCursor.getString(8);
				}
			}
			
			if (exchangeEvent == null) {
				// The earliest remaining Exchange event is picked by a linear scan and removed
				// from eventList.
				for (CalendarEvent ce: eventList) {
					if (exchangeEvent == null || ce.begin.before(exchangeEvent.begin)) {
						exchangeEvent = ce;
					}
				}
				if (exchangeEvent != null)
					eventList.remove(exchangeEvent);
			}
			
		
			//pick the earliest event to add to the list
			if (exchangeEvent != null && (localEvent == null || localEvent.begin.after(exchangeEvent.begin))) {
				// The Exchange event goes first only when strictly earlier, so on equal begin
				// times the local event wins; continue keeps the pending local event for the next
				// pass.
				al.add(exchangeEvent);
				counter++;
				exchangeEvent = null;
				continue;
			}

			if (localEvent != null) {
				// Non-all-day rows are always kept; all-day rows are kept only when timeTo is 0 or
				// their shifted begin lies in [timeFrom, timeTo). A skipped row is still cleared,
				// so the next row gets read.
				if(localEvent.allDay==0 || timeTo==0 || (localEvent.begin.getTime()>=timeFrom && localEvent.begin.getTime()<timeTo)) {	//(allday==0 or allDay is 1 but in range)
					al.add(localEvent);
					
					counter++;
				}
				localEvent = null;
			}
		}
 		 
 		if(eventCursor!=null) eventCursor.close();
			
		return al;
	}

	/**
	 * findEvents and queryEvents pass searchString in the sortOrder slot, where it reaches only
	 * the Exchange query; the local query keeps its own sort.
	 */
	public ArrayList findEvents(Uri eventUri,String calendarid,String eventID, int count, long timeFrom, long timeTo, String selection, String[] selectionArgs, String searchString) {
		return getEvents(eventUri,calendarid,eventID,count,timeFrom,timeTo,selection,selectionArgs,searchString);
	}

	public ArrayList queryEvents(Uri eventUri,String calendarid,String eventID, int count, long timeFrom, long timeTo, String selection, String[] selectionArgs, String searchString) {
		return getEvents(eventUri,calendarid,eventID,count,timeFrom,timeTo,selection,selectionArgs,searchString);
	}

	public ArrayList getEvents(String calendarid,String eventID, int count) {
		return this.getEvents(null,calendarid,eventID,count,0,0,null,null,null);
	}


	public ArrayList getEvents(String calendarid,String eventID, int count, long timeFrom, long timeTo) {
		return this.getEvents(null,calendarid,eventID,count,timeFrom,timeTo,null,null,null);
	}

	
	/**
	 * Logs to the activity and to the running BackgroundService instance, to whichever of them
	 * exist.
	 */
	public void logException(Exception ex) {		
		if(activity!=null) activity.logException(ex);
		if(BackgroundService.instance!=null) BackgroundService.instance.logException(ex);
	}	
	
    public void showDate(Date date) {
    	showCalendar(date);
    }

    /**
     * Needs the activity field, so only a manager built from ActivityMain can show the calendar. A
     * configured calendarPackage is launched first; otherwise an explicit LaunchActivity is
     * started, whose package depends on the API level.
     */
    public void showCalendar(Date date) {
		if(date==null) date = new Date();

        if(ActivityMain.calendarPackage!=null && !ActivityMain.calendarPackage.equals("")){
        	Intent i=activity.getPackageManager().getLaunchIntentForPackage(ActivityMain.calendarPackage);
            if(i!=null){                    	
            	i.putExtra("beginTime", date.getTime());
       		   	activity.startIntent(i);
       		   	return;
            }else{
         	   activity.logMessage("Could not find launch intent for:" + ActivityMain.calendarPackage + "<");
            }
        }
         

        //try with standard method
		Intent i =new Intent("android.intent.action.MAIN");
		if (Build.VERSION.SDK_INT >= 14) {
			i.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
		} else {
			i.setComponent(new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity"));
		}

		i.putExtra("beginTime", date.getTime());
		activity.startIntent(i);

	}
    

    /**
     * Turns the colon-delimited list into SQL: ":3:7:" loses its outer colons to give "3:7", then
     * becomes "3,7" and yields "calendar_id NOT IN (3,7)". A list of just ":" yields null.
     */
    public String getIgnoredCalendarsFilter() {
    	String list = null;
		String ignoredCalendars = getIgnoredCalendars();
    	if (ignoredCalendars == null || ignoredCalendars.equals(":") || ignoredCalendars.length() < 2) {
    		return null;
    	} else {
    		list = "calendar_id NOT IN (" + ignoredCalendars.substring(1, ignoredCalendars.length()-1).replace(":",",") + ")";		
    		if (Build.VERSION.SDK_INT >= 14) {
    			list = "calendar_id NOT IN (" + ignoredCalendars.substring(1, ignoredCalendars.length()-1).replace(":",",") + ")";
    		}
    	}

    	return list;
    }
    
    /**
     * Returns one String[] {event_id, method, minutes} per reminder; Exchange ids yield an empty
     * list.
     */
    public ArrayList getReminders(String eventId) {
    	ArrayList reminders = new ArrayList();

    	//we can only handle local calendars for this function so return right now
		if (eventId.length() > 10)
			return reminders;

		String[] columns = {"event_id", "method","minutes"};
		String selection = "event_id=?";
		String[] selectionArgs = {eventId};
		
		ContentResolver cr = context.getContentResolver();         	
		Uri eventsUri = Uri.parse("content://com.android.calendar/reminders");
		Cursor eventCursor = cr.query(eventsUri, columns, selection, selectionArgs, null);    

		if (eventCursor != null) {
			while (eventCursor.moveToNext())
				reminders.add(new String[] {eventCursor.getString(0), eventCursor.getString(1), eventCursor.getString(2)});

			eventCursor.close();

			return reminders;
		}
		
		if(activity != null) activity.logMessage("eventCursor was null in Calendar.getReminders");	
		return reminders;
    }
    
    
    /**
     * The result always starts with ":" and ends each kept id with ":". Tokens of ten or more
     * characters, or ones that do not parse as int, are dropped, e.g. "3:abc:7" gives ":3:7:".
     */
    public String getIgnoredCalendars() {
    	StringBuffer ignoredbuffer = new StringBuffer();
    	ignoredbuffer.append(":");

    	String ignoredCalendars;
    	if(activity!=null)		
    		//if launched from an activity use its database
        	ignoredCalendars=activity.db.getState("CalendarsIgnored");
    	else {
    		if(prefs==null) prefs=new BulletProofDatabase(context);
    		ignoredCalendars=prefs.getState("CalendarsIgnored");
    	}
    	
    	if(ignoredCalendars!=null && !ignoredCalendars.equals("")){
    		StringTokenizer st=new StringTokenizer(ignoredCalendars,":");
    	
    		while(st.hasMoreTokens()){
    			try{
    				String token=st.nextToken();
    				if (token.length() < 10) {
    					//only keep numeric calendar ids
    					java.lang.Integer.parseInt(token);
    					ignoredbuffer.append(token + ":");
    				}
    			}catch(Exception e){}    			        			
    		}        		
    	}
    	
		return ignoredbuffer.toString();
    }
    
	public void logMessage(String message) {
		if(activity!=null) activity.logMessage(message);
		if(BackgroundService.instance!=null) BackgroundService.instance.logMessage(message);
	}
    

}

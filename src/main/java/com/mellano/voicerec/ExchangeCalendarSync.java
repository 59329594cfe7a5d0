/*
 * Wraps one Exchange account, reached through the EWS Java API, for the calendar and mail features
 * of the app. connect(settings) must run first: it keeps the settings array and builds the
 * ExchangeService that every later call uses. Calendar folders and appointments are read into
 * CalendarInfo and CalendarEvent objects and written back by addEvent, updateEvent and
 * deleteEvent. New inbox mail is turned into Bundles that are queued on EmailMonitor, and single
 * messages can be marked, answered or sent. Failures are caught and passed to logMessage or
 * showError, which forward them to whichever of activity or service the chosen constructor set.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AffectedTaskOccurrence;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.notification.PullSubscription;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;

public class ExchangeCalendarSync implements ITraceListener {
	
	/**
	 * Null until connect() succeeds; each Exchange call below goes through it.
	 */
	ExchangeService			exchangeService;
	PullSubscription		pullSubscription;
	/**
	 * Only one of activity, service or context is set, depending on the constructor. The reporting
	 * methods forward to activity and service when they are non-null, and getIgnoredCalendars
	 * picks its data source from the same fields.
	 */
	ActivityMain			activity;
	BackgroundService		service;
	Context					context;
	
	/**
	 * Account settings handed to connect(). Index 0 is the account record number used in log
	 * lines, 1 is the prefix for calendar names, 3 the password, 5 the email address, 6 the host,
	 * 10 the Windows domain, 13 the handle mode and 15 the importance flag.
	 */
	String					settings[];
	
	/**
	 * Static, so it is shared by every instance. getEvents sets it when it lists all calendars:
	 * true when at least one calendar is not ignored.
	 */
	static boolean			hasNewCalendars = false;
	int						pendingCount;
	
	/**
	 * With this constructor, errors and log lines go to the activity and ignored calendars are
	 * read from its database.
	 */
	public ExchangeCalendarSync(ActivityMain a) {
		activity = a;
	}
	
	/**
	 * Keeps the context for reading ignored calendars and takes the running BackgroundService, if
	 * any, for reports.
	 */
	public ExchangeCalendarSync(Context c) {
		context = c;
		service = BackgroundService.instance;
	}
	
	/**
	 * Reports go to the recognizer manager's service; context and activity stay null.
	 */
	public ExchangeCalendarSync(RecognizerManager rm) {
		service = rm.service;
	}
	
	/**
	 * Whether the calendar provider's selection (e.g. "title='Alarm'") that CalendarManager hands
	 * on holds for the event: SQLite asks it of a row of the provider's instance columns.
	 */
	private static boolean selects(CalendarEvent e, String location, String selection, String[] selectionArgs) {
		// Each call builds a fresh in-memory database that holds one row, and the finally block
		// closes it again.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			db.execSQL("CREATE TABLE Instances (event_id TEXT, title TEXT, begin INTEGER, end INTEGER, allDay INTEGER, description TEXT, eventLocation TEXT, calendar_id TEXT)");
			// The location is passed in separately because getEvents sets e.location only after
			// the event has matched.
			db.execSQL("INSERT INTO Instances VALUES (?,?,?,?,?,?,?,?)", new Object[] { e.id, e.title, e.begin.getTime(), e.end.getTime(), e.allDay, e.description, location, e.calendarId });
			// The selection becomes the WHERE clause, with its ? marks bound from selectionArgs in
			// order. A null selection returns the row.
			Cursor c = db.query("Instances", null, selection, selectionArgs, null, null, null);
			// There is only one row, so any row found means this event matches.
			boolean found = c.moveToFirst();
			c.close();
			return found;
		} finally {
			db.close();
		}
	}

	/**
	 * Converts HTML to plain text, then drops comment blocks left in the text and trims leading
	 * newline, carriage return, period and non-breaking space characters. A null input gives "".
	 * For example, "\n. Hi" becomes " Hi", because the space is not one of the trimmed characters.
	 */
	private String stripHtml(String html) {
		if (html == null) html = "";
		String text = Html.fromHtml(html).toString();
		
		// drop leftover HTML comments
		int pos = text.indexOf("<!--");
		while (pos >= 0) {
			int pos2 = text.indexOf("-->", pos+3);
			// When no closing marker follows, the loop stops and the rest of the text is kept as
			// it is.
			if (pos2 > 0) text = text.substring(0, pos)+text.substring(pos2+3);
			else break;
			
			// The search starts again from the beginning because the text has just been shortened.
			pos = text.indexOf("<!--");
		}
		
		// The loop ends on an empty string, so charAt(0) is never called on an empty string.
		while (!text.equals("")) {
			if (text.startsWith("\n") || text.startsWith("\r") ||
					text.startsWith(".") || text.charAt(0) == '\u00A0') {
				text = text.substring(1);
			} else {
				break;
			}
		}
		
		return text;
	}
	
	/**
	 * Returns CalendarInfo entries: the default Calendar folder first, then each folder found
	 * under it whose folder class is IPF.Appointment. Names are formed as settings[1] + ":" +
	 * display name. Ignored calendars are listed too. On any failure the error is logged and the
	 * entries collected so far are returned.
	 */
	public ArrayList getCalendarList() {
		ArrayList result = new ArrayList();
		
		try {
			String ignored = getIgnoredCalendars();
			if (ignored != null && !ignored.equals(":") && ignored.length() < 2) {
			}
			
			CalendarFolder folder = CalendarFolder.bind(exchangeService, WellKnownFolderName.Calendar);
			String id = folder.getId().toString();
			String name = folder.getDisplayName();
			result.add(new CalendarInfo(settings[1] + ":" + name, id, settings));
			
			FindFoldersResults folders = exchangeService.findFolders(WellKnownFolderName.Calendar, 
					new FolderView(Integer.MAX_VALUE));
			for (Folder f : folders.getFolders()) {
				id = f.getId().toString();
				if (f.getFolderClass().equals("IPF.Appointment")) {
					result.add(new CalendarInfo(settings[1] + ":" + f.getDisplayName(), 
												f.getId().toString(), settings));
				}
			}
		} catch (Exception e) {
			logMessage("Failed to get a list of calendars from Exchange Server: " + 
					e.getMessage(), 5);
		}
		
		return result;
	}
	
	/**
	 * Scans the inbox for mail received after the stored read mark and returns one Bundle per
	 * message to be announced; each Bundle is also queued on EmailMonitor.messageQueue. Messages
	 * passed over, because they are held, already read or judged unimportant, still move the mark
	 * forward, so later scans do not offer them again.
	 */
	public ArrayList processNewMail(EmailMonitor em, BulletProofDatabase db) {
		String[] lsettings = settings;
		ArrayList result = new ArrayList();
		
		try {
			String holdText = db.readState("HoldSilentMessages", true);
			boolean hold = false;
			// Messages are held only when the HoldSilentMessages state is unset or "Off" and the
			// ringer is not in normal mode.
			if ((holdText == null || holdText.equals("Off")) && 
					((AudioManager)service.getSystemService
							(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				hold = true;
			
			Folder inb = Folder.bind(exchangeService, WellKnownFolderName.Inbox);
			// At most 100 messages per scan, oldest first, so the mark written in the loop only
			// ever moves forward.
			ItemView iv = new ItemView(100);
			iv.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
			
			// The read mark is stored per settings[6], the same host value that connect() puts
			// into the service URL. A stored 0 means no mark yet, so the scan starts at the
			// current time, which becomes the mark, and mail already in the inbox is never announced.
			long lastTimeRead = db.getLong("lastCheckedMessageDate:" + lsettings[6]);
			if (lastTimeRead == 0) {
				lastTimeRead = (new Date()).getTime();
				db.setLong("lastCheckedMessageDate:" + lsettings[6], lastTimeRead);
			}
			
			Date d = new Date(lastTimeRead);
			FindItemsResults<Item> items = exchangeService.findItems(inb.getId(), 
					new SearchFilter.IsGreaterThan(ItemSchema.DateTimeReceived, d), iv);
			
			em.log(lsettings[0], "found:"+Integer.toString(items.getTotalCount()));
			for (Item item : items) {
				EmailMessage msg = EmailMessage.bind(exchangeService, item.getId());
				// The mark is set one second past this message's receive time, so the next
				// strictly-greater search skips it. A message received at 10:00:00.000 gives a
				// mark of 10:00:01.000. The mark is written before the message is handled, so a
				// message that fails is not retried.
				long readTime = msg.getDateTimeReceived().getTime() + 1000;
				db.setLong("lastCheckedMessageDate:" + lsettings[6], readTime);
				
				if (!hold && !msg.getIsRead()) {
					Bundle b = new Bundle();
				
					try {
						EmailAddress fromAddress = null;
						EmailAddressCollection ccList = null;
						
						em.log(lsettings[0], "checking msgnum:" + msg.getId().getUniqueId());
						// Reply-To addresses are formatted as "Name <address>". When there are
						// none, the sender's address alone is used.
						ccList = msg.getReplyTo();
						int total = ccList.getCount();
						String tempa[] = new String[total];
						int pos = 0;
						for (EmailAddress ea: ccList) {
							tempa[pos] = ea.getName() + " <" + ea.getAddress() + ">";
							pos ++;
						}
						if (tempa.length == 0) {
							fromAddress = msg.getFrom();
							tempa = new String[1];
							tempa[0] = fromAddress.getName() + " <" + fromAddress.getAddress() + ">";
						}
						
						b.putStringArray("fromAddress", tempa);
						
						// The To addresses are stored bare, without names, and their count is sent
						// along as recipientCount.
						ccList = msg.getToRecipients();
						int tolistCount = ccList.getCount();
						tempa = new String[tolistCount];
						pos = 0;
						for (EmailAddress ea: ccList) {
							tempa[pos] = ea.getAddress();
							pos ++;
						}
						b.putStringArray("toAddress", tempa);
						
						String repondTo = lsettings[0];
						String mode = lsettings[13];
						String imp = lsettings[15];
						boolean ok = em.isImportant(b);
						// When settings[15] is null or "Yes", only messages that em.isImportant
						// accepts are kept. "No" keeps every message, and any other value keeps
						// none.
						if ((imp == null || imp.equals("Yes")) && ok ||
								(imp != null && imp.equals("No"))) {
							String subject;
							if ((subject=msg.getSubject()) != null) {
							}
							
							b.putString("EmailAccountRecNum", repondTo);
							b.putString("HandleMode", mode);
							
							// Fetches the full message so that getBody returns content.
							msg.load();
							String body = "";
							body = stripHtml(msg.getBody().toString());
							body = em.formatMessage(body).trim();
								
							b.putString("subject", msg.getSubject());
							b.putString("message", body);
							b.putString("messageNumberString", msg.getId().getUniqueId());
							b.putInt("recipientCount", tolistCount);
								
							// The counter is re-read from the database for each message, and a
							// stored 0 counts as 1. The stored value is the next number to use:
							// stored 0 gives this Bundle 1 and stores 2.
							EmailMonitor.seqNum = em.database.getInt("emailSeqNum");
							if (EmailMonitor.seqNum == 0) EmailMonitor.seqNum = 1;
							
							b.putInt("EmailseqNum", EmailMonitor.seqNum);
							EmailMonitor.seqNum ++;
							em.database.setInt("emailSeqNum", EmailMonitor.seqNum);
								
								
							EmailMonitor.messageQueue.add(b);
							result.add(b);
						}
					} catch (Exception e) {
						// A failure with one message is logged and reported silently, and the loop
						// goes on to the next message.
						em.log(lsettings[0], "Exception: " + e.getMessage());
						reportExceptionWithFlag(e, false);
					}
				}
			}
		} catch (Exception e) {
			// A failure outside the per-message block ends the scan; Bundles built so far are
			// still returned.
			em.log(lsettings[0], 
				"Failed to access inbox on Exchange Server: " + e.getMessage());
			showError("Failed to access inbox on Exchange Server: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns CalendarEvents from one calendar, or from all calendars that are not ignored, inside
	 * a time window. They can be filtered by event id, a case-insensitive search string and a
	 * provider-style selection. maxCount 0 means no limit. Any failure is logged and returns what
	 * has been collected so far.
	 */
	public ArrayList getEvents(String calendarId, String eventId,
			int maxCount, long minDate, long maxDate, String selection, String[] selectionArgs,
			String searchString) {
		ArrayList result = new ArrayList();
		
		// The search string is lowercased once here; titles and descriptions are lowercased when
		// they are compared.
		if (searchString != null) searchString = searchString.toLowerCase();
		
		// An id shorter than 10 characters returns an empty list before any server call.
		if ((calendarId != null && calendarId.length() < 10) ||
				(eventId != null && eventId.length() < 10)) return result;
		
		try {
			long now = (new Date()).getTime();
			long begin;
			long end;
			
			// Default windows: a listing runs from now to now + 7 days, and a lookup by id runs
			// from 7 days ago to 7 days ahead. A minDate or maxDate of 0 selects the default for
			// that end.
			if (eventId == null) {
				begin = minDate;
				if (minDate == 0) begin = now;
				end = maxDate;
				if (maxDate == 0) end = now + DateUtils.DAY_IN_MILLIS * 7;
			} else {
				begin = minDate;
				if (minDate == 0) begin = now - DateUtils.DAY_IN_MILLIS * 7;
				end = maxDate;
				if (maxDate == 0) end = now + DateUtils.DAY_IN_MILLIS * 7;
			}
			
			TimeZone tz = TimeZone.getDefault();
			if (tz != null) {
				// Both ends move back by the raw offset plus the zone's DST savings. getDSTSavings
				// gives that amount whether or not the date falls in daylight time. For a zone at
				// +1h with 1h of savings, each end moves 2 hours earlier.
				begin = begin - tz.getRawOffset() - tz.getDSTSavings();
				end = end - tz.getRawOffset() - tz.getDSTSavings();
			}
			
			Date bDate = new Date(begin);
			Date eDate = new Date(end);
			
			// The ignored list is checked with contains, so any id that appears as a substring of
			// the stored string counts as ignored.
			String ignored = getIgnoredCalendars();		//Read DB
			ArrayList calendars = new ArrayList();
			if (calendarId == null) {
				CalendarFolder folder = CalendarFolder.bind(exchangeService, WellKnownFolderName.Calendar);
				if (!ignored.contains(folder.getId().toString())) calendars.add(folder);
				FindFoldersResults folders = exchangeService.findFolders(WellKnownFolderName.Calendar, 
						new FolderView(Integer.MAX_VALUE));
				for (Folder f : folders.getFolders()) {
					if (f.getFolderClass().equals("IPF.Appointment") &&
							!ignored.contains(f.getId().toString()))
						calendars.add((CalendarFolder)f);
				}
				
				hasNewCalendars = calendars.size() > 0;
			} else {
				// A single ignored calendar, or an id that cannot be bound, returns an empty list.
				if (ignored.contains(calendarId)) return result;
				try {
					calendars.add(CalendarFolder.bind(exchangeService, FolderId.getFolderIdFromString(calendarId)));
				} catch (Exception e) {
					return result;
				}
			}
			
			CalendarView calendarView = new CalendarView(bDate, eDate);
			// The server-side cap applies only to listings; a lookup by id needs every item in the
			// window to be searched.
			if (eventId == null && maxCount > 0) calendarView.setMaxItemsReturned(maxCount);
			
			for (CalendarFolder calendar : (ArrayList<CalendarFolder>)calendars) {
				FindItemsResults<Appointment> f = calendar.findAppointments(calendarView);
				int count = 0;
				for (Appointment app : f.getItems()) {
					// Items whose parent folder is ignored are skipped even when the calendar
					// itself was allowed.
					if (ignored.contains(app.getParentFolderId().toString())) continue;
					// count restarts for each calendar, so maxCount limits matches per calendar.
					// Once it is reached, that calendar's loop ends.
					if (count < maxCount || maxCount == 0) {
						if (eventId == null || app.getId().toString().equals(eventId)) {
							// Loads the full item so that the body, location and reminder fields
							// are present.
							app.load();
								String id = app.getId().toString();
								String title = app.getSubject();
								Date startDate = app.getStart();
								Date endDate = app.getEnd();
								// Both times move by the start's getTimezoneOffset, which is in
								// minutes and positive west of UTC. At UTC+2 that is -120, so both
								// times move 2 hours later.
								startDate.setTime(startDate.getTime()-app.getStart().getTimezoneOffset()*60*1000);
								endDate.setTime(endDate.getTime()-app.getStart().getTimezoneOffset()*60*1000);
								CalendarEvent e = new CalendarEvent(calendar.getId().toString(), id, title);
								e.begin = startDate;
								e.end = endDate;
								e.allDay = app.getIsAllDayEvent() ? 1 : 0;
								e.description = stripHtml(MessageBody.getStringFromMessageBody(app.getBody())).trim();
								// With no search string every item matches. Otherwise the title or
								// the stripped description must contain it, and a selection must
								// also hold in selects().
								boolean matched = searchString == null;
								if (!matched) matched = title != null && title.toLowerCase().contains(searchString);
								if (!matched) matched = e.description.toLowerCase().contains(searchString);
								if (matched && selection != null) matched = selects(e, app.getLocation(), selection, selectionArgs);
								if (matched) {
									e.location = app.getLocation();
									e.rrule = null;			/* recurrence */
									e.timezone = app.getTimeZone();
									
									if (app.getIsReminderSet()) {
										int reminderTime = app.getReminderMinutesBeforeStart();
										e.reminders = new ArrayList();
										// Each reminder entry is {event id, "", minutes before
										// start}.
										String[] reminder = {id, "", Integer.toString(reminderTime)};
										e.reminders.add(reminder);
									}
									
									result.add(e);
									
									count ++;
									// A lookup by id stops at the first match in this calendar.
									if (eventId != null) break;
								}
						}
					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			logMessage("Failed to get a list of events from Exchange Server: " + 
					e.getMessage(), 5);
		}
		
		return result;
	}
	
	/**
	 * Forwards the exception to the activity and the service when each is set.
	 */
	public void reportException(Exception e) {
		if (activity != null) activity.handleException(e);
		if (service != null) service.handleException(e);
	}
	
	public void reportExceptionWithFlag(Exception e, boolean silent) {
		// Only the activity receives the silent flag; the service gets the plain call.
		if (activity != null) activity.handleException(e, silent);
		if (service != null) service.handleException(e);
	}
	
	public void logMessage(String message, int level) {
		// Writes the message to every sink that is set; failure messages in this class use level
		// 5.
		if (activity != null) activity.logMessage(message, level);
		if (service != null) service.logMessage(message, level);
	}
	
	/**
	 * First binds the recurring master of the item and deletes it, moving it to Deleted Items and
	 * sending cancellations. If that throws, it falls back to a batch delete of that single id
	 * with AllOccurrences. Returns false when both paths fail.
	 */
	public boolean deleteEvent(CalendarEvent event) {
		boolean result = false;
		
		try {
			Appointment app = Appointment.bindToRecurringMaster(exchangeService, new ItemId(event.id));
			app.delete(DeleteMode.MoveToDeletedItems, SendCancellationsMode.SendOnlyToAll);
			result = true;
		} catch (Exception e) {
			try {
				ArrayList<ItemId> ids = new ArrayList<ItemId>();
				ids.add(new ItemId(event.id));
				
				ServiceResponseCollection<ServiceResponse> src =
						exchangeService.deleteItems(ids, DeleteMode.MoveToDeletedItems,
				                SendCancellationsMode.SendOnlyToAll, AffectedTaskOccurrence.AllOccurrences);
				
				// succeeds as soon as one response carries no error
				for (ServiceResponse sr: src) {
					String error = sr.getErrorMessage();
					if (error == null) {
						result = true;
						break;
					}
				}
			} catch (Exception e2) {
				logMessage("Failed to delete an event from Exchange Server: " + 
						e2.getMessage(), 5);
			}
		}
		
		return result;
	}
	
	public boolean updateEvent(CalendarEvent event, Date now) {
		try {
			// The appointment is bound by event.id. If that fails, the method returns false
			// without saving.
			ArrayList<Appointment> found = new ArrayList<Appointment>();
			found.add(Appointment.bind(exchangeService, new ItemId(event.id)));
			for (Appointment app : found) {
				// Compares the bound item's id string with event.id before writing any field.
				if (app.getId().toString().equals(event.id)) {
					app.setSubject(event.title);
					app.setBody(MessageBody.getMessageBodyFromText(event.description));
					
					// The times are shifted by the same raw offset plus DST savings that getEvents
					// uses for its window.
					long begin = event.begin.getTime(); 
					long end = event.end.getTime();
					TimeZone tz = TimeZone.getDefault();
					if (tz != null) {
						begin = begin - tz.getRawOffset() - tz.getDSTSavings();
						end = end - tz.getRawOffset() - tz.getDSTSavings();
					} else {
						showError("tz1 is null");
					}
					
					Date bDate = new Date(begin);
					Date eDate = new Date(end);
					
					app.setStart(bDate);
					app.setEnd(eDate);
					if (event.allDay == 1) app.setIsAllDayEvent(true);
					else app.setIsAllDayEvent(false);
					app.setLocation(event.location);
					
					if (event.hasAlarm == 0) {
						app.setIsReminderSet(false);
					} else {
						app.setIsReminderSet(true);
					}
					
					if (event.rrule != null) {
						boolean needOK = true;
						String rec = event.rrule;
						// The rule is matched by substring in this order: DAILY, the weekday list,
						// WEEKLY, MONTHLY, YEARLY. So "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR" becomes
						// the Monday-to-Friday pattern before the WEEKLY check is reached.
						if (rec.contains("DAILY"))
							app.setRecurrence(new Recurrence.DailyPattern(app.getStart(), 1));
						else if (rec.contains("MO,TU,WE,TH,FR"))
							app.setRecurrence(new Recurrence.WeeklyPattern(app.getStart(), 1, 
									DayOfTheWeek.Monday, DayOfTheWeek.Tuesday, DayOfTheWeek.Wednesday,
									DayOfTheWeek.Thursday, DayOfTheWeek.Friday));
						else if (rec.contains("WEEKLY")) {
							DayOfTheWeek day = null;
							// Date.getDay counts 0 for Sunday to 6 for Saturday in the device's
							// default zone, using the already shifted start.
							if (app.getStart().getDay() == 0)
								day = DayOfTheWeek.Sunday;
							else if (app.getStart().getDay() == 1)
								day = DayOfTheWeek.Monday;
							else if (app.getStart().getDay() == 2)
								day = DayOfTheWeek.Tuesday;
							else if (app.getStart().getDay() == 3)
								day = DayOfTheWeek.Wednesday;
							else if (app.getStart().getDay() == 4)
								day = DayOfTheWeek.Thursday;
							else if (app.getStart().getDay() == 5)
								day = DayOfTheWeek.Friday;
							else if (app.getStart().getDay() == 6)
								day = DayOfTheWeek.Saturday;
							
							app.setRecurrence(new Recurrence.WeeklyPattern(app.getStart(), 1, day));
						} else if (rec.contains("MONTHLY")) {
							// getDate gives the day of the month, from 1 to 31, so the pattern
							// repeats on that day each month.
							int day = app.getStart().getDate();
							
							app.setRecurrence(new Recurrence.MonthlyPattern(app.getStart(), 1, day));
						} else if (rec.contains("YEARLY")) {
							Month month = null;
							// Date.getMonth is zero-based, so 0 maps to January and 11 to
							// December.
							if (app.getStart().getMonth() == 0)
								month = Month.January;
							else if (app.getStart().getMonth() == 1)
								month = Month.February;
							else if (app.getStart().getMonth() == 2)
								month = Month.March;
							else if (app.getStart().getMonth() == 3)
								month = Month.April;
							else if (app.getStart().getMonth() == 4)
								month = Month.May;
							else if (app.getStart().getMonth() == 5)
								month = Month.June;
							else if (app.getStart().getMonth() == 6)
								month = Month.July;
							else if (app.getStart().getMonth() == 7)
								month = Month.August;
							else if (app.getStart().getMonth() == 8)
								month = Month.September;
							else if (app.getStart().getMonth() == 9)
								month = Month.October;
							else if (app.getStart().getMonth() == 10)
								month = Month.November;
							else if (app.getStart().getMonth() == 11)
								month = Month.December;
							
							app.setRecurrence(new Recurrence.YearlyPattern(app.getStart(), month, app.getStart().getDate()));
						} else {
							needOK = false;
						}
						if (needOK) {
							// A matched rule runs from the start and ends on 2050-01-01, which is
							// parsed in the device's default zone. An unmatched rule leaves the
							// item's existing recurrence as it is.
							app.getRecurrence().setStartDate(app.getStart());
							SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
							Date dd = df2.parse("2050-01-01");
							app.getRecurrence().setEndDate(dd);
						}
					} else {
						// A null rrule removes any recurrence from the item.
						app.setRecurrence(null);
					}

					
					// The final reminder state comes only from event.reminders: it is cleared,
					// then set for any entry, and the minutes of the last entry win. Index 2 must
					// hold an integer, or the update fails and is logged.
					app.setIsReminderSet(false);
					if (event.reminders != null) {
						for (String[] s : (ArrayList<String[]>)event.reminders) {
							app.setIsReminderSet(true);
							app.setReminderMinutesBeforeStart(Integer.parseInt(s[2]));
						}
					}
					
					// Conflicts with changes made on the server are resolved by AutoResolve.
					app.update(ConflictResolutionMode.AutoResolve);
					return true;
				}
			}
		} catch (Exception e) {
			logMessage("Failed to update an event on Exchange Server: " + 
					e.getMessage(), 5);
		}
		
		return false;
	}
	
	/**
	 * Builds a new appointment from the arguments, shifting times and mapping the rule as
	 * updateEvent does, and saves it into the folder whose id is calendar.id. Returns false after
	 * logging on any failure.
	 */
	public boolean addEvent(CalendarInfo calendar, String title, String note, String address,
						long beginWhen, long endWhen, int allDay, int busyStatus, 
						int duration, int canEdit,
						int listenForDeclinedAlertFlag, String rrule, ArrayList attendeeList, long alertTime) {
		try {
			Appointment app = new Appointment(exchangeService);
			app.setSubject(title);
			app.setBody(MessageBody.getMessageBodyFromText(note));
			
			long begin = beginWhen;
			long end = endWhen;
			TimeZone tz = TimeZone.getDefault();
			
			if (tz != null) {
				begin = begin - tz.getRawOffset() - tz.getDSTSavings();
				end = end - tz.getRawOffset() - tz.getDSTSavings();
			} else {
				showError("tz1 is null");
			}
			
			Date bDate = new Date(begin);
			Date eDate = new Date(end);
			
			app.setStart(bDate);
			app.setEnd(eDate);
			// All-day is only ever turned on here; a new appointment keeps the library default
			// otherwise.
			if (allDay == 1) app.setIsAllDayEvent(true);
			app.setLocation(address);
			
			// The reminder flag first follows listenForDeclinedAlertFlag; a positive alertTime
			// below turns it on regardless.
			if (listenForDeclinedAlertFlag == 0) {
				app.setIsReminderSet(false);
			} else {
				app.setIsReminderSet(true);
			}
					
			
			boolean needOK = true;
			if (rrule != null) {
				String rec = rrule;
				if (rec.contains("DAILY"))
					app.setRecurrence(new Recurrence.DailyPattern(app.getStart(), 1));
				else if (rec.contains("MO,TU,WE,TH,FR"))
					app.setRecurrence(new Recurrence.WeeklyPattern(app.getStart(), 1, 
							DayOfTheWeek.Monday, DayOfTheWeek.Tuesday, DayOfTheWeek.Wednesday,
							DayOfTheWeek.Thursday, DayOfTheWeek.Friday));
				else if (rec.contains("WEEKLY")) {
					DayOfTheWeek day = null;
					if (app.getStart().getDay() == 0)
						day = DayOfTheWeek.Sunday;
					else if (app.getStart().getDay() == 1)
						day = DayOfTheWeek.Monday;
					else if (app.getStart().getDay() == 2)
						day = DayOfTheWeek.Tuesday;
					else if (app.getStart().getDay() == 3)
						day = DayOfTheWeek.Wednesday;
					else if (app.getStart().getDay() == 4)
						day = DayOfTheWeek.Thursday;
					else if (app.getStart().getDay() == 5)
						day = DayOfTheWeek.Friday;
					else if (app.getStart().getDay() == 6)
						day = DayOfTheWeek.Saturday;
					
					app.setRecurrence(new Recurrence.WeeklyPattern(app.getStart(), 1, day));
				} else if (rec.contains("MONTHLY")) {
					int day = app.getStart().getDate();
					
					app.setRecurrence(new Recurrence.MonthlyPattern(app.getStart(), 1, day));
				} else if (rec.contains("YEARLY")) {
					Month month = null;
					if (app.getStart().getMonth() == 0)
						month = Month.January;
					else if (app.getStart().getMonth() == 1)
						month = Month.February;
					else if (app.getStart().getMonth() == 2)
						month = Month.March;
					else if (app.getStart().getMonth() == 3)
						month = Month.April;
					else if (app.getStart().getMonth() == 4)
						month = Month.May;
					else if (app.getStart().getMonth() == 5)
						month = Month.June;
					else if (app.getStart().getMonth() == 6)
						month = Month.July;
					else if (app.getStart().getMonth() == 7)
						month = Month.August;
					else if (app.getStart().getMonth() == 8)
						month = Month.September;
					else if (app.getStart().getMonth() == 9)
						month = Month.October;
					else if (app.getStart().getMonth() == 10)
						month = Month.November;
					else if (app.getStart().getMonth() == 11)
						month = Month.December;
					
					app.setRecurrence(new Recurrence.YearlyPattern(app.getStart(), month, app.getStart().getDate()));
				} else {
					needOK = false;
				}
				if (needOK) {
					app.getRecurrence().setStartDate(app.getStart());
					SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
					Date dd = df2.parse("2050-01-01");
					app.getRecurrence().setEndDate(dd);
				}
			}
			
			// Index 1 of each attendee entry is added as a required attendee's address.
			if (attendeeList != null) {
				for (String[] s : (ArrayList<String[]>)attendeeList) {
					app.getRequiredAttendees().add(s[1]);
				}
			}
			
			// alertTime is in milliseconds and is cut to whole minutes: 900000 gives 15, and 59999
			// gives 0.
			if (alertTime > 0) {
				app.setIsReminderSet(true);
				app.setReminderMinutesBeforeStart((int)(alertTime / 60000));
			}
			app.save(new FolderId(calendar.id));
			return true;
		} catch (Exception e) {
			logMessage("Failed to add an event to Exchange Server: " + 
					e.getMessage(), 5);
			return false;
		}
	}
	
	/**
	 * Returns false both for an unread message and for a failed lookup; the failure is shown as an
	 * error.
	 */
	public boolean isMessageRead(String messageId) {
		boolean result = false;
		
		try {
			EmailMessage msg = EmailMessage.bind(exchangeService, new ItemId(messageId));
			result = msg.getIsRead();
		} catch (Exception e) {
			showError("Failed to check if mesage was read on Exchange Server");
		}
		
		return result;
	}
	
	/**
	 * Sets the read flag on the server and returns true only when the update call returns.
	 */
	public boolean setMessageRead(String messageId, boolean read) {
		boolean result = false;
		
		try {
			EmailMessage msg = EmailMessage.bind(exchangeService, new ItemId(messageId));
			msg.setIsRead(read);
			msg.update(ConflictResolutionMode.AutoResolve);
			result = true;
		} catch (Exception e) {
			showError("Failed to flag message on Exchange Server");
		}
		
		return result;
	}
	
	/**
	 * Unlike the methods above, failures are thrown back to the caller.
	 */
	public boolean replyToMessage(String messageId, boolean quote, String body, 
								String attachedFileName) throws Exception {
		boolean result = false;
		
		try {
			EmailMessage msg = EmailMessage.bind(exchangeService, new ItemId(messageId));
			MessageBody mb = new MessageBody(body);
			
			// With an attachment, the reply is saved as a draft first so that the file can be
			// added before sending. Without one, a single reply call sends it.
			if (attachedFileName != null && !attachedFileName.equals("")) {
				ResponseMessage rm = msg.createReply(quote);
				rm.setBodyPrefix(mb);
				EmailMessage reply = rm.save();
				reply.getAttachments().addFileAttachment(attachedFileName);
				reply.sendAndSaveCopy();
			} else {
				msg.reply(mb, quote);
			}
			result = true;
		} catch (Exception e) {
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Each list holds address strings. Both lists are iterated, so ccList must not be null. Any
	 * failure propagates to the caller.
	 */
	public boolean sendEmail(ArrayList toList, ArrayList ccList, 
						String subject, String body, String attachedFileName) 
						throws Exception {
		boolean result = false;
		
		try {
			EmailMessage msg = new EmailMessage(exchangeService);
			msg.setSubject(subject); 
			msg.setBody(MessageBody.getMessageBodyFromText(body));
			
			for (String s : (ArrayList<String>)toList) {
				msg.getToRecipients().add(s);
			}
			
			for (String s : (ArrayList<String>)ccList) {
				msg.getCcRecipients().add(s);
			}
			
			if (attachedFileName != null && !attachedFileName.equals(""))
				msg.getAttachments().addFileAttachment(attachedFileName);
			
			msg.sendAndSaveCopy();
			result = true;
		} catch (Exception e) {
			throw e;
		}
		
		return result;
	}
	
	public boolean connect(String settings[]) {
		this.settings = settings;
		
		// These are process-wide system properties, so they affect every later lookup of these
		// keys in the app.
		System.setProperty("javaxs.xml.stream.XMLInputFactory", "com.sun.xml.stream.ZephyrParserFactory");
		System.setProperty("javaxs.xml.stream.XMLOutputFactory", "com.sun.xml.stream.ZephyrWriterFactory");
		System.setProperty("javaxs.xml.stream.XMLEventFactory", "com.sun.xml.stream.events.ZephyrEventFactory");
		
		// Library lookups on this thread that use the context class loader will then find the
		// app's classes.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		
		String password = settings[3];
		String exchangeServiceURL = "https://" + settings[6] + "/ews/exchange.asmx";
		String windowsDomain = settings[10];
		String emailAddress = settings[5];
		
		
		boolean result = true;
		try {
			exchangeService = new ExchangeService();
		    WebCredentials smcWebCreds = new WebCredentials(emailAddress, password, windowsDomain);
		    exchangeService.setCredentials(smcWebCreds);
		    exchangeService.setUrl(new URI(exchangeServiceURL));
		} catch (Exception e) {
			logMessage("Failed to connect to Exchange Server: " + 
					e.getMessage(), 5);
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Reads the CalendarsIgnored state from the activity's database, the background service's
	 * database or a new database built on the context, in that order of preference. Null becomes
	 * "", so callers can call contains safely.
	 */
	public String getIgnoredCalendars() {
		String result = null;
		
		if (activity != null) {
			result = activity.db.getState("CalendarsIgnored");
		} else if (service != null) {
			result = BackgroundService.database.readState("CalendarsIgnored", true);
		} else {
			BulletProofDatabase e = new BulletProofDatabase(context);
			result = e.getState("CalendarsIgnored");
		}
		
		if (result == null) result = "";
		
		return result;
	}
	
	/**
	 * Shows the text through the activity and the service, each only when set.
	 */
	public void showError(String ss) {
		if (activity != null) {
			activity.showError(ss);
		}
		
		if (service != null) {
			service.showError(ss);
		}
	}

	
	/**
	 * Receives library trace output and shows it as an error in the form "trace : type".
	 */
	@Override
	public void trace(String Trace, String TraceType)
	{
	    showError(Trace + " : " + TraceType);
	}
}

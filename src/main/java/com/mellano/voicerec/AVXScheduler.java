package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class AVXScheduler {
	// AVXScheduler starts events at their scheduled times and runs events that are queued on demand.

	AVXSubsystemMgr subsystemManager; // Reference to the subsystem manager (parent)
	AVXJob job; // Job that is running
	AVXQuery query; // Database query object
	Vector queuedEvents; // Events that have been sent to this object manually
	Vector nextEvents; // Next events to run (some events may occur at the same time)

	// Constructor
	public AVXScheduler(AVXSubsystemMgr subsystemManager, AVXJob job) {
		// Initialize
		try {
			this.subsystemManager = subsystemManager;
			this.job = job;
			job.setResult(this);
			queuedEvents = new Vector();
			job.appendOutput("AVXScheduler started on " + (new Date()).toString());

			// Construct query object
			query = new AVXQuery(subsystemManager.service);
			loadEvents();
		} catch (Exception ex) {
			job.appendOutput("An error occured in the Scheduler: e2");
			job.logException(ex);
		}
		job.transitionStatus(4);
		// The scheduler runs on its job's thread for as long as the job is active
		if (query != null)
			runSchedule();
	}

	/**
	 * Sleeps until the next scheduled event (or midnight when none is left today) and starts
	 * it. An interrupt (queueEvent, a clock change) wakes it to run the queued events and to
	 * start the scheduled ones whose time of day has come. Ends when the job is completed.
	 */
	void runSchedule() {
		while (job.getJobStatus() == 4 || job.getJobStatus() == 5) {
			runQueuedEvents();
			long nextRunIn = scheduleNext();
			long dueAt = nextRunIn < 0 ? -1 : localTime(new Date()) + nextRunIn;
			try {
				Thread.sleep(nextRunIn < 0 ? millisUntilMidnight() + 1000 : nextRunIn);
			} catch (InterruptedException e) {
				// woken early
			}
			if (dueAt >= 0 && localTime(new Date()) >= dueAt)
				startScheduledEvents();
		}
	}

	// Milliseconds of the local wall clock, so a change of the clock moves the events due
	long localTime(Date date) {
		return date.getTime() - date.getTimezoneOffset() * 60000L;
	}

	Date nextOccurrence(long startTimeOfDay, long endTimeOfDay, int frequency, String unitOfMeasure) {
		// Given a start and end time, determine the next occurrence for today
		// Get midnight of today
		Date now = new Date();
		long nowTime = now.getTime();
		now.setHours(0); now.setMinutes(0); now.setSeconds(0);
		// Whole seconds are dropped so that midnight has zero milliseconds.
		now.setTime(now.getTime() / 1000 * 1000);
		long millisIntoDayNow = nowTime - now.getTime();

		long nextEventTime = startTimeOfDay;
		if (endTimeOfDay == 0) {
			// Just a start time specified
			if (millisIntoDayNow <= startTimeOfDay) {
				// Not past the start time yet
				Date nextEvent = new Date(now.getTime() + startTimeOfDay);
				return nextEvent;
			}
		} else { // Start and end time specified
			long incrementInMillis = frequency;
			if (unitOfMeasure.equals("M")) {
				incrementInMillis *= 60 * 1000;
			} else if (unitOfMeasure.equals("H")) {
				incrementInMillis *= 60 * 60 * 1000;				
			}
			
			// Find the next event for today
			while (endTimeOfDay > millisIntoDayNow && nextEventTime <= endTimeOfDay && nextEventTime < millisIntoDayNow) {
				nextEventTime += incrementInMillis;
			}
			
			// This is strict, so an event exactly at the current time is not returned. The result
			// must also fall no later than endTimeOfDay.
			if (endTimeOfDay > millisIntoDayNow && nextEventTime <= endTimeOfDay && nextEventTime > millisIntoDayNow) {
				// Schedule the event
				Date nextEvent = new Date(now.getTime() + nextEventTime);
				return nextEvent;
			}
		}
		
		// Event is not scheduled to run today. Return a null date.
		return null;
	}

	void loadEvents() {
		// Query the database for any event that is set to run at the time the program starts.
		// This is different from queued events since queued events are run immediately. Scheduled
		// events however are run when calculated.
		ArrayList events = new ArrayList();
		query.runQuery("SELECT AVXSystem, EventName, JobQueue, EventType, ObjectType, Object, ObjectCons, ObjectParm, JobPriorty, QuePriorty, " +
				"JobHeld, NotifyUser, NotifyVia, NotifyOn, LogEvent FROM AVXEvent WHERE EventType = 'A' AND Status = 'Y'", events);
		submitJobs(events, true);
	}

	boolean queueEvent(String systemName, String eventName) {
		// Queue an event to be run immediately (queued events do not occur at a scheduled time)
		String[] queuedEvt = new String[] { systemName, eventName };
		queuedEvents.addElement(queuedEvt);
		// The scheduler thread is interrupted so it wakes from its sleep and runs the queue now.
		job.getActiveJob().interrupt();
		return true;
	}

	boolean matchesSchedule(String freq, Date startDate, int freqInt, String freqDays, int freqStDay, int freqWeek, int freqWeekDy) {
		// Given the starting point, see if this date matches the specific schedule for the event.
		// Get the current date
		Date now = new Date();
		now.setHours(0); now.setMinutes(0); now.setSeconds(0);
		now.setTime(now.getTime() / 1000 * 1000);

		// If daily, see if falls on a date multiplied by the frequency interval
		if (freq.equals("D")) {
			long millisSinceStart = localTime(now) - localTime(startDate);
			long daysSinceStart = millisSinceStart / (1000 * 60 * 60 * 24);
			if (daysSinceStart == 0)
				return true;
			// The interval counts as matched when the days elapsed divide evenly by freqInt. For
			// example, 6 days with freqInt 3 gives 2.0, which matches. If freqInt is 0, any
			// elapsed days other than 0 give Infinity and do not match.
			float daysDivFreq = (float)daysSinceStart / (float)freqInt;
			if (daysDivFreq == (int)daysDivFreq) {
				return true;
			}
			return false;
		}

		// If weekly, see if it schedules to run today, and then see if it falls on a date multiplied by the frequency interval
		if (freq.equals("W")) {
			int dayOfWeek = now.getDay() - 1; // Subtract one to match zero based day of week
			if (dayOfWeek < 0)
				dayOfWeek = dayOfWeek + 7;
			// freqDays holds one Y or N character per weekday, starting with Monday at index 0. A
			// string shorter than 7 characters throws.
			String dow = freqDays.substring(dayOfWeek, dayOfWeek+1);
			if (dow.equals("N"))
				return false;

			// Week numbers are approximated as year times 52 plus whole weeks since January 1, so
			// intervals that span a year boundary can be off by one.
			long nowWeekOfYear = (now.getYear() * 52) + ((localTime(now) - localTime(new Date(now.getYear(), 0, 1))) / (1000*60*60*24*7));
			long startWeekOfYear = (startDate.getYear() * 52) + ((localTime(startDate) - localTime(new Date(startDate.getYear(), 0, 1))) / (1000*60*60*24*7));
			long weeksSinceStart = nowWeekOfYear - startWeekOfYear;
			if (weeksSinceStart == 0)
				return true;
			float weeksDivFreq = (float)weeksSinceStart / (float)freqInt;
			if (weeksDivFreq == (int)weeksDivFreq) {
				return true;
			}
			return false;
		}

		// If monthly, see if it falls on a month multiplied by the frequency interval, and then figure out if the day matches the format
		if (freq.equals("M")) {
			// Figure out if it schedules to run today
			if (freqStDay > 0) {
				if (freqStDay != now.getDate())
					return false;
			} else {
				// Monthly frequency every nth weekday. Figure out if it is scheduled to run today based on day of week and week of month
				if (freqWeek > 0) {
					int dayOfWeek = now.getDay() - 1; // Subtract one to match zero based day of week
					if (dayOfWeek < 0)
						dayOfWeek = dayOfWeek + 7;
					if (freqWeekDy != dayOfWeek)
						return false;
					// weekNum is the nth occurrence of this weekday in the month. Days 1 to 7 give
					// 1, and days 8 to 14 give 2.
					int weekNum = (((now.getDate() - 1) / 7) + 1);
					if (freqWeek != weekNum)
						return false;
				}
			}
			
			// Run the frequency if divisible by interval
			long nowMonthOfYear = (now.getYear() * 12) + (now.getMonth() + 1);
			long startMonthOfYear = (startDate.getYear() * 12) + (startDate.getMonth() + 1);
			long monthsSinceStart = nowMonthOfYear - startMonthOfYear;
			if (monthsSinceStart == 0)
				return true;
			float monthsDivFreq = (float)monthsSinceStart / (float)freqInt;
			if (monthsDivFreq == (int)monthsDivFreq) {
				return true;
			}
		}

		return false;
	}

	boolean submitJobs(ArrayList events, boolean checkIfRunAlready) {
		// Start the jobs that are stored in the events ArrayList object
		job.appendOutput("Submitting " + Integer.toString(events.size()) + " jobs...");
		boolean resultStatus = true;

		for (Iterator iter = events.iterator(); iter.hasNext();) {
			String[] rs = (String[]) iter.next();
			String avxSystem = rs[0].trim();
			String eventName = rs[1].trim();
			String jobQueue = rs[2].trim();
			String eventType = rs[3].trim();
			String objectType = rs[4].trim();
			String objectName = rs[5].trim();
			String objectCons = rs[6].trim();
			String objectParm = rs[7].trim();
			int priority = Integer.parseInt(rs[8].trim());
			int quePriorty = Integer.parseInt(rs[9].trim());
			boolean jobHeld = rs[10].trim().equals("Y");
			int nNotifyUser = Integer.parseInt(rs[11].trim());
			String notifyVia = rs[12].trim();
			String notifyOn = rs[13].trim();
			String logEvent = rs[14].trim();
			AVXJobQueue queue = subsystemManager.getQueue(jobQueue);
			AVXSubsystem subsystem = subsystemManager.getSubsystem(queue.getSubsystem());
			
			// See if this job is already running
			String result = null;
			// This duplicate check applies only to events submitted at startup. Queued events
			// always create a new job.
			if (checkIfRunAlready && subsystem.findJobByName(eventName) != null) {
				job.appendOutput(eventName + " already running in " + queue.getSubsystem() + " and therefore not auto-started.");
			} else {
				result = subsystemManager.createScheduledJob(jobQueue, avxSystem, eventName, eventType, "AVXScheduler",
						objectType, objectName, objectCons, objectParm, jobHeld, priority, quePriorty, nNotifyUser,
						notifyVia, notifyOn, logEvent);
				if (result == null)
					job.appendOutput(eventName + " auto-started on " + (new Date()).toString());
				else
					job.appendOutput(result);
			}
			if (result != null)
				resultStatus = false;
		}
		
		return resultStatus;
	}

	boolean inDateRange(Date startDate, Date endDate) {
		// Return true if the current date falls within the two dates
		boolean result = false;
		Date now = new Date(); // Get current date
		Date empty = new Date(0); // Get an empty date by zeroing the original
		empty.setHours(0); empty.setMinutes(0); empty.setSeconds(0);
		empty.setTime(empty.getTime() / 1000 * 1000);
		if (startDate != null) {
			// Set start date to start at midnight
			startDate.setHours(0); startDate.setMinutes(0); startDate.setSeconds(0);
			startDate.setTime(startDate.getTime() / 1000 * 1000);
		}
		// Set end date to start at midnight
		endDate.setHours(0); endDate.setMinutes(0); endDate.setSeconds(0);
		endDate.setTime(endDate.getTime() / 1000 * 1000);
		// An end date no later than the epoch day counts as having no end date, which makes the
		// event rolling.
		if (endDate.getTime() > empty.getTime()) { // End date set
			// Set end date to the very last second of the day
			endDate.setHours(23); endDate.setMinutes(59); endDate.setSeconds(59);
			endDate.setTime(endDate.getTime() / 1000 * 1000);
		}
		
		// Because of before(now), a start date of today's midnight is already in range.
		if (startDate == null || startDate.before(now)) {
			// Determine if this event is a rolling event or not. An event with a start date before today and
			// no end date means the event will run indefinitely.
			if (endDate.getTime() != empty.getTime()) {
				// Event has an end date specified. Make sure that it is in the future.
				if (endDate.after(now) || endDate.getTime() == now.getTime()) {
					result = true;
				}
			} else {
				// Event does not have an end date and is therefore a rolling event.
				result = true;
			}
		}
		
		return result;
	}

	void runQueuedEvents() {
		// This method runs any events that are queued manually and not scheduled. These events have
		// not been scheduled and are manually queued therefore they are run regardless of the schedule.
		ArrayList events;
		// The loop counts down from the size taken at entry and always reads and removes the head.
		// Events queued during the loop wait for the next call.
		for (int i = queuedEvents.size(); i > 0; i--) {
			String[] evt = (String[]) queuedEvents.elementAt(0);
			events = new ArrayList();
			String query1 = "SELECT AVXSystem, EventName, JobQueue, EventType, ObjectType, Object, ObjectCons, ObjectParm, JobPriorty, QuePriorty, " +
					"JobHeld, NotifyUser, NotifyVia, NotifyOn, LogEvent FROM AVXEvent WHERE AVXSystem = '" +
					evt[0].trim().replace("'", "''") + "' AND EventName = '" + evt[1].trim().replace("'", "''") + "' AND Status = 'Y'";
			int retcd = query.runQuery(query1, events);
			if (retcd > 0)
				submitJobs(events, false);
			queuedEvents.removeElementAt(0);
		}
	}

	void startScheduledEvents() {
		// The concept of this method is that by the time it is called, it should be at the scheduled time (or very close to it).
		for (int i = 0; i < nextEvents.size(); i++) {
			Vector evt = (Vector) nextEvents.elementAt(i);
			String avxSystem = (String) evt.elementAt(0);
			String eventName = (String) evt.elementAt(1);
			ArrayList events = new ArrayList();
			String query1 = "SELECT JobQueue, EventType, ObjectType, Object, ObjectCons, ObjectParm, JobPriorty, QuePriorty, " +
					"JobHeld, NotifyUser, NotifyVia, NotifyOn, LogEvent FROM AVXEvent WHERE AVXSystem = '" +
					avxSystem.replace("'", "''") + "' AND EventName = '" + eventName.replace("'", "''") + "'";
			query.runQuery(query1, events);

			for (Iterator iter = events.iterator(); iter.hasNext();) {
				String[] rs = (String[]) iter.next();
				String jobQueue = rs[0].trim();
				String eventType = rs[1].trim();
				String objectType = rs[2].trim();
				String objectName = rs[3].trim();
				String objectCons = rs[4].trim();
				String objectParm = rs[5].trim();
				int priority = Integer.parseInt(rs[6].trim());
				int quePriorty = Integer.parseInt(rs[7].trim());
				boolean jobHeld = rs[8].trim().equals("Y");
				int nNotifyUser = Integer.parseInt(rs[9].trim());
				String notifyVia = rs[10].trim();
				String notifyOn = rs[11].trim();
				String logEvent = rs[12].trim();
				String result = subsystemManager.createScheduledJob(jobQueue, avxSystem, eventName, eventType, "AVXScheduler",
						objectType, objectName, objectCons, objectParm, jobHeld, priority, quePriorty, nNotifyUser,
						notifyVia, notifyOn, logEvent);
				if (result == null)
					job.appendOutput(eventName + " started on " + (new Date()).toString());
				else
					job.appendOutput(result);
			}
		}
	}

	public long scheduleNext() {
		// Determine the next events to run and return the number of milliseconds until then,
		// or -1 if no event is scheduled for the rest of today.
		
		// Holds the next event to run which can be scheduled at the same time as other events
		nextEvents = new Vector();
		
		// Loop through all of the AVXSystem/AVXEvent combinations to see which
		// ones are scheduled to run next.
		Date earliestEventTime = null;
		Date now = new Date();
		ArrayList events = new ArrayList();
		query.runQuery("SELECT AVXSystem, EventName, EventType, Frequency, FreqInt, FreqDays, FreqStDay, FreqWeek, FreqWeekDy, " +
				"StartDate, StartTime, EndDate, EndTime, RepFreq, RepFreqUOM FROM AVXEvent WHERE " +
				"Status = 'Y' AND (EventType = 'O' OR EventType = 'R')", events);
		
		// Step through and calculate next run time for each event
		for (Iterator iter = events.iterator(); iter.hasNext();) {
			String[] rs = (String[]) iter.next();

			// Normalize the start and end dates
			rs[9] = TextUtil.normalizeDate(rs[9]);
			rs[11] = TextUtil.normalizeDate(rs[11]);
			
			// Gather fields for the event
			String avxSystem = rs[0].trim();
			String eventName = rs[1].trim();
			String eventType = rs[2].trim();
			String frequency = rs[3].trim();
			int freqInt = Integer.parseInt(rs[4].trim());
			String freqDays = rs[5].trim();
			int freqStDay = Integer.parseInt(rs[6].trim());
			int freqWeek = Integer.parseInt(rs[7].trim());
			int freqWeekDy = Integer.parseInt(rs[8].trim());
			Date startDate = new Date(Long.valueOf(rs[9].trim()).longValue());
			long startTimeOfDay = Long.valueOf(rs[10].trim());
			Date enddate = new Date(Long.valueOf(rs[11].trim()).longValue());
			long endTimeOfDay = Long.valueOf(rs[12].trim());
			int repfreq = Integer.parseInt(rs[13].trim());
			String repfrequom = rs[14].trim();

			// Determine when the next occurrence is (if any)
			Date nextOccurrence = null;
			if (eventType.equals("R")) {
				// Regularly scheduled event. See if it is in the currently valid date range.
				if (inDateRange(startDate, enddate)) {
					if (matchesSchedule(frequency, startDate, freqInt, freqDays, freqStDay, freqWeek, freqWeekDy)) {
						nextOccurrence = nextOccurrence(startTimeOfDay, endTimeOfDay, repfreq, repfrequom);
					}
				}
			}
			if (eventType.equals("O")) {
				// Written to run once on date specified by the start date. Offset from midnight.
				if (inDateRange(null, new Date(startDate.getTime() + startTimeOfDay))) {
					nextOccurrence = new Date(startDate.getTime() + startTimeOfDay);
				}
			}
			if (nextOccurrence != null) {
				// Ties are added to the list only after an earlier event has set the current
				// earliest time. An event before earliestEventTime replaces the whole list.
				if (earliestEventTime != null && nextOccurrence.getTime() == earliestEventTime.getTime() && nextOccurrence.after(now)) {
					// Two events occur at the same time. Add event to an ArrayList so it does not get discarded when it looks
					// for the earliest event time. If the event date matches the current earliest event, and the event time is
					// in the future, then add it to the ArrayList. Otherwise skip it, since it does not matter since it was already
					// due to run in the past.
					Vector nextEvt = new Vector();
					nextEvt.addElement(avxSystem);
					nextEvt.addElement(eventName);
					nextEvents.addElement(nextEvt);
				}
				if (earliestEventTime == null || nextOccurrence.before(earliestEventTime)) {
					if (nextOccurrence.after(now)) {
						Vector nextEvt = new Vector();
						nextEvt.addElement(avxSystem);
						nextEvt.addElement(eventName);
						nextEvents = new Vector();
						nextEvents.addElement(nextEvt);
						earliestEventTime = new Date(nextOccurrence.getTime());
					}
				}
			}
		}
		
		// Output is trimmed on every scheduling pass so the job log stays bounded.
		job.trimOutput(64000);
		if (earliestEventTime != null) {
			if (nextEvents.size() == 0)
				job.appendOutput("No events scheduled.");
			for (int i = 0; i < nextEvents.size(); i++) {
				String eventName = (String) ((Vector) nextEvents.elementAt(i)).elementAt(1);
				job.appendOutput("Next event: " + eventName + " scheduled at: " + earliestEventTime.toString());
			}
			// Zero is returned when the chosen time has already passed by now. It never returns a
			// negative delay other than -1.
			long nextRunIn = earliestEventTime.getTime() - (new Date()).getTime();
			if (nextRunIn < 0)
				nextRunIn = 0;
			return nextRunIn;
		} else {
			job.appendOutput("Next event not scheduled until at least tomorrow.");
			return -1; // No event is scheduled at all, so there is no job sleep
		}
	}
	
	long millisUntilMidnight() {
		// Return the number of milliseconds until midnight
		Date now = new Date(); // Get current date
		long millisNow = now.getTime();
		now.setHours(0); now.setMinutes(0); now.setSeconds(0);
		now.setTime(now.getTime() / 1000 * 1000);
		long millisAtMidnight = now.getTime();
		// For example, at 22:00 this gives 7,200,000 ms. It assumes a 24-hour day.
		long millisBeforeMidnight = 24*60*60*1000 - (millisNow - millisAtMidnight);
		if (millisBeforeMidnight < 0)
			millisBeforeMidnight = 0;
		return millisBeforeMidnight;
	}
}

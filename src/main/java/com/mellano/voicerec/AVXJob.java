/*
 * Holds one job's settings and state as values in a Hashtable keyed by property name, mostly as
 * strings that the getters parse, with dates stored as Date objects. It also keeps an output text
 * buffer capped at about a million characters. Status moves only through the table in
 * transitionStatus, and changes to status, subsystem, queue or queue priority can mark the
 * schedule dirty, which makes the manager restart or clean up. The attached AVXActiveJob reads its
 * class, constructor and parameter text from here and writes back times, status, flags and output;
 * splitParameters splits the parameter text.
 */
package com.mellano.voicerec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AVXJob {
	/**
	 * Status codes; transitionStatus and AVXActiveJob compare against the raw numbers.
	 */
	public static final int STATUS_QUEUED = 1;
	public static final int STATUS_ACTIVE = 2;
	public static final int STATUS_HELD = 3;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_RESUMED = 5;
	public static final int STATUS_FAILED = 9;
	public static final int STATUS_COMPLETED = 10;
	StringBuffer output;
	/**
	 * Getters turn missing keys into defaults, such as 0 for times, the epoch for dates and -1 for
	 * the notify user.
	 */
	Hashtable properties = new Hashtable();
	AVXSubsystemMgr manager;
	boolean scheduleDirty = false;
	boolean notifyPending = false;
	boolean logPending = false;
	AVXActiveJob activeJob;
	/**
	 * Set by drainOutput while it copies and clears the buffer; appendOutput waits while it is
	 * true.
	 */
	boolean outputLocked = false;

	/**
	 * The job number comes from the manager's counter, so with a null manager no number is stored.
	 * Setting status 1 here calls setQueueDirty, and with a manager present that triggers
	 * scheduleCleanup.
	 */
	public AVXJob(AVXSubsystemMgr paramAVXSubsystemMgr, String paramString) {
		this.manager = paramAVXSubsystemMgr;
		if (this.properties == null)
			this.properties = new Hashtable();
		this.output = new StringBuffer();
		setJobName(paramString);
		setSubsystem("");

		setEventType("");

		transitionStatus(1);

		setJobPriority(5);
		setJobQueuePriority(5);
		if (paramAVXSubsystemMgr != null)
			setJobNumber(paramAVXSubsystemMgr.nextJobNumber());
		setNotifyUser(-1);
		setNotifyVia("");
		setNotifyOn("");
		setLogEvent("N");
		setLogEventNow(false);
		setNotifyNow(false);
		setSkipJobLog(false);
	}

	/**
	 * Same as the first constructor, except the caller supplies the job number.
	 */
	public AVXJob(AVXSubsystemMgr paramAVXSubsystemMgr, String paramString,
			int paramInt) {
		this.manager = paramAVXSubsystemMgr;
		if (this.properties == null)
			this.properties = new Hashtable();
		this.output = new StringBuffer();
		setJobName(paramString);
		setSubsystem("");

		setEventType("");

		transitionStatus(1);

		setJobPriority(5);
		setJobQueuePriority(5);
		setJobNumber(paramInt);
		setNotifyUser(-1);
		setNotifyVia("");
		setNotifyOn("");
		setLogEvent("N");
		setLogEventNow(false);
		setNotifyNow(false);
		setSkipJobLog(false);
	}

	// Splits a comma separated list into piCount values; quoted values may
	// contain commas, and any surplus text is appended to the last value.
	public static String[] splitParameters(String psParmStr, int piCount) {
		// Each slot starts as "", so any values that are absent stay empty; for example "a,,c"
		// with 3 gives a, an empty string and c.
		String[] arrayOfString = new String[piCount];
		for (int k = 0; k < arrayOfString.length; k++) {
			arrayOfString[k] = "";
		}

		StringTokenizer localStringTokenizer = new StringTokenizer(psParmStr,
				",", true);
		String str1 = "";
		int i = 0;
		while ((i < arrayOfString.length)
				&& (localStringTokenizer.hasMoreTokens())) {
			str1 = localStringTokenizer.nextToken();
			// A comma token moves to the next slot, and any other token fills the current one.
			if (!(str1.equals(","))) {
				arrayOfString[i] = str1;
				if (arrayOfString[i].startsWith("\"")) {
					arrayOfString[i] = arrayOfString[i].substring(1);
					// Rejoins tokens until a closing quote, commas included because the tokenizer
					// returns them: "a,\"b,c\",d" with 3 gives a, then b,c, then d. A quote that
					// is never closed makes nextToken throw NoSuchElementException.
					while (!(arrayOfString[i].endsWith("\""))) {
						String str2 = arrayOfString[i];
						arrayOfString[i] = (str2 + localStringTokenizer
								.nextToken());
					}
					arrayOfString[i] = arrayOfString[i].substring(0,
							arrayOfString[i].length() - 1);
				}
				continue;
			}
			i++;
		}

		// Extra text goes onto the last slot: "x,y,z" with 2 gives x and "y,z", with the comma
		// that ended the loop put back.
		if (localStringTokenizer.hasMoreTokens()) {
			if (str1.equals(",")) {
				String str2 = arrayOfString[(arrayOfString.length - 1)];
				arrayOfString[(arrayOfString.length - 1)] = (str2 + str1);
			}
			while (localStringTokenizer.hasMoreTokens()) {
				String str2 = arrayOfString[(arrayOfString.length - 1)];
				arrayOfString[(arrayOfString.length - 1)] = (str2 + localStringTokenizer
						.nextToken());
			}

		}

		return arrayOfString;
	}

	public long getQueuedTime() {
		if (this.properties.get("QueuedTime") == null)
			return 0L;
		return Long.parseLong((String) this.properties.get("QueuedTime"));
	}

	public Date getStartDate() {
		Date localDate = (Date) this.properties.get("StartDate");
		if (localDate == null)
			localDate = new Date(0L);
		return localDate;
	}

	public long getStartTime() {
		if (this.properties.get("StartTime") == null)
			return 0L;
		return Long.parseLong((String) this.properties.get("StartTime"));
	}

	public Date getEndDate() {
		Date localDate = (Date) this.properties.get("EndDate");
		if (localDate == null)
			localDate = new Date(0L);
		return localDate;
	}

	public long getEndTime() {
		if (this.properties.get("EndTime") == null)
			return 0L;
		return Long.parseLong((String) this.properties.get("EndTime"));
	}

	public boolean isScheduleDirty() {
		return this.scheduleDirty;
	}

	public int getJobStatus() {
		int i = 0;
		try {
			// A missing status reads as queued (1), and text that cannot be parsed gives 0.
			if (this.properties.get("JobStatus") == null)
				i = 1;
			else
				i = Integer.parseInt((String) this.properties.get("JobStatus"));
		} catch (Exception localException) {
		}
		return i;
	}

	public AVXActiveJob getActiveJob() {
		return this.activeJob;
	}

	void setJobNumber(int paramInt) {
		this.properties.put("JobNumber", Integer.toString(paramInt));
	}

	public void setQueuedTime(long paramLong) {
		this.properties.put("QueuedTime", Long.toString(paramLong));
	}

	public void setActiveJob(AVXActiveJob paramAVXActiveJob) {
		this.activeJob = paramAVXActiveJob;
	}

	public void logException(Exception paramException) {
		// The full stack trace goes into the job output as text.
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		paramException.printStackTrace(new PrintStream(
				localByteArrayOutputStream));
		appendOutput(localByteArrayOutputStream.toString());
	}

	public void setResult(Object paramObject) {
		if (this.activeJob != null)
			this.activeJob.result = paramObject;
	}

	public void setJobName(String paramString) {
		if (paramString == null)
			paramString = "Unknown";
		this.properties.put("JobName", paramString);
	}

	public void setQueuedDate(Date paramDate) {
		this.properties.put("QueuedDate", paramDate);
	}

	public void setNotifyNow(boolean paramBoolean) {
		this.properties.put("NotifyNow", paramBoolean ? "true" : "false");
	}

	public Object getResult() {
		return this.activeJob != null ? this.activeJob.result : null;
	}

	/**
	 * Keeps only the last paramInt characters; a buffer of 1000050 trimmed to 750000 loses its
	 * first 250050.
	 */
	public synchronized void trimOutput(int paramInt) {
		int i = this.output.length() - paramInt;
		if (i > 0)
			this.output.delete(0, i);
	}

	public void setStartTime(long paramLong) {
		this.properties.put("StartTime", Long.toString(paramLong));
	}

	public void setSystemName(String paramString) {
		this.properties.put("AVXSystem", paramString);
	}

	public void setStartDate(Date paramDate) {
		this.properties.put("StartDate", paramDate);
	}

	public void setSkipJobLog(boolean paramBoolean) {
		this.properties.put("SkipJobLog", paramBoolean ? "true" : "false");
	}

	public String getJobName() {
		return ((String) this.properties.get("JobName"));
	}

	public void setJobPriority(int paramInt) {
		this.properties.put("JobPriority", Integer.toString(paramInt));
	}

	public void setEndTime(long paramLong) {
		this.properties.put("EndTime", Long.toString(paramLong));
	}

	public void setJobOwner(String paramString) {
		this.properties.put("JobOwner", paramString);
	}

	public void setEndDate(Date paramDate) {
		this.properties.put("EndDate", paramDate);
	}

	public void setLogEventNow(boolean paramBoolean) {
		this.properties.put("LogEventNow", paramBoolean ? "true" : "false");
	}

	public String getSystemName() {
		return ((String) this.properties.get("AVXSystem"));
	}

	public void setJobQueuePriority(int paramInt) {
		int i = getJobStatus();
		String str = (String) this.properties.get("JobQueuePriority");
		// Marks the schedule dirty only when held or active and the priority changes;
		// otherwise the value is stored without rescheduling.
		if (((i == 3) || (i == 2)) && (str != null)
				&& (!str.equals(Integer.toString(paramInt)))) {
			this.properties.put("JobQueuePriority", Integer.toString(paramInt));
			setScheduleDirty(true);
		} else {
			this.properties.put("JobQueuePriority", Integer.toString(paramInt));
		}
	}

	public void setJobQueue(String paramString) {
		if (paramString != null) {
			String str = (String) this.properties.get("JobQueue");
			// Clearing the queue, or setting one where none was set, does not reschedule;
			// replacing a non-empty queue with any non-empty value does, even the same value.
			if ((paramString.equals("")) || (str == null) || (str.equals(""))) {
				this.properties.put("JobQueue", paramString);
			} else {
				this.properties.put("JobQueue", paramString);
				setScheduleDirty(true);
			}
		}
	}

	/**
	 * Setting true asks the manager to restart; setting false only clears the flag.
	 */
	void setScheduleDirty(boolean paramBoolean) {
		this.scheduleDirty = paramBoolean;

		if ((this.scheduleDirty) && (this.manager != null))
			this.manager.restart();
	}

	public int getJobNumber() {
		return Integer.parseInt((String) this.properties.get("JobNumber"));
	}

	public void setNotifyUser(int paramInt) {
		this.properties.put("NotifyUser", Integer.toString(paramInt));
	}

	public void setSubsystem(String paramString) {
		this.properties.put("Subsystem", paramString);
		// Any non-empty subsystem marks the schedule dirty, even when the value is unchanged.
		if (!(paramString.equals("")))
			setScheduleDirty(true);
	}

	/**
	 * Shares the scheduleDirty flag with setScheduleDirty, but calls scheduleCleanup(false) on the
	 * manager instead of restart.
	 */
	void setQueueDirty(boolean paramBoolean) {
		this.scheduleDirty = paramBoolean;

		if ((this.scheduleDirty) && (this.manager != null))
			this.manager.scheduleCleanup(false);
	}

	public String getJobOwner() {
		return ((String) this.properties.get("JobOwner"));
	}

	public synchronized void appendOutput(String paramString) {
		// Waits while drainOutput has the buffer flagged.
		while (this.outputLocked) {
		}
		if (paramString == null)
			paramString = "null";
		// Past 1000000 characters, only the last 750000 are kept before appending.
		if (this.output.length() > 1000000)
			trimOutput(750000);
		this.output.append(paramString);
		// Every entry ends in CRLF, so entries that already end with one are left as they are.
		if (!(paramString.endsWith("\r\n")))
			this.output.append("\r\n");
	}

	boolean transitionStatus(int paramInt) {
		boolean bool = true;
		// Codes outside 1 to 10 are refused with false.
		if ((paramInt < 1) || (paramInt > 10)) {
			bool = false;
		} else if ((paramInt != 1) && (paramInt != 2)) {
			int i = getJobStatus();

			if ((i == 1)
					&& (
							((paramInt == 2) || (paramInt == 3) || (paramInt == 9)))) {
				this.properties.put("JobStatus", Integer.toString(paramInt));
				setScheduleDirty(true);
			} else if ((i == 2)
					&& (
							((paramInt == 1) || (paramInt == 3)
									|| (paramInt == 4) || (paramInt == 10) || (paramInt == 9)))) {
				this.properties.put("JobStatus", Integer.toString(paramInt));
				setScheduleDirty(true);
			} else if ((i == 3)
					&& (((paramInt == 2) || (paramInt == 10) || (paramInt == 9)))) {
				this.properties.put("JobStatus", Integer.toString(paramInt));
				setScheduleDirty(true);
			} else if ((i == 4)
					&& (((paramInt == 5) || (paramInt == 10) || (paramInt == 9)))) {
				this.properties.put("JobStatus", Integer.toString(paramInt));
				setScheduleDirty(true);
			} else if ((i == 5) && ((paramInt == 4) || (paramInt == 10)))
				{
				this.properties.put("JobStatus", Integer.toString(paramInt));
				setScheduleDirty(true);
			} else {
				// Codes 6 to 8, and any move out of failed (9) or completed (10) other than to 1
				// or 2, end here.
				bool = false;
			}
		} else {
			this.properties.put("JobStatus", Integer.toString(paramInt));
			setQueueDirty(true);
		}

		return bool;
	}

	public String getJobQueue() {
		return ((String) this.properties.get("JobQueue"));
	}

	public void setEventType(String paramString) {
		this.properties.put("EventType", paramString);
	}

	public String getSubsystem() {
		return ((String) this.properties.get("Subsystem"));
	}

	public void setObjectType(String paramString) {
		this.properties.put("ObjectType", paramString);
	}

	public String getOutput() {
		return this.output.toString();
	}

	public void setObject(String paramString) {
		this.properties.put("Object", paramString);
	}

	public StringBuffer getOutputBuffer() {
		return this.output;
	}

	public void setObjectParm(String paramString) {
		this.properties.put("ObjectParm", paramString);
	}

	/**
	 * Returns everything buffered so far and leaves the buffer empty.
	 */
	public synchronized String drainOutput() {
		this.outputLocked = true;
		String str = this.output.toString();
		this.output.setLength(0);
		this.outputLocked = false;
		return str;
	}

	public void setObjectConstructor(String paramString) {
		this.properties.put("ObjectConstructor", paramString);
	}

	public int getJobPriority() {
		return Integer.parseInt((String) this.properties.get("JobPriority"));
	}

	public void setNotifyVia(String paramString) {
		this.properties.put("NotifyVia", paramString);
	}

	public int getJobQueuePriority() {
		// A missing priority reads as 5, the constructors' default.
		return (this.properties.get("JobQueuePriority") == null) ? 5 : Integer
				.parseInt((String) this.properties.get("JobQueuePriority"));
	}

	public void setNotifyOn(String paramString) {
		this.properties.put("NotifyOn", paramString);
	}

	public String getEventType() {
		return ((String) this.properties.get("EventType"));
	}

	public void setLogEvent(String paramString) {
		this.properties.put("LogEvent", paramString);
	}

	public String getObjectType() {
		return ((String) this.properties.get("ObjectType"));
	}

	public String getObject() {
		return ((this.properties == null) ? null : (String) this.properties
				.get("Object"));
	}

	public String getObjectParm() {
		return ((String) this.properties.get("ObjectParm"));
	}

	public String getObjectConstructor() {
		return ((String) this.properties.get("ObjectConstructor"));
	}

	public int getNotifyUser() {
		// A missing user reads as -1, which completeJob treats as no one to notify.
		return ((this.properties.get("NotifyUser") == null) ? -1 : Integer
				.parseInt((String) this.properties.get("NotifyUser")));
	}

	public String getNotifyVia() {
		return ((String) this.properties.get("NotifyVia"));
	}

	public String getNotifyOn() {
		return ((String) this.properties.get("NotifyOn"));
	}

	public boolean isNotifyNow() {
		String str = (String) this.properties.get("NotifyNow");
		// Any stored text other than false counts as true; only a missing key or false gives
		// false.
		return ((str != null) && (!(str.equals("false"))));
	}

	public String getLogEvent() {
		return ((String) this.properties.get("LogEvent"));
	}

	public boolean isLogEventNow() {
		String str = (String) this.properties.get("LogEventNow");
		return ((str != null) && (!(str.equals("false"))));
	}

	public boolean isSkipJobLog() {
		String str = (String) this.properties.get("SkipJobLog");
		return ((str != null) && (!(str.equals("false"))));
	}

	public Date getQueuedDate() {
		return ((Date) this.properties.get("QueuedDate"));
	}
}

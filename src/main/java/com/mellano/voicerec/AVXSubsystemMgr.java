package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 *   Subsystems are the unit of work partitioning in AVX. They are used to limit the total number of
 *   jobs that can run concurrently under their supervision.<br><br>
 *   The AVXSubsystemMgr is the master object for keeping track of subsystems. 
 *   The AVXSubsystemMgr performs its functions using its own threads.
 *   
 *   @see AVXSubsystem
 *   @see AVXJobQueueMgr
 *   @see AVXJobQueue
 *   */
public class AVXSubsystemMgr extends Thread {
	// Job status codes used below: 2 queued, 3 queued and held, 4 active, 5 active and held,
	// 9 and 10 finished
	Vector  		subsystems; 
	/**
	 *   Empty String.
	 *    
	 */
	final static String EMPTY = "";
	Vector  			jobs;
	BackgroundService	service;
	Vector				jobNumberWaiters = new Vector();
	boolean 			spareFlag = false; 
	boolean 			auxFlag = false; 
	boolean 			reschedulePending = false;
	boolean 			restartInProgress = false;
	boolean 			extraFlag = false;
	Vector				finishedJobs;
									
	/**
	 *   Name of the REQUESTS subsystem.
	 *    
	 */
	final public static String REQUESTS_QUEUE_NAME = "REQUESTS";
	static final String INVALID_LOG_MESSAGE 	   = "Job Log contains invalid characters that could not be inserted into log table";
	/**
	 *   Handle to the AVXJobQueueMgr job queue manager.
	 *    
	 */
	AVXJobQueueMgr   				queueMgr;
	AVXQuery 						sysQuery;
	AVXQuery 						logQuery;
	AVXQuery 						spareQuery;
	static final int STATE_STOPPED   = 0;
	static final int STATE_STARTING  = 1;
	static final int STATE_RUNNING   = 2;
	static final int STATE_STOPPING  = 3;
	boolean 						started = false;
	boolean 						ready = false;
	boolean 						cleanupRunning = false;
	boolean 						subsystemsReady = false;
	Vector							eventTypes;
	Vector							eventTypeDescs;
	PendingIntent					alarmIntent;
	AVXJob							schedulerJob;
	private long					holdStartTime;
	private int						holdCount;
	private String					lastJobLogSql;
	static AVXSubsystemMgr			instance;

	/**
	 * onReceive runs on the main thread. The work goes to its own thread because it may wait
	 * several seconds for the UI and the manager to be ready.
	 */
	public BroadcastReceiver ringerReceiver = new BroadcastReceiver()
	{ 
        @Override 
        public void onReceive(Context context, Intent intent) {
           Thread thread = new Thread(new Runnable() {
        	   @Override 
        	   public void run() {
        		   if (service.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
					{
						// Polls once a second with no time limit until the modes, the message
						// summary mode and the manager are all ready.
						while (BackgroundService.appDatabase == null || BackgroundService.appDatabase.messageSummaryMode == null || !ready)
						{
							try {Thread.sleep(1000);}
							catch (Exception e) {};
						}

						MessageSummaryMode me = (MessageSummaryMode)BackgroundService.appDatabase.messageSummaryMode;
						me.queueAutoCheck();

					}
					else
					{
						// MODE_SILENT or MODE_VIBRATE - stop the Car Mode processor if configured to do so
	   					String stopOnMute = BackgroundService.settings.getValue("StopCarModeOnMute", true);
	   				
	   					// Only the exact value "Yes" stops car mode; a missing or different value
	   					// leaves it running.
	   					if (stopOnMute != null && stopOnMute.equals("Yes"))
	   					{
	   						BackgroundService.instance.stopCarMode(true);

	   						// Stores the time of muting as milliseconds in the JustMuted setting.
	   						Long l = System.currentTimeMillis();
	   						BackgroundService.settings.putValue("JustMuted", Long.toString(l));
	   					}
						
					}
        	   }
           });

           thread.start(); // Delays if necessary

        }
	};

	public static AVXSubsystemMgr getInstance()
	{
		return instance;
	}
	
	int cleanupCounter = 0;
	AVXJob					selfJob;

	ThreadGroup				  threadGroup;
	/**
	 *   Constructor for AVXSubsystemMgr.
	 *    
	 */
	public AVXSubsystemMgr (BackgroundService svc)
	{
		service = svc;
		threadGroup = new ThreadGroup("AVXSubsystemMgr");
		jobs  = new Vector();
		finishedJobs  = new Vector();
		// The static instance is set before start(), so getInstance() already returns this object
		// when run() begins. Because start() is called here, startup runs while the constructor
		// returns.
		this.instance = this;
		
		start();
	}
	
	// Doubles single quotes so that a value can be placed inside a SQL string literal
	private static String escapeSql(String value)
	{
		// Doubles each single quote so the value stays inside one SQL string literal; it's becomes
		// it''s. A null stays null and is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 *   Return a job by passing it's <I>jobNumber</I>.
	 *    
	 *	 @param jobNumber   (int) Job number of the job to return
	 *	 @return             AVXJob Reference to the job instance object
	 *   @see                AVXJob
	 */
	public AVXJob getJob (int jobNumber)
	{
		// Returns null for an unknown number. Callers in this class use the result directly, so an
		// unknown number raises a NullPointerException there.
		AVXJob job = null;
		
		for (int ii = 0; ii < jobs.size(); ii++)
		{
			job = (AVXJob)jobs.elementAt(ii);
			if (job.getJobNumber() == jobNumber)
				return job;
		}
		
		return null;
	}
	
	/**
	 *   Generate a new job for a <I>queueName</I> which will call a specific <I>objectName</I>.
	 *   Bundle <I>extras</I> is passed to the job as part of its parameters.
	 *    
	 *	 @param queueName   (String) Queue to which the job should be added
	 *	 @param jobName     (String) Name of the job e.g. SENDMESSAGE
	 *	 @param objectName  (String) Name of the callback object
	 *	 @param extras      (Bundle) extras passed to the job
	 *	 @return             AVXJob Reference to the job instance object
	 *   @see                AVXJob
	 */
	public AVXJob submitJob (String queueName, String jobName, String objectName, Bundle extras)
	{
		return submitJobWithPriority(queueName, jobName, objectName, extras, -1);
	}

	public AVXJob submitJobWithPriority (String queueName, String jobName, String objectName, Bundle extras, int priority)
	{
		awaitReady();
		
		String parmString = "AVXSubsystemMgr,AVXJob,"+objectName+","+
				TextUtils2.bundleToString(extras);  
		String parmDef = "(AVXSubsystemMgr,AVXJob,java.lang.String,java.lang.String)"; 
		parmDef = parmDef.replace(" ", ""); // cleanup the parameter types in case passed from a word processor
    	AVXJob job = queueMgr.submitJob(queueName, "01001", jobName, "D","AVX", "CS", "AVXMessage",
    			    		   parmDef, parmString, 5, priority, false, -1, EMPTY, EMPTY, "N");
    	if (job == null)
    		return null; // failed queue


    	return job;
	}

	public AVXJob submitProcessJob (String queueName, String jobName, String subsystem, String processName)
	{
		awaitReady();
		
		String parmString = "AVXSubsystemMgr,AVXJob,"+processName;
		String parmDef = "(AVXSubsystemMgr,AVXJob,java.lang.String)"; 
		parmDef = parmDef.replace(" ", ""); // cleanup the parameter types in case passed from a word processor
    	AVXJob job = queueMgr.submitJob(queueName, "01001", jobName, "A","AVX", subsystem, "AVXStartProcess",
    			    		   parmDef, parmString, 5, -1, false, -1, EMPTY, EMPTY, "N");
    	if (job == null)
    		return null; // failed queue


    	return job;
	}

	AVXJob createJob (String queueName, String userName, String jobName, String jobType, String AVXSystem, String 
			subsystemName, String eventTypeCode, String objectType, String object, int jobPriority, int queuePriority,
			boolean notify, int notifyUser, String notifyVia, String notifyOn, String logEvent)
	{
		awaitReady();
		
		objectType = objectType.replace(" ", ""); // cleanup the parameter types in case passed from a word processor
    	AVXJob job = queueMgr.submitJob(queueName, userName, jobName, jobType,AVXSystem, subsystemName, eventTypeCode,
    			    		   objectType, object, jobPriority, queuePriority, notify, notifyUser, notifyVia, notifyOn,
    			    		   logEvent);
    	if (job == null)
    		return null; // failed queue


    	return job;
	}

	AVXSubsystem getSubsystem(String name)
	{
		for (int ii = 0; ii < subsystems.size(); ii++)
		{
			AVXSubsystem sub =(AVXSubsystem)subsystems.elementAt(ii);
			
			if (sub.getSubsystemName().equals(name))
				return sub;
		}
		
		return null;
	}
	
	/**
	 *   Change the priority of a queued or active job given its jobNumber.
	 *    
	 *	 @param jobNumber   (int) Job number of the job to change
	 *	 @param newPriority (int) New priority for the job
	 *	 @param userName    (String) UserName of the user making the change
	 *	 @return             String Return code (null if successful)
	 *   @see                AVXJob
	 */
	  public String changeJobPriority(int jobNumber, int newPriority,
			String userName) {
		
		// A queued job may have no executor yet; then only the job's own priority is set.
		AVXJob job = getJob(jobNumber);
		
		// Send a message to the job
		job.appendOutput("Job Priority changed from " + Integer.toString(job.getJobPriority()) 
				+ " to " + Integer.toString(newPriority) + " by: " + userName + " on " + new Date().toString());
		
		// Set priority on the AVXActiveJob
		if (job.getActiveJob() != null)
			job.getActiveJob().setPriority(newPriority);
		job.setJobPriority(newPriority);
		
		return null;
		
	}
	
	/**
	 *   Complete an active job given its jobNumber.
	 *    
	 *	 @param jobNumber   (int) Job number of the job to complete
	 *	 @param userName    (String) UserName of the user making the change
	 *	 @return             String Return code (null if successful)
	 *   @see                AVXJob
	 */
	public String completeJob(int jobNumber,String userName)
	{
		AVXJob job = getJob(jobNumber);
		
		// Confirm job wasn't completed between your inquiry screen and this sending of the message
		if (job.getJobStatus() != 4 && job.getJobStatus() != 5)
			return "Job no longer Active. Check Job Log Inquiry";
	
		//  send a message to the job thread. This will signal the job to complete. The structure of the 
		//  job determines how it will stop, e.g. causing a thread to stop.
		job.transitionStatus(4);
		job.getActiveJob().interrupt(); // Get out of any sleep state to process the completion
		job.appendOutput("Job completed by: " + userName + " on " + new Date().toString());
		job.getActiveJob().completeJob(true);
		
		return null;
		
	}
	
	/**
	 *   Move a job from its queue to another queue
	 *    
	 *	 @param jobNumber			(int) Job number of the job to move
	 *	 @param destinationQueueName (String) new queue name
	 *	 @param userName			(String) UserName of the user making the change
	 *	 @return 					(String) Return code (null if successful)
	 */
	public String moveJobToQueue(int jobNumber,String destinationQueueName, String userName) {
		AVXJob job = getJob(jobNumber);
		// The destination queue is looked up before anything is logged or the job is taken off its old queue.
		AVXJobQueue toQueue = queueMgr.getQueue(destinationQueueName);
		if (toQueue == null)
			return "Job Queue not found: " + destinationQueueName;
		
		job.appendOutput("Job Queue changed from " + job.getJobQueue() + " to " + destinationQueueName 
				 + " by: " + userName + " on " + new Date().toString());
		
		// Move the job
		AVXJobQueue fromQueue = queueMgr.getQueue(job.getJobQueue());
		fromQueue.removeJob(job);
		toQueue.addJob(job);
		return null;
		
	}
	
	/**
	 *   Hold a job given its jobNumber.
	 *    
	 *	 @param jobNumber (int) Job number of the job to hold
	 *	 @param yesNo     (boolean) If true then put the job on hold.<br> yesNo values : true, false
	 *	 @param userName  (String) UserName of the user making the change
	 *	 @return           String Return code (null if successful)
	 *   @see              AVXJob
	 */
	public String holdJob (int jobNumber, boolean yesNo, String userName)
	{
		AVXJob job = getJob(jobNumber);
		
		if (yesNo)
		{
			// Only one transition happens per call. Active jobs change 4 to 5, and queued jobs
			// change 2 to 3 and get a queue check. The log line is written even when the status
			// did not change.
			if (job.getJobStatus() == 4)
			{
				job.transitionStatus(5);
			}
			// Setting hold state while the job is waiting is handled by the job manager
			if (job.getJobStatus() == 2)
			{
				job.transitionStatus(3);
				queueMgr.triggerCheck();
			}
			
			job.appendOutput("Job held by: " + userName + " on " + new Date().toString());
		}
		else
		{
			// The mirror of the hold: 5 becomes 4, and 3 becomes 2 with a queue check.
			if (job.getJobStatus() == 5)
			{
				job.transitionStatus(4);
			}
			// Releasing hold state while the job is waiting is handled by the job manager
			if (job.getJobStatus() == 3)
			{
				job.transitionStatus(2);
				queueMgr.triggerCheck();
			}
			
			job.appendOutput("Job released by: " + userName + " on " + new Date().toString());
		}
	
		return null;
		
	}

	/**
	 *   Set the maximum number of concurrent jobs in a subsystem given its name
	 *    
	 *	 @param subsysName   (String) Subsystem name to modify
	 *	 @param maxJobs      (int) New value of the maxJobs.
	 *	 @return               String Return code (null if successful)
	 *   @see                  AVXSubsystem
	 */
	public synchronized String setSubsystemMaxJobs (String subsysName, int maxJobs)
	{
		AVXSubsystem sub = getSubsystem(subsysName);
		
		sub.setMaxJobs(maxJobs);
		
		// Update the maxJobs value on the AVXSubs file
		ArrayList dummy = new ArrayList();
		// The subsystem must exist. The memory value is changed before the table is written.
		String sql = "UPDATE AVXSubs SET maxJobs = " + Integer.toString(maxJobs) + " WHERE SubSysName = '" + escapeSql(subsysName) + "'"; 
		sysQuery.runQuery(sql, dummy);
		
		// Kick off processing of queues
		queueMgr.triggerCheck();

		return null;
	}
	
	
	/**
	 *   Complete active or held jobs of a subsystem whose queue matches the event type code.
	 *    
	 *	 @param subsysName    (String) Subsystem name in which to look for matches
	 *	 @param userName      (String) UserName of the user making the change
	 *	 @param eventTypeCode (int) Event type code selecting the queues; 999 also includes the message summary jobs
	 *	 @return               String Return code (null if successful)
	 *   @see                  AVXSubsystem
	 */
	public String completeMatchingJobs(String subsysName, String userName, int eventTypeCode)
	{
		Iterator iter; 
		
		// Walk the list of active jobs
		ArrayList jobs = getSubsystem(subsysName).getJobs();
		AVXJob job = null;
		boolean sms, email, xmpp;
		sms = email = xmpp = false;
		String jobQueuePrefix = "";
		
		// Determine type of job(s) to stop
		if (eventTypeCode == 100)
			jobQueuePrefix = "ADHOC";
		if (eventTypeCode == 10011)
		{
			sms = true;
			jobQueuePrefix = "SMS:";
		}
		if (eventTypeCode == 10034)
		{
			email = true;
			jobQueuePrefix = "EMAIL:";
		}
		if (eventTypeCode == 10043)
		{
			xmpp = true;
			jobQueuePrefix = "XMPP:";
		}
		if (eventTypeCode == 10047)
		{
			jobQueuePrefix = "PLUS:";
		}
		if (eventTypeCode == 10037)
		{
			jobQueuePrefix = "FACEBOOK:";
		}
		if (eventTypeCode == 10041)
		{
			jobQueuePrefix = "TWITTER:";
		}
		
		for (iter=jobs.iterator(); iter.hasNext();)
		{
			job = (AVXJob)iter.next();
				
			// Unless all jobs were requested (999), skip the message summary jobs
			if (eventTypeCode != 999 && (job.getJobName().equals("MESSAGECHECKSUMMARY") || job.getJobName().equals("MESSAGESUMMARY")))
				continue;
			
			// SMS, email and XMPP jobs on the PRIORITY queue are included as well
			if ((job.getJobStatus() == 4 || job.getJobStatus() == 5)
					&& (jobQueuePrefix.equals("") || job.getJobQueue().startsWith(jobQueuePrefix)
							|| ((sms || email || xmpp) && job.getJobQueue().equals("PRIORITY")))
				)
			{
				job.transitionStatus(4);
				job.getActiveJob().interrupt();
				job.appendOutput("Job completed by: " + userName + " on " + new Date().toString());
				job.getActiveJob().completeJob(true);
				
			}
		}
		
		return null;
	}
	
	/**
	 *   Create a new job queue given a <I>queueName</I>
	 *    
	 *	 @param queueName   (String) New queue name to create
	 *	 @param description (String) Queue description
	 *	 @param subsysName  (String) Subsystem in which the queue will run
	 *	 @param priority    (int) Priority of the queue
	 *	 @param queueHeld   (boolean) If true then create on hold. <br> queueHeld values : true, false
	 *	 @return             String Result message
	 *   @see                AVXJobQueue
	 */
	public synchronized String createJobQueue(String queueName, String description, String subsysName, 
			int priority, boolean queueHeld)
	{
		ArrayList dummy = new ArrayList();
		
		// First verify that the queue doesn't already exist
		String sql = "SELECT QueueName FROM AVXQueue WHERE QueueName = '" + escapeSql(queueName) + "'"; 
		// A return of 1 means a queue with this name already exists.
		int rc = sysQuery.runQuery(sql, dummy);
		if (rc == 1)
			return "Job Queue already exists.";
		
		// Insert it into AVXQueue
		sql = "INSERT INTO AVXQueue (QueueName, QueueDesc, SubSysName, priority, QueueHeld) VALUES" +
		"('" + escapeSql(queueName) + "','" + escapeSql(description) + "','" + escapeSql(subsysName) + "'," + 
		Integer.toString(priority) + ",'" + 
		(queueHeld?"Y":"N") + "')"; 
		rc = sysQuery.runQuery(sql, dummy);
		// The queue is added in memory only after its row has been inserted.
		if (rc != 1)
			return "Failed to create Job Queue " + queueName + ". See server log for details.";
		
		// Add it to the memory structure
		AVXJobQueue queue = new AVXJobQueue(queueMgr,queueName);
		queue.setDescription(description);
		queue.setSubsystem(subsysName);
		queue.setHeld(queueHeld);
		queue.setPriority(priority);
		queueMgr.queues.addElement(queue);
		
		return "Job Queue " + queueName + " successfully created.";
		
	}
	
	/**
	 *   Submit a job to a job queue. Returns job number as a response.
	 *    
	 *	 @param queueName        (String) queue name
	 *	 @param userName         (String) User making the change
	 *	 @param jobName          (String) Job Name
	 *	 @param AVXSystem         (String) AVX System
	 *	 @param subsystemName      (String) Subsystem name
	 *	 @param eventTypeCode      (String) Event type
	 *	 @param objectType        (String) Object type
	 *	 @param object            (String) Object string
	 *	 @param jobPriority       (int) Job priority
	 *	 @param queuePriority     (int)
	 *	 @param notify            (boolean) If true then send a notification. notify values : true, false
	 *	 @param notifyUser        (int)
	 *	 @param notifyVia         (String)
	 *	 @param notifyOn          (String)
	 *	 @param logEvent          (String)
	 *	 @return                   String "Jobnumber:" followed by the job number, or a failure message
	 *   @see                      AVXJobQueue
	 */
	public String submitJobReturningNumber(String queueName, String userName, String jobName, String AVXSystem, String 
			subsystemName, String eventTypeCode, String objectType, String object, 
			int jobPriority, int queuePriority, boolean notify, int notifyUser, String notifyVia, String notifyOn, 
			String logEvent)
	{
		awaitReady();
		objectType = objectType.replace(" ", ""); // cleanup the parameter types in case passed from a word processor
    	AVXJob job = queueMgr.submitJob(queueName, userName, jobName, "D",AVXSystem, subsystemName, eventTypeCode,
    			    		   objectType, object, jobPriority, queuePriority, notify, notifyUser, notifyVia, notifyOn,
    			    		   logEvent);
    	if (job == null)
    		return "Failed to submit job because Job Queue not found: " + queueName;
    	else
    		return "Jobnumber:"+Integer.toString(job.getJobNumber());
		
	}
	
	/**
	 *   Submit a job to a job queue.
	 *    
	 *	 @param queueName        (String) queue name
	 *	 @param userName         (String) User making the change
	 *	 @param jobName          (String) Job Name
	 *	 @param jobType          (String) Job type
	 *	 @param AVXSystem         (String)
	 *	 @param subsystemName      (String)
	 *	 @param eventTypeCode      (String) Event type
	 *	 @param objectType        (String)
	 *	 @param object            (String)
	 *	 @param notify            (boolean) If true then send a notification. notify values : true, false
	 *	 @param jobPriority       (int)
	 *	 @param queuePriority     (int)
	 *	 @param notifyUser        (int)
	 *	 @param notifyVia         (String)
	 *	 @param notifyOn          (String)
	 *	 @param logEvent          (String)
	 *	 @return                   String Return code (null if successful)
	 *   @see                      AVXJobQueue
	 */
	String submitJobOrFail(String queueName, String userName, String jobName, String jobType, String AVXSystem, String 
			subsystemName, String eventTypeCode, String objectType, String object, boolean notify, 
			int jobPriority, int queuePriority, int notifyUser, String notifyVia, String notifyOn, 
			String logEvent)
	{
		awaitReady();

		objectType = objectType.replace(" ", ""); // cleanup the parameter types in case passed from a word processor
    	AVXJob job = queueMgr.submitJob(queueName, userName, jobName, jobType,AVXSystem, subsystemName, eventTypeCode,
    			    		   objectType, object, jobPriority, queuePriority, notify, notifyUser, notifyVia, notifyOn,
    			    		   logEvent);
    	if (job == null)
    		return "Failed to submit job because Job Queue not found: " + queueName;
		
		return null;
		
	}
	
	// The name the scheduler uses for submitJobOrFail
	String createScheduledJob(String queueName, String userName, String jobName, String jobType, String AVXSystem,
			String objectType, String object, String constructor, String parameters, boolean held,
			int jobPriority, int queuePriority, int notifyUser, String notifyVia, String notifyOn, String logEvent)
	{
		return submitJobOrFail(queueName, userName, jobName, jobType, AVXSystem, objectType, object, constructor,
				parameters, held, jobPriority, queuePriority, notifyUser, notifyVia, notifyOn, logEvent);
	}

	/**
	 *   Hold or release an entire subsystem. If a subsystem is on hold then no additional jobs
	 *    from any job queue in that subsystem can start. Holding a subsystem
	 *    which has jobs already running will not affect those jobs.
	 *    
	 *	 @param subsysName (String) Subsystem name to be held
	 *	 @param yesNo      (boolean) If true then hold the subsystem. <br>yesNo values : true, false
	 *	 @return            String Return code (null if successful)
	 *   @see               AVXSubsystem
	 */
	public synchronized String setSubsystemHeld (String subsysName, boolean yesNo)
	{
		// Holds are always applied. A release during a phone call is skipped silently and still
		// returns null.
		awaitReady();
		
		  // A release only happens while no call is in progress
		  if (yesNo || ((TelephonyManager)BackgroundService.instance.getSystemService(Context.TELEPHONY_SERVICE)).
				  getCallState() == TelephonyManager.CALL_STATE_IDLE)
		  {
			getSubsystem(subsysName).setHeld(yesNo);
	
		    // Update the file
		    ArrayList dummy = new ArrayList();
			String sql = "UPDATE AVXSubs SET SubSysHeld = '" + (yesNo? "Y" : "N") + "' WHERE SubSysName = '" + 
			escapeSql(subsysName) + "'"; 
			sysQuery.runQuery(sql, dummy);
			
			queueMgr.triggerCheck();
		  } // yesNo true or no 

		return null;
	}

	/**
	 *   Add a job to the jobs vector.
	 *    
	 *	 @param job        (AVXJob) Reference to the new job object
	 *   @see              AVXJob
	 */
	void addJob(AVXJob job)
	{
		jobs.addElement(job);
	}
	
	/**
	 *   Log an error in the internal job if running, else to 
	 *    standard error.
	 *    
	 *	 @param e        (Exception) Exception encountered
	 *   @see              AVXJob
	 */
	void reportError (Exception e)
	{
		if (selfJob != null)
			selfJob.logException(e);
		else
			e.printStackTrace();
	}
	
	/**
	 *   Log a message in the internal job if running and pass it
	 *    to the background service.
	 *    
	 *	 @param msg        (Object) Message object to log
	 *   @see              AVXJob
	 */
	void logMessage (Object msg)
	{
		if (selfJob != null)
		{
			selfJob.appendOutput(msg.toString());
			// msg must be a String; any other type makes the cast throw.
			BackgroundService.instance.showMessage((String)msg);
		}
		else
			BackgroundService.instance.showMessage((String)msg);
	}

	/**
	 *   Hold a subsystem for a specific delay
	 *    
	 *	 @param subSys    (String) Subsystem name to hold
	 *	 @param delay     (long) Delay in milliseconds 
	 */
	public synchronized void holdSubsystemFor (final String subSys, final long delay)
	{
		setSubsystemHeld(subSys, true);
		
	 	// The release after the delay goes through setSubsystemHeld. If a phone call is in
	 	// progress at that moment, the subsystem stays held.
	 	final Thread thread= new Thread(new Runnable() {
	    	
	    	public void run() {
	    		try {Thread.sleep(delay);} catch (Exception e) {};
	    		setSubsystemHeld(subSys, false);
	    	}
	    });

	 	thread.start();
	}

	/**
	 *   Run a job cleanup on a separate thread, optionally triggering the
	 *    queue manager afterwards. A request made while a cleanup is running
	 *    causes another run once it has finished.
	 */
	public void scheduleCleanup (boolean startNow)
	{
		// Only one cleanup thread runs at a time. A request that arrives while one is in progress
		// only sets reschedulePending, and the running thread then starts one more cleanup with a
		// queue trigger once it finishes.
		if (!restartInProgress)
		{
			restartInProgress = true;
			
			final boolean doRestart = startNow;
						
		 	final Thread thread= new Thread(new Runnable() {
		    	
		    	public void run() {
		    		// Cleared at the start of the thread, so requests made before the cleanup
		    		// actually begins are covered by this run.
		    		reschedulePending = false;
		    		try {
		    			cleanupJobs();
		    		}
		    		catch (Exception e)
		    		{
		    			reportError(e);
		    		}
		    		if (doRestart && queueMgr != null)
		    			queueMgr.triggerCheck();
					// Must be cleared before calling restart(). Otherwise restart() would only set
					// reschedulePending again, and no further cleanup would run.
					restartInProgress = false;
					if (reschedulePending)
					{
						reschedulePending = false;
						restart();
					}
		    	}
		    });

		 	thread.start();
		}
		else
			reschedulePending = true;
	}

	/**
	 *   Trigger an event through the scheduler.
	 *    
	 *	 @param schedId    (String) Identifier passed to the scheduler
	 *	 @param eventName  (String) The event name to trigger
	 *	 @return           boolean Result of the scheduler, false if the scheduler is not available
	 *   @see              AVXScheduler
	 */
	public boolean triggerEvent(String schedId, String eventName)
	{  
		awaitReady();
		
		// A null result logs a message and returns false.
		AVXScheduler sched = (AVXScheduler)schedulerJob.getResult();
		boolean trigResult = false;
		
		if (sched != null)
			trigResult = sched.queueEvent(schedId, eventName);
		else
		{
			 logMessage("Failed to get handle to Scheduler to trigger event: " + eventName);
		}
		
		return trigResult;
	}
	
	/**
	 *   Hold or release an entire subsystem. If a subsystem is on hold then no additional jobs
	 *    from any job queue in that subsystem can start.<br><br>
	 *    If a subsystem has active jobs when it is placed on hold, the first request fails;
	 *    a repeated request within ten seconds completes the active jobs and holds the subsystem.
	 *    
	 *	 @param subsysName (String) Subsystem name to be held
	 *	 @param yesNo      (boolean) If true then hold the subsystem. <br>yesNo values : true, false
	 *   @param ignoreJobs (boolean) If true then hold a subsystem with running jobs immediately
	 *   <BR>ignoreJobs values: true, false
	 *	 @return            true if the subsystem has been held or released
	 *   @see               AVXSubsystem
	 */
	public synchronized boolean holdSubsystem (String subsysName, boolean yesNo, boolean ignoreJobs)
	{
		  // Every exception is swallowed and the method then returns true. This includes the
		  // NullPointerException raised when no subsystem has the given name.
		  try {
			  
		  // A release only happens while no call is in progress
		  if (!yesNo && ((TelephonyManager)BackgroundService.instance.getSystemService(Context.TELEPHONY_SERVICE)).
				  getCallState() != TelephonyManager.CALL_STATE_IDLE)
			  return false;
			  
		  AVXSubsystem subsystem = getSubsystem(subsysName);
		  
		  // Asking for the current state still succeeds. A repeated release also re-triggers the
		  // queue check.
		  if (subsystem.isHeld() == yesNo)
		  {
			// If we are releasing then trigger the job queue, else just return
			if (!yesNo)
				queueMgr.triggerCheck();
			
			return true;
		  }
		  else
		  {
			  if (yesNo)
			  {
				  // Check for any active jobs
				  if (!ignoreJobs && subsystem.getJobCount() > 0)
				  {
					  // The hold only goes ahead on the third request inside ten seconds. A
					  // request more than 10000 ms after holdStartTime resets the count, starts
					  // the window and fails. The next one sets holdCount to 1 and fails. The next
					  // one completes the jobs and holds. Example: requests at 0 s and 3 s return
					  // false and the one at 6 s holds. If that third request came at 12 s
					  // instead, the window would restart and it would fail.
					  if (System.currentTimeMillis() - holdStartTime > 10000)
					  {
						  // Reset for the next timeout
						  holdCount = 0;
						  holdStartTime = System.currentTimeMillis();
						  
						  return false; // check has timed out
					  }
					  else
					  {
						  // If holdCount > 0 then stop all active jobs and hold the subsystem
						  // else return failure indicator with no change in state
						  if (holdCount > 0)
						  {
							  // 0 Indicates stop all jobs
							  completeMatchingJobs(subsysName, EMPTY, 0);
						  }
						  else
						  {
							  holdCount = holdCount + 1;
							  if (holdCount > 1)
								  holdCount = 0;
							  
							  if (holdCount == 0)
								  holdStartTime = System.currentTimeMillis(); // Start time of this attempt
							  
							  return false; // check failed because of jobs and within timeout
						  }
					  }
				  }
				  
				  // Reached after the jobs were completed, or when no job check applied. Code 0
				  // passed to completeMatchingJobs matches every queue but still skips the message
				  // summary jobs. Restarting the window here means a hold request within ten
				  // seconds of this one, if it finds active jobs, skips the first timeout step.
				  holdStartTime = System.currentTimeMillis(); 
				}
			  else
			  {
				  // A release clears holdStartTime, so the next hold attempt with active jobs
				  // starts a new ten-second window.
				  holdStartTime = 0;
			  }
			  
			  holdCount = 0; // reset the holdCount
			 
			subsystem.setHeld(yesNo);
		
		    // Update the file
		    ArrayList dummy = new ArrayList();
			String sql = "UPDATE AVXSubs SET SubSysHeld = '" + (yesNo? "Y" : "N") + "' WHERE SubSysName = '" + 
			escapeSql(subsysName) + "'"; 
			sysQuery.runQuery(sql, dummy);
			
			// If we are releasing then trigger the job queue, else just return
			if (!yesNo)
				queueMgr.triggerCheck();
		  } // yesNo true or no
		  }
		  catch (Exception e)
		  {
			;  
		  }
		return true;
	}

	AVXJobQueue getQueue(String queueName)
	{
		return queueMgr.getQueue(queueName);
	}

	/**
	 *   Get a job handle by passing its jobNumber.<br><br>
	 *    
	 *	 @param jobNumber  (int) Job number of the job to get a handle for
	 *	 @return           Object Handle to use for further processing
	 *   @see              AVXJob
	 */
	public Object getActiveJobHandle(int jobNumber)
	{
		AVXJob job;
		
		for (int ii = 0; ii < jobs.size(); ii++)
		{
			job = (AVXJob)jobs.elementAt(ii);
			// Only active or held jobs that still have an executor match.
			if (job.getJobNumber() == jobNumber && job.activeJob != null &&
					(job.getJobStatus() == 4 ||
					job.getJobStatus() == 5))
				return job.activeJob.result;
		}
		
		return null;
	}

	/**
	 *   Change the QUEUE priority of a job given its jobNumber and a new priority.
	 *    
	 *	 @param jobNumber   (int) Job number
	 *	 @param newPriority (int) New Queue priority
	 *	 @param userName    (String) UserName of the person making the change
	 *	 @return             String Return code (null if successful)
	 */
	public String changeQueuePriority(int jobNumber,int newPriority, String userName)
	{
		AVXJob job = getJob(jobNumber);

		job.appendOutput("Job Queue Priority changed from " + Integer.toString(job.getJobQueuePriority()) 
				+ " to " + Integer.toString(newPriority) + " by: " + userName + " on " + new Date().toString());
		
		// Set priority on the Job
		job.setJobQueuePriority(newPriority);

		// Kick off processing of queues for priority change to take effect and maybe start a job
		queueMgr.triggerCheck();
		
		return null;
	}
	
	
	/**
	 *   Terminate a job given its jobNumber.
	 *    
	 *	 @param jobNumber   (int) Job Number of the job to terminate
	 *	 @param userName    (String) UserName of the person making the change
	 *	 @return             String Return code (null if successful)
	 */
	public String terminateJob(int jobNumber,String userName)
	{
		AVXJob job = getJob(jobNumber);
		
		// Confirm job wasn't completed between your inquiry screen and this sending of the message
		if ((job.getJobStatus() != 4 && job.getJobStatus() != 5))
			return "Job no longer Active. Check Job Log Inquiry";
				
		
		// Set the interrupt flag on the job object itself
		job.transitionStatus(4);

		// also on the job executor
		job.getActiveJob().interrupt();
		// Completion is requested before the status is set to 9, so the job is marked terminated
		// after its executor was told to stop.
		job.getActiveJob().completeJob(false);
		job.appendOutput("Job terminated by: " + userName + " on " + new Date().toString());
		
		// Set the terminated state
		job.transitionStatus(9);
		
		return null;
		
	}
		
	
/**
  *   Set the thread priority of a subsystem given its name

  * @param sysName (String) Subsystem name to modify
  * @param priority (int) New priority
  * @return (String) Return code (null if successful)
  * @see AVXSubsystem
  */
 public synchronized String setSubsystemPriority(String sysName, int priority)
 {
 	try {
		// A failure to set the thread priority is reported, but the stored priority is still
		// updated.
		getSubsystem(sysName).setPriority(priority);
 	}
 	catch (Exception e)
 	{
 		reportError(e);
 	}
 	
		// Update the file
		ArrayList dummy = new ArrayList();
		String sql = "UPDATE AVXSubs SET priority = " + Integer.toString(priority) + " WHERE SubSysName = '" + 
		escapeSql(sysName) + "'"; 
		sysQuery.runQuery(sql, dummy);
 	 
	 return null;
 }
	
	
	/**
	 *   Start one of the system jobs in a subsystem.
	 *    
	 *	 @param subsystem    (String) Subsystem name
	 *	 @param classId      (String) Name of the system job to start
	 *	 @return              String Result message
	 *   @see                 AVXSubsystem
	 */
	public String startSubsystem(String subsystem, String classId)
	{
		AVXSubsystem sub = getSubsystem(subsystem);
		
		if (sub == null)
		{
			logMessage("System Error: Subsystem " + subsystem + " not found.");
			return "System Error: Subsystem " + subsystem + " not found.";
		}
		else if (sub.findJobByName(classId) == null)
		{
			// Only these four names queue a job. Any other name queues nothing but is still
			// reported as queued.
			if (classId.equals("AVXSubsystemMgr"))
				selfJob = createJob("QSYSTEM", "01001", "AVXSubsystemMgr", "A", "AVXSubsystemMgr", "S", "AVXSubsystemMgr",
						 "", "", 6, 5, false, -1, EMPTY, EMPTY, "N");
			
			if (classId.equals("BackgroundService"))
				BackgroundService.serviceJob = createJob("QSYSTEM", "01001", "BackgroundService", "A", "AVXSubsystemMgr", "S", "BackgroundService", 
						"", "", 6, 5, false, -1, EMPTY, EMPTY, "N");

			if (classId.equals("AVXScheduler"))
			{
				schedulerJob = createJob("QSYSTEM", "01001", "AVXScheduler", "A", "AVXSubsystemMgr", "CS", "AVXScheduler", 
						"(AVXSubsystemMgr,AVXJob)", "AVXSubsystemMgr,AVXJob", 5, 5, false, -1, EMPTY, EMPTY, "N");
				if (schedulerJob == null)
					logMessage("Failed to start AVXScheduler");
			}

			if (classId.equals("Recognition"))
			{
				createJob("QSYSTEM", "01001", "Recognition", "A", "AVXSubsystemMgr", "CS", "RecognitionService", 
						"", "", 5, 5, false, -1, EMPTY, EMPTY, "N");
			}

			return classId + " successfully queued.";
		}
		else
		{
			return classId + " is already started.";
		}
	}
	
	/**
	 *   Hold or release a job queue.<br><br>
	 *    
	 *	 @param queueName (String) Queue name to be held. 
	 *	 @param yesNo     (boolean) If true the hold the queue. <br>yesNo values : true, false
	 *	 @return           null - reserved for future use (String)
	 *   @see              AVXJobQueue
	 */
		public synchronized String setQueueHeld(String queueName, boolean yesNo)
		{
			AVXJobQueue queue = null;
			
			queue = getQueue(queueName);
			// An unknown queue, or one already in the requested state, is left alone and not
			// written.
			if (queue == null || queue.shouldHold() == yesNo)
			{
				return null; // No change
			}
			
			queue.setHeld(yesNo);
		
			// Update the file
			ArrayList dummy = new ArrayList();
			String sql = "UPDATE AVXQueue SET QueueHeld = '" + (yesNo? "Y" : "N") + "' WHERE QueueName = '" + 
			escapeSql(queueName) + "'"; 
			sysQuery.runQuery(sql, dummy);
			
			return null;
		}
		
		/**
		 *   Blocks until the subsystems have been loaded.
		 *    */
		public void awaitReady()
		{
			// Polls once a second with no time limit. If loading the subsystems failed, it never
			// returns.
			while (!subsystemsReady)
			{
				try {Thread.sleep(1000);}
				catch (Exception e) {};
			}	
		}
		
		/**
		 *  Change the subsystem of a job queue.
		 *   
		 *	 @param queueName     (String) Job queue to move
		 *	 @param subsystemName (String) Subsystem to change on the job queue
		 *	 @return               null - reserved for future use (String)
		 *   @see                  AVXSubsystem
		 */
		
		public synchronized String moveQueueToSubsystem(String queueName, String subsystemName)
		{
			getQueue(queueName).setSubsystem(subsystemName);
		
			// Update the file
			ArrayList dummy = new ArrayList();
			// The subsystem name is stored as given, without checking that it exists.
			String sql = "UPDATE AVXQueue SET SubSysName = '" + escapeSql(subsystemName) + "' WHERE QueueName = '" + 
			escapeSql(queueName) + "'"; 
			sysQuery.runQuery(sql, dummy);
			
			queueMgr.triggerCheck();
			
			return null;
		}
		
		public void releaseJob(AVXJob job)
		{
			if (job != null)
			{
				// Try to release the job executor
				if (job.activeJob != null)
				{
					// Clears the executor's references so a finished job does not keep its
					// streams, buffers and results reachable.
					job.activeJob.job = null;
					job.activeJob.parentJob = null;
					job.activeJob.subsystem = null;
					job.activeJob.result = null;
					job.activeJob.query = null;
					job.activeJob.inputStream = null;
					job.activeJob.stdoutStream = null;
					job.activeJob.stderrStream = null;
					job.activeJob.midnight = null;
					job.activeJob.outputBuffer = null;
					job.activeJob.errorBuffer = null;
				}
				
				// Now do the job
				job.manager = null;
				job.activeJob = null;
				job.properties = null;
			}
		}

		public void scheduleAlarm(boolean cancel)
	  	{
	  		// Set or cancel a five minute alarm that
	  		// broadcasts to CheckSubsystemsReceiver
		  	AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

		  	// Cancelling only works for the intent this object created; with alarmIntent null it
		  	// does nothing.
		  	if (cancel)
		  	{  
		  		if (alarmIntent != null)
			  	{
			  		alarmManager.cancel(alarmIntent);
			  		alarmIntent = null;
			  	}
		  	}
		  	else
		  	{
		  		// The alarm fires once, 5*60*1000 = 300,000 ms from now, and wakes the device.
		  		Intent broadcastIntent = new Intent(service, CheckSubsystemsReceiver.class);
		  		// Using the same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent,
		  		// so a later schedule replaces the earlier alarm instead of adding a second one.
		  		alarmIntent = PendingIntent.getBroadcast(service, 21003,broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        
		  		// Schedule the activity to run Five minutes from now
		  		alarmManager.set (AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5*60*1000, alarmIntent);
        
		  	}
	  	}

		/**
		 *   Get the path for a running process.
		 *   	Must be already running
		 *    
		 *	 @param jobNumber    (int) JobNumber of the job to get the path for
		 *	 @return             String The path, or null if not active or running
		 *   @see                AVXJobQueueMgr
		 */
		public String getJobPath(int jobNumber)
		{
			AVXJob job;
			
			for (int ii = 0; ii < jobs.size(); ii++)
			{
				job = (AVXJob)jobs.elementAt(ii);
				if (job.getJobNumber() == jobNumber && job.activeJob != null &&
						(job.getJobStatus() == 4 ||
						job.getJobStatus() == 5))
					return job.getObject();
			}
			
			return null;
		}

		/**
		 *   Start a queued job given its jobNumber.
		 *    
		 *	 @param jobNumber   (int) JobNumber to start
		 *	 @param userName    (String) UserName of the person making the change
		 *	 @return             String Return code (null if successful)
		 *   @see                AVXJobQueueMgr
		 */
		public String runQueuedJob(int jobNumber,String userName)
		{
			AVXJob job = getJob(jobNumber);
			
			// Confirm job wasn't promoted or held between your inquiry screen and this request
			if ((job.getJobStatus() != 2 && job.getJobStatus() != 3))
				return "Job no longer on Queue. Check Active Jobs or Out Queue";

			// Force the job to run immediately
			AVXJobQueue queue = getQueue(job.getJobQueue());
			// The job's queue must exist. A held queued job (3) can also be forced to start.
			AVXSubsystem subsystem = getSubsystem(queue.getSubsystem());
			job.appendOutput("Job removed from Queue: " + job.getJobQueue()
					 + " by: " + userName + " on " + new Date().toString());
			
			// Start the activity
			job.activeJob = new AVXActiveJob(subsystem, job);
			job.activeJob.setStartTimes();
			job.activeJob.completeJob(false);
			
			// Remove from the queue
			queue.removeJob(job);
			
			return null;
		}
		
		/**
		 * Set or unset held status of all queues matching a name
		 * 
		 * @param subsystem is a String of the name used to look up the queues
		 * @param yesNo True to hold the queues or False to release them
		 *  
		 * @return null indicating no error 
		 */
		public synchronized String setQueueHeldAll(String subsystem, boolean yesNo) {

			ArrayList queues = getQueues(subsystem); 
			
			for (Iterator iterator = queues.iterator(); iterator.hasNext();)
			{
				AVXJobQueue queue = (AVXJobQueue)iterator.next();
			
				// Only queues whose held state actually changes are written. Queues are found by
				// prefix through getQueues.
				if (queue != null && queue.shouldHold() == yesNo)
				{
					continue; // No change
				}
				
				queue.setHeld(yesNo);
			
				// Update the file
				ArrayList dummy = new ArrayList();
				String sql = "UPDATE AVXQueue SET QueueHeld = '" + (yesNo? "Y" : "N") + "' WHERE QueueName = '" + 
				escapeSql(queue.getQueueName()) + "'"; 
				sysQuery.runQuery(sql, dummy);
			}
			return null;
		}
		
	
		ArrayList getQueues(String subsysName)
		{
			return queueMgr.getQueuesWithPrefix(subsysName);
		}
		
		/**
		 *   Run a job cleanup and then trigger the queue manager.
		 */
		
		public void restart()
		{
			scheduleCleanup(true);
		}

		/**
		 * Return the result object of the active job
		 * for the named object
		 * @param objectName the plugin name
		 * 
		 * @return Object job handle or null
		 */
		public Object getJobHandleByName(String objectName)
		{
			AVXJob job;
			
			for (int ii = 0; ii < jobs.size(); ii++)
			{
				job = (AVXJob)jobs.elementAt(ii);
				if (job.getObject().equals(objectName) && job.activeJob != null &&
						(job.getJobStatus() == 4 ||
						job.getJobStatus() == 5))
					return job.activeJob.result;
			}
			
			return null;
		}

		/**
		 * Return the current contents of the job log of a job 
		 * by passing it's job number, -1 for the background service job.
		 * @param jobNumber is an int containing the desired job number
		 * @return String containing the job log
		 */
		public String getJobLog(int jobNumber)
		{
			String output = "Job not running or no log found";
			
			try {
			
				// A job number of -1 gives the service job's log. An unknown job or any other
				// exception returns the default text.
				output = jobNumber == -1 ? BackgroundService.serviceJob.getOutput():getJob(jobNumber).getOutput();
			}
			catch (Exception e)
			{
				;
			}
			
			return output;
		 
		}

		/**
		 * Start the queued jobs of a queue, or of all queues with a prefix
		 * @param queueOrPrefix is a String containing a name or colon terminated prefix
		 * @param userName is a String containing the user issuing the dequeue
		 */
		public void dequeueJobsMatching(String queueOrPrefix,String userName)
		{
			// Works on a copy of jobs because starting a job can change the vector. Changing it
			// would make the vector's iterator throw ConcurrentModificationException.
			Vector list = new Vector();
			
			for (Iterator iter = jobs.iterator(); iter.hasNext();)
			{
				AVXJob temp = (AVXJob)iter.next();
				list.add(temp);
			}
			
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				AVXJob job = (AVXJob)iter.next();
			
				// Only queued or held jobs (2 or 3) are started. A name is matched exactly, or
				// used as a prefix when it contains a colon. "SMS:" matches "SMS:MAIN", but "SMS"
				// matches only a queue named "SMS".
				if ((job.getJobStatus() != 2 && 
						job.getJobStatus() != 3)
					|| (!job.getJobQueue().equals(queueOrPrefix)
							&& (!queueOrPrefix.contains(":") 
									|| !job.getJobQueue().startsWith(queueOrPrefix))))
					continue;

				// Force the job to run immediately
				AVXJobQueue queue = getQueue(job.getJobQueue());
				AVXSubsystem subsystem = getSubsystem(queue.getSubsystem());
				job.appendOutput("Job removed from Queue: " + job.getJobQueue()
						 + " by: " + userName + " on " + new Date().toString());
				
				// Start the activity
				job.activeJob = new AVXActiveJob(subsystem, job);
				job.activeJob.setStartTimes();
				job.activeJob.completeJob(false);
				
				// Remove from the queue
				queue.removeJob(job);
			}
		
		}

		/**
		 *   Load subsystems. This method uses information
		 *    from the AVXSubs table to build subsystem objects which
		 *    are then maintained in memory.<br><br>
		 *    
		 *    @see          AVXQuery
		 *    @see          AVXSubsystem
		 *    @return       true if successful else false
		 */
		boolean loadSubsystems()
		{
			ArrayList rows = new ArrayList();
			
			// A return of -1 is taken as a failed query. Rows come back in table order and become
			// subsystem threads in that order.
			int rc = sysQuery.runQuery("SELECT SubSysName, SubSysDesc, maxJobs, priority, SubSysHeld FROM AVXSubs ORDER BY _id", rows);
			if (rc != -1)
			{
				//  See if there are any rows to process
				
				subsystems = new Vector();
				AVXSubsystem subsystem;
				int priority;
				
				for (Iterator iter=rows.iterator(); iter.hasNext();)
				{
					String[] row = (String[])iter.next();
					
					// Instantiate the subsystem
					
					if (row[0] != null)
					{
						subsystem = new AVXSubsystem(this, row[0].trim());
						subsystem.setDescription(row[1].trim());
						// A non-numeric maxJobs or priority throws NumberFormatException out of
						// this method.
						subsystem.setMaxJobs(Integer.parseInt(row[2].trim()));
						
						priority = Integer.parseInt(row[3].trim());
						// Only priorities from 1 to 10 are applied, the range of Java thread
						// priorities. Any other value keeps the default.
						if (priority <= 10 && priority >= 1)
						{
							try {
								subsystem.setPriority(priority);
							}
							catch (Exception e)
							{
								logMessage("Failed to adjust thread priority to " + priority);							
							}
						}
						
						String heldFlag = row[4].trim();
						if (heldFlag == null)
							heldFlag = "N";
						
						// Only "Y" marks a subsystem held.
						subsystem.setHeld(heldFlag.equals("Y")?true:false);
						
						subsystems.addElement(subsystem);
						subsystem.start();
					}
				}
			}
			else
			{
			    BackgroundService.instance.showMessage(sysQuery.lastError);
				return false;
			}
			
			// The queue manager exists only after subsystems loaded. Before that queueMgr is null,
			// which scheduleCleanup checks for.
			queueMgr = new AVXJobQueueMgr(this);
			queueMgr.setPriority(5);
			queueMgr.start();
			
			return true;
		}

		/**
		 * Return the active job
		 * for the named object
		 * @param jobName the object name
		 * 
		 * @return Object job or null
		 */
		
		public Object getJobByName(String jobName)
		{
			if (jobName.equals("AVXSubsystemMgr"))
				return this;
			
			AVXJob job;
			
			for (int ii = 0; ii < jobs.size(); ii++)
			{
				job = (AVXJob)jobs.elementAt(ii);
				if (job.getObject().equals(jobName) && job.activeJob != null &&
						(job.getJobStatus() == 4 ||
						job.getJobStatus() == 5))
				{
					// Returns the job itself, not its result; the manager's own name returns this
					// object.
					return  job ;
				}
			}
			
			return null;
		}


		void startDefaultSubsystems() {
	        
			// Automatically start the default jobs

	        startSubsystem("SYSTEM", "AVXSubsystemMgr");
			// The manager's own job is created first. After that, logMessage and reportError write
			// to its log.
			startSubsystem("SYSTEM", "BackgroundService");
			startSubsystem("SYSTEM", "AVXScheduler");
			
	        // Start the receivers
			submitProcessJob("QRECEIVERS", "Xmpp", "CS", "XmppReceiver");
			submitProcessJob("QRECEIVERS", "Reminders", "CS", "RemindersReceiver");
			submitProcessJob("QRECEIVERS", "Refresh Reminders", "CS", "RefreshRemindersReceiver");
			submitProcessJob("QRECEIVERS", "Email", "CS", "EmailReceiver");
			
			submitProcessJob("QRECEIVERS", "Locations", "CS", "LocationReceiver");
			
			submitProcessJob("QRECEIVERS", "Google+", "CS", "PlusReceiver");
			submitProcessJob("QRECEIVERS", "Google+ Birthdays", "CS", "PlusBirthdayReceiver");
			
			submitProcessJob("QRECEIVERS", "Facebook", "CS", "FacebookReceiver");
			submitProcessJob("QRECEIVERS", "FB Birthdays", "CS", "FacebookBirthdayReceiver");
			
			submitProcessJob("QRECEIVERS", "Twitter", "CS", "TwitterReceiver");
		}
		
		void sleepSeconds (int seconds)
		{
			try
			{
				// sleep is static, so this pauses the calling thread, not necessarily this manager
				// thread.
				this.sleep(seconds * 1000);
			}
			catch(Exception e){};
		}
		
		/**
		 * Hands out job numbers one caller at a time and returns 0 until run() has set ready. Each
		 * caller appends its own token to jobNumberWaiters and polls every 10 ms until that token
		 * is first, then reads and advances NextJobNumber. For example, a stored value of 41 makes
		 * the method return 42 and store 42. Removing the token is what lets the next waiter
		 * through.
		 */
		int nextJobNumber ()
		{
			int lastJobNumber = 0;
			Integer lockObject = null;
			
			if (ready)
			{
				// Each caller waits until its own token is first in line
				lockObject = new Integer(0);
				jobNumberWaiters.addElement(lockObject);
				while (jobNumberWaiters.elementAt(0) != lockObject)
				{
					try {Thread.sleep(10);}
					catch (Exception e){};
				}
				
				// get the next job number then increment
				lastJobNumber = BackgroundService.settings.getInt("NextJobNumber")+1;
				
				BackgroundService.settings.putInt("NextJobNumber", lastJobNumber);
				
				jobNumberWaiters.removeElement(lockObject);
				
				return lastJobNumber;
			}
			else
				return 0;
		}
		
		/**
		 * Return the result object of the active job
		 * with the given job name
		 * @param jobName the job name
		 * 
		 * @return Object job handle or null
		 */
		public Object getJobHandleByType(String jobName)
		{
			if (jobName.equals("AVXSubsystemMgr"))
				return this;
			
			AVXJob job;
			
			for (int ii = 0; ii < jobs.size(); ii++)
			{
				job = (AVXJob)jobs.elementAt(ii);
				if (job.getJobName().equals(jobName) && job.activeJob != null &&
						(job.getJobStatus() == 4 ||
						job.getJobStatus() == 5))
					return job.activeJob.result;
			}
			
			return null;
		}
		
		public void interruptScheduler ()
		{
			try
			{
				// Exceptions are ignored, for example when the scheduler job has not been created.
				schedulerJob.getActiveJob().interrupt();
			}
			catch (Exception e)
			{
				;
			}
		}


		 public boolean queueExists (String queueName)
		 {
			// Return true if the queue manager reports an active job for the specified queue
			
			boolean active = false;
			
			try {
			
			// Returns whether the queue manager has an active job for the name. Any exception, for
			// example before the queue manager exists, gives false.
			active = queueMgr.hasActiveJobFor(queueName);
			}
			catch (Exception e)
			{
				;
			}

			return active;
		 }

/** 
 *   Get a status report
 *   <p>Returns a delimited data string that represents the
 *    status of the jobs and queues in the AVX engine.
 *
 * @see AVXQuery#getDelimiter() AVXQuery.getDelimiter()
 */
 public String getStatusReport()
 {
	String split = AVXQuery.getDelimiter();
	
	StringBuffer statusBuffer = new StringBuffer();
	
	 try {
		if (subsystems != null)
		 for (int ii = 0 ; ii < subsystems.size(); ii++)
		 {
			 AVXSubsystem subsystem = (AVXSubsystem)subsystems.elementAt(ii);
			 
			 // Get the subsystem description
			 String subsysDesc = subsystem.getDescription();

			 if (subsysDesc == null)
				 subsysDesc = " ";
			 
			 statusBuffer.append("SS").append(split).
			   append(subsysDesc).append(split).
			   append(subsystem.getMaxJobs() > 0 ? Integer.toString(subsystem.getMaxJobs()) : "*").append(split).
			   append(subsystem.isHeld() ? "Held" : "Active" ).append(split).
			   append(Integer.toString(subsystem.getPriority())).append("\n");
			 
			 // Active jobs of the subsystem
			 for (Iterator iter = jobs.iterator(); iter.hasNext();)
			{
				AVXJob job = (AVXJob)iter.next();
			
					if ((job.getJobStatus() == 4 || 
							job.getJobStatus() == 5)
						&& job.getSubsystem().equals(subsystem.getSubsystemName()))
						statusBuffer.append("JA").append(split). // Job record in subsystem
						append(Integer.toString(job.getJobNumber())).append(split).
						append(job.getJobName()).append(split).
						append(Integer.toString(job.getJobNumber())).append(split).
						append(job.getJobStatus() == 4 ? "Active" : "Held" ).append(split).
						append(Integer.toString(job.getJobPriority())).append(split).
						append(" ").append(split).
						append(eventTypeDescs.elementAt(eventTypes.indexOf(job.getEventType()))).
						append(split).
						append(TextUtils2.formatDate(new Date(job.getStartDate().getTime()+job.getStartTime()), "MM/dd hh:mm")).
						append(split).
						append(TextUtils2.formatElapsed(System.currentTimeMillis()-(job.getStartDate().getTime()+job.getStartTime()), true)).
						append("\n");
					
			}

			 // Get a list of all Queues for the subsystem
			 AVXJobQueue queue;
			 for (Iterator iter = queueMgr.getQueuesBySubsystem(subsystem.getSubsystemName()).iterator(); iter.hasNext();)
			{
				queue = (AVXJobQueue)iter.next();
			 
				// Get the queue description
				String description = queue.getDescription();
				if (description == null || description.equals(""))
					description = " ";
				
				statusBuffer.append("JQ").append(split).
					append(description).append(split).
					append(queue.jobCount == 0 ? " " : Integer.toString(queue.jobCount)).append(split).
					append(queue.shouldHold() ? "Held" : "Active" ).append(split).
					append(Integer.toString(queue.getPriority())).append(split). 
				    append("\n");

				 // Get a list of all Jobs on the Queue
				 for (Iterator jter = jobs.iterator(); jter.hasNext();)
				{
					AVXJob job = (AVXJob)jter.next();
				 
						if ((job.getJobStatus() == 2 || 
								job.getJobStatus() == 3)
							&& job.getJobQueue().equals(queue.getQueueName()))
							statusBuffer.append("QJ").append(split). // Job record in Queue
							append(job.getJobName()).append(split).
							append(Integer.toString(job.getJobNumber())).append(split).
							append(job.getJobStatus() == 2 ? "Queued" : "Held" ).append(split).
							append(Integer.toString(job.getJobQueuePriority())).append(split).
							append(" ").append(split).
							append(eventTypeDescs.elementAt(eventTypes.indexOf(job.getEventType()))).
							append(split).
							append(TextUtils2.formatDate(new Date(job.getQueuedDate().getTime()+job.getQueuedTime()), "MM/dd hh:mm")).
							append("\n");
				}
			}
		 }
	 }
	 catch (Exception e)
	 {
		 // An unknown event type throws while the report is built. The partly built report is
		 // returned.
		 reportError(e);
	 }
	
	 return statusBuffer.toString();
 }

/**
 * Return the object path of the running job
 * with the given job name
 * @param jobName the job name
 * 
 * @return the object path or null
 */
 public String getRunningJobPath(String jobName)
{
	AVXJob job;
	
	for (int ii = 0; ii < jobs.size(); ii++)
	{
		job = (AVXJob)jobs.elementAt(ii);
		if (job.getJobName().equals(jobName) && job.activeJob != null && job.getResult() != null &&
				(job.getJobStatus() == 4 ||
				job.getJobStatus() == 5))
			return job.getObject();
	}
	
	return null;
}

/**
 *   Get a Subsystem summary report
 *   <p>Returns a delimited data string that represents the
 *    Subsystem records in AVX.
 *
 * @see AVXQuery#getDelimiter() AVXQuery.getDelimiter()
 */
 public String getSubsystemSummary()
{
	// Each field is followed by a space and the delimiter.
	String split = " " + AVXQuery.getDelimiter();
	StringBuffer statusBuffer = new StringBuffer();
	
	 try {
		if (subsystems != null)
		 for (int ii = 0 ; ii < subsystems.size(); ii++)
		 {
			 AVXSubsystem subsystem = (AVXSubsystem)subsystems.elementAt(ii);
			 
			 // Get the subsystem description
			 String subsysDesc = subsystem.getDescription();

			 if (subsysDesc == null)
				 subsysDesc = EMPTY;
			 
			 statusBuffer.
			   append(subsystem.getSubsystemName()).append(split).
			   append(subsysDesc).append(split).
			   append(Integer.toString(subsystem.getMaxJobs())).append(split).
			   append(subsystem.isHeld() ? "Y":"N").append(split).
			   append(Integer.toString(subsystem.getPriority())).append("\n");
			
		 }
	 }
	 catch (Exception e)
	 {
		 reportError(e);
	 }
	
	 return statusBuffer.toString();
}

/**
 *   Get a semicolon delimited string of active job id's
 *   <p>Returns an empty string if none are found.
 *    
 * @param jobName String name of the job
 * @return (String) "" meaning EMPTY or semicolon delimited list of active job ID's
 */
 public String getRunningJobIds(String jobName)
{
	AVXJob job;
	String result = EMPTY;
	
	for (int ii = 0; ii < jobs.size(); ii++)
	{
		job = (AVXJob)jobs.elementAt(ii);
		if (job.getJobName().equals(jobName) && job.getResult() != null &&
				(job.getJobStatus() == 4 ||
				job.getJobStatus() == 5))
			result += Integer.toString(job.getJobNumber())+";";
	}
	
	return result;
}

/**
* Return a delimited report of the active jobs
*/
 public String getActiveJobsReport()
{
	String fs = " " + AVXQuery.getDelimiter();
	StringBuffer statusBuffer = new StringBuffer();
	String stamp = Long.toString((new Date()).getTime());

	 for (int ii = 0 ; ii < jobs.size(); ii++)
	 {
		 AVXJob job = (AVXJob)jobs.elementAt(ii);
		 
		 if ((job.getJobStatus() == 4 ||
				job.getJobStatus() == 5))
		 {
			 statusBuffer.append(job.getJobName()).append(fs).
			 append(job.getSubsystem()).append(fs).
			 append(job.getSystemName()).append(fs).
			 append(Integer.toString(job.getJobNumber())).append(fs).
			 append(job.getJobOwner()).append(fs).
			 append(eventTypeDescs.elementAt(eventTypes.indexOf(job.getEventType()))).
			 append(fs).
			append(Long.toString(job.getStartDate().getTime()+job.getStartTime())).
			 append(fs).
			append(Integer.toString(job.getJobStatus())).
			append(fs).
			append(Integer.toString(job.getJobPriority())).
			append(fs).
			append(stamp).
			append(fs);
		 }
	}	 	
	 return statusBuffer.toString();

}

/**
 *   Get a semicolon delimited string of active job id's
 *   <p>Returns an empty string if none are found.
 *
 * @param jobName String name of the job object
 * @return (String) "" or semicolon delimited list of active job ID's
 */
 public String getActiveJobIdsByName(String jobName)
{
	AVXJob job;
	String result = EMPTY;
	
	for (int ii = 0; ii < jobs.size(); ii++)
	{
		job = (AVXJob)jobs.elementAt(ii);
		if (job.getObject().equals(jobName) && 
				(job.getJobStatus() == 4 ||
				job.getJobStatus() == 5))
			result += Integer.toString(job.getJobNumber())+";";
	}
	
	return result;
}

/**
 *   Create a new Subsystem given a <I>subsysName</I>
 *    
 *	 @param subsysName   (String) New Subsystem name to create
 *	 @return             String Result message
 *   @see                AVXSubsystem
 */
public synchronized String createSubsystem(String subsysName)
{
	ArrayList dummy = new ArrayList();
	
	// First verify that the subsystem doesn't already exist
	String sql = "SELECT SubSysName FROM AVXSubs WHERE SubSysName = '" + escapeSql(subsysName) + "'"; 
	int rc = sysQuery.runQuery(sql, dummy);
	if (rc == 1)
		return "Subsystem already exists.";
	
	int defPriority = 5;
	
	// Insert it into AVXSubs
	sql = "INSERT INTO AVXSubs (SubSysName, SubSysDesc, maxJobs, priority, SubSysHeld) VALUES" +
	"('" + escapeSql(subsysName) + "','',3," +  Integer.toString(defPriority) +
	",'N')"; 
	rc = sysQuery.runQuery(sql, dummy);
	if (rc != 1)
		return "Failed to create subsystem " + subsysName + ". See server log for details.";
	
	// Add it to the memory structure
	AVXSubsystem subsystem = new AVXSubsystem(this, subsysName);
	subsystem.setDescription(EMPTY);
	subsystem.setMaxJobs(3);
	try {
		subsystem.setPriority(5);
 	}
	catch (Exception e)
	{
		logMessage("Failed to adjust thread priority to 5");
	}
	
	subsystem.setHeld(false);
	
	// reactivate it
	subsystems.addElement(subsystem);
	subsystem.start();
	
	return "Subsystem " + subsysName + " successfully created with maxJobs set to 3.";

}

/**
 *   Interrupt all jobs
 *    */
	  
public void interruptAllJobs ()
{
	AVXJob job;
	
	for (int ii = 0; ii < jobs.size(); ii++)
	{
		job = (AVXJob)jobs.elementAt(ii);
		if (job.getActiveJob() != null)
			job.getActiveJob().interrupt();
	}
}

	  /**
	   *   Remove a subsystem given a <I>subsysName</I>
	   *    
	   *	 @param subsysName   (String) Subsystem name to remove
	   *	 @return             String Return code (null if successful)
	   *   @see                AVXSubsystem
	   */
	  public synchronized String removeSubsystem(String subsysName)
	  {
		String rc = null;
		
		// Get the subsystem object
		AVXSubsystem subsystem = getSubsystem(subsysName);

		// Make sure it isnt on use by any queues
		for (int ii = 0; ii < queueMgr.queues.size(); ii++)
		{
			AVXJobQueue job = (AVXJobQueue)queueMgr.queues.elementAt(ii);
			
			// A subsystem still named by any queue, or with active jobs, is refused.
			if (job.getSubsystem().equals(subsysName))
				return "Subsystem may not be removed because queue " + job.getQueueName() + " is using it.";
		}

		// Make sure there are no jobs on the subsystem
		if (subsystem.getJobCount() > 0)
			return "Subsystem may not be removed as jobs are still active.";
		
		// remove it from the persistent store
		ArrayList dummy = new ArrayList();
		
		String sql = "DELETE FROM AVXSubs WHERE SubSysName = '" + escapeSql(subsysName) + "'"; 
		int rc1 = sysQuery.runQuery(sql, dummy);
		// The in-memory copy is removed only after exactly one row was deleted.
		if (rc1 != 1)
		{
			return "Failed to remove subsystem " + subsysName + ". See server log for details.";
		}

		// and remove the in-memory copy
		subsystems.removeElement(subsystem);
		  
		return rc;
		
	  }
	
	  
	  /**
	   *   Write the event log and job records of the jobs to the database
	   *    and remove finished jobs.
	   *    
	   */
	  
	  synchronized void cleanupJobs()
   {
		AVXJob job;
		String sql;
		ArrayList candidates;
		int ii;
		
		// synchronized lets the same thread re-enter. This flag makes a nested call from that
		// thread return without doing anything.
		if (!cleanupRunning)
		{
			int jobStatus;
			cleanupRunning = true;
			try {
				
			candidates = new ArrayList();
			
			// Get the current time as time since midnight
			Date quetime = new Date(); 
			long jobTimestamp = quetime.getTime();
	
			// Now force the time portion to midnight;
			quetime.setHours(0);
			quetime.setMinutes(0);
			quetime.setSeconds(0);
			
			// jobTimestamp becomes the time of day in milliseconds, and quetime becomes the day's
			// date. The setters leave the milliseconds field alone. At 14:05:30.250, quetime
			// becomes 00:00:00.250 and jobTimestamp 50,730,000. Date and time are always stored as
			// such a pair, and adding them gives back the instant.
			jobTimestamp -= quetime.getTime();
	
			// While the manager's own job is active, each cleanup stamps the cleanup time into its
			// queued date and time.
			if (selfJob != null && selfJob.getJobStatus() == 4)   
			{
				selfJob.setQueuedDate(quetime);
				selfJob.setQueuedTime(jobTimestamp);
			}

			if (BackgroundService.serviceJob != null)
				BackgroundService.serviceJob.trimOutput(64000);
						
			for (ii = 0; ii < jobs.size(); ii++)
			{
				job = (AVXJob)jobs.elementAt(ii);
				
				String outputBuffer = job.getOutput();
				outputBuffer = outputBuffer.replace("'", "''");
				
				// Once an earlier write of this job's log failed, the log text is replaced by
				// INVALID_LOG_MESSAGE in every later write.
				if (job.isSkipJobLog())
					outputBuffer = INVALID_LOG_MESSAGE;
				
				String objC = job.getObjectConstructor();
				// Cut to 240 characters before quotes are doubled. A value with three quotes in
				// the first 240 characters is therefore written as 243 characters.
				if (objC.length() > 240)
					objC = objC.substring(0, 240);
				objC = objC.replace("'", "''");
				
				String parmData = job.getObjectParm();
				parmData = parmData.replace("'", "''");
					
				//========================================================
				// If a job has completed then log it
				//=========================================================
	
				if (job.isLogEventNow())
				{
					String notifyUser;
					String notifyVia;
		
					if (job.isNotifyNow())
					{
						notifyUser = Integer.toString(job.getNotifyUser());
						notifyVia = job.getNotifyVia();
					}
					else
					{
						notifyUser = "-1";
						notifyVia = EMPTY;
					}
							
					// Elapsed run time in milliseconds, from the date plus time pairs. Example: a
					// start at 09:00:00 and an end at 09:01:30 on the same day give 90,000.
					Long totalTime = job.getEndDate().getTime() + job.getEndTime() - job.getStartDate().getTime() - job.getStartTime();
					
					sql = "INSERT INTO AVXEvtLo (EventId, AVXSystem, EventName, EvtSource, Category, UserName, Computer, QueueDate," +
					" QueueTime, JobQueue, SubSystem, StartDate, StartTime, EndDate, EndTime, ObjectType, Object, ObjectParm, " +
					"ObjectCons, Notified, NotifyVia, TotalTime, FinalSts, EventLog) VALUES(" + 
					job.getJobNumber() + ", '" + job.getSystemName().replace("'", "''") + "', '" + job.getJobName().
					replace("'", "''") + "', '" + 
					"AVXSubsystemMgr" + "', '" + eventTypeDescs.elementAt(eventTypes.indexOf(job.getEventType())) + "', '" + job.getJobOwner().
					replace("'", "''") + "', '" + EMPTY + "', " + 
					TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + Long.toString(job.getQueuedTime()) + 
					", '" + job.getJobQueue().replace("'", "''") + "', '" + job.getSubsystem().replace("'", "''") + "', " + TextUtils2.toSqlDate(job.getStartDate()) + ", " + Long.toString(job.getStartTime()) + ", " + TextUtils2.toSqlDate(job.getEndDate()) + ", " + 
					Long.toString(job.getEndTime()) + ", '" + job.getObjectType() + "', '" + job.getObject().replace("'", "''") + "', '" + parmData + "', '" +
					objC +
					"', " + notifyUser + ", '" + notifyVia + "', " + Long.toString(totalTime)
					+ ", " + Integer.toString(job.getJobStatus()) + ", '" + outputBuffer + "')";
					
					candidates = new ArrayList();
					// A negative return is taken as a failed insert. The row is tried once more
					// with the log text replaced, and a second failure is ignored.
					if (logQuery.runQuery(sql, candidates) < 0)
					{
						//Bad characters prevented job log from being inserted.
						sql = "INSERT INTO AVXEvtLo (EventId, AVXSystem, EventName, EvtSource, Category, UserName, Computer, QueueDate," +
						" QueueTime, JobQueue, SubSystem, StartDate, StartTime, EndDate, EndTime, ObjectType, Object, ObjectParm, " +
						"ObjectCons, Notified, NotifyVia, TotalTime, FinalSts, EventLog) VALUES(" + 
						job.getJobNumber() + ", '" + job.getSystemName().replace("'", "''") + "', '" + job.getJobName().
						replace("'", "''") + "', '" + 
						"AVXSubsystemMgr" + "', '" + eventTypeDescs.elementAt(eventTypes.indexOf(job.getEventType())) + "', '" + job.getJobOwner().
						replace("'", "''") + "', '" + EMPTY + "', " + 
						TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + Long.toString(job.getQueuedTime()) + 
						", '" + job.getJobQueue().replace("'", "''") + "', '" + job.getSubsystem().replace("'", "''") + "', " + TextUtils2.toSqlDate(job.getStartDate()) + ", " + Long.toString(job.getStartTime()) + ", " + TextUtils2.toSqlDate(job.getEndDate()) + ", " + 
						Long.toString(job.getEndTime()) + ", '" + job.getObjectType() + "', '" + job.getObject().replace("'", "''") + "', '" + parmData + "', '" +
						objC +
						"', " + notifyUser + ", '" + notifyVia + "', " + Long.toString(totalTime)
						+ ", " + Integer.toString(job.getJobStatus()) + ", '" + INVALID_LOG_MESSAGE + "')";
						
						candidates = new ArrayList();
						logQuery.runQuery(sql, candidates);
					}
					

					// Cleared whether or not either insert succeeded, so each finished job gets at
					// most one event-log attempt.
					job.setLogEventNow(false);  // cleared so the code won't be run again
				}
	
				//===================================================================
				// Keep jobs that are due for notification
				//===================================================================
				
				if (job.isNotifyNow())
				{
					// finishedJobs collects each job once when its notification falls due. The
					// flag is cleared so later passes do not add it again.
					finishedJobs.addElement(job);
					
					job.setNotifyNow(false);
				}
				//================================================
				// Write or remove the job record if necessary
				//==================================================
				
				if (job.isScheduleDirty())
				{
					// Cleared before writing, so a failed write is not retried unless the job is
					// marked dirty again.
					job.setScheduleDirty(false);
					
					jobStatus = job.getJobStatus();
					
					// Status 9 or 10 removes the job's row. The logPending mark is what lets
					// removeFinishedJobs drop the job from memory.
					if (jobStatus == 10 || jobStatus == 9)
					{
						// Remove the job record
						sql = "DELETE FROM AVXJobA " +
						" WHERE JobNumber = " + job.getJobNumber();
						
						candidates = new ArrayList();
						logQuery.runQuery(sql, candidates);
		
						// mark job as completed so it will be dequeued normally.
						job.logPending = true;
						job.notifyPending = true;
					}
					else
					{
						// Check whether the record is already in the table
						sql = "SELECT JobOwner FROM AVXJobA WHERE JobNumber = " + job.getJobNumber(); 
		
						candidates = new ArrayList();
						// A positive row count means the job already has a row, so it is updated;
						// otherwise a full row is inserted.
						if (logQuery.runQuery(sql, candidates) > 0)
						{
							sql = "UPDATE AVXJobA SET JobOwner = '" + job.getJobOwner().replace("'", "''") + "', EventType = '" +
						job.getEventType() + "', QueueName = '" + job.getJobQueue().replace("'", "''") + "', SubSysName = '" + 
						job.getSubsystem().replace("'", "''") + "', JobStatus = " + Integer.toString(job.getJobStatus()) + ", JobPriorty = " + 
								   		Integer.toString(job.getJobPriority()) + ", " +
								   	    "QuePriorty = " + Integer.toString(job.getJobQueuePriority()) + ", ObjectType = '"+ job.getObjectType() +
								   	    "', Object = '" + job.getObject().replace("'", "''") + "', ObjectParm = '" + parmData + "', ObjectCons = '" +
								   	    objC + "', NotifyUser = " + Integer.toString(job.getNotifyUser()) + ", NotifyVia = '" + job.getNotifyVia() + "', " +
								   	    "NotifyOn = '" + job.getNotifyOn() + "', LogEvent = '" + job.getLogEvent() + "', QueueDate = " + TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + 
								   	    "QueueTime = " + Long.toString(job.getQueuedTime()) + ", StartDate = " + TextUtils2.toSqlDate(job.getStartDate()) + ", " +
								   	    "StartTime = " + Long.toString(job.getStartTime()) + ", EndDate = " + TextUtils2.toSqlDate(job.getEndDate()) + ", EndTime = " + 
										Long.toString(job.getEndTime()) + ", JobLog = '" + outputBuffer + 
										"' WHERE JobNumber = " + job.getJobNumber();
							
							// Skip the update when it is the same as the one before
							if (lastJobLogSql == null || !sql.equals(lastJobLogSql))
							{
								// Only the most recent update statement is remembered, across all
								// jobs. A write is skipped only when exactly the same statement
								// would be issued twice in a row.
								lastJobLogSql = sql;
								candidates = new ArrayList();
								
								// If job log contains bad chars it will cause rc to return negative, so we will exclude saving the job log.
								if (logQuery.runQuery(sql, candidates) < 0)
								{
						    	  	// Possible invalid characters.
									job.setSkipJobLog(true);
									
									sql = "UPDATE AVXJobA SET JobOwner = '" + job.getJobOwner().replace("'", "''") + "', EventType = '" +
									job.getEventType() + "', QueueName = '" + job.getJobQueue().replace("'", "''") + "', SubSysName = '" + 
									job.getSubsystem().replace("'", "''") + "', JobStatus = " + Integer.toString(job.getJobStatus()) + ", JobPriorty = " + 
											   		Integer.toString(job.getJobPriority()) + ", " +
											   	    "QuePriorty = " + Integer.toString(job.getJobQueuePriority()) + ", ObjectType = '"+ job.getObjectType() +
											   	    "', Object = '" + job.getObject().replace("'", "''") + "', ObjectParm = '" + parmData + "', ObjectCons = '" +
											   	    objC + "', NotifyUser = " + Integer.toString(job.getNotifyUser()) + ", NotifyVia = '" + job.getNotifyVia() + "', " +
											   	    "NotifyOn = '" + job.getNotifyOn() + "', LogEvent = '" + job.getLogEvent() + "', QueueDate = " + TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + 
											   	    "QueueTime = " + Long.toString(job.getQueuedTime()) + ", StartDate = " + TextUtils2.toSqlDate(job.getStartDate()) + ", " +
											   	    "StartTime = " + Long.toString(job.getStartTime()) + ", EndDate = " + TextUtils2.toSqlDate(job.getEndDate()) + ", EndTime = " + 
													Long.toString(job.getEndTime()) + ", JobLog = '" + INVALID_LOG_MESSAGE +  
													"' WHERE JobNumber = " + job.getJobNumber();
						    	  	
									candidates = new ArrayList();
									logQuery.runQuery(sql, candidates);
								}
							}
						}
						else
						{
							// Write the entire record
		
							sql = "INSERT INTO AVXJobA (AVXSystem, JobName, JobNumber, EventType, JobOwner, QueueName, SubSysName, " + 
							"JobStatus, JobPriorty, QuePriorty, ObjectType, Object, ObjectParm, ObjectCons, NotifyUser, NotifyVia, " +
					 		"NotifyOn, LogEvent, QueueDate, QueueTime, StartDate, StartTime, EndDate, EndTime, JobLog) VALUES('" +
								job.getSystemName() + "', '" + job.getJobName().replace("'", "''") + "', " + job.getJobNumber() + ", '" + 
								job.getEventType() + "', '" +
								job.getJobOwner().replace("'", "''") + "', '" + 
								job.getJobQueue().replace("'", "''") + "', '" + job.getSubsystem().replace("'", "''") + "', " + 
								Integer.toString(job.getJobStatus()) + ", " + Integer.toString(job.getJobPriority()) + ", " +
						   		Integer.toString(job.getJobQueuePriority()) + ", " +
						   	    "'" + job.getObjectType() + "', '" + 
								job.getObject().replace("'", "''") + "', '" + parmData +
						   		"', '" + objC + "', " + Integer.toString(job.getNotifyUser()) + ", '" +
								job.getNotifyVia() + "', '" + job.getNotifyOn() + "', " +
						   	    "'" + job.getLogEvent() + "', " +
								TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + Long.toString(job.getQueuedTime()) + ", " +
						   	    TextUtils2.toSqlDate(job.getStartDate()) + ", " + Long.toString(job.getStartTime()) + ", " +
						   	    TextUtils2.toSqlDate(job.getEndDate()) + ", " + Long.toString(job.getEndTime()) + ", " +
						   	   "'" + outputBuffer + "')";
					    
							candidates = new ArrayList();
							
							// If job log contains bad chars it will cause rc to return negative, so we will exclude saving the job log.
							if (logQuery.runQuery(sql, candidates) < 0)
							{
					    	  	// Possible invalid characters.
								job.setSkipJobLog(true);
								sql = "INSERT INTO AVXJobA (AVXSystem, JobName, JobNumber, EventType, JobOwner, QueueName, SubSysName, " + 
								"JobStatus, JobPriorty, QuePriorty, ObjectType, Object, ObjectParm, ObjectCons, NotifyUser, NotifyVia, " +
								"NotifyOn, LogEvent, QueueDate, QueueTime, StartDate, StartTime, EndDate, EndTime, JobLog) VALUES('" +
								job.getSystemName() + "', '" + job.getJobName().replace("'", "''") + "', " + job.getJobNumber() + ", '" + 
								job.getEventType() + "', '" +
								job.getJobOwner().replace("'", "''") + "', '" + 
								job.getJobQueue().replace("'", "''") + "', '" + job.getSubsystem().replace("'", "''") + "', " + 
								Integer.toString(job.getJobStatus()) + ", " + Integer.toString(job.getJobPriority()) + ", " +
						   		Integer.toString(job.getJobQueuePriority()) + ", " +
						   	    "'" + job.getObjectType() + "', '" + 
								job.getObject().replace("'", "''") + "', '" + parmData +
						   		"', '" + objC + "', " + Integer.toString(job.getNotifyUser()) + ", '" +
								job.getNotifyVia() + "', '" + job.getNotifyOn() + "', " +
						   	    "'" + job.getLogEvent() + "', " +
								TextUtils2.toSqlDate(job.getQueuedDate()) + ", " + Long.toString(job.getQueuedTime()) + ", " +
						   	    TextUtils2.toSqlDate(job.getStartDate()) + ", " + Long.toString(job.getStartTime()) + ", " +
						   	    TextUtils2.toSqlDate(job.getEndDate()) + ", " + Long.toString(job.getEndTime()) + ", " +
						   	    "'" + INVALID_LOG_MESSAGE + "')";
								candidates = new ArrayList();
								logQuery.runQuery(sql, candidates);
							}
						}
					}

				}
				else
				{
					// Finished jobs that were not marked dirty still need logPending before
					// removeFinishedJobs will take them out.
					if( job.getJobStatus() == 10 ||
							job.getJobStatus() == 9 )
					{
						// mark job as completed so it will be dequeued normally.
						job.logPending = true;
						job.notifyPending = true;
					}
				}
			} // ii
	
			// Runs after every job has been written, so no finished job is removed before its row
			// is deleted and its event is logged.
			removeFinishedJobs();
		
			}
			finally
			{
				cleanupRunning = false;
			}
		} // cleanup running
	}

	/**
	 * Return the jobs of a job queue given a <i>queueName</i>.
	 * If no queue has that name, the jobs of all queues found for the name are returned.
	 *
	 * @param queueName a String containing the queue name or prefix
	 * @return ArrayList will contain zero or more jobs
	 */
	public ArrayList getJobsForQueue (String queueName)
	{
		ArrayList list = new ArrayList();
		AVXJobQueue queue = getQueue(queueName);
		if (queue == null)
		{
			// With no exact match, jobs of every queue found for the name as a prefix are
			// returned.
			for (Iterator iter = getQueues(queueName).iterator(); iter.hasNext();)
			{
				AVXJobQueue temp = (AVXJobQueue)iter.next();
				for (Iterator jiter = temp.jobs.iterator(); jiter.hasNext();)
				{
					AVXJob job = (AVXJob)jiter.next();
					list.add(job);
				}
			}
		}
		else
		{
			for (Iterator iter = queue.jobs.iterator(); iter.hasNext();)
			{
				AVXJob job = (AVXJob)iter.next();
				list.add(job);
			}
		}
		
		return list;
	}

	   void removeFinishedJobs  ()
	   {
		   AVXJob currentJob;
		   boolean items = false;
		   for (int iii = 0; iii < jobs.size(); iii++)
		   {
			   currentJob = (AVXJob)jobs.elementAt(iii);
			   
			    // A job is removed only when it has finished (9 or 10), its event log is no longer
			    // pending, and cleanupJobs has marked it logPending.
			    if (  	((currentJob.getJobStatus() == 10) ||
			    		(currentJob.getJobStatus() == 9)) && 
			    		(!currentJob.isLogEventNow()) &&
			    		(currentJob.logPending)
			      )
			    {
			    	jobs.removeElement(currentJob);
			    	// releaseJob runs only after the job has left the jobs vector. It drops the
			    	// job's references, so lookups that test activeJob no longer match it.
			    	releaseJob(currentJob);
			    	// Steps back one place because removeElement shifts the following jobs left.
			    	// Without this the next job would be skipped.
			    	iii--;
			    	items = true;
			    }
		   }
		   
		   if (items && (cleanupCounter++ > 10))
	   		{
	   			cleanupCounter = 0;
	   		}
	   }
	   
	   /**
		 * This method loads all defined event types into
		 * a local variable
		 *
		 */
		synchronized void loadEventTypes()
		{
			int rc = 0;
			ArrayList rows = new ArrayList();
			
			eventTypes = new Vector();
			eventTypeDescs = new Vector();
			
			// The vectors are rebuilt before the query, so a failed query leaves them empty.
			// Entries stay paired by index.
			rc = sysQuery.runQuery("SELECT EventType, TypeDesc FROM AVXEvtTy", rows);
			if (rc >= 1)
			{
				//  See if there are any rows to process
				
				for (Iterator iter = rows.iterator(); iter.hasNext();)
				{
					String[] row = (String[])iter.next();
						
					eventTypes.addElement(row[0].trim());
					eventTypeDescs.addElement(row[1].trim());
				}
			}
		}
		
		public boolean isQueueHeld(String queue)
		{
			boolean queueHeld = false;
			
			if (queue != null)
			{
				// if the queue doesn't exist by name then check the first queue found for it as a prefix
				AVXJobQueue jobQueue = getQueue(queue);
				
				if (jobQueue == null)
				{
					ArrayList queues = getQueues(queue);
					
					// With no exact match, the held state of the first queue found for the prefix
					// is used. No match and a null name both count as not held.
					if (queues.size() == 0)
					{
						queueHeld = false;

					}
					else // Queue name is a wildcard
						queueHeld = ((AVXJobQueue)queues.iterator().next()).shouldHold();
				}
				else
					queueHeld = jobQueue.shouldHold();
			}
			
			return queueHeld;
		}

		/**
		   *   Remove a job queue given a <I>queueName</I>
		   *    
		   *	 @param queueName   (String) Queue name to remove
		   *	 @return             String Return code (null if successful)
		   *   @see                AVXJobQueue
		   */
		  public synchronized String removeQueue(String queueName)
		  {
			String rc = null;
			
			AVXJobQueue queue = getQueue(queueName);
			
			// Make sure there are no jobs on the queue
			if (queue.getJobCount() > 0)
				return "Job Queue may not be removed because " + Integer.toString(queue.getJobCount()) + 
					   " job(s) are still queued.";
			
			// remove it from the persistent store
			ArrayList dummy = new ArrayList();
			
			String sql = "DELETE FROM AVXQueue WHERE QueueName = '" + escapeSql(queueName) + "'"; 
			int rc1 = sysQuery.runQuery(sql, dummy);
			if (rc1 != 1)
				return "Failed to remove Job Queue " + queueName + ". See server log for details.";

			// and remove the in-memory copy
			queueMgr.queues.removeElement(queue);
			  
			return rc;
			
		  }

		boolean isSelf(String objectName)
		{
			return objectName.equals("AVXSubsystemMgr");
		}

		@Override
		public void run ()
		{
			// The started flag makes any later call of run() do nothing; startup happens only
			// once.
			if (!started)
			{
				started = true;
				// ready is set before anything else because nextJobNumber() returns 0 and the
				// ringer receiver keeps waiting until it is true.
				ready = true;
				
			    sysQuery = new AVXQuery(service);
			    logQuery = new AVXQuery(service);
			    spareQuery = new AVXQuery(service);
				
				new AVXSetupTables(service);
				
				// Event types must be loaded before any job is reported or logged. The reports and
				// cleanupJobs look up a description by eventTypes.indexOf, and an unknown type
				// gives index -1, which throws.
				loadEventTypes(); // load event types from AVXEvtTy
				
				if (loadSubsystems())
				{
					// subsystemsReady must be set before startDefaultSubsystems. That method
					// reaches createJob and submitProcessJob, which call awaitReady() and would
					// otherwise wait forever on this same thread. If loading fails, the flag stays
					// false and every awaitReady() caller blocks for good.
					subsystemsReady = true;
					startDefaultSubsystems();
					// This goes through setSubsystemHeld, so REQUESTS is released only when no
					// phone call is in progress at startup. Otherwise it keeps its stored held
					// state.
					setSubsystemHeld("REQUESTS", false);
				}
				else
					BackgroundService.instance.showMessage("Failed to start subsystems");
				
				BackgroundService.startupComplete = true;
				
				// The ringer receiver is registered only after a 10 second pause that follows
				// startup.
				try {Thread.sleep(10000);} catch (Exception e) {};
				
				// Start watching the ringer mode, e.g. vib/mute
				IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
				service.registerReceiver(ringerReceiver, intentFilter);
			}
		}
}

package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 *   The job queue manager keeps the job queues (table AVXQueue), turns submissions into queued
 *   jobs, and on every trigger moves waiting jobs to their subsystems while those have room.
 *   Queues with a lower priority number are served first, and within a queue the jobs with a
 *   lower queue priority number, then the oldest.<br><br>
 *   A job submitted to an unknown queue whose name has a prefix ending in ':' ("EMAIL:3",
 *   "FACEBOOK:FEED") gets a new queue built like the queue named by the prefix ("EMAIL:").
 *
 *   @see AVXJobQueue
 *   @see AVXSubsystem
 */
public class AVXJobQueueMgr extends Thread {
	AVXSubsystemMgr mgr; // Reference to the subsystem manager (parent)
	Vector queues = new Vector();
	private boolean checkRequested = false;

	public AVXJobQueueMgr(AVXSubsystemMgr mgr) {
		super(mgr.threadGroup, "AVXJobQueueMgr");
		this.mgr = mgr;
		setDaemon(true);
		loadQueues();
	}

	// Builds the queues from the AVXQueue table
	void loadQueues() {
		ArrayList rows = new ArrayList();
		int rc = mgr.sysQuery.runQuery("SELECT QueueName, QueueDesc, SubSysName, priority, QueueHeld FROM AVXQueue ORDER BY _id", rows);
		if (rc == -1) {
			mgr.logMessage("Failed to load job queues: " + mgr.sysQuery.getLastError());
			return;
		}
		for (Iterator iter = rows.iterator(); iter.hasNext();) {
			String[] row = (String[]) iter.next();
			if (row[0] == null)
				continue;
			AVXJobQueue queue = new AVXJobQueue(this, row[0].trim());
			queue.setDescription(row[1] == null ? "" : row[1].trim());
			queue.setSubsystem(row[2] == null ? "" : row[2].trim());
			try {
				queue.setPriority(Integer.parseInt(row[3].trim()));
			} catch (Exception e) {
				queue.setPriority(5);
			}
			queue.held = row[4] != null && row[4].trim().equals("Y");
			queues.addElement(queue);
		}
	}

	public AVXJobQueue getQueue(String queueName) {
		if (queueName == null)
			return null;
		for (int ii = 0; ii < queues.size(); ii++) {
			AVXJobQueue queue = (AVXJobQueue) queues.elementAt(ii);
			if (queue.getQueueName().equals(queueName))
				return queue;
		}
		return null;
	}

	/**
	 * The queue of that name; an unknown "PREFIX:name" is created like the queue "PREFIX:", in
	 * memory only. Null when neither exists.
	 */
	synchronized AVXJobQueue findOrCreateQueue(String queueName) {
		AVXJobQueue queue = getQueue(queueName);
		if (queue == null && queueName != null && queueName.indexOf(':') > 0) {
			AVXJobQueue template = getQueue(queueName.substring(0, queueName.indexOf(':') + 1));
			if (template != null) {
				queue = new AVXJobQueue(this, queueName);
				queue.setDescription(template.getDescription());
				queue.setSubsystem(template.getSubsystem());
				queue.setPriority(template.getPriority());
				queue.held = template.shouldHold();
				queues.addElement(queue);
			}
		}
		return queue;
	}

	/**
	 * The queues whose name starts with the prefix (a full name gives that queue).
	 */
	public ArrayList getQueuesWithPrefix(String prefix) {
		ArrayList list = new ArrayList();
		for (int ii = 0; ii < queues.size(); ii++) {
			AVXJobQueue queue = (AVXJobQueue) queues.elementAt(ii);
			if (queue.getQueueName().startsWith(prefix))
				list.add(queue);
		}
		return list;
	}

	public ArrayList getQueuesBySubsystem(String subsysName) {
		ArrayList list = new ArrayList();
		for (int ii = 0; ii < queues.size(); ii++) {
			AVXJobQueue queue = (AVXJobQueue) queues.elementAt(ii);
			if (queue.getSubsystem().equals(subsysName))
				list.add(queue);
		}
		return list;
	}

	/**
	 * True when a job of that queue (or, for a name ending in ':', of a queue with that prefix)
	 * is active or active and held.
	 */
	public boolean hasActiveJobFor(String queueName) {
		for (Object o : new ArrayList(mgr.jobs)) {
			AVXJob job = (AVXJob) o;
			String jobQueue = job.getJobQueue();
			int status = job.getJobStatus();
			if (jobQueue != null && (status == 4 || status == 5)
					&& (jobQueue.equals(queueName) || (queueName.endsWith(":") && jobQueue.startsWith(queueName))))
				return true;
		}
		return false;
	}

	/**
	 * Creates the job, queues it (held when asked) and triggers a check. Returns null when the
	 * queue does not exist. A queue priority below 0 keeps the default of 5.
	 */
	public AVXJob submitJob(String queueName, String userName, String jobName, String jobType, String systemName,
			String objectType, String object, String objectConstructor, String objectParm,
			int jobPriority, int queuePriority, boolean held, int notifyUser, String notifyVia, String notifyOn,
			String logEvent) {
		AVXJobQueue queue = findOrCreateQueue(queueName);
		if (queue == null) {
			mgr.logMessage("Job Queue not found: " + queueName);
			return null;
		}

		AVXJob job = new AVXJob(mgr, jobName);
		job.setJobOwner(userName);
		job.setEventType(jobType);
		job.setSystemName(systemName);
		job.setObjectType(objectType);
		job.setObject(object);
		job.setObjectConstructor(objectConstructor);
		job.setObjectParm(objectParm);
		job.setJobPriority(jobPriority);
		if (queuePriority >= 0)
			job.setJobQueuePriority(queuePriority);
		job.setNotifyUser(notifyUser);
		job.setNotifyVia(notifyVia);
		job.setNotifyOn(notifyOn);
		job.setLogEvent(logEvent);
		job.setJobQueue(queueName);

		// Queued date and time as the day's midnight plus milliseconds since then
		Date queued = new Date();
		long queuedTime = queued.getTime();
		queued.setHours(0);
		queued.setMinutes(0);
		queued.setSeconds(0);
		job.setQueuedDate(queued);
		job.setQueuedTime(queuedTime - queued.getTime());
		job.appendOutput("Job " + jobName + " submitted to queue " + queueName + " by " + userName + " on " + new Date().toString());

		mgr.addJob(job);
		job.transitionStatus(held ? 3 : 2);
		queue.addJob(job);
		return job;
	}

	/**
	 * Asks the manager thread to look for jobs it can start.
	 */
	public synchronized void triggerCheck() {
		checkRequested = true;
		notifyAll();
	}

	// Moves the waiting jobs of released queues to their subsystems while those have room
	void checkQueues() {
		ArrayList sorted = new ArrayList(queues);
		Collections.sort(sorted, new Comparator() {
			public int compare(Object a, Object b) {
				return ((AVXJobQueue) a).getPriority() - ((AVXJobQueue) b).getPriority();
			}
		});
		for (Iterator iter = sorted.iterator(); iter.hasNext();) {
			AVXJobQueue queue = (AVXJobQueue) iter.next();
			if (queue.shouldHold() || queue.getJobCount() == 0)
				continue;
			AVXSubsystem subsystem = mgr.getSubsystem(queue.getSubsystem());
			if (subsystem == null)
				continue;
			ArrayList waiting;
			synchronized (queue) {
				waiting = new ArrayList(queue.jobs);
			}
			Collections.sort(waiting, new Comparator() {
				public int compare(Object a, Object b) {
					return ((AVXJob) a).getJobQueuePriority() - ((AVXJob) b).getJobQueuePriority();
				}
			});
			for (Iterator jter = waiting.iterator(); jter.hasNext();) {
				AVXJob job = (AVXJob) jter.next();
				if (!subsystem.canStartJob())
					break;
				if (job.getJobStatus() != 2)
					continue;
				queue.removeJob(job);
				subsystem.startJob(job);
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (!checkRequested) {
					try {
						// Without a trigger the queues are still looked at once a minute
						wait(60000);
					} catch (InterruptedException e) {
						return;
					}
				}
				checkRequested = false;
			}
			try {
				checkQueues();
			} catch (Exception e) {
				mgr.reportError(e);
			}
		}
	}
}

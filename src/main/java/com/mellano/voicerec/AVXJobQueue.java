package com.mellano.voicerec;

import java.util.Vector;

/**
 *   A job queue holds submitted jobs until its subsystem can run them. A held queue keeps its
 *   jobs waiting. Queues with a lower priority number are served first.
 *
 *   @see AVXJobQueueMgr
 *   @see AVXSubsystem
 */
public class AVXJobQueue {
	AVXJobQueueMgr queueMgr; // Reference to the queue manager (parent)
	String queueName;
	String description = "";
	String subsystem = "";
	boolean held = false;
	int priority = 5;
	Vector jobs = new Vector(); // Jobs waiting on this queue, in submission order
	int jobCount = 0;

	public AVXJobQueue(AVXJobQueueMgr queueMgr, String queueName) {
		this.queueMgr = queueMgr;
		this.queueName = queueName;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getSubsystem() {
		return subsystem;
	}

	/**
	 * Releasing a queue lets the queue manager start its waiting jobs.
	 */
	public void setHeld(boolean held) {
		this.held = held;
		if (!held && queueMgr != null)
			queueMgr.triggerCheck();
	}

	public boolean shouldHold() {
		return held;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public synchronized void addJob(AVXJob job) {
		if (!jobs.contains(job))
			jobs.addElement(job);
		jobCount = jobs.size();
		if (queueMgr != null)
			queueMgr.triggerCheck();
	}

	public synchronized void removeJob(AVXJob job) {
		jobs.removeElement(job);
		jobCount = jobs.size();
	}

	public int getJobCount() {
		return jobCount;
	}
}

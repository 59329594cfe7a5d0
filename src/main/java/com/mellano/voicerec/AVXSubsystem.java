package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Vector;

/**
 *   A subsystem limits how many jobs may run at once under its supervision (maxJobs; 0 or less
 *   means no limit). The job queue manager hands it the jobs to start; this thread starts them,
 *   so each job thread is created in the subsystem's thread group and inherits the subsystem's
 *   thread priority.
 *
 *   @see AVXSubsystemMgr
 *   @see AVXJobQueueMgr
 */
public class AVXSubsystem extends Thread {
	AVXSubsystemMgr mgr; // Reference to the subsystem manager (parent)
	ThreadGroup threadGroup; // Thread group of the jobs started here
	String subsystemName;
	String description = "";
	int maxJobs = 0;
	boolean held = false;
	Vector jobs = new Vector(); // Jobs handed to this subsystem and not yet completed
	Vector pendingStarts = new Vector(); // Jobs handed over whose thread is not started yet

	public AVXSubsystem(AVXSubsystemMgr mgr, String name) {
		super(mgr.threadGroup, "AVXSubsystem " + name);
		this.mgr = mgr;
		this.subsystemName = name;
		threadGroup = new ThreadGroup(mgr.threadGroup, name);
		setDaemon(true);
	}

	public String getSubsystemName() {
		return subsystemName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	public void setHeld(boolean held) {
		this.held = held;
	}

	public boolean isHeld() {
		return held;
	}

	/**
	 * A copy of the jobs of this subsystem, so callers may complete jobs while walking it.
	 */
	public ArrayList getJobs() {
		return new ArrayList(jobs);
	}

	public int getJobCount() {
		return jobs.size();
	}

	/**
	 * True while another job may be started: not held and below maxJobs.
	 */
	public boolean canStartJob() {
		return !held && (maxJobs <= 0 || jobs.size() < maxJobs);
	}

	/**
	 * The first running or starting job with the given job name, or null.
	 */
	public AVXJob findJobByName(String jobName) {
		for (Object o : getJobs()) {
			AVXJob job = (AVXJob) o;
			if (jobName.equals(job.getJobName()))
				return job;
		}
		return null;
	}

	/**
	 * Takes a job off its queue into this subsystem; the subsystem thread starts it. It counts
	 * against maxJobs from now on.
	 */
	public synchronized void startJob(AVXJob job) {
		jobs.addElement(job);
		job.setSubsystem(subsystemName);
		pendingStarts.addElement(job);
		notifyAll();
	}

	/**
	 * Called when a job completes; the freed place lets the queue manager start the next job.
	 */
	public synchronized void removeJob(AVXJob job) {
		jobs.removeElement(job);
		pendingStarts.removeElement(job);
		if (mgr.queueMgr != null)
			mgr.queueMgr.triggerCheck();
	}

	// Builds the job's executor and starts it on its own thread
	void launch(AVXJob job) {
		AVXActiveJob activeJob = new AVXActiveJob(this, job);
		job.setActiveJob(activeJob);
		int priority = job.getJobPriority();
		if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
			try {
				activeJob.setPriority(priority);
			} catch (Exception e) {
				job.logException(e);
			}
		}
		job.appendOutput("Job started in subsystem " + subsystemName + " on " + new java.util.Date().toString());
		job.transitionStatus(4);
		activeJob.start();
	}

	@Override
	public void run() {
		while (true) {
			AVXJob job;
			synchronized (this) {
				while (pendingStarts.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				job = (AVXJob) pendingStarts.remove(0);
			}
			try {
				launch(job);
			} catch (Exception e) {
				mgr.reportError(e);
			}
		}
	}
}

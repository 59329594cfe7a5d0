/*
 * A timer task that carries the background service and a numeric task id supplied at construction.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class ScheduledTask extends TimerTask {

	BackgroundService service;
	int taskId;


	@Override
	public void run() {
	}

	public ScheduledTask(BackgroundService service, int taskId) {
		this.service = service;
		this.taskId = taskId;
	}
}

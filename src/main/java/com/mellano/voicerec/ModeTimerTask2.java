package com.mellano.voicerec;

import java.util.TimerTask;

/**
 * Timer task that starts the scheduler's reset thread on each run.
 */
public class ModeTimerTask2 extends TimerTask
{
	 final XmppMode scheduler;

	   public ModeTimerTask2(final XmppMode scheduler) {
	      this.scheduler = scheduler;
	   }

	   @Override
	   public void run() {
	      scheduler.startResetThread();
	   }
}

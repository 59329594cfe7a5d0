/*
 * Timer task whose run asks its XmppMode to start the reset thread each time it fires.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class XmppResetTask extends TimerTask
{
	 final XmppMode scheduler;

	   public XmppResetTask(final XmppMode scheduler) {
	      this.scheduler = scheduler;
	   }

	   @Override
	   public void run() {
	      scheduler.startResetThread();
	   }
}

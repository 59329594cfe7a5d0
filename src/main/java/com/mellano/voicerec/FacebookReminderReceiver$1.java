package com.mellano.voicerec;

/**
 * Runs the birthday announcement off the broadcast thread.
 */
class FacebookReminderReceiver$1
 implements Runnable
{
 final FacebookReminderReceiver receiver;
 
 FacebookReminderReceiver$1(FacebookReminderReceiver receiver)
 {
	 this.receiver = receiver;
 }
 
 public void run()
{
	receiver.sendBirthdayAnnouncement();
}};

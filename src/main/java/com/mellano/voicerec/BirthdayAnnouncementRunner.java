/*
 * Runnable that calls sendBirthdayAnnouncement on its receiver, on the thread that starts it.
 */
package com.mellano.voicerec;

class BirthdayAnnouncementRunner
 implements Runnable
{
 final FacebookReminderReceiver receiver;
 
 BirthdayAnnouncementRunner(FacebookReminderReceiver receiver)
 {
	 this.receiver = receiver;
 }
 
 public void run()
{
	receiver.sendBirthdayAnnouncement();
}};

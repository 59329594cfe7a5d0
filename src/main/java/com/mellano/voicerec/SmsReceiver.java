package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;

/**
 * A BroadcastReceiver for an arriving text message (android.provider.Telephony.SMS_RECEIVED). It
 * submits an SMS job carrying the message as GlobalState.queueMessage reads it: the parts' sender
 * numbers, bodies and timestamps (numbers, msgs, timestamps), the sender as found in the contacts
 * (ContactID, ContactName) and how it is to be handled (HandleMode, the SMSMessages setting). With
 * SMSMessages "Ignore" the text is left to the phone.
 */
public class SmsReceiver extends BroadcastReceiver {

    public SmsReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    	SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
    	if (parts == null || parts.length == 0) return;

    	final Bundle data = new Bundle();
    	ArrayList<String> numbers = new ArrayList<String>();
    	ArrayList<String> msgs = new ArrayList<String>();
    	ArrayList<String> timestamps = new ArrayList<String>();
    	for (SmsMessage part : parts) {
    		numbers.add(part.getOriginatingAddress());
    		msgs.add(part.getMessageBody());
    		timestamps.add(Long.toString(part.getTimestampMillis()));
    	}
    	data.putStringArrayList("numbers", numbers);
    	data.putStringArrayList("msgs", msgs);
    	data.putStringArrayList("timestamps", timestamps);

    	//Start a new thread so the contact lookup and the wait for the service do not block the UI
    	new Thread(new Runnable(){
			public void run() {
				submitSmsJob(context, data);
			}
    	}).start();
    }

	/**
	 * Names the sender from the contacts, then queues the message on "SMS:<number>". Waits up to
	 * about 100 seconds for the job manager; if it never appears the text is left to the phone.
	 */
	final void submitSmsJob(Context context, Bundle data) {
		//Reconnect services if necessary
		if (BackgroundService.jobManager == null) {
			context.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(context.getPackageName()));
		}

		String number = data.getStringArrayList("numbers").get(0);
		String contactId = "";
		String contactName = "";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				contactId = cursor.getString(0);
				contactName = cursor.getString(1);
			}
		} catch (Exception e) {
			// An unknown sender is announced by number
		} finally {
			if (cursor != null) cursor.close();
		}
		data.putString("ContactID", contactId);
		data.putString("ContactName", contactName);
		data.putString("queue", "SMS:" + number);
		data.putString("jobName", contactName.length() > 0 ? contactName : number);

		int tries = 0;
		while (tries++ < 100) {
			if (BackgroundService.jobManager == null || BackgroundService.db == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
				continue;
			}

			String handleMode = BackgroundService.db.getSmsMessages();
			if (handleMode.equals("Ignore")) return;
			data.putString("HandleMode", handleMode);
			BackgroundService.jobManager.submitJob(data.getString("queue"), data.getString("jobName"), "SMS", data);
			break;
		}
	}
}

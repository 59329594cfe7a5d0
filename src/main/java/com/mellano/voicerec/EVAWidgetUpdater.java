/*
 * Builds and pushes the widget's RemoteViews for each id. Each set holds click intents that open
 * the main activity or toggle wake mode in the background service, plus the background colour and
 * the visibility of the text lines. It also holds a profile or shake/lock status line, a
 * text-and-call mode line, and the next reminder from EVAWidget.getNextReminder. Settings come
 * from the static BulletProofDatabase on EVAWidget, created on first use. A failure on one id
 * re-sends the last built views and moves on, and after all ids a flash loop starts unless
 * EVAWidget.firstTime shows one is running.
 */
package com.mellano.voicerec;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

class EVAWidgetUpdater
 implements Runnable
{
 private final int[] appWidgetIds;
 private final Context context;
 private final AppWidgetManager appWidgetManager;
 final EVAWidget widget;
 
 EVAWidgetUpdater(EVAWidget widget, int[] appWidgetIds2, Context context2, AppWidgetManager appWidgetManager2)
 {
	 this.widget = widget;
	 this.appWidgetIds = appWidgetIds2;
	 this.context = context2;
	 this.appWidgetManager = appWidgetManager2;
 }
 
 public void run() 
 {					
	RemoteViews views = null;
	for (int i = 0; i < appWidgetIds.length;i++)
	{
		try{
			int appWidgetId = appWidgetIds[i];
			// Recorded before building so the catch block below knows which widget to fall back
			// to.
			widget.lastAppWidgetId = appWidgetId;

			String PKG = context.getPackageName();
			// The main activity is addressed by the class name PKG + ".ActivityMain", so this
			// string must stay in step with that class and package.
			String ACTIVITY = PKG + ".ActivityMain"; 						
			Intent appIntent = new Intent(Intent.ACTION_MAIN);
			appIntent.setComponent(new ComponentName(context.getPackageName(), ACTIVITY));
			Bundle localExtras = new Bundle();
			localExtras.putString("BringFront","true");
			appIntent.putExtras(localExtras);					
			// With request code 0 and no flags, an existing matching PendingIntent is reused as
			// is, because extras do not count when intents are matched.
			PendingIntent appActivityIntent = PendingIntent.getActivity(context, 0, appIntent, 0);
			
			Intent voiceRecIntent = new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(PKG);
			Bundle localExtras2 = new Bundle();
			localExtras2.putInt("WakeModeStateToggle",1);
			voiceRecIntent.putExtras(localExtras2);					
			// FLAG_UPDATE_CURRENT writes this WakeModeStateToggle extra into any matching existing
			// PendingIntent.
			PendingIntent voiceRecIntentPending = PendingIntent.getService(context, 0, voiceRecIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			views = new RemoteViews(context.getPackageName(), LayoutIds.widgetLayout);		           

			views.setOnClickPendingIntent(ViewIds.widgetRoot,appActivityIntent);

			// Shared static stores, created by whichever thread first needs them.
			if (EVAWidget.historyAcc == null)
				EVAWidget.historyAcc = new HistoryHeaderDb(context);

			if (EVAWidget.currentState == null)
				EVAWidget.currentState = new BulletProofDatabase(context);


			String background = EVAWidget.currentState.getState("WidgetBackground");

			// Only the exact value "Red" shows the red background; null or any other value shows
			// the default one.
			if (background != null && background.equals("Red"))
			{
				views.setViewVisibility(ViewIds.redBackground, View.VISIBLE);			
				views.setViewVisibility(ViewIds.defaultBackground, View.INVISIBLE);			
			}
			else
			{
				views.setViewVisibility(ViewIds.redBackground, View.INVISIBLE);			
				views.setViewVisibility(ViewIds.defaultBackground, View.VISIBLE);			
			}

			// Figure out what the wake area does, voice rec or activity
			// Default it to just the app intent
			String leftTapWake = EVAWidget.currentState.readState("WidgetLeftTapWake",true);		
			if (leftTapWake != null && leftTapWake.equals("On"))
				// Setup voice rec
				views.setOnClickPendingIntent(ViewIds.wakeArea,voiceRecIntentPending);
			else
				// Setup activity intent
				views.setOnClickPendingIntent(ViewIds.wakeArea,appActivityIntent);

			// Show the main area text
			String widgetTextShow = EVAWidget.currentState.getState("WidgetText");
			// A missing WidgetText setting counts as "Yes", so the four text lines show by
			// default.
			if (widgetTextShow == null || widgetTextShow.equals("Yes"))
			{
				views.setViewVisibility(ViewIds.profileText, View.VISIBLE);
				views.setViewVisibility(ViewIds.messagesText, View.VISIBLE);
				views.setViewVisibility(ViewIds.reminderText, View.VISIBLE);
				views.setViewVisibility(ViewIds.reminderTimeText, View.VISIBLE);
			}
			else
			{
				views.setViewVisibility(ViewIds.profileText, View.INVISIBLE);
				views.setViewVisibility(ViewIds.messagesText, View.INVISIBLE);
				views.setViewVisibility(ViewIds.reminderText, View.INVISIBLE);
				views.setViewVisibility(ViewIds.reminderTimeText, View.INVISIBLE);
			}

			String strShakeMode = null;

			// Example: shake on at sensitivity 3 with ScreenLockState "On" gives "Shake On,
			// Sensitivity 3, Locked ". Any lock value other than "Off" reads as Locked, and a null
			// lock state adds no suffix.
			if (EVAWidget.currentState.isShakeActivity())
				strShakeMode = "Shake "+"On, Sensitivity "+ Integer.toString(EVAWidget.currentState.getShakeSensitivity());
			else
				strShakeMode = "Shake "+"Off";

			String wakeState = EVAWidget.currentState.getState("ScreenLockState");

			if (wakeState != null)
			{
				if(wakeState.equals("Off"))
					strShakeMode += ", Unlocked ";
				else // Wake lock is on
					strShakeMode += ", Locked ";
			}

			String notificationText = null;
			//Update the text notification display
			String smsMsgMode = EVAWidget.currentState.getSmsMessages();		

			// Modes starting with SpeakSoftly display as Whisper and those starting with Notify as
			// Notify; other values pass through whole. A null mode throws here and lands in the
			// catch block.
			if (smsMsgMode.startsWith("SpeakSoftly"))
				smsMsgMode = "Whisper";

			if (smsMsgMode.startsWith("Notify"))
				smsMsgMode = "Notify";

			//Build the message and call labels
			String inboundLabel = "";
			String value = EVAWidget.currentState.getInboundCalls();
			inboundLabel += value +" Calls ";
			// Example: an SMS mode of "Notify..." and an inbound value of "Off" give "Notify
			// Texts, Off Calls ".
			notificationText = smsMsgMode + " Texts, " + inboundLabel;

			String profTxt;
			String profileName = EVAWidget.currentState.getCurrentProfileName();
			profTxt = profileName + " Profile";
			// A null profile name concatenates as "null Profile", which this test replaces with
			// the shake/lock text.
			if (profTxt.startsWith("null"))
				profTxt = strShakeMode;

			views.setTextViewText(ViewIds.profileText, profTxt);

			views.setTextViewText(ViewIds.messagesText, notificationText);

			CalendarEvent nextR = widget.getNextReminder(context);

			if (nextR == null)
			{
				views.setTextViewText(ViewIds.reminderText, "No Reminders ");				
				views.setTextViewText(ViewIds.reminderTimeText, "");				
			}
			else
			{
				String contact = nextR.description;
				String dateStr = null;
				// The task text (description) falls back to the event's title, then to an empty string;
				// the title is prefixed unless it equals the text or is "Reminder". Example: title
				// "Call", description "Bob" gives "Call : Bob".
				if (contact == null || contact.equals(""))
					contact = nextR.title;

				// Reached when both description and title are null.
				if (contact == null)
					contact = "";

				// Example: title "Reminder" with description "Bob" shows just "Bob", and an empty
				// description with title "Call" shows just "Call".
				if (nextR.title !=null && !nextR.title.equals(contact) && !nextR.title.equals("Reminder"))
					contact = nextR.title+" : "+contact;

				String tempContact = contact;					
				//Mask off potential new line characters in the name field
				tempContact = tempContact.replace("\n\r", ". ");
				// The two-character sequence was replaced first, so it becomes one ". " rather
				// than two; lone \n and \r are then replaced one by one.
				tempContact = tempContact.replace("\n", ". ");
				tempContact = tempContact.replace("\r", ". ");

				tempContact = TextUtils2.normalize(tempContact);

				views.setTextViewText(ViewIds.reminderText, tempContact +" ");

				// An all-day event shows the date (pattern EEE MMM dd) followed by "All Day"; a
				// timed event adds hh:mm a. When allDay is not 1 and begin is null, the time line
				// is not set in these views.
				if (nextR.allDay == 1)
				{			               
					dateStr = TextUtils2.formatDate(nextR.begin, "EEE MMM dd") + " ";	               
					views.setTextViewText(ViewIds.reminderTimeText, dateStr +"All Day ");	               			           

				}
				else if (nextR.begin != null)
				{	
					dateStr = TextUtils2.formatDate(nextR.begin, "EEE MMM dd hh:mm a")+" ";
					views.setTextViewText(ViewIds.reminderTimeText, dateStr);
				}		    		  
			}

			// The full redraw always hides the indicator that the flash loop shows.
			views.setViewVisibility(ViewIds.refreshIndicator, View.INVISIBLE);

			appWidgetManager.updateAppWidget(appWidgetId, views);

			widget.lastAppWidgetId = appWidgetId;
			
		}
		catch (Exception e)
		{
			// Re-sends the last views to the last recorded id. These may be half-built from this
			// id or complete from an earlier one; if nothing was built yet, nothing is sent.
			if (widget.lastAppWidgetId != 0 && views != null)
				appWidgetManager.updateAppWidget(widget.lastAppWidgetId, views);

		}
	}
		
	// firstTime is shared with EVAWidgetFlashLoop, which clears it when it exits.
	if (EVAWidget.firstTime == false)
	{
		EVAWidget.firstTime = true;
		Thread thread = new Thread(new EVAWidgetFlashLoop(EVAWidgetUpdater.this, 
				context, appWidgetIds, appWidgetManager));
		thread.start();
	}
  }
}

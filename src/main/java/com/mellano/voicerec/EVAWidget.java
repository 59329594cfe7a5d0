/*
 * Home-screen widget provider that keeps its context, manager, ids and settings stores in static
 * fields, so later redraws triggered with null arguments can still draw. onEnabled and onUpdate
 * register one shared screen-state receiver on the application context, and onDisabled unregisters
 * it. Each onUpdate with known ids starts an EVAWidgetUpdater thread that builds the views and
 * calls getNextReminder for the reminder line. That updater starts EVAWidgetFlashLoop, which calls
 * onUpdate again from time to time.
 */
package com.mellano.voicerec;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

public class EVAWidget extends AppWidgetProvider {
	
	/**
	 * Set by EVAWidgetUpdater to the id being drawn; its catch block re-sends views to this id,
	 * and 0 means none has been set yet.
	 */
	int lastAppWidgetId;
	
	public static BulletProofDatabase currentState;
	
	public static EVAWidget Widget = null;
	
	public static int[] appWidgetIds;
	
	public static Context context;
	
	public static AppWidgetManager appWidgetManager;
	
	public static HistoryHeaderDb historyAcc;
		
	static EVAWidget$ScreenCheckReceiver screenReceiver;
	
	/**
	 * True while a flash loop is running; EVAWidgetUpdater sets it when it starts one, and the
	 * loop clears it when it ends.
	 */
	static boolean firstTime = false;
	
	/**
	 * Time of the last redraw forced by the flash loop, in milliseconds.
	 */
	static long lastUpdateTime; 
	
	/**
	 * Only the first call registers, because screenReceiver is static; the static context must
	 * already be set.
	 */
	private void initReceivers()
	{
		if (screenReceiver == null)
		{
			screenReceiver = new EVAWidget$ScreenCheckReceiver(this);			
			IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenStateFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			context.getApplicationContext().registerReceiver(screenReceiver, screenStateFilter);
		}
	}

	public static final Random RANDOM = new Random();

	/**
	 * Returns the first upcoming event that is neither an alarm nor an action,
	 * otherwise the first upcoming alarm, or null.
	 */
	public CalendarEvent getNextReminder(Context context)
	{
		Date currTime = new Date();
		CalendarManager calManager = new CalendarManager(context);
		ArrayList<CalendarEvent> events = calManager.getEvents(null,null,50);

		CalendarEvent nextAlarm = null;

		Iterator<CalendarEvent> eventsIt = events.iterator();

		while (eventsIt.hasNext())
		{
			CalendarEvent event = eventsIt.next();

			// Skips events that began in the past or begin within the next five seconds.
			if (event.begin.getTime() <= (currTime.getTime() + 5 * 1000))
				continue;

			// Events titled "Action" are never returned, not even as a fallback.
			if (event.title != null && (event.title.equals("Alarm") ||  event.title.equals("Action")))
			{
				// Keep the first alarm as a fallback
				if (nextAlarm == null && event.title.equals("Alarm"))
					nextAlarm = event;
				continue;
			}

			return event;
		}
		
		return nextAlarm;		
	}

	@Override
	public void onDisabled(Context context) {
		if (screenReceiver != null)
		{
			try{				
				// screenReceiver is cleared only if unregistering succeeds; any exception is
				// swallowed.
				context.getApplicationContext().unregisterReceiver(screenReceiver);
				screenReceiver = null;
			} catch (Exception e){}

		}
		super.onDisabled(context);		
	}

	@Override
	public void onEnabled(Context context) {
		EVAWidget.context = context;
		initReceivers();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// A null argument, as the screen receiver and flash loop pass, falls back to the stored
		// value; the resolved values are then stored for the next such call.
		if (context == null)
			context = EVAWidget.context;

		if (appWidgetManager == null)
			appWidgetManager = EVAWidget.appWidgetManager;

		if (appWidgetIds == null)
			appWidgetIds = EVAWidget.appWidgetIds;
		
		Widget = this;
		EVAWidget.context = context;
		EVAWidget.appWidgetManager = appWidgetManager;
		EVAWidget.appWidgetIds = appWidgetIds;
		
		if (screenReceiver == null)
			initReceivers();

		
		// With no ids known yet there is nothing to draw, so no updater thread starts.
		if (appWidgetIds != null)
		{
			Thread thread = new Thread(new EVAWidgetUpdater(this, appWidgetIds, context, appWidgetManager));
			thread.start();
		}

	}

}

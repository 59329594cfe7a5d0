/*
 * While the screen is on, shows the refresh indicator on every widget for about 100 ms every 8 to
 * 15 seconds. It forces a full redraw once more than 30 seconds have passed since the last forced
 * one. When the screen goes off it ends and clears EVAWidget.firstTime, so the next updater run
 * can start a new loop.
 */
package com.mellano.voicerec;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

class EVAWidgetFlashLoop
 implements Runnable
{
 final EVAWidgetUpdater parentTask;
 private final Context context;
 private final int[] appWidgetIds;
 private final AppWidgetManager appWidgetManager;
 
 EVAWidgetFlashLoop(EVAWidgetUpdater parentTask, Context context2, int[] appWidgetIds2, AppWidgetManager appWidgetManager2)
 {
	 this.parentTask = parentTask;
	 this.context = context2;
	 this.appWidgetIds = appWidgetIds2;
	 this.appWidgetManager = appWidgetManager2;
 }
 
 public void run () {
	try{
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), LayoutIds.widgetLayout);
 		while(EVAWidget.screenReceiver.isScreenOn())
		{	 										
				try{
					// nextInt(8) gives 0 to 7, so the pause is 8 to 15 seconds.
					int sleepFor = EVAWidget.RANDOM.nextInt(8) + 8; 	 												
					Thread.sleep(sleepFor * 1000);
				}
				catch(Exception e){};
				
				// Checked again because the screen may have turned off during the sleep.
				if (EVAWidget.screenReceiver.isScreenOn())
				{// Flash the refresh indicator
					remoteView.setViewVisibility(ViewIds.refreshIndicator, View.VISIBLE);										
					for(int i = 0; i < appWidgetIds.length; ++i)
						appWidgetManager.updateAppWidget(appWidgetIds[i], remoteView);
 										 
					try{Thread.sleep(100);} catch(Exception e){};
					
					remoteView.setViewVisibility(ViewIds.refreshIndicator, View.INVISIBLE);										
					for(int i = 0; i < appWidgetIds.length; ++i)
						appWidgetManager.updateAppWidget(appWidgetIds[i], remoteView);
					
					// onUpdate with nulls starts a new updater thread from the stored statics;
					// lastUpdateTime is then reset so the next forced redraw waits another 30
					// seconds.
					if ((System.currentTimeMillis() - EVAWidget.lastUpdateTime) > 30 * 1000) // Every 30 seconds
					{
						parentTask.widget.onUpdate(null,null,null);
						EVAWidget.lastUpdateTime = System.currentTimeMillis();
					}
						
				}
		}
		
		// Cleared on both normal exit and exception, so EVAWidgetUpdater can start a new loop.
		EVAWidget.firstTime = false;
	}catch(Exception e){ EVAWidget.firstTime = false;}
  }
}

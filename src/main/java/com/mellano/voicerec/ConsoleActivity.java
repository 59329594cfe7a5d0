/*
 * Shows a console list of status lines fetched from a bound background service and lets the user
 * open a job's log by tapping its line. loadConsole asks the service for text, turns each line's
 * two-character status into a line type, and keeps a job id list in step with the rows. setEntries
 * then rebuilds the static adapter on the UI thread. scrollPosition is static and shared by the
 * click handler, the row-removal code and every list refresh. A 10-second timer starts in onCreate
 * and onResume and is cancelled in onPause and onDestroy.
 */
package com.mellano.voicerec;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;

public class ConsoleActivity extends Activity 
{	
	public ListView listView;
	public TextView detailText;
	public ViewGroup headerView;
	public View consoleView;
	int firstVisible, lastVisible;
	Timer refreshTimer;
	/**
	 * Static, so it outlives the activity instance; setSelectionFromTop uses it after each rebuild
	 * or removal.
	 */
	static int scrollPosition;

	/**
	 * Holds one entry per console row in row order: the job id for "JA" lines, an empty string
	 * otherwise. loadConsole replaces it on each load.
	 */
	ArrayList jobIds;
	
	public
	ArrayList items;
	int selectedIndex;
	/**
	 * -1 means no row is selected.
	 */
	int selectedRow = -1;

	int pendingRow;
	int pendingOffset;
	int pendingCount;
    
	private ActivityMain activityMain;		

	boolean initialized;
	/**
	 * Stops loadConsole from starting again while a load is in progress.
	 */
	private boolean loading;
	
	/**
	 * Static and created lazily in setEntries, so it is shared across activity instances.
	 */
	static ConsoleAdapter adapter;
	   
	// Handle swipe
	private boolean dispatchSwipe(int row, String gesture)
	{
		ConsoleLine entry = getEntry(row);
		if (entry != null) {
			// Scan all views.  Take the first view for which entry.id >= start and entry.id < (start + countInUnit)
			int jobId = entry.id;

			// Takes the first entry whose range starts at startPos and spans endPos ids. For
			// example, startPos 10 and endPos 5 cover ids 10 to 14, so id 12 is passed on with
			// offset 2. With no match, or a row out of range, the method returns false.
			for (ListEntry current : (ArrayList<ListEntry>)items)
			{
				int start = current.startPos;
				int unitCount = current.endPos;
				if((jobId >= start) && (jobId < (start + unitCount))) 
				{
					return current.player.handleSwipe(current.label, Integer.toString(row), (jobId - start), gesture);
				}
			}
		}
		return false;
	}	  
    
	final void loadConsole()
	{	
		if (loading) return;
		loading = true;
		String delim = AVXQuery.getDelimiter();
		IBackgroundService dbWrapper = activityMain.backgroundService;
		// Clears the flag before returning so a later call can try again once the service is
		// bound.
		if (dbWrapper == null) 
			{
				loading = false;
				return;
			}
	    ArrayList displaySet = new ArrayList();
	    jobIds = new ArrayList();
	    try {
			// Each reply line is a two-character status, one separator character, then the text,
			// so the text starts at index 3.
			String jobSet = dbWrapper.getData("getConsoleDisplay");			
			StringTokenizer str = new StringTokenizer(jobSet, "\n");
			ArrayList uiDisplays = new ArrayList();
			String line, jobId, status, jobDescription;
			int ndx, entryType;
			while (str.hasMoreTokens()) {
				line = str.nextToken();
				status = line.substring(0, 2);
				jobDescription = line.substring(3);
				// "SS" gives type 2 and "JQ" gives type 3. "JA" and every other status give type
				// 1, but only "JA" carries a job id.
				if (status.equals("SS")) {
					entryType = 2;
					jobId = "";
					uiDisplays.add(jobDescription);
				}
				else if (status.equals("JQ")) {
					entryType = 3;
					jobId = "";
					uiDisplays.add(jobDescription);
				} else if (status.equals("JA")) {
					entryType = 1;
					// The text before the first delimiter is the job id and the text after it is
					// shown. If the delimiter were ";", "JA 42;Backup" gives id "42" and display
					// "Backup".
					ndx = jobDescription.indexOf(delim);
					jobId = jobDescription.substring(0, ndx);
					uiDisplays.add(jobDescription.substring(ndx+1));
				}
				else {
					entryType = 1;
					jobId = "";
					uiDisplays.add(jobDescription);
				}
				// Grows in step with uiDisplays, so index i in all three lists refers to the same
				// row.
				jobIds.add(jobId);
				displaySet.add(Integer.toString(entryType));
			}
			// Replaces the whole list, not just appending to it.
			setEntries(uiDisplays, displaySet, "");
		} catch (RemoteException e) {
			showError("Remote call to getData failed");
		}
		loading = false;
	}
    	
	/**
	 * Wraps a single line for setEntries, which clears the adapter first, so this leaves the list
	 * with only that line. Returns the line count from before the call.
	 */
	public int addEntry(String entry, int consoleLineType, String linkText) 
	{
		ArrayList displays = new ArrayList();
		ArrayList attrs = new ArrayList();
		displays.add(entry);
		attrs.add(Integer.toString(consoleLineType));
		return setEntries(displays,attrs, linkText);
	}
	
	public int setEntries(ArrayList displays, ArrayList consoleLineTypes, String linkText) 
	{
		final ArrayList lines = displays;
		final ArrayList types = consoleLineTypes;
		// Read on the calling thread before the runnable runs, so it is the count before the
		// replacement.
		int initCount = (adapter != null) ? adapter.getCount() : 0;
	    runOnUiThread(new Runnable() { public void run() {	
	    	if (adapter == null) {
	    		adapter = new ConsoleAdapter(ConsoleActivity.this);
	    		initialized = true;
	    	}	
	    	adapter.removeLines(0, adapter.getCount());
	    	int lineAttr = 0, inx=0;
	    	String str;
	    	for (Iterator iter = lines.iterator(); iter.hasNext(); ) {
	    		str = (String)iter.next();
	    		// consoleLineTypes runs parallel to displays, and each entry is a decimal string
	    		// of the line type.
	    		lineAttr = Integer.parseInt((String)types.get(inx));
	    		adapter.addLine(adapter.getCount(), new ConsoleLine(ConsoleActivity.this, str, lineAttr, "", 0));
	    		inx++;
	    	}
	    	listView.setAdapter(adapter);
            if (!initialized) adapter.notifyDataSetChanged();
            // Puts back the scroll position saved by the click handler or shifted by removeRange.
            listView.setSelectionFromTop(scrollPosition, 0);
	    }});
		return initCount;
	}
	
	public String fetchJobLog(String jobId)
	{
		IBackgroundService dbWrapper = activityMain.backgroundService;
		// Returns an empty string when the service is not bound, and also when the remote call
		// fails.
		if (dbWrapper == null) return "";
		try {
			return dbWrapper.getDataWithArg("getJobLog", jobId);
		} catch (RemoteException e) {
			showError("Remote call to getData failed");
		}
		return "";
	}
	
	public ArrayList getItemLines(int index) {
		// Returns null for an index outside the adapter's range.
		return ((index < 0) || (index >= adapter.getCount())) 
			? null : 
				adapter.getLine(index).tokens;
	}
	
	public void startRefreshTimer()
	{
		if (refreshTimer == null) { 
			try {
		    	refreshTimer = new Timer();
		    	ScrollPositionTask timerTask = new ScrollPositionTask(ConsoleActivity.this);
		    	// The first run comes after 10,000 ms and later runs every 10,000 ms after that.
		    	refreshTimer.schedule(timerTask, 10*1000, 10*1000);
			} catch(Exception ex) 	{
				reportError(ex);
			}
		}			
	}

	public void removeRange(final int start, final int count)
	{
	    runOnUiThread(new Runnable() { public void run() {
	    	// A negative start does nothing.
	    	if (start >= 0) {
		    	// Moves the scroll position up by the number of removed lines, whatever part of
		    	// the list they were removed from.
		    	scrollPosition -= count;
		    	adapter.removeLines(start, count);
	    		// With start 3 and count 2, a selected row of 7 becomes 5, a selected row of 4 is
	    		// cleared to -1, and 2 stays as it is.
	    		if (selectedRow >= 0) {
	    			if(selectedRow >= (start + count)) {
	    				selectedRow -= count;
	    				if (selectedRow < -1) selectedRow = -1; 
	    			} else if (selectedRow >= start) {
	    				selectedRow = -1;
	    			}
	    		}
	    		// Clamps to the last valid index once lines are gone.
	    		if (firstVisible > adapter.getCount()) {
	    			firstVisible = adapter.getCount()-1;
	    		}
	    		if (lastVisible > adapter.getCount()) {
	    			lastVisible = adapter.getCount()-1;
	    		}
	    		listView.setAdapter(adapter);
	    		listView.invalidateViews();
	    		listView.setSelectionFromTop(scrollPosition, 10);
	    	}
	    }});
	}

	public void updateItemLines(final int index, final ArrayList tokens)
	{
	    runOnUiThread(new Runnable() { public void run() {
	    		try {
	    			// Only the upper bound is checked here, and any exception is ignored so the
	    			// refresh does not crash the UI thread.
	    			if (index < adapter.getCount()) adapter.getLine(index).tokens = tokens;
	    			adapter.notifyDataSetChanged();
	    			listView.invalidateViews();
	    		} catch(Exception e) {
	    			
	    		}
	    }});
	}
			
	public void reportError(Exception ex)
	{
		if(activityMain != null)
			activityMain.reportException(ex);		
	}
	
	public ConsoleLine getEntry(int index)
	{
		return ((index < 0) || (index >= adapter.getCount())) 
			? null :
				adapter.getLine(index);
	}

	public void clearEntries()
	{
	    runOnUiThread(new Runnable() { public void run() {
			items.clear();
			selectedIndex = 0;
			selectedRow = -1;
			listView.setSelected(false);
            adapter.removeLines(0, adapter.getCount());    	
	    }});
	}

	public void showError(String errMsg)
	{
		if (activityMain != null)		
			activityMain.showMessage(errMsg);	
	}
	
	public void refreshViews()
	{
	    runOnUiThread(new Runnable() { public void run() {    
		    try {
		        adapter.notifyDataSetChanged();    
		        listView.invalidateViews();      
		    } catch(Exception e) {
		    }
	    }});
	}
        
    public void selectRow(int row)
    {
    	// Removes the single line at row through removeRange, with the same scroll and selection
    	// adjustments.
    	removeRange(row, 1);
    }
    
	public void scrollToRow(final int row)
	{
		runOnUiThread(new Runnable() { public void run() {
			// Negative rows are ignored.
			if ((row >= 0)) 
				listView.setSelectionFromTop(row, 10);
		}});
	}

	// Activity methods
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
          
    @Override
    public void onCreate(Bundle icicle)
    {
    	super.onCreate(icicle);
    	
    	// Taken from a static field, so the main activity must exist before this one is created.
    	activityMain = ActivityMain.instance;

        initialized = true;
        
        items = new ArrayList();
        
        setContentView(LayoutIds.console);
        
        ViewGroup consoleContainer = (ViewGroup)findViewById(ViewIds.consoleContainer);
        if(consoleContainer != null)
        {
        	consoleContainer.setBackgroundResource(DrawableIds.consoleBackground);
        }
        
        consoleView = findViewById(ViewIds.consoleView);
        listView = (ListView)findViewById(ViewIds.consoleList);
        detailText = (TextView)findViewById(ViewIds.consoleDetail);
        // Inflated with listView as parent for its layout params but not attached to it. Adding it
        // as a header makes list row 0 the header and shifts every console line down by one.
        headerView = (ViewGroup)getLayoutInflater().inflate(LayoutIds.consoleHeader, listView, false);        
        listView.addHeaderView(headerView);

        // Route touches on the list through the gesture detector
        final GestureDetector detector = new GestureDetector(new ConsoleFlingListener(this));        
        listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the detector reports the event as handled, the list does not receive the
				// touch as well.
				return detector.onTouchEvent(event);
			}        	
        });
        
        // Show the job log for a tapped job line, or collapse the log pane otherwise
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView parent, View cview, int row, long resultCode) {
        		// Row 0 is the header, so row - 1 indexes jobIds.
        		if (jobIds != null && row > 0 && jobIds.size() > (row - 1)) {
        			String jobId = (String)jobIds.get(row - 1);
        			if (!jobId.equals("")) {
        				detailText.setText(fetchJobLog(jobId));
            			// Gives the log pane and the list half the height each.
            			detailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, .5f));
            			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.5f));
        				scrollPosition = row - 1;
        			} else {
        				detailText.setText("");
        				// A zero weight collapses the log pane and the list takes all the space.
        				detailText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.0f));
            			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        				scrollPosition = listView.getFirstVisiblePosition();
        			}
        		}
        		// Reloads the console after every tap.
        		loadConsole();
        	}
        });

        try {
        	loadConsole();
        } catch(Exception ex) {
        	ActivityMain.instance.reportException(ex);
        }
        
       	// Timer start is skipped if a timer already exists.
       	startRefreshTimer();
    }
    
    @Override
	public void onDestroy()
    {
    	if (refreshTimer != null) { 
    		// A cancelled java.util.Timer cannot schedule again, so the field is nulled to let
    		// startRefreshTimer create a new one.
    		refreshTimer.cancel();
    	}
		refreshTimer = null;    	        	
    	super.onDestroy();
    }

    @Override
	protected void onPause()
    {
    	super.onPause();
    	// Stops refreshes while the activity is not visible; onResume starts them again.
    	if (refreshTimer != null) { 
    		refreshTimer.cancel();
    	}
		refreshTimer = null;    	
    }

    @Override
	protected void onResume()
    {
    	startRefreshTimer();
    	super.onResume();
    }
}

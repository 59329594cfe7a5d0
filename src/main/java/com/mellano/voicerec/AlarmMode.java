/*
 * Voice mode for alarms. It loads a grammar, and when a recognised parse carries an action tag
 * this mode handles, it lists upcoming alarm events from the calendar, lists alarm settings, lists
 * ringtones or music for choosing the alarm sound, or cancels alarms. processParseResults builds
 * each list and shows it with this object as the handler, so later taps come back through
 * listItemSelected with the same action name. The list builders fill side lists (alarmEntries,
 * ringtoneUris, ringtoneTitles, musicRows) that listItemSelected reads by the tapped index, so a
 * list must be built before its taps are handled. Choosing a sound previews it through one shared
 * MediaPlayer, which an AlarmStopTask stops after 15 seconds, and saves the sound as the default
 * in the settings database.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class AlarmMode extends VoiceMode
{
    /**
     * Filled by getRingtoneTitleArray with each ringtone's URI string, at the same index as its
     * title in the array that method returns.
     */
    public String [] ringtoneUriArray;
    /**
     * Filled by getMusicTitleArray with each audio row's path (entry 6), at the same index as its
     * line in the array that method returns.
     */
    public String [] musicPathArray;
    /**
     * Rows from the media helper, each a String[] read at index 3 (shown first), 1 (shown after
     * the colon) and 6 (the path that is played and saved as default); listItemSelected reads the
     * row at the tapped index.
     */
    public ArrayList musicRows;
	
	/**
	 * Calendar events in the same order as the lines listAlarms returns, so a tapped index picks
	 * the event to delete; deleteAlarms deletes every entry here.
	 */
	ArrayList alarmEntries;
	/**
	 * ringtoneUris and ringtoneTitles are parallel lists rebuilt by listRingtones; a title keeps
	 * the ' (default)' mark if it was the default when listed.
	 */
	ArrayList ringtoneUris;
	ArrayList ringtoneTitles;

	RingtoneManager ringtoneManager;
	MediaPlayer mediaPlayer;
	/**
	 * True only from a successful preview start until stopPlayback runs; stopPlayback does nothing
	 * while it is false.
	 */
	boolean previewPlaying;
	/**
	 * Position within the last ringtone or music list of the entry marked default;
	 * processParseResults resets it to 0 before building a list and adds it to the list's first
	 * row to scroll there.
	 */
	int defaultIndex;

    /**
     * Unlike the VoiceHost constructor, this one loads no grammar and instead registers the mode
     * with the recognition manager.
     */
    public AlarmMode(ActivityMain parent, RecognitionManager recman)
    {
        super(parent, recman);
        modeIdentifier = 10028;
        modeName = "Alarms";
        recman.registerMode(this);
    }

    /**
     * Loads the grammar from Alarms/Alarms.jsgf and sets its keywords; a load failure is logged
     * and leaves ruleGrammars without this grammar.
     */
    public AlarmMode(VoiceHost host, RecognitionManager recman)
    {
        super(host, recman);
        modeIdentifier = 10028;
        modeName = "Alarms";

        try
	    {
		    RuleGrammar rule = recman.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
		    rule.setKeywords(new String[] {"alarms","alarm","ring","ringtones","sounds","tones"});
		    ruleGrammars.add(rule);
	    }
	    catch (Exception exx)
        {
		    host.logError("Failed to load grammar: "+modeName+".jsgf");
		    host.logException(exx);
	    }
    }

	/**
	 * Deletes the calendar row whose _id matches the event's id.
	 */
	private void deleteAlarmEntry(CalendarEvent calevent)
	{
		parent.calendarHelper.deleteEvent(calevent, "_id=?", new String[]{ calevent.id });
	}
	
	/**
	 * Stops and releases the preview player; exceptions from either call are ignored, so the field
	 * is still cleared and the flag reset. It runs before each new preview and, through
	 * AlarmStopTask, on the timer's thread.
	 */
	final void stopPlayback()
	{
		if(previewPlaying)
		{
			try
			{
				mediaPlayer.stop();
			}
			catch(Exception stopExc)
			{
			}
			
			try
			{
				mediaPlayer.release();
			}
			catch(Exception relExc)
			{
			}
			
			mediaPlayer = null;
			previewPlaying = false;
		}
	}
	
	/**
	 * Each call starts a new Timer; after 15 seconds it calls stopPlayback, which stops whichever
	 * preview is current at that moment, even one started after this call.
	 */
	private void schedulePreviewStop()
	{
		Timer timer = new Timer();
		AlarmStopTask asTask = new AlarmStopTask(this);
		timer.schedule(asTask, 15000);
	}

    /**
     * Queries calendar events selected by title='Alarm' and builds one display line per event: a
     * label, then when the event recurs.
     */
    public ArrayList listAlarms()
    {
        Vector Matches = new Vector();
        ArrayList Alarms = new ArrayList();
		alarmEntries = new ArrayList();

		ArrayList calMatches = parent.calendarHelper.queryEvents(null, null, null, 100, System.currentTimeMillis(), 0, "title='Alarm'", null, null);

        for(CalendarEvent entry : (ArrayList<CalendarEvent>)calMatches)
        {
            String AlarmData = entry.description;
            // The label falls back to the title when the description is null or empty, then to 'No
            // title'.
            if(AlarmData == null || AlarmData.equals(""))
            {
                AlarmData = entry.title;
            }

            if(AlarmData == null || AlarmData.equals(""))
            {
                AlarmData = "No title";
            }

            // Events with no begin time are skipped entirely, so they reach neither the returned
            // list nor alarmEntries.
            if(entry.begin != null)
            {
                // An rrule listing MO,TU,WE,TH,FR reads as weekdays; another WEEKLY rule names the
                // day, e.g. a Tuesday start gives ' : Tuesday's at ' followed by the time in
                // TextUtil.timeFormat; anything else shows the day name and day of month.
                if(entry.rrule != null && entry.rrule.contains("MO,TU,WE,TH,FR"))
                {
                    AlarmData += " : Weekdays at " + TextUtil.formatDate(entry.begin, TextUtil.timeFormat);
                }
                else if(entry.rrule != null && entry.rrule.contains("WEEKLY"))
                {
                    AlarmData += " : " + TextUtil.formatDate(entry.begin, "EEEE") + "'s at " + TextUtil.formatDate(entry.begin, TextUtil.timeFormat);
                }
                else
                {
                    AlarmData += " : " + TextUtil.formatDate(entry.begin, "EEEE dd") + " at " + TextUtil.formatDate(entry.begin, TextUtil.timeFormat);
                }

                // A line already seen is dropped together with its event, so alarmEntries keeps
                // the same indices as the returned list.
                if(!Matches.contains(AlarmData))
                {
                    Matches.add(AlarmData);
                    Alarms.add(AlarmData);
					alarmEntries.add(entry);
                }
            }
        }

        return Alarms;
    }

    /**
     * Lists all audio when queryitemname is empty, otherwise searches for it; each line is entry
     * 3, ' : ', then entry 1 inside <i> tags.
     */
    public ArrayList loadMusic(String queryitemname)
    {
        ArrayList mList = new ArrayList();
        int currentDefaultIndex = 0;
		String defaultMusic = parent.db.getSetting("defaultAlarmMusic");

        try
        {
	        if(queryitemname.equals(""))
	        {
		        musicRows = parent.mediaHelper.queryAudio(null, null, null, null, "artist,title");
	        }
	        else
	        {
		        musicRows = parent.mediaHelper.searchAudio(null, null, "", queryitemname, null, null, "artist,title");
	        }

            for (Iterator iterator = musicRows.iterator(); iterator.hasNext();)
            {
                String[] musicEntry = (String[])iterator.next();
                String musicEntryText =  musicEntry[3]+ " : <i>"+musicEntry[1]+"</i>";

				// With no saved default, the first row's path becomes the default and is saved, so
				// that row gets the mark.
				if(defaultMusic == null)
				{
					defaultMusic = musicEntry[6];
					parent.db.putSetting("defaultAlarmMusic", defaultMusic);
				}
				
                // The matching row gets ' <b>(default)</b>' and its position goes to defaultIndex,
                // e.g. a match on the third row sets defaultIndex to 2.
                if(musicEntry[6].equals(defaultMusic))
                {
                    musicEntryText += " <b>(default)</b>";
                    defaultIndex = currentDefaultIndex;
                }

                mList.add(musicEntryText);
                currentDefaultIndex++;
            }
        }
        catch(Exception mex)
        {
            // On any failure, such as a null result from the media helper, the error is logged and
            // the lines built so far are returned.
            println("Exception occured trying to get music data");
            parent.logException(mex);
        }

        return mList;
    }

    /**
     * Previews the ringtone, then saves it as the default alarm sound even when the preview fails.
     */
    public void playRingtone(Uri uri, String ringtoneTitle)
    {	
    	//Preview
        try
		{
	        // Releases any running preview first, then any player a failed preview left, so a new
	        // player is always created.
	        stopPlayback();
			
			if(mediaPlayer != null)
			{
	        	mediaPlayer.release();
			}
	        mediaPlayer = new MediaPlayer();
			
	        mediaPlayer.setDataSource(parent, uri);
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); // Use alarm audio channel
	        mediaPlayer.setLooping(false);
	        // MediaPlayer.prepare is synchronous, so this call blocks until the source is ready or
	        // fails.
	        mediaPlayer.prepare();
            mediaPlayer.start();
			
			// Set only after start succeeds, so stopPlayback, whether called by the timer or by
			// the next preview, handles this player.
			previewPlaying = true;
			schedulePreviewStop();
        }
        catch (Exception ringPlayExc)
        {

        }
		
		//Update
		parent.db.putSetting("defaultAlarmMusic", "");
		// Clearing the music settings leaves the ringtone as the only default sound that is set.
		parent.db.putSetting("defaultAlarmMusicDesc", "");
		parent.db.putSetting("defaultAlarmRingTone", uri.toString());
		parent.db.putSetting("defaultAlarmRingToneDesc", ringtoneTitle);
    }

    /**
     * Same preview and save steps as playRingtone, but it plays from a file path and clears the
     * ringtone settings instead.
     */
    public void playMusic(String filepath, String filedescription)
    {
		//Preview
		try
		{
			stopPlayback();
			
			if(mediaPlayer != null)
			{
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			
	        mediaPlayer.setDataSource(filepath);
	        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM); // Use alarm audio channel
	        mediaPlayer.setLooping(false);
	        mediaPlayer.prepare();
			mediaPlayer.start();
			
			previewPlaying = true;
			schedulePreviewStop();
        }
        catch (Exception ringPlayExc)
        {

        }
		
		//Update
		parent.db.putSetting("defaultAlarmRingTone", "");
		parent.db.putSetting("defaultAlarmRingToneDesc", "");
		parent.db.putSetting("defaultAlarmMusic", filepath);
		// Strips the italic tags that list lines add, e.g. 'A : <i>B</i>' is stored as 'A : B'.
		parent.db.putSetting("defaultAlarmMusicDesc", filedescription.replace("<i>","").replace("</i>",""));

    }

    /**
     * Deletes every event from the last listAlarms call, then broadcasts ALARM_CHANGED with
     * alarmSet false and has the parent refresh its alarms. listAlarms must run first, because
     * alarmEntries is filled only there.
     */
    public void deleteAlarms()
    {
		for(CalendarEvent anEvent : (ArrayList<CalendarEvent>)alarmEntries)
        {
            deleteAlarmEntry(anEvent);
        }

        Intent sIntent = new Intent("android.intent.action.ALARM_CHANGED");
        sIntent.putExtra("alarmSet", false);
        parent.sendBroadcast(sIntent); // Broadcast alarm state change

        parent.refreshAlarms();
    }

    /**
     * Reads the ringtone cursor and builds three parallel lists: the returned display titles, plus
     * the URI and title side lists that listItemSelected uses when a row is tapped.
     */
    public ArrayList listRingtones()
    {
        ArrayList rList = new ArrayList();
		ringtoneUris = new ArrayList();
		ringtoneTitles = new ArrayList();
		String defaultRingtone = parent.db.getSetting("defaultAlarmRingTone");

        try
        {	
	        ringtoneManager = new RingtoneManager(parent);
	        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);

	        Cursor cursor = ringtoneManager.getCursor();
            if(cursor.moveToFirst())
            {
                int currentDefaultIndex = 0;

				do
                {
					// Column 1 holds the ringtone title, and currentDefaultIndex doubles as the
					// cursor position passed to getRingtoneUri.
					String ringtoneName = cursor.getString(1);
					Uri cursorUri = ringtoneManager.getRingtoneUri(currentDefaultIndex);
					
					// Default Ringtone
					if(defaultRingtone == null)
					{
						// With no saved default, the first ringtone becomes the default and is
						// saved.
						defaultRingtone = cursorUri.toString();
						parent.db.putSetting("defaultAlarmRingTone", defaultRingtone);
					}

					// Mark any default ringtone
					if(cursorUri.toString().equals(defaultRingtone))
                    {
                        // The mark also goes into ringtoneTitles, so a later playRingtone on this
                        // row saves the marked title as the description.
                        ringtoneName += " (default)";
                        defaultIndex = currentDefaultIndex;
                    }
					
					ringtoneUris.add(cursorUri.toString());
					ringtoneTitles.add(ringtoneName);
					rList.add(ringtoneName);
					
					currentDefaultIndex++;
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception rex)
        {
            println("Exception occured trying to get ring tone data");
        }

        return rList;
    }

    /**
     * Builds ringtone titles in cursor order and fills ringtoneUriArray with the URI at each same
     * index; it neither marks nor saves a default.
     */
    public String[] getRingtoneTitleArray()
    {
        ArrayList rList = new ArrayList();
        ArrayList rListUri = new ArrayList();

        try
        {
	        ringtoneManager = new RingtoneManager(parent);
	        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);

	        Cursor cursor = ringtoneManager.getCursor();
	        if(cursor.moveToFirst())
	        {
		        int currentDefaultIndex = 0;

		        do
		        {
			        rList.add(cursor.getString(1));
			        rListUri.add(ringtoneManager.getRingtoneUri(currentDefaultIndex).toString());
			        currentDefaultIndex++;
		        }
		        while(cursor.moveToNext());
	        }
        	
			cursor.close();
        }
        catch (Exception rex)
        {
            println("Exception occured trying to get ring tone data");
        }


        // Both arrays are sized from the titles read, which is zero when the cursor is empty or
        // fails before its first row.
        ringtoneUriArray = new String[rList.size()];
        String [] ringNameArray = new String[rList.size()];

        int i = 0;
        for (Iterator iterator = rList.iterator(); iterator.hasNext(); i++)
        {
            String ringtone = (String)iterator.next();
            ringtoneUriArray[i] = (String)rListUri.get(i);
            ringNameArray[i] = ringtone;
        }

        return ringNameArray;
    }

    /**
     * Works like getRingtoneTitleArray for all audio rows: plain 'entry 3 : entry 1' lines with no
     * markup, and the paths in musicPathArray at the same indices. It also replaces musicRows.
     */
    public String[] getMusicTitleArray()
    {
        ArrayList mList = new ArrayList();
        ArrayList mListPath = new ArrayList();

        try
        {
	        musicRows = parent.mediaHelper.queryAudio(null, null, null, null, "artist,title");
            for(Iterator iterator = musicRows.iterator(); iterator.hasNext();)
            {
                String[] musicEntry = (String[])iterator.next();
                mList.add(musicEntry[3]+ " : "+musicEntry[1]);
                mListPath.add(musicEntry[6]);
            }
        }
        catch(Exception mex)
        {
            println("Exception occured trying to get music data");
            parent.logException(mex);
        }


        musicPathArray = new String[mList.size()];
        String [] musicNameArray = new String[mList.size()];

        int i = 0;
        for (Iterator iterator = mList.iterator(); iterator.hasNext(); i++)
        {
            String musictitle = (String)iterator.next();
            musicPathArray[i] = (String)mListPath.get(i);
            musicNameArray[i] = musictitle;
        }

        return musicNameArray;
    }

    /**
     * Fills any unset setting with its starting value (On, On, 5 minutes, 5 minutes), then returns
     * four lines in fixed order; listItemSelected switches on that order by index.
     */
    public ArrayList listAlarmSettings()
    {
        ArrayList aSettings = new ArrayList();
        if(currentState.getValue("AlarmVibrate") == null)
        {
            currentState.setValue("AlarmVibrate", "On");
        }
        if(currentState.getValue("AlarmIncreasingVolume") == null)
        {
            currentState.setValue("AlarmIncreasingVolume", "On");
        }
        if(currentState.getValue("AlarmSnoozeTime") == null)
        {
            currentState.setValue("AlarmSnoozeTime", "5 minutes");
        }
        if(currentState.getValue("AlarmTimeout") == null)
        {
            currentState.setValue("AlarmTimeout", "5 minutes");
        }

        aSettings.add("Vibrate : "+currentState.getValue("AlarmVibrate"));
        aSettings.add("Increasing Volume : "+currentState.getValue("AlarmIncreasingVolume"));
        aSettings.add("Snooze Time : "+currentState.getValue("AlarmSnoozeTime"));
        aSettings.add("Timeout : "+currentState.getValue("AlarmTimeout"));

        return aSettings;
    }

    /**
     * Handles a tap or command on a list shown by processParseResults. parentAction names the
     * list, and index is the position in this mode's side lists. For DisplayAlarms, order is
     * 'select', 'delete' or a row number; for the other actions it is a row number.
     */
    @Override
    public void listItemSelected(String parentAction, String order, int index)
    {
		String rsp = "";
		if(parentAction.equals("DisplayAlarms"))
        {
            try
            {
				// A spoken or button command uses a stored response; a numeric order instead greys
				// out and relabels that row.
				if(order.equals("select") || order.equals("delete"))
				{
					rsp = getResponse(modeName+"/"+modeName, 5);
				}
				else
				{
					// Mark the tapped list item as removed
					int aSelected = Integer.parseInt(order);
					String removedAlarm = parent.getListItemText(aSelected) + " (removed)";
					parent.setItemAlpha(0.5f);
					parent.setListItemText(aSelected, removedAlarm);
				}

				// The event comes from alarmEntries by index, so the list from the last listAlarms
				// call must still match the rows shown.
				deleteAlarmEntry((CalendarEvent)alarmEntries.get(index));
				Intent sIntent = new Intent("android.intent.action.ALARM_CHANGED");
				sIntent.putExtra("alarmSet", false);
				parent.sendBroadcast(sIntent); // Broadcast alarm state change

				parent.refreshAlarms();

				if(order.equals("select") || order.equals("delete"))
				{
					// The response is shown only for commands; a tap marks the row instead.
					parent.showResponse(rsp, 10000);
				}
            }
            catch(Exception deletex)
            {

            }
        }
        else if (parentAction.equals("DisplayAlarmSettings"))
        {
            try
            {
                // index picks the setting in listAlarmSettings order, and aSelected is the row
                // that shows the new value.
                int aSelected = Integer.parseInt(order);
                String newSettingValue = "";
                switch(index)
                {
                    case 0:
                        // Toggles between On and Off; any value other than On becomes On.
                        if(currentState.getValue("AlarmVibrate").equals("On"))
                        {
                            newSettingValue = "Off";
                        }
                        else
                        {
                            newSettingValue = "On";
                        }
                        currentState.setValue("AlarmVibrate", newSettingValue);
                        newSettingValue = "Vibrate : "+newSettingValue;
                        break;
                    case 1:
                        if(currentState.getValue("AlarmIncreasingVolume").equals("On"))
                        {
                            newSettingValue = "Off";
                        }
                        else
                        {
                            newSettingValue = "On";
                        }
                        currentState.setValue("AlarmIncreasingVolume", newSettingValue);
                        newSettingValue = "Increasing Volume : "+newSettingValue;
                        break;
                    case 2:
                        // Snooze time and timeout cycle through 1, 2, 5 and 10 minutes, then back
                        // to 1; an unknown value restarts at 1 minute. E.g. the starting 5 minutes
                        // becomes 10 minutes on the first tap.
                        String currentSnooze = currentState.getValue("AlarmSnoozeTime");
                        if(currentSnooze.equals("1 minute"))
                        {
                            newSettingValue = "2 minutes";
                        }
                        else if(currentSnooze.equals("2 minutes"))
                        {
                            newSettingValue = "5 minutes";
                        }
                        else if(currentSnooze.equals("5 minutes"))
                        {
                            newSettingValue = "10 minutes";
                        }
                        else
                        {
                            newSettingValue = "1 minute";
                        }
                        currentState.setValue("AlarmSnoozeTime", newSettingValue);
                        newSettingValue = "Snooze Time : "+newSettingValue;
                        break;
                    case 3:
                        String currentTimeout = currentState.getValue("AlarmTimeout");
                        if(currentTimeout.equals("1 minute"))
                        {
                            newSettingValue = "2 minutes";
                        }
                        else if(currentTimeout.equals("2 minutes"))
                        {
                            newSettingValue = "5 minutes";
                        }
                        else if(currentTimeout.equals("5 minutes"))
                        {
                            newSettingValue = "10 minutes";
                        }
                        else
                        {
                            newSettingValue = "1 minute";
                        }
                        currentState.setValue("AlarmTimeout", newSettingValue);
                        newSettingValue = "Timeout : "+newSettingValue;
                        break;
                }

                parent.setItemAlpha(0.5f);
                parent.setListItemText(aSelected, newSettingValue);
            }
            catch(Exception engex)
            {
            }
        }
        else if (parentAction.equals("DisplayRingtones"))
        {
            try
            {
            	// Previews and saves the sound first, so the default changes even if relabelling
            	// the rows fails afterwards.
            	playRingtone(Uri.parse((String)ringtoneUris.get(index)), (String)ringtoneTitles.get(index));

                int aSelected = Integer.parseInt(order);
                String playingRingTone = parent.getListItemText(aSelected);
                // Only the next line depends on this check; the scan below runs on every tap.
                if(!playingRingTone.endsWith("(default)"))
                    playingRingTone += " (default)";

                    // aSelected-index is taken as the row where the ringtone list starts; the scan
                    // clears the first ' (default)' mark it finds from there, up to 500 rows past
                    // the tapped one, skipping missing rows. E.g. tapping index 3 at row 12 scans
                    // from row 9. If the tapped row held the mark, the scan clears it and the line
                    // below restores it.
                    for(int i = aSelected-index; i < aSelected+500; i++)
                    {
                        String ringDefaultCheck = parent.getListItemText(i);
                        if(ringDefaultCheck == null)
                        {
                            continue;
                        }

                        if(ringDefaultCheck.endsWith(" (default)"))
                        {
                            ringDefaultCheck = ringDefaultCheck.replace(" (default)", "");
                            parent.setListItemText(i, ringDefaultCheck);
                            break;
                        }
                    }

                	// Set after the scan, so the scan cannot strip the new mark.
                	parent.setListItemText(aSelected, playingRingTone);
            }
            catch(Exception ringex)
            {
            }
        }
        else if (parentAction.equals("DisplayMusic"))
        {
            try
            {
                // The row comes from musicRows, so the last loadMusic or getMusicTitleArray call
                // must match the list shown.
                String [] musicDetails = (String [])musicRows.get(index);

                // The description is rebuilt in the list's own line format without the default
                // mark; playMusic then strips the italics.
                playMusic(musicDetails[6], musicDetails[3]+ " : <i>"+musicDetails[1]+"</i>");

                int aSelected = Integer.parseInt(order);
                String playingMusic = parent.getListItemText(aSelected);
                if(!playingMusic.endsWith("<b>(default)</b>"))
                    playingMusic += " <b>(default)</b>";

                // Same scan as for ringtones, but with the bold default mark.
                for(int i = aSelected-index; i < aSelected+500; i++)
                {
                    String ringDefaultCheck = parent.getListItemText(i);
                    if(ringDefaultCheck == null)
                    {
                        continue;
                    }

                    if(ringDefaultCheck.endsWith(" <b>(default)</b>"))
                    {
                        ringDefaultCheck = ringDefaultCheck.replace(" <b>(default)</b>", "");
                        parent.setListItemText(i, ringDefaultCheck);
                        break;
                    }
                }

                parent.setListItemText(aSelected, playingMusic);
            }
            catch(Exception musicex)
            {
            }
        }
        else if(parentAction.equals("DismissAlarm"))
        {
            try
            {
				// Stops the ringing alert if there is one and clears the ringing flag, then
				// removes the numbered row and ends the list action.
				if(parent.alarmAlert != null)
				{
					parent.alarmAlert.setPlaying(parent, false);
				}
				
				parent.setAlarmRinging(false);

                int dismiss = Integer.parseInt(order);
                parent.removeListItem(dismiss);

                parent.finishListAction(this, parentAction);
            }
            catch(Exception snoozex){}
        }
    }

    /**
     * Walks the recognised parses and acts on the first valid one whose action this mode handles,
     * then stops; a parse with an unhandled action only records its text. Each handled branch
     * shows its own response and clears both messages, so nothing more is shown after the loop.
     */
    @Override
    public boolean processParseResults(String parse, Vector recognisedRuleParses, boolean contextAware)
    {		
		String errorMessage="I'm sorry can you say that again?", informationMessage="";
		int nonContextMode=modeIdentifier;
		// -1 marks a context-aware pass that has not been handled yet
		if(contextAware) nonContextMode = -1;

		for(Iterator<RuleParse> rpIter = recognisedRuleParses.iterator(); rpIter.hasNext();)
		{
			RuleParse recog = rpIter.next();
			if(!checkRuleParse(recog)) continue;
			String action = (String)parser.getRuleTag("action", recog);
			if(action.equals("DisplayAlarms"))
            {
                errorMessage = getResponse(modeName+"/"+modeName, 0);
                // alarmdetails only chooses between the listing response and the no-alarms
                // response; the list shown comes from a second listAlarms call.
                ArrayList alarmdetails = listAlarms();
                if(alarmdetails.size() == 0)
                    errorMessage = getResponse(modeName+"/"+modeName, 4);

				parent.showRecognized(parse, 1);
				parent.showResponse(errorMessage, 0);
				parent.showList(listAlarms(), 6, this, action);

				errorMessage = informationMessage = "";
				// 0 marks the pass as handled, so a context-aware call still returns true.
				nonContextMode = 0;
                break;
            }
			else if(action.equals("DisplayAlarmSettings"))
            {
                errorMessage = getResponse(modeName+"/"+modeName, 2);
				parent.showRecognized(parse, 1);
				parent.showResponse(errorMessage, 0);
				parent.showList(listAlarmSettings(), 7, this, action);
				
				errorMessage = informationMessage = "";
				nonContextMode = 0;
                break;
            }
			else if(action.equals("DisplayRingtones"))
            {
                errorMessage = getResponse(modeName+"/"+modeName, 1);
		        
				parent.showRecognized(parse, 1);
				parent.showResponse(errorMessage, 0);

                // The row count before the list is added is where the new list starts; adding
                // defaultIndex scrolls to the default entry, e.g. 20 existing rows and a default
                // at position 3 scroll to row 23.
                int svIndex = parent.getListItemCount();
                defaultIndex = 0;
                parent.showList(listRingtones(), 6, this, action);
                parent.scrollToListItem(svIndex+defaultIndex);
				
				errorMessage = informationMessage = "";
				nonContextMode = 0;
                break;
            }
			else if(action.equals("DisplayMusic"))
            {
                // The newitemname tag is passed to loadMusic as the search text; an empty value
                // lists all audio.
                String newItemName = (String)parser.getRuleTag("newitemname", recog);
                errorMessage = getResponse(modeName+"/"+modeName, 3);
                
                parent.showRecognized(parse, 1);
				parent.showResponse(errorMessage, 0);

                int svIndex = parent.getListItemCount();
                defaultIndex = 0;
                parent.showList(loadMusic(newItemName), 6, this, action);
                parent.scrollToListItem(svIndex+defaultIndex);
				
				errorMessage = informationMessage = "";
				nonContextMode = 0;
                break;
            }
			else if(action.equals("CancelAlarms"))
			{
				// When more than one alarm exists, cancelAll must be non-empty for anything to be
				// deleted; a single alarm is deleted regardless.
				String cancelAll = (String)parser.getRuleTag("cancelAll", recog);
				
                errorMessage = getResponse(modeName+"/"+modeName, 0);				
				ArrayList alarmdetails = listAlarms();
				
				if(alarmdetails.size() == 0)
                {
                    errorMessage = getResponse(modeName+"/"+modeName, 4);
                }
                else if(alarmdetails.size() > 1 && cancelAll.equals(""))
                {
                    errorMessage = getResponse(modeName+"/"+modeName, 6);
                }
                else
                {
                    // deleteAlarms deletes the entries that the listAlarms call above has just
                    // filled.
                    deleteAlarms();
                    if(alarmdetails.size() == 1)
                    {
                        errorMessage = getResponse(modeName+"/"+modeName, 7);
                    }
                    else
                    {
                        errorMessage = getResponse(modeName+"/"+modeName, 8);
                    }
                }

				parent.showRecognized(parse, 1);
				parent.showResponse(errorMessage, 0);
				// The refreshed list uses the DisplayAlarms action, so taps on it are handled as
				// deletions.
				parent.showList(listAlarms(), 6, this, "DisplayAlarms");
				
				errorMessage = informationMessage = "";
				nonContextMode = 0;
				
				break;
			}
			else
			{
				// An unhandled action keeps the default error message and records the parse text
				// to show.
				informationMessage = parse;
			}
        }

		// Pending parser state and context are cleared after every call, whether or not a parse
		// was handled.
		parser.clearPending(this, null);
		parser.updateContext(this, null);

		// A context-aware call that handled nothing returns false and shows nothing; otherwise any
		// leftover messages are shown, with nonContextMode as the second argument.
		if(contextAware && nonContextMode == -1)
		{
			return false;
		}
		else
		{
			if(!informationMessage.equals("")) parent.showRecognized(informationMessage, 1);
			if(!errorMessage.equals("")) parent.showResponse(errorMessage, nonContextMode);
			return true;
		}
    }
}

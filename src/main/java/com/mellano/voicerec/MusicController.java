/*
 * Drives whichever music playback service can be reached through a binder, and reads and edits the
 * device's audio library through the MediaStore content provider. A single bind attempt in
 * bindToService scans the running services, starts candidates, binds, and stores the resulting
 * proxy in one of five static fields that every instance shares. The ActivityMain constructor
 * triggers that attempt on a worker thread after a five-second delay. Each playback method first
 * calls ensureConnected, then forwards to the bound service fields, and falls back to a sentinel
 * such as -1, 0, null or false when nothing is bound or the remote call throws. Library methods
 * build a selection and funnel through query2, which returns every row as a String array.
 */
package com.mellano.voicerec;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.music.IMediaPlaybackService;
import com.media.miui.MiuiPlaybackService;
import com.media.miui.MiuiPlaybackServiceStub;

import java.util.ArrayList;
import java.util.List;

public class MusicController {
	/**
	 * Counts play calls whose bind attempt returned false, which only happens while another bind
	 * attempt is still running.
	 */
	int playFailures;

	/**
	 * The binder proxies and the connecting flag are static, so every instance works on one shared
	 * binding. The ServiceConnection and serviceName are per instance.
	 */
	static com.htc.music.IMediaPlaybackService htcService;
	static IMediaPlaybackService androidService;
	static MediaPlaybackServiceProxy builtInService;
	static MiuiPlaybackService miuiService;
	static com.google.android.b.a.a_2 googleService;
	
	/**
	 * Holds the last explicit intent used to start or stop a player; each use overwrites it.
	 */
	private Intent serviceIntent;
	
	public static final int PLAYER_HTC = 1;
	public static final int PLAYER_ANDROID = 2;
	public static final int PLAYER_BUILTIN = 3;
	/**
	 * PLAYER_DEFAULT has the same value as PLAYER_HTC.
	 */
	public static final int PLAYER_DEFAULT = 1;
	
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;
	
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;
	public static final int SHUFFLE_AUTO = 2;
	

	
	boolean serviceBound= false;
	/**
	 * Tag chosen by bindToService and read by onServiceConnected to decide how to wrap the
	 * arriving binder, so it must be assigned before bindService is called.
	 */
	String serviceName = null;

	/**
	 * The constructor that ran decides which of activity and service is set; logError writes to
	 * whichever one is present.
	 */
	ActivityMain activity;
	BackgroundService service;


	Context context;
	
	/**
	 * Guards against overlapping bind attempts across all instances. bindToService sets it before
	 * its slow scanning and clears it when done, and clearServices also clears it.
	 */
	static boolean connecting = false;

    /**
     * Schedules the first bind on a new thread after a five-second sleep. That keeps the scanning
     * and sleeping in bindToService off the caller's thread, and because that thread is not the
     * main looper, the final wait loop for the binder can run.
     */
    public MusicController(ActivityMain targetContext)
    {
        this.activity = (ActivityMain)targetContext;
        context = this.activity;
		Thread thread = new Thread(new Runnable(){
			public void run() {
				try {
					Thread.sleep(5000);
				}
				catch (Exception e)
				{
					
				}
				ensureConnected();
			}
			
		});
		thread.start();
    }
    
    /**
     * Built from the background service. This leaves activity null; play's failure message
     * depends on the activity constructor having been used.
     */
    public MusicController(RecognizerManager targetContext)
    {
        // No bind is scheduled here, so the first playback call made through this instance does
        // the binding itself.
        this.service = (BackgroundService)targetContext.service;
        context = this.service;
    }
    
	/**
	 * Called after a failed command so that a later call can bind again. bindToService only starts
	 * a new attempt when all five service fields are null. The connection object is kept and
	 * reused.
	 */
	public void clearServices()
	{
		connecting = false;
		androidService = null;
		htcService = null;
		builtInService = null;
		miuiService = null;
	}
	
	/**
	 * Like the other readers, asks only the first non-null service, in the order androidService,
	 * builtInService, googleService, htcService. It returns -1 when nothing is bound or the call
	 * throws. A failure here is only logged and leaves the binding in place.
	 */
	public long getPosition()
	{
		long rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.position();
				}
				else if (builtInService != null)
				{
					rc = builtInService.position();
				}
				else if (googleService != null)
				{
					rc = googleService.i();
				}
				else if (htcService != null)
				{
					rc = htcService.position();
				}
			}
			catch (Exception e) {
				logError("failed to get position");
			}
		}
		return rc;
	}
	
	/**
	 * Same pattern as getPosition, returning -1 when no value can be read.
	 */
	public long getDuration()
	{
		long rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.duration();
				}
				else if (builtInService != null)
				{
					rc = builtInService.duration();
				}
				else if (googleService != null)
				{
					rc = googleService.h();
				}
				else if (htcService != null)
				{
					rc = htcService.duration();
				}
			}
			catch (Exception e) {
				logError("failed to get duration");
			}
		}
		return rc;
	}
	
	/**
	 * Unlike most readers, a failed call here also runs clearServices. A result of false covers
	 * both not playing and unreachable.
	 */
	public boolean isPlaying()
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.isPlaying();
				}
				else if (builtInService != null)
				{
					rc = builtInService.isPlaying();
				}
				else if (googleService != null)
				{
					rc = googleService.b();
				}
				else if (htcService != null)
				{
					rc = htcService.isPlaying();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to check isPlaying");
			}
		}
		return rc;		
	}
	
	/**
	 * Commands, unlike readers, go to every non-null service field, not only the first. The result
	 * is true whenever ensureConnected returned true. That holds even when a remote call threw and
	 * clearServices ran, and even when no binder ever arrived.
	 */
	public boolean previous()
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.prev();
				}
				if (builtInService != null)
				{
					builtInService.prev();
				}
				if (googleService != null)
				{
					googleService.f();
				}
				if (htcService != null)
				{
					htcService.prev();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to skip to prev");
			}
			rc = true;		
		}
		return rc;
	}

	public boolean next()
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.next();
				}
				if (builtInService != null)
				{
					builtInService.next();
				}
				if (googleService != null)
				{
					googleService.g();
				}
				if (htcService != null)
				{
					htcService.next();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to skip to next");
			}
			rc = true;		
		}
		return rc;
	}

	/**
	 * Deletes the playlist row whose _id equals listid, passed as a selection argument. rc turns
	 * false only when applyBatch throws, so a listid that matches no row still yields true.
	 */
	public boolean deletePlaylist(String listid)
	{
		boolean rc = true;
		
	    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	    operations.add(ContentProviderOperation.newDelete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI).
	                   withSelection("_id=?", new String[]{listid}).build());
	    try 
	    {
	    	context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operations);
	    }
	    catch (Exception e)
	    {
	    	logError(e.getLocalizedMessage());
	    	rc = false;
	    }
		return rc;	
	}
	
	public boolean pause()
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.pause();
				}
				if (builtInService != null)
				{
					builtInService.pause();
				}
				if (googleService != null)
				{
					googleService.d();
				}
				if (htcService != null)
				{
					htcService.pause();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to pause");
			}
			rc = true;		
		}
		return rc;
	}

	public boolean stop()
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.stop();
				}
				if (builtInService != null)
				{
					builtInService.stop();
				}
				if (googleService != null)
				{
					googleService.c();
				}
				if (htcService != null)
				{
					htcService.stop();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to stop");
			}
			rc = true;		
		}
		return rc;		
	}

	/**
	 * Binds through bindToService directly, which returns false only while another bind attempt is
	 * in progress. The return rule otherwise matches previous.
	 */
	public boolean play()
	{
		boolean rc = false;
		if (!bindToService("Play"))
		{
			// The post-increment compares the old count, so the message shows only on the second
			// failure. For example, the first failure gives 0 to 1 with no message, the second
			// gives 1 to 2 and shows it, and the third shows nothing. It also needs the activity
			// constructor.
			if (playFailures++ == 1 && activity != null)
				activity.showMessage("I encountered a problem connecting to the Music service. I suspect your device does not have a player that I can interface with. See the help topic 'Playing Music Issues' for some other suggestions.", 0);
		}
		else
		{
			try {
				if (androidService != null)
				{
					androidService.play();
				}
				if (builtInService != null)
				{
					builtInService.play();
				}
				if (googleService != null)
				{
					googleService.e();
				}
				if (htcService != null)
				{
					htcService.play();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to play");			
			}
			rc = true;		
		}
		return rc;
	}
	
	/**
	 * The order differs from the other readers: htcService is asked before builtInService. A
	 * failure returns 0, the same as the first queue position, and also runs clearServices.
	 */
	public int getQueuePosition()
	{
		int rc = 0;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getQueuePosition();
				}
				else if (htcService != null)
				{
					rc = htcService.getQueuePosition();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getQueuePosition();
				}
				else if (googleService != null)
				{
					rc = googleService.a();
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to get queue position");
			}
		}
		return rc;
	}
	/**
	 * Returns -1 when not connected, when no field is bound, or when the call throws.
	 */
	public int getMediaMountedCount()
	{
		int rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getMediaMountedCount();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getMediaMountedCount();
				}
				else if (googleService != null)
				{
					rc = googleService.t();
				}
				else if (htcService != null)
				{
					rc = htcService.getMediaMountedCount();
				}
			}
			catch (Exception e) {
				logError("failed to get media mounted count");
			}
		}
		return rc;
	}	
	/**
	 * The fallback 0 equals SHUFFLE_NONE, so a failed read looks like shuffle being off.
	 */
	public int getShuffleMode()
	{
		int rc = 0;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getShuffleMode();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getShuffleMode();
				}
				else if (googleService != null)
				{
					rc = googleService.r();
				}
				else if (htcService != null)
				{
					rc = htcService.getShuffleMode();
				}
			}
			catch (Exception e) {
				logError("failed to get shuffle mode");
			}
		}
		return rc;
	}

	/**
	 * The fallback 0 equals REPEAT_NONE, so a failed read looks like repeat being off.
	 */
	public int getRepeatMode()
	{
		int rc = 0;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getRepeatMode();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getRepeatMode();
				}
				else if (googleService != null)
				{
					rc = googleService.s();
				}
				else if (htcService != null)
				{
					rc = htcService.getRepeatMode();
				}
			}
			catch (Exception e) {
				logError("failed to get repeat mode");
			}
		}
		return rc;
	}

	/**
	 * Returns null when not connected, when nothing is bound, or when the call throws.
	 */
	public String getPath()
	{
		String rc = null;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getPath();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getPath();
				}
				else if (googleService != null)
				{
					rc = googleService.p();
				}
				else if (htcService != null)
				{
					rc = htcService.getPath();
				}
			}
			catch (Exception e) {
				logError("failed to get path");
			}
		}
		return rc;
	}
	/**
	 * Returns -1 when no id can be read, the same sentinel the artist and album id readers use.
	 */
	public long getAudioId()
	{
		long rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getAudioId();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getAudioId();
				}
				else if (googleService != null)
				{
					rc = googleService.q();
				}
				else if (htcService != null)
				{
					rc = htcService.getAudioId();
				}
			}
			catch (Exception e) {
				logError("failed to get audio id");
			}
		}
		return rc;
	}
	
	/**
	 * Returns an empty array when ensureConnected fails. It returns null when connected but no
	 * field is bound or the call throws, so callers must handle both.
	 */
	public long[] getQueue()
	{
		long rc[] = null;
		if (!ensureConnected())
		{
			rc = new long[0];
		}
		else
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getQueue();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getQueue();
				}
				else if (googleService != null)
				{
					rc = googleService.o();
				}
				else if (htcService != null)
				{
					// The htcService queue comes back as ints and is widened element by element
					// into the long array.
					int ints[] = htcService.getQueue();
					rc = new long[ints.length];
					for (int i = 0; i < ints.length; i++) rc[i] = ints[i];
				}
			}
			catch (Exception e) {
				logError("failed to get queue");
			}
		}
		return rc;
	}

	public String getTrackName()
	{
		String rc = null;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getTrackName();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getTrackName();
				}
				else if (googleService != null)
				{
					rc = googleService.j();
				}
				else if (htcService != null)
				{
					rc = htcService.getTrackName();
				}
			}
			catch (Exception e) {
				logError("failed to get track name");
			}
		}
		return rc;
	}

	public String getArtistName()
	{
		String rc = null;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getArtistName();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getArtistName();
				}
				else if (googleService != null)
				{
					rc = googleService.m();
				}
				else if (htcService != null)
				{
					rc = htcService.getArtistName();
				}
			}
			catch (Exception e) {
				logError("failed to get artist name");
			}
		}
		return rc;
	}
	public long getArtistId()
	{
		long rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getArtistId();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getArtistId();
				}
				else if (googleService != null)
				{
					rc = googleService.n();
				}
				else if (htcService != null)
				{
					rc = htcService.getArtistId();
				}
			}
			catch (Exception e) {
				logError("failed to get artist id");
			}
		}
		return rc;
	}
	
	public long getAlbumId()
	{
		long rc = -1;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getAlbumId();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getAlbumId();
				}
				else if (googleService != null)
				{
					rc = googleService.l();
				}
				else if (htcService != null)
				{
					rc = htcService.getAlbumId();
				}
			}
			catch (Exception e) {
				logError("failed to get album id");
			}
		}
		return rc;
	}
	
	public String getAlbumName()
	{
		String rc = null;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.getAlbumName();
				}
				else if (builtInService != null)
				{
					rc = builtInService.getAlbumName();
				}
				else if (googleService != null)
				{
					rc = googleService.k();
				}
				else if (htcService != null)
				{
					rc = htcService.getAlbumName();
				}
			}
			catch (Exception e) {
				logError("failed to get album name");
			}
		}
		return rc;
	}
	
	/**
	 * An empty ids array returns true without touching the connection. Not being connected returns
	 * false. A remote failure runs clearServices but still returns true, and action is passed
	 * through unchanged.
	 */
	public boolean enqueue(long ids[], int action)
	{
		boolean rc = true;
		if (ids.length == 0)
		{
			//do nothing
		}
		else if (!ensureConnected())
		{
			rc = false;
		}
		else
		{
			try {
				if (androidService != null)
				{
					androidService.enqueue(ids, action);
				}
				else if (builtInService != null)
				{
					builtInService.enqueue(ids, action);
				}
				else if (googleService != null)
				{
					googleService.b(ids, action);
				}
				else if (htcService != null)
				{
					// The (int) cast keeps only the low 32 bits of each id, so an id above
					// 2147483647 reaches htcService as a different number.
					int hids[] = new int[ids.length];
					for (int i = 0; i < ids.length; i++)
						hids[i] = (int)ids[i];
					htcService.enqueue(hids, action);
				}
			}
			catch (Exception e) {
				clearServices();
				logError("failed to queue up ids");
			}
		}
		return rc;
	}

	/**
	 * Appends the audio id to the end of the playlist and returns the new member's Uri. It returns
	 * null when listid is not a whole number.
	 */
	public Uri addToPlaylist(String listid, String id)
	{
		Uri rc = null;
		long plid = -1;
		try {
			plid = Long.parseLong(listid);
		}
		catch (Exception e)
		{
			logError("Invalid listID when trying to add items to play list:" + listid + "<");
			return rc;
		}
	           String column[] = { "count(*)" };
	           
	           ContentResolver resolver = context.getContentResolver();
	           
	           Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
	           // Counts the current members through a count(*) projection. For example, a playlist
	           // with 4 rows gives count 4, and the new row gets PLAY_ORDER 4.
	           Cursor cursor = resolver.query(uri, column, null, null, null);
	           cursor.moveToFirst();
	           int count = cursor.getInt(0);
	           cursor.close();
	           ContentValues values = new ContentValues();
	           // the new member plays after the ones already there
	           values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(count));
	           // The id goes in as a String, and ContentValues stores it as given.
	           values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
	            rc = resolver.insert(uri, values);
		return rc;
	}
	
    /**
     * Runs one query and copies every row into a String array, in cursor order. The result is a
     * raw ArrayList of String[], empty when the cursor is null or has no rows.
     */
    public ArrayList query2(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {
        // The default seven columns are used only when projection is null; a caller's projection
        // replaces them entirely.
        String columns[] = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA };
        if (projection != null) columns = projection;
        
        String whereVal = selection;
        String whereArgs[] = selectionArgs;
        
        // A null uri means the external audio media table, which the getTracksBy methods rely on.
        if (uri == null) uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, columns, whereVal, whereArgs, sortOrder);
        int ncols;
        
        ArrayList list = new ArrayList();
        if (cursor != null)
        {
            ncols = columns.length;
            if (cursor.moveToFirst())
            {
                do
                {
                    String rowt[] = new String[ncols];
                    // Every column is read with getString, so numeric values such as _ID come back
                    // as text like "42" and callers parse them back.
                    for (int i = 0; i < ncols; i++)
                    {
                    	rowt[i] = cursor.getString(i);
                    }
                    list.add(rowt);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
	
    /**
     * Builds a LIKE filter for the key and appends it to the caller's selection with AND, then
     * runs query2. For example, selection "is_music != 0", media "tracks" and key "it's" give
     * "is_music != 0 AND title LIKE '%it''s%' ".
     */
    public ArrayList searchMedia(Uri uri, String projection[], String media, String key, String selection, String selectionArgs[], String sortOrder)
    {    	
    	String where = selection;
    	
    	if (where == null) where = "";
    	// Only a non-empty selection gets the AND joiner, so a null or empty selection leaves the
    	// filter standing alone.
    	if (!where.equals("")) where += " AND ";
    	
    	if (media.equals("tracks"))
    	{
    		where = where + "title LIKE '%" + key.replace("'", "''") + "%' ";
    	}
    	if (media.equals("artists"))
    	{
    		where = where + "artist LIKE '%" + key.replace("'", "''") + "%' ";
    	}
    	if (media.equals("albums"))
    	{
    		where = where + "album LIKE '%" + key.replace("'", "''") + "%' ";
    	}
    	
    	// An empty media string matches any of the three columns. The parentheses keep the ORs
    	// together as one term, so a caller's selection still applies to all of them.
    	if (media.equals(""))
    	{
    		where = where + "(title LIKE '%" + key.replace("'", "''") + "%' ";
    		where = where + " OR artist LIKE '%" + key.replace("'", "''") + "%' ";
    		where = where + " OR album LIKE '%" + key.replace("'", "''") + "%') ";
    	}
    	
        return query2(uri, projection, where, selectionArgs, sortOrder);
    }
    
    
    /**
     * Returns _ID and ARTIST rows from the external artists table, sorted by artist name.
     */
    public ArrayList getArtists()
    {
        String columns[] = new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST };
        Uri uri = MediaStore.Audio.Artists.getContentUri("external");     
        String sortOrder = MediaStore.Audio.Artists.ARTIST;
        return query2(uri, columns, null, null, sortOrder);
    }
    
    /**
     * Long.parseLong throws NumberFormatException for a non-numeric playlist string. The rows come
     * back in PLAY_ORDER.
     */
    public ArrayList getPlaylistTracks(String playlist)
    {
    	long plid = Long.parseLong(playlist);
        // AUDIO_ID comes first, so row[0] is the track's audio id, not the member row's own id.
        String columns[] = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID, android.provider.MediaStore.Audio.Media.TITLE, android.provider.MediaStore.Audio.Media.ALBUM, android.provider.MediaStore.Audio.Media.ARTIST };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
        String where = "playlist_id = ?";
        String whereArgs[] = new String[] { playlist };
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        return query2(uri, columns, where, whereArgs, sortOrder);
    }

    /**
     * Returns one-column rows holding the audio ids in play order.
     */
    public ArrayList getPlaylistAudioIds(String playlist)
    {
    	long plid = Long.parseLong(playlist);
        String columns[] = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
        String where = "playlist_id = ?";
        String whereArgs[] = new String[] { playlist };
        String sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        return query2(uri, columns, where, whereArgs, sortOrder);
    }

    
    /**
     * where and whereArgs go to query2 unchanged; with null sortOrder the provider chooses the row
     * order.
     */
    public ArrayList getPlaylists(String where, String whereArgs[])
    {
        String columns[] = new String[] { MediaStore.Audio.Playlists._ID, android.provider.MediaStore.Audio.PlaylistsColumns.NAME };
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;     
        String sortOrder = null;
        return query2(uri, columns, where, whereArgs, sortOrder);
    }
    
    /**
     * Returns _ID, ALBUM and ARTIST rows, sorted by album name.
     */
    public ArrayList getAlbums()
    {
        String columns[] = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST };
        Uri uri = MediaStore.Audio.Albums.getContentUri("external");     
        String sortOrder = MediaStore.Audio.Albums.ALBUM;
        return query2(uri, columns, null, null, sortOrder);
    }
    
    public ArrayList getTracksByArtist(String artist)
    {
        String columns[] = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST };
        // Matches the artist name exactly, with single quotes doubled; query2 substitutes the
        // media table for the null uri.
        String selection = android.provider.MediaStore.Audio.Media.ARTIST + " = '" + artist.replace("'", "''") + "'";
        ArrayList rc = query2(null, columns, selection, null, null);
        return rc;        
    }
    
    public ArrayList getTracksByAlbum(String album)
    {
        String columns[] = new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST };
        // Matches the album name exactly, with single quotes doubled.
        String selection = android.provider.MediaStore.Audio.Media.ALBUM + " = '" + album.replace("'", "''") + "'";
        ArrayList rc = query2(null, columns, selection, null, null);
        return rc;        
    }
    
    /**
     * Looks up ids from index start onward, one query per id. max caps how many ids are looked up,
     * and a max of zero or less means no cap. For example, 10 ids, start 2 and max 3 query ids[2],
     * ids[3] and ids[4], and the fourth pass breaks when nextRow reaches 3.
     */
    public ArrayList getTracksByIds(long ids[], int start, int max)
    {
    	ArrayList list = new ArrayList();
    	if (ids != null && ids.length > 0)
    	{
    		int i = start, nextRow = 0;
    		while (i < ids.length)
    		{
    			if (max > 0)
    				if (nextRow++ >= max) break;
    			// A null projection makes query2 return its default seven columns for each track.
    			String columns[] = null;
    	    	String selection = "_id = " + Long.toString(ids[i]);
    	    	ArrayList rows = query2(null, columns, selection, null, null);
    	    	for (Object orow : rows)
    	    	{
    	    		// An id with no matching row adds nothing, so the list can be shorter than
    	    		// max.
    	    		list.add((String[])orow);
    	    	}
    			i++;
    		}
    	}
    	return list;        
    }
	
    /**
     * Created once per instance by bindToService and reused for later binds until disconnect
     * clears it.
     */
    private ServiceConnection connection;    			
	/**
	 * Blocks the calling thread for as long as bindToService needs; it can take several seconds
	 * when no binder is held yet.
	 */
	public boolean ensureConnected()
	{
		return bindToService("");
	}
	
	/**
	 * Returns true whenever a binder is already held, or once a bind attempt has finished,
	 * whatever its outcome. Returns false only while another attempt is in progress.
	 */
	public boolean bindToService(String requestedBy)
	{
		boolean rc = false;
		
		// Any one of the five fields being non-null counts as connected and skips all the work
		// below.
		if (androidService == null && htcService == null && builtInService == null && miuiService == null && googleService == null)
		{
			if (connecting)
				// a connection attempt is already in progress
				rc = false;
			else
			{
				// Set before the slow scanning so that concurrent callers get false instead of
				// starting a second attempt.
				connecting = true;
				
				ActivityManager actmgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				
				List<ActivityManager.RunningServiceInfo> procList = actmgr.getRunningServices(1000);
				String serviceToUse = null;
				int idx = 0;
				// look for a running player service, starting one candidate per round
				while (serviceToUse == null && idx++ < 5)
				{
					// The first matching entry in list order wins, so when several players are
					// running, that order decides which one is used.
					for (int i = 0; i < procList.size(); i++)
					{
						ActivityManager.RunningServiceInfo info = procList.get(i);
						if (info.process.startsWith("com.htc.music"))
						{
							serviceToUse = "htc";
							break;
						}	
						else if (info.process.startsWith("com.android.music"))
						{
							serviceToUse = "android";
							break;
						}
						else if (info.process.startsWith("com.mellano.voicerec") && info.process.endsWith(":music"))
						{
							serviceToUse = "bulletproof";
							break;
						}
					}
					// idx runs from 1 to 5. Rounds 1 to 3 each try to start one candidate, and
					// rounds 4 and 5 only wait. Five 500 ms sleeps add up to 2.5 s before the
					// fallback.
					if (serviceToUse == null)
					{
						if (idx == 1)
						{
							this.serviceIntent = new Intent().setClassName("com.htc.music", "com.htc.music.MediaPlaybackService");
							try {
								context.startService(serviceIntent);
							}
							catch (Exception e)
							{
							}
						}
						else if (idx == 2)
						{
							// Below SDK 11 only; on later versions round 2 just waits.
							if (android.os.Build.VERSION.SDK_INT < 11)
							{
								serviceIntent = new Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService");
								try {
									context.startService(serviceIntent);
								}
								catch (Exception e)
								{
								}
							}
						}
						else if (idx == 3)
						{
							try {
								context.startService(new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(context.getPackageName()));
							}
							catch (Exception e) {
							}
						}
						try {
							Thread.sleep(500);
						}
						catch (Exception e)
						{
							
						}
						procList = actmgr.getRunningServices(1000);
					}
				}
				// After five empty rounds, the app's own music service is started and given 2 s
				// before binding.
				if (serviceToUse == null)
				{
					serviceToUse = "bulletproof";
					try {
						context.startService(new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(context.getPackageName()));
						Thread.sleep(2000);
					}
					catch (Exception e)
					{
						logError(e.toString());
					}
				}
				
				serviceName = serviceToUse;
				
		        if (connection == null)
		        {
		    		connection = new ServiceConnection() {
		    			// Stores the proxy only below SDK 11; on later versions the binder is
		    			// ignored here and androidService stays null.
		    			private void bindAndroid(IBinder bi)
		    			{
		    				if (android.os.Build.VERSION.SDK_INT < 11) androidService = IMediaPlaybackService.Stub.asInterface(bi);
		    			}
		    			private void bindHtc(IBinder binder)
		    			{
		    				htcService = com.htc.music.IMediaPlaybackService.Stub.asInterface(binder);
		    			}
		    			private void bindBuiltIn(IBinder binder)
		    			{
		    				// The app's own service is wrapped in MediaPlaybackServiceProxy rather
		    				// than in a generated stub.
		    				builtInService = new MediaPlaybackServiceProxy(binder);
		    			}
		    			private void bindMiui(IBinder binder)
		    			{
		    				miuiService = MiuiPlaybackServiceStub.asInterface(binder);
		    			}
		    			private void bindGoogle(IBinder binder)
		    			{
		    				googleService = com.google.android.b.a.b_2.a(binder);
		    			}
		    			
		    			// Runs on the main thread and reads serviceName at callback time, so the
		    			// tag set last decides which field receives the binder.
		    			public void onServiceConnected(ComponentName name,IBinder binder) {
		    				if (serviceName.equals("htc"))
		    				{
		    					bindHtc(binder);
		    				}
		    				else if (serviceName.equals("bulletproof"))
		    				{
		    					bindBuiltIn(binder);
		    				}
		    				else if (serviceName.equals("miui"))
		    				{
		    					bindMiui(binder);
		    				}
		    				else if (serviceName.equals("google.android"))
		    				{
		    					bindGoogle(binder);
		    				}
		    				else {
		    					bindAndroid(binder);
		    				}
		    			}

		    			public void onServiceDisconnected(ComponentName name) { 
		    			}
		    		};
		        } 

				// Builds the package from the tag. For example, "htc" gives com.htc.music and
				// "android" gives com.android.music.
				String pkg = "com." + serviceName + ".music";
					
				try {
					String servCls = pkg + ".MediaPlaybackService";
					// The || short-circuits: for "bulletproof" no package bind is tried, and a
					// false result from the package bind also falls through to the app's own
					// service.
					if (serviceToUse.equals("bulletproof") || !context.bindService(new Intent().setClassName(pkg, servCls), connection, Context.BIND_AUTO_CREATE))
					{
			       		try {
			    			rc = context.bindService(new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(context.getPackageName()), connection, Context.BIND_AUTO_CREATE);
			    			if (!rc)
								logError("I encountered a problem connecting to the BP Music service.");
			    		}
			    		catch (SecurityException e)
			    		{
			    			logError("Security exception thrown. Not permitted to bind to the service.");
			    		}
					}
				}
				catch (SecurityException e)
				{
					try {
						// Set before binding so that onServiceConnected wraps the binder with
						// MediaPlaybackServiceProxy.
						serviceName = "bulletproof";
						try {
							context.startService(new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(context.getPackageName()));
							Thread.sleep(2000);
						}
						catch (Exception e3)
						{
							logError(e3.toString());
						}
					
						rc = context.bindService(new Intent("com.mellano.voicerec.MUSIC_SERVICE").setPackage(context.getPackageName()), connection, Context.BIND_AUTO_CREATE);
						if (!rc)
							logError("I encountered a secondary problem connecting to the BP Music service.");
					}
		    		catch (SecurityException e2)
		    		{
						logError("Security exception thrown. Not permitted to bind to the service.");
		    		}
				}
				// The binder arrives through onServiceConnected on the main thread: off that thread,
				// wait for it a little, so the request that made the connection finds it.
				for (int i = 0; i < 30 && Looper.myLooper() != Looper.getMainLooper() && androidService == null && htcService == null && builtInService == null && miuiService == null && googleService == null; i++)
					try { Thread.sleep(100); } catch (InterruptedException e) { }
				connecting = false;
				// True is returned even if no binder arrived, so callers then find every field
				// null and return their sentinels.
				rc = true;
			}
		}
		else
			rc = true;
		return rc;
	}
	
	/**
	 * Stops each player whose field is set, unbinds, and nulls the connection and all five shared
	 * fields, which also affects every other instance. Any exception is swallowed, and with no
	 * connection nothing happens.
	 */
	public void disconnect()
	{
		try {
			if (connection != null)
			{
				if (androidService != null)
				{
					serviceIntent = new Intent().setClassName("com.android.music", "com.android.music.MediaPlaybackService");
					context.stopService(serviceIntent);
				}
				if (htcService != null)
				{
					serviceIntent = new Intent().setClassName("com.htc.music", "com.htc.music.MediaPlaybackService");
					context.stopService(serviceIntent);
				}
				if (miuiService != null)
				{
					serviceIntent = new Intent().setClassName("com.miui.player", "com.miui.player.MediaPlaybackService");
					context.stopService(serviceIntent);
				}
				if (googleService != null)
				{
					serviceIntent = new Intent("com.google.android.MUSIC_SERVICE");
					context.stopService(serviceIntent);
				}
				context.unbindService(connection);
				connection = null;
				androidService = null;
				htcService = null;
				builtInService = null;
				miuiService = null;
				googleService = null;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Prefixes every message with "MUSIC: ". When neither owner is set, the message is dropped.
	 */
	public void logError(String msg)
	{
		if (activity != null) activity.log("MUSIC: " + msg);
		if (service != null) service.log("MUSIC: " + msg);
	}

	/**
	 * Returns whatever the service reports for the seek, or -1 when nothing is bound or the call
	 * throws.
	 */
	public long seek(long where)
	{
		long rc = -1;
		
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.seek(where);
				}
				else if (builtInService != null)
				{
					rc = builtInService.seek(where);
				}
				else if (googleService != null)
				{
					rc = googleService.a(where);
				}
				else if (htcService != null)
				{
					rc = htcService.seek(where);
				}
			}
			catch (Exception e) {
				logError("failed to seek");
			}
		}
		return rc;
	}
	
	/**
	 * The htcService path casts the id to int, keeping only its low 32 bits.
	 */
	public int removeTrack(long id)
	{
		int rc = -1;
		
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.removeTrack(id);
				}
				else if (builtInService != null)
				{
					rc = builtInService.removeTrack(id);
				}
				else if (googleService != null)
				{
					rc = googleService.b(id);
				}
				else if (htcService != null)
				{
					rc = htcService.removeTrack((int)id);
				}
			}
			catch (Exception e) {
				logError("failed to remove track");
			}
		}
		return rc;
	}
	
	/**
	 * Removes every member row with the given audio id, so duplicates go together, and returns the
	 * number of deleted rows. A null id deletes every member of the playlist. A non-numeric listid
	 * throws NumberFormatException.
	 */
	public int removeFromPlaylist(String listid, String id)
	{
		int rc = -1;
		long plid = Long.parseLong(listid);
		
        String where = null;
        
           String column[] = { "count(*)" };
           
           ContentResolver resolver = context.getContentResolver();
           
           Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
           Cursor cursor = resolver.query(uri, column, null, null, null);
           cursor.moveToFirst();
           cursor.close();
        if (id != null)
        {
            where = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?";
             rc = resolver.delete(uri, where, new String[] { id });
        }
        else
        {
            where = null;
            rc = resolver.delete(uri, where, null);
        }
	    
	    return rc;
	}
	
	/**
	 * first and last pass through unchanged; the result is the service's count, or -1 on failure.
	 */
	public int removeTracks(int first, int last)
	{
		int rc = -1;
		
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					rc = androidService.removeTracks(first, last);
				}
				else if (builtInService != null)
				{
					rc = builtInService.removeTracks(first, last);
				}
				else if (googleService != null)
				{
					rc = googleService.b(first, last);
				}
				else if (htcService != null)
				{
					rc = htcService.removeTracks(first, last);
				}
			}
			catch (Exception e) {
				logError("failed to remove tracks");
			}
		}
		return rc;
	}
	
	/**
	 * Sends the mode to every non-null field and then broadcasts a change notice with no extras,
	 * so receivers must read the mode back through the getters. A throw skips the broadcast and
	 * returns false.
	 */
	public boolean setRepeatMode(int mode)
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.setRepeatMode(mode);
				}
				if (builtInService != null)
				{
					builtInService.setRepeatMode(mode);
				}
				if (googleService != null)
				{
					googleService.c(mode);
				}
				if (htcService != null)
				{
					htcService.setRepeatMode(mode);
				}
				Intent intent = new Intent("com.mellano.music.modechanged");
				context.sendBroadcast(intent);
				rc = true;		
			}
			catch (Exception e) {
				logError("failed to set repeat mode");
			}
		}
		return rc;
	}
	
	/**
	 * Same flow as setRepeatMode: every non-null field, then the bare broadcast, with true only
	 * when nothing threw.
	 */
	public boolean setShuffleMode(int mode)
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.setShuffleMode(mode);
				}
				if (builtInService != null)
				{
					builtInService.setShuffleMode(mode);
				}
				if (googleService != null)
				{
					googleService.b(mode);
				}
				if (htcService != null)
				{
					htcService.setShuffleMode(mode);
				}
				
				Intent intent = new Intent("com.mellano.music.modechanged");
				context.sendBroadcast(intent);

				rc = true;		
			}
			catch (Exception e) {
				logError("failed to set shuffle mode");
			}
		}
		return rc;
	}
	
	/**
	 * Returns the Uri of the new playlist row from the first batch result, or null after any
	 * exception, without logging it.
	 */
	public Uri createPlaylist(String name)
	{
		Uri rc = null;
	    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	    operations.add(ContentProviderOperation.newInsert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI).
	                   withValue(MediaStore.Audio.Playlists.NAME, name).build());
	    ContentProviderResult results[] = null;
			try 
		    {
				results = context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operations);
		        rc = results[0].uri;
		    }
		    catch (Exception e)
		    {
		    }
	    return rc;
	}
	
	/**
	 * True only when no forwarded call threw; a failure is logged but does not run clearServices.
	 */
	public boolean moveQueueItem(int oldpos, int newpos)
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.moveQueueItem(oldpos, newpos);
				}
				if (builtInService != null)
				{
					builtInService.moveQueueItem(oldpos, newpos);
				}
				if (googleService != null)
				{
					googleService.a(oldpos, newpos);
				}
				if (htcService != null)
				{
					htcService.moveQueueItem(oldpos, newpos);
				}
				rc = true;		
			}
			catch (Exception e) {
				logError("failed to move queue item");
			}
		}
		return rc;
	}
	
	/**
	 * Same rule as moveQueueItem: true only when every forwarded call succeeded.
	 */
	public boolean setQueuePosition(int pos)
	{
		boolean rc = false;
		if (ensureConnected())
		{
			try {
				if (androidService != null)
				{
					androidService.setQueuePosition(pos);
				}
				if (builtInService != null)
				{
					builtInService.setQueuePosition(pos);
				}
				if (googleService != null)
				{
					googleService.a(pos);
				}
				if (htcService != null)
				{
					htcService.setQueuePosition(pos);
				}
				rc = true;		
			}
			catch (Exception e) {
				logError("failed to set queue position");
			}
		}
		return rc;
	}

	// The names the modes call these by: PlaylistVoiceMode (mediaLibrary), AlarmMode (mediaHelper),
	// CarMode and SeekBarListener (musicPlayer) all hold this one controller.
	public ArrayList getQueueTracks(long ids[], int start, int max) { return getTracksByIds(ids, start, max); }
	public boolean applyToTracks(long ids[], int action) { return enqueue(ids, action); }
	public ArrayList getArtistTracks(String artist) { return getTracksByArtist(artist); }
	public ArrayList getAlbumTracks(String album) { return getTracksByAlbum(album); }
	public ArrayList findTracks(Uri uri, String projection[], String media, String key, String selection, String selectionArgs[], String sortOrder) { return searchMedia(uri, projection, media, key, selection, selectionArgs, sortOrder); }
	public ArrayList searchAudio(Uri uri, String projection[], String media, String key, String selection, String selectionArgs[], String sortOrder) { return searchMedia(uri, projection, media, key, selection, selectionArgs, sortOrder); }
	public ArrayList queryAudio(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder) { return query2(uri, projection, selection, selectionArgs, sortOrder); }
	public ArrayList getPlaylistItems(String playlist) { return getPlaylistTracks(playlist); }
	public int removeFromQueue(int first, int last) { return removeTracks(first, last); }
	public boolean skipToPosition(int pos) { return setQueuePosition(pos); }
	/**
	 * The int position is widened to long for seek.
	 */
	public long seekTo(int where) { return seek(where); }
	public boolean start() { return play(); }
	public boolean skipToNext() { return next(); }
	public String getCurrentSong() { return getTrackName(); }
	/**
	 * Returns the queue index, not an audio id; 0 means either the first track or a failed read.
	 */
	public int getCurrentTrack() { return getQueuePosition(); }

	/**
	 * Restarts playback at the given queue position.
	 */
	public boolean playTrack(int pos)
	{
		// The && short-circuits, so play runs only after setQueuePosition returned true.
		return setQueuePosition(pos) && play();
	}

	/**
	 * With an empty play queue, queues every music file on the device (by title), so that play
	 * has something to start. A queue that already holds tracks is left as it is.
	 */
	public boolean seedMusicFiles()
	{
		long queue[] = getQueue();
		// A null queue, from a failed read, counts as empty, so seeding still goes ahead.
		if (queue != null && queue.length > 0)
			return true;
		// Selects only rows whose IS_MUSIC is non-zero, sorted by title, and asks for the _ID
		// column alone.
		ArrayList rows = query2(null, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		long ids[] = new long[rows.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = Long.parseLong(((String[])rows.get(i))[0]);
		// Action 3 is passed to enqueue unchanged. With no music rows, ids is empty and enqueue
		// returns true without connecting.
		return enqueue(ids, 3);
	}
}

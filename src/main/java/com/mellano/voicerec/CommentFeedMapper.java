/*
 * Turns feed rows from the Plus contacts access object into a JSON array of comment objects.
 * Failures are reported to whichever of the activity or background service the mapper was built
 * with. Only the VoiceHost and ActivityMain constructors set the contacts object that
 * fetchCommentsJson reads from.
 */
package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFeedMapper {
	VoiceHost serviceContext;
	BackgroundService service;
	Context context;
	ActivityMain activity;
	PlusContactsAccess contacts;
	BulletProofDatabase settings;
	public void reset() {
	}
	public CommentFeedMapper(VoiceHost parent) {
		serviceContext = parent;
		service = parent.service;
		context = service;
		contacts = parent.plusContacts;
		if (parent != null) settings = BackgroundService.database;

	}
	public CommentFeedMapper(ActivityMain parent) {
		activity = parent;
		context = parent;
		contacts = parent.plusContacts;
		settings = parent.db;
	}
	public CommentFeedMapper(Context context) {
		this.context = context;
		settings = BackgroundService.database;
	}

	/**
	 * Each row is a string array read by position: id, sender id, time, text, likes. Any
	 * exception, including one from a row with fewer than five fields, yields null rather than a
	 * partial array. A null row list gives an empty array.
	 */
	public JSONArray fetchCommentsJson(String[] projection, String selection, String[] selectionArgs, String sortOrder, long maxStatuses) {
		JSONArray output = null;
		try {
			ArrayList rows = contacts.queryFeed(projection, selection, selectionArgs, sortOrder, maxStatuses);
			output = new JSONArray();
			// Seconds since the epoch, shared by every object built in this call, e.g. 12345678 ms
			// gives "12345".
			String timestamp = Long.toString((System.currentTimeMillis()/1000));
			if (rows!=null) {
			for (Object o : rows) {
				String[] dataRow = (String[]) o;
				JSONObject json = new JSONObject();
				// anon field used to indicate time refreshed, as if they were anonymous posters
				json.put("id", dataRow[0]);
				json.put("fromid", dataRow[1]);
				json.put("time", dataRow[2]);
				json.put("text", dataRow[3]);
				json.put("likes", dataRow[4]);
				json.put("anon", timestamp);
				output.put(json);
	
			}
		}
		} catch (Exception e) {
			reportStatus("Exception occured trying to get comment data");
			reportError(e);
			output = null;
		}
		return output;
	}

	/**
	 * Sends the message to the activity, the service, or both, whichever are set; with neither set
	 * it is dropped.
	 */
	public void reportStatus(String status) {
		if (activity != null) {
			activity.showStatusMessage(status);
		}
		if (service != null) {
			service.showStatusMessage(status);
		}
	}
	public void reportError(Exception e) {
		if (activity != null) {
			activity.reportException(e);
		}
		if (service != null) {
			service.reportException(e);
		}
	}


}

/*
 * Runs a raw API query and turns its reply into a JSONArray, blocking the calling thread while
 * FeedQueryCallback drops the response into a shared list. fetchFeed sends the query, polls that
 * list once a second for up to 60 seconds, then parses the first response. A timeout, an
 * unparseable reply or any exception yields null. Errors go to whichever of activity and service
 * the constructor set.
 */
package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

public class FeedQuery {
	ActivityMain activity;
	BulletProofDatabase prefs;
	Context context;
	VoiceHost host;
	BackgroundService service;
	ApiClient api;
	
	public FeedQuery(ActivityMain act) {
		activity = act;
		context = act;
		api = activity.apiClient;
		prefs = activity.database;
	}
	
	public FeedQuery(VoiceHost vh) {
		host = vh;
		service = host.service;
		context = service;
		api = host.apiClient;

		if (host != null) {
			prefs = BackgroundService.database;
		}
	}

	public FeedQuery(Context ctx) {
		context = ctx;
		prefs = BackgroundService.database;
	}

	public void reset() {
	}
	
	public JSONArray fetchFeed(String query) {
		String apiResponse = null;
		try {
			
			int timeout = 0;
			ArrayList apiResponses = new ArrayList();
			if (this.api == null) {
				// The Context constructor leaves api unset, so the client is built on first use
				// from BackgroundService.context.
				api = new ApiClient(BackgroundService.context);
			}
			api.query(query, new FeedQueryCallback(this, apiResponses));
			// wait up to 60 seconds for the callback to deliver a response
			while (apiResponses.size() == 0 && timeout++ < 60) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			if (apiResponses.size() > 0) {
				apiResponse = (String)apiResponses.get(0);
			}

			if (apiResponse == null) {
				return null;
			}
			JSONArray apiResults;
			try {
				apiResults = new JSONArray(apiResponse);
				return apiResults;
			} catch (Exception e) {
				logError(e);
			}
		} catch (Exception e) {
			logMessage("Exception occured trying to get feed data for query:" + query);		
			logError(e);
		}
		
		return null;		
	}
	
	public void logError(Exception ex) {
		if (activity != null) {
			activity.logError(ex);
		}
		if (service != null) {
			service.logError(ex);
		}
	}
	
	/**
	 * With neither activity nor service set, as after the Context constructor, the message is
	 * dropped.
	 */
	public void logMessage(String message) {
		if (activity != null) {
			activity.logMessage(message);
		}
		if (service != null) {
			service.logMessage(message);
		}
	}
}

/*
 * Fetches Facebook group rows by building FQL text, sending it through ApiClient.request with a
 * GroupQueryCallback, and polling once a second, up to 60 times, until the callback appends the
 * response to a shared list. Raw JSON responses are cached by query text in resultCache, with
 * last-use time in timestamps, and dropped ten minutes after that use. Parsed rows are String
 * arrays of the requested fields in order. Ignored group ids are kept as one colon-delimited
 * string in the settings store under IgnoredFacebookGroups.
 */
package com.mellano.voicerec;

import android.content.Context;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookGroupQuery {

	ActivityMain activity;
	BackgroundService service;
	VoiceHost host;
	ApiClient facebook;
	Context context;
	Hashtable resultCache = new Hashtable();
	Hashtable timestamps = new Hashtable();
	BulletProofDatabase settings;
	
	
	public FacebookGroupQuery(Context c){
		context = c;
		settings = BackgroundService.database;
	}

	
	public FacebookGroupQuery(ActivityMain a){
		activity = a;
		context = a;
		facebook = a.facebook;
		settings = a.db;
	}
	
	/**
	 * Removes entries last used more than 600000 ms (10*60*1000) ago, from both tables together so
	 * their keys stay matched.
	 */
	private void removeExpiredEntries(){
		Enumeration keys = timestamps.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String value = (String)timestamps.get(key);
			long timestamp = System.currentTimeMillis() - Long.valueOf(value);
			if(timestamp > 10*60*1000){
				timestamps.remove(key);
				resultCache.remove(key);
			}
			
		}
	}

	public FacebookGroupQuery(VoiceHost h){
		host = h;
		service = h.service;
		context = service;
		facebook = h.facebook;
		if(h != null)
			settings = BackgroundService.database;
	}
	/**
	 * Selection "uid = ? " takes the gid branch of buildGroupQuery, so uid is matched as a group
	 * id; Unknown is returned when no row or a null name comes back.
	 */
	public String getGroupName(String uid) {
		String ret = "Unknown";
		ArrayList names = queryGroupData(new String[]{"name"}, "uid = ? ",
				new String[]{uid},null);

			if (names.size() > 0  && ((String [])names.get(0))[0] != null)
				ret = ((String [])names.get(0))[0];

			return ret;
	}

	
	public  ArrayList queryGroups(String selection,String [] selectionArgs) {
		
		return queryGroupData(new String[]{"gid","name","pic_small","pic_big","website"},selection,selectionArgs,"name");	
	}
	
	public  ArrayList queryGroupFields(String [] fields,String selection,String [] selectionArgs,String sortOrder) {
		
		return queryGroupData(new String[]{"gid","name","pic_small"},selection,selectionArgs,sortOrder);	
	}
	
	

	public void release() {
	}

	public void reportError(Exception ex) {
		if (activity != null)
			activity.reportError(ex);
		if (service != null)
			service.reportError(ex);
	}
	
	/**
	 * The stored form is :id:id:, wrapping each id in colons so 4 cannot match inside 42. From
	 * nothing stored, ignoring 42 then 7 gives :42:7:, and un-ignoring 42 turns :42: into : to
	 * give :7:. Nothing is saved if the id is already in the wanted state.
	 */
	public void setGroupIgnored(String gid, boolean ignore) {
		if(settings != null){

			String ignoredGroups = settings.readState("IgnoredFacebookGroups",(activity == null));
			if(ignoredGroups == null)
				ignoredGroups = ":";
			if(ignore){
				if(new String(ignoredGroups).contains(":" + gid + ":") == true){
					return;
				}
				else
				{
					ignoredGroups = ignoredGroups + gid + ":" ;
					settings.saveState("IgnoredFacebookGroups", ignoredGroups);
					
				}
			}
			else
			{
				if(new String(ignoredGroups).contains(":" + gid + ":") == false){
					return;
				}
				else
				{
					ignoredGroups = ignoredGroups.replace(":" + gid + ":", ":");
					settings.saveState("IgnoredFacebookGroups", ignoredGroups);
					
				}
			}
		}
	}

	
	public String getIgnoredGroups() {
		
		String ignoredGroups = "";
		if(settings != null){		
			ignoredGroups = settings.readState("IgnoredFacebookGroups",(activity == null));
			if(ignoredGroups == null)
				ignoredGroups = "";
		}
		return ignoredGroups;
	}

	
	/**
	 * On a cache miss this blocks the calling thread for up to about 60 seconds. A null fieldsArg
	 * means gid and name. An absent or non-array response gives an empty list; a row missing a
	 * requested field ends parsing with an error report, keeping rows already added.
	 */
	public  ArrayList queryGroupData(String [] fieldsArg,String selection,String [] selectionArgs,String sortOrder) {
		
		ArrayList list = null;
		String [] defaultFields = new String[]{"gid","name"};
		
		String [] fields = defaultFields;//default
		if(fieldsArg != null)
			fields = fieldsArg;
		String fql = ""; 
		
		list = new ArrayList();
		try {

			final ArrayList jsonResponse = new ArrayList();
			
			fql = buildGroupQuery(fields,selection,selectionArgs,sortOrder);
			String cachedValue = (String)resultCache.get(fql);
			
			if(cachedValue == null){
			
				facebook.request(fql, new GroupQueryCallback(this,jsonResponse));
			
	
				//Wait for the result
				
				int trys = 0;
				
				while(jsonResponse.size() == 0  &&  trys++ < 60){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
				}
				
				if (jsonResponse.size() > 0){
				
					cachedValue = (String) jsonResponse.get(0);
					resultCache.put(fql, cachedValue);
					timestamps.put(fql, Long.toString(System.currentTimeMillis()));
					
				} 
			}
			else{
				// A cache hit refreshes the timestamp, so an entry expires ten minutes after its
				// last use, not its creation.
				timestamps.put(fql, Long.toString(System.currentTimeMillis()));				
				
			}
			removeExpiredEntries();

			
	
			if (cachedValue != null) {
				
	    		try {
	    			JSONArray jsonData = new JSONArray(cachedValue);
	    		
	    			try {
		    			int len = fields.length;
		    		
		    			for (int i=0;i<jsonData.length();i++){
		    			
		    				JSONObject item = jsonData.getJSONObject(i);
		    			
		    				String [] stringArray = new String[len];
		    				int nonEmpty = 0;
		    				for(int i2 = 0;i2 < len; i2++){
		    					String fieldName = fields[i2];
		    					stringArray[i2] = item.getString(fieldName);
		    					if(stringArray[i2] != null)
		    						nonEmpty++;
		    				}	    			
		    				if(nonEmpty > 0)
		    					list.add(stringArray);			
		    			}
	    			}
	    			catch(Exception ex){
	    				reportError(ex);
	    			}
	    		}
	    		catch(Exception ex) {
	    			// an unparsable response yields an empty list
	    		}
			}


			return list;
		}
		catch(Exception ex){
			// Logs the query text and every argument before reporting, then returns the rows
			// collected so far.
			logError("Exception occured trying to get group data for query:" + fql);
			if(selectionArgs != null)
				for(String thisarg : selectionArgs){
					logError("arg:" + thisarg);
				}
			reportError(ex);
			return list;
		}

	}

	/** The friend-list forms FriendsMode uses for groups. */
	public String [] getFriend(String id) { return getGroupByUid(id); }
	public void setIgnored(String id, boolean ignore) { setGroupIgnored(id, ignore); }
	public ArrayList getFriends(String selection, String [] selectionArgs) { return queryGroups(selection, selectionArgs); }
	public String getUids() { return getIgnoredGroups(); }

	 /**
	  * Returns the whole first row (gid, name, pic_small, pic_big, website) of the gid lookup, or
	  * null.
	  */
	 public String [] getGroupByUid(String id){
		String ret[] = null;
		
		ArrayList names = queryGroups("uid = ? ",
				new String[]{id});
		
		
			if (names.size() > 0   && ((String [])names.get(0))[0] != null)
				ret = (String [])names.get(0);
		
		return ret;
	}

		/**
		 * Only a selection exactly equal to "uid = ? ", trailing space included, takes the gid
		 * lookup: args {123}, fields {gid, name} and a null sortOrder give select gid, name from
		 * group where gid = '123' order by name. Other non-empty selections are ANDed after the
		 * group_member restriction with their ? marks bound.
		 */
		public  String buildGroupQuery(String [] fieldsArg,String selection,
							String [] selectionArgs,String sortOrder) {
			
			
			StringBuffer fields = new StringBuffer();
			
			for(String field : fieldsArg){
				if(fields.length() > 0)
					fields.append(", ");
				fields.append(field.replace("[", "").replace("]", "").replace("{", "").replace("}", ""));
			}
			
			if(selection != null && selection.equals("uid = ? ")){
				fields.append(" from group where gid = " + quoteLiteral(selectionArgs[0]));				
			}
			else
			{
				fields.append(" from group where gid in (select gid from group_member where uid=me())");
				if (selection != null 
					&&  !selection.equals("")) {
					
					if(selectionArgs != null)
						selection = bindArgs(selection, selectionArgs);
					fields.append(" and " + selection);					
	
				}
			}
			if(sortOrder == null)
				fields.append(" order by name ");
			else
				fields.append(" order by " + sortOrder);
			
			String fql = "select " + fields.toString();

			return fql;
		}

		/**
		 * Backslashes are doubled before quotes are escaped, since the reverse would double each
		 * quote's new backslash; O'Neil becomes 'O\'Neil'.
		 */
		private static String quoteLiteral(String value) {
			return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}

		/**
		 * Each ? in turn takes the next argument as a quoted literal; surplus arguments are
		 * ignored and surplus ? marks stay, so a = ? and b = ? with {x} gives a = 'x' and b = ?.
		 */
		private static String bindArgs(String selection, String [] args) {
			StringBuilder sb = new StringBuilder();
			int start = 0;
			for(String arg : args){
				int pos = selection.indexOf('?', start);
				if(pos < 0)
					break;
				sb.append(selection, start, pos).append(quoteLiteral(arg));
				start = pos + 1;
			}
			sb.append(selection.substring(start));
			return sb.toString();
		}

		
		
	    
	     public String [] getUnignoredGroupByUid(String id){
	 		String ret[] = null;
	 		
	 		// This selection equals "uid = ? ", so it takes the gid lookup rather than the
	 		// general branch.
	 		ArrayList names = queryGroups("uid = ? ",
	 				new String[]{id});
	 		
	 		
	 			// Column 0 of these rows is gid, so the ignore check tests the returned group's
	 			// id.
	 			if (names.size() > 0   && ((String [])names.get(0))[0] != null && isGroupIgnored(((String [])names.get(0))[0]) == false)
	 				ret = (String [])names.get(0);
	 		
	 		return ret;
	 	}

		
	
		
		 /**
		  * A null or empty name returns an empty list without a request.
		  */
		 public ArrayList queryGroupsByName(String name){
		 		if(name != null && name.equals("") == false)
		 			return queryGroups("name = ?",new String[]{name});
		 		else
		 			return new ArrayList();
		 	}
	
		 /**
		  * False when settings is null or nothing is stored; otherwise true only if :gid: appears
		  * in the stored list.
		  */
		 public boolean isGroupIgnored(String gid)
		 	{
			 boolean isIgnored = false;
		    		if(settings != null){

		    			String ignoredGroups = settings.readState("IgnoredFacebookGroups",(activity == null));
		    			
		    			if(ignoredGroups != null && new String(ignoredGroups).contains(":" + gid + ":") == true)
		    				isIgnored = true;
		    		}
					return isIgnored;
				}
				
		 	public void logError(String msg){
			if(activity != null)
				activity.logMessage(msg);
			if(service != null)
				service.logMessage(msg);
			

		}	

}

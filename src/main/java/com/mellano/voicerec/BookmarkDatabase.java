/*
 * Stores bookmarks in one SQLite table, Bookmark, in BulletProof.db, with insert, update, delete
 * and query methods. Each data method is synchronized, opens its own handle through DatabaseOpener
 * and closes it before returning. Each constructor runs a query that matches no row, because a
 * failed query makes queryBookmarks call onCreate, so the table exists before first use. Log
 * output goes to the activity or service passed in, if any.
 */
package com.mellano.voicerec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

public class BookmarkDatabase extends SQLiteOpenHelper {
	/**
	 * Used only as a log target; the Context constructor sets neither this nor service, so its log
	 * output is dropped.
	 */
	ActivityMain activity;
    BackgroundService service;

	//table name
	static final String BOOKMARK_TABLE_NAME="Bookmark";


	//Columns
	static final String ID="_id";
	static final String NAME="EntryName";
	static final String ENTRY="Entry";
	static final String DATE="EntryDate";		


	public BookmarkDatabase(Context ctx){
		super(ctx,"BulletProof.db",null,1);

		queryBookmarks(ID + " = 0", null); //this makes sure that the table exists
	}	

	public BookmarkDatabase(ActivityMain a){
		super(a,"BulletProof.db",null,1);
		activity=a;
		
		queryBookmarks(ID + " = 0", null); //this makes sure that the table exists
	}

	public BookmarkDatabase(VoiceHost v) {
		super(v.service,"BulletProof.db",null,1);		 
		service=v.service;
		
		queryBookmarks(ID + " = 0", null); //this makes sure that the table exists
	}

	//deletes a single bookmark
	public synchronized int deleteBookmark(String id) {
		// Returns the number of rows deleted, 0 for an unknown id, or -1 for a null id, in which
		// case the database is not opened.
		int n=-1;

		if(id!=null) {
			String whereString = ID + "=?";
			String whereArgs[] = {id};
			
			SQLiteDatabase d=DatabaseOpener.getWritableDatabaseRetry(this);			
			n=d.delete(BookmarkDatabase.BOOKMARK_TABLE_NAME, whereString, whereArgs);
			closeDatabase(d);
		} 

		return n;
	}

	//update a single bookmark
	public synchronized int updateBookmark(String id,String entry,String name,String date) {
		// Null arguments leave their columns unchanged; returns the affected row count, or -1 for
		// a null id.
		int n=-1;
		ContentValues cv=new ContentValues();

		if(entry!=null) {
			cv.put(ENTRY, entry);
		}
		
		if(name!=null) {
			cv.put(NAME, name);
		}
		
		if(date!=null) {
			cv.put(DATE, date);
		}
	
		if(id!=null) {
			String whereString = ID + "=?";
			String whereArgs[] = {id};
			
			SQLiteDatabase d=DatabaseOpener.getWritableDatabaseRetry(this);			
			n=d.update(BookmarkDatabase.BOOKMARK_TABLE_NAME, cv, whereString, whereArgs);
			closeDatabase(d);
		} 

		return n;
	}
	
	//insert a single bookmark
	public synchronized long insertBookmark(String entry,String name,String date) {
		// Returns the new row id, or -1 if the insert fails or throws; the exception goes to
		// logException.
		long rowID=-1;
		ContentValues cv=new ContentValues();

		if(entry!=null) {
			cv.put(ENTRY, entry);
		}
		
		if(name!=null) {
			cv.put(NAME, name);
		}
		
		if(date!=null) {
			cv.put(DATE, date);
		} else {
			// This fixed-width format sorts chronologically as plain text, which the EntryDate
			// ordering in queryBookmarks relies on.
			cv.put(DATE, TextUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss"));
		}

		try{
            SQLiteDatabase d=DatabaseOpener.getWritableDatabaseRetry(this);			
            rowID=d.insert(BookmarkDatabase.BOOKMARK_TABLE_NAME, BookmarkDatabase.ID, cv);
            closeDatabase(d);		
		}catch(Exception ex){
			logException(ex);
		}

		return rowID;
	}

	/**
	 * Each row comes back as a String[] {id, entry, name, date}, matching the columns array order;
	 * rows are distinct and sorted by EntryDate ascending.
	 */
	public synchronized ArrayList queryBookmarks(String whereClause, String args[]) {
		ArrayList al=new ArrayList();
		
        SQLiteDatabase d=DatabaseOpener.getReadableDatabaseRetry(this);
		String [] columns = {ID,ENTRY,NAME,DATE};
		String groupBy =null;
		String having=null;
		Cursor c = null;
		try {
            c = d.query(true, BookmarkDatabase.BOOKMARK_TABLE_NAME, columns,
                    whereClause, args, groupBy, having, DATE, null); 
		}catch(Exception ex) {
			// A failed query is taken to mean the table is missing; closing first hands onCreate a
			// closed handle, so it opens and closes its own writable one, and the caller gets an
			// empty list.
			closeDatabase(d);					
			onCreate(d);

			return al;
		}			

		if(c.moveToFirst()){
			//go through the resultset and make bookmark entries
			while(!c.isAfterLast()){
				String anEntry[] = {c.getString(0),c.getString(1),c.getString(2),c.getString(3)};

				al.add(anEntry);							
				c.moveToNext();
			}			

			c.close();
			closeDatabase(d);
		}else{
			c.close();
			closeDatabase(d);
		}    					
		
		return al;
	}
	
	public void doNothing() {
		
	}

	public void closeDatabase(SQLiteDatabase dZ) {
        try {
            dZ.close();
        } catch (Exception e) {}
	}

	public void logException(Exception ex) {
		if(activity!=null) activity.logException(ex);
		if(service!=null) service.logException(ex);
	}

	public void logMessage(String message) {
		if(activity!=null) activity.logMessage(message);
		if(service!=null) service.logMessage(message);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A closed (or null) handle passed in is replaced by a freshly opened writable one, which is
		// closed again afterwards; an open handle belongs to the helper and is left open.
		boolean reopened = db == null || !db.isOpen();
		if(reopened) db = DatabaseOpener.getWritableDatabaseRetry(this);
		
		try {
			db.execSQL("CREATE TABLE " + BOOKMARK_TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY , " + NAME + " TEXT, " + ENTRY + " TEXT, " + DATE + " TEXT)");
			if(reopened) closeDatabase(db);
		} catch(Exception e) {
		 	//could be that the table already exists
			if(reopened) closeDatabase(db);			 			 
		}		 

		return;
	}
	
  /**
   * Left empty, so raising the version passed to super changes no schema.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  		 
  }
}

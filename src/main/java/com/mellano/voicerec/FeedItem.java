/*
 * Holds the data for one feed or list entry, tied to its owning ActivityMain; the constructor
 * fills the display fields and leaves the others empty or zero.
 */
package com.mellano.voicerec;

public class FeedItem {
	public String value;
	String source;
	String extra;
	String hint;
	int count;
	int uid;
	int level;
	public int mode;
	final ActivityMain parent;
	String key;
	String text;
	String alias;
	public boolean visible;
	int priority;
	String tag;
	String label;
	String detail;
	int position;
	boolean enabled;
	
	public FeedItem(ActivityMain parent, String label, String value, String extra, int priority, String tag, int level, int position) {
		this.parent = parent;
		mode = 0;
		// Each construction takes the next value of the static counter ActivityMain.nextItemId, so
		// ids rise by one per item created.
		uid = ActivityMain.nextItemId++;
		this.label = label;
		// The constructor argument named extra goes into detail and the one named value goes into
		// hint, while the fields extra and value start as null.
		this.detail = extra;
		this.priority = priority;
		this.tag = tag;
		this.level = level;
		this.position = position;
		this.text = "";
		this.hint = value;
		this.count = 0;
		this.source = null;
		this.extra = null;
		this.value = null;
	}
}

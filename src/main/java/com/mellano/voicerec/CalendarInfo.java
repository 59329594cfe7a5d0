package com.mellano.voicerec;

/**
 * A calendar the user can write to: a local calendar of the Android provider, or an Exchange
 * calendar, which also carries the settings row of the e-mail account it is reached through.
 */
public class CalendarInfo {

	public String name;
	public String id;
	public String[] account;		//EmailAccountDb row of an Exchange calendar, null for a local one

	public CalendarInfo(String name, String id) {
		this(name, id, null);
	}

	public CalendarInfo(String name, String id, String[] account) {
		this.name = name;
		this.id = id;
		this.account = account;
	}
}

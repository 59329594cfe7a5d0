package com.mellano.voicerec;

/**
 * What LocationCheckReceiver remembers about one location reminder between polls.
 */
class RecordInfo {
	/** The reminder's id in ReminderDatabase. */
	final String id;
	/** The reminder row as ReminderDatabase returns it (9 columns). */
	String[] recipients = new String[9];
	/** Set once the reminder has fired; cleared again when it resets. */
	boolean enabled = false;
	/** Set while the device is approaching the place (the "close" stage). */
	boolean active = false;
	/** Time (ms) after which a fired reminder expires, or 0. */
	long timestamp = 0;
	/** The distance to the place at the last poll, in metres (0 until measured). */
	float accuracy = 0;
	/** The average speed at the last poll, in metres per second. */
	double distance = 0;

	RecordInfo(String id) {
		this.id = id;
		recipients[0] = id;
	}
}

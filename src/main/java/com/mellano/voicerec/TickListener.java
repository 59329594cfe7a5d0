/*
 * AlarmPlayerHandler calls this once per alarm timeout, before the alarm is snoozed or dismissed.
 */
package com.mellano.voicerec;

interface TickListener {
	public void tick();
}

/*
 * Timer task that disables the calendar update grammar for its CalendarMode when it fires.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class ResetTimerTask extends TimerTask {
	final CalendarMode owner;
	
    public ResetTimerTask(CalendarMode o) {
            owner = o;
    }
    @Override
    public void run() {
            owner.parser.setGrammarEnabled(owner.self, CalendarMode.calendarUpdateRule, false);
    }
}

/*
 * Posted to the UI thread by AlarmMonitorTask. The flag is set before canPrompt is checked, so
 * later runs skip the prompt while the flag stays set, even if this run showed nothing.
 */
package com.mellano.voicerec;

class StopAlarmPrompt implements Runnable {
    final AlarmMonitorTask owner;

    StopAlarmPrompt(AlarmMonitorTask alarmmonitortask) {
        super();
        owner = alarmmonitortask;
    }

    @Override
    public void run() {
        if (!ActivityMain.alarmPromptShown) {
            ActivityMain.alarmPromptShown = true;
            if (owner.activity.canPrompt()) {
                // close the active task first
                if (owner.activity.isTaskActive()) {
                    // An active task is closed before the stop-alarm prompt is shown.
                    owner.activity.closeTask();
                }
                owner.activity.interrupted = false;

                owner.activity.promptStopAlarm();
            }

        }
    }
}

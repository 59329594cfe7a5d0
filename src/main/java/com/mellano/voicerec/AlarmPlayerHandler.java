/*
 * Runs AlarmPlayer's delayed messages on the thread that created the handler. Code 1000 is the
 * auto-timeout queued by scheduleTimeout. Code 1001 wakes the screen and starts playback, using
 * the Context in msg.obj and the delay in msg.arg1.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

class AlarmPlayerHandler extends Handler {
    final AlarmPlayer owner;

    AlarmPlayerHandler(AlarmPlayer alarmplayer) {
        super();
        owner = alarmplayer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                // listner to send out tick updates
                if (owner.listener != null) {
                    owner.listener.tick();
                }
                // ticks counts timeouts for this player. The first four snooze, and the fifth and
                // any later one dismiss. For example, when ticks reaches 5, stop runs with snooze
                // false and the reminder is cleared.
                owner.ticks++;
                // stop the alarm for now
                if (owner.ticks < 5) {
                    // snooze the reminder/alarm/event
                    owner.stop(owner.activity, true);
                } else {
                    // clear the reminder because the user has
                    // totally missed it
                    owner.stop(owner.activity, false);
                }

                break;
            case 1001:
                owner.activity.setSleeping(false);

                // The flags are added before play so the alarm can show over the lock screen;
                // AlarmPlayer.stop clears the same three flags.
                owner.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                owner.play((Context) msg.obj, msg.arg1);
                break;
            default:
                break;
        }
    }
}

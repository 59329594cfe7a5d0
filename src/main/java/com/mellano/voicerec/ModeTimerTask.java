/*
 * Timer job that has its FriendsList owner reload grammar asynchronously whenever the timer fires.
 */
package com.mellano.voicerec;

import java.util.TimerTask;

public class ModeTimerTask extends TimerTask {
   final FriendsList owner;

   public ModeTimerTask(FriendsList owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      this.owner.reloadGrammarAsync();
   }
}

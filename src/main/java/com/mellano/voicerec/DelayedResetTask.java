/*
 * Background job that sleeps about three seconds, ignoring any interruption, then switches the
 * owner's parent to mode 10041.
 */
package com.mellano.voicerec;

class DelayedResetTask implements Runnable {
   final PostSender owner;

   DelayedResetTask(PostSender owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      try {
         Thread.sleep(3000L);
      } catch (Exception ignored) {
      }

      this.owner.parent.switchMode(10041);
   }
}

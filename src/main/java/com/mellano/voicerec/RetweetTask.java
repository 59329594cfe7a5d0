/*
 * Background job that retweets by numeric id, speaks response 18 on a positive result or 17
 * otherwise, then switches to mode 10041.
 */
package com.mellano.voicerec;

class RetweetTask implements Runnable {
   final PostSender owner;
   private final String tweetId;

   RetweetTask(PostSender owner, String tweetId) {
      this.owner = owner;
      this.tweetId = tweetId;
   }

   @Override
   public void run() {
      String finishMsg;

      // Long.parseLong throws on a non-numeric id, which ends the thread before any speech or mode
      // switch.
      if(this.owner.parent.twitterClient.retweet(Long.parseLong(this.tweetId)) <= 0) {
         this.owner.println("failed retweet:" + this.tweetId);
         finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 17);
         this.owner.parent.speak(finishMsg, 0);
      } else {
         finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 18);
         this.owner.parent.speak(finishMsg, 0);
      }

      this.owner.parent.switchMode(10041);
   }
}

/*
 * Background job that sends the collected post and speaks the outcome. When replyToId and
 * replyToUser are both null, it posts a new tweet via postTweet; otherwise it uses postReply, so a
 * post addressed to a selected friend also takes that path. A result of zero or less counts as
 * failure (response 6) and anything else as success (response 5). The mode switches to 10041 after
 * either outcome.
 */
package com.mellano.voicerec;

class PostTask implements Runnable {
   final PostSender owner;
   private final String replyToId;
   private final String replyToUser;
   private final String tweetText;
   private final String description;

   PostTask(PostSender owner, String replyToId, String replyToUser, String tweetText, String description) {
      this.owner = owner;
      this.replyToId = replyToId;
      this.replyToUser = replyToUser;
      this.tweetText = tweetText;
      this.description = description;
   }

   @Override
   public void run() {
      if(this.replyToId == null && this.replyToUser == null) {
         if(this.owner.parent.twitterClient.postTweet(this.tweetText) <= 0) {
            this.owner.println("failed post:" + this.description + ":" + this.replyToId + ":" + this.tweetText);
            String finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 6).replace("&commentType", this.owner.postType);
            this.owner.parent.speak(finishMsg, 0);
         } else {
            // History is logged only for a plain new tweet, and only when description, the fifth
            // constructor argument, is also null.
            if(this.description == null && this.replyToId == null) {
               this.owner.logHistory("post a new tweet", "post a new tweet");
            }

            String finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 5).replace("&commentType", this.owner.postType);
            this.owner.parent.speak(finishMsg, 0);
         }
      } else if(this.owner.parent.twitterClient.postReply(this.replyToId, this.replyToUser, this.tweetText) <= 0) {
         this.owner.println("failed reply:" + this.description + ":" + this.replyToId + ":" + this.tweetText);
         String finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 6).replace("&commentType", this.owner.postType);
         this.owner.parent.speak(finishMsg, 0);
      } else {
         String finishMsg = this.owner.getResponse(this.owner.modeName + "/" + this.owner.modeName, 5).replace("&commentType", this.owner.postType);
         this.owner.parent.speak(finishMsg, 0);
      }

      this.owner.parent.switchMode(10041);
   }
}

/*
 * UI-thread job that opens the owner's edit dialog, passing host and the owner's entry parts
 * joined into one text.
 */
package com.mellano.voicerec;

class ConfirmDisplayTask implements Runnable {
   final PostSender owner;
   private final PostSender host;

   ConfirmDisplayTask(PostSender owner, PostSender host) {
      this.owner = owner;
      this.host = host;
   }

   @Override
   public void run() {
      this.owner.parent.showEditDialog(true, this.host, TextUtil.joinParts(this.owner.entryParts));
   }
}

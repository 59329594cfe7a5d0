package com.mellano.voicerec;

/**
 * The Twitter posting mode under the name its callers use (RecognizerManager builds it,
 * TwitterFeedMode casts parent.twitterMode to it). PostSender holds all of its work.
 */
public class TwitterMode extends PostSender {

   public TwitterMode(ActivityMain host, RecognitionManager parser) {
      super(host, parser);
   }

   public TwitterMode(VoiceHost host, RecognitionManager parser) {
      super(host, parser);
   }
}

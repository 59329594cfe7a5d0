package com.mellano.voicerec;

/**
 * The Twitter friends mode ("TwitterFriends", 10040) under the name the recognizer manager and the
 * Twitter feed use.
 */
public class TwitterFriendsMode extends FriendsList {

	public TwitterFriendsMode(ActivityMain mainActivity, RecognitionManager theGrammars) {
		super(mainActivity, theGrammars);
	}

	public TwitterFriendsMode(VoiceHost service, RecognitionManager theGrammars) {
		super(service, theGrammars);
	}
}

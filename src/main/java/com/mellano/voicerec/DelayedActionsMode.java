package com.mellano.voicerec;

/**
 * The name RecognizerManager builds the contacts mode by; see DelayedActions.
 */
public class DelayedActionsMode extends DelayedActions {

	public DelayedActionsMode(ActivityMain arm, RecognitionManager rec) {
		super(arm, rec);
	}

	public DelayedActionsMode(VoiceHost vh, RecognitionManager rec) {
		super(vh, rec);
	}
}

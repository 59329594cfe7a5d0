package com.mellano.voicerec;

/**
 * The contacts mode under the name the hosts keep it by (delayedActions): GroupMode and MeetMode
 * use its delayed contact-list rebuild (reset), queued detail display (queueAction), the
 * detail actions and rebuildContactList.
 */
public class DelayedActions extends ContactMode {

	public DelayedActions(ActivityMain arm, RecognitionManager rec) {
		super(arm, rec);
	}

	public DelayedActions(VoiceHost vh, RecognitionManager rec) {
		super(vh, rec);
	}
}

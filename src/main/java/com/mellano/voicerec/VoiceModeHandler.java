package com.mellano.voicerec;

import android.view.View;

/**
 * A voice mode with screen controls: VoiceMode under the name many modes extend, with the same
 * two constructors (the activity's, and the service's VoiceHost one).
 */
public class VoiceModeHandler extends VoiceMode {
	public VoiceModeHandler(ActivityMain parent, RecognitionManager parser) {
		super(parent, parser);
	}

	public VoiceModeHandler(VoiceHost service, RecognitionManager parser) {
		super(service, parser);
	}

	/**
	 * A view on the activity's screen, where the mode's controls are; null for a mode built in the
	 * background service, which has no screen.
	 */
	public View findViewById(int id) {
		return parent == null ? null : parent.findViewById(id);
	}
}

package com.mellano.voicerec;

import java.util.ArrayList;

/**
 * Shared state of the service's recognition passes: a cancel request that stops the pass in
 * progress, and the set of modes a pass may try (all of them unless allModesActive is off).
 */
public class RecognitionState {
	/** The manager whose modes the passes run through. */
	public RecognizerManager recognizer;
	/** Set to stop the pass in progress; the pass clears it when it stops. */
	public volatile boolean cancelRequested = false;
	public boolean allModesActive = true;
	/** The modes tried while allModesActive is off. */
	public ArrayList activeModes = new ArrayList();

	public RecognitionState(RecognizerManager recognizer) {
		this.recognizer = recognizer;
	}

	public RecognitionState() {
	}
}

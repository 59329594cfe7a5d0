package com.mellano.voicerec;

import java.util.Date;

/**
 * The job object of the "Recognition" system job (AVXSubsystemMgr.startSubsystem, object name
 * "RecognitionService"): the job stands for the background service's speech recognizer, which
 * is its result, so the job engine can list it and hand it out by name.
 */
public class VoiceRecognitionService {
	AVXSubsystemMgr subsystemManager; // Reference to the subsystem manager (parent)
	AVXJob job; // Job that is running
	RecognizerManager recognizer; // The background service's recognizer

	public VoiceRecognitionService(AVXSubsystemMgr subsystemManager, AVXJob job) {
		this.subsystemManager = subsystemManager;
		this.job = job;
		recognizer = BackgroundService.appDatabase;
		job.setResult(this);
		job.transitionStatus(4);
		job.appendOutput("Recognition service started on " + (new Date()).toString()
				+ (recognizer == null ? " before the recognizer was created" : ""));
	}
}

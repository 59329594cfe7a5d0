/*
 * Runs the manager's init on the background thread that startInitThread creates.
 */
package com.mellano.voicerec;

class InitRunnable implements Runnable {
	final RecognizerManager manager;

	InitRunnable(RecognizerManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.init();
	}
}

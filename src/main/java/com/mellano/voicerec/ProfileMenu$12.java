/*
 * Runnable that prepares the parent's profile list, waits 500 ms with any exception ignored, then
 * has the menu show the profiles.
 */
package com.mellano.voicerec;

class ProfileMenu$12 implements Runnable {
	final ProfileMenu owner;

	ProfileMenu$12(ProfileMenu owner) {
	  this.owner = owner;
	}

	public void run() {
		owner.parent.prepareProfileList();
		try { Thread.sleep(500); } catch (Exception ignore) {}
		owner.showProfiles();
	}
}

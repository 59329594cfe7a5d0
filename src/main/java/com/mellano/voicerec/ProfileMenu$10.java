/*
 * Runnable that has the menu's parent activity show the screen stored in the static
 * ActivityMain.currentScreen.
 */
package com.mellano.voicerec;

class ProfileMenu$10 implements Runnable {
	final ProfileMenu owner;

	ProfileMenu$10(ProfileMenu owner) {
	  this.owner = owner;
	}

	public void run() {
		owner.parent.showScreen(ActivityMain.currentScreen);
	}
}

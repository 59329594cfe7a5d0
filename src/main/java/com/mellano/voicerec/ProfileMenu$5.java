/*
 * Runnable that sets the parent activity's window to the layout parameters captured when it was
 * created for the owning ProfileMenu.
 */
package com.mellano.voicerec;

import android.view.WindowManager;

class ProfileMenu$5 implements Runnable {
	final ProfileMenu owner;
	private final WindowManager.LayoutParams params;

	  ProfileMenu$5(ProfileMenu owner, WindowManager.LayoutParams params) {
		  this.owner = owner;
	      this.params = params;
	  }
	  public void run() {
	        owner.parent.getWindow().setAttributes(params);
	  }
	}

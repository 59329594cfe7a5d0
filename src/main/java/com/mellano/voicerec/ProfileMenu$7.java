/*
 * Attaches the menu's adapter view to the upper or lower menu layout and shows it, or detaches it
 * and hides the layout.
 */
package com.mellano.voicerec;

import android.view.View;
import android.widget.LinearLayout;

class ProfileMenu$7 implements Runnable {
	final ProfileMenu owner;
	private final int position;
	private final boolean visible;

	ProfileMenu$7(ProfileMenu owner, int position, boolean visible) {
	  this.owner = owner;
	  this.position = position;
	  this.visible = visible;
	}

	public void run() {
		try {
			LinearLayout menuLayout;
	  		// Position 0 selects the upper layout, and any other value selects the lower one.
	  		if (position == 0) {
	  			menuLayout = ((LinearLayout)owner.parent.findViewById(ViewIds.upperMenuLayout));
	  		} else {
	  			menuLayout = ((LinearLayout)owner.parent.findViewById(ViewIds.lowerMenuLayout));
	  		}
			if (visible) {	
				owner.adapter.setPosition(position);
				menuLayout.addView(owner.adapter);
	    		menuLayout.setVisibility(View.VISIBLE);
			} else {
				menuLayout.removeView(owner.adapter);
				// Hiding also drops the menu's adapter reference, so showing the menu again needs
				// a new adapter.
				owner.adapter = null;
	    		menuLayout.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			// On any failure, such as a missing layout or a null adapter, the adapter reference is
			// cleared.
			owner.adapter = null;
		}
	}
}

package com.mellano.voicerec;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The settings menu bar ProfileMenu shows in the upper or lower menu layout of the main screen.
 */
public class MenuBar extends LinearLayout {
	int position;

	public MenuBar(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * 0 places the bar in the upper layout, its buttons aligned to the top; any other value in the
	 * lower layout, aligned to the bottom.
	 */
	public void setPosition(int position) {
		this.position = position;
		setGravity(position == 0 ? Gravity.TOP : Gravity.BOTTOM);
	}
}

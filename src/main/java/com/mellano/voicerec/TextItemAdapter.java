/*
 * Feeds a list view one checked text row per string of the array, scaling text size and row height
 * from the activity's current font setting.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class TextItemAdapter extends BaseAdapter {

	private String[] items;
	private LayoutInflater inflater;
	private ActivityMain activity;
	/**
	 * Captured once from the first inflated row and shared by all instances, it is the base every
	 * row is scaled from, so scalings never compound.
	 */
	private static float cachedTextSize = 0;
	


	public TextItemAdapter(Context context, String[] subjectList) {
		
		items = subjectList;

		// The context must be an ActivityMain; any other context throws ClassCastException here.
		activity = (ActivityMain) context;
		
		 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		
		 return items.length;
	}

	@Override
	public Object getItem(int position) {
		
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int fontSize = activity.fontSize;
		
		if (activity.useAltFontSize())
			fontSize = activity.altFontSize;
		
			// A fresh row is inflated on every call, so each row starts at the layout's text size.
			View textView = inflater.inflate(LayoutIds.checkedListItem, null);
			
			CheckedTextView tvt = (CheckedTextView) textView.findViewById(ViewIds.checkedItemText);
			
			if (tvt != null) {

				tvt.setText((String) getItem(position));
				
				if (cachedTextSize == 0)
					cachedTextSize = tvt.getTextSize();
				
				// scale relative to a base font size of 8
				tvt.setTextSize(TypedValue.COMPLEX_UNIT_PX, cachedTextSize * (fontSize / 8f));
	
				// Example: fontSize 12 gives a factor of 1.5, so text is 1.5 times the base size
				// and the minimum height is 90 px.
				tvt.setMinHeight((int) (60f * (fontSize / 8f)));
				
			}

			return textView;
		
	}
	


}

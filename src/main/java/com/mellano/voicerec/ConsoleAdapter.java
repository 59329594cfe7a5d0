/*
 * Keeps the console's ConsoleLine list for a list view. addLine and removeLines edit the list and
 * then call notifyDataSetChanged. getView shows each line's joined tokens in a padded TextView
 * coloured by the line's type.
 */
package com.mellano.voicerec;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The console's lines: job lines in white, subsystem status in green, queue lines in yellow.
 */
public class ConsoleAdapter extends BaseAdapter {
	private final ConsoleActivity activity;
	private final ArrayList lines = new ArrayList();

	public ConsoleAdapter(ConsoleActivity activity) {
		this.activity = activity;
	}

	public void addLine(int position, ConsoleLine line) {
		// An out-of-range position appends, so with 3 lines both -1 and 7 insert at index 3.
		if (position < 0 || position > lines.size()) position = lines.size();
		lines.add(position, line);
		notifyDataSetChanged();
	}

	/** Removes count lines from start (fewer when the list ends first). */
	public void removeLines(int start, int count) {
		// Each removal shifts the later lines down, so removing at start again takes the next
		// line; with 5 lines, start 3 and count 4 remove only 2.
		for (int i = 0; i < count && start >= 0 && start < lines.size(); i++) lines.remove(start);
		notifyDataSetChanged();
	}

	public ConsoleLine getLine(int index) {
		return (ConsoleLine) lines.get(index);
	}

	public int getCount() {
		return lines.size();
	}

	public Object getItem(int position) {
		return lines.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a recycled TextView is reused; any other view is replaced by a new TextView.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		ConsoleLine line = getLine(position);
		view.setText(line.getText());
		view.setPadding(8, 4, 8, 4);
		if (line.type == 2) view.setTextColor(Color.GREEN);
		else if (line.type == 3) view.setTextColor(Color.YELLOW);
		else view.setTextColor(Color.WHITE);
		return view;
	}
}

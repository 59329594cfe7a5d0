package com.mellano.voicerec;

import java.util.ArrayList;

/**
 * One line of the job console: its text (as tokens, one per field of the engine's report line),
 * its type (1 a job, 2 a subsystem status, 3 a queue), a link text and an id.
 */
public class ConsoleLine {
	final ConsoleActivity activity;
	public ArrayList tokens;
	public int type;
	public String link;
	public int id;

	public ConsoleLine(ConsoleActivity activity, String text, int type, String link, int id) {
		this.activity = activity;
		this.type = type;
		this.link = link;
		this.id = id;
		tokens = new ArrayList();
		if (text != null) {
			for (String part : text.split("[\n" + AVXQuery.getDelimiter() + "]")) tokens.add(part);
		}
	}

	/** The tokens (the fields of the line) joined with " | ", as the console shows them. */
	public String getText() {
		StringBuilder text = new StringBuilder();
		for (Object token : tokens) {
			if (text.length() > 0) text.append(" | ");
			text.append(token);
		}
		return text.toString();
	}
}

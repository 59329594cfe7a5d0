/*
 * Holds a label, start and end positions and a VoiceMode value, plus the owning activity; it has
 * no behavior of its own.
 */
package com.mellano.voicerec;

public class ListEntry {
	final ActivityMain activity;

	public int startPos, endPos;
	public VoiceMode player;
	public String label;

	public ListEntry(ActivityMain activity, int startPos, int endPos,
			VoiceMode player, String label) {
		this.activity = activity;
		this.startPos = startPos;
		this.endPos = endPos;
		this.player = player;
		this.label = label;
	}
}

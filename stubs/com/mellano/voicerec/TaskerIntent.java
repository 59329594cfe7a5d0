// Stand-in for Tasker's TaskerIntent (helper class apps copy in to drive Tasker).
package com.mellano.voicerec;

import android.content.Intent;

/**
 * Stand-in for Tasker's TaskerIntent (the helper class apps copy in to drive the Tasker app,
 * net.dinglisch.android.tasker): a broadcast Intent asking Tasker to run the named task with
 * numbered parameters, and the Intent that opens Tasker's task picker.
 */
public class TaskerIntent extends Intent {

	static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
	static final String ACTION_TASK = TASKER_PACKAGE + ".ACTION_TASK";
	static final String ACTION_TASK_SELECT = TASKER_PACKAGE + ".ACTION_TASK_SELECT";
	static final String EXTRA_TASK_NAME = "task_name";
	static final String EXTRA_PARAMETER_PREFIX = "par";

	private int parameterCount = 0;

	/** A request to run the task of that name. */
	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_TASK_NAME, taskName);
	}

	/** Adds the next parameter: the first is sent as %par1, the second as %par2, and so on. */
	public TaskerIntent addParameter(String value) {
		parameterCount++;
		putExtra(EXTRA_PARAMETER_PREFIX + parameterCount, value);
		return this;
	}

	/** The Intent that opens Tasker's task picker; the picked task's name is the result data. */
	public static Intent c() {
		return new Intent(ACTION_TASK_SELECT);
	}
}

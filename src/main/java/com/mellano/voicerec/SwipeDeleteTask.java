package com.mellano.voicerec;

/**
 * Deletes the swiped row by its database key, then marks the list text as deleted.
 */
class SwipeDeleteTask implements Runnable {
	
	final ShortcutsMode owner;

	private final int rowIndex, rowId;

	private final String rowName;
	
	SwipeDeleteTask(ShortcutsMode owner, int rowIndex, int rowId, String rowName){
		this.owner = owner;
		this.rowIndex = rowIndex;
		this.rowId = rowId;
		this.rowName = rowName;
	}
	
	public void run() {   

		// rowIndex must still match shortcutRows when the thread runs.
		String[] rowData = (String[]) owner.shortcutRows.get(rowIndex);

		owner.deleteShortcut(rowData[0]);
		owner.parent.setListItemText(rowId, rowName+" (deleted)");
	}
}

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

		// rowIndex is a position in the shown list, whose rows are shownRows.
		String[] rowData = (String[]) owner.shownRows.get(rowIndex);

		owner.deleteShortcut(rowData[0]);
		owner.parent.setListItemText(rowId, rowName+" (deleted)");
	}
}

/*
 * Marks the memo at index complete through applyUpdateAction, setting selectedMemo only for the
 * call, then relabels the list item " (deleted)"; it always treats the item as a memo, whatever
 * the type.
 */
package com.mellano.voicerec;

class CalendarMode$2 implements Runnable {
    final CalendarMode owner;
    private final String type;
    private final int index;
    private final int position;
    private final String name;

    CalendarMode$2(CalendarMode calendarMode, String s, int i, int i1, String s1) {
        owner = calendarMode;
        type = s;
        index = i;
        position = i1;
        name = s1;
    }

    public void run() {
        owner.category = type;
        owner.selectedMemo = (String[]) owner.entries.get(index);
        owner.applyUpdateAction("complete", "CalendarUpdateOptions");
        owner.selectedMemo = null;
        owner.parent.setListItemText(position, (new StringBuilder(String.valueOf(name))).append(" (deleted)").toString());
    }
}

/*
 * Deletes one calendar item picked from a list: it copies the entry at index into the owner's
 * selected field matching type, sets the owner's category, applies the "delete" update action,
 * marks the list item " (deleted)", then clears that selection. Any exception ends the run
 * silently and can leave the selection set.
 */
package com.mellano.voicerec;

class CalendarMode$1 implements Runnable {
    final CalendarMode owner;
    private final String type;
    private final int index;
    private final int position;
    private final String name;

    CalendarMode$1(CalendarMode calendarMode, String s, int i, int i1, String s1) {
        owner = calendarMode;
        type = s;
        index = i;
        position = i1;
        name = s1;
    }

    public void run() {
        try {
            if (type.equals("Memo"))
                owner.selectedMemo = (String[]) owner.entries.get(index);
            else if (type.equals("Diary"))
                owner.selectedDiary = (String[]) owner.entries.get(index);
            else if (type.equals("Expense"))
                owner.selectedExpense = (String[]) owner.entries.get(index);
            else if (type.equals("Event"))
                owner.selectedEvent = (CalendarEvent) owner.events.get(index);
            // applyUpdateAction works from category and the selected field, so both are set before
            // it runs.
            owner.category = type;
            owner.applyUpdateAction("delete", "CalendarUpdateOptions");
            owner.parent.setListItemText(position, (new StringBuilder(String.valueOf(name))).append(" (deleted)").toString());
            // Clears the selection so a later action does not act on the deleted item again.
            if (type.equals("Memo"))
                owner.selectedMemo = null;
            else if (type.equals("Diary"))
                owner.selectedDiary = null;
            else if (type.equals("Expense"))
                owner.selectedExpense = null;
            else if (type.equals("Event"))
                owner.selectedEvent = null;
        }
        catch (Exception e) {
            return;
        }
    }
}

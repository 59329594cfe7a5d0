/*
 * Runs on its own thread and passes the stored swipe-left action to processResults as a one-item
 * list at index 0.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

class SwipeLeftCommand implements Runnable {
    final SwipeListener owner;
    private final String swipeLeftAction;

    SwipeLeftCommand(SwipeListener swipelistener, String s) {
        super();
        owner = swipelistener;
        swipeLeftAction = s;
    }

    @Override
    public void run() {
        ArrayList arraylist = new ArrayList();
        arraylist.add(swipeLeftAction);
        owner.activity.processResults(arraylist, 0);
    }
}

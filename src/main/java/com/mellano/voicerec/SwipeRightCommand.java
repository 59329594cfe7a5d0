/*
 * Runs on its own thread and passes the stored swipe-right action to processResults as a one-item
 * list at index 0.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

class SwipeRightCommand implements Runnable {
    final SwipeListener owner;
    private final String swipeRightAction;

    SwipeRightCommand(SwipeListener swipelistener, String s) {
        super();
        owner = swipelistener;
        swipeRightAction = s;
    }

    @Override
    public void run() {
        ArrayList arraylist = new ArrayList();
        arraylist.add(swipeRightAction);
        owner.activity.processResults(arraylist, 0);
    }
}

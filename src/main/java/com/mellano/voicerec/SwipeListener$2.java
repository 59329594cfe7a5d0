package com.mellano.voicerec;

import java.util.ArrayList;

/**
 * Sends the swipe-right command to processResults as if it were a single recognised phrase.
 */
class SwipeListener$2 implements Runnable {
    final SwipeListener owner;
    private final String val$swipeRightAction;

    SwipeListener$2(SwipeListener swipelistener, String s) {
        super();
        owner = swipelistener;
        val$swipeRightAction = s;
    }

    @Override
    public void run() {
        ArrayList arraylist = new ArrayList();
        arraylist.add(val$swipeRightAction);
        owner.activity.processResults(arraylist, 0);
    }
}

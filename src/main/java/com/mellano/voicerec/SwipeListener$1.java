package com.mellano.voicerec;

import java.util.ArrayList;

/**
 * Sends the swipe-left command to processResults as if it were a single recognised phrase.
 */
class SwipeListener$1 implements Runnable {
    final SwipeListener owner;
    private final String val$swipeLeftAction;

    SwipeListener$1(SwipeListener swipelistener, String s) {
        super();
        owner = swipelistener;
        val$swipeLeftAction = s;
    }

    @Override
    public void run() {
        ArrayList arraylist = new ArrayList();
        arraylist.add(val$swipeLeftAction);
        owner.activity.processResults(arraylist, 0);
    }
}

/*
 * Turns horizontal flings into stored text commands while swiping is enabled and unlocked. A fling
 * must stay within the allowed vertical drift and be mostly horizontal. The list row under its
 * start point is offered to swipeListRow first. Otherwise the SwipeLeft or SwipeRight action runs
 * on a new thread through processResults. onFling always returns false.
 */
package com.mellano.voicerec;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeListener extends GestureDetector.SimpleOnGestureListener {
    final ActivityMain activity;

    SwipeListener(ActivityMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (ActivityMain.swipeEnabled != false && ActivityMain.swipeLocked != true) {
            if (e1 != null && e2 != null) {
                // Rejects flings whose vertical drift is larger than swipeMaxOffPath.
                if (Math.abs(e1.getY() - e2.getY()) > activity.swipeMaxOffPath) {
                    return false;
                }

                // A swipeMaxOffPath of zero disables swipes. The horizontal-to-vertical ratio must
                // be at least 5: dx 200 and dy 30 gives 6.7 and passes, while dy 50 gives 4 and
                // fails. With dy 0, float division gives infinity, which passes.
                if (activity.swipeMaxOffPath == 0 || (Math.abs((e1.getX() - e2.getX()) / (e1.getY() - e2.getY())) < 5)) {
                    return false;
                }

                if (activity.db != null) {

                    String swipeLeftAction = activity.db.getState("SwipeLeft");
                    // A missing setting gets a default, and the default is saved to the profile so
                    // later reads find it.
                    if (swipeLeftAction == null) {
                        swipeLeftAction = "clear conversation";
                        activity.db.setProfileValue("SwipeLeft", "clear conversation");
                    }
                    String swipeRightAction = activity.db.getState("SwipeRight");
                    if (swipeRightAction == null) {
                        swipeRightAction = "ignore";
                        activity.db.setProfileValue("SwipeRight", "ignore");

                    }
                    // LEFT SWIPE
                    if ((e1.getX() - e2.getX()) > activity.swipeMinDistance && activity.swipeMinDistance > 0 && Math.abs(velocityX) > activity.swipeMinVelocity && activity.swipeMinVelocity > 0) {
                        // The list row under the start point is passed to swipeListRow; when that
                        // call returns true, the stored action is skipped.
                        int pos = activity.listView.pointToPosition((int) e1.getX(), (int) e1.getY());

                        // A left swipe needs the start x minus the end x to exceed
                        // swipeMinDistance, and the horizontal speed to exceed swipeMinVelocity,
                        // with both thresholds positive. With a distance of 100, moving from x 400
                        // to x 250 is 150 and counts. An empty action or "ignore" runs nothing and
                        // leaves lastSwipeTime unchanged.
                        if (!ActivityMain.swipeListRow(activity, pos, "LEFT") && !swipeLeftAction.equals("") && !swipeLeftAction.equals("ignore")) {
                            new Thread(new SwipeLeftCommand(this, swipeLeftAction)).start();
                            activity.lastSwipeTime = System.currentTimeMillis();
                        }
                    }

                    // RIGHT SWIPE
                    else if ((e2.getX() - e1.getX()) > activity.swipeMinDistance && activity.swipeMinDistance > 0 && Math.abs(velocityX) > activity.swipeMinVelocity && activity.swipeMinVelocity > 0) {

                        // Same row lookup at the start point as the left swipe, with the distance
                        // measured the other way.
                        int pos = activity.listView.pointToPosition((int) e1.getX(), (int) e1.getY());

                        if (!ActivityMain.swipeListRow(activity, pos, "RIGHT") && !swipeRightAction.equals("") && !swipeRightAction.equals("ignore")) {

                            new Thread(new SwipeRightCommand(this, swipeRightAction)).start();
                            activity.lastSwipeTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
        return false;
    }
}

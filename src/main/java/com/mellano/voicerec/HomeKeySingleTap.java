/*
 * Waits one second on its own thread, then runs the home-key action only if no second press was
 * recorded in the meantime. A quick second press therefore suppresses the single-tap action.
 */
package com.mellano.voicerec;

class HomeKeySingleTap implements Runnable {
    final HomeKeyTask owner;
    private final String action;

    HomeKeySingleTap(HomeKeyTask homekeytask, String s) {
        super();
        owner = homekeytask;
        action = s;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception exception) {
        }
        if (!owner.activity.homeKeyPressedAgain) {
            owner.activity.performHomeKeyAction(action);
        }
    }
}

package com.mellano.voicerec;

/**
 * Runs a single-tap home-key action after a one second wait on its own thread.
 */
class HomeKeyTask$1 implements Runnable {
    final HomeKeyTask owner;
    private final String val$action;

    HomeKeyTask$1(HomeKeyTask homekeytask, String s) {
        super();
        owner = homekeytask;
        val$action = s;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000L);
        } catch (Exception exception) {
        }
        // A second press during the wait cancels the single-tap action.
        if (!owner.activity.homeKeyPressedAgain) {
            owner.activity.performHomeKeyAction(val$action);
        }
    }
}

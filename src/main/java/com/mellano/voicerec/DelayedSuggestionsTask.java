/*
 * Background job started when the spoken last name finishes first-time setup. It waits 25 s,
 * blocks other prompts, shows the initial suggestion list (picks go back to the owner as
 * "InitialItems"), and allows prompts again 20 s later.
 */
package com.mellano.voicerec;

class DelayedSuggestionsTask implements Runnable {
    final SetupMode setupMode;
    private final VoiceModeHandler owner;

    DelayedSuggestionsTask(SetupMode setupMode, VoiceModeHandler owner) {
        this.setupMode = setupMode;
        this.owner = owner;
    }

    public void run() {
        try {
            Thread.sleep(25000L);
        } catch(Exception e) {

        }

        ActivityMain.promptsAllowed = false;
        String prompt = setupMode.getResponse(setupMode.modeName + "/InitialSuggestionList", -3);
        setupMode.parent.showSuggestionList(prompt, 7, owner, "InitialItems");
        try {
            Thread.sleep(20000L);
        } catch(Exception e) {

        }
        ActivityMain.promptsAllowed = true;
    }
}

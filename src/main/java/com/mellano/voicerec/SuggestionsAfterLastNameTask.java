/*
 * Background job started when a last name picked from the list finishes first setup. After 35 s it
 * shows the initial suggestion list (picks go back to the owner as "InitialItems") and allows
 * prompts 10 s later; it never blocks them.
 */
package com.mellano.voicerec;

class SuggestionsAfterLastNameTask implements Runnable {
    final SetupMode setupMode;
    private final VoiceModeHandler owner;

    SuggestionsAfterLastNameTask(SetupMode setupMode, VoiceModeHandler owner) {
        this.setupMode = setupMode;
        this.owner = owner;
    }

    public void run() {
        try {
            Thread.sleep(35000L);
        } catch(Exception e) {

        }

        String prompt = setupMode.getResponse(setupMode.modeName + "/InitialSuggestionList", -3);
        setupMode.parent.showSuggestionList(prompt, 7, owner, "InitialItems");
        try {
            Thread.sleep(10000L);
        } catch(Exception e) {

        }
        ActivityMain.promptsAllowed = true;
    }
}

/*
 * Background job started when a first name picked from the list finishes first setup. It waits 30
 * s in both dictation and normal mode, shows the initial suggestion list (picks go back to the
 * owner as "InitialItems"), and then allows prompts again straight away.
 */
package com.mellano.voicerec;

class SuggestionsAfterWelcomeTask implements Runnable {
    final SetupMode setupMode;
    private final VoiceModeHandler owner;

    SuggestionsAfterWelcomeTask(SetupMode setupMode, VoiceModeHandler owner) {
        this.setupMode = setupMode;
        this.owner = owner;
    }

    public void run()  {
        try {
            if (ActivityMain.dictationMode) {
                Thread.sleep(30000L);
            }
            else {
                Thread.sleep(30000L);
            }
        } catch(Exception e)   {

        }

        String response = setupMode.getResponse(setupMode.modeName + "/InitialSuggestionList", -3);
        setupMode.parent.showSuggestionList(response, 7, owner, "InitialItems");
        ActivityMain.promptsAllowed = true;
    }
}

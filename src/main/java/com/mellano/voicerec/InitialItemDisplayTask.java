/*
 * Acts on a pick from the initial suggestion list: the key is parsed as an index, that
 * suggestion's text has its italic tags removed, and it is passed on as the only input candidate.
 */
package com.mellano.voicerec;

import java.util.ArrayList;

class InitialItemDisplayTask implements Runnable {
    final SetupMode setupMode;
    private final String itemText;

    InitialItemDisplayTask(SetupMode setupMode, String itemText) {
        this.setupMode = setupMode;
        this.itemText = itemText;
    }

    public void run() {
        int target = Integer.parseInt(itemText);
        String displaytext = setupMode.parent.getSuggestion(target);
        ArrayList candidates = new ArrayList();
        candidates.add(displaytext.replace("<i>", "").replace("</i>", ""));
        setupMode.parent.processInputList(candidates, 0);
    }
}

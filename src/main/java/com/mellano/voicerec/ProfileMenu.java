package com.mellano.voicerec;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Voice mode 10003 "Settings": the settings menu of the main screen. It lists the profiles to
 * switch to and takes a new wake-up phrase by voice (the tutorial turns on its grammar). Its
 * changes to the screen run on the UI thread as the ProfileMenu$N runnables.
 */
public class ProfileMenu extends VoiceMode implements View.OnClickListener {
	/** Grammar that takes a new wake-up phrase; off until a caller adds it. */
	public static final String GET_NEW_PHRASE_NAME = "com.mellano.GetNewPhraseName";
	/** The menu bar shown by ProfileMenu$7; null while hidden. */
	MenuBar adapter;
	ArrayList profileEntries;
	RuleGrammar newPhraseGrammar;

	public ProfileMenu(ActivityMain parent, RecognitionManager parser) {
		super(parent, parser);
		modeIdentifier = 10003;
		modeName = "Settings";
		parser.registerMode(this);
	}

	public ProfileMenu(VoiceHost host, RecognitionManager parser) {
		super(host, parser);
		modeIdentifier = 10003;
		modeName = "Settings";
		try {
			newPhraseGrammar = parser.loadGrammarFile(modeName + "/GetNewPhraseName.jsgf", this);
			newPhraseGrammar.setEnabled(false);
			ruleGrammars.add(newPhraseGrammar);
		} catch (Exception e) {
			host.logError("Failed to load grammar: GetNewPhraseName.jsgf");
			host.logException(e);
		}
	}

	/**
	 * The menu key: shows the menu bar in the lower menu layout, its choices the profile list
	 * (ProfileMenu$12), Twitter's sign-in (ProfileMenu$2) and the job console; pressed again, it
	 * hides the bar (ProfileMenu$7).
	 */
	public void toggleMenu() {
		boolean show = adapter == null;
		if (show) {
			adapter = new MenuBar(parent);
			addChoice("Profiles", new ProfileMenu$12(this));
			addChoice("Twitter login", new ProfileMenu$2(this));
			addChoice("Job console", new Intent(parent, ConsoleActivity.class));
		}
		parent.runOnUiThread(new ProfileMenu$7(this, 1, show));
	}

	private void addChoice(String label, Object action) {
		Button choice = new Button(parent);
		choice.setText(label);
		choice.setTag(action);
		choice.setOnClickListener(this);
		adapter.addView(choice);
	}

	/** A choice of the menu bar: the bar closes; a screen opens, or the action runs on its own thread. */
	public void onClick(View choice) {
		parent.runOnUiThread(new ProfileMenu$7(this, 1, false));
		if (choice.getTag() instanceof Intent)
			parent.startActivity((Intent) choice.getTag());
		else
			new Thread((Runnable) choice.getTag()).start();
	}

	/**
	 * Lists the stored profiles with the active one marked; tapping a row switches to it.
	 */
	public void showProfiles() {
		profileEntries = currentState.getProfiles();
		String active = currentState.getCurrentProfileName();
		ArrayList items = new ArrayList();
		for (Iterator it = profileEntries.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			if (row[1].equals(active))
				items.add(row[1] + " (Active)");
			else
				items.add(row[1]);
		}
		parent.showList(items, 6, this, "profiles");
	}

	@Override
	public void listItemSelected(String listName, String action, int position) {
		if (listName.equals("profiles")) {
			String[] profile = (String[]) profileEntries.get(position);
			String response = getResponse("Profiles/StartProfile", 0).replace("&profilename", profile[1]);
			if (!parent.db.activateProfile(profile[0], true))
				response = getResponse("Profiles/StartProfile", 1);
			parent.respond(response, 0);
		}
	}

	/**
	 * Rule getnewwakeupphrase: tag newPhrase holds the words heard, or "cancel". The phrase is
	 * stored as the WakeUpPhrase setting (what the responses' &EvaWake say).
	 */
	@Override
	public boolean processParseResults(String text, Vector results, boolean commandsOnly) {
		for (Iterator it = results.iterator(); it.hasNext();) {
			RuleParse rp = (RuleParse) it.next();
			if (!checkRuleParse(rp))
				continue;
			if (!rp.getRuleName().getSimpleRuleName().equals("getnewwakeupphrase"))
				continue;
			String phrase = ((String) parser.getTagValue("newPhrase", rp)).trim();
			String response;
			if (phrase.equals("") || phrase.equals("cancel")) {
				response = getResponse(modeName + "/ChangeWakeUpPhrase", 2);
			} else {
				currentState.saveState("WakeUpPhrase", phrase);
				response = getResponse(modeName + "/ChangeWakeUpPhrase", 1).replace("&phrase", phrase);
				logHistory("change the wake up phrase to " + phrase, response);
			}
			parser.removeGrammar(this, GET_NEW_PHRASE_NAME);
			parser.setExpectedResponse(this, null);
			parent.showUserText(text, 1);
			parent.respond(response, 10000);
			return true;
		}
		return false;
	}
}

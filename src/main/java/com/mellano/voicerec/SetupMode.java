/*
 * Runs the spoken setup dialog that collects the user's first and last name. processParseResults
 * handles recognizer results only while the parser holds an expected rule. It either accepts the
 * spoken name directly or shows a choice list that ends with a try-again item, and the pick comes
 * back through listItemSelected. An accepted first name moves the expected rule to the last name,
 * while a finished name saves both names, clears the expected rule and switches to mode 10000. If
 * no user name was stored yet, finishing also speaks the welcome, marks setup complete and starts
 * a delayed task that shows the initial suggestion list.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class SetupMode extends VoiceModeHandler {

	/**
	 * Name the parser uses to prepare and load the setup grammar; it is passed again to reload
	 * that grammar for a retry.
	 */
	private static String setupClassName = "com.mellano.Setup";
	
	private String firstName = "";
	private String lastName = "";
	/**
	 * Spoken when the try-again item is picked. It holds response 3 while asking for the first
	 * name and response 4 while asking for the last name, and is cleared once a name is saved.
	 */
	private String fallbackPrompt;
	/**
	 * Names in the current choice list, in display order. listItemSelected indexes it by position
	 * and treats the last entry as try-again, so it must be the same list given to showChoiceList.
	 */
	private ArrayList candidates;
	//Set when no user name is stored yet, so the welcome is spoken once setup finishes
    private boolean welcomePending = false;
	
	/**
	 * Loaded from Setup/Setup.jsgf by the second constructor; it stays null after the first
	 * constructor or after a failed load.
	 */
	RuleGrammar grammar;
	
	/**
	 * This constructor registers the mode with the recognition manager but loads no grammar file.
	 */
	public SetupMode(ActivityMain main, RecognitionManager grammarmanager) {
		super(main, grammarmanager);
		modeIdentifier = 10002;
		modeName = "Setup";
		grammarmanager.registerMode(this);
	}

	/**
	 * Blocks the caller and retries once per second until the parser has prepared the sequence
	 * grammar and then loaded the rule grammar; if either step keeps failing, it never returns.
	 */
	public void awaitParser() {
		while (!parser.prepareSequenceGrammar(this, setupClassName, true)) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
		}
		while (!parser.loadRuleGrammar(this, setupClassName)) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
		}
	}
	
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		
		// The grammar field is set only when the second constructor loads it, so it is skipped
		// while still null.
		if (grammar != null)
			grammar.setEnabled(false);
	}
	
	/**
	 * Loads the mode's JSGF file, keeps it disabled and adds it to ruleGrammars; if loading fails,
	 * the error is logged and grammar stays null.
	 */
	public SetupMode(RecognizerManager grammarmanager, RecognitionManager rpcmanager) {
		super(grammarmanager, rpcmanager);
		modeIdentifier = 10002;
		modeName = "Setup";
		
		try {
			this.grammar = rpcmanager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			grammar.setEnabled(false);
			this.ruleGrammars.add(grammar);
		} catch (Exception e) {
			grammarmanager.logError("Failed to load grammar: " + modeName + ".jsgf");
			grammarmanager.logException(e);
		}
	}
	
	/**
	 * For "get…" rules, position indexes candidates: the last index respeaks the fallback prompt
	 * and reloads the grammar with the same expected rule, and any other index stores that name
	 * and ends setup. Positions at or beyond candidates.size() are ignored.
	 */
	public void listItemSelected(String methodname, String key, int position) {
		int nextmode = 0;
		String prompt = "";
		
		if (methodname.startsWith("get")) {
			if (position < candidates.size()) {
				// With candidates [Ann, Anna, try-again], position 2 means try again, while 0 or 1
				// selects a name.
				if (position == candidates.size() - 1) {
					//try-again item selected
					prompt = "Say again";
					if (fallbackPrompt != null) {
						prompt = fallbackPrompt;
					}
					nextmode = modeIdentifier;
					
					parser.loadRuleGrammar(this, setupClassName);
					parser.setExpectedRule(this, methodname);
				}
				else {
					if (methodname.equals("getsetupfirstname")) {
						this.firstName = (String)candidates.get(position);
                        // First setup: the welcome is spoken and setup is completed right here, so
                        // prompt is cleared afterwards to keep the ordinary closing prompt from
                        // being spoken too.
                        if (welcomePending) {
                            welcomePending = false;
                            parent.beginWelcome();

                            prompt = getResponse(modeName + "/InitialWelcome", -2).replace("&contactname", firstName);
                            parent.speak(prompt, 0);
                            parent.setSetupComplete(true);
                            parent.db.setFlag("SpeakSoftlyPrompt");
                            parent.db.saveFlag("SpeakSoftlyPrompt");

                            parent.startRecognizer();
                            parent.activateGrammar(this, methodname);
                            //Offer the initial suggestions after a delay
                            new Thread(new SuggestionsAfterWelcomeTask(this, this)).start();
                            prompt = "";
                        }
                        else {
                            prompt = getResponse(modeName + "/" + modeName, 2);
                        }
                        // Picking a first name from the list ends setup without asking for a last
                        // name, so an empty last name is saved.
                        this.lastName = "";

                        currentState.setFirstName(firstName);
                        currentState.setLastName(this.lastName);
                        currentState.save();
						
						// Once the expected rule is cleared, processParseResults returns false for
						// later results and stops handling them.
						parser.setExpectedRule(this, null);
						parser.loadRuleGrammar(this, null);
						parser.resetRecognizer();
						
						fallbackPrompt = null;
						
						nextmode = 10000;
						
					}
					if (methodname.equals("getsetuplastname")) {
						this.lastName = (String)candidates.get(position);
                        if (welcomePending) {
                            welcomePending = false;

                            prompt = getResponse(modeName + "/InitialWelcome", -2).replace("&contactname", firstName);

                            // nextmode is still 0 at this point, as in the matching first-name
                            // branch.
                            parent.speak(prompt, nextmode);
                            parent.setSetupComplete(true);
                            parent.db.setFlag("SpeakSoftlyPrompt");
                            parent.db.saveFlag("SpeakSoftlyPrompt");
                            parent.startRecognizer();
                            parent.activateGrammar(this, methodname);
                            //Offer the initial suggestions after a delay
                            new Thread(new SuggestionsAfterLastNameTask(this, this)).start();
                            prompt = "";
                        }
                        else {
                            prompt = getResponse(modeName + "/" + modeName, 2);
                        }
                        currentState.setFirstName(firstName);
                        currentState.setLastName(this.lastName);
                        currentState.save();
						
						parser.setExpectedRule(this, null);
						parser.loadRuleGrammar(this, null);
						parser.resetRecognizer();
						
						fallbackPrompt = null;
						
						nextmode = 10000;
					}
				}
				if (!prompt.equals("")) {
					parent.speak(prompt, nextmode);
				}
			}
		}
        else if(methodname.equals("InitialItems")) {
            try {
                new Thread(new InitialItemDisplayTask(this, key)).start();
            } catch(Exception e) {
                ;
            }
        }
    }
	
	/**
	 * Returns false when no expected rule is set. Otherwise it uses the first parse that passes
	 * checkRuleParse under a name rule and then shows a choice list, asks for the last name or
	 * finishes setup; if none qualifies, it asks the user to repeat.
	 */
	public boolean processParseResults(String targetText, Vector parseinfo, boolean intermediate) {
		int nextmode = modeIdentifier;
		String prompt = "";
		String nextRule;
		String unmatchedText = "";
		if (intermediate) {
			// An intermediate result whose nextmode is still -1 at the end returns false without
			// echoing or speaking anything.
			nextmode = -1;
		}
		
		expectedRuleName = parser.getExpectedRule(this);
		if (expectedRuleName != null) {
            // Only a missing, empty or "friend" user name counts as first setup.
            if (currentState.getUserName() != null && !currentState.getUserName().equals("")
                    && !currentState.getUserName().equals("friend")) {

            }
            else {
                //No user name stored yet: the welcome is spoken once setup finishes
                welcomePending = true;
            }

			Iterator i = parseinfo.iterator();
			while (true) {
				// No usable parse is left, so the expected rule stays the same and the user is
				// asked again; unmatchedText is the text of a parse seen under any other rule, or
				// else empty.
				if (!i.hasNext()) {
					nextRule = expectedRuleName;
					targetText = unmatchedText;
					prompt = "I'm sorry can you say that again?";
					break;
				}
				RuleParse parse = (RuleParse)i.next();
				
				if (!checkRuleParse(parse)) {
					continue;
				}
				String reqrulename = parse.getRuleName().getSimpleRuleName();
				
				boolean valid = false;
				String elemname = "this item";
				
				if (expectedRuleName.equals("getsetupfirstname")) {
					candidates = TextUtils2.toNameList(parent.nameList);
					valid = true;
					elemname = "your first name";
					fallbackPrompt = getResponse(modeName + "/" + modeName, 3);
				}
				
				if (expectedRuleName.equals("getsetuplastname")) {
					candidates = TextUtils2.toNameList(parent.nameList);
					valid = true;
					elemname = "your last name";
				}
				
				// Only the two name rules are handled; under any other expected rule, each parse
				// is skipped.
				if (!valid) {
					unmatchedText = targetText;
					continue;
				}
				
				prompt = getResponse(modeName + "/" + modeName, 0);
				prompt = prompt.replace("&type", elemname);
				
				String spokentext = (String)parser.getTagValue("spokenname", parse);
				// If the tag equals the whole recognized text (and is not "skip" for a last name),
				// the user chooses from the full name list. For example, text "Ann" with tag "Ann"
				// shows the list, while text "call me Ann" with tag "Ann" goes to the else branch.
				if (spokentext.equals(targetText)
						&& (!expectedRuleName.equals("getsetuplastname")
								|| !spokentext.toLowerCase().equals("skip"))) {
					//Let the user pick the name from the list
					parser.loadRuleGrammar(this, null);
					if (!targetText.equals("")) {
						parent.showUserText(targetText, 1);
					}
					if (!prompt.equals("")) {
						parent.speak(prompt, 0);
					}
					if (candidates == null) {
						candidates = parent.nameList;
					}
					parent.choiceListActive = true;
					// The try-again entry is appended last, which listItemSelected relies on.
					addTryAgainMsg(candidates);
					parent.showChoiceList(candidates, 6, this, reqrulename);
					// Emptying targetText and prompt keeps the end of the method from echoing or
					// speaking again.
					targetText = "";
					nextmode = 0;
					prompt = "";
					nextRule = null;
				}
				else {
					// Each match is a String[] whose element 1 is the name shown in the list.
					ArrayList matches = getOtherMatches(targetText, spokentext, parent.nameList);
					
					if ((!expectedRuleName.equals("getsetuplastname")
							|| !spokentext.toLowerCase().equals("skip")) && matches.size() > 1) {
					
						candidates = new ArrayList();
						
						Iterator m = matches.iterator();
						while (m.hasNext()) {
							String[] curmatch = (String[])m.next();
							candidates.add(curmatch[1]);
						}
						
						parent.showUserText(targetText, 1);
						parent.speak(prompt, 0);
						
						addTryAgainMsg(candidates);
						
						parent.showChoiceList(candidates, 6, this, reqrulename);
						
						targetText = "";
						nextmode = 0;
						prompt = "";
						nextRule = null;
						break;
					}
					
					// With at most one close match, the spoken first name is accepted and the
					// grammar is reloaded so the next utterance is taken as the last name.
					if (expectedRuleName.equals("getsetupfirstname")) {
						this.firstName = spokentext;
						
						prompt = getResponse(modeName + "/" + modeName, 1);
						prompt = prompt.replace("&contactname", firstName);
						
						parser.loadRuleGrammar(this, setupClassName);
						
						nextRule = "getsetuplastname";
						
						fallbackPrompt = getResponse(modeName + "/" + modeName, 4);
						nextmode = modeIdentifier;
					}
					else if (expectedRuleName.equals("getsetuplastname")) {
                        // First setup: the welcome is spoken and the names are saved to
                        // currentState, then the method returns at once while the delayed
                        // suggestion task runs on its own thread.
                        if (welcomePending) {
                            welcomePending = false;

                            prompt = getResponse(modeName + "/InitialWelcome", -2).replace("&contactname", firstName);
                            parent.speak(prompt, 0);
                            parent.setSetupComplete(true);
                            parent.db.setFlag("SpeakSoftlyPrompt");
                            parent.db.saveFlag("SpeakSoftlyPrompt");
                            parent.startRecognizer();
                            new Thread(new DelayedSuggestionsTask(this, this)).start();

                            currentState.setFirstName(firstName);
                            String storedLastName;
                            if(spokentext.toLowerCase().equals("skip")) {
                                storedLastName = "Unknown";
                            }
                            else {
                                storedLastName = spokentext;
                            }
                            currentState.setLastName(storedLastName);
                            currentState.save();

                            parser.setExpectedRule(this, null);
                            parser.loadRuleGrammar(this, null);
                            parser.resetRecognizer();
                            fallbackPrompt = null;
                            return true;
                        }

						prompt = getResponse(modeName + "/" + modeName, 2);
						nextmode = 10000;
						
						// Saying "skip" for the last name stores "Unknown".
						if(spokentext.toLowerCase().equals("skip")) {
							this.lastName = "Unknown";
						}
						else {
							this.lastName = spokentext;
						}
						
						currentState.setFirstName(firstName);
						currentState.setLastName(lastName);
						currentState.save();
						
						nextRule = null;
						parser.setExpectedRule(this, null);
						parser.loadRuleGrammar(this, null);
						parser.resetRecognizer();
						fallbackPrompt = null;
					}
					else {
						nextRule = null;
					}
				}
				break;
			}
			// The next rule is the same one on a retry, getsetuplastname after a first name, and
			// null once a list is shown or setup ends.
			parser.setExpectedRule(this, nextRule);
			if(nextRule==null)
				parser.loadRuleGrammar(this, null);
		}
		else {
			return false;
		}
		
		if (intermediate && nextmode == -1) {
			return false;
		}
		if (!targetText.equals("")) {
			parent.showUserText(targetText, 1);
		}
		if (!prompt.equals("")) {
			parent.speak(prompt, nextmode);
		}
		return true;
	}

}

/*
 * Turns parsed replacement commands into changes of the ReplaceWordDatabase table and a spoken
 * answer. Only the service constructor loads the ReplaceWord grammar; the activity constructor
 * registers the mode with its manager instead. processParseResults acts on the first usable parse,
 * refreshes the table and passes the answer to respond, which speaks through the activity or the
 * service host.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Voice mode for word replacement: "replace colour with color" makes recognized text read
 * "color" wherever "colour" was heard; "stop replacing colour" and "list my replacements" manage
 * the list. The pairs live in the ReplaceWord table (ReplaceWordDatabase), which the activity
 * applies to every recognized phrase.
 */
public class ReplaceWordMode extends VoiceMode {
	static final String RESPONSES = "ReplaceWord/ReplaceWord";

	private ReplaceWordDatabase replaceWords;

	public ReplaceWordMode(ActivityMain parent, RecognitionManager manager) {
		super(parent, manager);
		modeIdentifier = 10023;
		modeName = "ReplaceWord";
		replaceWords = new ReplaceWordDatabase(parent);

		manager.registerMode(this);
	}

	public ReplaceWordMode(RecognizerManager host, RecognitionManager manager) {
		super(host, manager);
		modeIdentifier = 10023;
		modeName = "ReplaceWord";
		replaceWords = new ReplaceWordDatabase(host);

		// A grammar that fails to load is only logged, and the mode goes on without it.
		try {
			RuleGrammar ruleGrammar = manager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			ruleGrammar.setKeywords(new String[] { "replace", "replacing", "replacement", "replacements", "replaced", "say", "hear" });
			ruleGrammars.add(ruleGrammar);
		} catch (Exception e) {
			host.logError("Failed to load grammar: " + modeName + ".jsgf");
			host.logException(e);
		}
	}

	@Override
	public boolean processParseResults(String input, Vector parses, boolean mayDecline) {
		for (Object parseObj : parses) {
			RuleParse parse = (RuleParse) parseObj;
			String action = (String) parser.getTag("action", parse);
			String heard = ((String) parser.getTag("heard", parse)).trim().toLowerCase();
			// Heard words are matched in lower case while the replacement keeps its case: "replace
			// Colour with Color" stores colour and Color.
			String replacement = ((String) parser.getTag("replacement", parse)).trim();
			String response;
			if (action.equals("AddReplacement") && heard.length() > 0 && replacement.length() > 0) {
				ArrayList rows = findRows(heard);
				// An existing row for these heard words is updated rather than duplicated; when
				// several match, the first is changed.
				if (rows.size() > 0) {
					replaceWords.updateEntry(((String[]) rows.get(0))[0], heard, replacement, null);
				} else {
					replaceWords.insertEntry(heard, replacement, null);
				}
				response = getResponse(RESPONSES, 0).replace("&heard", heard).replace("&replacement", replacement);
			} else if (action.equals("RemoveReplacement") && heard.length() > 0) {
				// the words come already replaced ("stop replacing colour" reads "stop replacing color")
				ArrayList rows = replaceWords.queryEntries(ReplaceWordDatabase.ENTRY_COLUMN + " = ? OR "
						+ ReplaceWordDatabase.NAME_COLUMN + " = ?", new String[] { heard, heard });
				// Every match is deleted, and heard takes the stored heard words of the last one,
				// so "stop replacing color" is answered with colour.
				for (Object row : rows) {
					replaceWords.deleteById(((String[]) row)[0]);
					heard = ((String[]) row)[1];
				}
				response = getResponse(RESPONSES, rows.size() > 0 ? 1 : 2).replace("&heard", heard);
			} else if (action.equals("ListReplacements")) {
				ArrayList pairs = new ArrayList();
				// ID >= 0 selects every row, and each is read out as "heard as replacement".
				for (Object rowObj : replaceWords.queryEntries(ReplaceWordDatabase.ID_COLUMN + " >= 0", null)) {
					String[] row = (String[]) rowObj;
					pairs.add(row[1] + " as " + row[2]);
				}
				response = pairs.size() > 0 ? getResponse(RESPONSES, 3).replace("&list", TextUtil.listToText(pairs))
						: getResponse(RESPONSES, 4);
			} else {
				// An unknown action or empty words: the next parse is tried.
				continue;
			}
			replaceWords.refresh();
			respond(input, response);
			return true;
		}
		return false;
	}

	/** The rows whose heard text is the given words, [id, heard, replacement, date]. */
	private ArrayList findRows(String heard) {
		return replaceWords.queryEntries(ReplaceWordDatabase.ENTRY_COLUMN + " = ?", new String[] { heard });
	}

	/**
	 * With neither an activity nor a service, nothing is said or logged.
	 */
	private void respond(String input, String response) {
		if (parent != null) {
			parent.showUserText(input, 1);
			parent.speak(response, modeIdentifier);
			logHistory(input, response);
		} else if (service != null) {
			service.host.speak(response, modeIdentifier, this);
		}
	}
}

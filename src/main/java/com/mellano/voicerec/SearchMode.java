/*
 * A voice mode that turns a recognised search phrase into an Android intent for a web site, an app
 * or the market and launches it. processParseResults reads action, searchTerm, searchEngine and
 * searchType from each parse. A single match searches at once through runSearch. Several wildcard
 * matches are kept in fields and shown as a choice list, and listItemSelected later runs the
 * chosen term with the stored engine and type.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class SearchMode extends VoiceMode {
	/**
	 * Display strings shown in the choice list. This list is parallel to matchValues, and its last
	 * entry is treated as the retry choice.
	 */
	private ArrayList matches;
	private ArrayList matchValues;
    /**
     * The engine and search type from the parse that produced the choice list, reused when an
     * entry is picked.
     */
    private String engine;
    private String searchType;

	/**
	 * This constructor registers the mode with the recognizer but loads no grammar.
	 */
	public SearchMode(ActivityMain parentActivity, RecognitionManager recognizer) {
		super(parentActivity, recognizer);
		modeIdentifier = 10015;
		modeName = "Search";
		
		recognizer.registerMode(this);
	}

	public SearchMode(VoiceHost host, RecognitionManager recognizer) {
		super(host, recognizer);
		
		modeIdentifier = 10015;
		modeName = "Search";
		try {
			// On any failure the error is logged and no grammar is added, so the mode keeps the
			// grammars it already has.
			RuleGrammar ruleGrammar = recognizer.loadGrammarFile(
					modeName+"/"+modeName+".jsgf", this);

			// These keywords are the engine names the dispatch in runSearch recognises (the web and
			// internet as Google), directly or by prefix or suffix.
			ruleGrammar.setKeywords(new String[] { "google", "web", "internet", "yahoo", "wiki",
					"wikipedia", "wictionary", "dictionary", "amazon",
					"wolfram", "imdb", "youtube", "tube", "ebay", "market" });
			// Wildcard parts are resolved on a second pass, which supplies the free-text search
			// term.
			ruleGrammar.setProcessWildcardsOnSecondPass(true);
			
			ruleGrammars.add(ruleGrammar);
		} catch (Exception e) {
			host.logError("Failed to load grammar: "+modeName+".jsgf");
			host.logException(e);
		}
	}
	
	public String runSearch(String searchEngine, String searchTerm, String searchSubtype) {
	    String typeFeedback = "";
	    // Any non-empty subtype puts "images containing " into the spoken feedback, whatever its
	    // text.
	    if (!searchSubtype.equals("")) {
	        typeFeedback = "images containing ";
	    }
        Intent webIntent = new Intent();
        webIntent.setAction("android.intent.action.VIEW");
        // Engines are matched in order, some exactly and some by prefix or suffix: "wikipedia"
        // matches startsWith("wiki"), "dictionary" matches "tionary", and "youtube" matches
        // "tube". An engine that matches none of them leaves a VIEW intent without data, which is
        // still launched.
        if (searchEngine.equals("google")) {
            if (!searchSubtype.equals("")) {
                // For Google, a subtype only switches to image search, and the subtype text is not
                // added to the query.
                webIntent.setData(Uri.parse("http://www.google.com/m/search?site=images&q="+searchTerm));
            } else {
                webIntent.setData(Uri.parse("http://www.google.com/m/search?&q="+searchTerm));
            }
        } else if (searchEngine.equals("yahoo")) {
            if (!searchSubtype.equals("")) {
                webIntent.setData(Uri.parse("http://search.yahoo.com/mobile/s?p="+searchTerm+" "+searchSubtype));
            } else {
                webIntent.setData(Uri.parse("http://search.yahoo.com/mobile/s?p="+searchTerm));
            }
        } else if (searchEngine.startsWith("wiki")) { 
            webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://en.wikipedia.org/wiki/" + searchTerm));
        } else if (searchEngine.endsWith("tionary")) {
            webIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://en.wiktionary.org/wiki/" + searchTerm));
        } else if (searchEngine.equals("amazon")) {
            String amazonMobile = "http://www.amazon.com/gp/aw/s/?k=";
            String amazonSearchTerm = searchTerm;
            if (!searchSubtype.equals("")) {
                amazonSearchTerm += " "+searchSubtype;
            }
            amazonMobile += amazonSearchTerm;
            webIntent.setData(Uri.parse(amazonMobile)); 
        } else if (searchEngine.equals("wolfram")) {
            if (!searchSubtype.equals("")) {
                webIntent.setData(Uri.parse("http://m.wolframalpha.com/input/?i="+searchTerm+" "+searchSubtype));
            } else {
                webIntent.setData(Uri.parse("http://m.wolframalpha.com/input/?i="+searchTerm)); 
            }
        } else if (searchEngine.equals("imdb")) {
            if (!searchSubtype.equals("")) {
                webIntent.setData(Uri.parse("http://www.imdb.com/find?s=all&q="+searchTerm+" "+searchSubtype));
            } else {
                webIntent.setData(Uri.parse("http://www.imdb.com/find?s=all&q="+searchTerm));
            }
        } else if (searchEngine.endsWith("tube")) {
            // YouTube uses a SEARCH intent aimed at the app package with the term as the query
            // extra, not a URL.
            webIntent = new Intent();
            webIntent.setAction("android.intent.action.SEARCH");
            webIntent.setPackage("com.google.android.youtube");
            webIntent.putExtra("query", searchTerm);
        } else if (searchEngine.endsWith("market") || searchEngine.endsWith("store") ||
                   searchEngine.endsWith("play") || searchEngine.endsWith("place")) {
            webIntent.setData(Uri.parse("market://search?q="+searchTerm));
        } else if (searchEngine.equals("ebay")) {
            // eBay uses the app's SEARCH intent only when the static ebayAppInstalled flag is set,
            // and otherwise builds a web URL.
            if (ActivityMain.ebayAppInstalled) {
                webIntent = new Intent();
                webIntent.setAction("android.intent.action.SEARCH");
                webIntent.setPackage("com.ebay.mobile");
                webIntent.putExtra("query", searchTerm);
            } else {
                webIntent.setData(Uri.parse("http://shop.ebay.com/i.html?_sacat=See-All-Categories&_nkw="+searchTerm));
            }
        }
    
        parent.launchIntent(webIntent);
        String feedbackMessage = getResponse(modeName+"/Search", -1);
        feedbackMessage = feedbackMessage.replace("&searchEngine", searchEngine);
        feedbackMessage = feedbackMessage.replace("&searchTerm", searchTerm);
        // The token is replaced together with its trailing space, so an empty subtype removes the
        // placeholder cleanly. The set value "images containing " supplies its own space.
        feedbackMessage = feedbackMessage.replace("&searchSubtype ", typeFeedback);
        // The history text lowercases the leading verb, so "Searching google for cats" is logged
        // as "search google for cats", while the spoken message keeps the original wording.
        String displayText = feedbackMessage.replace("Searching", "search");
        displayText = displayText.replace("Looking", "look");
        displayText = displayText.replace("Finding", "find");
        displayText = displayText.replace("Locating", "find");
        logHistory(displayText, displayText);
        return feedbackMessage;
	}
	
	/**
	 * Called back from the choice list that processParseResults registers under the title
	 * WebSearchWildcards.
	 */
	public void listItemSelected(String title, String value, int index) {
		/* The callback for this object should only contain a wildcard */
		if (title.endsWith("Wildcards")) {
			// Picking the final entry asks the user to repeat the phrase. For example, with four
			// entries index 3 speaks "Say again", and index 1 searches matchValues[1].
			if (index == (matches.size()-1)) {
				parent.speak("Say again", 10000);
			} else {
				String searchTerm = (String)matchValues.get(index);
	            String feedbackText = runSearch(engine, searchTerm, searchType);
				parent.speak(feedbackText, 0);
			}
		}
	}
	
	/**
	 * Returns true when this call spoke or displayed a result, and false when a final result
	 * produced no handled parse.
	 */
	public boolean processParseResults(String phrase, Vector parses, boolean final_result) {
		boolean isFinished = false;
		
		int responseType = modeIdentifier;
		if (final_result) {
			// A final result starts at -1, so nothing is spoken unless a WebSearch parse sets
			// responseType to 0.
			responseType = -1;
		}

		String commandFeedback = "";
		String replyMessage = "I'm sorry can you say that again?";

		for (Iterator itParse = parses.iterator(); itParse.hasNext();) {
			RuleParse parse = (RuleParse) itParse.next();

			if (checkRuleParse(parse)) {
				String commandType = (String) parser.resolveValue("action", parse);

				if (commandType.equals("WebSearch")) {
			        String searchTerm = (String)parser.resolveValue("searchTerm", parse);
                    String searchEngine = (String)parser.resolveValue("searchEngine", parse);
                    String searchType = (String)parser.resolveValue("searchType", parse);
                    
                    // This local list holds pairs of display text and search value, and it shadows
                    // the field with the same name.
                    ArrayList <String[]> matches = getOtherMatches(phrase, searchTerm, parent.wildcardData);
                    
        			/* If there is only one match, just play the response and open the browser */
                    if (matches.size() > 1) {
            			// The engine and type are stored so that listItemSelected can search
            			// later, after this call has returned.
            			this.engine = searchEngine;
            			this.searchType = searchType;
                        this.matches = new ArrayList();
                        this.matchValues = new ArrayList();
                        for (String[]match : matches) {
                            this.matches.add(match[0]);
                            this.matchValues.add(match[1]);
                        }
                        
            			replyMessage = "";
            			commandFeedback = getResponse(modeName+"/SearchSelect", -1);
            			
            			/* Ask the user to pick one */
            			parent.speak(commandFeedback, 0);
            			/* Add a try again message and then register the list */
            			addTryAgainMsg(this.matches);
            			// The list is shown with flag 6 and titled commandType plus "Wildcards",
            			// which listItemSelected checks for. The loop then stops at the first
            			// parse that needs a choice.
            			parent.showChoiceList(this.matches, 6, this, commandType+"Wildcards");
            			// Both messages are cleared, so the later output step has nothing more to
            			// say for the choice list.
            			responseType = 0;
            			commandFeedback = "";
            			break;
                    } else {
                        // With a single match the search runs at once. The loop has no break here,
                        // so a later WebSearch parse would also search.
                        replyMessage = runSearch(searchEngine, searchTerm, searchType);
                        responseType = 0;
                        commandFeedback = phrase;
                    }
				}
			}
		}

		// isFinished is still false here, so the expected grammar is always cleared along with the
		// expected rule name.
		parser.setExpectedRuleName(this, null);
		if (!isFinished) {
			parser.setExpectedGrammar(this, null);
		}
		
		// Output is skipped only when the result is final and nothing was handled. A partial
		// result with no match speaks the apology, using responseType 10015.
		if (!final_result || (responseType != -1)) {
			if (!commandFeedback.equals("")) {
				parent.displayPhrase(commandFeedback, 1);
			}
			if (!replyMessage.equals("")) {
				parent.speak(replyMessage, responseType);
			}
			isFinished = true;
		}
		
		return isFinished;
	}
}

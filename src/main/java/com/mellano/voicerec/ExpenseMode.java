/*
 * Runs a spoken dialogue that collects an expense, made of one or more description phrases and a
 * money amount, and then saves it through the host's expense store. The VoiceHost constructor
 * loads a main grammar and a details grammar that starts disabled. processParseResults handles
 * each recognition: it fills entryDescriptions and amount, and switches the active rule between
 * "getdescription" and "getamount" to ask for whatever is still missing. parseAmount turns tagged
 * number and unit values into a float in whole currency units. listItemSelected handles a pick
 * from the alternatives list that the "select" command shows and feeds it back into the
 * description step.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class ExpenseMode extends VoiceMode {
    /**
     * Grammar for follow-up answers; it starts disabled and is disabled again on a remote reset.
     */
    RuleGrammar detailsGrammar;
    /**
     * Always set to an empty string here and passed as the note when the expense is stored.
     */
    private String entryNote;
    /**
     * Description phrases for the current entry, joined into one text on save. Only the
     * CreateExpenseEntry action creates this list, so the description and amount branches expect
     * that action to have run first.
     */
    private ArrayList entryDescriptions;
    /**
     * Amount in whole currency units, for example 12.5 for twelve fifty. A value of zero counts as
     * missing and makes the dialogue ask for it.
     */
    private Float amount;
    /**
     * Alternatives shown by the "select" command. listItemSelected indexes into this list and
     * treats its last entry as "say again".
     */
    private ArrayList pendingOptions;
    private static String detailsClassName = "com.mellano.ExpenseDetails";

	/**
	 * Only registers the mode with the parser and loads no grammars, so detailsGrammar stays null.
	 */
	public ExpenseMode(ActivityMain main, RecognitionManager parser) {
		super(main, parser);
		this.modeIdentifier = 10018;
		this.modeName = "Expense";
        parser.registerMode(this);
	}

    public ExpenseMode(VoiceHost app, RecognitionManager parser) {
        super(app, parser);
        this.modeIdentifier = 10018;
        this.modeName = "Expense";
        // A failed load is logged, not thrown, and the mode keeps whatever grammars were added
        // before the failure.
        try {
            RuleGrammar newGrammar = parser.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
            String keywords[] = {"was", "expense", "spent", "cost", "amount", "total", "paid", "dollar",
                    "dollars", "bucks", "cents", "euros", "euro", "pounds", "pound", "quid", "pennies", "rand"};
            newGrammar.setKeywords(keywords);
            this.ruleGrammars.add(newGrammar);

            detailsGrammar = parser.loadGrammarFile(modeName + "/ExpenseDetails.jsgf", this);
            // Keeping the details grammar off means only the main grammar matches until a
            // follow-up question is asked.
            detailsGrammar.setEnabled(false);
            this.ruleGrammars.add(detailsGrammar);
        }
        catch (Exception e) {
            app.logError("Failed to load grammar: " + modeName + ".jsgf");
            app.logException(e);
        }
    }

    @Override
    public void resetGrammarsRemote() {
        // The null check covers the ActivityMain constructor, which leaves detailsGrammar unset.
        super.resetGrammarsRemote();
        if (detailsGrammar != null) {
            detailsGrammar.setEnabled(false);
        }
    }

    /**
     * Sums the spoken amounts in hundredths and stores the total divided by 100 in amount. Returns
     * false without touching amount when a value is neither numeric nor "dollar" or "cent". The
     * moneyAmounts tags act as prefixes and are read in step with numberAmounts, so each prefix
     * pairs with the number at the same position. Example: "5" with prefix "dollars" gives 500,
     * and "50" with prefix "cents" adds 50, so amount becomes 5.5.
     */
    private boolean parseAmount(RecognitionManager parser, RuleParse parse) {
        boolean is_valid = true;

        String units = (String)parser.getTagValue("moneyunit", parse);
        int count = 0;

        ArrayList nums = parser.getTagValues("numberAmounts", parse);
        ArrayList prefixes = parser.getTagValues("moneyAmounts", parse);

        // Running total in hundredths, kept as an integer until the final division.
        Integer oldAmount = 0;
        String originalAmount;

        // with no money unit spoken the amount stays zero
        if (!units.equals("")) {
            for (String prefix : (ArrayList<String>) prefixes) {
                originalAmount = (String)nums.get(count++);
                // Symbols are checked before they are stripped. "$7" becomes "$7.00" and then
                // "7.00", so it takes the dotted path below and yields 700.
                if ( (originalAmount.contains("$") || originalAmount.contains("£") || originalAmount.contains("€") || originalAmount.contains("R")) &&
                     (!originalAmount.contains(".")) ) {
                    originalAmount += ".00";
                }
                originalAmount = originalAmount.replace("$", "").replace("£", "").replace("€", "").replace("R", "");

                if (prefix.equals("currencyPrefix") && (!originalAmount.contains("."))) {
                    // number is an int with a currency prefix (like $2) so make sure to add the .00
                    originalAmount += ".00";
                }

                // multiply buck times 100, just so that we deal with integers
                int multiplier = 1;
                int useAmount = 0;

                try {
                    // Plain integers parse here and keep multiplier 1, so a bare "50" counts as 50
                    // hundredths unless a dollar-like prefix below scales it.
                    useAmount = Integer.parseInt(originalAmount);
                }
                catch (Exception e) {
                    if (originalAmount.contains(".")) {
                        // a dotted amount is already in units: "2.5" and "2.50" both give 250
                        useAmount = Math.round(Float.parseFloat(originalAmount) * 100);
                    }
                    else if (originalAmount.equals("dollar")) {
                        // special case for dollar and cent because they have no amount 
                        multiplier = 100;
                        // A bare "dollar" counts as one unit: 1 × 100 = 100 hundredths.
                        useAmount = 1;
                    }
                    else if (originalAmount.equals("cent")) {
                        // special case for dollar and cent because they have no amount 
                        useAmount = 1;
                    }
                    else {
                        // Any other word makes the whole amount invalid; the break skips the
                        // remaining values and amount keeps its previous value.
                        is_valid = false;
                        break;
                    }
                }

                // A whole number of dollars (euros, pounds...) is scaled to hundredths; a dotted
                // amount already is.
                if ( ((prefix.startsWith("dollar")) || (prefix.startsWith("buck")) || (prefix.startsWith("euro")) || 
                      (prefix.startsWith("pound")) || (prefix.startsWith("quid")) ||  (prefix.startsWith("rand"))) && !originalAmount.contains(".") ) {
                    // Example: prefix "bucks" with "20" gives 20 × 100 = 2000. With "20.50" the
                    // dot test keeps multiplier 1, because 2050 is already in hundredths.
                    multiplier = 100;
                }

                oldAmount += (multiplier * useAmount);
            }
        }

        if (is_valid) {
            // Converts back to units, e.g. 2050 gives 20.5. This also overwrites amount with zero
            // when the loop added nothing.
            this.amount = ((float)oldAmount / 100);
        }
        return is_valid;
    }

    /**
     * Handles a pick from the "select" list, but only for the "getdescription" rule. The chosen
     * alternative is cleaned and appended as a description; picking the final entry just asks
     * again. Either way the description rule and free text are turned back on, so the next
     * utterance continues the description step.
     */
    @Override
    public void listItemSelected(String ruleName, String selectedText, int index) {
        String responseText;

        if (ruleName.equals("getdescription")) {
            if (index == (pendingOptions.size() - 1)) {
                // user chose last option 'say again'
                responseText = "Say again";
            }
            else {
                String cleanedDetails = TextUtil.cleanText((String)pendingOptions.get(index));
                entryDescriptions.add(cleanedDetails);
                String responseSuffix = getResponse(modeName + "/" + modeName, 2);

                responseText = cleanedDetails + ". " + responseSuffix;
            }
            parser.setActiveRule(this, "getdescription");
            parser.setActiveGrammar(this, detailsClassName);
            parser.setFreeTextEnabled(true);
            parent.showResponse(responseText, modeIdentifier);
        }
    }

    /**
     * Walks the parses in order, skips any that checkRuleParse rejects, and stops at the first
     * branch that breaks. A parse that does not break falls through to the completeness check at
     * the end of the loop body. The final lastRuleName picks the rule to listen for next, and null
     * switches the grammar off.
     */
    @Override
    public boolean processParseResults(String itemText, Vector parses, boolean cancel) {
        int resultMode = (cancel ? -1 : modeIdentifier); // -1 = no response
        String lastRuleName = null;
        String outputText = "";
        String responseText = "I'm sorry can you say that again?";

        for (Iterator it=parses.iterator(); it.hasNext();) {
            RuleParse parse = (RuleParse)it.next();

            if (!this.checkRuleParse(parse)) { continue; }

            String ruleName = parse.getRuleName().getSimpleRuleName();
            String action = (String)parser.getTagValue("action", parse);
            String responseID = (String)parser.getTagValue("responseID", parse);
            // An accepted parse replaces the cancel marker, so the method then returns true even
            // on cancel.
            resultMode = modeIdentifier;
            outputText = itemText;

            String cancelText = (String)parser.getTagValue("cancel", parse);
            // A spoken cancel turns the details grammar off and ends the loop without resetting
            // the collected fields.
            if (cancelText.equals("cancel")) {
                responseText = getResponse(modeName + "/" + modeName, 4);
                parser.setActiveGrammar(this, null);
                resultMode = 10000;
                break;
            }
            else if (cancelText.equals("select")) {
                // remove the last one we added and re-list the options
                if (entryDescriptions.size() > 0) {
                    entryDescriptions.remove(entryDescriptions.size() - 1);
                }
                String responseSuffix = getResponse(modeName + "/" + modeName, 7);

                responseText = responseSuffix.replace("&type", "this sentence");

                parser.setActiveGrammar(this, null);
                resultMode = 0;
                parent.showUserText(itemText, 1);
                parent.showResponse(responseText, 0);
                // The host's recognition alternatives become the choice list, and listItemSelected
                // later indexes into this same list.
                pendingOptions = parent.recognitionAlternatives;
                parent.choiceListShown = true;
                addTryAgainMsg(pendingOptions);
                parent.showChoiceList(pendingOptions, 6, this, ruleName);
                // Cleared because the user text and response were already shown above, so the end
                // of the method shows nothing more.
                responseText = "";
                outputText = "";
                break;
            }

            if (ruleName.equals("getdescription")) {
                String detailText = (String)parser.getTagValue("entryDescription", parse);
                if (!detailText.equals("")) {
                    // "done" only turns the grammar off and does not break, so this parse goes on
                    // to the amount, action and completeness checks below.
                    if (detailText.toLowerCase().equals("done")) {
                        // turn off details rules
                        parser.setActiveGrammar(this, null);
                    }
                    else if ( (detailText.toLowerCase().equals("again")) ||
                              (detailText.toLowerCase().equals("try again")) ) {
                        // try again - remove the last item from the details list
                        if (entryDescriptions.size() > 0) {
                            // Drops the most recent description and confirms with response 1.
                            // Response 3 is used when the list is already empty.
                            entryDescriptions.remove(entryDescriptions.size() - 1);
                            responseText = getResponse(modeName + "/" + responseID, 1);
                            resultMode = modeIdentifier;
                            lastRuleName = ruleName;
                        }
                        else {
                            responseText = getResponse(modeName + "/" + responseID, 3);
                            resultMode = modeIdentifier;
                            lastRuleName = ruleName;
                        }
                        parser.setActiveGrammar(this, detailsClassName);
                        parser.setFreeTextEnabled(true);
                        break;
                    }
                    else {
                        // Free text is cleaned, stored and echoed back before response 2. The rule
                        // stays on "getdescription", so further phrases keep adding to the list.
                        String cleanedDetails = TextUtil.cleanText(detailText);;
                        entryDescriptions.add(cleanedDetails);
                        String responseSuffix = getResponse(modeName + "/" + responseID, 2);
                        responseText = cleanedDetails + ". " + responseSuffix;
                        resultMode = modeIdentifier;
                        lastRuleName = ruleName;
                        parser.setActiveGrammar(this, detailsClassName);
                        parser.setFreeTextEnabled(true);
                        break;
                    }
                }
            }

            if (ruleName.equals("getamount")) {
                String string_amount = (String)parser.getTagValue("moneyunit", parse);
                // As with descriptions, "done" turns the grammar off and falls through to the
                // checks below.
                if (string_amount.toLowerCase().equals("done")) {
                    parser.setActiveGrammar(this, null);
                }
                else {
                    // try to parse it
                    boolean is_parsed = parseAmount(parser, parse);

                    // On failure the tagged values are substituted into responses 9 and 10, and
                    // the rule stays on "getamount" to ask again.
                    if (!is_parsed) {
                        responseText = "";
                        responseText = getResponse(modeName + "/" + responseID, 9) + " ";
                        responseText += getResponse(modeName + "/" + responseID, 10);
                        responseText = subValues(responseText, parse);

                        parser.setActiveGrammar(this, detailsClassName);
                        resultMode = modeIdentifier;
                        lastRuleName = ruleName;
                        break;
                    }
                    else {
                        // On success the recognised text is echoed before response 10 and the loop
                        // ends here, so the completeness check and the save wait for a later
                        // utterance.
                        responseText = outputText + ". " + getResponse(modeName + "/" + responseID, 10);
                        parser.setActiveGrammar(this, detailsClassName);
                        resultMode = modeIdentifier;
                        lastRuleName = ruleName;
                        break;
                    }
                }
            }

            // Starts a new entry by resetting all collected state, which discards any earlier
            // descriptions or amount.
            if (action.equals("CreateExpenseEntry")) {
                entryDescriptions = new ArrayList();
                amount = (float) 0;
                entryNote = "";

                String entryDescription = (String)parser.getTagValue("entryDescription", parse);
                if (!entryDescription.equals("")) {
                    entryDescriptions.add(entryDescription);
                    String responseSuffix = "create an expense report for " + entryDescription;
                    logHistory(responseSuffix, itemText);
                }
                else {
                    logHistory("create an expense report", itemText);
                }

                boolean is_parsed = parseAmount(parser, parse);
                if (!is_parsed) {
                    responseText = "";
                    responseText = subValues(getResponse(modeName + "/" + responseID, 9) + " " + getResponse(modeName + "/" + responseID, 10), parse);
                    lastRuleName = "getamount";
                    parser.setActiveGrammar(this, detailsClassName);
                    resultMode = modeIdentifier;
                    break;
                }
            }

            // Asks for the first missing piece, a description before an amount, and saves only
            // once both are present. Example: an entry with a description but amount 0 gets
            // response 8 and the "getamount" rule.
            if (entryDescriptions.size() == 0) {
                responseText = getResponse(modeName + "/" + responseID, 0);
                outputText = itemText;
                lastRuleName = "getdescription";
                parser.setActiveGrammar(this, detailsClassName);
                parser.setFreeTextEnabled(true);
                resultMode = modeIdentifier;
            }
            else if (amount.floatValue() == 0) {
                responseText = getResponse(modeName + "/" + responseID, 8);
                outputText = itemText;
                lastRuleName = "getamount";
                parser.setActiveGrammar(this, detailsClassName);
                resultMode = modeIdentifier;
            }
            else {
                responseText = getResponse(modeName + "/" + responseID, 5);
                outputText = itemText;

                parser.setActiveGrammar(this, null);

                // The descriptions are joined into one text. A result of -1 selects response 6
                // instead of 5.
                long response = parent.expenseStore.addExpense(TextUtil.join(entryDescriptions), entryNote, null, "", amount);
                if (response == -1) {
                    responseText = getResponse(modeName + "/" + responseID, 6);
                    lastRuleName = null;
                    resultMode = 10000;
                }
                // Whether or not the save succeeded, the rule is cleared so no further follow-up
                // question is asked.
                lastRuleName = null;
                resultMode = 10000;
            }
        }

        // Runs after every path out of the loop. A null rule also switches the grammar off, which
        // is how cancel, select and a saved entry end the follow-up questions.
        parser.setActiveRule(this, lastRuleName);
        if (lastRuleName == null) {
            parser.setActiveGrammar(this, null);
        }

        // resultMode is still -1 only when cancel was requested and no parse passed
        // checkRuleParse.
        if (cancel && resultMode == -1) {
            return false;
        }
        else {
            if (!outputText.equals("")) {
                parent.showUserText(outputText, 1);
            }
            if (!responseText.equals("")) {
                parent.showResponse(responseText, resultMode);
            }
            return true;
        }
    }
}

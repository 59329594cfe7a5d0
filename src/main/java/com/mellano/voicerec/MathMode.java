package com.mellano.voicerec;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * MathMode uses speechlib to process spoken math problems and display the results.
 *
 */
public class MathMode extends VoiceMode {
	
	/**
	 * Seeds "that" before any answer has been given, so "that plus 2" with no earlier result gives
	 * 3.
	 */
	private String lastAnswer = "1";
	
	/**
	 * Constructor for use by ActivityMain.
	 * @param parent ActivityMain
	 */
	public MathMode(ActivityMain parent, RecognitionManager manager) {
		// This constructor only registers the mode and loads no grammar; the host constructor
		// below loads it.
		super(parent, manager);
		modeIdentifier = 10032;
		modeName = "Math";

		//Add to mode list so it can be enabled by default, etc.
		manager.registerMode(this);
	}
	
	/**
	 * Constructor for use by Recognizer.
	 * @param host
	 */
	public MathMode(VoiceHost host, RecognitionManager manager) {
		super(host, manager);
		modeIdentifier = 10032;
		modeName = "Math";

		try {
			// Load the grammars' rules from the Jsgf files using a recognizer.
			RuleGrammar ruleGrammar = manager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			// The keywords cover both symbols and spoken words because the recognizer may return
			// either; "ed" is here because the start of "add" can be heard as "ed".
			ruleGrammar.setKeywords(new String[] { "+", "-", "*", "x", "/", "what's", "what", "calculate", "much", "plus", "minus", "times", "add", "ed", "multiply", "by", "multiplied", "divide", "divided", "subtract", "square", "power"  } );
			ruleGrammars.add(ruleGrammar);

		} catch (Exception e) {
			host.logError("Failed to load grammar: " + modeName + ".jsgf");
			host.logException(e);
		}
	}
	
	/**
	 * Process tagged notations from the speechlib parse.
	 * @param parse
	 * @return The string answer representing the parse results, or null if the parser could not handle this parse.
	 */
	private String evaluateParse(RuleParse parse) {
		
		String result = null;
		float total;
		
		try {
			//
			//Parse out selected tags and calculate the evaluation.
			//
			
			String number1 = (String)parser.getTag("number1", parse);
			
			// Spoken decimals come back as "3 dot 5", which becomes "3.5" here so it parses as a
			// float.
			number1 = number1.replace(" dot ", ".");
			
			//Strip out commas typically used to write big numbers, like 2,000,000
			number1 = number1.replace(",", "");
			
			//Remember the last answer
			if (number1.equals("that")) {
				number1 = lastAnswer;
			}
			
			try {
				// An empty number1 makes parseFloat throw, and the catch then starts the total at
				// 0. Any other text that is not a number rejects the whole parse.
				total = Float.parseFloat(number1);  //abandon these parse results if number1 is not a legal number

			} catch (Exception e) {
				if (number1.equals("")) {
					total = 0;
				}
				else {
					return null; //no match
				}
			}
			
			//go through up to 11 sets of tags, apply operand to total
			String operand;

			String number2;
			// Operator i pairs with number i+1, so there are at most 11 operators and numbers 2 to
			// 12. They are applied strictly left to right with no precedence: "2 + 3 * 4" gives
			// 20, not 14.
			for (int i=1; i<=11; i++) {
				operand = (String)parser.getTag("operator" + Integer.toString(i), parse);
				number2 = (String)parser.getTag("number" + Integer.toString(i+1), parse);

				// number2 is normalised before the empty-operator check, so it must never be null
				// even when it goes unused.
				number2 = number2.replace(" dot ", ".");
				number2 = number2.replace(",", "");
				
				if (number2.equals("that")) {
					number2 = lastAnswer;
				}
				
				if (operand.equals("")) {
					break;
				}
				
				if (operand.equals("*") || operand.equals("x") || operand.equals("times") || operand.equals("multiplied by") || operand.equals("by")) {
					total = total * Float.parseFloat(number2);
				}
				else if (operand.equals("/") || operand.equals("divided by")) {
					total = total / Float.parseFloat(number2);
				}
				else if (operand.equals("+") || operand.equals("plus")) {						
					total = total + Float.parseFloat(number2);
				}
				else if (operand.equals("-") || operand.equals("minus")) {
					total = total - Float.parseFloat(number2);
				}
				else if (operand.equals("percent of")) {
					// "20 percent of 50" gives 20 * 50 / 100 = 10.
					total = (total * Float.parseFloat(number2)) / 100;
				}
				else if (operand.equals("squareroot")) {
					// squareroot, power and total each end the chain, so any operators spoken
					// after them are ignored.
					total = (float) Math.sqrt(total);
					break;
				}
				else if (operand.equals("power")) {
					total = (float) Math.pow(total, Float.parseFloat(number2));
					break;
				}
				else if (operand.equals("total")) {
					// "total" discards everything computed so far and uses the previous answer.
					total = Float.parseFloat(lastAnswer);
					break;
				}
				else {
					return null;  //no match
				}

			}

		} catch (Exception e) {
			// Any exception here, such as an unparsable number2 or a null tag, makes the method
			// return null, which the caller treats as no match.
			return result;
		}		
						
		//Square the total if specified
		String squared = (String)parser.getTag("squared", parse);
		// Squaring and the percentage are applied to the final total, after the whole chain has
		// run.
		if (squared.equals("true")) {
			total = total * total;
		}
		
		String asPercentage = (String)parser.getTag("asPercentage", parse);
		
		if (asPercentage.equals("true")) {
			//The entire expression is to be treated as a percentage
			total = total * 100;
		}
		
		result = formatNumber(total);
		
		if (result.endsWith(".0")) {
			result = result.replace(".0", "");
		}
		
		// An answer with exactly three decimals gets a fourth digit, e.g. "0.125" becomes
		// "0.1250".
		if (result.contains(".") && result.lastIndexOf(".") == result.length() - 4) {
			result = result + "0";
		}
		
		// An answer with one decimal is padded to two, e.g. "2.5" becomes "2.50".
		if (result.contains(".") && result.lastIndexOf(".") == result.length() - 2) {
			result = result + "0";
		}
		
		if (result.equals("")) {
			result = "0";
		}
		
		//Remember the last answer
		lastAnswer = result;
		
		return result;
	}
	
	public String formatNumber(float number) {
		// %f always gives six decimals, and Locale.US keeps the separator a dot. So 1.5f gives
		// "1.500000", which is trimmed to "1.5", and 2f gives "2.000000", then "2.", then "2".
		String s = String.format(Locale.US, "%f", number);
		if (s.contains(".") && s.endsWith("0")) {
			while (s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		
		if (s.endsWith(".")) {
			s = s.substring(0, s.length() - 1);
		}
		
		return s;
	}
	
	/**
	 * Process the parse results.
	 * @param parses The vector of results returned from the parser.
	 * @param testOnly If true, nothing is shown and false is returned unless a parse was handled.
	 */
	@Override
	public boolean processParseResults(String command, Vector parses, boolean testOnly) {
		boolean success = true;
		String message = "I'm sorry can you say that again?";
		String parseResult = "";
		String poc = "";
		int mode = modeIdentifier;
		
		// A mode of -1 marks "nothing handled yet" during a test, and success is false only if it
		// is still -1 after the loop.
		if (testOnly) {
			mode = -1;
		}
		
		Iterator i = parses.iterator();

		RuleParse parse;

		parseLoop:
		while (i.hasNext()) {
			parse = (RuleParse) i.next();

			if (!checkRuleParse(parse)) {				
				continue parseLoop;
			}
			
			String action = (String)parser.getTag("action", parse);

			if (action.equals("MathQuestion")) {
				parseResult = evaluateParse(parse);

				if (parseResult == null) {
					// A failed evaluation returns at once without responding, even when not in
					// test mode.
					return false;
				}

				mode = 10000;

				String formattedCommand = command.replace(" plus ", " + ");
				formattedCommand = formattedCommand.replace(" minus ", " - ");
				
				formattedCommand = formattedCommand.replace(" divided by ", " / ");

				formattedCommand = formattedCommand.replace(" multiplied by ", " * ");
				formattedCommand = formattedCommand.replace(" x ", " * ");
				
				// " multiplied by " must be replaced before " by ", or the text would read
				// "multiplied *".
				formattedCommand = formattedCommand.replace(" by ", " * ");
				formattedCommand = formattedCommand.replace(" times ", " * ");
				
				formattedCommand = formattedCommand.replace(" dot ", ".");
				
				//The recognizer may hear the beginning of "add" as "ed".
				if (formattedCommand.startsWith("ed ")) {
					formattedCommand = "add " + formattedCommand.substring(3);
				}
				
				parent.showCommand(formattedCommand, 1);
				message = "";
				poc = "";
				
				parent.showResult(parseResult, 10000, 1, 7, this, "mathResult");
				
				break parseLoop;
			}
			else {
				// The command is kept so it can be echoed alongside the apology if no math parse
				// matches.
				poc = command;
			}
		}

		if (testOnly && (mode == -1)) {
			success = false;
		}
		else {
			if (!poc.equals("")) {
				parent.showCommand(poc, 1);
			}

			if (!message.equals("")) {
				parent.respond(message, mode);
			}
		}
		
		return success;
	}
}

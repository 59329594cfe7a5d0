package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import android.nfc.NdefRecord;
import android.text.TextUtils;

// Voice mode for reading nfc tags and creating new nfc tag entries


public class NfcTagMode extends VoiceMode {
	// Nfc tag details rule
	private static String tagDetailsName = "com.mellano.NfcTagDetails";
	private ArrayList selectedDescriptions;
	private ArrayList descriptionChoices;
	private ArrayList choiceValues;
	RuleGrammar detailsGrammar;
	
	public NfcTagMode(ActivityMain mainActivity, RecognitionManager lData) {
		super(mainActivity, lData);
		modeIdentifier = 10042;
		modeName = "NFCTags";
		// Only this constructor registers the mode; the VoiceHost constructor loads grammars
		// instead.
		lData.registerMode(this);		
	}
	
	public NfcTagMode(VoiceHost mainActivity, RecognitionManager lData) {
		super(mainActivity, lData);
		modeIdentifier = 10042;		
		modeName = "NFCTags";
		// Load the extra nfc mode grammars
		try {
			RuleGrammar rg = lData.loadGrammarFile(modeName + "/NfcTag.jsgf", this);
			// The keyword lets 'tag' reach this mode as well as the mode name.
			rg.setKeywords(new String[]{"tag"});	// Also respond to the 'tag' keyword
			ruleGrammars.add(rg);
			
			detailsGrammar = lData.loadGrammarFile(modeName + "/NfcTagDetails.jsgf", this);
			// The details grammar starts disabled and is turned on only when a description is
			// being asked for, so free text cannot match it at other times.
			detailsGrammar.setEnabled(false);
			ruleGrammars.add(detailsGrammar);
			
		}catch(Exception ex) {
			mainActivity.logDebug("Failed to load grammar: " + modeName + ".jsgf" );
			mainActivity.logException(ex);		
		}		
	}
	
	
	private String describeTnf(String tagTNF)
	{
		// Throws NumberFormatException if the first record field is not an integer; values outside
		// 0 to 6 read as UNKNOWN.
		int tnf = Integer.parseInt(tagTNF);
		if (tnf == NdefRecord.TNF_EMPTY) // 0
			return "EMPTY";
		else if (tnf == NdefRecord.TNF_WELL_KNOWN) // 1
			return "WELL KNOWN";
		else if (tnf == NdefRecord.TNF_MIME_MEDIA) // 2
			return "MIME MEDIA";
		else if (tnf == NdefRecord.TNF_ABSOLUTE_URI) // 3
			return "URL";
		else if (tnf == NdefRecord.TNF_EXTERNAL_TYPE) // 4
			return "EXTERNAL";
		else if (tnf == NdefRecord.TNF_UNKNOWN) // 5
			return "UNKNOWN";
		else if (tnf == NdefRecord.TNF_UNCHANGED) // 6
			return "UNCHANGED";
		else
			return "UNKNOWN";
	}
	
	
	// start reading NFC tags	
	private void startReading()
	{
			parent.nfcHandler.readTags(this);
	}
	
	// expand what 'U' means in terms of the URL type
	private String expandUriType(String s)
	{
		String res = s;
		// Only the single letter U is replaced; every other type string passes through unchanged.
		if(s.equals("U"))
			res = "URL";
		return res;
	}
	
	// Send the descriptions to the nfc handler
	private void sendDescriptions()
	{		
		parent.nfcHandler.writeTag(selectedDescriptions, this);
	}
	
	public void handleResult(int successStatus) {
		String msg;
		// Default response
		msg = getResponse(modeName + "/" + modeName, 5);
		
		// -1 is the only failure code; any other status gets the default success response 5.
		if(successStatus == -1) // failed
			msg = getResponse(modeName + "/" + modeName, 6);	
		parent.respond(msg, 0);
	}

	public void handleResult(Object result) {
		String msg;		
		
		// In this case, results will be an ArrayList of StringArray's
		if(result == null)
			return;
		
		if(result instanceof ArrayList) {
			ArrayList nfcTags = (ArrayList)result;
			
			ArrayList tagDescriptions = new ArrayList();
			boolean tagHasApp=false;
			
			// For each nfcTag in the set of nfcTags			
			for(Iterator j=nfcTags.iterator();j.hasNext();){
				ArrayList nfcTag = (ArrayList)j.next();
				
				// For every record found in the tag, add it to our list of descriptions
				for(Iterator i=nfcTag.iterator();i.hasNext();){	
					String[] aTagRecord = (String[])i.next();	
					// if this record carries a bulletproof voicerec app
					if(aTagRecord[1].equals("application/com.mellano.voicerec")) {	
						tagDescriptions.add(aTagRecord[2]);					
						// flag that this tag has a bulletproof voicerec app in it
						tagHasApp=true;	
					}
					else // for a normal tag
					{
						// Tag contents come from outside, so format and contents are html-encoded
						// before they go into the html description.
						tagDescriptions.add("<b>Type:</b> " + describeTnf(aTagRecord[0]) + 
								" <br><b>Format:</b> " + TextUtils.htmlEncode(expandUriType(aTagRecord[1])) +
								" <br><b>Contents:</b> " + TextUtils.htmlEncode(aTagRecord[2]));
					}
				}
			}
			// if there is a bulletproof app in the tag(s)
			
			if (tagHasApp == true) {
				msg = getResponse(modeName + "/" + modeName, 11);
			}
			// If there were no nfc tag descriptions
			else 
			if(tagDescriptions.size()==0)
			{
				msg = getResponse(modeName + "/" + modeName,13);
			}
			else 
			{
				//Just show a dialog box of the found tags
				msg = getResponse(modeName + "/" + modeName,12);
			}
			parent.respond(msg, 0);			

			// if there is a bulletproof app in the tag(s)
			if(tagHasApp) parent.showChoiceDialog(tagDescriptions, 0, 1, 7, this,"");
			else // no bulletproof app, just proceed as normal
				parent.showListDialog(tagDescriptions, 7, this, null); 
			
			return;
		}
		
		
	}
	public void listItemSelected(String ruleName, String item, int selection) {		
				
		// If the user has selected a nfcTag description (including the said again/cancel commands)
		if(ruleName.equals("getdescription"))
		{		
			// If the command isn't the 'say again' command
			String msg;
			// The last entry of descriptionChoices is the try-again item appended by
			// addTryAgainMsg, so only indexes before it map to real descriptions; with three
			// descriptions the list has four entries and index 3 means say again.
			if(selection!=(descriptionChoices.size()-1))
			{
				String entryDescription = ((String)descriptionChoices.get(selection)).toLowerCase();
				// verify that this creation event is allowed to use this title
						// If descriptions are restricted, reject ones that aren't allowed
						if(ActivityMain.restrictDescriptions && !parent.isDescriptionAllowed(entryDescription)) {
							msg = getResponse(modeName + "/" + modeName, 14);
						}
						// otherwise, assume it's a valid new description
						else 
						{
							selectedDescriptions.add(entryDescription);
							msg = getResponse(modeName + "/" + modeName, 2);
						}						
			}
			else // if the say again command was selected
			{
				msg = "Say again";
			}
			parser.setNextRule(this,"getdescription");
			parser.enableGrammar(this, tagDetailsName);
			parent.respond(msg, modeIdentifier);			
		}
		
		
		// If the user has selected a wildcard match grammar item
		if(ruleName.endsWith("Wildcards"))
		{
			String msg;

			// If the command isn't the 'say again' command
			if(selection!=(descriptionChoices.size()-1))
			{
				// choiceValues holds the second field of each match, the value written to the tag,
				// while descriptionChoices holds the first field that the user saw.
				String entryDescription = (String)choiceValues.get(selection);
				selectedDescriptions.add(entryDescription);
				msg = getResponse(modeName + "/" + modeName,9);
				sendDescriptions();
				parent.respond(msg, 0);
			}
			else 
			{
				parser.setNextRule(this,"getdescription");
				parser.enableGrammar(this, tagDetailsName);
				parent.respond("Say again", modeIdentifier);
			}
		}
	}
	
	public boolean processParseResults(String text, Vector result, boolean cancel) {
		// Text echoed back once the parses have been handled
		String tempCommand = "";
		String msg = "I'm sorry can you say that again?";
		String ruleName = null;
		
		// Default next id is the 'say again' command for our grammar
		int m = modeIdentifier;
		// A cancelled phrase keeps m at -1 unless a parse below replaces it; only then is false
		// returned, so other modes can still process the phrase.
		if (cancel)
			m = -1;
		
		// For each possible parsing of the sentence
		for(Iterator j = result.iterator();j.hasNext();) {
			
			// Extract the rule parse tree from the next possible match
			RuleParse rp = (RuleParse)j.next();			
			
			// Check for any errors with this match
			if(!checkRuleParse(rp))	
				continue;
			
			// Extract various tokens from the parse tree
			String orgRuleName = rp.getRuleName().getSimpleRuleName();
			String action = (String)parser.getTagValue("action",rp);
			String actionMsgID = (String)parser.getTagValue("responseID", rp);	
			String cancelVal;
			
			// If the nfc handler isn't available then say msg
			// exit mode
			if(parent.nfcHandler==null || !parent.nfcHandler.isReady()) {
				msg=getResponse(modeName + "/" + modeName,15);
				m=10000;
				tempCommand = text;
				break; // we can't work with nfc stuff, so let's get out of this mode
			}
			
			// cancelVal is dereferenced without a null check, so every parse that reaches here
			// must carry a cancel tag.
			cancelVal = (String)parser.getTagValue("cancel",rp);
			// If the user is canceling//
			if(cancelVal.equals("cancel"))
			{
				msg = getResponse(modeName + "/" + modeName,4);
				parser.enableGrammar(this, null);				
				m = 10000;
				tempCommand = text;
				break;
			}
			
			// If the user wants to select one of the previously displayed grammar matches
			// reset the grammar rules to have only this list
			if(cancelVal.equals("select"))
			{
				// Remove the last item added to the array as this is the select command				
				if (selectedDescriptions.size() > 0)
					selectedDescriptions.remove(selectedDescriptions.size()-1);
				
				// get the 'cancelled definition' message
				msg = getResponse(modeName + "/" + modeName,7).replace("&type", "this command");

				// reset grammar rules
				parser.enableGrammar(this, null);	
				m = 0;
				parent.echoText(text,1);
				
				// Activate the definition prompt
				parent.respond(msg, 0);		
				
				// The list shown here is the list later indexed by listItemSelected, so it must be
				// the same object that gets the try-again entry.
				descriptionChoices = parent.selectAlternatives; // alternative descriptions				
				parent.showingAlternatives = true;								
				addTryAgainMsg(descriptionChoices);								
				parent.showListDialog(descriptionChoices, 6, this, orgRuleName);				
				// Clear the echoed command and message
				tempCommand = "";
				msg = "";						
				
				break;
			}			
			
			// If the user  finished this description
			if(orgRuleName.equals("getdescription")) {
				//Get raw entry text to see if they say done
				String strEntry = (String)parser.getTagValue("entryDescription", rp);
				
				// If the user is done
				if(strEntry.toLowerCase().equals("done")) 
				{
					//We can go now
					ruleName = null;
					parser.enableGrammar(this, null);
				}
				else {	// they did not say done, but something else
					// get the alternatives from the raw text entry..
					descriptionChoices = parent.rawAlternatives;
					// get the 'cancelled definition' message
					msg = getResponse(modeName + "/" + modeName,7).replace("&type", "this command");	
					
					// reset grammar rules
					parser.enableGrammar(this, null);	
					m = 0;
					
					// Activate the definition prompt
					parent.respond(msg, 0);						
					
					if(descriptionChoices==null) {descriptionChoices=parent.rawAlternatives;}
					parent.showingAlternatives = true;
					
					addTryAgainMsg(descriptionChoices);											
					parent.showListDialog(descriptionChoices, 6, this, orgRuleName);
					
					// Clear the echoed command and message
					tempCommand = "";
					msg = "";						
					
					break;
				} //end else
			} // end if

			// If the user wants to read an nfc tag
			if(action.equals("ReadNfcTag"))	{
				msg = getResponse(modeName + "/" + actionMsgID, 10);
				m= 0;
				startReading();
				tempCommand = text;
				break;
			}
			else if(action.equals("CreateNfcTagEntry")) {
				// Starting a new entry discards descriptions collected earlier, so each create
				// command writes only its own descriptions.
				selectedDescriptions = new ArrayList();
				
				String entryDescription = (String)parser.getTagValue("entryDescription", rp);
				if(!entryDescription.equals(""))
				{
					// We want only the matches from the grammars 'alternate' rule					
					ArrayList backupMatches = getOtherMatches(text, entryDescription, parent.rawAlternatives);
					
					// If there is more than one choice from the grammar 'alternate' rule
					if(backupMatches.size()>1)
					{
						// If it's ambiguous which dictionary item is desired
						// Show the possible rules
						descriptionChoices = new ArrayList();
						choiceValues = new ArrayList();
						
						for(Iterator i=backupMatches.iterator();i.hasNext();)
						{
							String[] curRec = (String[])i.next();
							descriptionChoices.add(curRec[0]);
							choiceValues.add(curRec[1]);
						}
						
						msg = getResponse(modeName + "/" + actionMsgID, 8);
						m= 0;									
						parent.echoText(text,1);
						
						parent.respond(msg, 0);
						addTryAgainMsg(descriptionChoices);					

						// Use the new grammar to parse the input
						parent.showListDialog(descriptionChoices, 6, this, action + "Wildcards");						
						tempCommand = "";
						msg = "";						
						
						break;
					} // end if grammarMatches>1
					else
					{
						// If descriptions are restricted, reject ones that aren't allowed
						if(ActivityMain.restrictDescriptions && !parent.isDescriptionAllowed(entryDescription)) {
							msg = getResponse(modeName + "/" + modeName, 14);
							m = 10000;
							tempCommand = text;
							// continue, not break: later parses may still replace msg and m, so
							// the last parse handled sets the reply.
							continue;
						}
						
                        // Otherwise add the single match
                        selectedDescriptions.add(entryDescription);
                        msg = getResponse(modeName + "/" + modeName,9);
                        sendDescriptions();
                        m = 0;
                        tempCommand = text;
                        // The tag is written as soon as there is one accepted description; m of 0
                        // means no follow-up rule is expected.
                        continue;
						
					}
				} // end if entryDescription != ""
				// Prompt for a nfcTag entry category
				else
				{
					// they haven't added any descriptions yet
					// so prompt them to add some
					// using the grammar for adding a 
					// nfcTag task name
					m = modeIdentifier;
					msg = getResponse(modeName + "/" + actionMsgID, 0);
					parser.enableGrammar(this, tagDetailsName);
					logHistory("create a new nfcTag entry", text);	
					
						// Get the next recognizer rule that should match a definition
						ruleName = "getdescription";					
					tempCommand = text;
					continue;
				}				
				
			} // end else if CreateTask
            // Only reached by parses whose action is neither ReadNfcTag nor CreateNfcTagEntry,
            // because the create branches all end in continue or break; selectedDescriptions is
            // null until a create command has run.
            if(selectedDescriptions.size()==0)
            {
                // If there haven't been any matches yet
                // Set the ruleName and the message
                msg = getResponse(modeName + "/" + actionMsgID, 0);
                parser.enableGrammar(this, tagDetailsName);
                m = modeIdentifier;
                // Get the next recognizer rule that should match a definition
                ruleName = "getdescription";
                tempCommand = text;
                continue;
            }
            else
            {
                // If there have been matches
                // reset the rules
                m = 0;
                ruleName = null;
                parser.enableGrammar(this, null);
                // Activate the definition prompt
                msg = getResponse(modeName + "/" + modeName, 9);
                sendDescriptions();
                tempCommand = text;
            }
		} // end for loop
		
		
		// Set the next active rule; reset the grammars if there is none
		parser.setNextRule(this,ruleName);
		// A null next rule means the dialogue is finished, so every grammar of this mode is turned
		// off together.
		if(ruleName==null) {
			parser.enableGrammar(this, null);
		}
		
		// Return false to let the phrase be processed elsewhere
		// Return true if the phrase has been handled here
		if(cancel && m==-1)
			return false;
				
		// Then say the default mode message
		if(!tempCommand.equals(""))
			parent.echoText(tempCommand, 1);
		// Branches that already responded and opened a list dialog clear msg so that nothing more
		// is said here.
		if(!msg.equals(""))
			parent.respond(msg, m);
		return true;
	} //end process parse method
	

	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// The details grammar is turned off again here so a reset leaves it in its starting state.
		detailsGrammar.setEnabled(false);
	}
	
}

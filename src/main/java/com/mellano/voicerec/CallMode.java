package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Voice mode for placing calls. A call is dialed directly, or after one of two follow-ups: picking
 * a phone type when several numbers match, or confirming a single number when ConfirmCalls is on.
 */
public class CallMode extends VoiceModeHandler
{
	/**
	 * Static, so it is shared by every CallMode; it is overwritten from the useSpeaker tag on each
	 * CreateCall parse.
	 */
	static boolean useSpeaker=false;
	//Follow-up grammar class names
	private static String getPhoneTypeClass="com.mellano.GetPhoneType";
	private static String confirmCallClass="com.mellano.ConfirmCall";
	//Contact choices and phone number matches
	ArrayList choices,matches=null;
	//The chosen contact and phone details
	String contactId="", contactName="", phoneType="", otherType="";
	/**
	 * Set only by the RecognizerManager constructor, so they stay null when built from
	 * ActivityMain.
	 */
	RuleGrammar phoneTypeGrammar,confirmGrammar;
	
	//Constructor for ActivityMain to use
	public CallMode(ActivityMain parentRef,RecognitionManager parentRefSpeech)
	{
		super(parentRef,parentRefSpeech);
		//Set our mode IDs
		modeIdentifier=10009;
		modeName="Calls";
		//Register ourselves with the RecognitionManager
		parentRefSpeech.registerMode(this);
	}//end constructor
	
	//Constructor from our own RecognizerManager
	public CallMode(RecognizerManager parentRef,RecognitionManager parentRefSpeech)
	{
		super(parentRef,parentRefSpeech);
		//Set our Mode Constants
		modeIdentifier=10009;
		modeName="Calls";
		//Load our grammars
		try
		{
			RuleGrammar rg=parentRefSpeech.loadGrammarFile(modeName+"/"+modeName+".jsgf",this);
			// The keywords include misheard forms of "call"; the shown user input maps cole and
			// coal back to call.
			rg.setKeywords(new String[] { "phone", "call", "coal", "cole", "cold", "dial", "ring", "speaker" });
			this.ruleGrammars.add(rg);
			phoneTypeGrammar=parentRefSpeech.loadGrammarFile(modeName+"/GetPhoneType.jsgf",this);
			phoneTypeGrammar.setEnabled(false);
			this.ruleGrammars.add(phoneTypeGrammar);
			confirmGrammar=parentRefSpeech.loadGrammarFile(modeName+"/ConfirmCall.jsgf",this);
			confirmGrammar.setEnabled(false);
			this.ruleGrammars.add(confirmGrammar);
		}
		catch(Exception e)
		{
			// A failure at any load leaves the later grammar fields null.
			parentRef.logError("Failed to load grammar: "+modeName+".jsgf");
			parentRef.logException(e);
		}//end try
	}//end constructor
	
	
	//Keep only the frequently used number when it is among the matches
	public void filterMatches(String contactID, ArrayList matchesList)
	{
		// matchesList is changed in place, so callers keep using the same list object.
		String contactID2=parent.contacts.getFrequentNumber(contactID);
		String[] matchToUse=null;
		for(String[] curMatch:(ArrayList<String[]>)matchesList)
		{
			if(curMatch[0].equals(contactID2))
			{
				// There is no break, so if several rows hold the frequent number, the last one is
				// kept.
				matchToUse=curMatch;
			}//end if
		}//end for
		// With no match the list is left untouched, so the user may still be asked for a phone
		// type.
		if(matchToUse!=null)
		{
			matchesList.clear();
			matchesList.add(matchToUse);
		}//end if
	}//end filterMatches()
	
	//Process what the user selected
	@Override
	public void listItemSelected(String title, String output, int choiceIndex)
	{
 		// choiceIndex indexes the choices filled by displayContactSelector in processParseResults.
 		if(title.equals("SelectContact"))
 		{
 			String selectedID=(String)choices.get(choiceIndex);
 			contactId=selectedID;
 			contactName=parent.contacts.getContactName(selectedID);
 			//Now get the Phone number for the person
 			matches=parent.contacts.getPhoneNumbers(selectedID,phoneType);
 			//If no phone type has been specified, prefer the frequently used number
 			if(phoneType.equals(""))
 			{
 				filterMatches(selectedID,matches);
 			}//end if
 			//The "Any phone" case
 			if(!otherType.equals(""))
 			{
 				// When otherType is set, this fresh lookup replaces the list filtered above.
 				matches=parent.contacts.getPhoneNumbers(selectedID,otherType+"%");
 			}//end if
 			String actOutput="";
 			if(matches.size()>1)
 			{
 				String responseFile=modeName+"/"+modeName;
 				//Select Phone Type form
 				output=getResponse(responseFile,0);
 				//Get All possible replies and put them in
 				String posReplies="";
 				int ind=0;
 				// Joins the types for speech: home, work, mobile gives "home, work or mobile".
 				for(String[] curMatch:(ArrayList<String[]>)matches)
 				{
 					if(!posReplies.equals(""))
 					{
 						if(ind==matches.size()-1)
 						{
 							posReplies+=" or ";
 						}//end if
 						else
 						{
 							posReplies+=", ";
 						}//end else
 					}//end if
 					posReplies+=curMatch[2];
 					ind++;
 				}//end for
 				output=output.replace("&typestring",posReplies);
 				//Switch to the phone type follow-up grammar
	 			parser.setExpectedRule(this,"getphonetype");
	 			parser.setFollowUpClass(this,getPhoneTypeClass);
	 			parent.showResponse(output,modeIdentifier);
 			}//end if
 			else if(matches.size()==1)
 			{
 				// A single number is dialed straight away, without the ConfirmCalls step used in
 				// processParseResults.
 				actOutput=((String[])matches.get(0))[0];
 				phoneType=((String[])matches.get(0))[2];
 			}//end else if
 			else if(matches.size()==0)
 			{
 				//Invalid Phone Number
 				String responseFile=modeName+"/"+modeName;
 				output=getResponse(responseFile,5);
 				parent.showResponse(output,10000);
 			}//end else if
 			if(!actOutput.equals(""))
 			{
 				//Actually make the call
 				String messageRaw=getResponse(modeName+"/"+modeName,1);
 				messageRaw=messageRaw.replace("&contactname",contactName);
 				messageRaw=messageRaw.replace("&phoneType",phoneType);
 				output=messageRaw;
 				parent.showResponse(output,0);
 				// Both history entries are the shown message with "Dialing" replaced by "call".
 				logHistory(output.replace("Dialing","call"),output.replace("Dialing","call"));
 				try
 				{
 					// Blocks the calling thread for 2 seconds before the dial intent is sent.
 					Thread.sleep(2000);
 					// Strips dashes, spaces and brackets: "(555) 123-4567" becomes
 					// "tel:5551234567".
 					Uri numToCall=Uri.parse("tel:"+actOutput.replace("-","").replace(" ","").replace("(","").replace(")",""));
 					Intent callerIntent=new Intent(Intent.ACTION_CALL,numToCall);
 					parent.launchIntent(callerIntent);
 					// Reached only if nothing above threw; any exception is swallowed and the
 					// contact stays unmarked.
 					parent.contacts.markContacted(contactId);
 				}
 				catch(Exception e)
 				{
 				}//end try
 			}//end if
 		}//end if
	}//end listItemSelected()
	
	//Parse the input string (called from ActivityMain)
	@Override
	public boolean processParseResults(String origInput, Vector allParses, boolean first)
	{
		// On a first pass this starts at -1; if no branch changes it, the method returns false and
		// shows nothing.
		int responseID=modeIdentifier;
		if(first)
		{
			responseID=-1;
		}//end if
		
		boolean curRecog=true;
		String responseReturn="I'm sorry can you say that again?";
		String userInput="";
		String clearPython=null;
		// Parses are tried in order; each break stops at the first one that asks, cancels or
		// dials.
		for(int i=0;i<allParses.size();i++)
		{
			RuleParse result=(RuleParse)allParses.get(i);
			//If the Rule is not part of our Grammar then continue
			if(!this.checkRuleParse(result))
			{
				continue;
			}//end if
			String parseName=result.getRuleName().getSimpleRuleName();
			String action=((String)parser.getTag("action",result));
			String responseType=((String)parser.getTag("responseID",result));
			String inputReturn="";
			
			//Apply User Substitutions
			userInput=origInput.replace("cole","call").replace("coal","call");
			userInput=userInput.replace("fine", "phone");
			
			//If the user is canceling, eventually move this to checkRuleParse
			String userCancel=((String)parser.getTag("cancel",result));
			if(userCancel.equals("true"))
			{
				String responsePrefix=modeName+"/"+responseType;
				responseReturn=getResponse(responsePrefix,3);
				responseID=10000;
				break;
			}//end if
			
			else if(action.equals("CreateCall"))
			{
				// Cleared at the start of every new call request.
				matches=null;
				//Get Chosen Contact name
				String callTo=((String)parser.getTag("callTo",result));
				contactName=((String)parser.getTag("contactname",result));
				phoneType=((String)parser.getTag("phoneType",result));
				otherType=((String)parser.getTag("otherType",result));
				//Set Speakerphone useage
				useSpeaker=((String)parser.getTag("useSpeaker",result)).equals("true");
				
				if(!callTo.equals(""))
				{
					// Passes the spoken recipient to SmsMode through its static field.
					SmsMode.recipientText=callTo;
					
					String IDs=((String)parser.getTag("IDs",result));
					//Follow-up contact list code
					if(!IDs.equals(""))
					{
						//Speak back just the title of the Activity
						parent.showUserInput(userInput,1);
						String responseFile=modeName+"/"+responseType;
						String output=getResponse(responseFile,4).replace("&contactname",contactName);
						parent.showResponse(output,0);
						//Send it to the function to generate the actual screen and put answers into 'choices'
						choices=displayContactSelector(IDs,"SelectContact");
						// Zero and empty strings stop the end of the method from showing anything
						// more.
						responseID=0;
						userInput="";
						responseReturn="";
						break;
					}//end if
					else
					{
						String ID=((String)parser.getTag("ID",result));
						contactId=ID;
						contactName=parent.contacts.getContactName(ID);
						matches=parent.contacts.getPhoneNumbers(ID,phoneType);
						if(phoneType.equals(""))
						{
							filterMatches(ID,matches);
						}//end if
						if(!otherType.equals(""))
						{
							matches=parent.contacts.getPhoneNumbers(ID,otherType+"%");
						}//end if
						// Several numbers: ask for a type, and parse the next utterance with the
						// getphonetype rule.
						if(matches.size()>1)
						{
							String responseFile=modeName+"/"+responseType;
							//Select Phone Type form
							String output=getResponse(responseFile,0);
							//Get All possible replies and put them in
							String posReplies="";
							int ind=0;
							for(String[] curMatch:(ArrayList<String[]>)matches)
							{
								if(!posReplies.equals(""))
			 					{
			 						if(ind==matches.size()-1)
			 						{
			 							posReplies+=" or ";
			 						}//end if
			 						else
			 						{
			 							posReplies+=", ";
			 						}//end else
			 					}//end if
			 					posReplies+=curMatch[2];
								ind++;
							}//end for
		 					output=output.replace("&typestring",posReplies);
		 					responseReturn=output;
		 					//Switch to the phone type follow-up grammar
		 					parser.setFollowUpClass(this,getPhoneTypeClass);
				 			// The rule name is applied after the loop by setExpectedRule.
				 			clearPython="getphonetype";
				 			responseID=modeIdentifier;
		 					break;
	 					}//end if
	 					else if(matches.size()==1)
	 					{
	 						inputReturn=((String[])matches.get(0))[0];
	 						phoneType=((String[])matches.get(0))[2];
	 						//Check if we are Entering confirmations
		 					String confirmSetting=currentState.getSetting("ConfirmCalls");
		 					// A missing ConfirmCalls setting counts as On. With any other value,
		 					// execution falls through and the number is dialed below.
		 					if(confirmSetting==null || confirmSetting.equals("On"))
		 					{
		 						//Ask the user to confirm the call
		 						String responseFile=modeName+"/"+responseType;
		 						String output=getResponse(responseFile,2);
		 						output=output.replace("&contactname",contactName);
		 						output=output.replace("&phoneType",phoneType);
		 						responseReturn=output;
		 						parser.setFollowUpClass(this,confirmCallClass);
		 						clearPython="confirmcall";
		 						responseID=modeIdentifier;
		 						//Turn off the hot mic
		 						parent.hotMic=false;
		 						break;
		 					}//end if
	 					}//end else if
					}//end else
				}//end if
			}//end if
			// Reads the matches left by the earlier CreateCall utterance.
			if(parseName.equals("getphonetype"))
			{
				phoneType=((String)parser.getTag("phoneType",result));
				// Needs an exact, case-sensitive match with a row's type.
				if(!phoneType.equals(""))
				{
					for(String[] curMatch:(ArrayList<String[]>)matches)
					{
						if(curMatch[2].equals(phoneType))
						{
							inputReturn=curMatch[0];
							break;
						}//end if
					}//end for
				}//end if
				String otherChoice=((String)parser.getTag("otherType",result));
				// Fallback from getOtherMatches. The row type is lowercased before comparing. A
				// later candidate overrides an earlier one, because the break leaves only the
				// inner loop.
				if(!otherChoice.equals(""))
				{
					//First see if the any phone option would have caught this
					ArrayList<String[]> choices=getOtherMatches(origInput,otherChoice,parent.matchCandidates);
					if(choices.size()>=1)
					{
						for(String[] choice : choices)
						{
							for(String[] curMatch : (ArrayList<String[]>)matches)
							{
								if(curMatch[2].toLowerCase().equals(choice[1]))
								{
									inputReturn=curMatch[0];
									phoneType=choice[1];
									break;
								}//end if
							}//end for
						}//end for
					}//end if
				}//end if
				// The expected rule stays getphonetype until a number of the type said is dialled.
				clearPython=inputReturn.equals("")?parseName:null;
			}//end if
			// A yes dials row 0, the single row kept when confirmation was asked.
			if(parseName.equals("confirmcall"))
			{
				String readText=((String)parser.getTag("confirmCall",result));
				if(!readText.equals("true"))
				{
					//Changed their mind, let them know
					String responseFile=modeName+"/"+responseType;
					responseReturn= getResponse(responseFile,3);
					responseID=10000;
					break;
				}//end if
				else
				{
					//User selected yes, so set the input String (phone number) to the original number
					inputReturn=((String[])matches.get(0))[0];
				}//end else
			}//end if
			//If we have the number to call, do it.
			if(!inputReturn.equals(""))
			{
				// The messages are shown here, and the empty strings suppress output at the end of
				// the method.
				responseID=0;
				//Actually make the call
				String messageRaw=getResponse(modeName+"/"+responseType,1);
				messageRaw=messageRaw.replace("&contactname",contactName);
 				messageRaw=messageRaw.replace("&phoneType",phoneType);
				messageRaw=subValues(messageRaw,result);
				parent.showUserInput(userInput,1);
				parent.showResponse(messageRaw,0);
				logHistory(messageRaw.replace("Dialing","call"),messageRaw.replace("Dialing","call"));
				userInput="";
				responseReturn="";
				try
				{
					Thread.sleep(2000);
					Uri numToCall=Uri.parse("tel:"+inputReturn.replace("-","").replace(" ","").replace("(","").replace(")",""));
					Intent callerIntent=new Intent(Intent.ACTION_CALL,numToCall);
					parent.launchIntent(callerIntent);
					parent.contacts.markContacted(contactId);
				}
				catch(Exception e)
				{
					// If the sleep or launch throws, the next parse is tried instead of stopping.
					continue;
				}//end try
				break;
			}//end if
		}//end for
		
		//Set the expected follow-up rule
		parser.setExpectedRule(this,clearPython);
		//Clear the follow-up class when no follow-up is expected
		if(clearPython==null)
		{
			parser.setFollowUpClass(this,null);
		}//end if
		
		if(first && responseID==-1)
		{
			curRecog=false;
		}//end if
		else
		{
			if(!userInput.equals(""))
			{
				parent.showUserInput(userInput,1);
			}//end if
			if(!responseReturn.equals(""))
			{
				parent.showResponse(responseReturn,responseID);
			}//end if
		}//end else
		return curRecog;
	}//end processParseResults
	
	@Override
	public void resetGrammarsRemote()
	{
		super.resetGrammarsRemote();
		// After the base reset, the follow-up grammars are turned off again, matching their state
		// after construction.
		if(phoneTypeGrammar!=null)
		{
			phoneTypeGrammar.setEnabled(false);
		}//end if
		if(confirmGrammar!=null)
		{
			confirmGrammar.setEnabled(false);
		}//end if
	}//end resetGrammarsRemote
	
}//end class

package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Gives canned replies and sends open questions to TrueKnowledgeFetcher on its own thread. The
 * AnswerTKQuestion setting controls whether questions are answered.
 */
public class ConversationMode extends VoiceModeHandler
{
	//Follow-up grammar class names
	private static String trueKnowledgeClass="com.mellano.TrueKnowledge";
	private static String trueKnowledgeWhatClass="com.mellano.TrueKnowledgeWhat";
	TrueKnowledgeAnswer answer;
	private String questionPrefix;
	private ArrayList choiceLabels,choiceValues;
	/**
	 * Null when built from the ActivityMain constructor.
	 */
	private RuleGrammar trueKnowledgeGrammar,trueKnowledgeWhatGrammar;
	
	//Constructor for ActivityMain to use
	public ConversationMode(ActivityMain parentRef,RecognitionManager parentRefSpeech)
	{
		super(parentRef,parentRefSpeech);
		//Set our mode IDs
		modeIdentifier=10012;
		modeName="Conversation";
		//Register ourselves with the RecognitionManager
		parentRefSpeech.registerMode(this);
	}//end constructor
	
	//Constructor from our own RecognizerManager
	public ConversationMode(RecognizerManager parentRef,RecognitionManager parentRefSpeech)
	{
		super(parentRef,parentRefSpeech);
		//Set our Mode Constants
		modeIdentifier=10012;
		modeName="Conversation";
		//Load our grammars
		try
		{
			RuleGrammar rg=parentRefSpeech.loadGrammarFile(modeName+"/"+modeName+".jsgf",this);
			this.ruleGrammars.add(rg);
			trueKnowledgeGrammar=parentRefSpeech.loadGrammarFile(modeName+"/TrueKnowledge.jsgf",this);
			trueKnowledgeGrammar.setKeywords(new String[] { "who","who's","why","how","how's","when","are","do","does","did","has","is","tell" });
			this.ruleGrammars.add(trueKnowledgeGrammar);
			trueKnowledgeWhatGrammar=parentRefSpeech.loadGrammarFile(modeName+"/TrueKnowledgeWhat.jsgf",this);
			trueKnowledgeWhatGrammar.setProcessWildcardsOnSecondPass(true);
			trueKnowledgeWhatGrammar.setKeywords(new String[] { "what's","what" });
			this.ruleGrammars.add(trueKnowledgeWhatGrammar);
			// Runs last, after both question grammars load; an earlier load failure skips it.
			this.updateGrammarEnabled();
		}
		catch(Exception e)
		{
			parentRef.logError("Failed to load grammar: "+modeName+".jsgf");
			parentRef.logException(e);
		}//end try
	}//end constructor
	
	//Combines the question prefix and question, then asks it on a separate thread
 	private void askQuestion(String questionPrefix,String actualQuestion)
 	{
 		// "tell me" + "the time" is asked as "what is the time".
 		if(questionPrefix.equals("tell me"))
 		{
 			questionPrefix="what is";
 		}//end if
 		String fullQuestion=questionPrefix+" "+actualQuestion;
 		//Check for question
 		Thread qThread=new Thread(new TrueKnowledgeFetcher(this,fullQuestion,this));
 		qThread.start();
 	}//end askQuestion
 	
 	//Update enabled (enabled if setting is not set or set to ON)
 	public void applyAnswerSetting()
	{
		// Reads parent.db and toggles parser classes, whereas updateGrammarEnabled reads
		// service.settings and toggles grammars. Both treat a missing setting as On.
		String limitSetting=parent.db.getSetting("AnswerTKQuestion");
		if(limitSetting==null || limitSetting.equals("On"))
		{
			parser.setClassEnabled(this,trueKnowledgeClass,true);
			parser.setClassEnabled(this,trueKnowledgeWhatClass,true);
		}//end if
		else
		{
			parser.setClassEnabled(this,trueKnowledgeClass,false);
			parser.setClassEnabled(this,trueKnowledgeWhatClass,false);
		}//end else
	}//end applyAnswerSetting()
 	
 	//When a setting is changed
 	public void updateGrammarEnabled()
 	{
 		String limitSetting=service.settings.readSetting("AnswerTKQuestion",true);
 		if(limitSetting==null || limitSetting.equals("On"))
 		{
 			this.trueKnowledgeGrammar.setEnabled(true);
 			this.trueKnowledgeWhatGrammar.setEnabled(true);
 		}//end if
 		else
 		{
 			this.trueKnowledgeGrammar.setEnabled(false);
 			this.trueKnowledgeWhatGrammar.setEnabled(false);
 		}//end else
 	}//end updateGrammarEnabled()
	
	//Process what the user selected
	@Override
	public void listItemSelected(String title,String output,int choiceIndex)
	{
		// The last label is the try-again entry added by addTryAgainMsg. choiceValues has no entry
		// for it, so lower indexes line up with both lists.
		if(title.endsWith("Wildcards"))
		{
			//User selected the try again entry
 			if(choiceIndex==choiceLabels.size()-1)
 			{
 				parent.showResponse("Say again",10000);
 			}//end if
 			else
 			{
 				String questionAct=(String)choiceValues.get(choiceIndex);
 				parent.showUserInput((String)choiceLabels.get(choiceIndex),1);
 				askQuestion(this.questionPrefix,questionAct);
 			}//end else
		}//end if
		// answer is set by the fetcher thread before the selectable response is shown.
		if(title.endsWith("TKAnswer"))
		{
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(answer.questionUrl));
			parent.launchIntent(i);
			//Put up a little screen to let them now what we are doing.
			String response=this.getResponse(modeName+"/OpenTKDetails",-1);
			parent.showResponse(response,0);
		}//end if
	}//end listItemSelected()
	
	//Parse the input string (called from ActivityMain)
	@Override
	public boolean processParseResults(String origInput, Vector allParses, boolean first)
	{
		int responseID=modeIdentifier;
		if(first)
		{
			responseID=-1;
		}//end if
		
		boolean curRecog=true;
		String responseReturn="I'm sorry can you say that again?";
		String inputReturn="";
		String clearPython=null;
		String responsePrefix;
		for(int i=0;i<allParses.size();i++)
		{
			RuleParse result=(RuleParse)allParses.get(i);
			//If the Rule is not part of our Grammar then continue
			if(!this.checkRuleParse(result))
			{
				continue;
			}//end if
			String action=((String)parser.getTag("action",result));
			String responseType=((String)parser.getTag("responseID",result));
			
			if(action.equals("AskQuestion"))
			{
				responseID=10000;
				String responseText;
				//Set the response based on a.i personality
				if(responseType.equals(""))
				{
					if(ActivityMain.primaryPersonality)
					{
						responseText=((String)parser.getTag("replyAVX",result));
						if(responseText.equals(""))
						{
							responseText=((String)parser.getTag("reply",result));
						}//end if
					}//end if
					else if(ActivityMain.secondaryPersonality)
					{
						responseText=((String)parser.getTag("replyEvan",result));
						if(responseText.equals(""))
						{
							responseText=((String)parser.getTag("reply",result));
						}//end if
					}//end else if
					else
					{
						responseText=((String)parser.getTag("reply",result));
					}//end else
				}//end if
				else
				{
					responsePrefix=modeName+"/"+responseType;
					//Check for short prompt
					if(responseType.endsWith("S"))
					{
						responseText=getResponse(responsePrefix,-2);
					}//end if
					else
					{
						responseText=getResponse(responsePrefix,-1);
					}//end else
				}//end else
				inputReturn=origInput;
				responseReturn=responseText;
				break;
			}//end if
			else if(action.equals("AskTKQuestion"))
			{
				//Stop if answering questions is turned off
				String limitSetting=parent.db.getSetting("AnswerTKQuestion");
				// Only an explicit "Off" stops here. The early return skips the follow-up reset at
				// the end of the method.
				if(limitSetting!=null && limitSetting.equals("Off"))
				{
					return false;
				}//end if
				questionPrefix=((String)parser.getTag("questionPrefix",result));
				String actualQuestion=((String)parser.getTag("actualQuestion",result));
				//If SelectTKQuestion is On, then confirm this question with the user
 				String settingValue=parent.db.getSetting("SelectTKQuestion");
				// Unlike AnswerTKQuestion, a missing setting here means off.
				if(settingValue!=null && settingValue.equals("On"))
 				{
 					ArrayList<String[]> matchingQuestions=getOtherMatches(origInput,actualQuestion,parent.matchCandidates);
 					// Zero or one candidate skips the list and asks the recognized question
 					// directly.
 					if(matchingQuestions.size()>1)
					{
 						//Lookup alternatives
 						choiceLabels=new ArrayList<String>();
						choiceValues=new ArrayList<String>();
						for(String curLine[] : matchingQuestions)
						{
							// Column 0 is the label shown, and column 1 is the question sent.
							choiceLabels.add(curLine[0]);
							choiceValues.add(curLine[1]);
						}//end for
						//Let the user choose an alternative:
		 				String responseString=getResponse(modeName+"/QuestionSelect",-1);
		 				parent.showResponse(responseString,0);
		 				addTryAgainMsg(choiceLabels);
						// The title becomes "AskTKQuestionWildcards", which matches the endsWith
						// check in listItemSelected.
						parent.showChoiceList(choiceLabels,6,this,action+"Wildcards");
						inputReturn="";
						responseReturn="";
						responseID=0;
						break;
		 			}//end if
 				}//end if
				parent.showUserInput(origInput,1);
				askQuestion(questionPrefix,actualQuestion);
				inputReturn="";
				responseReturn="";
				responseID=0;
				break;
			}//end if
			else
			{
				//Echo the input back if no question was handled
				inputReturn=origInput;
			}//end else
		}//end for
		
		//Set the expected follow-up rule
		parser.setExpectedRule(this,clearPython);
		//Clear the follow-up class when no follow-up is expected
		if(clearPython==null)
		{
			// clearPython is never set in this class, so this always runs.
			parser.setFollowUpClass(this,null);
		}//end if
		if(first && responseID==-1)
		{
			curRecog=false;
		}//end if
		else
		{
			if(!inputReturn.equals(""))
			{
				parent.showUserInput(inputReturn,1);
			}//end if
			if(!responseReturn.equals(""))
			{
				parent.showResponse(responseReturn, responseID);
			}//end if
		}//end else
		return curRecog;
	}//end processParseResults
	
}//end class

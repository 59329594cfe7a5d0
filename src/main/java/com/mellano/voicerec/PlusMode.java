/*
 * Runs a spoken dialogue that composes a status update, wall post or comment and sends it through
 * parent.plusClient. A post starts either from processParseResults, when a parse carries the
 * action CreatePlusEntry, or from startPost with a wall, thread and optional text. Dictated
 * sentences pile up in descriptions, and each turn sets the parser's expected rule and grammar
 * class so the next utterance lands in the details or confirmation grammar. respond joins the
 * sentences and posts them, or opens the text editor while editing is set. Choices from shown
 * lists return through listItemSelected, and the editor returns through setEdittext or
 * setEditCancel.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class PlusMode extends VoiceMode {
	/**
	 * Grammar class names passed to parser.setGrammarClass to steer the next utterance into
	 * dictation or into the yes/no post confirmation.
	 */
	private static String PLUS_DETAILS_CLASS="com.mellano.PlusDetails";
	private static String CONFIRM_POST_CLASS="com.mellano.ConfPlusPost";

	/**
	 * A non-null wallId makes respond share on that wall on the UI thread instead of posting on a
	 * worker thread.
	 */
	String wallId;
	String wallOwnerName;
	String threadId;
	/**
	 * Substituted for "&commentType" in response texts: "comment", "wall post" or "Plus status
	 * update".
	 */
	String commentType;
	/**
	 * Profile ids in the order displayFriendSelector listed them, so a selected list index maps
	 * straight back to an id.
	 */
	ArrayList friendIds;
	String pendingAction;
	/**
	 * Sentences dictated so far; TextUtil.join merges them into the text that gets posted or
	 * edited.
	 */
	ArrayList descriptions;
	/**
	 * Labels of the list on screen; the last entry is the try-again item from addTryAgainMsg, so
	 * index size-1 means "say again".
	 */
	private ArrayList choices;
	/**
	 * Values matching choices index for index, read only for the Wildcards list built in
	 * processParseResults.
	 */
	private ArrayList choiceValues;
	/**
	 * Set by the spoken "edit" command; respond then opens the editor instead of posting, and the
	 * confirmation step is skipped.
	 */
	private boolean editing = false;
	RuleGrammar detailsGrammar;
	RuleGrammar confirmGrammar;

	
	/**
	 * This constructor loads only the keyword template grammar, so detailsGrammar and
	 * confirmGrammar stay null; resetGrammarsRemote skips them.
	 */
	public PlusMode(ActivityMain parent, RecognitionManager recman) {	
		super(parent,recman);
		modeIdentifier=10048; 
		modeName="Plus";		
		loadKeywordTemplateGrammar();
		recman.registerMode(this);
	}
		
	/**
	 * Loads the main, details and confirmation grammars in that order; only the main one stays
	 * enabled. A failed load is logged and leaves every later grammar unloaded and its field null.
	 */
	public PlusMode(VoiceHost parent, RecognitionManager recman) {	
		super(parent,recman);
		modeIdentifier=10048; 
		modeName="Plus";
		try {
			loadKeywordTemplateGrammar();
			RuleGrammar rg;			
				rg=recman.loadGrammarFile(modeName+"/"+modeName+".jsgf",this);	
				rg.setKeywords(new String[]{"plus","google","+","wall"});		
				ruleGrammars.add(rg);
			rg=recman.loadGrammarFile(modeName+"/PlusDetails.jsgf",this);	
			rg.setEnabled(false);
			ruleGrammars.add(rg);	
			detailsGrammar=rg;
			rg=recman.loadGrammarFile(modeName+"/ConfirmPlusPost.jsgf",this);	
			rg.setEnabled(false);
			ruleGrammars.add(rg);
			confirmGrammar=rg;
		} catch (Exception ex) {
			parent.logError("Failed to load grammar: "+modeName+".jsgf");
			parent.logException(ex);
		}

	}
	
	
	/**
	 * Returns the text to speak now: response 12 when editing, response 8 (and sets
	 * plusSetupNeeded) when the client is disconnected, otherwise an empty string once the post is
	 * started.
	 */
	public String respond() {
		String response;

		if (editing) {
			showEditor();
			response=getResponse(modeName+"/"+modeName,12);
		} else {
			response=getResponse(modeName+"/"+modeName,5).replace("&commentType",commentType);
			// Drops the grammar class so the next utterance is no longer held to the details or
			// confirmation grammar.
			parser.setGrammarClass(this,null);

			if (parent.plusClient.isConnected()) {
				if (wallOwnerName!=null)
					response+=" on "+wallOwnerName+"'s wall";
				if (descriptions==null)
					descriptions=new ArrayList();
				
				// Anonymous Runnables may only capture effectively final locals, so the target and
				// text are copied here at call time.
				final String wall=wallId;
				
				final String thread=threadId;			
				final String descriptionText=TextUtil.join(descriptions);
				
				// Wall posts go through the UI thread, while updates and comments post on a worker
				// thread. Both paths return an empty response: a post's outcome is spoken when the
				// worker has it.
				final String posted=response;
				if (wall!=null) {
					parent.runOnUiThread(new Runnable() {
						public void run() {					
							parent.plusClient.shareOnWall(wallId,wallOwnerName,descriptionText);
						}
					});
					response="";
				} else {
					response="";
					new Thread(new Runnable() {
						public void run() {					
							long result=parent.plusClient.post(wall,thread,descriptionText);					
							// A result of zero or less counts as failure and speaks response 6;
							// either way the worker ends by switching to mode 10047.
							if (result<=0) {
								println("failed post:"+wall+":"+thread+":"+descriptionText);
								String resp=getResponse(modeName+"/"+modeName,6).replace("&commentType",commentType);
								parent.speak(resp,0);
							} else {
								// History is logged only for a plain status update, where both
								// wall and thread are null.
								if (wall==null&&thread==null)
									logHistory("post an update to plus","post an update to plus");
								parent.speak(posted,0);
							}
							parent.switchMode(10047);
						}
					}).start();
				}
				// Runs right after the post is started, while the worker thread may still be
				// posting.
				parent.resetInput();
			} else {
				response=getResponse(modeName+"/"+modeName,8).replace("&commentType",commentType);	
				parent.plusSetupNeeded=true;
			}
		}
		return response;
	}

	/**
	 * Sets the post target; commentType becomes "wall post" when wid is given and "comment"
	 * otherwise. With no text it prompts for dictation; with text it asks for confirmation or
	 * posts at once.
	 */
	public void startPost(String wid,String wname,String tid,String desc) {
		// Cleared so a new post is sent, not reopened in the editor.
		editing = false;
		wallId=wid;
		wallOwnerName = wname;
		threadId = tid;
		commentType="comment";
		if (wid!=null)
			commentType="wall post";
		int mode=modeIdentifier;				
		descriptions = new ArrayList();
		if (desc==null||desc.equals("")) {
			String prompt=getResponse(modeName+"/"+modeName,0).replace("&commentType",commentType);					
			if (wallOwnerName!=null)
				prompt+= " on "+wallOwnerName+"'s wall";
			parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
			parser.setDictation(true);
			mode=modeIdentifier;
			// The recognition language is set only for this prompt and cleared afterwards so later
			// speak calls do not inherit it.
			currentRecognitionLanguage=currentState.getValue(SendLanguage);
			parser.setExpectedRule(this, "getdescription");
			if (!prompt.equals(""))
				parent.speakWithLanguage(prompt,mode,currentReadbackLocale,currentRecognitionLanguage);
			currentReadbackLocale=null;
			currentRecognitionLanguage=null;
		} else {
			descriptions.add(desc);
			// Confirmation is asked only when the setting is exactly "On"; a null setting posts
			// without confirming.
			String confPost=currentState.getSetting("ConfirmPluss",true);
			if (!editing&&confPost!=null && confPost.equals("On")
					&& !parent.skipConfirmations) {				
				String confirm=getResponse(modeName+"/"+modeName,9);				
				parser.setExpectedRule(this, "confirmpluspost");
				parser.setGrammarClass(this,CONFIRM_POST_CLASS);
				mode=modeIdentifier;		
				parent.speak(confirm,mode);
			} else {
				parser.setExpectedRule(this, null);
				parser.setGrammarClass(this,null);
				String resp=respond();
				if (!resp.equals(""))
					parent.speak(resp,0);
			}
		}
	}
	
	/**
	 * Posts to the UI thread; descriptions is joined when the Runnable runs, not when showEditor
	 * is called.
	 */
	public void showEditor() {
		parent.runOnUiThread(new Runnable() {
			public void run() {					
				parent.showTextEditor(true,PlusMode.this,TextUtil.join(descriptions));
			}
		});
	}
	
	@Override
	public ArrayList displayFriendSelector(String friendIds,String action) {
		ArrayList friendIDs=new ArrayList();
		ArrayList names=new ArrayList();
		ArrayList choices=new ArrayList();
		String where="id IN "+(friendIds.replace(":",","));
		ArrayList fcsv = parent.profileRepository.queryBasicProfiles(where, null, null);
		for (String[] f: (ArrayList<String[]>) fcsv) {
			friendIDs.add(f[0]);
			names.add(f[1]);
			choices.add(f[0]+":"+f[2]);
		}
		parent.showChoicesWithValues(names, choices, 6, this, action, 0, "");				
		return friendIDs;
	}
	
	@Override
	public void listItemSelected(final String ref,String type,final int id) {
		String prompt="";
		if (ref.equals("getdescription")) {
			if (id==(choices.size()-1)) {
				prompt="Say again";
			} else {
				String text=TextUtil.formatSentence((String) choices.get(id));
				descriptions.add(text);	
				// A null PromptPluss or ReadbackPluss counts as On. With both On, "hello there" is
				// read back as "Hello there. " plus selectEditCancelPhrase; with both off,
				// response 11 is spoken.
				String prompting=parent.db.getSetting("PromptPluss",true);
				String readBack=parent.db.getSetting("ReadbackPluss",true);
				prompt="";
				if (readBack==null || readBack.equals("On")) 
					prompt=text;
				if (prompting==null || prompting.equals("On")) {
					if (!prompt.equals(""))
						prompt+=". ";
					prompt+=selectEditCancelPhrase;
					currentReadbackLocale=TextUtil.toLocale(currentState.getValue(ReadLanguage));
				} else {
					if (prompt.equals(""))
						prompt = getResponse(modeName+"/"+modeName, 11);
					else
						currentReadbackLocale=TextUtil.toLocale(currentState.getValue(ReadLanguage));
				}
			}
			parser.setExpectedRule(this, "getdescription");
			parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
			parser.setDictation(true);
			currentRecognitionLanguage=currentState.getValue(SendLanguage);
			parent.speakWithLanguage(prompt,modeIdentifier,currentReadbackLocale,currentRecognitionLanguage);
			currentReadbackLocale=null;
			currentRecognitionLanguage=null;
		}	
	
		if (ref.equals("SelectFriend")) {
			// id is the list position, matching the order displayFriendSelector returned.
			String friendId=(String) friendIds.get(id);								
			if (pendingAction.equals("CreatePlusEntry")) {
				wallId=friendId;
				wallOwnerName= parent.profileRepository.getDisplayName(wallId);
				commentType="wall post";

				// A chosen friend starts a fresh wall post, so earlier sentences are dropped.
				descriptions = new ArrayList();
				String ps=getResponse(modeName+"/"+modeName,0).replace("&commentType",commentType);
				parser.setExpectedRule(this, "getdescription");
				parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
				parser.setDictation(true);
				currentRecognitionLanguage=currentState.getValue(SendLanguage);
				parent.speakWithLanguage(ps,0,currentReadbackLocale,currentRecognitionLanguage);
				currentReadbackLocale=null;
				currentRecognitionLanguage=null;
			}

		}
		// This ref is built as action+"Wildcards" in processParseResults; a picked value is
		// appended and posted through respond without asking for confirmation.
		if (ref.endsWith("Wildcards")) {
			if (id==(choices.size()-1)) {
				parser.setExpectedRule(this, "getdescription");
				parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
				parser.setDictation(true);
				currentRecognitionLanguage=currentState.getValue(SendLanguage);
				parent.speakWithLanguage("Say again",modeIdentifier,currentReadbackLocale,currentRecognitionLanguage);
				currentReadbackLocale=null;
				currentRecognitionLanguage=null;
				
			} else {
				String result=(String) choiceValues.get(id);	
				descriptions.add(result);
				String output=respond();
				if (!output.equals(""))
					parent.speak(output,0);
			}
		}
		
	}
			
	@Override
	public boolean processParseResults(String result, Vector parses,boolean hotword) {
		// result text to show when no later parse is handled
		String lastResult="";
		int mode=modeIdentifier;
		if (hotword)
			mode=-1;
		Iterator i = parses.iterator();
		String nextRule=null;
		// Spoken when the parses run out without one being handled.
		String prompt="I'm sorry can you say that again?";
		while (true) {
			if (!i.hasNext()) {
				result=lastResult;
				break;
			}
            RuleParse rp = (RuleParse) i.next();
            if (!checkRuleParse(rp))
            	continue;
            String ruleName=rp.getRuleName().getSimpleRuleName();
            String action=(String) parser.getTagValue("action",rp);
            String responseID=(String) parser.getTagValue("responseID",rp);
            String cancel=(String) parser.getTagValue("cancel",rp);
            // The cancel tag carries the control word: "cancel", "select", "done", "edit" or
            // "again".
            if (cancel.equals("cancel")) {
            	prompt=getResponse(modeName+"/"+modeName,4).replace("&commentType",commentType);
            	parser.setGrammarClass(this,null);
            	mode=0;
            	parent.switchMode(10047);
            	break;
            }
            if (cancel.equals("select")) {
    			// "select" throws away the last dictated sentence, if there is one, and offers the
    			// recogniser alternatives instead.
    			if (descriptions.size()>0)
    				descriptions.remove(descriptions.size()-1);
            	String selectPrompt=getResponse(modeName+"/"+modeName,7).replace("&type","this sentence");
            	parser.setGrammarClass(this,null);
            	mode=0;
    			parent.showText(result,1);
    			parent.speak(selectPrompt,0);
    			// The recogniser's alternatives become the list, so listItemSelected later indexes
    			// parent.alternatives with a try-again entry appended.
    			this.choices=parent.alternatives;
    			parent.alternativesShown=true;
    			addTryAgainMsg(choices);
    			parent.showChoices(choices,6,this,ruleName);								
    			result=prompt="";
    			break;
            }
            // confirmRedo "true" makes a parse of another rule count as dictated text.
            String confirmRedo=(String) parser.getTagValue("confirmRedo", rp);
            if (ruleName.equals("getdescription")||confirmRedo.equals("true")) {
            	String entryDescription=(String) parser.getTagValue("entryDescription",rp); 
            	// An empty entryDescription skips this block and falls through to the action
            	// checks below.
            	if (!entryDescription.equals("")) {
            		// "done" with at least one sentence leaves action as tagged and falls through
            		// to the action checks below.
            		if (cancel.equals("done")&&descriptions.size()>0) {
            			editing=false;
            			nextRule=null;
            			parser.setGrammarClass(this,null);
            		}  else if (cancel.equals("edit")) {
            			editing=true;
            			nextRule=null;
            			parser.setGrammarClass(this,null);
            			action="";
            		} else if (cancel.equals("again")) {
            			if (descriptions.size()>0) {
            				descriptions.remove(descriptions.size()-1);
            				prompt=getResponse(modeName+"/"+responseID,1);
            			} else {
            				prompt=getResponse(modeName+"/"+responseID,3).replace("&commentType",commentType);														
            			}
            			nextRule="getdescription";
            			parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
            			parser.setDictation(true);   					
            			mode=modeIdentifier;
            			currentRecognitionLanguage=currentState.getValue(SendLanguage);
            			break;
            		} else {
	            		// Any other text is appended as one formatted sentence, and dictation
	            		// stays on the same rule for the next one.
	            		String text=TextUtil.formatSentence(entryDescription); 
	            		descriptions.add(text);
	            		String prompting=parent.db.getSetting("PromptPluss",true);
	            		String readback=parent.db.getSetting("ReadbackPluss",true);
	            		if (readback==null || readback.equals("On")) 
	            			prompt=text;
	            		else
	            			prompt="";
	            		if (prompting==null || prompting.equals("On")) {
	            			if (!prompt.equals(""))
	            				prompt+=". ";
	            			prompt+=selectEditCancelPhrase;
	            			currentReadbackLocale=TextUtil.toLocale(currentState.getValue(ReadLanguage));
	            		} else {
	            			if (prompt.equals(""))
	            				prompt = getResponse(modeName+"/"+modeName, 11);
	            			else
	            				currentReadbackLocale=TextUtil.toLocale(currentState.getValue(ReadLanguage));
	            		}
	            		parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
	            		parser.setDictation(true);
	            		mode=modeIdentifier;
	            		currentRecognitionLanguage=currentState.getValue(SendLanguage);
	            		nextRule=ruleName;
	            		break;
            		}
            	}
            }
            // Only a confirmPlusPost tag of "true" posts; any other value speaks the cancel
            // response and switches to mode 10047.
            if (action.equals("PlusPostConf")) {
				String confirm=(String) parser.getTagValue("confirmPlusPost",rp); 
				if (!confirm.equals("true")) {
					prompt=getResponse(modeName+"/"+modeName,4).replace("&commentType",commentType);
					parent.switchMode(10047);												
				} else {
					prompt=respond();  						
				}
				mode=0;
				parser.setGrammarClass(this,null);
				break;
            }
		    // With PlusEnabled set but not "No" and the client disconnected, the install choice is
		    // shown and the value is set to "No"; a later command then only hears response 13.
		    String enabled=parent.db.getValue("PlusEnabled");
		    if (enabled==null||enabled.equals("No")||!parent.plusClient.isConnected()) {
		    	mode=0;
		    	if (enabled!=null && !enabled.equals("No")) {
		    		String installPrompt=getResponse(modeName+"/"+modeName,14);
		    		ArrayList choice=new ArrayList();
		    		choice.add("Download the offical Plus app");
		    		parent.showText(result,1);
		        	parent.speak(installPrompt,0);
		        	parent.showChoices(choice,7,parent.appInstaller,"installPlus");
		    		parent.db.setValue("PlusEnabled","No");
		        	result=prompt="";
		    	} else {
		    		prompt=getResponse(modeName+"/"+modeName,13);
		    	}
		    	break;
		    }
		    // Starts from a plain status update; a non-empty ID tag turns it into a wall post for
		    // that profile.
		    if (action.equals("CreatePlusEntry")) {
            	wallId=null;
            	wallOwnerName=null;
            	threadId=null;
            	commentType="Plus status update";
            	String ID=(String) parser.getTagValue("ID",rp);
				editing=false;
            	if (!ID.equals("")) {
            		String IDs=(String) parser.getTagValue("IDs",rp);
            		// Several ids in the IDs tag open the friend picker, and the post resumes in
            		// listItemSelected under "SelectFriend".
            		if (!IDs.equals("")) {  
	        			pendingAction=action;
					    parent.showText(result,1);
					    String selectPrompt=getResponse(modeName+"/"+modeName,15);
					    parent.speak(selectPrompt,0);
	                	friendIds=displayFriendSelector(IDs,"SelectFriend");	
	                	mode=0;
	                	result=prompt="";
					    break;            						
            		} else {
            			wallId=ID;
            			wallOwnerName=parent.profileRepository.getDisplayName(wallId);
            			commentType="wall post";
            		}
            	}
            	descriptions = new ArrayList();
            	String entryDescription=(String) parser.getTagValue("entryDescription",rp);            				
            	// No text spoken yet: the turn asks for a description and keeps looking at later
            	// parses.
            	if (entryDescription.equals("")) {
            		prompt=getResponse(modeName+"/"+responseID,0).replace("&commentType",commentType);						
            		parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
            		parser.setDictation(true);
            		mode=modeIdentifier;
            		currentRecognitionLanguage=currentState.getValue(SendLanguage);
            		nextRule="getdescription";
            		lastResult=result;
            		continue;
            	}
            	// getOtherMatches yields label and value pairs; more than one means the text was
            	// unclear, so the user picks from a list.
            	ArrayList refMods=getOtherMatches(result,entryDescription,parent.matchCandidates);
            	if (refMods.size()>1) {	 
            		this.choices=new ArrayList();
		            choiceValues=new ArrayList();
		        	for (String[] n: (ArrayList<String[]>)refMods) {
		        		this.choices.add(n[0]);
		        		choiceValues.add(n[1]);
		        	}

            		String matchPrompt=getResponse(modeName+"/"+responseID,16);
            		mode=0;
            		parent.showText(result,1);
            		parent.speak(matchPrompt,0);

		            addTryAgainMsg(choices);
            		parent.showChoices(choices,6,this,action+"Wildcards");
            		result=prompt="";
					break;
            	}
		        descriptions.add(entryDescription);
		        
		        getResponse(modeName+"/"+responseID,5).replace("&commentType",commentType);
		    	String confPost=currentState.getSetting("ConfirmPluss",true);
		    	// Posts at once when editing, when confirmation is not exactly "On", or when
		    	// confirmations are skipped.
		    	if (editing || confPost==null || !confPost.equals("On")
		    			|| parent.skipConfirmations) {
		    		prompt=respond();
		    		mode=10000;
		    		nextRule=null;
		    		lastResult=result;
		    		break;
		    	}
		    	prompt=getResponse(modeName+"/"+responseID,9);				    						
		    	nextRule="confirmpluspost";
		    	parser.setGrammarClass(this,CONFIRM_POST_CLASS);
		    	mode=modeIdentifier;		
		    } else {
		    	// For other actions with nothing dictated yet, PromptPluss picks the full prompt
		    	// (response 0) or the short one (response 10).
		    	if (descriptions.size() ==0) {
		    		String prompting=parent.db.getSetting("PromptPluss",true);
		    		if (prompting==null || prompting.equals("On"))
		    			prompt=getResponse(modeName+"/"+responseID,0);
					else
		        		prompt=getResponse(modeName+"/"+responseID,10);
		    		prompt = prompt.replace("&commentType",commentType);
		    		parser.setGrammarClass(this,PLUS_DETAILS_CLASS);
		    		parser.setDictation(true);
		    		mode=modeIdentifier;
		    		currentRecognitionLanguage=currentState.getValue(SendLanguage);
		        	nextRule="getdescription";
		        	lastResult=result;
		        	continue;
		    	}
			    String confPost=currentState.getSetting("ConfirmPluss",true);
			    if (editing || confPost==null || !confPost.equals("On")
			    		|| parent.skipConfirmations) {
			    	mode=0;
			    	prompt = respond();
			    	nextRule=null;
			    	lastResult=result;
			    	break;
			    }
			    prompt=getResponse(modeName+"/"+responseID,9);				    						
			    nextRule="confirmpluspost";
			    parser.setGrammarClass(this,CONFIRM_POST_CLASS);
			    mode=modeIdentifier;		
		    }
            break;
		}
		// Runs after every exit from the loop; a null rule also clears the grammar class.
		parser.setExpectedRule(this, nextRule);
		if (nextRule==null) {
			parser.setGrammarClass(this,null);                				
		}
 		if (hotword&&mode==-1) {
			return false;
		} 
		if (!result.equals(""))
			parent.showText(result,1);
		if (!prompt.equals(""))
			parent.speakWithLanguage(prompt,mode,currentReadbackLocale,currentRecognitionLanguage);
		currentReadbackLocale=null;
		currentRecognitionLanguage=null;
		return true;
	}
	
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// Either grammar is null when the activity constructor built this mode or a load failed.
		if (detailsGrammar!=null)
			detailsGrammar.setEnabled(false);
		if (confirmGrammar!=null)
			confirmGrammar.setEnabled(false);
	}

	
	@Override
	public void setEditCancel(String mess) {
		String ps=getResponse(modeName+"/"+modeName,4).replace("&commentType",commentType);					
		descriptions = new ArrayList();
		wallId=null;
		wallOwnerName=null;
		threadId=null;
		parser.setGrammarClass(this,null);
		parent.speak(ps,0);	
		new Thread(new Runnable() {
			public void run() {						
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {}
				parent.switchMode(10047);
			}
		}).start();
	}

	@Override
	public void setEdittext(String mess) {
		descriptions.clear();
		descriptions.add(mess);
		editing=false;
		String resp=respond();
		parser.setGrammarClass(this,null);
		if (!resp.equals(""))
			parent.speak(resp,0);	
	}

	
	
}

/*
 * Collects dictated text for a Facebook status update, comment or friend's wall post, then
 * publishes it. Speech results reach processParseResults, which starts an entry, opens a friend or
 * alternative-text chooser, appends sentences to descriptions, or asks for confirmation; choices
 * made in those lists come back through listItemSelected. The fields wallId, wallName,
 * postSubject, commentType and descriptions hold the pending post and are filled by startPost, the
 * CreateFacebookEntry branch or a friend pick before postUpdate reads them. postUpdate sends wall
 * posts through the UI thread and status posts on a new thread, and the status path and the cancel
 * paths end by notifying state 10037.
 */
package com.mellano.voicerec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class FacebookMode extends VoiceMode
{
	/**
	 * Parser tag set while free-text description sentences are being dictated.
	 */
	private static String detailsTag = "com.mellano.FacebookDetails";
	/**
	 * Parser tag set while a yes/no confirmation of the finished post is awaited.
	 */
	private static String confirmTag = "com.mellano.ConfFBPost";
	/**
	 * Target wall; null means postUpdate takes the status path instead of postToWall.
	 */
	String wallId;
	String wallName;
	String postSubject;
	String commentType;
	/**
	 * Friend ids in the order shown by displayFriendSelector, so a list index from
	 * listItemSelected maps straight back to an id.
	 */
	ArrayList friendIds;
	/**
	 * Action that opened the friend list; listItemSelected acts only when it is
	 * "CreateFacebookEntry".
	 */
	String pendingAction;
	/**
	 * Sentences dictated so far; TextUtil.join turns them into the post text.
	 */
	ArrayList descriptions;
	/**
	 * Labels of the current choice list; listItemSelected treats the last index as the retry row
	 * added by addTryAgainMsg. choiceValues runs parallel to it for the wildcard list only.
	 */
	private ArrayList choiceLabels;
	private ArrayList choiceValues;
	/**
	 * When true, postUpdate opens the editor instead of posting, and the confirmation prompt is
	 * skipped.
	 */
	private boolean editing = false;
	/**
	 * Details and confirm grammars start disabled and are disabled again by resetGrammarsRemote.
	 */
	RuleGrammar detailsGrammar;
	RuleGrammar confirmGrammar;
	/**
	 * Loads only the keyword template grammar and registers this mode with the manager.
	 */
	public FacebookMode(ActivityMain main,RecognitionManager managerIn)
	{
		super(main,managerIn);
		modeIdentifier = 10020;
		modeName = "Facebook";
		loadKeywordTemplateGrammar();
		managerIn.addMode(this);
	}
	/**
	 * Loads the main grammar, triggered by the keywords "facebook" and "wall", plus the details
	 * and confirm grammars. A failure is logged, and grammars loaded before it stay in
	 * ruleGrammars.
	 */
	public FacebookMode(VoiceHost parentIn,RecognitionManager managerIn)
	{
		super(parentIn,managerIn);
		modeIdentifier = 10020;
		modeName = "Facebook";
		try
		{
			loadKeywordTemplateGrammar();
			RuleGrammar rg = managerIn.loadGrammarFile(modeName + "/" + modeName + ".jsgf",this);
			rg.setKeywords(new String[] {"facebook","wall"});
			ruleGrammars.add(rg);
			detailsGrammar = managerIn.loadGrammarFile(modeName + "/" + "FacebookDetails" + ".jsgf",this);
			detailsGrammar.setEnabled(false);
			ruleGrammars.add(detailsGrammar);
			confirmGrammar = managerIn.loadGrammarFile(modeName + "/" + "ConfirmFBPost" + ".jsgf",this);
			confirmGrammar.setEnabled(false);
			ruleGrammars.add(confirmGrammar);
		}
		catch (Exception e)
		{
			parentIn.logError("Failed to load grammar: " + modeName + ".jsgf");
			parentIn.logException(e);
		}
	}
	/**
	 * Returns the text the caller should speak. With editing on it shows the editor and returns
	 * response 12; otherwise it clears the tag and starts the post, returning an empty string for
	 * wall posts because their caller speaks its own response 17.
	 */
	public String postUpdate()
	{
		String prompt;
		if (editing)
		{
			showPostUi();
			prompt = getResponse(modeName + "/" + modeName,12);
		}
		else
		{
			prompt = getResponse(modeName + "/" + modeName,5);
			prompt = prompt.replace("&commentType",commentType);
			
			parser.setTag(this,null);
			if (!parent.facebookClient.isLoggedIn())
			{
				// Logged out replaces response 5 with response 8 and asks the host to start a
				// login.
				prompt = getResponse(modeName + "/" + modeName,8);
				prompt = prompt.replace("&commentType",commentType);
				parent.facebookLoginRequested = true;
			}
			if (wallName != null)
				prompt = prompt + " on " + wallName + "'s wall";
			if (descriptions == null)
				descriptions = new ArrayList();
			// The background task uses these locals, so a later reset of the fields does not
			// change the post already sent; wallName and commentType are still read from the
			// fields when the task runs.
			final String theWallId = wallId;
			final String postSubjectLocal = postSubject;
			final String fullDesc = TextUtil.join(descriptions);
			if (theWallId != null)
			{
				Runnable r= new Runnable()
				{
					@Override
					public void run()
					{
						parent.facebookClient.postToWall(theWallId, wallName, fullDesc);
					}
				};
				parent.runOnUiThread(r);
				prompt = "";
			}
			else
			{
				Thread postThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// theWallId is always null in this branch, so the test below depends only
						// on postSubjectLocal.
						int result = parent.facebookClient.postStatus(theWallId, postSubjectLocal, fullDesc);
						// A result of zero or less counts as failure and speaks response 6 from
						// the worker thread.
						if (result <=0)
						{
							println("failed post:" + theWallId + ":" + postSubjectLocal + ":" + fullDesc);
							String prompt = getResponse(modeName + "/" + modeName,6);
							prompt = prompt.replace("&commentType",commentType);
							parent.respond(prompt,0);
						}
						else if (theWallId == null && postSubjectLocal == null)
						{
							logHistory("post an update to facebook","post an update to facebook");
						}
						// Runs after both success and failure.
						parent.notifyState(10037);
					}
				});
				postThread.start();
			}
		}
		return prompt;
	}
	/**
	 * A comment has no wall, uses name as subject, and may carry its text already.
	 */
	public void startComment(String name, String comment)
	{
		startPost(null,null,name,comment);
	}
	/**
	 * Chooses one of three paths: with a wall id it posts at once and speaks response 17; with a
	 * message it posts or asks to confirm; with neither it prompts for dictation.
	 */
	public void startPost(String id, String name, String subject, String message)
	{
		editing = false;
		wallId = id;
		wallName = name;
		postSubject = subject;
		commentType = "comment";
		// commentType fills "&commentType" in every prompt; e.g. response 0 would read "comment"
		// or "wall post".
		if (id != null)
			commentType = "wall post";
		String prompt = null;
		int readbackMode = modeIdentifier;
		descriptions = new ArrayList();
		if (id != null)
		{
			parser.setState(this,null);
			parser.setTag(this,null);
			prompt = getResponse(modeName + "/" + modeName,17);
			prompt = prompt.replace("&contactname",wallName);
			// descriptions was just emptied, so the wall post is sent with the join of an empty
			// list.
			postUpdate();
			parent.respond(prompt,0);
		}
		else
		{
			if (message != null && !message.equals(""))
			{
				descriptions.add(message);
				String promptConfirm = currentState.getSetting("ConfirmFacebooks",true);
				// editing was set false above, so this reduces to: post directly unless
				// ConfirmFacebooks is "On" and confirmations are not skipped.
				if (editing || promptConfirm == null || !promptConfirm.equals("On") || parent.skipConfirmations)
				{
					parser.setState(this,null);
					parser.setTag(this,null);
					prompt = postUpdate();
					parent.respond(prompt,0);
				}
				else
				{
					prompt = getResponse(modeName + "/" + modeName, 9);
					// The answer arrives in processParseResults under the FBPostConf action.
					parser.setState(this, "confirmfbpost");
					parser.setTag(this,confirmTag);
					readbackMode = modeIdentifier;
					parent.respond(prompt,readbackMode);
				}
			}
			else
			{
				prompt = getResponse(modeName + "/" + modeName,0);
				prompt = prompt.replace("&commentType",commentType);
				if (wallName != null)
					prompt = prompt + " on " + wallName + "'s wall";
				parser.setTag(this,detailsTag);
				// Free text plus the getdescription state let the next utterance be taken as a
				// sentence of the post, recognised in the send language.
				parser.setFreeText(true);
				readbackMode = modeIdentifier;
				currentRecognitionLanguage = currentState.getString(SendLanguage);
				parser.setState(this, "getdescription");
				if (!prompt.equals(""))
				{
					parent.respondWithLanguage(prompt,readbackMode, currentReadbackLocale, currentRecognitionLanguage);
				}
				// Cleared so the next response does not inherit these languages.
				currentReadbackLocale = null;
				currentRecognitionLanguage = null;
			}
		}
	}
	/**
	 * Opens the post editor with the current joined text on the UI thread, passing this mode as
	 * its handler.
	 */
	public void showPostUi()
	{
		Runnable r= new Runnable()
		{
			@Override
			public void run()
			{
				final FacebookMode self = FacebookMode.this;
				parent.showPostEditor(true,self,TextUtil.join(descriptions));
			}
		};
		parent.runOnUiThread(r);
	}
	
	/**
	 * idString holds colon-separated uids, e.g. "12:34" becomes the filter "uid IN (12,34)". Each
	 * row shows column 1 as the name, and "id:column4" is passed alongside; ids return in row
	 * order to match list indexes.
	 */
	@Override
	public ArrayList displayFriendSelector(String idString, String ruleName)
	{
		ArrayList dIds = new ArrayList();
		ArrayList dNames = new ArrayList();
		ArrayList dRAs = new ArrayList();
		String whereStatement = "uid IN (" + idString.replace(":",",") + ")";
		ArrayList friendTriples = (ArrayList)parent.friendsDb.queryFriends(whereStatement,null);
		Iterator iter = friendTriples.iterator();
		while (iter.hasNext())
		{
			String[] nextLine = (String[])iter.next();
			dIds.add(nextLine[0]);
			dNames.add(nextLine[1]);
			dRAs.add(nextLine[0] + ":" + nextLine[4]);
		}
	
		parent.showSelectionList(dNames,dRAs,6,this, ruleName, 0, "");
		return dIds;
	}
	@Override
	public void listItemSelected(String listName, String item, int index)
	{
		if (listName.equals("getdescription"))
		{
			String prompt = "";
			// Last row is the retry entry: nothing is added and "Say again" is spoken.
			if (index == choiceLabels.size() - 1)
				prompt = "Say again";
			else
			{
				// The item argument is replaced by the label at index, so the text added is the
				// shown alternative.
				item = (String)choiceLabels.get(index);
				item = TextUtil.cleanUp(item);
				descriptions.add(item);
				String prompTTS = parent.db.getSetting("PromptFacebooks",true);
				String readback = parent.db.getSetting("ReadbackFacebooks",true);
				// A null setting counts as "On". Both on: "<text>. " plus selectEditCancelPhrase;
				// both off: response 11 with no readback locale.
				if (readback == null || readback.equals("On"))
					prompt = item;
				if (prompTTS == null || prompTTS.equals("On"))
				{
					if (!prompt.equals(""))
						prompt += ". ";
					prompt += selectEditCancelPhrase;
					currentReadbackLocale = TextUtil.toLocale(currentState.getString(ReadLanguage));
				}
				else
				{
					if (prompt.equals(""))
					{
						prompt = getResponse(modeName + "/" + modeName,11);
					}
					else
						currentReadbackLocale = TextUtil.toLocale(currentState.getString(ReadLanguage));
				}
			}
			// Every outcome returns to description dictation.
			parser.setState(this, "getdescription");
			parser.setTag(this,detailsTag);
			parser.setFreeText(true);
			currentRecognitionLanguage = currentState.getString(SendLanguage);
			int readbackMode = modeIdentifier;
			parent.respondWithLanguage(prompt,readbackMode, currentReadbackLocale, currentRecognitionLanguage);
			currentReadbackLocale = null;
			currentRecognitionLanguage = null;
		}
		if (listName.equals("SelectFriend"))
		{
			// index is a position in friendIds as built by displayFriendSelector.
			String id = (String)friendIds.get(index);
			if (pendingAction.equals("CreateFacebookEntry"))
			{
				wallId = id;
				wallName = parent.friendsDb.getFriendName(wallId);
				commentType = "wall post";
				// Same wall-post start as startPost with an id: empty text, post now, speak
				// response 17.
				descriptions = new ArrayList();
				String prompt = getResponse(modeName + "/" + modeName,17);
				prompt = prompt.replace("&contactname", wallName);
				postUpdate();
				parent.respond(prompt,0);
			}
		}
		// Matches the list opened under action + "Wildcards", e.g. "CreateFacebookEntryWildcards".
		if (listName.endsWith("Wildcards"))
		{
			if (index == choiceLabels.size() - 1)
			{
				parser.setState(this, "getdescription");
				parser.setTag(this,detailsTag);
				parser.setFreeText(true);
				currentRecognitionLanguage = currentState.getString(SendLanguage);
				int readbackMode = modeIdentifier;
				parent.respondWithLanguage("Say again",readbackMode, currentReadbackLocale, currentRecognitionLanguage);
				currentReadbackLocale = null;
				currentRecognitionLanguage = null;
			}
			else
			{
				// choiceValues, not the label, becomes the post text, and the post is sent at
				// once.
				item = (String)choiceValues.get(index);
				descriptions.add(item);
				String prompt = getResponse(modeName + "/" + modeName,5);
				prompt = prompt.replace("&commentType",commentType);
				prompt = postUpdate();
				parent.respond(prompt,0);
			}
		}
	}
	
	@Override
	public boolean processParseResults(String finalText, Vector parses, boolean isPreview)
	{
		boolean handled = false;
		String response = "";
		String nextState = null;
		// text shown when the parses run out; only set by parses that keep the loop going
		String heardText = "";
		int readbackMode = modeIdentifier;
		if (isPreview) readbackMode = -1;
		Iterator iter = parses.iterator();
		// Spoken when no parse is accepted.
		response = "I'm sorry can you say that again?";
		while (true)
		{
			if (!iter.hasNext())
			{
				finalText = heardText;
				break;
			}
			RuleParse rp = (RuleParse)iter.next();
			if (!checkRuleParse(rp))
				continue;
			String ruleName = rp.getRuleName().getSimpleRuleName();
			String action = (String) parser.getTagValue("action", rp);
			String currentResponseID = (String) parser.getTagValue("responseID",rp);
			String cancel = (String) parser.getTagValue("cancel", rp);
			String redoFlag = (String) parser.getTagValue("confirmRedo", rp);
			// The cancel tag selects the flow: "cancel" aborts, "select" shows alternatives, and
			// "done", "edit" and "again" act inside the description branch.
			if (cancel.equals("cancel"))
			{
				readbackMode = 0;
				response = getResponse(modeName + "/" + modeName,4);
				response = response.replace("&commentType",commentType);
				parser.setTag(this,null);
				parent.notifyState(10037);
				break;
			}
			else if (cancel.equals("select"))
			{
				// Drops the last description, if there is one.
				if (descriptions.size() > 0)
					descriptions.remove(descriptions.size() - 1);
				// The alternatives list is named after the rule, so picking from it while
				// dictating reaches listItemSelected as "getdescription".
				String prompt = getResponse(modeName + "/" + modeName, 7);
				prompt = prompt.replace("&type","this sentence");
				parser.setTag(this,null);
				handled = true;
				response = "";
				readbackMode = 0;
				parent.showUserText(finalText,1);
				parent.respond(prompt,0);
				choiceLabels = parent.alternativeTexts;
				parent.showingAlternatives = true;
				addTryAgainMsg(choiceLabels);
				parent.showChoiceList(choiceLabels,6,this,ruleName);
				response = "";
				finalText = "";
				break;
			}
			else if (ruleName.equals("getdescription") || redoFlag.equals("true"))
			{
				String entryDesc = (String) parser.getTagValue("entryDescription", rp);
				if (!entryDesc.equals(""))
				{
					// "done" needs at least one sentence and falls through without a break,
					// reaching the post-or-confirm branch further down.
					if (cancel.equals("done") && descriptions.size() > 0)
					{
						editing = false;
						nextState = null;
						parser.setTag(this,null);
					}
					else if (cancel.equals("edit"))
					{
						// Clearing action sends this parse to the last else branch; with
						// descriptions present and editing on, postUpdate there opens the editor.
						editing = true;
						nextState = null;
						parser.setTag(this,null);
						action = "";
					}
					else if (cancel.equals("again"))
					{
						// "again" drops the last sentence and speaks response 1, or response 3
						// when nothing was dictated yet.
						if (descriptions.size() > 0)
						{
							descriptions.remove(descriptions.size() - 1);
							response = getResponse(modeName + "/" + currentResponseID, 1);
						}
						else
						{
							response = getResponse(modeName + "/" + currentResponseID, 3);
							response = response.replace("&commentType",commentType);
						}
						ruleName = "getdescription";
						parser.setTag(this,detailsTag);
						parser.setFreeText(true);
						readbackMode = modeIdentifier;
						currentRecognitionLanguage = currentState.getString(SendLanguage);
						nextState = ruleName;
						break;
					}
					else
					{
						// Plain dictation: append the cleaned sentence and read it back using the
						// same settings rules as listItemSelected.
						entryDesc = TextUtil.cleanUp(entryDesc);
						descriptions.add(entryDesc);
						response = "";
						String prompTTS = parent.db.getSetting("PromptFacebooks",true);
						String readback = parent.db.getSetting("ReadbackFacebooks",true);
						if (readback == null || readback.equals("On"))
							response = entryDesc;
						if (prompTTS == null || prompTTS.equals("On"))
						{
							if (!response.equals(""))
								response += ". ";
							response += selectEditCancelPhrase;
							currentReadbackLocale = TextUtil.toLocale(currentState.getString(ReadLanguage));
						}
						else
						{
							if (response.equals(""))
							{
								response = getResponse(modeName + "/" + modeName,11);
							}
							else
								currentReadbackLocale = TextUtil.toLocale(currentState.getString(ReadLanguage));
						}
						parser.setTag(this,detailsTag);
						parser.setFreeText(true);
						readbackMode = modeIdentifier;
						currentRecognitionLanguage = currentState.getString(SendLanguage);
						nextState = ruleName;
						break;
					}
				}
			}
			// Answer to the confirmation prompt: "true" posts, anything else speaks cancel
			// response 4.
			if (action.equals("FBPostConf"))
			{
				String confirmFBPost = (String) parser.getTagValue("confirmFBPost", rp);
				if (confirmFBPost.equals("true"))
					response = postUpdate();
				else
				{
					response = getResponse(modeName + "/" + modeName,4);
					response = response.replace("&commentType",commentType);
					parent.notifyState(10037);
				}
				readbackMode = 0;
				parser.setTag(this,null);
				break;
			}
			String facebookEnabled = parent.db.getString("FacebookEnabled");
			// Gate for every action below. A null or "No" setting gives response 13; logged out
			// gives response 18 or an app download offer.
			if (facebookEnabled == null || facebookEnabled.equals("No") || !parent.facebookClient.isLoggedIn())
			{
				readbackMode = 0;
				if (facebookEnabled == null || facebookEnabled.equals("No"))
					response = getResponse(modeName + "/" + modeName,13);
				else if (!parent.facebookClient.shouldOfferAppDownload())
					response = getResponse(modeName + "/" + modeName,18);
				else
				{
					handled = true;
					response = getResponse(modeName + "/" + modeName,14);
					ArrayList choices = new ArrayList();
					choices.add("Download the offical Facebook app");
					parent.showUserText(finalText,1);
					parent.respond(response,0);
					response = "";
					finalText = "";
					parent.showChoiceList(choices,7,parent.listHandler,"installFacebook");
					// Storing "No" makes the next attempt answer with response 13.
					parent.db.putString("FacebookEnabled","No");
				}
				break;
			}
			if (action.equals("CreateFacebookEntry"))
			{
				// Starts from a status update and then narrows to a wall post if a friend was
				// named.
				editing = false;
				wallId = null;
				wallName = null;
				postSubject = null;
				commentType = "Facebook status update";
				String nextEntry = (String) parser.getTagValue("ID", rp);
				if (!nextEntry.equals(""))
				{
					// A non-empty IDs tag means several friends matched, so a chooser is shown
					// instead of posting.
					String matchedIds = (String)parser.getTagValue("IDs",rp);
					if (!matchedIds.equals(""))
					{
						handled = true;
						response = "";
						pendingAction = action;
						parent.showUserText(finalText,1);
						String prompt = getResponse(modeName + "/" + modeName,15);
						parent.respond(prompt,0);
						finalText = "";
						friendIds = displayFriendSelector(matchedIds,"SelectFriend");
						readbackMode = 0;
						handled = true;
						break;
					}
					wallId = nextEntry;
					wallName = parent.friendsDb.getFriendName(wallId);
					response = getResponse(modeName + "/" + modeName,17);
					response = response.replace("&contactname",wallName);
					commentType = "wall post";
					descriptions = new ArrayList();
					postUpdate();
					readbackMode = 0;
					break;
				}
				// No text yet: prompt with response 0, switch to dictation, and try the remaining
				// parses with these settings kept.
				descriptions = new ArrayList();
				String entryDesc = (String) parser.getTagValue("entryDescription", rp);
				if (entryDesc.equals(""))
				{
					readbackMode = modeIdentifier;
					response = getResponse(modeName + "/" + currentResponseID, 0);
					response = response.replace("&commentType",commentType);
					parser.setTag(this, detailsTag);
					parser.setFreeText(true);
					readbackMode = modeIdentifier;
					currentRecognitionLanguage = currentState.getString(SendLanguage);
					ruleName = "getdescription";
					nextState = ruleName;
					heardText = finalText;
					continue;
				}
				
				// Rows are [label, value]; more than one means the wildcard text is ambiguous and
				// the user must pick.
				ArrayList wCMatches = getOtherMatches(finalText,entryDesc,parent.recognitionResults);
				if (wCMatches.size() > 1)
				{
					choiceLabels = new ArrayList();
					choiceValues = new ArrayList();
					Iterator iter2 = wCMatches.iterator();
					while (iter2.hasNext())
					{
						String[] row = (String[])iter2.next();
						choiceLabels.add(row[0]);
						choiceValues.add(row[1]);
					}
				
					response = getResponse(modeName + "/" + currentResponseID, 16);
					readbackMode = 0;
					parent.showUserText(finalText,1);
					parent.respond(response,0);
					addTryAgainMsg(choiceLabels);
					parent.showChoiceList(choiceLabels,6,this,action + "Wildcards");
					finalText = "";
					response = "";
					handled = true;
					break;
				}
				descriptions.add(entryDesc);
				response = getResponse(modeName + "/" + currentResponseID, 5);
				response = response.replace("&commentType",commentType);
				String promptConfirm = currentState.getSetting("ConfirmFacebooks",true);
				// Same confirmation rule as startPost: post directly unless ConfirmFacebooks is
				// "On" and confirmations are not skipped.
				if (editing || promptConfirm == null || !promptConfirm.equals("On") || parent.skipConfirmations)
				{
					response = postUpdate();
					readbackMode = 10000;
					nextState = null;
					heardText = finalText;
					break;
				}
				else
				{
					response = getResponse(modeName + "/" + currentResponseID, 9);
					ruleName = "confirmfbpost";
					parser.setTag(this,confirmTag);
					readbackMode = modeIdentifier;
					// Awaits yes/no under the confirm tag; the loop ends at the break below.
					nextState = ruleName;
				}
			}
			else
			{
				// Any other action with nothing dictated asks for text, using response 0 when
				// PromptFacebooks is null or "On" and response 10 otherwise.
				if (descriptions.size() == 0)
				{
					readbackMode = modeIdentifier;
					response = "";
					String prompTTS = parent.db.getSetting("PromptFacebooks",true);
					if (prompTTS == null || prompTTS.equals("On"))
						response = getResponse(modeName + "/" + currentResponseID,0);
					else
						response = getResponse(modeName + "/" + currentResponseID,10);
					response = response.replace("&commentType",commentType);
					parser.setTag(this,detailsTag);
					parser.setFreeText(true);
					readbackMode = modeIdentifier;
					currentRecognitionLanguage = currentState.getString(SendLanguage);
					ruleName = "getdescription";
					nextState = ruleName;
					heardText = finalText;
					continue;
				}
				else
				{
					String promptConfirm = currentState.getSetting("ConfirmFacebooks",true);
					if (editing || promptConfirm == null || !promptConfirm.equals("On") || parent.skipConfirmations)
					{
						readbackMode = 0;
						response = postUpdate();
						nextState = null;
						heardText = finalText;
						break;
					}
					else
					{
						response = getResponse(modeName + "/" + currentResponseID, 9);
						ruleName = "confirmfbpost";
						parser.setTag(this,confirmTag);
						readbackMode = modeIdentifier;
						nextState = ruleName;
					}
				}
				
			}
			// One-pass exit for branches that neither broke nor continued.
			break;
		}
		// A null next state also clears the tag, ending this mode's hold on the parser.
		parser.setState(this,nextState);
		if (nextState == null)
			parser.setTag(this,null);
		// In preview readbackMode stays -1 unless a branch set it, which suppresses output;
		// otherwise output is shown and handled becomes true.
		if (!isPreview || readbackMode != -1)
		{
			if (!finalText.equals(""))
				parent.showUserText(finalText,1);
			if (!response.equals(""))
				parent.respondWithLanguage(response,readbackMode, currentReadbackLocale, currentRecognitionLanguage);
			currentReadbackLocale = null;
			currentRecognitionLanguage = null;
			handled = true;
		}
		return handled;
	}
	/**
	 * After the base reset, only the main grammar stays active.
	 */
	@Override
	public void resetGrammarsRemote()
	{
		super.resetGrammarsRemote();
		detailsGrammar.setEnabled(false);
		confirmGrammar.setEnabled(false);
	}
	/**
	 * Drops the pending post, speaks cancel response 4, and notifies state 10037 from a thread
	 * after a 3000 ms sleep, so the caller is not blocked.
	 */
	@Override
	public void setEditCancel(String menuSelection)
	{
		String prompt = getResponse(modeName + "/" + modeName,4);
		prompt = prompt.replace("&commentType",commentType);
		descriptions = new ArrayList();
		wallId = null;
		wallName = null;
		postSubject = null;
		parser.setTag(this,null);
		parent.respond(prompt,0);
		Thread noteThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try { Thread.sleep(3000); } catch (Exception e) {}
				parent.notifyState(10037);
			}
		});
		noteThread.start();
	}
	/**
	 * Replaces all sentences with the edited text and clears editing, so postUpdate posts instead
	 * of reopening the editor.
	 */
	@Override
	public void setEdittext(String entryTextEnhanced)
	{
		descriptions.clear();
		descriptions.add(entryTextEnhanced);
		editing = false;
		String response = postUpdate();
		parser.setTag(this,null);
		parent.respond(response,0);
	}
}

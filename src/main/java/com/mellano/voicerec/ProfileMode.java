/*
 * Handles voice and list interaction for voice profiles: listing them, activating one by name,
 * registering a new one, deleting one, and editing each profile's command list. Profile rows are
 * String arrays whose element 0 is the id and element 1 the name. The third stored field of a
 * profile holds its commands separated by "|". createProfile and deleteProfile call
 * rebuildProfilesGrammar, which regenerates a grammar from the stored names and tags each
 * alternative with its row position, so that processParseResults can map a spoken name back to a
 * row in profileEntries. Multi-step flows keep state in pendingAction, newNameOptions and
 * profileFields between a spoken request and a later list selection handled by listItemSelected.
 */
package com.mellano.voicerec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 *	Supports voice mode for managing Profiles
 */
public class ProfileMode extends VoiceMode {

	static ArrayList profileRows;
	static ArrayList profileList;
	static String profilesClassName="com.mellano.Profiles";
	/**
	 * Class name passed to the parser so the name-capture grammar is made exclusive and enabled
	 * while a name or command is being spoken.
	 */
	static String getNewProfileNameClassName="com.mellano.GetNewProfileName";	//  grammar enabled while waiting for a new name
	/**
	 * Set to "RequestRegisterProfile" once a register request passes the UseProfiles check, and it
	 * names the response file used when the chosen name is handled; while it is non-null,
	 * StartProfile utterances are not acted on.
	 */
	String pendingAction;															//  pending action while waiting for user to speak names
	RuleGrammar profilesGrammar;													// grammar which matches the stored profile names
	/**
	 * Rows from the last query or from currentState; their positions match the pos tags in the
	 * generated grammar and the positions in lists shown as "profiles" and "profileNames".
	 */
	ArrayList profileEntries;
	/**
	 * Fields of the active profile as loaded by showProfileCommands; index 2 is the "|"-separated
	 * command string that is edited and written back by saveProfile.
	 */
	String[] profileFields;
	/**
	 * Shown as "profileCommands": entry 0 is the active-profile heading, the last entry is "Add a
	 * new command", and the entries between are the stored commands.
	 */
	ArrayList commandList;		
	/**
	 * Recognition alternatives offered as choices; in listItemSelected the last position is
	 * handled as a retry rather than as a name.
	 */
	private ArrayList newNameOptions;
	RuleGrammar newProfileNameGrammar;

	/**
	 * Used when attached to an activity: registers with the parser and builds the names grammar
	 * straight away, without loading the register and name-capture grammars.
	 */
	public ProfileMode (ActivityMain parent, RecognitionManager parser) {
		super(parent,parser);
		modeIdentifier=10035;
		modeName="Profiles";
		parser.registerMode(this);
		rebuildProfilesGrammar();
	}
    
	/** add words for 'profile' and 'profiles' */
	public ProfileMode ( VoiceHost service, RecognitionManager parser) {
		super(service,parser);
		modeIdentifier=10035;
		modeName = "Profiles";
		try {
			RuleGrammar gram=parser.loadGrammar(modeName+"/"+"RegisterNewProfile"+".jsgf",this);
			gram.setKeywords(  new String[] {"profile","profiles"} );
			ruleGrammars.add(gram);
			newProfileNameGrammar=parser.loadGrammar(modeName+"/"+"GetNewProfileName"+".jsgf",this);
			newProfileNameGrammar.setEnabled(false);
			ruleGrammars.add(newProfileNameGrammar);
			rebuildProfilesGrammar();
		} catch ( Exception e ) {
			service.logMessage( "Failed to load grammar: "+modeName+".jsgf" );
			service.logException(e);
		}
	}

	/** Display list of profiles, marking the active one */
	public void listProfiles( ) {
		parent.clearScreen();
		// Blocks the calling thread for half a second after clearing the screen before the list is
		// drawn.
		try { Thread.sleep(500); } catch (Exception e) {}			
		String current=currentState.getActiveProfileId();
		// With no active profile id, the row with id "1" is marked active.
		if ( current == null ) current = "1";
		String response=getResponse(modeName+"/DisplayProfileList",0);
		ProfileDatabase pdb = new ProfileDatabase( parent );
		profileEntries=pdb.queryProfiles( "" ,null );
		ArrayList items = new ArrayList();
		// The active row gets the " (Active)" suffix, which listItemSelected later moves when
		// another profile is activated from this list.
		for ( String[] row: (ArrayList<String[]>) profileEntries ) {
			if ( row[0].equals(current) )
				items.add(row[1]+" (Active)");
			else
				items.add(row[1]);
		}
		parent.showResponse(response,0,1);
		// The list name "profileNames" routes selections back to listItemSelected, where positions
		// index profileEntries.
		parent.showList(items,6,this,"profileNames");
		pdb.close();
	}

	/**
	 * Inserts the named profile, reports an insert count below 1, then commits, closes and
	 * regenerates the names grammar so the new name can be spoken.
	 */
	public void createProfile ( String name ) {
		ProfileDatabase pdb = new ProfileDatabase( parent ); 
		if ( pdb.insertProfile(name, "", null) < 1 )
			parent.showError("Failed to create Profiles record");
			pdb.commit();
			pdb.close();
			rebuildProfilesGrammar();
	}

	public void showProfileCommands ( ) {
		parent.clearScreen();
		try { Thread.sleep(1000); } catch (Exception e) {}
		ProfileDatabase pdb = new ProfileDatabase( parent );
		profileFields = pdb.getProfile(parent.db.getActiveProfileId());
		// StringTokenizer skips empty tokens, so a stored value such as "call home|play music|"
		// yields two commands.
		StringTokenizer st = new StringTokenizer(profileFields[2],"|");
		commandList=new ArrayList();
		// The heading at position 0 and the trailing "Add a new command" entry frame the commands,
		// so a command's list position is its token index plus one.
		commandList.add("Active Profile : "+parent.db.getActiveProfileName());
		while ( st.hasMoreTokens() )
			commandList.add(st.nextToken());
		commandList.add("Add a new command");
		String response=getResponse(modeName+"/DisplayProfileList",1);
		parent.showResponse(response,0,1);
		parent.showList(commandList,7,this,"profileCommands");
		pdb.close();
	}

	public void deleteProfile ( String profileID ) {
		ProfileDatabase pdb = new ProfileDatabase(parent);
		// A count below 1 is reported, but the commit and grammar rebuild still run.
		if ( pdb.deleteProfile(profileID) < 1 ) parent.showError("Failed to delete Profile");
		pdb.commit(); pdb.close();
		rebuildProfilesGrammar();
	}
	
	/** All profile names are auto-generated into a rule, placed into this grammar,
	 * and then inserted into the recognizer 
	 */
	public void rebuildProfilesGrammar() {
		// Drops the previous generated grammar so ruleGrammars holds no stale copy of the old
		// names.
		if (( profilesGrammar != null )
		&&( ruleGrammars.indexOf(profilesGrammar) >= 0 ))
			ruleGrammars.remove(profilesGrammar);
		ProfileDatabase profileDB=null;
		// When both parent and service are set, the service owner's database is the one used.
		if ( parent != null )
			profileDB = new ProfileDatabase(parent);
		if ( service != null )
			profileDB = new ProfileDatabase(service.owner);
		profileEntries = profileDB.queryProfiles("",null);
		profileDB.commit();
		profileDB.close();
		// With no profiles the old grammar stays removed and no new one is built.
		if ( profileEntries.size() == 0 ) return;
		StringBuffer body = new StringBuffer();
		//  read template file
		try { 
			// The template is read line by line from assets; a read failure is swallowed, keeping
			// whatever was read.
			InputStream in = getAssets().open(modeName+"/ProfilesTemplate.jsgf"); 
			InputStreamReader inputreader = new InputStreamReader(in); 
			BufferedReader buffreader = new BufferedReader(inputreader,1024);        
			String line = buffreader.readLine();
			while (( line != null ))  {    
				body.append(line).append("\n");
				line = buffreader.readLine();
			}
		} catch ( Exception e ) { }
		String bodyVal = body.toString();
		StringBuffer sb=new StringBuffer();
		// Splice point is one character past the seven-character text "( dummy"; for names "Car"
		// and "Office" the text " | ( car ) { this.pos = "0"; }  | ( office ) { this.pos = "1"; }
		// " is inserted there.
		int colon = bodyVal.indexOf("( dummy")+8;
		sb.append(bodyVal.substring(0,colon));		
		int pos=0;
		for ( String[] row: (ArrayList<String[]>) profileEntries ) {
			sb.append(" | ( ");
			sb.append(TextUtil.escapeForGrammar(TextUtil.removePunctuation(row[1].toLowerCase())));
			// The pos tag is the row's index in profileEntries, read back in processParseResults
			// to find the profile id.
			sb.append(" ) { this.pos = \""+Integer.toString(pos)+"\"; } ");
			pos++;
		}
		sb.append(bodyVal.substring(colon));
		String sbVal = sb.toString();
		if ( !sbVal.equals("") ) {
			// The service side compiles and tracks the grammar locally; otherwise the text goes to
			// createRemoteGrammar and profilesGrammar is left unchanged.
			if ( service != null ) {
				try {
					this.profilesGrammar = parser.createGrammar("Profiles.jsgf", sbVal,this);
					ruleGrammars.add(this.profilesGrammar);
				} catch ( Exception e ) {
					println( "Failed to load grammar: Profiles.jsgf" );
					service.logException(e);
					this.profilesGrammar=null;
				}
			} else
				parser.createRemoteGrammar("Profiles.jsgf", sbVal,this,null);
		}
	}

	public void showProfileNames() {
		// Uses the profile list held by currentState, so positions chosen in the "profiles" list
		// index this list.
		profileEntries=currentState.getProfiles();
		ArrayList items = new ArrayList();
		for ( String[] row: (ArrayList<String[]>) profileEntries ) {
			items.add(row[1]);
		}
		String response=getResponse(modeName+"/"+modeName,5);
		parent.respond(response,0);
		parent.showList(items,6,this,"profiles");			
	}
	
	public void startNewCommand ( ) {
		String response=getResponse(modeName+"/"+modeName,6);
		// Makes the capture grammar the only active one and sets GetNewCommand as the pending
		// rule, so the next utterance is parsed as a new command.
		parser.setExclusiveGrammar(this,getNewProfileNameClassName);
		parser.enableGrammar(this,getNewProfileNameClassName,true);
		parser.setPendingRule(this,"GetNewCommand");
		parent.respond(response,modeIdentifier);		
	}
	
	/**
	 * Writes all four profileFields back, so showProfileCommands must have loaded them first.
	 */
	public void saveProfile() {
		ProfileDatabase pdb = new ProfileDatabase(parent);
		pdb.updateProfile( profileFields[0], profileFields[1], profileFields[2], profileFields[3] );
	}

	@Override
	public void listItemSelected( String listName, String action, int position ) {
		if ( listName.equals("profiles")) {
			// Activates the selected row's id and redisplays that profile's commands.
			parent.db.activateProfile( ((String[])profileEntries.get(position))[0], false );
			showProfileCommands();
		}
		if ( listName.equals("profileNames")) {
			String[] profile=(String[])profileEntries.get(position);
			String response;
			if ( action.equals("delete") ) {
				//  the built-in profiles cannot be deleted
				if ( (Integer.parseInt(profile[0]) <= 7 )
				||(profile[1].equals("Wired Headset")) ) {
					response=getResponse(modeName+"/"+modeName,4);
					parent.respond(response,0);
					return;
				} else {
					response=getResponse(modeName+"/"+modeName,0);
					response=response.replace("&profile",profile[1]);
					this.deleteProfile(profile[0]);
					parent.respond(response,10000);
				}
			} else {
				String profileID=profile[0];
				String profileName=profile[1];
				response=getResponse(modeName+"/StartProfile",0).replace("&profilename",profileName);
				// Only on the activity side: a failed activation swaps in the StartProfile failure
				// message, which carries no name.
				if (( parent != null ) && ( !parent.db.activateProfile(profileID, true))) {
					response=getResponse(modeName+"/StartProfile",1);
				}
				// A non-empty action is parsed as the numeric id of the tapped list row, and the
				// shown list is edited in place rather than redrawn.
				if (!action.equals("")) {
					int clearTextID=Integer.parseInt(action);
					String existingText=parent.getListItemText(clearTextID);
					if ( !existingText.endsWith(" (Active)") ) {
						existingText=existingText+" (Active)";
						// Scans ids from id−20 to id+19 and strips " (Active)" from the first row
						// carrying it; for tapped id 105 that is 85 to 124.
						for ( int i=clearTextID-20;i<clearTextID+20;i++ ) {
							String text=parent.getListItemText(i);
							if (( text != null)&&(text.endsWith(" (Active)")) ) {
								text = text.replace(" (Active)", "");
								parent.setListItemText(i,text);
								break;
							}
						}
					}
					parent.setListAlpha(0.5f);
					parent.setListItemText(clearTextID,existingText);
				}
			}
		}
		if ( listName.equals("profileCommands")) {
			// Position 0 is the heading: the profile list is shown on a new thread so its sleep
			// does not block the caller.
			if ( position == 0 ) {
				Runnable showProfiles = new Runnable() {
					public void run() {
						parent.clearScreen();
						try { Thread.sleep(500); } catch (Exception e) {}
						showProfileNames();
					} };
				new Thread(showProfiles).start();
			} else if ( position == (commandList.size() - 1)) {
				startNewCommand();
			} else {
				// Wrapping in "|" matches whole entries only; with stored "a|bc|" and "bc"
				// selected, "|bc|" is found at 2 in "|a|bc|" and the result is "a|".
				String entry="|"+commandList.get(position)+"|";
				String fields="|"+profileFields[2];
				int at=fields.indexOf(entry);
				if ( at >= 0 )
					profileFields[2]=fields.substring(1,at+1)+fields.substring(at+entry.length());
				saveProfile(); showProfileCommands();
			}
		}
		String response;	
		int silenceRequired = 0;	
		if ( listName.equals("GetNewProfileName")) {
			// The last option is the retry entry: name capture is re-armed and the flow keeps
			// waiting.
			if ( position == newNameOptions.size() - 1 ) {
				parser.setExclusiveGrammar(this,getNewProfileNameClassName);
				parser.enableGrammar(this,getNewProfileNameClassName,true);
				parser.setPendingRule(this,listName);
				silenceRequired=modeIdentifier;
				response=getResponse(modeName+"/"+modeName,2);
			} else {
				/*		clear the activity window */
				parent.clearWindow(0);
				//  create the new profile name
				String newName = (String) newNameOptions.get(position);
				// An option that is null or the text "null" creates nothing and gives response 4
				// of the pending action.
				if (( newName == null ) || ( newName.equals("null")))
					response=getResponse(modeName+"/"+pendingAction,4);
				else {
					this.createProfile( newName );
					response=getResponse(modeName+"/"+pendingAction,2);
				}
				// Ends the registration flow; pendingAction must be cleared or later StartProfile
				// utterances are ignored.
				pendingAction=null;
				parser.setPendingRule(this,null);
				parser.setExclusiveGrammar(this,null);
				silenceRequired=10000;
			}
			parent.respond(response,silenceRequired);
		}
		if ( listName.equals("GetNewCommand")) {
			if ( position == newNameOptions.size() - 1 ) {
				parser.setExclusiveGrammar(this,getNewProfileNameClassName);
				parser.enableGrammar(this,getNewProfileNameClassName,true);
				parser.setPendingRule(this,listName);
				silenceRequired=modeIdentifier;
				response=getResponse(modeName+"/"+modeName,10);
				parent.respond(response,silenceRequired);
			} else {
				parser.setPendingRule(this,null);
				parser.setExclusiveGrammar(this,null);
				String command = ((String) newNameOptions.get(position)).toLowerCase();
				// The chosen phrase must be a command the activity accepts; otherwise capture is
				// re-armed and response 9 asks again.
				if ( !parent.isValidCommand(command) ) {
					parser.setExclusiveGrammar(this,getNewProfileNameClassName);
					parser.enableGrammar(this,getNewProfileNameClassName,true);
					parser.setPendingRule(this,listName);
					response=getResponse(modeName+"/"+modeName,9);
					parent.respond(response,silenceRequired);
				} else {
					response=getResponse(modeName+"/"+modeName,8);
					parent.respond(response,0);
					// Appends with a trailing "|", the format the removal code above expects.
					profileFields[2]=profileFields[2]+command+"|";
					saveProfile();
					showProfileCommands();
				} 
			}
		}
	}	

	@Override
	public boolean processParseResults( String originalText, Vector parseResults, boolean isEchoCancelled ) {
		String response="I'm sorry can you say that again?";
		String localizedText="";
		String action; 
		int silenceRequired=modeIdentifier;
		// The -1 value is kept only if no branch sets another value, and then the method returns
		// false so the utterance is not treated as handled.
		if ( isEchoCancelled ) silenceRequired=-1;
		Iterator prIT = parseResults.iterator();
		// Takes the first result that passes checkRuleParse and matches a branch; results matching
		// no branch are skipped, and running out leaves the retry prompt.
		while ( true ) {
			if ( !prIT.hasNext() ) {
				//  nothing matched: ask the user to repeat
				response="I'm sorry can you say that again?";
				localizedText="";
				break;
			}
			RuleParse rule = ((RuleParse) prIT.next());
			if ( !checkRuleParse(rule)) continue;
			String grammarName=rule.getRuleName().getSimpleRuleName();
			action = (String) parser.getTagValue("action",rule);
			String responseType = (String) parser.getTagValue("responseID",rule);
			localizedText=originalText.replace("mock","mark");
			String cancel = (String) parser.getTagValue("cancel",rule);
			// The cancel tag is checked before any action, so a cancel ends whichever flow is
			// pending.
			if ( cancel.equals("cancel") ) {
				response=getResponse(modeName+"/"+modeName,3);
				parser.setExclusiveGrammar(this,null);
				silenceRequired=10000;
				localizedText="";
				break;
			} else if ( action.equals("StartProfile") && ( pendingAction == null )) {
				pendingAction=null;
				String profilename = (String) parser.getTagValue("profilename",rule);
				String pos = (String) parser.getTagValue("pos",rule);
				String responseOption = currentState.getOption("ProfileAnnouncements");
				response="";
				if (( responseOption != null ) && ( responseOption.equals("On") ))
					response=getResponse(modeName+"/"+responseType,0);
				response=subValues(response,rule);
				// pos indexes profileEntries; if the list is empty it is refilled from
				// currentState, whose order has to match the rows the grammar was built from.
				if (( profileEntries == null ) || ( profileEntries.size() == 0 ))
					profileEntries=currentState.getProfiles();
				String profileID = ((String[])profileEntries.get(Integer.parseInt(pos)))[0];
				if ( parent != null ) {
					if ( !parent.db.activateProfile( profileID, true ))
						response=getResponse(modeName+"/"+responseType,1);
					else
						this.logHistory("activate profile "+profilename, localizedText);
				}
				// On the service side activation goes through the shared BackgroundService state,
				// with no failure message.
				if ( service != null )
					BackgroundService.currentState.activateProfile(profileID, true);
				silenceRequired=0;
				break;
			} else if ( action.equals("RequestRegisterProfile")) {
				// Registration needs UseProfiles set and not "No", read from the activity database
				// when attached, otherwise from currentState.
				String optionResponse = ( parent != null ) ? parent.db.getOption("UseProfiles") : currentState.getOption("UseProfiles");
				if (( optionResponse == null ) || ( optionResponse.equals("No"))) {
					response=getResponse(modeName+"/"+modeName,11);
					silenceRequired=10000;
					localizedText="";
					break;
				}
				pendingAction=action;
				silenceRequired=modeIdentifier;
				response=getResponse(modeName+"/"+pendingAction,1);
				parser.enableGrammar(this,getNewProfileNameClassName,true);
				parser.setPendingRule(this,"GetNewProfileName");
				if ( parent != null )
					parent.showUserText(localizedText,1);
				localizedText="";
				if ( parent != null )
					parent.respond(response,silenceRequired);
				// Returns early so the reset below does not clear the pending GetNewProfileName
				// rule that was just set.
				return true;
			} else if ( grammarName.equals("GetNewProfileName")
					  && ( pendingAction != null )
					  && ( pendingAction.equals("RequestRegisterProfile"))) {
				// Filtered alternatives from the last recognition, falling back to the unfiltered
				// list when filtering gives null.
				newNameOptions=TextUtil.filterPhrases( parent.recognitionResults );
				response=getResponse(modeName+"/"+modeName,1);
				parser.setExclusiveGrammar(this,null);
				silenceRequired=0;
				parent.respond(response,0);
				if ( newNameOptions == null )
					newNameOptions = parent.recognitionResults;
				parent.showingChoices=true;
				this.addTryAgainMsg(newNameOptions);
				parent.showList( newNameOptions,6,this,grammarName);
				localizedText="";
				response="";
				break;
			} else if ( action.equals("DisplayProfileList")) {
				String optionResponse = parent.db.getOption("UseProfiles");
				if (( optionResponse == null ) || ( optionResponse.equals("No"))) {
					response=getResponse(modeName+"/"+modeName,11);
					localizedText="";
					silenceRequired=10000;
				} else {
					// An empty displayCommands tag lists all profiles; any other value shows the
					// active profile's commands.
					String messageType = (String) parser.getTagValue("displayCommands",rule);
					if ( messageType.equals("")) {
						parent.showUserText( localizedText, 1 );
						this.listProfiles();
					} else {
						parent.showUserText( localizedText, 1 );
						this.showProfileCommands();
					}
					localizedText="";
					silenceRequired=0;
					response="";
				}
				break;
			} else if ( grammarName.equals("GetNewCommand")) {
				String newCommand=(String) parser.getTagValue("newCommand" ,rule);
				if ( newCommand.equals("cancel")) {
					response=getResponse(modeName+"/"+modeName,3);
					silenceRequired=0;
					localizedText="";
				} else {
					newNameOptions = parent.recognitionResults;
					response=getResponse(modeName+"/"+modeName,7);
					parser.setExclusiveGrammar(this,null);
					silenceRequired=0;
					parent.respond(response,0);
					if ( newNameOptions == null )
						newNameOptions = parent.recognitionResults;
					parent.showingChoices=true;
					this.addTryAgainMsg(newNameOptions);
					parent.showList( newNameOptions,6,this,grammarName);
					localizedText="";
					response="";
				}
				break;
			}
		}		
		// On the activity side, grammars are reset and any pending rule cleared after each
		// utterance that breaks out of the loop.
		if ( parent != null ) {
			resetGrammars();
			parser.setPendingRule(this,null);
		}
		// Only echo-cancelled input that no branch handled keeps -1 and returns false; for example
		// StartProfile sets 0 and so is answered.
		if (( isEchoCancelled ) && ( silenceRequired == -1 ))
			return false;
			else {
				if (( !localizedText.equals(""))&&( parent != null ))
					parent.showUserText( localizedText, 1 );
				if ( !response.equals("")) {
					if ( parent != null ) parent.respond(response,silenceRequired);
					if ( service != null )
						service.owner.speak( response,0, this);
				}
				return true;
		}
	}
	
	@Override
	public void resetGrammarsRemote() {
		// After the base reset the name-capture grammar is disabled again, so it only listens once
		// a register request enables it.
		super.resetGrammarsRemote();
		newProfileNameGrammar.setEnabled(false);
	}
}

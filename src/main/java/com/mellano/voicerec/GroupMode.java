/*
 * Runs the voice dialogs for contact groups: it builds a recognition grammar of group names from
 * the contact database, acts on parsed commands (list groups, list or name members, select, add or
 * remove a contact, create or delete a group), and handles taps on the lists it shows. Parsed
 * commands fill groupRows and memberRows, and listItemSelected later indexes into them, so list
 * positions must match row positions. The selected group, the last description and the pending
 * utterance carry over between calls. Create and delete run over two utterances:
 * processParseResults sets a pending rule and a sub-grammar target so the next utterance is
 * matched against the confirmation or details grammar.
 */
package com.mellano.voicerec;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class GroupMode extends VoiceMode {
	/**
	 * Member rows from getGroupMembers; the code reads [0] as group ID, [1] as contact ID, [2] as
	 * display name and [3] as raw contact ID, and a tapped list index selects a row here directly.
	 */
	private ArrayList memberRows;
	/**
	 * Group rows from queryGroups, [0] ID and [1] name; each shown group list is built one entry
	 * per row, so a list index is also a row index.
	 */
	private ArrayList groupRows;
	/**
	 * Fallback group for commands whose parse has no groupID tag; set by a list tap, SelectGroup,
	 * RemoveGroup or a created group, and cleared after RemoveGroupConf.
	 */
	private String selectedGroupId;
	private String selectedGroupName;
	/**
	 * Recognition matches shown after a "select" cancel tag; listItemSelected treats the last
	 * entry as the try-again item.
	 */
	private ArrayList candidateChoices;
	/**
	 * Capitalised candidate name from the getdescription dialog; saying "done" creates a group
	 * with this name, and while it is null "done" only cancels.
	 */
	private String lastDescription;
	private ContactDataSource groupDatabase;
	/**
	 * Utterance to echo on screen, with add misrecognitions normalised; cleared at the start of
	 * each parse and by any branch that has already shown it.
	 */
	private String pendingUtterance = "";
	
	/**
	 * Sub-grammar targets that restrict the next utterance to the add-confirmation,
	 * remove-confirmation or group-details dialog.
	 */
	private static String confirmAddGroupTarget = "com.mellano.ConfAddGroup";
	private static String confirmRemGroupTarget = "com.mellano.ConfRemGroup";
	private static String groupDetailsTarget = "com.mellano.GroupDetails";
	
	RuleGrammar groupListGrammar;
	RuleGrammar confirmAddGrammar;
	RuleGrammar confirmRemoveGrammar;
	RuleGrammar groupDetailsGrammar;
	
	/**
	 * Registers this mode and builds only the group-list grammar; the basic, confirmation and
	 * details grammars are loaded only by the VoiceHost constructor.
	 */
	public GroupMode (ActivityMain activityMain, RecognitionManager voicerec) {
		super (activityMain, voicerec);
		modeIdentifier = 10010;
		modeName = "Groups";
		groupDatabase = activityMain.contactData;
		voicerec.registerMode(this);
		loadGroupGrammar();
	}

	/**
	 * Loads the group-list grammar, then the basic command grammar and three dialog grammars; the
	 * dialog grammars start disabled and are reached through setSubGrammar.
	 */
	public GroupMode (VoiceHost host, RecognitionManager voicerec) {
		super (host, voicerec);
		modeIdentifier = 10010;
		modeName = "Groups";
		groupDatabase = host.contactSource;
		try {
			loadGroupGrammar();
			RuleGrammar basicGrammar = voicerec.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
			// Keywords include "ed" and "edd", the forms that normalizeAddCommand rewrites to
			// "add".
			basicGrammar.setKeywords (new String[]{"select", "delete", "remove", "add",
					"ed", "edd", "include", "put",
					"group", "groups",
					"list", "display", "show", "who", "who's", "what",
					"name"});
			ruleGrammars.add(basicGrammar);

			confirmAddGrammar = voicerec.loadGrammarFile(modeName+"/"+"ConfAddGroup.jsgf", this);
			confirmAddGrammar.setEnabled(false);
			ruleGrammars.add(confirmAddGrammar);
			
			confirmRemoveGrammar = voicerec.loadGrammarFile(modeName+"/"+"ConfRemGroup.jsgf", this);
			confirmRemoveGrammar.setEnabled(false);
			ruleGrammars.add(confirmRemoveGrammar);

			groupDetailsGrammar = voicerec.loadGrammarFile(modeName+"/"+"GroupsDetails.jsgf", this);
			groupDetailsGrammar.setEnabled(false);
			ruleGrammars.add(groupDetailsGrammar);
			
		} catch (Exception ex) {
			host.logError("Failed to load grammar: "+modeName+".jsgf");
			host.logException(ex);
		}
	}
	
	/**
	 * Drops the current group-list grammar from ruleGrammars and rebuilds it from the database;
	 * called after a group is created or deleted so the new or removed name matches what can be
	 * recognised.
	 */
	public void reloadGroupList () {
		ruleGrammars.remove(groupListGrammar);
		loadGroupGrammar();
	}
	
	/**
	 * Lists visible, undeleted groups; availableGroups "true" picks the default-group variant, and
	 * a "NoMsg" suffix keeps the list but stays silent, so "trueNoMsg" becomes "true" with
	 * speakResponse false.
	 */
	public void listGroups (String availableGroups) {
		// A "NoMsg" suffix suppresses the spoken response
		boolean speakResponse = true;
		if (availableGroups.endsWith("NoMsg")) {
			availableGroups = availableGroups.substring(0,availableGroups.length()-"NoMsg".length());
			speakResponse = false;
		}
		// Refreshes groupRows so that the indexes listItemSelected receives line up with the list
		// shown below.
		groupRows = parent.contactData.queryGroups(null, null, "deleted=0 AND group_visible=1", null, null);
		// No groups: response 0 of the main set, or response 1 of ListAvailableGroups in the
		// default-group variant.
		if (groupRows.size() == 0) {
			String response = getResponse(modeName+"/"+modeName, 0);
			if (availableGroups.equals("true")) {
				response = getResponse(modeName+"/"+"ListAvailableGroups", 1);
			}
			if (speakResponse) {
				parent.sayResponse(response, 10000, 1);
			}
		} else {
			String defaultGroupId = parent.contactData.getDefaultGroupId();
			if (!pendingUtterance.equals("")) {
				parent.showUtterance(pendingUtterance, 1);
			}
			String responseName = "ListGroups";
			if (availableGroups.equals("true")) {
				responseName = "ListAvailableGroups";
			}
			String response = getResponse(modeName+"/"+responseName, 0);
			ArrayList groups = new ArrayList();
			// One entry per row, with the default group labelled " (default)" only in the
			// available-groups variant; row order is kept so list index equals groupRows index.
			for (String[] row : (ArrayList<String[]>) groupRows) {
				if (availableGroups.equals("true") && row[0].equals(defaultGroupId)) {
					groups.add(row[1]+" (default)");
					continue;
				}
				groups.add(row[1]);
			}	
			if (speakResponse) {
				parent.sayResponse(response, 0, 1);
			}
			// The dialog ID picks the branch of listItemSelected that handles the tap:
			// "groupsSelectDefault" toggles the default group, "groups" opens the members.
			if (availableGroups.equals("true")) {
				parent.showList(groups, 6, this, "groupsSelectDefault");
			} else {
				parent.showList(groups, 6, this, "groups");
			}
		}
	}

	public void display (String availableGroups) {
		listGroups(availableGroups);
	}

		
	/**
	 * "edd " is replaced anywhere, but "ed " only at the start, because it also ends words such as
	 * "named "; "ed john to work" becomes "add john to work".
	 */
	public String normalizeAddCommand (String utterance) {
		utterance = utterance.replace("edd ", "add ");
		if (utterance.startsWith("ed ")) {
			utterance = "add "+utterance.substring("ed ".length());
		}
		return utterance;
	}
	
	/**
	 * Reads the GroupListTemplate asset and replaces the first "insertNames" with one alternative
	 * per group, each tagged with its groupID. The grammar is parsed here when service is set, and
	 * otherwise sent through parser.sendGrammar. Read errors are ignored, leaving whatever lines
	 * were read.
	 */
	public void loadGroupGrammar () {
		 StringBuffer groupGrammarTemplate = new StringBuffer();		 
	    	try {
		         InputStream is = this.getAssets().open(modeName+"/"+"GroupListTemplate.jsgf");
			     InputStreamReader isr = new InputStreamReader(is);
			     BufferedReader br = new BufferedReader(isr, 1024);
			     String line = br.readLine();
			     while(line != null) {
			    	 groupGrammarTemplate.append(line);
			    	 groupGrammarTemplate.append("\n");
			         line = br.readLine();
			     }
		         
	    	} catch (Exception ex) {
	    	}
		    String groupGrammarTemplateStr = groupGrammarTemplate.toString();
		    StringBuffer groupNames = new StringBuffer();
		    
		    // A local list that shadows the groupRows field, so rebuilding the grammar does not
		    // move the indexes used by list taps.
		    ArrayList<String[]> groupRows = groupDatabase.queryGroups(null, null, "deleted=0 AND group_visible=1", null, null);
		    
		    for (String[] groupRow : groupRows) {		    	
		    	// Rows with no ID or no name are skipped.
		    	if (groupRow[0] == null ||  groupRow[1] == null) {
		    		continue;
		    	}
		    	// groupRow[0] = group ID
		    	// 1 = group_name
		    	String groupName = TextUtil.cleanText(groupRow[1].toLowerCase());
		    	// Names that clean to an empty string are skipped, so they get no alternative and
		    	// no separator.
		    	if (!groupName.equals("")) {
			    	// Alternatives are joined by " | ": groups 5 "Family" and 9 "Work" give the
			    	// words for family with { this.groupID = "5"; }, then " | ", then the words
			    	// for work with { this.groupID = "9"; }.
			    	if (groupNames.length() > 0) {
			    		groupNames.append (" | ");
			    	}
			    	groupNames.append (TextUtil.toGrammarWords(groupName));
			    	// Tag each name with its group ID so groups with the same name can be told apart.
					groupNames.append (" { this.groupID = \"");
					groupNames.append (groupRow[0]);
					groupNames.append ("\"; } ");
			    }
		    }
	
		    StringBuffer groupGrammar = new StringBuffer();
		    // Only the first occurrence of the marker is replaced, with the text before and after
		    // it kept.
		    int grammarIndex = groupGrammarTemplateStr.indexOf("insertNames");
		    
		    groupGrammar.append(groupGrammarTemplateStr.substring(0, grammarIndex));
		    String twoAlternativesStr = groupNames.toString();
		    // With no usable names the placeholder "dummygroup" is inserted, so the inserted
		    // alternatives are never empty.
		    if (twoAlternativesStr.trim().equals("")) {
		    	groupGrammar.append("dummygroup");
		    } else {
		    	groupGrammar.append(twoAlternativesStr);
		    }
		    groupGrammar.append(groupGrammarTemplateStr.substring(grammarIndex+"insertNames".length(),groupGrammarTemplateStr.length()));
		    
		    // On a local parse failure groupListGrammar is set to null; on the sendGrammar path
		    // the field is left as it was.
		    if (service != null) {
		    	try {
			    	groupListGrammar = parser.loadGrammarText("GroupList.jsgf", groupGrammar.toString(), this);
			    	groupListGrammar.setKeywords(new String[]{});
			    } catch (Exception ex) {
			    	println("Failed to load grammar for Group List");
			    	println(ex.getLocalizedMessage());
			    	groupListGrammar = null;
			    }
		    } else {
		    	parser.sendGrammar("GroupList.jsgf", groupGrammar.toString(), this, new String[] {});		    		
		    }
	}
		
	@Override
	public void listItemSelected (String dialogId, String selection, int index) {
		String response;
		if (dialogId.equals("groups")) {
			String[] groupInfo = (String[]) groupRows.get(index);
			selectedGroupId = groupInfo[0];
			selectedGroupName = groupInfo[1];
			memberRows = parent.contactData.getGroupMembers(selectedGroupId);
			// An empty group gives response 10 with the group name.
			if (memberRows.size() == 0) {
				response = getResponse(modeName+"/"+modeName, 10).replace("&groupname", selectedGroupName);
				parent.respond(response, 10000);
			} else {
				response = getResponse(modeName+"/"+"NameGroupMembers", -1).replace("&groupname", selectedGroupName);
				ArrayList groupMembers = new ArrayList();
				ArrayList shownRows = new ArrayList();
				// Members with no display name are not shown, and memberRows is replaced by the
				// shown rows so a later tap index still selects the right member.
				for (String[] row : (ArrayList<String[]>) memberRows) {
					if (row[2] != null) {
						groupMembers.add (row[2]);
						shownRows.add (row);
					}
				}
				memberRows = shownRows;
				parent.sayResponse(response, 0, 1);
				parent.showChoiceList(groupMembers, 10000, 1, 6, this, "groupMembers");
			}
		} else if (dialogId.equals("groupMembers")) {
			// "delete" removes the tapped member from the group; any other selection makes that
			// member the current contact.
			if (selection.equals("delete")) {
				// delete member at index from group.
				String[] memberInfo = (String[]) memberRows.get(index);
				String groupId = memberInfo[0];
				String rawId = memberInfo[3];
				String contactId = memberInfo[1];
				// A row with an empty raw ID falls back to the current contact; if that is empty
				// too, response 11 is given and nothing is removed.
				if (rawId.equals("")) {
					rawId = currentState.getRawContactId();
					contactId = currentState.getContactId();
				}
				if (rawId.equals("")) {
					response = getResponse(modeName+"/"+modeName, 11);
				} else {
					if (!parent.contactData.removeFromGroup(groupId, rawId)) {
						response = getResponse(modeName+"/"+modeName, 3);
					} else {
						response = getResponse(modeName+"/"+"RemoveContactFromGroup", -1);
					}
					if (selectedGroupName != null) {
						response = response.replace("&groupname", selectedGroupName);
					}
					response = response.replace("&contactname", parent.contactNames.getName(contactId));
				}
				parent.respond(response, 10000);
			} else {
				// make the member at index the current contact
				String[] memberInfo = (String[]) memberRows.get(index);
				String rawId = memberInfo[3];
				String contactId = memberInfo[1];
				currentState.setContact(contactId, rawId);
				response = getResponse(modeName+"/"+modeName, 11);
				response = response.replace("&contactname", memberInfo[2]);
				parent.respond(response, 10000);
			}
		} else if (dialogId.equals("getdescription")) {
			// The last entry is the try-again item. Any other entry becomes lastDescription and
			// the user is asked again with response 14, with getdescription kept pending so a
			// following "done" creates the group.
			if (index == candidateChoices.size()-1) {
				response = "Say again";
			} else {
				lastDescription = TextUtil.capitalize((String) candidateChoices.get(index),true);
				response = lastDescription+". "+getResponse(modeName+"/"+modeName, 14);
			}
			parser.setPendingRule(this, "getdescription");
			parser.setSubGrammar(this, groupDetailsTarget);
			parent.respond(response, modeIdentifier);
		} else if (dialogId.equals("groupsSelectDefault")) {
			// The selection carries the list position as text. A group not yet the default is
			// stored as defaultGroupID and labelled, and the old label is cleared; tapping the
			// current default clears the stored value. Any exception, such as a non-numeric
			// selection, is swallowed and the list is left as it was.
			try {
				int defaultGroupIndex = Integer.parseInt(selection);
				String newGroupText = parent.getListItem(defaultGroupIndex);
				String[] groupInfo = (String[]) groupRows.get(index);
				if (!newGroupText.endsWith(" (default)")) {
					parent.db.putValue("defaultGroupID", groupInfo[0]);
					newGroupText += " (default)";
					// Searches 20 positions either side for the old " (default)" label and clears
					// only the first found; index 3 checks positions -17 to 22. The chosen item
					// has no suffix yet, so only the previous default can match.
					for (int i=defaultGroupIndex-20;i<defaultGroupIndex+20;i++) {
						String groupName = parent.getListItem(i);
						if (groupName != null && groupName.endsWith(" (default)")) {
							groupName = groupName.replace(" (default)","");
							parent.setListItem(i, groupName);
							break;
						}
					}
				} else {
					parent.db.putValue("defaultGroupID", "");
					newGroupText = newGroupText.replace(" (default)","");
				}
				((DelayedActions)parent.delayedActions).reset();
				parent.setDelay((float)0.5);
				// The new label is written after the old one is cleared.
				parent.setListItem(defaultGroupIndex, newGroupText);
			} catch (Exception ex) {				
			}
		}
	}
	
	@Override
	public boolean processParseResults(String utterance, Vector parseResults, boolean remote) {	
		// responseTarget starts at -1 for remote requests, and any handled branch overwrites it; 0
		// means output was already shown here.
		int responseTarget = modeIdentifier;
		if (remote) {
			// -1 marks a remote request
			responseTarget = -1;
		}
		String action = null;
		String response = "I'm sorry can you say that again?";
		pendingUtterance = "";
		RuleParse parseResult;
		Iterator iter = parseResults.iterator();
		while (iter.hasNext()) {
			parseResult = (RuleParse)iter.next();
			// Parses that fail the check are skipped, so the next result is tried.
			if (!checkRuleParse(parseResult)) {
				continue;
			}
			String ruleName = parseResult.getRuleName().getSimpleRuleName();
			action = ruleName;
			String command = (String)parser.getTagValue("action", parseResult);
			String responseId = (String)parser.getTagValue("responseID", parseResult);
			pendingUtterance = utterance;
			pendingUtterance = normalizeAddCommand (pendingUtterance);
			String cancellation = (String)parser.getTagValue("cancel", parseResult);
			// A "cancel" tag ends the dialog with response 16. A "select" tag shows the
			// recognition matches as a list named after the rule, so the tap comes back to
			// listItemSelected with that rule name as its dialog ID.
			if (cancellation.equals("cancel")) {
				response = getResponse(modeName+"/"+modeName, 16);
				parser.setSubGrammar(this, null);
				responseTarget = 10000;
				action = null;
			} else if (cancellation.equals("select")) {
				response = getResponse(modeName+"/"+modeName, 13);
				response = response.replace("&type", "this group");
				parser.setSubGrammar(this, null);
				responseTarget = 0;
				parent.showUtterance(pendingUtterance, 1);
				parent.respond(response, 0);
				candidateChoices = parent.recognitionMatches;
				parent.matchListShown = true;
			    addTryAgainMsg(candidateChoices);
				parent.showList(candidateChoices, 6, this, ruleName);
				pendingUtterance = "";
				response = "";
				action = null;
				break;
			} else {
				// In getdescription, "done" in any case creates the group from lastDescription;
				// other text becomes the new candidate and is asked about again; an empty
				// description leaves the default "say again" reply.
				if (ruleName.equals("getdescription")) {
					String groupDescription = (String)parser.getTagValue("entryDescription", parseResult);
					if (!groupDescription.equals("")) {
						if (groupDescription.toLowerCase().equals("done")) {
							if (lastDescription != null) {
								selectedGroupName = lastDescription;
								selectedGroupName = TextUtil.capitalize(selectedGroupName, true);
								Uri groupNewUri = parent.contactData.createGroup(selectedGroupName);
								if (groupNewUri == null) {
									response = getResponse(modeName+"/"+modeName, 4);
									response = response.replace("&groupname",selectedGroupName);
								} else {
									response = getResponse(modeName+"/"+"AddGroupConf", -1);
									response = response.replace("&groupname",selectedGroupName);
									reloadGroupList();							
									// The new group ID is the last path segment of the returned
									// Uri, so one ending in "/groups/42" gives "42".
									selectedGroupId = groupNewUri.toString();
									selectedGroupId = selectedGroupId.substring(selectedGroupId.lastIndexOf("/")+1);
								}
							} else {
								response = getResponse(modeName+"/"+modeName, 16);
							}
							parser.setSubGrammar(this, null);
							action = null;
							responseTarget = 10000;
						} else {
							lastDescription = TextUtil.capitalize(groupDescription,true);
							response = lastDescription+". "+getResponse(modeName+"/"+responseId, 14);
							parser.setSubGrammar(this, groupDetailsTarget);
							responseTarget = modeIdentifier;
							break;
						}				
					} else {
						action = null;
						response = "I'm sorry can you say that again?";
					}
				} else {
					action = null;
					response = "I'm sorry can you say that again?";
				}
				if (command.equals("NameGroups")) {
					// groupRows is refreshed before the choice list so tap indexes match it.
					groupRows = parent.contactData.queryGroups(null, null, "deleted=0 AND group_visible=1", null, null);				
					logHistory("name your groups", utterance);
					if (groupRows.size() == 0) {
						responseTarget = 10000;
						response = getResponse(modeName+"/"+modeName, 0);
					} else {
						parent.showUtterance(pendingUtterance, 1);
						response = getResponse(modeName+"/"+responseId, -1);
						parent.respond(response, 0);
						ArrayList groups = new ArrayList();
						for (String[] row : (ArrayList<String[]>) groupRows) {
							groups.add(row[1]);
						}
						parent.showChoiceList(groups, 10000, 1, 6, this, "groups");					
						pendingUtterance = "";
						response = "";
						responseTarget = 0;
					}
				}
				if (command.equals("ListGroups")) {
					logHistory("list your groups", utterance);
					String availableGroups = (String)parser.getTagValue("availableGroups", parseResult);
					listGroups (availableGroups);
					responseTarget = 0;
					response = "";
					pendingUtterance = "";				
				}			
				// The groupID tag is used, or else the selected group; with neither, response 8 is
				// given and the loop is left.
				if (command.equals("NameGroupMembers")) {
					String groupId = (String)parser.getTagValue("groupID", parseResult);
					if (groupId.equals("")) {
						if (selectedGroupId == null) {
							response = getResponse(modeName+"/"+modeName, 8);
							responseTarget = 10000;
							break;
						}
						groupId = selectedGroupId;
					}
					// The spoken name falls back to the selected group's name when the parse has
					// none.
					String longGroupName = (String)parser.getTagValue("groupname", parseResult);
					if (longGroupName.equals("")) {
						longGroupName = selectedGroupName;
					}
					logHistory("name the members of "+longGroupName, utterance);				
					memberRows = parent.contactData.getGroupMembers(groupId);
					
					if (memberRows.size() == 0) {
						responseTarget = 10000;
						response = subValues( getResponse(modeName+"/"+modeName, 1), parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
					} else {
						parent.showUtterance(pendingUtterance, 1);
						response = getResponse(modeName+"/"+responseId, -1);
						response = subValues(response, parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
						parent.respond(response, 0);
						ArrayList groupMembers = new ArrayList();
						for (String[] row : (ArrayList<String[]>) memberRows) {
							groupMembers.add (row[2]);
						}
						parent.showChoiceList(groupMembers, 10000, 1, 6, this, "groupMembers");
						pendingUtterance = "";
						response = "";
						responseTarget = 0;
					}
				}
				// ListGroupMembers falls back to the selected group. SelectGroup instead replaces
				// the selection with the tags and then lists that group's members.
				if (command.equals("ListGroupMembers") || command.equals("SelectGroup")) {
					String groupId = (String)parser.getTagValue("groupID", parseResult);				
					String groupName = (String)parser.getTagValue("groupname", parseResult);
					if (groupName.equals("")) {
						groupName = selectedGroupName;
					}
					if (command.equals("ListGroupMembers")) {
						if (groupId.equals("")) {
							if (selectedGroupId == null) {
								response = getResponse(modeName+"/"+modeName, 8);
								responseTarget = 10000;
								break;
							}
							groupId = selectedGroupId;
						}
						logHistory("list the members of "+groupName, utterance);
					}
					if (command.equals("SelectGroup")) {
						selectedGroupId = (String)parser.getTagValue("groupID", parseResult);
						selectedGroupName = (String)parser.getTagValue("groupname", parseResult);
						logHistory("select group "+selectedGroupName, utterance);
					}
					memberRows = parent.contactData.getGroupMembers(groupId);

					if (memberRows.size() == 0) {
						responseTarget = 10000;
						response = subValues( getResponse(modeName+"/"+modeName, 1), parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
						// SelectGroup swaps in its own replies: 10 for an empty group and 9
						// otherwise.
						if (command.equals("SelectGroup")) {
							response = subValues( getResponse(modeName+"/"+modeName, 10), parseResult);
						}
					} else {
						parent.showUtterance(pendingUtterance, 1);
						response = getResponse(modeName+"/"+responseId, -1);
						response = subValues(response, parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
						if (command.equals("SelectGroup")) {
							response = subValues( getResponse(modeName+"/"+modeName, 9), parseResult);
						}
						ArrayList groupMembers = new ArrayList();
						for (String[] row : (ArrayList<String[]>) memberRows) {
							groupMembers.add (row[2]);
						}
						parent.sayResponse(response, 0, 1);
						parent.showList(groupMembers, 6, this, "groupMembers");
						response = "";
						pendingUtterance = "";
						responseTarget = 0;
					}
				}
				// Adds a contact to the tagged or selected group; the contact is the tagged raw ID
				// or else the current contact. A null result from addToGroup gives response 2.
				if (command.equals("AddContactToGroup")) {				
					String rawId = (String)parser.getTagValue("rawID", parseResult);
					String contactId = (String)parser.getTagValue("ID", parseResult);
					String groupId = (String)parser.getTagValue("groupID", parseResult);
					if (groupId.equals("")) {
						if (selectedGroupId == null) {
							response = getResponse(modeName+"/"+modeName, 8);
							responseTarget = 10000;
							break;
						}
						groupId = selectedGroupId;
					}
					if (rawId.equals("")) {
						rawId = currentState.getRawContactId();
						contactId = currentState.getContactId();
					}
					if (rawId.equals("")) {
						response = getResponse(modeName+"/"+modeName, 11);
					} else { 
						if (parent.contactData.addToGroup(groupId, rawId) == null) {
							response = getResponse(modeName+"/"+modeName, 2);
						} else {
							response = getResponse(modeName+"/"+responseId, -1);
						}
						response = subValues(response, parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
					}
					response = response.replace("&contactname", parent.contactNames.getName(contactId));
					responseTarget = 10000;
				}
				// Mirrors AddContactToGroup; a false result from removeFromGroup gives response 3.
				if (command.equals("RemoveContactFromGroup")) {
					String rawId = (String)parser.getTagValue("rawID", parseResult);
					String contactId = (String)parser.getTagValue("ID", parseResult);
					String groupId = (String)parser.getTagValue("groupID", parseResult);
					if (groupId.equals("")) {
						if (selectedGroupId == null) {
							response = getResponse(modeName+"/"+modeName, 8);
							responseTarget = 10000;
							break;
						}
						groupId = selectedGroupId;
					}
					if (rawId.equals("")) {
						rawId = currentState.getRawContactId();
						contactId = currentState.getContactId();
					}
					if (rawId.equals("")) {
						response = getResponse(modeName+"/"+modeName, 11);
					} else {
						if (!parent.contactData.removeFromGroup(groupId, rawId)) {
							response = getResponse(modeName+"/"+modeName, 3);
						} else {
							response = getResponse(modeName+"/"+responseId, -1);
						}
						response = subValues(response, parseResult);
						if (selectedGroupName != null) {
							response = response.replace("&groupname",selectedGroupName);
						}
						response = response.replace("&contactname",parent.contactNames.getName(contactId));
					}
					responseTarget = 10000;
				}
				// Without a spoken name, the getdescription dialog starts and the next utterance
				// is matched against the details grammar. With a name, the add-confirmation dialog
				// starts instead.
				if (command.equals("CreateNewGroup")) {
					String newGroupName = (String)parser.getTagValue("newGroupName", parseResult);
					if (newGroupName.equals("")) {
						response = getResponse(modeName+"/"+modeName, 15);
						action = "getdescription";
						parser.setSubGrammar(this, groupDetailsTarget);
						responseTarget = modeIdentifier;
						break;
					} else {
						selectedGroupName = newGroupName;
						response = getResponse(modeName+"/"+responseId, -1);
						response = subValues(response, parseResult);
						responseTarget = modeIdentifier;
						action = "confirmaddgroup";
						parser.setSubGrammar(this, confirmAddGroupTarget);
					}
				}
				// A tagged group replaces the selection; deletion then waits for a yes or no under
				// the remove-confirmation sub-grammar, and with no group at all response 8 is
				// given.
				if (command.equals("RemoveGroup")) {
					String groupId = (String)parser.getTagValue("groupID", parseResult);				
					String groupName = (String)parser.getTagValue("groupname", parseResult);
					if (!groupId.equals("")) {
						selectedGroupId = groupId;
						selectedGroupName = groupName;
					}
					if (selectedGroupId != null) {
						response = getResponse(modeName+"/"+responseId, -1);
						response = response.replace("&groupname",selectedGroupName);
						responseTarget = modeIdentifier;
						action = "confirmremovegroup";
						parser.setSubGrammar(this, confirmRemGroupTarget);
					} else {
						response = getResponse(modeName+"/"+modeName, 8);
						responseTarget = 10000;
						break;
					}
				}
				
				// Any confirmAdd value other than "true" declines with response 7. On success the
				// group-list grammar is rebuilt so the new name can be spoken, and the new group
				// becomes selected.
				if (command.equals("AddGroupConf")) {
					String confirmAdd = (String)parser.getTagValue("confirmAdd", parseResult);
					if (!confirmAdd.equals("true")) {
						response = getResponse(modeName+"/"+modeName, 7);
						response = response.replace("&groupname", selectedGroupName);
					} else {
						selectedGroupName = TextUtil.capitalize(selectedGroupName, true);
						Uri groupNewUri = parent.contactData.createGroup(selectedGroupName);
						if (groupNewUri == null) {
							response = getResponse(modeName+"/"+modeName, 4);
							response = response.replace("&groupname",selectedGroupName);
						} else {
							response = getResponse(modeName+"/"+responseId, -1);
							response = response.replace("&groupname",selectedGroupName);
							reloadGroupList();							
							selectedGroupId = groupNewUri.toString();
							selectedGroupId = selectedGroupId.substring(selectedGroupId.lastIndexOf("/")+1);
						}
					}
					responseTarget = 10000;
					parser.setSubGrammar(this, null);
				}
				// Any confirmDelete value other than "true" declines with response 5. The
				// selection is cleared afterwards whatever the outcome, so later commands need a
				// group named again.
				if (command.equals("RemoveGroupConf")) {
					String confirmDelete = (String)parser.getTagValue("confirmDelete", parseResult);
					if (!confirmDelete.equals("true")) {
						response = getResponse(modeName+"/"+modeName, 5);
						response = response.replace("&groupname", selectedGroupName);
					} else {
						if (!parent.contactData.deleteGroup(selectedGroupId)) {
							response = getResponse(modeName+"/"+modeName, 6);
							response = response.replace("&groupname", selectedGroupName);
						} else {
							response = getResponse(modeName+"/"+responseId, -1);
							response = response.replace("&groupname", selectedGroupName);
							reloadGroupList();
						}
					}
					responseTarget = 10000;
					parser.setSubGrammar(this, null);
					selectedGroupId = null;
					selectedGroupName = null;
				}
			}
			break;
		}
		// A non-null action keeps the dialog going into the next utterance; null also clears the
		// sub-grammar so normal grammars apply again.
		parser.setPendingRule(this, action);
		if (action == null) {
			parser.setSubGrammar(this, null);
		}
		// A remote request whose target was never set was not handled here, so false is returned
		// with no output.
		if (remote && responseTarget == -1) {
			return false;
		}
		if (!pendingUtterance.equals("")) {
			parent.showUtterance(pendingUtterance, 1);
		}
		if (!response.equals("")) {
			parent.respond (response, responseTarget);
		}
		return true;
	}
	
	/**
	 * After the base reset, the three dialog grammars are disabled again so they only match while
	 * a dialog is in progress.
	 */
	@Override
	public void resetGrammarsRemote () {
		super.resetGrammarsRemote();
		confirmAddGrammar.setEnabled(false);
		confirmRemoveGrammar.setEnabled(false);
		groupDetailsGrammar.setEnabled(false);
	}
}

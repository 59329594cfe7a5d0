/*
 * Runs the spoken and selected commands of a voice-driven lists feature: creating and deleting
 * lists, adding, removing and clearing items, and reading lists or items back through a selection
 * dialog. Recognized utterances reach processParseResults, which reads tag values from the first
 * accepted parse, changes the list and item databases, and picks a reply. Choices and swipes on
 * the dialogs it opens come back through listItemSelected and handleSwipe. Two grammars are
 * rebuilt at runtime from asset templates so that current list and item names can be spoken.
 * Multi-step exchanges, such as confirmations and dictated names, keep their state in pending and
 * current fields between calls and switch the parser's active grammar and expected rule to the
 * follow-up step.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Extends VoiceMode, whose parent, parser, service, ruleGrammars, currentState and getResponse it
 * uses without declaring them; both constructors set modeIdentifier to 10019.
 */
public class VoiceListsMode extends VoiceMode {

	// grammar names
	private static String confAddListName = "com.mellano.ConfAddList";
	/**
	 * Grammar names given to parser.setActiveGrammar to open the matching confirmation or detail
	 * step; confRemListName alone is package-visible.
	 */
	static String confRemListName = "com.mellano.ConfRemList";
	private static String confClearListName = "com.mellano.ConfClearList";
	private static String listDetailsName = "com.mellano.ListDetails";
	private static String listItemDetailsName = "com.mellano.ListItemDetails";
	
	
	// dynamic grammars
	RuleGrammar listNamesGrammar;
	/**
	 * Built from asset templates by loadListNamesGrammar and loadListItemsGrammar, so spoken names
	 * map to listID and itemID tags.
	 */
	RuleGrammar listItemsGrammar;
	
	// other rule grammars
	RuleGrammar addListGrammar;
	/**
	 * Loaded from JSGF files only in the RecognizerManager constructor, each starting disabled;
	 * under the other constructor they stay null.
	 */
	RuleGrammar removeListGrammar;
	RuleGrammar clearListGrammar;
	RuleGrammar listDetailsGrammar;
	RuleGrammar listItemDetailsGrammar;
	
	// data structures
	private ArrayList results;
	/**
	 * Cache of the last queryLists call; each element is a String array with the id at index 0 and
	 * the name at index 1, refreshed by every loadListNamesGrammar.
	 */
	private ArrayList lists;
	/**
	 * Entries shown in the "lists" dialog, in row order, so a dialog index picks the same entry in
	 * listItemSelected.
	 */
	ArrayList matchedLists;
	/**
	 * Item rows of currentItemsListId, with the same id/name layout; their order matches the
	 * "listItems" dialog rows and the swipe index.
	 */
	ArrayList currentItems;
	/**
	 * Cleared after a list is deleted and by scheduleGrammarReset; while null, commands that omit
	 * a list name end without acting.
	 */
	String currentListId;   // the current selected list
	String currentListLabel;   // the name of the list most recently referred to
	String currentListName;
	/**
	 * Set whenever items are listed; deletes from the items dialog and swipes use it instead of
	 * currentListId.
	 */
	String currentItemsListId;   // the current list we're reading the items for
	/**
	 * currentItemId and currentItemName hold the last item added, chosen or swiped, and are the
	 * fallback target when "remove" names no item.
	 */
	String currentItemId;
	String currentItemName;
	/**
	 * Dictated list name awaiting "done" in the getdescription step.
	 */
	private String pendingDescription;
	/**
	 * Item description awaiting "done"; cleared after each done, so a second done with no new text
	 * gets the same reply as cancelling.
	 */
	private String pendingItemDescription;
	/**
	 * List id and spoken list name captured when "add" named no item, used once the dictated item
	 * is finally added.
	 */
	private String pendingItemListId;
	private String pendingItemListName;
	/**
	 * Same database as parent.listDatabase; loadListNamesGrammar queries it for the lists.
	 */
	private EntryDatabase listStore;
	/**
	 * Target of a clear-all request held across the confirmation step; both are set to null once
	 * ClearListConf runs.
	 */
	private String pendingClearListId;
	private String pendingClearListName;
	
	// constructor used by the main activity
	public VoiceListsMode (ActivityMain parent, RecognitionManager recMngr)
	{
		// Registers with the recognition manager and builds both dynamic grammars, but loads no
		// JSGF files, so the five confirmation and detail grammar fields remain null.
		super(parent, recMngr);
		
		modeIdentifier = 10019;
		modeName = "Lists";
	
		
		// keep a reference to the list database
		listStore = 	parent.listDatabase;

		// register self with the recognition manager
		recMngr.registerMode(this);
		
		matchedLists = new ArrayList();
		loadListNamesGrammar();
		loadListItemsGrammar();
	}
	

	// constructor used by the recognizer manager
	public VoiceListsMode (RecognizerManager parent, RecognitionManager recMngr)
	{
		// All grammar loading shares one try block: a failure in any file logs the error and skips
		// the files after it, leaving their fields null.
		super(parent, recMngr);
		
		modeIdentifier = 10019;
		modeName = "Lists";
		
		// keep a reference to the list database
		listStore = 	parent.listDatabase;
		
		matchedLists = new ArrayList();
		try {

			loadListNamesGrammar();
			loadListItemsGrammar();
			
			// load other external grammars
			RuleGrammar gram = recMngr.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
			gram.setKeywords(new String[] {"select", "delete", "remove",  "clear", "empty", "wipe", "list", "lists", "display", "show", "what's", "what", "name"});
			ruleGrammars.add(gram);
			
			// The EditLists keywords include "ed" and "edd", the misheard forms that
			// normalizeCommand rewrites to "add".
			gram = recMngr.loadGrammarFile(modeName+"/EditLists.jsgf", this);
			gram.setKeywords(new String[] {"add", "ed", "edd", "item", "include", "put", "new", "create", "make"});
			gram.isProcessWildcardsOnSecondPass();
			ruleGrammars.add(gram);

			addListGrammar = recMngr.loadGrammarFile(modeName+"/"+"ConfAddList.jsgf", this);
			// Confirmation and detail grammars start disabled and are later selected by name
			// through parser.setActiveGrammar when a step needs them.
			addListGrammar.setEnabled(false);
			ruleGrammars.add(addListGrammar);

			removeListGrammar = recMngr.loadGrammarFile(modeName+"/"+"ConfRemList.jsgf", this);
			removeListGrammar.setEnabled(false);
			ruleGrammars.add(removeListGrammar);

			clearListGrammar = recMngr.loadGrammarFile(modeName+"/"+"ConfClearList.jsgf", this);
			clearListGrammar.setEnabled(false);
			ruleGrammars.add(clearListGrammar);

			listDetailsGrammar = recMngr.loadGrammarFile(modeName+"/"+"ListsDetails.jsgf", this);
			listDetailsGrammar.setEnabled(false);
			ruleGrammars.add(listDetailsGrammar);
			
			listItemDetailsGrammar = recMngr.loadGrammarFile(modeName+"/"+"ListItemDetails.jsgf", this);
			listItemDetailsGrammar.setEnabled(false);
			ruleGrammars.add(listItemDetailsGrammar);
			
			
		} catch (Exception e) {
			parent.logError("Failed to load grammar: "+modeName+".jsgf");
			parent.logException(e);
		}
		
	}		
	
	// open a finance search for the given text
	final void searchFinance(String toFind)
	{
		// Builds a VIEW intent on a finance search URL with the text appended after the search
		// fragment, so "ACME" gives ...#search/ACME; called for stock entries chosen in the items
		// dialog.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri url = Uri.parse("http://www.google.com/m/finance?source=mog&hl=en&gl=us#search/" + toFind);
		intent.setData(url);
		  
		parent.launchIntent(intent);
	}
	
	
	/**
	 * Every "edd " becomes "add ", and a leading "ed " is replaced, so "ed milk to groceries"
	 * becomes "add milk to groceries"; the result is only shown back to the user as text.
	 */
	public String normalizeCommand(String cmd)
	{
		cmd = cmd.replace("edd ","add ");
		if (cmd.startsWith("ed ")) {
			cmd = "add "+cmd.substring(3);
		}
		return cmd;
	}
	
	
	/**
	 * The old names grammar is dropped from ruleGrammars before rebuilding; called after each list
	 * add or delete so the new set of names can be spoken.
	 */
	public void resetListNamesGrammar()
	{
		ruleGrammars.remove(listNamesGrammar);
		loadListNamesGrammar();
	}

	/**
	 * On its own thread, waits 10000 ms, then rebuilds the names grammar and forgets the selected
	 * list; with currentItems null, the items grammar is rebuilt holding only the placeholder
	 * entry.
	 */
	public void scheduleGrammarReset()
	{
		new Thread(new Runnable() {			
			public void run() {
				
				try { Thread.sleep(10000); } catch(Exception e) {}
				resetListNamesGrammar();
				currentListId = null;
				currentItems = null;
				loadListItemsGrammar();	
			}
		}).start();
	}
	
	/**
	 * The template is read line by line and rejoined with newlines; an error while reading is
	 * swallowed and leaves the template as read so far.
	 */
	public void loadListNamesGrammar()
	{
		// load list names template
		StringBuffer template = new StringBuffer();
		try {
			InputStream inStream = getAssets().open(modeName+ "/ListListTemplate.jsgf");
			InputStreamReader inStreamReader = new InputStreamReader(inStream);
			BufferedReader inBufReader = new BufferedReader(inStreamReader, 1024);
		
			String tmp = inBufReader.readLine();
			while (tmp != null) {
				template.append(tmp);
				template.append("\n");
				tmp = inBufReader.readLine();
			}
		} catch (Exception e) 	{}
		
		
		// query the DB for the list names
		String tmp;
		String[] entry;
		StringBuffer names = new StringBuffer();
		// Refreshes the lists cache that listAllLists and the NameLists and ListLists actions read
		// right after calling this method.
		lists = listStore.queryLists("", null);
		int dummycter = 0;
		
		for (Iterator iter = lists.iterator();iter.hasNext();) {
			entry = (String[])iter.next();
			// Each list becomes one alternative tagged with its id; names that reduce to nothing
			// get numbered placeholders dummyItem0, dummyItem1 and so on, so no alternative is
			// empty.
			tmp = TextUtils2.removeNonWords(entry[1].toLowerCase());
			if (tmp.equals("")) {
				tmp = "dummyItem"+Integer.toString(dummycter);
				dummycter++;
			}
			
			// Alternatives are joined with " | "; two lists give text like: groceries {
			// this.listID = "3"; } | chores { this.listID = "7"; }
			if (names.length() > 0) {
				names.append(" | ");
			}
			
			tmp = TextUtils2.filterUnspeakable(tmp);   // filter out non-speakable words
			names.append(tmp);
			names.append(" { this.listID = \"");
			names.append(entry[0]);
			names.append("\"; } ");
		}
		
		// don't have a blank grammar
		if (names.length() == 0) {
			names.append("dummyList");
		}
		
		// create new grammar from template
		StringBuffer currentGram = new StringBuffer();
		
		// The placeholder word "insertNames" is 11 characters long, so pos+11 resumes right after
		// it; a template without it makes indexOf return -1 and substring throw, which is not
		// caught here.
		int pos = template.indexOf("insertNames");
		currentGram.append(template.substring(0,pos)).append(names.toString()).append(template.substring(pos+11));
			
		// With a service present, the new grammar replaces the field and gets an empty keyword
		// set; if creation fails, the field is set to null.
		if (service != null) {
			try {
				listNamesGrammar = parser.createGrammar("ListList.jsgf", currentGram.toString(), this);
				listNamesGrammar.setKeywords(new String[0]);
			} catch (Exception e) {
				println("Failed to load grammar for List names");
				println(e.getLocalizedMessage());
				listNamesGrammar = null;
			}
		} else {
			parser.createGrammarWithKeywords("ListList.jsgf", currentGram.toString(), this, new String[0]);
		}			
	}
	
	
	
	public void loadListItemsGrammar()
	{
		// load list items template
		StringBuffer template = new StringBuffer();
		try {
			InputStream inStream = getAssets().open(modeName+ "/ListItemTemplate.jsgf");
			InputStreamReader inStreamReader = new InputStreamReader(inStream);
			BufferedReader inBufReader = new BufferedReader(inStreamReader, 1024);
		
			String tmp = inBufReader.readLine();
			while (tmp != null) {
				template.append(tmp);
				template.append("\n");
				tmp = inBufReader.readLine();
			}
		} catch (Exception e) 	{}
		
		
		// copy the current list items
		String tmp;
		String[] entry;
		StringBuffer names = new StringBuffer();
		int dummycter = 0;
		
		// Built only from currentItems; when that is null, the grammar holds just the placeholder.
		if (currentItems != null) { 
			for (Iterator iter = currentItems.iterator();iter.hasNext();) {
				entry = (String[])iter.next();
				// Null item names are replaced with "" in the shared row itself, so later readers
				// of currentItems see the empty string.
				if (entry[1] == null) entry[1] = "";
				tmp = TextUtils2.removeNonWords(entry[1].toLowerCase());
				if (tmp.equals("")) {
					tmp = "dummyItem"+Integer.toString(dummycter);
					dummycter++;
				}
				
				if (names.length() > 0) {
					names.append(" | ");
				}
				
				tmp = TextUtils2.filterUnspeakable(tmp);   // filter out non-speakable words
				names.append(tmp+" { this.itemID = \""+entry[0]+"\"; }"); 
			}
		}
		
		// don't have a blank grammar
		if (names.length() == 0) {
			names.append("dummyItem");
		}
		
		// create new grammar from template
		StringBuffer currentGram = new StringBuffer();
		
		// Spliced the same way as the names grammar; the itemID tags let RemoveItemFromList
		// receive the id of the spoken item.
		int pos = template.indexOf("insertNames");
		currentGram.append(template.substring(0,pos)).append(names.toString()).append(template.substring(pos+11));
			
		if (service != null) {
			try {
				listItemsGrammar = parser.createGrammar("ListItem.jsgf", currentGram.toString(), this);
				listItemsGrammar.setKeywords(new String[0]);
			} catch (Exception e) {
				println("Failed to load grammar for List names");
				println(e.getLocalizedMessage());
				listItemsGrammar = null;
			}
		} else {
			parser.createGrammarWithKeywords("ListItem.jsgf", currentGram.toString(), this, new String[0]);
		}			
	}	
	
	

	
	/**
	 * Fills vals and matchedLists from lists in the same order, so row n of the dialog is
	 * matchedLists entry n when listItemSelected gets its index.
	 */
	public void listAllLists()
	{
		// make sure the list names are up to date
		loadListNamesGrammar();
		
		ArrayList vals = new ArrayList();
		
		
		for (Iterator iter = lists.iterator();iter.hasNext();) {
			vals.add(((String[])iter.next())[1]);
		}
		
		matchedLists.clear();
		for (Iterator iter = lists.iterator();iter.hasNext();) {
			matchedLists.add(((String[])iter.next()));
		}
		
		
		// show the lists for selection
		if (lists.size() > 0) {
			parent.showText("These are your lists:",2);
			parent.showListDialog(vals,6,this,"lists");
		} else {		
			parent.showText("You have not yet defined any lists",2);
		}
	}
	
	
	
	/**
	 * Deletes an item on a LEFT swipe in the "listItems" dialog while the current state allows
	 * editing; rows already marked "(deleted)" are ignored, so an item is not removed twice.
	 * positionStr is the dialog row and index the entry in currentItems. Returns true when handled
	 * or when the row has no tag, false otherwise.
	 */
	@Override
	public boolean handleSwipe(final String dlgTag,String positionStr, final int index,final String direction)
	{
		final int position = Integer.parseInt(positionStr);
		String selection = parent.getListRowTag(position);
		if (selection == null) return true;
		
		final String name = parent.getListRowText(position);


		if (direction.equals("LEFT") && currentState.allowsListEditing() && dlgTag.equals("listItems") && (!name.contains("(deleted)"))) {
			// Removal runs on a background thread; the row is relabeled only when removeItem
			// reports success, and any exception is swallowed.
			new Thread(new Runnable() {			
				public void run() {
					try {
						String[] results = (String[]) currentItems.get(index);
						currentItemId = results[0];
						currentItemName = results[1];
						if (parent.itemDatabase.removeItem(currentItemsListId,currentItemName, currentItemId)) {
							parent.updateListRow(position,name+" (deleted)");
						} 
					 
					} catch (Exception e) {						
					}
				}
			}).start();
		} else {
			return false;
		}

		return true;
	}
	
	
	
	
	/**
	 * Dispatches a dialog choice by tag: "lists" and "listItems" work on background threads
	 * against matchedLists and currentItems, while "getdescription" and "getitemdescription" pick
	 * from the recognition alternatives held in results.
	 */
	@Override
	public void listItemSelected(String tag, final String action,final int index)
	{
		String response;
		

		if (tag.equals("lists")) {
			new Thread(new Runnable() {	
				public void run() {
					try {			
						// Choosing a list makes it both the selected list and the one whose items
						// are read, so later commands without a list name act on it.
						String[] results = (String[]) matchedLists.get(index);
						currentListId = results[0];
						currentItemsListId = currentListId;
						currentListName = results[1];
						currentListLabel = currentListName;
						String response;

						// A delete only asks for confirmation here; the removal happens when
						// RemoveListConf is parsed, using the currentListId just set.
						if (action.equals("delete")) {
							response = getResponse(modeName+"/RemoveList",-1);
							response = response.replace("&listname",currentListName);
							
							int nextMode = modeIdentifier;
							parser.setExpectedRule(VoiceListsMode.this,"confirmremovelist");
							parser.setActiveGrammar(VoiceListsMode.this,confRemListName);
							
							parent.respond(response,nextMode);
						}
						else {
							// A non-empty list gets a queued reply and a second dialog tagged
							// "listItems"; an empty list gets a spoken reply instead.
							currentItems = parent.itemDatabase.getItems(currentListId);
							
							if (currentItems.size() != 0) {
								response = getResponse(modeName+"/NameListItems", -1);
								response = response.replace("&listname",currentListName);
								
								ArrayList itemvals = new ArrayList();
								for (Iterator iter = currentItems.iterator();iter.hasNext();) {
									results = (String[])iter.next();
									itemvals.add(results[1]);
								}
								
								parent.respondQueued(response,0,1);
								parent.showListDialogWithMode(itemvals,10000,1,6,VoiceListsMode.this,"listItems");
							} 
							else {
								response = getResponse(modeName+"/"+modeName,10);
								response = response.replace("&listname",currentListName);								
								parent.respond(response,10000);
							}
						}
					} catch (Exception e) {						
					}
				}
			}).start();	
		} else if (tag.equals("listItems")) {
			new Thread(new Runnable() {	
				public void run() {
					try {			
						String[] results = (String[]) currentItems.get(index);
						currentItemId = results[0];
						currentItemName = results[1];
						String response;
						int resp = 10000;

						// Uses currentItemsListId, the list the dialog was filled from, rather
						// than the selected list.
						if (action.equals("delete")) {
							if (!parent.itemDatabase.removeItem(currentItemsListId,currentItemName, currentItemId)) {
								response = getResponse(modeName+"/"+modeName,3);
							} else {
								response = getResponse(modeName+"/RemoveItemFromList",-1);
							}
							
							response = response.replace("&itemname",currentItemName);
							response = response.replace("&listname",currentListLabel);
							resp = 10000;
					
						}
						else {
							response = getResponse(modeName+"/"+modeName,11);
							response = response.replace("&itemname",results[1]);
							
							// stock entries open a finance search instead of the note
							String cls = parent.listDatabase.getEntryType(results);
							// The entry type is matched case-insensitively on "stock";
							// Html.fromHtml strips markup from the name before it is searched.
							if (cls.toLowerCase().contains("stock")) {
								
								searchFinance(Html.fromHtml(results[1]).toString());
								
								response = getResponse(modeName+"/"+modeName,22);
								resp = 0;
							} else if (parent.listDatabase.evernote.isAvailable()) {
								// open the note in Evernote if it is available
								Intent intent = new Intent();
                                // The entry id is passed as the note GUID; returning here skips
                                // the spoken reply.
                                intent.setAction("com.evernote.action.VIEW_NOTE");
                                intent.putExtra("NOTE_GUID", results[0]);
                                intent.putExtra("FULL_SCREEN", true);

        						parent.launchIntent(intent);
                                return;
							}
						}
						
						parent.respond(response,resp);
						
					} catch (Exception e) {						
					}
				}
			}).start();			
		} else if (tag.equals("getdescription")) {
			// results holds the alternatives captured in the "select" branch of
			// processParseResults; the last row is handled as a request to repeat and leaves
			// pendingDescription unchanged.
			if (index == results.size()-1) {
				// say again
				parser.setExpectedRule(this, tag);
				parser.setActiveGrammar(this, listDetailsName);
				parent.respond("Say again",modeIdentifier);
			} else  {
				// The chosen alternative is formatted and stripped of non-words, then the list is
				// created at once, with no "done" step; addList returning "-1" marks failure.
				pendingDescription = TextUtils2.removeNonWords(TextUtils2.formatName((String) results.get(index),true));
				currentListName = pendingDescription;
				
				// create the list
				String listRslt = parent.listDatabase.addList(currentListName,"",null,"");
				if (listRslt.equals("-1")) {
					response = getResponse(modeName+"/"+modeName,4);
					response =  response.replace("&listname",currentListName);
				} else {
					response = getResponse(modeName+"/"+"AddListConf",-1);
					response =  response.replace("&listname",currentListName);
					
					// The names grammar is rebuilt so the new list can be named in the next
					// utterance.
					resetListNamesGrammar();
					currentListId = listRslt;
				}

				// Clearing the expected rule and active grammar ends the dictation step.
				parser.setExpectedRule(this, null);
				parser.setActiveGrammar(this, null);
				parent.respond(response,modeIdentifier);
			}
		} else if (tag.equals("getitemdescription")) {
			// Unlike a list name, an item choice is not stored at once: it becomes
			// pendingItemDescription, and the item details grammar stays active waiting for "done"
			// or another description.
			if (index == results.size()-1) {
				// say again
				response = "Say again";
			} else  {
				pendingItemDescription = TextUtils2.formatName((String) results.get(index),true);
				
				response = pendingItemDescription+". "+getResponse(modeName+"/"+modeName,14);
			}
			parser.setExpectedRule(this, tag);
			parser.setActiveGrammar(this, listItemDetailsName);
			parent.respond(response,modeIdentifier);
		}
	}



	/**
	 * Handles only the first parse that passes checkRuleParse: each branch sets response, resp
	 * (passed to parent.respond) and newGram, and the final break ends the loop. An unsure result
	 * starts with resp -1; if no branch changes it, nothing is spoken and false is returned,
	 * though the expected rule and active grammar have already been reset.
	 */
	@Override
	public boolean processParseResults(String utterance, Vector parseList, boolean unsure)
	{
		String toSpeak = "";
		int resp = modeIdentifier;
		String newGram = null;
		String response = "I'm sorry can you say that again?";
		String action;
		String responseID;
		
		// if it's unsure then don't do anything
		if (unsure) resp = -1;

		for (Iterator iter = parseList.iterator();iter.hasNext();) {
			RuleParse parse = (RuleParse)iter.next();
			
			if (!checkRuleParse(parse)) continue;
			
			String ruleName = parse.getRuleName().getSimpleRuleName();
			action = (String)parser.getTagValue("action",parse);
			responseID = (String)parser.getTagValue("responseID",parse);
			
			// toSpeak is the normalized utterance shown back as text; branches that show it
			// themselves or open a dialog empty it, so it is not shown twice.
			toSpeak = this.normalizeCommand(utterance);
						
			// A cancel value of "cancel" abandons the current step with a reply chosen by rule;
			// "select" instead offers the recognition alternatives in a dialog tagged with the
			// rule name, which listItemSelected resolves.
			String cancelStr = (String)parser.getTagValue("cancel",parse);
			if (cancelStr.equals("cancel")) {
				if (ruleName.equals("getdescription")) {  // taking a list name
					response = getResponse(modeName+"/"+modeName,17);
				} else 	response = "I'm sorry can you say that again?";
				
				
				if (ruleName.equals("getitemdescription")) {  // taking an item description
					response = getResponse(modeName+"/"+modeName,18);
				}

				
				parser.setActiveGrammar(this, null);
				resp = 10000; 
				break;
				
			} else if (cancelStr.equals("select")) {
				response = getResponse(modeName+"/"+modeName,13);
				response = response.replace("&type","this list");
				
				parser.setActiveGrammar(this, null);
				resp = 0;
				
				// show the recognition alternatives for selection
				parent.showText(toSpeak,1);
				parent.respond(response,0);
				// The alternatives list is taken from parent and flagged to be kept there, so the
				// later dialog choice indexes the same list.
				results = parent.lastResults;
				parent.keepLastResults = true;
				
				addTryAgainMsg(results);
				parent.showListDialog(results,6,this,ruleName);
				
				toSpeak = "";
				response = "";
				break;
			}  

			// Dictating a list name takes two steps: any text other than "done" becomes
			// pendingDescription and is read back while the detail grammar stays active; "done"
			// creates the list from it, or replies as for a cancel if nothing was dictated.
			if (ruleName.equals("getdescription")) {  // taking a list name
				String desc = (String)parser.getTagValue("entryDescription",parse);
				if (!desc.equals("")) {
				
					if (desc.toLowerCase().equals("done")) {
						if (pendingDescription != null) {
							currentListName = pendingDescription;
							
							// create the list
							String rslt = parent.listDatabase.addList(currentListName,"",null,"");
							if (rslt.equals("-1")) {
								response = getResponse(modeName+"/"+modeName,4);
								response =  response.replace("&listname",currentListName);
							} 
							else {
								response = getResponse(modeName+"/"+"AddListConf",-1);
								response =  response.replace("&listname",currentListName);
								
								resetListNamesGrammar();
								currentListId = rslt;
							}
							
						} else	response = getResponse(modeName+"/"+modeName,17);
						
						parser.setActiveGrammar(this, null);
						resp = 10000; 
					}
					else {
						pendingDescription = TextUtils2.formatName(desc,true);
						response = pendingDescription+". "+getResponse(modeName+"/"+responseID,14);
						newGram = ruleName;	
						
						parser.setActiveGrammar(this, listDetailsName);
						resp = modeIdentifier;
						break;
					} 
				}
			} 
			
			// Same two-step flow for an item; on "done" the item goes to pendingItemListId, and
			// the items grammar is rebuilt only if that list is the selected one. Any non-empty
			// description ends the loop here.
			if (ruleName.equals("getitemdescription")) {  // taking an item description
				String desc = (String)parser.getTagValue("entryDescription",parse);
				if (!desc.equals("")) {
				
					if (desc.toLowerCase().equals("done")) {
						if (pendingItemDescription != null) {
							currentItemName = pendingItemDescription;
							// The new item's own id is kept, so a later "remove" takes this item.
							long newItemId = parent.itemDatabase.addItem(pendingItemDescription, pendingItemListId, null, "");
							currentItemId = Long.toString(newItemId);
								
								
							if (newItemId < 0) {
								response = getResponse(modeName+"/"+modeName,2);
							} else {
								response = getResponse(modeName+"/"+"AddItemToList",-1);
								if (pendingItemListId.equals(currentListId)) {
									currentItems = parent.itemDatabase.getItems(pendingItemListId);
									loadListItemsGrammar();
								}
							}
							response = subValues(response, parse);
							// The list name spoken with the original "add" is used only when no
							// list is selected.
							if (currentListName != null) {
								response = response.replace("&listname",currentListName);
							} else {
								response = response.replace("&listname",pendingItemListName);
							}

							response = response.replace("&itemname",currentItemName);
							resp = 10000;
						} else {
							response = getResponse(modeName+"/"+modeName,18);
						}
						parser.setActiveGrammar(this, null);
						pendingItemDescription = null;
						resp = 10000; 
					}
					else {
 						pendingItemDescription = TextUtils2.formatName(TextUtils2.removeNonWords(desc),true);  // remove all non-words								
						response = pendingItemDescription+". "+getResponse(modeName+"/"+responseID,14);
						newGram = ruleName;	
						
						parser.setActiveGrammar(this, listItemDetailsName);
						resp = modeIdentifier;
					} 
					break; 
				}
			}
						
			
			// Filters the refreshed lists by the spoken partial name as a substring of the
			// lower-cased name, so "gro" keeps "Groceries"; an empty partial keeps every list, and
			// matches fill matchedLists in dialog order.
			if (action.equals("NameLists")) {  
				String partial = (String)parser.getTagValue("searchItemName",parse);
				matchedLists.clear();
				
				this.logHistory("name your lists",utterance);
					
				// make sure the lists are current
				loadListNamesGrammar();

				if (lists.size() != 0) {
					toSpeak = toSpeak = this.normalizeCommand(utterance);
					parent.showText(toSpeak,1);
					
					response = getResponse(modeName+"/"+responseID,-1);
					parent.respond(response,0);
					
					ArrayList vals = new ArrayList();
					
					String[] entry;
					for (Iterator iter2 = lists.iterator();iter2.hasNext();) {
							entry = (String[])iter2.next();
							if (partial.equals("") || entry[1].toLowerCase().contains(partial)) {
								vals.add(entry[1]);
								matchedLists.add(entry);
							}
						}
						
						
					// No match gives a spoken reply; a match leaves response empty, so nothing is
					// spoken again after the loop.
					if (matchedLists.size() == 0) {
						resp = 10000;
						response = getResponse(modeName+"/"+modeName,23);							
					} else {
					// once we've processed the grammar the programatically add 
						// a list of options. 
						parent.showListDialogWithMode(vals,10000,1,6,this,"lists");
						response = "";
						resp = 0;
						toSpeak = "";
					}
				} else {
					resp = 10000;
					response = getResponse(modeName+"/"+modeName,0);								
				}
			}
			
	
			// Same filtering as NameLists, but the reply is queued before the dialog rather than
			// spoken at once.
			if (action.equals("ListLists")) {
				String partial = (String)parser.getTagValue("searchItemName",parse);
				matchedLists.clear();
				
				this.logHistory("display your lists",utterance);
					
				// make sure the lists are current
				loadListNamesGrammar();

				if (lists.size() != 0) {
					toSpeak = toSpeak = this.normalizeCommand(utterance);
					parent.showText(toSpeak,1);
					
					response = getResponse(modeName+"/"+responseID,-1);
					
					ArrayList vals = new ArrayList();
					
					String[] entry;
					for (Iterator iter2 = lists.iterator();iter2.hasNext();) {
						entry = (String[])iter2.next();
						if (partial.equals("") || entry[1].toLowerCase().contains(partial)) {
							vals.add(entry[1]);
							matchedLists.add(entry);
						}
					}
						
						
					if (matchedLists.size() == 0) {
						resp = 10000;
						response = getResponse(modeName+"/"+modeName,23);							
					} else {
						parent.respondQueued(response,0,1);
						
						// once we've processed the grammar the programatically add 
						// a list of options. 
						parent.showListDialog(vals,6,this,"lists");
						response = "";
						toSpeak = "";
						resp = 0;
					}
				} else {
					response = getResponse(modeName+"/"+modeName,0);								
					resp = 10000;
				}
			}
			


			// Lists the items of the spoken list, or of the selected list when none is named; with
			// neither, the loop ends with the default apology.
			if (action.equals("NameListItems")) { 
				String listID = (String)parser.getTagValue("listID",parse);
				currentListLabel = (String)parser.getTagValue("listname",parse);

				if (listID.equals("")) {
					if (currentListId == null) break;
					listID = currentListId;
					currentListLabel = currentListName;
				}
				this.logHistory("name the items on "+currentListLabel,utterance);
				currentItemsListId = listID;
				currentItems = parent.itemDatabase.getItems(listID);
				// The items grammar is rebuilt only for the selected list, even though
				// currentItems now holds the named list's rows.
				if (listID.equals(currentListId)) {
					loadListItemsGrammar();
				}
				
				if (currentItems.size() != 0) {
					toSpeak = this.normalizeCommand(utterance);
					parent.showText(toSpeak,1);
					toSpeak = "";
					

					response = getResponse(modeName+"/"+responseID,-1);
					response = subValues(response, parse);

					if (currentListName != null) {
						response = response.replace("&listname",currentListName);
					}
					parent.respond(response,0);					
					
					ArrayList itemvals = new ArrayList();
					
					for (Iterator iter2 = currentItems.iterator();iter2.hasNext();) {
						itemvals.add(((String[])iter2.next())[1]);
					}
					
					response = "";
					resp = 0;
					
					parent.showListDialogWithMode(itemvals,10000,1,6,this,"listItems");
					toSpeak = "";
				} else {
					resp = 10000;
					response = getResponse(modeName+"/"+modeName,1);								
					response = subValues(response, parse);
					if (currentListName != null) {
						response = response.replace("&listname",currentListName);
					}
				}
				
			}
			
			
			// SelectList also makes the spoken list the selected one and replaces the reply with
			// its own; ListListItems falls back to the selected list like NameListItems.
			if (action.equals("ListListItems") || action.equals("SelectList")) { 
				String listID = (String)parser.getTagValue("listID",parse);
				currentListLabel = (String)parser.getTagValue("listname",parse);
				
				if (action.equals("ListListItems")) {
					if (listID.equals("")) {
						if (currentListId == null) break;
						listID = currentListId;
						currentListLabel = currentListName;
					}
					this.logHistory("display the items on "+currentListLabel,utterance);
				}
				
				if (action.equals("SelectList")) {
					listID = (String)parser.getTagValue("listID",parse);
					currentListId = listID;
					currentListName = (String)parser.getTagValue("listname",parse);
					currentListLabel = currentListName;
					this.logHistory("select list "+currentListLabel,utterance);
				}
				
				currentItemsListId = listID;
				currentItems = parent.itemDatabase.getItems(listID);
				if (listID.equals(currentListId)) {
					loadListItemsGrammar();
				}
				
				if (currentItems.size() != 0) {
					toSpeak = this.normalizeCommand(utterance);
					parent.showText(toSpeak,1);
					toSpeak = "";
					

					response = getResponse(modeName+"/"+responseID,-1);
					response = subValues(response, parse);

					if (currentListName != null) {
						response = response.replace("&listname",currentListName);
					}

					if (action.equals("SelectList")) {
						response = getResponse(modeName+"/"+modeName,9);	
						response = subValues(response, parse);
					}

					ArrayList itemvals = new ArrayList();
					
					for (Iterator iter2 = currentItems.iterator();iter2.hasNext();) {
						itemvals.add(((String[])iter2.next())[1]);
					}
					
					parent.respondQueued(response,0,1);
					parent.showListDialog(itemvals,6,this,"listItems");
					resp = 0;
					response = "";
					toSpeak = "";
				} else {
					resp = 10000;
					response = getResponse(modeName+"/"+modeName,1);								
					response = subValues(response, parse);
					if (currentListName != null) {
						response = response.replace("&listname",currentListName);
					}
					if (action.equals("SelectList")) {
						response = getResponse(modeName+"/"+modeName,10);	
						response = subValues(response, parse);
					}
				
				}
				
			}
			
			// Without an item name, the target list is kept in pendingItemListId and
			// pendingItemListName and the item details grammar waits for dictation under the
			// getitemdescription rule.
			if (action.equals("AddItemToList")) { 
				
				String itemName = (String)parser.getTagValue("newitemname",parse);
				String listID = (String)parser.getTagValue("listID",parse);
				String listName = (String)parser.getTagValue("listname",parse);
				if (listID.equals("")) {
					if (currentListId == null) break;
					listID = currentListId;
				}

				if (itemName.equals("")) {
					newGram = "getitemdescription"; 	
					response = getResponse(modeName+"/"+modeName,16);
					pendingItemListId = listID;
					pendingItemListName = listName;
					
					// listen for the item description
					resp = modeIdentifier;
					parser.setActiveGrammar(this, listItemDetailsName);
					break;
				}
				
				currentItemName = TextUtils2.removeNonWords(itemName);
				// The new item's own id is kept, so a later "remove" takes this item.
				long newItemId = parent.itemDatabase.addItem(itemName, listID, null, "");
				currentItemId = Long.toString(newItemId);
			
				
				// addItem reports failure with a negative id.
				if (newItemId < 0) {
					response = getResponse(modeName+"/"+modeName,2);
				} else {
					response = getResponse(modeName+"/"+responseID,-1);
					if (listID.equals(currentListId)) {
						currentItems = parent.itemDatabase.getItems(listID);
						loadListItemsGrammar();
					}
				}
				response = subValues(response, parse);
				if (currentListName != null) {
					response = response.replace("&listname",currentListName);
				}
				response = response.replace("&itemname",itemName);
				resp = 10000;
			}
			
			// A removeAll value of "true" empties the whole list: at once when confirmations are
			// skipped, otherwise after ClearListConf, with the target kept in pendingClearListId
			// and pendingClearListName.
			if (action.equals("RemoveItemFromList")) { 
				String itemName = (String)parser.getTagValue("itemname",parse);
				String itemID = (String)parser.getTagValue("itemID",parse);
				String listID = (String)parser.getTagValue("listID",parse);
				String removeAll = (String)parser.getTagValue("removeAll",parse);
				pendingClearListName = "";
				
				if (listID.equals("")) {
					if (currentListId == null) break;
					listID = currentListId;
					pendingClearListName = currentListName;
				} else {
					pendingClearListName = (String)parser.getTagValue("listname",parse);
				}


				if (removeAll.equals("true")) {
					pendingClearListId = listID;
					
					if (parent.skipConfirmations) {
						parent.itemDatabase.removeItem(pendingClearListId,null,null);
						response = getResponse(modeName+"/"+modeName,21);
						response = response.replace("&listname",pendingClearListName);
						resp = 10000;
						
					} else {
						response = getResponse(modeName+"/"+modeName,19);
						response = response.replace("&listname",pendingClearListName);
						newGram = "confirmclearlist";
						resp = modeIdentifier;
						
						parser.setActiveGrammar(this, confClearListName);
					}
					
					break;
				}
				else {
					// When no item is named, the last added or chosen item is the target, along
					// with its id.
					if (itemName.equals("") && currentItemName != null) {
						itemName = currentItemName;
						itemID = currentItemId;
					}

					if (itemName.equals("")) {
						response = getResponse(modeName+"/"+modeName,12);						
					} else
					{
						// When removeItem returns false, the failure reply is used and
						// currentItems is left as it was.
						if (!parent.itemDatabase.removeItem(listID,itemName, itemID)) {
							response = getResponse(modeName+"/"+modeName,3);
						} else {
							response = getResponse(modeName+"/"+responseID,-1);
							if (listID.equals(currentListId)) {
								currentItems = parent.itemDatabase.getItems(listID);
								loadListItemsGrammar();
							}
						}

						response = subValues(response, parse);
						if (currentListName != null) {
							response = response.replace("&listname",currentListName);
						}
						response = response.replace("&itemname",itemName);
					}
				}
				resp = 10000;
			}
			
			
			// With no name, the list name is dictated through the detail grammar in dictation mode
			// and finished under the getdescription rule; with a name, the list is created at once
			// when confirmations are skipped, or held in currentListName until AddListConf.
			if (action.equals("CreateNewList")) {
				String newListName = (String)parser.getTagValue("newListName",parse);
				if (newListName.equals("")) {
					newGram = "getdescription"; 	
					response = getResponse(modeName+"/"+modeName,15);
					
					// listen for the list name
					resp = modeIdentifier;
					parser.setActiveGrammar(this, listDetailsName);
					parser.setDictationMode(true);
					break;
				}
				
				currentListName = newListName;
				if (parent.skipConfirmations) {
					// don't confirm simple changes
					currentListName = TextUtils2.formatName(currentListName,true); 
				
					String rslt = parent.listDatabase.addList(currentListName,"",null,"");
					if (rslt.equals("-1")) {
						response = getResponse(modeName+"/"+modeName,4);
						response =  response.replace("&listname",currentListName);
					} else {
						response = getResponse(modeName+"/"+responseID,-1);
						response =  response.replace("&listname",currentListName);
						resetListNamesGrammar();
						currentListId = rslt;
						// The new list becomes the selected one and its items are loaded so the
						// items grammar matches it.
						currentItems = parent.itemDatabase.getItems(currentListId);
						loadListItemsGrammar();
					}			
					resp = 10000;
					
				} else {
					response = subValues(getResponse(modeName+"/"+responseID,-1), parse);
					resp = modeIdentifier;
					newGram = "confirmaddlist";
					
					parser.setActiveGrammar(this, confAddListName);
				}
			}
			
			// A spoken list replaces the selected one; with neither, the loop ends. Items are
			// removed before the list itself, and deleteList returning a negative value marks
			// failure.
			if (action.equals("RemoveList")) {
				String listID = (String)parser.getTagValue("listID",parse);
				String listName = (String)parser.getTagValue("listname",parse);

				if (!listID.equals("")) {
					currentListId = listID;
					currentListName = listName;
				}

				if (currentListId == null) break;
				

				if (parent.skipConfirmations) {
					parent.showText(toSpeak,1);
					toSpeak = "";
					
					parent.itemDatabase.removeItem(currentListId,null,null);
					
					if (parent.listDatabase.deleteList(currentListId) < 0) {
						response = getResponse(modeName+"/"+modeName,6);	
						response = response.replace("&listname",currentListName);
					} else {
						response = getResponse(modeName+"/"+responseID,-1);
						response = response.replace("&listname",currentListName);
						resetListNamesGrammar();
					}
					resp = 10000;
					parser.setActiveGrammar(this, null);   // clear this
					// The list is deselected whether or not deleteList succeeded.
					currentListId = null;
					currentListName = null;
				} else {
					// request confirmation before removal
					newGram = "confirmremovelist";
					resp = modeIdentifier;
					
					response = getResponse(modeName+"/"+responseID,-1);
					response = response.replace("&listname",currentListName);
					
					parser.setActiveGrammar(this, confRemListName);
				}
			}
			
			// Confirms the name held in currentListName since CreateNewList; any confirmAdd value
			// other than "true" declines.
			if (action.equals("AddListConf")) {
				String cmd = (String)parser.getTagValue("confirmAdd",parse);
				if (!cmd.equals("true")) {
					response = getResponse(modeName+"/"+modeName,7);	
					response = response.replace("&listname",currentListName);
				} else {


					// don't confirm simple changes
					currentListName = TextUtils2.formatName(currentListName,true); 
			
					String rslt = parent.listDatabase.addList(currentListName,"",null,"");
					if (rslt.equals("-1")) {
						response = getResponse(modeName+"/"+modeName,4);
						response =  response.replace("&listname",currentListName);
					} else {
						response = getResponse(modeName+"/"+responseID,-1);
						response =  response.replace("&listname",currentListName);
						resetListNamesGrammar();
						currentListId = rslt;
						currentItems = parent.itemDatabase.getItems(currentListId);
						loadListItemsGrammar();
					}			


				}
				resp = 10000;
				parser.setActiveGrammar(this, null);
			}
			
			// Confirms a removal set up by RemoveList or by the "lists" dialog's delete; the list
			// is deselected whether or not the user confirmed.
			if (action.equals("RemoveListConf")) {
				String cmd = (String)parser.getTagValue("confirmDelete",parse);
				if (!cmd.equals("true")) {
					response = getResponse(modeName+"/"+modeName,5);	
					response = response.replace("&listname",currentListName);
				} else {
					
					parent.showText(toSpeak,1);
					toSpeak = "";						
					
					parent.itemDatabase.removeItem(currentListId,null,null);	

					if (parent.listDatabase.deleteList(currentListId) < 0) {
						response = getResponse(modeName+"/"+modeName,6);	
						response = response.replace("&listname",currentListName);
					} else {
						response = getResponse(modeName+"/"+responseID,-1);
						response = response.replace("&listname",currentListName);
						resetListNamesGrammar();
					}
				}
				
				resp = 10000;
				parser.setActiveGrammar(this, null);   // clear this
				currentListId = null;
				currentListName = null;
			}
			
			// Clears the list held in pendingClearListId once confirmed, logs the request, then
			// drops the pending pair.
			if (action.equals("ClearListConf")) {
				String cmd = (String)parser.getTagValue("confirmClear",parse);
				if (!cmd.equals("true")) {
					response = getResponse(modeName+"/"+modeName,20);	
				} else {
					parent.itemDatabase.removeItem(pendingClearListId,null,null);	
					response = getResponse(modeName+"/"+modeName,21);
				}
				
				response = response.replace("&listname",pendingClearListName);
				
				resp = 10000;
				parser.setActiveGrammar(this, null);
				this.logHistory("clear list "+pendingClearListName, "Clear list "+pendingClearListName);
				pendingClearListId = null;
				pendingClearListName = null;
			}
			
			
			// Reached by every parse that was not skipped, so at most one parse is handled per
			// call.
			break;
		}

		// change to new grammar
		parser.setExpectedRule(this, newGram);
		if (newGram == null) parser.setActiveGrammar(this, null);
		
		// actually issue response
		if (unsure && resp == -1) {
			return false;
		} else {
			if (!toSpeak.equals("")) parent.showText(toSpeak,1);
			if (!response.equals("")) parent.respond(response,resp);
		}
		return true;
	}	

		
	/**
	 * After the base reset, the five confirmation and detail grammars are switched off, so no
	 * follow-up step stays open.
	 */
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// A grammar the constructor did not load is null and is skipped.
		if (addListGrammar != null)
			addListGrammar.setEnabled(false);
		if (removeListGrammar != null)
			removeListGrammar.setEnabled(false);
		if (clearListGrammar != null)
			clearListGrammar.setEnabled(false);
		if (listDetailsGrammar != null)
			listDetailsGrammar.setEnabled(false);
		if (listItemDetailsGrammar != null)
			listItemDetailsGrammar.setEnabled(false);

		
	}
	
}

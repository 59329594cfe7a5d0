/*
 * Runs the voice-driven contacts mode: spoken commands, parsed against several JSGF grammars,
 * become contact searches, detail views, field edits, priority or ignored flags, creation and
 * deletion in the device contact store. Construction loads a contact-name grammar generated from a
 * template, plus fixed command grammars; the confirm-add, confirm-remove and field-entry grammars
 * stay disabled until a dialog step enables them. processParseResults handles each recognition
 * from its first accepted parse and updates shared state such as contactId, contactName, the
 * per-field values, updateMode and nextRule. List taps and swipes come back through
 * listItemSelected and handleSwipe, which index the contactRows, options, selectorItems and
 * actions lists filled by the step that showed the list. Collected field values are written by
 * applyValueChange or createContact, after which the name grammar is rebuilt on a background
 * thread.
 */
package com.mellano.voicerec;

import android.content.ContentProviderResult;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Voice mode for finding, displaying, creating and editing contacts.
 * 
 * The contact names are generated into a grammar from the ContactListTemplate.jsgf template.
 */
public class ContactMode extends VoiceMode{
	
	//
	// Contact List
	//
	
	// JSGF file
	RuleGrammar contactListGrammar;
	// keep track of the last set of displayed contact options for easy selection
	private ArrayList options;
	/**
	 * Search terms paired by index with the options of a wildcard list. listItemSelected reads
	 * optionValues.get(idx) for the tapped row, so it is rebuilt together with options and must
	 * keep the same order.
	 */
	private ArrayList optionValues;
	/**
	 * Contact store helper taken from the host. loadContactGrammar also empties and refills its
	 * entries list with pairs of spoken name and twitter handle through addMatches.
	 */
	private ContactManager contactDb;
	/**
	 * Group rows for the current contact, read as values[0] group id, values[1] and values[2]. The
	 * contactGroups list is built from it in the same order, so a tap's idx indexes it directly,
	 * and it must be assigned before showContactGroups runs.
	 */
	private ArrayList groups;
	
	// contact ids shown in the contact selector and rows of the last contact search
	ArrayList selectorItems; 
	/**
	 * Rows of the last contact search, each with values[0] contact id and values[1] display name.
	 * The contacts list is built from these rows in the same order, so taps and swipes on that
	 * list use idx as an index here.
	 */
	private ArrayList contactRows;
	
	// the full list of actions for the current item shown in the contact list
	public ArrayList actions;
	/**
	 * Points to the same list of display lines that showContactDetails last built, including the
	 * two extra choice rows added when another mode asked for the details.
	 */
	public ArrayList displayLines;
	
	boolean pending;
	// set while a rebuild of the contact list grammar runs (DelayedRetryRunnable waits on it)
	boolean ready;
	
	//
	// Contact Details
	//
	
	// JSGF file
	RuleGrammar contactDetailsGrammar;
	/**
	 * Rule-set name passed to enableRuleSet so the field-entry rules (getfirstname, gethomephone,
	 * getstreet and the rest) can be recognized during creation and updates.
	 */
	private static String CONTACT_DETAILS_RULE="com.mellano.ContactDetails";
	
	// selected contact
	private String contactName;
	/**
	 * Id of the contact the mode is working on. Commands that name no contact fall back to it, and
	 * it is set to null after a removal attempt.
	 */
	private String contactId;
	
	// list identifiers
	private static final String DETAIL_INFO_LIST="contactDetailInfo";
	/**
	 * List identifiers compared in handleSwipe and listItemSelected to tell the detail list from
	 * the search result list.
	 */
	private static final String CONTACTS_LIST="contacts";
	
	// delayed refresh
	Timer timer;
	
	//
	// Confirm Remove Contact
	//
	
	// JSGF file
	RuleGrammar confRemGrammar;
	/**
	 * Rule-set name enabled only while a removal waits for a yes or no answer.
	 */
	private static String CONF_REM_RULE = "com.mellano.ConfRemContact";
	
	//
	// Confirm Add Contact
	//
	
	// JSGF file
	RuleGrammar confAddGrammar;
	/**
	 * Rule-set name enabled only while the creation of a new contact waits for confirmation.
	 */
	private static String CONF_ADD_RULE = "com.mellano.ConfAddContact";
	
	//
	// Vars for applying changes to contact fields on confirmation
	//

	private String fullName;
	/**
	 * Field values for a contact being created or updated. A null field counts as not yet asked,
	 * and nextPrompt uses that to pick the next question. The word skip is stored as the value
	 * when the user skips a field. An empty firstName also makes nextPrompt ask for the first name
	 * again.
	 */
	private String firstName;
	private String lastName;
	private String homePhone;
	private String workPhone;
	private String cellPhone;
	private String email;
	/**
	 * locationType tag from the last DisplayContact or ChangeValue parse; it is passed on as the
	 * address-type filter for getAddresses.
	 */
	private String locationType;
	private String street;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String company;
	private String position;
	private String nickname;
	private String twittername;
	private String birthdate;
	/**
	 * displayEmail tag from DisplayContact, passed to showContactDetails as its field filter
	 * (email, nickname, twittername or birthdate).
	 */
	private String displayEmail;
	private String displayAddress;
	private String displayPhone;
	private String locationDescription;


	/**
	 * Text to repeat when the user taps the last row of a get* alternatives list. nextPrompt and
	 * the update prompts set it, and it is set back to null when an update or creation ends.
	 */
	private String pendingResponse;
	private String outputText;
	/**
	 * Mode value passed to respond. modeIdentifier keeps the exchange in this mode, 0 is used with
	 * replies that show a list, -1 marks a partial result, and 10000 is set on each path that
	 * turns the rule set off or has no next rule.
	 */
	private int outputMode;
	/**
	 * changeItem tag from a ChangeValue parse, for example name, email, homephone, workphone,
	 * mobilephone, homeaddress or company; updateField branches on it.
	 */
	private String changeItem;
	private String newValue;
	/**
	 * responseID tag of the current parse; it is combined with modeName to pick the response group
	 * passed to getResponse.
	 */
	private String responseId;
	/**
	 * The new value exactly as spoken. updateField replaces it inside recognizedText with the
	 * formatted value, so the text shown back matches what is stored.
	 */
	private String rawValue;
	/**
	 * Rule the parser should expect next. processParseResults resets it to null on each call and
	 * hands it to setExpectedRule at the end; a null value also turns the rule set off.
	 */
	private String nextRule;
	private String recognizedText;
	/**
	 * Text shown back as recognized. It is often replaced by the cleaned value, and it is cleared
	 * after a list or reply has already shown it, so the final display step skips it.
	 */
	private String pendingText;
	/**
	 * isPriority tag, where the string true means make priority. It is kept in a field so
	 * listItemSelected can finish MakePriority after a contact is picked from a selector.
	 */
	private String isPriority;
	/**
	 * Action that showed the selector of same-named contacts. The SelectContact branch of
	 * listItemSelected reads it to resume that action, and handleContactGroups reads it to choose
	 * between showing details and showing groups.
	 */
	private String lastAction;
	/**
	 * Empty while a new contact is being created; UpdateContact while a value is collected for an
	 * existing contact. The field-entry handlers check it to choose between nextPrompt and
	 * applyValueChange.
	 */
	private String updateMode="";
	
	/**
	 * Constructs a new ContactMode with the specified host and recognition manager
	 * 
	 * @param arm The host application (ActivityMain) where this VoiceMode was created
	 * @param rec The RecognitionManager used for I/O
	 */
	public ContactMode(ActivityMain arm, RecognitionManager rec) {
		// This constructor registers the mode and loads only the generated contact-name grammar;
		// the command and dialog grammars are loaded only by the VoiceHost constructor.
		super(arm, rec);

		// Numeric id of the mode, also used as outputMode while this mode expects another answer.
		modeIdentifier=10008;
		modeName = "Contacts";
		
		// The contact manager must come from the host before loadContactGrammar runs, because that
		// method queries it and resets its entries.
		contactDb = arm.contactManager;
		
		// Registration comes before loading the grammar; loadContactGrammar takes its branch from
		// whether service is set.
		rec.registerMode(this);
		loadContactGrammar();
	}
	
	/**
	 * Constructs a new ContactMode with the specified host and recognition manager
	 * 
	 * @param vh The host application (VoiceHost) where this VoiceMode was created
	 * @param rec The RecognitionManager used for I/O
	 */
	public ContactMode(VoiceHost vh, RecognitionManager rec) {
		// Loads the generated name grammar first, then each command grammar with its keyword list,
		// then the three dialog grammars.
		super(vh, rec);
		
		modeIdentifier=10008;
		modeName = "Contacts";
		
		contactDb = vh.contactManager;
		
		// Any load failure is logged and ends the sequence, so grammars after the failing one are
		// not added and their fields stay null.
		try {
			loadContactGrammar();

			// search command grammar
			RuleGrammar ruleGrammar=rec.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
			String[] searchKeywords={"name", "what", "find", "search", "list", "display", "show", "remove", "delete", "contact", "contacts"};
			ruleGrammar.setKeywords(searchKeywords);
			ruleGrammars.add(ruleGrammar);

			// changes grammar
			ruleGrammar=rec.loadGrammarFile(modeName+"/ContactChanges.jsgf", this);
			String[] changesKeywords={"change", "set", "update", "priority"};
			ruleGrammar.setKeywords(changesKeywords);
			ruleGrammars.add(ruleGrammar);

			// new contact grammar
			ruleGrammar=rec.loadGrammarFile(modeName+"/CreateNewContact.jsgf", this);
			String[] newContactKeywords={"contact"};
			ruleGrammar.setKeywords(newContactKeywords);
			ruleGrammars.add(ruleGrammar);

			// contact groups grammar
			ruleGrammar=rec.loadGrammarFile(modeName+"/ContactGroups.jsgf", this);
			String[] groupsKeywords={"group", "groups"};
			ruleGrammar.setKeywords(groupsKeywords);
			ruleGrammars.add(ruleGrammar);

			// select contact grammar
			ruleGrammar=rec.loadGrammarFile(modeName+"/SelectContact.jsgf", this);
			String[] selectKeywords={"select", "display", "edit", "show", "what's", "what"};
			ruleGrammar.setKeywords(selectKeywords);
			ruleGrammars.add(ruleGrammar);

			// confirm add contact
			confAddGrammar=rec.loadGrammarFile(modeName+"/ConfAddContact.jsgf", this);
			// Dialog grammars start disabled. enableRuleSet turns them on at the step that needs
			// them, and resetGrammarsRemote turns them off again.
			confAddGrammar.setEnabled(false);
			ruleGrammars.add(confAddGrammar);

			// confirm remove contact
			confRemGrammar=rec.loadGrammarFile(modeName+"/ConfRemContact.jsgf", this);
			confRemGrammar.setEnabled(false);
			ruleGrammars.add(confRemGrammar);

			// contact details
			contactDetailsGrammar=rec.loadGrammarFile(modeName+"/ContactDetails.jsgf", this);
			contactDetailsGrammar.setEnabled(false);
			ruleGrammars.add(contactDetailsGrammar);
			
		}
		catch (Exception ex) {
			vh.logMessage("Failed to load grammar: "+modeName+".jsgf");
			vh.logException(ex);
		}
	}
	
	/**
	 * Records a pair of spoken grammar name and handle in contactDb.entries for each twitter row
	 * whose contact id (column 0) and raw id (column 3) both match the alternative just written.
	 * Column 1 holds the handle, in the order of queryTwitterContacts' projection.
	 */
	private void addMatches(ArrayList addresses, String name, String id, String rawId) {
		for (String[] values : (ArrayList<String[]>)addresses) {
			
			// Rows missing a contact id, handle or raw id are skipped rather than compared, which
			// avoids calling equals on null.
			if (values[0]==null || values[1]==null || values[3]==null) continue;
			
			if (values[0].equals(id) && values[3].equals(rawId)) {
				
				contactDb.entries.add(new String[]{name,values[1]});
			}
		}	
	}
	/**
	 * Extracts the first and last name from the contact name
	 */
	private void splitName() {
		// Splits at the last space, so Mary Ann Lee gives first name Mary Ann and last name Lee. A
		// name with no space, or whose only space is at index 0, becomes the first name with an
		// empty last name. contactName must not be null here.
		int pos = contactName.lastIndexOf(" ");
		if (pos>0) {
			firstName = contactName.substring(0,pos);
			lastName = contactName.substring(pos+1);
		}
		else {
			firstName = contactName;
			lastName = "";
		}
	}
	
	/**
	 * Writes the collected field values to the raw contact and returns the spoken reply. It first
	 * tries updateContact and sums the row counts of the results; with results whose counts are 1
	 * and 0 the sum is 1, which counts as success. If nothing changed, or the result is null, it
	 * falls back to addContactData to insert the data rows. It returns ChangeValue response 1 on
	 * success and response 2 when both calls change nothing, with &contactname filled in.
	 */
	public String applyValueChange(String rawId, String updatingField) {
		
		String rtrn;
		int affected =0;
		// updatingField is a changeItem value or a get* rule name; the empty string means a full
		// update after the user said done.
		ContentProviderResult[] cpr = parent.contactManager.updateContact(rawId, fullName, homePhone, workPhone, cellPhone, email, locationType, street, city, state, zip, country, company, position, nickname, twittername, birthdate);

		// The contact id is looked up again from the raw id, so the birthday key and the display
		// name below refer to the contact that was written.
		contactId = parent.contactManager.getContactId(rawId);
		
		// The birthday is mirrored in currentState under Contact:<id>:Birthday whether or not the
		// store write worked. A null or skip value removes it, and showContactDetails uses the
		// copy when the store has no birthday event.
		if (birthdate==null || birthdate.toLowerCase().equals("skip")) currentState.removeValue("Contact:"+contactId+":Birthday");
		else currentState.setValue("Contact:"+contactId+":Birthday", birthdate);
		
		if (cpr!=null) {
			// Each result's count is the number of rows it affected; their sum tells whether the
			// update touched anything.
			for (int i=0; i<cpr.length;i++) affected=affected+cpr[i].count;     
		}
		
		// On success the name is read back, because a name change alters the display name used in
		// the reply and in later prompts.
		if (cpr!=null && affected>0) {
			rtrn = getResponse(modeName+"/ChangeValue",1);
			contactName = parent.contactManager.getDisplayName(contactId);
			splitName();
			// The grammar is rebuilt only for a full update or for fields whose spoken forms it
			// holds (names, nickname, twitter handle); a rebuild queries the whole contact store.
			parent.contactManager.refreshContact(contactId);
			// requery contacts in grammars in case the name changed
			if (updatingField.equals("") || updatingField.endsWith("firstname") || updatingField.endsWith("lastname") || updatingField.endsWith("nickname") || updatingField.endsWith("twittername")) reloadContacts();
		}
		else {
			// The insert fallback counts as successful when it returns at least one result,
			// whatever the row counts are.
			cpr =parent.contactManager.addContactData(rawId, fullName, homePhone, workPhone, cellPhone, email, locationType, street, city, state, zip, country, company, position, nickname, twittername, birthdate);
			if (cpr!=null && cpr.length>0) {
				rtrn = getResponse(modeName+"/ChangeValue",1);
				contactName = parent.contactManager.getDisplayName(contactId);
				splitName();
				parent.contactManager.refreshContact(contactId);
				// requery contacts in grammars in case the name changed
				if (updatingField.equals("") || updatingField.endsWith("firstname") || updatingField.endsWith("lastname") || updatingField.endsWith("nickname") || updatingField.endsWith("twittername")) reloadContacts();
			}
			else {
				// Response 2 is the failure reply, and contactName keeps its earlier value for the
				// substitution.
				rtrn = getResponse(modeName+"/ChangeValue",2);
			}
		}
		
		// The reply templates use &contactname as a placeholder; it is filled in after the branch
		// picks the template.
		rtrn = rtrn.replace("&contactname", contactName);
		
		return rtrn;
		
	}
	
	/**
	 * Schedules the refresh task, replacing any pending one
	 */
	public void resetTimeout() {
		// clear the existing timer
		if (timer!=null) timer.cancel();
		
		// A cancelled Timer cannot schedule again, so a new one is made each time. Cancelling the
		// old one drops its pending RefreshTask, which puts the refresh 30000 ms, or 30 seconds,
		// after the latest call.
		timer = new Timer();
		timer.schedule(new RefreshTask(this), 30000L);
	}

	/**
	 * Resetting the mode only restarts the delayed refresh.
	 */
	public void reset() {
		resetTimeout();
	}


	/**
	 * Lists the user's contacts, optionally filtered by a search string
	 * 
	 * @param search
	 * @param filter
	 * @param message
	 */
	public void listContacts(VoiceMode search, String filter, String message) {
		
		// Rows with a null or blank display name are always excluded; a non-empty filter adds a
		// substring match on display_name.
		String filterQry = "display_name IS NOT NULL AND TRIM(display_name) != ''";
		if (filter!=null && !filter.equals("")) {
			// Single quotes are doubled for the SQL literal, so O'Neil becomes O''Neil inside LIKE
			// '%O''Neil%'.
			filter = filter.replace("'", "''");
			filterQry+= " AND display_name LIKE '%"+filter+"%'";
		}
		
		// Each row is read as [contact id, display name]; the list shown keeps the same order.
		ArrayList contacts = parent.contactManager.findContacts(filterQry, null);
		ArrayList names = new ArrayList();
		String isPriority = parent.contactManager.getPriorityIds();
		String isHidden = parent.contactManager.getIgnoredIds();
		
		for(String[] contactVals:(ArrayList<String[]>)contacts) {
			// The priority and ignored id strings are tested for the id wrapped in colons, so id 4
			// does not match inside :14:. A contact in both strings is labelled priority only.
			if (isPriority.contains(":"+contactVals[0]+":")) names.add(contactVals[1]+" (priority)");
			else if (isHidden.contains(":"+contactVals[0]+":")) names.add(contactVals[1]+ " (ignored)");
			else names.add(contactVals[1]);
		}
		
		// The list events go to the search mode passed in, not to this mode, and contactRows is
		// not changed here.
		parent.showList(names, 6, search,message);
	}
	
	/**
	 * Sets the specified contact as the current one to work on
	 * 
	 * @param identifier
	 */
	public void setContact(String identifier) {
		
		// Only the id and display name change; the first and last name fields keep their values
		// until splitName runs.
		contactId = identifier;
		contactName = parent.contactManager.getDisplayName(contactId);
	}
	
	/**
	 * Shows information about a contact, optionally filtering it to only show certain fields
	 * 
	 * @param identifier
	 * @param search
	 * @param ResponseKey
	 * @param field
	 * @param locationType
	 * @param displayAddress 
	 * @param displayPhone 
	 * @param locationDescription 
	 */
	public void showContactDetails(String identifier, VoiceMode search, String ResponseKey, String field, String locationType, String displayAddress, String displayPhone, String locationDescription) {
	
		// Builds the detail lines and a parallel actions list, then speaks and shows them.
		// actions[0] is always a plain Select for the contact, so row i of the list matches
		// actions[i+1], and handleSwipe and listItemSelected rely on that offset. With all four
		// filters empty every section is shown; displayPhone limits it to phones, field to one
		// field, and locationType or displayAddress to addresses. Name, company and group rows
		// appear only without filters.
		contactId = identifier;
		currentState.setCurrentContact(identifier,"");
		contactName = parent.contactManager.getDisplayName(identifier);
		splitName();
		String text;
		
		// The nickname and twitter lists are fetched up front because both the full view and the
		// single-field branches below read them.
		ArrayList nicknames = parent.contactManager.getNicknames(identifier);
		ArrayList twitternames = parent.contactManager.getTwitterNames(identifier);
		ArrayList birthdates = parent.contactManager.getEvents(identifier,ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		String adjusted = currentState.getValue("Contact:"+identifier+":Birthday");
		// When the store has no birthday event, the copy kept in currentState is added as a
		// one-column row so it is shown the same way.
		if (birthdates.size()==0 && adjusted!=null) {
			birthdates.add(new String[]{adjusted});
		}
		
		// Response 0 is the default reply; the section branches below may replace it with a reply
		// suited to the filter.
		text=getResponse(modeName+"/"+ResponseKey,0);
		
		ArrayList<String> displayItems = new ArrayList();
		displayLines = displayItems;
		actions = new ArrayList();
		
		// always include a regular select event
		actions.add(new String[]{"Select",identifier,""});
		
		// name options
		if (displayPhone.equals("") && field.equals("") && locationType.equals("") && displayAddress.equals("")) {
			// Only the name row carries the priority or ignored label, so handleSwipe treats the
			// row at idx 0 as the contact's flag row.
			String isPriority = parent.contactManager.getPriorityIds();
			String isHidden = parent.contactManager.getIgnoredIds();
			String suffix="";

			if (isPriority.contains(":"+contactId+":")) {
				suffix=" (priority)";
			}
			else if (isHidden.contains(":"+contactId+":")) {
				suffix=" (ignored)";
			}
			
			// add the name
			displayItems.add("Name: "+contactName+suffix);
			// add the name option
			actions.add(new String[]{"Select",identifier,"getname"});
			
			// add nicknames
			if (nicknames.size()>0) {
				// Only the first nickname is shown, while every twitter handle below gets its own
				// row and action.
				displayItems.add("Nick Name: "+((String[])nicknames.get(0))[0]);
				actions.add(new String[]{"Select",identifier,"getnickname"});
			}
			
			// add twitternames
			for(String[] values:(ArrayList<String[]>)twitternames) {
				displayItems.add("Twitter: @"+values[0]);
				actions.add(new String[]{"Select",identifier,"gettwittername"});
			}
			
			// add birthdays
			if (birthdates.size()>0) {
				displayItems.add("Birthday: "+((String[])birthdates.get(0))[0]);
				actions.add(new String[]{"Select",identifier,"getbirthdate"});
			}
			
		}
		
		// add phone numbers
		if (field.equals("") && locationType.equals("") && displayAddress.equals("")) {
			// The value all uses response 5 and keeps the type labels. A specific type such as
			// home drops the label from each row and uses response 2 with &displayPhone replaced
			// by that type.
			if (displayPhone.equals("all")) text=getResponse(modeName+"/"+ResponseKey,5);
			ArrayList phonos = parent.contactManager.getPhoneNumbers(identifier, displayPhone);
			// The default phone is compared with each raw number string to add the default suffix
			// that handleSwipe later toggles.
			String defaultId = parent.contactManager.getDefaultPhone(identifier);
			for(String[] values:(ArrayList<String[]>)phonos) {
				String suffix="";
				if (defaultId.equals(values[0])) suffix=" (default)";
				
				if (displayPhone.equals("") || displayPhone.equals("all")) {
					displayItems.add(TextUtil.toTitleCase(values[2])+": "+TextUtil.formatPhoneNumber(values[0])+suffix);
				}
				else {
					displayItems.add(TextUtil.formatPhoneNumber(values[0])+suffix);
					text=getResponse(modeName+"/"+ResponseKey,2).replace("&displayPhone", displayPhone);
				}
				
				// The third field names the rule for this phone kind, and the type mobile maps to
				// cell, so a mobile number gives getcellphone and a home number gives
				// gethomephone.
				actions.add(new String[]{"Call",values[0],"get"+values[2].replace("mobile", "cell")+"phone"});
			}
		}
		
		// add email addresses
		if (displayPhone.equals("") && locationType.equals("") && displayAddress.equals("")) {
			if (field.equals("")||field.equals("email")) {
				ArrayList emails = parent.contactManager.getEmailAddresses(identifier);
				// Identical addresses, for example the same one stored on two raw contacts, are
				// shown once. The vector records each address already added.
				Vector EmailsFound=new Vector();
				String defaultId = parent.contactManager.getDefaultEmail(identifier);
				for(String[] values:(ArrayList<String[]>)emails) {
					if (!EmailsFound.contains(values[0])) {
						String suffix="";
						if (defaultId.equals(values[0])) suffix=" (default)";
						
						if (field.equals("")) {
							displayItems.add("Email: "+values[0]+suffix);
						}
						else {
							displayItems.add(values[0]+suffix);
							text=getResponse(modeName+"/"+ResponseKey,4);
							// When the email filter is on, the text becomes plural once a second
							// distinct address is added, because EmailsFound is checked before the
							// current address is added to it.
							if (EmailsFound.size()>0) text=text.replace("&emailaddress", "email addresses are");
							else text=text.replace("&emailaddress", "email address is");
						}
						
						// In this mode's own view the action carries the contact id; when another
						// mode asked for the details it carries the rule name used for editing the
						// email address.
						if (search==null)actions.add(new String[]{"Email",values[0], identifier});
						else actions.add(new String[]{"Email",values[0], "getemailaddress"});
						
						EmailsFound.add(values[0]);
					}
				}
			}
			else if (field.equals("nickname")) {
				// The nickname, twitter and birthday branches add a row only when there is a
				// value, so an empty field leads to the response 1 no-details reply further down.
				String item="";
				if (nicknames.size()>0) item=((String[])nicknames.get(0))[0];
				
				if (!item.equals("")) {
					displayItems.add(item);
					text=getResponse(modeName+"/"+ResponseKey,4).replace("&emailaddress", "nickname is");
					actions.add(new String[]{"Select",identifier,"getnickname"});
				}
			}
			else if (field.equals("twittername")) {
				String item="";
				if (twitternames.size()>0) item=((String[])twitternames.get(0))[0];
				
				// A stored skip handle is treated as no handle.
				if (!item.equals("") && !item.toLowerCase().equals("skip")) {
					displayItems.add("@"+item);
					text=getResponse(modeName+"/"+ResponseKey,4).replace("&emailaddress", "twitter id is");
					actions.add(new String[]{"Select",identifier,"gettwittername"});
				}
			}
			else if (field.equals("birthdate")) {
				String item="";
				if (birthdates.size()>0) item=((String[])birthdates.get(0))[0];
				
				if (!item.equals("")) {
					displayItems.add(item);
					text=getResponse(modeName+"/"+ResponseKey,4).replace("&emailaddress", "birthday is");
					actions.add(new String[]{"Select",identifier,"getbirthdate"});
				}
			}
		}
		
		// add addresses
		if (displayPhone.equals("") && field.equals("")) {
			ArrayList addresses = parent.contactManager.getAddresses(identifier, locationType);
			for(String[] values:(ArrayList<String[]>)addresses) { 
				String type="";
				if (locationType.equals("")) {
					// Without a type filter, each row's label comes from its type in column 6 and
					// overwrites locationDescription. With a filter, the caller's description goes
					// into response 3.
					locationDescription = TextUtil.toTitleCase(TextUtil.addressTypeName(values[6]));
					type = locationDescription+" Address: ";
				}
				else {
					text=getResponse(modeName+"/"+ResponseKey,3).replace("&addressType", locationDescription);
				}

				String address="";
				// Joins the non-empty columns 0 to 5 with commas, passing column 3 through
				// formatRegion first. Columns street, empty, city, region and zip give street,
				// city, R, zip, where R is formatRegion's result. Column 3 of the row is
				// overwritten in place.
				for (int i=0;i<6;i++) {
					if (values[i]!=null && !values[i].equals("")) {
						if (i==3) values[i] = TextUtil.formatRegion(values[i]);
						if (!address.equals("")) address+=", ";
						address+=values[i];
					}
				}
				displayItems.add(type+address);
				
				// The Directions action keeps the joined address; its third field is the
				// description in this mode's view, or getstreet plus the type code when another
				// mode asked.
				if (search==null) actions.add(new String[]{"Directions",address, locationDescription});
				else actions.add(new String[]{"Directions",address, "getstreet"+values[6]});
			}
		}
		
		// add company and position
		if (displayPhone.equals("") && field.equals("") && locationType.equals("") && displayAddress.equals("")) {
			ArrayList companyInfo = parent.contactManager.getOrganizations(identifier);
			if (companyInfo.size()>0) {
				for(String[] values:(ArrayList<String[]>)companyInfo) {
					// One organization row can give both a Company row and a Position row, each
					// with its own action so the offset stays aligned.
					if (values[2]!=null && !values[2].equals("")) {
						displayItems.add("Company: "+values[2]);
						actions.add(new String[]{"Company",values[2], "getcompany"});
					}
					if (values[3]!=null && !values[3].equals("")) {
						displayItems.add("Position: "+values[3]);
						actions.add(new String[]{"Position",values[3], "getposition"});
					}
				}
			}

			groups = parent.groupManager.getContactGroups(identifier);
			if (groups.size()>0) {
				for(String[] values:(ArrayList<String[]>)groups) {
					ArrayList grpInfo = parent.groupManager.getGroupInfo(values[0]);
					// A group is listed only when its info row exists and column 3 is null; its
					// action uses Email type with the group id and the membership's values[1].
					if (grpInfo.size()>0 && ((String[])grpInfo.get(0))[3]==null) {
						displayItems.add("Group: "+((String[])grpInfo.get(0))[1]);
						// The group id goes in as the Email action's value, so tapping a group row
						// passes the group to the email mode rather than one address.
						actions.add(new String[]{"Email",values[0], values[1]});
					}
				}
			}
		}
		
		// With nothing to show, response 1 is used and the mode value 10000 ends the exchange.
		int response=0;
		if (displayItems.size()==0) {
			text=getResponse(modeName+"/"+ResponseKey,1); 
			response=10000;
		}

		// In this mode's own view the reply is spoken at once. When another mode asked, nothing is
		// spoken; instead two choice rows, each with a blank action, are appended for that mode to
		// handle.
		if (search==null) {
			text=text.replace("&contactname", contactName);
			parent.respondWithState(text,response,1);
		}
		else{
			// These two rows are added to both lists together, keeping the i to i+1 offset for the
			// rows above them.
			displayItems.add("Add a new item");
			displayItems.add("No changes are necessary");
			actions.add(new String[]{"","", "Add a new item"});
			actions.add(new String[]{"","","No changes are necessary"});
		}
		
		// display the contact details
		if (displayItems.size()>0) {
			// Standalone views list under the detail identifier with this mode as listener;
			// otherwise the calling mode receives the events for the same identifier.
			if (search==null) parent.showListWithState(displayItems, 10000,1,7, this, DETAIL_INFO_LIST);
			else parent.showList(displayItems, 6,search, DETAIL_INFO_LIST);
		}
		
	}

	public void queueAction(String identifier, VoiceMode search, String ResponseKey, String field, String locationType, String displayAddress, String displayPhone, String locationDescription) {
		// Passes every argument straight to showContactDetails, so queued and direct requests
		// behave the same.
		showContactDetails(identifier, search, ResponseKey, field, locationType, displayAddress, displayPhone, locationDescription);
	}


	/**
	 * Reloads all the contact information in the grammar
	 */
	public void reloadContacts() {
		// The rebuild runs on a new thread and nothing waits for it, so the grammar may still hold
		// the old names briefly after the caller returns.
		new Thread(new Runnable() {
			public void run() {
				// unload and reload the grammar
				rebuildContactList();
			}
		}).start();
	}
	
	/**
	 * Returns the appropriate next phrase to prompt the user with next
	 * 
	 * @param command
	 * 
	 * @return [ response, ruleName]
	 */
	public String[] nextPrompt(String command) {
		// Asks for the first new-contact field that is still unset, in a fixed order: first name,
		// last name, home, work and cell phone, email, street, city, state, zip, country, company,
		// position, nickname, twitter handle, birthday. It returns the prompt and the rule to
		// expect. When every field has a value, it switches to the add-confirmation grammar and
		// returns confirmaddcontact.
		String nextStep = "";
		String rtrn;
		String[] rtrnVal;
		pendingResponse = null;
		
		// The field-entry rule set is enabled on every call so the answer to whichever question is
		// asked can be recognized.
		parser.enableRuleSet(this,CONTACT_DETAILS_RULE);

		// An empty first name, not a null one, triggers this question; a null firstName fails at
		// equals.
		if (firstName.equals("")) {
			rtrn = getResponse(modeName+"/"+command, 10);
			nextStep = "getfirstname";
		}
		else if (lastName==null) {
			rtrn = getResponse(modeName+"/"+command, 16);
			rtrn+= " ";
			rtrn+= getResponse(modeName+"/"+command, 11);
			
			pendingResponse = getResponse(modeName+"/"+command, 11);
			pendingResponse = pendingResponse.replace("&newContactName", firstName);
			
			nextStep = "getlastname";
		}
		else if (homePhone==null) {
			rtrn = getResponse(modeName+"/"+command, 1); 
			nextStep = "gethomephone";
		}
		else if (workPhone==null) {
			rtrn = getResponse(modeName+"/"+command, 2); 
			nextStep = "getworkphone";
		}
		else if (cellPhone == null) {
			rtrn = getResponse(modeName+"/"+command, 3); 
			nextStep = "getcellphone";
		}
		else if (email ==null) {
			rtrn = getResponse(modeName+"/"+command, 4); 
			nextStep = "getemailaddress";
		}
		else if (street ==null) {
			rtrn = getResponse(modeName+"/"+command, 5); 
			nextStep = "getstreet";
		}
		else if (city ==null) {
			rtrn = getResponse(modeName+"/"+command, 6); 
			nextStep = "getcity";
		}
		else if (state ==null) {
			rtrn = getResponse(modeName+"/"+command, 7); 
			nextStep = "getstate";
		}
		else if (zip ==null) {
			rtrn = getResponse(modeName+"/"+command, 8); 
			nextStep = "getzip";
		}
		else if (country ==null) {
			rtrn = getResponse(modeName+"/"+command, 9); 
			nextStep = "getcountry";
		}
		else if (company ==null) {
			rtrn = getResponse(modeName+"/"+command, 12); 
			nextStep = "getcompany";
		}
		else if (position ==null) {
			rtrn = getResponse(modeName+"/"+command, 13); 
			nextStep = "getposition";
		}
		else if (nickname ==null) {
			rtrn = getResponse(modeName+"/"+command, 14); 
			nextStep = "getnickname";
		}
		else if (twittername ==null) {
			rtrn = getResponse(modeName+"/"+command, 15); 
			nextStep = "gettwittername";
		}
		else if (birthdate ==null) {
			rtrn = getResponse(modeName+"/"+command, 17); 
			nextStep = "getbirthdate";
		}
		else {
			// Response 0 is the summary before confirmation; it is reached once every field,
			// including skipped ones, is non-null.
			rtrn = getResponse(modeName+"/"+command, 0);
			nextStep = "confirmaddcontact";
	
			// Grammars are reset before the confirmation rule set is enabled.
			resetGrammars();
			parser.enableRuleSet(this,CONF_ADD_RULE);
		}
		
		// The same &newContactName placeholder is filled with the first name in every prompt.
		rtrn = rtrn.replace("&newContactName", firstName);
		// Unless the last-name branch already set a shorter repeat text, the whole prompt becomes
		// the repeat text.
		if (pendingResponse == null) pendingResponse = rtrn;
		rtrnVal = new String[]{rtrn,nextStep};
		return rtrnVal;
	}
	
	/**
	 * Removes the generated contact list grammar and builds it again
	 */
	public void rebuildContactList() {

		// The old generated grammar is removed from ruleGrammars only when service is set, which
		// matches the branch of loadContactGrammar that stores contactListGrammar.
		if (service!=null) ruleGrammars.remove(contactListGrammar);
		loadContactGrammar();
	}
	
	/**
	 * Shows the details of the selected contact when a contact was selected, otherwise
	 * displays the groups found for the currently selected contact
	 * 
	 * @return true if the contact details were shown
	 */
	public boolean handleContactGroups() {
		
		// Continues ListContactGroups or SelectContact once a contact id is known. For
		// SelectContact it shows the contact's details and returns true. Otherwise it returns
		// false after speaking the group list, or after leaving a no-groups reply in outputText
		// for the caller to speak.
		boolean rtrn;
		
		if (lastAction.equals("SelectContact")) {
			
			contactName = parent.contactManager.getDisplayName(contactId);
			// The recognized text is shown before the details so the transcript appears above the
			// list.
			parent.showRecognizedText(pendingText,1);
			
			showContactDetails(contactId, null, "DisplayContact", "", "", "", "", "");
			outputText="";
			pendingText="";
			outputMode=0;
			rtrn = true;
		}
		else {
			// Groups are fetched again here for contactId, unlike showContactGroups, which uses
			// the groups already assigned.
			groups = parent.groupManager.getContactGroups(contactId);
			if (groups.size()==0) {
				outputMode=10000;
				outputText = getResponse(modeName+"/"+modeName,1); 
				if (lastAction.equals("SelectContact")) {
					outputText = getResponse(modeName+"/"+modeName,10); 
				}
				
				if (contactName!=null) outputText=outputText.replace("&contactname", contactName);
			}
			else {
				parent.showRecognizedText(pendingText,1);
				
				// Index -1 is passed to getResponse for the responseID group of the current
				// command.
				outputText = getResponse(modeName+"/"+responseId,-1); 
				if (lastAction.equals("SelectContact")) {
					outputText = getResponse(modeName+"/"+modeName,9); 
				}
				
				if (contactName!=null)outputText=outputText.replace("&contactname", contactName);
				
				outputMode = 0;
				
				ArrayList names = new ArrayList();
				for(String[] values:(ArrayList<String[]>)groups) {
					ArrayList grpInfo = parent.groupManager.getGroupInfo(values[0]);
					if (grpInfo.size()>0)names.add(((String[])grpInfo.get(0))[1]);
				}
				
				// The reply is spoken here and the texts are cleared, so the final respond step in
				// the caller does not speak it again.
				parent.respondWithState(outputText, 0,1);
				parent.showList(names, 6,this, "contactGroups");
				outputText="";
				pendingText="";
			}
			rtrn = false;
		}
		
		return rtrn;
		
	}
	
	/**
	 * Shows a list of groups the currently selected contact belongs to
	 */
	public void showContactGroups() {
		
		// Reads groups as last assigned; callers must set it for the current contact first. With
		// no groups only outputText is set and the caller speaks it.
		if (groups.size()==0) {
			outputMode = 10000;
			outputText = getResponse(modeName+"/"+modeName,1); 
			if (contactName!=null)outputText=outputText.replace("&contactname", contactName);
		}
		else {
			// With groups, the reply is spoken here and the list is shown with state, and both
			// texts are cleared so the caller does not repeat them.
			parent.showRecognizedText(pendingText,1);
			
			outputText = getResponse(modeName+"/"+responseId,-1); 
			if (contactName!=null)outputText=outputText.replace("&contactname", contactName);
			
			outputMode = 0;
			parent.respond(outputText, outputMode);
			
			ArrayList names = new ArrayList();
			for(String[] values:(ArrayList<String[]>)groups) {
				ArrayList grpInfo = parent.groupManager.getGroupInfo(values[0]);
				if (grpInfo.size()>0)names.add(((String[])grpInfo.get(0))[1]);
			}
			
			// Group names are collected in groups order, so the contactGroups tap handler can
			// index groups with the tapped row.
			parent.showListWithState(names, 10000,1,6, this, "contactGroups");
			pendingText="";
			outputText="";
		}
	}

	/**
	 * Updates the changed field for the current contact with the new value, or prompts 
	 * the user for the value when none was given
	 */
	public void updateField() {
		
		// Clears all collected field values, then takes one of two paths by newValue. With a
		// spoken value it formats the value for changeItem and writes it at once through
		// applyValueChange. With an empty value it clears the fields being changed, picks a prompt
		// and the get* rule to expect, and sets updateMode so the answer is written when it
		// arrives.
		String id;
		splitName();

		// Updates address the raw contact, while contactId names the aggregated contact.
		id = parent.contactManager.getRawContactId(contactId);

		// All field values start as null, so only the field being changed carries a value into
		// applyValueChange.
		homePhone = null;
		workPhone = null;
		cellPhone = null;
		email = null;
		street = null;
		city = null;
		state = null;
		zip = null;
		country = null;
		company = null;
		position = null;
		nickname = null;
		twittername = null;
		birthdate = null;
		
		String newname = null;
		// newValue must not be null; an empty string means the user named the field but no value.
		if (!newValue.equals("")) {
			if (changeItem.equals("name")) {
				// A leading 2 is dropped from names and emails, so 2ann becomes ann.
				if (newValue.startsWith("2")) newValue = newValue.substring(1);
				newname = TextUtil.capitalize(newValue,true);
				pendingText = recognizedText.replace(rawValue, newname);
			}
			if (changeItem.equals("email")) {
				if (newValue.startsWith("2")) newValue = newValue.substring(1);
				email = newValue;
				email = email.replace(" at ","@");
				email = email.replace(" dot ",".");
				email = email.replace(" ","");
				pendingText = recognizedText.replace(rawValue, email);
			}
			if (changeItem.equals("homephone")) {
				// For phones the leading 2 is dropped only when the value is longer than 10
				// characters: an 11-digit value starting with 2 loses it, while a 10-digit one
				// keeps it.
				if (newValue.length()>10 && newValue.startsWith("2")) newValue = newValue.substring(1);
				homePhone=TextUtil.toPhoneNumber(newValue);
				pendingText = recognizedText.replace(rawValue, homePhone);
			}
			if (changeItem.equals("workphone")) {
				if (newValue.length()>10 && newValue.startsWith("2")) newValue = newValue.substring(1);
				workPhone=TextUtil.toPhoneNumber(newValue);
				pendingText = recognizedText.replace(rawValue, workPhone);
			}
			if (changeItem.equals("mobilephone")) {
				if (newValue.length()>10 && newValue.startsWith("2")) newValue = newValue.substring(1);
				cellPhone=TextUtil.toPhoneNumber(newValue);
				pendingText = recognizedText.replace(rawValue, cellPhone);
			}
			if (changeItem.equals("company")) {
				company = TextUtil.capitalize(newValue,true);
				pendingText = recognizedText.replace(rawValue, company);
			}
			if (changeItem.equals("position")) {
				position = TextUtil.capitalize(newValue,true);
				pendingText = recognizedText.replace(rawValue, position);
			}
			if (changeItem.equals("nickname")) {
				nickname = TextUtil.capitalize(newValue,true);
				pendingText = recognizedText.replace(rawValue, nickname);
			}
			if (changeItem.equals("twittername")) {
				twittername = TextUtil.toTwitterName(newValue);
				pendingText = recognizedText.replace(rawValue, twittername);
			}
			if (changeItem.equals("birthdate")) {
				birthdate = TextUtil.capitalize(newValue,true);
				pendingText = recognizedText.replace(rawValue, birthdate);
			}
			
			// fullName is set only by a name change; for any other field it is null.
			fullName = newname;
			
			// applyValueChange receives changeItem, so the grammar rebuild runs only for name-like
			// items.
			outputText = applyValueChange(id,changeItem);
			
		}		
		else {
			
			// Entering update mode makes the next field answer go to applyValueChange instead of
			// nextPrompt.
			updateMode = "UpdateContact";
			
			// A name change clears both parts and first asks for the first name; the last name is
			// requested next, after the first name arrives.
			if (this.changeItem.equals("name")) {
				firstName = null;
				lastName = null;
				outputText = getResponse(modeName+"/"+responseId,13);
				nextRule = "getfirstname";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("homephone")) {
				homePhone = null;
				outputText = getResponse(modeName+"/"+responseId,4);
				nextRule = "gethomephone";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("workphone")) {
				workPhone = null;
				outputText = getResponse(modeName+"/"+responseId,5);
				nextRule = "getworkphone";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("mobilephone")) {
				cellPhone = null;
				outputText = getResponse(modeName+"/"+responseId,6);
				nextRule = "getcellphone";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("email")) {
				email = null;
				outputText = getResponse(modeName+"/"+responseId,7);
				nextRule = "getemailaddress";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			// Home, work and other addresses all clear the five address parts and start at the
			// street. The street, city, state, zip, country chain is driven by processParseResults
			// and listItemSelected, and the address kind comes from the locationType tag.
			if (this.changeItem.equals("homeaddress")) {
				street = null;
				city = null;
				state = null;
				zip = null;
				country = null;
				outputText = getResponse(modeName+"/"+responseId,8);
				nextRule = "getstreet";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("workaddress")) {
				street = null;
				city = null;
				state = null;
				zip = null;
				country = null;
				outputText = getResponse(modeName+"/"+responseId,8);
				nextRule = "getstreet";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("otheraddress")) {
				street = null;
				city = null;
				state = null;
				zip = null;
				country = null;
				outputText = getResponse(modeName+"/"+responseId,8);
				nextRule = "getstreet";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("company")) {
				company = null;
				outputText = getResponse(modeName+"/"+responseId,14);
				nextRule = "getcompany";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("position")) {
				position = null;
				outputText = getResponse(modeName+"/"+responseId,15);
				nextRule = "getposition";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("nickname")) {
				nickname = null;
				outputText = getResponse(modeName+"/"+responseId,16);
				nextRule = "getnickname";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("twittername")) {
				twittername = null;
				outputText = getResponse(modeName+"/"+responseId,18);
				nextRule = "gettwittername";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
			if (this.changeItem.equals("birthdate")) {
				birthdate = null;
				outputText = getResponse(modeName+"/"+responseId,20);
				nextRule = "getbirthdate";
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				outputMode=modeIdentifier;
			}
						
		}
		
	}

	/**
	 * Finds contacts in the phone's database that have an associated Twitter id
	 * 
	 * @return
	 */
	public ArrayList queryTwitterContacts() {

		// Columns come back as contact id, handle, display name, raw contact id; addMatches reads
		// the handle at 1 and the raw id at 3.
		String[] projection = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Im.DATA, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.RAW_CONTACT_ID};
		// The filter keeps rows with a non-blank display name, the instant-message row type, fixed
		// values in data2 and data6, and a non-empty handle.
		String qry = ContactsContract.Data.DISPLAY_NAME +" IS NOT NULL AND TRIM("+ContactsContract.Data.DISPLAY_NAME+") != ''"+
				" AND mimetype = 'vnd.android.cursor.item/im' AND data2 = '3' AND data6 = 'Twitter' AND data1 != ''";
		
		// Rows are ordered by most recent contact, so a more recently contacted person comes
		// first.
		ArrayList nicknames = contactDb.queryContacts(ContactsContract.Data.CONTENT_URI, projection, qry, null, ContactsContract.Data.LAST_TIME_CONTACTED + " DESC");
		
		return nicknames;
	}

	/**
	 * Loads all the contact information into a rule grammar
	 * 
	 * Generates a grammar file and parses it into a RuleGrammar or committed into the Engines memory
	 */
	public void loadContactGrammar() {
		
		// Fills the template's insertNames slot with one alternative per spoken contact name, in
		// three passes: nicknames, then the first word of multi-word display names, then full
		// display names. A spoken form is written only once across all passes, and the first pass
		// to write it wins. Each alternative sets the ID and rawID tags. A first word shared by
		// several contacts also gets IDs, a colon-joined list that commands turn into a selector.
		// contactDb.entries is rebuilt as a side effect.
		int cnt = 0;
		int idx;
		String shortName;
		
		StringBuffer gBuf = new StringBuffer();
		try {
			// Read errors are swallowed, so gString holds whatever part of the template was read.
			InputStream stream = this.getAssets().open(modeName+"/ContactListTemplate.jsgf");
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader bufferedReader = new BufferedReader(reader, 1024);
			
			String line = bufferedReader.readLine();
			while(line != null) {
				gBuf.append(line);
				gBuf.append("\n");
				line = bufferedReader.readLine();
			}
		}
		catch (Exception ex) {/*ignore*/}

		// gString is the template text with a newline after each line; the generated names are
		// spliced into it below.
		String gString = gBuf.toString();
		
		StringBuffer contacts = new StringBuffer();
		Vector knownContacts = new Vector();

		// entries is replaced before any pass, so it only holds pairs from this build.
		contactDb.entries=new ArrayList();
		// Twitter rows are fetched once and matched against each alternative as it is written.
		ArrayList twitterContacts = queryTwitterContacts();
		
		String[] projection = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Nickname.NAME, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.RAW_CONTACT_ID};
		String qry = ContactsContract.Data.DISPLAY_NAME +" IS NOT NULL AND TRIM("+ContactsContract.Data.DISPLAY_NAME+") != '' AND mimetype = 'vnd.android.cursor.item/nickname' AND data1 != ''";
		
		// Nickname rows are read as contact id, nickname, display name, raw id, most recently
		// contacted first, so that contact keeps a nickname shared with others.
		ArrayList nicknames = contactDb.queryContacts(ContactsContract.Data.CONTENT_URI, projection, qry, null, ContactsContract.Data.LAST_TIME_CONTACTED + " DESC");
		
		// Ignored contacts are left out of all three passes, so they can't be named by voice.
		String isHidden = contactDb.getIgnoredIds();
		for (String[] fields:(ArrayList<String[]>)nicknames) {
			
			// check for and remove hashtags, dupes, missing data, and hidden contacts
			if (fields[0]==null || fields[1]==null || fields[3]==null || fields[1].indexOf("#")>=0 || fields[1].indexOf("@")>=0 || 
					fields[0]==null || isHidden.contains(":"+fields[0]+":")) continue;			
			// Names are lower-cased and cleaned before the duplicate check, so Bob and bob count
			// as one spoken form.
			String name = fields[1].toLowerCase();
			name = TextUtil.cleanName(name);
			// knownContacts holds every spoken form written so far; a form already present is
			// skipped in all passes.
			if (name.equals("") || fields[0].equals("") || fields[3].equals("") || knownContacts.contains(name)) continue;			
			
			// append separators as necessary
			if (contacts.length()>0) contacts.append(" | ");
			// Writes three forms for a plain name. bob gives ( bob | bobs | bob's ); james, which
			// ends in s, gives ( james | james's ); bob's gives ( bob's ) alone. toGrammarToken
			// converts each form, and the tag block follows.
			contacts.append("( ");
			// Whether a name ends in 's or in s decides which of the three forms are written; each
			// branch appends its own separator so the group never ends with a bar.
			if (!name.endsWith("'s")) {
				contacts.append(TextUtil.toGrammarToken(name));
				contacts.append(" | ");
			}
			if (!name.endsWith("s")) {
				contacts.append(TextUtil.toGrammarToken(name+"s"));
				contacts.append(" | ");
			}
			if (!name.endsWith("'s")) {
				contacts.append(TextUtil.toGrammarToken(name+"'s"));
			}
			else {
				contacts.append(TextUtil.toGrammarToken(name));
			}
			contacts.append(" ) { this.ID = \"");
			contacts.append(fields[0]);
			contacts.append("\"; this.rawID = \"");
			contacts.append(fields[3]);
			contacts.append("\"; } ");
			
			// Only the base name is recorded; the possessive and plural forms are not checked
			// against later names.
			knownContacts.add(name);
			
			// The pair of spoken name and handle is stored under the nickname, so a handle can be
			// looked up by whatever form the user says.
			addMatches(twitterContacts, name, fields[0], fields[3]);
		}

		// Rows are read as contact id, display name, raw id and sorted by display name, so
		// contacts sharing a first word come next to each other, which the IDs grouping below
		// depends on.
		ArrayList contactNames = contactDb.queryContacts(null, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
		
		boolean containsDupe;
		// In this pass each tag block is left open, without its closing brace, so an IDs tag can
		// still be added when following rows share the first word. The brace is written before the
		// next alternative or after the loop.
		boolean skipLastField=false;
		// ids of the other contacts that share the last added first word
		StringBuffer idsBuf = new StringBuffer();
		// lastId and lastShortName identify the alternative written last, the only one the IDs
		// list can attach to.
		String lastId = "";
		String lastShortName = "";
		for (String[] fields:(ArrayList<String[]>)contactNames) {

			// check for and remove hashtags, dupes, missing data, and hidden contacts
			if (fields[0]==null || fields[1]==null || fields[2]==null || fields[1].indexOf("#")>=0 || fields[1].indexOf("@")>=0 || 
					fields[0]==null || isHidden.contains(":"+fields[0]+":")) continue;			
			// The first word ends at the first space; display names without a space, or starting
			// with one, are left to the full-name pass.
			idx = fields[1].indexOf(" ");
			// idx is 0 when the name starts with a space, so that case is skipped too.
			if (idx<=0) continue;
			// Only the first word is used: Ann Lee becomes ann.
			shortName = fields[1].substring(0,idx).toLowerCase();
			shortName = TextUtil.cleanName(shortName);
			if (shortName.equals("") || fields[0].equals("") || fields[2].equals("")) continue;			
			
			// A new first word closes the previous block, with its IDs tag if one was gathered,
			// and opens a new alternative.
			if (!knownContacts.contains(shortName)) {
				
				// Sorted rows Ann Lee id 4, Ann Moss id 8, Bob Ray id 5 write ann with ID 4,
				// gather 4:8 from the second row, then add this.IDs = 4:8 to the open ann block
				// just before bob starts.
				if (idsBuf.length()>0) {
					contacts.append("this.IDs = \"");
					contacts.append(idsBuf);
					contacts.append("\"; ");
				}
				// The list is emptied after each flush so ids never carry into the next first
				// word.
				idsBuf.setLength(0);

				// append separators as necessary
				if (contacts.length()>0) {
					// A brace is needed only if an open block from this pass precedes; after
					// nickname alternatives, which close themselves, just the bar is added.
					if (skipLastField) {
						contacts.append("}");
					}
					contacts.append(" | ");
				}
				
				// Once this pass writes an alternative, a block stays open until a closing brace
				// is written.
				skipLastField = true;
				
				contacts.append("( ");
				if (!shortName.endsWith("'s")) {
					contacts.append(TextUtil.toGrammarToken(shortName));
					contacts.append(" | ");
				}
				if (!shortName.endsWith("s")) {
					contacts.append(TextUtil.toGrammarToken(shortName+"s"));
					contacts.append(" | ");
				}
				if (!shortName.endsWith("'s")) {
					contacts.append(TextUtil.toGrammarToken(shortName+"'s"));
				}
				else {
					contacts.append(TextUtil.toGrammarToken(shortName));
				}
				contacts.append(" ) { this.ID = \"");
				contacts.append(fields[0]);
				// The id and first word of the alternative just written are kept so later rows
				// with the same first word can join its IDs.
				lastId = fields[0];
				lastShortName = shortName;
				contacts.append("\"; this.rawID = \"");
				contacts.append(fields[2]);
				contacts.append("\"; ");
				
				knownContacts.add(shortName);
				
				addMatches(twitterContacts, shortName, fields[0], fields[2]);
			}
			// if 2 or more elements of this name exist, create a list
			else {
				// Rows join the list only when they follow an alternative written in this pass,
				// with the same first word and a different contact. A first word already taken in
				// the nickname pass gathers nothing.
				if (!lastId.equals("") && !lastId.equals(fields[0]) && shortName.equals(lastShortName)) {
					if (idsBuf.length()==0) idsBuf.append(lastId);
					
					// The list is wrapped in colons before the search so id 4 is not found inside
					// 14:8.
					containsDupe = (":"+idsBuf.toString()+":").contains(":"+fields[0]+":");
					if (idsBuf.length()>0 && !containsDupe) {
						idsBuf.append(":"+fields[0]);
					}
				}
			}
			
		}
		// After the loop the last open block may still have pending IDs to write.
		if (idsBuf.length()>0) {
			contacts.append("this.IDs = \"");
			contacts.append(idsBuf);
			contacts.append("\"; ");
			skipLastField = true;
		}
		// The last open block is closed here, since no next alternative closed it.
		if (skipLastField) contacts.append("} ");

		// Full display names are added last, after the first words and nicknames they might
		// collide with.
		for (String[] fields:(ArrayList<String[]>)contactNames) {

			// check for and remove hashtags, dupes, missing data, and hidden contacts
			if (fields[0]==null || fields[1]==null || fields[2]==null || fields[1].indexOf("#")>=0 || fields[1].indexOf("@")>=0 || 
					fields[0]==null || isHidden.contains(":"+fields[0]+":")) continue;			
			String name = fields[1].toLowerCase();
			name = TextUtil.cleanName(name);
			// A full name equal to a first word already taken, for example a contact named only
			// ann, is skipped.
			if (name.equals("") || fields[0].equals("") || fields[2].equals("") || knownContacts.contains(name)) continue;
			
			// append separators as necessary
			if (contacts.length()>0) contacts.append(" | ");
			contacts.append("( ");
			if (!name.endsWith("'s")) {
				contacts.append(TextUtil.toGrammarToken(name));
				contacts.append(" | ");
			}
			if (!name.endsWith("s")) {
				contacts.append(TextUtil.toGrammarToken(name+"s"));
				contacts.append(" | ");
			}
			if (!name.endsWith("'s")) {
				contacts.append(TextUtil.toGrammarToken(name+"'s"));
			}
			else {
				contacts.append(TextUtil.toGrammarToken(name));
			}
			contacts.append(" ) { this.ID = \"");
			contacts.append(fields[0]);
			contacts.append("\"; this.rawID = \"");
			contacts.append(fields[2]);
			contacts.append("\"; } ");
			
			knownContacts.add(name);
			
			addMatches(twitterContacts, name, fields[0], fields[2]);
			
			// The count is checked before it is incremented, so this pass stops after 1002 names:
			// the break happens when 1001 is reached after the 1002nd append.
			if (cnt>1000) break;
			cnt++;
		}

		// With no usable contacts the slot gets a single placeholder word so the rule is not
		// empty.
		if (contacts.length()==0) contacts.append("dummy");
		// build a rule grammar text block and load it into the engine
		StringBuffer gb = new StringBuffer();
		// The template must contain insertNames; the 11 characters skipped after the splice point
		// are exactly that word.
		idx = gString.indexOf("insertNames");
		gb.append(gString.substring(0,idx));
		gb.append(contacts.toString());
		// Text after the placeholder is copied unchanged, so anything the template declares there
		// stays in the grammar.
		idx = idx + 11;
		gb.append(gString.substring(idx));
		gString = gb.toString();
		// With a service the grammar is loaded and kept in contactListGrammar, and on failure the
		// generated text is logged and the field set to null. Without one, loadGrammarWithKeywords
		// is used and contactListGrammar is not assigned.
		if (service!=null) {
			try {
				// An empty keyword list is set on the generated grammar, unlike the command
				// grammars, which each get their own words.
				contactListGrammar= parser.loadGrammar("ContactList.jsgf", gString, this);
				contactListGrammar.setKeywords(new String[]{});
			}
			catch (Exception ex) {
				println("Failed to load grammar for Contact List");
				service.logException(ex);
				contactListGrammar=null;
				service.logMessage(gString);
			}
		}
		else {
			// load the generated grammar
			parser.loadGrammarWithKeywords("ContactList.jsgf", gString, this, new String[]{});
		}				
	}

	/**
	 * Swipes on a contact row, or on the first row of the detail list, cycle the contact's flag.
	 * Left goes plain to ignored, ignored to priority, priority to plain; right goes plain to
	 * priority, priority to ignored, ignored to plain. Right swipes on Email or Call rows toggle
	 * the default address or number. selected is the absolute list position and idx the row within
	 * this list. The return value is false only for a flag swipe on a detail row other than the
	 * first.
	 */
	@Override
	public boolean handleSwipe(String listId, String selected, int idx, String direction) {
		
		// selected is parsed as an int, so it must be a number string.
		int pos = Integer.parseInt(selected);
		String value = parent.getListItem(pos);
		
		String action = "";
		
		// Detail rows use actions[idx+1], because actions[0] is the contact's base Select. Any
		// other list leaves action empty, so only the final return applies.
		if (listId.equals(CONTACTS_LIST)) action="Select";
		else if (listId.equals(DETAIL_INFO_LIST)) action=((String[])actions.get(idx+1))[0];
		
		if (direction.equals("LEFT") && action.equals("Select")) {
			
			// The label in the row text decides the current state, so the shown label and the
			// stored flags must agree.
			if (value.contains("(ignored)") || value.contains("(priority)")) {
				if (value.contains("(ignored)")) {
					if (listId.equals(CONTACTS_LIST)) {
						String[] vals = (String[])contactRows.get(idx);
						parent.contactManager.setIgnored(vals[0], false);
						parent.contactManager.setPriority(vals[0], true);
					}
					else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
						parent.contactManager.setIgnored(contactId, false);
						parent.contactManager.setPriority(contactId, true);
					}
					else return false;

					parent.updateListItem(pos, value.replace(" (ignored)", " (priority)"));
				}
				else {
					if (listId.equals(CONTACTS_LIST)) {
						String[] vals = (String[])contactRows.get(idx);
						parent.contactManager.setPriority(vals[0], false);
					}
					else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
						parent.contactManager.setPriority(contactId, false);
					}
					else return false;

					parent.updateListItem(pos, value.replace(" (priority)", ""));					
				}
			}
			else {
				// Only the contact search rows and the name row at idx 0 can be flagged; other
				// detail rows return false without changing anything.
				if (listId.equals(CONTACTS_LIST)) {
					String[] vals = (String[])contactRows.get(idx);
					parent.contactManager.setIgnored(vals[0], true);
				}
				else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
					parent.contactManager.setIgnored(contactId, true);
				}
				else return false;
				
				parent.updateListItem(pos, value+" (ignored)");
			}
			// A flag change restarts the 30-second refresh timer.
			resetTimeout();
		}
		if (direction.equals("RIGHT")) {
			// The scan covers the first 20 rows of this list, from pos-idx; row p is paired with
			// actions[scan], starting at 1. For idx 2 at pos 42, from is 40, to is 60, and row 40
			// is paired with actions[1].
			int from = pos-idx;
			int to = pos-idx+20;
			if (action.equals("Email")) {
				
				if (!value.contains(" (default)")) {
					// The row that loses its suffix is the first other row of the same action type
					// still marked default, and the scan stops there.
					int scan = 1;
					String[] vals = (String[])actions.get(idx+1);
					parent.contactManager.setDefaultEmail(contactId, vals[1]);
					value = value + " (default)";
					// Rows past the end of the list return null, which is checked before use.
					for (int p=from;p<to;p++) {
						String val = parent.getListItem(p);
						if (scan<actions.size()) {
							String temp = ((String[])actions.get(scan))[0];
							// Only rows whose action is Email lose the suffix, so a default phone
							// stays marked when a default email is set.
							if (val!=null && temp.equals("Email") && val.endsWith(" (default)")) {
								val = val.replace(" (default)", "");
								parent.updateListItem(p, val);
								break;
							}
						}
						scan++;
					}
				}
				else {
					// Swiping a default row clears the default by passing an empty string.
					parent.contactManager.setDefaultEmail(contactId, "");
					value = value.replace(" (default)", "");
				}
				parent.updateListItem(pos, value);
				return true;
			}
			else if (action.equals("Call")) {
				
				if (!value.contains(" (default)")) {
					int scan = 1;
					String[] vals = (String[])actions.get(idx+1);
					parent.contactManager.setDefaultPhone(contactId, vals[1]);
					value = value + " (default)";
					for (int p=from;p<to;p++) {
						String val = parent.getListItem(p);
						if (scan<actions.size()) {
							String temp = ((String[])actions.get(scan))[0];
							if (val!=null && temp.equals("Call") && val.endsWith(" (default)")) {
								val = val.replace(" (default)", "");
								parent.updateListItem(p, val);
								break;
							}
						}
						scan++;
					}
				}
				else {
					parent.contactManager.setDefaultPhone(contactId, "");
					value = value.replace(" (default)", "");
				}
				parent.updateListItem(pos, value);
				return true;
			}
			else if (action.equals("Select")) {
				// Same state test as the left swipe, but the cycle runs the other way.
				if (value.contains("(ignored)") || value.contains("(priority)")) {
					if (value.contains("(priority)")) {
						if (listId.equals(CONTACTS_LIST)) {
							String[] vals = (String[])contactRows.get(idx);
							parent.contactManager.setPriority(vals[0], false);
							parent.contactManager.setIgnored(vals[0], true);
						}
						else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
							parent.contactManager.setPriority(contactId, false);
							parent.contactManager.setIgnored(contactId, true);
						}
						else return false;

						parent.updateListItem(pos, value.replace(" (priority)", " (ignored)"));
					}
					else {
						if (listId.equals(CONTACTS_LIST)) {
							String[] vals = (String[])contactRows.get(idx);
							parent.contactManager.setIgnored(vals[0], false);
						}
						else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
							parent.contactManager.setIgnored(contactId, false);
						}
						else return false;

						parent.updateListItem(pos, value.replace(" (ignored)", ""));					
					}
				}
				else {
					if (listId.equals(CONTACTS_LIST)) {
						String[] vals = (String[])contactRows.get(idx);
						parent.contactManager.setPriority(vals[0], true);
					}
					else if (idx==0 && listId.equals(DETAIL_INFO_LIST)) {
						parent.contactManager.setPriority(contactId, true);
					}
					else return false;
					
					parent.updateListItem(pos, value+" (priority)");
				}
				resetTimeout();
			}
			// Right swipes return true even when the action matched none of the three kinds.
			return true;
		}
		// Left swipes on non-Select rows, and other directions, are accepted without change.
		return true;
	}
	
	/**
	 * Dispatches list events by identifier: SelectContact (picking among contacts with the same
	 * spoken name), get* (alternatives for a field value), the contact search list, contactGroups,
	 * the detail list, and *Wildcards (alternative search terms). The lists it indexes were filled
	 * when the list was shown.
	 */
	@Override
	public void listItemSelected(String listIdentifier, String selected, int idx) {
		
		if (listIdentifier.equals("SelectContact")) {
			
			// selectorItems holds the ids offered by displayContactSelector, and lastAction
			// records the command that showed it, which is resumed below.
			contactId = (String)selectorItems.get(idx);
			contactName = parent.contactManager.getDisplayName(contactId);
			
			// This path uses groups as last assigned rather than fetching them for the picked
			// contact.
			if (lastAction.equals("NameContactGroups")) {
				splitName();
				showContactGroups();
			}
			if (lastAction.equals("ListContactGroups") || lastAction.equals("SelectContact")) {
				splitName();
				handleContactGroups();
			}
			if (lastAction.equals("ChangeValue")) {
				
				// Response 3 is the default reply; updateField replaces it with the applied result
				// or with a prompt for the value.
				outputText=getResponse(modeName+"/"+responseId,3);
				updateField();
				outputText=outputText.replace("&contactname", contactName);
				
				pendingResponse = outputText;
			}
			if (lastAction.equals("MakePriority")) {
				// The isPriority value comes from the command that opened the selector.
				if (isPriority.equals("true")) {
					outputText = getResponse(modeName+"/"+responseId,0);
				}
				else {
					outputText = getResponse(modeName+"/"+responseId,1);
				}
				
				parent.contactManager.setPriority(contactId, isPriority.equals("true"));
				
				outputText=outputText.replace("&contactname", contactName);
				pendingResponse = outputText;
			}
			if (lastAction.equals("RemoveContact")) {
				splitName();
				outputText = getResponse(modeName+"/"+responseId,-1);
				outputText=outputText.replace("&contactname", contactName);
				outputMode=modeIdentifier;
				nextRule="confirmremovecontact";
				
				// Removal needs a spoken confirmation, so only the confirmation rule set is
				// enabled and the next rule is confirmremovecontact.
				parser.enableRuleSet(this,CONF_REM_RULE);
			}
			if (lastAction.equals("DisplayContact")) {
				showContactDetails(contactId, null,responseId,displayEmail,locationType,displayAddress,displayPhone,locationDescription);
				// reset the texts
				outputText="";
				pendingText="";
			}
			// nextRule still holds its value from the last parse unless a branch above set it.
			parser.setExpectedRule(this,nextRule);
			// close up the rule set if nothing is found
			if (nextRule==null) {
				parser.enableRuleSet(this, null);
				outputMode=10000;
			}
			
			// pendingText must not be null here.
			if (!pendingText.equals("")) parent.showRecognizedText(pendingText,1);
			if (!outputText.equals("")) {
				parent.respond(outputText, outputMode);
			}
		}
	
		// prompt for field
		if (listIdentifier.startsWith("get")) {
			
			// The last row is the try-again entry appended by addTryAgainMsg, so choosing it
			// repeats the pending question and expects the same rule.
			if (idx==options.size()-1) {
				outputText = "Say again";
				if (pendingResponse!=null) outputText = pendingResponse;
				
				parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
				parser.setExpectedRule(this,listIdentifier);
				outputMode=modeIdentifier;
			}
			else {
				// fullName is cleared so only a last-name pick, which also sets it, sends a name
				// to applyValueChange.
				fullName = null; // clear previous name
				
				if (listIdentifier.equals("getfirstname")) {
					firstName = (String)options.get(idx);
					// In update mode a first name leads straight to the last-name question, and
					// nothing is written yet.
					if (!updateMode.equals("")) {
						outputText = getResponse(modeName+"/ChangeValue",17);
						outputText = outputText.replace("&contactname", firstName);
						parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
						parser.setExpectedRule(this,"getlastname");
						parent.respond(outputText, modeIdentifier);
						pendingResponse = outputText;
						return;
					}
				}
				if (listIdentifier.equals("getlastname")) {
					// Spaces in the picked last name become hyphens, so van dyke becomes van-dyke
					// and splitName later treats it as one word.
					lastName = ((String)options.get(idx)).replace(" ", "-");
					fullName = firstName+" "+lastName;
				}
				if (listIdentifier.equals("getemailaddress")) email =(String)options.get(idx);
				if (listIdentifier.equals("getstreet")){
					street = (String)options.get(idx);
					// Street and city in update mode ask for the next address part and return; the
					// state, zip and country answers come through processParseResults.
					if (!updateMode.equals("")) {
						outputText = getResponse(modeName+"/ChangeValue",9);
						outputText = outputText.replace("&contactname", contactName);
						parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
						parser.setExpectedRule(this,"getcity");
						parent.respond(outputText, modeIdentifier);
						pendingResponse = outputText;
						return;
					}
				}
				if (listIdentifier.equals("getcity")){
					city=(String)options.get(idx);
					if (!updateMode.equals("")) {
						outputText = getResponse(modeName+"/ChangeValue",10);
						outputText = outputText.replace("&contactname", contactName);
						parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
						parser.setExpectedRule(this,"getstate");
						parent.respond(outputText, modeIdentifier);
						pendingResponse = outputText;
						return;
					}
				}
				if (listIdentifier.equals("getcompany")){
					company=(String)options.get(idx);
				}
				if (listIdentifier.equals("getposition")){
					position=(String)options.get(idx);
				}
				if (listIdentifier.equals("getnickname")){
					nickname=(String)options.get(idx);
				}
				if (listIdentifier.equals("gettwittername")){
					twittername=(String)options.get(idx);
				}
				if (listIdentifier.equals("getbirthdate")){
					birthdate=(String)options.get(idx);
				}
				
				// While a contact is being created, each pick leads to the next unanswered
				// question.
				if (updateMode.equals("")) {
					// ContactDetails is the response group for creation prompts here, while
					// processParseResults passes the responseID of the parse.
					String commands[] = nextPrompt("ContactDetails");
				
					outputText = commands[0];
					
					parser.setExpectedRule(this,commands[1]);
					parent.respond(outputText, modeIdentifier);
					return;
				}
				else {

					// In update mode the picked value is written at once, and the update ends.
					String rawId = parent.contactManager.getRawContactId(contactId);
				
					outputText = applyValueChange(rawId, listIdentifier);
				
					// Clearing the expected rule and the rule set ends the field dialog.
					parser.setExpectedRule(this,null);
					parser.enableRuleSet(this, null);
					outputMode=10000;

					updateMode="";
					pendingResponse=null;
				}
			}
			
			// Reached by the try-again row and by update mode, but not by the early returns above.
			parent.respond(outputText, outputMode);
		}

		if (listIdentifier.equals(CONTACTS_LIST)) {
			// contactRows rows line up with the list rows, so idx picks the tapped contact
			// directly.
			String[] vals = (String[])contactRows.get(idx);
			contactId = vals[0];
			contactName = vals[1];
			currentState.setCurrentContact(vals[0],"");
			showContactDetails(contactId, null, "DisplayContact","","","","","");
		}
		else if (listIdentifier.equals("contactGroups")) {
			// The reply names column 2 of the picked group row.
			String[] vals = (String[])groups.get(idx);
			
			outputMode=10000;
			outputText=getResponse(modeName+"/"+modeName,11);
			outputText=outputText.replace("&contactname", vals[2]);
			
			parent.respond(outputText, outputMode);
		}
		else if (listIdentifier.equals(DETAIL_INFO_LIST)) {
			
			String find;
			String[] vals;
			
			// The contact is taken from actions[0], not the contactId field, which may have
			// changed since the list was shown.
			contactId = ((String[])actions.get(0))[1];
			currentState.setCurrentContact(contactId,"");
			contactName = parent.contactManager.getDisplayName(contactId);
			splitName();
			
			// Rows map to actions[idx+1]. Email actions go to the email mode as recipient value
			// and label; for group rows that is the group id.
			vals = (String[])actions.get(idx+1);
			if (vals[0].equals("Select")) {
				outputText=getResponse(modeName+"/"+modeName,11);
				outputText=outputText.replace("&contactname", contactName);
				
				parent.respond(outputText, outputMode);
				
			}
			else if (vals[0].equals("Call")) {
				// The reply is spoken first; the thread then sleeps 2 seconds before placing the
				// call.
				find = vals[1];
				
				outputText=getResponse(modeName+"/"+modeName,12);
				outputText=outputText.replace("&contactname", contactName);
				parent.respond(outputText, outputMode);
				outputText = "";
				
				// Failures in the sleep, the URI or the intent are swallowed without a reply.
				try {
					// add delay to allow initial TTS to complete
					Thread.sleep(2000L);
					
					// Dashes are removed before building the tel URI, so 12-34 becomes tel:1234.
					find = find.replace("-", "");
					Uri phone = Uri.parse("tel:"+find);
					Intent i = new Intent(Intent.ACTION_CALL, phone);
	
					parent.startIntent(i);
				}
				catch (Exception ex) {}
			}
			else if (vals[0].equals("Email")) {
				((EmailMode)parent.emailMode).addRecipient(vals[1], vals[2]);
			}
			else if (vals[0].equals("Directions")) {
				outputText=getResponse(modeName+"/"+modeName,13);
				outputText=outputText.replace("&contactname", contactName);
				outputText=outputText.replace("&locationType", vals[2]);
				parent.respond(outputText, outputMode);
				
				try {
					// Directions are fetched on a new thread, and errors there are shown through
					// showError.
					final String addr = vals[1];
					new Thread(new Runnable() {
						public void run() {

							try {
								parent.showDirections(addr);
							}
							catch(Exception ex) {
								parent.showError(ex.getLocalizedMessage());
							}
						}
					}).start();
				}
				catch (Exception ex) {
					parent.showError(ex.getLocalizedMessage());
				}
			}
		}
		
		// options for alternative search matches
		else if (listIdentifier.endsWith("Wildcards")) {
			// The last option is the try-again entry here too.
			if (idx==options.size()-1) {
				outputText = "Say again";
				outputMode=10000;

				parent.respond(outputText, outputMode);
			}
			else {
				// The mode is the list id without its 9-letter Wildcards suffix:
				// ListContactsWildcards gives ListContacts.
				String mode = listIdentifier.substring(0,listIdentifier.length()-9);

				String filterQry;
				// The search reruns with the alternative term picked, using the same escaping and
				// filter as processParseResults.
				String searchTerm = (String)optionValues.get(idx);
				if (!searchTerm.equals("")) {
					searchTerm = searchTerm.replace("'", "''");
					filterQry = "display_name IS NOT NULL AND TRIM(display_name) != ''"+" AND display_name LIKE '%"+searchTerm+"%'";
					searchTerm = " containing "+searchTerm;
				}else{
					filterQry = "display_name IS NOT NULL AND TRIM(display_name) != ''";
					searchTerm="";
				}

				// contactRows is replaced, so later taps on the contacts list index these rows.
				contactRows = parent.contactManager.findContacts(filterQry, null);

				if (contactRows.size()!=0) {
				
					outputText = getResponse(modeName+"/"+mode,-1);
					outputText=outputText.replace(" &searchTerm", searchTerm);
					outputMode=0;

					ArrayList contactNames = new ArrayList();
					String isPriority = parent.contactManager.getPriorityIds();
					String isHidden = parent.contactManager.getIgnoredIds();
					for (String[] vals: (ArrayList<String[]>)contactRows) {
						if (isPriority.contains(":"+vals[0]+":")) contactNames.add(vals[1]+" (priority)");
						else if (isHidden.contains(":"+vals[0]+":")) contactNames.add(vals[1]+" (ignored)");
						else contactNames.add(vals[1]);
					}

					// ListContacts speaks with state and shows a plain list; NameContacts speaks
					// normally and shows the list with state and the mode value 10000.
					if (mode.equals("ListContacts")) {
						parent.respondWithState(outputText, 0,1);
						parent.showList(contactNames, 6,this, CONTACTS_LIST);
					}
					else{
						parent.respond(outputText, outputMode);
						parent.showListWithState(contactNames, 10000,1,6, this, CONTACTS_LIST);
					}
				}
				else {
					outputMode=10000;
					outputText = getResponse(modeName+"/"+modeName,14);
					outputText=outputText.replace(" &searchTerm", searchTerm);
					parent.respond(outputText, outputMode);
				}
			}
		}
	}

	/**
	 * Handles one recognition. Only the first parse that passes checkRuleParse is acted on, since
	 * the loop always breaks after it. Each branch sets outputText, outputMode, nextRule and
	 * pendingText, and the common tail applies the expected rule, shows the text and speaks. It
	 * returns false only for a partial result whose mode is still -1, and true otherwise.
	 */
	@Override
	public boolean processParseResults(String recognizedText, Vector parseResults, boolean partial) {
		
		// store the parsed text
		this.recognizedText = recognizedText;
		// Clearing pendingText at the start keeps an earlier command's text from being shown
		// again.
		this.pendingText = ""; // clear any response that was pending
		
		String ruleName;
		String action;
		String searchTerm;
		String temp;
		
		outputMode = modeIdentifier;
		// The default reply is spoken when no parse is accepted.
		outputText="I'm sorry can you say that again?"; // by default we can't help them
		nextRule=null;
		
		// Partial results start at -1, so only a branch that sets outputMode lets them produce
		// output.
		if (partial) outputMode=-1;
		
		for(Iterator i=parseResults.iterator(); i.hasNext();) {
			
			RuleParse parse = (RuleParse)i.next();
			// Parses rejected by checkRuleParse are skipped, and the next one is tried.
			if (!checkRuleParse(parse)) continue;
			
			ruleName= parse.getRuleName().getSimpleRuleName();
			action = (String)parser.getTagValue("action",parse);
			responseId = (String)parser.getTagValue("responseID",parse);
			this.pendingText = this.recognizedText;
			
			// These replacements only change the text shown back, not the values matched.
			pendingText = pendingText.replace("hon ","home ");
			pendingText = pendingText.replace("hun ","home ");
			pendingText = pendingText.replace("context ","contact ");
			
			// check for requests to exit the operation
			String quit = (String)parser.getTagValue("cancel",parse);
			// expectedRuleName is non-null only while a field answer is awaited, so done ends a
			// field dialog and is not handled outside one.
			expectedRuleName = parser.getExpectedRule(this);
			
			boolean fieldNotFound = false;
			String itemName="";
			
			// In update mode done writes everything collected so far. During creation it jumps to
			// the add confirmation, and fields still unset stay null.
			if (expectedRuleName!=null && quit.equals("done")) {
				
				if (updateMode.equals("UpdateContact")){
										
					// The write goes to the raw contact of the current contact id.
					String rawId = parent.contactManager.getRawContactId(this.contactId);
					
					fullName = null;
					// If the last name was never given, the full name is the first name alone.
					if (firstName!=null) fullName = (lastName==null) ? firstName : firstName+" "+lastName;
					
					outputText = applyValueChange(rawId,"");
					
					updateMode="";
					pendingResponse=null;
					
				}
				else{
					outputText = getResponse(modeName+"/"+responseId,0);
					outputText = outputText.replace("&newContactName",firstName);
											
					outputMode=modeIdentifier;
					nextRule = "confirmaddcontact";
					
					parser.setRuleSetEnabled(this,CONTACT_DETAILS_RULE,false);
					parser.enableRuleSet(this,CONF_ADD_RULE);
				}
			}
			else if (quit.equals("cancel")){
				outputText = getResponse(modeName+"/"+modeName,2);
				
				firstName = null;
				lastName = null;
				homePhone = null;
				workPhone = null;
				cellPhone = null;
				email = null;
				street = null;
				city = null;
				state = null;
				zip = null;
				country = null;
				company = null;
				position = null;
				nickname = null;
				twittername = null;
				birthdate = null;
				
				// A null rule-set name turns off the dialog grammars.
				parser.enableRuleSet(this, null);
				outputMode=10000;
				
				updateMode="";
				pendingResponse=null;
			}
			else {
				// contactAddress carries the spoken text of free-form fields, and contactNumber
				// carries digits for phone fields.
				String quality = (String)parser.getTagValue("contactAddress",parse);
				String value = (String)parser.getTagValue("contactNumber",parse);
				if (ruleName.equals("getfirstname")){
					// Free-form names are never stored from the parse. A non-empty value builds
					// candidate spellings from the recognizer alternatives and shows them, and
					// listItemSelected stores the one picked. The word skip, for the fields that
					// accept it, is stored directly.
					if (!quality.equals("")) {
						options = TextUtil.toNameOptions(parent.recognitionAlternatives);
						fieldNotFound = true;
						itemName="the first name";
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getlastname")){
					if (!quality.equals("")) {
						options = TextUtil.toNameOptions(parent.recognitionAlternatives);
						fieldNotFound = true;
						itemName="the last name";
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("gethomephone")){
					// A value that toPhoneNumber turns into an empty string is refused: the reply
					// joins response 19 with that phone's question, the same rule is expected
					// again, and the loop ends.
					value = TextUtil.toPhoneNumber(value);
					if (value.equals("")) {
						
						// Response 19 is the error part of the reply, and the phone's own question
						// follows it after a period.
						outputText = getResponse(modeName+"/ChangeValue",19);
						temp = outputText;
						outputText = getResponse(modeName+"/ChangeValue",4);
						outputText = temp+". "+outputText;
						
						outputText = subValues(outputText, parse);
						outputText = outputText.replace("&contactname", firstName);
						
						nextRule = expectedRuleName;
						outputMode=modeIdentifier;
						
						break;
					}
					else {
						// A valid number is stored and shown in place of the recognized text.
						homePhone = value;
						pendingText = homePhone;
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getworkphone")){
					value = TextUtil.toPhoneNumber(value);
					if (value.equals("")) {
						
						outputText = getResponse(modeName+"/ChangeValue",19);
						temp = outputText;
						outputText = getResponse(modeName+"/ChangeValue",5);
						outputText = temp+". "+outputText;
						
						outputText = subValues(outputText, parse);
						outputText = outputText.replace("&contactname", firstName);
						
						nextRule = expectedRuleName;
						outputMode=modeIdentifier;
						
						break;
					}
					else {
						workPhone= value;
						pendingText = workPhone;
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getcellphone")){
					value = TextUtil.toPhoneNumber(value);
					if (value.equals("")) {
						
						outputText = getResponse(modeName+"/ChangeValue",19);
						temp = outputText;
						outputText = getResponse(modeName+"/ChangeValue",6);
						outputText = temp+". "+outputText;
						
						outputText = subValues(outputText, parse);
						outputText = outputText.replace("&contactname", firstName);
						
						nextRule = expectedRuleName;
						outputMode=modeIdentifier;
						
						break;
					}
					else {
						cellPhone= value;
						pendingText = cellPhone;
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getemailaddress")){

					// skip is compared without case but stored as spoken.
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							email = quality;
							pendingText = email;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toEmailOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the email address";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getstreet")){
					
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							street = quality;
							pendingText = street;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the street address";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getcity")){
					
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							city = quality;
							pendingText = city;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the city";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getstate")){
					
					if (!quality.equals("")) {
						// State, zip and country never show a list; any non-empty value is stored
						// after conversion.
						state = TextUtil.toStateCode(quality);
						pendingText = state;
						fieldNotFound = false;
						itemName="this item";
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getzip")){
					
					if (!quality.equals("")) {
						// Spaces are removed, so 6 2 7 0 1 becomes 62701.
						zip = quality.replace(" ", "");
						pendingText = zip;
						fieldNotFound = false;
						itemName="this item";
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getcountry")){
					if (!quality.equals("")) {
						// Country values are stored upper-cased.
						country = quality.toUpperCase();
						pendingText = country;
						fieldNotFound = false;
						itemName="this item";
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getcompany")){
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							company = quality;
							pendingText = company;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the company";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getposition")){
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							position = quality;
							pendingText = position;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the position";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getnickname")){
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							nickname = quality;
							pendingText = nickname;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the nickname";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("gettwittername")){
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							twittername = quality;
							pendingText = twittername;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toTwitterOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the twitter id";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else if (ruleName.equals("getbirthdate")){
					if (!quality.equals("")) {
						if (quality.toLowerCase().equals("skip")) {
							birthdate = quality;
							pendingText = birthdate;
							fieldNotFound = false;
							itemName="this item";
						}
						else {
							options = TextUtil.toNameOptions(parent.recognitionAlternatives);
							fieldNotFound = true;
							itemName="the birth date";
						}
					}
					else{
						fieldNotFound = false;
						itemName="this item";
					}
				}
				else fieldNotFound = false;

				// The alternatives are shown under the rule name as list id, so the pick comes
				// back through the get* branch of listItemSelected. The rule set is off while the
				// list is showing.
				if (fieldNotFound) {
					outputText = getResponse(modeName+"/"+modeName,15);
					outputText=outputText.replace("&type", itemName);
					// Field grammars are disabled while the list is up; listItemSelected enables
					// them again if the user asks to try again.
					parser.enableRuleSet(this,null);
					outputMode=0;

					parent.showRecognizedText(pendingText,1);
					parent.respond(outputText, outputMode);
					
					// Fields that built no options fall back to the raw recognizer alternatives.
					if (options==null) options = parent.recognitionAlternatives;
					parent.showingAlternatives=true;
					// addTryAgainMsg adds the last row that listItemSelected treats as try again.
					addTryAgainMsg(options);
					// The list id is the rule name, which must start with get for listItemSelected
					// to route the pick back here.
					parent.showList(options, 6,this, ruleName);

					// reset the texts
					outputText="";
					pendingText="";
					
				}
				else if (updateMode.equals("UpdateContact") && fieldNotFound==false){
					
					// Multi-part answers in update mode chain their prompts: first name to last
					// name, and street to city to state to zip to country. Any other field is
					// written at once.
					if (ruleName.equals("getfirstname") || ruleName.equals("getstreet") || ruleName.equals("getcity") || ruleName.equals("getstate") || ruleName.equals("getzip")) {
						parser.enableRuleSet(this,CONTACT_DETAILS_RULE);
						
						if (ruleName.equals("getfirstname")) {
							outputText = getResponse(modeName+"/ChangeValue",17);
							nextRule="getlastname";
						}
						else if (ruleName.equals("getstreet")) {
							outputText = getResponse(modeName+"/ChangeValue",9);
							nextRule="getcity";
						}
						else if (ruleName.equals("getcity")) {
							outputText = getResponse(modeName+"/ChangeValue",10);
							nextRule="getstate";
						}
						else if (ruleName.equals("getstate")) {
							outputText = getResponse(modeName+"/ChangeValue",11);
							nextRule="getzip";
						}
						else if (ruleName.equals("getzip")) {
							outputText = getResponse(modeName+"/ChangeValue",12);
							nextRule="getcountry";
						}
					}
					else {
					
						// The last field of a chain, or any single field, finishes the update
						// here.
						String rawId = parent.contactManager.getRawContactId(this.contactId);
						
						fullName = null;
						if (firstName!=null) fullName = firstName+" "+lastName;
						
						outputText = applyValueChange(rawId, ruleName);
					
						updateMode="";
						pendingResponse=null;
					}
					// contactName must be set before this point, because replace rejects a null
					// replacement.
					outputText = outputText.replace("&contactname", contactName);

					outputMode=modeIdentifier;
					pendingResponse = outputText;
				}
				else if (action.equals("RefreshContactList")) {
					outputText = getResponse(modeName+"/"+responseId,0);
					outputText=subValues(outputText, parse);

					outputMode=0;
					pendingText = this.recognizedText;
					
					// refresh all the grammars
					new Thread(new Runnable() {
						public void run() {
							// unload and reload the grammar
							rebuildContactList();
						}}).start();
				}
				else {
					
					// A new creation starts from the spoken first name with every other field null
					// and update mode off.
					if (action.equals("CreateNewContact")){
						
						// newContactName is the only field taken straight from the parse;
						// nextPrompt then asks for the last name.
						firstName = (String)parser.getTagValue("newContactName",parse);
						lastName = null;
						homePhone = null;
						workPhone = null;
						cellPhone = null;
						email = null;
						street = null;
						city = null;
						state = null;
						zip = null;
						country = null;
						company = null;
						position = null;
						nickname = null;
						twittername = null;
						birthdate = null;
						
						outputMode=modeIdentifier;
						
						updateMode="";
						pendingResponse=null;
					}
					
					if (action.equals("ResumeCreateContact")){
						
						
					}
					
					// Creation continues while a first name is set and the action is empty, resume
					// or create; field answers given during creation end up here.
					if (firstName!=null && (action.equals("") || action.equals("ResumeCreateContact") || action.equals("CreateNewContact"))) {
						// continue prompting for the fields of the new contact
						String[] commands = nextPrompt(responseId);
						// The prompt and the rule come together from nextPrompt, and the rule
						// becomes nextRule.
						outputText = commands[0];
						nextRule = commands[1];
						outputText = subValues(outputText, parse);
						outputMode=modeIdentifier;
					}
					else {
						// Both search commands share the query; they differ only in how the
						// results are spoken and listed.
						if (action.equals("NameContacts") || action.equals("ListContacts")) {
							// The search term tag may be empty, and then every contact with a
							// display name is listed.
							searchTerm = (String)parser.getTagValue("searchTerm",parse);
							
							String containing = "";
							String filterQry;
							if (!searchTerm.equals("")) {
								// Quotes are doubled and containing keeps the escaped term, so the
								// reply shows it the same way.
								searchTerm = searchTerm.replace("'", "''");
								filterQry = "display_name IS NOT NULL AND TRIM(display_name) != ''"+" AND display_name LIKE '%"+searchTerm+"%'";
								containing = " containing "+searchTerm;
							}
							else {
								filterQry = "display_name IS NOT NULL AND TRIM(display_name) != ''";
							}

							// contactRows is replaced, so later taps on the contacts list index
							// these rows.
							contactRows = parent.contactManager.findContacts(filterQry, null);

							// if nothing is found, look for an alternative item
							if (contactRows.size()==0) {
								// With no matches, contact and context are rewritten to contacts
								// in the text and in each alternative, in place, before looking
								// for other readings.
								this.recognizedText = this.recognizedText.replace("context ","contacts ");
								this.recognizedText = this.recognizedText.replace("contact ","contacts ");
								
								int x = 0;
								for (String alternative: (ArrayList<String>)parent.recognitionAlternatives) {
									alternative = alternative.replace("context ","contacts ");
									alternative = alternative.replace("contact ","contacts ");
									parent.recognitionAlternatives.set(x, alternative);
									x++;
								}
								
								// A list is offered only when getOtherMatches finds more than one
								// reading; otherwise the no-match reply below is used.
								ArrayList otherMatches = getOtherMatches(this.recognizedText, searchTerm, parent.recognitionAlternatives);
								// Each match is [label, search term]; the two go to options and
								// optionValues at the same index.
								if (otherMatches.size()>1) {
									options = new ArrayList();
									optionValues = new ArrayList();
									for(String[] match : (ArrayList<String[]>)otherMatches) {
										options.add(match[0]);
										optionValues.add(match[1]);
									}
									outputText = getResponse(modeName+"/"+modeName,3);
									outputText=outputText.replace(" &searchTerm", containing);
									parser.enableRuleSet(this,null);
									outputMode=0;

									parent.showRecognizedText(pendingText,1);
									parent.respond(outputText, outputMode);
									addTryAgainMsg(options);
									// The list id is the action followed by Wildcards, which
									// listItemSelected strips to know the command.
									parent.showList(options, 6,this, action+"Wildcards");
									
									// reset the texts
									outputText="";
									pendingText="";
									
									break;
								}
							}

							// Rows are labelled with priority or ignored the same way as in
							// listContacts.
							if (contactRows.size()!=0) {
								parent.showRecognizedText(pendingText,1);
								
								outputText = getResponse(modeName+"/"+responseId,-1);
								outputText=outputText.replace(" &searchTerm", containing);
								outputMode=0;

								ArrayList contactNames = new ArrayList();
								String isPriority = parent.contactManager.getPriorityIds();
								String isHidden = parent.contactManager.getIgnoredIds();
								for (String[] vals: (ArrayList<String[]>)contactRows) {
									if (isPriority.contains(":"+vals[0]+":")) contactNames.add(vals[1]+" (priority)");
									else if (isHidden.contains(":"+vals[0]+":")) contactNames.add(vals[1]+" (ignored)");
									else contactNames.add(vals[1]);
								}

								// ListContacts speaks with state and shows a plain list;
								// NameContacts speaks, then shows the list with state.
								if (action.equals("ListContacts")) {
									parent.respondWithState(outputText, 0,1);
									parent.showList(contactNames, 6,this, CONTACTS_LIST);
								}
								else{
									parent.respond(outputText, outputMode);
									parent.showListWithState(contactNames, 10000,1,6, this, CONTACTS_LIST);
								}

								// reset the texts
								outputText="";
								pendingText="";
							}
							else {
								outputMode=10000;
								// Response 0 answers a search for all contacts that found nothing;
								// response 14 names the term.
								if (searchTerm.equals("")) outputText = getResponse(modeName+"/"+modeName,0);
								else{
									outputText = getResponse(modeName+"/"+modeName,14);
									outputText=outputText.replace(" &searchTerm", containing);
								}
							}
						}
						
						if (action.equals("NameContactGroups")) {
							
							// An empty ID tag means no contact was named, so the current contact
							// is used, or response 8 if there is none.
							String id = (String)parser.getTagValue("ID",parse);
							if (id.equals("")) {
								// Unlike the branches below, this check does not treat an empty
								// contact id as missing.
								if (this.contactId==null) {
									outputText = getResponse(modeName+"/"+modeName,8);
									outputMode=10000;
									break;
								}
								else {
									id = this.contactId;
								}
							}
							else {
								// A non-empty IDs tag means the spoken name matches several
								// contacts; a selector is shown and listItemSelected resumes the
								// remembered action.
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									// The id list becomes the selectorItems that listItemSelected
									// indexes by the picked row.
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								contactName = parent.contactManager.getDisplayName(id);
								splitName();
							}
							// Groups are fetched before showContactGroups, which reads the field.
							groups = parent.groupManager.getContactGroups(id);
							showContactGroups();
						}
						
						if (action.equals("ListContactGroups") || action.equals("SelectContact")) {
							
							// ListContactGroups and SelectContact resolve the contact the same
							// way, then hand off to handleContactGroups.
							String id = (String)parser.getTagValue("ID",parse);
							if (id.equals("")) {
								if (this.contactId==null || this.contactId.equals("")) {
									outputText = getResponse(modeName+"/"+modeName,8);
									outputMode=10000;
									break;
								}
								else {
									id = this.contactId;
								}
							}
							else {
								// A shared name opens the selector and ends the loop before the
								// contact id changes.
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								// Unlike NameContactGroups, this branch stores the named contact
								// as the current one.
								this.contactId = id;
								contactName = parent.contactManager.getDisplayName(id);
								splitName();
							}
							lastAction=action;
							// When details were shown, the texts are already cleared and the loop
							// ends.
							if (handleContactGroups()) break;
						}
						
						if (action.equals("RemoveContact")) {
							
							// With no ID tag the current contact is the one removed; its name
							// comes from earlier state.
							String id = (String)parser.getTagValue("ID",parse);
							if (!id.equals("")) {
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								contactName = parent.contactManager.getDisplayName(id);
								splitName();
								this.contactId = id;
							}
							// Response 8 is used when no contact is known.
							if (this.contactId==null || this.contactId.equals("")) {
								outputText = getResponse(modeName+"/"+modeName,8);
								outputMode=10000;
								break;
							}
							else {
								outputText = getResponse(modeName+"/"+responseId,-1);
								outputText=outputText.replace("&contactname", contactName);
								outputMode=modeIdentifier;
								nextRule="confirmremovecontact";
								// The removal waits for a yes or no through the confirmation rule
								// set.
								parser.enableRuleSet(this,CONF_REM_RULE);
							}
						}
						
						if (action.equals("AddContactConf")) {
							
							// Any tag value other than the string true counts as a no.
							String rem = (String)parser.getTagValue("confirmAdd",parse);
							if (!rem.equals("true")){
								outputText = getResponse(modeName+"/"+modeName,7);
								outputText=outputText.replace("&contactname", firstName);
							}
							else{
								// Without a last name the contact is created under the first name
								// alone, capitalized.
								contactName = (lastName==null) ? firstName : firstName+" "+lastName;
								contactName = TextUtil.capitalize(contactName,true);

								// A null URI means creation failed and response 4 is used.
								Uri uri = parent.contactManager.createContact(contactName, homePhone, workPhone, cellPhone, email, street, city, state, zip, country, company, position, nickname, twittername, birthdate);
								
								if (uri==null){
									outputText = getResponse(modeName+"/"+modeName,4);
									outputText=outputText.replace("&contactname", contactName);
								}
								else{
									outputText = getResponse(modeName+"/"+responseId,-1);
									outputText=outputText.replace("&contactname", contactName);

									// The raw contact id is the text after the last slash of the
									// returned URI.
									String rawId = uri.toString();
									// The raw id gives the aggregated contact id used for the
									// refresh and the birthday key.
									rawId = rawId.substring(rawId.lastIndexOf("/")+1);
									contactId = parent.contactManager.getContactId(rawId);
									parent.contactManager.refreshContact(contactId);
									
									// The new contact becomes current, and the birthday copy
									// follows the same rule as in applyValueChange.
									currentState.setCurrentContact(contactId,rawId);
									if (birthdate==null || birthdate.toLowerCase().equals("skip")) currentState.removeValue("Contact:"+contactId+":Birthday");
									else currentState.setValue("Contact:"+contactId+":Birthday", birthdate);
									
									// requery contacts in the grammar
									reloadContacts();
								}
								outputMode=10000;
							}

							outputMode=10000;
							// Both outcomes end the dialog and turn off the rule set.
							parser.enableRuleSet(this,null);
						}
						
						if (action.equals("RemoveContactConf")) {
							
							// Deletion runs only when the tag is true and uses the contact chosen
							// earlier; either way the contact and name fields are cleared.
							String rem = (String)parser.getTagValue("confirmDelete",parse);
							if (!rem.equals("true")){
								outputText = getResponse(modeName+"/"+modeName,5);
								outputText=outputText.replace("&contactname", contactName);
							}
							else if (!parent.contactManager.deleteContact(contactId)){
								outputText = getResponse(modeName+"/"+modeName,6);
								outputText=outputText.replace("&contactname", contactName);
							}
							else {
								outputText = getResponse(modeName+"/"+responseId,-1);
								outputText=outputText.replace("&contactname", contactName);
								
								// requery contacts in the grammar
								reloadContacts();
							}
	
							// Clearing the contact id means later commands must name a contact
							// again.
							outputMode=10000;
							parser.enableRuleSet(this,null);
							contactId=null;
							contactName=null;
							firstName=null;
							lastName=null;
						}
						
						if (action.equals("DisplayContact")) {
							// An empty ID tag uses the current contact; the filter tags are stored
							// in fields so a selector pick can repeat the same filtered view.
							String id = (String)parser.getTagValue("ID",parse);
							
							// these may be empty
							displayEmail = (String)parser.getTagValue("displayEmail",parse);
							locationType = (String)parser.getTagValue("locationType",parse);
							displayAddress = (String)parser.getTagValue("displayAddress",parse);
							displayPhone = (String)parser.getTagValue("displayPhone",parse);
							locationDescription = (String)parser.getTagValue("locationDescription",parse);
							
							// The lookup follows the same ID and IDs pattern as the other contact
							// commands.
							if (id.equals("")) {
								if (this.contactId==null || this.contactId.equals("")) {
									outputText = getResponse(modeName+"/"+modeName,8);
									outputMode=10000;
									break;
								}
								else {
									id = this.contactId;
								}
							}
							else {
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								this.contactId = id;
								contactName = parent.contactManager.getDisplayName(id);
							}
							
							// The recognized text is shown before showContactDetails speaks and
							// lists.
							parent.showRecognizedText(pendingText,1);

							outputMode=0;
							// With no search mode the details are spoken and listed by this mode,
							// and the texts are cleared so the tail does not repeat them.
							showContactDetails(id, null, responseId, displayEmail, locationType, displayAddress, displayPhone, locationDescription);
							// reset the texts
							outputText="";
							pendingText="";
							
							// The history entry pairs display with the contact's name and the full
							// recognized text.
							logHistory("display "+contactName,this.recognizedText);
						}
						
						if (action.equals("ChangeValue")) {
							outputMode=0;
							outputText="";
							
							// rawValue keeps the spoken value so updateField can swap it for the
							// formatted one in the shown text.
							String id = (String)parser.getTagValue("ID",parse);
							changeItem = (String)parser.getTagValue("changeItem",parse);
							newValue = (String)parser.getTagValue("newValue",parse);
							locationType = (String)parser.getTagValue("locationType",parse); 
							// rawValue is the same string as newValue before updateField trims or
							// formats it.
							rawValue = newValue;
							
							if (!id.equals("")) {
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								this.contactId = id;
								// Response 3 is set only when a contact was named; otherwise
								// outputText stays empty unless updateField sets it.
								outputText = getResponse(modeName+"/"+responseId,3);
							}
							// Without a contact the change cannot go anywhere, so response 0 of
							// the command's group is used.
							if (this.contactId==null || this.contactId.equals("")) {
								outputText = getResponse(modeName+"/"+responseId,0);
								outputMode=10000;
								break;
							}

							contactName = parent.contactManager.getDisplayName(this.contactId);

							// updateField either writes the value and returns the reply in
							// outputText, or starts the prompt for it.
							updateField();
							
							outputText=outputText.replace("&contactname", contactName);
							pendingResponse = outputText;
						}
						
						if (action.equals("MakePriority")) {
							outputMode=0;
							outputText="";
							
							String id = (String)parser.getTagValue("ID",parse);
							// Any value other than true removes priority.
							isPriority = (String)parser.getTagValue("isPriority",parse);
							if (!id.equals("")) {
								temp = (String)parser.getTagValue("IDs",parse);
								if (!temp.equals("")) {
									lastAction=action;
									parent.showRecognizedText(pendingText,1);
									outputText = getResponse(modeName+"/"+modeName,16);
									String name = (String)parser.getTagValue("contactname",parse);
									outputText=outputText.replace("&contactname", name);
									parent.respond(outputText, 0);
									
									selectorItems = displayContactSelector(temp, "SelectContact");
									outputMode=0;
									outputText="";
									pendingText="";
									break;
								}
								this.contactId = id;
							}
							if (this.contactId==null || this.contactId.equals("")) {
								outputText = getResponse(modeName+"/"+responseId,0);
								outputMode=10000;
								break;
							}

							// Response 0 confirms making a contact priority and response 1
							// confirms removing it.
							if (isPriority.equals("true")) {
								outputText = getResponse(modeName+"/"+responseId,0);
							}
							else {
								outputText = getResponse(modeName+"/"+responseId,1);
							}
							
							contactName = parent.contactManager.getDisplayName(this.contactId);
							
							// The flag is stored before the reply is spoken.
							parent.contactManager.setPriority(this.contactId, isPriority.equals("true"));
							
							outputText=outputText.replace("&contactname", contactName);
							pendingResponse = outputText;
						}
					}
					
				}
			}
			// Only the first accepted parse is handled; the remaining ones are ignored.
			break;
		}
		
		// turn off repeated voice mode if nothing was matched
		parser.setExpectedRule(this,nextRule);
		// With no next rule the dialog grammars are turned off and the mode value becomes 10000.
		if (nextRule==null) {
			// turn off the rule set
			parser.enableRuleSet(this, null);
			outputMode=10000;
		}
		
		// dont respond at all if there's nothing parsed
		if (partial && outputMode==-1) return false;
		
		// Branches that already showed or spoke their output cleared these texts, which keeps them
		// from appearing twice.
		if (!pendingText.equals("")) parent.showRecognizedText(pendingText,1);
		if (!outputText.equals("")) {
			parent.respond(outputText, outputMode);
		}
		
		return true;
	}
	
	@Override
	public void resetGrammarsRemote() {
		// After the base reset, the three dialog grammars are disabled again; they must have
		// loaded, because their fields are used here.
		super.resetGrammarsRemote();
		
		// These grammars return to their disabled state from construction, so only an explicit
		// enableRuleSet activates them.
		confAddGrammar.setEnabled(false);
		confRemGrammar.setEnabled(false);
		contactDetailsGrammar.setEnabled(false);
	}

}

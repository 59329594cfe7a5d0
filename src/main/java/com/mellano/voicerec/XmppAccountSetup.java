/*
 * Runs a voice and touch workflow for adding, viewing, editing and deleting chat account records
 * kept in XmppAccountDatabase. A new account starts from the spoken NewXmppAccount action or the
 * "Add a new account" list entry. It then goes through a type list, a spoken account name, and
 * input steps 2 to 6 for address, password, server, port and service name. The setUsername and
 * setPassword callbacks feed those steps, keyed on currentMode, and the last step saves the
 * record. For an existing account, listItemSelected maps a tapped detail row to an input step or a
 * value editor, and updateAccount writes every field back. Each database write rebuilds the
 * account-list grammar from a template, so spoken names stay in step with the stored records.
 */
package com.mellano.voicerec;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class XmppAccountSetup extends VoiceMode {

    // grammars
    RuleGrammar accountListGrammar;
	/**
	 * Loaded disabled by the VoiceHost constructor and disabled again by resetGrammarsRemote.
	 */
	RuleGrammar newAccountGrammar;
	
	// xmpp account fields
	private String accountId;
	/**
	 * Id of the record last shown by loadAccount; a profile change reloads this same record.
	 * updateAccount keys on accountId instead.
	 */
	private String accountRowId;
    private String accountName;
    private String accountAddress;
    /**
     * Held in clear text in memory; buildDetailList shows it only through TextUtil.maskPassword.
     */
    private String password;
    private String serverAddress;
    private String serverPort;
    private String serviceName;
    /**
     * Stored as codes such as "NotifyPrompt"; buildDetailList rewrites them for display.
     */
    private String handleIncoming;
    private String readNotifyOption;
    private String contactRecordRequired;
    private String ignoreIncomingOption;
    private String readEnabled;
    
    // UI management
	private static String accountGrammarName = "com.mellano.GetNewXmppAccountName";
	private String[] accountRow;
	/**
	 * Absolute row index of the last tapped detail row, parsed from itemId.
	 */
	int selectedPosition;
	/**
	 * Difference between the absolute row index and the visible position; refreshDetails scrolls
	 * back by it.
	 */
	int positionOffset;
	/**
	 * Row count of the last detail list, set by buildDetailList.
	 */
	int detailCount;
	/**
	 * Rows from the last showAccountList. List positions index straight into it, and the extra add
	 * entry sits at index size().
	 */
	private ArrayList accountRecords;
	/**
	 * Candidate names from recognition. listItemSelected treats the last position as the retry
	 * entry.
	 */
	private ArrayList newAccountNames;
	private ArrayList accountRows;
	
	// workflow management
	private boolean addingNewAccount;
	/**
	 * Step last passed to showStep; setUsername uses it to decide which field typed text fills.
	 */
	private int currentMode;
	private ArrayList accountTypes;
	/**
	 * Chosen type label, which selects the branch in loadAccountDefaults.
	 */
	private String selectedAccountType;
	
	/**
	 * Profile rows from the last showProfiles; the positions in the profiles list index into it.
	 */
	ArrayList profileRecords;
	/**
	 * Set on each buildDetailList. When non-null, detail rows shift down by one for the profile
	 * row.
	 */
	String[] activeProfile;

    /**
     * Loads the account-list grammar first, then the main grammar with its keywords, then the name
     * grammar. Any exception is logged and stops the remaining loads.
     */
    public XmppAccountSetup(VoiceHost parent, RecognitionManager recManager) {
        super(parent, recManager);
        modeIdentifier = 10044;
        modeName = "XmppSetup";

		// Resolves to "XmppSetup/XmppSetup.jsgf".
		final String grammarFile = modeName + "/" + modeName + ".jsgf";

		try {
			reloadAccountGrammar();
			
			RuleGrammar ruleGrammar = recManager.loadGrammarFile(grammarFile, this);
			ruleGrammar.setKeywords(new String[] { 
					"xmpp", "instant", "chat"
			});
			ruleGrammars.add(ruleGrammar);

			newAccountGrammar = recManager.loadGrammarFile(modeName + "/GetNewXmppAccountName.jsgf", this);
			// Kept off until an account name is asked for.
			newAccountGrammar.setEnabled(false);
			ruleGrammars.add(newAccountGrammar);
		} 
		catch (Exception ex) {
			parent.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			parent.logError(ex);
		}
    }
	
	/**
	 * Used on the GUI side. The order of accountTypes must match the positions of the
	 * GetNewAccountType list, because listItemSelected indexes it by position.
	 */
	public XmppAccountSetup(ActivityMain activityMain, RecognitionManager recManager) {
		super(activityMain, recManager);
        modeIdentifier = 10044;
        modeName = "XmppSetup";

		// register gui mode
		recManager.registerMode(this);

		accountTypes = new ArrayList();
		accountTypes.add("Google Talk");
		accountTypes.add("Jabber Messenger");
		accountTypes.add("Other");
		
		reloadAccountGrammar();
	}
	
	// set defaults from Android account manager as best as possible
	private void loadAccountDefaults() {

		// Cleared first, so a type with no branch below starts with an empty address and password.
		accountAddress = "";
		password = "";

		// Per-account options a new record is saved with unless edited later.
		handleIncoming = "NotifyPrompt";
		readNotifyOption = "No";
		contactRecordRequired = "Yes";		
		ignoreIncomingOption = "Yes";
		readEnabled = "On";

		// set xmpp account type specific defaults
		if (selectedAccountType.equals("Google Talk")) {
			// get google account name from Android if we can
			Account[] accounts = AccountManager.get(context).getAccounts();
			// Takes the first Android account whose type is "com.google"; if there is none, the
			// address stays empty.
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					accountAddress = account.name;
					break;
				}
			}
			serverAddress = "talk.google.com";
			serverPort = "5222"; 
			serviceName = "gmail.com"; 
		}
		else if (selectedAccountType.equals("Jabber Messenger")) {
			accountAddress = "user@jabber.org";
			serverAddress = "jabber.org";
			serverPort = "5222"; 
			serviceName = "jabber.org"; 
		}
		else if (selectedAccountType.equals("Facebook Messenger")) {
			accountAddress = "facebookvanityname@chat.facebook.com";
			serverAddress = "chat.facebook.com";
			serverPort = "5222"; 
			serviceName = "chat.facebook.com"; 
		}

	}
	
	/**
	 * Returns the element after item, wrapping at the end. For [a,b,c], "c" gives index 3, which
	 * wraps to 0 and returns "a". An item not in the list gives index -1+1=0, the first element.
	 */
	public String nextListItem(String item, ArrayList items) {
		int index = items.indexOf(item) + 1;
		if (index >= items.size())
			index = 0;
		return (String)items.get(index);
	}
	
	// remove non-numeric names
	public ArrayList filterNumeric(ArrayList names) {
		
		// Keeps only strings Integer.parseInt accepts, so ["12","ab","-3"] becomes ["12","-3"].
		// Values outside int range are dropped too.
		ArrayList numericNames = new ArrayList();
		for (String name : (ArrayList<String>)names) {
			try {
				int i = Integer.parseInt(name);
			}
			catch(Exception ex) {
				// ignore
				continue;
			}
			numericNames.add(name);
		}
		return numericNames;
	}
	
	// re-initialize the grammars 
	public void reloadGrammars() {
		// Removes the old account-list grammar from ruleGrammars before rebuilding; only the
		// service context replaces accountListGrammar directly.
		if (service != null)
			ruleGrammars.remove(accountListGrammar);
		
		reloadAccountGrammar();
	}
	
	/**
	 * Step numbers: 2 address, 3 password, 4 server, 5 port, 6 service name, 24 account type. The
	 * spoken prompt index is step+5, so step 2 speaks response 7. Step 1 opens input with an empty
	 * prefill.
	 */
	public void showStep(int step) {
		
		// Recorded before any prompt opens, so the later setUsername callback fills the right
		// field.
		currentMode = step;
		String text = getResponse(modeName  + "/" + modeName, step + 5);
		parent.say(text, 0);
		if (step == 1
		// account address
		|| step == 2
		// server address
		|| step == 4
		// port
		|| step == 5
		// service name
		|| step == 6) {
			
			String preFill = "";
			if (step == 2)
				preFill = accountAddress;
			if (step == 4)
				preFill = serverAddress;
			if (step == 5)
				preFill = serverPort;
			if (step == 6)
				preFill = serviceName;
				
			// Copied into a final local so the anonymous Runnable can capture it.
			final String newPreFill = preFill;
			
			// promptInput is posted to the UI thread because showStep can run from recognition or
			// background threads.
			parent.runOnUiThread(new Runnable() {
			    public void run() {
			    	parent.promptInput(true, XmppAccountSetup.this, newPreFill);
			    }
			});
		}
		else if (step == 3) {
		    // password prompt
		    openPasswordPrompt();
		}
		else if (step == 24) {
			// present account type options
			parent.presentList(accountTypes, 7, this, "GetNewAccountType");
		}
	}
		
	/**
	 * A result below 1 means no row was deleted. The grammar is rebuilt either way, so the spoken
	 * names match the table.
	 */
	public void deleteAccount(String id) {

		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		if (db.deleteAccount(id) < 1) {
			parent.showMessage("Failed to delete Chat Account record", 2);
		}
		db.reset();
		db.close();
		
		// reload account names grammar
		reloadAccountGrammar();
	}
	
	/**
	 * Builds labels as "name - address" from columns 1 and 2 of each record, after a half-second
	 * pause following the UI refresh.
	 */
	public void showAccountList() {
	
		parent.refreshUi();
		try {
			// brief pause before presenting the list
			Thread.sleep(500);
		} 
		catch (Exception ex) { /* ignore exception */}

		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		accountRecords = db.queryAccounts("", null);
		ArrayList names = new ArrayList();
		for (String[] record : (ArrayList<String[]>)accountRecords) {
			names.add(record[1] + " - " + record[2]);
		}

		// prompt user to select account to view details of
		String prompt = getResponse((modeName  + "/" + modeName), 28);
		// Uses response 1 instead of 28 when there are no accounts.
		if (names.size() == 0)
			prompt = getResponse(modeName  + "/" + modeName, 1);
		// Appended last, so its position equals accountRecords.size(); listItemSelected checks for
		// exactly that position.
		names.add("Add a new account");
		parent.say(prompt, 0, 1);
		parent.presentList(names, 6, this, "xmppaccountNames");
	}
	
	/**
	 * Reads the first row matching id and copies columns 1 to 11 into the fields in insert order;
	 * get(0) throws when no row matches.
	 */
	public void loadAccount(String id) {

		parent.refreshUi();
		try {
			// brief pause before presenting the details
			Thread.sleep(500);
		} 
		catch (Exception ex) { /* ignore exception */}
		
		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		accountRow = (String[]) db.queryAccounts("_id = '" + id + "'", null).get(0);
		accountRowId = id;
		
		// set instance fields
		accountName = accountRow[1].replace("'", "");
		accountAddress = accountRow[2];
		password = accountRow[3];
		serverAddress = accountRow[4];
		serverPort = accountRow[5];
		serviceName = accountRow[6];
		handleIncoming = accountRow[7];
		readNotifyOption = accountRow[8];
		contactRecordRequired = accountRow[9];
		ignoreIncomingOption = accountRow[10];
		readEnabled = accountRow[11];

		// buildDetailList also refreshes activeProfile and detailCount, which later detail taps
		// depend on.
		ArrayList details = buildDetailList();
		String prompt = getResponse((modeName  + "/" + modeName), 4);
		parent.say(prompt, 0, 1);
		parent.presentList(details, 7, this, "xmppaccountDetails");
		db.close();
	}
	
	/**
	 * Inserts the current fields as a new record. On success it speaks a confirmation, shows the
	 * new record's details, and starts the follow-up thread. The id is returned as text even when
	 * the insert failed.
	 */
	public String saveNewAccount() {
		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		long id = db.insertAccount(accountName, accountAddress, 
				password, serverAddress, serverPort, serviceName, handleIncoming, readNotifyOption, contactRecordRequired,
				ignoreIncomingOption,
				readEnabled
				);

		if (id < 1) {
			parent.showMessage("Failed to create XmppAccount record", 2);
		}
		db.reset();
		db.close();
		
		reloadAccountGrammar();

		if (id >= 1) {
			String promptText = getResponse((modeName  + "/" + modeName), 27);
			parent.say(promptText, 0);
			this.loadAccount(Long.toString(id));
			
			// Run on its own thread, so the 13-second wait for login does not block the caller.
			new Thread(new Runnable() {
				public void run() {
					String prompt = getResponse(modeName  + "/" + modeName, 40);
					parent.say(prompt, 0, 1);

					try {
						// give the account time to log in
						Thread.sleep(13000);
					} 
					catch (Exception ex) { /* ignore exception */}

					// offer a follow-up command
					ArrayList items = new ArrayList();
					items.add("display my chat friends");
					// Offers one follow-up command under mode 10043.
					parent.presentListQuiet(items, 10043, true);
				}
			}).start();
		}
		
		return Long.toString(id);
	}

	public void showMessage(final String prompt) {
		// presentText must run on the UI thread, so it is posted there.
		parent.runOnUiThread(new Runnable() {
		    public void run() {
		    	parent.presentText(true, XmppAccountSetup.this, prompt);
		    }
		});
	}

	/**
	 * Writes all eleven fields to the record whose id is accountId, rebuilds the grammar, and
	 * returns the number of rows changed.
	 */
	public long updateAccount() {

		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		long updateCount = db.updateAccount(accountId,
				accountName, accountAddress, password, serverAddress,
				serverPort, serviceName, handleIncoming, readNotifyOption,
				contactRecordRequired, ignoreIncomingOption, readEnabled);

		if (updateCount < 1) {
			parent.showMessage("Failed to update Chat Account record", 2);
		}
		db.reset();
		db.close();

		reloadAccountGrammar();

		return updateCount;
	}
	
	public void clearAccounts() {
		// Only clears the default account; the grammar is not rebuilt here.
		XmppAccountDatabase db = new XmppAccountDatabase(parent);
		db.clearDefaultAccount();
		db.reset();
		db.close();		
	}
	
	/**
	 * Row order is a contract. With a profile, row 0 is the profile, then name, address, password,
	 * server, port, service, handle incoming, contact record, read enabled. listItemSelected maps
	 * those rows to detail indexes -1 to 8, so reordering here breaks editing.
	 */
	public ArrayList buildDetailList() {
		
		activeProfile = currentState.getProfile(null);
		
		ArrayList details = new ArrayList();
		
		if (activeProfile != null)
			details.add("Active Profile <i>(italic values are profile dependent)</i> : " + activeProfile[1]);

		details.add("AccountName : " + accountName);
		details.add("Account Address : " + accountAddress);
		details.add("Password : " + TextUtil.maskPassword(password));
		details.add("Server Address : " + serverAddress);
		details.add("Port : " + serverPort);
		details.add("Service Name : " + serviceName);
		
		String handleIncomingDisplay = handleIncoming;
		// For example, "SpeakSoftlyPrompt" shows as "Whisper and Prompt" and "NotifyPrompt" as
		// "Notify and Prompt".
		if (handleIncomingDisplay.startsWith("SpeakSoftly"))
			handleIncomingDisplay = handleIncomingDisplay.replace("SpeakSoftly", "Whisper");

		if (handleIncomingDisplay.endsWith("Prompt"))
			handleIncomingDisplay = handleIncomingDisplay.replace("Prompt", " and Prompt");
		
		details.add("<i>Handle Incoming</i> : " + handleIncomingDisplay);
		details.add("<i>Contact Record Required</i> : " + contactRecordRequired);
		details.add("<i>Read Enabled</i> : " + readEnabled);
		
		detailCount = details.size();
		
		return details;
	}
	
	public void showProfiles() {
		// Column 0 is the profile id and column 1 is the display name.
		profileRecords = currentState.getProfiles();
		ArrayList names = new ArrayList();
		for (String[] record : (ArrayList<String[]>)profileRecords) {
			names.add(record[1]);
		}
		String prompt2 = getResponse((modeName  + "/" + modeName), 38);	
		parent.say(prompt2, 0);
		parent.presentList(names, 6, this, "profiles");	
	}
	
	public void refreshDetails() {
		// Scrolls by the stored offset over detailCount + 1 rows before the list is rebuilt.
		parent.scrollTo(positionOffset, detailCount + 1);
		ArrayList details = buildDetailList();
		parent.presentList(details, 7, this, "xmppaccountDetails");
	}

	public void openPasswordPrompt() {
		// The password step uses this instead of promptInput.
		parent.enterMode(true, this);
	}
	
	
	/**
	 * Splices one alternative per stored account into the template at the marker "insertNames".
	 * The template must contain that marker, or indexOf gives -1 and substring throws.
	 */
	public void reloadAccountGrammar() {
	    StringBuffer contents = new StringBuffer();

		try {
		
			InputStream input = getAssets()
					.open(modeName + "/XmppAccountListTemplate.jsgf");
			InputStreamReader converter = new InputStreamReader(input);
			BufferedReader stdin = new BufferedReader(converter, 1024);
			String line = stdin.readLine();
			while (line != null) {
				contents.append(line).append("\n");
				line = stdin.readLine();
			}
		} catch (Exception ex) {
			// ignore
		}
			
		XmppAccountDatabase db = null;
		// parent or service must be non-null here; when both are set, the service-backed database
		// wins.
		if (parent != null) {
			db = new XmppAccountDatabase(parent);
		}
		if (service != null)
			db = new XmppAccountDatabase(service);

		accountRows = db.queryAccounts("", null);
		db.close();

		String grammarTemplate = contents.toString();

		StringBuffer tagBuffer = new StringBuffer();
		
		String rule;
		Vector usedNames = new Vector();
		
		// Skips rows with a null id or name and lowercases and normalizes each name. Empty and
		// duplicate names are dropped, so the first record with a given name wins. Each kept name
		// becomes ( quoted name ) { this.xmppID = "id"; } and alternatives are joined with " | ".
		for (String[] picture : (ArrayList<String[]>)accountRows) {
			
			if (picture[0] == null || picture[1] == null)
				continue;

			rule = picture[1].toLowerCase();
			
			rule = TextUtil.normalizeName(rule);

			if (rule.equals("") || usedNames.contains(rule))
				continue;
			
			if (tagBuffer.length() > 0)
				tagBuffer.append(" | ");
			
			tagBuffer.append("( ");
			tagBuffer.append(TextUtil.quoteName(rule));
			tagBuffer.append(" ) { this.xmppID = \"").append(
					picture[0]).append("\"; } ");
			usedNames.add(rule);
		}
		// "dummy" keeps the rule body non-empty when there are no usable accounts.
		if (tagBuffer.length() == 0) {
			tagBuffer.append("dummy");
		}				
		
		int index = grammarTemplate.indexOf("insertNames");
		
		StringBuffer grammarBuffer = new StringBuffer();
		String grammarLoad = grammarBuffer.append(grammarTemplate.substring(0, index)).append(
				tagBuffer.toString()).append(
				grammarTemplate.substring(index+"insertNames".length())
				).toString();
		
		if (service != null) {
			// On a load failure, accountListGrammar is set to null and the generated text is
			// logged for inspection.
			try {
				accountListGrammar = 
						parser.loadGrammarFromText("XmppAccountList.jsgf",
								grammarLoad, this);
				accountListGrammar.setKeywords(new String[] { });
			} catch (Exception ex) {
				println("Failed to load grammar for XmppAccount List");
				service.logError(ex);
				accountListGrammar = null;
				service.logMessage(grammarLoad);
			}
		}
		else {
			// Outside the service, the grammar text is sent for a remote load with no keywords.
			parser.loadRemoteGrammarWithName("XmppAccountList.jsgf", grammarLoad, this, new String[]{});
		}
	}
	
	@Override
	public boolean listItemLongSelected(String listName, String itemId,
			int position) {

		// Uses the row text before " : " as the setting key. For example, "<i>Handle Incoming</i>
		// : Notify and Prompt" gives "Handle Incoming". Help is then looked up under
		// SettingsHelp/XmppAccountDetails/<key>.
		if (listName.startsWith("xmppaccountDetails")) {

			String newValue = "";
			String help = "";
			String settingName = "";
			try {
				// itemId carries the absolute row index as text.
				int selectedPosition = Integer.parseInt(itemId);
				newValue = parent.getItemText(selectedPosition);
				String text = newValue;
				String key; // portion before the setting value	
				if (text.indexOf(" : ") >= 0)
					key = text.substring(0, text.indexOf(" : "));
				else 
					key = text;
				
				if (key.startsWith("Active Profile"))
					key = "Active Profile";
				
				key = key.replace("<i>", "").replace("</i>", "").replace("<b>", "").replace("</b>", "");
				// Slashes become commas in the help lookup key.
				key = key.replace("/", ",");
				
				if (key.endsWith("..."))
					key = key.replace("...", "");

				settingName = key;

				String ttsName = "SettingsHelp/XmppAccountDetails/" + key;
				help = getResponse(ttsName, -2);
				help = "<font color=\"#777777\">"
						+ help + "<br></font>";

				if (help.startsWith("Undefined"))
					help = "";
				
				parent.showSettingHelp(this, listName, itemId, position, settingName, help);

				return true;
			} 
			catch (Exception ex) {
				// Any failure is logged, and the method returns false so the long press is not
				// treated as handled.
				if (parent.db.isDebug())
					parent.logError(ex);
				else
					println("Exception long pressing setting: position: "
							+ Integer.toString(position) + " newValue: " + newValue);
			}
		}
		
		return false;
	}
	
	@Override
	public void listItemSelected(String listName, String itemId, int position) {
	
		if (listName.equals("profiles")) {
			// change profile
			String[] profileRow = (String[])profileRecords.get(position);
			String profileId = profileRow[0];
			parent.db.setActiveProfile(profileId, false);
			loadAccount(accountRowId);
		}
		else if (listName.equals("xmppaccountNames")) {
			
			// The add entry is the one past the last record.
			if (position == accountRecords.size()) {
				// add new account selected
				addingNewAccount = true;
				showStep(24);
				return;
			}
			
			String[] accountRecord = (String[])accountRecords.get(position);
			// An itemId of "delete" marks a delete request. The prompt takes the name before the
			// record is removed.
			if (itemId.equals("delete")) {
				String prompt = getResponse(modeName  + "/" + modeName, 5).replace("&xmppaccountName", accountRecord[1]);
				deleteAccount(accountRecord[0]);
				parent.say(prompt, 10000);
			}
			else {
				accountId = accountRecord[0];
				loadAccount(accountId);		
			}
		}
		else if (listName.equals("GetNewAccountType")) {
			// The type label also serves as the initial account name. Defaults are loaded, then
			// the parser waits for the spoken name.
			accountName = ((String)accountTypes.get(position)).replace("'", "");
			selectedAccountType = accountName;
			loadAccountDefaults();
			parser.setExpectedGrammar(this, accountGrammarName);
			parser.setExpectedRuleName(this, "GetNewXmppAccountName");
			String itemId2 = getResponse(modeName  + "/" + modeName, 0);
			parent.say(itemId2, modeIdentifier);
		}
		else if (listName.equals("GetNewXmppAccountName")) {
			
			// add a new account
			if (position != newAccountNames.size() - 1) {
				accountName = ((String)newAccountNames.get(position)).replace("'", "");
				showStep(2);
			}
			else {
				// try again
				parser.setExpectedGrammar(this, accountGrammarName);
				parser.setExpectedRuleName(this, listName);
				int mode = modeIdentifier;
				itemId = getResponse(modeName  + "/" + modeName, 0);
				parent.say(itemId, mode);
			}
		}
		else if (listName
				.startsWith("xmppaccountDetails")) {

			String value = "";
			String valueDisplay = "";
			String settingKey; // list name without the new value
			
			// The list name can carry a new value and display text, as in
			// "xmppaccountDetails>NEWVAL>SpeakSoftlyPrompt>NEWDISPVAL>Whisper and Prompt". The
			// display part is cut off first, then the value; 12 and 8 are the marker lengths.
			int startIndex = listName.indexOf(">NEWDISPVAL>");
			if (startIndex > 0) {
				valueDisplay = listName.substring(startIndex + 12);
				listName = listName.substring(0, startIndex);
			}
				
			startIndex = listName.indexOf(">NEWVAL>");
			if (startIndex > 0) {
				value = listName.substring(startIndex + 8);
				settingKey = listName.substring(0, startIndex);
			}
			else {
				settingKey = listName;
			}
			
			// Tapping a detail row means editing a saved record, so the input callbacks save
			// instead of advancing.
			addingNewAccount = false;
			
			try {
				selectedPosition = Integer.parseInt(itemId);
				positionOffset = selectedPosition - position;
				int newPosition = selectedPosition;

				String text = parent.getItemText(newPosition);

				// Row text must contain " : "; otherwise the exception is swallowed below and
				// nothing happens.
				String key = text.substring(0, text.indexOf(" : ")); // portion before the setting value
				String currentValue = text.substring(text.indexOf(" : ") + 3);

				// check for a new display value
				if (!valueDisplay.equals(""))
					text = key + " : " + valueDisplay;
				
				// With a profile row, tapping row 0 gives -1 and each field row shifts down by
				// one.
				int detailIndex = selectedPosition;
				if (activeProfile != null)
					detailIndex--;
				
				if (detailIndex == -1) {
					
					// change profile
					new Thread(new Runnable() {
						public void run() {
							parent.refreshUi();
							try {
								// brief pause before presenting the profiles
								Thread.sleep(500);
							} 
							catch (Exception ex) { /* ignore exception */}
							showProfiles();
						}
					}).start();
				}
				else if (detailIndex == 0) {
					// account name: nothing to edit
				}
				else if (detailIndex == 1 // account address
				|| detailIndex == 2 // password
				|| detailIndex == 3 // server address
				|| detailIndex == 4 // port
				|| detailIndex == 5) { // service name
					// Maps row to step: address 1 goes to step 2, password 2 to 3, server 3 to 4,
					// port 4 to 5, service 5 to 6.
					detailIndex++;
					showStep(detailIndex);
				} 
				else if (detailIndex == 6) {
					// handle incoming
					if (value.equals("")) {
						parent.editSetting(this, settingKey, itemId,
								position, key, PromptIds.HANDLE_INCOMING_VALUES, PromptIds.HANDLE_INCOMING_LABELS,
								currentValue);	
					}
					else {
						handleIncoming = value;
						updateAccount();
						parent.updateSettingText(selectedPosition, text);
					}
				}
				else if (detailIndex == 7) {
					// contactRecordRequired
					if (value.equals("")) {
						parent.editSetting(this, settingKey, itemId,
								position, key, PromptIds.YES_NO_VALUES, PromptIds.YES_NO_VALUES,
								currentValue);	
					}
					else {
						contactRecordRequired = value;
						updateAccount();
						parent.updateSettingText(selectedPosition, text);
					}					
				}
				else if (detailIndex == 8) {
					// read enabled
					if (value.equals("")) {
						parent.editSetting(this, settingKey, itemId,
								position, key, PromptIds.ON_OFF_VALUES, PromptIds.ON_OFF_VALUES,
								currentValue);	
					}
					else {
						readEnabled = value;
						updateAccount();
						parent.updateSettingText(selectedPosition, text);
					}						
				}
			} 
			catch (Exception ex) {
				// ignore
			}
		}
	}
	
	/**
	 * Handles the first parse that passes checkRuleParse and has a known action or the name rule.
	 * It then clears the parser expectations and speaks any prompt. Returns false only when
	 * rejected and no handler ran.
	 */
	@Override
	public boolean processParseResults(String recognized,
			Vector ruleParsers, boolean rejected) {
		
	    boolean speechHandled = false;

		int promptMode = modeIdentifier;

		if (rejected) {
			// -1 stays only if no handler below runs.
			promptMode = -1;
		}

	    String prompt = "I'm sorry can you say that again?";
	    String target = "";
		
		Iterator<?> iter = ruleParsers.iterator();
		while (iter.hasNext()) {

			RuleParse ruleParse = (RuleParse) iter.next();

			// check expected rules
			if (!checkRuleParse(ruleParse))
				continue;

			String component = ruleParse.getRuleName()
					.getSimpleRuleName();

			String action = (String) parser.getParseValue("action", ruleParse);
			
			if (action.equalsIgnoreCase("NewXmppAccount")) {
				
				addingNewAccount = true;
				parent.showMessage(recognized, 1);

				promptMode = 0;
				prompt = "";
				showStep(24);
				break;
			}

			if (component.equals("GetNewXmppAccountName")) {
				prompt = "";
				
				target = (String)parser.getParseValue("newXmppAccountName", ruleParse);
				// "cancel" resets the grammars, clears the name, and speaks response 3 under mode
				// 10000.
				if (target.equals("cancel")) {
					prompt = getResponse(modeName  + "/" + modeName, 3);
					resetGrammars();
					accountName = null;
					promptMode = 10000;
				}
				else {
					// Shows candidate names as a list named after the rule, so a tap reaches the
					// GetNewXmppAccountName branch of listItemSelected. The raw pendingNames are
					// used when extraction returns null.
					newAccountNames = TextUtil.extractNames(parent.pendingNames);
					promptMode = 0;
					String namePrompt = getResponse(modeName  + "/" + modeName, 2);
					parser.setExpectedGrammar(this,
							null);
					parent.say(namePrompt, 0);
					
					if (newAccountNames == null)
						newAccountNames = parent.pendingNames;
					
					parent.pendingRetry = true;
					addTryAgainMsg(newAccountNames);
					parent.presentList(newAccountNames, 6, this, component);								
				}
				break;
			}
			else if (action.equalsIgnoreCase("ListXmppAccounts")) {
				parent.showMessage(recognized, 1);
				
				showAccountList();
				
				promptMode = 0;
				prompt = "";
				break;
			}
		}
		
		if (parent != null) {
			// Expectations are cleared after every batch; list handlers set them again when a name
			// is awaited.
			parser.setExpectedRuleName(this, null);
			parser.setExpectedGrammar(this, null);
		}
		// True when not rejected, or when a handler changed promptMode away from -1.
		if (!rejected || promptMode != -1) {

			if (!"".equals("") && parent != null)
				parent.showMessage(
						"",
						1);
			if (!prompt.equals("")) {
				if (parent != null)
					parent.say(prompt, promptMode);
				// In the service context the prompt is spoken through the recognizer instead.
				if (service != null)
					service.recognizer.speak(prompt, 0, this);
			}

			speechHandled = true;
		}

		return speechHandled;
	}
	
	@Override
	public void resetGrammarsRemote() {
	    super.resetGrammarsRemote();
		// The base reset runs first; the name grammar is then turned off again.
		newAccountGrammar.setEnabled(false);   	
	}
	
	@Override
	public void setEditCancel(String promptType) {
	}

	@Override
	public void setEdittext(String newName) {
	}
	
	@Override
	public void setPassword(String newValue) {
		
		// An empty value means the prompt was cancelled, so no field changes.
		if (newValue.equals("")) {
			// cancelled
			return;
		}
		
		password = newValue;
		
		// A new account moves on to step 4; an existing one is saved and redisplayed.
		if (addingNewAccount)
			showStep(4);
		else {
			updateAccount();
			refreshDetails();
		}
	}

	@Override
	public void setUsername(String newValue) {

		// Step 3 is the password and arrives through setPassword, so the chain runs 2, then 3 via
		// setPassword, then 4, 5, 6. Step 6 saves a new account.
		if (currentMode == 2) {
			accountAddress = newValue;
			
			if (addingNewAccount)
				showStep(3);
			else {
				updateAccount();
				refreshDetails();
			}
		}
		else if (currentMode == 4) {
			serverAddress = newValue;
			if (addingNewAccount)
				showStep(5);
			else {
				updateAccount();
				refreshDetails();
			}
		}
		else if (currentMode == 5) {
			serverPort = newValue;
			if (addingNewAccount)
				showStep(6);
			else {
				updateAccount();
				refreshDetails();
			}
		}
		else if (currentMode == 6) {
			serviceName = newValue;
			if (addingNewAccount)
				accountId = saveNewAccount();
			else {
				updateAccount();
				refreshDetails();
			}
		}
	}

}

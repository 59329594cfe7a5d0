/*
 * Runs a voice-and-list dialogue for viewing, adding, editing and deleting stored e-mail accounts,
 * and for holding or releasing incoming messages per channel. Spoken commands reach
 * processParseResults, which starts the add flow, lists accounts or sets message holds. List taps
 * reach listItemSelected, and typed text reaches setUsername, setPassword, setEdittext and
 * setEditCancel. Adding is a chain of numbered steps: promptStep records the step and shows the
 * matching input, and each handler stores the value and calls promptStep with the next number
 * until createAccount writes the row. The account's settings live in instance fields that
 * loadAccount fills from a database row and that createAccount and updateAccount write back, each
 * followed by a sync and a rebuild of the account-name grammar.
 */
package com.mellano.voicerec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * 
 * Voice mode for listing, adding and editing e-mail accounts and for
 * holding or releasing incoming messages.
 *
 */
public class EmailSetupMode extends VoiceModeHandler {

	/**
	 * Rule class handed to the parser when the mode waits for a spoken account name;
	 * listItemSelected sets it together with the GetNewEmailAccountName rule, and
	 * processParseResults clears both after each utterance.
	 */
	private static String newAccountRuleClass = "com.mellano.GetNewEmailAccountName";

 	private String realName ;    
 	private String checkInterval;
	private String signature;
	/**
	 * Number of the dialogue step last shown by promptStep; the text and edit callbacks branch on
	 * it to decide which field a value belongs to and which step comes next.
	 */
	private int step;
	/**
	 * True while a new account is being built step by step, so callbacks move on to the next step
	 * instead of saving. Set by the spoken add command or the add row, cleared by any tap on a
	 * detail row.
	 */
	private boolean addingAccount;

	/**
	 * Rows read each time the name grammar is built; they are the source of its alternatives.
	 */
	private ArrayList accountRecords; 
	/**
	 * Rows shown by listAccounts, in display order; a list position indexes this list directly,
	 * and position accountRows.size() is the trailing add row.
	 */
	private ArrayList accountRows;
	private String[] accountRow;
	/**
	 * Spoken-name candidates offered while adding; the last entry is the try-again item, so
	 * selecting index size()-1 asks for the name again.
	 */
	private ArrayList accountNameCandidates;
	/**
	 * Set to 6 by buildDetailList; subtracted from an adjusted detail row to get the promptStep
	 * number for the server rows.
	 */
	private int stepOffset;
	/**
	 * Id of the row that updateAccount writes; set when an account is picked from the list or from
	 * the value createAccount returns.
	 */
	private String pendingAccountId;

	RuleGrammar accountListGrammar;

 	/**
 	 * Absolute list position of the last tapped detail row, parsed from the select value.
 	 */
 	int selectedPosition;
 	/**
 	 * Difference between that absolute position and the visible position; refreshDetails passes it
 	 * back to setListPosition so the redrawn list keeps its scroll.
 	 */
 	int positionOffset;
	/**
	 * Row count of the last built detail list; the last row is always the connection log.
	 */
	int detailCount;
	ArrayList profiles;
	/**
	 * Active profile row from currentState, or null; when set, the detail list gains a leading row
	 * and every detail position shifts by one.
	 */
	String[] activeProfile;
	/**
	 * Id of the account shown in the details; used for the log keys and to reload after a profile
	 * change.
	 */
	private String currentAccountId;
 
	/**
	 * Editable settings of the current account. loadAccount fills them from row columns 1 to 20,
	 * applyAccountTypeDefaults presets them for a new account, and insertAccount and updateAccount
	 * take them in that same order.
	 */
	private String accountName;
	private String emailAddress;
	private String password;
	private String serverType;
	private String username;
	private String incomingServer;
	private String securityType;
	private String incomingPort;
	private String accountType;
	private String outgoingServer;
	private String outgoingSecurity;
	private String outgoingPort;
	private String incomingHandling;
	private String outgoingDefault;
	private String contactRequired;
	private String markRead;
	private String readEnabled;
	
	/**
	 * Choices offered by promptStep; a selected list index is read back from the same list, so the
	 * order here is the order on screen.
	 */
	private ArrayList accountTypes;
	private ArrayList serverTypes;
	private ArrayList securityTypes;

 	private ArrayList checkIntervals;

	RuleGrammar newAccountNameGrammar;
    
	/**
	 * Constructor used with a recognizer manager: it builds the account-name grammar first, then
	 * loads the mode grammar with its keywords and the account-name grammar. A load failure is
	 * logged and the grammars after the failing one are not added.
	 */
	public EmailSetupMode(RecognizerManager ea, RecognitionManager rm) {
		super(ea, rm);
		modeIdentifier = 10033;
		modeName = "EmailSetup";
		try {
			buildAccountListGrammar();

			RuleGrammar rg = rm.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
			rg.setKeywords(new String[]{"email","e-mail","mail","emails","account","accounts","hold","release","resume","continue","text","texts","sms","message","messages"});
			ruleGrammars.add(rg);
			
			// New Account Name
			newAccountNameGrammar = rm.loadGrammarFile(modeName+"/"+"GetNewEmailAccountName.jsgf", this);
			// Starts disabled; resetGrammarsRemote disables it again after every remote reset.
			newAccountNameGrammar.setEnabled(false);
			ruleGrammars.add(newAccountNameGrammar);
			
		} catch (Exception e) {
			ea.logError("Failed to load grammar: "+modeName+".jsgf");
			ea.logException(e);
		}		

	}
	
	/**
	 * Constructor used with the activity: registers the mode, fills the option lists used by the
	 * list steps and builds the account-name grammar.
	 */
	public EmailSetupMode(ActivityMain ea, RecognitionManager rm) {
		super(ea, rm);
		modeIdentifier = 10033;
		modeName = "EmailSetup";
		
		
		rm.registerMode(this);
		
		accountTypes = new ArrayList();
		accountTypes.add("Gmail");
		accountTypes.add("Yahoo Mail");
		accountTypes.add("Exchange");
		accountTypes.add("Other");
		
		serverTypes = new ArrayList();
		serverTypes.add("IMAP");
		serverTypes.add("POP3");
		
		securityTypes = new ArrayList();
		securityTypes.add("None");
		securityTypes.add("SSL");
		securityTypes.add("TLS");
			 	
		checkIntervals = new ArrayList();
		checkIntervals.add("1 minute");
		checkIntervals.add("2 minutes");
		checkIntervals.add("5 minutes");
		checkIntervals.add("10 minutes");
		checkIntervals.add("30 minutes");
		checkIntervals.add("60 minutes");
		
		
		buildAccountListGrammar();
	}
	
	/**
	 * Presets a new account from accountType, which must already be set, since a null type throws
	 * on the first equals. User fields are blanked, the handling flags get fixed defaults, and
	 * each known type gets its own servers, security and ports; any other type, such as "Other",
	 * gets POP3, blank hosts and ports 110 and 25 for the user to fill in.
	 */
	private void applyAccountTypeDefaults()  {
		
		realName ="";    
		signature = "";
		emailAddress = "";
		password = "";
		incomingHandling = "NotifyPrompt";
		outgoingDefault = "No";
		contactRequired = "Yes";
		markRead = "Yes";
		readEnabled = "On";
	 	checkInterval="5 minutes";
	
		if (accountType.equals("Gmail")) {
			serverType = "IMAP";
			username = "";
			incomingServer = "imap.gmail.com";
			securityType = "SSL";
			incomingPort = "993";
			outgoingServer = "smtp.gmail.com";
			outgoingSecurity = "TLS";
			outgoingPort = "465";
		} else if (accountType.equals("Yahoo Mail")) {
			serverType = "IMAP";
			username = "";
			incomingServer = "imap.mail.yahoo.com";
			securityType = "SSL";
			incomingPort = "993";
			outgoingServer = "smtp.mail.yahoo.com";
			outgoingSecurity = "SSL";
			outgoingPort = "465";
		} else if (accountType.equals("Hotmail")) {
			serverType = "POP3";
			username = "";
			incomingServer = "pop3.live.com";
			securityType = "SSL";
			incomingPort = "995";
			outgoingServer = "smtp.live.com";
			outgoingSecurity = "TLS";
			outgoingPort = "587";
		} else if (accountType.equals("AOL")) {
			serverType = "IMAP";
			username = "";
			incomingServer = "imap.aol.com";
			securityType = "SSL";
			incomingPort = "143";
			outgoingServer = "smtp.aol.com";
			outgoingSecurity = "TLS";
			outgoingPort = "587";
		} else if (accountType.equals("Exchange")) {
			// Every server field stays blank; the add flow asks for a server address at step 7 and
			// a domain at step 11, stored in incomingServer and outgoingServer.
			serverType = "EXCHANGE";
			username = "";
			incomingServer = "";
			securityType = "";
			incomingPort = "";
			outgoingServer = "";
			outgoingSecurity = "";
			outgoingPort = "";
		} else {
			serverType = "POP3";
			username = "";
			incomingServer = "";
			securityType = "";
			incomingPort = "110";
			outgoingServer = "";
			outgoingSecurity = "";
			outgoingPort = "25";
		}

	}
	
	/**
	 * Returns the entry after currentValue, wrapping to the first. With ["IMAP","POP3"], "POP3"
	 * gives index 2, reset to 0, so "IMAP"; a value not in the list gives indexOf -1, so index 0.
	 * An empty list throws.
	 */
	public String nextOption(String currentValue, ArrayList values) {
		String next = null;
		int nextIndex = values.indexOf(currentValue)+1;
		if (nextIndex>=values.size()) nextIndex = 0;
		next = (String) values.get(nextIndex);
		return next;
	}
	
	/**
	 * Keeps, in order, the strings Integer.parseInt accepts: ["993","abc","25"] gives
	 * ["993","25"]. Null or out-of-range entries throw inside the try and are dropped.
	 */
	public ArrayList filterNumeric(ArrayList values) {
		ArrayList result = new ArrayList();
		Iterator i = values.iterator();
		while (i.hasNext()) {
			String value = (String) i.next();
			try {
				Integer.parseInt(value);
				result.add(value);
			} catch (Exception e) {
				
			}
		}
		return result;
	}
	
	/**
	 * Rebuilds the account-name grammar; with a service, the old grammar object is first removed
	 * from ruleGrammars.
	 */
	public void refreshAccountList() {
		
		if (service!=null) {
		
			ruleGrammars.remove(accountListGrammar);
		}
		
		buildAccountListGrammar();
	}
	
	/**
	 * Shows the prompt for a dialogue step and the input it needs, storing the number for the
	 * callbacks. The prompt index is step+5, so step 1 uses response 6. Exchange accounts get
	 * responses 37 and 36 at steps 7 and 11, which hold the server address and the domain.
	 */
	public void promptStep(int step) {
		this.step = step;
		
		String prompt = getResponse(modeName+"/"+modeName, step+5);
		
		if (accountType!=null && accountType.equals("Exchange") && step==7) {
			prompt = getResponse(modeName+"/"+modeName, 37);
		}
		
		if (accountType!=null && accountType.equals("Exchange") && step==11) {
			prompt = getResponse(modeName+"/"+modeName, 36);
		}
		
		parent.showPrompt(prompt,0);
		
		// Text steps are 1 real name, 2 address, 4 signature, 6 username, 7 incoming server, 9
		// incoming port, 11 outgoing server and 13 outgoing port. Each opens text input prefilled
		// with the current field, except step 4, which opens the editor with the signature.
		if (step==1 ||
			step==2 ||
			step==4 ||
			step==6 ||
			step==7 ||
			step==9 ||
			step==11 ||
			step==13) {
			String value = "";
			if (step==1) value = realName;
			if (step==2) value = emailAddress;
			if (step==4) {
				showDetailOnUi(signature);
			} else {
				if (step==6) value = username;
				if (step==7) value = incomingServer;
				if (step==9) value = incomingPort;
				if (step==11) value = outgoingServer;
				if (step==13) value = outgoingPort;
				
				// Holds whichever field the step chose, not only the port; the final copy is
				// needed by the anonymous Runnable that runs on the UI thread.
				final String outgoingPortValue = value;
	            parent.runOnUiThread(new Runnable() {
	                public void run()
	                { 
	                	parent.showTextInput(true, EmailSetupMode.this, outgoingPortValue);
	                }
	                });
			}
			
		} else if (step==3) {
			// Step 3 collects the password; setPassword stores it and moves to step 4 while
			// adding.
			showNameEntry();
		} else if (step==24) {

			// Step 24 starts the add flow with the account type list; its selection arrives as
			// GetNewAccountType in listItemSelected.
			parent.showList(accountTypes,7,this,"GetNewAccountType");
		
		} else if (step==5) {	
			// POP3 or IMAP
			parent.showList(serverTypes,7,this,"GetServerType");
		} else if (step==8) {		
			// TLS, SSL or none
			parent.showList(securityTypes,7,this,"GetSecurityType");
		} else if (step==10) {	
			// The selection arrives as GetCheckEveryPOP and is stored in checkInterval.
			parent.showList(this.checkIntervals,7,this,"GetCheckEveryPOP");
		} else if (step==12) {	
			// TLS, SSL or none
			parent.showList(securityTypes,7,this,"GetOGSecurityType");
		}

	}
	
	/**
	 * Deletes one account row by id. A failed delete only shows a message; the sync and the
	 * grammar rebuild still run.
	 */
	public void deleteAccount(String id) {
		EmailAccountDb eadb = new EmailAccountDb(parent);
		int deleted = eadb.deleteAccount(id);
		
		if (deleted<1) {
			parent.showMessage("Failed to delete EmailAccount record",2);
		}
		
		eadb.syncAccounts();
		eadb.close();
		
		this.buildAccountListGrammar();
		
	}
	
	
	/**
	 * Shows every stored account as "name - address" in query order, followed by an add row at
	 * index accountRows.size(). The display is reset and the thread sleeps half a second before
	 * the list is read and shown. With no accounts, the prompt switches to response 1 and only the
	 * add row appears.
	 */
	public void listAccounts() {
		
		parent.resetListDisplay();
        try {Thread.sleep(500);} catch (Exception e) {}
		
		EmailAccountDb eadb = new EmailAccountDb(parent);
		
		// An empty selection queries all rows; the result is kept so list positions can be mapped
		// back to rows and ids.
		accountRows = eadb.query("",null);
		
		ArrayList displayValues = new ArrayList();
    	Iterator i = accountRows.iterator();
    	while (i.hasNext()) {
			String[] rowValues = (String[])i.next();
			displayValues.add(rowValues[1]+" - "+rowValues[2]);
    	}
    	
		String prompt =  getResponse(modeName+"/"+modeName, 28);
		
		if (displayValues.size() == 0) {
			prompt = getResponse(modeName+"/"+modeName, 1);
		}
    	
		String addAccount = "Add a new account";
		displayValues.add(addAccount);
   	 	parent.showPromptWithTryAgain(prompt, 0, 1);
		parent.showList(displayValues, 6, this, "emailaccountNames");
		
		
	}
	
	/**
	 * Loads one account into the fields and shows its detail list. The query must return a row,
	 * because an unknown id makes rows.get(0) throw. Column 0 is the id, and columns 1 to 20
	 * follow the argument order of insertAccount and updateAccount.
	 */
	public void loadAccount(String id) {
		
		parent.resetListDisplay();
        try {Thread.sleep(500);} catch (Exception e) {}
		
    	EmailAccountDb eadb = new EmailAccountDb(parent);
    	
    	ArrayList rows =   eadb.query("_id = '"+id+"'",null);    
    	accountRow = (String[]) rows.get(0);		
    	
    	// Copy local values from the EmailAccount record
		this.currentAccountId = id;
		// Single quotes are stripped from the name, as with names picked from the candidate and
		// type lists.
		this.accountName = accountRow[1].replace("'","");
		this.emailAddress = accountRow[2];
		this.password = accountRow[3];
		this.serverType = accountRow[4];
		this.username = accountRow[5];
		this.incomingServer = accountRow[6];
		this.securityType = accountRow[7];
		this.incomingPort = accountRow[8];
		this.accountType = accountRow[9];
		this.outgoingServer = accountRow[10];
		this.outgoingSecurity = accountRow[11];
		this.outgoingPort= accountRow[12];
		this.incomingHandling = accountRow[13];
		this.outgoingDefault = accountRow[14];
		this.contactRequired = accountRow[15];
		this.markRead = accountRow[16];
		this.readEnabled = accountRow[17];
		this.checkInterval=accountRow[18];
		this.realName = accountRow[19];
		this.signature = accountRow[20];
    	
    	ArrayList displayValues = this.buildDetailList();
    	    	
    	String prompt = getResponse(modeName+"/"+modeName, 4);
   	 	parent.showPromptWithTryAgain(prompt, 0, 1);
		parent.showList(displayValues, 7, this, "emailaccountDetails");
		
		eadb.close();
		
	}
	
	/**
	 * Inserts the current fields as a new row and returns its id as text. If the id is below 1, a
	 * message is shown, nothing is loaded, and that failing value is still returned. On success
	 * the grammar is rebuilt first, then the new row is loaded so its details show. Callers store
	 * the return in pendingAccountId so that later edits update this row.
	 */
	public String createAccount() {
		
    	EmailAccountDb eadb = new EmailAccountDb(parent);
    	
    	long result = (long) eadb.insertAccount(accountName, emailAddress, password, serverType, username, incomingServer, securityType, incomingPort, accountType, outgoingServer, 
    			outgoingSecurity, outgoingPort, incomingHandling, outgoingDefault, contactRequired, markRead, readEnabled, checkInterval, realName, signature);

    	if (result<1) {
			parent.showMessage("Failed to create EmailAccount record",2);
    	}
    	 
    	eadb.syncAccounts();
 
    	eadb.close();
    	
    	// Refresh the account list
    	buildAccountListGrammar();
    	
    	if (result>=1) {
        	String prompt = getResponse(modeName+"/"+modeName, 27);
        	parent.showPrompt(prompt, 0);
    		loadAccount(Long.toString(result));    		
    	
    	}
    	
    	return Long.toString(result);

	}
	
	/**
	 * Returns the label part up to and including the last " : ": "Port : 993" gives "Port : ".
	 * With no separator, lastIndexOf gives -1, so the first two characters are returned, and a
	 * string shorter than two throws.
	 */
	public String getDetailPrefix(String detailValue) {
		String result = detailValue.substring(0, detailValue.lastIndexOf(" : ")+3);
		return result;
	}
	
	/**
	 * Writes all current fields to the row named by pendingAccountId, not currentAccountId; a
	 * result below 1 shows a failure message. The sync and the grammar rebuild follow either way,
	 * and the result is returned.
	 */
	public long updateAccount()  {
		
    	EmailAccountDb eadb = new EmailAccountDb(parent);
    	
    	long accountId = eadb.updateAccount(pendingAccountId, accountName, emailAddress, password, serverType, username, incomingServer, securityType, incomingPort, accountType, outgoingServer, 
    			outgoingSecurity, outgoingPort, incomingHandling, outgoingDefault, contactRequired, markRead, readEnabled, checkInterval, realName, signature);

    	if (accountId<1) {
			parent.showMessage("Failed to update EmailAccount record",2);
    	}
    	
    	eadb.syncAccounts();
    	eadb.close();
    	
    	// Refresh the account list
    	buildAccountListGrammar();
    	
    	
    	return accountId;
    	
	}
	
	/**
	 * Opens the edit box on the UI thread with valueTitle as its text; promptStep uses it at step
	 * 4 with the signature, and setEdittext and setEditCancel handle step 4.
	 */
	public void showDetailOnUi(final String valueTitle) {
		
		
	  parent.runOnUiThread(new Runnable() {
		    public void run()
		    { 
		    	parent.showEditText(true, EmailSetupMode.this, valueTitle);
		    }
		    });
	}
	
	/**
	 * Runs before the caller writes this account's "Yes", so the cleared flags are written first.
	 */
	public void clearOtherDefaults() {

		// Clear default email flag for all other accounts
    	EmailAccountDb eadb = new EmailAccountDb(parent);
    	eadb.clearDefaultFlags();
    	eadb.syncAccounts();
    	eadb.close();	
		
	}
	
	/**
	 * Builds the detail rows as "label : value" strings; listItemSelected maps tapped rows back by
	 * position, so the row order is fixed. Without an active profile the rows are 0 name, 1 real
	 * name, 2 address, 3 password, 4 signature, 5 incoming handling, 6 contact required, 7 mark
	 * read, 8 outgoing default and 9 read enabled, then type-specific rows from 10, and the
	 * connection log last.
	 */
	public ArrayList buildDetailList() {
		
		activeProfile =  this.currentState.getActiveProfile((String) null);
		
    	ArrayList displayValues = new ArrayList();
    	if (activeProfile!=null) {
	    	displayValues.add( "Active Profile <i>(italic values are profile dependent)</i> : "+activeProfile[1]);
    	}
    	
    	displayValues.add( "AccountName : "+accountName);
    	displayValues.add( "Real Name : "+realName);
    	displayValues.add( "EmailAddress : "+emailAddress);
    	// Only the displayed text is masked; the password field keeps its value for saving.
    	displayValues.add( "Password : "+TextUtils2.maskPassword(password));
    	displayValues.add( "Signature : "+signature);
    	
    	// incomingHandling 
    	String incomingHandlingDisplay = incomingHandling;
    	// Turns stored codes into readable labels: "NotifyPrompt" becomes "Notify and Prompt", and
    	// "SpeakSoftlyPrompt" becomes "Whisper and Prompt". Only the display string changes, and
    	// replace acts on every occurrence.
    	if (incomingHandlingDisplay.startsWith("SpeakSoftly")) {
    		incomingHandlingDisplay = incomingHandlingDisplay.replace("SpeakSoftly", "Whisper");
    	}
    	if (incomingHandlingDisplay.endsWith("Prompt")) {
    		incomingHandlingDisplay = incomingHandlingDisplay.replace("Prompt", " and Prompt");
    	}    	
    	
    	displayValues.add( "<i>Handle Incoming</i> : "+incomingHandlingDisplay);
    	displayValues.add( "<i>Contact Record Required</i> : "+contactRequired);
    	displayValues.add("<i>Mark messages as Read</i> : "+markRead);
    	displayValues.add( "<i>Outgoing Default</i> : "+outgoingDefault);
    	displayValues.add( "<i>Read Enabled</i> : "+readEnabled);
    	
 	   	stepOffset  = 6;
    	
    	// Exchange rows 10 to 13 are the username, the server address (incomingServer), the domain
    	// (outgoingServer) and the check interval.
    	if (accountType.equals("Exchange")) {
    		displayValues.add("Username : "+username);
    		displayValues.add("Server Address : "+incomingServer);
    		displayValues.add("Domain : "+outgoingServer);			
    		displayValues.add("<i>Check Every</i> : "+checkInterval);
    	}
    	
    	// Other rows 10 to 18 are type, username, incoming server, security, port, check interval,
    	// outgoing server, outgoing security and outgoing port. Any other type gets no rows here,
    	// so the log follows row 9.
    	if (accountType.equals("Other")) {
    		displayValues.add("Type : "+serverType);		
    		displayValues.add("Username : "+username);
    		displayValues.add("Incoming Server Address : "+incomingServer);
    		displayValues.add("SecurityType : "+securityType);
    		displayValues.add("Port : "+incomingPort);	
    		displayValues.add("<i>Check Every</i> : "+checkInterval);
    		displayValues.add("Outgoing Server Address : "+outgoingServer);
    		displayValues.add("SecurityType : "+outgoingSecurity);
    		displayValues.add("Port : "+outgoingPort);
    	}

    	// Last log message
    	String log = this.currentState.getValue("EmailLogTail:"+this.currentAccountId, true);
    	if (log==null) log = "There are no messages in the log";    	
    	displayValues.add("Connection Log : "+log);
    	
    	// Counted after the log row is added, so detailCount-1 is the log's position.
    	detailCount = displayValues.size();
     	
		return displayValues;

	}
	
	/**
	 * Lists profile names in profile order under the list id "profiles"; listItemSelected indexes
	 * profiles with the chosen position.
	 */
	public void loadProfiles() {
		profiles =  currentState.getProfiles();
		ArrayList profileNamesAndIds = new ArrayList();
		
		Iterator i = profiles.iterator();
		while (i.hasNext()) {
			
			String[] profile = (String[])i.next();
			profileNamesAndIds.add(profile[1]);
			
		}
		
		String prompt = getResponse(modeName+"/"+modeName, 38);
		parent.showPrompt(prompt, 0 );
		parent.showList(profileNamesAndIds, 6, this, "profiles");
		
	}	
	
 	/**
 	 * Redraws the detail list after an edit, restoring the scroll with the offset saved at the
 	 * last tap and a count one past the rows.
 	 */
 	public void refreshDetails() {
		
		// redraw the list
		parent.setListPosition(positionOffset,detailCount+1);
		ArrayList displayValues = this.buildDetailList();
		parent.showList(displayValues, 7, this, "emailaccountDetails");
	} 	
 	
 	/**
 	 * Opens the password input; promptStep calls it at step 3.
 	 */
 	public void showNameEntry() {
   		parent.showPasswordInput(true, this);
	}
 	
	/**
	 * Builds the account-name grammar from the template asset by putting one alternative per
	 * distinct account name where the template has "insertNames". Each alternative sets emailID to
	 * its row's id, so a spoken name yields the account id. Template read errors are swallowed,
	 * leaving an empty template.
	 */
	public void buildAccountListGrammar() {
		// Build a list of accounts as a grammar String
		StringBuffer rule = new StringBuffer();	
		try {
			InputStream is = getAssets().open(this.modeName+"/EmailAccountListTemplate.jsgf"); 
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr, 1024);
			String sCurrentLine = br.readLine();
			while (sCurrentLine != null) {
				rule.append(sCurrentLine);
				rule.append("\n");
				sCurrentLine = br.readLine();
			}
			
		} catch (Exception e) {
		}
			
		// Add a unique list of account names
		EmailAccountDb db = null;
		// Needs parent or service: with both null, db stays null and the query throws. When both
		// are set, the service database is the one used.
		if (this.parent!=null) db =  new EmailAccountDb(parent);
		if (this.service!=null) db =  new EmailAccountDb(service);
		
		accountRecords = db.query("",null);
		db.close();
			
			String accountList =  rule.toString();
	    	StringBuffer entries = new StringBuffer();
    	
 	    	
 	    	Vector alreadyAdded = new Vector();
 	    	
 	    	Iterator i = accountRecords.iterator();
 	    	while (i.hasNext()) {
  	    		String[] row = (String[]) i.next();
  	    		// Rows without an id or a name are skipped. Names are lowercased and normalized,
  	    		// and when two rows give the same text, only the first row's id is kept: rows 7
  	    		// and 9 with equal names add one alternative with emailID "7".
  	    		if (row[0]!=null && row[1]!=null) {
     	    			String accountName = (String) row[1].toLowerCase();
     	    			accountName = TextUtils2.normalizeName(accountName);
     	    			if (!accountName.equals("")) {
	     	    			if (!alreadyAdded.contains(accountName)) {
	     	    				// Alternatives are joined with " | ", giving for example ( name )
	     	    				// { this.emailID = "7"; } | ( other ) { this.emailID = "9"; }.
	     	    				if (entries.length()>0) {
	    	    					entries.append(" | ");			
	     	    				}
	    	    				entries.append("( ");
	    	    				entries.append(TextUtils2.toGrammarText(accountName));
	    	    				entries.append(" ) { this.emailID = \"");
	    	    				entries.append(row[0]);
	    	    				entries.append("\"; } ");	    	    	    		
	    	    	    		alreadyAdded.add(accountName);						
	     	    			}
     	    			}
    	    		}
				}

 	    	// If there are no accounts provide a dummy so we can build the grammar  	    	
 	    	if (entries.length()==0) {	    		
 	    		// This word is a plain alternative and carries no emailID tag.
 	    		entries.append("dummy");
 	    	}	    	
 	    	
				
			// Replace the place holder with rules
			int insertPoint = accountList.indexOf("insertNames");
			
			StringBuffer insertedAccountList = new StringBuffer();
			
			insertedAccountList.append(accountList.substring(0,insertPoint));
			insertedAccountList.append(entries.toString());
			insertedAccountList.append(accountList.substring(insertPoint+11));
			
			// Create the accountList grammar
			String grammarText = insertedAccountList.toString();
		    // With a service, the grammar is kept in accountListGrammar, and a load failure sets
		    // it to null and logs the grammar text. Otherwise the parser loads it with no keywords
		    // and the result is not kept.
		    if (service!=null) {
		    	try {
		    	  accountListGrammar = parser.loadGrammar("EmailAccountList.jsgf", grammarText, this);
		    	  accountListGrammar.setKeywords(new String[0]); 
		    	} catch (Exception e) {
					println("Failed to load grammar for EmailAccount List");
					service.logException(e);
					accountListGrammar = null;
					service.logError(grammarText);
		    	}
	    	} else {
	    		parser.loadGrammarWithKeywords("EmailAccountList.jsgf", grammarText, this, new String[0]);
	    	}
 	    	
	}	
	
	/**
	 * Deletes all account rows; unlike deleteAccount, it neither syncs nor rebuilds the grammar.
	 */
	public void clearAccounts() {

    	EmailAccountDb eadb = new EmailAccountDb(parent);
    	eadb.clearAll();
		
	}
		 
	/**
	 * On a long press of a detail row, opens a dialog with help for that setting. selectValue
	 * holds the row's list position. The label before " : " becomes the help key after the profile
	 * row is reduced to "Active Profile", formatting tags are removed, "/" becomes "," and a
	 * trailing "..." is dropped. For example, "<i>Handle Incoming</i> : Notify and Prompt" gives
	 * the key "Handle Incoming".
	 */
	@Override
	public boolean listItemLongSelected(String listId, String selectValue, int selectPosition) {
		if (listId.startsWith("emailaccountDetails")) {	
			String newValue = "";
 	 		try {		 			
 	 			int newPosition = Integer.parseInt(selectValue);
				
				newValue = parent.getListItem(newPosition);
				String detailName = newValue;
				if (newValue.indexOf(" : ")>=0) {
					detailName = newValue.substring(0, newValue.indexOf(" : "));
				} 
				
				String key = detailName;
				if (key.startsWith("Active Profile")) {
					key = "Active Profile";
				}
				// Strip formatting tags
				key = key.replace("<i>","").replace("</i>","").replace("<b>","").replace("</b>", "").replace("/", ",");
				
				if (key.endsWith("...")) {
					key = key.replace("...", "");
				}
	 	 		String message0 = "<font color=\"#777777\">"+getResponse("SettingsHelp/EmailAccountDetails/"+key, -2)+"<br></font>"; 
	 	 		
		 	 	if (message0.startsWith("Undefined")) {
		 	 		message0 = "";
		 	 	}
		 	 	
				
				parent.showDetailDialog(this,listId,selectValue,selectPosition,key,message0);
				
				return true;
 
 	 		} catch (Exception e) {
				// Failures such as a non-numeric selectValue are shown in debug mode and otherwise
				// printed; the method then returns false.
				if (parent.db.isDebugMode()) {
					parent.showException(e);
				} else {
 	 				println("Exception long pressing setting: position: "+Integer.toString(selectPosition)+" newValue: "+newValue);
				}
 	 		}
 		}
		
		return false;
	}

	/** An account of the account list swiped to the left is deleted, as "delete" on its row. */
	@Override
	public boolean handleSwipe(String listName, String rowPosition, int index, String direction) {
		// The index check excludes the trailing add row, whose index equals accountRows.size(),
		// and only left swipes on the account list are taken.
		if (!direction.equals("LEFT") || !listName.equals("emailaccountNames") || index >= accountRows.size()) {
			return false;
		}
		listItemSelected(listName, "delete", index);
		return true;
	}

	/**
	 * Handles every list selection: listId names the list that was shown, and selectPosition
	 * indexes the same list or array used to build it.
	 */
	@Override
	public void listItemSelected(String listId, String selectValue, int selectPosition) {

		if (listId.equals("profiles")) {
			String[] profile = (String[]) profiles.get(selectPosition);
			// Makes the chosen profile active, then reloads the shown account so that the
			// profile-dependent rows are rebuilt.
			parent.db.setActiveProfile(profile[0], false);
			this.loadAccount(this.currentAccountId);
		} else if (listId.equals("emailaccountNames")) {
			// The add row follows the accounts, so its position equals accountRows.size().
			if (selectPosition==this.accountRows.size()) {
				this.addingAccount = true;
				promptStep(24);
			} else {
				String[] accountRow = (String[]) accountRows.get(selectPosition);
				// handleSwipe passes "delete" here; the row's name is put into response 5 before
				// the account is deleted.
				if (selectValue.equals("delete")) {
					String response = getResponse(modeName+"/"+modeName, 5);
					response = response.replace("&emailaccountName", accountRow[1]);
					deleteAccount(accountRow[0]);
					parent.showPrompt(response,10000);        			
				} else {
				
					// pendingAccountId is set before loading so that later edits update this row.
					this.pendingAccountId = accountRow[0];
					this.loadAccount(this.pendingAccountId);
					
				}
			}
		} else 	
		if (listId.equals("GetNewEmailAccountName")) {
	 	
			// The candidate names have been displayed
			if (selectPosition==this.accountNameCandidates.size()-1) {
 				// The last option on the list is 'try again'
        		parser.setExpectedRuleClass(this, newAccountRuleClass);
        		// Re-arms the name rule and asks again; the next spoken name yields a fresh
        		// candidate list in processParseResults.
        		parser.setExpectedRule(this, listId);
        		
        		int modeIdentifier = this.modeIdentifier;
        		String prompt =  getResponse(modeName+"/"+modeName, 0);		
    			parent.showPrompt(prompt, modeIdentifier);
        		
			} else {
				
				// Any other candidate becomes the account name, without single quotes, and the
				// flow continues with the real name at step 1.
				this.accountName = ((String) accountNameCandidates.get(selectPosition)).replace("'","");
				promptStep(1);				
				
			}
		} else if (listId.equals("GetNewAccountType")) {
			
			// The account name starts as the type name until a spoken name replaces it.
			// applyAccountTypeDefaults then presets the rest, and the parser is set to expect a
			// spoken account name.
			this.accountType = ((String) accountTypes.get(selectPosition)).replace("'","");
			this.accountName = accountType;
			
			applyAccountTypeDefaults();
			
    		parser.setExpectedRuleClass(this, newAccountRuleClass);
    		parser.setExpectedRule(this, "GetNewEmailAccountName");
    		String prompt =  getResponse(modeName+"/"+modeName, 0);		
			parent.showPrompt(prompt, modeIdentifier);
				
		} 	else if (listId.equals("GetServerType")) {
			this.serverType = (String) serverTypes.get(selectPosition);
			if (this.addingAccount) {
				if (this.accountType.equals("AOL") || this.accountType.equals("Yahoo Mail")) {
					int atPos = this.emailAddress.indexOf("@");
					if (atPos >=0) {
						this.username = this.emailAddress.substring(0, atPos);
					} else {
						this.username = this.emailAddress;
					}			
				} else {
					this.username = this.emailAddress;
				}
				promptStep(6);
			} else {
				this.updateAccount();
			}
		} 	else if (listId.equals("GetSecurityType")) {
			// While adding, the flow goes on to the incoming port at step 9.
			this.securityType = (String) securityTypes.get(selectPosition);
			if (this.addingAccount) {				
				promptStep(9);
			} else {
				this.updateAccount();
			}			
		} 	else if (listId.equals("GetCheckEveryPOP")) {
			
			
			// While adding, the flow continues with the outgoing server at step 11.
			this.checkInterval = (String) checkIntervals.get(selectPosition); 	
			if (this.addingAccount) {
				promptStep(11);
			} else {
				this.updateAccount();
			}
		} 	else if (listId.equals("GetOGSecurityType")) {
			
			
			// While adding, the flow continues with the outgoing port at step 13.
			this.outgoingSecurity = (String) securityTypes.get(selectPosition);  
			if (this.addingAccount) {
				promptStep(13);
			} else {
 
				this.updateAccount();
			}
		} else 
		if (listId.startsWith("emailaccountDetails")) {	
			
			String newDisplayValue = "";
			// listId may carry a new value and a display value as suffixes, with the display value
			// last. For "emailaccountDetails>NEWVAL>On>NEWDISPVAL>On", the display value "On" is
			// cut first (12 is the length of ">NEWDISPVAL>"), then the new value "On" (8 is the
			// length of ">NEWVAL>"). Without suffixes both stay empty.
			int nvpos = listId.indexOf(">NEWDISPVAL>");
			if (nvpos>0) {
				newDisplayValue = listId.substring(nvpos+12);
				listId = listId.substring(0,nvpos);	
			} 
			
			String newValue = "";
			nvpos = listId.indexOf(">NEWVAL>");
			if (nvpos>0) {
				newValue = listId.substring(nvpos+8);
				listId = listId.substring(0,nvpos);						
			}
			
			// Any tap on a detail row ends adding mode, so later callbacks save instead of
			// stepping.
			addingAccount = false;
			
			// emailaccountDetails does not always have the same position - maybe the list of details scrolled
			
 			try {
				// selectValue carries the row's absolute list position, and its difference from
				// selectPosition is saved for refreshDetails. A non-numeric value throws, and the
				// empty catch drops the whole tap.
				int newPosition = Integer.parseInt(selectValue);
				selectedPosition = newPosition;
				positionOffset = selectedPosition -selectPosition;
				
				String newline = parent.getListItem(selectedPosition);
				// Every detail row contains " : ", so the label and value split there; a new
				// display value rebuilds the row text used by updateListItem.
				String detailName = newline.substring(0, newline.indexOf(" : "));
				String detailValue = newline.substring(newline.indexOf(" : ")+3);
				
				if (!newDisplayValue.equals("")) {
					newline = detailName+" : "+newDisplayValue;  // replace with new display value if it exists
				} 
				
				
				// The log row shows the full log in a dialog and then refreshes its own row with
				// the current tail.
				if (selectPosition==this.detailCount-1) {	
		 				// The last option in the list is "Log"
						
					// get the log
					String log = this.currentState.getValue("EmailLog:"+this.currentAccountId, true);
			    	if (log==null) log = "There are no messages in the log";
					parent.showDetailDialog(this,listId, selectValue, selectPosition, detailName,log);
					
					// get the tail and update the list
					String tail = this.currentState.getValue("EmailLogTail:"+this.currentAccountId, true);
					if (tail==null) tail = "There are no messages in the log";
					String tailLine = detailName+" : "+tail;
					parent.updateListItem(selectedPosition,tailLine);
					
					
				} else {
					 
				
					// Positions below are counted without the profile row; with a profile, tapping
					// row 0 gives -1 and opens the profile list.
					int adjustedSelectPosition = selectPosition;
					if (activeProfile != null) {	
						adjustedSelectPosition = adjustedSelectPosition - 1;
					}
					
					
					if (adjustedSelectPosition==-1) {	
						
				        // The profile list is loaded on a new thread that resets the display and
				        // waits half a second before loadProfiles.
				        new Thread( new Runnable() 
				        {
								public void run() {
									parent.resetListDisplay();
			        		        try {Thread.sleep(500);} catch (Exception e) {}			        		        
									loadProfiles();
								}
			        	}
			        	).start();		
											
					} else if (adjustedSelectPosition==0) {
						// Information only option in the list
						
						
					} else if (adjustedSelectPosition==1 || 
							adjustedSelectPosition==2 || 
							adjustedSelectPosition==3 || 
							adjustedSelectPosition==4) {		
						
						// Edit real name, address, password or signature
						promptStep(adjustedSelectPosition);
						
					} else if (adjustedSelectPosition==5) {
						// Handle Incoming
	
						if (newValue.equals("")) {
							// Each choice row works in two passes. With no new value, it opens a
							// choice dialog preset to the current value; with one, it stores the
							// value, saves the account and replaces the row text. Here the
							// handling codes are offered with their own labels.
							parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.incomingHandlingOptions,SettingChoices.incomingHandlingLabels, detailValue);
						} else {
							this.incomingHandling = newValue;
		 					updateAccount();
 							parent.updateListItem(selectedPosition,newline);							
	         			}		
						
					} else if (adjustedSelectPosition==6) {
						// Contact record required
						
	 					if (newValue.equals("")) {
							parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.yesNo,SettingChoices.yesNo, detailValue);
	 					} else {
	 						this.contactRequired = newValue;
	 						updateAccount();
	 						parent.updateListItem(selectedPosition,newline);
	          			}			
						
					} else if (adjustedSelectPosition==7) {
						// mark read
						
	 					if (newValue.equals("")) {
							parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.yesNo,SettingChoices.yesNo, detailValue);
	 					} else {
	 						this.markRead = newValue;
	 						updateAccount();
	 						parent.updateListItem(selectedPosition,newline);
	          			}		
								
					} else if (adjustedSelectPosition==8) {
						// Outgoing default
						
	 					if (newValue.equals("")) {
							parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.yesNo,SettingChoices.yesNo, detailValue);
	 					} else {
	 						this.outgoingDefault = newValue;
	 						// Other accounts' default flags are cleared before updateAccount, so
	 						// this account's "Yes" is written after the clearing.
	 						if (this.outgoingDefault.equals("Yes")) {
	 							this.clearOtherDefaults();
	 						}
	 						this.updateAccount();
	 						parent.updateListItem(selectedPosition,newline);
	          			}			
						
						
					} else if (adjustedSelectPosition==9) {
						// Read enabled
						
	 					if (newValue.equals("")) {
							parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.onOff,SettingChoices.onOff, detailValue);
	 					} else {
	 						this.readEnabled = newValue;
	 						this.updateAccount();
	 						parent.updateListItem(selectedPosition,newline);
	          			}	
	 					
					} else if (adjustedSelectPosition==10) {
						// Type - Imap or POP

						if (accountType.equals("Other")) {
		 					if (newValue.equals("")) {
								parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.serverTypes,SettingChoices.serverTypes, detailValue);
		 					} else {
		 						this.serverType = newValue;
		 						this.updateAccount();
		 						parent.updateListItem(selectedPosition,newline);
		          			}	
						} 
						
						// For Exchange, row 10 is the username: 10-6+2 = 6, the username step.
						if (accountType.equals("Exchange")) {
							promptStep(adjustedSelectPosition-stepOffset+2);
						}
					} else if (adjustedSelectPosition==13) {
						// Security Type - Incoming
						
	 					if (accountType.equals("Other")) {
			 				if (newValue.equals("")) {
								parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.securityTypes,SettingChoices.securityTypes, detailValue);
			 				} else {
			 					this.securityType = newValue;
			 					this.updateAccount();
			 					parent.updateListItem(selectedPosition,newline);
			          		}		
						} 
						
	 					// For Exchange, row 13 is the check interval, so the same position edits a
	 					// different field depending on the type.
	 					if (accountType.equals("Exchange")){
				 				if (newValue.equals("")) {
									parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.checkIntervals,SettingChoices.checkIntervals, detailValue);
				 				} else {
				 					this.checkInterval = newValue;
				 					this.updateAccount();
				 					parent.updateListItem(selectedPosition,newline);
				          		}						 						
	 					}
 										
					} else if (adjustedSelectPosition==15) {
						// Check interval
						if (accountType.equals("Other")) {
			 				if (newValue.equals("")) {
								parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.checkIntervals,SettingChoices.checkIntervals, detailValue);
			 				} else {
			 					this.checkInterval = newValue;
			 					this.updateAccount();
	          					parent.updateListItem(selectedPosition,newline);
			          		}	
						} 
						

					} else if (adjustedSelectPosition==17) {
						// Security Type - Outgoing	
						if (accountType.equals("Other")) {
			 				if (newValue.equals("")) {
								parent.showChoiceDialog(this,listId, selectValue, selectPosition, detailName,SettingChoices.securityTypes,SettingChoices.securityTypes, detailValue);
			 				} else {
			 					this.outgoingSecurity = newValue;
			 					this.updateAccount();
	          					parent.updateListItem(selectedPosition,newline);
			          		}					 		
						} 
						
					} else  if (adjustedSelectPosition==11 ||
							 adjustedSelectPosition==12 ||
							 adjustedSelectPosition==14 ||
							 adjustedSelectPosition==16 ||
							 adjustedSelectPosition==18) {
						 
						// Text rows map to text steps by arithmetic on stepOffset (6). For Other,
						// row 11 gives 11-6+1 = 6 (username), 12 gives 7, 14 gives 9, 16 gives 11
						// and 18 gives 13. For Exchange, row 11 gives 11-6+2 = 7 (server address),
						// and row 12 gives 12-6+5 = 11 (domain).
						if (accountType.equals("Exchange")) {
							if (adjustedSelectPosition==11) {
								promptStep(adjustedSelectPosition-stepOffset+2);
							} else {
								promptStep(adjustedSelectPosition-stepOffset+5);
							}
						} else {
							promptStep(adjustedSelectPosition-stepOffset+1);
						}

						
					}				 
					
				}
			} catch (Exception e) {}
		}
		
	}
	
	/**
	 * Examines the parses in order and acts on the first valid one that matches an action or the
	 * name rule. When chat history is requested, modeId starts at -1; if nothing matches it stays
	 * -1 and false is returned. Otherwise the leftover command text and prompt are shown, the
	 * prompt is also spoken, and true is returned.
	 */
	@Override
	public boolean processParseResults(String commandText, Vector parses, boolean addToChatActivityHistory) {
		
		int modeId = this.modeIdentifier;
		if (addToChatActivityHistory) {
			modeId = -1;
		}
		
		String prompt =  "I'm sorry can you say that again?";
		
		Iterator i = parses.iterator();
		while (true) {

			if (!i.hasNext()) {
				// Nothing usable was recognized
				commandText = "";
				break;
			}

			RuleParse ruleParse = (RuleParse) i.next();
			if (!checkRuleParse(ruleParse)) {
				continue;
			}

			// The rule we used for the match (usually an invoking rule)
			String simpleRuleName = ruleParse.getRuleName().getSimpleRuleName();
			
			String action = (String) parser.getTagValue("action", ruleParse);
			
			// Enters adding mode and shows the type list; the emptied prompt and command text
			// suppress the output at the end.
			if (action.equals("NewEmailAccount")) {
				addingAccount = true;
				parent.showMessage(commandText,1);
				
				// Ask for the account type
				promptStep(24);
				
				prompt = "";
				commandText = "";
			    modeId = 0;
				break;
			}
			
			
			// While adding, a spoken name arrives through this rule. "cancel" abandons the flow
			// with response 3 and resets the grammars. Anything else builds candidates from the
			// recognizer's alternatives, falling back to the raw alternatives, and shows them as a
			// list keyed by the rule name.
			if (simpleRuleName.equals("GetNewEmailAccountName")) {
				String newAccountName = (String) parser.getTagValue("newEmailAccountName", ruleParse);
				if (newAccountName.equals("cancel")) {
					prompt =  getResponse(modeName+"/"+modeName, 3);
					resetGrammars();
					accountName = null;	
					modeId = 10000;
					commandText = "";
				} else {
					accountNameCandidates  = TextUtils2.findNameAlternatives(parent.recognizedAlternatives);
					
					String candidatesPrompt =  getResponse(modeName+"/"+modeName, 2);
			    	
			        modeId = 0;
					
					parser.setExpectedRuleClass(this, null);
	        		
			        parent.showPrompt(candidatesPrompt,modeId );	
			    	
		    		if (accountNameCandidates==null) {
						// No alternatives were provided we should still show the default
		    			accountNameCandidates=parent.recognizedAlternatives;
					}
		    		
		    		// Always display a try again button
		    		parent.showTryAgainButton = true;
		    		// The appended entry is last, which is the index listItemSelected treats as
		    		// try again.
		    		addTryAgainMsg(accountNameCandidates);	    		
		    		
		    		parent.showList(accountNameCandidates, 6, this, simpleRuleName);
		    		
					commandText = "";
					prompt = "";
				}
				break;
			}
			
			if (action.equals("ListEmailAccounts")) {
		        modeId = 0;
				
				parent.showMessage(commandText,1);
				listAccounts();	
				
				prompt = "";
				commandText = "";
				break;
			}
			
			// Only the hold/release action remains; any other action moves on to the next parse.
			if (!action.equals("HoldOrRelease")) {
				continue;
			}
				
			// holdMode "Hold" holds, and any other value releases. holdType picks one channel
			// prefix, and an unrecognized type applies to all six. Releasing resumes the channel's
			// mode and processes held messages; the modeId set there is overwritten with 0 after
			// the branch.
			String holdMode = (String) parser.getTagValue("holdMode", ruleParse);
			String holdType = (String) parser.getTagValue("holdType", ruleParse);
			
			if (holdType.equals("Email")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 30);
					parent.setMessageHold("EMAIL:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 31);
					parent.setMessageHold("EMAIL:",false);
					modeId = 10034;
					parent.resumeMode(modeId);
					parent.processHeldMessages();		
				}								
			} else if (holdType.equals("Text")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 34);
					parent.setMessageHold("SMS:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 35);
					parent.setMessageHold("SMS:",false);
					modeId = 10011;
					parent.resumeMode(modeId);
					parent.processHeldMessages();
				}								
			} else if (holdType.equals("Plus")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 45);
					parent.setMessageHold("PLUS:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 46);
					parent.setMessageHold("PLUS:",false);
					modeId = 10047;
					parent.resumeMode(modeId);
					parent.processHeldMessages();
				}	
				// The shared response text is adapted by replacing the word "text" with a channel
				// name.
				prompt = prompt.replace("text", "Google+");
			} else if (holdType.equals("Facebook")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 39);
					parent.setMessageHold("FACEBOOK:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 40);
					parent.setMessageHold("FACEBOOK:",false);
					modeId = 10037;
					parent.resumeMode(modeId);
					parent.processHeldMessages();
				}	
				prompt = prompt.replace("text", "Facebook");
			} else if (holdType.equals("Twitter")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 41);
					parent.setMessageHold("TWITTER:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 42);
					parent.setMessageHold("TWITTER:",false);
					modeId = 10041;
					parent.resumeMode(modeId);
					parent.processHeldMessages();
				}	
				prompt = prompt.replace("text", "Twitter");
			} else if (holdType.equals("Xmpp")) {
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 43);
					parent.setMessageHold("XMPP:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 44);
					parent.setMessageHold("XMPP:",false);
					modeId = 10043;
					parent.resumeMode(modeId);
					parent.processHeldMessages();
				}	
				prompt = prompt.replace("text", "Twitter");
			} else {
				
				
				if (holdMode.equals("Hold")) {
					prompt = getResponse(modeName+"/"+modeName, 32);
					parent.setMessageHold("EMAIL:",true);
					parent.setMessageHold("SMS:",true);
					parent.setMessageHold("PLUS:",true);
					parent.setMessageHold("FACEBOOK:",true);
					parent.setMessageHold("TWITTER:",true);
					parent.setMessageHold("XMPP:",true);
				} else {
					prompt = getResponse(modeName+"/"+modeName, 33);
					parent.setMessageHold("EMAIL:",false);
					parent.setMessageHold("SMS:",false);
					parent.setMessageHold("PLUS:",false);
					parent.setMessageHold("FACEBOOK:",false);
					parent.setMessageHold("TWITTER:",false);
					parent.setMessageHold("XMPP:",false);
					parent.resumeMode(10034);
					parent.resumeMode(10011);
					parent.resumeMode(10047);
					parent.resumeMode(10037);
					parent.resumeMode(10041);
					parent.resumeMode(10043);

					parent.processHeldMessages();		
				}								
			} 
			
			// Every hold or release shows its prompt with mode 0.
			modeId = 0;
			break;
			
		}
		// The expected rule and rule class are cleared at the end of every call, so a rule set
		// during the add flow applies only to the next utterance.
		if (parent!=null) {
			parser.setExpectedRule(this, null);
		}
		if (parent!=null) {
			boolean pgFound = false;
			if (pgFound == false)
				parser.setExpectedRuleClass(this, null);  
		}
		
		
		if (addToChatActivityHistory && modeId==-1) {
			return false;
			
		} else {
			

			if (!commandText.equals(""))
				if (parent!=null) parent.showMessage(commandText,1);
			
			if (!prompt.equals("")) {
				if (parent!=null) parent.showPrompt(prompt,modeId);
				// With a service, the prompt is also spoken through its responder.
				if (service!=null) service.responder.respond(prompt,0,this);
			}
			
			return true;
		}
		
	}

	
 
	@Override
	public void resetGrammarsRemote() {
		// Keeps the account-name grammar disabled after every remote reset, as it is at load.
		super.resetGrammarsRemote();
		newAccountNameGrammar.setEnabled(false);
	}

	
	@Override
	public void setEditCancel(String newValue) {
		// Cancelling at step 4 keeps the old signature and continues as saving does. While adding,
		// Other goes to step 5, Exchange to step 6, and any other type copies the address into
		// username and creates the account. When editing, the fields are saved and the details
		// redrawn.
		if (step==4) {
			if (this.accountType.equals("Other") && this.addingAccount) {
				promptStep(5);
			} else if (this.accountType.equals("Exchange") && this.addingAccount) {
				promptStep(6);
			} else {
				if (this.addingAccount) {
					this.username=this.emailAddress;
					pendingAccountId = this.createAccount();
				} else {
					this.updateAccount();
					refreshDetails();
				}
			}
		}
	}
	
	@Override
	public void setEdittext(String newValue) {
		// Stores the edited signature at step 4 and continues as setEditCancel does; input at any
		// other step is ignored.
		if (step==4) {
			this.signature = newValue;
			if (this.accountType.equals("Other") && this.addingAccount) {
				promptStep(5);
			} else if (this.accountType.equals("Exchange") && this.addingAccount) {
				promptStep(6);
			} else {
				if (this.addingAccount) {
					this.username=this.emailAddress;
					pendingAccountId = this.createAccount();
				} else {
					this.updateAccount();
					refreshDetails();
				}
			}
		}
	}
	
	@Override
	public void setPassword(String newPassword) {
		// An empty password changes nothing. While adding, a password leads to the signature at
		// step 4; when editing, it is saved and the details are redrawn.
		if (!newPassword.equals("")) {
			this.password = newPassword;
			if (this.addingAccount) {
				promptStep(4);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		}
	}
	
	@Override
	public void setUsername(String newUsername) {
		// Receives the trimmed text for the current step. While adding, each step stores its field
		// and calls the next: 1 to 2 to 3, 6 to 7, 7 to 8 for Other or 11 for Exchange, 9 to 11,
		// 11 to 12 or creation for Exchange, and 13 to creation. When editing, each step saves the
		// account and redraws the details. At step 7 only Other and Exchange are handled.
		String result = newUsername.trim();
		if (step==1) {
			realName = result;
			if (addingAccount) {
				promptStep(2);
			} else {
				this.updateAccount();
				refreshDetails();
			}	
		} else if (step==2) {
			emailAddress = result;
			if (addingAccount) {
				promptStep(3);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} else if (step==4) {
			this.signature = result;
			if (this.accountType.equals("Other") && this.addingAccount) {
				promptStep(5);
			} else if (this.accountType.equals("Exchange") && this.addingAccount) {
				promptStep(6);
			} else {
				if (this.addingAccount) {
					this.username=this.emailAddress;
					pendingAccountId = this.createAccount();
				} else {
					this.updateAccount();
					refreshDetails();
				}	
			}				
		} else if (step==6) {
			this.username = result;
			if (addingAccount) {
				promptStep(7);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} else if (step==7 && this.accountType.equals("Other")) {
			// Spaces are removed from host names: "imap .example.com" becomes "imap.example.com".
			this.incomingServer = result.replace(" ","");
			if (addingAccount) {
				promptStep(8);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} else if (step==7 && this.accountType.equals("Exchange")) {
			this.incomingServer = result.replace(" ","");	
			if (addingAccount) {
				promptStep(11);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} else if (step==9) {
			// Step 9 jumps to 11, skipping 10, so a new account keeps the "5 minutes" interval
			// preset by applyAccountTypeDefaults.
			this.incomingPort = result;
			if (addingAccount) {
				promptStep(11);
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} else if (step==11) {
			this.outgoingServer = result.replace(" ","");
			if (addingAccount) {
				if (accountType.equals("Exchange")) {
					// Exchange accounts are created here, skipping steps 12 and 13.
					pendingAccountId = this.createAccount();
				} else {
					promptStep(12);
				}
			} else {
				this.updateAccount();
				refreshDetails();
			}			
		} else if (step==13) {
			this.outgoingPort = result;
			if (addingAccount) {
				// Last step of the add flow for the remaining types: the row is created and its id
				// kept for later edits.
				pendingAccountId = this.createAccount();
			} else {
				this.updateAccount();
				refreshDetails();
			}
		} 

	}  
	
	
	
}

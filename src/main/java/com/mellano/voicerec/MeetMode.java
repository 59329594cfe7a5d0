/*
 * Runs a spoken "meet someone" dialogue. It recognizes a friend's name, matches it against device
 * contacts, greets them using a stored meeting history, collects contact details through prompts
 * and choice lists, writes those details to a new or existing contact, and then asks about the
 * friend's phone. processParseResults handles each recognized utterance and listItemSelected
 * handles taps on choice lists. The two hand control to each other by setting the parser's next
 * grammar and expected rule, and they share contactId, phoneState, pendingDetailType, choices and
 * the pending field values. Pending values build up until createContact or updateContact writes
 * them and clears them. Meeting history and phone details live in currentState under keys of the
 * form "Contact:<contactId>:<item>".
 */
package com.mellano.voicerec;

import android.content.ContentProviderResult;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * A voice mode with identifier 10022 and name "Meet". Its main grammar listens for its keywords,
 * and its sub-grammars are switched on one at a time as the dialogue moves forward.
 */
public class MeetMode extends VoiceMode {
	/**
	 * Rule names passed to parser.setNextGrammar, which picks the sub-grammar the next utterance
	 * is matched against. Each one pairs with one of the sub-grammar files loaded in the
	 * constructor.
	 */
	private static String getNameRule = "com.mellano.GetName"; //$NON-NLS-1$
	private static String getLastNameRule = "com.mellano.GetLastName"; //$NON-NLS-1$
	private static String yesOrNoRule = "com.mellano.YesOrNo"; //$NON-NLS-1$
	private static String getPhoneNumberRule = "com.mellano.GetPhoneNumber"; //$NON-NLS-1$
	private static String getOtherDetailsRule = "com.mellano.GetOtherDetails"; //$NON-NLS-1$
	private static String getDetailItemRule = "com.mellano.GetDetailItem"; //$NON-NLS-1$
	private static String getFriendPhoneTypeRule = "com.mellano.GetFriendPhoneType"; //$NON-NLS-1$

	/**
	 * An empty string means the person is new and has no contact yet; a non-empty value means an
	 * existing contact. It selects between create and update, and it switches prompts from "your"
	 * to "your new".
	 */
	private String contactId;
	/**
	 * The ID tag of the contact that a spoken name matched. It is set to "" when no other contact
	 * with that first name is found.
	 */
	private String friendId;
	private String fullName;
	private String firstName;
	/**
	 * Pending detail values collected by prompts. Null means the value was not given.
	 * createContact and updateContact pass all of them to contactHelper and then null them, so
	 * each value is written only once.
	 */
	private String homePhone;
	private String workPhone;
	private String cellPhone;
	private String emailAddress;
	/**
	 * "1", "2" or "3" set by describeItem for a home, work or other address, or the suffix cut
	 * from a "getstreet<n>" detail row in listItemSelected.
	 */
	private String addressType;
	private String streetAddress;
	private String city;
	private String state;
	private String zipCode;
	private String country;
	private String company;
	private String position;
	private String nickname;
	private String twitterName;
	private String birthday;
	
	/**
	 * Names the yes/no question the user is answering: "Contact", "HasNoPhone", "StillHaveIPhone",
	 * "StillHavePhone", "StillEnjoyPhone" or "TimeForAndroid". Null means no question is pending.
	 * The getyesorno branch of processParseResults chooses what to do from this value.
	 */
	private String phoneState;
	/**
	 * The detail rule currently being asked for, such as "getcity". It supplies the type when a
	 * getotheritem utterance carries no detailType tag, and it replaces the generic rule name when
	 * a list item is chosen.
	 */
	private String pendingDetailType;
	/**
	 * Rows from contactHelper.queryContacts, each a String[] with the contact id at [0] and the
	 * display name at [1]. Indexes match the "contacts" choice list; the extra "None of the above"
	 * entry sits at index size().
	 */
	private ArrayList knownContacts;
	/**
	 * Saved when a spoken name matched a contact. If the user then rejects that contact, name
	 * alternatives are rebuilt from the original utterance rather than from the later yes/no
	 * answer. They are cleared on cancel or when the retry entry is chosen.
	 */
	private String savedUtterance;
	private String savedContactName;
	private ArrayList savedMatches;
	/**
	 * choices is the list shown to the user. listItemSelected treats its final entry as the
	 * request to say the value again, so entry indexes before it map straight onto values.
	 */
	private ArrayList allChoices;
	private ArrayList choices;
	/**
	 * A phrase such as "your city" that is put in place of &itemDesc in prompts and in the retry
	 * message.
	 */
	private String itemDescription;

	/**
	 * The sub-grammars are kept in fields so resetGrammarsRemote can disable each one again.
	 */
	RuleGrammar nameGrammar;
	RuleGrammar lastNameGrammar;
	RuleGrammar yesOrNoGrammar;
	RuleGrammar phoneNumberGrammar;
	RuleGrammar otherDetailsGrammar;
	RuleGrammar detailItemGrammar;
	RuleGrammar friendPhoneTypeGrammar;
	
	/**
	 * Sets the mode's identity and registers it with the recognition manager. This constructor
	 * loads no grammars.
	 */
	public MeetMode(ActivityMain par, RecognitionManager rM) {
		super(par, rM);
        modeIdentifier = 10022;
		modeName = "Meet"; //$NON-NLS-1$
		rM.registerMode(this);
	}
	
	/**
	 * Loads the main grammar and seven sub-grammars into ruleGrammars. If any load fails, the
	 * error is logged and loading stops at that file, so the grammar fields after it stay unset.
	 */
	public MeetMode(VoiceHost vh, RecognitionManager rM) {
		super(vh, rM);
        modeIdentifier = 10022;
		modeName = "Meet"; //$NON-NLS-1$
		try {
			// The main grammar lives at "Meet/Meet.jsgf". Its wildcard parts are matched on a
			// second pass so that free-form names can be captured.
			RuleGrammar ruleGrammar = rM.loadGrammarFile(modeName+"/"+modeName+".jsgf", this); //$NON-NLS-1$ //$NON-NLS-2$
			ruleGrammar.setKeywords(new String[]{"meet", "introduce", "say"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			ruleGrammar.setProcessWildcardsOnSecondPass(true);
			ruleGrammars.add(ruleGrammar);
			
			// Each sub-grammar starts disabled, so only the main grammar matches until
			// setNextGrammar chooses one of the rule names above.
			nameGrammar = rM.loadGrammarFile(modeName+"/GetName.jsgf", this); //$NON-NLS-1$
			nameGrammar.setEnabled(false);
			ruleGrammars.add(nameGrammar);
			lastNameGrammar = rM.loadGrammarFile(modeName+"/GetLastName.jsgf", this); //$NON-NLS-1$
			lastNameGrammar.setEnabled(false);
			ruleGrammars.add(lastNameGrammar);
			yesOrNoGrammar = rM.loadGrammarFile(modeName+"/YesOrNo.jsgf", this); //$NON-NLS-1$
			yesOrNoGrammar.setEnabled(false);
			ruleGrammars.add(yesOrNoGrammar);
			phoneNumberGrammar = rM.loadGrammarFile(modeName+"/GetPhoneNumber.jsgf", this); //$NON-NLS-1$
			phoneNumberGrammar.setEnabled(false);
			ruleGrammars.add(phoneNumberGrammar);
			otherDetailsGrammar = rM.loadGrammarFile(modeName+"/GetOtherDetails.jsgf", this); //$NON-NLS-1$
			otherDetailsGrammar.setEnabled(false);
			ruleGrammars.add(otherDetailsGrammar);
			detailItemGrammar = rM.loadGrammarFile(modeName+"/GetDetailItem.jsgf", this); //$NON-NLS-1$
			detailItemGrammar.setEnabled(false);
			ruleGrammars.add(detailItemGrammar);
			friendPhoneTypeGrammar = rM.loadGrammarFile(modeName+"/GetFriendPhoneType.jsgf", this); //$NON-NLS-1$
			friendPhoneTypeGrammar.setEnabled(false);
			ruleGrammars.add(friendPhoneTypeGrammar);
		} catch (Exception e) {
			vh.logError("Failed to load grammar: "+modeName+".jsgf"); //$NON-NLS-1$ //$NON-NLS-2$
			vh.logException(e);
		}
	}
	
	/**
	 * Stores the reported phone as one string with each of the four fields followed by " :".
	 * firstPhone is read before the value is overwritten, so buildPhoneResponse can tell a first
	 * report from a change. phoneState is cleared so that only buildPhoneResponse decides whether
	 * a follow-up question is pending.
	 */
	private String recordPhoneDetails(String provider, String phoneType, String phoneMaker, String modelName) {
		boolean firstPhone = (currentState.getValue("Contact:"+contactId+":PhoneDetails") == null); //$NON-NLS-1$ //$NON-NLS-2$
		String phoneDetails = provider+" :"+phoneType+" :"+phoneMaker+" :"+modelName+" :"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		
		currentState.setValue("Contact:"+contactId+":PhoneDetails", phoneDetails); //$NON-NLS-1$ //$NON-NLS-2$
		phoneState = null;
		
		return buildPhoneResponse(true, firstPhone);
	}
	
	/**
	 * Reads the stored phone record back and picks a reply. It returns null when no record exists,
	 * and sets phoneState whenever a yes/no follow-up should come next. showAndroid is true right
	 * after a phone was reported and false when the stored phone is reviewed later. Callers clear
	 * phoneState first, so a null phoneState after the call means the conversation can end.
	 */
	private String buildPhoneResponse(boolean showAndroid, boolean firstPhone) {
		String phoneDetails = currentState.getValue("Contact:"+contactId+":PhoneDetails"); //$NON-NLS-1$ //$NON-NLS-2$
		String output = null;

		if (phoneDetails == null) return null;
		
		// Every stored field already ends with a space before its colon, so each token is
		// non-empty. StringTokenizer, which skips empty tokens, therefore still yields four tokens
		// when fields are blank; for example " : : : :" gives four tokens of " " that trim to "".
		phoneDetails += " "; //$NON-NLS-1$
		
		StringTokenizer st = new StringTokenizer(phoneDetails, ":"); //$NON-NLS-1$
		String provider = st.nextToken().trim();
		String phoneType = st.nextToken().trim();
		String phoneMaker = st.nextToken().trim();
		String modelName = st.nextToken().trim();
		
		// All four fields blank means the user reported no phone.
		if (provider.equals("") && phoneType.equals("") && phoneMaker.equals("") && modelName.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (!showAndroid) {
				output = getResponse(modeName+"/HasNoPhone", -1); //$NON-NLS-1$
				phoneState = "HasNoPhone"; //$NON-NLS-1$
			} else {
				output = getResponse(modeName+"/TimeForAndroid", -1); //$NON-NLS-1$
				phoneState = "TimeForAndroid"; //$NON-NLS-1$
			}
		} else {
			// Joins maker and model and collapses the gap left by a blank field. Maker "x" with a
			// blank model gives "x  phone", then "x phone". Both blank give "  phone", which
			// becomes "phone" after the replace and trim; the android branch then turns that into
			// "android phone".
			String phoneBrand = (phoneMaker+" "+modelName+" phone").replace("  ", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (phoneType.equals("android")) { //$NON-NLS-1$
				if (phoneBrand.equals("phone")) { //$NON-NLS-1$
					phoneBrand = phoneType+" "+phoneBrand; //$NON-NLS-1$
				}
				if (showAndroid) {
					if (firstPhone) {
						output = getResponse(modeName+"/HasAnAndroid", -1); //$NON-NLS-1$
					} else {
						output = getResponse(modeName+"/NowHasAnAndroid", -1); //$NON-NLS-1$
					}
				} else {
					output = getResponse(modeName+"/StillEnjoyPhone", -1).replace("&phoneType", phoneBrand); //$NON-NLS-1$ //$NON-NLS-2$
					phoneState = "StillEnjoyPhone"; //$NON-NLS-1$
				}
			} else if (phoneType.equals("iphone")) { //$NON-NLS-1$
				if (!showAndroid) {
					output = getResponse(modeName+"/StillHavePhone", -1); //$NON-NLS-1$
					// The phone wording depends on whether the model name contains a 4 or a 5.
					if (modelName.contains("4") || modelName.contains("5"))  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						output = output.replace("&phoneType", "clunky i Phone"); //$NON-NLS-1$ //$NON-NLS-2$
					else
						output = output.replace("&phoneType", "outdated i Phone"); //$NON-NLS-1$ //$NON-NLS-2$
					phoneState = "StillHaveIPhone"; //$NON-NLS-1$
				} else {
					output = getResponse(modeName+"/TimeForAndroid", -1); //$NON-NLS-1$
					phoneState = "TimeForAndroid"; //$NON-NLS-1$
				}
			} else {
				if (!showAndroid) {
					output = getResponse(modeName+"/StillHavePhone", -1).replace("&phoneType", phoneBrand); //$NON-NLS-1$ //$NON-NLS-2$
					phoneState = "StillHavePhone"; //$NON-NLS-1$
				} else {
					output = getResponse(modeName+"/TimeForAndroid", -1); //$NON-NLS-1$
					phoneState = "TimeForAndroid"; //$NON-NLS-1$
				}
			}
			// Removes whitespace that the response text or substitutions may leave at either end.
			output = output.trim();
		}
		
		return output;
	}
	
	/**
	 * Starts the history for a newly created contact: both timestamps are set to now in epoch
	 * milliseconds and the count is set to "1".
	 */
	private void recordFirstMeet() {
		currentState.setValue("Contact:"+contactId+":FirstMeet", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$ //$NON-NLS-2$
		currentState.setValue("Contact:"+contactId+":LastMeet", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$ //$NON-NLS-2$
		currentState.setValue("Contact:"+contactId+":TotalMeet", "1"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Counts one more meeting and returns a message describing the history. It returns "" when the
	 * history is incomplete, restarting it with a count of 1, and callers then fall back to
	 * NiceToMeet. A stored count of "3" gives a message with 4 and stores "4". LastMeet is read
	 * before it is overwritten, so the message names the previous meeting.
	 */
	private String updateMeetHistory() {
		String output = ""; //$NON-NLS-1$
		String firstMeet = currentState.getValue("Contact:"+contactId+":FirstMeet"); //$NON-NLS-1$ //$NON-NLS-2$
		String lastMeet = currentState.getValue("Contact:"+contactId+":LastMeet"); //$NON-NLS-1$ //$NON-NLS-2$
		String totalMeet = currentState.getValue("Contact:"+contactId+":TotalMeet"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Missing any one of the three values restarts the history with no message, instead of
		// parsing partial data.
		if (totalMeet == null || totalMeet.equals("") || 
				lastMeet == null || firstMeet == null) { //$NON-NLS-1$
			totalMeet = "1"; //$NON-NLS-1$
			currentState.setValue("Contact:"+contactId+":FirstMeet", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			Date today = new Date();
			int meetCount = Integer.parseInt(totalMeet) + 1;
			totalMeet = Integer.toString(meetCount);
			output = getResponse(modeName+"/MeetCount", -1).replace("&meetCount", totalMeet); //$NON-NLS-1$ //$NON-NLS-2$
			Date firstDate = new Date(Long.parseLong(firstMeet));
			Date lastDate = new Date(Long.parseLong(lastMeet));
			// Dates include the year by default. The two checks below drop the year when the date
			// falls in the current calendar year.
			String firstDateStr = TextUtil.formatDate(firstDate, "EEEE MMMM d yyyy"); //$NON-NLS-1$
			String lastDateStr = TextUtil.formatDate(lastDate, "EEEE MMMM d yyyy"); //$NON-NLS-1$
			if (firstDate.getYear() == today.getYear()) 
				firstDateStr = TextUtil.formatDate(firstDate, "EEEE MMMM d"); //$NON-NLS-1$
			if (lastDate.getYear() == today.getYear())
				lastDateStr = TextUtil.formatDate(lastDate, "EEEE MMMM d"); //$NON-NLS-1$
			output = output.replace("&firstMeet", firstDateStr); //$NON-NLS-1$
			output = output.replace("&lastMeet", lastDateStr); //$NON-NLS-1$
		}
		// Runs on both paths, so every call counts as a meeting and moves LastMeet to now.
		currentState.setValue("Contact:"+contactId+":LastMeet", Long.toString(System.currentTimeMillis())); //$NON-NLS-1$ //$NON-NLS-2$
		currentState.setValue("Contact:"+contactId+":TotalMeet", totalMeet); //$NON-NLS-1$ //$NON-NLS-2$
		return output;
	}
	
	/**
	 * Inserts a contact from the pending values. On success it resolves the new contact id and
	 * mirrors the birthday into currentState; on failure it returns the Meet error response at
	 * index 2. recordFirstMeet runs in either case. fullName and contactId are not cleared, so
	 * later details update the same contact.
	 */
	public String createContact() {
		Uri result = parent.contactHelper.createContact(fullName, homePhone, workPhone, cellPhone, emailAddress, 
				streetAddress, city, state, zipCode, country, company, position, 
				nickname, twitterName, birthday);
		String output;
		
		if (result == null) {
			output = getResponse(modeName+"/"+modeName, 2); //$NON-NLS-1$
		} else {
			output = getResponse(modeName+"/CreateComplete", -1); //$NON-NLS-1$
		
			String contactUri = result.toString();
			// The raw id is the last path segment of the returned URI, so a URI ending in "/42"
			// yields "42". getContactId then maps it to the contact id used for the currentState
			// keys.
			String rawId = contactUri.substring(contactUri.lastIndexOf("/")+1); //$NON-NLS-1$
			contactId = parent.contactHelper.getContactId(rawId);
			
			parent.contactHelper.refreshContact(contactId);
			
			if (birthday != null) {
				currentState.setValue("Contact:"+contactId+":Birthday", birthday); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// The contact list is rebuilt on a background thread so the new name can be matched in
			// later utterances.
			refreshContactsAsync();
		}
		
		output = output.replace("&username", TextUtil.capitalize(BulletProofDatabase.firstName, true)); //$NON-NLS-1$
		recordFirstMeet(); // update current state

		homePhone = null;
		workPhone = null;
		cellPhone = null;
		emailAddress = null;
		addressType = null;
		streetAddress = null;
		city = null;
		state = null;
		zipCode = null;
		country = null;
		company = null;
		position = null;
		nickname = null;
		twitterName = null;
		birthday = null;
		
		return output;
	}
	
	/**
	 * Maps a detail rule name to the phrase spoken in prompts and returns "" for names it does not
	 * know, which callers treat as an unsupported item. The address rules also set addressType, so
	 * this must run before updateContact writes an address.
	 */
	public String describeItem(String rule) {
		String itemDesc = ""; //$NON-NLS-1$

		if (rule.equals("getname")) { //$NON-NLS-1$
			itemDesc = "your first name"; //$NON-NLS-1$
		} else if (rule.equals("getmeetlastname")) { //$NON-NLS-1$
			itemDesc = "your last name"; //$NON-NLS-1$
		} else if (rule.equals("gethomephone")) { //$NON-NLS-1$
			itemDesc = "your home phone number"; //$NON-NLS-1$
		} else if (rule.equals("getworkphone")) { //$NON-NLS-1$
			itemDesc = "your work phone number"; //$NON-NLS-1$
		} else if (rule.equals("getcellphone")) { //$NON-NLS-1$
			itemDesc = "your mobile phone number"; //$NON-NLS-1$
		} else if (rule.equals("getemailaddress")) { //$NON-NLS-1$
			itemDesc = "your email address"; //$NON-NLS-1$
		} else if (rule.equals("gethomeaddress")) { //$NON-NLS-1$
			itemDesc = "your home street address"; //$NON-NLS-1$
			addressType = "1"; //$NON-NLS-1$
		} else if (rule.equals("getworkaddress")) { //$NON-NLS-1$
			itemDesc = "your work street address"; //$NON-NLS-1$
			addressType = "2"; //$NON-NLS-1$
		} else if (rule.equals("getotheraddress")) { //$NON-NLS-1$
			itemDesc = "your other street address"; //$NON-NLS-1$
			addressType = "3"; //$NON-NLS-1$
		} else if (rule.equals("getstreet")) { //$NON-NLS-1$
			itemDesc = "your street address"; //$NON-NLS-1$
		} else if (rule.equals("getcity")) { //$NON-NLS-1$
			itemDesc = "your city"; //$NON-NLS-1$
		} else if (rule.equals("getstate")) { //$NON-NLS-1$
			itemDesc = "your state"; //$NON-NLS-1$
		} else if (rule.equals("getzip")) { //$NON-NLS-1$
			itemDesc = "your zip code"; //$NON-NLS-1$
		} else if (rule.equals("getcountry")) { //$NON-NLS-1$
			itemDesc = "your country"; //$NON-NLS-1$
		} else if (rule.equals("getcompany")) { //$NON-NLS-1$
			itemDesc = "your company"; //$NON-NLS-1$
		} else if (rule.equals("getposition")) { //$NON-NLS-1$
			itemDesc = "your position"; //$NON-NLS-1$
		} else if (rule.equals("getnickname")) { //$NON-NLS-1$
			itemDesc = "your nickname"; //$NON-NLS-1$
		} else if (rule.equals("gettwittername")) { //$NON-NLS-1$
			itemDesc = "your twitter id"; //$NON-NLS-1$
		} else if (rule.equals("getbirthdate")) { //$NON-NLS-1$
			itemDesc = "your birthday"; //$NON-NLS-1$
		}

		return itemDesc;
	}
	

	/**
	 * The contactId parameter is a raw contact id, which both callers here get from
	 * getRawContactId; an empty one creates a new contact instead. The method tries an update
	 * first and falls back to addContactData when no row changed, so values the contact lacked are
	 * inserted. In every case this.contactId ends up as the contact id, not the raw id.
	 */
	public String updateContact(String contactId, String rule) {
		String output;
		
		if (contactId.equals("")) { //$NON-NLS-1$
			output = createContact();
		} else {
			ContentProviderResult[] result = parent.contactHelper.updateContact(contactId, fullName, homePhone, workPhone, cellPhone, emailAddress, 
					addressType, streetAddress, city, state, zipCode, country, company, position, nickname, twitterName, birthday);
			
			this.contactId = parent.contactHelper.getContactId(contactId);

			if (birthday != null) {
				currentState.setValue("Contact:"+this.contactId+":Birthday", birthday); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// count on the first result is the number of rows changed by the first update
			// operation. A null result or zero rows means nothing was there to update.
			if (result != null && result[0].count > 0) {
				output = getResponse(modeName+"/UpdateComplete", -1); //$NON-NLS-1$
				
				fullName = parent.contactHelper.getDisplayName(this.contactId);

				parent.contactHelper.refreshContact(this.contactId);
				
				// The contact list is rebuilt only for a blank rule or rules ending in lastname,
				// nickname or twittername. Both callers in this class pass "", so after a
				// successful write they always rebuild.
				if (rule.equals("") || rule.endsWith("lastname") || rule.endsWith("nickname") || rule.endsWith("twittername")) // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					refreshContactsAsync();
			} else {
				ContentProviderResult[] result2 = parent.contactHelper.addContactData(contactId, fullName, homePhone, workPhone, cellPhone, emailAddress, 
						addressType, streetAddress, city, state, zipCode, country, company, position, nickname, twitterName, birthday);

				if (result2 == null || result2.length <= 0) {
					output = getResponse(modeName+"/"+modeName, 6); //$NON-NLS-1$
				} else {
					output = getResponse(modeName+"/UpdateComplete", -1); //$NON-NLS-1$
					
					fullName = parent.contactHelper.getDisplayName(this.contactId);

					parent.contactHelper.refreshContact(this.contactId);
					
					if (rule.equals("") || rule.endsWith("lastname") || rule.endsWith("nickname") || rule.endsWith("twittername")) // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						refreshContactsAsync();
				}
			}
			
			// Pending values are cleared after any write, successful or not, so the next update
			// sends only newly collected values.
			homePhone = null;
			workPhone = null;
			cellPhone = null;
			emailAddress = null;
			addressType = null;
			streetAddress = null;
			city = null;
			state = null;
			zipCode = null;
			country = null;
			company = null;
			position = null;
			nickname = null;
			twitterName = null;
			birthday = null;
		}
		
		return output;
	}
	
	/**
	 * Starts a new thread on each call. rebuildContactList runs off the caller's thread, and
	 * nothing here waits for it or orders one rebuild after another.
	 */
	public void refreshContactsAsync() {
		(new Thread(new Runnable() {
			public void run() {
				((DelayedActions) parent.delayedActions).rebuildContactList();
			}
		})).start();
	}
	
	/**
	 * Handles a tap on a list shown by this mode. ruleName names the list: rules starting with
	 * "get" are value choice lists, "contacts" is the known-contact list, and "contactDetailInfo"
	 * is the detail menu from DelayedActions. Each branch responds itself and leaves the parser
	 * ready for the next utterance.
	 */
	@Override
	public void listItemSelected(String ruleName, String labelName, int selItem) {
		String output = ""; //$NON-NLS-1$
		int nextMode = modeIdentifier;
		if (ruleName.startsWith("get")) { //$NON-NLS-1$
			// Choice lists for a generic detail utterance are tagged getotheritem or
			// getotherdetails. They are mapped back to the specific detail being asked so the
			// branches below can store the value in the right field.
			if ((ruleName.equals("getotheritem") || ruleName.equals("getotherdetails")) && pendingDetailType != null && !pendingDetailType.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				ruleName = pendingDetailType;
			}
			// The final entry is the retry entry. The item is asked for again and the matching
			// grammar is restored: name, last name and phone number each have their own grammar,
			// and every other item uses the detail-item grammar.
			if (selItem == choices.size()-1) {
				if (itemDescription == null) itemDescription = "your first name"; //$NON-NLS-1$
				output = getResponse(modeName+"/"+modeName, 5).replace("&itemDesc", itemDescription); //$NON-NLS-1$ //$NON-NLS-2$		
				if (ruleName.equals("getname")) { //$NON-NLS-1$
					parser.setNextGrammar(this, getNameRule);
					parser.setExpectedRule(this, ruleName);
				} else if (ruleName.equals("getmeetlastname")) { //$NON-NLS-1$
					parser.setNextGrammar(this, getLastNameRule);
					parser.setExpectedRule(this, ruleName);
				} else if (ruleName.equals("getphonenumber")) { //$NON-NLS-1$
					parser.setNextGrammar(this, getPhoneNumberRule);
					parser.setExpectedRule(this, ruleName);
				} else {
					parser.setNextGrammar(this, getDetailItemRule);
					parser.setExpectedRule(this, "getotheritem"); //$NON-NLS-1$
				}
				// Saved name-match data is dropped so a retry starts from the new utterance.
				savedMatches = null;
				savedUtterance = null;
				savedContactName = null;
				nextMode = modeIdentifier;
			} else { 
				// This default reply stays for fields that are stored directly, such as email or
				// company. The name, last-name and address branches below replace it.
				output = getResponse(modeName+"/GetOtherDetails", 0); //$NON-NLS-1$
				parser.setExpectedRule(this, null);
				nextMode = modeIdentifier;

				if (ruleName.equals("getname")) { //$NON-NLS-1$
					// firstName keeps all but the last word, so "Mary Ann Lee" gives "Mary Ann",
					// and one word stays as it is.
					fullName = TextUtil.capitalize((String) choices.get(selItem), true);
					firstName = fullName;
					int space = firstName.lastIndexOf(" "); //$NON-NLS-1$
					if (space > 0) {
						firstName = firstName.substring(0, space);
					}
					output = getResponse(modeName+"/NiceToMeet", -1).replace("&friendName", firstName); //$NON-NLS-1$ //$NON-NLS-2$
					output += ". "+getResponse(modeName+"/AskLastName", -1); //$NON-NLS-1$ //$NON-NLS-2$
					parser.setNextGrammar(this, getLastNameRule);
					parser.setExpectedRule(this, "getmeetlastname"); //$NON-NLS-1$
				}
				if (ruleName.equals("getmeetlastname")) { //$NON-NLS-1$
					// Spaces inside the chosen last name become hyphens after formatName, so a
					// multi-word last name is added to fullName as a single word.
					fullName += " "+TextUtil.formatName((String) choices.get(selItem)).replace(" ", "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					output = getResponse(modeName+"/AskPhoneNumber", -1); //$NON-NLS-1$
					parser.setNextGrammar(this, getPhoneNumberRule);
					parser.setExpectedRule(this, "getphonenumber"); //$NON-NLS-1$
					nextMode = modeIdentifier;
				}
				if (ruleName.equals("getemailaddress")) { //$NON-NLS-1$
					emailAddress = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				// The address prompts chain one to the next: street, then city, then state, then
				// zip, then country. Each step stores its value and sets pendingDetailType to the
				// next item.
				if (ruleName.equals("getstreet") || ruleName.equals("gethomeaddress") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						ruleName.equals("getworkaddress") || ruleName.equals("getotheraddress")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					streetAddress = (String) choices.get(selItem);
					output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
					itemDescription = describeItem("getcity"); //$NON-NLS-1$
					if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
						itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
					}
					output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
					parser.setNextGrammar(this, getDetailItemRule);
					phoneState = null;
					parser.setExpectedRule(this, "getotheritem"); //$NON-NLS-1$
					pendingDetailType = "getcity"; //$NON-NLS-1$
					nextMode = modeIdentifier;
				}
				// State is spoken and normalized in processParseResults, not chosen from a list,
				// so this step goes back to the detail-item grammar with getstate pending.
				if (ruleName.equals("getcity")) { //$NON-NLS-1$
					city = (String) choices.get(selItem);
					output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
					itemDescription = describeItem("getstate"); //$NON-NLS-1$
					if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
						itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
					}
					output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
					parser.setNextGrammar(this, getDetailItemRule);
					phoneState = null;
					parser.setExpectedRule(this, "getotheritem"); //$NON-NLS-1$
					pendingDetailType = "getstate"; //$NON-NLS-1$
					nextMode = modeIdentifier;
				}
				if (ruleName.equals("getcountry")) { //$NON-NLS-1$
					country = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				if (ruleName.equals("getcompany")) { //$NON-NLS-1$
					company = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				if (ruleName.equals("getposition")) { //$NON-NLS-1$
					position = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				if (ruleName.equals("getnickname")) { //$NON-NLS-1$
					nickname = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				if (ruleName.equals("gettwittername")) { //$NON-NLS-1$
					twitterName = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
				if (ruleName.equals("getbirthdate")) { //$NON-NLS-1$
					birthday = (String) choices.get(selItem);
					parser.setNextGrammar(this, getOtherDetailsRule);
				}
			}

			// &username is replaced with the capitalized BulletProofDatabase.firstName value in
			// whichever reply was built.
			output = output.replace("&username", TextUtil.capitalize(BulletProofDatabase.firstName, true)); //$NON-NLS-1$
			parent.respond(output, nextMode);
		}
		
		if (ruleName.equals("contacts")) { //$NON-NLS-1$
			nextMode = modeIdentifier;
			// An index below size() is a real contact. The appended "None of the above" entry sits
			// at index size() and goes to the new-person path.
			if (selItem < knownContacts.size()) {
				contactId = ((String[])knownContacts.get(selItem))[0];
				fullName = ((String[])knownContacts.get(selItem))[1];
				firstName = TextUtil.capitalize(fullName, true);
				int space = firstName.lastIndexOf(" "); //$NON-NLS-1$
				if (space > 0) {
					firstName = firstName.substring(0, space);
				}
				
				// This greeting is queued rather than spoken straight away, and the DisplayContact
				// action is queued after it to show the chosen contact's card.
				String contactMessage = updateMeetHistory();
				if (contactMessage.equals("")) { //$NON-NLS-1$
					contactMessage = getResponse(modeName+"/NiceToMeet", -1); //$NON-NLS-1$
				}
				contactMessage = contactMessage.replace("&friendName", firstName).replace("&username", TextUtil.capitalize(BulletProofDatabase.firstName, true)); //$NON-NLS-1$ //$NON-NLS-2$
				contactMessage += ". "+getResponse(modeName+"/IHaveInfo", -1); //$NON-NLS-1$ //$NON-NLS-2$
				parent.respondQueued(contactMessage, 0, 1);
				((DelayedActions)parent.delayedActions).queueAction(contactId, this, "DisplayContact", "", "", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				// No contact was chosen, so the person is treated as new: only the first name is
				// known, contactId is emptied so a later commit creates a contact, and the last
				// name is asked for.
				fullName = firstName;
				contactId = "";
				output += getResponse(modeName+"/NiceToMeet", -1); //$NON-NLS-1$ 
				output = output.replace("&friendName", firstName); //$NON-NLS-1$
				output += ". "+getResponse(modeName+"/AskLastName", -1); //$NON-NLS-1$ //$NON-NLS-2$
				parser.setNextGrammar(this, getLastNameRule);
				parser.setExpectedRule(this, "getmeetlastname"); //$NON-NLS-1$
				parent.respond(output, nextMode);
			}
		}
		
		if (ruleName.equals("contactDetailInfo")) { //$NON-NLS-1$
			// The detail menu is the DelayedActions actions list. Its second-to-last entry means
			// the phone question, its third-to-last means adding other details, and any other row
			// at selItem maps to actions entry selItem+1.
			ArrayList items = ((DelayedActions)parent.delayedActions).actions;
			nextMode = modeIdentifier;
			if (selItem == items.size()-2) {
				phoneState = null;
				output = buildPhoneResponse(false, false);
				// A null reply means no phone is stored yet, so the user is asked for the phone
				// type. Otherwise a null phoneState means no follow-up is pending and the mode
				// ends.
				if (output == null) {
					output = getResponse(modeName+"/AskPhoneType", 0); //$NON-NLS-1$
					parser.setExpectedRule(this, "getphonetype"); //$NON-NLS-1$
					parser.setNextGrammar(this, getFriendPhoneTypeRule);
				} else {
					if (phoneState == null) nextMode = 0;
					else {
						parser.setExpectedRule(this, "getyesorno"); //$NON-NLS-1$
						parser.setNextGrammar(this, yesOrNoRule);
					}
				}
			} else if (selItem == items.size()-3) {
				output = getResponse(modeName+"/PromptOtherDetails", 2); //$NON-NLS-1$
				parser.setNextGrammar(this, getOtherDetailsRule);
				phoneState = null;
				parser.setExpectedRule(this, null);
				pendingDetailType = null;
			} else {
				String[] detailItem = ((String[])items.get(selItem+1));
				// Street rows carry the address type as a suffix, so "getstreet2" gives
				// addressType "2" and the rule "getstreet". The rule is written back into the
				// shared array entry.
				if (detailItem[2].startsWith("getstreet")) { //$NON-NLS-1$
					addressType = detailItem[2].substring(9);
					detailItem[2] = "getstreet"; //$NON-NLS-1$
				}
				itemDescription = describeItem(detailItem[2]);
				// describeItem does not know this detail, so a fixed reply is given and the mode
				// ends without prompting for it.
				if (itemDescription.equals("")) { //$NON-NLS-1$
					output = getResponse(modeName+"/PromptOtherDetails", 5); //$NON-NLS-1$
					phoneState = null;
					nextMode = 0;
				} else {
					output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
					if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
						itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
					}
					output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
					parser.setNextGrammar(this, getDetailItemRule);
					phoneState = null;
					parser.setExpectedRule(this, "getotheritem"); //$NON-NLS-1$
					pendingDetailType = detailItem[2];
					nextMode = modeIdentifier;
				}
			}
			parent.respond(output, nextMode);		
		}
	}

	
	/**
	 * Handles one recognition result. The parses are tried in order, those failing checkRuleParse
	 * are skipped, and the first branch that breaks decides the reply. nextMode starts at 10000,
	 * or -1 for remote input; when remote input never changes it, the method returns false.
	 * resultRule becomes the parser's expected rule at the end, so any path that leaves it null
	 * clears the expected rule.
	 */
	@Override
	public boolean processParseResults(String utterance, Vector ruleParses, boolean remote) {
		String output = "I'm sorry can you say that again?"; //$NON-NLS-1$
		String displayMessage = ""; //$NON-NLS-1$
		String resultRule = null;
		int nextMode = 10000;
		if (remote) nextMode = -1;

		for (int i=0; i < ruleParses.size(); i++) {
			RuleParse ruleParse = (RuleParse) ruleParses.elementAt(i);
			
			if (!checkRuleParse(ruleParse)) continue;
			
			String rule = ruleParse.getRuleName().getSimpleRuleName();
			String action = (String) parser.getTag("action", ruleParse); //$NON-NLS-1$
			String responseID = (String) parser.getTag("responseID", ruleParse); //$NON-NLS-1$
			// The text echoed to the user replaces the misrecognitions "hon " and "hun " with
			// "home".
			displayMessage = utterance.replace("hon ", "home").replace("hun ", "home"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			String doneAction = (String) parser.getTag("cancel", ruleParse); //$NON-NLS-1$

			// priorRule is the grammar that was active for this utterance, and expectedRuleName is
			// the rule it was expected to match. The next grammar is then cleared, so only
			// branches that set it again keep a sub-grammar enabled.
			String priorRule = parser.getNextGrammar(this);
			if (priorRule == null) priorRule = ""; //$NON-NLS-1$
			expectedRuleName = parser.getExpectedRule(this);
			parser.setNextGrammar(this, null);
			
			// "done" commits the collected details. A new person gets a contact and is asked for
			// the phone type, which ends the loop. An existing contact is updated, and handling
			// goes on so that an alldone parse still reaches the phone review below.
			if ((expectedRuleName != null || rule.equals("alldone")) && doneAction.equals("done")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				resetGrammars();
				parent.setActiveMode(this, ""); //$NON-NLS-1$

				if (contactId.equals("")) { //$NON-NLS-1$
					fullName = TextUtil.capitalize(fullName, true);
					output = createContact();
					output = output + " " + getResponse(modeName+"/AskPhoneType", 0); //$NON-NLS-1$ //$NON-NLS-2$
					resultRule = "getphonetype"; //$NON-NLS-1$
					parser.setNextGrammar(this, getFriendPhoneTypeRule);
					nextMode = modeIdentifier;
					break;
				} else {
					String contactName = parent.contactHelper.getRawContactId(contactId);
					output = updateContact(contactName, ""); //$NON-NLS-1$
				}
			}
			
			// Cancel and a new introduction both wipe the session so that no details from the
			// previous person carry over.
			if (doneAction.equals("cancel") || action.equals("NewIntro")) { //$NON-NLS-1$ //$NON-NLS-2$
				contactId = ""; //$NON-NLS-1$
				firstName = null;
				fullName = null;
				homePhone = null;
				workPhone = null;
				cellPhone = null;
				emailAddress = null;
				streetAddress = null;
				city = null;
				state = null;
				zipCode = null;
				country = null;
				company = null;
				position = null;
				nickname = null;
				twitterName = null;
				birthday = null;
				parser.setNextGrammar(this, null);
				knownContacts = null;
				pendingDetailType = null;
				savedUtterance = null;
				savedContactName = null;
				savedMatches = null;
				choices = null;
				itemDescription = null;
				parent.setActiveMode(this, ""); //$NON-NLS-1$
			}
			
			if (doneAction.equals("cancel")) { //$NON-NLS-1$
				output = getResponse(modeName+"/"+modeName, 0); //$NON-NLS-1$
				output = output.replace("&username", TextUtil.capitalize(BulletProofDatabase.firstName, true)); //$NON-NLS-1$
				nextMode = 0;
				resetGrammars();
				break;
			}
			
			// Starts a new introduction with the reply named by the responseID tag. Unless askName
			// is "false" the user is asked for the name; otherwise the same parse is handled as a
			// spoken name by the getname branch.
			if (action.equals("NewIntro")) { //$NON-NLS-1$
				String askName = (String) parser.getTag("askName", ruleParse); //$NON-NLS-1$
				firstName = (String) parser.getTag("friendName", ruleParse);  //$NON-NLS-1$
				firstName = TextUtil.capitalize(firstName, true);
				friendId = (String) parser.getTag("ID", ruleParse); //$NON-NLS-1$
				nextMode = modeIdentifier;
				output = getResponse(modeName+"/"+responseID, -1); //$NON-NLS-1$
				output = subValues(output, ruleParse);
				output = output.replace("&username", TextUtil.capitalize(BulletProofDatabase.firstName, true)); //$NON-NLS-1$
				if (!askName.equals("false")) { //$NON-NLS-1$
					output += ". "+getResponse(modeName+"/AskForName", -1); //$NON-NLS-1$ //$NON-NLS-2$
					parser.setNextGrammar(this, getNameRule);
					resultRule = "getname"; //$NON-NLS-1$
					break;
				}
				rule = "getname"; //$NON-NLS-1$
			}
			
			// Reviews the stored phone the same way the detail menu's phone row does: it asks for
			// the phone type if none is stored, asks a yes/no follow-up if phoneState was set, and
			// otherwise ends the mode.
			if (rule.equals("alldone")) { //$NON-NLS-1$
				resetGrammars();
				nextMode = modeIdentifier;
				phoneState = null;
				output = buildPhoneResponse(false, false);
				if (output == null) {
					output = getResponse(modeName+"/AskPhoneType", 0); //$NON-NLS-1$
					resultRule = "getphonetype"; //$NON-NLS-1$
					parser.setNextGrammar(this, getFriendPhoneTypeRule);
				} else {
					if (phoneState == null) nextMode = 0;
					else {
						resultRule = "getyesorno"; //$NON-NLS-1$
						parser.setNextGrammar(this, yesOrNoRule);
					}
				}
				break;
			}

			// A plain yes opens the general detail grammar with no particular item pending.
			if (rule.equals("plainyes")) { //$NON-NLS-1$
				output = getResponse(modeName+"/PromptOtherDetails", 2); //$NON-NLS-1$
				parser.setNextGrammar(this, getOtherDetailsRule);
				phoneState = null;
				resultRule = null;
				pendingDetailType = null;
				nextMode = modeIdentifier;
				break;
			}
			
			boolean confirmKnownContacts = false;
			// The answer is read according to phoneState, which records the question that was
			// asked.
			if (rule.equals("getyesorno")) { //$NON-NLS-1$
				String yesOrNo = (String) parser.getTag("yesOrNo", ruleParse); //$NON-NLS-1$

				// "Contact" is the "is this <full name>?" question. Yes binds the matched contact
				// and greets them with their history; no drops contactId and goes on to look for
				// other contacts with the same first name.
				if (phoneState.equals("Contact")) { //$NON-NLS-1$
					if (yesOrNo.equals("yes")) { //$NON-NLS-1$
						contactId = friendId;
						firstName = parent.contactHelper.getDisplayName(friendId);
						int space = firstName.lastIndexOf(" "); //$NON-NLS-1$
						if (space > 0) {
							firstName = firstName.substring(0, space);
						}
						
						String contactMessage = updateMeetHistory();
						if (contactMessage.equals("")) { //$NON-NLS-1$
							contactMessage = getResponse(modeName+"/NiceToMeet", -1); //$NON-NLS-1$
						}
						contactMessage = contactMessage.replace("&friendName", firstName); //$NON-NLS-1$
						contactMessage += ". "+getResponse(modeName+"/IHaveInfo", -1); //$NON-NLS-1$ //$NON-NLS-2$
		
						parent.showUserText(displayMessage, 1);
						parent.respondQueued(contactMessage, 0, 1);
						((DelayedActions)parent.delayedActions).queueAction(contactId, this, "DisplayContact", "", "", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

						output = ""; //$NON-NLS-1$
						displayMessage = ""; //$NON-NLS-1$
						nextMode = 0;
						break;
					} else {
						contactId = ""; //$NON-NLS-1$
						confirmKnownContacts = true;
						output = ""; //$NON-NLS-1$
					}
				} else if (phoneState.equals("HasNoPhone") || phoneState.equals("StillHaveIPhone") || phoneState.equals("StillHavePhone")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (yesOrNo.equals("yes")) { //$NON-NLS-1$
						output = getResponse(modeName+"/TimeForAndroid", -1); //$NON-NLS-1$
						resultRule = "getyesorno"; //$NON-NLS-1$
						parser.setNextGrammar(this, yesOrNoRule);
						phoneState = "TimeForAndroid"; //$NON-NLS-1$
					} else {
						output = getResponse(modeName+"/AskPhoneType", 1); //$NON-NLS-1$
						resultRule = "getphonetype"; //$NON-NLS-1$
						parser.setNextGrammar(this, getFriendPhoneTypeRule);
					}
					nextMode = modeIdentifier;
					break;
				} else if (phoneState.equals("StillEnjoyPhone")) { //$NON-NLS-1$
					if (yesOrNo.equals("yes")) { //$NON-NLS-1$
						output = getResponse(modeName+"/ThatsGood", -1); //$NON-NLS-1$
						output += " "+getResponse(modeName+"/PoliteGoodbye", -1); //$NON-NLS-1$ //$NON-NLS-2$
						nextMode = 0;
						break;
					} else {
						output = getResponse(modeName+"/AskPhoneType", 1); //$NON-NLS-1$
						resultRule = "getphonetype"; //$NON-NLS-1$
						parser.setNextGrammar(this, getFriendPhoneTypeRule);
						nextMode = modeIdentifier;
						break;
					}
				} else if (phoneState.equals("TimeForAndroid")) { //$NON-NLS-1$
					if (yesOrNo.equals("yes")) { //$NON-NLS-1$
						output = getResponse(modeName+"/Excited", -1); //$NON-NLS-1$
					} else {
						output = getResponse(modeName+"/TooBad", -1); //$NON-NLS-1$
					}
					output += " "+getResponse(modeName+"/PoliteGoodbye", -1); //$NON-NLS-1$ //$NON-NLS-2$
					nextMode = 0;
					break;
				}
			}

			// Looks for other contacts whose display name starts with the spoken first name
			// followed by a space. "Ann" matches "Ann Lee" but not "Anna Lee", and the contact
			// just rejected is excluded by id.
			if (confirmKnownContacts) {
				// quotes are doubled so the values stay inside the SQL string literals
				String sqlQuery = "_id != '"+String.valueOf(friendId).replace("'", "''")+"' AND display_name LIKE '"+String.valueOf(firstName).replace("'", "''")+" %'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				knownContacts = parent.contactHelper.queryContacts(sqlQuery, null);
				if (knownContacts.size() > 0) {
					ArrayList contacts = new ArrayList();
					for (String[] contact : (ArrayList<String[]>) knownContacts) {
						contacts.add(contact[1]);
					}
					// The extra entry sits at index knownContacts.size(), and listItemSelected
					// reads that index as "new person".
					contacts.add("None of the above");
					output += getResponse(modeName+"/AskKnownContact", 1); //$NON-NLS-1$
					
					parent.showUserText(displayMessage, 1);
					parent.respondQueued(output, 0, 1);
					parent.showChoiceList(contacts, 6, this, "contacts"); //$NON-NLS-1$

					parser.setNextGrammar(this, yesOrNoRule);
					phoneState = "Contact"; //$NON-NLS-1$

					output = ""; //$NON-NLS-1$
					displayMessage = ""; //$NON-NLS-1$
					resultRule = "getyesorno"; //$NON-NLS-1$

					break;
				} else {
					// No other contacts match, so friendId is cleared and the parse goes on to the
					// getname branch as a new name.
					friendId = ""; //$NON-NLS-1$
					rule = "getname"; //$NON-NLS-1$
				}
			}

			if (rule.equals("getname")) { //$NON-NLS-1$
				// The default apology ends in "?"; clearing it here keeps it from being prefixed
				// to the name replies.
				if (output.endsWith("?")) output = ""; //$NON-NLS-1$
				friendId = (String) parser.getTag("ID", ruleParse); //$NON-NLS-1$
				String contactName = (String) parser.getTag("contactname", ruleParse);  //$NON-NLS-1$
				nextMode = modeIdentifier;
				if (!friendId.equals("")) { //$NON-NLS-1$
					savedMatches = parent.recognitionAlternatives;
					savedUtterance = utterance;
					savedContactName = contactName;
					if (!output.equals("")) output = output + ". "; //$NON-NLS-1$ //$NON-NLS-2$
					// Only a first name was spoken, so the user is asked to confirm the matched
					// contact's full display name before it is bound.
					if (!contactName.contains(" ")) { //$NON-NLS-1$
						// user only gave first name
						String fullContactName = parent.contactHelper.getDisplayName(friendId);
						output = output + getResponse(modeName+"/AskKnownContact", 0); //$NON-NLS-1$
						output = output.replace("&fullFriendName", fullContactName); //$NON-NLS-1$
						parser.setNextGrammar(this, yesOrNoRule);
						phoneState = "Contact"; //$NON-NLS-1$
						resultRule = "getyesorno"; //$NON-NLS-1$

						firstName = contactName;
						int space = firstName.lastIndexOf(" "); //$NON-NLS-1$
						if (space > 0) {
							firstName = firstName.substring(0, space);
						}
						firstName = TextUtil.capitalize(firstName, true);
						break;
					} else {
						contactId = friendId;
						firstName = parent.contactHelper.getDisplayName(friendId);
						// This branch takes the first word of the display name, so "Mary Ann Lee"
						// gives "Mary", while the other branches drop only the last word.
						int space = firstName.indexOf(" "); //$NON-NLS-1$
						if (space > 0) {
							firstName = firstName.substring(0, space);
						}
						
						String contactMessage = updateMeetHistory();
						if (contactMessage.equals("")) { //$NON-NLS-1$
							contactMessage = output + getResponse(modeName+"/NiceToMeet", -1); //$NON-NLS-1$
						} else {
							contactMessage = output + contactMessage;
						}
						contactMessage = contactMessage.replace("&friendName", firstName); //$NON-NLS-1$
						contactMessage += ". "+getResponse(modeName+"/IHaveInfo", -1); //$NON-NLS-1$ //$NON-NLS-2$
		
						parent.showUserText(displayMessage, 1);
						parent.respondQueued(contactMessage, 0, 1);
						((DelayedActions)parent.delayedActions).queueAction(contactId, this, "DisplayContact", "", "", "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
						
						output = ""; //$NON-NLS-1$
						displayMessage = ""; //$NON-NLS-1$
						break;
					}
				} else {
					// No contact matched, so this is a new person. Name alternatives come from the
					// saved utterance when a match was just rejected, and otherwise from this
					// utterance.
					firstName = (String) parser.getTag("friendName", ruleParse); //$NON-NLS-1$
					firstName = TextUtil.capitalize(firstName, true);
					fullName = firstName;
					ArrayList matches;
					if (savedMatches != null)
						matches = getOtherMatches(savedUtterance, savedContactName, savedMatches);
					else
						matches = getOtherMatches(utterance, firstName, parent.recognitionAlternatives);
					if (matches.size() >= 1) {
						this.choices = new ArrayList();
						this.allChoices = new ArrayList();
						for (String[] choice : (ArrayList<String[]>) matches) {
							String capChoice = TextUtil.capitalize(choice[1], true);
							// Duplicate and empty capitalized names are skipped, so each name
							// appears once in the list.
							if (this.choices.contains(capChoice) || capChoice.equals("")) continue; //$NON-NLS-1$
							this.choices.add(capChoice);
							this.allChoices.add(capChoice);
						}
						if (this.choices.size() >= 1) {
							if (!output.equals("")) output = output + ". "; //$NON-NLS-1$ //$NON-NLS-2$
							output = output + getResponse(modeName+"/"+modeName, 4); //$NON-NLS-1$
							parser.setNextGrammar(this, null);
							nextMode = 0;
							parent.showUserText(displayMessage, 1);
							parent.respond(output, 0);
							addTryAgainMsg(this.choices);
							parent.showChoiceList(this.choices, 6, this, "getname"); //$NON-NLS-1$
							
							output = ""; //$NON-NLS-1$
							displayMessage = ""; //$NON-NLS-1$
							break;
						}
					}

					// No name alternatives could be offered, so the spoken first name is taken as
					// it is and the last name is asked for.
					if (!output.equals("")) output = output + ". "; //$NON-NLS-1$ //$NON-NLS-2$
					output = output + getResponse(modeName+"/AskLastName", -1); //$NON-NLS-1$
					parser.setNextGrammar(this, getLastNameRule);
					resultRule = "getmeetlastname"; //$NON-NLS-1$
				}
				break;
			}

			// pickFromList sends the value to a choice list rather than storing it straight away.
			// itemDescription keeps "this item" unless a branch below sets it.
			boolean pickFromList = false;
			itemDescription = "this item"; //$NON-NLS-1$
			String detailValue = (String) parser.getTag("detailValue", ruleParse); //$NON-NLS-1$
			String detailType = (String) parser.getTag("detailType", ruleParse); //$NON-NLS-1$

			// Every recognition alternative is offered, because last names are not checked against
			// contacts.
			if (rule.equals("getmeetlastname")) { //$NON-NLS-1$
				choices = TextUtil.capitalizeAll(parent.recognitionAlternatives);
				pickFromList = true;
				itemDescription = "your last name"; //$NON-NLS-1$
			}

			// Phone numbers and single detail items are then handled as other details. A spoken
			// "skip" ends the step with a reply. A phone number with no type tag is stored as a
			// mobile number.
			if (rule.equals("getphonenumber") || rule.equals("getotheritem")) { //$NON-NLS-1$ //$NON-NLS-2$
				parser.setNextGrammar(this, getOtherDetailsRule);
				nextMode = modeIdentifier;
				
				if (detailValue.toLowerCase().equals("skip")) { //$NON-NLS-1$
					if (rule.equals("getotheritem")) { //$NON-NLS-1$
						output = getResponse(modeName+"/GetOtherDetails", 3); //$NON-NLS-1$
					} else {
						output = getResponse(modeName+"/GetOtherDetails", 1); //$NON-NLS-1$
					}
					break;
				}
				if (rule.equals("getphonenumber") && detailType.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
					detailType = "getcellphone"; //$NON-NLS-1$
				}
				// Setting priorRule makes each phone branch below reply with GetOtherDetails and
				// stop, instead of going on to the contact write.
				priorRule = getOtherDetailsRule;
				rule = "getotherdetails"; //$NON-NLS-1$
			}
			
			// Asks for the named detail and waits for it with the detail-item grammar. Birthdays
			// use their own prompt, and other items say "your new" when the contact already
			// exists.
			if (rule.equals("promptotherdetails")) { //$NON-NLS-1$
				itemDescription = describeItem(detailType);
				output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
				if (!detailType.equals("getbirthdate")) { //$NON-NLS-1$
					if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
						itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					output = getResponse(modeName+"/PromptOtherDetails", 4); //$NON-NLS-1$
				}
				output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
				parser.setNextGrammar(this, getDetailItemRule);
				phoneState = null;
				resultRule = "getotheritem"; //$NON-NLS-1$
				pendingDetailType = detailType;
				nextMode = modeIdentifier;
				break;
			}
			
			if (rule.equals("getotherdetails") || rule.equals("getotheritem")) { //$NON-NLS-1$ //$NON-NLS-2$
				ArrayList matches = getOtherMatches(utterance, detailValue, parent.recognitionAlternatives);
				// Uses matched values, with duplicates removed, when getOtherMatches finds any.
				// Otherwise choices becomes the recognition alternatives list itself, with
				// allChoices holding a copy.
				if (matches.size() >= 1) {
					this.choices = new ArrayList();
					this.allChoices = new ArrayList();
					for (String[] choice : (ArrayList<String[]>) matches) {
						if (this.choices.contains(choice[1])) continue;
						this.choices.add(choice[1]);
						this.allChoices.add(choice[1]);
					}
				} else {
					this.choices = parent.recognitionAlternatives;
					this.allChoices = new ArrayList();
					for (String choice : (ArrayList<String>) this.choices) {
						this.allChoices.add(choice);
					}
				}
				// A generic item utterance without a type tag belongs to the detail that was asked
				// for last.
				if ((rule.equals("getotheritem") || rule.equals("getotherdetails")) && detailType.equals("") && pendingDetailType != null && !pendingDetailType.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					detailType = pendingDetailType;
				}
				if (!detailType.equals("")) pendingDetailType = detailType; //$NON-NLS-1$
				itemDescription = describeItem(detailType);

				if (!detailValue.equals("")) { //$NON-NLS-1$
					if (detailType.equals("getname")) {
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getmeetlastname")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("gethomephone")) { //$NON-NLS-1$
						// A phone number is taken from the spoken text. If nothing usable is
						// found, the same item is asked for again with an error prefix, without
						// storing anything.
						String homePhone = TextUtil.extractPhoneNumber(detailValue);
						
						if (homePhone.equals("") && !homePhone.toLowerCase().equals("skip")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							output = getResponse(modeName+"/PromptOtherDetails", 3); //$NON-NLS-1$
							output = (output + ". " + getResponse(modeName+"/"+modeName, 5)).replace("&itemDesc", itemDescription); //$NON-NLS-1$ //$NON-NLS-2$
							parser.setNextGrammar(this, getDetailItemRule);
							resultRule = "getotheritem"; //$NON-NLS-1$
							nextMode = modeIdentifier;
							break;
						}
						this.homePhone = homePhone;
						displayMessage = this.homePhone;
						if (priorRule.equals(getOtherDetailsRule)) {
							output = getResponse(modeName+"/GetOtherDetails", 0); //$NON-NLS-1$
							break;
						}
					} else if (detailType.equals("getworkphone")) { //$NON-NLS-1$
						String workPhone = TextUtil.extractPhoneNumber(detailValue);
						
						if (workPhone.equals("") && !workPhone.toLowerCase().equals("skip")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							output = getResponse(modeName+"/PromptOtherDetails", 3); //$NON-NLS-1$
							output = (output + ". " + getResponse(modeName+"/"+modeName, 5)).replace("&itemDesc", itemDescription); //$NON-NLS-1$ //$NON-NLS-2$
							parser.setNextGrammar(this, getDetailItemRule);
							resultRule = "getotheritem"; //$NON-NLS-1$
							nextMode = modeIdentifier;
							break;
						}
						this.workPhone = workPhone;
						displayMessage = this.workPhone;
						if (priorRule.equals(getOtherDetailsRule)) {
							output = getResponse(modeName+"/GetOtherDetails", 0); //$NON-NLS-1$
							break;
						}
					} else if (detailType.equals("getcellphone")) { //$NON-NLS-1$
						String cellPhone = TextUtil.extractPhoneNumber(detailValue);
						
						if (cellPhone.equals("") && !cellPhone.toLowerCase().equals("skip")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							output = getResponse(modeName+"/PromptOtherDetails", 3); //$NON-NLS-1$
							output = (output + ". " + getResponse(modeName+"/"+modeName, 5)).replace("&itemDesc", itemDescription); //$NON-NLS-1$ //$NON-NLS-2$
							parser.setNextGrammar(this, getDetailItemRule);
							resultRule = "getotheritem"; //$NON-NLS-1$
							nextMode = modeIdentifier;
							break;
						}
						this.cellPhone = cellPhone;
						displayMessage = this.cellPhone;
						if (priorRule.equals(getOtherDetailsRule)) {
							output = getResponse(modeName+"/GetOtherDetails", 0); //$NON-NLS-1$
							break;
						}
					} else if (detailType.equals("getemailaddress")) { //$NON-NLS-1$
						choices = TextUtil.toEmailAddresses(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getstreet") || detailType.equals("gethomeaddress") || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							detailType.equals("getworkaddress") || detailType.equals("getotheraddress")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getcity")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getstate")) { //$NON-NLS-1$
						// State names are normalized directly rather than offered as a list, and
						// the address chain moves on to the zip code.
						state = TextUtil.toStateName(detailValue);
						displayMessage = state;
						output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
						itemDescription = describeItem("getzip"); //$NON-NLS-1$
						if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
							itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
						}
						output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
						parser.setNextGrammar(this, getDetailItemRule);
						phoneState = null;
						resultRule = "getotheritem"; //$NON-NLS-1$
						pendingDetailType = "getzip"; //$NON-NLS-1$
						nextMode = modeIdentifier;
						break;
					} else if (detailType.equals("getzip")) { //$NON-NLS-1$
						// Spaces are removed from a spoken zip code, so "9 0 2 1 0" is stored as
						// "90210". The address chain then moves on to the country.
						zipCode = detailValue.replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
						displayMessage = zipCode;
						output = getResponse(modeName+"/PromptOtherDetails", 1); //$NON-NLS-1$
						itemDescription = describeItem("getcountry"); //$NON-NLS-1$
						if (contactId != null && !contactId.equals("")) { //$NON-NLS-1$
							itemDescription = itemDescription.replace("your ", "your new "); //$NON-NLS-1$ //$NON-NLS-2$
						}
						output = output.replace("&itemDesc", itemDescription); //$NON-NLS-1$
						parser.setNextGrammar(this, getDetailItemRule);
						phoneState = null;
						resultRule = "getotheritem"; //$NON-NLS-1$
						pendingDetailType = "getcountry"; //$NON-NLS-1$
						nextMode = modeIdentifier;
						break;
					} else if (detailType.equals("getcountry")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getcompany")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getposition")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getnickname")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} else if (detailType.equals("gettwittername")) { //$NON-NLS-1$
						choices = TextUtil.toTwitterNames(this.choices);
						pickFromList = true;
					} else if (detailType.equals("getbirthdate")) { //$NON-NLS-1$
						choices = TextUtil.capitalizeAll(this.choices);
						pickFromList = true;
					} 
				}
			}
				
			// Shows the choice list and stops listening (nextMode 0). The chosen value comes back
			// through listItemSelected with this rule name. The expected rule is cleared because
			// the next input is a tap, not speech.
			if (pickFromList) {
				output = getResponse(modeName+"/"+modeName, 3).replace("&type", itemDescription); //$NON-NLS-1$ //$NON-NLS-2$
				parser.setNextGrammar(this, null);
				resetGrammars();
				parent.respond(output, 0);
				
				// Detail types without a list branch can arrive here with a null choices, so the
				// raw recognition alternatives are shown instead.
				if (choices == null) choices = parent.recognitionAlternatives;
				parent.choiceListShown = true;
				addTryAgainMsg(choices);
				parent.showChoiceList(choices, 6, this, rule);
				
				output = ""; //$NON-NLS-1$
				displayMessage = ""; //$NON-NLS-1$
				nextMode = 0;
				resultRule = null;

				break;
			}
			
			// Stored detail values are written at once. getRawContactId turns the contact id into
			// the raw id that updateContact expects, and the other-details grammar stays on for
			// the next item.
			if ((rule.equals("getotherdetails") || rule.equals("getotheritem")) && contactId != null) { //$NON-NLS-1$ //$NON-NLS-2$
				String contactName = parent.contactHelper.getRawContactId(contactId);
				output = updateContact(contactName, ""); //$NON-NLS-1$
				nextMode = modeIdentifier;
				parser.setNextGrammar(this, getOtherDetailsRule);
			}
				
			// A no ends politely and a yes asks what phone it is. Otherwise the parse carries
			// phone tags: they are recorded, android ends the conversation, and other phones get a
			// yes/no follow-up when buildPhoneResponse set phoneState.
			if (rule.equals("getphonetype")) { //$NON-NLS-1$
				String yesOrNo = (String) parser.getTag("yesOrNo", ruleParse); //$NON-NLS-1$
				if (yesOrNo.equals("no")) { //$NON-NLS-1$
					output = getResponse(modeName+"/PoliteGoodbye", -1); //$NON-NLS-1$
					nextMode = 0;
					resultRule = null;
				} else if (yesOrNo.equals("yes")) { //$NON-NLS-1$
					output = getResponse(modeName+"/PromptOtherDetails", 0); //$NON-NLS-1$
					nextMode = modeIdentifier;
					resultRule = "getphonetype"; //$NON-NLS-1$
					parser.setNextGrammar(this, getFriendPhoneTypeRule);
				} else {
					String phoneProvider = (String) parser.getTag("provider", ruleParse); //$NON-NLS-1$
					String phoneType = (String) parser.getTag("phoneType", ruleParse); //$NON-NLS-1$
					String phoneMaker = (String) parser.getTag("phoneMaker", ruleParse);  //$NON-NLS-1$
					String modelName = (String) parser.getTag("modelName", ruleParse);  //$NON-NLS-1$
					output = recordPhoneDetails(phoneProvider, phoneType, phoneMaker, modelName);
					if (phoneType.equals("android")) { //$NON-NLS-1$
						output = output + " " + getResponse(modeName+"/PoliteGoodbye", -1); //$NON-NLS-1$ //$NON-NLS-2$
						nextMode = 0;
						resultRule = null;
					} else {
						nextMode = modeIdentifier;
						if (phoneState == null) {
							output = output + " " + getResponse(modeName+"/PoliteGoodbye", -1); //$NON-NLS-1$ //$NON-NLS-2$
							nextMode = 0;
							resultRule = null;
						} else {
							resultRule = "getyesorno"; //$NON-NLS-1$
							parser.setNextGrammar(this, yesOrNoRule);
						}
					}
				}
				break;
			}
			
		}
		
		// Runs after every path, so the expected rule always reflects this utterance's outcome,
		// including null.
		parser.setExpectedRule(this, resultRule);
		// Remote input that no branch handled is reported as unhandled and nothing is shown or
		// spoken.
		if (remote && nextMode == -1) return false;
		
		// Branches that already showed text or spoke through the parent emptied these strings, so
		// nothing is repeated here.
		if (!displayMessage.equals("")) parent.showUserText(displayMessage, 1); //$NON-NLS-1$
		if (!output.equals("")) parent.respond(output, nextMode); //$NON-NLS-1$

		return true;
	}
	
	/**
	 * After the base reset, every sub-grammar is disabled again so that only the main grammar can
	 * match.
	 */
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		nameGrammar.setEnabled(false);
		lastNameGrammar.setEnabled(false);
		yesOrNoGrammar.setEnabled(false);
		phoneNumberGrammar.setEnabled(false);
		otherDetailsGrammar.setEnabled(false);
		detailItemGrammar.setEnabled(false);
		friendPhoneTypeGrammar.setEnabled(false);
	}
}

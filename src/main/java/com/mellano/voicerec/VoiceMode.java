/*
 * Base behaviour for one voice-driven mode, hosted either by the activity (parent) or by a service
 * (service), each constructor setting one of them. Most methods choose their path by checking
 * which host is non-null. loadKeywordTemplateGrammar needs modeName set first. It fills a keyword
 * grammar template from an asset with keywords from the stored state (currentState). It also
 * builds the spoken prompt phrases and sets mainDoneKeyword, which getResponse later uses when it
 * rewrites "say done". getResponse reads response lines from assets and replaces placeholders in
 * them. The selector builders turn search results, contacts or friend records into rows for the
 * activity's selector views. The remaining hooks return false or do nothing unless a subclass
 * overrides them.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;

import com.citygrid.CGAddress;
import com.citygrid.content.places.search.CGPlacesSearchLocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONObject;

public class VoiceMode implements VoiceResultListener {
	/**
	 * Added to a message list by addTryAgainMsg, at most once per list.
	 */
	private static final String sayAgainMsg = "Try saying again";
	public static final String sayAgainReply = "Say again";
    public int modeIdentifier;
    public String modeName;
    /**
     * Only one of parent and service is set by the constructors, and the other stays null. Methods
     * that use parent, such as the selector builders, need the activity constructor.
     */
    public ActivityMain parent;
    public VoiceHost service;
    public Context context;
    public RecognitionManager parser;
    public BulletProofDatabase currentState;
    public String currentRecognitionLanguage;
    public Locale currentReadbackLocale;
    /**
     * Holds RuleGrammar objects that checkRuleParseRemote, setGrammarActive and removeGrammar
     * walk. Only the service path of checkRuleParse reads it.
     */
    public Vector ruleGrammars;
    
    /**
     * Removes only the first grammar whose name matches. The break right after Vector.remove
     * matters, because advancing this iterator after removing through the Vector would throw
     * ConcurrentModificationException.
     */
    public void removeGrammar(String name) {
        for (Iterator it = this.ruleGrammars.iterator(); it.hasNext() ;) {
        	RuleGrammar gram = (RuleGrammar)it.next();
        	if (gram.getName().equals(name)) {
        		this.ruleGrammars.remove(gram);
        		break;
        	}
        }
    }
    
    /**
     * Activity host: the activity doubles as the Context, and the state store comes from its db
     * field.
     */
    public VoiceMode(ActivityMain parent, RecognitionManager parser) {
    	this.parent = parent;
    	this.context = parent;
    	this.parser = parser;
    	this.currentState = parent.db;
    	this.ruleGrammars = new Vector();
    }
    /**
     * Service host: Context and state store are taken from the service's fields.
     */
    public VoiceMode(VoiceHost service, RecognitionManager parser) {
    	this.service = service;
    	this.context = service.context;
    	this.parser = parser;
    	this.currentState = service.database;
    	this.ruleGrammars = new Vector();
    }
    
    /**
     * For each tag the parser lists under "subValues", replaces every literal "&token" in the
     * message with that tag's value. For example, "Call &name now" with tag name="bob" becomes
     * "Call Bob now", because tokens containing "name" get their first letter upper-cased.
     */
    public String subValues(String message, RuleParse rp) {
    	Iterator it;
    	ArrayList fullValueList = parser.getTagNames("subValues", rp);
    	for (it = fullValueList.iterator(); it.hasNext();) {
    		String token = (String)it.next();
    		String value = (String)parser.getTagValue(token, rp);
    		// The length check keeps substring from running on an empty value, which is inserted
    		// as it is.
    		if (token.contains("name") && value.length() > 0)
    			value = value.substring(0, 1).toUpperCase() + value.substring(1);
    		message = message.replace("&"+token, value);
    	}
    	return message;
    }
    
    /**
     * Activity path: a set expected rule name must equal the parsed rule's simple name, and then
     * the parser decides whether that rule is active. Service path: the mode's own enabled
     * grammars are searched. With neither host it returns false.
     */
    public boolean checkRuleParse(javax.speech.recognition.RuleParse rp){
    	// only accept the expected rule, if one is set
    	String ruleName = rp.getRuleName().getSimpleRuleName();
    	if (parent != null) {
    		String expected = parser.getExpectedRuleName(this);
    		if (expected != null && !expected.equals(ruleName))
        		return false;
    	}
    	if (parent != null)
    		return parser.hasActiveRule(this, ruleName);
    	else
    	if (service != null)
    		return this.checkRuleParseRemote(ruleName);
    	else
    		return false;
    }	
    /**
     * True when any enabled grammar in ruleGrammars defines the rule. Disabled grammars are
     * skipped, and an empty vector gives false.
     */
    public boolean checkRuleParseRemote(String ruleName){        
    	boolean returnValue = false;
    	for (Iterator it = this.ruleGrammars.iterator(); it.hasNext() ;) {
    		RuleGrammar gram = (RuleGrammar)it.next();
    		if (!gram.isEnabled())
    			continue;
        	Rule rule = gram.getRule(ruleName);
        	if (rule != null) {
        		returnValue = true;
        		break;
        	}
    	}
    	return returnValue;
    }    
    /**
     * Default does nothing and reports false.
     */
    public boolean processParseResults(String parsed, Vector matches, boolean ignoreKeywords){
    	return false;
    }
    /**
     * Enables or disables every grammar in ruleGrammars, which changes what checkRuleParseRemote
     * will accept.
     */
    public void setGrammarActive(boolean flag){
    	for (Iterator it = this.ruleGrammars.iterator(); it.hasNext() ;) {
    		RuleGrammar gram = (RuleGrammar)it.next();
    		gram.setEnabled(flag);
    	}
    }
    public void setUsername(String username){}
    public void setPassword(String password){}
    public void setEdittext(String text){}
    public void setEditCancel(String encoded){}
    /**
     * Empty until loadKeywordTemplateGrammar builds them from the configured keywords.
     */
    public String selectCancelPhrase = "";
    public String selectEditCancelPhrase = "";
    /**
     * Defaults that loadKeywordTemplateGrammar overwrites with the mode's label, e.g.
     * "ReadTextLanguage" for SMS.
     */
    public String ReadLanguage = "ReadTextLanguage";
    public String SendLanguage = "SendTextLanguage";
    /**
     * Stays null until loadKeywordTemplateGrammar runs; getResponse skips the "say done" rewrite
     * while it is null or empty.
     */
    public String mainDoneKeyword = null;
    /**
     * Steps in order: pick a label, read the template asset (any read failure is swallowed,
     * leaving the template empty), fetch five keywords, turn them into JSGF alternatives, build
     * the prompt phrases, then load the grammar through the host-specific path.
     */
    public void loadKeywordTemplateGrammar(){
    	String keyword = TextUtil.capitalize(this.modeName);
    	// Modes not listed keep an empty label, so their state keys become plain "EditKeyword",
    	// "DoneKeyword" and so on, and their languages "ReadLanguage" and "SendLanguage".
    	String cleverName = "";
    	if (this.modeName.equals("SMS")) cleverName = "Text";
    	// SMS keeps the literal keyword "SMS" instead of the capitalized mode name.
    	if (this.modeName.equals("SMS")) keyword = "SMS";
    	if (this.modeName.equals("Email")) cleverName = "Email";
    	if (this.modeName.equals("Facebook")) cleverName = "Facebook";
    	if (this.modeName.equals("Plus")) cleverName = "Google+";
    	if (this.modeName.equals("Twitter")) cleverName = "Twitter";
    	if (this.modeName.equals("Xmpp")) cleverName = "Chat";
    	this.ReadLanguage = "Read"+cleverName+"Language";
    	this.SendLanguage = "Send"+cleverName+"Language";    	
		StringBuffer buffer = new StringBuffer();
		try {
			InputStream ins;
			AssetManager am = this.getAssets();
			// The asset path is built from the mode name, e.g. "SMS/SMSKeywords.jsgf" for the SMS
			// mode.
			ins = am.open(this.modeName+"/"+keyword+"Keywords.jsgf");
			InputStreamReader tmp=new InputStreamReader(ins);  
			BufferedReader reader = new BufferedReader(tmp, 1024);
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line);
				buffer.append("\n");
				line = reader.readLine();
			}
		} catch (Exception e) {
		}	
		// Each keyword comes from the state key label plus a suffix, e.g. "TextEditKeyword" for
		// SMS. A missing or blank value falls back to the built-in word.
		String editKeyword = currentState.getState(cleverName+"EditKeyword");
		if (editKeyword == null || editKeyword.trim().equals(""))
			editKeyword = "edit";
		String doneKeyword = currentState.getState(cleverName+"DoneKeyword");
		if (doneKeyword == null || doneKeyword.trim().equals(""))
			doneKeyword = "done";
		String selectKeyword = currentState.getState(cleverName+"SelectKeyword");
		if (selectKeyword == null || selectKeyword.trim().equals(""))
			selectKeyword = "select";
		String againKeyword = currentState.getState(cleverName+"AgainKeyword");
		if (againKeyword == null || againKeyword.trim().equals(""))
			againKeyword = "again";
		String cancelKeyword = currentState.getState(cleverName+"CancelKeyword");
		if (cancelKeyword == null || cancelKeyword.trim().equals(""))
			cancelKeyword = "cancel";
		String x = buffer.toString();
		// Commas and semicolons in a stored keyword list become JSGF alternatives, e.g.
		// "Edit;Change" becomes "edit | change" before cleanAlternatives runs.
		editKeyword = TextUtil.cleanAlternatives(editKeyword.toLowerCase().replace(",", " | ").replace(";", " | "));
		doneKeyword = TextUtil.cleanAlternatives(doneKeyword.toLowerCase().replace(",", " | ").replace(";", " | "));
		selectKeyword = TextUtil.cleanAlternatives(selectKeyword.toLowerCase().replace(",", " | ").replace(";", " | "));
		againKeyword = TextUtil.cleanAlternatives(againKeyword.toLowerCase().replace(",", " | ").replace(";", " | "));
		cancelKeyword = TextUtil.cleanAlternatives(cancelKeyword.toLowerCase().replace(",", " | ").replace(";", " | "));
		// The prompts turn the alternatives back into comma lists, capitalizing only the leading
		// select group.
		selectCancelPhrase = TextUtil.capitalize(selectKeyword.replace(" | ", ", ")) + ", " + cancelKeyword.replace(" | ", ", ") + ", " + doneKeyword.replace(" | ", ", ");
		selectEditCancelPhrase = TextUtil.capitalize(selectKeyword.replace(" | ", ", ")) + ", " + againKeyword.replace(" | ", ", ") + ", " + cancelKeyword.replace(" | ", ", ") + ", " + editKeyword.replace(" | ", ", ") + ", " + doneKeyword.replace(" | ", ", ");
		// Only when the phrase equals the default words exactly is the "Say the next sentence or
		// say" lead-in added; custom keywords leave the bare list.
		if (selectCancelPhrase.equals("Select, cancel, done"))
			selectCancelPhrase = "Say the next sentence or say "+selectCancelPhrase.toLowerCase();
		if (selectEditCancelPhrase.equals("Select, again, cancel, edit, done"))
			selectEditCancelPhrase = "Say the next sentence or say "+selectEditCancelPhrase.toLowerCase();
		// Uses the first done alternative: "done | finish" gives "done".
		mainDoneKeyword = doneKeyword;
		if (mainDoneKeyword.contains(" "))
			mainDoneKeyword = mainDoneKeyword.substring(0, mainDoneKeyword.indexOf(" "));
		String keywordTemplate = x.replace("<edit>", editKeyword).replace("<done>", doneKeyword).replace("<select>", selectKeyword).replace("<again>", againKeyword).replace("<cancel>", cancelKeyword);
		// Service path: keeps the loaded grammar and clears its keyword titles. On failure it
		// logs, reports the error, drops the grammar and sends the filled template as a message.
		// Activity path: hands the template to the parser.
		if (service != null) {
			try {
				keywordsGrammar = parser.loadGrammar(keyword+"Keywords.jsgf", keywordTemplate, this);
				String[] emptyTitles = { };
				keywordsGrammar.setKeywords(emptyTitles);
			} catch (Exception e) {
				this.println("Failed to load grammar for key words: "+this.modeName);
				service.reportError(e);
				keywordsGrammar = null;
				service.sendMessage(keywordTemplate);
			}
		} else
			parser.loadKeywordGrammar(keyword+"Keywords.jsgf", keywordTemplate, this, new String[0]);
    }
    private RuleGrammar keywordsGrammar;    
    /**
     * Cleared together by resetGrammarsRemote.
     */
    public String expectedGrammarName = null;
    public String expectedRuleName = null;
    public RuleGrammar expectedGrammar = null;
    
    public String getModeName(){
    	return this.modeName;
    }
    /**
     * Finds the last space-bounded occurrence of token in parseResult and splits off the text
     * before and after it. It then extracts, from each candidate with the same prefix and suffix,
     * the text at that spot, returning String[]{candidate, middle} pairs. E.g. "call bob smith"
     * with token "bob" gives position 4, prefix "call" and suffix "smith " (pad space kept), so
     * "call jim smith " yields "jim".
     */
    public ArrayList getOtherMatches(String parseResult, String token, ArrayList list){
    	ArrayList matches = new ArrayList();
    	Vector seen = new Vector();
    	String paddedToken = " "+token+" ";
    	String paddedResult = parseResult+" ";
    	// A token at the very start has no leading space, so it is not found here unless the whole
    	// result equals it.
    	int position = paddedResult.toLowerCase().lastIndexOf(paddedToken.toLowerCase());
    	// Whole result equals token: position 0, the prefix is empty and the suffix comes out
    	// empty, so every candidate's trimmed full text becomes its middle.
    	if (paddedResult.toLowerCase().trim().equals(paddedToken.toLowerCase().trim()))
    		position = 0;
    	if (position >= 0) {
    		String prefix = paddedResult.substring(0, position);
    		String suffix;
    		if (paddedToken.length() + position <= paddedResult.length())
    			suffix = paddedResult.substring(paddedToken.length() + position);
    		else
    			suffix = "";
    		for (String candidate : (ArrayList<String>)list) {
    			// with a prefix, only candidates sharing prefix and suffix count, each once
    			if (!prefix.equals("") && (!candidate.startsWith(prefix) || !candidate.endsWith(suffix) || seen.contains(candidate)))
    				continue;
    			// Candidates whose middle is empty after trimming are left out.
    			String middle = candidate.substring(position, candidate.length() - suffix.length()).trim();
    			if (!middle.equals("")) {
    				matches.add(new String[]{ candidate, middle });
    				seen.add(candidate);
    			}
    		}
    	}
    	return matches;
    }
    /**
     * E.g. an empty list with count 3 gives [0, 1, 2]. A non-empty list is returned as the same
     * object.
     */
    public ArrayList checkPositions(ArrayList positions, int count){
    	// no selection means every position
    	if (positions.size() <= 0) {
    		positions = new ArrayList();
    		for (int i = 0; i < count; i++)
    			positions.add(i);
    	}
    	return positions;
    }
    public void messageProcessingCompleted(){
    	
    }
    public void handleResult(Object result){
    	
    }
    public void handleResult( int result ) {
    	
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    }
    /**
     * Returns null when neither host is set; the asset readers' catch blocks absorb the failure
     * that follows.
     */
    public AssetManager getAssets() {
    	if (parent != null)
    		return parent.getAssets();
    	else
    	if (service != null)
    		return service.getAssetManager();
    	else
    		return null;
    }
    /**
     * Builds one pipe-separated row per usable source of each non-null item: index|name |address
     * |phone |flags |rating and distance |. An item with both a searchLocation and json gives two
     * rows. Any exception while building a row drops that row. The list goes to the activity
     * selector with code 11, so parent must be set.
     */
    public void displayCityGridSelector(Object[] resultList, String cancel, int startCount) {
    	ArrayList selectedList = new ArrayList();
		for (Object r : resultList) {
			if (r == null)
				continue;
			SearchResultItem sri = (SearchResultItem)r;
    		CGPlacesSearchLocation el = null;
    		if (sri.searchLocation != null) {
				el = sri.searchLocation;
    			try {
    				CGAddress addr = el.getAddress();
    				StringBuffer buff = new StringBuffer();
					// Incremented before use, so rows are numbered from the original startCount:
					// starting at 0 gives 0, 1, 2. A row that fails after this point still uses up
					// its number.
					startCount++;
					buff.append(Integer.toString(startCount-1)+"|");
					buff.append(el.getName());
					buff.append(" |");
					StringBuffer addrBuff = new StringBuffer();
					String street = addr.getStreet();
					String city = addr.getCity();
					String state = addr.getState();
					String zip = addr.getZip();
					// Empty or null parts are skipped: commas go between street, city and state,
					// and a single space goes before the zip.
					if (street != null && !street.equals(""))
						addrBuff.append(street);
					if (city != null && !city.equals("")) {
						if (addrBuff.length() > 0)
							addrBuff.append(", ");
						addrBuff.append(city);
					}
					if (state != null && !state.equals("")) {
						if (addrBuff.length() > 0)
							addrBuff.append(", ");
						addrBuff.append(state);
					}
					if (zip != null && !zip.equals("")) {
						if (addrBuff.length() > 0)
							addrBuff.append(" ");
						addrBuff.append(zip);
					}
    				buff.append(addrBuff);
    				buff.append(" |");
    				String phone = el.getPhone();
    				if (phone != null && !phone.equals(""))
    					buff.append(phone);
    				buff.append(" |");
    				// website
    				if (el.getWebsite() != null) {
    					// The flags column concatenates letters with no separator, e.g. "WMN" when
    					// both a website and a lat/lon exist.
    					buff.append("W");
    				}
    				// map
    				if (el.getLatlon() != null)
    					buff.append("MN");
    				buff.append(" |");
    				// ratings
    				float rating = el.getRating();
    				if (rating > 0) {
    					// The rating is halved for display, e.g. 8.0 becomes "4.0 stars". The json
    					// rows below show their rating unchanged.
    					float stars = rating / 2.0f;
    					buff.append("<i>"+Float.toString(stars)+" stars</i>&nbsp;&nbsp;&nbsp;");
    				}
    				// distance
    				float distance = sri.distance;
    				if (distance > 0) {
    					String distanceStr = "";
    					// Divided by 1000 for km or by 1600 for miles, then cut to one digit after
    					// the point. E.g. 2345 with metric gives "2.345", which becomes "2.3km".
    					if (ActivityMain.useMetric)
    						distanceStr = Float.toString(distance / 1000f);
    					else
    						distanceStr = Float.toString(distance / 1600f);
    					int decimal = distanceStr.indexOf(".");
    					if (decimal > 0) {
    						decimal = decimal + 2;
    						// Caps the cut at the string's end when fewer digits follow the point.
    						if (decimal >= distanceStr.length())
    							decimal = distanceStr.length();
    						distanceStr = distanceStr.substring(0,decimal);
    					}
    					if (ActivityMain.useMetric)
    						buff.append(distanceStr+"km");
    					else
    						buff.append(distanceStr+"miles");
    				}
    				buff.append(" |");
    				String newMatch = buff.toString();
    				selectedList.add(newMatch);
    			} catch (Exception e) {
    			}
    		}
    		// google places
	    	if (sri.json != null) {
				try {
					StringBuffer buff = new StringBuffer();
					JSONObject match = sri.json;
					startCount++;
					buff.append(Integer.toString(startCount-1)+"|");
					buff.append(match.getString("name"));
					buff.append(" |");
					try {
						buff.append(match.getString("vicinity"));
					} catch (Exception e) {
					}
					buff.append("|<phone> |");
					buff.append("G");
	    			if (parent.placesHelper.getLatLon(sri) != null) {
	    				buff.append("MN");
	    			}
					buff.append(" |");
    				// ratings
    				try {
    					double rating = match.getDouble("rating");
	    				if (rating > 0) {
	    					buff.append("<i>"+Double.toString(rating)+" stars</i>&nbsp;&nbsp;&nbsp;");
	    				}
    				} catch (Exception e) {
    				}
    				// distance
    				float distance = sri.distance;
    				if (distance > 0) {
    					String distanceStr = "";
    					if (ActivityMain.useMetric)
    						distanceStr = Float.toString(distance / 1000f);
    					else
    						distanceStr = Float.toString(distance / 1600f);
    					int decimal = distanceStr.indexOf(".");
    					if (decimal > 0) {
    						decimal = decimal + 2;
    						if (decimal >= distanceStr.length())
    							decimal = distanceStr.length();
    						distanceStr = distanceStr.substring(0,decimal);
    					}
    					if (ActivityMain.useMetric)
    						buff.append(distanceStr+"km");
    					else
    						buff.append(distanceStr+"miles");
    				}
    				buff.append(" |");
    				String newMatch = buff.toString();
    				selectedList.add(newMatch);
				} catch (Exception e) {
				}
	    	}
		}
		parent.showSelector(selectedList, 11, this, cancel);
    }
    /**
     * Clears only this mode's expected grammar and rule fields, whereas resetGrammars delegates to
     * the parser.
     */
    public void resetGrammarsRemote(){
    	this.expectedRuleName = null;
    	this.expectedGrammarName = null;
    	this.expectedGrammar = null;
    }
    public void resetGrammars(){
    	parser.resetGrammars();
    }
    public void buttonClick(View v) {
    	
    }
    /**
     * Adds the retry message only when the list does not already hold it.
     */
    public void addTryAgainMsg(ArrayList msgList) {
    	String tryAgain = this.sayAgainMsg;
		if (!msgList.contains(tryAgain))
			msgList.add(tryAgain);
    }
    
    /**
     * One {path, file} pair per entry listed directly under path. Any failure, including a null
     * asset manager, returns what was collected so far.
     */
    public ArrayList getAssetFileListAtPath(String path) {
    	ArrayList returnValue = new ArrayList();
    	try {
			AssetManager am = this.getAssets();
			String[] files = am.list(path);
			for (String file : files) {
				String[] file2List = { path, file };
				returnValue.add(file2List);
			}
		} catch (Exception e) {
		}
    	return returnValue;
    }
	/**
	 * Walks two levels: each entry under path is listed again, giving {subfolder, file} pairs.
	 * Path itself is not included in the pairs.
	 */
	public ArrayList getAssetFileList(String path) {
		ArrayList returnValue = new ArrayList();
		try {
			AssetManager am = this.getAssets();
			String[] parentFolders = am.list(path);
			for (String parentFolder : parentFolders) {
				String[] files = am.list(path+"/"+parentFolder);
				for (String file : files) {
					String[] file2List = { parentFolder, file };
					returnValue.add(file2List);
				}
			}
		} catch (Exception e) {
		}
		return returnValue;
	}
	public static final Random RANDOM = new Random();	
	/**
	 * Tries three asset names in order, each only after the previous one throws: fileName plus
	 * ".resp" with marker filtering, fileName as it stands, then fileName with the assistant name
	 * and first name swapped for fixed tokens. If all fail it returns an "Undefined response file"
	 * message. It then picks lines by returnStyle and replaces placeholders.
	 */
	public String getResponse(String fileName, int returnStyle) {
		// returnStyle
		// -1 = random
		// -2 = all lines space separated
		// -3 = all lines line break separated
		// > -1 = return matching line by index in file
    	String returnValue = "";
    	if (fileName == null)
    		return ""; 
		ArrayList lineArray = new ArrayList();
		InputStream ins;
    	// Build flags append a suffix to this and the names listed next before the lookup.
    	if (fileName.equals("Tips/General/SVOX")) {
    		if (ActivityMain.isAvxBuild)
    			fileName += "AVX";
    		else
    		if (ActivityMain.isAltVoiceBuild)
    			fileName += "Evan";
    	}
    	if (fileName.equals("Welcome/InitialGreeting") || fileName.equals("Setup/InitialWelcome") || fileName.equals("Tips/General/SpeakButton") || fileName.equals("Tips/RemoteControl/RemoteViaChat") || fileName.equals("Tips/Xmpp/SuperUser") || fileName.equals("Tips/Wake/WakeMode") || fileName.equals("Tips/Wake/WakePhrase")) {
    		if (ActivityMain.isAvxBuild) {
    			fileName += "AVX";
    		}
    	}
    	fileName.equals("Tips/Facebook/CreateEntry");
    	boolean facebookList = false;
    	boolean addMoreEva = false;
    	// For only these two files, FBONLY lines are kept, and EVAONLY lines are kept unless
    	// isAvxBuild is set. Every other file drops lines that contain either marker. Kept lines
    	// have the markers removed.
    	if (fileName.equals("Tips/TipMenuList") || fileName.equals("Tips/TipIndex")) {
    		facebookList = true;
    		if (!ActivityMain.isAvxBuild)
    			addMoreEva = true;
    	}
		try {
			AssetManager am = this.getAssets();
			ins = am.open(fileName+".resp");
			InputStreamReader tmp=new InputStreamReader(ins);  
			BufferedReader reader = new BufferedReader(tmp, 1024);
			String line = reader.readLine();
			while (line != null) {
				if (facebookList == false) {
					if (line.contains("FBONLY")) {
						line = reader.readLine();
						continue;
					}
				}
				if (addMoreEva == false) {
					if (line.contains("EVAONLY")) {
						line = reader.readLine();
						continue;
					}
				}				
				line = line.trim().replace("EVAONLY", "").replace("FBONLY", "");
				lineArray.add(line);
				line = reader.readLine();
			}
		} catch (Exception e) { 
			// The fallback reads are not filtered for markers.
			try {
				AssetManager am = this.getAssets();
				ins = am.open(fileName);
				InputStreamReader tmp=new InputStreamReader(ins);  
				BufferedReader reader = new BufferedReader(tmp, 1024);
				String line = reader.readLine();
				while (line != null) {
					line = line.trim();
					lineArray.add(line);
					line = reader.readLine();
				}
			} catch (Exception e2) { 
				try {
					AssetManager am = this.getAssets();
					fileName = fileName.replace(ActivityMain.assistantName, "Eva").replace(TextUtil.toFileName(BulletProofDatabase.firstName), "firstname");
					ins = am.open(fileName);
					InputStreamReader tmp=new InputStreamReader(ins);  
					BufferedReader reader = new BufferedReader(tmp, 1024);
					String line = reader.readLine();
					while (line != null) {
						line = line.trim();
						lineArray.add(line);
						line = reader.readLine();
					}
				} catch (Exception e3) { 
					// default
					return "Undefined response file "+fileName;
				}
			}
		}
		StringBuffer buff = new StringBuffer();
		// -3 joins lines with newlines and -2 with spaces, each leaving one trailing separator.
		if (returnStyle == -3) {
			Iterator it = lineArray.iterator();
			while (it.hasNext()) {
				String rspLine = (String)it.next();
				buff.append(rspLine);
				buff.append("\n");
			}
			returnValue = buff.toString();	
		} else
		if (returnStyle == -2) {
			Iterator it = lineArray.iterator();
			while (it.hasNext()) {
				String rspLine = (String)it.next();
				buff.append(rspLine);
				buff.append(" ");
			}
			returnValue = buff.toString();	
		} else {
			// -1 picks a random index in [0, size).
			if (returnStyle == -1)
				returnStyle = RANDOM.nextInt(lineArray.size());
			returnValue = (String)lineArray.get(returnStyle);
			// handle blank line
			if (returnValue.equals(""))
				returnValue = (String)lineArray.get(returnStyle-1);
		}
		// Writes the default into the shared static field, so it persists for later calls.
		if (BulletProofDatabase.firstName == null)
			BulletProofDatabase.firstName = "friend";
		if (returnValue.contains("&firstname")) {
			returnValue = returnValue.replace("&firstname", BulletProofDatabase.firstName);
		}
		// A random pet name is formatted and capitalized; an empty name simply removes the
		// placeholder.
		if (returnValue.contains("&name")) {
			String name = BulletProofDatabase.pickRandomPetName();
			if (name.length() > 0) {
				name = TextUtil.formatName(name, true);
				name = name.substring(0,1).toUpperCase()+name.substring(1);
			}
			returnValue = returnValue.replace("&name", name);
		}
		boolean avx = ActivityMain.isAvxBuild;
		if (this.currentState != null) {
			// &EvaWake and &EvaApp are replaced before &Eva because "&Eva" is a prefix of both and
			// would otherwise break them. The stored wake phrase wins over the assistant name.
			String wakephrase = this.currentState.getState("WakeUpPhrase");
			if (wakephrase != null)
				returnValue = returnValue.replace("&EvaWake", wakephrase);
			else
				returnValue = returnValue.replace("&EvaWake", ActivityMain.assistantName);
		} else
			returnValue = returnValue.replace("&EvaWake", ActivityMain.assistantName);
    	returnValue = returnValue.replace("&EvaApp", ActivityMain.appName);
		returnValue = returnValue.replace("&EVA", ActivityMain.assistantNameCaps);
		returnValue = returnValue.replace("&Eva", ActivityMain.assistantName);
		// Each <p> marker becomes two HTML line breaks.
		returnValue = returnValue.replace("<p>", "<br><br>");
    	if (ActivityMain.isAvxBuild) {
			// AVX only
    		returnValue = returnValue.replace("Bubble", "Button").replace("bubble", "button");
    	}
    	// "say done" is rewritten to the first configured done keyword only after
    	// loadKeywordTemplateGrammar has set it.
    	if (this.mainDoneKeyword != null) {
    		if (!this.mainDoneKeyword.equals("")) {
		    	if (returnValue.contains("say done"))
		    		returnValue = returnValue.replace("say done", "say "+this.mainDoneKeyword);
    		}
    	}
		return returnValue;	
	}
	/**
	 * Activity: debug log. Service: sent as a message only when there is no database or its debug
	 * flag is on.
	 */
	public void println(String msg) {
		if (parent != null)
			this.parent.logDebug(msg);
		if (service != null) {
			if (service.database == null || service.database.loadDebugFlag())
				service.sendMessage(msg);
		}
	}
	public void printException(Exception e) {
		if (parent != null)
			parent.reportException(e);
		if (service != null) {
			service.reportError(e);
		}
	}
	@Override
	public boolean handleVoiceResults(ArrayList alist){
		return false;
	}
	public void handleReturnFromOtherActivity(){
		
	}
	public void handleSearchPressed(){
		
	}
	/**
	 * Wraps the single position in a list and returns the list overload's result, which is false
	 * by default.
	 */
	public boolean listItemLongSelected(String title, String options, int position){
		ArrayList posList = new ArrayList();
		posList.add(position);
		return this.listItemLongSelected(title, options, posList);
	}
	public boolean listItemLongSelected(String title, String options, ArrayList positions){
		return false;
	}
	/**
	 * Same wrapping; the list overload's boolean result is discarded here.
	 */
	public void listItemSelected(String title, String options, int position){
		ArrayList posList = new ArrayList();
		posList.add(position);
		this.listItemSelected(title, options, posList);
	}
	public boolean listItemSelected(String title, String options, ArrayList selected){
		return false;
	}
	public boolean handleSwipe(String animation, String route, int direction, String selected){
		return false;
	}
	/**
	 * Only the activity host keeps history; message and response are trimmed before they are
	 * stored.
	 */
	public void logHistory(String message, String response){
		if (parent != null)
			this.parent.historyLog.addEntry(message.trim(), response.trim(), this.modeIdentifier);
	}
	public void logHistory(String message, String response, Date date){
		if (parent != null)
			this.parent.historyLog.addDatedEntry(message.trim(), response.trim(), this.modeIdentifier, date);
	}
	@Override
	public boolean speechCompleted(int code){
		return false;
	}
	@Override
	public void speechReady(){
		
	}
	/**
	 * unknown is a colon-separated id list, e.g. "12:34" gives ids ["12", "34"] with names looked
	 * up in the same order. The returned ids therefore line up with the rows shown in selector 6.
	 */
	public ArrayList displayContactSelector(String unknown, String message){
		ArrayList idList = new ArrayList();
		ArrayList nameList = new ArrayList();
		StringTokenizer tokens = new StringTokenizer(unknown, ":");
		while (tokens.hasMoreTokens()) {
			String id = (String)tokens.nextToken();
			idList.add(id);
			String name = this.parent.contactHelper.getContactName(id);
			nameList.add(name);
		}
		this.parent.showSelector(nameList, 6, this, message);
		return idList;
	}
	/**
	 * The colon list becomes an SQL-style set, e.g. "1:2" gives "uid IN (1,2)". Records give id
	 * [0], name [1] and context [4]. Returned ids follow the query's row order, not the input
	 * order, and each context entry is "id:context".
	 */
	public ArrayList displayFriendSelector(String unknown, String message){
		ArrayList idList = new ArrayList();
		ArrayList nameList = new ArrayList();
		ArrayList contextList = new ArrayList();
		ArrayList list;
		String unknowns = unknown.replace(":", ",");
		String selection = "uid IN ("+unknowns+")";
		list = parent.facebookFriends.queryFriends(selection, null);
    	for (String[] record : (ArrayList<String[]>)list) {
			String id = record[0];
			String name = record[1];
			String context = record[4];
			idList.add(id);
			nameList.add(name);
			contextList.add(id+":"+context);
    	}
		this.parent.showContextSelector(nameList, contextList, 6, this, message, 0, "");
		return idList;
	}
	/**
	 * Same as the friend selector but queries plusFriends with "id IN (...)".
	 */
	public ArrayList displayPlusFriendSelector(String unknown, String message){
		ArrayList idList = new ArrayList();
		ArrayList nameList = new ArrayList();
		ArrayList contextList = new ArrayList();
		ArrayList list;
		String unknowns = unknown.replace(":", ",");
		String selection = "id IN ("+unknowns+")";
		list = parent.plusFriends.queryPlusFriends(selection, (String[]) null);
    	for (String[] record : (ArrayList<String[]>)list) {
			String id = record[0];
			String name = record[1];
			String context = record[4];
			idList.add(id);
			nameList.add(name);
			contextList.add(id+":"+context);
    	}
		this.parent.showContextSelector(nameList, contextList, 6, this, message, 0, "");
		return idList;
	}
}

/*
 * Runs the welcome voice mode: it greets the user, may offer one stored suggestion, and answers
 * small talk recognised by its grammars. greet() either sends an unnamed user into setup mode, or
 * builds a time-of-day greeting with the spoken name filled in. That greeting may instead give way
 * to a what's-new screen, a rating prompt or a suggestion question. A pending suggestion's fields
 * stay on the instance so handleSuggestionReply can adjust its score in the parent's suggestion
 * store. processParseResults turns grammar parses into one spoken reply and sets the parser's next
 * expected rule.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class WelcomeMode extends VoiceMode
{
	/**
	 * Fields from suggestionKey to suggestionSource are filled from one suggestion-store entry in
	 * greet() and read by handleSuggestionReply and getSuggestionWeight.
	 */
	String suggestionKey;
	String suggestionWeight;
	String requestText;
	String suggestionText;
	String suggestionScore;
	String suggestionTag;
	String suggestionSource;
	/**
	 * Set when the user turns a suggestion down; the next greet() then skips suggestions and
	 * clears it again.
	 */
	boolean declined = false;
	/**
	 * Grammar name passed to parser.setGrammarEnabled when a time-of-day greeting invites a
	 * how-are-you reply.
	 */
	private static String howAreYouReplyName = "com.mellano.HowAreYouReply";
	
	/**
	 * Registers with the recognition manager but loads no grammars, so ruleGrammars and both
	 * grammar fields stay as the base class leaves them.
	 */
	public WelcomeMode(ActivityMain p, RecognitionManager rm)
	{
		super(p, rm);
		modeIdentifier = 10001;
		modeName = "Welcome";
		rm.registerMode(this);
	}	
	
	public WelcomeMode(VoiceHost p, RecognitionManager prog)
	{
		super(p, prog);
		modeIdentifier = 10001;
		modeName = "Welcome";
        try
        {
        	// Only the main grammar stays enabled; the demographics and how-are-you grammars are
        	// loaded disabled and must be switched on before their rules can match.
        	RuleGrammar rg = prog.loadGrammarFile(modeName+"/"+modeName+".jsgf", this);
        	ruleGrammars.add(rg);
        	
        	rg = prog.loadGrammarFile(modeName+"/GetDemographics.jsgf", this);
        	demographicsGrammar = rg;
        	rg.setEnabled(false);
        	ruleGrammars.add(rg);
        	
        	rg = prog.loadGrammarFile(modeName+"/HowAreYouReply.jsgf", this);
        	howAreYouGrammar = rg;
        	rg.setEnabled(false);
        	rg.setProcessWildcardsOnSecondPass(true);
        	ruleGrammars.add(rg);
        }
        catch(Exception e)
        {
        	p.logMessage("Failed to load grammar: "+modeName+".jsgf");
        	p.logException(e);
        }	
	}
	
	/**
	 * The first result that fits a category decides the outcome. Acceptance returns the suggestion
	 * text as a one-item list, and every other outcome returns null. Results that fit no category
	 * postpone the suggestion by 45, the same as "not now". A missing or non-numeric stored score
	 * makes parseInt throw, and the catch then returns null.
	 */
	public ArrayList handleSuggestionReply(ArrayList results)
	{
		try
		{
			if (results != null)
			{
				ActivityMain.suggestionPending = true;
				for (int xi = 0; xi < results.size(); xi++)
				{			
					String qStr = (String)results.get(xi);
					//recognition results expected: yes, no, not now, never
					if (qStr.startsWith("yes")
							|| qStr.startsWith("yep")
							|| qStr.equals("ok")
							|| qStr.equals("okay")
							|| qStr.startsWith("sure")
							|| qStr.startsWith("thank")
							|| qStr.startsWith("please"))
					{
						ArrayList res = new ArrayList();
						res.add(this.suggestionText);
						
						// Acceptance adds one and raises the score to at least 10: "3" becomes 10,
						// "12" becomes 13.
						int score = Integer.parseInt(this.suggestionScore);
						score += 1;
						if (score < 10)
							score = 10;
						parent.suggestionStore.setScore(this.suggestionKey, score);
						parent.showUserText(qStr, 1);
						return res;
					}				
					else if ((qStr.startsWith("no") && !qStr.startsWith("not ")) || qStr.startsWith("nada"))
					{
						int score = Integer.parseInt(this.suggestionScore);
						score -= 1;
						parent.suggestionStore.setScore(this.suggestionKey, score);
						declined = true;
						return null;
					}
					else if (qStr.startsWith("not now") || qStr.startsWith("not yet") || qStr.startsWith("later"))
					{
						parent.suggestionStore.postpone(this.suggestionKey, 45);
						declined = true;
						return null;
					}
					else if (qStr.startsWith("never"))
					{
						// "never" sets the score to 0 rather than lowering it by one.
						parent.suggestionStore.setScore(this.suggestionKey, 0);
						declined = true;
						return null;
					}
				}
			}
			parent.suggestionStore.postpone(this.suggestionKey, 45);
			declined = true;
			return null;
		} catch (Exception ex)
        { 
			return null;
        }
	}
	
	/**
	 * Two separate 2-second throttles: one at entry to greet(), one just before speaking, so a
	 * call that got past the first can still be silenced by the second.
	 */
	private long lastGreetTime = 0;
	private long lastSpeakTime = 0;
	
	public void greet()
	{
		String greetStr = "";
		Locale language = null;
		String voice = null;
		int speakType = 10000;
		int greetType = 10000;
		
		long msd = System.currentTimeMillis();
		if ((msd - this.lastGreetTime) < 2000) //If less than 2 second since last greeting
		{
			return; //ignore subsequent greet() calls
		}
		this.lastGreetTime = msd;
		
		// Setup path: when no name is stored, or the name is "friend", and setup is not skipped,
		// the greeting asks for a first name and hands control to mode 10002.
		if ((BulletProofDatabase.userName == null || BulletProofDatabase.userName.equals("friend")) && !ActivityMain.skipSetup)
		{
			parent.setListenState(false, false);
			
			if (parent.audioManager != null)
			{
				int max = parent.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Example: max 15 and current 5 gives 33 percent, below 40, so the volume is set
				// to (int)(15 * 0.9) = 13.
				int percent = parent.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
				if (percent < 40)
				{		
					parent.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((float)max * 0.9), 0);
				}
			}
			
			parent.showSetupScreen();
			
			String allowSetupClick = parent.db.getSetting("allowSetupClick");
			if (allowSetupClick != null)
			{
				if (ActivityMain.isAvxBuild)
					greetStr = "Please say your first name when the button below says Speak Now"; 
		        else
		        	greetStr = "Please say your first name when the speak bubble turns green";
			}
			else
			{
	        	greetStr = this.getResponse(this.modeName+"/InitialGreeting", -2);
	        }
	        greetType = 10002;
	        
	        VoiceMode mode = parent.getMode(10002);
	        // Blocks the calling thread in 1-second sleeps with no limit until the speech engine
	        // and mode 10002 both exist.
	        while (parent.speechEngine == null || mode == null)
			{
	        	try{
	        	Thread.sleep(1000);
	        	}catch (Exception ex) { }
	        	mode = parent.getMode(10002);
			}
	        
	        // Keeps retrying, again without a limit, until the parser accepts "getsetupfirstname"
	        // as the expected rule for the setup mode.
	        while (!parser.setExpectedRule(mode, "getsetupfirstname"))
	        {
	        	try{
	        	Thread.sleep(1000);
	        	}catch (Exception ex) { }
	        }
	        
	    	((SetupMode)mode).awaitParser();
		}
		else
		{
			ActivityMain.welcomeShown = true;
			ActivityMain.welcomeSpoken = true;
			
			String tod = parent.db.getTimeOfDay();
			
			if (tod == null)
			{	
				greetStr = this.getResponse(this.modeName+"/HelloAnytime", -1);
	        }
	        else if (tod.equals("plain"))
	        {
	        	// Plain greetings can be overridden by a one-shot pending speak type, locale,
	        	// voice and greeting left on the parent. They are cleared after use so they apply
	        	// only once.
	        	greetStr = this.getResponse(this.modeName+"/HelloPlain", -1);
	        	if (parent.pendingSpeakType != -1)
	        	{
	        		greetType = parent.pendingSpeakType;
	        		language = parent.pendingLocale;
	        		voice = parent.pendingVoice;
	        		parent.pendingSpeakType = -1; 
	        		parent.pendingLocale = null;	
	        		parent.pendingVoice = null;
	        		
	        		if (parent.pendingGreeting != null)
	        		{
	        			greetStr = parent.pendingGreeting;
	        			parent.pendingGreeting = null;
	        		}
	        	}
	        	
	        	if (parent.db.hasWhatsNew())
	        	{
	        		// Waits at most 20 × 100 ms for the pet names mode. If it appears, the
	        		// what's-new screen replaces the greeting and nothing is spoken here.
	        		int ii = 0;
	        		while (parent.petNamesMode == null && (ii++ < 20))
			        {
			        	try { Thread.sleep(100);} catch(Exception ex) { }
			        }
			        	
	        		if (parent.petNamesMode != null)
	        		{
	        			((PetNamesMode)parent.petNamesMode).showWhatsNew(true);
	        			return;
	        		}
	        	}
	        	
	        	if (parent.db.shouldAskForRating())
	        	{
	        		// The package name to rate depends on the build flags; only the plain non-free
	        		// build falls through to the suffix strip below.
	        		String rateAppName = "com.mellano.voicerec.intern";
					if (ActivityMain.isAvxBuild)
					{
						rateAppName = "com.mellano.voicerec.avxfree";
						if (!ActivityMain.isFreeVersion)
							rateAppName = "com.mellano.voicerec.avx";					
					}
					else if (ActivityMain.isEvanBuild)
					{
						rateAppName = "com.mellano.voicerec.evanintern";
						if (!ActivityMain.isFreeVersion)
							rateAppName = "com.mellano.voicerec.evan";					
					}
					else if (!ActivityMain.isFreeVersion)
					{
						// Strips the ".intern" suffix, so "com.mellano.voicerec.intern"
						// becomes "com.mellano.voicerec".
						rateAppName = rateAppName.substring(0, rateAppName.length() - ".intern".length());
					}
	        		
					String rateMessage = this.getResponse(this.modeName+"/RateEVA", -2);
					parent.speak(rateMessage, 0);
					
					Uri url = Uri.parse("market://search?q=pname:"+rateAppName);
					final Intent textIntent = new Intent(Intent.ACTION_VIEW, url);
					// The store search opens 30 seconds later on its own thread so the rating
					// message can be spoken first; greet() returns at once without speaking a
					// greeting.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
		        			try{ Thread.sleep(30000); }catch(Exception ex){}
							parent.launchIntent(textIntent);
						}
					}).start();
					return;
	        	}
	        }
	        else if (tod.equals("earlymorning"))
	        {
	        	greetStr = this.getResponse(this.modeName+"/HelloEarlyMorning", -1);
	        	// Each named time of day also enables the how-are-you reply grammar so an answer
	        	// to the greeting can be parsed.
	        	parser.setGrammarEnabled(this, howAreYouReplyName, true);
	        }	
	        else if (tod.equals("breakfast"))
	        {
	        	greetStr = this.getResponse(this.modeName+"/HelloBreakfast", -1);
	        	parser.setGrammarEnabled(this, howAreYouReplyName, true);
	        }	
	        else if (tod.equals("morning"))
	        {
	        	greetStr = this.getResponse(this.modeName+"/HelloMorning", -1);
	        	parser.setGrammarEnabled(this, howAreYouReplyName, true);
	        }	
	        else if (tod.equals("afternoon"))
	        {
	        	greetStr = this.getResponse(this.modeName+"/HelloAfternoon", -1);
	        	parser.setGrammarEnabled(this, howAreYouReplyName, true);
	        }	
	        else if (tod.equals("evening"))
	        {
	        	greetStr = this.getResponse(this.modeName+"/HelloEvening", -1);
	        	parser.setGrammarEnabled(this, howAreYouReplyName, true);
	        }	
	        else
	        {
	        	// An unknown time-of-day value leaves greetStr empty and sets speak type 0.
	        	greetType = 0;
	        }
	        
	        String response = BulletProofDatabase.getSpokenName();
	        String nstr;
	    	// Capitalises only the first letter, so "anna" becomes "Anna" before replacing
	    	// "&name". An empty name is used as it is.
	    	if (response.length() > 0)
	    		nstr = response.substring(0,1).toUpperCase() + response.substring(1);
	        else
	        	nstr = response;
	        greetStr = greetStr.replace("&name", nstr);
	        
	        String sset = parent.db.getSetting("Suggestions");
	        
	        // A suggestion is offered only after no decline, with no pending command, dialog or
	        // busy state, and with the Suggestions setting unset or "On".
	        if (!declined && parent.pendingCommand == null && parent.activeDialog == null && !parent.isBusy && parent.suggestionStore != null && (sset == null || sset.equals("On")))
	        {
	        	ArrayList<String[]> alist = parent.suggestionStore.getSuggestions(40, 60);
		        if (alist.size() > 0)
		        {
		        	// Only the first returned entry is used. Its seven fields in order are key,
		        	// weight, request text, suggestion text, score, tag and source.
		        	String[] entry = alist.get(0);
		        	suggestionKey = entry[0];
		        	suggestionWeight = entry[1];
		        	requestText = entry[2];
		        	suggestionText = entry[3];
		        	suggestionScore = entry[4];
		        	suggestionTag = entry[5];
		        	suggestionSource = entry[6];
		
		        	String suggestionStr = "";
		        	if (tod != null && tod.equals("plain"))
		        	{
		        		suggestionStr = "";
		        	}
		        	else
		        	{
		        		// Keeps the greeting up to its last comma: "Good morning, Anna" becomes
		        		// "Good morning, " followed by the request. With no comma, or one at index
		        		// 0, the whole greeting is kept. A plain greeting is dropped entirely.
		        		String greetStr2 = greetStr;
		        		int cix = greetStr2.lastIndexOf(",");
		        		if (cix > 0)
		        		{
		        			greetStr2 = greetStr2.substring(0, cix);
		        		}
		        		suggestionStr = greetStr2 + ", ";
		        	}
		        	
		        	String requestStr = this.getResponse(this.modeName+"/HistoryRequest", -1);
		        	suggestionStr += requestStr.replace("&request", requestText);
		        	
		        	greetStr = suggestionStr;
		        	ActivityMain.suggestionPending = true;
					// Clearing the expected and fallback rules keeps the suggestion's yes/no reply
					// from being held to a leftover rule.
					parser.setExpectedRule(this, null);
					parser.setFallbackRule(this, null);
					greetType = 10000;
		        }
	        }
	        
	        // Reset on every non-setup greeting, so a decline suppresses suggestions for one
	        // greeting only.
	        this.declined = false;
		}
		
		// A greeting starting "Yes " is removed from the parent's queue when it matches the item
		// at the current queue id; the speak type then stays 10000 instead of greetType.
		if (greetStr.startsWith("Yes "))
		{
			int qid = parent.getQueuedItemId();
			String itemStr = parent.getQueuedItem(qid);
			if (itemStr != null)
			{
				if (itemStr.equals(greetStr))
				{
					parent.removeQueuedItem(qid);
				}
			}
		}
		else
		{
			speakType = greetType;
		}
        
        String nogreeting = parent.db.getSetting("PlayHelloGreet");
        // An unset PlayHelloGreet keeps the greeting; any value other than "Yes" replaces it with
        // "<blank>".
        if (nogreeting != null && !nogreeting.equals("Yes"))
        {
        	greetStr = "<blank>";
        }
        
        msd = System.currentTimeMillis();
		if ((msd - this.lastSpeakTime) < 2000) //If less than 2 second since last greeting
		{
			return; //ignore subsequent greet() calls
		}
		this.lastSpeakTime = msd;
        
        parent.speakWithVoice(greetStr, speakType, language, voice);
	}
	
	/**
	 * Valid only after greet() has loaded a suggestion; a null or non-numeric weight makes
	 * parseInt throw NumberFormatException.
	 */
	public int getSuggestionWeight()
	{
		return Integer.parseInt(this.suggestionWeight);
	}
	
	RuleGrammar howAreYouGrammar;
	RuleGrammar demographicsGrammar;
	
	/**
	 * Parses are examined in order until one yields a reply. Returns false without speaking only
	 * when handleAll is set and no parse changed the -1 speak type; otherwise it shows the heard
	 * text, speaks the reply and returns true.
	 */
	@Override
	public boolean processParseResults(String result, Vector parseResults, boolean handleAll)
	{
		String heardText = "";
		String responseText = "I'm sorry can you say that again?";
		String nextRule = null;
		int speakType = 10002;
		if (handleAll)
		{
			speakType = -1;
		}
		
		expectedRuleName = parser.getExpectedRule(this);
		
		Iterator rpi = parseResults.iterator();
		while (true)
		{
			if (!rpi.hasNext())
			{
				//the heard text is only shown if a parse was fully examined
				result = heardText;
				break;
			}
			
			RuleParse parse = (RuleParse)rpi.next();
			
			// Parses failing checkRuleParse are skipped and leave heardText unchanged.
			if (!checkRuleParse(parse))
			{
				continue;
			}
			
			String rname = parse.getRuleName().getSimpleRuleName();
			
			String hasintro = "";
			String action = (String)parser.getTagValue("action", parse);
			String good = (String)parser.getTagValue("good", parse);
			String bad = (String)parser.getTagValue("bad", parse);
			ArrayList feelExtent = parser.getTagValues("feelExtent", parse);
			
			String askafterme = (String)parser.getTagValue("askafterme", parse);
			String whatsupreply = (String)parser.getTagValue("whatsupreply", parse);
			String whatsup = (String)parser.getTagValue("whatsup", parse);
			String nevermind = (String)parser.getTagValue("nevermind", parse);
			String responseID = (String)parser.getTagValue("responseID", parse);
			String condition = (String)parser.getTagValue("condition", parse);
			String negqualifier = (String)parser.getTagValue("negqualifier", parse);
			
			//thank you, goodbye
			if (action.equals("ThankYou"))
			{
				responseText = this.getResponse(this.modeName+"/"+responseID, -1);
				speakType = 9999;
				break;
			}
			else if (action.equals("GoodBye"))
			{
				Date d = new Date();
				// A "GoodNight" reply between 08:00 and 17:59 (hour above 7 and below 18) is
				// swapped for NotQuiteNight.
				if (d.getHours() > 7 && d.getHours() < 18 && responseID.equals("GoodNight"))
					responseText = getResponse(this.modeName+"/NotQuiteNight", -1);
				else
					responseText = getResponse(this.modeName+"/"+responseID, -1);
				speakType = 9998;
				break;
			}

			//Reply to how the user says they feel
			if (!condition.equals(""))
			{
				responseText = "";
				if (condition.equals("feelGood") && negqualifier.equals(""))
				{
					if (feelExtent.contains("high"))
					{
						responseText = "That's excellent ";
						if (good.equals("horny"))
						{
							responseText += ", but I dont think I can help you with that";
						}
						else if (RANDOM.nextInt(10) > 7)
						{
							responseText += ", I'm glad things are going so well ";
						}
					}
					else
					{
						responseText = "That's good to hear";
					}
				}
				else if (condition.equals("feelBad") || negqualifier.equals("negative"))
				{
					if (feelExtent.contains("high"))
					{
						responseText	= "oh, I am really sorry to hear that";
						if (bad.equals("suicidal"))
							responseText += ", i suggest you get help from a counseller";
						if (bad.equals("depressed") || bad.equals("homesick"))
							responseText += ", perhaps you should call a friend and go do something fun";
						if (bad.equals("tired") || bad.endsWith(" out"))
							responseText += ", maybe you should take a nap or not stay up so late";
						if (bad.equals("angry"))
							responseText += ", I think you need to relax a bit and unwind";
					}
					else
					{
						responseText = "I'm sorry to hear that";
					}
				}
				else
				{
					// Any other condition queues ThatsCool on ActivityMain and leaves the loop
					// with an empty reply and the speak type unchanged.
					ActivityMain.queuedResponse = this.getResponse(this.modeName+"/ThatsCool", -1);
					break;
				}
				
				if (ActivityMain.keepListening)
				{
					speakType = 10000;
					hasintro = "2";
				}
				else
				{
					speakType = 0;
					hasintro = "1";
				}
			}
			
			// The user asked after the assistant. Its answer follows any feeling reply, separated
			// by a comma, or stands alone with a can-I-help follow-up.
			if (!askafterme.equals(""))
			{
				if (hasintro.equals(""))
				{
					hasintro = "3";
					responseText = "";
					speakType = 10000;
				}
				
				if (!responseText.equals(""))
					responseText += ", ";

				if (whatsup.equals(""))
					responseText += getResponse(this.modeName+"/ImFine", -1);
				else
				{
					responseText += "not much, what's up with you";
					speakType = 10000;
				}
			}
			else if (whatsupreply.equals("given") || (expectedRuleName != null && expectedRuleName.equals("whatsupreply")))
			{
				if (nevermind.equals("true"))
				{
					responseText = "OK";
					speakType = 0;
					hasintro = "4";
				}
				else
				{
					if (hasintro.equals(""))
					{
						hasintro = "5";
					}

					responseText = getResponse(this.modeName+"/ThatsCool", -1);	
					if (ActivityMain.keepListening)
					{
						speakType = 10000;
					}
					else
					{
						speakType = 0;
					}
				
				}
			}
			
			if (rname.equals("getmaleorfemaleinterest"))
			{
				String inp = (String)parser.getTagValue("item", parse);
				if (!inp.contains("skip"))
				{
					// "women" is tested first because it also contains "men". Input that is
					// neither "skip" nor recognised returns false, so the parse counts as not
					// handled.
					if (inp.contains("women") || inp.contains("girls") || inp.contains("gals")|| inp.contains("ladies"))
					{
						this.parent.db.setSetting("MaleOrFemaleInterests", "W");
					}
					else if (inp.contains("men") || inp.contains("boys") || inp.contains("guys") || inp.contains("dudes")|| inp.contains("fellas"))
					{
						this.parent.db.setSetting("MaleOrFemaleInterests", "M");
					}		
					else
					{
						return false;
					}		
				}
				
				// The next utterance is then expected to match the birth-year rule.
				nextRule = "getbirthyear";
				responseText = this.getResponse(this.modeName+"/RequestDemographicsMain", 0);
				speakType = modeIdentifier;
				break;
			}
			else if (rname.equals("getbirthyear"))
			{
				String inp = (String)parser.getTagValue("item", parse);
				if (inp.contains("skip"))
				{
					responseText = this.getResponse(this.modeName+"/RequestDemographicsMain", 2);
					speakType = 10000;
					break;
				}		
				
				try
				{
					int dob = Integer.parseInt(inp);
					Date d = new Date();
					// Accepts years from 1881 up to one before the current year; anything else or
					// a non-number returns false.
					if (dob <= 1880 || dob >= (d.getYear() + 1900))
					{
						return false;
					}
					
					// Only the year is given, so the stored approximate birth date gets a random
					// month from 1 to 11 and day from 1 to 28. Both are zero-padded to two digits,
					// so month 7 becomes "07", giving an eight-digit string.
					String monthval = Integer.toString(RANDOM.nextInt(11) + 1);
					String dayval = Integer.toString(RANDOM.nextInt(28) + 1);
					if (monthval.length() == 1)
						monthval = "0" + monthval;
					if (dayval.length() == 1)
						dayval = "0" + dayval;
					
					this.parent.db.setSetting("BirthDateApprox", inp + monthval + dayval);
				}
				catch (Exception ex)
				{
					return false;
				}
				responseText = this.getResponse(this.modeName+"/RequestDemographicsMain", 1);
				speakType = 10000;
				break;
			}

			if (hasintro.equals("") && rname.equals("hellogreeting"))
			{	
				hasintro = "9";
				responseText = "";
				speakType = 10000;
			}
			
			//Add comma if necessary
			if (speakType == 10000)
			{
				if (!responseText.equals(""))
					responseText += ", ";
				
				if (good.equals("horny"))
					responseText += "can I help you with something else?";
				else
					responseText += this.getResponse("General/CanIHelp", -1);
			}
			
			if (!hasintro.equals(""))
			{
				break;
			}
			
			// Only a parse that produced no reply records the result. After the last parse it
			// becomes the text shown, so it is "" when no parse got this far.
			heardText = result;
		}
		
		// A null next rule clears both the expected and fallback rules; only the interest question
		// sets one.
		parser.setExpectedRule(this, nextRule);
		if (nextRule == null)
		{
			parser.setFallbackRule(this, null);
		}
		
		boolean result2 = false;
		if (handleAll && speakType == -1)
		{
			result2 = false;
		}
		else
		{
			parent.showUserText(result, 1);
			parent.speak(responseText, speakType);
			result2 = true;
		}
		
        return result2;
	}

	@Override
	public void resetGrammarsRemote()
	{	
		// Both secondary grammars are disabled again after the base reset, so they match only once
		// explicitly re-enabled.
		super.resetGrammarsRemote();		
		if (this.demographicsGrammar != null)
			this.demographicsGrammar.setEnabled(false);
		if (this.howAreYouGrammar != null)
			this.howAreYouGrammar.setEnabled(false);
	}
}

/*
 * Voice mode for asking about the user's Twitter friends by name. buildFriendGrammar fills a JSGF
 * template with one alternative per friend name, tagged with that friend's ID, or with an IDs list
 * when a first name is shared. processParseResults reads the action and tags of the first accepted
 * parse and then lists or searches friends, opens a friend's feed, selects a friend or shows their
 * details. When a name is shared, a selector list is shown, and listItemSelected later finishes
 * the action using state saved in fields such as currentAction, displayEmail, displayAddress and
 * friendIds. Most handlers leave spokenText, responseText and responseMode set for the shared
 * display-and-speak step at the end of the handler.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONObject;

public class FriendsList extends VoiceMode{

	/**
	 * Rows of {key, value, extra} built alongside lines by showFriendDetails. Row 0 is always
	 * {"Select", friendId, ""}, so list row i lines up with details row i + 1. handleSwipe and
	 * listItemSelected read the friend ID back from row 0.
	 */
	public ArrayList details;
	/**
	 * Current friend. Set by selection, display and list picks, and reused when a spoken command
	 * names no friend.
	 */
	String friendId;
	private String responseText;
	/**
	 * Text of the last recognised query; the no-results path rewrites "friend " to "friends " in
	 * it before looking for other matches.
	 */
	private String lastQuery;
	/**
	 * Mode passed to parent.speak. processParseResults starts it at modeIdentifier, or at -1 for a
	 * partial match, and turns an untouched modeIdentifier into 10000 once the context is reset.
	 */
	private int responseMode;
	/**
	 * Friend-name grammar compiled in service mode; reloadGrammar removes it from ruleGrammars
	 * before a rebuild, and it is null when compiling fails.
	 */
	RuleGrammar mainGrammar;
	/**
	 * Display lines for the last friend shown; in the random-facts path, entry i holds the bare
	 * value of the i-th picked fact.
	 */
	public ArrayList lines;
	/**
	 * Rows from searchFriends, used as [0] ID, [1] screen name, [2] name and [3] picture URL, and
	 * indexed by controlId when a "friends" list is tapped or swiped.
	 */
	private ArrayList friendRows;
	/**
	 * IDs returned by displayFriendSelector, indexed by controlId when a SelectFriend or ShowFeed
	 * selector item is picked.
	 */
	ArrayList friendIds;
	/**
	 * Single pending idle-reset timer; scheduleIdleReset cancels it and replaces it.
	 */
	Timer timer;
	private String friendName;
	/**
	 * Maps a friend ID to a colon-delimited list of fact indexes already tried for that friend,
	 * such as ":3:0:". It persists between calls so that repeated random-fact requests move on to
	 * other fields.
	 */
	Hashtable pickedIndexes = new Hashtable();
	/**
	 * DisplayFriend tag values kept in fields so that a pick from the selector list can replay
	 * showFriendDetails with the same options.
	 */
	String displayEmail;
	/**
	 * Passed to parser.setContextRule after each handling step; while it is null the parser
	 * context is reset.
	 */
	private String pendingRule;
	String displayAddress;
	String locationDescription;
	/**
	 * Query text echoed on screen. Branches that already displayed it clear it, so the closing
	 * step does not show it twice.
	 */
	private String spokenText;
	/**
	 * responseID tag of the last parse, used as the response group name for listings and details.
	 */
	String responseId;
	/**
	 * Labels of a "did you mean" choice list, paired by index with otherSearchTerms; the last
	 * label is the try-again entry.
	 */
	private ArrayList otherNames;
	private ArrayList otherSearchTerms;
	/**
	 * Action that opened a friend selector; listItemSelected uses it to decide whether a pick
	 * redisplays the friend or replays the detail request.
	 */
	private String currentAction;
	/**
	 * Flag polled by reloadGrammarAsync so that a rebuild waits while another is marked as
	 * running.
	 */
	boolean busy;

	/**
	 * Friends helper taken from the host; buildFriendGrammar uses it to fetch users and the
	 * ignored list.
	 */
	private TwitterFriendsHelper twitter;

	/**
	 * Activity-side setup. twitter must be assigned before buildFriendGrammar, which reads it. The
	 * mode registers itself with the recognition manager and builds the name grammar straight
	 * away.
	 */
	public FriendsList(ActivityMain mainActivity, RecognitionManager theGrammars) {
		super(mainActivity, theGrammars);

		modeIdentifier= 10040;
		modeName = "TwitterFriends";

		this.twitter = mainActivity.twitterFriends;

		theGrammars.registerMode(this);

		buildFriendGrammar();
	}
	/**
	 * Service-side setup. It builds the friend-name grammar, then loads the mode's main grammar
	 * file and the friend-selection grammar and adds both with their keyword lists. If anything
	 * throws, the failure is logged and any grammars not yet added are skipped.
	 */
	public FriendsList(VoiceHost service, RecognitionManager theGrammars)
	{
		super(service, theGrammars);

		modeIdentifier= 10040;
		modeName = "TwitterFriends";

		this.twitter = service.twitterFriends;

		try {

			buildFriendGrammar();
			
			// The main grammar file path is <modeName>/<modeName>.jsgf, which resolves to
			// TwitterFriends/TwitterFriends.jsgf.
			RuleGrammar gram = theGrammars.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			gram.setKeywords(new String[] {"name", "what", "find", "search", "list", "display", "show"});
			ruleGrammars.add(gram);

			gram =theGrammars.loadGrammarFile(modeName + "/TwitterSelectFriend.jsgf", this);
			gram.setKeywords(new String[] {"select", "display","edit", "show", "what's", "what", "when", "who", "how", "tell", "where"});

			ruleGrammars.add(gram);
		} catch (Exception ex) {

			service.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			service.logException(ex);
		} 
	}

	/**
	 * Adds the bare values of up to three randomly chosen, not-yet-tried fields to alertLines and
	 * returns their indexes as strings. The loop stops when three facts are picked or when the
	 * number of tried indexes, including those from earlier calls, reaches possibleFacts.length.
	 * If every index was tried before, the body draws a known index once and exits, returning an
	 * empty Vector. Example: with five fields and a stored ":1:4:", addedFacts starts at 2, and at
	 * most three more draws can still be used.
	 */
	private Vector pickRandomFacts(String[] possibleFacts, JSONObject currentFriend, ArrayList alertLines)
	{
		int totalToPick = 3;
		int index;
		String currentPickList = (String)pickedIndexes.get(this.friendId);

		int addedFacts = 0;

		if (currentPickList == null)
		{
			currentPickList = ":";
		}
		else
		{
			// Counts the indexes already tried, so earlier calls shorten this call's search.
			addedFacts = new StringTokenizer(currentPickList, ":").countTokens(); 
		}

		Vector pickedFields = new Vector();

		do {
			// Draws may repeat. Wrapping the index in colons lets the contains check reject a
			// repeat without "1" matching inside ":11:".
			index = ActivityMain.random.nextInt(possibleFacts.length);

			String nextFact = ":" + Integer.toString(index) + ":";

			if (!currentPickList.contains(nextFact))
			{
				currentPickList += Integer.toString(index) + ":";

				addedFacts++;

				String fieldName = possibleFacts[index];

				// addFriendField returns nothing, so a change in the list size is the only sign
				// that the field had a usable value.
				int currentLines = alertLines.size();

				this.addFriendField(fieldName, currentFriend, alertLines, null, true);

				int newPick = alertLines.size();

				if (newPick> currentLines)
				{
					String lastLine = (String)alertLines.get(alertLines.size() - 1);

					// A field whose value is the text "false" is recorded as tried, but its line
					// is removed and it is not counted as a fact.
					if (!lastLine.equals("false"))
					{
						pickedFields.add(Integer.toString(index));

						if (pickedFields.size() == totalToPick)
						{
							// Saves the tried list before the early return so the next call skips
							// these indexes.
							this.pickedIndexes.put(this.friendId, currentPickList);

							return pickedFields;
						}
					}
					else
					{
						alertLines.remove(alertLines.size() - 1);
					}
				}
			}

		} while (addedFacts != possibleFacts.length);

		this.pickedIndexes.put(this.friendId, currentPickList);

		return pickedFields;
	}

	/**
	 * Appends one line for a JSON field, either as the bare value or as "<b>Label</b> : value",
	 * and adds a {field, value, ""} row to details when details is not null. The "name" and "pic"
	 * fields never add anything. Values of "null", "" or "0" are skipped. Any exception, such as
	 * the JSONException that getString throws for a missing key, is swallowed, so the field adds
	 * nothing.
	 */
	private void addFriendField(String theField, JSONObject currentFriend, ArrayList alertLines, ArrayList details, boolean addBareValues)
	{
		String value;
		if (!theField.equals("name"))
		{
			String displayName;

			boolean isPicture = theField.equals("pic");

			try {


				if (!isPicture)
				{
					value = currentFriend.getString(theField);

					if (!value.equals("null") && !value.equals("") && !value.equals("0"))
					{
						// Newlines become <br> because the lines are shown as HTML-style markup.
						value = value.replace("\n", "<br>");

						displayName = this.fieldLabel(theField);

						if (addBareValues)
						{
							alertLines.add(value);
						}
						else
						{
							alertLines.add("<b>"+displayName+"</b> : " + value);
						}

						if (details != null)
						{
							details.add(new String[] {theField, value, ""});
						}
					}
				}

			} catch (Exception ex) {

			}
		}

	}

	/**
	 * Maps a JSON field key to a display label. Unknown keys have their underscores turned into
	 * spaces and are passed through TextUtil.capitalize; for example "current_location" becomes
	 * the capitalised form of "current location".
	 */
	private String fieldLabel(String field)
	{

		String retVal;

		if (field.equals("screenname"))
		{
			retVal = "Screen Name";
		}
		else if (field.equals("favcount"))
		{
			retVal = "Favorites";
		}
		else if (field.equals("follcount"))
		{
			retVal = "Followers";
		}
		else if (field.equals("friendcount"))
		{
			retVal = "Following";
		}
		else if (field.equals("tweetcount"))
		{
			retVal = "Tweets";
		}
		else if (field.equals("lang"))
		{
			retVal = "Language";
		}
		else if (field.equals("desc"))
		{
			retVal = "Description";
		}
		else
		{
			retVal = field.replace("_", " ");
			retVal = TextUtil.capitalize(retVal);
		}		

		return retVal;
	}

	private void updateFriendName()
	{
		int spacePos = friendName.lastIndexOf(" ");
	}
	/**
	 * Restarts the 30 000 ms countdown to ModeTimerTask. A new Timer is created each time because
	 * a cancelled java.util.Timer cannot schedule more tasks.
	 */
	public void scheduleIdleReset()
	{ 
		if (timer != null)
			timer.cancel();

		timer = new Timer();

		ModeTimerTask timerTask = new ModeTimerTask(this);

		timer.schedule(timerTask, 30000L);
	}

	/**
	 * Shows the friend's full profile using the DisplayFriend responses and no field filter.
	 */
	public void showFriend(int delayTime, String friendId)
	{
		this.friendId = friendId;

		this.showFriendDetails(delayTime, friendId, null, "DisplayFriend", "", "", "");
	}

	/**
	 * Builds and shows a friend's details, chosen by two selectors. If displayEmail and
	 * displayAddress are both empty, it shows the full profile. If displayEmail is "other" and
	 * displayAddress is "random", it speaks up to three random facts. If displayEmail is "other"
	 * with any other displayAddress, it shows one field. If displayEmail is empty and
	 * displayAddress is not, it shows the current location. If no lines result, response 1 of
	 * DisplayFriend is spoken instead of a list; otherwise the list comes back through the
	 * friendDetailInfo handlers.
	 */
	public void showFriendDetails(int delayTime, String thisFriendId, VoiceMode callingMode, String responseType, String displayEmail, String displayAddress, String locationDescription)
	{
		JSONObject currentFriend;
		String value;
		ArrayList pictureUrls;

		this.friendId = thisFriendId;
		currentState.setCurrentId(this.friendId);

		lines = new ArrayList();
		pictureUrls = new ArrayList();

		// When no JSON exists for the ID, nothing is added, so the empty-lines path below speaks
		// response 1 using the friendName already held.
		currentFriend = parent.twitterFriends.getFriendJson(this.friendId);

		if (currentFriend!=null)
		{
			try
			{
				this.friendName = currentFriend.getString("name");

				this.updateFriendName();
				
				String newResponse = this.getResponse(modeName + "/" + responseType, 0);

				details=new ArrayList();
				// This row keeps details one entry ahead of lines, which is the offset
				// listItemSelected relies on when it reads controlId + 1.
				details.add(new String[] {"Select", this.friendId, ""});

				if (displayEmail.equals("") && displayAddress.equals(""))
				{
					lines.add("<b>" + friendName + "</b>");
					details.add(new String[] {"", this.friendId, ""});
					// The picture entry has the form
					// "<id>LRG:<url>href:<url>mode:<modeIdentifier>", where "_normal" is removed
					// from the picture URL; for example "abc_normal.jpg" becomes "abc.jpg".
					pictureUrls.add(this.friendId + "LRG:" + currentFriend.getString("pic").replace("_normal", "") + "href:" + currentFriend.getString("pic").replace("_normal", "") + "mode:" + Integer.toString(modeIdentifier));
				}

				if (displayEmail.equals("other"))
				{	
					if (displayAddress.equals("random"))
					{
						Vector pickedIndexes;

						// lines is still empty in this branch, and failed picks leave no line, so
						// lines.get(i) below is the value of the i-th returned index.
						pickedIndexes = this.pickRandomFacts(TwitterFriendsHelper.userFieldsNoPicture, currentFriend, lines);

						if (pickedIndexes.size() == 0)
						{
							// Response 17 covers the case where nothing new is left for this
							// friend; it is spoken and the method returns without showing a list.
							newResponse = this.getResponse(modeName + "/" + modeName, 17).replace("&twitterfriendname", currentFriend.getString("name"));
							parent.speakAndShow(newResponse, 0, 1);

							return;
						}
						else
						{
							Iterator displayFields = pickedIndexes.iterator();
							String seriesText = "";

							int i = 0;
							int sayIndex;
							while (displayFields.hasNext())
							{
								sayIndex = Integer.parseInt((String)displayFields.next());

								// Each fact's sentence is the response at the same index as the
								// field in userFieldsNoPicture, with &value filled in.
								newResponse = this.getResponse(this.modeName + "/" + responseType, sayIndex).replace("&value", (String)lines.get(i));

								// A response beginning with an apostrophe attaches directly to the
								// name when it is the first fact, for example "Sam" + "'s language
								// is en". For later facts its first two characters are replaced by
								// "Their", so "'s language is en" becomes "Their language is en".
								// Any other response gets a leading space.
								if (!newResponse.startsWith("'"))
									newResponse = " " + newResponse;
								else
								{
									if (i > 0)
									{
										newResponse = "Their" + newResponse.substring(2);
									}
								}

								//Join all but the first fact with a full stop
								if (i != 0)
								{
									if (newResponse.startsWith("Their"))
										seriesText += ". "+ newResponse;
									else
									{
										newResponse = "They" + " " + newResponse;
										seriesText += ". " + newResponse;
									}
								}
								else
								{
									seriesText = newResponse;
								}
								i++;
							}

							// The name is prepended once to the joined sentences, and the result
							// is spoken without showing a list.
							newResponse = currentFriend.getString("name") + seriesText;
							parent.speakAndShow(newResponse, 0, 1);
							return;
						}
					}
					else
					{
						// Turns the spoken field name into a JSON key: spaces become underscores
						// and "[[" and "]]" become braces, so "current location" becomes
						// "current_location".
						String theField = displayAddress.replace(" ", "_").replace("[[", "{").replace("]]", "}");
						// Square brackets are stripped from the description before it fills
						// &emailaddress in response -1.
						String theEmail = locationDescription.replace("[", "").replace("]", "");

						// Display the matching field
						this.addFriendField(theField, currentFriend, lines, details, true);

						newResponse = this.getResponse(this.modeName + "/" + responseType, -1).replace("&emailaddress", theEmail);
					}
				}
				else
				{
					if (displayAddress.equals("") && !displayEmail.equals("") && !displayEmail.equals("email")) 
					{
						if (displayEmail.equals("birthdate"))
						{
						}
					}

					if (displayEmail.equals("") && !displayAddress.equals(""))
					{
						// getString throws if the key is absent; the catch below then logs the
						// error and returns without showing or speaking.
						String theLocation = currentFriend.getString("current_location");
						if (!theLocation.equals("null"))
						{
							value = "Current Location: " + theLocation;
							lines.add(value);
							details.add(new String[] {"current_location", theLocation, ""});
							pictureUrls.add(null);
						}
					}

					// Full profile: every entry of userFields in order, each labelled, and each
					// added to details when it has a value.
					if (displayEmail.equals("") && displayAddress.equals(""))
					{
						for (String controlId : TwitterFriendsHelper.userFields)
						{
							this.addFriendField(controlId, currentFriend, lines, details, false);
						}
					}
				}
			} catch (Exception ex) {
				// Any JSON failure ends the request after logging, so nothing is shown or spoken.
				parent.logException(ex);
				return;
			}
		}

		if (lines.size() == 0)
		{
			String newResponse = this.getResponse(this.modeName + "/" + "DisplayFriend", 1).replace("&twitterfriendname", friendName);
			delayTime = 10000;
			parent.speakAndShow(newResponse, delayTime, 1);
		}

		if (lines.size() > 0)
		{
			// The list type "friendDetailInfo" is what later taps and swipes on these rows report
			// as lastDisplayType.
			parent.showList(lines, pictureUrls, delayTime, 1, 7, "", this, "friendDetailInfo");
		}
	}

	/**
	 * Sets only the current friend and name, without displaying anything.
	 */
	public void selectFriend(String thisFriendId)
	{
		this.friendId = thisFriendId;

		friendName = parent.twitterFriends.getFriendName(friendId);
	}

	/**
	 * Rebuilds the grammar off the caller's thread. It polls once a second until busy is false,
	 * then holds busy for the duration of the rebuild.
	 */
	public void reloadGrammarAsync()
	{
		new Thread(new Runnable() {public void run() { 
			while (busy)
			{
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
			}

			busy = true;

			reloadGrammar();
			busy = false;
		}
		}).start();
	}

	/**
	 * Full profile display with a 10 000 delay value.
	 */
	public void showFriendById(String friendId)
	{
		showFriend(10000, friendId);
	}

	/**
	 * Opens the image viewer for a tapped profile link. For a tag of the form
	 * PROFILELINK:<id>:<rest>, the first colon at or after index 10 ends the prefix and the last
	 * colon ends the ID, which is passed as both "uid" and "pic". The intent is launched through
	 * the activity when there is one, and through the service context when there is a service.
	 */
	@Override
	public void buttonClick(View detailView)
	{
		parent.playFeedback(0.5f);

		String tag = (String)detailView.getTag();

		if (tag!=null)
		{
			if (tag.contains("PROFILELINK:"))
			{
				tag = tag.substring(tag.indexOf(":", 10) + 1);

				String controlId = tag.substring(0, tag.lastIndexOf(":"));

				Intent iv = new Intent(parent, ImageViewer.class);
				Bundle b = new Bundle();
				b.putString("uid", controlId);
				b.putString("pic", controlId);

				iv.putExtras(b);
				if (parent!=null)
					parent.launchIntent(iv);

				if (service!=null)
					service.context.startActivity(iv);
			}
		}
	}
	/**
	 * In service mode the old mainGrammar is removed first, so the rebuilt names do not sit
	 * alongside the previous set.
	 */
	public void reloadGrammar()
	{
		if (service!=null)
		{
			ruleGrammars.remove(mainGrammar);
		}

		buildFriendGrammar();
	}
	/**
	 * Refreshes the name, echoes the query and shows the full profile. It then clears
	 * responseText, spokenText and responseMode so the caller has nothing left to speak. It always
	 * returns true.
	 */
	public boolean redisplayFriend()
	{
		int thisResponseMode;

		this.friendName = parent.twitterFriends.getFriendName(this.friendId);

		parent.displayText(spokenText, 1);

		thisResponseMode = 10000;

		this.showFriendDetails(thisResponseMode, this.friendId, null, "DisplayFriend", "", "", "");

		responseText = "";

		spokenText = "";
		responseMode = 0;

		return true;
	}

	/**
	 * Builds the friend-name rule in three passes over the fetched users: first names, then screen
	 * names, then full names. Each entry offers the plain token, a "'s" form and an "s" form,
	 * tagged with this.ID. Rows with a null or empty ID or name, a '#' or '@' in the name, or an
	 * ignored ID are skipped. The rule replaces the template's placeholder; in service mode the
	 * grammar is compiled here, otherwise it is sent to the remote parser.
	 */
	public void buildFriendGrammar()
	{
		StringBuffer friendGrammar;

		ArrayList friends;

		StringBuffer rule = new StringBuffer();
		// Start the grammar with the heading
		try
		{
			String line;

			// If the template cannot be read, the exception is swallowed and grammarHeader stays
			// empty.
			InputStream is = getAssets().open(modeName + "/TwitterFriendListTemplate.jsgf");
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir, 1024);
			line = br.readLine();
			while (line != null) {
				rule.append(line);
				rule.append("\n");

				line = br.readLine();
			}

		} catch (Exception ex) {
			// Failed to load from text for some reason
		}

		String grammarHeader = rule.toString();

		friendGrammar = new StringBuffer();

		Vector uniqueNames = new Vector();

		if (parent!= null)
		{
			// A missing setting, a setting of "No" or a disconnected client all mean that no users
			// are fetched and the rule holds no names.
			String twitterEnabled = parent.db.getSetting("TwitterEnabled");

			if (twitterEnabled!=null && !twitterEnabled.equals("No") && twitter.twitter.isConnected())
			{
				try {	
					friends = twitter.queryUsersWithFields(null, null, null);
				} catch (Exception ex)
				{
					parent.displayText("I failed to connect to Twitter. You may need to re-enable Twitter in my settings", 5);

					friends = new ArrayList();
				}
			}
			else
			{
				friends = new ArrayList();
			}
		}
		else
		{
			String chatEnabled = service.settings.getSetting("TwitterEnabled");

			if (chatEnabled!=null && !chatEnabled.equals("No") && twitter.twitter.isConnected())
			{
				try {	
					friends = twitter.fetchUsers(null, null, null);
				} catch (Exception ex)
				{
					friends = new ArrayList();
				}
			}
			else
			{
				friends = new ArrayList();
			}
		}

		int count=0;

		String firstName;

		StringBuffer ids = new StringBuffer();
		String initialScreenName="";

		// The ignored list is tested as ":<id>:" so that one ID cannot match inside a longer one.
		String ignoredFriendIds = twitter.getIgnoredFriends();

		for (Iterator it = friends.iterator(); it.hasNext(); )
		{
			String[] userDetails = (String[])it.next();

			// Rows are used as [0] ID, [1] screen name and [2] full name.
			if (userDetails[0]!=null && userDetails[2]!=null && userDetails[2].indexOf("#") < 0 && userDetails[2].indexOf("@") < 0 && !ignoredFriendIds.contains(":"+userDetails[0]+":"))
			{
				// The first word of the normalised, lowercased full name is used, so "Sam Smith"
				// gives "sam".
				firstName = TextUtil.normalize(userDetails[2].toLowerCase());

				int spacePos = firstName.indexOf(" ");
				if (spacePos > 0)
				{
					firstName = firstName.substring(0, spacePos);
				}

				if (!firstName.equals("") && !(userDetails[0]).equals("")) 
				{
					// A new first name opens a block whose tag braces stay open. The next new name
					// first writes any collected this.IDs into it, then closes it with "}" and
					// adds " | ". A repeated first name instead adds its ID, along with the ID of
					// the most recently opened block, to ids. Example: IDs 1 and 2, both named
					// Sam, produce "( sam | sam's | sams ) { this.ID = "1"; this.IDs = "1:2"; }"
					// in token form.
					if (!uniqueNames.contains(firstName))
					{
						if (ids.length() > 0)
						{
							friendGrammar.append("this.IDs = \"");
							friendGrammar.append(ids);
							friendGrammar.append("\"; ");
						}
						// Cleared after writing, so each block receives only the IDs collected
						// since it was opened.
						ids.setLength(0);

						if (friendGrammar.length()> 0)
						{
							if (count!=0)
							{
								friendGrammar.append("}");
							}
							friendGrammar.append(" | ");
						}

						count++;

						friendGrammar.append("( ");
						friendGrammar.append(TextUtil.toToken(firstName));
						friendGrammar.append(" | ");
						friendGrammar.append(TextUtil.toToken(firstName + "'s"));
						friendGrammar.append(" | ");
						friendGrammar.append(TextUtil.toToken(firstName + "s"));
						friendGrammar.append(" ) { this.ID = \"");
						friendGrammar.append(userDetails[0]);

						initialScreenName = userDetails[0];

						friendGrammar.append("\"; ");

						uniqueNames.add(firstName);
					}
					else
					{
						// Several friends share this first name: collect their IDs
						if (!initialScreenName.equals("") && !initialScreenName.equals(userDetails[0]) )
						{
							if (ids.length() == 0)
							{
								ids.append(initialScreenName);
							}

							String idList = ":" + ids.toString() + ":";

							// The colon-wrapped ID list stops the same ID from being added twice.
							if (ids.length() > 0 && !idList.contains(":" + userDetails[0] + ":"))
							{
								ids.append(":" + userDetails[0]);
							}
						}
					}
				}
			}
		}

		// Writes the IDs still pending for the last first-name block; the "} " below then closes
		// that block.
		if (ids.length() > 0)
		{
			friendGrammar.append("this.IDs = \"");
			friendGrammar.append(ids);
			friendGrammar.append("\"; ");
			count++;
		}

		String screen_name;
		String[] userDetails;

		if (count!=0)
		{
			friendGrammar.append("} ");
		}

		count = 0;

		// Screen names already present as a first name are skipped through the shared uniqueNames.
		// The cap breaks after the entry added while count is 1001, so this pass adds at most 1002
		// entries.
		for (Iterator it = friends.iterator(); it.hasNext(); )
		{
			userDetails = (String[])it.next();

			if (userDetails[0]!=null && userDetails[1] != null && userDetails[1].indexOf("#")<0&& userDetails[1].indexOf("@") < 0 && !ignoredFriendIds.contains(":"+userDetails[0]+":"))
			{
				screen_name = TextUtil.normalize(userDetails[1].toLowerCase());

				if (!screen_name.equals("") && !(userDetails[0]).equals("") && !uniqueNames.contains(screen_name)) 
				{
					if (friendGrammar.length()> 0)
					{
						friendGrammar.append(" | ");
					}

					friendGrammar.append("( ");
					friendGrammar.append(TextUtil.toToken(screen_name));
					friendGrammar.append(" | ");
					friendGrammar.append(TextUtil.toToken(screen_name + "'s"));
					friendGrammar.append(" | ");
					friendGrammar.append(TextUtil.toToken(screen_name + "s"));
					friendGrammar.append(" ) { this.ID = \"");
					friendGrammar.append(userDetails[0]);
					friendGrammar.append("\"; } ");

					uniqueNames.add(screen_name);

					if (count > 1000) {
						break;
					}
					count++;
				}
			}
		}

		count = 0;

		// Full names get their own alternatives unless the same text is already present, such as a
		// one-word name that matches its first name. This pass has the same limit of 1002 entries.
		for (Iterator it = friends.iterator(); it.hasNext(); )
		{
			userDetails = (String[])it.next();

			if (userDetails[0]!=null && userDetails[2] != null && userDetails[2].indexOf("#")<0 && userDetails[2].indexOf("@") < 0&& !ignoredFriendIds.contains(":"+userDetails[0]+":"))
			{
				screen_name = TextUtil.normalize(userDetails[2].toLowerCase());

				if (!screen_name.equals("") && !(userDetails[0]).equals("") && !uniqueNames.contains(screen_name)) 
				{
					if (friendGrammar.length()> 0)
					{
						friendGrammar.append(" | ");
					}

					friendGrammar.append("( ");
					friendGrammar.append(TextUtil.toToken(screen_name));
					friendGrammar.append(" | ");
					friendGrammar.append(TextUtil.toToken(screen_name + "'s"));
					friendGrammar.append(" | ");
					friendGrammar.append(TextUtil.toToken(screen_name + "s"));
					friendGrammar.append(" ) { this.ID = \"");
					friendGrammar.append(userDetails[0]);
					friendGrammar.append("\"; } ");

					uniqueNames.add(screen_name);

					if (count > 1000) {
						break;
					}
					count++;
				}
			}
		}

		if (friendGrammar.length() == 0)
		{
			// Keep the names rule from being empty
			friendGrammar.append("dummy");
		}

		StringBuffer fullGrammar = new StringBuffer();

		// Replace the "insertNames" placeholder in the template with the names rule
		int insertPos = grammarHeader.indexOf("insertNames");

		fullGrammar.append(grammarHeader.substring(0, insertPos));
		fullGrammar.append(friendGrammar.toString());
		// Skipping 11 characters, the length of "insertNames", drops the placeholder itself.
		fullGrammar.append(grammarHeader.substring(insertPos + 11));

		if (service!=null)
		{
			try {
				// If compiling fails, mainGrammar becomes null and the whole generated text is
				// logged so it can be inspected.
				mainGrammar = parser.loadGrammarFromText("TwitterFriendList.jsgf", fullGrammar.toString(), this);
				mainGrammar.setKeywords(new String[] {});
				
			} catch (Exception e) {
				println("Failed to load grammar for Twitter Friend List");
				service.logException(e);
				mainGrammar = null;

				service.logMessage(fullGrammar.toString());
			}
		}
		else
		{
			parser.loadRemoteGrammarWithName("TwitterFriendList.jsgf", fullGrammar.toString(), this, new String[] {});
		}
	}
	
	/**
	 * Handles swipes on lists, where stringValue is the list item index. A LEFT swipe on a
	 * "friends" row toggles ignored status, based on whether the title already carries
	 * "(ignored)", and restarts the idle reset. A RIGHT swipe starts a post to the friend, using
	 * friendRows for "friends" rows, or details row 0 plus the screen name for the first two
	 * friendDetailInfo rows and for "Select". Unhandled types return false; any other direction
	 * returns true without acting.
	 */
	@Override
	public boolean handleSwipe(String lastDisplayType, String stringValue, int controlId, String direction)
	{
		int itemId = Integer.parseInt(stringValue);

		String[] friendDetail;

		String currentTitle = parent.getListItemText(itemId);

		if (direction.equals("LEFT"))
		{
			if (!currentTitle.contains("(ignored)"))
			{
				if (lastDisplayType.equals("friends"))
				{
					friendDetail = (String[])this.friendRows.get(controlId);
	
					// Updates the helper's ignored list and the row title together, so the
					// "(ignored)" text stays a reliable test for the next swipe.
					parent.twitterFriends.setIgnored(friendDetail[0], true);
					parent.setListItemText(itemId, currentTitle + " (ignored)");
					this.scheduleIdleReset();
				}
				else
					return false;
			}
			else
			{
				if (lastDisplayType.equals("friends"))
				{
					friendDetail = (String[])this.friendRows.get(controlId);
	
					parent.twitterFriends.setIgnored(friendDetail[0], false);
					parent.setListItemText(itemId, currentTitle.replace(" (ignored)", ""));
					this.scheduleIdleReset();
				}		
				else
				{
					if (lastDisplayType.equals("friendDetailInfo"))
					{
						if (controlId == 0)
						{
							return true;
						}
					}
					return false;
				}
			}
		}
		
		if (direction.equals("RIGHT"))
		{
			if (lastDisplayType.equals("friends"))
			{
				friendDetail = (String[])this.friendRows.get(controlId);
			}
			else
			{
				if (lastDisplayType.equals("friendDetailInfo") && controlId <= 1)
				{
					// The ID comes from details row 0, which showFriendDetails always fills, and
					// the screen name comes from the helper.
					friendDetail = new String[] {(((String[])details.get(0))[1]), parent.twitterFriends.getScreenName(friendId)};
				}
				else
				{
					if (lastDisplayType.equals("Select"))
					{
						friendDetail = new String[] {(((String[])details.get(0))[1]), parent.twitterFriends.getScreenName(friendId)};
					}
					else
						return false;
				}			
			}

			if (friendDetail != null)
			{
				PostSender ps = (PostSender)parent.postSender;
				// Passes the ID and the screen name to the post sender.
				ps.startEntry(friendDetail[0], friendDetail[1], null, null);
			}
		}

		return true;
	}
	
	/**
	 * Handles a tap on any list this mode showed, dispatching on lastDisplayType. "SelectFriend"
	 * finishes a pending selection. "ShowFeed" opens a profile page. "friends" shows the tapped
	 * friend's details. "friendDetailInfo" acts on the tapped field. Any type containing
	 * "Wildcards" reruns a friend search with the chosen alternative term. The displays run on new
	 * threads so the tap handler returns at once.
	 */
	@Override
	public void listItemSelected(String lastDisplayType, String stringValue, int controlId)
	{
		if (lastDisplayType.equals("SelectFriend"))
		{
			this.friendId = (String)friendIds.get(controlId);
			friendName = parent.twitterFriends.getFriendName(this.friendId);

			// currentAction, not the list type, decides the follow-up. DisplayFriend requests also
			// open a "SelectFriend" list, so they end up here and replay the saved display
			// options.
			if (currentAction.equals("SelectFriend"))
			{
				this.updateFriendName();

				new Thread(new Runnable() {public void run() { 
					redisplayFriend();
				}
				}).start();
			}

			if (currentAction.equals("DisplayFriend"))
			{
				new Thread(new Runnable() {public void run() {
					showFriendDetails(10000, friendId, null, responseId, displayEmail, displayAddress, locationDescription);
				}
				}).start();				

				responseText = "";
				spokenText = "";
			}


			// Restore the grammar context
			parser.setContextRule(this, pendingRule);

			if (pendingRule == null)
			{
				parser.resetContext(this, null);
				responseMode = 10000;
			}

			if (!(spokenText).equals(""))
			{
				parent.displayText(spokenText, 1);
			}

			if (!(responseText).equals(""))
			{
				parent.speak(responseText, responseMode);
			}

		}	
		// This is a separate test rather than an else branch; "SelectFriend" matches none of the
		// later tests, so a selection does nothing more.
		if (lastDisplayType.equals("ShowFeed"))
		{
			Intent i;

			String friendId = (String)friendIds.get(controlId);

			String[] userDetails = parent.twitterFriends.getUserDetails(friendId);

			// The profile URL is built from the screen name in row [1]; the spoken confirmation
			// uses the name in row [2].
			String twitterUrl = "http://www.twitter.com/" + userDetails[1];

			i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setData(Uri.parse(twitterUrl));

			responseText = getResponse(modeName + "/" + modeName, 21);
			responseText = responseText.replace("&twitterfriendname", userDetails[2]);

			parent.speak(responseText, 0);

			parent.launchIntent(i);
		}
		else
		{
			if (lastDisplayType.equals("friends"))
			{
				String[] userDetails = (String[])friendRows.get(controlId);
				this.friendId = userDetails[0];
				this.friendName = userDetails[2];

				currentState.setCurrentId(userDetails[0]);

				new Thread(new Runnable() {public void run() { 
					showFriendDetails(10000, friendId, null, "DisplayFriend", "", "", "");
				}
				}).start();	
			}
			else
			{
				if (lastDisplayType.equals("friendDetailInfo"))
				{
					// The friend is re-read from details row 0, because friendId may have changed
					// since the list was shown.
					friendId = ((String[])details.get(0))[1];

					currentState.setCurrentId(friendId);

					friendName = parent.twitterFriends.getFriendName(friendId);

					this.updateFriendName();

					// The + 1 skips the leading "Select" row, so list row 0 (the name) maps to
					// details row 1.
					String[] detail = ((String[])details.get(controlId + 1));

					if (detail[0].equals("Select"))
					{
						responseText = getResponse(modeName + "/" + modeName, 11);
						responseText = responseText.replace("&twitterfriendname", friendName);

						parent.speak(responseText, responseMode);
					}
					else
					{
						if (detail[0].equals("Email"))
						{
							EmailMode em = (EmailMode)parent.emailMode;

							em.addRecipient(detail[1], detail[2]);
						}
						else
						{

							if (detail[0].equals("screenname"))
							{
								responseText = getResponse(modeName + "/" + modeName, 18);
								parent.speak(responseText, responseMode);

								try {
									Intent i;

									String twitterUrl = "http://www.twitter.com/" + parent.twitterFriends.getScreenName(friendId);

									i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(twitterUrl));

									parent.launchIntent(i);
								} catch (Exception ex) {
									parent.showError(ex.getLocalizedMessage());
								}
							}
							else
							{
								if (detail[0].equals("hometown_location"))
								{
									responseText = getResponse(modeName + "/" + modeName, 12);
									responseText = responseText.replace("&twitterfriendname", friendName);
									responseText = responseText.replace("&locationType", detail[2]);

									parent.speak(responseText, responseMode);
									try
									{
										Intent i;

										// The value is used as a map search query around 0,0
										// rather than as coordinates.
										String geoUri = "geo:0,0?q=" + detail[1];

										i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
										parent.launchIntent(i);

									} catch (Exception ex) {
										parent.showError(ex.getLocalizedMessage());
									}
								}
								else
								{
									if (detail[0].equals("current_location"))
									{
										responseText = getResponse(modeName + "/" + modeName, 13);
										responseText = responseText.replace("&twitterfriendname", friendName);
										responseText = responseText.replace("&locationType", detail[2]);

										parent.speak(responseText, responseMode);

										try
										{
											Intent i;

											String sourceLoc = ((MapsMode)parent.locationSource).getCurrentCoords();

											// Requests directions from the device's current
											// coordinates, as reported by MapsMode, to the stored
											// location text.
											String geoUri = "http://maps.google.com/maps?saddr=" +
											sourceLoc + "&daddr=" + detail[1];

											i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
											parent.launchIntent(i);
										} catch (Exception ex) {
											parent.showError(ex.getLocalizedMessage());
										}
									}
								}
							}
						}
					}
				}
				else
				{
					if (lastDisplayType.contains("Wildcards"))
					{
						// The type looks like "<action>Wildcards<noun>". For example,
						// "NameFriendsWildcardsfriend" gives the noun "friend" here and the action
						// "NameFriends" below.
						String currentType = lastDisplayType.substring(lastDisplayType.indexOf("Wildcards") + 9);

						//Check for the try again option. This will always be the last one
						if (controlId == (this.otherNames.size() - 1))
						{
							responseText = "Say again";

							responseMode = 10000;

							parent.speak(responseText, responseMode);
						}
						else
						{
							lastDisplayType = lastDisplayType.substring(0, lastDisplayType.indexOf("Wildcards"));

							String thisSearchTerm = (String)this.otherSearchTerms.get(controlId);

							String searchText;
							String searchTerm = "";

							if (!thisSearchTerm.equals(""))
							{
								searchText = "name:" + thisSearchTerm;
								searchTerm = " containing " + thisSearchTerm;
							}
							else
							{
								searchText = "";
							}

							// Reruns the search with the chosen alternative term; an empty term
							// searches with an empty query.
							this.friendRows = parent.twitterFriends.searchFriends(searchText, null);

							int numFriends = friendRows.size();

							if (numFriends != 0)
							{
								responseText = getResponse(modeName + "/" + lastDisplayType, -1);
								responseText = responseText.replace("friend", currentType);
								responseText = responseText.replace(" &searchTerm", searchTerm);

								this.responseMode = 0;

								//List item names
								ArrayList listItems = new ArrayList();
								//List item picture URLs
								ArrayList listPictureUrls = new ArrayList();

								String[] friendDetails;

								String ignoredFriends = parent.twitterFriends.getIgnoredFriends();

								Iterator iterator = friendRows.iterator();
								while (iterator.hasNext())
								{
									friendDetails = (String[])iterator.next();
									String nameLine = friendDetails[2] + " @" + friendDetails[1];

									if (ignoredFriends.contains(":"+friendDetails[0]+":"))
									{
										nameLine += " (ignored)";
									}

									listItems.add(nameLine);
									// The picture entry has the form "<id>:<pic>href:<pic without
									// _normal>mode:<modeIdentifier>".
									listPictureUrls.add(friendDetails[0] + ":" + friendDetails[3] + "href:" + friendDetails[3].replace("_normal", "") + "mode:" + Integer.toString(modeIdentifier));
								}

								if (lastDisplayType.equals("ListFriends"))
								{
									parent.speakAndShow(responseText, 0, 1);
									// The list type "friends" (currentType + "s") routes later
									// taps and swipes to the friendRows handlers.
									parent.showFullList(listItems, listPictureUrls, 6, this, currentType + "s", 0, "");
								}
								else
								{
									parent.speak(responseText, responseMode);
									parent.showList(listItems, listPictureUrls, 10000, 1, 6, "", this, currentType + "s");
								}
							}
							else
							{
								this.responseMode = 10000;

								responseText = getResponse(modeName + "/" + modeName, 14);
								responseText = responseText.replace("friend", currentType);
								responseText = responseText.replace(" &searchTerm", searchTerm);

								parent.speak(responseText, responseMode);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles recognised speech. Only the first parse accepted by checkRuleParse is acted on,
	 * because the closing break runs after any action. A "cancel" tag speaks response 2. Other
	 * actions need the TwitterEnabled setting and a connected client. After the loop, the context
	 * is reset, an untouched responseMode becomes 10000, and any remaining spokenText and
	 * responseText are shown and spoken. It returns false, and outputs nothing, when partialMatch
	 * is set and no branch changed responseMode.
	 */
	@Override
	public boolean processParseResults(String theQuery, Vector results, boolean partialMatch)
	{
		String cancel;
		RuleParse parseResults;
		String twitterEnabled;

		this.lastQuery = theQuery;

		spokenText = "";

		this.responseMode = modeIdentifier;

		// Default reply, used when no parse is accepted or a branch sets no other text.
		responseText = "I'm sorry can you say that again?";
		pendingRule = null;

		if (partialMatch)
		{
			this.responseMode = -1;
		}

		for (Iterator it = results.iterator(); it.hasNext();)
		{
			parseResults = (RuleParse) it.next();

			if (checkRuleParse(parseResults))
			{
				String action = (String)parser.getTagValue("action", parseResults);
				this.responseId = (String)parser.getTagValue("responseID", parseResults);

				// The echoed text is the raw query with the substitutions "hon " to "home ", "hun
				// " to "home " and "context " to "friend ".
				spokenText = this.lastQuery;
				spokenText = spokenText.replace("hon ", "home ");
				spokenText = spokenText.replace("hun ", "home ");
				spokenText = spokenText.replace("context ", "friend ");

				cancel = (String)parser.getTagValue("cancel", parseResults);

				expectedRuleName = parser.getContextRule(this);

				if (cancel.equals("cancel"))
				{
					responseText = getResponse(modeName + "/" + modeName, 2);
					parser.resetContext(this, null);

					responseMode = 10000;
				}
				else
				{
					twitterEnabled = parent.db.getSetting("TwitterEnabled");

					if (twitterEnabled != null &&  !twitterEnabled.equals("No") && parent.twitterClient.isConnected())
					{
						if (action.equals("ShowFeed"))
						{
							// A non-empty IDs tag means the spoken name matched several friends,
							// so a selector is shown and its pick is handled later under
							// "ShowFeed".
							String selectedIds = (String)parser.getTagValue("IDs", parseResults);
							if (!selectedIds.equals(""))
							{
								currentAction = action;

								parent.displayText(spokenText, 1);

								this.responseText = getResponse(modeName + "/" + modeName, 22);
								parent.speak(this.responseText, 0);
								this.friendIds= displayFriendSelector(selectedIds, "ShowFeed");

								responseMode = 0;

								responseText = "";

								spokenText = "";
							}
							else
							{
								String friendId = (String)parser.getTagValue("ID", parseResults);
								Intent i;

								// Get the User Details For the matched user
								String[] userDetails = parent.twitterFriends.getUserDetails(friendId);

								String twitterUrl = "http://www.twitter.com/" + userDetails[1];

								i = new Intent();
								i.setAction(android.content.Intent.ACTION_VIEW);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.setData(Uri.parse(twitterUrl));

								parent.launchIntent(i);

								responseText = getResponse(modeName + "/" + modeName, 21);
								responseText = responseText.replace("&twitterfriendname", userDetails[2]);
							}					
						}
						else
						{
							if (action.equals("NameFriends") || action.equals("ListFriends"))
							{
								String searchText = (String)parser.getTagValue("searchTerm", parseResults);

								String searchQuery = "";
								String searchTerm = "";

								// A search term becomes the query "name:<term>"; no term lists
								// every friend.
								if (!searchText.equals(""))
								{
									searchQuery = "name:" + searchText;
									searchTerm = " containing " + searchText;
								}

								this.friendRows = parent.twitterFriends.searchFriends(searchQuery, null);

								int numFriends = friendRows.size();
								String thisSearchTerm;

								if (numFriends == 0)
								{		
									String friendWord = "friend";
									String friendsWord = "friends";
									// The rewrite is applied to the query and, in place, to each
									// entry of parent.alternativeResults before other matches are
									// looked for.
									this.lastQuery = this.lastQuery.replace(friendWord + " ", friendsWord + " ");

									Iterator iterator = parent.alternativeResults.iterator();

									int i=0;
									while (iterator.hasNext())
									{
										thisSearchTerm = ((String)iterator.next());

										thisSearchTerm = thisSearchTerm.replace(friendWord +" ", friendsWord+ " ");

										parent.alternativeResults.set(i, thisSearchTerm);
										i++;
									}

									ArrayList otherMatches = this.getOtherMatches(this.lastQuery, searchText, parent.alternativeResults);

									// A choice list is offered only when getOtherMatches returns
									// more than one entry. Its type "<action>Wildcardsfriend"
									// later drives the Wildcards branch of listItemSelected, and
									// the break ends the parse loop.
									if (otherMatches.size() > 1)
									{
										this.otherNames = new ArrayList();
										this.otherSearchTerms = new ArrayList();

										iterator = otherMatches.iterator();
										while (iterator.hasNext())
										{
											String[] thisFriend = (String[])iterator.next();

											otherNames.add(thisFriend[0]);
											otherSearchTerms.add(thisFriend[1]);
										}

										responseText = getResponse(modeName + "/" + modeName, 3);
										responseText = responseText.replace("friend", "friend");
										this.responseText = responseText.replace(" &searchTerm", searchTerm);

										parser.resetContext(this, null);

										responseMode = 0;

										parent.displayText(spokenText, 1);
										parent.speak(responseText, responseMode);

										this.addTryAgainMsg(otherNames);

										parent.showChoiceList(otherNames, 6, this, action + "Wildcards" + "friend");

										spokenText = "";
										responseText = "";

										break;
									}

								}

								if (numFriends != 0)
								{
									parent.displayText(spokenText, 1);

									responseText = getResponse(modeName + "/" + responseId, -1);
									responseText = responseText.replace("friend", "friend");
									responseText = responseText.replace(" &searchTerm", searchTerm);										
									
									responseMode = 0;

									//List item names
									ArrayList listItems = new ArrayList();
									//List item picture URLs
									ArrayList listPictureUrls = new ArrayList();

									String[] friendDetails;

									String ignoredFriends = parent.twitterFriends.getIgnoredFriends();

									Iterator iterator = friendRows.iterator();
									while (iterator.hasNext())
									{
										friendDetails = (String[])iterator.next();
										String nameLine = friendDetails[2] + " @" + friendDetails[1];

										if (ignoredFriends.contains(":"+friendDetails[0]+":"))
										{
											nameLine += " (ignored)";
										}

										listItems.add(nameLine);
										listPictureUrls.add(friendDetails[0] + ":" + friendDetails[3] + "href:" + friendDetails[3].replace("_normal", "") + "mode:" + Integer.toString(modeIdentifier));
									}

									// ListFriends shows every result in a full list, while
									// NameFriends speaks the reply and shows a shorter list with a
									// 10 000 delay value.
									if (action.equals("ListFriends"))
									{
										parent.speakAndShow(responseText, 0, 1);
										parent.showFullList(listItems, listPictureUrls, 6, this, "friend" + "s", 0, "");
									}
									else
									{
										parent.speak(responseText, responseMode);
										parent.showList(listItems, listPictureUrls, 10000, 1, 6, "", this, "friend" + "s");
									}

									spokenText = "";
									responseText = "";
								}
								else
								{
									responseMode = 10000;

									// Response 0 is used when no term was given and response 14
									// when there was one, both with responseMode 10000.
									if (searchTerm.equals(""))
									{
										responseText = getResponse(modeName + "/" + modeName, 0);
										responseText = responseText.replace("friend", "friend");
									}
									else
									{
										responseText = getResponse(modeName + "/" + modeName, 14);
										responseText = responseText.replace("friend", "friend");
										responseText = responseText.replace(" &searchTerm", searchTerm);
									}
								}
							}    

							if (action.equals("SelectFriend"))
							{
								String friendId = (String)parser.getTagValue("ID", parseResults);

								// No ID in the parse means "the current friend". If none is
								// selected yet, response 8 is given and handling stops.
								if (friendId.equals(""))
								{
									if (this.friendId == null || this.friendId.equals(""))
									{
										responseText = getResponse(modeName + "/" + modeName, 8);	
										responseMode = 10000;

										//Don't continue
										break;
									}
									else
									{
										friendId = this.friendId;
									}
								}
								else
								{
									String selectedIds = (String)parser.getTagValue("IDs", parseResults);
									if (!selectedIds.equals(""))
									{
										currentAction = action;

										parent.displayText(spokenText, 1);

										this.responseText = getResponse(modeName + "/" + modeName, 16);
										String friendname = (String)parser.getTagValue("friendname", parseResults);
										this.responseText = this.responseText.replace("&twitterfriendname", friendname);
										parent.speak(this.responseText, 0);
										// friendIds is kept so listItemSelected can map the picked
										// row to an ID; currentAction decides what happens next.
										this.friendIds= displayFriendSelector(selectedIds, "SelectFriend");

										responseMode = 0;

										responseText = "";

										spokenText = "";

										//Don't proceed any further
										break;
									}
									else
									{
										this.friendId = friendId;
										this.friendName = parent.twitterFriends.getFriendName(friendId);
										this.updateFriendName();
									}
								}


								currentAction = action;

								//Do the selection
								if (redisplayFriend())
									break;
							}

							if (action.equals("DisplayFriend"))
							{
								String friendId = (String)parser.getTagValue("ID", parseResults);
								// These tags are stored in fields rather than locals so a later
								// selector pick can pass them to showFriendDetails.
								this.displayEmail = (String)parser.getTagValue("displayEmail", parseResults);
								this.displayAddress = (String)parser.getTagValue("displayAddress", parseResults);

								this.locationDescription = (String)parser.getTagValue("locationDescription", parseResults);

								if (friendId.equals(""))
								{
									if (this.friendId == null || this.friendId.equals(""))
									{
										responseText = getResponse(modeName + "/" + modeName, 8);	
										responseMode = 10000;

										//Don't continue
										break;
									}
									else
									{
										friendId = this.friendId;
									}
								}
								else
								{
									String selectedIds = (String)parser.getTagValue("IDs", parseResults);
									if (!selectedIds.equals(""))
									{
										currentAction = action;

										parent.displayText(spokenText, 1);

										this.responseText = getResponse(modeName + "/" + modeName, 16);
										String friendname = (String)parser.getTagValue("friendname", parseResults);
										this.responseText = this.responseText.replace("&twitterfriendname", friendname);
										parent.speak(this.responseText, 0);
										// The list type is "SelectFriend" even though
										// currentAction is "DisplayFriend", which is what sends
										// the pick to the detail replay.
										this.friendIds= displayFriendSelector(selectedIds, "SelectFriend");

										this.responseMode = 0;

										responseText = "";

										spokenText = "";

										//Don't proceed any further
										break;
									}
									else
									{
										this.friendId = friendId;
										this.friendName = parent.twitterFriends.getFriendName(friendId);
									}
								}

								parent.displayText(spokenText, 1);

								this.responseMode = 10000;

								this.showFriendDetails(10000, friendId, null, responseId, displayEmail, displayAddress, locationDescription);

								this.responseText = "";

								this.spokenText = "";

								logHistory("display " + friendName, this.lastQuery);
							}
						} // end if ShowFeed
					}						
					else
					{
						this.responseMode = 0;

						// The setting is on but the client is not connected: response 20 is spoken
						// and the setting is switched to "No", so later requests give response 19
						// and grammar builds skip fetching users.
						if (twitterEnabled!=null && !twitterEnabled.equals("No"))
						{
							this.responseText = getResponse(modeName + "/" + modeName, 20);
							parent.displayText(spokenText, 1);
							parent.speak(this.responseText, this.responseMode);

							parent.db.setSetting("TwitterEnabled", "No");

							this.responseText  = "";

							this.spokenText = "";
						}
						else
						{
							this.responseText = getResponse(modeName + "/" + modeName, 19);
						}

					}
				}

				break;
			}
		}

		// pendingRule is null throughout this method, so the context is reset after every call.
		parser.setContextRule(this, pendingRule);

		if (pendingRule == null)
		{
			parser.resetContext(this, null);
			if (this.responseMode == modeIdentifier)
				this.responseMode = 10000;
		}

		// A partial match that no branch acted on reports failure without speaking.
		if (partialMatch && this.responseMode == -1)
		{
			return false;
		}
		else
		{
			if (!(spokenText).equals(""))
			{
				parent.displayText(spokenText, 1);
			}

			if (!(responseText).equals(""))
			{
				parent.speak(responseText, responseMode);
			}

			return true;
		}
	}

	@Override
	public void resetGrammarsRemote()
	{
		super.resetGrammarsRemote();
	}	
}

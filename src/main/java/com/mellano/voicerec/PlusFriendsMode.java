/*
 * Voice mode that answers spoken questions about the user's social-profile friends. It first
 * builds a names grammar from the profile repository, so a recognized phrase carries either one
 * friend ID or, for a first name shared by several friends, a colon-joined list of IDs.
 * processParseResults acts on the first usable parse: it searches and lists friends, shows a
 * profile card or speaks random facts, opens a profile page, or asks which of several same-named
 * friends was meant. Later list taps and swipes come back through listItemSelected and
 * handleSwipe. Those handlers depend on state the earlier step left behind: friendEntries,
 * selectorIds, detailActions, currentId, lastAction and the pending response fields.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlusFriendsMode extends VoiceMode {
	private ProfileRepository profiles;
	/**
	 * The action whose disambiguation list is on screen. listItemSelected uses it to decide what
	 * to do with the picked friend.
	 */
	private String lastAction;
	String responseId;
	/**
	 * Reply text queued until the end of processParseResults or listItemSelected. A branch that
	 * has already spoken sets it to "", so the tail of those methods skips it.
	 */
	private String pendingResponse;
	private int responseDelay;
	private String pendingRule;
	private String pendingText;
	/**
	 * Parallel lists filled when a search finds nothing. Each key is a choice shown to the user,
	 * and the value at the same index is the search text that choice stands for.
	 */
	private ArrayList wildcardKeys;
	private ArrayList wildcardValues;
	private String recognizedText;
	Timer timer;
	private String displayName;
	private String sortOrder;
	String currentId;
	/**
	 * IDs behind the rows of the last disambiguation list. A picked row's index is looked up here.
	 */
	ArrayList selectorIds;
	/**
	 * Maps each friend ID to the field indexes already used for random facts, kept as a
	 * colon-delimited string such as ":2:5:". This stops a repeated request from repeating a fact.
	 */
	Hashtable usedRandomIndexes = new Hashtable();
	/**
	 * Result of the last profile query, one String[] per friend: [0] ID, [1] display name, and [2]
	 * and [3] the image parts of the row icon string. Row positions in the "friends" list map
	 * directly onto this list.
	 */
	private ArrayList friendEntries;
	RuleGrammar plusFriendGrammar;
	/**
	 * Parallel to the rows of the detail list, offset by one. showDetail puts {"Select", id, ""}
	 * at entry 0, and entry i+1 holds {kind, value, extra} for detail row i.
	 */
	public ArrayList detailLines;
	public ArrayList detailActions;
	String displayEmail;
	/**
	 * Set while a background grammar reload runs, so refresh() waits rather than starting a second
	 * reload.
	 */
	boolean refreshing;
	String locationDescription;
	String displayAddress;
	
	/**
	 * Constructor for the main-activity side. It registers the mode with the recognition manager
	 * and builds the names grammar, but loads no .jsgf grammar files.
	 */
	public PlusFriendsMode(ActivityMain main, RecognitionManager rm) {
		super(main, rm);
		modeIdentifier = 10046;
		modeName = "PlusFriends";
		profiles = main.profileRepository;
		rm.registerMode(this);
		loadGrammarTemplate();
	}
	/**
	 * Constructor for the host side. It builds the names grammar, then loads the main and
	 * selection grammars, each with its own keyword list. A load failure is only logged, so the
	 * mode can run with fewer grammars.
	 */
	public PlusFriendsMode(VoiceHost vs, RecognitionManager rm) {
		super(vs, rm);
		modeIdentifier = 10046;
		modeName = "PlusFriends";
		profiles = vs.profileRepository;
		try {
			loadGrammarTemplate();
			RuleGrammar rg = rm.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			rg.setKeywords(new String [] { "name", "what", "find", "search", "list", "display", "show" });
			ruleGrammars.add(rg);
			rg= rm.loadGrammarFile(modeName + "/SelectPlusFriend.jsgf", this);
			rg.setKeywords(new String [] { "select", "display", "edit", "show", "what's", "what", "when", "who", "how", "tell", "where" });
			ruleGrammars.add(rg);
		} catch (Exception e) {
			vs.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			vs.logException(e);
		}

	}
	/**
	 * Picks up to three profile fields not yet used for the current friend and appends each
	 * field's raw value to detailValues. It returns the chosen indexes as strings, in the same
	 * order as the appended values. current starts at the number of indexes already used, so the
	 * loop also ends once every index has been tried. For example, with 10 fields and ":2:5:"
	 * stored, current starts at 2.
	 */
	private Vector pickRandomFields(String[] fields, JSONObject jo, ArrayList detailValues) {
		Vector rv = new Vector();
		String therandom = (String)usedRandomIndexes.get(currentId);
		int current = 0;
		if (therandom == null) {
			therandom = ":";
		} else {
			current = new java.util.StringTokenizer(therandom, ":").countTokens();
		}
		do {
			// Indexes already in the used string are drawn again and skipped. Each new index
			// counts toward current whether or not it yields a value.
			int i = ActivityMain.random.nextInt(fields.length);
			if (!therandom.contains(":" + Integer.toString(i) + ":")) {
				therandom += Integer.toString(i) + ":";
				current++;
				String column = fields[i];
				int lastSize = detailValues.size();
				addField(column, jo, detailValues, null, true);
				if (detailValues.size() > lastSize) {
					// A stored value of "false" counts as absent: it is removed and the index is
					// still marked used.
					if (!((String)detailValues.get(detailValues.size() - 1)).equals("false")) {
						rv.add(Integer.toString(i));
						if (rv.size() == 3) {
							break;
						}
					} else {
						detailValues.remove(detailValues.size() - 1);
					}
				}
			}
			if (current == fields.length) {
				break;
			}
				
		} while (true);
		// Saved even when nothing was found, so these fields are not retried on the next request
		// for the same friend.
		usedRandomIndexes.put(currentId, therandom);
		return rv;
		
	}
	/**
	 * Appends one profile column to detailValues and, when detailActions is non-null, a matching
	 * action. With ignore set, the raw value is added for speech. Otherwise a bold "Label : value"
	 * line is added for display. A name written "[x]" is an array column and "{x}" an object
	 * column; any other name is read as a plain string.
	 */
	private void addField(String column, JSONObject jo, ArrayList detailValues, ArrayList detailActions, boolean ignore) {
		// Name and picture columns are never listed. Gender is skipped only for display, so random
		// spoken facts can still use it.
		if (column.equals("displayname") || column.equals("first_name") || column.equals("pic_square") 
				|| (column.equals("gender") && !ignore) || column.equals("pic") || column.equals("pic_big")) return;
		// The element "name" values are joined with " and ", skipping "null" and empty ones. For
		// example, [{"name":"A"},{"name":"B"}] becomes "A and B".
		if (column.startsWith("[")) {
			String rc = column.substring(1, column.length() - 1);
			try {
				JSONArray ja = jo.getJSONArray(rc);
				StringBuffer sb = new StringBuffer();
				for (int x = 0; x < ja.length(); x++) {
					JSONObject record = ja.getJSONObject(x);							
					String fieldValue = record.getString("name");
					if (fieldValue.equals("null") || fieldValue.equals("")) continue;
					if (sb.length() > 0) {
						sb.append(" and ");
					}
					sb.append(fieldValue);
				}
				String columnValue = sb.toString().replace("\n", "<br>");
				if (!columnValue.equals("")) {
					String fieldLabel = TextUtils2.titleCase(rc.replace("_", " "));
					if (ignore) {
						// A value that began with a newline now begins with "<br>". That prefix is
						// dropped before speaking.
						if (columnValue.startsWith("<br>")) {
							columnValue = columnValue.substring(4);
						}
						detailValues.add(columnValue);
					} else {
						detailValues.add("<b>" + fieldLabel + "</b> : " + columnValue);
					}
					if (detailActions != null) {
						detailActions.add(new String[]{rc, columnValue, ""});
					}
				}
			} catch (Exception e) {
				
			}
			return;							
		}
		if (column.startsWith("{")) {
			String rc = column.substring(1, column.length() - 1);
			try {
				String recordColumn = "name";
				// A status object keeps its text under "message". Every other object column is
				// read from "name".
				if (rc.equals("status")) {
					recordColumn = "message";
				}
				JSONObject record = jo.getJSONObject(rc);
				StringBuffer sb = new StringBuffer();
				String fieldValue = record.getString(recordColumn);
				if (!fieldValue.equals("null") && !fieldValue.equals("")) {
					sb.append(fieldValue);
				}
				String columnValue = sb.toString().replace("\n", "<br>");
				if (!columnValue.equals("")) {
					String fieldLabel = TextUtils2.capitalize(rc.replace("_", " "), true);
					if (ignore) {
						detailValues.add(columnValue);
					} else {
						detailValues.add("<b>" + fieldLabel + "</b> : " + columnValue);
					}
					if (detailActions != null) {
						detailActions.add(new String[]{rc, columnValue, ""});
					}
				}
			} catch (Exception e) {
				
			}
			return;							
		}
		// A missing or wrongly typed key throws, and the exception is swallowed, so the column
		// simply adds nothing. The same holds for the array and object branches.
		try {
			String columnValue = jo.getString(column);
			// "null", empty and "0" are all treated as no value.
			if (columnValue.equals("null") || columnValue.equals("") || columnValue.equals("0")) {
				return;
			} else {
				columnValue = columnValue.replace("\n", "<br>");
				String fieldlabel = fieldLabel(column);
				if (ignore) {
					detailValues.add(columnValue);
				} else {
					detailValues.add("<b>" + fieldlabel+ "</b> : " + columnValue);
				}
				String icon = "";
				String detail = "";
				// Only a url column gets an action that opens the page. Other plain columns get an
				// empty action kind.
				if (column.equals("url")) {
					icon = "GetWebPage";
					detail = columnValue;
				}
				if (detailActions != null) {
					detailActions.add(new String[]{icon, columnValue, detail});
				}
			}
		} catch (Exception e) {
			
		}
		
	}
	/**
	 * Builds the display label for a plain column. One column has a fixed label; the rest have
	 * underscores turned into spaces before title-casing.
	 */
	private String fieldLabel(String column) {
		if (column.equals("circledbycount")) {
			return "Circled By";
		} else {
			return TextUtils2.titleCase(column.replace("_", " "));
		}
		
	}

	private void trimDisplayName() {
		// the position is not used; the display name is left unchanged
		int index = displayName.lastIndexOf(" ");
	}
	/**
	 * Cancelling and rescheduling leaves only one refresh pending, and it runs 30 seconds after
	 * the last call. Repeated swipes therefore cause a single refresh.
	 */
	public void restartTimer() {
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(new PlusFriendsRefreshTask(this), 30000);
	}
	public void showDetails(int delay, String id) {
		currentId = id;
		showDetail(delay, currentId, null, "DisplayPlusFriend", "", "", "");
	}
	/**
	 * Builds the result for one friend from that friend's profile JSON. With columnName and
	 * emailAddress both empty, it builds a full card: name, email and the default fields. With
	 * columnName "other" and emailAddress "random", it speaks up to three random facts and
	 * returns. With columnName "other" and another emailAddress, it shows that column. A
	 * columnName of "email" or "birthdate" shows that single value. Rows go to a list named
	 * "friendDetailInfo", and every row added here also gets a detailActions entry.
	 */
	public void showDetail(int defaultRc, String id, VoiceMode vm, String responseKey, String columnName, 
			String emailAddress, String locationAddress) {
		currentId = id;
		currentState.setCurrentFriendId(currentId);
		int rc = defaultRc;
		detailLines = new ArrayList();
		ArrayList detailImages = new ArrayList();
		// If no profile is found, detailLines stays empty and the "nothing to show" reply below is
		// used.
		JSONObject me = parent.profileRepository.getProfileJson(currentId);
		if (me != null) {
			try {
				displayName = me.getString("displayname");
				trimDisplayName();
				String response = getResponse(modeName + "/" + responseKey, 0);
				detailActions = new ArrayList();
				// Entry 0 ties the list to the friend. listItemSelected and handleSwipe read the
				// friend ID from it.
				detailActions.add(new String[]{"Select", id, ""});
				if (columnName.equals("") && emailAddress.equals("")) {
					detailLines.add("<b>" + displayName + "</b>");
					detailActions.add(new String[]{"GetWebPage", currentId, ""});
					// The image spec follows the form "<id>LRG:<pic>href:<big pic>mode:<mode id>".
					detailImages.add(currentId + "LRG:" + me.getString("pic") + "href:" + me.getString("pic_big") + "mode:" + Integer.toString(modeIdentifier));
				}
				if (columnName.equals("other")) {
					if (emailAddress.equals("random")) {
						// detailLines is still empty on this path, because the header branch above
						// needs an empty emailAddress. So detailLines[k] holds the value of field
						// rv[k].
						Vector rv = pickRandomFields(ProfileRepository.optionalFields, me, detailLines);
						// No unused field with a value remains. A reply naming the friend is
						// spoken and nothing is shown.
						if (rv.size() == 0) {
							String noMore = getResponse(modeName + "/" + modeName, 17);
							String firstName = me.getString("first_name");
							noMore = noMore.replace("&plusfriendname", firstName);
							parent.say(noMore, 0, 1);
							return;
						}
						String therespsponse = "";
						String pro = "Their";
						String gender = me.getString("gender");
						String brief = "They";
						if (gender != null) {
							if (gender.equals("male")) {
								pro = "His";
								brief = "He";
							} else if (gender.equals("female")) {
								pro = "Her";
								brief = "She";
							}
						}
						// Joins one reply per picked field into sentences. A reply starting with
						// "'" is possessive: the first keeps it after the first name, and later
						// ones replace its first two characters with the pronoun. For example, "'s
						// hometown is A" then "'s school is B" for a female friend named Ann gives
						// "Ann's hometown is A. Her school is B".
						int index = 0;
						for (Enumeration e = rv.elements(); e.hasMoreElements(); ) {
							int value = Integer.parseInt((String)e.nextElement());
							String contents = (String)detailLines.get(index);
							String therandomekey = modeName + "/" + responseKey;							
							String newString = getResponse(therandomekey, value);
							newString = newString.replace("&value", contents);
							if (!newString.startsWith("'")) {
								newString = " " + newString;
							} else {
								if (index > 0) {
									newString = pro + newString.substring(2);
								}
							}
							if (index != 0) {
								if (!newString.startsWith(pro)) {
									newString = therespsponse + ". " + brief + " " + newString;
								} else {
									newString = therespsponse + ". " + newString;
								}
							}
							index++;
							therespsponse = newString;
						}
						String outgoing = me.getString("first_name")  + therespsponse;
						parent.say(outgoing, 0, 1);
						return;
					}
						
					// Turns a spoken column into a column name. Spaces become underscores and
					// "[[x]]" becomes the object form "{x}", so "[[status]]" is read as
					// "{status}".
					String column = emailAddress.replace(" ", "_");
					column = column.replace("[[", "{");
					column = column.replace("]]", "}");
					String emailLabel = locationAddress.replace("[", "");
					emailLabel = emailLabel.replace("]", "");
					addField(column, me, detailLines, detailActions, true);
					String extra = getResponse(modeName + "/" + responseKey, -1);
					extra = extra.replace("&emailaddress", emailLabel);

				} else {
					if (emailAddress.equals("")) {
						if (columnName.equals("") || columnName.equals("email")) {
							String emails = me.getString("emails");
							if (!emails.equals("null")) {
								if (columnName.equals("")) {
									detailLines.add("<b>Email:</b> " + emails);
								} else {
									detailLines.add(emails);
									String extra = getResponse(modeName + "/" + responseKey, 4);
									extra = extra.replace("&emailaddress", "email address is");
								}
								
								// Keeps the address and the friend ID so a tap on this row can add
								// them as an email recipient.
								detailActions.add(new String[]{"Email", emails, currentId});
								detailImages.add(null);
							}
						} else {
							if (columnName.equals("birthdate")) {
								String birthday = me.getString("birthday");
								if (!birthday.equals("null")) {
									detailLines.add(birthday);
									String extra = getResponse(modeName + "/" + responseKey, 4);
									extra = extra.replace("&emailaddress", "birthday is");
									detailActions.add(new String[]{"", currentId, ""});
									detailImages.add(null);
								}								
							}
						}
					}
					if (columnName.equals("") && !emailAddress.equals("")) {
						// optJSONObject gives null for a missing location, which is treated like
						// the string "null" so no row is added.
						JSONObject currentLocation = me.optJSONObject("current_location");
						String location = currentLocation == null ? "null" : currentLocation.getString("name");
						if (!location.equals("null")) {
							detailLines.add("Current Location: " + location);
							detailActions.add(new String[]{"current_location", location, ""});
							detailImages.add(null);
						}								
					}
					// The full card then lists each default projection field in display form.
					if (columnName.equals("") && emailAddress.equals("")) {
						String [] fields = ProfileRepository.defaultProjection;
						for (String field : fields) {
							addField(field, me, detailLines, detailActions, false);
						}
					}
					
				}
			} catch (Exception e) {
				// On a JSON error the method logs and returns without speaking or showing
				// anything.
				parent.logException(e);
				return;
			}			
		} 
		// With no rows at all, the "nothing to show" reply is spoken with delay 10000, whatever
		// delay the caller passed.
		if (detailLines.size() == 0) {
			String response = getResponse(modeName + "/DisplayPlusFriend", 1);
			response = response.replace("&plusfriendname", displayName);
			rc = 10000;
			parent.say(response, rc, 1);
		}
		if (detailLines.size() > 0) {
			parent.showList(detailLines, detailImages, rc, 1, 7, "", this, "friendDetailInfo");
		}
		
	}
	/**
	 * Looks up the display name only when the ID changes. A null on either side counts as a
	 * change.
	 */
	public void setCurrentFriend(String id) {
		if (currentId == null || id == null || !currentId.equals(id)) {
			currentId = id;
			displayName = (String)parent.profileRepository.getDisplayName(currentId);
		}
	}
	/**
	 * Reloads the names grammar on a new thread. The thread polls once a second until no other
	 * reload is running.
	 */
	public void refresh() {
		Runnable executable = new Runnable() {
    		public void run() {
    			while(refreshing) {
    				try {
    					Thread.sleep(1000);
    				} catch (Exception e) {        					
    				}
    			}
    			refreshing = true;
        		reloadGrammar();
    			refreshing = false;
    		}
		};
		Thread mythread = new Thread(executable);
		mythread.start();

	}
	public void showDetailsById(String id) {
		showDetails(10000, id);		
	}
	@Override
	public void buttonClick(View v) {
		parent.playClickFeedback(0.5f);
		String tag = (String)v.getTag();
		if (tag != null && tag.contains("PROFILELINK:")) {
			tag = tag.substring(tag.indexOf(":", 10) + 1);
			tag = tag.substring(0, tag.lastIndexOf(":"));
			Intent intent = new Intent(parent, ImageViewer.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("uid", tag);
			mBundle.putString("pic", tag);
			intent.putExtras(mBundle);
			if (parent != null) {
				parent.launchIntent(intent);
			}
			if (service != null) {
				service.context.startActivity(intent);
			}
		}		
	}
	/**
	 * On the host side, the old names grammar is removed from ruleGrammars before it is rebuilt.
	 */
	public void reloadGrammar() {
		if (service != null) {
			ruleGrammars.remove(plusFriendGrammar);
		}
		loadGrammarTemplate();
	}
	/**
	 * Echoes the pending user text and shows the full card. It then clears the pending reply so
	 * the caller's tail does not speak again. It always returns true.
	 */
	public boolean showCurrentFriend() {
		displayName = parent.profileRepository.getDisplayName(currentId);
		parent.addMessage(pendingText, 1);
		showDetail(10000, currentId, null, "DisplayPlusFriend", "", "", "");
		pendingResponse = "";
		pendingText = "";
		responseDelay = 0;
		return true;
	}
	/**
	 * Builds the names grammar by replacing the first "insertNames" in the template asset. A first
	 * pass adds one alternative per distinct first word of the first name; when several friends
	 * share it, their IDs also go into a this.IDs tag. A second pass adds each full display name
	 * not already present. The result is compiled locally on the host side, or sent to be loaded
	 * remotely otherwise.
	 */
	public void loadGrammarTemplate() {
		StringBuffer contents = new StringBuffer();
		try {
			// A read failure is swallowed, leaving the template text empty.
			InputStream reader = getAssets().open(modeName + "/" + "PlusFriendListTemplate.jsgf");
			InputStreamReader isr = new InputStreamReader(reader);
			BufferedReader br = new BufferedReader(isr, 1024);
			String line = br.readLine(); 
			while (line != null) {
				contents.append(line);
				contents.append("\n");
				line = br.readLine();
			}
		} catch (Exception e) {
			
		}
		String fileContents = contents.toString();
		String acutalNames = "insertNames";
		StringBuffer replacement = new StringBuffer();	
		Vector firstNames = new Vector();
		String [] names = new String[]{"id", "displayname", "first_name"};
		ArrayList cursor;
		// The activity side reads the setting from its database and queries directly; the host
		// side uses the parser's setting and a cached query. When the feature is off, or the query
		// fails, the friend list is empty.
		if (parent != null) {
			String enabled = parent.db.getSetting("PlusEnabled");
			if (enabled == null || enabled.equals("No")) {
				cursor = new ArrayList();				
			} else {
				try {
					cursor = profiles.query(names, null, null, null);
				} catch (Exception e) {
					parent.addMessage("It appears as though you may not have the BulletProof Gateway module installed", 5);
					cursor = new ArrayList();				
				}
			}
		} else {
			String enabled = service.ruleParser.getSetting("PlusEnabled");
			if (enabled == null || enabled.equals("No")) {
				cursor = new ArrayList();				
			} else {
				try {
					cursor = profiles.queryWithCache(names, null, null, null);
				} catch (Exception e) {
					cursor = new ArrayList();
				}
			}
		}
			
		StringBuffer buffer = new StringBuffer();
		String enabledIDs = profiles.dataSource.getIncludedIds();
		boolean inAFunction = false;
		String senderId = "";
		for (String [] record : (ArrayList<String[]>)cursor) {
			// A record is skipped if its ID or first name is missing, the name contains '#' or
			// '@', or the ID is not in the colon-delimited included list.
			if (record[0] == null || record[2] == null || record[2].indexOf("#") >= 0 || record[2].indexOf("@") >= 0 || !enabledIDs.contains((":" + record[0] + ":"))) continue;
			String toks = record[2].toLowerCase();
			toks = TextUtils2.cleanName(toks);
			int l = toks.indexOf(" ");
			if (l > 0) {
				toks = toks.substring(0, l);
			}
			if (toks.equals("") || record[0].equals("")) continue;
			// Each new first word becomes three spoken forms (plain, "'s" and "s") tagged with
			// that friend's ID. The tag block stays open so a this.IDs tag can still be added to
			// it.
			if (!firstNames.contains(toks)) {
				if (buffer.length() > 0) {
					replacement.append("this.IDs = \"");
					replacement.append(buffer);
					replacement.append("\"; ");
				}
				buffer.setLength(0);
				// The previous alternative's tag block is closed before the " | " separator is
				// appended.
				if (replacement.length() > 0) {
					if (inAFunction) {
						replacement.append("}");
					}
					replacement.append(" | ");
				}
				inAFunction = true;
				replacement.append("( ");
				replacement.append(TextUtils2.toGrammarToken(toks));
				replacement.append(" | ");
				replacement.append(TextUtils2.toGrammarToken(toks + "'s"));
				replacement.append(" | ");
				replacement.append(TextUtils2.toGrammarToken(toks + "s"));
				replacement.append(" ) { this.ID = \"");
				replacement.append(record[0]);
				senderId = record[0];
				replacement.append("\"; ");
				firstNames.add(toks);
			} else {
				// A name that repeats the previous first word with a different ID adds that ID to
				// the group's list. For example, IDs 7 and 9 both named "ann" give this.IDs =
				// "7:9". A repeat that is not directly after the earlier one is ignored.
				if (!senderId.equals("") && !senderId.equals(record[0]) && toks.equals(firstNames.lastElement())) {
					if (buffer.length() == 0) {
						buffer.append(senderId);
					}
					String str = ":" + buffer.toString() + ":";
					// Skips an ID already in the group, so a friend is never listed twice.
					if (buffer.length() <= 0 || str.contains(":" + record[0] + ":")) continue;
					buffer.append(":" + record[0]);
				}
			}
		}
		// Flushes the last group's ID list, since the loop only writes a group out when the next
		// new name starts.
		if (buffer.length() > 0) {
			replacement.append("this.IDs = \"");
			replacement.append(buffer);
			replacement.append("\"; ");
			inAFunction = true;
		}		
		if (inAFunction) {
			replacement.append("} ");
		}
		int size = 0;
		// The second pass adds full display names. Each is tagged with a single ID and its block
		// is closed at once.
		for (String [] record : (ArrayList<String[]>)cursor) {
			if (record[0] == null || record[1] == null || record[1].indexOf("#") >= 0 || record[1].indexOf("@") >= 0 || !enabledIDs.contains((":" + record[0] + ":"))) continue;
			String toks = record[1].toLowerCase();
			toks = TextUtils2.cleanName(toks);
			if (toks.equals("") || record[0].equals("")) continue;
			if (!firstNames.contains(toks)) {
				if (replacement.length() > 0) {
					replacement.append(" | ");
				}
				replacement.append("( ");
				replacement.append(TextUtils2.toGrammarToken(toks));
				replacement.append(" | ");
				replacement.append(TextUtils2.toGrammarToken(toks + "'s"));
				replacement.append(" | ");
				replacement.append(TextUtils2.toGrammarToken(toks + "s"));
				replacement.append(" ) { this.ID = \"");
				replacement.append(record[0]);
				replacement.append("\"; } ");
				firstNames.add(toks);
				size++;
				// Stops after 1002 full names have been added.
				if (size > 1001) {
					break;
				}
			}
		}
		// An empty alternative list would not form a valid rule, so a placeholder token is
		// inserted instead.
		if (replacement.length() == 0) {
			replacement.append("dummy");
		}
		StringBuffer guard = new StringBuffer();
		int index = fileContents.indexOf(acutalNames);
		guard.append(fileContents.substring(0, index));
		guard.append(replacement.toString());
		guard.append(fileContents.substring(index + acutalNames.length()));
		String grammar = guard.toString();
		String finalLast;
		// If friends are included but the query returned nothing while the feature is on, the last
		// saved grammar is reused so the names are not lost. Otherwise the new grammar is saved
		// for that case.
		if (enabledIDs.length() > 3 && cursor.size() == 0) {
			String plusEnabled = currentState.getSetting("PlusEnabled");
			if (plusEnabled != null && plusEnabled.equals("Yes")) {
				finalLast = currentState.readSetting("LastPlusFriendsGrammar", true);
				if (finalLast == null) {
					finalLast = grammar;
				}
			} else {
				finalLast = grammar;
			}
		} else {
			currentState.setSetting("LastPlusFriendsGrammar", grammar);
			finalLast = grammar;
		}
		if (service != null) {
			try {
				plusFriendGrammar = parser.loadGrammarFromText("PlusFriendList.jsgf", finalLast, this);
				plusFriendGrammar.setKeywords(new String [] { });
			} catch (Exception e) {
				println("Failed to load grammar for PlusFriend List");
				service.logException(e);
				plusFriendGrammar = null;
				service.logMessage(finalLast);
			}
		} else {
			parser.loadRemoteGrammarWithName("PlusFriendList.jsgf", finalLast, this, new String []{});
		}
	}
	@Override
	public boolean handleSwipe(String mode, String id, int listIndex,
			String direction) {
        // The id is the resource ID of the swiped row, used to read and rewrite its label.
        int resId = Integer.parseInt(id);
        String oldLabel = parent.getListItemLabel(resId);
        // A LEFT swipe on the friends list toggles whether that friend is included, marks the row
        // label to match, and schedules a grammar refresh.
        if (direction.equals("LEFT")) {
        	if (!oldLabel.contains("(included)")) {
            	if (mode.equals("friends")) {
            		String [] contents = (String [])friendEntries.get(listIndex);
            		parent.plusSettings.setIncluded(contents[0], true);
        			parent.setListItemLabel(resId, oldLabel + " (included)");
            		restartTimer();
            	} else {
            		return false;
            	}
            	
        		return true;
            } else {
            	if (mode.equals("friends")) {
            		String [] contents = (String [])friendEntries.get(listIndex);
            		parent.plusSettings.setIncluded(contents[0], false);
        			parent.setListItemLabel(resId, oldLabel.replace(" (included)", ""));
            		restartTimer();
            	} else {
            		// Outside the friends list, an already-included row reports the swipe as
            		// handled only for row 0 of the detail list.
            		return mode.equals("friendDetailInfo") && listIndex == 0;
            	}
            	
        		return true;
            }
        }
        // A RIGHT swipe starts a post to the friend. On the detail list, row 0 and "Select" read
        // the friend ID from detailActions entry 0.
        if (direction.equals("RIGHT")) {
        	if (mode.equals("friends")) {
        		String [] contents = (String [])friendEntries.get(listIndex);
        		((PlusMode)parent.plusMode).startPost(contents[0], contents[1], null, null);
        		return true;
        	}
        	if (mode.equals("friendDetailInfo") && listIndex == 0) {
        		String [] contents = new String [] { ((String[]) detailActions.get(0))[1], 
        				(String)parent.profileRepository.getDisplayName(currentId)};
        		((PlusMode)parent.plusMode).startPost(contents[0], contents[1], null, null);
        		return true;
        	}
        	if (mode.equals("Select")) {
        		String [] contents = new String [] { ((String[]) detailActions.get(0))[1], 
        				(String)parent.profileRepository.getDisplayName(currentId)};        		
        		((PlusMode)parent.plusMode).startPost(contents[0], contents[1], null, null);
        		return true;
        	}
        	return false;
        }
		// Swipes in any other direction are reported as handled.
		return true;
	}
	@Override
	public void listItemSelected(String choiceList,
			String selectedText, int resultType) {
		// resultType is the row index of the pick. For a disambiguation pick, the action saved in
		// lastAction decides what follows. Showing a card runs on a new thread so this callback
		// returns at once.
		if (choiceList.equals("SelectPlusFriend")) {
			currentId = (String)selectorIds.get(resultType);
			displayName = (String)parent.profileRepository.getDisplayName(currentId);
			if (lastAction.equals("SelectPlusFriend")) {
				trimDisplayName();
				new Thread(new Runnable() {
			    	public void run() {
			    		showCurrentFriend();
			    	}
			    }).start();
			} 
			if (lastAction.equals("DisplayPlusFriend")) {
				new Thread(new Runnable() {
			    	public void run() {
			    		// Uses the column, address and location words saved from the earlier
			    		// parse, so the answer matches what was first asked.
			    		showDetail(0, currentId, null, responseId, displayEmail, displayAddress,
			    				locationDescription);
			    	}
			    }).start();
				pendingResponse = "";
				pendingText = "";
			} 
			// pendingRule is only ever assigned null in this class, so the expected grammar is
			// cleared here.
			parser.setExpectedRuleName(this, pendingRule);
			if (pendingRule == null) {
				parser.setExpectedGrammar(this, null);
				responseDelay = 10000;
			}
			if (!pendingText.equals("")) {
				parent.addMessage(pendingText, 1);
			}
			if (!pendingResponse.equals("")) {
				parent.respond(pendingResponse, responseDelay);
			}
			
		} 
		// Opens the picked friend's profile page in a browser and speaks a confirmation naming
		// them.
		if (choiceList.equals("ShowWall")) {
			String wallId = (String)selectorIds.get(resultType);
			String url = "https://plus.google.com/" + wallId;
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			pendingResponse = getResponse(modeName + "/" + modeName, 21);
			String newDisplayName = (String)parent.profileRepository.getDisplayName(wallId);
			pendingResponse = pendingResponse.replace("&plusfriendname", newDisplayName);
			parent.respond(pendingResponse, 0);
			parent.launchIntent(intent);
		} else if (choiceList.equals("friends")) {
        	String [] contents = (String [])friendEntries.get(resultType);
        	currentId = contents[0]; 
        	displayName = contents[1];
			currentState.setCurrentFriendId(currentId);
			new Thread(new Runnable() {
		    	public void run() {
		    		showDetail(0, currentId, null, "DisplayPlusFriend", "", "", "");
		    	}
		    }).start();
		} else if (choiceList.equals("friendDetailInfo")) {
			currentId = (String)((String[])detailActions.get(0))[1];
			currentState.setCurrentFriendId(currentId);
			displayName = (String)parent.profileRepository.getDisplayName(currentId);
			trimDisplayName();
			String[] details = (String [])detailActions.get(resultType + 1);
			if (details[0].equals("Select")) {
				pendingResponse = getResponse(modeName + "/" + modeName, 11);
				pendingResponse = pendingResponse.replace("&plusfriendname", displayName);
				parent.respond(pendingResponse, responseDelay);
			} else if (details[0].equals("Email")) {
	            ((EmailMode) parent.emailMode).addRecipient(details[1], details[2]);					
			} else if (details[0].equals("GetWebPage")) {
				String url = "https://plus.google.com/" + currentId;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				pendingResponse = getResponse(modeName + "/" + modeName, 21);
				String newDisplayName = (String)parent.profileRepository.getDisplayName(currentId);
				pendingResponse = pendingResponse.replace("&plusfriendname", newDisplayName);
				parent.respond(pendingResponse, 0);
				parent.launchIntent(intent);
			} else if (details[0].equals("current_location")) {
				pendingResponse = getResponse(modeName + "/" + modeName, 13);
				pendingResponse = pendingResponse.replace("&plusfriendname", displayName);
				// Location entries store "" as their third element, so &locationType is replaced
				// with nothing.
				pendingResponse = pendingResponse.replace("&locationType", details[2]);
				parent.respond(pendingResponse, responseDelay);
				try {
					String coords = ((MapsMode)(parent.mapsMode)).getCurrentCoords();
					String addressValue = details[1];
					// Builds a directions URL from the device's current coordinates to the
					// friend's location. Any failure, such as getting the coordinates, is shown as
					// an error.
					String url = "http://maps.google.com/maps?" + "saddr=" + coords + "&daddr=" + addressValue;
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
							android.net.Uri.parse(url));
		            parent.launchIntent(intent);
				} catch (Exception e) {
					parent.showError(e.getLocalizedMessage());
				}
			}
		} else if (choiceList.contains("Wildcards")) {
        	// The last choice row means neither option was right, so the user is asked to repeat.
        	if (resultType == wildcardKeys.size() - 1) {
        		pendingResponse = "Say again";
        		responseDelay = 10000;
        		parent.respond(pendingResponse, responseDelay);
        	} else {
        		// The list name is the action followed by "Wildcards", so
        		// "ListPlusFriendsWildcardsfriend" gives "ListPlusFriends". That rule then picks
        		// the reply and the list style.
        		String realRule = choiceList.substring(0, choiceList.indexOf("Wildcards"));
        		String wildCardStuff  = (String)wildcardValues.get(resultType);
        		String searchTerm = "";
				String clause = "";
	        	if (!wildCardStuff.equals("")) {
	        		searchTerm += "displayname like " + wildCardStuff;
	        		clause += " containing " + wildCardStuff;
	        	}
        		friendEntries = parent.profileRepository.queryBasicProfiles(searchTerm, null, sortOrder);
				if (friendEntries.size() == 0) {
					responseDelay = 10000;
					pendingResponse = getResponse(modeName + "/" + modeName, 14);
					pendingResponse = pendingResponse.replace(" &searchTerm", clause);
					parent.respond(pendingResponse, responseDelay);
				} else {
					pendingResponse = getResponse(modeName + "/" + realRule, -1);
					pendingResponse = pendingResponse.replace(" &searchTerm", clause);
					responseDelay = 0;
					ArrayList dreturn = new ArrayList();
					ArrayList rvc = new ArrayList();
					String checkedIds = parent.plusSettings.getIncludedIds();
					for (String [] entry : (ArrayList<String[]>)friendEntries) {
						String extra = entry[1];
						if (checkedIds.contains(":" + entry[0] + ":")) {
							extra += " (included)";
						}
						dreturn.add(extra);
						rvc.add(entry[0] + ":" + entry[2] + "href:" + entry[3] + "mode:" + Integer.toString(modeIdentifier));
					}

					if (realRule.equals("ListPlusFriends")) {
						parent.say(pendingResponse, 0, 1);
						parent.showInlineList(dreturn, rvc, 6, this, "friends", 0, "");
					} else {
						parent.respond(pendingResponse, responseDelay);						
						parent.showList(dreturn, rvc, 10000, 1, 6, "", this, "friends");
					}
				}
        	}
			
		}		
	}
	/**
	 * Handles only the first parse that passes checkRuleParse; every branch ends with a break.
	 * Branches that speak or show a list themselves clear pendingText and pendingResponse.
	 * Otherwise the tail sends the queued text and reply, and the default reply asks the user to
	 * repeat.
	 */
	@Override
	public boolean processParseResults(String recognizedText,
			Vector realParses, boolean cont) 
	{
		this.recognizedText = recognizedText;
		pendingText = "";
		responseDelay = modeIdentifier;
		pendingResponse = "I'm sorry can you say that again?";
		pendingRule = null;
		if (cont) {		
			// In continuous mode the delay starts at -1. The tail only skips its reply while it
			// stays -1.
			responseDelay = -1;
		}
		for (Enumeration e = realParses.elements();	e.hasMoreElements();) {
			RuleParse rp = (RuleParse)e.nextElement();
			if (!checkRuleParse(rp)) continue;
    		String action = (String)parser.resolveValue("action", rp);
    		responseId = (String)parser.resolveValue("responseID", rp);
			pendingText = this.recognizedText; 
			// Replaces some common misrecognitions in the echoed text before it is shown.
			pendingText = pendingText.replace("hon ", "home");
			pendingText = pendingText.replace("hun ", "home");			
			pendingText = pendingText.replace("context ", "friend ");
			String cancel = (String)parser.resolveValue("cancel", rp);
			expectedRuleName = parser.getExpectedRuleName(this);
			if (cancel.equals("cancel")) {
				pendingResponse = getResponse(modeName + "/" + modeName, 2);
				parser.setExpectedGrammar(this, null);
				responseDelay = 10000;
				break;
			}
			String enabled = parent.db.getSetting("PlusEnabled");
			// If the feature is switched on but not connected, it is switched off and an install
			// prompt is handed to another mode. If it is already off, a plain "not enabled" reply
			// is used instead.
			if (!parent.plusSettings.isConnected() || enabled == null || enabled.equals("No")) {
				responseDelay = 0;
				if (enabled != null && !enabled.equals("No")) {
					pendingResponse = getResponse(modeName + "/" + modeName, 20);
					parent.addMessage(pendingText, 1);
					parent.db.setSetting("PlusEnabled", "No");
					((PetNamesMode)(parent.petNamesMode)).installGatewayPrompt(pendingResponse);
					pendingResponse = "";
					pendingText = "";
				} else {
					pendingResponse = getResponse(modeName + "/" + modeName, 19);
				}
				break;
			}
			if (action.equals("ShowWall")) {
				// A non-empty IDs list means the name matched several friends, so a chooser is
				// shown instead of opening a page.
				String mID = (String)parser.resolveValue("IDs", rp);
				if (!mID.equals("")) {
					lastAction = action;
					parent.addMessage(pendingText, 1);
					pendingResponse = getResponse(modeName + "/" + modeName, 22);
					parent.respond(pendingResponse, 0);
					selectorIds = displayPlusFriendSelector(mID, "ShowWall");
					responseDelay = 0;
					pendingResponse = "";
					pendingText = "";
				} else {
					String wallId = (String)parser.resolveValue("ID", rp);
					String url = "https://plus.google.com/" + wallId;
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(url));
					parent.launchIntent(intent);
					pendingResponse = getResponse(modeName + "/" + modeName, 21);
					String newDisplayName = (String)parent.profileRepository.getDisplayName(wallId);
					pendingResponse = pendingResponse.replace("&plusfriendname", newDisplayName);
				}			
				break;
			}
        	if (action.equals("NamePlusFriends") || action.equals("ListPlusFriends")) {
        		String searchTerm = "";
				String clause = "";
				String searchValue = (String)parser.resolveValue("searchTerm", rp);
				String closest = (String)parser.resolveValue("closest", rp);
				if (!searchValue.equals("")) {
	        		searchTerm += "displayname like " + searchValue;
	        		clause += " containing " + searchValue;
				}
				sortOrder = null;
				// The sort order is kept in a field because a later wildcard pick reruns the query
				// with it.
				if (closest.equals("true")) {
					sortOrder = "closest";
				}				
        		friendEntries = parent.profileRepository.queryBasicProfiles(searchTerm, null, sortOrder);
        		
				int childrenCount = friendEntries.size();
				// When nothing matches, "friend " becomes "friends " in the text and in the
				// pattern macros. This lets other readings of the phrase be found, so "find friend
				// bob" is retried as "find friends bob".
				if (childrenCount == 0) {
					this.recognizedText = this.recognizedText.replace("friend" + " ", "friend" + "s ");
					int y = 0;
					for (String macro : (ArrayList<String>)parent.patternMacros) {
						String newMacro = macro.replace("friend" + " ", "friend" + "s ");
						parent.patternMacros.set(y, newMacro);
						y++;
					}	
					ArrayList list = getOtherMatches(this.recognizedText, searchValue,
							parent.patternMacros);
					// More than one alternative reading is offered as choices. The choice list
					// name routes the pick to the Wildcards branch of listItemSelected.
					if (list.size() > 1) {
						this.wildcardKeys = new ArrayList();
						this.wildcardValues = new ArrayList();
						for (String [] elements : (ArrayList<String[]>)list) {
							this.wildcardKeys.add(elements[0]);
							this.wildcardValues.add(elements[1]);
						}
						pendingResponse = getResponse(modeName + "/" + modeName, 3);					
						pendingResponse = pendingResponse.replace(" &searchTerm", clause);
						parser.setExpectedGrammar(this, null);					
						responseDelay = 0;
						parent.addMessage(pendingText, 1);
						parent.respond(pendingResponse, responseDelay);
						addTryAgainMsg(wildcardKeys);					
						parent.showChoices(wildcardKeys, 6, this, action + "Wildcards" + "friend");
						pendingText = "";
						pendingResponse = "";
						break;
					}
				}
				if (childrenCount == 0) {
					responseDelay = 10000;
					if (!searchValue.equals("")) {
						pendingResponse = getResponse(modeName + "/" + modeName, 14);
						pendingResponse = pendingResponse.replace(" &searchTerm", clause);
					} else {
						pendingResponse = getResponse(modeName + "/" + modeName, 0);						
					}
					break;
				}
				parent.addMessage(pendingText, 1);
				// The reply is chosen by the parse's responseID, and " &searchTerm" becomes the "
				// containing ..." clause or nothing.
				pendingResponse = getResponse(modeName + "/" + responseId, -1);					
				pendingResponse = pendingResponse.replace(" &searchTerm", clause);
				responseDelay = 0;
				ArrayList dreturn = new ArrayList();
				ArrayList rvc = new ArrayList();
				String checkedIds = parent.plusSettings.getIncludedIds();
				for (String [] entry : (ArrayList<String[]>)friendEntries) {
					String extra = entry[1];
					if (checkedIds.contains(":" + entry[0] + ":")) {
						extra += " (included)";
					}
					dreturn.add(extra);
					rvc.add(entry[0] + ":" + entry[2] + "href:" + entry[3] + "mode:" + Integer.toString(modeIdentifier));
				}					
				if (action.equals("ListPlusFriends")) {
					parent.say(pendingResponse, 0, 1);
					parent.showInlineList(dreturn, rvc, 6, this, "friends", 0, "");
				} else {
					parent.respond(pendingResponse, responseDelay);
					parent.showList(dreturn, rvc, 10000, 1, 6, "", this, "friends");
				}					
				pendingText = "";
				pendingResponse = "";
				break;
        	}
			if (action.equals("SelectPlusFriend")) {
				String selectedId = (String)parser.resolveValue("ID", rp);
				// With no ID in the parse, the current friend is reused if there is one. Otherwise
				// the user is asked who they mean.
				if (selectedId.equals("")) {
					if (currentId == null || currentId.equals("")) {
						pendingResponse = getResponse(modeName + "/" + modeName, 8);
						responseDelay = 10000;
						break;
					}
				} else {
					String mID = (String)parser.resolveValue("IDs", rp);
					if (!mID.equals("")) {
						lastAction = action;
						parent.addMessage(pendingText, 1);
						pendingResponse = getResponse(modeName + "/" + modeName, 16);
						String firstName = (String)parser.resolveValue("plusfriendname", rp);
						pendingResponse = pendingResponse.replace("&plusfriendname", firstName);
	
						parent.respond(pendingResponse, 0);
						selectorIds = displayPlusFriendSelector(mID, "SelectPlusFriend");
						responseDelay = 0;
						pendingResponse = "";
						pendingText = "";
						break;
					} else {
						currentId = (String)parser.resolveValue("ID", rp);
						displayName = (String)parent.profileRepository.getDisplayName(currentId);
						trimDisplayName();
					}
				}			
				lastAction = action;
				// showCurrentFriend always returns true, so this always breaks.
				if (showCurrentFriend()) break;
			}
        	if (action.equals("DisplayPlusFriend")) {
				String selectedId = (String)parser.resolveValue("ID", rp);
				displayEmail = (String)parser.resolveValue("displayEmail", rp);
				displayAddress = (String)parser.resolveValue("displayAddress", rp);
				locationDescription = (String)parser.resolveValue("locationDescription", rp);
				// The same ID rules apply as for selection, but a single match shows the requested
				// detail through showDetail rather than the full card.
				if (selectedId.equals("")) {
					if (currentId == null || currentId.equals("")) {
						pendingResponse = getResponse(modeName + "/" + modeName, 8);
						responseDelay = 10000;
						break;
					}
				} else {
					String mID = (String)parser.resolveValue("IDs", rp);
					if (!mID.equals("")) {
						lastAction = action;
						parent.addMessage(pendingText, 1);
						pendingResponse = getResponse(modeName + "/" + modeName, 16);
						String firstName = (String)parser.resolveValue("plusfriendname", rp);
						pendingResponse = pendingResponse.replace("&plusfriendname", firstName);

						parent.respond(pendingResponse, 0);
						selectorIds = displayPlusFriendSelector(mID, "SelectPlusFriend");
						responseDelay = 0;
						pendingResponse = "";
						pendingText = "";
						break;
					} else {
						currentId = (String)parser.resolveValue("ID", rp);
						displayName = (String)parent.profileRepository.getDisplayName(currentId);
					}
				}			
				parent.addMessage(pendingText, 1);
				responseDelay = 10000;
				showDetail(10000, currentId, null, responseId, displayEmail, displayAddress, locationDescription);
				pendingResponse = "";
				pendingText = "";				
				logHistory("display " + displayName, this.recognizedText);
			}
			break;
		}
		// pendingRule is still null here, so the expected grammar is cleared and the delay becomes
		// 10000 before the queued reply is sent.
		parser.setExpectedRuleName(this, pendingRule);
		if (pendingRule == null) {
			parser.setExpectedGrammar(this, null);
			responseDelay = 10000;
		}
		if (!cont || responseDelay != -1) {
			if (!pendingText.equals("")) {
				parent.addMessage(pendingText, 1);
			}	
			if (!pendingResponse.equals("")) {
				parent.respond(pendingResponse, responseDelay);
			}
			return true;
		} else {
			return false;
		}
		
	}
	/**
	 * Adds nothing to the base class reset.
	 */
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
	}

}

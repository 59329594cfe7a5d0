/*
 * Handles the voice dialogs for saved places: registering the current GPS position or a map-picked
 * point under a spoken name, listing places and showing them on a map, creating location-triggered
 * reminders or commands, listing those, and delivering queued reminders when they fire.
 * processParseResults dispatches on rule names and tag values. Multi-step dialogs set a parser
 * callback and an active grammar so that the next utterance comes back under that rule, and choice
 * lists come back through listItemSelected keyed by request name. The LocationReminder tags are
 * kept in fields that resolveLocation and completeResponse read later, possibly only after a
 * choice list. reloadGrammar writes each place's index in locations into the grammar, so the saved
 * places and this list must be rebuilt together, and the static busy flag makes
 * reminder-processing calls wait for each other.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class LocationMode extends VoiceMode {
	/**
	 * Shared by every instance: processLocationReminders polls it once a second while it is set,
	 * sets it before taking a queued entry and clears it on exit, so a call waits while another is
	 * working.
	 */
	static boolean busy = false;
	private LocationDatabase locationTable;
	/**
	 * Location rows from locationTable filtered on a non-empty Entry. A row's index here is the
	 * pos tag value written into the generated Locations grammar, so DisplayLocation,
	 * LocationReminder and the locationNames list all index this list directly. Slot 0 is the id
	 * passed to getLocation and deleteLocation, slot 1 the name, and slots 4 and 5 latitude and
	 * longitude.
	 */
	public ArrayList locations;
	/**
	 * Labels of the current choice list, and listItemSelected treats its last index as the retry
	 * entry. choiceValues and choiceReminderIds run parallel to it for the Wildcards lists; the
	 * ids are filled only in the command branch of resolveLocation.
	 */
	private ArrayList choiceNames;
	private ArrayList choiceValues;
	private ArrayList choiceReminderIds;
	RuleGrammar locationsGrammar;
	RuleGrammar newLocationNameGrammar;
	RuleGrammar locationsDetailsGrammar;
	String pendingAction;
	String utterance;
	String matchText;
	String responseText;
	String currentPosition;
	String fallbackResponse;
	/**
	 * Second argument passed to parent.speak after parsing. -1 marks a parse with errors that no
	 * rule took up, which makes processParseResults return false.
	 */
	int resultMode;
	/**
	 * Copies of the response template taken by resolveLocation before a choice list can be shown.
	 * completeResponse restores them, so a selection made later fills the unmodified template.
	 */
	String savedResponse;
	String savedFallback;
	/**
	 * Command id from parent.findCommandId. It is stored in reminder text as the prefix CMD<id>:
	 * (e.g. 42 gives CMD42:) and parsed back out when the reminder fires.
	 */
	int commandId;
	/**
	 * Pending latitude [0] and longitude [1] that saveLocation writes. Set by askGpsLocation or by
	 * the map picker return, and null when no position was obtained.
	 */
	double[] coordinates;
	/**
	 * Target of the reminder being built. Slot 0 goes to the reminder's location field (a row id
	 * for a saved place, a text name for a contact address), slot 1 is the spoken name, and slots
	 * 4 and 5 hold latitude and longitude.
	 */
	String[] locationInfo;
	private String contactName;
	private String contactId;
	String responseKey;
	ArrayList allReminders;
	ArrayList locationReminders;
	String commandText;
	/**
	 * Tag values from the LocationReminder rule, all held as strings. isReminder "true" means a
	 * spoken reminder and anything else a command; everyTime "true" stores the flag E instead of
	 * A.
	 */
	String isReminder;
	String movementType;
	String movementDirection;
	String everyTime;
	String delayTime;
	String afterOrBefore;
	String afterOrBeforeTime;
	/**
	 * Grammar class names handed to parser.setActiveGrammar to route the next utterance to a
	 * follow-up question.
	 */
	static String getNewLocationNameClass = "com.mellano.GetNewLocationName";
	private static String locationsDetailsClass = "com.mellano.LocationsDetails";
	String locationType;
	String locationDescription;
	ArrayList candidates;
	ArrayList contactChoices;
	/**
	 * Parts of a spoken address collected across turns of the getlocationlocation dialog;
	 * joinNames turns them into the map search query.
	 */
	private ArrayList spokenLocation;
	String locationQuery;

	/**
	 * Constructor used with ActivityMain: registers this mode, builds the Locations grammar from
	 * the stored places, and starts handling any queued location reminders.
	 */
	public LocationMode(ActivityMain parent, RecognitionManager service) {
		super(parent, service);
		modeIdentifier = 10026;
		modeName = "Locations";
		locationTable = parent.locationDb;
		service.registerMode(this);
		reloadGrammar();

		// Process any pending location reminders
		new Thread(new Runnable() {
			public void run() {
				// Runs on its own thread because processLocationReminders sleeps for several
				// seconds and may wait on the busy flag.
				processLocationReminders();
			}
		}).start();

	}

	/**
	 * Constructor used with VoiceHost: loads this mode's grammar files but, unlike the
	 * ActivityMain constructor, neither registers the mode nor starts reminder processing.
	 */
	public LocationMode(VoiceHost parent, RecognitionManager service) {
		super(parent, service);
		modeIdentifier = 10026;
		modeName = "Locations";
		locationTable = parent.locationStore;

		try {
			RuleGrammar newGram;
			newGram = service.loadGrammarFile(modeName
					+ "/RegisterNewLocation.jsgf", this);
			// Keywords are set on each top-level grammar; the two follow-up grammars below get
			// none.
			newGram
					.setKeywords(new String[] { "location", "place",
							"destination", "waypoint", "marker", "spot",
							"area", "locations", "places", "destinations",
							"waypoints", "markers", "spots", "areas", "parked" });
			ruleGrammars.add(newGram);
			// Builds the Locations grammar of stored place names right after the registration
			// grammar has been added.
			reloadGrammar();

			newGram = service.loadGrammarFile(modeName
					+ "/CreateLocationReminder.jsgf", this);
			newGram.setKeywords(new String[] { "commands", "functions",
					"command", "function", "actions", "action", "reminder",
					"remind", "reminders", "every", "everytime", "whenever",
					"when", "next" });
			ruleGrammars.add(newGram);

			newGram = service.loadGrammarFile(modeName
					+ "/DisplayLocation.jsgf", this);
			newGram.setKeywords(new String[] { "show", "display", "where" });
			ruleGrammars.add(newGram);

			newLocationNameGrammar = service.loadGrammarFile(modeName + "/"
					+ "GetNewLocationName.jsgf", this);
			// The name grammar and the address-detail grammar start disabled. They are switched on
			// only through setActiveGrammar during a multi-step dialog, and resetGrammarsRemote
			// disables them again.
			newLocationNameGrammar.setEnabled(false);
			ruleGrammars.add(newLocationNameGrammar);

			locationsDetailsGrammar = service.loadGrammarFile(modeName + "/"
					+ "LocationsDetails.jsgf", this);
			locationsDetailsGrammar.setEnabled(false);
			ruleGrammars.add(locationsDetailsGrammar);

		} catch (Exception ex) {
			parent.logError("Failed to load grammar: " + modeName + ".jsgf");
			parent.logException(ex);
		}
	}

	/**
	 * Joins the strings with ", ", e.g. ["gas station", "main street"] gives "gas station, main
	 * street"; an empty list gives "".
	 */
	private String joinNames(ArrayList nameArrayList) {
		String newName = "";
		Iterator it = nameArrayList.iterator();
		while (it.hasNext()) {
			String lsName = (String) it.next();
			if (newName.equals("") == false) {
				newName = newName + ", ";
			}
			newName = newName + lsName;
		}
		return newName;
	}

	/**
	 * Geocodes an address row. The first five slots are joined into one string and geocoded
	 * through CityGridAccessor. The result is a new six-slot array with only latitude in slot 4
	 * and longitude in slot 5 filled, for the caller to name. Returns null when no address is
	 * found, and locInfo needs at least five slots.
	 */
	private String[] geocodeParts(String[] locInfo) {
		String[] returnLocInfo = null;
		StringBuffer fullLocation = new StringBuffer();
		// Non-empty parts are appended with a space, except that part 2 gets ", " when something
		// precedes it. For example, {"12 Main St", null, "Springfield", "IL", "62701"} becomes "
		// 12 Main St, Springfield IL 62701", where the first part also gets a leading space
		// because the buffer is still empty.
		for (int i = 0; i < 5; i++) {
			if (locInfo[i] != null && locInfo[i].equals("") == false) {
				if (fullLocation.length() > 0 && i == 2) {
					fullLocation.append(", ");
				} else {
					fullLocation.append(" ");
				}
				fullLocation.append(locInfo[i]);
			}
		}
		// replace deletes every pair of spaces outright rather than collapsing the pair to one.
		Address address = CityGridAccessor.getLocationForCity(fullLocation
				.toString().replace("  ", ""));
		if (address != null) {
			returnLocInfo = new String[6];
			returnLocInfo[4] = Double.toString(address.getLatitude());
			returnLocInfo[5] = Double.toString(address.getLongitude());
		}
		return returnLocInfo;
	}

	/**
	 * Stores the reminder described by the tag fields and locationInfo, then fills the spoken
	 * reply. Placeholders in the saved template are replaced from the same fields, and
	 * &dosomething gets the action turned into second person. selectedAction is either the
	 * recognized commandText or a value picked from a Wildcards list. For command reminders,
	 * commandId must already hold the chosen command.
	 */
	private String completeResponse(String selectedAction) {
		responseText = savedResponse;
		fallbackResponse = savedFallback;
		String actionId;
		if (isReminder.equals("true")) {
			// Fix capitalization
			selectedAction = selectedAction.replace(" i ", " I ");
			if (selectedAction.startsWith("i ")) {
				selectedAction = "I " + selectedAction.substring(2);
			}
			actionId = "";
		} else {
			// Command reminders carry their id in the text: commandId 42 with "turn on wifi"
			// stores "CMD42:turn on wifi", which processLocationReminders splits at the first
			// colon.
			actionId = "CMD" + Integer.toString(commandId) + ":";
		}
		String charEvery;
		// E repeats on every trigger. A is one-time, and processLocationReminders rewrites it to C
		// after the reminder fires.
		if (everyTime.equals("true")) {
			charEvery = "E";
		} else {
			charEvery = "A";
		}
		// Movement type and direction are joined without a space, e.g. "go past" + "heading north"
		// gives "go pastheading north", which the reminder list splits again after the seven
		// characters of "go past". With no time given, the at-time field is a single space.
		parent.reminderDb.addReminder(actionId + selectedAction, movementType + movementDirection,
				delayTime, afterOrBefore + " " + afterOrBeforeTime,
				locationInfo[4], locationInfo[5], locationInfo[0], charEvery);
		responseText = responseText.replace("&movementType", movementType);
		if (!delayTime.equals("")) {
			// &when reads "5 minutes after" for a delayTime of "5 minutes", and just "when"
			// otherwise.
			responseText = responseText.replace("&when", delayTime + " after");
		} else {
			responseText = responseText.replace("&when", "when");
		}
		if (!movementDirection.equals("")) {
			responseText = responseText.replace("&movementDirection",
					movementDirection + " ");
		} else {
			responseText = responseText.replace("&movementDirection", "");
		}
		if (!afterOrBefore.equals("")) {
			responseText = responseText.replace("&atTime", afterOrBefore + " "
					+ afterOrBeforeTime + " ");
		} else {
			responseText = responseText.replace("&atTime", "");
		}
		responseText = responseText.replace("&locationname", locationInfo[1]);
		// History is logged only for one-time spoken reminders. Empty fields leave runs of spaces,
		// and two passes of pair replacement bring runs of up to four spaces down to one.
		if (isReminder.equals("true") && !everyTime.equals("true")) {
			String historyText = "remind you to " + selectedAction
					+ " when you " + movementType + " " + locationInfo[1] + " "
					+ afterOrBefore + " " + afterOrBeforeTime + " "
					+ movementDirection;
			String otherHistoryText = "remind me to " + selectedAction
					+ " when I " + movementType + " " + locationInfo[1] + " "
					+ afterOrBefore + " " + afterOrBeforeTime + " "
					+ movementDirection;
			logHistory(
					historyText.replace("  ", " ").replace("  ", " "),
					otherHistoryText.replace("  ", " ").replace("  ", " "));
		}
		String otherHistoryText;
		if (isReminder.equals("true")) {
			otherHistoryText = selectedAction.replace(" my ", " your ");
			otherHistoryText = otherHistoryText.replace(" I ", " you ");
			actionId = "";
			if (otherHistoryText.startsWith("I ")) {
				otherHistoryText = "you " + otherHistoryText.substring(2);
				actionId = "that ";
			}
			if (otherHistoryText.startsWith(actionId) == false) {
				otherHistoryText = actionId + otherHistoryText;
			}
		} else {
			otherHistoryText = selectedAction;
		}
		responseText = responseText.replace("&dosomething", otherHistoryText);

		// On API level 11 and above, one more response line is appended.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			responseText += ". "
					+ getResponse(modeName + "/" + modeName, 11);
		}
		return responseText;
	}

	/**
	 * Finishes a LocationReminder once locationInfo is known and leaves the reply in responseText.
	 * responseText is "" when this method has already spoken and shown a Wildcards choice list.
	 * Otherwise it reaches completeResponse and the reminder is stored, except on the command
	 * paths that report unloaded commands or no match.
	 */
	private void resolveLocation() {
		if (isReminder.equals("true")) {
			responseText = getResponse(modeName + "/" + responseKey, 0);
			savedResponse = responseText;
			savedFallback = fallbackResponse;
			// getOtherMatches yields [label, value] pairs from the match text, command text and
			// recognizer candidates. With more than one pair, the user picks from a list whose
			// request name ends in Wildcards, which listItemSelected handles.
			ArrayList<String[]> reducedPhrases = getOtherMatches(matchText,
					commandText, candidates);
			if (reducedPhrases.size() > 1) {
				choiceNames = new ArrayList();
				choiceValues = new ArrayList();
				Iterator it = reducedPhrases.iterator();
				while (it.hasNext()) {
					String[] reducedPhrase = (String[]) it.next();
					choiceNames.add(reducedPhrase[0]);
					choiceValues.add(reducedPhrase[1]);
				}
				responseText = getResponse(modeName + "/" + responseKey, 1);
				resultMode = 0;
				parent.showUserText(utterance, 1);
				parent.speak(responseText,
						resultMode);
				addTryAgainMsg(choiceNames);
				parent.showChoiceList(choiceNames, 6, this,
						pendingAction + "Wildcards");
				utterance = "";
				responseText = "";
				return;
			}
		} else {

			// Until ActivityMain.commandsLoaded is set, this branch only replies with response 6
			// and stores nothing.
			if (!ActivityMain.commandsLoaded) {
				resultMode = 0;
				responseText = getResponse(modeName + "/" + responseKey, 6);
				return;
			}
			responseText = getResponse(modeName + "/" + responseKey, 4);
			savedResponse = responseText;
			savedFallback = fallbackResponse;
			ArrayList<String[]> reducedPhrases = getOtherMatches(matchText,
					commandText, candidates);
			// Only candidates that map to a command id above zero survive, and choiceReminderIds
			// keeps each id at the same index as its label.
			if (reducedPhrases.size() > 1) {
				choiceNames = new ArrayList();
				choiceValues = new ArrayList();
				choiceReminderIds = new ArrayList();
				Iterator it = reducedPhrases.iterator();
				while (it.hasNext()) {
					String[] reducedPhrase = (String[]) it.next();
					// commandId is overwritten on every pass, so after the loop it holds the last
					// lookup rather than a chosen command. The one-survivor case below resets it
					// from choiceReminderIds.
					commandId = parent.findCommandId(reducedPhrase[1], true);
					if (commandId > 0) {
						choiceNames.add(reducedPhrase[0]);
						choiceValues.add(reducedPhrase[1]);
						choiceReminderIds.add(Integer.toString(commandId));
					}
				}
				// No candidate maps to a command: the failure response is filled in and nothing is
				// stored.
				if (choiceNames.size() == 0) {
					resultMode = 10000;
					responseText = getResponse(modeName + "/" + responseKey, 3);
					responseText = responseText.replace("&movementType",
							movementType);
					if (!delayTime.equals("")) {
						responseText = responseText.replace("&when", delayTime
								+ " after");
					} else {
						responseText = responseText.replace("&when", "when");
					}
					if (!movementDirection.equals("")) {
						responseText = responseText.replace(
								"&movementDirection", movementDirection + " ");
					} else {
						responseText = responseText.replace(
								"&movementDirection", "");
					}
					if (!afterOrBefore.equals("")) {
						responseText = responseText.replace("&atTime",
								afterOrBefore + " " + afterOrBeforeTime + " ");
					} else {
						responseText = responseText.replace("&atTime", "");
					}
					responseText = responseText.replace("&locationname",
							locationInfo[1]);
					return;
				}
				// Exactly one candidate survives. Its id is used with the original commandText,
				// and completeResponse restores the saved template before filling it.
				if (choiceNames.size() == 1) {
					commandId = Integer.parseInt((String) choiceReminderIds
							.get(0));
					resultMode = 10000;
					responseText = responseText.replace("&movementType",
							movementType);
					if (!delayTime.equals("")) {
						responseText = responseText.replace("&when", delayTime
								+ " after");
					} else {
						responseText = responseText.replace("&when", "when");
					}
					if (!movementDirection.equals("")) {
						responseText = responseText.replace(
								"&movementDirection", movementDirection + " ");
					} else {
						responseText = responseText.replace(
								"&movementDirection", "");
					}
					if (!afterOrBefore.equals("")) {
						responseText = responseText.replace("&atTime",
								afterOrBefore + " " + afterOrBeforeTime + " ");
					} else {
						responseText = responseText.replace("&atTime", "");
					}
					responseText = responseText.replace("&locationname",
							locationInfo[1]);
					responseText = completeResponse(commandText);
					return;
				}
				// Several candidates survive: the list is shown, and responseText is cleared so
				// processParseResults does not speak again.
				responseText = getResponse(modeName + "/" + responseKey, 5);
				resultMode = 0;
				parent.showUserText(utterance, 1);
				parent.speak(responseText,
						resultMode);
				addTryAgainMsg(choiceNames);
				parent.showChoiceList(choiceNames, 6, this,
						pendingAction + "Wildcards");
				utterance = "";
				responseText = "";
				return;
			}
			// Single reading: the command is looked up directly, and a negative id means no
			// command matched.
			commandId = parent.findCommandId(commandText, true);
			if (commandId < 0) {
				resultMode = 10000;
				responseText = getResponse(modeName + "/" + responseKey, 3);
				responseText = responseText.replace("&movementType",
						movementType);
				if (!delayTime.equals("")) {
					responseText = responseText.replace("&when", delayTime
							+ " after");
				} else {
					responseText = responseText.replace("&when", "when");
				}
				if (!movementDirection.equals("")) {
					responseText = responseText.replace("&movementDirection",
							movementDirection + " ");
				} else {
					responseText = responseText
							.replace("&movementDirection", "");
				}
				if (!afterOrBefore.equals("")) {
					responseText = responseText.replace("&atTime", afterOrBefore
							+ " " + afterOrBeforeTime + " ");
				} else {
					responseText = responseText.replace("&atTime", "");
				}
				responseText = responseText.replace("&locationname",
						locationInfo[1]);
				return;
			}
			responseText = responseText.replace("&movementType", movementType);
			if (!delayTime.equals("")) {
				responseText = responseText.replace("&when", delayTime
						+ " after");
			} else {
				responseText = responseText.replace("&when", "when");
			}
			if (!movementDirection.equals("")) {
				responseText = responseText.replace("&movementDirection",
						movementDirection + " ");
			} else {
				responseText = responseText.replace("&movementDirection", "");
			}
			if (!afterOrBefore.equals("")) {
				responseText = responseText.replace("&atTime", afterOrBefore
						+ " " + afterOrBeforeTime + " ");
			} else {
				responseText = responseText.replace("&atTime", "");
			}
			responseText = responseText.replace("&locationname",
					locationInfo[1]);
		}
		// Reached by an unambiguous spoken reminder, or by a command whose id was found.
		responseText = completeResponse(commandText);
	}

	/**
	 * Fills locationInfo from the first address of locationType for contactId, named after
	 * contactName. Slot 6 of the address row is an address type code: codes 1 and 2 give "<name>'s
	 * <Type>" and others give "<name>'s place", unless the user gave a description, which is used
	 * instead. With no address, locationInfo is left as it is (null on both call paths), and a
	 * failed geocode sets it to null.
	 */
	private void applyContactName() {
		ArrayList<String[]> contactLocations = parent.contactDb.getContactAddresses(
				contactId, locationType);
		if (contactLocations.size() >= 1) {
			String[] locInfo = (String[]) contactLocations.get(0);
			locationInfo = geocodeParts(locInfo);
			if (locationInfo != null) {
				locationInfo[0] = contactName;
				if (locationDescription.equals("")) {
					locationDescription = TextUtil.toTitleCase(TextUtil
							.addressTypeName(locInfo[6]));
					if (locInfo[6].equals("1") || locInfo[6].equals("2")) {
						locationInfo[0] = locationInfo[0] + "'s "
								+ locationDescription;
					} else {
						locationInfo[0] = locationInfo[0] + "'s place";
					}
				} else {
					locationInfo[0] = locationInfo[0] + "'s "
							+ locationDescription;
				}
				// Slot 1, the spoken name, is the same text as the stored name in slot 0.
				locationInfo[1] = locationInfo[0];
			}
		}
	}

	/**
	 * Opens MapsActivity with request code 20000, which onActivityResult matches. A background
	 * thread then waits one second and polls every half second, with no limit, until
	 * MapsActivity.instance exists, and only then sends the joined address query.
	 */
	public void chooseOnMap() {
		// Recomputed here, so a "nearest" rewrite made in spokenLocation after processParseResults
		// set locationQuery is what the map receives.
		locationQuery = joinNames(spokenLocation);
		Intent i = new Intent().setClass(parent, MapsActivity.class);
		parent.startActivityForResult(i, 20000);
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				while (MapsActivity.instance == null) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
				}
				MapsActivity.navigateTo(locationQuery);
			}
		}).start();
	}

	/**
	 * Does nothing when no coordinates are pending. After inserting, the grammar is rebuilt so
	 * that the new name can be spoken, and a result below 1 from addLocation is logged as a
	 * failure.
	 */
	public void saveLocation(String locName) {
		if (coordinates != null) {
			String latString = Double.toString(coordinates[0]);
			String lonString = Double.toString(coordinates[1]);
			long l = parent.locationDb.addLocation(locName, "", null, latString,
					lonString);
			if (l < 1) {
				parent.logMessage("Failed to create Locations record");
			}
			reloadGrammar();
		}
	}

	/**
	 * Runs on its own thread. After a fixed 15 s wait it asks locationDb for current coordinates,
	 * then either reports failure or arms the GetNewLocationName grammar and callback so that the
	 * next utterance is taken as the place's name.
	 */
	public void askGpsLocation() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(15000);
				} catch (Exception e) {
				}
				parent.enableSpeech(true);
				parent.setListening(false, false);
				int hints;
				String response;
				// The result is kept in coordinates for saveLocation to use once a name is chosen.
				// Null sends response 3 with hint 0 and leaves the name grammar inactive.
				coordinates = parent.locationDb.getCurrentCoordinates(180, 0L);
				if (coordinates == null) {
					hints = 0;
					response = getResponse(modeName
							+ "/RequestRegisterLocation", 3);
				} else {
					hints = modeIdentifier;
					response = getResponse(modeName
							+ "/RequestRegisterLocation", 1);
					parser.setActiveGrammar(LocationMode.this,
							getNewLocationNameClass);
					parser.setCallback(LocationMode.this,
							"GetNewLocationName");
				}
				parent.resumeListening();
				parent.speak(response, hints);
			}
		}).start();
	}

	/**
	 * Deletes by row id and rebuilds the grammar so that pos indices line up with the new
	 * locations list.
	 */
	public void deleteLocation(String locName) {
		long l = parent.locationDb.deleteLocation(locName);
		if (l < 1) {
			parent.logMessage("Failed to delete Location");
		}
		reloadGrammar();
	}

	/**
	 * Regenerates the Locations grammar from the LocationsTemplate asset. Each stored place name
	 * becomes one alternative after the "( dummy" marker, tagged with the place's index in
	 * locations.
	 */
	public void reloadGrammar() {
		if (locationsGrammar != null
				&& ruleGrammars.indexOf(locationsGrammar) >= 0) {
			ruleGrammars.remove(locationsGrammar);
		}
		locations = locationTable.getLocations("Entry != ''", null);

		StringBuffer stringBuffer = new StringBuffer();
		String line;
		try {
			InputStream inputStream = getAssets().open(
					modeName + "/LocationsTemplate.jsgf");
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader,
					1024);
			line = bufferedReader.readLine();
			while (line != null) {
				stringBuffer.append(line);
				stringBuffer.append("\n");
				line = bufferedReader.readLine();
			}
		} catch (Exception ex) {
		}

		String grammar = stringBuffer.toString();
		StringBuffer sb = new StringBuffer();
		// The cut point is 8 characters past the start of the 7-character "( dummy", so the
		// character after the marker stays in the first half.
		int locPlace = grammar.indexOf("( dummy") + 8;
		sb.append(grammar.substring(0, locPlace));
		// i counts every row, including rows skipped for an empty name, so each pos value equals
		// the row's index in locations. For example, a place named "Home" at index 0 adds | ( home
		// ) { this.pos = "0"; }.
		int i = 0;
		Iterator it = locations.iterator();
		while (it.hasNext()) {
			String[] location = (String[]) it.next();
			String loc = TextUtil.cleanText(location[1].toLowerCase())
					.trim();
			if (loc.equals("") == false) {
				sb.append(" | ( ");
				sb.append(TextUtil.escapeForGrammar(loc));
				sb.append(" ) { this.pos = \"" + Integer.toString(i) + "\"; } ");
			}
			i = i + 1;
		}
		sb.append(grammar.substring(locPlace));
		grammar = sb.toString();

		if (grammar.equals("") == false) {
			// Without a service the grammar text goes to parser.loadGrammarRemote instead, and a
			// failed local load leaves locationsGrammar null.
			if (service != null) {
				try {
					locationsGrammar = parser.loadGrammar("Locations.jsgf",
							grammar, this);
					locationsGrammar.setKeywords(new String[] {});
				} catch (Exception ex) {
					println("Failed to load grammar: Locations.jsgf");
					println("Error:" + ex.getLocalizedMessage());
					locationsGrammar = null;
				}
			} else {
				parser.loadGrammarRemote("Locations.jsgf", grammar, this, new String[] {});
			}
		}
	}

	/**
	 * Takes at most one entry from ActivityMain.locationReminderQueue per call. It loads the
	 * reminder and builds a spoken message, then speaks it or, for command reminders, runs the
	 * command, and finally completes the job. Reminder rows hold the id in slot 0, the text or
	 * CMD<id>:command in 1, movement in 2, delay in 3, at-time in 4, coordinates in 5 and 6, the
	 * location id or name in 7, and the flag E, A or C in 8.
	 */
	public void processLocationReminders() {
		while (busy) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		}
		boolean repeat = false;
		boolean leaveActive = false;
		long startTime = System.currentTimeMillis();
		Bundle locElement;
		// The entry is removed from the queue before processing, so a failure further down drops
		// it rather than retrying it.
		if (ActivityMain.locationReminderQueue.size() > 0) {
			try {
				busy = true;
				locElement = (Bundle) ActivityMain.locationReminderQueue.get(0);
				ActivityMain.locationReminderQueue.remove(0);
				Thread.sleep(5000);
				int locationKey = locElement.getInt("LOCReminder");
				String eventType = locElement.getString("LOCReminderType");
				int jobId = locElement.getInt("JobNumber");
				parent.stopListening();
				parent.stayActive = true;
				String[] reminder = parent.reminderDb
						.getReminder(Integer.toString(locationKey));
				if (reminder == null) {
					parent.logMessage("Ignoring reminder because it looks like it's gone");
				} else if (reminder[2] == null) {
					parent.logMessage("Ignoring reminder because it looks like it's corrupt");
				} else {
					println("LOC Reminder:" + eventType + ":" + reminder[1]);
					// The notification id is offset by 1,000,000, e.g. key 7 gives 1000007, and no
					// notification is posted for close events or commands.
					if (!eventType.equals("close")
							&& !reminder[1].startsWith("CMD")) {
						parent.showNotification(locationKey + 1000000, "Reminder",
								reminder[1]);
					}
					String action = reminder[1];
					// "CMD42:turn on wifi" gives action "turn on wifi" and commandId 42.
					if (action.startsWith("CMD")) {
						action = action.substring(action.indexOf(":") + 1);
						commandId = Integer.parseInt(reminder[1].substring(3, 
								reminder[1].indexOf(":")));
						int i = 0;
						// Waits up to 24 × 5 s = 120 s for the recognizer and the command list,
						// then continues either way.
						while (i < 24) {
							if (ActivityMain.recognizerReady) {
								if (ActivityMain.commandsLoaded) {
									break;
								}
							}
							try {
								Thread.sleep(5000);
							} catch (Exception ex) {
							}
							i++;
						}
					}
					String[] loc = null;
					// A numeric slot 7 is a saved location's id, and any other text is the name
					// itself. An id with no row reads as "Unknown location".
					try {
						Integer.parseInt(reminder[7]);
						loc = parent.locationDb.getLocation(reminder[7]);
						if (loc == null) {
							loc = new String[7];
							loc[1] = "Unknown location";
						}
					} catch (Exception exc) {
						loc = new String[7];
						loc[1] = reminder[7];
					}
					String ll = null;
					if (reminder[1].startsWith("CMD") == false) {
						String otherAction = action;
						otherAction = action.replace(" my ", " your ");
						otherAction = otherAction.replace(" I ", " you ");
						otherAction = otherAction.replace(" am ", " are ");
						String thatYou;
						if (otherAction.startsWith("I ")) {
							otherAction = "you " + otherAction.substring(2);
							thatYou = "that ";
						} else {
							thatYou = "to ";
						}
						if (otherAction.startsWith(thatYou) == false) {
							otherAction = thatYou + otherAction;
						}
						if (eventType.equals("close")) {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", we are getting close to " + loc[1]
									+ ", remember " + otherAction;
						} else if (reminder[2].equals("leave")) {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", I'm guessing we recently left "
									+ loc[1] + ", I am reminding you "
									+ otherAction;
						} else if (reminder[2].startsWith("go past")) {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", it looks like we are about to or have just passed "
									+ loc[1] + ", I am reminding you "
									+ otherAction;
						} else {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", it looks like we are at " + loc[1]
									+ ", I am reminding you " + otherAction;
						}
						// A null action marks a spoken reminder for the delivery step below.
						action = null;
					} else {
						if (reminder[2].equals("leave")) {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", I'm guessing we recently left "
									+ loc[1] + ", I am going to " + action;
						} else if (reminder[2].startsWith("go past")) {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", it looks like we are about to or have just passed "
									+ loc[1] + ", I am going to " + action;
						} else {
							ll = BulletProofDatabase.pickRandomPetName()
									+ ", it looks like we are at " + loc[1]
									+ ", I am going to " + action;

						}
					}
					parent.wakeScreen();
					parent.stopListening();
					// A close event speaks a plain reminder only once and never runs a command.
					if (eventType.equals("close")) {
						if (action == null) {
							parent.speakQueued(ll, 0, 1);
						}
					} else {
						if (action == null) {
							repeat = true;
							// RepeatReminderCount sets how often the reminder is queued: a value
							// starting with 3 speaks it three times, one starting with 1 once, and
							// anything else twice. A missing setting counts as 1.
							String outp = currentState
									.getSetting("RepeatReminderCount");
							if (outp == null) {
								outp = "1";
							}
							if (outp.startsWith("3")) {
								parent.speakQueued(ll, 9999, 1);
							}
							if (outp.startsWith("1")) {
							} else {
								parent.speakQueued(ll, 9999, 1);
							}
							parent.speakQueued(ll, 0, 1);
							// One-time (A) reminders get flag C after firing, while every-time (E)
							// reminders keep theirs.
							if (reminder[8].equals("A")) {
								parent.reminderDb.updateReminder(reminder[0], null, null, null,
										null, null, null, null, "C");
							}
						} else if (action.startsWith("say ")) {
							parent.speakQueued(action.substring(4), 0, 1);
						} else {
							String ns = "";
							String senseOutput = currentState
									.getSetting("RepeatReminderCount");
							String notifySetting = currentState
									.getSetting("NotifyLocationCommands");
							// With NotifyLocationCommands missing or On, the announcement is
							// spoken before the command runs. Otherwise the command runs silently,
							// and leaveActive keeps the app from being sent back to the background
							// below.
							if (notifySetting == null || notifySetting.equals("On")) {
								ns = senseOutput;
								if (senseOutput == null) {
									ns = "2";
								}
								if (ns.startsWith("3")) {
								}
								if (ns.startsWith("1")) {
								}
								parent.speakQueued(ll, 0, 1);
							} else {
								leaveActive = true;
							}
							if (reminder[8].equals("A")) {
								parent.reminderDb.updateReminder(reminder[0], null, null, null,
										null, null, null, null, "C");
							}
							// Flags on parent are set before executeCommands, which receives the
							// commandId parsed from the CMD prefix.
							parent.commandFromReminder = true;
							parent.suppressConfirmation = true;
							ArrayList<String> cmds = new ArrayList<String>();
							cmds.add(action);
							parent.stayActive = true;
							println("LOC Command:" + action);
							parent.executeCommands(cmds, commandId);
						}
						// A 10 s gap is kept when more reminders are waiting in the queue.
						if (ActivityMain.locationReminderQueue.size() > 0) {
							Thread.sleep(10000);
						}
					}
				}
				parent.completeJob(jobId, BulletProofDatabase.firstName);
			} catch (Exception ex) {
				parent.logMessage("An error occured while processing a location reminder");
			}
			// Started in the background and not kept active by a silent command: the app goes back
			// to the background.
			if (parent.wasStartedInBackground() && leaveActive == false) {
				ActivityMain.returnToBackground = true;
				parent.exitToBackground(false);
			}
		}
		// After a silent command, listening restarts at once if it is enabled and the last listen
		// was 10 s or more before this call began; otherwise it starts after 1 s.
		if (leaveActive && repeat == false) {
			parent.stayActive = true;
			if (ActivityMain.listeningEnabled
					&& (startTime - ActivityMain.lastListenTime) >= 10000) {
				parent.restartListening();
			} else {
				parent.startListeningDelayed(1000L);
			}
		}
		busy = false;
	}

	/**
	 * Last known position as "lat,lon", e.g. "40.7,-74.0", or "" when none is known; used to
	 * anchor "nearest" searches.
	 */
	public String currentLocationString() {
		Location loc = TextUtil.getLastKnownLocation(parent);
		if (loc != null) {
			return Double.toString(loc.getLatitude()) + ","
					+ Double.toString(loc.getLongitude());
		} else {
			return "";
		}
	}

	/** The map picker opened by chooseOnMap (request 20000) has closed. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 20000)
			handleReturnFromOtherActivity();
	}

	/**
	 * Reads the map picker's destination, dividing the microdegree E6 values by 1,000,000 (e.g.
	 * 40712776 gives 40.712776). With a point, it arms the GetNewLocationName grammar so that the
	 * reply is taken as the name. Without one, it speaks response 5 with hint 0.
	 */
	@Override
	public void handleReturnFromOtherActivity() {
		int m = 0;
		GeoPoint geoPoint = MapsActivity.getDestination();
		if (geoPoint == null) {
			responseText = getResponse(modeName + "/RequestRegisterLocation", 5);
		} else {
			m = modeIdentifier;
			responseText = getResponse(modeName + "/RequestRegisterLocation", 1);
			parser.setActiveGrammar(this, getNewLocationNameClass);
			parser.setCallback(this, "GetNewLocationName");
			coordinates = new double[2];
			coordinates[0] = ((double) geoPoint.getLatitudeE6()) / 1000000;
			coordinates[1] = ((double) geoPoint.getLongitudeE6()) / 1000000;
		}
		parent.enableSpeech(true);
		parent.speak(responseText, m);
	}

	/**
	 * Handles every choice list this mode shows, keyed by the request name given to
	 * showChoiceList. selectedIndex refers to the list that was shown, so locations,
	 * locationReminders, choiceNames and its parallel lists must not change in between.
	 */
	@Override
	public void listItemSelected(String requestName, String selectedAction,
			int selectedIndex) {
		String response = "";
		int iOption = 0;

		if (requestName.equals("locationNames")) {
			String[] selectedLocation = (String[]) locations
					.get(selectedIndex);
			// delete removes the place by row id; any other action opens the place as a geo: URI
			// in a map app.
			if (selectedAction.equals("delete")) {
				response = getResponse(modeName + "/" + modeName, 0).replace(
						"&location", selectedLocation[1]);
				deleteLocation(selectedLocation[0]);
				parent.speak(response, 10000);
			} else {
				String locationName = selectedLocation[1];
				String[] location = parent.locationDb
						.getLocation(selectedLocation[0]);
				if (location != null) {
					String displayText = getResponse(modeName
							+ "/DisplayLocation", -1);
					String uriString = "geo:0,0?q=loc:" + location[4] + ","
							+ location[5];
					String historyText = displayText.replace("Displaying", "display");
					logHistory(historyText, historyText);
					Intent mapIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(uriString));
					parent.launchActivity(mapIntent);
					response = displayText.replace("&locationname",
							locationName);
				}
				parent.speak(response, 0);
			}
		}
		if (requestName.equals("locationReminders")) {
			String[] reminder = (String[]) locationReminders
					.get(selectedIndex);
			// Slot 7 is resolved as in processLocationReminders: a numeric id is looked up, and
			// any other text is the name.
			String[] location = null;
			try {
				Integer.parseInt(reminder[7]);
				location = parent.locationDb.getLocation(reminder[7]);
				if (location == null) {
					location = new String[7];
					location[1] = "Unknown location";
				}
			} catch (Exception exc) {
				location = new String[7];
				location[1] = reminder[7];
			}
			if (selectedAction.equals("delete")) {
				response = getResponse(modeName + "/" + modeName, 3);
				if (reminder[1].startsWith("CMD")) {
					response = response.replace("reminder", "action");
				}
				response = response.replace("&location", location[1]);
				parent.reminderDb.deleteReminder(reminder[0]);
				parent.speak(response, 10000);
			} else {
				String displayText = getResponse(modeName + "/DisplayLocation",
						-1);
				// Slots 5 and 6 of a reminder row are its latitude and longitude.
				String uriString = "geo:0,0?q=loc:" + reminder[5] + ","
						+ reminder[6];
				String historyText = displayText.replace("Displaying", "display");
				logHistory(historyText, historyText);
				Intent mapIntent = new Intent("android.intent.action.VIEW",
						Uri.parse(uriString));
				parent.launchActivity(mapIntent);
				response = displayText.replace("&locationname", location[1]);
				parent.speak(response, 0);
			}
		}
		if (requestName.equals("GetNewLocationName")) {
			// The last entry is the retry item, which re-arms the name grammar and asks again.
			if (selectedIndex == choiceNames.size() - 1) {
				parser.setActiveGrammar(this, getNewLocationNameClass);
				parser.setCallback(this, requestName);
				iOption = modeIdentifier;
				response = getResponse(modeName + "/" + modeName, 2);
			} else {
				parent.closeChoiceList(0);
				String locName = (String) choiceNames.get(selectedIndex);
				// A missing or "null" label gets response 4, and nothing is saved.
				if (locName == null || locName.equals("")
						|| locName.equals("null")) {
					response = getResponse(modeName + "/" + pendingAction, 4);
				} else {
					saveLocation(locName);
					response = getResponse(modeName + "/" + pendingAction, 2);
				}
				// Ends the naming dialog so that later utterances go through the normal grammars.
				pendingAction = null;
				parser.setCallback(this, null);
				parser.setActiveGrammar(this, null);
				iOption = 10000;
			}
			parent.finishListSelection(this, requestName);
			parent.speak(response, iOption);
		}
		// Lists shown by resolveLocation, e.g. request "LocationReminderWildcards".
		if (requestName.endsWith("Wildcards")) {
			if (selectedIndex == choiceNames.size() - 1) {
				response = "Say again";
				iOption = 10000;
				parent.speak(response, iOption);
			} else {
				String selectedCommand = (String) choiceValues.get(selectedIndex);
				// For commands, the id stored at the same index replaces commandId before the
				// reminder is saved.
				if (isReminder.equals("true") == false) {
					String arg = (String) choiceReminderIds.get(selectedIndex);
					commandId = Integer.parseInt(arg);
				}
				response = completeResponse(selectedCommand);
				parent.speak(response, 0);
			}
		}

		// The picked alternative for a spoken address part is appended to spokenLocation, and the
		// details grammar stays active for the next part.
		if (requestName.equals("getlocationlocation")) {
			if (selectedIndex == choiceNames.size() - 1) {
				response = "Say again";
			} else {
				String unEntry = TextUtil
						.toTitleCase((String) choiceNames.get(selectedIndex));
				spokenLocation.add(unEntry);
				response = unEntry
						+ ". "
						+ getResponse(modeName + "/" + modeName, 5);
			}
			parser.setCallback(this, "getlocationlocation");
			parser.setActiveGrammar(this, locationsDetailsClass);
			parent.speak(response, modeIdentifier);
		}

		// A contact picked from the selector shown when several IDs matched; the other
		// LocationReminder fields are still set from that parse.
		if (requestName.equals("SelectContact")) {
			contactId = (String) contactChoices.get(selectedIndex);
			contactName = parent.contactDb.getContactName(contactId);

			applyContactName();

			if (locationInfo == null) {
				response = getResponse(modeName + "/" + modeName, 13)
						.replace("&contactname", contactName);
				parent.speak(response, 10000);
			} else {
				resolveLocation();
				// resolveLocation leaves its reply in responseText ("" when it showed a choice
				// list and spoke already).
				response = responseText;
				if (!response.equals("")) {
					parent.speak(response, iOption);
				}
			}
		}
	}

	/**
	 * Handles the parses of one utterance, where the first rule that passes checkRuleParse and
	 * reaches a break decides the reply. Multi-step dialogs set newCallback and an active grammar
	 * so that the next utterance returns here under that rule. Branches that already spoke clear
	 * utterance and responseText so that nothing is said twice at the end.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean processParseResults(String in, Vector results,
			boolean hasErrors) {
		boolean handled = true;
		utterance = "";
		resultMode = modeIdentifier;
		// Default reply when no branch takes up the parse.
		responseText = "I'm sorry can you say that again?";
		if (hasErrors) {
			resultMode = -1;
		}
		String newCallback = null;
		Iterator resultIter = results.iterator();
		while (resultIter.hasNext()) {
			RuleParse rp = (RuleParse) resultIter.next();
			if (checkRuleParse(rp)) {
				String ruleName = rp.getRuleName().getSimpleRuleName();
				String action = (String) parser.getTagValue("action", rp);
				String responseID = (String) parser.getTagValue("responseID", rp);
				utterance = in;
				String cancel = (String) parser.getTagValue("cancel", rp);

				// If the user wants to cancel
				if (cancel.equals("cancel")) {
					responseText = getResponse(modeName + "/" + modeName, 6);
					parser.setActiveGrammar(this, null);
					resultMode = 10000;
					break;
				} else if (cancel.equals("select")) {
					if (spokenLocation == null) {
						spokenLocation = new ArrayList();
					} else if (spokenLocation.size() > 0) {
						spokenLocation.remove(spokenLocation.size() - 1);
					}
					responseText = getResponse(modeName + "/" + modeName, 7);
					responseText = responseText.replace("&type",
							"this part of the location");
					parser.setActiveGrammar(this, null);
					resultMode = 0;
					parent.showUserText(utterance, 1);
					parent.speak(responseText,
							resultMode);
					// parent.alternatePhrases is shown as the list itself, so the retry item is
					// added to that list.
					choiceNames = parent.alternatePhrases;
					parent.phraseListShown = true;
					addTryAgainMsg(choiceNames);
					parent.showChoiceList(choiceNames, 6,
							this, ruleName);
					utterance = "";
					responseText = "";
					break;
				}

				if (ruleName.equals("getlocationlocation")) {
					String entryDescription = (String) parser.getTagValue(
							"entryDescription", rp);
					// An empty description falls through to the action checks below.
					if (!entryDescription.equals("")) {
						if (entryDescription.toLowerCase().equals("done")) {
							locationQuery = joinNames(spokenLocation);
							// A lone "nearest ..." request is searched near
							// the current position
							if (spokenLocation.size() == 1) {
								String phrase = (String) spokenLocation.get(0);
								if (phrase.contains(" near ") == false
										&& phrase.contains(" in ") == false) {
									// For example, "the nearest gas station" becomes "gas station
									// near 40.7,-74.0"; phrases that already contain " near " or "
									// in " are left alone.
									if (phrase.contains("nearest")) {
										phrase = phrase
												.replace("the nearest ", "")
												.replace("nearest ", "");
										currentPosition = currentLocationString();
										phrase = phrase + " near "
												+ currentPosition;
										spokenLocation.set(0, phrase);
									}
								}
							}
							newCallback = null;
							parser.setActiveGrammar(this, null);
							responseText = getResponse(modeName + "/"
									+ responseID, 8);
							responseText = responseText.replace(
									"&givenLocation", locationQuery);
							parent.showUserText(utterance, 1);
							parent.stayActive = true;
							resultMode = 0;
							parent.speak(responseText,
									resultMode);
							utterance = "";
							responseText = "";
							// responseText was spoken and cleared above, and chooseOnMap continues
							// the flow in MapsActivity.
							chooseOnMap();
						} else if (entryDescription.toLowerCase().equals(
								"again")
								|| entryDescription.toLowerCase().equals(
										"try again")) {
							// "again" removes the last part, if there is one, and keeps the
							// details grammar for a new attempt.
							if (spokenLocation.size() > 0) {
								spokenLocation.remove(spokenLocation.size() - 1);
								responseText = getResponse(modeName + "/"
										+ modeName, 9);
								parser.setActiveGrammar(this, locationsDetailsClass);
								resultMode = modeIdentifier;
								newCallback = ruleName;
								break;
							} else {
								responseText = getResponse(modeName + "/"
										+ modeName, 10);
								parser.setActiveGrammar(this, locationsDetailsClass);
								resultMode = modeIdentifier;
								newCallback = ruleName;
								break;
							}
						} else {
							if (spokenLocation == null) {
								spokenLocation = new ArrayList();
							}
							// Any other phrase is one more address part; it is echoed back and the
							// dialog continues.
							spokenLocation.add(entryDescription);
							responseText = entryDescription
									+ ". "
									+ getResponse(modeName + "/" + responseID,
											5);
							parser.setActiveGrammar(this,
									locationsDetailsClass);
							resultMode = modeIdentifier;
							newCallback = ruleName;
							break;
						}
					}
				}

				if (action.equals("RequestRegisterLocation")) {
					String selectedLocation = (String) parser.getTagValue(
							"selectLocation", rp);
					// selectLocation "car" saves the parked position on a background thread,
					// "true" starts the spoken-address dialog, and any other value registers the
					// current GPS position through askGpsLocation.
					if (selectedLocation.equals("car")) {
						utterance = in;
						pendingAction = null;
						responseText = getResponse(modeName + "/" + modeName,
								14);
						new Thread(new Runnable() {
							public void run() {
								currentState.saveParkedLocation(TextUtil
										.getAccurateLocation(parent,
												30f, 2f));
							}
						}).start();

						resultMode = 0;
					} else if (selectedLocation.equals("true")) {
						spokenLocation = new ArrayList();
						utterance = in;
						pendingAction = action;
						responseText = getResponse(modeName + "/" + modeName, 4);
						parser.setActiveGrammar(this,
								locationsDetailsClass);
						newCallback = "getlocationlocation";
						resultMode = modeIdentifier;
					} else {
						utterance = in;
						pendingAction = action;
						responseText = getResponse(
								modeName + "/" + pendingAction, 0);
						parent.showUserText(utterance, 1);
						parent.speak(responseText, 0);
						responseText = "";
						utterance = "";
						resultMode = 0;
						askGpsLocation();
					}
					break;
				} else if (ruleName.equals("GetNewLocationName")) {
					// Offers the filtered recognition alternatives as name candidates, or all of
					// them when filtering returns null. The pick comes back to listItemSelected as
					// GetNewLocationName.
					choiceNames = TextUtil.filterPhrases(parent.recognizedPhrases);
					responseText = getResponse(modeName + "/" + modeName, 1);
					parser.setActiveGrammar(this, null);
					resultMode = 0;
					parent.speak(responseText,
							resultMode);
					if (choiceNames == null) {
						choiceNames = parent.recognizedPhrases;
					}
					parent.phraseListShown = true;
					addTryAgainMsg(choiceNames);
					parent.showChoiceList(choiceNames, 6,
							this, ruleName);
					utterance = "";
					responseText = "";
					break;
				} else if (action.equals("DisplayLocationList")) {
					responseText = getResponse(modeName + "/" + responseID, 0);
					resultMode = 0;
					utterance = in;
					// locations is reloaded with the same filter reloadGrammar uses, so a later
					// spoken pos index still matches the grammar.
					locations = locationTable.getLocations("Entry != ''", null);
					ArrayList locList = new ArrayList();
					Iterator it = locations.iterator();
					while (it.hasNext()) {
						String[] loc = (String[]) it.next();
						locList.add(loc[1]);
					}
					// With no places, response 1 replaces the reply, but the empty list is still
					// shown.
					if (locList.size() == 0) {
						responseText = getResponse(modeName + "/" + responseID,
								1);
					}
					parent.showUserText(utterance, 1);
					parent.speakQueued(responseText, 0,
							1);
					// Each entry's index matches locations, which listItemSelected relies on under
					// locationNames.
					parent.showChoiceList(locList, 6, this, "locationNames");
					responseText = "";
					utterance = "";
					break;
				} else if (action.equals("DisplayLocation")) {
					utterance = in;
					String posIndex = (String) parser.getTagValue("pos", rp);
					// pos comes from the generated Locations grammar, so it indexes locations as
					// built by the last reloadGrammar or list reload.
					String[] location = (String[]) locations.get(Integer
							.parseInt(posIndex));
					responseText = getResponse(modeName + "/" + responseID, -1);
					String uriString = "geo:0,0?q=loc:" + location[4] + ","
							+ location[5];
					responseText = responseText.replace("&locationname",
							location[1]);
					String displayText = responseText.replace("Displaying",
							"display");
					logHistory(displayText, displayText);
					Intent mapIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(uriString));
					parent.launchActivity(mapIntent);
					resultMode = 0;
					break;
				} else if (action.equals("LocationReminder")) {
					pendingAction = action;
					utterance = in;
					responseKey = responseID;
					String pos = (String) parser.getTagValue("pos", rp);
					isReminder = (String) parser.getTagValue("isReminder", rp);
					movementType = (String) parser.getTagValue("movementType", rp);
					movementDirection = (String) parser.getTagValue("movementDirection",
							rp);
					if (movementDirection.equals("") == false) {
						// For example, "north" becomes "heading north".
						movementDirection = "heading " + movementDirection;
					}
					everyTime = (String) parser.getTagValue("everyTime", rp);
					delayTime = (String) parser.getTagValue("delayTime", rp);
					afterOrBefore = (String) parser.getTagValue("afterOrBefore", rp);
					afterOrBeforeTime = (String) parser
							.getTagValue("afterOrBeforeTime", rp);
					commandText = (String) parser.getTagValue("dosomething", rp);
					candidates = parent.recognizedPhrases;
					matchText = in;
					locationType = "";
					// A spoken saved place gives pos; otherwise the target is a contact's address.
					if (!pos.equals("")) {
						locationInfo = (String[]) locations.get(Integer
								.parseInt(pos));
					} else {
						locationInfo = null;
						locationType = (String) parser.getTagValue("locationType",
								rp);
						locationDescription = (String) parser.getTagValue(
								"locationDescription", rp);
						String ID = (String) parser.getTagValue("ID", rp);
						String IDs = (String) parser.getTagValue("IDs", rp);
						// Several matching contacts: the reply asks which one, the selector's IDs
						// are kept in contactChoices, and the flow resumes in listItemSelected
						// under SelectContact.
						if (!IDs.equals("")) {
							pendingAction = action;
							parent.showUserText(utterance, 1);
							responseText = getResponse(
									modeName + "/" + modeName, 12);
							String names = (String) parser.getTagValue("contactname",
									rp);
							responseText = responseText.replace("&contactname",
									names);
							parent.speak(responseText,
									0);
							contactChoices = displayContactSelector(IDs,
									"SelectContact");
							responseText = "";
							utterance = "";
							resultMode = 0;
							break;
						} else {
							contactId = ID;
							contactName = parent.contactDb.getContactName(ID);

							applyContactName();

							// The contact has no usable address of that type.
							if (locationInfo == null) {
								responseText = getResponse(modeName + "/"
										+ modeName, 13);
								responseText = responseText.replace(
										"&contactname", contactName);
								resultMode = 10000;
								break;
							}
						}
					}
					// responseText may be "" here when resolveLocation has already spoken and
					// shown a list.
					resolveLocation();
					resultMode = 0;
					break;
				} else if (action.equals("DisplayLocationReminders")) {
					// "true" lists spoken reminders and "" lists command reminders (CMD prefix);
					// any other value lists nothing.
					isReminder = (String) parser.getTagValue("isReminder", rp);
					responseText = getResponse(modeName + "/" + responseID, 0);
					if (isReminder.equals("")) {
						responseText = getResponse(modeName + "/" + responseID,
								2);
					}
					resultMode = 0;
					utterance = in;
					allReminders = parent.reminderDb.getAllReminders();
					ArrayList locList = new ArrayList();
					locationReminders = new ArrayList();
					Iterator it = allReminders.iterator();
					while (it.hasNext()) {
						String[] reminder = (String[]) it.next();
						if ((isReminder.equals("true") && !reminder[1]
								.startsWith("CMD"))
								|| (isReminder.equals("") && reminder[1]
										.startsWith("CMD"))) {
							// locationReminders and locList grow together, so a list index picks
							// the matching row.
							locationReminders.add(reminder);
							String[] loc = null;
							try {
								Integer.parseInt(reminder[7]);
								loc = parent.locationDb
										.getLocation(reminder[7]);
							} catch (Exception exc) {
								loc = new String[7];
								loc[1] = reminder[7];
							}
							String triggerNumber = " ";
							String triggerEvent = "";
							// A delay in seconds, minutes or hours is phrased as "<delay> after",
							// and E flags read "every time I".
							if (reminder[3] != null
									&& (reminder[3].contains("second")
											|| reminder[3].contains("minute") || reminder[3]
											.contains("hour"))) {
								triggerNumber = triggerNumber + reminder[3]
										+ " after";
								if (reminder[8].equals("E")) {
									triggerEvent = triggerEvent
											+ " every time I ";
								} else {
									triggerEvent = triggerEvent + " I ";
								}
							} else {
								if (reminder[8].equals("E")) {
									triggerEvent = triggerEvent
											+ "every time I ";
								} else {
									triggerEvent = triggerEvent + "when I ";
								}
							}
							String directionType = reminder[2];
							String directionHeading = "";
							// Splits a stored "go pastheading north" at 7 characters into "go
							// past" and "heading north".
							if (directionType.startsWith("go past")) {
								directionHeading = directionType.substring(7);
								directionType = directionType
										.substring(0, 7);
							}
							String locationDetail = "";
							if (reminder[4] != null
									&& !reminder[4].equals("")) {
								locationDetail = locationDetail + " "
										+ reminder[4];
							}
							// The CMD<id>: prefix is removed for display; this writes into the
							// same array that locationReminders holds.
							if (reminder[1].startsWith("CMD")) {
								reminder[1] = reminder[1].substring(reminder[1]
										.indexOf(":") + 1);
							}
							// loc is null only when a numeric id has no row.
							if (loc == null) {
								locList.add(reminder[1] + triggerNumber
										+ triggerEvent + reminder[2]
										+ " unknown location " + directionHeading);
							} else {
								locList.add(reminder[1] + triggerNumber
										+ triggerEvent + directionType + " "
										+ loc[1] + locationDetail + " "
										+ directionHeading);
							}
						}
					}
					if (locList.size() == 0) {
						responseText = getResponse(modeName + "/" + responseID,
								1);
						if (isReminder.equals("")) {
							responseText = getResponse(modeName + "/"
									+ responseID, 3);
						}
					}
					parent.showUserText(utterance, 1);
					parent.speakQueued(responseText, 0,
							1);
					parent.showChoiceList(locList, 6, this, "locationReminders");
					responseText = "";
					utterance = "";
					break;
				}
			}
		}
		// A null callback also clears the active grammar, which ends any follow-up dialog.
		parser.setCallback(this, newCallback);
		if (newCallback == null) {
			parser.setActiveGrammar(this, null);
		}

		// Only a parse with errors that no branch took up is reported as unhandled.
		if (hasErrors && resultMode == -1) {
			handled = false;
		} else {
			if (utterance.equals("") == false) {
				parent.showUserText(utterance, 1);
			}
			if (responseText.equals("") == false) {
				parent.speak(responseText,
						resultMode);
			}
		}
		return handled;
	}

	/**
	 * After the base reset, the two follow-up grammars are disabled again so that they match only
	 * while a dialog has activated them.
	 */
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		newLocationNameGrammar.setEnabled(false);
		locationsDetailsGrammar.setEnabled(false);
	};

}

/*
 * Turns recognized speech into map, directions or navigation requests. The constructor loads three
 * JSGF grammars, and processParseResults walks the parses to build a view intent for a map link, a
 * directions link or a navigation URI, or a search intent for an Earth activity. When no location
 * has been given yet, the details grammar starts a follow-up dialog: each spoken fragment is added
 * to locationNames until the user says "done". Request options are stored in fields by a
 * GetMapRequest parse and read again in those later turns. listItemSelected continues the same
 * dialog from a choice list.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class MapsMode extends VoiceModeHandler {
	/**
	 * Spoken location fragments for the current request, joined with ", " to form the query;
	 * replaced with a new list on every GetMapRequest.
	 */
	private ArrayList locationNames;
	/**
	 * Alternatives shown in the choice list after a "select" cancel; listItemSelected treats the
	 * last index as the try-again entry.
	 */
	private ArrayList options;
	/**
	 * Passed to parser.setExpectedGrammar whenever the follow-up dialog should stay open; null is
	 * passed to end it.
	 */
	private static String detailsClassName = "com.mellano.MapsDetails";
	String pendingResponse = "";
	String pendingSpeech = "";

	/**
	 * Loaded disabled and disabled again by resetGrammarsRemote, so it is only active while the
	 * follow-up dialog is running.
	 */
	RuleGrammar mapsDetailsGrammar;
	/**
	 * Set as "lat,lon" from a saved location or the car location; when non-null, links use "loc:"
	 * coordinates instead of locationText.
	 */
	String targetCoords;
	String currentCoords;
	String locationText;
	/**
	 * Options resolved from the parse are compared with "" or "true", so an empty string means the
	 * option was not spoken.
	 */
	String requestEarth;
	String requestType;
	String nearOption;
	String navType;
	String transitMode;
	String showTraffic;
	ArrayList candidates;

	/**
	 * Registers with the recognition manager but loads no grammars, unlike the other constructor.
	 */
	public MapsMode(ActivityMain parent, RecognitionManager recognitionManager) {
		super(parent, recognitionManager);
		modeName = "Maps";
		modeIdentifier = 10017;
		recognitionManager.registerMode(this);
	}

	public MapsMode(RecognizerManager parent, RecognitionManager recognitionManager) {
		super(parent, recognitionManager);
		modeName = "Maps";
		modeIdentifier = 10017;

		// A failure in any load is logged and skips the loads after it.
		try {
			RuleGrammar ruleGrammar = recognitionManager.loadGrammar(modeName + "/" + modeName
					+ ".jsgf", this);
			ruleGrammar.setKeywords(new String[] { "car", "park", "parked",
					"leave", "left", "walk", "transit", "transport",
					"train", "bus", "ferry", "traffic", "where", "location",
					"position", "directions", "how", "map", "find", "locate",
					"navigate", "navigating", "navigation", "take" });
			super.ruleGrammars.add(ruleGrammar);

			RuleGrammar ruleGrammar2 = recognitionManager.loadGrammar(modeName + "/" + modeName
					+ "Wildcards.jsgf", this);
			// Uses the same keywords as the first grammar minus the car and parking words.
			ruleGrammar2.setKeywords(new String[] { "walk", "transit",
					"transport", "train", "bus", "ferry", "traffic",
					"where", "location", "position", "directions", "how",
					"map", "find", "locate", "navigate", "navigating",
					"navigation", "take" });
			super.ruleGrammars.add(ruleGrammar2);

			mapsDetailsGrammar = recognitionManager.loadGrammar(modeName
					+ "/MapsDetails.jsgf", this);
			mapsDetailsGrammar.setEnabled(false);
			super.ruleGrammars.add(mapsDetailsGrammar);
		} catch (Exception e) {
			parent.logMessage("Failed to load grammar: " + modeName + ".jsgf");
			parent.logException(e);
		}
	}

	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		mapsDetailsGrammar.setEnabled(false);
	}

	/**
	 * Example: ["pizza", "near the station"] gives "pizza, near the station"; an empty list gives
	 * "". The separator test checks whether result is still empty, so empty leading items add no
	 * comma.
	 */
	private String joinList(ArrayList a) {
		String result = "";
		for (String s : (ArrayList<String>) a) {
			if (result.equals("")) {
				result += s;
			} else {
				result += (", " + s);
			}
		}
		return result;
	}

	/**
	 * Returns true only when the "gps" provider state differed from desiredState and a toggle
	 * broadcast was sent to the settings widget provider.
	 */
	private boolean ensureGpsState(boolean desiredState) {
		boolean toggleNeeded;
		String str = android.provider.Settings.Secure.getString(parent
				.getContentResolver(),
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		// Comparing the contains result with desiredState covers both switching on and switching
		// off in one test.
		if (str.contains("gps") == desiredState) {
			toggleNeeded = false;
		} else {
			toggleNeeded = true;

			Intent intent = new Intent();
			intent.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			intent.addCategory("android.intent.category.ALTERNATIVE");
			intent.setData(Uri.parse("3"));
			parent.sendBroadcast(intent);
		}

		return toggleNeeded;
	}

	@Override
	public boolean processParseResults(String speechRecognized,
			Vector results, boolean attemptLocalProcessingOnly) {
		String ruleName = null;
		// In local-only mode -1 marks "nothing handled"; if no branch changes it, the method
		// returns false without responding.
		int returnCode = attemptLocalProcessingOnly ? -1 : modeIdentifier;
		String msg = "I'm sorry can you say that again?";
		String toSpeak = "";
		String prefix = null;
		// Each handled case ends with break; the empty-locationNames case uses continue so a later
		// parse can still be tried.
		for (Object item : results) {
			RuleParse result = (RuleParse) item;
			if (checkRuleParse(result)) {
				// The recognized speech is shown unless a choice list replaces it
				toSpeak = speechRecognized;

				String parsedRuleName = result.getRuleName().getSimpleRuleName();
				String action = (String) parser.resolveValue("action", result);
				String responseID = (String) parser.resolveValue("responseID",
						result);
				String cancel = (String) parser.resolveValue("cancel", result);
				// "cancel" ends the dialog with response 9; "select" drops the last fragment and
				// shows the recognizer's alternatives instead.
				if (cancel.equals("cancel")) {
					msg = this.getResponse(modeName + "/" + modeName, 9);
					parser.setExpectedGrammar(this, null);
					returnCode = 10000;
					break;
				} else if (cancel.equals("select")) {
					if (locationNames != null && locationNames.size() > 0)
						locationNames.remove(locationNames.size() - 1);
					msg = this.getResponse(modeName + "/" + modeName, 10);
					msg = msg.replace("&type",
							"this part of the location");
					parser.setExpectedGrammar(this, null);
					returnCode = 0;
					parent.showUtterance(speechRecognized, 1);
					parent.respond(msg, 0);

					options = parent.lastAlternatives;
					parent.listPending = true;
					addTryAgainMsg(options);
					parent.showChoiceList(options, 6, this,
							parsedRuleName);
					// Both are cleared so nothing more is shown or spoken after the loop, because
					// the choice list now owns the reply.
					toSpeak = "";
					msg = "";
					break;
				}

				// A follow-up turn: "done" finishes and falls through to the launch code below,
				// "again" removes a fragment, and anything else is added as a fragment.
				if (parsedRuleName.equals("getmaplocation")) {
					String locationSpeech = (String) parser.resolveValue(
							"entryDescription", result);
					if (!locationSpeech.equals("")) {
						if (locationSpeech.toLowerCase().equals("done")) {
							locationText = joinList(locationNames);

							// A single fragment with no " near " or " in " gets the current
							// position appended when it is needed. For example "the nearest
							// pharmacy" becomes "pharmacy near -33.8,151.2". locationText was
							// joined before this rewrite, so the reply still uses the spoken text.
							if (locationNames.size() == 1) {
								String loc = (String) locationNames.get(0);
								if (!loc.contains(" near ")
										&& !loc.contains(" in ")) {
									if (!this.navType.equals("instant")
											&& (requestType.equals("Directions") || loc
													.contains("nearest"))) {
										loc = loc.replace("the nearest ", "")
												.replace("nearest ", "");
										currentCoords = getCurrentCoords();
										if (currentCoords.equals("")) {
											msg = this.getResponse(modeName
													+ "/" + responseID, 3);
											returnCode = 10000;
											break;
										}

										loc += " near " + currentCoords;
										locationNames.set(0, loc);
									}
								}
							}

							parser.setExpectedGrammar(this, null);

							msg = getResponse(modeName + "/" + responseID, 0);
							if (requestType.equals("Map")) {
								if (this.requestEarth.equals(""))
									msg = getResponse(modeName + "/"
											+ responseID, 11);
								else
									msg = getResponse(modeName + "/"
											+ responseID, 14);
							}
							msg = msg.replace("&givenLocation", locationText);
							ruleName = null;
						} else if (locationSpeech.toLowerCase().equals("again")
								|| locationSpeech.toLowerCase().equals(
										"try again")) {
							// Removes the last fragment and gives response 6, or gives response 8
							// when there is nothing to remove. In both cases the details grammar
							// stays expected.
							if (locationNames.size() > 0) {
								locationNames
										.remove(locationNames.size() - 1);
								msg = getResponse(modeName + "/" + responseID,
										6);
								parser.setExpectedGrammar(this,
										detailsClassName);
								returnCode = modeIdentifier;
							} else {
								msg = getResponse(modeName + "/" + responseID,
										8);
								parser.setExpectedGrammar(this,
										detailsClassName);
								returnCode = modeIdentifier;
							}
							ruleName = parsedRuleName;
							break;
						} else {
							// The list is created lazily here because a follow-up turn can arrive
							// before any GetMapRequest has set it.
							if (locationNames == null)
								locationNames = new ArrayList();
							locationNames.add(locationSpeech);
							msg = locationSpeech + ". "
									+ getResponse(modeName + "/" + responseID,
											7);
							parser.setExpectedGrammar(this, detailsClassName);
							returnCode = modeIdentifier;
							ruleName = parsedRuleName;
							break;
						}
					}
				}
				if (action.equals("GetMapRequest")) {
					String resumeNavigation = (String) parser.resolveValue(
							"resumeNavigation", result);
					// Opens a bare navigation URI to resume a session; a failed launch is shown
					// only as debug text.
					if (resumeNavigation.equals("true")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("google.navigation:"));
							parent.startIntent(intent);
						} catch (Exception e) {
							parent.showDebug(e.getLocalizedMessage());
						}
						returnCode = 0;
						msg = "Resuming navigation";
						break;
					}

					// Clears the per-request state so fragments and coordinates from an earlier
					// request cannot leak into this one.
					locationNames = new ArrayList();
					targetCoords = null;
					String id = (String) parser.resolveValue("ID", result);
					String locationType = (String) parser.resolveValue(
							"locationType", result);
					String location = (String) parser.resolveValue("location",
							result);
					String givenLocation = (String) parser.resolveValue(
							"givenLocation", result);
					String locationname = (String) parser.resolveValue(
							"locationname", result);
					String pos = (String) parser.resolveValue("pos", result);
					requestType = (String) parser.resolveValue("requestType",
							result);
					requestEarth = (String) parser.resolveValue("requestEarth",
							result);
					nearOption = (String) parser.resolveValue("nearOption",
							result);
					navType = (String) parser.resolveValue("navType", result);
					showTraffic = (String) parser.resolveValue("showTraffic",
							result);
					transitMode = (String) parser.resolveValue("transitMode",
							result);

					if (requestType.equals("Directions")
							|| (requestType.equals("Map") && location
									.equals("our location"))) {
						// Ensure GPS is on
						if (this.ensureGpsState(true)) {
							prefix = getResponse(modeName + "/" + modeName, 16);
						}
					}

					msg = getResponse(modeName + "/" + responseID, 0);
					if (requestType.equals("Map")) {
						if (requestEarth.equals(""))
							msg = getResponse(modeName + "/" + responseID, 11);
						else
							msg = getResponse(modeName + "/" + responseID, 14);
					}
					// subValues fills placeholders in the response from values in the parse.
					msg = subValues(msg, result);

					if (requestType.equals("Directions")
							|| (requestType.equals("Map") && location
									.equals("our location"))) {
						if (navType.equals("instant") == false) {
							// Attempt to get our current location
							currentCoords = getCurrentCoords();
							if (currentCoords.equals("")) {
								msg = this.getResponse(modeName + "/"
										+ responseID, 3);
								returnCode = 10000;
								break;
							}
						}
					}

					String contactID = "";

					// Only the first address is used. Elements 1 to 5 that are non-null are joined
					// with ", ", and element 0 is skipped.
					if (!id.equals("")) {
						// Only the first address found for the contact is used
						for (String[] contact : (Iterable<String[]>) parent.contacts
								.getAddresses(id, locationType)) {
							StringBuffer theLocation = new StringBuffer();
							for (int i = 1; i < 6; i++) {
								if (contact[i] != null) {
									if (theLocation.length() > 0)
										theLocation.append(", ");
									theLocation.append(contact[i]);
								}
							}
							contactID = theLocation.toString();

							parent.showDebug(contactID);
							locationNames.add(contactID);
							locationText = contactID;
							break;
						}
					}

					// pos indexes the saved locations of the location mode; elements 4 and 5 of
					// the entry become targetCoords "lat,lon".
					if (!pos.equals("")) {
						String[] location_entry = (String[]) ((LocationMode) parent.locationMode).locations
								.get(Integer.parseInt(pos));

						locationNames.add(locationname);
						targetCoords = location_entry[4] + ","
								+ location_entry[5];
						returnCode = 0;
					} else if (id.equals("")) {
						// A location spoken inline is handled like a "done" follow-up with a
						// single fragment. nearOption "true" also triggers the " near " rewrite.
						if (!location.equals("")) {
							locationNames.add(location);

							locationText = joinList(locationNames);

							if (locationNames.size() == 1) {
								String loc = (String) locationNames.get(0);
								if (!loc.contains(" near ")
										&& !loc.contains(" in ")) {
									if (!this.navType.equals("instant")
											&& (requestType.equals("Directions")
													|| loc.contains("nearest") || nearOption.equals("true"))) {
										loc = loc.replace("the nearest ", "")
												.replace("nearest ", "");
										currentCoords = getCurrentCoords();
										if (currentCoords.equals("")) {
											msg = this.getResponse(modeName
													+ "/" + responseID, 3);
											returnCode = 10000;
											break;
										}

										loc += " near " + currentCoords;
										locationNames.set(0, loc);
									}
								}
							}

							msg = getResponse(modeName + "/" + responseID, 0);
							if (requestType.equals("Map")) {
								if (requestEarth.equals(""))
									msg = getResponse(modeName + "/"
											+ responseID, 11);
								else
									msg = getResponse(modeName + "/"
											+ responseID, 14);
							}
							msg = msg.replace("&givenLocation", locationText);
							returnCode = 0;
						} else if (givenLocation.endsWith("place")
								|| givenLocation.endsWith("house")
								|| givenLocation.endsWith("home")) {
							// Was a contact sought?
							msg = getResponse(modeName + "/" + responseID, 4);
							// Reached when no contact id was resolved but the phrase ends in
							// place, house or home; Map requests use response 13 instead of 4.
							if (requestType.equals("Map")) {
								msg = getResponse(modeName + "/" + responseID,
										13);
							}
							returnCode = 10000;
							break;

						} else {
							// The specified value/location was not understood
							// or is incomplete
							returnCode = 0;
						}
					} else if (!id.equals("")) {
						// The contact matched but has no address of the requested kind: response 1
						// when a location type was spoken, otherwise response 2, with the
						// contact's display name substituted.
						if (contactID.equals("")) {
							if (!locationType.equals("")) {
								msg = this.getResponse(modeName + "/"
										+ responseID, 1);
								returnCode = 10000;
							} else {
								msg = this.getResponse(modeName + "/"
										+ responseID, 2);
								returnCode = 10000;
							}
							msg = msg
									.replace("&contactname",
											parent.contacts
													.getDisplayName(id));
							break;
						} else {
							returnCode = 0;
						}
					}
				}
				// With no fragment yet, the user is prompted with response 5 (or 12 or 15 for
				// maps) and the follow-up dialog begins.
				if (locationNames.size() == 0) {
					msg = getResponse(modeName + "/" + responseID, 5);
					if (requestType.equals("Map")) {
						if (requestEarth.equals(""))
							msg = getResponse(modeName + "/" + responseID, 12);
						else
							msg = getResponse(modeName + "/" + responseID, 15);
					}
					parser.setExpectedGrammar(this, detailsClassName);
					returnCode = modeIdentifier;
					ruleName = "getmaplocation";
					continue;
				}

				try {
					locationText = joinList(locationNames);
					// A current fix is required only when the directions link uses it as the
					// starting point.
					currentCoords = getCurrentCoords();
					// A missing fix fails only for directions that put it in saddr. Instant
					// navigation without a transit mode uses a navigation URI with no start, so it
					// is allowed to proceed.
					if (currentCoords.equals("") && requestType.equals("Directions")
							&& !(navType.equals("instant") && transitMode.equals(""))) {
						msg = this.getResponse(modeName + "/" + responseID, 3);
						returnCode = 10000;
						break;
					}

					Intent intent = null;
					String link = "";
					if (requestType.equals("Directions")) {
						// Saved coordinates are sent as "loc:lat,lon" so the destination is read
						// as coordinates rather than searched as text.
						if (targetCoords == null) {
							link = "http://maps.google.com/maps?&saddr="
									+ currentCoords + "&daddr=" + locationText;
						} else {
							link = "http://maps.google.com/maps?&saddr="
									+ currentCoords + "&daddr=loc:"
									+ targetCoords;
						}
						// Replaces the directions link entirely and changes the "Getting
						// directions" wording to "Navigating".
						if (navType.equals("instant") && transitMode.equals("")) {
							if (targetCoords == null) {
								link = "google.navigation:q=" + locationText;
							} else {
								link = "google.navigation:q=" + targetCoords;
							}
							msg = msg.replace("Getting directions",
									"Navigating");
						}

						if (showTraffic.equals("true")) {
							link += "&layer=t";
							msg = msg + " with traffic displayed";
						}

						// dirflg is added to whichever link was built, and the spoken transit
						// description replaces the "Getting directions" phrase.
						if (!transitMode.equals("")) {
							link += "&dirflg=" + transitMode;
							String transitDesc = (String) parser.resolveValue(
									"transitDesc", result);
							msg = msg.replace("Getting directions", transitDesc);
						}

						// The history entry is the reply reworded into the infinitive, for example
						// "Navigating to X" becomes "navigate to X".
						String history = msg.replace("Getting", "get").replace(
								"Navigating", "navigate");
						logHistory(history, history);
					} else if (requestType.equals("Map")) {
						if (locationText.equals("our location")) {
							currentCoords = getCurrentCoords();
							if (currentCoords.equals("")) {
								msg = this.getResponse(modeName + "/"
										+ responseID, 3);
								returnCode = 10000;
								break;
							} else {
								locationText = currentCoords;
							}
						} else if (locationText.equals("your car's location")) {
							// The stored car value is read from the end: the last comma field goes
							// to formatTimeSince, and the field before it is the accuracy. For
							// example, "51.5,-0.12,20,T" leaves targetCoords "51.5,-0.12" and adds
							// "accurate to within 20".
							targetCoords = currentState.getCarLocation();
							if (targetCoords.equals("")) {
								msg = this
										.getResponse(modeName + "/" + modeName,
												17);
								returnCode = 10000;
								break;
							} else {
								int i1 = targetCoords.lastIndexOf(",");
								if (i1 > 0) {
									String digits = targetCoords.substring(i1 + 1);
									targetCoords = targetCoords.substring(0, i1);
									String timeStr = TimeUtils
											.formatTimeSince(digits);
									
									// An empty formatted age is reported as "Just now".
									if (timeStr.equals("")){
										timeStr = "Just now";
									}
									
									msg = msg + " from " + timeStr;
									
									i1 = targetCoords.lastIndexOf(",");
									if (i1 > 0) {
										digits = targetCoords.substring(i1 + 1);
										targetCoords = targetCoords.substring(0, i1);
										msg = msg + " accurate to within " + digits;
										// Only the unit word changes with the metric setting; the
										// accuracy number is not converted.
										if (ActivityMain.useMetricUnits){
											msg = msg + " metres";
										}
										else {
											msg = msg + " yards";
										}
									}
									
								}
							}
						}
						if (targetCoords != null) {
							link = "http://maps.google.com/maps?&q=loc:"
									+ targetCoords;
						} else {
							link = "http://maps.google.com/maps?&q="
									+ locationText;
						}

						if (showTraffic.equals("true")) {
							link += "&layer=t";
							msg = msg + " with traffic displayed";
						}

						String history = msg.replace("Loading", "show a").replace(
								"Locating", "find");
						logHistory(history, history);
					}

					if (!link.equals("")) {
						// With requestEarth set, the link only decides whether to launch. The
						// Earth activity receives locationText as a search query instead of the
						// link.
						if (this.requestEarth.equals("")) {							
							intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse(link));
						} else {
							intent = new Intent();
							intent.setClassName("com.google.earth",
									"com.google.earth.EarthActivity");
							intent.setAction(Intent.ACTION_SEARCH);
							intent.putExtra("query", locationText);
						}
						parent.startIntent(intent);
						returnCode = 0;
						break;
					}
				} catch (Exception e) {
					// A failure while building or starting the intent is shown as debug text, and
					// the loop moves on to the next parse.
					parent.showDebug(e.getLocalizedMessage());
				}
			}
		}
		// A null ruleName also clears the expected grammar, which ends any follow-up dialog.
		parser.setExpectedRuleName(this, ruleName);
		if (ruleName == null) {
			parser.setExpectedGrammar(this, null);
		}

		if (prefix != null) {
			msg = prefix + " " + msg;
		}

		// Only a local-only attempt that handled nothing returns false; in every other case the
		// utterance and reply are shown and true is returned.
		if (attemptLocalProcessingOnly && (returnCode == -1)) {
			return false;
		} else {

			if (!toSpeak.equals("")) {
				parent.showUtterance(toSpeak, 1);
			}

			if (!msg.equals("")) {
				parent.respond(msg, returnCode);
			}
		}

		return true;
	}

	/**
	 * Gives "lat,lon" from the last known location, or "" when there is none; callers treat "" as
	 * having no fix.
	 */
	public String getCurrentCoords() {
		String currentCoords = "";
		Location location = TextUtils2.getLastKnownLocation(parent);
		if (location != null) {
			currentCoords = location.getLatitude() + ","
					+ location.getLongitude();
		}
		return currentCoords;
	}

	/**
	 * Only choice lists for the getmaplocation rule are handled. The last index asks the user to
	 * repeat without adding a fragment; any other choice is normalized, added to locationNames and
	 * echoed with response 7. In both cases the dialog stays open.
	 */
	@Override
	public void listItemSelected(String utterance, String result, int i) {
		if (utterance.equals("getmaplocation")) {
			String search;

			if (i == options.size() - 1) {
				search = "Say again";
			} else {
				search = (String) options.get(i);
				search = TextUtils2.normalizeText(search);

				locationNames.add(search);
				search = search
						+ ". "
						+ getResponse(modeName + "/" + modeName, 7);
			}
			parser.setExpectedRuleName(this, "getmaplocation");
			parser.setExpectedGrammar(this, detailsClassName);
			parent.respond(search, modeIdentifier);
		}
	}

}

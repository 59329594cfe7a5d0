/*
 * Adds voice commands for saved bookmarks: opening a stored URL by its spoken name, registering a
 * new bookmark, listing and deleting bookmarks, opening news pages, and saying the current time or
 * date. Bookmarks live in BookmarkDatabase; reloadBookmarks reads them into bookmarkRows and
 * splices every name into a grammar template, tagging each alternative with its row index so
 * processParseResults can map a spoken match back to a row. Registration is a multi-step exchange
 * carried by pendingAction and the static pendingUrl: the RequestRegisterBookmark command starts
 * another activity, handleReturnFromOtherActivity or setUsername captures the URL and enables the
 * name grammar, and listItemSelected saves the chosen name and restores the grammars. The class
 * runs under either a main activity or a service host, and many paths check which of parent and
 * service is set.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONObject;

public class BookmarkMode extends VoiceMode {
	RuleGrammar newBookmarkNameGrammar;

	/**
	 * Rows from BookmarkDatabase.queryBookmarks, each a String[] used as id at 0, name at 1 and
	 * URL at 2; list positions and grammar pos tags index into it, so it must be the same list the
	 * grammar or choice list was built from.
	 */
	ArrayList bookmarkRows;
	RuleGrammar bookmarksGrammar;
	/**
	 * Candidate names for a new bookmark as shown in the choice list; addTryAgainMsg adds the
	 * entry that listItemSelected treats as the last, ask-again item.
	 */
	private ArrayList newBookmarkOptions;
	/**
	 * Browser bookmarks dated later than this time in milliseconds count as newly added; it is set
	 * to 30 seconds before the user is told to add one.
	 */
	long lastRequestTime;
	/**
	 * Null when idle and "RequestRegisterBookmark" while a registration is in progress; it also
	 * names the response group used for registration prompts.
	 */
	String pendingAction;
	static ArrayList browserUrls;
	static ArrayList cachedItems;
	/**
	 * URL waiting for a name during registration; static, so it is shared by every instance.
	 */
	static String pendingUrl;
	static String bookmarksTag = "com.mellano.Bookmarks";
	static String newBookmarkNameTag = "com.mellano.GetNewBookmarkName";
	//constructor for use with the main activity
	public BookmarkMode(ActivityMain parent, RecognitionManager parser) {
		super(parent, parser);
		modeIdentifier = 10016;
		modeName = "Bookmarks";
		parser.registerMode(this);
		// With no service set, reloadBookmarks queues the bookmark grammar through
		// parser.queueGrammarText rather than loading it directly.
		reloadBookmarks();
	}
	//constructor for use with a service host
	public BookmarkMode(VoiceHost parentService, RecognitionManager parser) {
		super(parentService, parser);
		modeIdentifier = 10016;
		modeName = "Bookmarks";
		try {
			RuleGrammar g = parser.loadGrammarFile(modeName + "/" + "RegisterNewBookmark.jsgf", this);
			g.setKeywords(new String[] {"bookmark","bookmarks","book"});
			ruleGrammars.add(g);
			g = parser.loadGrammarFile(modeName + "/" + "GeneralBookmarks.jsgf", this);
			g.setKeywords(new String[] {"news","summary","weather","time","date","day"});
			ruleGrammars.add(g);
			newBookmarkNameGrammar = parser.loadGrammarFile(modeName + "/" + "GetNewBookmarkName.jsgf", this);
			// Kept off until a registration asks for a name, so bookmark names are not matched as
			// ordinary commands.
			newBookmarkNameGrammar.setEnabled(false);
			ruleGrammars.add(newBookmarkNameGrammar);
			// Runs after the fixed grammars are added; on this path it loads the bookmark grammar
			// directly and adds it to ruleGrammars. If any load above throws, the remaining steps
			// are skipped and the error is only logged.
			reloadBookmarks();
		} catch (Exception e) {
			parentService.logMessage("Failed to load grammar: "+modeName+".jsgf");
			parentService.reportException(e);
		}
	}
	/**
	 * Rebuilds browserUrls from the browser's bookmark provider sorted newest first; at most one
	 * URL is added, and only when that bookmark's date is later than lastRequestTime, so the list
	 * ends with zero or one entry.
	 */
	public void loadBrowserBookmarks() {
		browserUrls = new ArrayList();
		String[] projection = new String[] {"bookmark","title","url","date"};
		try {
			Cursor mCur = parent.managedQuery(android.provider.Browser.BOOKMARKS_URI, projection, null, null, "date DESC");
			if(mCur != null) {
				mCur.moveToFirst();
				int urlColumn = mCur.getColumnIndex("url");
				int dateColumn = mCur.getColumnIndex("date");
				String url;
				Date date;
				// only the newest browser bookmark is checked
				if (!mCur.isAfterLast()) {
					// The date column holds epoch milliseconds as text; a parse error lands in the
					// catch below and leaves browserUrls empty.
					date = new Date(Long.parseLong(mCur.getString(dateColumn)));
					if((date != null) && (date.getTime() > lastRequestTime)) {
						url = mCur.getString(urlColumn);
						browserUrls.add(url);
					}
					mCur.moveToNext();
				}
			}
		} catch (Exception e) {
			parent.logError(e.getLocalizedMessage());
		}	
	
	}
	/**
	 * Stores the spoken name with pendingUrl, logs when the insert reports fewer than one row,
	 * then reloads so the grammar can match the new name; it needs parent to be set.
	 */
	public void saveBookmark(String name) {
		BookmarkDatabase db = new BookmarkDatabase(parent);
		if(db.insertBookmark(name, pendingUrl, null) < 1) {
			parent.logError("Failed to create Bookmarks record");
		}
		db.doNothing();
		db.close();
		reloadBookmarks();
	}	
	public void reloadBookmarks() {
		// The old bookmark grammar is removed first so a reload never leaves two copies in
		// ruleGrammars.
		if(bookmarksGrammar != null) {
			if(ruleGrammars.indexOf(bookmarksGrammar) >= 0) {
				ruleGrammars.remove(bookmarksGrammar);
			}
		}
		BookmarkDatabase db = null;
		if(parent != null) {
			db = new BookmarkDatabase(parent);
		}
		// When both hosts are set, the service context replaces the database opened for the
		// activity.
		if(service != null) {
			db = new BookmarkDatabase(service.serviceContext);
		}
		bookmarkRows = db.queryBookmarks("",null);
		db.doNothing();
		db.close();
		// An empty database returns here, after the previous bookmark grammar has already been
		// taken out of ruleGrammars.
		if(bookmarkRows.size() == 0) {
			return;
		}
		StringBuffer cmdBuf = new StringBuffer();
		String response;
		InputStream instream;
		InputStreamReader isr;
		BufferedReader reader;
		// Reads the template asset line by line; read errors are ignored, so cmdBuf keeps whatever
		// was read before the failure.
		try {
			instream = getAssets().open(modeName + "/" + "BookmarksTemplate.jsgf");
			isr = new InputStreamReader(instream);
			reader = new BufferedReader(isr, 1024);
			response = reader.readLine();
			while(response != null) {
				cmdBuf.append(response);
				cmdBuf.append("\n"); 
				response = reader.readLine();
			}
		} catch (Exception e) {
			
		}
		String responseStr = cmdBuf.toString();
		StringBuffer dynamicBuf = new StringBuffer();
		// "( dummy" is 7 characters, so adding 8 places the insert point just past it and the
		// character that follows.
		int offset = responseStr.indexOf("( dummy") + 8;
		dynamicBuf.append(responseStr.substring(0,offset));
		int position = 0;
		String urlName;
		// Each row adds an alternative with a pos tag equal to its index; with two rows the first
		// carries pos "0" and the second pos "1", which processParseResults uses to index
		// bookmarkRows.
		for(String[] s : (ArrayList<String[]>) bookmarkRows) {
			dynamicBuf.append(" | ");
			dynamicBuf.append("( ");
			urlName = s[1].toLowerCase();
			urlName = TextUtil.normalizeText(urlName);
			urlName = TextUtil.toGrammarText(urlName);
			dynamicBuf.append(urlName);
			dynamicBuf.append(" ) { this.pos = \""+Integer.toString(position)+"\"; } ");
			position++;
		}
		dynamicBuf.append(responseStr.substring(offset));
		responseStr = dynamicBuf.toString();
		// A service host loads the grammar at once and sets bookmarksGrammar to null on failure;
		// an activity host queues the text with the parser.
		if(!responseStr.equals("")) {
			if(service != null) {
				try {
					bookmarksGrammar = parser.loadGrammarText("Bookmarks.jsgf",responseStr,this);
					ruleGrammars.add(bookmarksGrammar);
				} catch (Exception e) {
					println("Failed to load grammar: Bookmarks.jsgf");
					service.reportException(e);
					bookmarksGrammar = null;
				}
			} else {
				parser.queueGrammarText("Bookmarks.jsgf",responseStr,this,null);
			}
		}
	}
	/**
	 * Deletes by the row id (row element 0), logs when nothing was removed, then reloads the
	 * grammar and bookmarkRows.
	 */
	public void deleteBookmark(String id) {
		BookmarkDatabase db = new BookmarkDatabase(parent);
		if(db.deleteBookmark(id) < 1) {
			parent.logError("Failed to delete Bookmark");
		}
		db.doNothing();
		db.close();
		reloadBookmarks();
	}
	/**
	 * Builds a place name from the first geocoder result as locality then admin area, adding the
	 * country name when the country code is not "US"; for locality Paris, admin area Ile-de-France
	 * and code FR it returns "Paris Ile-de-France France". It returns "" with no location or no
	 * address, and on an exception it returns whatever was built so far.
	 */
	public String getLocationName() {
		Location loc = TextUtil.getLastLocation(parent);
		if(loc != null) {
			Geocoder gcd = new Geocoder(parent, Locale.getDefault());
			List<Address> addresses = null;
			String name = "";
			try {
				addresses = gcd.getFromLocation(loc.getLatitude(), 
						loc.getLongitude(), 1);
				if (addresses.size() > 0) {
					Address addy = addresses.get(0);		
					if(addy.getLocality() != null) name = addy.getLocality();
					if(addy.getAdminArea() != null) {
						if(!name.equals("")) name = name + " ";
						name = name + addy.getAdminArea();
					}
					if(!addresses.get(0).getCountryCode().equals("US")) name = name + " " + addresses.get(0).getCountryName();
					return name ;
				}
			} catch (Exception e) {
				println("Failed to get address for location in Bookmark module");
				return name;
			}
		}
		return "";
	}
	@Override
	public void handleReturnFromOtherActivity() {
		String response;
		// Acts only when idle or already registering, so a return from another activity does not
		// interrupt a different pending action.
		if((pendingAction != null) && (!pendingAction.equals("RequestRegisterBookmark"))) return;
		pendingAction = "RequestRegisterBookmark";
		loadBrowserBookmarks();
		// Exactly one new browser bookmark becomes pendingUrl, and the grammars switch so the next
		// utterance is heard as the bookmark's name.
		if(browserUrls.size() == 1) {
			pendingUrl = (String)browserUrls.get(0);
			response = getResponse(modeName + "/" + pendingAction, 1);
			parser.setGrammarEnabled(this,bookmarksTag,false);
			parser.setGrammarEnabled(this, newBookmarkNameTag, true);
			parent.showResponse(response,modeIdentifier);
		} else {
			response = getResponse(modeName + "/" + pendingAction, 3);
			pendingAction = "RequestRegisterBookmark";
			// Moving the cutoff 30 seconds back means a bookmark saved from now on is newer than
			// it: a time of 100000 becomes 70000, so a bookmark dated 80000 is picked up on the
			// next return.
			lastRequestTime = System.currentTimeMillis() - 30000;
			parent.setPendingMode(modeIdentifier);
			parent.showResponse(response,0);
		}
	}
	@Override
	public boolean handleSwipe(String domain, String itemID, int position, String direction) {
		boolean ret = false;
		final int i = position;
		final int parseInt = Integer.parseInt(itemID);
		if(parent.findListItem(parseInt) != null) {
			final String s3 = parent.getListItemText(parseInt);
			if(direction.equals("LEFT")) {
				if(currentState.canEditList()) {
					if(domain.equals("bookmarkNames") && (!s3.contains("(deleted)"))) {
						// The database delete and grammar reload run on a background thread, then
						// the list item is relabelled with " (deleted)".
						Thread thread = new Thread(new Runnable() {
							public void run() {
								String[] dbRow = (String[])bookmarkRows.get(i);
								deleteBookmark(dbRow[0]);
								parent.setListItemText(parseInt, s3 + " (deleted)");
							}
						});
						thread.start();
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	@Override
	public void listItemSelected(String domain, String item, int position) {
		if(domain.equals("bookmarkNames")) {
			String[] dbRow = (String[])bookmarkRows.get(position);
			// The "delete" item removes the row and reports the name in the response in place of
			// &bookmark.
			if(item.equals("delete")) {
				String response = getResponse(modeName + "/" + modeName, 0).replace("&bookmark", dbRow[1]);
				deleteBookmark(dbRow[0]);
				parent.showResponse(response, 10000);
				return;
			}
			String bookmarkPath = "";
			String bookmarkName = dbRow[1];
			bookmarkPath = dbRow[2];
			String startFailResponse = getResponse(modeName+"/"+"StartFail",0);
			String response;
			// A stored name of the literal text "null" is treated as unusable and gives the
			// StartFail response without opening anything.
			if(bookmarkName.equals("null")) {
				response = startFailResponse;
			} else {
				try {
					Intent goToBookmark = new Intent();
					goToBookmark.setAction("android.intent.action.VIEW");
					goToBookmark.setData(Uri.parse(bookmarkPath));
					parent.launchActivity(goToBookmark);
					response = getResponse(modeName + "/" + "StartBookmark", -1);
				} catch (Exception e) {
					bookmarkPath = ("bookmarkpath="+bookmarkPath);
					parent.logError(bookmarkPath);
					response = startFailResponse;
				}
				// Fills &bookmarkname into either the start response or the failure response.
				response = response.replace("&bookmarkname",bookmarkName);
			}
			parent.showResponse(response, 0);
		}
		if(domain.equals("GetNewBookmarkName")) {
			int mode;
			String response;
			// The last option is the ask-again entry: the name grammar becomes the only enabled
			// one and the list rule is set, so the user can speak the name again.
			if(position == newBookmarkOptions.size()-1) {//last item: ask for the name again
				parser.setExclusiveGrammar(this,newBookmarkNameTag);
				parser.setGrammarEnabled(this, newBookmarkNameTag, true);
				parser.setListRule(this, domain);
				response = getResponse(modeName + "/" + modeName, 2);
				mode = modeIdentifier;
			} else {//save the chosen name
				// Any other choice ends registration: save the name (the text "null" gives
				// response 4 instead), restore the bookmark grammars and clear pendingAction.
				parent.setPendingMode(0);
				String newName = (String) newBookmarkOptions.get(position);
				if(newName != null && !newName.equals("null")) {
					saveBookmark(newName);
					response = getResponse(modeName + "/" + pendingAction, 2);
				} else {
					response = getResponse(modeName + "/" + pendingAction, 4);
				}
				parser.setGrammarEnabled(this,bookmarksTag,true);
				parser.setGrammarEnabled(this,newBookmarkNameTag, false);
				pendingAction = null;
				parser.setListRule(this,null);
				parser.setExclusiveGrammar(this, null);
				mode = 10000;
			}
			parent.showResponse(response, mode);
		}
	}
	@Override
	public boolean processParseResults(String processedResults,
			Vector parseVector, boolean fakeMode) {
		int mode = modeIdentifier;
		boolean good = true;
		if(fakeMode) mode = -1;
		String response = "I'm sorry can you say that again?";
		RuleParse rp;
		Iterator i = parseVector.iterator();
		// set when a parse was handled
		boolean close = false;
		while(i.hasNext()) {
			rp = (RuleParse)i.next();
			if(checkRuleParse(rp) == false) continue;
			String ruleName = rp.getRuleName().getSimpleRuleName();
			String action = (String) parser.getTagValue("action",rp);
			String responseID = (String) parser.getTagValue("responseID",rp);
			// Makes the shown text read "mark" where the recognizer heard "mock".
			processedResults = processedResults.replace("mock", "mark");
			String cancelMock = (String) parser.getTagValue("cancel",rp);
			// Cancel is checked before any action, so it ends the exchange whatever else the parse
			// holds.
			if(cancelMock.equals("cancel")) {
				response = getResponse(modeName + "/" + modeName, 3);
				parser.setExclusiveGrammar(this,null);
				mode = 10000;
				processedResults = "";
				close = true;
				break;
			}
			// Opening a bookmark by voice is ignored while a registration is pending; the pos tag
			// set in reloadBookmarks selects the row and its URL.
			if((action.equals("StartBookmark")) && (pendingAction == null)) {
				pendingAction = null;
				String name = (String) parser.getTagValue("bookmarkname",rp);
				String posStr = (String) parser.getTagValue("pos",rp);
				int pos = Integer.parseInt(posStr);
				String[] dbRow = (String[])bookmarkRows.get(pos);
				String bookmarkPath = dbRow[2];
				// A name of the text "null" opens nothing and lets the later checks handle the
				// parse.
				if(!name.equals("null")) {
					response = subValues(getResponse(modeName + "/" + responseID, -1), rp);
					mode = 0;
					boolean goodStart = true;
					Exception startError = null;
					try {
						Intent goToBookmark = new Intent();
						goToBookmark.setAction("android.intent.action.VIEW");
						goToBookmark.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						                      Intent.FLAG_ACTIVITY_SINGLE_TOP |
						                      Intent.FLAG_ACTIVITY_CLEAR_TOP);
						goToBookmark.setData(Uri.parse(bookmarkPath));
						// Launches through whichever host is present, the activity or the service
						// context.
						if(parent != null) {
							parent.launchActivity(goToBookmark);
						}
						if(service != null) {
							service.serviceContext.startActivity(goToBookmark);
						}
					} catch (Exception e) {
						goodStart = false;
						startError = e;
						processedResults = "";
					}
					// A failure to log history is handled like a failed launch and gives the
					// StartFail response.
					if(goodStart) {
						try {
							logHistory("open bookmark "+name, processedResults);
						} catch (Exception e) {
							goodStart = false;
							startError = e;
						}
					}
					if(!goodStart) {
						response = subValues(getResponse(modeName+"/"+"StartFail",0), rp);
						mode = 10000;
						bookmarkPath = ("bookmarkpath="+bookmarkPath);
						if(parent != null) parent.logError(bookmarkPath);
						if(service != null) service.serviceContext.logException(startError);
					}
					close = true;
					break;
				}
			}
			// Starts the other activity on the UI thread; the exchange continues in
			// handleReturnFromOtherActivity when it returns.
			if(action.equals("RequestRegisterBookmark")) {
				pendingAction = action;
				mode = 0;
				response = getResponse(modeName + "/" + pendingAction, 5);
				parent.runOnUiThread(new Runnable(){
					public void run() {
						parent.startOtherActivity(true,BookmarkMode.this,"");
					}
				});
				close = true;
				break;
			}
			// A name heard during registration becomes a list of candidate names, falling back to
			// the raw recognition results, plus the ask-again entry; listItemSelected finishes the
			// exchange.
			if(ruleName.equals("GetNewBookmarkName") && (pendingAction != null) && pendingAction.equals("RequestRegisterBookmark")) {
				newBookmarkOptions = TextUtil.buildNameOptions(parent.recognitionResults);
				response = getResponse(modeName + "/" + modeName, 1);
				parser.setExclusiveGrammar(this,null);
				mode = 0;
				parent.showResponse(response, 0);
				if(newBookmarkOptions == null) {
					newBookmarkOptions = parent.recognitionResults;
				}
				parent.showingResultList = true;
				addTryAgainMsg(newBookmarkOptions);
				parent.showChoiceList(newBookmarkOptions, 6, this, ruleName);
				response = "";
				processedResults = "";
				close = true;
				break;
			}
			// Queries the database again so bookmarkRows matches the list shown, since list
			// positions index it.
			if(action.equals("DisplayBookmarkList")) {
				response =  getResponse(modeName+"/"+responseID,0);
				mode = 0;
				BookmarkDatabase db = new BookmarkDatabase(parent);
				bookmarkRows = db.queryBookmarks("",null);
				ArrayList bookmarkNames = new ArrayList();
				for(String[] s : (ArrayList<String[]>) bookmarkRows) {
					bookmarkNames.add(s[1]);
				}
				if(bookmarkNames.size() == 0) {
					response = getResponse(modeName+"/"+responseID,1);
				}
				parent.showRecognizedText(processedResults, 1);
				parent.showResponseWithFlag(response, mode, 1);
				parent.showChoiceList(bookmarkNames,6,this,"bookmarkNames");
				db.close();
				response = "";
				processedResults = "";
				close = true;
				break;
			}
			// Picks a news page from requestType and newsType and adds the topic to the page and
			// the response; for newsType "Market", requestType "latestNews" and topic "oil" it
			// opens a finance search for oil and the response mentions market news on oil.
			if(action.equals("GeneralBookmarks")) {
				String requestType = (String) parser.getTagValue("requestType", rp);
				String newsType = (String) parser.getTagValue("newsType",rp);
				String newsTopic = (String) parser.getTagValue("anyNewsTopic",rp);
				if(requestType.equals("latestNews") || requestType.equals("latestSummary")) {
					response = getResponse(modeName + "/" + responseID, -1);
					String url = "http://news.google.com/news/i?dc=gorganic&source=mobileproducts";
					if(newsType.equals("Market")) {
						if(requestType.equals("latestSummary")) {
							url = "http://www.google.com/m/finance?source=mog&hl=en&gl=us#markets";
							response = response.replace("&type", "market summary");
						} else {
							url = "http://www.google.com/m/finance?source=mog&hl=en&gl=us#news";
							response = response.replace("&type", "market news");
						}
					} else {
						response = response.replace("&type", "news");
					}
					if(!newsTopic.equals("")) {
						if(newsType.equals("Market")) {
							url = "http://www.google.com/m/finance?source=mog&hl=en&gl=us#search/"+newsTopic;
						} else {
							url = "http://www.google.com/m/search?pz=1&cf=all&ned=us&hl=en&tbs=nws%3A1&q="+newsTopic;
						}
						response = response + " on " + newsTopic;
					}
					mode = 0;
					try {
						Intent goToBookmark = new Intent();
						goToBookmark.setAction("android.intent.action.VIEW");
						goToBookmark.setData(Uri.parse(url));
						parent.launchActivity(goToBookmark);
					} catch (Exception e) {
						processedResults = "";
						close = true;
						break;
					} 
					try {
						logHistory(response.replace("Displaying", "display"),processedResults);
					} catch (Exception e) {
						
					}
					close = true;
					break;
				}
			}
			if(action.equals("CurrentTime")) {
				String timeType = (String) parser.getTagValue("timeType",rp);
				mode = 10000;
				response = getResponse(modeName + "/" + responseID, -1);
				Date curDate = new Date();
				// "zulu" moves the clock by the zone offset in minutes to get UTC: 10:00 local
				// with an offset of 300 becomes 15:00.
				if(timeType.equals("zulu")) {
					curDate.setMinutes(curDate.getMinutes() + curDate.getTimezoneOffset());
					response = response.replace("&time", TextUtil.formatDate(curDate,"HH:mm"));
				} else {
					String city = (String)parser.getTagValue("inCity",rp);
					if(city.equals("")) {
						response = response.replace("&time", TextUtil.formatDate(curDate, "hh:mm aa"));
					} else {
						// For a named city, the "time" field of the returned JSON is read as
						// yyyy-MM-dd HH:mm; a null result or a parse error gives the GetCityFail
						// response with the city filled in.
						JSONObject json = CityGridAccessor.getInfoForCityOrZip(city);
						if(json != null) {
							try {
								String format = "yyyy-MM-dd HH:mm";
								String t = json.getString("time");
								Date cityDate = TextUtil.parseDate(t,format);
								String timeString = TextUtil.formatDate(cityDate, "hh:mm aa");
								response = response.replace("&time", timeString);
								response = response + " in " + city;
							} catch (Exception e) {
								response = getResponse(modeName + "/" +"GetCityFail",0);
								response = response.replace("&city", city);
							}
						} else {
							response = getResponse(modeName + "/" +"GetCityFail",0);
							response = response.replace("&city", city);
						}
					}
				}
				close = true;
				break;
			}
			if(action.equals("CurrentDate")) {
				mode = 10000;
				response = getResponse(modeName + "/" + responseID, -1);
				String city = (String)parser.getTagValue("inCity",rp);
				if(city.equals("")) {
					Date curDate = new Date();
					String timeString = TextUtil.formatDate(curDate, "EEEE MMMM dd yyyy");
					response = response.replace("&date", timeString);
				} else {
					JSONObject json = CityGridAccessor.getInfoForCityOrZip(city);
					if(json != null) {
						try {
							String format = "yyyy-MM-dd HH:mm";
							String t = json.getString("time");
							Date cityDate = TextUtil.parseDate(t, format);
							String timeString = TextUtil.formatDate(cityDate, "EEEE MMMM dd yyyy");
							response = response.replace("&date", timeString);
							response = response + " in " + city;
						} catch (Exception e) {
							response = getResponse(modeName + "/" +"GetCityFail",0);
							response = response.replace("&city", city);
						}
					} else {
						response = getResponse(modeName + "/" +"GetCityFail",0);
						response = response.replace("&city", city);
					}
				}
				close = true;
				break;
			}

		}
		// When no parse was handled, the heard text is not echoed, but the default apology is
		// still shown.
		if(!close) {
			processedResults = "";
		}
		//put back any grammars that might have been unloaded above
		if(parent != null) {
			resetGrammars();
			parser.setGrammarEnabled(this,bookmarksTag,true);
			parser.setGrammarEnabled(this, newBookmarkNameTag, false);
			parser.setListRule(this, null);
		}
		if(fakeMode && mode == -1) {
			good = false;
		} else {
			if(!processedResults.equals(""))
				if(parent != null) parent.showRecognizedText(processedResults, 1);
			if(!response.equals("")) {
				if(parent != null) parent.showResponse(response, mode);
				if(service != null) service.serviceContext.speakResponse(response, 0, this);
			}
		}
		return good;
	}
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// Keeps the name grammar off after the base reset; newBookmarkNameGrammar is loaded only
		// by the service-host constructor.
		newBookmarkNameGrammar.setEnabled(false);
	}	
	@Override
	public void setUsername(String urlName) {
		if(urlName.equals("")) return;
		String response;
		if(!urlName.toLowerCase().startsWith("http")) {
			pendingUrl = "http://"+urlName;
		} else {
			pendingUrl = urlName;
		}
		response = getResponse(modeName + "/" + pendingAction, 1);
		parser.setGrammarEnabled(this,bookmarksTag,false);
		parser.setGrammarEnabled(this, newBookmarkNameTag, true);
		parent.showResponse(response,modeIdentifier);
	}	
}

/*
 * Handles spoken requests to call or find local businesses, and the buttons on the cards that show
 * the results. processParseResults walks the recognizer parses. A call or find action searches
 * places through parent.placeSearch and appends the hits to locationCache. It then shows a
 * selector, asks for a phone type, asks for confirmation or dials. Follow-up grammars for the next
 * turn are set through parser. buttonClick and loadItemDetails look places up by their position in
 * the same locationCache, which this class only appends to. numbers, contactName and phoneType
 * carry state from a prompt to the answer that follows it.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONObject;

import com.citygrid.CGBaseReview;
import com.citygrid.content.places.detail.CGPlacesDetailLocation;
import com.citygrid.content.places.detail.CGPlacesDetailReviews;
import com.citygrid.content.places.search.CGPlacesSearchLocation;

public class RecognitionModeCityGrid extends VoiceModeHandler{
	private static String phoneTypeGrammarNAME = "com.mellano.GetPhoneTypeCityGrid";
	private static String confirmCallGrammarNAME = "com.mellano.ConfirmCityGridCall";
	/**
	 * Phone entries of the chosen place, each a String[] whose [0] is the number and [2] the type
	 * label. They are kept so that a later confirmation turn can dial entry 0.
	 */
	ArrayList numbers;
	String contactName;
	Object[] currentLocations;
	
	/**
	 * Every place returned by getPossibleMatches, in arrival order. Selector buttons and feed
	 * items refer to places by their position here.
	 */
	ArrayList locationCache=new ArrayList();
	/**
	 * Type label of the number chosen last. buttonClick passes it to getPhoneNumbers to filter a
	 * card's numbers.
	 */
	String phoneType="";
	String otherType="";
	
	RuleGrammar phoneTypeGrammar;
	RuleGrammar confirmCallGrammar;
	
	/**
	 * Activity-side constructor: it sets the mode id and name and registers the mode, but loads no
	 * grammars.
	 */
	public RecognitionModeCityGrid(ActivityMain parentHandler,
			RecognitionManager recognitionHandler) {
		super(parentHandler, recognitionHandler);
		modeIdentifier=10030;
		modeName="CityGrid";
		recognitionHandler.registerMode(this);
	}
	public RecognitionModeCityGrid(RecognizerManager recognizerHandler, RecognitionManager recognitionHandler) {
		super(recognizerHandler, recognitionHandler);
		modeIdentifier=10030;
		modeName="CityGrid";
		// Four grammars load in order. The two follow-up grammars start disabled and are switched
		// on only through activateGrammar after a prompt. If a load fails part way, the earlier
		// grammars stay added and the failure is only logged.
		try{
			RuleGrammar ruleGrammar = recognitionHandler.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			ruleGrammars.add(ruleGrammar);
			ruleGrammar = recognitionHandler.loadGrammarFile(modeName + "/" + modeName + "Call" + ".jsgf", this);
			// The keywords include misheard forms of call, which processParseResults also rewrites
			// in the echoed text.
			ruleGrammar.setKeywords(new String[]{"phone", "call", "coal", "cole", "cold", "dial", "ring"});
			ruleGrammar.setProcessWildcardsOnSecondPass(true);
			ruleGrammars.add(ruleGrammar);
			
			ruleGrammar = recognitionHandler.loadGrammarFile(modeName + "/GetPhoneTypeCityGrid.jsgf", this);
			phoneTypeGrammar=ruleGrammar;
			ruleGrammar.setEnabled(false);
			ruleGrammars.add(ruleGrammar);
			ruleGrammar = recognitionHandler.loadGrammarFile(modeName + "/ConfirmCityGridCall.jsgf", this);
			confirmCallGrammar=ruleGrammar;
			ruleGrammar.setEnabled(false);
			ruleGrammars.add(ruleGrammar);
		}
		catch(Exception e){
			recognizerHandler.logError("Failed to load grammar: " + modeName + ".jsgf");
			recognizerHandler.logException(e);
		}
	}
	@Override
	public void listItemSelected(String value, String label,
			int requestCode) {
		
	}
	@Override
	public boolean processParseResults(String utterance, Vector results,
			boolean timeOut) {
		// The default is this mode's id with a retry prompt, so input that no parse handles still
		// asks the user to repeat.
		int responseType=modeIdentifier;
		String message = "I'm sorry can you say that again?";

		if (timeOut) {
			// -1 survives only if no parse below sets another response type; in that case the
			// method returns false.
			responseType = -1; 
		}

		//Loop for each possible rule
		RuleParse ruleParse;
		Iterator it = results.iterator();
		String lastUsedGrammar = null;
		String spokenText = "";
		while (it.hasNext()) {
			ruleParse = (RuleParse) it.next();
			if (!checkRuleParse(ruleParse))
				continue;
			String ruleName = ruleParse.getRuleName().getSimpleRuleName();
			String action = (String) parser.getTagValue("action", ruleParse);
			String responseID = (String) parser.getTagValue("responseID", ruleParse);
			String responseString = "";
			// Misrecognitions are rewritten only in the displayed text; the parse tags still drive
			// the logic.
			spokenText = utterance.replace("cole", "call");
			spokenText = spokenText.replace("coal", "call");
			spokenText = spokenText.replace("fine", "phone");
			//This check for canceling an action must happen even if only the initial grammar
			// has been loaded, this way the user can cancel actions from other modes easily
			String cancelAction = (String) parser.getTagValue("cancel",
					ruleParse);
			if (cancelAction.equals("true")) {
				message = getResponse(modeName + "/"+responseID, 3);
				responseType = 10000;
				break;
			}

			if (action.equals("CreateCall")||(action.equals("FindBusiness"))) {
				//This event requires network data and it may not always be available
				if(!parent.isNetworkAvailable()){
					message = getResponse("General/NoNetwork", 0);
					responseType = 10000;
					break;
				}
				
				String callTo = (String) parser.getTagValue("callTo", ruleParse);
				String city = (String) parser.getTagValue("City", ruleParse);
				// A call passes 0 and a search passes 10 as the results limit to findPlaces.
				int resultsLimit=0;
				if(action.equals("FindBusiness")){
					resultsLimit=10;
				}
				currentLocations=getPossibleMatches(city,callTo, resultsLimit);
				otherType = (String) parser.getTagValue("otherType", ruleParse);
				if((currentLocations == null)||(currentLocations.length==0)){ //No matching places were found
					// A call without a city gets its own prompt, index 10 of the main responses;
					// every other miss uses response 5 of the rule.
					if(city.equals("")&&action.equals("CreateCall")){
						message = getResponse(modeName + "/"+modeName, 10);
					}
					else{
						message = getResponse(modeName + "/"+responseID, 5);
					}
					responseType=10000;
					break;
				}
				// A search always shows the list, even for a single hit; a call shows it only for
				// several hits.
				if(currentLocations.length>1||action.equals("FindBusiness")){
					//Send select event to view
					parent.displayUtterance(spokenText, 1);
					message = getResponse(modeName + "/"+responseID, 4);
					message=message.replace("&contactname", callTo);
					if(!city.equals("")){
						message+=" in "+city;
					}
					parent.speakResponse(message, 0);

					// The new results were appended last, so this is the cache index of the first
					// one. For example, 3 cached places plus 4 new ones give a size of 7 and an
					// offset of 3.
					int offset=locationCache.size()-currentLocations.length;
					displayCityGridSelector(currentLocations,"SelectCityGrid",offset);
					// These are cleared because they were already shown and spoken; the tail of
					// the method would repeat them.
					responseType=0;
					message="";
					spokenText="";
					break;
				}
				contactName = parent.placeSearch.getName(currentLocations[0]);
				
				numbers=parent.placeSearch.getPhoneNumbers(currentLocations[0], otherType);

				// With several numbers, the prompt lists their type labels and the phone type
				// grammar waits for the choice.
				if(numbers.size()>1){
					message=getResponse(modeName + "/"+responseID, 0);
					String addOr="";
					int typeNumber=0;
					// Joins the labels with commas and puts "or" before the last one. For Home,
					// Work, Mobile: Work has typeNumber 1 and gets ", ", while Mobile has 2, equal
					// to size-1, and gets " or ". The result is "Home, Work or Mobile".
					for(String[] typeSelection:(ArrayList<String[]>)numbers){
						if(!addOr.equals("")){
							if(typeNumber==numbers.size()-1){
								addOr+=" or ";
							}
							else{
								addOr+=", ";
							}
						}
						addOr+=typeSelection[2];
						typeNumber+=1;
					}
					message=message.replace("&typestring", addOr);
					lastUsedGrammar="getphonetypecitygrid";
					//Attempt to activate grammar
					parser.activateGrammar(this,phoneTypeGrammarNAME);
					responseType=modeIdentifier;
					break;
				}
				else if (numbers.size()==1) {
					responseString=((String[])numbers.get(0))[0];
					phoneType=((String[])numbers.get(0))[2];
					// Confirmation is on when ConfirmCalls is unset or "On". Otherwise there is no
					// break, and the code below dials responseString at once.
					String confirmSetting = currentState
							.getState("ConfirmCalls");
					if ((confirmSetting == null)
							|| confirmSetting.equals("On")) {
						message = getResponse(modeName + "/"+responseID, 2);
						message = message.replace("&contactname",
								contactName);
						message = message.replace("&phoneType",
								phoneType);
						lastUsedGrammar = "confirmCGcall";
						parser.activateGrammar(this,confirmCallGrammarNAME);
						responseType=modeIdentifier;
						break;
					}
				}
				else if (numbers.size()==0) {
					// responseString stays empty here, so the check below moves on to the next
					// parse and keeps this message.
					message = getResponse(modeName + "/"+modeName, 6);
					responseType=10000;
				}
			}

			// Answer to the confirmation prompt. It relies on numbers from the previous turn and
			// dials its first entry.
			if (ruleName.equals("confirmCGcall")) {
				// User has provided input on whether to call contact for confirm
					
				String confirmCallTo = (String) parser.getTagValue(
						"confirmCall", ruleParse);
				if (!confirmCallTo.equals("true")) {
					responseType=10000;
					message = getResponse(modeName + "/"+responseID, 3);
					break;
				}
				responseString=((String[])numbers.get(0))[0];
			}
			// Only a parse that produced a number reaches the dialing step.
			if (responseString.equals("")) {
				continue;
			}
			// Dial the selected number
			responseType=0;
			message = getResponse(modeName + "/"+responseID, 1);
			message = message.replace("&contactname", contactName);
			message = subValues(message,ruleParse);
			parent.displayUtterance(spokenText, 1);
			parent.speakResponse(message, 0);
			// The history entry reuses the spoken message with "Dialing" changed to "call".
			logHistory(message.replace("Dialing", "call"), message.replace("Dialing", "call"));
			message="";
			spokenText="";
			try {
				// Waits two seconds after the spoken response starts before launching the call.
				// Formatting characters are stripped, so "(555) 123-4567" becomes tel:5551234567.
				Thread.sleep(2000);
				Uri uri = Uri.parse("tel:"+responseString.replace("-", "").replace(" ", "").replace("(", "").replace(")", ""));
				Intent callIntent = new Intent(Intent.ACTION_CALL,
						uri);
				parent.launchIntent(callIntent);
			} catch (Exception e) {
				// A failed launch moves on to the next parse instead of ending the loop.
				continue;
			}
			break;
			
		}// <- End processing rule parse proposals

		//Set grammar to be loaded (null unloads)
		parser.setLastGrammar(this, lastUsedGrammar);
		if(lastUsedGrammar == null){
			parser.activateGrammar(this, null);
		}
		
		// Returns false only for a timeout that no parse overrode. Otherwise any remaining text is
		// shown and spoken, and the input counts as handled.
		if ((timeOut) && (responseType == -1)){
			return false;
		}
		else {
			//No timeout or includes a response to speak
			if(!spokenText.equals("")){
				parent.displayUtterance(spokenText, 1);
			}
			if (!message.equals("")) {
				parent.speakResponse(message, responseType);
			}
		}
		return true;
	}
	
	@Override
	public void buttonClick(View view){
		try{
			if(view instanceof Button){
				Button button=(Button)view;
				String key=(String)button.getTag();
				Intent intent;
				if(key != null){
					// Tags have the form PREFIX:index. The number after the last colon is a feed
					// index for MAIN: and a locationCache index for every other prefix. A tag
					// without a number throws, and the outer catch swallows it.
					int index = Integer.parseInt(key.substring(key.lastIndexOf(":") + 1));
					if(key.contains("MAIN:")){
						FeedItem fItem = parent.getFeedItem(index);
						if(fItem != null){
							// Toggles the item. Details load only when it opens and its label
							// lacks the EXT: marker that loadItemDetails appends, so an item that
							// already has details is not fetched again.
							fItem.enabled = (!fItem.enabled) ? true:false;
							parent.refreshFeed();
							if((fItem.enabled) && (!fItem.label.contains("EXT:"))){
								loadItemDetails(fItem,index);
							}
						}
						return;
					}
					SearchResultItem location;
					// Indexes beyond the cache end the click.
					if(index < locationCache.size()){
						location=(SearchResultItem)locationCache.get(index);
					}
					else{
						return;
					}
					if (location != null) {
						int responseType=0;
						// Each prefix is tested on its own with contains.
						if(key.contains("CALL:")){
							contactName=parent.placeSearch.getName(location);
							// Numbers are filtered by the last chosen phoneType. If none match and
							// the place carries Google JSON, the formatted_phone_number from the
							// detailed record is added as a Main entry.
							numbers=parent.placeSearch.getPhoneNumbers(location, phoneType);
							if((numbers!=null)&&(numbers.size()==0)&&(location.json!=null)){
								JSONObject googleData=location.json;
								googleData=parent.placeSearch.getGoogleDetailData(googleData);
								if(googleData != null){
									try{
										String numberString = googleData.getString("formatted_phone_number");
										numbers.add(new String[]{numberString,"Main","Main"});
									}
									catch(Exception e){;}
								}
							}
							String number="";
							if(numbers.size()>1){
								String message=getResponse(modeName + "/"+modeName, 0);
								String addOr="";
								int typeNumber=0;
								for(String[] numberSelection:(ArrayList<String[]>)numbers){
									if(!addOr.equals("")){
										if(typeNumber==numbers.size()-1){
											addOr+=" or ";
										}
										else{
											addOr+=", ";
										}
									}
									addOr+=numberSelection[2];
									typeNumber+=1;
								}
								message=message.replace("&typestring", addOr);
								//Attempt to activate grammar
								parser.setLastGrammar(this, "getphonetypecitygrid");
								parser.activateGrammar(this,phoneTypeGrammarNAME);
								responseType=modeIdentifier;
								parent.speakResponse(message, responseType);
							}
							else if (numbers.size()==1) {
								number=((String[])numbers.get(0))[0];
								phoneType=((String[])numbers.get(0))[2];
							}
							else{

								String message = getResponse(modeName + "/"+modeName, 6);
								parent.speakResponse(message, 10000);
							}
							if(!number.equals("")){
								String message=getResponse(modeName + "/"+modeName, 1);
								message = message.replace("&contactname",
										contactName);
								message = message.replace("&phoneType",
										phoneType);
								parent.speakResponse(message, 0);
								logHistory(message.replace("Dialing", "call"), message.replace("Dialing", "call"));
								try {
									Thread.sleep(2000);
									Uri uri = Uri.parse("tel:"+number.replace("-", "").replace(" ", "").replace("(", "").replace(")", ""));
									Intent callIntent = new Intent(Intent.ACTION_CALL,
											uri);
									parent.launchIntent(callIntent);
								} catch (Exception e) {}
							}
						}
						if(key.contains("MAP:")){
							// Builds a geo query URI from the place's coordinates from getLatLon.
							String geoString="geo:0,0?q=loc:"+parent.placeSearch.getLatLon(location);
							intent=new Intent(Intent.ACTION_VIEW,Uri.parse(geoString));
							parent.launchIntent(intent);
							String message=getResponse(modeName + "/"+modeName, 8);
							message = message.replace("&locationname",
									parent.placeSearch.getName(location));
							parent.speakResponse(message, responseType);
						}
						if(key.contains("NAV:")){
							String navString="google.navigation:q="+parent.placeSearch.getLatLon(location);
							intent=new Intent(Intent.ACTION_VIEW,Uri.parse(navString));
							parent.launchIntent(intent);
							String message=getResponse(modeName + "/"+modeName, 7);
							message = message.replace("&locationname",
									parent.placeSearch.getName(location));
							parent.speakResponse(message, responseType);
						}
						if(key.contains("SHARE:")){
							// Sharing hands the place to the SMS mode. That mode is reset to send
							// a message with this location attached, and its "addrecipient" state
							// and details grammar are set for the next turn.
							if(parent.smsModeHandler==null){
								return;
							}
							//Update the SMS handling mode
							((SmsMode)parent.smsModeHandler).action="SendSMS";
							((SmsMode)parent.smsModeHandler).resetState();
							((SmsMode)parent.smsModeHandler).sharedLocation=location;
							
							String message = getResponse(modeName + "/"+modeName, 11);
							parser.setLastGrammar(parent.smsModeHandler, "addrecipient");
							parser.activateGrammar(parent.smsModeHandler,SmsMode.detailsGrammarName);
							responseType = 10011;
							parent.speakResponse(message, responseType);
						}
						if(key.contains("WEB:")){
							String webString=parent.placeSearch.getWebsite(location);
							intent=new Intent(Intent.ACTION_VIEW,Uri.parse(webString));
							parent.launchIntent(intent);
							String message=getResponse(modeName + "/"+modeName, 9);
							parent.speakResponse(message, responseType);
						}
					}
					
				}
			}
		}
		catch(Exception e){
			// Any failure, such as a tag that is not PREFIX:number, ends the click with no
			// message.
			;
		}
	}

	/**
	 * Runs a place search and appends every hit to locationCache before returning the same array,
	 * which may be null. Callers compute selector offsets from this append order.
	 */
	public Object[] getPossibleMatches(String city, String location, int resultsLimit){
		Object[] locations=null;
		locations=parent.placeSearch.findPlaces(city, location, "", false, resultsLimit);
		if(locations != null){
			for(Object loc:locations){
				locationCache.add((SearchResultItem)loc);
			}
		}
		return locations;
	}
	public void loadItemDetails(final FeedItem fItem, final int index){
		// The detail lookups run on a separate thread, and the feed item is replaced through
		// parent.updateFeedItem once they finish.
		Thread loadThread = new Thread(new Runnable(){
			public void run() {
				String extString=parent.getFeedItemText(index);
				String webString="";
				String phoneString="";
				StringBuffer extStringBuffer = null;
				try{
					// fItem.key holds the place's index in locationCache.
					int key = Integer.parseInt(fItem.key);
					SearchResultItem location=(SearchResultItem)locationCache.get(key);
					extStringBuffer = new StringBuffer();
					
					//Load CityGrid Details if available
					if(location.searchLocation != null){
						CGPlacesSearchLocation searchLocation = location.searchLocation;
			            if(searchLocation.getTagline() != null){
			            	extStringBuffer.append(searchLocation.getTagline()+"<br><br>");
			            }
			            if(searchLocation.isHasOffers()){
			            	extStringBuffer.append(searchLocation.getOffers()+"<br><br>");
			            }
						CGPlacesDetailLocation detailLocation = searchLocation.placesDetailLocation();
						if ( detailLocation != null) {
				            String hours = detailLocation.getBusinessHours();
				            if(( hours != null)&&(!hours.equals(""))){
				            	extStringBuffer.append("Hours: "+hours+"<br><br>");
				            }
				            CGPlacesDetailReviews reviews = detailLocation.getReviews();
				            if ( reviews != null) {
				                CGBaseReview[] reviewsList = reviews.getReviews();
				                if(reviewsList.length > 0){
				                	int reviewCount = 0;
					                for (CGBaseReview review:reviewsList) {
					                	// Ratings are halved for display, so a rating of 8 shows
					                	// as "4.0 stars".
					                	extStringBuffer.append(Float.toString(review.getRating()/2.0F)+" stars <b>"+review.getTitle()+
				                			"</b><br><i>"+review.getAuthor()+"</i>  "+TextUtils2.formatDate(review.getDate(), "yyyy-MM-dd")+
				                			"<br>"+review.getText()+"<br><br>");
					                	// The count is checked before it is incremented, so up to
					                	// seven reviews are appended: the seventh is added while
					                	// reviewCount is 6, and then the loop breaks.
					                	if(reviewCount>5){
					                		break;
					                	}
					                	reviewCount+=1;
					                }
				                }
				            }
			            }
					}
		           
					//Load Google Details if available (Websites)
		            if(location.json != null){
		            	JSONObject googleObject=location.json;
		            	googleObject = parent.placeSearch.getGoogleDetailData(googleObject);

		    			if(googleObject != null){
		    				try{
		    					phoneString = googleObject.getString("formatted_phone_number");
		    					// Fills the <phone> placeholder in the item text; a missing field
		    					// is skipped.
		    					extString=extString.replace("<phone>", phoneString);
		    				}
		    				catch(Exception e){
		    					;
		    				}
		    				try{
		    					webString = googleObject.getString("website");
		    					// When a website exists, the text is marked |GW and the website is
		    					// written back into the cached JSON.
		    					extString=extString.replace("|G", "|GW");
		    					location.json.put("website", webString);
		    				}
		    				catch(Exception e){
		    					;
		    				}
		    			}
		            }
		   
				}
				catch(Exception e){
					// A failure replaces the details with an error notice. The notice still sits
					// inside an EXT: block, so the item counts as loaded.
					extString=extString+"EXT:Could not load details|";
					parent.updateFeedItem(index,extString);
					return;
				}
				extString=extString+"EXT:"+extStringBuffer.toString()+" |";
				parent.updateFeedItem(index,extString);
			}
		});
		loadThread.start();
	}
	@Override
	public void resetGrammarsRemote(){
		// After the base reset, both follow-up grammars are disabled again, as they were after
		// construction.
		super.resetGrammarsRemote();
		phoneTypeGrammar.setEnabled(false);
		confirmCallGrammar.setEnabled(false);
	}
}

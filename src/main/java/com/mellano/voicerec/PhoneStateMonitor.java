/*
 * Watches phone call state for the activity and drives its speech and listening around calls. The
 * constructor registers the listener, and each state callback updates flags shared with the worker
 * threads it starts (ringing, callConnected, callerLookupRunning). On ringing, it resolves the
 * caller's name from the contacts database and speaks or displays an announcement, depending on
 * the inbound-call setting. Off hook pauses the activity and can switch to speakerphone. Idle
 * undoes speaker mode, waits and resumes, then restarts listening.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class PhoneStateMonitor extends PhoneStateListener{
	public ActivityMain activity;
	String tag = "PhoneCalls";
	boolean callConnected = false;
	/**
	 * The first IDLE report is skipped, so the call-ended work below runs only after a real call;
	 * off hook also clears this flag.
	 */
	boolean skipFirstIdle = true;
	boolean callerLookupRunning = false;
	boolean ringing = false;
	/**
	 * Built with a null second argument; here it only supplies the new-call announcement text.
	 */
	VoiceModeHandler callLogger;
	public PhoneStateMonitor(ActivityMain activity) {
		this.activity = activity;
		callLogger = new VoiceModeHandler(activity, null);
		((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .listen(this, PhoneStateListener.LISTEN_CALL_STATE);

	}
	@Override
	public void onCallStateChanged(int state, String incomingNumber){

		// Android may pass a null number; the placeholder keeps the string handling below from
		// failing.
		if (incomingNumber==null) {
			incomingNumber = "unknown number";
		}
		String number = incomingNumber.replace(" ", "");
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			ringing = false;
			// Speaker mode is turned off at call end and its flag cleared, so the next call starts
			// without it.
			if (CallMode.useSpeaker) {
				CallMode.useSpeaker = false;
				activity.audioManager.setSpeakerphoneOn(false);
			}
			callConnected = false;
			if (skipFirstIdle) {
				skipFirstIdle = false;
			} else {
				activity.stopSpeaking();
				// Resume waits 8 seconds and then rechecks the same flags plus isActive, since
				// they may change during the wait.
				if (ActivityMain.pauseDuringCalls&&!ActivityMain.pauseLocked) {

					Thread thread = new Thread(new Runnable() {


			 			public void run() {
			 				try {
			 					Thread.sleep(8000); 
			 				} catch (Exception e) {
			 				}
			 				if (ActivityMain.pauseDuringCalls&&!ActivityMain.pauseLocked&&ActivityMain.isActive) {
								ActivityMain.pausedForCall = false;
								activity.resumeAfterCall();
							}



			 			}});


	 				thread.start();


				}
        	// Call-ended cleanup runs on every non-skipped IDLE, whether or not the delayed resume
        	// above was started.
        	Thread threadCallEnded = new Thread(new Runnable(){


				public void run() {
        	activity.setRecordingState(10011);
        	activity.clearCallState();
        	activity.restartListening();
				}});
					threadCallEnded.start();

			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// Stops a second lookup from starting when RINGING is reported again during the same
			// call: ringing stays set until the call goes off hook or idle.
			if (!ringing && !callerLookupRunning) {
				ringing = true;
				callerLookupRunning = true;
	            // Lookup and announcement run off the callback thread because they sleep and query
	            // the contacts database.
	            Thread thread = new Thread(new Runnable() {
	               public void run() {
	            	   callerLookupRunning = true;
	            	   activity.stopSpeaking();
	            	   activity.stopListening();
	   					if (ActivityMain.pauseDuringCalls&&!ActivityMain.pausedForCall&&ActivityMain.isActive) {
	   						ActivityMain.pausedForCall = true;
	   						activity.pauseForCall();
						}
	                   if (ActivityMain.isActive) {
	                   
	   					String inbound = activity.db.getInboundCalls();
	   					// With the setting at Ignore, the lookup ends here, after speech and
	   					// listening were already stopped and the activity possibly paused.
	   					if (inbound.equals("Ignore")) {
	   						callerLookupRunning = false;
	   						return;
						}
	   					


	   					
	   					// Worked example: if normalizeNumber yields "+61412345678", the +61 form
	   					// becomes "0412345678", the local form is the last nine digits
	   					// "412345678", and with the plus stripped (11 digits) the main form is the
	   					// last ten, "1412345678".
	   					String callerName = TextUtil.displayNumber(number);
						String callerNumberToCheck = "";
						String checkNumberIntl = TextUtil.normalizeNumber(number);
                        String checkNumberAus = "";
                        if (checkNumberIntl.startsWith("+61")) {
							checkNumberAus = checkNumberIntl.replace("+61", "0");
						}
                        String numberToCheckLocalOnly = "";
                        if (checkNumberIntl.startsWith("+")) {
							if (checkNumberIntl.length()>9) {
								numberToCheckLocalOnly = checkNumberIntl.substring(checkNumberIntl.length() - 9);
							} else {
								numberToCheckLocalOnly = checkNumberIntl;
							}
						}
                        if (checkNumberIntl.startsWith("+")) checkNumberIntl = checkNumberIntl.substring(1);
                        
                        if (checkNumberIntl.length() > 10) {
							callerNumberToCheck = checkNumberIntl.substring(checkNumberIntl.length() - 10);
						} else {
							callerNumberToCheck = checkNumberIntl;
						}
   					 
   					 ArrayList matches;
   				    // The ten-digit form is tried first, then the +61-to-0 form, then the
   				    // nine-digit local form, stopping at the first non-empty result. The name is
   				    // column 1 of the first matching row; with no match the displayed number is
   				    // kept.
   				    matches = activity.contactsDb.findByNumber(callerNumberToCheck);
   				    if (matches.size()>0) {
   				    	callerName = ((String[]) matches.get(0))[1];
	   				} else {
	   					if (!checkNumberAus.equals("")) {
	        				matches = activity.contactsDb.findByNumber(checkNumberAus);
	   					}
	   				if (matches.size()>0) {
	   			    	callerName = ((String[]) matches.get(0))[1];
	   				} else {
	   					if (!numberToCheckLocalOnly.equals("")) {
	   						matches = activity.contactsDb.findByNumber(numberToCheckLocalOnly);
	   					}
		   				if (matches.size()>0) {
		   			    	callerName = ((String[]) matches.get(0))[1];
		   				}
	   				}   						
   					}
   				    
   				    // give bt device time to initialise
   				    // need new delay if bluetooth connected
   				    int loops = 4;
   				    // With Bluetooth connected and SCO available off call, the announcement
   				    // repeats five times instead of four, and this thread first waits 8 seconds.
   				    if (activity.isBluetoothConnected()&&activity.audioManager.isBluetoothScoAvailableOffCall()) {
   				    	loops = 5;
   				
   				    try {
   				    	Thread.sleep(8000);
   				    } catch (Exception e) {
				}
   				    }
   		            ActivityMain.speechCancelled = false;
					if (inbound.contains("Speak")) {
                    
					// The &contactname placeholder in the response template becomes the resolved
					// name or the formatted number.
					final String speech = callLogger.getResponse(tag+"/NewCall", 0).replace("&contactname", callerName);
					final int announceLoops = loops;
  			 			Thread t = new Thread(new Runnable() {

			 			
			 			public void run() {
				 				// repeat the announcement until the call is answered or stops ringing
				 				for (int loop = 0; loop< announceLoops; loop++) {
			 					try {
			 						Thread.sleep(1000);
			 					} catch (Exception e) {
			 					}
			 					// Checked after each one-second pause, so answering or ending the
			 					// call stops further announcements within about a second.
			 					if (callConnected||!ringing) {
			 						callerLookupRunning = false;
			 						break;
			 					} else {
			 						activity.speak(speech, 9999, 1, 5);
			 					}
			 				}
			 			}});

  			 		t.start();

						
					} else if (inbound.contains("Display")) {
						// display what the phone is doing 
						String display = callLogger.getResponse(tag+"/NewCall", 0).replace("&contactname", callerName);
						activity.displayMessage(display , 5);
					}
   					}
	                // Runs right after the announcer thread starts; a repeated RINGING of the same
	                // call is still held off by ringing.
	                callerLookupRunning = false;
	               }
	            });

	            thread.start();
			}
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
            // Clearing ringing at once lets the announcer loop stop at its next check.
            ringing = false;
	            Thread thread = new Thread(new Runnable() {
	               public void run() {
	    			if (CallMode.useSpeaker) {
	    				activity.audioManager.setSpeakerphoneOn(true);
	    			}
	
	        		activity.stopSpeaking();
	        		activity.stopListening();
	        		ActivityMain.awaitingResponse = false; 
	        	    
	        		
	                callConnected = true;
	                if (ActivityMain.pauseDuringCalls&&!ActivityMain.pausedForCall&&ActivityMain.isActive) {
						ActivityMain.pausedForCall = true;
						activity.pauseForCall();
						// Clearing skipFirstIdle here makes sure the IDLE ending this call is
						// handled even if it is the first IDLE seen.
						skipFirstIdle = false;
					}
	                if (CallMode.useSpeaker) {
                
	                	// Speakerphone is set on again after a 3 second delay, in addition to the
	                	// immediate call at the top of this thread.
	                	Thread thread2 = new Thread(new Runnable() {
		 					public void run() {
		 						try {
		    						Thread.sleep(3000);
		    					} catch (Exception e) {
		    				}
							activity.audioManager.setSpeakerphoneOn(true);
		 					}
	                	});
	                	thread2.start();
	                }
	               }
	            });

	            thread.start();
	            
		break;

		default:
			break;
		
		}
		
		
	}
}

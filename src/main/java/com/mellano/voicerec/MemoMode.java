/*
 * Drives a spoken memo dialog. A create command starts a memo, follow-up phrases from the details
 * grammar add lines to memoEntries, and saying done uploads the joined lines through
 * parent.memoClient or, for a voice memo, records audio first. processParseResults and
 * listItemSelected share memoEntries, isVoice and the option lists across turns. promptAndRecord
 * starts a MediaRecorder on a background thread, with a timeout task and a per-second countdown
 * task. stopRecording ends the recording, restores the recognizer, then deletes or uploads the
 * audio file.
 */
package com.mellano.voicerec;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * MemoMode uses speechlib to process spoken commands that create text and voice memos.
 *
 */
public class MemoMode extends VoiceMode {
	/**
	 * Lets the anonymous Runnable in promptAndRecord pass this MemoMode to the timer tasks, since
	 * `this` inside the Runnable is the Runnable.
	 */
	MemoMode self;
	/**
	 * Passed to setFollowUpGrammar so the next utterance is matched against the memo details
	 * grammar.
	 */
	private static String detailsClassName = "com.mellano.MemoDetails";

	/**
	 * Lines of the memo being built, one per accepted phrase; joined with TextUtils2.joinLines for
	 * upload. CreateMemoEntry replaces it with a new list.
	 */
	private ArrayList memoEntries;
	private String userId;

	
	/**
	 * Display texts of the current choice list; the last position is handled as the try-again
	 * option.
	 */
	private ArrayList entryOptions;
	/**
	 * Values matching entryOptions by index; used instead of the display text when a wildcard
	 * choice is picked.
	 */
	private ArrayList entryValues;

	
	/**
	 * Copied from the isVoice tag: "true" means a voice memo is recorded after the text, "" means
	 * a text-only memo.
	 */
	String isVoice = "";
	
	//Memo recording service fields
	MediaRecorder recorder;
	/**
	 * Temporary audio file written by the recorder; deleted on discard or renamed after a
	 * successful upload.
	 */
	File recordFile;
	long waitMillis = 4000L;
	
	/**
	 * Memo ID returned by the upload, or "-1" when the upload failed.
	 */
	String uploadResult;
	
	RuleGrammar detailsGrammar;
	
	/**
	 * One-shot timer that runs MemoTimeoutTask; set to null once cancelled.
	 */
	Timer timeoutTimer;
	/**
	 * Repeating timer for MemoCountdownTask. stopRecording treats null as "not recording", so a
	 * second stop call returns at once.
	 */
	Timer countdownTimer;
	
	/**
	 * Seconds shown in the banner; decremented by MemoCountdownTask.
	 */
	int secondsLeft;
	/**
	 * Display line of the recording banner, or -1 until MemoCountdownTask first reads it.
	 */
	int messageSlot;
	
	/**
	 * Constructor for use by ActivityMain.
	 * @param parent ActivityMain
	 */
	public MemoMode(ActivityMain parent, RecognitionManager manager) {
		super(parent, manager);
		modeIdentifier = 10014;
		modeName = "Memo";
		
		//Add to mode list so it can be enabled by default, etc.
		manager.registerMode(this);

		self = this;
	}
	
	/**
	 * Constructor for use by Recognizer.
	 * @param host
	 */
	public MemoMode(VoiceHost host, RecognitionManager manager) {
		super(host, manager);
		modeIdentifier = 10014;
		modeName = "Memo";
		self = this;
		
		try {
			// Load the grammars' rules from the Jsgf files using a recognizer.
			RuleGrammar ruleGrammar = manager.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
			// Keywords for the main memo grammar.
			ruleGrammar.setKeywords(new String[] { "memo", "note"  } );
			ruleGrammars.add(ruleGrammar);
			
			detailsGrammar = manager.loadGrammarFile(modeName + "/MemoDetails.jsgf", this);
			// The details grammar stays off until a follow-up turn turns it on through the parser.
			detailsGrammar.setEnabled(false);
			ruleGrammars.add(detailsGrammar);

		} catch (Exception e) {
			host.logError("Failed to load grammar: " + modeName + ".jsgf");
			host.logException(e);
		}
	}
	
	/**
	 * Prompt the user and start recording a voice memo on a background thread.
	 */
	private void promptAndRecord() {
		
		// Response 10 is the prompt spoken before recording starts.
		String response = getResponse(modeName + "/" + modeName, 10);
		parent.respond(response, 0);
		
		// Recording setup sleeps and prepares the recorder, so it runs on its own thread instead
		// of the caller's.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				}
				catch (Exception e) {
					
				}

				
				parent.prepareForRecording();
				
				// Kept in ActivityMain's static field as well; stopRecording clears it after
				// releasing the recorder.
				ActivityMain.activeRecorder = new MediaRecorder();
				recorder = ActivityMain.activeRecorder;
				
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

				File sampleDir = Environment.getExternalStorageDirectory();
				
				String sampelPath = sampleDir.getAbsolutePath() + "/EVA/memo/";
				
		        new File(sampelPath).mkdirs();
				// The recording always goes to the same temporary name, so a new recording
				// overwrites an earlier one that was not renamed.
				recordFile = new File(sampelPath, "Mtemp.3ga");
				recorder.setOutputFile(recordFile.getAbsolutePath());
				
				if (parent != null) {		
					//Stop recognizer listening while recording
					parent.stopListening();
				}
				// The UI path (parent) and the service path (service) each stop recognition input
				// so the recognizer does not compete with the recorder for the microphone.
				if (service != null) {
					service.engine.haltInput();
				}
				
				if (parent != null) {
					parent.muteRecognizer();
				}
				if (service != null) {
					service.engine.suspendInput();
				}
				
				String msg = currentState.getValue("MemoVoiceMsgTimeout");
				if (msg == null) {
					msg = "30 seconds";
				}
				
				// Reads the leading number of a setting such as "30 seconds": text up to the first
				// space gives 30.
				secondsLeft = Integer.parseInt(msg.substring(0, msg.indexOf(" ")));
				
				//One-shot timer that ends the recording when the timeout is reached
			    timeoutTimer = new Timer();
			    
			    try {
			    	// The limit gets three extra seconds. With 30 the task fires at 33000 ms,
			    	// matching the countdown, which starts at 3 s and reaches 0 at about 33 s.
			    	timeoutTimer.schedule(new MemoTimeoutTask(self), (secondsLeft + 3)*1000);
			    }
			    catch (Exception e) {}
			    
			    //Repeating timer that updates the countdown in the recording message
			    countdownTimer = new Timer();
			    
			    try {
			    	// First tick after 3 s, then every second; each tick lowers secondsLeft before
			    	// redrawing.
			    	countdownTimer.schedule(new MemoCountdownTask(self), 3 * 1000L, 1 * 1000L);
			    }
			    catch (Exception e) {}
				
				try {
		            recorder.prepare();
		            Thread.sleep(2000);
				}
				catch (Exception e) {
					self.parent.reportException(e);
				}				
				
				// Makes MemoCountdownTask look up the banner's line on its first tick.
				messageSlot = -1;

				ArrayList options = new ArrayList();
				// Option 0 is the banner; tapping it saves. Option 1 cancels. listItemSelected
				// uses these indexes under the "SaveVoiceMemoMessage" action.
				options.add("<center><br><big><big><b><i><FONT COLOR=\"#038F20\">RECORDING..." + Integer.toString(secondsLeft) + "<br>TAP WHEN DONE&nbsp;&nbsp;</FONT></i></b></big></big><br>");
				options.add("<center><br><big><big><b><i><FONT COLOR=\"#DE1111\">CANCEL MEMO&nbsp;&nbsp;</FONT></i></b></big></big><br>");

				self.parent.showOptions(options, 7, self, "SaveVoiceMemoMessage");

				parent.setInputVisible(false);					
				parent.showView("REQUESTS", true);
				
				// Devices flagged for full gain get 0.8; others use the app default.
				if (ActivityMain.deviceState.useFullGain()) {
					parent.setMicGain(0.8f);
				}
				else {
					parent.setMicGain(ActivityMain.defaultMicGain);
				}
				
		        parent.setInputState(false, false);
				
				try {
					recorder.start();
				}
				catch (Exception e) {
					println("failed to start recording: " + e.getMessage());
					parent.reportException(e);
					// A recorder that fails to start is stopped and its file discarded.
					// countdownTimer is already set, so stopRecording does not return early.
					self.stopRecording(false);
				}
		    }
	    });

	    t.start();
	}
	
	private void onDiscard() {
	}
	
	/**
	 * Ends a voice recording and restores recognition. Both the user's tap and MemoTimeoutTask can
	 * call it; only the first call does the work. With upload true the memo lines and audio file
	 * are sent; with false the file is deleted.
	 */
	public void stopRecording(boolean upload) {
		
		if (countdownTimer == null) {
			return;
		}
		
		try {
			countdownTimer.cancel();
		}
		catch (Exception e) {}
		
		countdownTimer = null;
		
		if (timeoutTimer != null) {
			try {
				timeoutTimer.cancel();
			}
			catch (Exception e) {}
			
			timeoutTimer = null;			
		}
		// Cleared before the recorder is stopped, so the mode no longer shows as active while
		// teardown runs.
		parent.clearMode(modeIdentifier);
		
		try {
			// stop and release failures are caught separately, so a failed stop still releases the
			// recorder.
			recorder.stop();
		}
		catch (Exception e) {
			println("failed to stop recording: " + e.getMessage());
		}
		try {
			recorder.release();
		}
		catch (Exception e) {}
		
		ActivityMain.activeRecorder = null;
		
		//Let recognizer start listening again
		parent.resumeListening();
		// Listening and audio are brought back before the upload, which can take time.
		parent.restoreAudio();
		
		if (parent != null) {		
			//Enable recognizer to start listening
			parent.enableRecognizer();
		}		

		if (!upload) {
			try {
				if (recordFile != null) {
					recordFile.delete();
				}
			}
			catch (Exception e) {
				//ignore
			}
			
			
			onDiscard();
		}
		else {
			//Upload steps												

			File sampleDir = Environment.getExternalStorageDirectory();
			
			String sampelPath = sampleDir.getAbsolutePath() + "/EVA/memo/" + "Mtemp.3ga";

			String message = getResponse(modeName + "/" + modeName, 11);
			
			// Sends the memo lines together with the recorded file as audio/3gpp.
			uploadResult = parent.memoClient.uploadMemo(TextUtils2.joinLines(memoEntries), userId, null, "", sampelPath, "audio/3gpp");
			
			// Response 11 is the success message; "-1" switches it to failure response 6.
			if (uploadResult.equals("-1")) {
				message = getResponse(modeName + "/" + modeName, 6);
			}
			try {
				//Only rename when the result is a numeric memo ID
				Integer.parseInt(uploadResult);

				//Rename the file to match memo ID
				File oldFile = new File(sampelPath);
				// A numeric ID such as "57" turns .../Mtemp.3ga into .../M57.3ga. Non-numeric
				// results fail parseInt above and keep the temporary name.
				String newVoicePath = sampelPath.replace("temp", uploadResult);
				File newFile = new File(newVoicePath);
				if (newFile.exists()) {
					// An existing file with the target name is deleted first, so the rename does
					// not collide with it.
					newFile.delete();
				}
				oldFile.renameTo(newFile);
			}
			catch (Exception e) {
				//Keep the temporary file name
			}
			
			parent.respond(message, 0);
			
			onDiscard();
		}
	}
	
	@Override
	public void listItemSelected(String action, String selection, int index) {

		// A description was picked from a list. The last index re-prompts; any other index adds
		// the cleaned text and asks for the next line with follow-up still on.
		if (action.equals("getdescription")) {
			String msg; 
			
			if (index == entryOptions.size() - 1) {
				//Try again.
				msg = "Say again";
			}
			else {
				String name = (String)entryOptions.get(index);
				name = TextUtils2.cleanEntry(name);

				memoEntries.add(name);
				
				//Normal entry was selected
				msg = name + ". " + getResponse(modeName + "/" + modeName, 2);
			}

			parser.enableRule(this, "getdescription");
			parser.setFollowUpGrammar(this, detailsClassName);
			parser.setFollowUpEnabled(true);
			parent.respond(msg, modeIdentifier);						

		}

		// Matches "CreateMemoEntryWildcards" from processParseResults. A picked value becomes a
		// memo line, then the memo is recorded (voice) or uploaded (text).
		if (action.endsWith("Wildcards")) {
			if (index == entryOptions.size() - 1) {
				//Try again.

				parser.enableRule(this, "getdescription");
				parser.setFollowUpGrammar(this, detailsClassName);
				parser.setFollowUpEnabled(true);
				parent.respond("Say again", modeIdentifier);
				
			}
			else {
				String nick = (String)entryValues.get(index);
				nick = TextUtils2.cleanEntry(nick);

				memoEntries.add(nick);
				
				if (isVoice.equals("true")) {
					promptAndRecord();
				}
				else {
					//Upload steps

					String message = getResponse(modeName + "/" + modeName, 5);
										
					// Text-only upload: no audio path or type.
					uploadResult = parent.memoClient.uploadMemo(TextUtils2.joinLines(memoEntries), userId, null, "", null, null);
					
					if (uploadResult.equals("-1")) {
						message = getResponse(modeName + "/" + modeName, 6);
					}
					
					parent.respond(message, 0);
					
				}
			}
		}

		//User has answered the prompt to stop and save voice memo
		if (action.equals("SaveVoiceMemoMessage")) {
			try {
				parent.setOptionsEnabled(false);

				// selection holds the display line of the picked option. Index 0 is the banner
				// above the cancel line; index 1 is the cancel line below it.
				int focusId = Integer.parseInt(selection);

				//Remove both option lines
				if (index == 0) {
					// The higher line is removed first, so the lower line's number stays valid
					// even if removal shifts later lines.
					parent.removeLine(focusId + 1);
					parent.removeLine(focusId);
				}
				else {
					parent.removeLine(focusId);
					parent.removeLine(focusId - 1);
				}

				parent.optionsHandled(this, action);					
			}
			catch (Exception e) {
				//ignore
			}
			
			// Copied into a final local so the Runnable can read it.
			final int idx = index;
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Index 0 (banner) uploads and index 1 (cancel) discards. This runs on a new
					// thread because stopping and uploading block.
					stopRecording(idx == 0);
				}
	    	});
	
	    	t.start();
		}
	}	

	/**
	 * Process the parse results.
	 * @param parses The vector of results returned from the parser.
	 * @param testOnly If true, nothing is shown and false is returned unless a parse was handled.
	 */
	@Override
	public boolean processParseResults(String command, Vector parses, boolean testOnly) {
		// In testOnly mode, mode starts at -1 and stays there unless a branch handles a parse;
		// success then becomes false and nothing is shown.
		boolean success = true; 

		String message = "I'm sorry can you say that again?";
		String poc = "";
		int mode = modeIdentifier;
		RuleParse parse;
		String nextgname = null;
		
		if (testOnly) {
			mode = -1;
		}
		
		Iterator i = parses.iterator();
		
		parseLoop:
		while (i.hasNext()) {
			parse = (RuleParse) i.next();

			if (!checkRuleParse(parse)) {				
				continue parseLoop;
			}
			
			String ruleName = parse.getRuleName().getSimpleRuleName();  

			String action = (String)parser.getTag("action", parse);
			String responseID = (String)parser.getTag("responseID", parse);
			// A "cancel" tag ends the dialog with response 4. A "select" tag drops the last memo
			// line and shows the previous options again.
			String cancel = (String)parser.getTag("cancel", parse);
			
			if (cancel.equals("cancel")) {
				message = getResponse(modeName + "/" + modeName, 4);

				parser.setFollowUpGrammar(this, null);
										
				mode = 10000;
				poc = command;

				break parseLoop;
			}
			
			else if (cancel.equals("select")) {
				//Forget the last entry and offer other options
				if (memoEntries.size() > 0)
					memoEntries.remove(memoEntries.size() - 1);
				
				String userMsg = getResponse(modeName + "/" + modeName, 7);
				userMsg = userMsg.replace("&type", "this sentence");
				

				parser.setFollowUpGrammar(this, null);
										
				mode = 0;
				
				parent.showCommand(command, 1);
				parent.respond(userMsg, 0);					
																
				// Reuses the parent's last list. The rule name is the action, so a pick returns to
				// listItemSelected under, for example, "getdescription".
				entryOptions = parent.lastOptions;
				parent.optionsPending = true;						
				addTryAgainMsg(entryOptions);
				parent.showOptions(entryOptions, 6, this, ruleName);
					
				poc = "";
				message = "";

				break parseLoop;
			}
			
			// Empty text and "done" fall through to the action checks below. "again" and "try
			// again" drop the last line (response 1), or use response 3 if none exist. Other text
			// is added as a line.
			if (ruleName.equals("getdescription")) {

					String name = (String)parser.getTag("entryDescription", parse);

					if (!name.equals("")) {
						if (!name.toLowerCase().equals("done")) {
							if (name.toLowerCase().equals("again") || name.toLowerCase().equals("try again")) {
								//Forget last and ask for a new one
								if (memoEntries.size() > 0) {
									memoEntries.remove(memoEntries.size() - 1);
									
									message = getResponse(modeName + "/" + responseID, 1);
									
									parser.setFollowUpGrammar(this, detailsClassName);
									parser.setFollowUpEnabled(true);
									mode = modeIdentifier;

								}
								else {
									message = getResponse(modeName + "/" + responseID, 3);
									
									parser.setFollowUpGrammar(this, detailsClassName);
									parser.setFollowUpEnabled(true);
									mode = modeIdentifier;
								}

								nextgname = ruleName;
								poc = command;
								break parseLoop;
							}
							
							name = TextUtils2.cleanEntry(name);

							memoEntries.add(name);
							
							// Text memo: confirm the line and wait for another. A voice memo
							// instead clears follow-up and falls through, so the else branch below
							// starts recording.
							if (isVoice.equals("")) {
								//Just say what we added and ask for next.
								message = name + ". " + getResponse(modeName + "/" + responseID, 2);
								
								parser.setFollowUpGrammar(this, detailsClassName);
								parser.setFollowUpEnabled(true);
								mode = modeIdentifier;
								nextgname = ruleName;
								poc = command;
								break parseLoop;
							}
							else {
								parser.setFollowUpGrammar(this, null);
								nextgname = null;
							}
						}
						else {
							parser.setFollowUpGrammar(this, null);
							nextgname = null;
						}
					}		
			}
			
			// Starts a new memo and resets the collected lines. userId is reset to "" for every
			// memo.
			if (action.equals("CreateMemoEntry")) {
				memoEntries = new ArrayList();

				userId = "";

				isVoice = (String)parser.getTag("isVoice", parse);

				String name = (String)parser.getTag("entryDescription", parse);
				if (!name.equals("")) {
					ArrayList history = parent.recentEntries;
					
					// Each match is a String[] of {display text, value}, split below into
					// entryOptions and entryValues.
					ArrayList matches = getOtherMatches(command, name, history);  //each match is a String[] of option text and value
						
					// Several matches for a text memo bring up a choice list. One match, or a
					// voice memo, uses the spoken description directly.
					if (matches.size() > 1 && isVoice.equals("")) {
						entryOptions = new ArrayList();
						entryValues = new ArrayList();

						Iterator i2 = matches.iterator();
						while (i2.hasNext()) {
							String[] sarray = (String[])i2.next();
							entryOptions.add(sarray[0]);
							entryValues.add(sarray[1]);
						}

						String toneMessage = getResponse(modeName + "/" + responseID, 8);
						
						mode = 0;
						
						parent.showCommand(command, 1);							
						parent.respond(toneMessage, mode);
						
						addTryAgainMsg(entryOptions);
						parent.showOptions(entryOptions, 6, this, action + "Wildcards");
							
						poc = "";
						message = "";

						break parseLoop;
					}
					
					memoEntries.add(TextUtils2.cleanEntry(name));
					if (isVoice.equals("true")) {
						
						parent.showCommand(command, 1);	
						promptAndRecord();

						mode = 0;
						message = "";
						poc = "";
						
						// continue, not break, so any later parses in the vector are still checked
						// and may overwrite message and mode.
						continue parseLoop;
					}
					
					//Upload steps												
					
					message = getResponse(modeName + "/" + responseID, 5);
											
					uploadResult = parent.memoClient.uploadMemo(TextUtils2.joinLines(memoEntries), userId, null, "", null, null);
					
					if (uploadResult.equals("-1")) {
						message = getResponse(modeName + "/" + responseID, 6);
					}
					
					mode = 10000;
					poc = command;

					continue parseLoop;
				}

				// With no description spoken, the user is asked for one: response 12 for voice, 0
				// for text. The getdescription rule is turned on for the answer.
				if (isVoice.equals("true")) {
					message = getResponse(modeName + "/" + responseID, 12);
				}
				else {
					message = getResponse(modeName + "/" + responseID, 0);
				}

				poc = command;

				parser.setFollowUpGrammar(this, detailsClassName);
				parser.setFollowUpEnabled(true);
				mode = modeIdentifier;

				nextgname = "getdescription";		
				
				//Log the request
				logHistory("create a new memo", command);

				continue parseLoop;
			}
			else {
				//If no details entered yet (memo items) then go again
				if (memoEntries.size() == 0) {
					// Memo has no lines yet, so the user is asked again instead of being allowed
					// to finish.
					message = getResponse(modeName + "/" + responseID, 0);

					parser.setFollowUpGrammar(this, detailsClassName);
					parser.setFollowUpEnabled(true);
					mode = modeIdentifier;
					nextgname = "getdescription";
					poc = command;
					continue parseLoop;
				}
				else {
					//User is done as done will bring you here as well
					message = getResponse(modeName + "/" + responseID, 5);

					parser.setFollowUpGrammar(this, null);
											
					// Voice memos are recorded first; the upload then happens in stopRecording
					// together with the audio file.
					if (isVoice.equals("true")) {
						parent.showCommand(command, 1);	
						promptAndRecord();
						
						nextgname = null;
						mode = 0;
						
						message = "";
						poc = "";

						continue parseLoop;
					}
					
					//Upload steps					
					
					uploadResult = parent.memoClient.uploadMemo(TextUtils2.joinLines(memoEntries), userId, null, "", null, null);
					
					if (uploadResult.equals("-1")) {
						message = getResponse(modeName + "/" + responseID, 6);
					}
				}

				mode = 10000;		
				poc = command;
				nextgname = null;

				continue parseLoop;
			}
		}
		
		//Enable the grammar we specified, or disable it.
		
		parser.enableRule(this, nextgname);
		// Leaving no rule named also turns off the follow-up grammar, ending the dialog.
		if (nextgname == null) {
			parser.setFollowUpGrammar(this, null);
		}
		
		if (testOnly && (mode == -1)) {
			success = false;
		}
		else {
			if (!poc.equals("")) {
				parent.showCommand(poc, 1);
			}
			if (!message.equals("")) {
				parent.respond(message, mode);
			}
		}

		return success;
	}
	
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// After a reset, the details grammar stays off until a follow-up turn enables it again.
		detailsGrammar.setEnabled(false);
	}
}

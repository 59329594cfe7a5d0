/*
 * Runs the action for one tap on a tutorial list row, on whatever thread executes it. It splits
 * listType into a step name and optional ">NEWDISPVAL>" and ">NEWVAL>" values, then reads the
 * tapped row's text from the parent screen by its number. A long if/else chain on the step name
 * and option then does the step's work. That work is moving to another step through goToStep,
 * changing a setting in tutorial.currentState and ActivityMain's static flags, speaking a prompt,
 * opening a dialog on the UI thread, or launching a video page with an ACTION_VIEW intent. A step
 * that needs a typed or chosen value opens a dialog when listType carries none and applies the
 * value when it does.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Carries a single tap's data into run(); all fields are set once in the constructor, so each tap
 * needs its own instance.
 */
class TutorialStepRunnable implements Runnable{
	/**
	 * Tutorial whose parent screen, state, parser and step navigation are driven by run(); left
	 * package-visible, unlike the other fields.
	 */
	final TutorialMode tutorial;
	/**
	 * Step name such as "Step8", optionally followed by ">NEWVAL>" and ">NEWDISPVAL>" sections
	 * holding a value picked in a dialog and the text to show for it.
	 */
	private final String listType;
	/**
	 * Row number as text; run() parses it with Integer.parseInt and does nothing at all if that
	 * fails, so a non-numeric value makes the tap a no-op.
	 */
	private final String stepNumber;
	/**
	 * Number of the choice picked within the step; each step branch tests it before it looks at
	 * the row text, so an option match wins over a text match.
	 */
	private final int option;
	/**
	 * Tutorial passed on to the parser's grammar calls and to the dialogs, kept apart from
	 * tutorial, which handles everything else.
	 */
	private final TutorialMode sourceTutorial;

	/**
	 * Only stores its arguments; nothing is checked or parsed until run().
	 */
	TutorialStepRunnable(TutorialMode parentTutorial,
			String pListType, String pStepNumber, int pOption, TutorialMode pSourceTutorial){
		tutorial = parentTutorial;
		listType = pListType;
		stepNumber = pStepNumber;
		option=pOption;
		sourceTutorial=pSourceTutorial;
	}
	/**
	 * Parses listType, fetches the row text, then dispatches on the step name; any exception in
	 * that work is logged with listType and handed to the parent's handleException instead of
	 * escaping the thread.
	 */
	@Override
	public void run() {
		try{
			// Gives this thread a message queue; Looper.prepare throws if the thread already has
			// one, as the main thread does, so that exception is swallowed and the run goes on.
			Looper.prepare();

		}
		catch (Exception e){
			// just skip it
		}
		try{
			// listType may carry a new display value and a new value after the step name
			String s = listType;
			String dispval = "";
			String val = "";
			// The display value is split off first, so it must come last in listType:
			// "Step8>NEWVAL>42>NEWDISPVAL>Age 42" gives dispval "Age 42", then val "42" and s
			// "Step8". The 12 skips the marker's own characters.
			int i = s.indexOf(">NEWDISPVAL>");
			// A marker at index 0 is not taken as a marker, since there would be no step name
			// before it; the string is then left whole.
			if (i > 0){
				dispval = s.substring(i+12);
				s = s.substring(0, i);
			}
			// The 8 skips the ">NEWVAL>" marker, so "Step28>NEWVAL>12345" gives val "12345" and s
			// "Step28".
			i = s.indexOf(">NEWVAL>");
			if (i > 0){
				val = s.substring(i+8);
				s = s.substring(0, i);
			}
			// stepInt doubles as the list row index for getListItem and setListItem calls below.
			int stepInt=0;

			try{
				stepInt = Integer.parseInt(stepNumber);
			}
			catch (Exception ex){
				// A bad row number ends the run silently, before any row is read or any action
				// taken.
				return;
			}

			// The row's current text drives the label tests below (previous, continue, quoted
			// phrase, "Tap") and is written back after a value is applied.
			String stepLine = tutorial.parent.getListItem(stepInt);

			// A null row text skips all dispatch, so nothing happens for a row the parent cannot
			// supply.
			if(stepLine != null){
				String sInstructions = "";
				String sButtonLabel = "";
				// Rows of the form "instructions : button label" are split at the first " : "; a
				// row without it keeps empty instructions and button label.
				int pos = stepLine.indexOf(" : ");
				if (pos >= 0){
					sInstructions = stepLine.substring(0, stepLine.indexOf(" : "));
					sButtonLabel = stepLine.substring(stepLine.indexOf(" : ") + 3);
					// With a display value, the row text becomes the instructions plus the new
					// value, e.g. "Your age : 30" with dispval "42" turns into "Your age : 42".
					// That text is what later setListItem calls write back.
					if (!dispval.equals("")){
						stepLine = sInstructions + " : " + dispval;
					}
				}
				// copies handed to the dialog runnables below
				final String stepName = s;
				final String instructions = sInstructions;
				final String buttonLabel = sButtonLabel;

				// Each branch below matches s exactly, so an unknown step name does nothing;
				// within a step, option tests come first, then the previous and continue labels.
				if(s.equals("Step0")){
					// The list passed to showItemList here holds a single entry, shown from index
					// 0.
					if (option == 0){
						ArrayList<String> steps = new ArrayList<String>();
						steps.add("replace your robotic voice");
						tutorial.parent.showItemList(steps, 0);
					}
					else if (option == 1){
						// Opens the step's video page in whatever app handles ACTION_VIEW for that
						// URI, through the parent's launchIntent.
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("http://www.youtube.com/watch?v=RrV82OSWnbE"));
						tutorial.parent.launchIntent(browserIntent);
					}
					else{
						// Any option other than 0 or 1 moves the tutorial on to step 1.
						tutorial.goToStep(1);
					}
				}
				else if(s.equals("Step1")){
					// Step 1 is a menu: option 0 goes back to step 0, 1 to step 2, 2 to step 3;
					// other options do nothing.
					if (option == 0){
						tutorial.goToStep(0);
					}
					else if (option == 1){
						tutorial.goToStep(2);
					}
					else if (option == 2){
						tutorial.goToStep(3);
					}
				}
				else if(s.equals("Step2")){
					// Any tap on step 2 returns to step 1.
					tutorial.goToStep(1);
				}
				else if(s.equals("Step3")){
					// Options 0 and 1 shrink and grow the font one point at a time, kept within 10
					// to 20.
					if(option == 0){
						int i5 = tutorial.currentState.getInt(TutorialMode.fontSizeLabel);
						// Only shrinks above 10: 11 becomes 10, and a tap at 10 changes nothing
						// and skips the refresh.
						if (i5 > 10){
							i5=i5-1;
							tutorial.currentState.putInt(TutorialMode.fontSizeLabel, i5);
							// The new size goes to both the saved state and the parent's live
							// field; displayChanged is set before refreshDisplay so the refresh is
							// applied.
							tutorial.parent.fontSize = i5;
							tutorial.parent.displayChanged = true;
							tutorial.parent.refreshDisplay();
						}
					}
					else if(option == 1){
						int i5 = tutorial.currentState.getInt(TutorialMode.fontSizeLabel);
						// Only grows below 20: 19 becomes 20, and a tap at 20 changes nothing.
						if (i5 < 20){
							i5++;
							tutorial.currentState.putInt(TutorialMode.fontSizeLabel, i5);
							tutorial.parent.fontSize = i5;
							tutorial.parent.displayChanged = true;
							tutorial.parent.refreshDisplay();
						}
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(2);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(4);
					}
				}
				else if(s.equals("Step4") && ActivityMain.useTextColor){
					if(option == 0){
						tutorial.currentState.putString("MainTextColor", "Blue");
						ActivityMain.blueText = true;
						tutorial.parent.displayChanged = true;
						tutorial.parent.refreshDisplay();
					}
					else if(option == 1){
						tutorial.currentState.putString("MainTextColor", "White");
						ActivityMain.blueText = false;
						tutorial.parent.displayChanged = true;
						tutorial.parent.refreshDisplay();
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(3);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(5);
					}
				}
				else if(s.equals("Step4") && !ActivityMain.useTextColor){
					if(option == 0){
						tutorial.currentState.putString("MainTextBackColor", "Blue");
						ActivityMain.blueBackground = true;
						tutorial.parent.displayChanged = true;
						tutorial.parent.refreshDisplay();
					}
					else if(option == 1){
						tutorial.currentState.putString("MainTextBackColor", "White");
						ActivityMain.blueBackground = false;
						tutorial.parent.displayChanged = true;
						tutorial.parent.refreshDisplay();
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(3);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(5);
					}
				}
				else if(s.equals("Step5")){
					// Option 0 asks for the user's name by voice, option 1 by keyboard; both set
					// pendingAction before prompting so the answer can be matched to this request.
					if(option==0){
						// Input is reset before the grammar and expected response are set up, so
						// the prompt starts from cleared input.
						tutorial.parent.resetInput();
						tutorial.pendingAction="GetName";
						// Response 1 of this step's "modeName/Step5" entry is the spoken question;
						// the keyboard path below uses response 2.
						String messageText=tutorial.getResponse(tutorial.modeName+"/"+s, 1);
						tutorial.parser.loadGrammar(sourceTutorial, TutorialMode.detailsGrammarName);
						tutorial.parser.setExpectedResponse(sourceTutorial, "getanyresponse");
						// The prompt is tied to tutorial.modeIdentifier; the keyboard path passes
						// 0 there instead.
						tutorial.parent.promptSpeech(messageText, tutorial.modeIdentifier, 1);
					}
					else if(option==1){
						tutorial.parent.resetInput();
						// The Toast is built and shown through runOnUiThread, since this code runs
						// off the UI thread.
						tutorial.parent.runOnUiThread(new Runnable () {
							public void run() {
								Toast.makeText(tutorial.parent, "Please type the answer below. You can use any keyboard you like. "
										+		"Later, you could come back and use Eva's keyboard..."
										+		"All it takes is a tap on the microphone!.", Toast.LENGTH_LONG).show();
							}
						});
						// Marks the answer as coming from the keyboard, the same grammar and
						// expected response as the voice path being loaded next.
						tutorial.pendingAction="GetNameKeyboard";
						String messageText=tutorial.getResponse(tutorial.modeName+"/"+s, 2);
						tutorial.parser.loadGrammar(sourceTutorial, TutorialMode.detailsGrammarName);
						tutorial.parser.setExpectedResponse(sourceTutorial, "getanyresponse");
						tutorial.parent.promptSpeech(messageText, 0, 1);
					}
					else if(stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(4);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(6);
					}
				}
				else if (s.equals("Step6")){
					// Rows starting "Tap" are turned into a spoken phrase: "Tap to say 'hello'"
					// becomes "Say 'hello'". Only the exact "Tap to say " prefix is removed.
					if (stepLine.startsWith("Tap")){
						stepLine = "Say " + stepLine.replace("Tap to say ", "");
						// The static tutorialRunning flag is raised before the phrase is prompted;
						// many of the spoken-phrase steps below do the same, while steps 29 to 34
						// and 39 to 54 leave it as it is.
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10009, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(5);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(7);
					}
				}
				else if (s.equals("Step7")){
					// A row starting with a quote holds a phrase to try; "Say " is put in front
					// and the result is passed to promptSpeech with this step's code.
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10009, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(6);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(8);
					}

				}
				else if(s.equals("Step8")){
					// Option 0 collects the age: with no value in listType a dialog opens, and
					// with one the value is stored and the row text is written back.
					if(option==0){
						// An empty val means no ">NEWVAL>" section came with this tap.
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									// Widgets are created inside the UI-thread runnable, so the
									// EditText and dialog belong to the UI thread.
									final EditText editText1=new EditText(tutorial.parent);
									editText1.setHint("Type it here.");
									editText1.setSingleLine();

									// The step name, row number, option, instructions and button
									// label go to the dialog along with sourceTutorial, so the
									// answer can be tied back to this row.
									tutorial.parent.showTextEditDialogAnyCase(
											tutorial.parent, 
											"Age",
											"What is your age?\n\nNOTE: this must be a number or Eva will fail the step. \n\n"
											+		"You can use Eva's keyboard or any other that's handy.",
											editText1, 
											sourceTutorial,
											stepName,
											stepNumber,
											option,
											instructions,
											buttonLabel);
								}});
						}
						else{
							// The age is saved in the tutorial state, the profile is updated, and
							// the row is rewritten with the text built from dispval.
							tutorial.currentState.setAge(val);
							tutorial.parent.updateProfile();
							// Without a display value this writes the row's unchanged text back.
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(7);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(9);
					}
				}
				else if (s.equals("Step9")){
					// Steps with only navigation rows move one step back or forward; any other tap
					// does nothing.
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(8);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(10);
					}
				}
				else if (s.equals("Step10")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10011, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(9);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(11);
					}
				}
				else if (s.equals("Step11")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10011, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(10);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(12);
					}
				}
				else if (s.equals("Step12")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						// The third value passed to promptSpeech is 1 in every call in this
						// method.
						tutorial.parent.promptSpeech(stepLine, 10033, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(11);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(13);
					}
				}
				else if (s.equals("Step13")){
					// Option 0 opens this step's video; other rows fall through to the phrase and
					// navigation tests.
					String url = "http://www.youtube.com/watch?v=haxyGb7yPXs";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10011, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(12);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(14);
					}
				}
				else if (s.equals("Step14")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10030, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(13);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(15);
					}
				}
				else if (s.equals("Step15")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10027, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(14);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(16);
					}
				}
				else if (s.equals("Step16")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(15);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(17);
					}
				}
				else if (s.equals("Step17")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(16);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(18);
					}
				}
				else if (s.equals("Step18")){
					// Step 18 only moves between steps 17 and 19.
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(17);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(19);
					}
				}
				else if (s.equals("Step19")){
					// The two calendar choices sit on adjacent rows, option 0 above option 1;
					// whichever is chosen gets "(default)" in its label and the other loses it.
					if (option == 0){
						// Option 0 rewrites the tapped row and the row below it.
						tutorial.parent.setListItem(stepInt, "Announce Calendar Event Reminders (default)");
						tutorial.parent.setListItem(stepInt+1, "Do not announce Calendar Event Reminders");
						tutorial.currentState.putString("SpeakCalendarAlarms", "On");
						// The setting is stored first, then the parent applies the calendar
						// settings.
						tutorial.parent.applyCalendarSettings();
					}
					else if (option == 1){
						// Option 1 rewrites the row above and the tapped row, keeping the same two
						// labels as option 0 in the same order.
						tutorial.parent.setListItem(stepInt-1, "Announce Calendar Event Reminders");
						tutorial.parent.setListItem(stepInt, "Do not announce Calendar Event Reminders (default)");
						tutorial.currentState.putString("SpeakCalendarAlarms", "Off");
						tutorial.parent.applyCalendarSettings();
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(18);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(20);
					}
				}
				else if (s.equals("Step20")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(19);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(21);
					}
				}
				else if (s.equals("Step21")){
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(20);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(22);
					}
				}
				else if (s.equals("Step22")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(21);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(23);
					}
				}
				else if (s.equals("Step23")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10014, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(22);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(24);
					}
				}
				else if (s.equals("Step24")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10014, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(23);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(25);
					}
				}
				else if (s.equals("Step25")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(24);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(26);
					}
				}
				else if (s.equals("Step26")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10019, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(25);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(27);
					}
				}
				else if (s.equals("Step27")){
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(26);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(28);
					}
				}
				else if (s.equals("Step28")){
					if (option==0){
						// Same flow as the age step, but the zip code dialog is called without the
						// button label.
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									final EditText editText1=new EditText(tutorial.parent);
									editText1.setHint("Type it here.");
									editText1.setSingleLine();

									// showTextEditDialog takes one argument fewer here than the
									// wake-up phrase dialogs further down, which also pass
									// buttonLabel.
									tutorial.parent.showTextEditDialog(
											tutorial.parent, 
											"Zip Code",
											"What is your 5 digit Zip Code?\n\nNOTE: this must be in 5 digit format or Eva will fail the step. \n\n"
											+		"You can use Eva's keyboard or any other that's handy.",
											editText1, 
											sourceTutorial,
											stepName,
											stepNumber,
											option,
											instructions);
								}});
						}
						else{
							// The zip code is kept through TextUtil rather than
							// tutorial.currentState.
							TextUtil.setZipCode(val);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(27);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(29);
					}
				}
				else if (s.equals("Step29")){
					// This step prompts the phrase without touching TutorialMode.tutorialRunning.
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10008, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(28);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(30);
					}
				}
				else if (s.equals("Step30")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10008, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(29);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(31);
					}
				}
				else if (s.equals("Step31")){
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(30);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(32);
					}
				}
				else if (s.equals("Step32")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10017, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(31);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(33);
					}
				}
				else if (s.equals("Step33")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10017, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(32);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(34);
					}
				}
				else if (s.equals("Step34")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10017, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(33);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(35);
					}
				}
				else if (s.equals("Step35")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						// Step 35 also sets tutorial.stepDone before prompting.
						tutorial.stepDone=true;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10026, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(34);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(36);
					}
				}
				else if (s.equals("Step36")){
					if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(35);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(37);
					}
				}
				else if (s.equals("Step37")){
					// Option 0 opens the video; a quoted row is spoken; otherwise the previous and
					// continue labels navigate.
					String url = "http://www.youtube.com/watch?v=j_VR_2YAsCA";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10026, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(36);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(38);
					}
				}
				else if (s.equals("Step38")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10026, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(37);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(39);
					}
				}
				else if (s.equals("Step39")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10025, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(38);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(40);
					}
				}
				else if (s.equals("Step40")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10015, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(39);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(41);
					}
				}
				else if (s.equals("Step41")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10032, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(40);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(42);
					}
				}
				else if (s.equals("Step42")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10008, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(41);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(43);
					}
				}
				else if (s.equals("Step43")){
					String url = "http://www.youtube.com/watch?v=5yfI-62eD-E";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10033, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(42);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(44);
					}
				}
				else if (s.equals("Step44")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10007, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(43);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(45);
					}
				}
				else if (s.equals("Step45")){
					// Options 0 and 1 each open a different video page; all other rows only
					// navigate.
					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("http://www.youtube.com/watch?v=rB5831dyWVg"));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==1){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse("http://www.youtube.com/watch?v=vXSIZ7Dg1Qo"));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(44);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(46);
					}
				}
				else if (s.equals("Step46")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						TutorialMode.tutorialRunning=true;
						tutorial.parent.promptSpeech(stepLine, 10004, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(45);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(47);
					}
				}
				else if (s.equals("Step47")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10003, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(46);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(48);
					}
				}
				else if (s.equals("Step48")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10016, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(47);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(49);
					}
				}
				else if (s.equals("Step49")){
					// Option 0 sets text normalisation through an On/Off/Cancel choice dialog
					// whose default is "On".
					if (option==0){
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									ArrayList<String> dictItems = new ArrayList<String>();
									dictItems.add("On");
									dictItems.add("Off");
									dictItems.add("Cancel");
									String defaultValue = "On";
									tutorial.parent.showChoiceDialog(dictItems, "Normalize your text?", defaultValue, sourceTutorial, stepName, stepNumber, option, instructions, buttonLabel);
								}});
						}
						else{
							// Only the exact value "On" turns normalisation on; "Off" or any other
							// value turns it off. The flag goes to both the saved state and the
							// parent.
							boolean bNormalize = (val.equals("On"));
							tutorial.currentState.setNormalizeText(bNormalize);
							tutorial.parent.setNormalizeText(bNormalize);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (option==1){
						// Option 1 sets the level for shortening the home address, chosen from "0"
						// to "10".
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									ArrayList<String> dictItems = new ArrayList<String>();
									dictItems.add("0");
									dictItems.add("1");
									dictItems.add("2");
									dictItems.add("3");
									dictItems.add("4");
									dictItems.add("5");
									dictItems.add("6");
									dictItems.add("7");
									dictItems.add("8");
									dictItems.add("9");
									dictItems.add("10");
									// The default shown in the dialog is "3".
									String defaultValue = "3";
									tutorial.parent.showChoiceDialog(dictItems, "When do I shorten your home address?", defaultValue, sourceTutorial, stepName, stepNumber, option, instructions, buttonLabel);
								}});
						}
						else{
							// A value that is not a number makes parseInt throw; the outer catch
							// then logs listType and calls handleException, and no level or row is
							// changed.
							int i3 = Integer.parseInt(val);
							tutorial.parent.setShortenLevel(i3);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(48);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(50);
					}
				}
				else if (s.equals("Step50")){
					String url = "http://www.youtube.com/watch?v=KAVxN1Gy4q8";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10023, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(49);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(51);
					}
				}
				else if (s.equals("Step51")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10005, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(50);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(52);
					}
				}
				else if (s.equals("Step52")){
					if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10016, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(51);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(53);
					}
				}
				else if (s.equals("Step53")){
					String url = "http://www.youtube.com/watch?v=mci0r3O5E3g";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10003, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(52);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(54);
					}
				}
				else if (s.equals("Step54")){
					String url = "http://www.youtube.com/watch?v=97YRiHsCTNo";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==1){
						// Option 1 asks for a new wake-up phrase by reply: it takes the
						// "Settings/ChangeWakeUpPhrase" response and uses the profile menu's
						// grammar and expected response rather than this tutorial's.
						String messageText=tutorial.getResponse("Settings/ChangeWakeUpPhrase", 0);
						// The third argument true is passed to addGrammar, which adds the grammar
						// here instead of loading it as the other steps do.
						tutorial.parser.addGrammar(tutorial.parent.profileMenu, ProfileMenu.GET_NEW_PHRASE_NAME, true);
						tutorial.parser.setExpectedResponse(tutorial.parent.profileMenu, "getnewwakeupphrase");
						tutorial.parent.promptReply(messageText, 10003);
					}
					else if (option==2){
						// Options 2 and 3 collect free text by dialog and store it as
						// "DisplayWakePhrase" and "DisplayWakeWords".
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									final EditText editText1=new EditText(tutorial.parent);
									editText1.setHint("Type it here.");
									editText1.setSingleLine();

									tutorial.parent.showTextEditDialog(
											tutorial.parent, 
											"Wake Up Phrase",
											"What would you like to see when your wake up text appears?\n\nNOTE: When defining the text below, do not type in the phrase that normally appears in the screen. \n\n"
											+		"You can use Eva's keyboard or any other that's handy.",
											editText1, 
											sourceTutorial,
											stepName,
											stepNumber,
											option,
											instructions,
											buttonLabel);
								}});
						}
						else{
							// The typed text is stored as given, with no check on its content.
							tutorial.currentState.putString("DisplayWakePhrase", val);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (option==3){
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									final EditText editText1=new EditText(tutorial.parent);
									editText1.setHint("Type it here.");
									editText1.setSingleLine();

									tutorial.parent.showTextEditDialog(
											tutorial.parent, 
											"Display Text",
											"What text would you like to see when your wake word hears a valid command?\n\nNOTE: When defining the text below, do not type in 'OK', 'Guten', or 'Das Phone'. These words are part of Eva's normal response! \n\n"
											+		"You can use Eva's keyboard or any other that's handy.",
											editText1, 
											sourceTutorial,
											stepName,
											stepNumber,
											option,
											instructions,
											buttonLabel);
								}});
						}
						else{
							// Same pattern as option 2, stored under a different key.
							tutorial.currentState.putString("DisplayWakeWords", val);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (stepLine.startsWith("'")){
						stepLine = "Say " + stepLine;
						tutorial.parent.promptSpeech(stepLine, 10003, 1);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(53);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(55);
					}
				}
				else if (s.equals("Step55")){
					String url = "http://www.youtube.com/watch?v=k5qSzZKCn1c";

					if (option==0){
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(54);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						// Step 56 is only reached on API level 16 or higher; older devices skip
						// from 55 straight to 57.
						if (Build.VERSION.SDK_INT >= 16){
							tutorial.goToStep(56);
						}
						else{
							tutorial.goToStep(57);
						}
					}
				}
				else if (s.equals("Step56")){
					// Each option of step 56 opens an On/Off style choice dialog when no value
					// came in, and otherwise stores the value and updates a static ActivityMain
					// flag.
					if (option==0){
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									ArrayList<String> dictItems = new ArrayList<String>();
									dictItems.add("On");
									dictItems.add("Off");
									dictItems.add("Cancel");
									String defaultValue = "On";
									tutorial.parent.showChoiceDialog(dictItems, "Use Background Voice Recognition?", defaultValue, sourceTutorial, stepName, stepNumber, option, instructions, buttonLabel);

								}});
						}
						else{
							tutorial.currentState.putString("UseVoiceRecBeep", val);
							// The static flag becomes true only for the exact value "On".
							ActivityMain.useVoiceRecBeep = (val.equals("On"));
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (option==1){
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									ArrayList<String> dictItems = new ArrayList<String>();
									dictItems.add("On");
									dictItems.add("Off");
									dictItems.add("Cancel");
									String defaultValue = "On";
									tutorial.parent.showChoiceDialog(dictItems, "Play a beep when using background voice recognition?", defaultValue, sourceTutorial, stepName, stepNumber, option, instructions, buttonLabel);
								}});
						}
						else{
							tutorial.currentState.putString("SpeakBeepSound", val);
							ActivityMain.speakBeepSound = (val.equals("On"));
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (option==2){
						if(val.equals("")){
							tutorial.parent.runOnUiThread(new Runnable () {
								public void run() {
									ArrayList<String> dictItems = new ArrayList<String>();
									dictItems.add("Low (default)");
									dictItems.add("Normal");
									dictItems.add("High (loudest)");
									dictItems.add("Cancel");
									String defaultValue = "Low (default)";
									tutorial.parent.showChoiceDialog(dictItems, "Set the beep volume:", defaultValue, sourceTutorial, stepName, stepNumber, option, instructions, buttonLabel);
								}});
						}
						else{
							tutorial.currentState.putString("SpeakBeepVolume", val);
							// The volume label is stored as text, and TextUtil.parseBeepVolume
							// turns it into the value held in ActivityMain.beepVolume.
							ActivityMain.beepVolume = TextUtil.parseBeepVolume(val);
							tutorial.parent.setListItem(stepInt, stepLine);
						}
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						tutorial.goToStep(55);
					}
					else if (stepLine.startsWith(TutorialMode.continueLabel)){
						tutorial.goToStep(57);
					}
				}
				else if (s.equals("EndTutorial")){
					// Options 0 to 5 each open their own video page; the previous row goes back to
					// step 56 or 55, following the same API-level rule as step 55.
					String url = "";
					if (option==0){
						url="http://www.youtube.com/user/ExampleChannel/videos";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==1){
						url="http://www.youtube.com/watch?v=PV7-fLuunQg";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==2){
						url="http://www.youtube.com/watch?v=IXOQpBjU8sI";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==3){
						url="http://www.youtube.com/watch?v=Eh_0OjtvgeE";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==4){
						url="http://www.youtube.com/watch?v=XvZL-khUW_M";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (option==5){
						url="http://www.youtube.com/watch?v=cxbZiuRwmAs";
						Intent browserIntent = new Intent();
						browserIntent.setAction(Intent.ACTION_VIEW);
						browserIntent.setData(Uri.parse(url));
						tutorial.parent.launchIntent(browserIntent);
					}
					else if (stepLine.equals(TutorialMode.previousLabel)){
						// Mirrors the forward jump from step 55, so going back never lands on step
						// 56 on a device below API level 16.
						if (Build.VERSION.SDK_INT >= 16){
							tutorial.goToStep(56);
						}
						else{
							tutorial.goToStep(55);
						}
					}
				}
				else if (s.equals("GetName")){
					// The option indexes tutorial.matchedNames: the last entry moves on to step 6.
					// With four entries, option 3 moves on, option 2 asks again, and 0 or 1 picks
					// that name.
					if (option == tutorial.matchedNames.size()-1){
						tutorial.goToStep(6);
					}
					// The second-to-last entry asks for the name again by speech and sets
					// pendingAction to "GetName".
					else if (option == tutorial.matchedNames.size()-2){
						tutorial.parent.resetInput();
						String messageText=tutorial.getResponse(tutorial.modeName+"/"+"Step5", 1);
						tutorial.parser.loadGrammar(sourceTutorial, TutorialMode.detailsGrammarName);
						tutorial.parser.setExpectedResponse(sourceTutorial, "getanyresponse");
						tutorial.pendingAction=s;
						tutorial.parent.promptSpeech(messageText, tutorial.modeIdentifier, 1);
					}
					else{
						// Any earlier entry is taken as the user's name.
						tutorial.currentState.setUserName(tutorial.matchedNames.get(option));
						// Step 5 is refreshed, not left, after a name is chosen.
						tutorial.refreshStep(5);
					}
				}
			}
		}
		catch (Exception ex) {
			// The log line names listType so the failing step and value can be traced.
			tutorial.println("Exception occurred in Tutorial. listType:" + listType);
			tutorial.parent.handleException(ex);
		}

	}
}

/*
 * Runs the car voice mode's page: it sets the text size and icons of the page buttons, acts on
 * taps for the car, music and call categories, and lets the user bind customizable Custom and Fav
 * buttons to a voice command, shortcut, application or speed monitor. A tap reaches
 * handleCategoryClick, and an unassigned button opens showButtonTypeMenu, whose chosen row comes
 * back through listItemSelected. The voice path then continues through handleClick,
 * processParseResults and two more listItemSelected rounds before saveButtonSettings stores the
 * result. Button names and commands live in parent.db under "ToggleButtonName:" and
 * "ToggleButtonCmd:" plus the tag, and a command starting "MON:" ties the button to a
 * SpeedListener in pendingActions that refreshButtonActions registers with the speed monitor. The
 * assignment in progress is held in fields shared across these calls, so one assignment must
 * finish before another starts.
 */
package com.mellano.voicerec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Work that polls or sleeps is moved onto new threads, and view updates are posted with
 * parent.runOnUiThread, so the calling thread is not held up by them.
 */
public class CarMode extends VoiceModeHandler { 

	int flag;
	static DisplayMetrics displayMetrics;
	float scale;
	
	/**
	 * Phrases currently offered in the choice list. processParseResults fills it from the
	 * recognized phrases and passes it to addTryAgainMsg before showing it, and listItemSelected
	 * indexes into it, treating index size()-1 as the try-again entry. It stays null until the
	 * first GetNewCommand or GetNewCommandName parse is handled.
	 */
	private ArrayList listItems;

	/**
	 * On-demand grammar loaded by the VoiceHost constructor. It stays null if loading failed or
	 * the other constructor was used, which is why resetGrammarsRemote checks it first.
	 */
	RuleGrammar grammar;
	/**
	 * Name under which the assignment grammar is added to and removed from the parser while a
	 * voice command is being bound to a button.
	 */
	static String grammarName = "com.mellano.GetNewCommandName";
	/**
	 * Buttons seen by styleButton, keyed by tag for customizable buttons and by fixed names such
	 * as "PlayMusic" for toggles. saveButtonSettings finds the button to restyle here, so a button
	 * must have been styled once before its settings are saved.
	 */
	Hashtable namedButtons = new Hashtable();
	/**
	 * State of the voice assignment in progress. The tag and voice name come from handleClick, the
	 * command from the GetNewCommand list choice and the name from the GetNewCommandName choice,
	 * and saveButtonSettings writes all of them together.
	 */
	String currentButtonTag = "";
	String currentVoiceName = "";
	String currentCommandText = "";
	String currentNameText = "";
	/**
	 * Created on first use in handleCategoryClick and reused for later shortcut lookups.
	 */
	ShortcutDatabase buttonDb;
	/**
	 * One SpeedListener per button that has a monitor action. addButtonAction fills it,
	 * removeButtonAction takes entries out, and refreshButtonActions registers or unregisters each
	 * entry with the speed monitor.
	 */
	Hashtable pendingActions = new Hashtable();
	/**
	 * Button and category captured by showButtonTypeMenu. listItemSelected acts on them when the
	 * user picks a menu row or finishes an assignment, so they always refer to the most recently
	 * opened menu.
	 */
	Button currentButton;
	String pendingCommand;
	String pendingLabel;
	/**
	 * Text size in pixels of the first Button styled, and zero until then; every later size is
	 * scaled from it.
	 */
	float baseTextSize;

	/**
	 * Registers this mode with the recognition manager and subscribes to music broadcasts. It does
	 * not load the on-demand grammar, so grammar stays null on this path.
	 */
	public CarMode(ActivityMain parent, RecognitionManager rm) {
		super(parent, rm);
		// Identifier this mode passes to parent.speak along with its own prompts.
		this.modeIdentifier = 10029;
		modeName = "Car";
		rm.registerMode(this);
		registerReceivers();
	}

	/**
	 * Loads the on-demand grammar for this mode, but unlike the other constructor it neither
	 * registers with the manager nor subscribes to broadcasts.
	 */
	public CarMode(VoiceHost parent, RecognitionManager rm) {
		super(parent, rm);
		this.modeIdentifier = 10029;
		modeName = "Car";
		//Load the onDemand grammar
		try {
			// The path resolves to "Car/GetNewCommandName.jsgf". Any exception, including a
			// missing file, is logged and leaves grammar null.
			grammar = rm.loadGrammarFile(modeName+"/"+"GetNewCommandName.jsgf", this);
			
			//disable the grammar until we need it
			grammar.setEnabled(false);
			//add the grammar to ruleGrammars
			ruleGrammars.add(grammar);
		} catch (Exception e) {
			parent.logMessage("Failed to load grammar: "+modeName + ".jsgf");
			parent.logException(e);
		}

	}
	/**
	 * Restricts a broadcast to the package of the chosen player. Any other value, including
	 * "Default", leaves the intent open to every receiver. pkg must not be null, so every caller
	 * checks the setting for null first.
	 */
	private void setPlayerPackage(Intent intent, String pkg) {
		if (pkg.equals("GoogleMusic")) {
			intent.setPackage("com.google.android.music");
		} else if (pkg.equals("Pandora")) {
			intent.setPackage("com.pandora.android");
		} else if (pkg.equals("Spotify")) {
			intent.setPackage("com.spotify.mobile.android.ui");
		} else if (pkg.equals("Poweramp")) {
			intent.setPackage("com.maxmpz.audioplayer");
		}
	}

	/**
	 * Runs a monitor command for a button on a new thread through
	 * ActivityMain.instance.runMonitorCommand. A null name still goes ahead after
	 * showMessage(null) is called.
	 */
	private void runButtonCommand(Button button, String name) {
		if (name == null) {
			parent.showMessage(null);
		}
		final Button thisButton = button;
		final String intentName = name;
		new Thread(new Runnable () {
			public void run() {
				ActivityMain.instance.runMonitorCommand(intentName, thisButton);
			}
		}).start();
	}
	/**
	 * Takes the button's listener out of pendingActions, then polls every 500 ms until the speed
	 * monitor exists before unregistering it. Because of this wait it blocks its caller and
	 * belongs on a worker thread.
	 */
	private void removeButtonAction(Button button) {
		SpeedListener cba = (SpeedListener)pendingActions.remove(button);
		// wait until the speed monitor is available
		while (ActivityMain.instance == null || ActivityMain.instance.speedMonitor == null) {
			try { java.lang.Thread.sleep(500); } catch (Exception e) {}
		}
		if (cba != null) {
			ActivityMain.instance.speedMonitor.removeUpdates(cba);
		}
	}
	/**
	 * The first call for a button creates a SpeedListener and waits on the same 500 ms poll as
	 * removeButtonAction, which is why startButtonAction calls it from a new thread. Later calls
	 * only reset the stored listener's view. It does not register the listener itself:
	 * setModeIndex(0) shows the first page and calls refreshButtonActions, which does.
	 */
	private void addButtonAction(Button button, String text) {
		SpeedListener cba = (SpeedListener)pendingActions.get(button);
		if (cba == null) {
			cba  = new SpeedListener(this, button, text, "SPEED");
			pendingActions.put(button, cba);
			while (ActivityMain.instance == null || ActivityMain.instance.speedMonitor == null) {
				try { java.lang.Thread.sleep(500); } catch (Exception e) {}
			}

		} else {
			cba.resetView();
		}

		setModeIndex(0);
	}

	/**
	 * Refreshes the built-in player after a play/pause tap. With swapMusic set, recognition is
	 * paused first and is resumed here only when there is no mediaService. The media work runs on
	 * a new thread, and the label update is posted back to the UI thread.
	 */
	private void updateMusicState(boolean swapMusic) {
		if (swapMusic) {
			parent.pauseRecognition();
		}
		if (parent.mediaService != null) {
			new Thread(new Runnable() {
				public void run() {
					parent.mediaService.setPlayState(0);
					parent.mediaService.refresh();
					// When wake listening was paused for music, the method waits 200 ms before it
					// reseeds the music files.
					if (ActivityMain.wakePausedForMusic) {
						try {
							Thread.sleep(200);
						} catch (Exception e) {}
					}
					parent.musicPlayer.seedMusicFiles();
					String song = parent.musicPlayer.getCurrentSong();
					// The start song is updated and WakePhrase cleared only when the current song
					// differs from the stored one; a null song leaves both unchanged.
					String lastSong = currentState.getString("StartSong");
					if (song != null && !song.equals(lastSong)) {
						currentState.putString("StartSong", song);
						currentState.putString("WakePhrase", "");
					}
					parent.runOnUiThread(new Runnable() {
						public void run() {
							TextView tv = (TextView)findViewById(ResourceIds.musicText);
							// The status text appears only when wake-up mode and keep-awake are
							// both on; otherwise the label is blanked.
							if (ActivityMain.wakeUpMode && tv != null && ActivityMain.keepAwakeCar) {
								String musicStatus = parent.mediaService.getStatusText();
								tv.setText(musicStatus);
							} else if (tv != null) {
								tv.setText("");
							}
						}
					});
				}
			}).start();
		} else {
			if (swapMusic) {
				parent.resumeRecognition();
			}
		}
	}
	/**
	 * Re-evaluates every stored listener. A listener gets updates from the speed monitor only
	 * while its unit equals the current song, music is playing and GPS is enabled, and is removed
	 * otherwise. When listeners are stored, ActivityMain.instance and its speedMonitor must
	 * already exist; when none are stored, nothing is touched.
	 */
	private void refreshButtonActions() {
		boolean isPlaying = parent.isMusicPlaying();
		String song = parent.getCurrentSong();
		Enumeration e = pendingActions.elements();
		while (e.hasMoreElements()) {
			SpeedListener cba = (SpeedListener)e.nextElement();
			if (cba.unit != null && cba.unit.equals(song) && isPlaying == true && ActivityMain.gpsEnabled) {
				ActivityMain.instance.speedMonitor.requestUpdates(1000, (float)0.0, cba);
					
			} else {
				ActivityMain.instance.speedMonitor.removeUpdates(cba);
			}
		}
	}
	/**
	 * Subscribes one receiver to the music actions it handles. Android drops every filter of a
	 * receiver in a single unregisterReceiver call, so unregisterReceivers needs only one call.
	 */
	private void registerReceivers() {
		parent.registerReceiver(playStateReceiver, new IntentFilter("com.mellano.music.playstatechanged"));
		parent.registerReceiver(playStateReceiver, new IntentFilter("com.mellano.music.modechanged"));
		parent.registerReceiver(playStateReceiver, new IntentFilter("com.android.music.playstatechanged"));
		parent.registerReceiver(playStateReceiver, new IntentFilter("com.mellano.music.playstatechanged"));
	
	}
	/**
	 * Posts to the UI thread. Each overlay button shows its on or off image according to
	 * wakeUpMode and keepAwakeCar, missing views are skipped, and the speed listeners are
	 * re-evaluated at the end.
	 */
	public void refreshUi() {
		parent.runOnUiThread(new Runnable() {
			public void run() {
				if (ActivityMain.wakeUpMode == true) {

					ImageButton wakeButton = (ImageButton)CarMode.this.findViewById(ResourceIds.wakeOverlayButton);		
					if (wakeButton != null)
						wakeButton.setImageResource(ResourceIds.wake_overlay);

				} else {
					ImageButton wakeButton = (ImageButton)CarMode.this.findViewById(ResourceIds.wakeOverlayButton);
					if (wakeButton != null)
						wakeButton.setImageResource(ResourceIds.wake_overlay_off);

				}
				if (ActivityMain.keepAwakeCar == true) {
					ImageButton awakeButton = (ImageButton)CarMode.this.findViewById(ResourceIds.awakeOverlayButton);
					if (awakeButton != null)
						awakeButton.setImageResource(ResourceIds.awake_overlay);

				} else {
					ImageButton awakeButton = (ImageButton)CarMode.this.findViewById(ResourceIds.awakeOverlayButton);
					if (awakeButton != null)
						awakeButton.setImageResource(ResourceIds.awake_overlay_off);

				}

				CarMode.this.refreshButtonActions();
			}
		});
	}
	/**
	 * index picks the page title from CarModePagerAdapter.pageTitles, so it must be in range. The
	 * listeners are re-evaluated after the page switch.
	 */
	public void setModeIndex(int index) {
		parent.showPage(CarModePagerAdapter.pageTitles[(int)index], false);
		refreshButtonActions();
	}
	/**
	 * Restyles a view as type 1 on the UI thread with no command, which makes a customizable
	 * button reload its name and icon.
	 */
	public void  refreshView(View view) {
		final View thisButton = view;
		parent.runOnUiThread(new Runnable() {
			public void run() {
				styleButton(thisButton, 1, null);
			}
		});

	}
	/**
	 * Sets a button's text size and its icon from its tag. Fixed toggles take their icon state
	 * from the matching flag, and some are recorded in namedButtons. Customizable tags are
	 * restyled only for type 1 or 2, so type 0, which is used after a toggle, changes only their
	 * text size.
	 */
	public void styleButton(View v, int type, String command) {
		String tag = "";
		if (v instanceof Button) {
			Button button = (Button)v;
			tag = (String)button.getTag();
			// The first Button styled supplies baseTextSize as it stands, and later calls reset
			// the appearance before sizing. The size is baseTextSize × textScale / 10 px,
			// truncated: a 40 px base with textScale 15 gives 60 px. Scaling from the base rather
			// than from the current size keeps repeated styling from growing the text.
			if (baseTextSize != 0) {
				button.setTextAppearance(parent, ResourceIds.buttonTextStyle);
			} else {
				baseTextSize = button.getTextSize();
			}
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((baseTextSize * ActivityMain.instance.textScale) / 10.0f));
		}
		// Tags beginning "Menu" get an off-state icon, placed on the left when layoutMode is 1 and
		// on top otherwise. "CarMenu3", "WakeMenu6" and "CustomMenu…" do not begin with "Menu", so
		// they fall through to later branches.
		if (tag.startsWith("Menu")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, false, -1);
			if (ActivityMain.layoutMode == 1) {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);			
			} else {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
			}
		} else if (tag.equals("CarMenu3")) {
			Button button = (Button)v;
			// The icon shows whether car mode is on.
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, parent.isCarModeOn(), -1);
			if (ActivityMain.layoutMode == 1) {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);			
			} else {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
			}

		} else if (tag.equals("WakeMenu6")) {
			Button button = (Button)v;
			// The icon shows whether wake-up mode is on.
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, ActivityMain.wakeUpMode, -1);
			if (ActivityMain.layoutMode == 1) {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);			
			} else {
				if (button != null && icon != null)
					button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
			}
		} else if (tag.equals("carButton1")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, parent.isCarModeOn(), 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
		} else if (tag.equals("carButton2")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, ActivityMain.wakeUpMode, 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);		
			// This button is recorded under the fixed name "WakePhrase" rather than its tag.
			namedButtons.put("WakePhrase", button);
		} else if (tag.equals("carButton4")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, ActivityMain.keepAwakeCar, 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
		} else if (tag.equals("musicButton1")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, parent.musicPlayer.isPlaying(), 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			namedButtons.put("PlayMusic", button);
		} else if (tag.equals("musicButton5")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, parent.musicPlayer.getShuffleMode() == 1, 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
			namedButtons.put("ShuffleMusic", button);
		} else if (tag.equals("musicButton6")) {
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, parent.musicPlayer.getRepeatMode() == 2, 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
			namedButtons.put("RepeatMusic", button);

		} else if (!tag.startsWith("car") && !tag.startsWith("calls") && !tag.startsWith("music")) {
			if (type == 1 || type == 2) {
				int textPadding = 0;
				// CustomMenu tags pass -1 to loadIcon and, in layoutMode 1, get their icon on the
				// left.
				if (tag.startsWith("CustomMenu")) {
					textPadding = -1;
				}
				Button button = (Button)v;
				String name = parent.db.getString("ToggleButtonName:"+tag);
				// When no name is stored, four CustomMenu tags are seeded with a default name and
				// command. These are written back so later reads find them; any other tag keeps a
				// null name.
				if (name == null) {
					if (tag.equals("CustomMenu5")) {
						name = "Tutorial";
						parent.db.putString("ToggleButtonName:"+tag,"Tutorial");
						parent.db.putString("ToggleButtonCmd:"+tag,"tutorial");
						
					}
					if (tag.equals("CustomMenu7")) {
						name = "Default";
						parent.db.putString("ToggleButtonName:"+tag,"Default");
						parent.db.putString("ToggleButtonCmd:"+tag,"activate default profile");
						

					}					
					if (tag.equals("CustomMenu8")) {
						name = "Home";
						parent.db.putString("ToggleButtonName:"+tag,"Home");
						parent.db.putString("ToggleButtonCmd:"+tag,"activate home profile");
					
					}
					if (tag.equals("CustomMenu9")) {
						name = "Work";
						parent.db.putString("ToggleButtonName:"+tag,"Work");
						parent.db.putString("ToggleButtonCmd:"+tag,"activate work profile");
						
					}
				}
				// Exactly one shortcut row keyed to the tag means the button is bound to a
				// shortcut: its name comes from column 13 and its icon from columns 9 to 11. Zero
				// or several rows fall back to the stored name.
				ShortcutDatabase db = new ShortcutDatabase(parent);
				ArrayList shortcuts = db.queryEntries("EntryButtonKey=?", new String[] { tag });
				if (shortcuts.size() == 1) {
					String []shortcut = (String [])shortcuts.get(0);
					name = shortcut[13];
					Drawable icon = ShortcutsMode.loadIcon(shortcut[9], shortcut[10], shortcut[11], tag, true, textPadding);	
					if (textPadding == -1 && ActivityMain.layoutMode == 1) {
						if (button != null && icon != null)
							button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);			
					} else {
						if (button != null && icon != null)
							button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
					}
				} else {
					// A non-empty stored name gives the on-state icon, while a null or empty name
					// clears all drawables.
					if (name != null && !name.equals("")) {
						Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, name != null, textPadding);	
						if (textPadding == -1 && ActivityMain.layoutMode == 1) {
							if (button != null && icon != null)
								button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);			
						} else {
							if (button != null && icon != null)
								button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);			
						}

					} else {
						if (button != null)
							button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);			

					}
					// A stored command starting "MON:" triggers runButtonCommand with the command
					// argument this method received, not the stored text.
					String commandText = parent.db.getString("ToggleButtonCmd:"+tag);
					if (commandText != null && commandText.startsWith("MON:")) {
						runButtonCommand(button, command);
					}				
				}
				button.setText(name);
				// The button is recorded under its own tag, which is how saveButtonSettings finds
				// it later.
				namedButtons.put((String)button.getTag(), button);
			}
		} else {
			// car, calls and music tags not matched above get their icon in the off state.
			Button button = (Button)v;
			Drawable icon = ShortcutsMode.loadIcon(null, null, null, tag, false, 0);
			if (button != null && icon != null)
				button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		}
	}
	/**
	 * Starts assigning a voice command. It remembers the tag and voice name for
	 * saveButtonSettings, adds the on-demand grammar with GetNewCommand as the iterative rule, and
	 * speaks the first prompt. The spoken reply comes back through processParseResults.
	 */
	public void handleClick(View view, String command) {
		currentButtonTag = (String)((Button)view).getTag();
		currentVoiceName = command;
		String prompt = getResponse(modeName+"/"+modeName, 0);

		parser.addGrammar(this, grammarName, true);
		parser.setIterativeRule(this, "GetNewCommand");
		parent.speak(prompt, modeIdentifier);

	}
	/**
	 * Attaches a monitor action for a button on a new thread, because addButtonAction may block.
	 * CustomMenu3 needs a non-zero DefaultSpeedLimit, and otherwise a toast asks for one. Other
	 * CustomMenu tags act only with keep-awake on and a stored "MON:" command, passing the text
	 * after the prefix, so "MON:SPEED" gives "SPEED". Any other tag does nothing.
	 */
	public void startButtonAction(Button button) {
		final Button thisButton = button;
		new Thread(new Runnable() {
			public void run() {
				String tag = (String)thisButton.getTag();
				int speed = currentState.getInt("DefaultSpeedLimit");
				
				if  (tag.equals("CustomMenu3")) {
					if (speed != 0) {
						addButtonAction(thisButton, "SPEED");
					} else if (speed == 0) {
						parent.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(parent, "Set default speed limit in settings",Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (tag.startsWith("CustomMenu") && ActivityMain.keepAwakeCar) {
					String buttonCommand = parent.db.getString("ToggleButtonCmd:"+tag);
					if (buttonCommand != null && buttonCommand.startsWith("MON:") && ActivityMain.keepAwakeCar) {
						addButtonAction(thisButton, buttonCommand.substring(4));
					}
				
				}

			}
		}).start();
	}
	/**
	 * Handles a tap in two stages: the category and the button label first choose a built-in
	 * action, then Custom and Fav buttons launch what is bound to them or open the assignment
	 * menu. If the label cannot be read as a String, the tap is ignored.
	 */
	public void handleCategoryClick(String command, View view) {
		String label = "";
		if (view instanceof Button) {
			Button button = (Button)view;
			try {
				label = (String)button.getText();
			} catch (Exception e) {
				return;
			}
		} 

		// In the car category, Wake Phrase and Screen On flip a flag, store it in currentState as
		// "On" or "Off" and restyle the button as type 0. Car Mode is toggled on a new thread.
		if (command.equals(ActivityMain.carCategory)) {
			if (label.equals("Car Mode")) {
				new Thread(new Runnable() {
					public void run() {
						parent.toggleCarMode();
					}
				}).start();
			} else if (label.equals("Wake Phrase")) {
				parent.stopSpeaking();
				Button button = (Button)view;
				// The flag is flipped before styleButton and toggleWakeMode so that both read the
				// new value.
				ActivityMain.wakeUpMode = !ActivityMain.wakeUpMode;				
				styleButton(button, 0, command);
				currentState.putString("WakeUpMode", ActivityMain.wakeUpMode == true ? "On" : "Off");
				toggleWakeMode();
			} else if (label.equals("Resume Nav")) {
				try {
					// Any exception from launching the navigation intent is shown as a message
					// rather than thrown.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:"));
					parent.launchIntent(intent);
				} catch (Exception e) {
					parent.showMessage(e.getLocalizedMessage());
				}
			} else if (label.equals("Screen On")) {

				Button button = (Button)view;
				if (ActivityMain.keepAwakeCar == false) {
					currentState.putString("KeepAwakeCar", "On");
					ActivityMain.keepAwakeCar = true;
					parent.updateKeepAwake();
				} else {
					currentState.putString("KeepAwakeCar", "Off");
					ActivityMain.keepAwakeCar = false;
					parent.updateKeepAwake();
				}
				styleButton(button, 0, command);
			}
		} else if (command.equals("Music")) {
			// In the music category, when a named player is selected, media keys are broadcast to
			// that package and the method returns before the Custom/Fav handling below. With no
			// setting, or with "Default", the built-in player is used.
			String defaultMusicPlayer = currentState.getString("DefaultMusicPlayer");
			if (label.equals("Play")) {
				if (defaultMusicPlayer != null && !defaultMusicPlayer.equals("Default")) {
					Intent intent;
					// Sends key down now and key up 100 ms later on a Timer thread, which together
					// form one play/pause press.
					intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
	            			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));	     
	            	setPlayerPackage(intent, defaultMusicPlayer);
					parent.sendBroadcast(intent);
					new Timer().schedule(new TimerTask() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
							intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
			            			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));	     
							setPlayerPackage(intent, defaultMusicPlayer);
							parent.sendBroadcast(intent);
						}
					}, 100);
					return;
				} else {
					Button button = (Button)view;
					// Playback starts only when the service exists and nothing is playing. Wake
					// listening is stopped and flagged first, so a later tap takes the swapMusic
					// path in updateMusicState, and playback setup runs on a new thread.
					if (parent.mediaService != null && !parent.musicPlayer.isPlaying()) {

						if (ActivityMain.wakeUpMode) {

							ActivityMain.wakePausedForMusic = true;
							parent.stopWakeListener();							
						}
						parent.stopSpeaking();
						parent.pauseRecognition();
						if (parent.mediaService != null) {
							new Thread(new Runnable() {
								public void run() {
									parent.mediaService.setPlayState(1);
									parent.mediaService.refresh();
									parent.musicPlayer.seedMusicFiles();
								}
							}).start();
						}
					} else {
						// Otherwise the flag decides whether updateMusicState pauses recognition,
						// and the flag is cleared before that call.
						if (ActivityMain.wakePausedForMusic) {
							ActivityMain.wakePausedForMusic = false;
							updateMusicState(true);
						} else {
							updateMusicState(false);
						}
						styleButton(button, 0, command);		
					}
				}
			} else 	if (label.equals("Replay")) {

				// One player value gets a service-command broadcast for the previous track. Other
				// named players get media-key events, with up sent now and down 100 ms later. The
				// built-in player restarts its current track.
				if (defaultMusicPlayer != null && defaultMusicPlayer.equals("GoogleMusic")) {
					Intent intent = new Intent("com.android.music.musicservicecommand.previous");
            		intent.putExtra("command", "previous");
            		setPlayerPackage(intent,defaultMusicPlayer);
					parent.sendBroadcast(intent);
					return;
				} else if (defaultMusicPlayer != null && !defaultMusicPlayer.equals("Default")) {
					Intent intent;
					intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
	            			KeyEvent.KEYCODE_MEDIA_PREVIOUS));	     
	            	setPlayerPackage(intent, defaultMusicPlayer);
					parent.sendBroadcast(intent);
					
					new Timer().schedule(new TimerTask() {
						public void run() {	
							Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
							intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
			            			KeyEvent.KEYCODE_MEDIA_PREVIOUS));	    
							setPlayerPackage(intent, defaultMusicPlayer);
							parent.sendBroadcast(intent);
						}
					}, 100);
					return;
				} else {
					parent.musicPlayer.playTrack(parent.musicPlayer.getCurrentTrack());
				}
			} else 	if (label.equals("Skip")) {

				// Follows the same pattern as Replay, for the next track.
				if (defaultMusicPlayer != null && defaultMusicPlayer.equals("GoogleMusic")) {
					Intent intent = new Intent("com.android.music.musicservicecommand.next");
            		intent.putExtra("command", "next");
            		setPlayerPackage(intent,defaultMusicPlayer);
					parent.sendBroadcast(intent);
					return;
				} else if (defaultMusicPlayer != null && !defaultMusicPlayer.equals("Default")) {
					Intent intent;
					intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
	            			KeyEvent.KEYCODE_MEDIA_NEXT));	     
	            	setPlayerPackage(intent, defaultMusicPlayer);

					parent.sendBroadcast(intent);
					new Timer().schedule(new TimerTask() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
							intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
			            			KeyEvent.KEYCODE_MEDIA_NEXT));
							setPlayerPackage(intent, defaultMusicPlayer);
							parent.sendBroadcast(intent);
						}
					}, 100);
					return;
				} else {
					parent.musicPlayer.skipToNext();
				}

			} else 	if (label.equals("Shuffle")) {
				// Shuffle toggles between 1 and 0, and any mode other than 1 becomes 1.
				if(parent.musicPlayer.getShuffleMode() != 1) {
					parent.musicPlayer.setShuffleMode(1);
				} else {
					parent.musicPlayer.setShuffleMode(0);
				} 
			} else 	if (label.equals("Repeat")) {
				// Repeat toggles between 2 and 0, and any mode other than 2 becomes 2.
				if(parent.musicPlayer.getRepeatMode() != 2) {
					parent.musicPlayer.setRepeatMode(2);
				} else {
					parent.musicPlayer.setRepeatMode(0);
				} 
			}
		} else if (command.equals("Calls")) {
			// The calls category opens the call log, the dialer with an empty number, or the
			// starred contacts.
			if (label.equals("Recent")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setType("vnd.android.cursor.dir/calls");
                parent.startActivity(intent);
			} else if (label.equals("Dialer")) {
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:"));
                parent.startActivity(intent);
			} else if (label.equals("Contacts")) {
				Intent intent = new Intent("com.android.contacts.action.LIST_STARRED");
				parent.startActivity(intent);
			}
		}
		// Custom and Fav handling runs after every category branch that did not return. A button
		// counts as assigned when its text is non-empty and does not start with its tag prefix.
		// Buttons with a "MON:" command are left alone here, since startButtonAction drives them.
		if (view instanceof Button) {
			Button button = (Button)view;
			String name = (String)button.getText();
			String tag = (String)button.getTag();
			String commandText = parent.db.getString("ToggleButtonCmd:"+tag);
			if (tag != null) {
				if (tag.startsWith("Custom")) {
					if (!name.equals("") && !name.startsWith("Custom")) {
						if (commandText == null || !commandText.startsWith("MON:")) {
							if (buttonDb == null)
								buttonDb = new ShortcutDatabase(parent);
							ArrayList shortcuts = buttonDb.queryEntries("EntryButtonKey=?", new String[] { tag });
							// A single matching shortcut row is launched through ShortcutsMode;
							// otherwise the view is restyled so it picks up its stored name.
							if (shortcuts.size() == 1) {
								String [] shortcutRow = (String[])shortcuts.get(0);
								if (parent.shortcutsRec != null) {
									((ShortcutsMode)parent.shortcutsRec).launchShortcut(shortcutRow);
								} else {
									println("shortcutsRec is null");
								}
							} else {
								refreshView(view);
							}
						} 
					} else {
						// An unassigned button opens the assignment menu.
						if (commandText == null || !commandText.startsWith("MON:"))
							showButtonTypeMenu(command, view);
					}
				}
				if (tag.startsWith("Fav")) {
					if (!name.equals("") && !name.startsWith("Fav")) {
						if (commandText == null || !commandText.startsWith("MON:")) {
							if (buttonDb == null)
								buttonDb = new ShortcutDatabase(parent);
							ArrayList shortcuts = buttonDb.queryEntries("EntryButtonKey=?", new String[] { tag });
							if (shortcuts.size() == 1) {
								String [] shortcutRow = (String[])shortcuts.get(0);
								if (parent.shortcutsRec != null) {
									((ShortcutsMode)parent.shortcutsRec).launchShortcut(shortcutRow);
								} else {
									println("shortcutsRec is null");
								}
							} else {
								// A Fav button with no shortcut row runs its stored command as a
								// spoken one.
								speakButtonCommand(view);
							}
						} 
					} else {
						if (commandText == null || !commandText.startsWith("MON:"))
							showButtonTypeMenu(command, view);
					}					
				}
			}
		}
	}
	/**
	 * The play flag is not used; every listener is re-evaluated against the current player state.
	 */
	public void onPlayStateChanged(boolean play) {
		refreshButtonActions();
	}
	/**
	 * Applies the current wakeUpMode, refreshing the overlays first. Turning it on sets up the
	 * audio device on a new thread, retrying once after 3 s, then stops any wake listener and
	 * resets the recognizer before startSleeping. Turning it off clears wakePausedForMusic, so a
	 * later music tap does not take the swapMusic path, and stops the listener.
	 */
	public void toggleWakeMode() {
		refreshUi();
		if (ActivityMain.wakeUpMode) {
			new Thread(new Runnable() {
				public void run() {
					parent.initAudioDevice();

					if (parent.audioDevice == null) {
						try { Thread.sleep(3000); } catch (Exception e) {}
						parent.initAudioDevice();
					} 
					if (parent.audioDevice != null) {
						parent.setOurActivity(false);
						parent.stopWakeListener();
						parent.resetRecognizer();

						parent.startSleeping();
						parent.runOnUiThread(new Runnable() {
							public void run() {
								TextView tv = (TextView)findViewById(ResourceIds.talkText);
								if (tv != null)
									tv.setText("Sleeping...");
							}
						});
					} else {

						parent.logMessage("Audio device didn't evenutally initialize check with developer.");
					}
				}
			}).start();

		} else {
			ActivityMain.wakePausedForMusic = false;
			parent.stopWakeListener();
		}
	}
	/**
	 * Runs the button's stored command as a one-element command list; a button with no stored
	 * command does nothing.
	 */
	public void speakButtonCommand(View view) {
		Button button = (Button)view;
		String tag = (String)button.getTag();
		String commandText = parent.db.getString("ToggleButtonCmd:"+tag);
		if (commandText != null) {
			ArrayList command = new ArrayList();
			command.add(commandText);
			parent.executeCommands(command, 0);
		}
	}
	/**
	 * Remembers the button and category for listItemSelected, and shows the assignment choices
	 * only for Custom and Fav tags. Their order fixes the indices listItemSelected expects: 0
	 * voice command, 1 shortcut, 2 application, then 3 speed and 4 clear for tags without "Menu",
	 * while "Menu" tags have clear at 3. It returns true for every tag.
	 */
	public boolean showButtonTypeMenu(String command, View view) {
		currentButton = (Button)view;
		pendingCommand = command;
		String tag = (String)currentButton.getTag();
		if (tag != null && (tag.startsWith("Custom") || tag.startsWith("Fav"))) {
			parent.dismissDialogs();
			String prompt = getResponse(modeName+"/"+modeName, 15);
			parent.speak(prompt, 0);
			ArrayList menuOptions = new ArrayList();
			menuOptions.add("Assign a voice command");
			menuOptions.add("Assign an Android shortcut");
			menuOptions.add("Assign an Android application");
			if (!tag.contains("Menu"))
				menuOptions.add("Assign Current Speed");
			menuOptions.add("Clear this button");
			parent.showList(menuOptions, 6, this, "SelectCustomButtonType");
		}
		return true;
	}

	/**
	 * When a media service exists, this fills the settings text field with an empty adapter and
	 * shows response 4 on a new thread. Any exception, including a missing view, is swallowed.
	 */
	public void startListening() {

		if (parent.mediaService != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						ArrayAdapter aa = new ArrayAdapter(parent, R.layout.autocompletesmall);
						AutoCompleteTextView textView = (AutoCompleteTextView)findViewById(ResourceIds.settingsText);
						textView.setAdapter(aa);
						TextView spokenText = (TextView)findViewById(ResourceIds.settingTitleText);
						if (spokenText != null) {
							spokenText.setText(getResponse(modeName+"/"+modeName, 4));
						}

					} catch (Exception e) { }				
				}
			});
			thread.start();
		}
	}
	/**
	 * Persists the pending name and command under the button's tag keys, then restyles that button
	 * from namedButtons as type 1 so the new name and icon show.
	 */
	public void saveButtonSettings() {
		parent.db.putString("ToggleButtonName:"+currentButtonTag, currentNameText);
		parent.db.putString("ToggleButtonCmd:"+currentButtonTag, currentCommandText);
		styleButton((Button)namedButtons.get(currentButtonTag), 1, currentVoiceName);
	}
	public void unregisterReceivers() {
		// Removes playStateReceiver from every action it was registered for.
		parent.unregisterReceiver(playStateReceiver);
	}
    /**
     * Reacts to music broadcasts on the UI thread: the mode-changed action shows or hides the
     * visualizer, and the platform play-state action updates the speed bar and the play overlay.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.mellano.music.playstatechanged")) {
				parent.runOnUiThread(new Runnable() {

					public void run() {

					} 

				});
			} else if (action.equals("com.mellano.music.modechanged")) {
				parent.runOnUiThread(new Runnable() {

					public void run() {
						ImageView imageView = null;

						// Acts only when keep-awake is on and the visualizer view exists. A
						// missing mode extra counts as 0. Mode 0 shows the view and starts the FFT
						// if a visualizer exists, and hides it if not. Mode 1 hides it only when
						// no visualizer exists, and every other case leaves it as it is.
						if (ActivityMain.keepAwakeCar == true && (imageView = (ImageView)findViewById(ResourceIds.visualizer)) != null) {					
							int mode = intent.getIntExtra("mode", 0);
							if (mode == 0 && parent.fftVisualizer != null) {  
								if (ActivityMain.keepAwakeCar) {
									imageView.setVisibility(View.VISIBLE);
									parent.fftVisualizer.startFft();
								}
							} else if (mode == 0) {
								if (ActivityMain.keepAwakeCar) imageView.setVisibility(View.INVISIBLE);
							} else if (mode == 1 && parent.fftVisualizer == null) {
								imageView.setVisibility(View.INVISIBLE);
							}
						}
					}
				});
			} else if (action.equals("com.android.music.playstatechanged")) {
				parent.runOnUiThread(new Runnable() {
					public void run() {
						boolean isPlaying = parent.isMusicPlaying();
						SeekBar seekBar;
						ImageButton imageButton;
						// With GPS on and music playing, the bar shows the relative speed divided
						// by 2.8 and truncated, so 56 gives 20. With GPS off it is hidden, and
						// with GPS on but no music it is left unchanged.
						if (ActivityMain.gpsEnabled == true && isPlaying == true &&
								(seekBar = (SeekBar)findViewById(ResourceIds.seekBar)) != null) {
							
							int relativeSpeed = parent.speedMonitor.getRelativeSpeed();
							seekBar.setProgress((int)(relativeSpeed/2.8f));
							seekBar.setVisibility(View.VISIBLE);
						} else if (ActivityMain.gpsEnabled == false && (seekBar = (SeekBar)findViewById(ResourceIds.seekBar)) != null) {

							seekBar.setVisibility(View.INVISIBLE);
						}
						// The overlay shows the pause image while music plays and the play image
						// otherwise.
						if (isPlaying == true && (imageButton = (ImageButton)findViewById(ResourceIds.playOverlayButton)) != null) {
							imageButton.setImageResource(ResourceIds.pause_overlay);
						} else if ((imageButton = (ImageButton)findViewById(ResourceIds.playOverlayButton)) != null) {

							imageButton.setImageResource(ResourceIds.play_overlay);
						}
					}
				});
			}
		}

	};
	/**
	 * field is the rule or menu name the list was shown with. For GetNewCommand and
	 * GetNewCommandName the index points into listItems, whose last entry re-arms the grammar and
	 * asks again. For SelectCustomButtonType the index points into the menu built by
	 * showButtonTypeMenu.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void listItemSelected(final String field, final String buffer, final int index) {
		// a tapped list row comes on a worker thread; the dialog restyles the page's buttons on the UI thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			parent.runOnUiThread(new Runnable() {
				public void run() {
					listItemSelected(field, buffer, index);
				}
			});
			return;
		}

		if (field.equals("GetNewCommand")) {
			int modeIdentifier = 0;
			String response = null;
			// the last list item asks the user to try again
			if (index == listItems.size()-1) {

				//add the grammar and the rule to the parser
				parser.removeGrammar(this, grammarName);
				parser.addGrammar(this, grammarName, true);
				//set the iterative rule
				parser.setIterativeRule(this, field);

				modeIdentifier = this.modeIdentifier;
				response = getResponse(modeName+"/"+modeName, 4);
			} else {

				//set the iterative rule
				parser.setIterativeRule(this, null);
				parser.removeGrammar(this, null);
				// The chosen phrase is lowercased and must be a known command. An unknown one ends
				// the assignment with response 3 and identifier 0; a known one becomes
				// currentCommandText and arms GetNewCommandName with response 5.
				String commandName = null;
				commandName = (String)listItems.get(index);
				commandName = commandName.toLowerCase();
				boolean commandFound = parent.isKnownCommand(commandName);
				if (!commandFound) {

					parser.removeGrammar(this, null);
					parser.setIterativeRule(this, null);

					response = getResponse(modeName+"/"+modeName, 3);
				} else {
					currentCommandText = commandName;
					//Launch the GetNewCommandName Grammar and context
					modeIdentifier = this.modeIdentifier;
					response = getResponse(modeName+"/"+modeName, 5);
					//add the grammar and the rule to the parser
					parser.addGrammar(this, grammarName, true);
					//set the iterative rule
					parser.setIterativeRule(this, "GetNewCommandName");
				}
			}

			// modeIdentifier stays 0 on the unknown-command path and is this mode's identifier
			// otherwise.
			parent.speak(response, modeIdentifier);
		}
		if (field.equals("GetNewCommandName")) {
			int modeIdentifier = 0;
			String response = null;
			// the last list item asks the user to try again
			if (index == listItems.size()-1) {

				//add the grammar and the rule to the parser
				parser.removeGrammar(this, grammarName);
				parser.addGrammar(this, grammarName, true);
				//set the iterative rule
				parser.setIterativeRule(this, field);

				modeIdentifier = this.modeIdentifier;
				response = getResponse(modeName+"/"+modeName, 14);
			} else {

				// The chosen name completes the assignment. Earlier shortcut and stored settings
				// for the tag are removed, the monitor action is refreshed, and the new name and
				// command are saved before the grammar is dropped. currentButton and
				// currentButtonTag refer to the same button here, because menu row 0 calls
				// handleClick with currentButton.
				currentNameText = (String)listItems.get(index);
				String tag = (String)currentButton.getTag();
				((ShortcutsMode)parent.shortcutsRec).removeShortcutRecord(tag);
				currentState.remove("ToggleButtonName:"+tag);
				currentState.remove("ToggleButtonCmd:"+tag);
				startButtonAction(currentButton);
				saveButtonSettings();
				modeIdentifier = 0;
				response = getResponse(modeName+"/"+modeName, 2);
				//set the iterative rule
				parser.setIterativeRule(this, null);
				parser.removeGrammar(this, null);
				((ShortcutsMode)parent.shortcutsRec).scheduleToggle(6000);
				styleButton(currentButton, 1, pendingCommand);
				

			}

			parent.speak(response, modeIdentifier);
		}
		if (field.equals("SelectCustomButtonType")) {
			// The selection is recorded as buffer minus index, minus one, under 5 for Menu tags
			// and 6 otherwise: buffer "3" with index 1 records 1. A buffer that is not a number
			// skips the recording.
			String tag = (String)currentButton.getTag();
			try {
				int menuPosition = Integer.parseInt(buffer) - index;
				if (tag.contains("Menu")) {
					parent.recordSelection(menuPosition - 1, 5);					
				} else {
					parent.recordSelection(menuPosition - 1, 6);						
				}
			} catch (Exception e) {}
			// Row 0 starts the voice-command flow.
			if (index == 0) {
				if ( tag != null) {         						  			
					handleClick((View) currentButton, pendingCommand);
				}
			} else if (index == 1){ 
				((ShortcutsMode)parent.shortcutsRec).bindToggleButton(null, currentButton);
				// Rows 1 and 2 bind the button in ShortcutsMode and open a chooser whose result
				// returns to parent with request code 8888 for a shortcut or 8889 for an
				// application. Custom and Fav tags get the same shortcut chooser.
				if (tag != null) {
					if (tag.startsWith("Custom")) {
						Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT); 
						parent.startActivityForResult(Intent.createChooser(shortcutIntent, "Create a new shortcut:"), 8888); 
					}
					if (tag.startsWith("Fav")) {
						Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT); 
						parent.startActivityForResult(Intent.createChooser(shortcutIntent, "Create a new shortcut:"), 8888); 					}
				}		
			} else if (index == 2) {
				((ShortcutsMode)parent.shortcutsRec).bindToggleButton(null, currentButton);
				Intent openIntent = new Intent(Intent.ACTION_MAIN, null);
				openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				Intent startIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
				startIntent.putExtra(Intent.EXTRA_INTENT, openIntent);
				parent.startActivityForResult(Intent.createChooser(startIntent, "Create an application shortcut:"), 8889);
			} else if (!tag.contains("Menu") && index == 3) {

				// The speed row, offered only for non-Menu tags, binds the button to "MON:SPEED"
				// with an empty name, replacing any shortcut or stored setting, and
				// startButtonAction attaches its listener.
				currentButtonTag = tag;
				currentVoiceName = pendingCommand;
				currentNameText = "";
				currentCommandText = "MON:SPEED";
				((ShortcutsMode)parent.shortcutsRec).removeShortcutRecord(tag);
				currentState.remove("ToggleButtonName:"+tag);
				currentState.remove("ToggleButtonCmd:"+tag);
				startButtonAction(currentButton);
				saveButtonSettings();
				String response = getResponse(modeName+"/"+modeName, 16);
				parser.setIterativeRule(this, null);
				parser.removeGrammar(this, null);
				((ShortcutsMode)parent.shortcutsRec).scheduleToggle(3000);
				styleButton(currentButton, 1, pendingCommand);
				parent.speak(response, 0);

			}  else if ((index == 3 && tag.contains("Menu")) || 
					(index == 4 && !tag.contains("Menu"))) {
				if (tag != null) {

					// The clear row removes the stored settings and shortcut, then restyles the
					// button so it shows as empty.
					currentState.remove("ToggleButtonName:"+tag);
					currentState.remove("ToggleButtonCmd:"+tag);
					((ShortcutsMode)parent.shortcutsRec).removeShortcutRecord(tag);
					startButtonAction(currentButton);
					((ShortcutsMode)parent.shortcutsRec).scheduleToggle(3000);
					styleButton(currentButton, 1, pendingCommand);
				}			
			}
		}
	}
	/**
	 * Handles recognized parses for the two assignment rules. The first parse that passes
	 * checkRuleParse with either rule name is acted on, and the loop stops there. A "cancel" tag
	 * ends with response 13; any other phrase shows a choice list whose selection returns to
	 * listItemSelected with the rule name as field. Afterwards the iterative rule and grammar are
	 * always cleared.
	 */
	@Override
	public boolean processParseResults(String inResponse, Vector parses, boolean killPyrobot) {
		boolean matchFound=false;
		String response = new String("I'm sorry can you say that again?");
		String ruleName = null;
		String newCommand;
		String newCommandName;
		int modeIdentifier = this.modeIdentifier;
		// killPyrobot marks the reply as -1. Unless a branch below replaces it with 0, nothing is
		// spoken and false is returned.
		if (killPyrobot) modeIdentifier = -1;
		for (Iterator rps = parses.iterator(); rps.hasNext();) {						
			RuleParse rp = (RuleParse) rps.next();

			if (checkRuleParse(rp)) {															
				ruleName = rp.getRuleName().getSimpleRuleName();
			} else {
				continue;
			}
			if (ruleName.equals("GetNewCommand")) {

				parent.dismissDialogs();
				newCommand = (String)parser.getTagValue("newCommand", rp);
				if (newCommand.equals("cancel")) {
					response = getResponse(modeName+"/"+modeName, 13);
					modeIdentifier = 0;
					break;
				} else {

					// The prompt is spoken at once, and response is emptied so the final speak is
					// skipped; the list then waits for a tap.
					listItems = parent.recognizedPhrases;
					response = getResponse(modeName+"/"+modeName, 1);
					parser.removeGrammar(this, null); 
					parent.speak(response, 0);
					if (listItems == null) {

						listItems = parent.recognizedPhrases; 
					} 
					parent.awaitingListChoice = true;
					response = "";
					modeIdentifier = 0;
					addTryAgainMsg(listItems);
					parent.showList(listItems, 6, this, ruleName);
					break;
				}
			} else if (ruleName.equals("GetNewCommandName")) {

				parent.dismissDialogs();

				newCommandName = (String)parser.getTagValue("newCommandName", rp);

				if (newCommandName.equals("cancel")) {

					response = getResponse(modeName+"/"+modeName, 13);
					modeIdentifier = 0;
					break;
				} else {
					// The names extracted from the phrases are offered, falling back to the raw
					// phrases when extraction yields null.
					listItems = TextUtil.extractNames(parent.recognizedPhrases);
					response = getResponse(modeName+"/"+modeName, 6);
					parser.removeGrammar(this, null); 
					parent.speak(response, 0);
					if (listItems == null) {

						listItems = parent.recognizedPhrases; 
					}  
					parent.awaitingListChoice = true;
					response = "";
					modeIdentifier = 0;
					addTryAgainMsg(listItems);
					parent.showList(listItems, 6, this, ruleName);
					break;
				}
			}
		} 
		parser.setIterativeRule(this, null);
		parser.removeGrammar(this, null);
		// With no matching parse and killPyrobot false, the default apology is spoken with this
		// mode's identifier and true is returned.
		if (!killPyrobot || modeIdentifier != -1) {
			if (!"".equals(""))
				parent.displayText("", 1);
			if (!response.equals(""))
				parent.speak(response, modeIdentifier);
			matchFound = true;
		}

		return matchFound;
	}
	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// This keeps the on-demand grammar disabled after a remote reset. It does nothing when
		// the grammar was not loaded.
		if (grammar != null)
			grammar.setEnabled(false);
	}

}

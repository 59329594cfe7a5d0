/*
 * Turns device records kept in a DeviceDatabase into spoken on/off commands and into
 * voice-and-list dialogs that create, rename and delete devices, X10 zones and scenes.
 * processParseResults handles each recognized rule parse: it lists records, starts a multi-step
 * "new" dialog by enabling one prompt grammar, or runs a Turn action through executeCommand on a
 * background thread. listItemSelected continues a dialog when the user picks a row, so the two
 * callbacks share state in fields such as candidates, the pending values, listType,
 * currentRecordId, relayIndex and sceneIndex. sendInsteonCommand builds a command string for the
 * device type, sends it through the database's request methods and can set an AlarmManager
 * broadcast for a timed turn-off. Each create, delete or relay save calls rebuildDeviceGrammar so
 * the spoken device list follows the database.
 */
package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Processes commands to list, create, update, and delete Insteon devices,
 * and executes commands to turn these devices on or off.
 * A grammar rule is constructed with the names of all Insteon devices in the database,
 * so the commands that operate on these devices can be recognized.
 * @see RecognitionManager
 * @see Phrases
 */
public class InsteonMode extends VoiceMode {

	/**
	 * Full rule names passed to parser.enableGrammar to switch on the prompt grammar for the next
	 * dialog step; setExpectedRule receives the matching simple name such as "GetIPAddress", which
	 * is also what processParseResults compares getSimpleRuleName against.
	 */
	private static String newDeviceNameRule = "com.mellano.GetNewDeviceName";
	private static String newDeviceIdRule = "com.mellano.GetNewDeviceID";
	private static String newRelayNameRule = "com.mellano.GetNewRelayName";
	private static String relayOnOffRule = "com.mellano.GetRelayOnOrOff";
	private static String turnOffTimeRule = "com.mellano.GetTurnOffTime";
	private static String ipAddressRule = "com.mellano.GetIPAddress";
	private static String serverPortRule = "com.mellano.GetServerPort";
	private static String newZoneIdRule = "com.mellano.GetNewZoneID";
	private static String newZoneNameRule = "com.mellano.GetNewZoneName";
	private static String newSceneNameRule = "com.mellano.GetNewSceneName";

	/**
	 * Prompt grammars are loaded only by the VoiceHost constructor, start disabled, and are
	 * disabled again by resetGrammarsRemote; deviceListGrammar is assigned only by
	 * rebuildDeviceGrammar when a service is present.
	 */
	RuleGrammar newDeviceNameGrammar;
	RuleGrammar newDeviceIdGrammar;
	RuleGrammar newRelayNameGrammar;
	RuleGrammar relayOnOffGrammar;
	RuleGrammar turnOffTimeGrammar;
	RuleGrammar ipAddressGrammar;
	RuleGrammar serverPortGrammar;
	RuleGrammar newZoneIdGrammar;
	RuleGrammar newZoneNameGrammar;
	RuleGrammar newSceneNameGrammar;
	RuleGrammar deviceListGrammar;

	/**
	 * Each list holds String[] records from DeviceDatabase, indexed as the code reads them: [0]
	 * record id, [1] server address, [2] device or zone id, [3] name, [4] type, [5] relay names,
	 * [6] relay states, [7] turn-off seconds, [8] scene member ids. A row position from
	 * listItemSelected indexes the list that was shown: deviceRecords for "deviceNames",
	 * zoneRecords for "zoneNames", sceneRecords for "sceneNames", sceneDeviceRecords for
	 * "sceneDevices", sceneCandidateDevices for "addDevicesToScene".
	 */
	ArrayList deviceRecords;
	ArrayList deviceTypes;
	ArrayList zoneRecords;
	ArrayList sceneRecords;
	ArrayList sceneDeviceRecords;
	ArrayList sceneCandidateDevices;
	ArrayList allDevices;
	/**
	 * One {name, state, turnOffSeconds} triple per relay of the EZIO40 record being edited, filled
	 * by loadDeviceRelays; its positions match the rows of the "deviceDetails" list.
	 */
	ArrayList relays;
	/**
	 * Answers collected across the steps of a "new device/zone/scene" dialog; they are cleared
	 * when the record is created or the dialog is cancelled.
	 */
	private String pendingDeviceId;
	private String pendingDeviceName;
	private String pendingDeviceType;	
	private String pendingZoneId;
	private String pendingZoneName;
	private String pendingSceneName;
	/**
	 * Set by the NewDevice action; setUsername and setPassword read it to decide whether the next
	 * prompt asks for a device ID or a zone ID.
	 */
	private String listType;
	/**
	 * Loaded from stored settings by the ActivityMain constructor and updated as the dialog
	 * confirms them; createDevice copies them into each new record's address.
	 */
	private String serverAddress;
	private String serverPort;
	private String serverUsername;
	private String serverPassword;
	private String currentRecordId;
	/**
	 * Values for the relay at relayIndex, gathered by the relay-name, on/off and turn-off-time
	 * steps; saveDevice writes them back. turnOffTime is in seconds, since a minutes answer is
	 * multiplied by 60 first.
	 */
	private String relayName;
	private String relayState;
	private String turnOffTime;
	/**
	 * Set to -1 when a relay dialog is cancelled; saveDevice needs a valid position into relays.
	 */
	private int relayIndex;
	private int sceneIndex;
	/**
	 * The last list of recognized alternatives shown to the user. addTryAgainMsg adds a retry
	 * entry, and every candidate branch of listItemSelected treats position candidates.size() - 1
	 * as that retry choice.
	 */
	private ArrayList candidates;
	/**
	 * Incremented for every scheduled alarm so each PendingIntent gets its own request code; with
	 * an equal code and intent, FLAG_UPDATE_CURRENT would hand back the earlier PendingIntent and
	 * AlarmManager.set would replace that earlier alarm.
	 */
	private static int requestCode;

	/**
	 * Constructor used with the main activity.
	 * @param act A usable Activity is passed to allow access 
	 * to the stored settings (e.g. the Insteon server address)
	 * @param vs The RecognitionManager this mode is registered with
	 */
	public InsteonMode(ActivityMain act, RecognitionManager vs) {
		super(act,vs);
		modeIdentifier = 10031;
		modeName = "Insteon";
		// Registration happens only in this constructor; the VoiceHost constructor does not call
		// registerMode.
		vs.registerMode(this);

		// Any setting never saved may come back null; processParseResults checks serverAddress for
		// null to choose which address prompt to speak.
		serverAddress = act.db.getSetting("InsteonServerAddress");
		serverPort = act.db.getSetting("InsteonServerPort");
		serverUsername = act.db.getSetting("InsteonServerUsername");
		serverPassword = act.db.getSetting("InsteonServerPassword");
		// parent is set and service is not at this point, so rebuildDeviceGrammar takes its
		// loadGrammarStringWithKeywords branch.
		rebuildDeviceGrammar();		
	}

	/**
	 * Constructor used with a voice host; loads the grammars of this mode.
	 * @param vs The host this mode runs in
	 * @param man The RecognitionManager is passed to allow the loading of grammars
	 */
	public InsteonMode(VoiceHost vs, RecognitionManager man) {
		super(vs,man);		
		modeIdentifier = 10031;
		modeName = "Insteon";
		
		// Grammars load in a fixed order; an exception stops the sequence, leaving every later
		// grammar field unassigned, and is only logged.
		try{
			rebuildDeviceGrammar();

			RuleGrammar rg = man.loadGrammarFile(modeName + "/" + modeName + ".jsgf",this);
			// Only the main grammar gets keywords; the prompt grammars below are disabled until a
			// dialog step enables them by rule name.
			rg.setKeywords(new String[]{"device","devices","scene","scenes","zone","zones"});
			ruleGrammars.add(rg);

			rg = man.loadGrammarFile(modeName + "/DeviceCommands.jsgf",this);
			ruleGrammars.add(rg);

			newDeviceNameGrammar = man.loadGrammarFile(modeName + "/GetNewDeviceName.jsgf",this);
			newDeviceNameGrammar.setEnabled(false);
			ruleGrammars.add(newDeviceNameGrammar);

			newDeviceIdGrammar = man.loadGrammarFile(modeName + "/GetNewDeviceID.jsgf",this);
			newDeviceIdGrammar.setEnabled(false);
			ruleGrammars.add(newDeviceIdGrammar);

			newRelayNameGrammar = man.loadGrammarFile(modeName + "/GetNewRelayName.jsgf",this);
			newRelayNameGrammar.setEnabled(false);
			ruleGrammars.add(newRelayNameGrammar);

			relayOnOffGrammar = man.loadGrammarFile(modeName + "/GetRelayOnOrOff.jsgf",this);
			relayOnOffGrammar.setEnabled(false);
			ruleGrammars.add(relayOnOffGrammar);

			turnOffTimeGrammar = man.loadGrammarFile(modeName + "/GetTurnOffTime.jsgf",this);
			turnOffTimeGrammar.setEnabled(false);
			ruleGrammars.add(turnOffTimeGrammar);

			ipAddressGrammar = man.loadGrammarFile(modeName + "/GetIPAddress.jsgf",this);
			ipAddressGrammar.setEnabled(false);
			ruleGrammars.add(ipAddressGrammar);

			serverPortGrammar = man.loadGrammarFile(modeName + "/GetServerPort.jsgf",this);
			serverPortGrammar.setEnabled(false);
			ruleGrammars.add(serverPortGrammar);

			newZoneIdGrammar = man.loadGrammarFile(modeName + "/GetNewZoneID.jsgf",this);
			newZoneIdGrammar.setEnabled(false);
			ruleGrammars.add(newZoneIdGrammar);

			newZoneNameGrammar = man.loadGrammarFile(modeName + "/GetNewZoneName.jsgf",this);
			newZoneNameGrammar.setEnabled(false);
			ruleGrammars.add(newZoneNameGrammar);

			newSceneNameGrammar = man.loadGrammarFile(modeName + "/GetNewSceneName.jsgf",this);
			newSceneNameGrammar.setEnabled(false);
			ruleGrammars.add(newSceneNameGrammar);

		}catch(Exception e){
			vs.sendLog("Failed to load grammar: " + modeName + ".jsgf");
			vs.logException(e);
		}
	}
	
	/**
	 * Create a scene using the given user-friendly name.
	 * The controller address of the scene will be an empty string
	 * since a scene is not a physical device.
	 * @param deviceId The virtual name that the scene controller expects
	 * @param deviceName The user-friendly name entered for the scene
	 * @param deviceType The type of the scene
	 */
	public String createScene(String deviceId, String deviceName, String deviceType){
		// The controller address is "" and the member list starts as ";", the form
		// addDeviceToScene appends "id;" to.
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		long newDeviceId = deviceDb.insertDevice("",deviceId,deviceName,deviceType,null,null,null,";");

		// An id below 1 means the insert failed; the error is shown but the id is still returned
		// as a string.
		if(newDeviceId<1){
			parent.showError("Failed to create Scene record");
		}
		deviceDb.releaseResources();
		deviceDb.close();
		// rebuildDeviceGrammar skips records whose [1] is empty, so a record made here with a ""
		// address gets no spoken name.
		rebuildDeviceGrammar();
		return Long.toString(newDeviceId);
	}

	/**
	 * Interpret all possible IP Addresses from the given list
	 * that are returned from the Recognition Service.
	 */
	public ArrayList parseIpAddresses(ArrayList list){
		// Collects, without duplicates, every recognized line that reduces to a dotted quad of
		// numbers no larger than 255.
		ArrayList IpAddresses = new ArrayList();
		Iterator iLines = list.iterator();
		while(iLines.hasNext()){
			String line = ((String) iLines.next()).toUpperCase();
			StringBuffer ipAddress = new StringBuffer();
			int groups = 0;
			for(int i=0;i<line.length();i++){
				char chr = line.charAt(i);
				if((chr>='0' && chr<='9') || chr=='.'){
					ipAddress.append(chr);
					if(chr=='.'){
						groups++;
					}					
				}				
			}
			String ip = ipAddress.toString();
			if(!IpAddresses.contains(ip) && groups==3){
				boolean validAddress = true;
				StringTokenizer tk = new StringTokenizer(ip,".");
				if(tk.countTokens()==4){
					while(tk.hasMoreTokens()){
						int oct = Integer.parseInt(tk.nextToken());
						if(oct>255){
							validAddress = false;
						}						
					}
				}else{
					validAddress = false;
				}
				if(validAddress){
					IpAddresses.add(ip);
				}
			}
		}
		return IpAddresses;
	}

	/**
	 * Remove the Device List grammar and rebuild it
	 */
	public void removeDeviceListGrammar(){
		// The old DeviceList grammar is dropped from ruleGrammars only in the service;
		// rebuildDeviceGrammar then loads a fresh one in either context.
		if(this.service!=null){
		ruleGrammars.remove(deviceListGrammar);
		}
		rebuildDeviceGrammar();
	}

	/**
	 * Delete the Scene with the given id.
	 * @param deviceId The id of the Scene record to delete
	 */
	public void deleteScene(String deviceId){
		// Rebuilding after the delete removes the scene's spoken name from the DeviceList grammar.
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		int deviceCount = deviceDb.deleteDevice(deviceId);
		if(deviceCount<1){
			parent.showError("Failed to delete Scene");
		}
		deviceDb.releaseResources();
		deviceDb.close();
		rebuildDeviceGrammar();
	}

	/**
	 * Schedule the "turn off" event after the given number of milliseconds.
	 */
	public void scheduleTurnOff(String switchAddress, String deviceId, String turnOffCmd, long millisecondsToTurnOff){
		// Both the parent activity and the service can supply a Context; when both are set, the
		// service's context wins because it is assigned second in each step.
		Intent i = null;
		if(parent!=null){
			i = new Intent(parent, InsteonCommandReceiver.class);
		}
		if(service!=null){
			i = new Intent(service.serviceContext,InsteonCommandReceiver.class);
		}
		// The extras carry the controller address, the device id and the turn-off command string
		// that InsteonCommandReceiver is sent.
		Bundle params = new Bundle();
		params.putString("controller", switchAddress);
		params.putString("dev", deviceId);
		params.putString("command", turnOffCmd);
		i.putExtras(params);
		PendingIntent sender = null;
		if(parent!=null){
			sender = PendingIntent.getBroadcast(parent, requestCode++, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if(service!=null){
			sender = PendingIntent.getBroadcast(service.serviceContext, requestCode++, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager am = null;
		if(parent!=null){
			am = (AlarmManager)parent.getSystemService(parent.ALARM_SERVICE);
		}
		if(service!=null){
			am = (AlarmManager)service.serviceContext.getSystemService(service.serviceContext.ALARM_SERVICE);
		}

		// Get the current time and calculate the time to turn off
		long firstTime = System.currentTimeMillis();
		// The delay is added to wall-clock time: 90000 ms schedules the broadcast 90 seconds from
		// now, and RTC_WAKEUP fires it even if the device is asleep.
		firstTime += millisecondsToTurnOff;
		am.set(AlarmManager.RTC_WAKEUP,firstTime,sender);
		this.println("Alarm to send turn off command is set: " + (new Date(firstTime)).toString());
	}

	/**
	 * Execute command on the IP device
	 * @see DeviceDatabase
	 * @param deviceId Record id of the Insteon device
	 * @param spokenName The name the user said, which picks the relay of an EZIO40 unit
	 * @param turnOn Turn the device on if true, or off if false.
	 * @param x10FunctionName Special command to initialize an X10 Zone to start in a known state.
	 * @return true if successful, false otherwise.
	 */
	public boolean executeCommand(String deviceId,String spokenName,boolean turnOn,String x10FunctionName){
		// Looks up the record by id, then either fans out to each scene member or sends one
		// command; the result is true only when every command sent returned an empty reply.
		boolean success = false;

		// Query the device depending on whether on client or server
		DeviceDatabase deviceDb = null;
		// The DeviceDatabase is built from the activity on the client or from the service on the
		// server side.
		if(parent!=null){
			deviceDb = new DeviceDatabase(parent);
		}
		if(service!=null){
			deviceDb = new DeviceDatabase(service);
		}
		ArrayList devices = deviceDb.getDevicesByIds(deviceId);
		if(devices.size()==0){
			this.println("Could not find device for deviceIndex:" + deviceId);
		}else{		
			Iterator iDevices = devices.iterator();
			// Only the first record returned is used.
			String[] aDevice = ((String[])iDevices.next());
			// For a scene, [8] holds member ids such as ";3;7;"; each member is sent the same
			// on/off request, and one failure makes the result false. A scene with no members
			// returns true.
			if(aDevice[4]!=null && aDevice[4].equals("Scene")){
				success = true;
				// The device is a scene controller. Initiate the devices in the scene individually.
				String virtualDeviceIds = aDevice[8];
				devices = deviceDb.getDevicesByIds(virtualDeviceIds);
				iDevices = devices.iterator();
				while(iDevices.hasNext()){
					String[] aDevice2 = ((String[])iDevices.next());
					// Sub-devices of a scene don't receive special commands like initX10
					if(!sendInsteonCommand(aDevice2,turnOn,null)){
						success = false;
					}
				}
				deviceDb.close();
				return success;
			}
			// For an EZIO40 the spoken name replaces [3] in the record array so sendInsteonCommand
			// can match it against the relay names in [5] rather than the device name.
			if(aDevice[4]!=null && aDevice[4].equals("EZIO40") && spokenName!=null){
				aDevice[3] = spokenName;
			}
			success = sendInsteonCommand(aDevice,turnOn,x10FunctionName);
		}		
		return success;
	}

	/**
	 * Send the initialization command to an X10 Zone on a new thread
	 * so that the zone starts in a known state.
	 * @param device The Zone device
	 * @return true
	 */
	public boolean initializeZone(final String[] device){
		// Runs in the background and returns true at once, whatever the command's outcome.
		new Thread(new Runnable(){
			public void run(){
				sendInsteonCommand(device, false, "initX10");
			}			
		}).start();
		return true;
	}

	/**
	 * Make an Insteon request to send a command to an Insteon device.
	 * @see #executeCommand(String, boolean, String)
	 * @param device Array of Strings containing device information
	 * @param turnOn Turn the device on if true, or off if false
	 * @param x10FunctionName Special command to initialize an X10 Zone to start in a known state.
	 * @return true if successful, false otherwise.
	 */
	public boolean sendInsteonCommand(String[] device,boolean turnOn,String x10FunctionName){
		boolean success = false;
		// For an EZIO40, executeCommand has already replaced [3] with the spoken relay name.
		String deviceName = device[3];
		String address = device[1];
		// Credentials in the address are not written to the log
		String loggedAddress = address;
		if(address!=null && address.contains("@")){
			// Example: "host:port@user|pass" is logged as "host:port".
			loggedAddress = address.substring(0,address.indexOf("@"));
		}
		String turnOffCmd = "";
		String turnOffTime = "";
		// Uses the activity's or service's shared deviceDatabase instance rather than opening a
		// new one.
		DeviceDatabase deviceDb = null;
		if(parent!=null){
			deviceDb = parent.deviceDatabase;
		}
		if(service!=null){
			deviceDb = service.deviceDatabase;
		}
		try{
			String cmd = "";
			// A null type or a malformed relay list throws here and is caught below, so the method
			// returns false.
			if(device[4].equals("EZIO40")){
				// Turning on or off a switch on an EZIO 4*O unit
				boolean onOffCmdSent = false;
				// [5], [6] and [7] are parallel colon-separated lists of relay names, states and
				// turn-off seconds; position i in each describes relay i.
				turnOffCmd = "0F";

				StringTokenizer st = new StringTokenizer(device[5],":");
				StringTokenizer st2 = new StringTokenizer(device[6],":");
				StringTokenizer st3 = new StringTokenizer(device[7],":");
				int i=0;
				while(st.hasMoreTokens()){
					String newName = Phrases.normalizeName(st.nextToken().toLowerCase());
					String currentRelayState = st2.nextToken();
					turnOffTime = st3.nextToken();
					if(newName.equals(deviceName.toLowerCase())){
						// When the requested action matches the relay's configured state, the
						// relay's turn-off time is kept for scheduling. Example: relay 2 with
						// state "On" and turnOn true gives cmd "0F4502" and turnOffCmd "0F4602",
						// since the index is appended after a "0".
						if((turnOn==true && currentRelayState.equals("On")) || (turnOn==false && currentRelayState.equals("Off"))){
							String cmd1 = "0F" + "45";
							String cmd2 = "0F" + "46";
							cmd = cmd1 + "0" + Integer.toString(i);
							turnOffCmd = cmd2 + "0" + Integer.toString(i);
							onOffCmdSent = true;
							break;
						}
					}
					i++;
				}
				// Reached when no relay with the spoken name is in the matching state; the command
				// is rebuilt from the name alone and turnOffTime is cleared so no alarm is set. If
				// no name matches at all, cmd stays "0F".
				if(onOffCmdSent==false){
					// No relay is in the matching state, so no timed turn off is scheduled
					cmd = "0F";
					turnOffTime = "";
					st = new StringTokenizer(device[5],":");
					i = 0;
					while(st.hasMoreTokens()){
						String newName = Phrases.normalizeName(st.nextToken().toLowerCase());
						if(newName.equals(deviceName.toLowerCase())){
							if(turnOn){
								cmd += "45";
							}else{
								cmd += "46";
							}
							cmd += "0" + Integer.toString(i);
							break;
						}
						i++;
					}
				}
			}else if(device[4].equals("Zone")){
				// Turning on or off a switch on an X10 Zone
				String houseCode = DeviceDatabase.getHouseCode(device[2]);
				String zoneIndicator = DeviceDatabase.getZoneIndicator(device[2]);
				if(x10FunctionName!=null && x10FunctionName.equals("initX10")){
					// The initialization string repeats the zone-select and house-code pattern
					// three times, each time with the on digit.
					cmd = zoneIndicator + "00P10263" + houseCode + "280P10263" + zoneIndicator + "00P10263" + houseCode + "280P10263" + zoneIndicator + "00P10263" + houseCode + "2" + "80";
				}else{					
					if(turnOn){
						cmd = zoneIndicator + "00P10263" + houseCode + "2" + "80";
					}else{
						cmd = zoneIndicator + "00P10263" + houseCode + "3" + "80";
					}
				}
			}else if(device[4].equals("Device with momentary switch")){
				// Turn on the device for a moment. The command for turn on and off is the same.
				cmd = "0F" + "12FF";
			}else{
				// Turn on or off the device
				if(turnOn){
					cmd = "0F" + "12FF";
				}else{
					cmd = "0F" + "14FF";
				}
			}

			// Send the Insteon command
			String result = null;
			// Zones go through requestAlternate with an empty device id; every other type goes
			// through requestDefault with the device id from [2].
			if(device[4].equals("Zone")){
				// X10 Zones are sent without a device id
				result = deviceDb.requestAlternate(address,"",cmd);
			}else{
				result = deviceDb.requestDefault(address, device[2], cmd);
			}
			// Only an empty reply counts as success: null and any non-empty text are logged as
			// failures and leave success false.
			if(result==null){
				if(parent!=null){
					parent.addLogEntry("Result was null executing: " + cmd + " on device: " + device[2] + " at address: " + loggedAddress,1);
				}
				if(service!=null){
					service.sendLog("Result was null executing: " + cmd + " on device: " + device[2] + " at address: " + loggedAddress);
				}
			}else if(!result.equals("")){
				if(parent!=null){
					parent.addLogEntry("Result: " + result + "\nexecuting: " + cmd + " on device: " + device[2] + " at address: " + loggedAddress,1);
				}
				if(service!=null){
					service.sendLog("Result: " + result + "\nexecuting: " + cmd + " on device: " + device[2] + " at address: " + loggedAddress);
				}
			}else{
				// Seconds become milliseconds: "90" schedules the turn-off command 90000 ms later.
				// turnOffTime is non-empty only after the EZIO40 matching-state path.
				if(!turnOffTime.equals("") && !turnOffTime.equals("0")){
					long lTurnOffTime = Long.parseLong(turnOffTime);
					scheduleTurnOff(address,device[2],turnOffCmd,lTurnOffTime*1000);
				}
				success = true;
			}
		}catch(Exception e){
			// Any exception, including a bad number in turnOffTime, is logged and the method
			// returns false.
			if(parent!=null){
				parent.addLogEntry("Exception encountered attempting to issues Insteon command: " +  e.getMessage(),1);
			}
			if(service!=null){
				service.sendLog("Exception encountered attempting to issues Insteon command: " +  e.getMessage());
			}
		}
		return success;
	}

	/**
	 * Add a new Device with the given user-friendly name.
	 * @param deviceId The address of the device on the Insteon network
	 * @param deviceName The user-friendly name entered for the device
	 * @param deviceType The type of the device
	 */
	public String createDevice(String deviceId, String deviceName, String deviceType){
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		long newDeviceId;
		// The address joins the stored settings: "host:port@user|pass" when a username is set,
		// otherwise "host:port". The part from "@" on is cut off before any display or log.
		if(serverUsername!=null && !serverUsername.equals("")){
			newDeviceId = deviceDb.insertDevice(serverAddress + ":" + serverPort + "@" + serverUsername + "|" + serverPassword,deviceId,deviceName,deviceType,null,null,null,null);
		}else{
			newDeviceId = deviceDb.insertDevice(serverAddress + ":" + serverPort,deviceId,deviceName,deviceType,null,null,null,null);			
		}

		// A failed insert is reported, but the returned id string is still used as currentRecordId
		// by the callers in listItemSelected.
		if(newDeviceId<1){
			parent.showError("Failed to create Device record");
		}
		deviceDb.releaseResources();
		deviceDb.close();
		// Rebuilding makes the new name speakable in the DeviceList grammar at once.
		rebuildDeviceGrammar();
		return Long.toString(newDeviceId);
	}

	/**
	 * Interpret all possible numbers from the given list
	 * that are returned from the Recognition Service.
	 */
	public ArrayList parseNumbers(ArrayList list){
		// Keeps each line that parses as an int, in its original form and order, duplicates
		// included; " 80" with a space or "eighty" is dropped.
		ArrayList numbers = new ArrayList();
		Iterator iLines = list.iterator();
		while(iLines.hasNext()){
			String line = ((String) iLines.next());
			try{
				Integer.parseInt(line);
				numbers.add(line);
			}catch(Exception e){
			}
		}
		return numbers;
	}

	public void askDeviceType(){
		// The row position chosen in the "GetNewDeviceType" list indexes this list, so the order
		// here must match what is shown. Zones and scenes are not offered; they have their own
		// dialogs.
		deviceTypes = new ArrayList();
		deviceTypes.add("EZIO40");
		deviceTypes.add("Device with single switch");
		deviceTypes.add("Device with momentary switch");
		parent.showList(deviceTypes, 6, this, "GetNewDeviceType");
	}

	/**
	 * Delete the Device with the given id.
	 * @param deviceId The id of the device record to delete
	 */
	public void deleteDevice(String deviceId){
		// Used for devices, zones and scenes alike; the grammar is rebuilt so the deleted name
		// stops being recognized.
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		int deviceCount = deviceDb.deleteDevice(deviceId);
		if(deviceCount<1){
			parent.showError("Failed to delete Device");
		}
		deviceDb.releaseResources();
		deviceDb.close();
		rebuildDeviceGrammar();
	}

	/**
	 * Interpret all possible MAC Addresses from the given list
	 * that are returned from the Recognition Service.
	 */
	public ArrayList parseMacAddresses(ArrayList list){
		// Collects six-hex-digit IDs written as "XX.XX.XX", without duplicates.
		ArrayList macAddresses = new ArrayList();
		Iterator iLines = list.iterator();
		while(iLines.hasNext()){
			String line = ((String) iLines.next()).toUpperCase();
			StringBuffer macAddress = new StringBuffer();
			// Keeps 0-9 and A-F after upper-casing and inserts a dot before the third and fifth
			// kept characters: "1a 2b 3c" becomes "1A.2B.3C". Other words holding A-F letters add
			// characters, and any result not exactly 8 long is dropped.
			for(int i=0;i<line.length();i++){
				char chr = line.charAt(i);
				if((chr>='0' && chr<='9') || (chr>='A' && chr<='F')){
					if(macAddress.length()==2 || macAddress.length()==5){
						macAddress.append(".");						
					}
					macAddress.append(chr);
				}				
			}
			String mac = macAddress.toString();
			if(mac.length()==8 && !macAddresses.contains(mac)){
				if(mac.indexOf(".")>0 && mac.lastIndexOf(".") > mac.indexOf(".")){
					macAddresses.add(mac);
				}
			}
		}
		return macAddresses;
	}

	/** 
	 * Update the database for the current Insteon device
	 */
	public void saveDevice(){
		// Replaces the triple at relayIndex, then joins all triples by field: {lamp,On,0} and
		// {fan,Off,90} give "lamp:fan", "On:Off" and "0:90".
		relays.remove(relayIndex);
		relays.add(relayIndex, new String[]{relayName,relayState,turnOffTime});
		String names = "";
		String states = "";
		String turnOffTimes = "";
		int i = 0;
		Iterator iPorts = relays.iterator();
		while(iPorts.hasNext()){
			String[] aPort = (String[]) iPorts.next();
			if(i>0){
				names += ":";
				states += ":";
				turnOffTimes += ":";
			}
			names += aPort[0];
			states += aPort[1];
			turnOffTimes += aPort[2];
			i++;
		}
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		// Only the three relay columns are written; the null arguments leave the other columns as
		// they are.
		int newDeviceId = deviceDb.updateDevice(currentRecordId, null, null, null, null, names, states, turnOffTimes, null);
		if(newDeviceId<1){
			parent.showError("Failed to create Device record");
		}
		deviceDb.releaseResources();
		deviceDb.close();
		// Reloading redisplays the relay list, and rebuilding the grammar makes the new relay
		// names spoken aliases, since names in [5] replace the device name there.
		loadDeviceRelays(currentRecordId);
		rebuildDeviceGrammar();
	}

	/**
	 * Update the database so that the given Insteon device is a member of the selected scene.
	 * @param singleDeviceId The id of the device to add
	 */	
	public void addDeviceToScene(String singleDeviceId){
		// sceneIndex is the row chosen in the "sceneNames" list, so that list must have been shown
		// first.
		String[] scene = (String[]) sceneRecords.get(sceneIndex);
		String virtualDeviceIds = scene[8];
		if(virtualDeviceIds==null){
			virtualDeviceIds = ";";
		}
		// Any earlier entry of the id is removed before appending so it is never listed twice.
		// Example: adding 7 to ";3;7;" gives ";3;" and then ";3;7;"; ";17;" keeps its 17.
		virtualDeviceIds = virtualDeviceIds.replace(";" + singleDeviceId + ";", ";");
		if(!virtualDeviceIds.endsWith(";")){
			virtualDeviceIds += ";";			
		}
		virtualDeviceIds += singleDeviceId + ";";
		// The cached record is updated too, so later adds and removes in the same list work on the
		// current member list.
		scene[8] = virtualDeviceIds;
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		int deviceCount = deviceDb.updateDevice(scene[0],null,null,null,null,null,null,null,virtualDeviceIds);
		if(deviceCount<1){
			parent.showError("Failed to update scene record");
		}
		deviceDb.releaseResources();
		deviceDb.close();
	}

	/**
	 * Interpret all possible X10 zone IDs (a house code A-P and a number 1-16)
	 * from the given list that are returned from the Recognition Service.
	 */
	public ArrayList parseRelayIds(ArrayList list){
		// Keeps, without duplicates, IDs made of a first letter A-P and a number 1-16.
		ArrayList relayIds = new ArrayList();
		Iterator iLines = list.iterator();
		while(iLines.hasNext()){
			String line = ((String) iLines.next()).toUpperCase();
			StringBuffer relayId = new StringBuffer();
			for(int i=0;i<line.length();i++){
				char chr = line.charAt(i);
				// Before the first letter A-P only that letter is kept; after it only digits are
				// kept, so "a 12" becomes "A12".
				if((relayId.length()>0 && (chr>='0' && chr<='9')) || 
				   (relayId.length()==0 && (chr>='A' && chr<='P'))){
					relayId.append(chr);
				}				
			}
			String relayIdent = relayId.toString();
			// Length 2 or 3 allows one or two digits; "C17" is dropped because 17 is above 16.
			if((relayIdent.length()==2 || relayIdent.length()==3)){
				try{					
					int relayNum = Integer.parseInt(relayIdent.substring(1));
					if(relayNum >= 1 && relayNum <= 16 && !relayIds.contains(relayIdent)){
						relayIds.add(relayIdent);
					}
				}catch(Exception e){
				}
			}
		}
		return relayIds;
	}

	public void promptForUsername(){
		// The dialog opens on the UI thread; setUsername receives the answer and moves the dialog
		// on.
		String promptString = getResponse(modeName + "/" + modeName, 33);
		parent.respond(promptString,0);
		parent.runOnUiThread(new Runnable(){
			public void run(){
				parent.showUsernameDialog(true,InsteonMode.this);
			}
		});	}

	/**
	 * Update the database so that the given Insteon device is no longer a member of the selected scene.
	 * @param singleDeviceId The id of the device to remove
	 */	
	public void removeDeviceFromScene(String singleDeviceId){
		// sceneIndex and sceneRecords must still describe the scene whose members are listed.
		String[] scene = (String[]) sceneRecords.get(sceneIndex);
		String virtualDeviceIds = scene[8];
		// Removes ";id;" and keeps one separator. Example: removing 7 from ";3;7;" gives ";3;", and
		// removing 1 from ";3;17;" changes nothing.
		virtualDeviceIds = virtualDeviceIds.replace(";" + singleDeviceId + ";", ";");
		// The cached record is updated so a later toggle in the same list sees the new member
		// list.
		scene[8] = virtualDeviceIds;
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		int deviceCount = deviceDb.updateDevice(scene[0],null,null,null,null,null,null,null,virtualDeviceIds);
		if(deviceCount<1){
			parent.showError("Failed to update scene record");
		}
		deviceDb.releaseResources();
		deviceDb.close();
	}

	public void promptForPassword(){
		// setPassword receives the answer and then asks for a device or zone ID.
		String promptString = getResponse(modeName + "/" + modeName, 34);
		parent.respond(promptString,0);
		parent.showPasswordDialog(true,InsteonMode.this);
	}

	/**
	 * Load the relays of the given Insteon device from the database and list them on the screen.
	 * @param deviceId The record id of the Insteon device to select
	 */
	public void loadDeviceRelays(String deviceId){
		// Expects the record to exist: the first row is read without a size check.
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		ArrayList devices = deviceDb.queryDevices("_id = '" + deviceId + "'",null);
		relays = new ArrayList();
		ArrayList relayNames = new ArrayList();
		String saidCommand = "";
		String[] insteonDevice = (String[]) devices.get(0);
		// Display numbering starts at 1, while relays and the list rows start at 0, so row
		// position equals relayIndex.
		int i = 1;
		String turnOffTimeStr;
		if(insteonDevice[4].equals("EZIO40")){
			StringTokenizer st = new StringTokenizer(insteonDevice[5],":");
			StringTokenizer st2 = new StringTokenizer(insteonDevice[6],":");
			StringTokenizer st3 = new StringTokenizer(insteonDevice[7],":");
			while(st.hasMoreTokens()){
				turnOffTimeStr = "";
				long turnOffTimeTime = 0;
				// Times over 300 seconds are shown in whole minutes by integer division: 600 gives
				// "10 minutes", 330 gives "5 minutes", 120 stays "120 seconds". A relay with no
				// time entry shows "Stay On" and is stored with 0.
				if(st3.hasMoreTokens()){
					turnOffTimeTime = Long.parseLong(st3.nextToken());
					if(turnOffTimeTime > 300){
						turnOffTimeStr = "Off after " + Integer.toString((int)(turnOffTimeTime/60)) + " minutes";
					}else{
						turnOffTimeStr = "Off after " + Integer.toString((int)turnOffTimeTime) + " seconds";
					}
				}else{
					turnOffTimeStr = "Stay On";
				}
				String relayName = st.nextToken();
				String relayOnOrOff = st2.nextToken();
				String item = "Relay " + Integer.toString(i) + " : " + relayName + " : " + relayOnOrOff + " : " + turnOffTimeStr;
				relayNames.add(item);
				relays.add(new String[]{relayName,relayOnOrOff,Long.toString(turnOffTimeTime)});
				i++;
			}
			// For a non-EZIO40 record the list stays empty and the spoken response is "".
			saidCommand = getResponse(modeName + "/" + modeName, 9);
		}
		parent.displayResponse(saidCommand,0,1);
		
		// Show the items in a selectable list
		parent.showList(relayNames,6,this,"deviceDetails");
		deviceDb.close();
	}

	/**
	 * Rebuilds the DeviceList grammar from the asset template by putting one alternative per
	 * spoken device or relay name in place of the "insertNames" placeholder.
	 */
	public void rebuildDeviceGrammar(){

		// Read the device list template
		StringBuffer template = new StringBuffer();
		// A failed read is ignored and leaves the template empty.
		try{
			InputStream in = getAssets().open(modeName + "/DeviceListTemplate.jsgf");
			InputStreamReader insr = new InputStreamReader(in);
			BufferedReader inbr = new BufferedReader(insr, 1024);
			String line = inbr.readLine();
			while(line!=null){
				template.append(line);
				template.append("\n");
				line = inbr.readLine();
			}
		}catch(Exception e){
		}

		// Load all devices
		DeviceDatabase deviceDb = null;
		if(parent!=null){
			deviceDb = new DeviceDatabase(parent);
		}
		if(this.service!=null){
			deviceDb = new DeviceDatabase(service);
		}
		// allDevices keeps every record, scenes and zones included, as loaded here.
		allDevices = deviceDb.queryDevices("",null);
		deviceDb.close();

		// Add all device names and relay names into the grammar
		String keywordsForDevices = template.toString();
		StringBuffer variant = new StringBuffer();
		Vector deviceNameVector = new Vector();
		Iterator i_deviceRecords = allDevices.iterator();
		while(i_deviceRecords.hasNext()){
			// Add a rule for each device
			String[] values = (String[]) i_deviceRecords.next();
			// A record needs an id, a value in [1] and a name to be included.
			if(values[0]!=null && values[1]!=null && values[3]!=null){

				// Use the record id as the effective result and match all aliases to it
				String deviceName = values[3];
				String vid = values[1];
				deviceName = Phrases.normalizeName(deviceName.toLowerCase());
				// Names are lower-cased and normalized, and the first record to claim a name keeps
				// it; later records with the same name are skipped.
				if(!deviceName.equals("") && !vid.equals("") && !deviceNameVector.contains(deviceName)){

					// Without relay names the device name becomes the alternative; with relay
					// names in [5] each relay name becomes an alternative instead, all tagged with
					// the same record id. Example: record 5 with relays "lamp:fan" adds "(
					// <phonetic of lamp> ) { this.ID = "5"; } | ( <phonetic of fan> ) { this.ID =
					// "5"; }".
					if(values[5]==null || values[5].equals("")){					
						if(variant.length()>0){
							// Add '|' between deviceNames in list
							variant.append(" | ");
						}
						variant.append("( ");
						String phoneticString = Phrases.toPhonetic(deviceName);
						variant.append(phoneticString);

						variant.append(" ) { this.ID = \"" + values[0] + "\"; } ");
						deviceNameVector.add(deviceName);
					}else{
						StringTokenizer aliases = new StringTokenizer(values[5],":");
						while(aliases.hasMoreTokens()){
							String newName = Phrases.normalizeName(aliases.nextToken().toLowerCase());
							if(!newName.equals("") && !deviceNameVector.contains(newName)){
								if(variant.length()>0){
									// Add '|' between deviceNames in list
									variant.append(" | ");
								}
								variant.append("( ");
								String phoneticString = Phrases.toPhonetic(newName);
								variant.append(phoneticString);
								variant.append(" ) { this.ID = \"" + values[0] + "\"; } ");
								deviceNameVector.add(newName);
							}
						}
					}
				}
			}
		}
		// With no names at all, "dummy" keeps the rule body from being empty.
		if(variant.length()==0){
			variant.append("dummy");
		}
		StringBuffer grammar = new StringBuffer();		
		int insertionPoint = keywordsForDevices.indexOf("insertNames");
		grammar.append(keywordsForDevices.substring(0, insertionPoint));
		grammar.append(variant.toString());
		// 11 is the length of "insertNames", so the text after the placeholder is kept.
		grammar.append(keywordsForDevices.substring(insertionPoint+11));
		String grammarString = grammar.toString();
		
		if(service!=null){
			try{				
				// In the service a grammar that fails to load is logged with its full text, and
				// deviceListGrammar is set to null.
				deviceListGrammar = parser.loadGrammarString("DeviceList.jsgf", grammarString, this);
				deviceListGrammar.setKeywords(new String[]{});
			}catch(Exception e){
				println("Failed to load grammar for Device List");
				service.logException(e);
				deviceListGrammar = null;
				
				// Log the grammar so it can be diagnosed
				service.sendLog(grammarString);
			}
		}else{
			this.parser.loadGrammarStringWithKeywords("DeviceList.jsgf", grammarString, this, new String[]{});
		}

	}

	/**
	 * List the devices in the scene on the screen.
	 * @param virtualDeviceIds The ids of the devices in the scene, separated by ';'
	 */
	public void listSceneDevices(String virtualDeviceIds){
		// Member ids come from the scene's [8], such as ";3;7;".
		DeviceDatabase deviceDb = new DeviceDatabase(parent);
		sceneDeviceRecords = deviceDb.getDevicesByIds(virtualDeviceIds);
		ArrayList deviceNames = new ArrayList();
		Iterator iDevices = sceneDeviceRecords.iterator();
		String address;
		while(iDevices.hasNext()){
			String[] insteonDevice = (String[]) iDevices.next();
			address = insteonDevice[1];	
			if(address.contains("@")){
				address = address.substring(0,address.indexOf("@"));
			}	
			if(insteonDevice[4].equals("Zone")){
				// Each row reads "deviceId (type@host:port) : name"; zones show "X10 Zone" as the
				// type, and the part of the address from "@" on is left out.
				deviceNames.add(insteonDevice[2]+ " (X10 Zone@" + address + ") : " + insteonDevice[3]);
			}else{				
				deviceNames.add(insteonDevice[2]+ " (" + insteonDevice[4] + "@" + address + ") : " + insteonDevice[3]);
			}
		}
		String saidCommand = getResponse(modeName + "/" + modeName, 52);
		if(deviceNames.size()==0){
			saidCommand = getResponse(modeName + "/" + modeName, 53);
		}
		// The extra last row sits at position sceneDeviceRecords.size(), which listItemSelected
		// treats as the request to add members.
		deviceNames.add("Tap here to select zones and devices to add to this scene");
		parent.displayResponse(saidCommand,0,1);
		
		// Show the items in a selectable list
		parent.showList(deviceNames,6,this,"sceneDevices");
		deviceDb.close();
	}

	@Override
	public void listItemSelected(final String actionCmd, String action, int position) {
		if(actionCmd.equals("deviceNames")){	
			String[] insteonDevice = (String[]) deviceRecords.get(position);
			// The confirmation text is built from the record before it is deleted.
			if(action.equals("delete")){
				String promptStr = getResponse(modeName + "/" + modeName, 25);
				promptStr = promptStr.replace("&deviceName", insteonDevice[3]);
				deleteDevice(insteonDevice[0]);
				parent.respond(promptStr,10000);
			}else{
				// Load the available relays for this device so the user can be prompted for a selection
				currentRecordId = insteonDevice[0];
				// Only EZIO40 units have relays to edit; other devices just get a spoken prompt.
				if(insteonDevice[4].equals("EZIO40")){
					loadDeviceRelays(currentRecordId);
				}else{
					String operationPrompt = getResponse(modeName + "/" + modeName, 32);
					parent.respond(operationPrompt,0);
				}
			}
		}
		if(actionCmd.equals("sceneDevices")){			
			// Only positions inside sceneDeviceRecords are members; the position just past them is
			// the "Tap here" row.
			if(position == sceneDeviceRecords.size()){
				// The user selected the last item, which adds devices to this scene
				DeviceDatabase deviceDb = new DeviceDatabase(parent);
				// Every non-scene record is offered, so scenes cannot be nested.
				sceneCandidateDevices = deviceDb.getNonSceneDevices("", null);
				ArrayList deviceNames = new ArrayList();
				Iterator iDevices = sceneCandidateDevices.iterator();
				String address;
				while(iDevices.hasNext()){
					String[] insteonDevice = (String[]) iDevices.next();
					address = insteonDevice[1];	
					if(address.contains("@")){
						address = address.substring(0,address.indexOf("@"));
					}	
					if(insteonDevice[4].equals("Zone")){
						deviceNames.add(insteonDevice[2]+ " (X10 Zone@" + address + ") : " + insteonDevice[3]);
					}else{				
						deviceNames.add(insteonDevice[2]+ " (" + insteonDevice[4] + "@" + address + ") : " + insteonDevice[3]);
					}
				}
				String promptStr;
				if(deviceNames.size()==0){
					promptStr = getResponse(modeName + "/" + modeName, 55);
				}else{				
					promptStr = getResponse(modeName + "/" + modeName, 56);
				}
				parent.displayResponse(promptStr,0,1);
				
				// Show the items in a selectable list
				parent.showList(deviceNames,6,this,"addDevicesToScene");
				deviceDb.close();
			}else{
				String[] insteonDevice = (String[]) sceneDeviceRecords.get(position);
				if(action.equals("delete")){
					String promptStr = getResponse(modeName + "/" + modeName, 54);
					promptStr = promptStr.replace("&type", insteonDevice[4]);
					removeDeviceFromScene(insteonDevice[0]);
					parent.respond(promptStr,10000);
				}
			}
		}
		if(actionCmd.equals("addDevicesToScene")){	
			// Here action holds the list row index as text, used to read and relabel that row.
			String[] insteonDevice = (String[]) sceneCandidateDevices.get(position);
			int annotPos = Integer.parseInt(action);
			String annotation = parent.getListItem(annotPos);
			// The " (added)" suffix on the row label is the only toggle state; every row starts
			// unmarked each time the list is shown, and adding an id already present does not
			// duplicate it because addDeviceToScene removes it first.
			if(!annotation.endsWith(" (added)")){
				addDeviceToScene(insteonDevice[0]);
				annotation += " (added)";
			}else{
				removeDeviceFromScene(insteonDevice[0]);
				annotation = annotation.replace(" (added)", "");
			}
			parent.animateList(0.5f);
			parent.updateListItem(annotPos,annotation);
		}
		if(actionCmd.equals("zoneNames")){	
			String[] zoneDevice = (String[]) zoneRecords.get(position);
			if(action.equals("delete")){
				String promptStr = getResponse(modeName + "/" + modeName, 25);
				if(zoneDevice[3]!=null){
					promptStr = promptStr.replace("&deviceName", zoneDevice[3]);
				}
				deleteDevice(zoneDevice[0]);
				parent.respond(promptStr,10000);
			}else{
				currentRecordId = zoneDevice[0];
				// Zone initialization runs in the background while the prompt is spoken.
				initializeZone(zoneDevice);
				String operationPrompt = getResponse(modeName + "/" + modeName, 47);
				parent.respond(operationPrompt,0);
			}
		}
		if(actionCmd.equals("sceneNames")){	
			String[] insteonDevice = (String[]) sceneRecords.get(position);
			if(action.equals("delete")){
				String promptStr = getResponse(modeName + "/" + modeName, 25);
				promptStr = promptStr.replace("&deviceName", insteonDevice[3]);
				deleteDevice(insteonDevice[0]);
				parent.respond(promptStr,10000);
			}else{
				// sceneIndex and currentRecordId let the "sceneDevices" and "addDevicesToScene"
				// steps act on this scene.
				sceneIndex = position;
				currentRecordId = insteonDevice[0];
				listSceneDevices(insteonDevice[8]);
			}
		}
		if(actionCmd.equals("GetIPAddress")){
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,ipAddressRule);
				parser.setExpectedRule(this,"GetIPAddress");
				int currentModeIdentifier = modeIdentifier;
				String saidPhrase = getResponse(modeName + "/" + modeName, 20);
				parent.respond(saidPhrase,currentModeIdentifier);
			}else{
				// The chosen address is saved, then the port prompt mentions the stored port if
				// one exists.
				serverAddress = (String)candidates.get(position);
				parent.db.setSetting("InsteonServerAddress", serverAddress);
				String saidPhrase;
				if(serverPort == null){
					saidPhrase = getResponse(modeName + "/" + modeName, 21);
				}else{
					saidPhrase = getResponse(modeName + "/" + modeName, 22).replace("&port", serverPort);
				}
				parser.enableGrammar(this,serverPortRule);
				parser.setExpectedRule(this,"GetServerPort");
				int currentModeIdentifier = modeIdentifier;
				parent.respond(saidPhrase,currentModeIdentifier);
			}
		}
		if(actionCmd.equals("GetServerPort")){
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,serverPortRule);
				parser.setExpectedRule(this,"GetServerPort");
				int currentModeIdentifier = modeIdentifier;
				String saidPhrase = getResponse(modeName + "/" + modeName, 23);
				parent.respond(saidPhrase,currentModeIdentifier);
			}else{
				// Saving the port leads to the username prompt, then setUsername, setPassword and
				// finally the device or zone ID prompt.
				serverPort = (String)candidates.get(position);
				parent.db.setSetting("InsteonServerPort", serverPort);	
				promptForUsername();
			}
		}
		if(actionCmd.equals("GetNewDeviceID")){
			String saidPhrase;
			int currentModeIdentifier;
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newDeviceIdRule);
				parser.setExpectedRule(this,"GetNewDeviceID");
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 2);
				parent.respond(saidPhrase,currentModeIdentifier);
			}else{
				// The chosen ID is kept until the type and name are known.
				pendingDeviceId = (String)candidates.get(position);
				saidPhrase = getResponse(modeName + "/" + modeName, 3);
				parent.respond(saidPhrase,0);
				askDeviceType();
			}
		}
		if(actionCmd.equals("GetNewDeviceType")){
			// The type list is local to this mode, so position maps straight into deviceTypes.
			pendingDeviceType = (String)deviceTypes.get(position);
			parser.enableGrammar(this,newDeviceNameRule);
			parser.setExpectedRule(this,"GetNewDeviceName");
			if(pendingDeviceType.equals("EZIO40")){
				String saidPhrase2 = getResponse(modeName + "/" + modeName, 24);
				parent.respond(saidPhrase2,this.modeIdentifier);			
			}else{
				String saidPhrase2 = getResponse(modeName + "/" + modeName, 4);
				parent.respond(saidPhrase2,this.modeIdentifier);			
			}
		}
		if(actionCmd.equals("GetNewDeviceName")){
			int currentModeIdentifier;
			String saidPhrase;	
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newDeviceNameRule);
				parser.setExpectedRule(this,actionCmd);
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 4);
			}else{
				pendingDeviceName = (String)candidates.get(position);
				// For an EZIO40 the relay list opens next and the method returns before the
				// pending values are cleared or a response is spoken.
				currentRecordId = createDevice(pendingDeviceId,pendingDeviceName,pendingDeviceType);
				saidPhrase = getResponse(modeName + "/" + modeName, 15);
				parser.setExpectedRule(this,null);
				parser.enableGrammar(this,null);
				if(pendingDeviceType.equals("EZIO40")){
					loadDeviceRelays(currentRecordId);
					return;
				}
				pendingDeviceId = null;
				pendingDeviceName = null;
				pendingDeviceType = null;
				currentModeIdentifier = 10000;
			}
			parent.respond(saidPhrase,currentModeIdentifier);
		}
		if(actionCmd.equals("GetNewZoneID")){
			int currentModeIdentifier;
			String saidPhrase;	
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newZoneIdRule);
				parser.setExpectedRule(this,"GetNewZoneID");
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 39);
				parent.respond(saidPhrase,currentModeIdentifier);
			}else{
				pendingZoneId = (String)candidates.get(position);
				saidPhrase = getResponse(modeName + "/" + modeName, 49);
				parser.enableGrammar(this,newZoneNameRule);
				parser.setExpectedRule(this,"GetNewZoneName");
				currentModeIdentifier = modeIdentifier;
				parent.respond(saidPhrase,currentModeIdentifier);
			}
		}
		if(actionCmd.equals("GetNewZoneName")){
			int currentModeIdentifier;
			String saidPhrase;	
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newZoneNameRule);
				parser.setExpectedRule(this,actionCmd);
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 49);
			}else{
				pendingZoneName = (String)candidates.get(position);
				// The zone ID such as "A12" becomes the record's device id, which
				// sendInsteonCommand later reads for the house code and zone indicator.
				currentRecordId = createDevice(pendingZoneId,pendingZoneName,"Zone");
				saidPhrase = getResponse(modeName + "/" + modeName, 50);
				parser.setExpectedRule(this,null);
				parser.enableGrammar(this,null);
				pendingZoneId = null;
				pendingZoneName = null;
				pendingDeviceType = null;
				currentModeIdentifier = 10000;
			}
			parent.respond(saidPhrase,currentModeIdentifier);
		}
		if(actionCmd.equals("GetNewSceneName")){
			int currentModeIdentifier;
			String saidPhrase;	
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newSceneNameRule);
				parser.setExpectedRule(this,actionCmd);
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 40);
			}else{
				pendingSceneName = (String)candidates.get(position);
				// Scenes made here get the server address and an empty device id, so
				// rebuildDeviceGrammar does include their names.
				currentRecordId = createDevice("",pendingSceneName,"Scene");
				saidPhrase = getResponse(modeName + "/" + modeName, 51);
				parser.setExpectedRule(this,null);
				parser.enableGrammar(this,null);
				pendingSceneName = null;
				pendingDeviceType = null;
				currentModeIdentifier = 10000;
			}
			parent.respond(saidPhrase,currentModeIdentifier);
		}
		if(actionCmd.equals("deviceDetails")){
			// The row position is the index into relays that saveDevice replaces.
			relayIndex = position;
			parser.enableGrammar(this,newRelayNameRule);
			parser.setExpectedRule(this,"GetNewRelayName");
			String phraseSaid = getResponse(modeName + "/" + modeName, 12);
			parent.respond(phraseSaid,this.modeIdentifier);
		}
		if(actionCmd.equals("GetNewRelayName")){
			int currentModeIdentifier;
			String saidPhrase;
			if(position == candidates.size() - 1){
				parser.enableGrammar(this,newRelayNameRule);
				parser.setExpectedRule(this,actionCmd);
				currentModeIdentifier = modeIdentifier;
				saidPhrase = getResponse(modeName + "/" + modeName, 12);
			}else{
				currentModeIdentifier = modeIdentifier;
				// The name is kept for saveDevice; the dialog goes on to the on/off step in
				// processParseResults.
				relayName = (String)candidates.get(position);				
				parser.enableGrammar(this,relayOnOffRule);
				parser.setExpectedRule(this,"GetRelayOnOrOff");
				saidPhrase = getResponse(modeName + "/" + modeName, 13).replace("&relayName", relayName);
			}
			parent.respond(saidPhrase,currentModeIdentifier);
		}
	}

	@Override
	public boolean processParseResults(String phraseHeard,Vector resultSet,boolean verify) {
		String text = "";
		int responseCode = modeIdentifier;
		String speechResponse = "I'm sorry can you say that again?";
		String ruleToEnable = null;
		// -1 marks "not handled"; every branch that accepts the phrase sets responseCode to
		// something else.
		if(verify){
			responseCode = -1;
		}
		Iterator iPackages = resultSet.iterator();
		while(iPackages.hasNext()){
			RuleParse resultPackage = (RuleParse) iPackages.next();
			// The package must be verified as valid for this mode (grammar)
			if(checkRuleParse(resultPackage)){
				String packageName = resultPackage.getRuleName().getSimpleRuleName();
				String action = (String)parser.getTagValue("action",resultPackage);

				String responseID = (String) parser.getTagValue("responseID",resultPackage);
				// Device and zone creation first confirm the server address; scene creation asks
				// straight for a name.
				if(action.equals("NewDevice")){
					listType = (String)parser.getTagValue("listType",resultPackage);
					if(listType.equals("Device") || listType.equals("Zone")){
						if(serverAddress==null){						
							speechResponse = getResponse(modeName + "/" + modeName, 17);
						}else{
							speechResponse = getResponse(modeName + "/" + modeName, 18).replace("&ipAddress", serverAddress + ":" + serverPort);
						}
						responseCode = modeIdentifier;
						parser.enableGrammar(this,ipAddressRule);
						ruleToEnable = "GetIPAddress";
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						text = phraseHeard;
						break;		
					}

					if(listType.equals("Scene")){
						speechResponse = getResponse(modeName + "/" + modeName, 40);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,newSceneNameRule);
						text = phraseHeard;
						ruleToEnable = "GetNewSceneName";
					}else{
						text = phraseHeard;
					}
				}

				if(packageName.equals("GetIPAddress")){
					String ipAddress = (String)parser.getTagValue("ipAddress",resultPackage);
					if(ipAddress.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 7);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{
						// "same" keeps the stored address and port and skips the username and
						// password prompts.
						if(ipAddress.equals("same")){
							if(listType.equals("Device")){
								speechResponse = getResponse(modeName + "/" + modeName, 2);
								responseCode = modeIdentifier;
								parser.enableGrammar(this,newDeviceIdRule);
								ruleToEnable = "GetNewDeviceID";				
							}
							if(listType.equals("Zone")){
								speechResponse = getResponse(modeName + "/" + modeName, 39);
								responseCode = modeIdentifier;
								parser.enableGrammar(this,newZoneIdRule);
								ruleToEnable = "GetNewZoneID";				
							}
							break;
						}
						// Candidates come from all of the recognizer's alternatives, not just the
						// tag value, and the chosen one is handled in listItemSelected.
						candidates = parseIpAddresses(parent.recognizedPhrases);
						if(candidates.size()!=0){							
							text = getResponse(modeName + "/" + modeName, 28);
							// Grammars are switched off while the list is shown; ruleToEnable
							// stays null, so the expected rule is cleared after the loop.
							parser.enableGrammar(this,null);
							responseCode = 0;
							parent.respond(text,responseCode);
							if(candidates==null){
								candidates = parent.recognizedPhrases;
							}				
							parent.showingCandidates = true;
							// Add a try again option to the list
							addTryAgainMsg(candidates);
							parent.showList(candidates,6,this,packageName);
							text = "";
							speechResponse = "";
							break;	
						}
						speechResponse = getResponse(modeName + "/" + modeName, 19);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,ipAddressRule);
						ruleToEnable = "GetIPAddress";				
					}
				}

				if(packageName.equals("GetServerPort")){
					// This local shadows the field; the field changes only when a candidate is
					// picked in listItemSelected.
					String serverPort = (String)parser.getTagValue("serverPort",resultPackage);
					if(serverPort.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 7);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{						
						if(serverPort.equals("same")){						
							promptForUsername();
							text = "";
							speechResponse = "";
							break;
						}
						candidates = parseNumbers(parent.recognizedPhrases);
						if(candidates.size()!=0){							
							text = getResponse(modeName + "/" + modeName, 30);
							parser.enableGrammar(this,null);
							responseCode = 0;
							parent.respond(text,responseCode);
							if(candidates==null){
								candidates = parent.recognizedPhrases;
							}				
							parent.showingCandidates = true;
							// Add a try again option to the list
							addTryAgainMsg(candidates);
							parent.showList(candidates,6,this,packageName);
							text = "";
							speechResponse = "";
							break;	
						}
						speechResponse = getResponse(modeName + "/" + modeName, 29);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,serverPortRule);
						ruleToEnable = "GetServerPort";				
					}
				}

				if(packageName.equals("GetNewDeviceID")){
					String deviceId = (String)parser.getTagValue("newDeviceID",resultPackage);
					if(deviceId.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 7);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{
						// The prompt's list goes back through listItemSelected with
						// "GetNewDeviceID".
						candidates = parseMacAddresses(parent.recognizedPhrases);
						if(candidates.size()!=0){							
							text = getResponse(modeName + "/" + modeName, 5);
							parser.enableGrammar(this,null);
							responseCode = 0;
							parent.respond(text,responseCode);
							if(candidates==null){
								candidates = parent.recognizedPhrases;
							}				
							parent.showingCandidates = true;
							// Add a try again option to the list
							addTryAgainMsg(candidates);
							parent.showList(candidates,6,this,packageName);
							text = "";
							speechResponse = "";
							break;	
						}
						speechResponse = getResponse(modeName + "/" + modeName, 8);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,newDeviceIdRule);
						ruleToEnable = "GetNewDeviceID";		
					}
				}

				if(packageName.equals("GetNewDeviceName")){
					String newDeviceName = (String)parser.getTagValue("newDeviceName",resultPackage);
					if(newDeviceName.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 7);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{
						// Names are extracted from every alternative; the list is shown even when
						// extractNames returns nothing usable.
						candidates = Phrases.extractNames(parent.recognizedPhrases);
						text = getResponse(modeName + "/" + modeName, 6);
						parser.enableGrammar(this,null);
						responseCode = 0;
						parent.respond(text,responseCode);
						if(candidates==null){
							candidates = parent.recognizedPhrases;
						}				
						parent.showingCandidates = true;
						// Add a try again option to the list
						addTryAgainMsg(candidates);
						parent.showList(candidates,6,this,packageName);
						text = "";
						speechResponse = "";
						break;		
					}
				}

				if(packageName.equals("GetNewRelayName")){
					String newRelayName = (String)parser.getTagValue("newRelayName",resultPackage);					
					if(newRelayName.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 10);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						relayIndex = -1;
						responseCode = 10000;
						break;
					}else{
						candidates = Phrases.extractNames(parent.recognizedPhrases);
						text = getResponse(modeName + "/" + modeName, 11);
						parser.enableGrammar(this,null);
						responseCode = 0;
						parent.respond(text,responseCode);
						if(candidates==null){
							candidates = parent.recognizedPhrases;
						}				
						parent.showingCandidates = true;
						// Add a try again option to the list
						addTryAgainMsg(candidates);
						parent.showList(candidates,6,this,packageName);
						text = "";
						speechResponse = "";
						break;		
					}
				}

				if(packageName.equals("GetRelayOnOrOff")){
					String relayOnOrOff = (String)parser.getTagValue("relayOnOrOff",resultPackage);
					if(relayOnOrOff.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 10);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						relayIndex = -1;
						responseCode = 10000;
						break;
					}else if(relayOnOrOff.equals("")){
						speechResponse = getResponse(modeName + "/" + modeName, 31);
						parser.enableGrammar(this,relayOnOffRule);
						ruleToEnable = "GetRelayOnOrOff";
						responseCode = modeIdentifier;
						break;
					}else{
						relayState = relayOnOrOff;
						speechResponse = getResponse(modeName + "/" + modeName, 14);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,turnOffTimeRule);
						ruleToEnable = "GetTurnOffTime";
						break;
					}
				}
				if(packageName.equals("GetTurnOffTime")){
					String turnOffTimeStr = (String)parser.getTagValue("turnOffTime",resultPackage);
					String turnOffTimeUnits = (String)parser.getTagValue("turnOffTimeUnits",resultPackage);
					if(turnOffTimeStr.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 10);
						this.resetGrammars();
						pendingDeviceId = null;
						pendingDeviceName = null;
						pendingDeviceType = null;
						relayIndex = -1;
						responseCode = 10000;
						break;
					}else{
						// A non-numeric time breaks out with the default "say that again"
						// response.
						try{
							Integer.parseInt(turnOffTimeStr);
						}catch(Exception e){
							break;							
						}
						// Minutes become seconds: "5" minutes stores "300"; any other unit is
						// taken as seconds.
						if(turnOffTimeUnits.equals("minutes")){
							turnOffTime = Integer.toString(Integer.parseInt(turnOffTimeStr) * 60);
						}else{
							turnOffTime = turnOffTimeStr;
						}
						// Saving needs relayName, relayState and relayIndex from the earlier steps
						// of this dialog.
						saveDevice();
						speechResponse = getResponse(modeName + "/" + modeName, 16);
						parser.setExpectedRule(this,null);
						parser.enableGrammar(this,null);
						responseCode = 0;
						break;	
					}
				}

				if(packageName.equals("GetNewZoneID")){
					String deviceId = (String)parser.getTagValue("newZoneID",resultPackage);
					if(deviceId.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 43);
						this.resetGrammars();
						pendingZoneId = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{
						candidates = parseRelayIds(parent.recognizedPhrases);
						if(candidates.size()!=0){							
							text = getResponse(modeName + "/" + modeName, 45);
							parser.enableGrammar(this,null);
							responseCode = 0;
							parent.respond(text,responseCode);
							if(candidates==null){
								candidates = parent.recognizedPhrases;
							}				
							parent.showingCandidates = true;
							// Add a try again option to the list
							addTryAgainMsg(candidates);
							parent.showList(candidates,6,this,packageName);
							text = "";
							speechResponse = "";
							break;	
						}
						speechResponse = getResponse(modeName + "/" + modeName, 44);
						responseCode = modeIdentifier;
						parser.enableGrammar(this,newZoneIdRule);
						ruleToEnable = "GetNewZoneID";		
					}
				}

				if(packageName.equals("GetNewZoneName")){
					String newDeviceName = (String)parser.getTagValue("newZoneName",resultPackage);
					if(newDeviceName.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 43);
						this.resetGrammars();
						pendingZoneId = null;
						pendingZoneName = null;
						pendingDeviceType = null;
						responseCode = 10000;
						break;
					}else{
						candidates = Phrases.extractNames(parent.recognizedPhrases);
						text = getResponse(modeName + "/" + modeName, 46);
						parser.enableGrammar(this,null);
						responseCode = 0;
						parent.respond(text,responseCode);
						if(candidates==null){
							candidates = parent.recognizedPhrases;
						}				
						parent.showingCandidates = true;
						// Add a try again option to the list
						addTryAgainMsg(candidates);
						parent.showList(candidates,6,this,packageName);
						text = "";
						speechResponse = "";
						break;		
					}
				}

				if(packageName.equals("GetNewSceneName")){
					String newSceneName = (String)parser.getTagValue("newSceneName",resultPackage);
					if(newSceneName.equals("cancel")){
						speechResponse = getResponse(modeName + "/" + modeName, 41);
						this.resetGrammars();
						pendingSceneName = null;
						responseCode = 10000;
						break;
					}else{
						candidates = Phrases.extractNames(parent.recognizedPhrases);
						text = getResponse(modeName + "/" + modeName, 42);
						parser.enableGrammar(this,null);
						responseCode = 0;
						parent.respond(text,responseCode);
						if(candidates==null){
							candidates = parent.recognizedPhrases;
						}				
						parent.showingCandidates = true;
						// Add a try again option to the list
						addTryAgainMsg(candidates);
						parent.showList(candidates,6,this,packageName);
						text = "";
						speechResponse = "";
						break;		
					}
				}

				if(action.equals("ListDevices")){            		
					String listType = (String)parser.getTagValue("listType",resultPackage);
					// Devices, zones and scenes each go into their own record field so the later
					// row selection reads the right list.
					if(listType.equals("Device")){
						text = getResponse(modeName + "/" + responseID, 0);
						responseCode = 0;
						DeviceDatabase deviceDb = new DeviceDatabase(parent);
						deviceRecords = deviceDb.getDevicesExceptZoneAndScene("",null);
						ArrayList deviceNames = new ArrayList();
						Iterator iDevices = deviceRecords.iterator();
						while(iDevices.hasNext()){
							String[] insteonDevice = (String[]) iDevices.next();
							String address = insteonDevice[1];	
							// The part of the address from "@" on is cut off before display.
							if(address.contains("@")){
								address = address.substring(0,address.indexOf("@"));
							}							
							deviceNames.add(insteonDevice[2]+ " (" + insteonDevice[4] + "@" + address + ") : " + insteonDevice[3]);
						}
						if(deviceNames.size()==0){
							text = getResponse(modeName + "/" + responseID, 1);
						}				
						parent.addLogEntry(phraseHeard,1);
						parent.displayResponse(text,0,1);
						// Show the items in a selectable list
						parent.showList(deviceNames,6,this,"deviceNames");
						deviceDb.close();
					}
					if(listType.equals("Zone")){
						text = getResponse(modeName + "/" + responseID, 35);
						responseCode = 0;
						DeviceDatabase deviceDb = new DeviceDatabase(parent);
						zoneRecords = deviceDb.getZoneDevices("", null);
						ArrayList deviceNames = new ArrayList();
						Iterator iDevices = zoneRecords.iterator();
						while(iDevices.hasNext()){
							String[] insteonDevice = (String[]) iDevices.next();
							String address = insteonDevice[1];	
							if(address.contains("@")){
								address = address.substring(0,address.indexOf("@"));
							}	
							deviceNames.add(insteonDevice[2]+ " (X10 " + insteonDevice[4] + "@" + address + ") : " + insteonDevice[3]);
						}
						if(deviceNames.size()==0){
							text = getResponse(modeName + "/" + responseID, 37);
						}				
						parent.addLogEntry(phraseHeard,1);
						parent.displayResponse(text,0,1);
						// Show the items in a selectable list
						parent.showList(deviceNames,6,this,"zoneNames");
						deviceDb.close();
					}
					if(listType.equals("Scene")){
						text = getResponse(modeName + "/" + responseID, 36);
						responseCode = 0;
						DeviceDatabase deviceDb = new DeviceDatabase(parent);
						sceneRecords = deviceDb.getSceneDevices("", null);
						ArrayList deviceNames = new ArrayList();
						Iterator iDevices = sceneRecords.iterator();
						while(iDevices.hasNext()){
							String[] insteonDevice = (String[]) iDevices.next();
							deviceNames.add(insteonDevice[3]);
						}
						if(deviceNames.size()==0){
							text = getResponse(modeName + "/" + responseID, 38);
						}				
						parent.addLogEntry(phraseHeard,1);
						parent.displayResponse(text,0,1);
						// Show the items in a selectable list
						parent.showList(deviceNames,6,this,"sceneNames");
						deviceDb.close();
					}
					// Clearing both strings stops the generic logging and speaking after the loop.
					text = "";
					speechResponse = "";
					break;
				}

				if(action.startsWith("Turn")){
					if(parent!=null){
						parent.addLogEntry(phraseHeard,1);
					}
					final String deviceName = (String)parser.getTagValue("devicename",resultPackage);
					// ID is the record id from the DeviceList grammar's tag; devicename is passed
					// on as the spoken name that picks an EZIO40 relay.
					final String deviceId = (String)parser.getTagValue("ID",resultPackage);
					String actionDesc = (String)parser.getTagValue("actionDesc",resultPackage);

					// Inform user the current action is in process
					boolean tmpTurnOn = false;
					// Only "TurnOn" means on; any other Turn action sends off.
					if(action.equals("TurnOn")){
						tmpTurnOn = true;
					}
					final boolean turnOn = tmpTurnOn;
					responseCode = 0;
					String tmpText;
					tmpText = getResponse(modeName + "/" + modeName, 26);
					tmpText = tmpText.replace("&deviceName", deviceName);
					tmpText = tmpText.replace("&actionDesc", actionDesc);
					// Turns each "s is " into "s are ", so a text such as "lights is on" reads
					// "lights are on".
					tmpText = tmpText.replace("s is ", "s are ");
					final String text2 = tmpText;

					// Use new thread to prompt not to start waiting for a response in UI thread
					Thread t = new Thread(new Runnable(){
						public void run() {							
							String saidText;
							if(executeCommand(deviceId,deviceName,turnOn,null)){
								saidText = text2;
							}else{							
								saidText = getResponse(modeName + "/" + modeName, 27);
							}
							if(parent!=null){
								parent.respond(saidText,0);
								parent.setBusy(false);
							}
							if(service!=null){
								service.serviceContext.sendResponse(saidText,0,InsteonMode.this);
							}							
						}						
					});
					t.start();
					// This immediate response says the action is being prepared, using the
					// prepareDesc tag.
					speechResponse = getResponse(modeName + "/" + modeName, 57);
					speechResponse = speechResponse.replace("&deviceName", deviceName);
					speechResponse = speechResponse.replace("&actionDesc", (String) parser.getTagValue("prepareDesc",resultPackage));
					break;
				}
			}
		}
		if(parent!=null){
			// Only the client sets the expected rule; with none pending all of this mode's
			// grammars are switched off.
			parser.setExpectedRule(this, ruleToEnable);
			if(ruleToEnable==null){
				parser.enableGrammar(this, null);
			}
		}
		// Returning false lets another mode try the phrase during verification.
		if(verify && responseCode==-1){
			// Return the bad phrase so it can be processed in another mode (grammar)
			return false;
		}
		if(!text.equals("") && parent!=null){
			parent.addLogEntry(text,1);		
		}
		if(!speechResponse.equals("")){
			if(parent!=null){
				parent.respond(speechResponse,responseCode);
			}
			if(service!=null){
				// The service always sends with code 0, whatever responseCode holds.
				service.serviceContext.sendResponse(speechResponse,0,this);
			}		
		}
		return true;
	}
	/** A row swiped to the left is deleted: the device, zone or scene, or the scene's member. */
	@Override
	public boolean handleSwipe(String listName, String rowPosition, int index, String direction) {
		// Right swipes do nothing; "addDevicesToScene" is excluded because its branch parses
		// action as a row index, and "delete" is not a number.
		if (!direction.equals("LEFT") || "addDevicesToScene".equals(listName)) {
			return false;
		}
		// The swipe reuses the list's delete path; on "sceneDevices" the "Tap here" row instead
		// opens the candidate list.
		listItemSelected(listName, "delete", index);
		return true;
	}

	@Override
	public void resetGrammarsRemote() {
		super.resetGrammarsRemote();
		// The ten prompt grammars are switched off after the base reset.
		newDeviceNameGrammar.setEnabled(false);
		newDeviceIdGrammar.setEnabled(false);
		newRelayNameGrammar.setEnabled(false);
		relayOnOffGrammar.setEnabled(false);
		turnOffTimeGrammar.setEnabled(false);
		ipAddressGrammar.setEnabled(false);
		serverPortGrammar.setEnabled(false);
		newZoneIdGrammar.setEnabled(false);
		newZoneNameGrammar.setEnabled(false);
		newSceneNameGrammar.setEnabled(false);
	}
	@Override
	public void setPassword(String password) {
		// Don't set password to blanks
		if(!password.equals("")){
			// A blank answer keeps the stored password; the dialog goes on either way.
			serverPassword = password;
			parent.db.setSetting("InsteonServerPassword", password);
		}
		// listType from the NewDevice step chooses the device ID prompt or the zone ID prompt.
		if(listType.equals("Device")){
			parser.enableGrammar(this,newDeviceIdRule);
			parser.setExpectedRule(this,"GetNewDeviceID");
			String saidPhrase = getResponse(modeName + "/" + modeName, 2);
			parent.respond(saidPhrase,modeIdentifier);		
		}
		if(listType.equals("Zone")){
			parser.enableGrammar(this,newZoneIdRule);
			parser.setExpectedRule(this,"GetNewZoneID");
			String saidPhrase = getResponse(modeName + "/" + modeName, 39);
			parent.respond(saidPhrase,modeIdentifier);				
		}
	}

	@Override
	public void setUsername(String username) {
		// Don't set server username to blanks
		if(!username.equals("")){
			serverUsername = username;
			parent.db.setSetting("InsteonServerUsername", username);
			// A blank username skips the password prompt and goes straight to the ID prompt.
			promptForPassword();
		}else{
			if(listType.equals("Device")){
				parser.enableGrammar(this,newDeviceIdRule);
				parser.setExpectedRule(this,"GetNewDeviceID");
				String saidPhrase = getResponse(modeName + "/" + modeName, 2);
				parent.respond(saidPhrase,modeIdentifier);		
			}
			if(listType.equals("Zone")){
				parser.enableGrammar(this,newZoneIdRule);
				parser.setExpectedRule(this,"GetNewZoneID");
				String saidPhrase = getResponse(modeName + "/" + modeName, 39);
				parent.respond(saidPhrase,modeIdentifier);				
			}			
		}
	}
}

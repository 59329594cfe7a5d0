/*
 * Turns spoken commands into app launches, user-defined spoken shortcuts for apps, a list of those
 * shortcuts, an app-list refresh and a market search. refreshGrammar builds a grammar from the app
 * database or from the installed packages. Each alternative carries an id tag that indexes the
 * static packageById array. reloadCustomGrammar does the same for shortcut rows, whose appid tag
 * is the row's position in appRecords. processParseResults dispatches on the parse's action tag.
 * Registering a shortcut takes several steps in order: RequestRegisterApp shows the
 * selectApplication list, a selection sets selectedPackage and arms the name grammar, the spoken
 * name becomes the GetNewAppName list, and picking an entry calls addApp.
 */
package com.mellano.voicerec;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class AppsMode extends VoiceModeHandler {


	/**
	 * Action name of the registration flow in progress, or null when none is running; responses
	 * for the flow are looked up under modeName + "/" + pendingRule.
	 */
	String pendingRule;
	long lastUpdate;
	/**
	 * Parallel lists filled by loadInstalledApps in sorted order; position i in the
	 * selectApplication list is label i and package appPackages.get(i).
	 */
	static ArrayList<String> appLabels, appPackages;
	static String appsGrammarKey = "com.mellano.Apps";
	static String appsAllGrammarKey = "com.mellano.AppsAll";
	static String customAppsGrammarKey = "com.mellano.CustomApps";
	static String newAppNameGrammarKey = "com.mellano.GetNewAppName";
	AppDatabase appStore;
	/**
	 * Rows from the application-shortcut database: a[0] record id, a[1] spoken label, a[2] package
	 * or component path; a row's index is the appid tag in the custom grammar.
	 */
	ArrayList<String[]> appRecords;
	RuleGrammar appsGrammar;
	RuleGrammar appsAllGrammar;
	RuleGrammar customAppsGrammar;
	RuleGrammar newAppNameGrammar;
	private ArrayList<String> pendingNames;
	/**
	 * The exact rows shown in the appNames list, so list positions in handleSwipe and
	 * listItemSelected index this list even if appRecords is later reloaded.
	 */
	private ArrayList<String[]> listedRecords;
	/**
	 * Maps a grammar id tag to a package name; sized from the largest id so tags can index it
	 * directly.
	 */
	static String[] packageById;

	/**
	 * Package chosen in the selectApplication list, read later by addApp when the spoken name is
	 * confirmed.
	 */
	static String selectedPackage;

/**
 * Loads the fixed grammar files and gives each its trigger keywords. The generated app grammar and
 * the custom grammar are built between them, and the name grammar starts disabled until
 * registration needs it. Any failure is logged, and the grammars after the failing step stay
 * unloaded.
 */
public AppsMode(RecognizerManager pparent, RecognitionManager pparser){
	super(pparent, pparser);
	modeIdentifier = 10005;
	modeName = "Apps";
	appStore = pparent.appDatabase;
	try{
		appsGrammar = pparser.loadGrammarFile("Apps/Apps.jsgf", this);
		appsGrammar.setKeywords(new String[]{"start", "open", "run", "launch", "bring"});
		ruleGrammars.add(appsGrammar);
		refreshGrammar(false);
		RuleGrammar rg = pparser.loadGrammarFile("Apps/RegisterNewApp.jsgf", this);
		rg.setKeywords(new String[]{"set up", "define", "register", "recognize", "assign", "create", "refresh", 
			"display", "list", "what", "applications"});
		ruleGrammars.add(rg);
		
		rg = pparser.loadGrammarFile("Apps/Market.jsgf", this);
		rg.setKeywords(new String[]{"market", "google", "comment", "review", "rating", "rate", 
			"browser", "change", "voice"});
		ruleGrammars.add(rg);
		reloadCustomGrammar();
		newAppNameGrammar = pparser.loadGrammarFile("Apps/GetNewAppName.jsgf", this);
		newAppNameGrammar.setEnabled(false);
		ruleGrammars.add(newAppNameGrammar);
	}catch(Exception e){
		pparent.logMessage("Failed to load grammar: " + modeName + ".jsgf");
		pparent.logException(e);
	}
	
	
}
/**
 * refreshGrammar runs before reloadCustomGrammar. If it throws, deleteById(null), the call
 * refreshGrammar itself makes before rebuilding, is made, and the retry rebuilds from the
 * installed packages whenever the query then returns no rows.
 */
public AppsMode(ActivityMain pparent, RecognitionManager pparser){
	super(pparent, pparser);
	modeIdentifier = 10005;
	modeName = "Apps";
	appStore = pparent.appDatabase;
	pparser.registerMode(this);
	try{
		refreshGrammar(false);
	}catch(Exception e){
		appStore.deleteById(null);
		refreshGrammar(false);
	}
	
	reloadCustomGrammar();
	
}
/**
 * Collects every package that has a versionName, an icon and a non-blank label. It then
 * selection-sorts them by lowercase label in O(n²), and ties keep the earlier package. The display
 * labels keep their case: "Maps" and "clock" come out as ["clock", "Maps"].
 */
public void loadInstalledApps(){
	PackageManager pm = null;
	if(parent != null) pm = parent.getPackageManager();
	if(service != null) pm = service.activity.getPackageManager();
	// pm comes from the activity or the service; when both exist, the service's manager wins
	// because it is assigned last.
	List<PackageInfo> installed = pm.getInstalledPackages(0);
	ArrayList<String> rawAppNames = new ArrayList<String>();
	ArrayList<String> rawAppLabels = new ArrayList<String>();
	ArrayList<String> rawAppPackages = new ArrayList<String>();
	for(PackageInfo pi: installed){
		if(pi.versionName == null || pi.applicationInfo.icon == 0) continue;
		String label = pi.applicationInfo.loadLabel(pm).toString();
		label = label.trim();
		if(label.equals("")) continue;
		if(pi.packageName == null) continue;
		rawAppNames.add(label);
		rawAppLabels.add(label.toLowerCase());
		rawAppPackages.add(pi.packageName);
	}

	//Sort the apps by their lowercase label
	appLabels = new ArrayList<String>();
	appPackages = new ArrayList<String>();
	while(rawAppLabels.size() > 0){
		int firFound = 0;
		String firLabel = String.valueOf("");
		for(int i=0; i<rawAppLabels.size(); i++){
			// An empty firLabel means nothing is picked yet, so the first remaining label is
			// taken; labels are never empty here because blank ones were skipped.
			if(rawAppLabels.get(i).compareTo(firLabel) < 0 || firLabel.equals("")){
				firFound = i;
				firLabel = rawAppLabels.get(i);
			}
		}
		appLabels.add(rawAppNames.get(firFound));
		appPackages.add(rawAppPackages.get(firFound));
		rawAppLabels.remove(firFound);
		rawAppNames.remove(firFound);
		rawAppPackages.remove(firFound);
	}
}
/**
 * Builds the AppsAll grammar text by splicing app alternatives into the AppsTemplate asset.
 * Without reload it uses the stored app rows; with reload, no rows, no stamp or a stamp older than
 * 7 days, it rescans the installed packages.
 */
public void refreshGrammar(boolean reload){
	StringBuffer templatebuffer = new StringBuffer();
	try{
		InputStream is = getAssets().open(modeName + "/" + "AppsTemplate.jsgf");
		InputStreamReader isr = new InputStreamReader(is);

        BufferedReader reader = new BufferedReader(isr, 1024);
        String line = reader.readLine();
        while (line != null) {
        	templatebuffer.append(line);
            templatebuffer.append("\n");
        	line = reader.readLine();
        }
	}catch(Exception ignore){}
	String template = templatebuffer.toString();
	
	//Check the last time refreshed; force refresh if older than 7 days
	String lr = currentState.getValue("LastAppListRefresh");
	if(lr == null || lr.equals("")) reload = true;
	else{
		long lastRefresh = Long.valueOf(lr);
		// 604800000 ms = 7 × 24 × 3600 × 1000, one week.
		if((System.currentTimeMillis() - lastRefresh) > 604800000L)
			reload = true;
	}
	
	StringBuffer grammarRules = new StringBuffer();
	boolean foundSearch = false;
	ArrayList<String[]> apps = appStore.queryApps("", null);
	if(apps.size() == 0) reload = true;
	if(!reload){
		//Read from existing App database
		int maxAppId = 0;
		for(String[] a : apps){
			int tid = Integer.parseInt(a[0]);
			if(tid > maxAppId) maxAppId = tid;
		}
		packageById = new String[maxAppId + 1];
		for(String[] a : apps){
			if(a[1] == null || a[2] == null || a[1].trim().length() <= 0) continue;
			if(grammarRules.length() > 0) grammarRules.append(" |\n");
			grammarRules.append("( ");
			grammarRules.append(a[1]);
			// Each row becomes an alternative such as ( maps ) { this.id = "4"; }, with
			// alternatives joined by " |" and a newline.
			grammarRules.append(" ) { this.id = \"" + a[0] + "\"; } ");
			packageById[Integer.parseInt(a[0])] = a[2];
			if(a[2].equals("com.google.android.voicesearch")) foundSearch = true;
			if(a[1].equals("amazon")) ActivityMain.hasAmazon = true;
			if(a[1].equals("ebay")) ActivityMain.hasEbay = true;
			if(a[1].equals("kayak")) ActivityMain.hasKayak = true;
			if(a[1].equals("calendar")) ActivityMain.calendarPackage = a[2];
		}
	}else{
		
		//Drop and reload database
		appStore.queryApps("AppName='DUMMY'", null);
		// Only the activity clears the table, stamps the refresh time and inserts rows; in the
		// service the rebuilt grammar lives only in memory.
		if(parent != null){
			appStore.deleteById(null);
			currentState.setValue("LastAppListRefresh", Long.toString(System.currentTimeMillis()));
		}
	
		PackageManager pm = null;
		if(parent != null) pm = parent.getPackageManager();
		if(service != null) pm = service.activity.getPackageManager();
		List<PackageInfo> installed = pm.getInstalledPackages(0);

		// Ids start at 1, and at most installed.size() packages pass the filters, so k never
		// exceeds the array's last index, installed.size().
		int k = 1;
		packageById = new String[installed.size() + 1];
		
		if(installed != null)
		for(PackageInfo pi: installed){
			if(pi.versionName == null || pi.packageName == null) continue;
			if(pi.applicationInfo == null || pi.applicationInfo.icon == 0) continue;
			String label = pi.applicationInfo.loadLabel(pm).toString();
			label = label.trim();
			//Exclude package names
			if(label == null || label.equals("") || label.indexOf(".") >= 0) continue;
			//Exclude long names without spaces
			if(label.length() >= 12 && label.indexOf(" ") <= 0) continue;
			// Worked example: "Maps & Nav-Pro" becomes "maps & nav-pro", then "maps and nav-pro",
			// and is cut at the dash to "maps and nav" before normalizePhrase runs.
			label = label.toLowerCase();
			label = label.replace("&", "and");
			int dashPos = label.indexOf("-");
			if(dashPos > 0) label = label.substring(0, dashPos);
			// Spacing a '|' puts it apart from the words around it in the rule text.
			label = label.replace("|", " | ");
			label = TextUtils2.normalizePhrase(label);
			if(label.equals("") || pi.packageName == null) continue;
			String packageName = pi.packageName;
			if(grammarRules.length() > 0) grammarRules.append(" |\n");
			grammarRules.append("( ");
			grammarRules.append(TextUtils2.toGrammarTokens(label));
			grammarRules.append(" ) { this.id = \"" + Integer.toString(k) + "\"; } ");
			packageById[k] = packageName;
			if(parent != null) appStore.insertApp(label, packageName, null);
			if(packageName != null && packageName.equals("com.google.android.voicesearch")) 
				foundSearch = true;
			if(label.equals("amazon")) ActivityMain.hasAmazon = true;
			if(label.equals("ebay")) ActivityMain.hasEbay = true;
			if(label.equals("kayak")) ActivityMain.hasKayak = true;
			if(label.equals("calendar")) ActivityMain.calendarPackage = packageById[k];
			k++;
		}
	}
	//Record whether voice search is installed
	if(parent != null){
		// Clearing the stamp when voice search is absent makes the next refreshGrammar call rescan
		// the packages.
		if(!foundSearch){
			ActivityMain.voiceSearchInstalled = "false";
			currentState.setValue("LastAppListRefresh", "");
		}else{
			ActivityMain.voiceSearchInstalled = "true";
		}
	}

	String grammarRulesString = grammarRules.toString();
	// With no apps the rule still needs a body, so the placeholder word stays.
	if(grammarRulesString.trim().equals("")) grammarRulesString = "dummy";
	StringBuffer fileBuffer = new StringBuffer();
	// Worked splice: for a template holding "( dummy )", the index + 2 lands on "dummy", and
	// substring(start + 5) skips the five letters, giving "( " + rules + " )".
	int startOfExpression = template.indexOf("( dummy");
	startOfExpression += 2;  //Skip bracket and space
	final String grammarText = fileBuffer.append(template.substring(0, startOfExpression)).append(grammarRulesString).
		append(template.substring(startOfExpression + 5)).toString();
	//Load grammar directly when running in the recognizer service
	if(service != null){
		// Dropping the old compiled grammar first keeps ruleGrammars from holding two AppsAll
		// versions.
		if(appsAllGrammar != null && ruleGrammars.indexOf(appsAllGrammar) >= 0)
			ruleGrammars.remove(appsAllGrammar);
		try{
			appsAllGrammar = parser.loadGrammarFromText("AppsAll.jsgf", grammarText, this);
			appsAllGrammar.setKeywords(new String[]{"start", "open", "run", "launch", "bring"});
			ruleGrammars.add(appsAllGrammar);
		}catch(Exception e){
			println("Failed to load grammar: AppsAll.jsgf");
			println(e.getLocalizedMessage());
			appsAllGrammar = null;
		}
	}else if(ActivityMain.grammarServiceBound && ActivityMain.grammarServiceReady)
		parser.loadRemoteGrammarWithName("AppsAll.jsgf", grammarText, this, new String[]{"start", "open", "run", "launch", "bring"});
	else{
		final RecognitionManager parser = this.parser;
		new Thread(new Runnable(){
			public void run() {
				String[] keywords = new String[]{"start", "open", "run", "launch", "bring"};
				while (!ActivityMain.grammarServiceBound || !ActivityMain.grammarServiceReady) { try { Thread.sleep(3000); } catch (Exception ignore) {} }
				parser.loadRemoteGrammarWithName("AppsAll.jsgf", grammarText, AppsMode.this, keywords);
			}
		}).start();
	}
}
/**
 * Rebuilds the CustomApps grammar from the shortcut database. It reloads appRecords first, so the
 * appid tags always match the list that processParseResults indexes.
 */
public void reloadCustomGrammar(){
	if(customAppsGrammar != null && ruleGrammars.indexOf(customAppsGrammar) >= 0)
		ruleGrammars.remove(customAppsGrammar);
	ApplicationDatabase ad = null;
	if(parent != null) ad = new ApplicationDatabase(parent);
	if(service != null) ad = new ApplicationDatabase(service.activity);
	appRecords = ad.queryEntries("", null);
	ad.release();
	ad.close();
	StringBuffer templatebuffer = new StringBuffer();
	try{
		InputStream is = getAssets().open(modeName + "/" + "CustomAppsTemplate.jsgf");
		InputStreamReader isr = new InputStreamReader(is);

        BufferedReader reader = new BufferedReader(isr, 1024);
        String line = reader.readLine();
        while (line != null) {
        	templatebuffer.append(line);
            templatebuffer.append("\n");
        	line = reader.readLine();
        }
	}catch(Exception ignore){}
	String template = templatebuffer.toString();
	StringBuffer fileBuffer = new StringBuffer();
	//Custom entries follow the dummy alternative of the template
	int startOfExpression = template.indexOf("( dummy") + 8;
	fileBuffer.append(template.substring(0, startOfExpression));
	int k = 0;
	for(String[] a: appRecords){
		if(a[1] != null && a[2] != null){
			String appLabel = a[1].toLowerCase();
			appLabel = TextUtils2.normalizePhrase(appLabel);
			if(!appLabel.equals("")){
				fileBuffer.append(" | ( ");
				fileBuffer.append(appLabel);
				fileBuffer.append(" ) { this.appid = \"" + Integer.toString(k) + "\"; } ");
			}
		}
		// k advances even for rows that are skipped, so appid stays equal to the row's position in
		// appRecords and not to a count of emitted alternatives.
		k++;
	}
	fileBuffer.append(template.substring(startOfExpression));
	final String grammarText = fileBuffer.toString();

	if(grammarText.equals("")) return;
	if(service != null){
		try{
			customAppsGrammar = parser.loadGrammarFromText("CustomApps.jsgf", grammarText, this);
			ruleGrammars.add(customAppsGrammar);
		}catch(Exception e){
			println("Failed to load grammar: CustomApps.jsgf");
			println(e.getLocalizedMessage());
			customAppsGrammar = null;
		}
	}else if(ActivityMain.grammarServiceBound && ActivityMain.grammarServiceReady){
		// Unlike AppsAll, this grammar gets no trigger keywords.
		parser.loadRemoteGrammarWithName("CustomApps.jsgf", grammarText, this, null);
	}else{
		final RecognitionManager parser = this.parser;
		new Thread(new Runnable(){
			public void run() {
				while(!ActivityMain.grammarServiceBound || !ActivityMain.grammarServiceReady) try{Thread.sleep(3000);}catch(Exception ignore){}
				String[] keywords = null;
				parser.loadRemoteGrammarWithName("CustomApps.jsgf", grammarText, AppsMode.this, keywords);
			}
		}).start();
	}
}
/**
 * Stamps the current time, formatted yyyy-MM-dd HH:mm:ss, on the app row whose id is the grammar's
 * id tag; called only after a launch by id succeeds.
 */
private void logHistoryEntry(String id){
	appStore.updateApp(id, null, null, TextUtils2.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
}
/**
 * Keeps only lowercase letters, spaces and '|'; for example "Mail-2 Go" becomes "ail o", because
 * capitals, digits and the dash are all dropped.
 */
public String keepLetters(String label){
	StringBuffer newName = new StringBuffer();
	for(char c: label.toCharArray()){
		if((c >= 'a' && c <= 'z') || c == ' ' || c == '|') newName.append(c);
	}
	return newName.toString();
}
/**
 * Stores the spoken name against selectedPackage, so it must follow a selectApplication pick; it
 * then rebuilds the custom grammar so the new name is recognized at once.
 */
public void addApp(String app){
	ApplicationDatabase ad = new ApplicationDatabase(parent);
	long accountId = ad.insertEntry(app, selectedPackage, null);
	if(accountId < 1)
		parent.logError("Failed to create Applications record");
	ad.release();
	ad.close();
	reloadCustomGrammar();
}
/**
 * Deletes by record id (a[0]). The grammar rebuild matters because appid positions shift once a
 * row is gone.
 */
public void removeApp(String recID){
	ApplicationDatabase ad = new ApplicationDatabase(parent);
	int r = ad.deleteById(recID);
	if(r < 1) parent.logError("Failed to delete Application shortcut");
	ad.release();
	ad.close();
	reloadCustomGrammar();
}

@Override
public boolean handleSwipe(String listname, String response, final int position, String swipeDir){
	boolean swiped = false;
	// response carries the row index in the shown list, while position indexes listedRecords.
	final int rowIndex = Integer.parseInt(response);
	if(parent.getListItem(rowIndex) == null) return false;
	final String rowName = parent.getListItemText(rowIndex);
	// Only a left swipe on an unmarked appNames row with swipe-delete enabled deletes; the "
	// (deleted)" suffix set below makes a second swipe on that row do nothing.
	if(swipeDir.equals("LEFT") && currentState.isSwipeDeleteEnabled() && listname.equals("appNames") & !rowName.contains("(deleted)")){
		swiped = true;
		new Thread(new Runnable(){
			public void run(){
				// position indexes the records as loaded by DisplayAppList, which the shown list
				// mirrors.
				String[] app = listedRecords.get(position);
				removeApp(app[0]);
				parent.setListItemText(rowIndex, rowName + " (deleted)");
			}
		}).start();
	}else{
		swiped = false;
	}
	return swiped;
}
@Override
public void listItemSelected(String listname, String response, int position){
	String responseText = "";
	int mode = 0;
	if(listname.equals("appNames")){
		String[] as = listedRecords.get(position);
		if(response.equals("delete")){
			String r = getResponse(modeName + "/" + modeName, 0);
			r = r.replace("&appName", as[1]);
			removeApp(as[0]);
			parent.showResponse(r, 10000);
		}else{
			String packageName = as[2];
			// Path forms: "com.x.app/.Main" gives package "com.x.app" and class "com.x.app.Main";
			// "com.x/com.x.Main" gives "com.x" and "com.x.Main"; a bare "com.x.app" gives "com.x"
			// and "com.x.app".
			int lastPos1 = packageName.lastIndexOf("/.");
			int lastPos2 = packageName.lastIndexOf("/");
			int lastPos3 = packageName.lastIndexOf(".");
			String packageNameSingle, classNameSingle;
			if(lastPos1 >= 0){
				packageNameSingle = packageName.substring(0, lastPos1);
				classNameSingle = packageName.replace("/", "");
			}else if(lastPos2 >= 0){
				packageNameSingle = packageName.substring(0, lastPos2);
				classNameSingle = packageName.substring(lastPos2 + 1);
			}else if(lastPos3 >= 0){
				packageNameSingle = packageName.substring(0, lastPos3);
				classNameSingle = packageName;
			}else{
				packageNameSingle = packageName;
				classNameSingle = packageName;
			}
			try{
				// A stored path without a slash that is an installed package (what addApp stores)
				// starts through the package's launch intent, as the spoken path does.
				Intent toLaunch = lastPos2 < 0 ? parent.getPackageManager().getLaunchIntentForPackage(packageName) : null;
				if(toLaunch == null){ toLaunch = new Intent(Intent.ACTION_MAIN); toLaunch.setComponent(new ComponentName(packageNameSingle, classNameSingle)); }
				parent.launchIntent(toLaunch);
				responseText = getResponse(modeName + "/" + "StartApp", -1);
			}catch(Exception e){
				responseText = getResponse(modeName + "/" + "StartFail", 0);
			}
			responseText = responseText.replace("&appname", as[1]);
			parent.showResponse(responseText, 0);
		}
	}		
	if(listname.equals("GetNewAppName")){
		// The last position re-arms the name grammar and keeps the flow open with this mode's
		// identifier; any other position takes that recognized name.
		if(position == pendingNames.size() - 1){
			parser.setExpectedGrammar(this, newAppNameGrammarKey);
			parser.enableGrammar(this, newAppNameGrammarKey, true);
			parser.setExpectedRuleName(this, listname);
			mode = modeIdentifier;
			responseText = getResponse(modeName + "/" + modeName, 2);
		}else{
			parent.dismissList(0);
			String newAppName = pendingNames.get(position);
			// A null entry or the text "null" saves nothing and gives response 4 in place of 2.
			if(newAppName != null && !newAppName.equals("null")){
				addApp(newAppName);
				responseText = getResponse(modeName + "/" + pendingRule, 2);
			}else{
				responseText = getResponse(modeName + "/" + pendingRule, 4);
			}
			if(appsGrammar != null) parser.enableGrammar(this, appsGrammarKey, true);
			if(appsAllGrammar != null) parser.enableGrammar(this, appsAllGrammarKey, true);
			if(customAppsGrammar != null) parser.enableGrammar(this, customAppsGrammarKey, true);
			pendingRule = null;
			parser.setExpectedRuleName(this, null);
			parser.setExpectedGrammar(this, null);
			mode = 10000;
		}
		parent.showResponse(responseText, mode);
		parent.listFinished(this, listname);
	}
	if(listname.equals("selectApplication")){
		// appPackages is indexed by the same position because the list was built from appLabels,
		// which shares its order.
		parent.removeListItems(parent.getListItemCount() - appPackages.size() + 1, appPackages.size());
		selectedPackage = appPackages.get(position);
		responseText = getResponse(modeName + "/" + pendingRule, 1);
		// The launch grammars are turned off so the next utterance can match only the name
		// grammar.
		if(appsGrammar != null) parser.enableGrammar(this, appsGrammarKey, false);
		if(appsAllGrammar != null) parser.enableGrammar(this, appsAllGrammarKey, false);
		if(customAppsGrammar != null) parser.enableGrammar(this, customAppsGrammarKey, false);
		parser.enableGrammar(this, newAppNameGrammarKey, true);
		parser.setExpectedGrammar(this, newAppNameGrammarKey);
		parser.setExpectedRuleName(this, "GetNewAppName");
		parent.showResponse(responseText, modeIdentifier);
		parent.listFinished(this, listname);
	}
}
@Override
public boolean processParseResults(String origInput, Vector parses, boolean forfeit){
	String displayText = "I'm sorry can you say that again?", rulename = "";
	//User input echoed back after processing
	String shownInput = "";
	int mode = modeIdentifier;
	if(forfeit) mode = -1;
	for (Iterator iter = parses.iterator(); iter.hasNext();) {
		
		RuleParse parse = (RuleParse) iter.next();
		if(!checkRuleParse(parse)) continue;
		
		rulename = parse.getRuleName().getSimpleRuleName();
		String actionName = (String)parser.resolveValue("action", parse);
		String responseid = (String)parser.resolveValue("responseID", parse);
		String cancelled = (String)parser.resolveValue("cancel", parse);
		// cancel ends any pending flow and clears the expected grammar before the other tags are
		// looked at.
		if(cancelled.equals("cancel")){
			mode = 10000;
			displayText = getResponse(modeName + "/" + modeName, 3);
			parser.setExpectedGrammar(this, null);
			break;
		}else if(actionName.equals("StartApp")){
			String appname = (String)parser.resolveValue("appname", parse);
			String apppath = (String)parser.resolveValue("apppath", parse);
			String appidString = (String)parser.resolveValue("id", parse);
			String appidPred = (String)parser.resolveValue("appid", parse);
			boolean voiceSearch = appname != null && appname.equals("voice search");
			if(apppath.equals("HOME")){
				logHistory("show the home screen", origInput);
				if(parent != null) parent.goHome();
				if(service != null) service.activity.showHome();
				displayText = getResponse(modeName + "/" + responseid, -1);
				displayText = subValues(displayText, parse);
				mode = 0;
				shownInput = origInput;
			}else if(appname.equals("null")){
				shownInput = origInput;
				continue;
			}else if(!appidString.equals("")){
				displayText = getResponse(modeName + "/" + responseid, -1);
				displayText = subValues(displayText, parse);
				shownInput = origInput;
				// An id beyond the array means packageById is older than the grammar that produced
				// it, so the array is rebuilt from the database first.
				if(packageById == null || packageById.length <= Integer.parseInt(appidString))
					refreshGrammar(false);
				String packageName = packageById[Integer.parseInt(appidString)];
				try{
					Intent i = null;
					if(parent != null) i = parent.getPackageManager().getLaunchIntentForPackage(packageName);
					if(service != null) i = service.activity.getPackageManager().getLaunchIntentForPackage(packageName);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if(i == null) break;
 					if(voiceSearch) displayText = "";
					if(parent != null){
						if(!parent.launchIntent(i)){
							mode = 0;
							displayText = getResponse(modeName + "/" + modeName, 4);
						}else{
							mode = 0;
							logHistoryEntry(appidString);
							logHistory("open " + appname, origInput);
						}
					}
					if(service != null){
						service.activity.startActivity(i);
						mode = 0;
						logHistoryEntry(appidString);
						logHistory("open " + appname, origInput);
					}
				}catch(Exception e){
					mode = -1;
					if(parent != null){
						parent.logError("Apppath=" + apppath);
						parent.logError("Apppackage=" + packageName);
						parent.logError(e.getLocalizedMessage());
					}
					if(service != null) service.logException(e);
				}
				break;
			}else{
				displayText = getResponse(modeName + "/" + responseid, -1);
				displayText = subValues(displayText, parse);
				// A shortcut match replaces apppath with the stored path; an appid past the end of
				// appRecords returns false at once.
				if(!appidPred.equals("")){
					int appid = Integer.parseInt(appidPred);
					if(appRecords == null) reloadCustomGrammar();
					if(appid >= appRecords.size()) return false;
					String dbpath = appRecords.get(appid)[2];
					apppath = dbpath;
				}
				int lastPos1 = -1, lastPos2 = -1, lastPos3 = -1;
				String packageNameSingle = "", classNameSingle = "";
				// A path with a slash starts an explicit component; a path with none is treated as
				// a package and started through its launch intent.
				if(apppath != null && apppath.contains("/")){
					lastPos1 = apppath.lastIndexOf("/.");
					lastPos2 = apppath.lastIndexOf("/");
					lastPos3 = apppath.lastIndexOf(".");
					if(lastPos1 >= 0){
						packageNameSingle = apppath.substring(0, lastPos1);
						classNameSingle = apppath.replace("/", "");
					}else if(lastPos2 >= 0){
						packageNameSingle = apppath.substring(0, lastPos2);
						classNameSingle = apppath.substring(lastPos2 + 1);
					}else if(lastPos3 >= 0){
						packageNameSingle = apppath.substring(0, lastPos3);
						classNameSingle = apppath;
					}else{
						packageNameSingle = apppath;
						classNameSingle = apppath;
					}
				}else{
					packageNameSingle = apppath;
					classNameSingle = "";
				}
				shownInput = origInput;
				try{
					Intent toLaunch = null;
					if(voiceSearch) displayText = "";
					if(classNameSingle != null && !classNameSingle.equals("")){
						toLaunch = new Intent(Intent.ACTION_MAIN);
						toLaunch.setComponent(new ComponentName(packageNameSingle, classNameSingle));
					}else{
						if(parent != null) toLaunch = parent.getPackageManager().getLaunchIntentForPackage(packageNameSingle);
						if(service != null) toLaunch = service.activity.getPackageManager().getLaunchIntentForPackage(packageNameSingle);
					}
					toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if(parent != null){
						if(!parent.launchIntent(toLaunch)){
							mode = 0;
							displayText = getResponse(modeName + "/" + modeName, 4);
						}else{
							mode = 0;
							logHistory("open " + appname, origInput);
						}
					}
					if(service != null){
						service.activity.startActivity(toLaunch);
						mode = 0;
						logHistory("open " + appname, origInput);
					}
				}catch(Exception e){
					// Launch failures for packages whose name contains "motorola" show no message
					// and set mode -1.
					if(packageNameSingle.indexOf("motorola") >= 0){
						if(parent != null) parent.logError("Ingoring error loading: " + classNameSingle);
						displayText = "";
						mode = -1;
					}else{
						mode = 10000;
						displayText = getResponse(modeName + "/" + "StartFail", 0);
						displayText = subValues(displayText, parse);
					}
				}
				break;
			}
		}else if(actionName.equals("RequestRegisterApp")){
			// Starts registration: shows the installed apps as the selectApplication list and
			// records the flow in pendingRule.
			loadInstalledApps();
			displayText = getResponse(modeName + "/" + actionName, 5);
			mode = 0;
			parent.showUserText(origInput, 1);
			parent.showResponse(displayText, 0);
			displayText = "";
			parent.showList(appLabels, 6, this, "selectApplication");
			pendingRule = actionName;
			shownInput = "";
			break;
		}else if(rulename.equals("GetNewAppName") && pendingRule != null &&
				pendingRule.equals("RequestRegisterApp")){
			// Filtered recognition results become the name choices, falling back to the raw
			// results when the filter returns null.
			pendingNames = TextUtils2.filterResults(parent.recognitionResults);
			displayText = getResponse(modeName + "/" + modeName, 1);
			parser.setExpectedGrammar(this, null);
			mode = 0;
			parent.showResponse(displayText, 0);
			displayText = "";
			if(pendingNames == null) pendingNames = parent.recognitionResults;
			parent.resultsPending = true;
			addTryAgainMsg(pendingNames);
			parent.showList(pendingNames, 6, this, rulename);
			shownInput = "";
			break;
		}else if(actionName.equals("RefreshAppList")){
			displayText = getResponse(modeName + "/" + responseid, 0);
			displayText = subValues(displayText, parse);
			mode = 0;
			final String responseid1 = responseid;
			new Thread(new Runnable(){
				public void run(){
					// The 2 s wait lets the first response appear before the forced rescan; a
					// second message follows when it completes.
					try{Thread.sleep(2000);}catch(Exception ig){}
					refreshGrammar(true);
					String reloadMsg = getResponse(modeName + "/" + responseid1, 1);
					parent.showResponse(reloadMsg, 0);
				}
			}).start();
			shownInput = origInput;
			break;
		}else if(actionName.equals("DisplayAppList")){
			String r = getResponse(modeName + "/" + responseid, 0);
			mode = 0;
			ApplicationDatabase ad = new ApplicationDatabase(parent);
			appRecords = ad.queryEntries("", null);
			// Snapshotting the list here keeps swipe and selection positions tied to the rows
			// actually shown.
			listedRecords = appRecords;
			ArrayList<String> appOutputs = new ArrayList<String>();
			for(String[] a: appRecords) appOutputs.add(a[1]);
			if(appOutputs.size() == 0)
				r = getResponse(modeName + "/" + responseid, 1);
			parent.showUserText(origInput, 1);
			parent.showListHeader(r, 0, 1);
			parent.showList(appOutputs, 6, this, "appNames");
			displayText = "";
			ad.release();
			ad.close();
			shownInput = "";
			break;
		}else if(actionName.equals("SearchMarket")){
			String appname = (String)parser.resolveValue("appname", parse);
			String appID = (String)parser.resolveValue("appID", parse);
			String searchID = appID;
			// Rewrites the id for the running edition; for example, with no edition flag and not
			// the free version, "com.x.app.intern" loses its last 7 characters and becomes
			// "com.x.app".
			if(searchID.endsWith("intern") || searchID.endsWith("free")){
				if(ActivityMain.avxEdition){
					String newName = searchID.substring(0, searchID.lastIndexOf("."));
					if(!ActivityMain.freeVersion) searchID = newName + ".avx";
					else searchID = newName + ".avxfree";
				}else if(ActivityMain.altEdition){
					String newName = searchID.substring(0, searchID.length() - 7);
					if(!ActivityMain.freeVersion) searchID = newName + ".evan";
					else searchID = newName + ".evanintern";
				}else{
					if(!ActivityMain.freeVersion) searchID = searchID.substring(0, searchID.length() - 7);
				}
			}
			Uri uri = Uri.parse("market://search?q=pname:" + searchID);
			Intent marketintent = new Intent(Intent.ACTION_VIEW, uri);
			parent.launchIntent(marketintent);
			pendingRule = null;
			displayText = getResponse(modeName + "/" + responseid, -1);
			displayText = subValues(displayText, parse);
			displayText = displayText.replace("&appname", appname);
			mode = 0;
			shownInput = origInput;
			break;
		}
	}
	//Restore the default grammars
	if(parent != null){
		// Restores the default grammars after every call, whichever branch ran, but only in the
		// activity.
		parser.enableGrammar(this, newAppNameGrammarKey, false);
		if(!parser.isGrammarEnabled(this, appsGrammarKey)){
			parser.enableGrammar(this, appsGrammarKey, true);
			parser.enableGrammar(this, appsAllGrammarKey, true);
			parser.enableGrammar(this, customAppsGrammarKey, true);
		}
		parser.setExpectedRuleName(this, null);
	}
	// With forfeit set, mode -1 returns false and skips showing any text.
	if(forfeit && mode == -1) return false;
	if(!shownInput.equals("") && parent != null) parent.showUserText(shownInput, 1);
	if(!displayText.equals("")){
		if(parent != null) parent.showResponse(displayText, mode);
		if(service != null) service.activity.respond(displayText, 0, this);
	}
	return true;
}
@Override
public void resetGrammarsRemote(){
	super.resetGrammarsRemote();
	newAppNameGrammar.setEnabled(false);
}
}

/*
 * Runs the help and tips voice mode. Recognized phrases reach processParseResults, which speaks a
 * tip, opens the tip-group or quick-start lists, launches a browser intent, or e-mails an HTML
 * export. Taps on those lists come back through listItemSelected, routed by the list id each show
 * method passed to the parent. Quick start text is parsed once by loadQuickStart into fields that
 * showQuickStartMatches and the topic list reuse. Group expansion state in groupNames,
 * groupItemCounts and tipResponseIds is only valid after showTipGroups has built the group list.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

public class HelpTipsMode extends VoiceMode {
	/**
	 * Keyed by the tapped row's view position as a string; holds that topic's collapsed text, so a
	 * present key means the row is expanded.
	 */
	Hashtable quickStartSelected;
	/**
	 * Each element is a String[3]: a space-prefixed keyword string, the section heading and the
	 * formatted HTML line.
	 */
	ArrayList quickStartEntries;
	/**
	 * One HTML block per ":" section, in source order, looked up by view position when a
	 * QuickStartTopics row is tapped.
	 */
	ArrayList quickStartDetails;
	String quickStartMenuText;
	/**
	 * These three flags pick the longer spoken introduction on the first use of each menu, and the
	 * shorter one afterwards.
	 */
	boolean firstTipMenu = true;
	boolean firstQuickStartMenu = true;
	boolean firstQuickStartKeyword = true;
	/**
	 * Index 0 is "FAQ", followed by group ids in TipMenuGroups order; listItemSelected reads it at
	 * viewPos - 6 because seven fixed rows come before the groups.
	 */
	ArrayList groupNames;
	/**
	 * Group title without bold tags mapped to the count of child rows inserted under it, as a
	 * string; a present key means the group is expanded.
	 */
	Hashtable groupItemCounts;
	
	/**
	 * Parallel to tipMenuItems: element i of each comes from line i of TipIndex and TipMenuList.
	 */
	ArrayList tipIndexIds;
	ArrayList tipMenuItems;
	/**
	 * Menu text mapped to its tip index id; the first id stored for a given text is kept.
	 */
	Hashtable tipResponseIds;
	
	/**
	 * Registers the mode with the recognition manager but loads no grammar.
	 */
	public HelpTipsMode(ActivityMain _p, RecognitionManager _recMgr) {
		super(_p, _recMgr);
		modeIdentifier = 10006;
		modeName = "Tips";
		_recMgr.registerMode(this);
	}
	/**
	 * Loads and keeps this mode's grammar; if loading fails, the error is logged and ruleGrammars
	 * is left without it.
	 */
	public HelpTipsMode(VoiceHost _p, RecognitionManager _recMgr) {
		super(_p, _recMgr);
		modeIdentifier = 10006;
		modeName = "Tips";
        
        // now load the grammar file and activate it
        try {
            RuleGrammar rg = _recMgr.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
            rg.setKeywords(new String[] {"help", "quick", "short", "shortcuts", "tip", "tell", "how", "can", "what", "video", "videos", "vid", 
            		"movie", "voice", "demo", "demonstration"});

            ruleGrammars.add(rg);
        } catch (Exception e) {
            _p.logError("Failed to load grammar: " + modeName + ".jsgf");
            _p.logException(e);
        }
	}

	/**
	 * Parses the QuickStart response only once, because the null check on quickStartDetails makes
	 * later calls return at once. A line starting with ":" opens a section; every other non-empty
	 * line is formatted into the current section's HTML and may also become a keyword entry.
	 */
	private void loadQuickStart() {
		if (quickStartDetails != null) return;
		
		String quickStart = getResponse(modeName + "/QuickStart", -3);
		StringBuffer menuText = new StringBuffer();
		StringTokenizer st = new StringTokenizer(quickStart, "\n");
		quickStartDetails = new ArrayList();
		quickStartEntries = new ArrayList();
		StringBuffer detailText = new StringBuffer();
		String subMenuItem = "";
		String item;
		boolean includeKeywords = false;
		while (st.hasMoreTokens()) {
			item = st.nextToken();
			if (item.startsWith(":")) {
				// Once any heading other than ":Key to syntax" has been seen, keyword collection
				// stays on for all later sections.
				if (!item.equals(":Key to syntax")) includeKeywords = true;
				// Flushes the previous section before the new heading; a heading with no lines
				// after it adds no block.
				if (detailText.length() > 0) quickStartDetails.add(detailText.toString());
				detailText.setLength(0);
				subMenuItem = item.substring(1);
				menuText.append(subMenuItem + "\n");
			} else if (!item.equals("")) {
				// Keywords are taken from the text without italic tags, so tags never end up
				// inside a keyword.
				String cleanItem = item.replace("<i>", "").replace("</i>", "");
				// Italic tags are first swapped for ^ and ~ so the angle-bracket rewrite leaves
				// them alone. '>' becomes '%' before '<' is rewritten, so the brackets inside the
				// inserted markup are not touched again. For example, "call <name>" renders as
				// grey "call ", then green italic "&lt;name&gt;", then grey again. Any literal ^,
				// ~ or % in the source text is rewritten as well.
				item = "<b>- </b><font color=\"#505050\">" + item.replace("<i>", "^").replace("</i>", "~").replace(">", "%").replace("<", "</font><font color=\"#047D0A\"><i>&lt;").replace("%", "&gt;</i></font><font color=\"#505050\">");
				item = item.replace("^", "<i>").replace("~", "</i>");
				detailText.append(item + "</font><br>");
				if (includeKeywords) {
					StringBuffer keywords = new StringBuffer();
					// Splits on spaces and skips grammar punctuation, "for" and any word of two
					// characters or fewer. For example, "call <name> [at home]" yields "call
					// <name> home ".
					StringTokenizer st2 = new StringTokenizer(cleanItem, " ");
					while (st2.hasMoreTokens()) {
						String keyword = st2.nextToken();
						if (keyword.equals("[") || keyword.equals("]") ||
							keyword.equals("(") || keyword.equals("|") ||
							keyword.equals(")") || keyword.length() <= 2 ||
							keyword.equals("for")) continue;
						keywords.append(keyword + " ");
						// A "display" line can also be found by the words list and show.
						if (keyword.equals("display")) keywords.append("list show ");
					}

					// Lines with no keywords left, or lines before the first heading, are not
					// indexed.
					if (keywords.length() > 0 && !subMenuItem.equals("")) {
						String[] itemKeywords = new String[3];
						// The leading space lets a search for " word" match only at word starts.
						// For example, " call home " contains " call" but does not contain " all".
						itemKeywords[0] = " " + keywords.toString();
						itemKeywords[1] = subMenuItem;
						itemKeywords[2] = item;
						quickStartEntries.add(itemKeywords);
					}
				}
			}
		}
		// Flushes the last section, which has no following heading to trigger it.
		if (detailText.length() > 0) quickStartDetails.add(detailText.toString());
		detailText.setLength(0);
		quickStartSelected = new Hashtable();
		quickStartMenuText = menuText.toString();
	}
	/**
	 * Waits one second, then returns without showing anything if tips are disabled or the parent
	 * is busy.
	 */
	public void showTipMenu() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) { }
		
		if (ActivityMain.tipsDisabled) return;
		if (parent.isBusy()) return;
		String tipMenu = getResponse(modeName + "/TipMenu", -2);
		if (firstTipMenu) {
			parent.say(tipMenu, 0);
			try {
				// When the spoken answer was cancelled, firstTipMenu stays true, so the long
				// introduction is used again on the next call.
				if (parent.answerCanceled) return; /* if answer canceled...return */
			} catch (Exception ex) { }
			firstTipMenu = false;
		} else {
			tipMenu = getResponse(modeName + "/TipMenu2", -2);
			parent.say(tipMenu, 0);
		}

		String tipList = getResponse(modeName + "/TipMenuList", -3);
		// Rows of the "Tips" list are later resolved by view position into TipIndex.
		if (!parent.isBusy()) parent.showList(tipList, 6, this, "Tips");
	}
	/**
	 * Matches spoken commands against the quick start keyword entries and lists the matching
	 * lines, grouped under their section headings.
	 */
	public void showQuickStartMatches(ArrayList commands) {
		if (parent.isBusy()) return;
		
		loadQuickStart();
		ArrayList entries = new ArrayList();
		String category = "";
		String commandWords;
		StringTokenizer st;
		ArrayList matchIndexes = new ArrayList();
		for (String command : (ArrayList<String>)commands) {
			command = command.toLowerCase();
			st = new StringTokenizer(command, " "); 
			while (st.hasMoreTokens()) {
				// Each word is lowercased and space-prefixed, and one trailing "s" is removed.
				// Words must keep at least three letters. For example, "Texts" becomes " text",
				// which is five characters long and passes.
				commandWords = " " + st.nextToken();
				if (commandWords.endsWith("s")) commandWords = commandWords.substring(0, commandWords.length() - 1);
				/* skip short words */
				if (commandWords.length() > 3) {
					int idx = 0;
					for (String[] keywords : (ArrayList<String[]>)quickStartEntries) {
						if (keywords[0].contains(commandWords)) { /* matched the keyword */
							// Indexes are stored as strings and each one is added only once,
							// however many words hit the same entry.
							if (!matchIndexes.contains(Integer.toString(idx))) matchIndexes.add(Integer.toString(idx));
						}
						idx++;
					}
				}
			}
		}
		
		// The second pass walks the entries in source order, not match order, so lines of one
		// section stay together under a single bold heading.
		int idx = 0;
		for (idx=0;idx<quickStartEntries.size();idx++) {
			String indexString = Integer.toString(idx);
			for (String matchIndex : (ArrayList<String>)matchIndexes) {
				if (matchIndex.equals(indexString)) {
					String[] keywords = (String[])quickStartEntries.get(idx);
					if (!category.equals(keywords[1])) {
						entries.add("<b>" + keywords[1] + "</b>");
						category = keywords[1];
					}				
					entries.add(keywords[2]);
				}
			}
		}
		
		
		// Index 2 of QuickStartKeyword is spoken when nothing matched, index 0 the first time
		// there are matches, and index 1 later.
		if (entries.size() == 0) {
			String msg = getResponse(modeName + "/QuickStartKeyword", 2);
			parent.say(msg, 10000);
			return;
		}
		if (firstQuickStartKeyword) {
			String msg = getResponse(modeName + "/QuickStartKeyword", 0);
			parent.say(msg, 10000);
			try {
				if (parent.answerCanceled) return; /* if answer canceled...return */
			} catch (Exception ex) { }
			firstQuickStartKeyword = false;
			parent.showListItems(entries, 7, this, "QuickStartKeywordItems");
		} else {
			String msg = getResponse(modeName + "/QuickStartKeyword", 1);
			parent.say(msg, 10000);
			parent.showListItems(entries, 7, this, "QuickStartKeywordItems");
		}
	}
	/**
	 * Builds the tip group list from seven fixed rows, at view positions 0 to 6, followed by one
	 * row per line of TipMenuGroups. The order of these rows is the order listItemSelected relies
	 * on.
	 */
	public void showTipGroups() {
		parent.clearList();
		
		String tipList = getResponse(modeName + "/TipMenuGroups", -3);
		
		StringBuffer tipMenu = new StringBuffer();
		tipMenu.append("<i>QUICK START MENU</i>\n");
		tipMenu.append("<i>TUTORIAL</i>\n");
		tipMenu.append("<i>HELP VIDEOS ON YOUTUBE</i>\n");
		tipMenu.append("<i>JOIN THE DISCUSSION ON FACEBOOK</i>\n");
		tipMenu.append("<i>" + ActivityMain.appName + " WEBSITE</i>\n");
		tipMenu.append("<i>SHARE ME WITH YOUR FRIENDS</i>\n");
		tipMenu.append("<i>FAQ - FREQUENTLY ASKED QUESTIONS</i>\n");
		
		StringTokenizer st = new StringTokenizer(tipList, "\n");
		groupNames = new ArrayList();
		groupNames.add("FAQ");
		int pos;
		String item;
		String groupName;
		while (st.hasMoreTokens()) {
			groupName = st.nextToken();
			// A line of the form "Title:id" is split at the first colon. A line without a colon,
			// or with one only in first position, is used whole as both the title and the id.
			pos = groupName.indexOf(":");
			item = groupName;
			if (pos > 0) {
				item = groupName.substring(pos + 1);
				groupName = groupName.substring(0, pos);
			}
			groupNames.add(item);
			tipMenu.append(groupName.toUpperCase() + "\n");
		}
		// Starts with every group collapsed each time the list is rebuilt.
		groupItemCounts = new Hashtable();
		String msg;
		if (!parent.isBusy()) {
			msg = getResponse(modeName + "/TipMenu", -2);
			if (firstTipMenu) {
				parent.say(msg, 0);
				try {
					if (parent.answerCanceled) return; /* if answer canceled...return */
				} catch (Exception ex) { }
				firstTipMenu = false;
			} else {
				msg = getResponse(modeName + "/TipMenu2", -2);
				parent.say(msg, 0);
			}
			if (!parent.isBusy()) parent.showList(tipMenu.toString(), 7, this, "TipGroups");
		}		
	}

	/**
	 * Speaks the quick start introduction, then appends a one-row link list and the list of
	 * section headings.
	 */
	public void showQuickStartMenu() {
		if (parent.isBusy()) return;
		
		parent.clearList();
		loadQuickStart();
		String quickStartGuide;
		
		if (firstQuickStartMenu) {
			quickStartGuide = getResponse(modeName + "/QuickStartMenu", -2);
			parent.say(quickStartGuide, 0);
			try {
				if (parent.answerCanceled) return; /* if answer canceled...return */
			} catch (Exception ex) { }
			firstQuickStartMenu = false;
		} else {
			quickStartGuide = getResponse(modeName + "/QuickStartMenu2", -2);
			parent.say(quickStartGuide, 0);
		}		
		parent.showList("Printable quick start available at assistant.example/quickstart", 7, this, "QuickStartHtml");
		// The topic list rows follow quickStartMenuText, which is built in the same order as
		// quickStartDetails.
		parent.showList(quickStartMenuText, 7, this, "QuickStartTopics");
	}
	/**
	 * Builds a standalone HTML page from the QuickStart response, with headings as h3 and lines
	 * formatted as in loadQuickStart, then e-mails it from the default account.
	 */
	public void exportQuickStart() {
		StringBuffer emailSubject = new StringBuffer();
		emailSubject.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\"><html><head><title>AVX/EVA/EVAN Quick Start Command List</title></head><body>");
		emailSubject.append("<h1>AVX/EVA/EVAN Quick Start Command List</h1>\n");
		emailSubject.append("<p>");
		
		String quickStart = getResponse(modeName + "/QuickStart", -3);
		StringTokenizer st = new StringTokenizer(quickStart, "\n");
		String item;
		while (st.hasMoreTokens()) {
			item = st.nextToken();
			if (item.startsWith(":")) {
				emailSubject.append("<h3>" + item.substring(1) + "</h3>\n");
			} else if (!item.equals("")) {
				item = "<b>- </b><font color=\"#505050\">" + item.replace("<i>", "^").replace("</i>", "~").replace(">", "%").replace("<", "</font><font color=\"#047D0A\"><i>&lt;").replace("%", "&gt;</i></font><font color=\"#505050\">");
				item = item.replace("^", "<i>").replace("~", "</i>");
				emailSubject.append(item + "<br>\n");
			}
		}
		
		emailSubject.append("<p></body></html>\n");
		
		final StringBuffer emailBody = emailSubject;
		final EmailAccountDb eadb = new EmailAccountDb(parent);
		final String fromAccount = eadb.getDefaultAccount();
		
		// Sending runs on a new thread so the caller returns without waiting for it.
		new Thread(new Runnable() {
			public void run() {
				String[] to = {"support@assistant.example"};
				eadb.sendEmail(fromAccount, to, new String[] {}, "Quick Start", emailBody.toString(), null, null);
			}
		}).start();
	}
	/**
	 * E-mails HTML documentation: a linked list of groups followed by each tip's title and full
	 * text. A tip is included only when its group/file asset name appears in TipIndex.
	 */
	public void exportHelpText() {
		/* we return the details and then the full text next */
		ArrayList tipIds = getAssetFileList("Tips");
		String tipMenuList = getResponse(modeName + "/TipMenuList", -3);
		String tipIndex = getResponse(modeName + "/TipIndex", -3);
		StringTokenizer st = new StringTokenizer(tipMenuList, "\n");
		ArrayList menuItems = new ArrayList();
		while (st.hasMoreTokens()) menuItems.add(st.nextToken());
		st = new StringTokenizer(tipIndex, "\n");
		ArrayList tipIdsIndex = new ArrayList();
		while (st.hasMoreTokens()) {
			// The ".resp" suffix is added so index entries compare equal to asset names built as
			// group + "/" + file.
			tipIdsIndex.add(st.nextToken() + ".resp");
		}
		String tipGroups = getResponse(modeName + "/TipMenuGroups", -3);
		st = new StringTokenizer(tipGroups, "\n");
		int pos;
		String item;
		String groupName;
		// This local map, from group id to title, hides the groupNames field inside this method.
		Hashtable groupNames = new Hashtable();
		while (st.hasMoreTokens()) {
			groupName = st.nextToken();
			pos = groupName.indexOf(":");
			item = groupName;
			if (pos > 0) {
				item = groupName.substring(pos + 1);
				groupName = groupName.substring(0, pos);
			}
			groupNames.put(item, groupName);
		}
		
		StringBuffer emailSubjectDetail = new StringBuffer();
		StringBuffer emailSubjectFull = new StringBuffer();
		emailSubjectDetail.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\"><html><head><title>" + ActivityMain.appName + " Documentation</title></head><body>");
		emailSubjectDetail.append("<h1>" + ActivityMain.appName + " Documentation</h1>\n");
		emailSubjectDetail.append("<a href=\"/\">HOME</a><p>\n");
		emailSubjectDetail.append("<form action=\"https://www.paypal.com/cgi-bin/webscr\" method=\"post\">\n");
		emailSubjectDetail.append("<input type=\"hidden\" name=\"cmd\" value=\"_s-xclick\">\n");
		emailSubjectDetail.append("<input type=\"hidden\" name=\"hosted_button_id\" value=\"YOUR_HOSTED_BUTTON_ID\">\n");
		emailSubjectDetail.append("<input type=\"image\" src=\"https://www.paypalobjects.com/en_US/i/btn/btn_donateCC_LG.gif\" border=\"0\" name=\"submit\" alt=\"PayPal - The safer, easier way to pay online!\">\n");
		emailSubjectDetail.append("<img alt=\"\" border=\"0\" src=\"https://www.paypalobjects.com/en_US/i/scr/pixel.gif\" width=\"1\" height=\"1\">\n");
		emailSubjectDetail.append("</form><p>");
		
		String currentGroup = "";
		int idx;
		for (String[] tipIdInfo : (ArrayList<String[]>)tipIds) {
			String tipLookupId = tipIdInfo[0] + "/" + tipIdInfo[1];
			// The same index gives the tip's title in menuItems, because TipMenuList and TipIndex
			// are matched line by line.
			idx = tipIdsIndex.indexOf(tipLookupId);
			if (idx >= 0) {
				// A group heading is written when the asset order moves to a new group: as a link
				// in the detail part and as a named anchor in the full part.
				if (!tipIdInfo[0].equals(currentGroup)) {
					currentGroup = tipIdInfo[0];
					emailSubjectDetail.append("<a href=\"#" + tipIdInfo[0] + "\">" + (String)groupNames.get(tipIdInfo[0]) + "</a><br>");
					emailSubjectFull.append("<h2><a name=\"" + tipIdInfo[0] + "\">" + (String)groupNames.get(tipIdInfo[0]) + "</a></h2>\n");
				}
				// For example, "Phone/Call.resp" becomes the response id "Tips/Phone/Call".
				tipLookupId = "Tips/" + tipLookupId.replace(".resp", "");
				emailSubjectFull.append("<b>" + (String)menuItems.get(idx) + "</b><br>\n");
				emailSubjectFull.append(getResponse(tipLookupId, -2));
				emailSubjectFull.append("<br><br>\n");
			}
		}
		// The table of contents comes first and the full text follows it.
		final StringBuffer emailBody = emailSubjectDetail.append(emailSubjectFull).append("</body></html>\n");
		final EmailAccountDb eadb = new EmailAccountDb(parent);
		final String fromAccount = eadb.getDefaultAccount();
		
		new Thread(new Runnable() {
			public void run() {
				String[] to = {"support@assistant.example"};
				eadb.sendEmail(fromAccount, to, new String[] {}, ActivityMain.appName + " Help", emailBody.toString(), null, null);
			}
		}).start();
	}
	@Override
	public void listItemSelected(String listId, String itemPos, int viewPos) {
		int pos;
		String item;
		String sourceId;
		String itemDetail;
		// Rows of the plain tip menu expand in place; an expanded row is recognized by the " :
		// <br>" marker and collapses back to its bare title.
		if (listId.equals("Tips")) {
			try {
				pos = Integer.parseInt(itemPos);
				item = parent.getListItem(pos);
				int pos2 = item.indexOf(" : <br>");
				if (pos2 > 0) {
					item = item.substring(0, pos2).replace("<b>", "").replace("</b>", "");
				} else {
					// The view position selects an id from TipIndex, and that id selects the tip
					// text.
					sourceId = getResponse(modeName + "/TipIndex", viewPos);
					sourceId = getResponse(modeName + "/" + sourceId, -2);
					item = "<b>" + item + "</b> : <br>" + sourceId + "<br>";
					// With ReadHelpDetails set to On, the detail is read aloud; details longer
					// than 300 characters also get the full-item view.
					String readTips = currentState.getSetting("ReadHelpDetails");
					if (readTips != null && readTips.equals("On")) {
						parent.say(sourceId, -1);
						if (sourceId.length() > 300) parent.showFullItem(pos);
					}
				}
				parent.setListItem(pos, item);
				parent.listView.setSelectionFromTop(pos, 10);
			} catch (Exception ex) { }
		} else if (listId.startsWith("Tips")) {
			try {
				pos = Integer.parseInt(itemPos);
				item = parent.getListItem(pos);
				int pos2 = item.indexOf(" : <br>");
				int setPos = pos;
				if (pos2 > 0) { /* we are removing this item */
					item = item.substring(0, pos2).replace("<b>", "").replace("</b>", "");
					// After collapsing, the selection moves one row up, clamped to 0 below.
					setPos = pos - 1;
				} else { /* need to add this subitem */
					sourceId = (String)tipResponseIds.get(item);
					itemDetail = getResponse(modeName + "/" + sourceId, -2);

					item = "<b>" + item + "</b> : <br><font color=\"#505050\">" + itemDetail + "</font><br>";
					String readTips = currentState.getSetting("ReadHelpDetails");
					if (readTips != null && readTips.equals("On")) {
						parent.say(itemDetail, -1);
						if (itemDetail.length() > 300) parent.showFullItem(pos);
					}
				}
				parent.setListItem(pos, item);
				pos = setPos;
				if (pos < 0) pos = 0;
				parent.listView.setSelectionFromTop(pos, 10);
			} catch (Exception ex) { }
		}
		if (listId.equals("TipGroups")) {
			try {
				// View positions 0 to 5 are the fixed action rows, in the order that showTipGroups
				// appends them.
				if (viewPos == 0) {
					showQuickStartMenu();
					return;
				} else if (viewPos == 1) {
					parent.clearList();
					((TutorialMode)parent.tutorialMode).startTutorial(false);
					return;
				} else if (viewPos == 2) {
		   			Intent browserintent = new Intent();
	    			browserintent.setAction(Intent.ACTION_VIEW);
	        		browserintent.setData(Uri.parse("http://videos.example/channel"));
		    		item = getResponse(modeName + "/OpenVideoChannel", -2);
		    		parent.launchIntent(browserintent);
		    		parent.say(item, 0);
					return;
				} else if (viewPos == 3) {
		   			Intent browserintent = new Intent();
	    			browserintent.setAction(Intent.ACTION_VIEW);
	    			// The isAvx flag picks which page is opened.
	    			if (!ActivityMain.isAvx) {
	    				browserintent.setData(Uri.parse("http://social.example/assistantpage"));
	    			} else {
	    				browserintent.setData(Uri.parse("http://social.example/assistantpage2"));
	    			}
		    		item = getResponse(modeName + "/OpenFacebook", -2);
		    		parent.launchIntent(browserintent);
		    		parent.say(item, 0);
					return;
				} else if (viewPos == 4) {
		   			Intent browserintent = new Intent();
	    			browserintent.setAction(Intent.ACTION_VIEW);
	    			if (!ActivityMain.isAvx) {
	    				browserintent.setData(Uri.parse("http://www.assistant.example/"));
	    			} else {
	    				browserintent.setData(Uri.parse("http://www.assistant.example/AVX"));
	    			}
		    		item = getResponse(modeName + "/OpenWebsite", -2);
		    		parent.launchIntent(browserintent);
		    		parent.say(item, 0);
					return;
				} else if (viewPos == 5) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					// The share text depends on the isAvx and isEvan flags.
					if (ActivityMain.isAvx) {
						share.putExtra(Intent.EXTRA_TEXT, "AVX on Android is really cool https://market.android.com/details?id=com.mellano.voicerec.avxfree");
						share.putExtra(Intent.EXTRA_SUBJECT, "Check out AVX on Android");
					} else if (ActivityMain.isEvan) {
						share.putExtra(Intent.EXTRA_TEXT, "EVAN on Android is really cool https://market.android.com/details?id=com.mellano.voicerec.evanintern");
						share.putExtra(Intent.EXTRA_SUBJECT, "Check out EVAN on Android");						
					} else {
						share.putExtra(Intent.EXTRA_TEXT, "EVA on Android is really cool https://market.android.com/details?id=com.mellano.voicerec.intern");
						share.putExtra(Intent.EXTRA_SUBJECT, "Check out EVA on Android");
					}
					parent.launchIntent(Intent.createChooser(share, "Share..."));
				}

				// From position 6 on, a tap toggles a group: it inserts that group's tips under
				// the row, or removes them again.
				pos = Integer.parseInt(itemPos);
				item = parent.getListItem(pos);
				String rawItem = item.replace("<b>", "").replace("</b>", "");
				int pos2 = pos;
				if (groupItemCounts.get(rawItem) == null) {
					// Position 6 maps to "FAQ" and position 7 maps to the first group from
					// TipMenuGroups.
					String tipGroup = (String)groupNames.get(viewPos - 6);
					// The parallel lists are built on first use. TipIndex must have at least as
					// many lines as TipMenuList; otherwise nextToken throws and the outer catch
					// ends the tap.
					if (tipMenuItems == null) {
						String tipMenuList = getResponse(modeName + "/TipMenuList", -3);
						String tipIndex = getResponse(modeName + "/TipIndex", -3);
						StringTokenizer st = new StringTokenizer(tipMenuList, "\n");
						StringTokenizer st2 = new StringTokenizer(tipIndex, "\n");
						tipMenuItems = new ArrayList();
						tipIndexIds = new ArrayList();
						String menuItem;
						String indexItem;
						while (st.hasMoreTokens()) {
							menuItem = st.nextToken();
							indexItem = st2.nextToken();
							tipMenuItems.add(menuItem);
							tipIndexIds.add(indexItem);
						}
					}
					if (tipResponseIds == null) tipResponseIds = new Hashtable();
					String tipCompareGroup = tipGroup + "/";
					String tipMenuItem;
					String tipIndexId;
					int matchingIdx = 0;
					ArrayList itemSet = new ArrayList();
					for (Iterator iter = tipIndexIds.iterator();iter.hasNext();) {
						tipIndexId = (String)iter.next();
						tipMenuItem = (String)tipMenuItems.get(matchingIdx);
						// The FAQ row collects every item tagged "(FAQ)" in any group and removes
						// the tag. Other rows collect ids that start with "group/".
						if ((viewPos > 6 && tipIndexId.startsWith(tipCompareGroup)) ||
							(viewPos == 6 && tipMenuItem.contains("(FAQ)"))) {
							if (viewPos == 6) tipMenuItem = tipMenuItem.replace(" (FAQ)", "");
							itemSet.add(tipMenuItem);
							if (tipResponseIds.get(tipMenuItem) == null) tipResponseIds.put(tipMenuItem, tipIndexId);
						}
						matchingIdx++;
					}
					// The new rows are inserted right after the tapped row, under the list id
					// "Tips" + group, so taps on them reach the branch above.
					parent.insertListItems(itemSet, 6, this, "Tips" + tipGroup, pos + 1);
					// The stored count tells the later collapse how many rows to remove.
					groupItemCounts.put(rawItem, Integer.toString(itemSet.size()));
					pos2 = pos;
					// Bold marks the row as expanded; the lookup key strips bold, so it stays the
					// same in both states.
					item = "<b>" + item + "</b>";
				} else {
					parent.removeListItems(pos + 1, Integer.parseInt((String)groupItemCounts.get(rawItem)));
					groupItemCounts.remove(rawItem);
					pos2 = pos - 1;
					item = item.replace("<b>", "").replace("</b>", "");
				}
				parent.setListItem(pos, item);
				if (pos2 < 0) pos2 = 0;
				parent.listView.setSelectionFromTop(pos2, 10);
			} catch (Exception ex) { }
		}
		// Topic rows toggle their detail block. The original row text is saved in
		// quickStartSelected so it can be restored on collapse.
		if (listId.equals("QuickStartTopics")) {
			try {
				pos = Integer.parseInt(itemPos);
				item = parent.getListItem(pos);
				String posStr = Integer.toString(viewPos);
				String detailItem = (String)quickStartSelected.get(posStr);
				if (detailItem == null) {
					itemDetail = (String)quickStartDetails.get(viewPos);
					quickStartSelected.put(posStr, item);
					item = "<b>" + item + "</b><br>" + itemDetail;
				} else {
					quickStartSelected.remove(posStr);
					item = detailItem;
				}
				parent.setListItem(pos, item);
				if (pos < 0) pos = 0;
				// The view scrolls only when a row expands, not when it collapses.
				if (detailItem == null) {
					parent.listView.setSelectionFromTop(pos, 10);
				}
			} catch (Exception ex) { }
		}
		if (listId.equals("QuickStartHtml")) {
			Intent browserintent = new Intent();
			browserintent.setAction(Intent.ACTION_VIEW);
			browserintent.setData(Uri.parse("http://www.assistant.example/quickstart"));
			parent.launchIntent(browserintent);
		}
	}

	@Override
	public boolean processParseResults(String recMsg, Vector parseResults, boolean hasFocus) {
		RuleParse rp = null;
		int retVal = modeIdentifier;
		// Without focus, retVal stays at modeIdentifier even with no match, so the default apology
		// is still spoken and true is returned.
		if (hasFocus) retVal = -1;
		String onDoneSay = "I'm sorry can you say that again?";
		String onResultSay = "";
		String tag;
		String tipID;
		for (Iterator it = parseResults.iterator(); it.hasNext();) {
			rp = (RuleParse)it.next();
			if (!checkRuleParse(rp)) continue;
			tag = (String)parser.getTagValue("action", rp);
			tipID = (String)parser.getTagValue("responseID", rp);
			// The echoed text replaces "cole" and "coal" with "call".
			onResultSay = recMsg.replace("cole", "call");
			onResultSay = onResultSay.replace("coal", "call");

			if (tag.equals("AskTip")) {
				onDoneSay = "";
				retVal = 10000;
				// An empty responseID takes its tip id from TipIndex at index -1.
				if (tipID.equals("")) {
					tipID = getResponse(modeName + "/TipIndex", -1);
					onDoneSay = getResponse(modeName + "/" + tipID, -2);
				} else {
					onDoneSay = getResponse(modeName + "/" + tipID, -2);
				}
				break;
			} else if (tag.equals("PlayTips")) {
				onDoneSay = "";
				onResultSay = "";
				retVal = 0;
				showTipGroups();
				break;
			} else if (tag.equals("PlayQuickHelp")) {
				onDoneSay = "";
				onResultSay = "";
				retVal = 0;
				showQuickStartMenu();
				break;
			} else if (tag.equals("HelpVideos")) {
	   			Intent browserintent = new Intent();
    			browserintent.setAction(Intent.ACTION_VIEW);
        		browserintent.setData(Uri.parse("http://videos.example/channel"));
	    		onDoneSay = getResponse(modeName + "/OpenVideoChannel", -2);
	    		retVal = 0;
	    		parent.launchIntent(browserintent);
	    		break;
			} else if (tag.equals("WatchDemoVideo")) {
	   			Intent browserintent = new Intent();
    			browserintent.setAction(Intent.ACTION_VIEW);
    			// videoType picks the demo page; a value outside the three handled cases leaves
    			// the intent without data.
    			tag = (String)parser.getTagValue("videoType", rp);
    			if (tag.equals("")) {
    				browserintent.setData(Uri.parse("http://videos.example/demo"));
    			} else if (tag.equals("settings")) {
    				browserintent.setData(Uri.parse("http://videos.example/settings"));
    			} else if (tag.equals("homeautomation")) {
    				browserintent.setData(Uri.parse("http://videos.example/homeautomation"));
    			}
	    		retVal = 0;
	    		onDoneSay = getResponse(modeName + "/" + tipID, -2);
	    		parent.launchIntent(browserintent);
	    		break;
			} else if (tag.equals("ExportHelpText")) {
				// Outside developer mode there is no break, so the loop goes on to the next parse.
				if (currentState.isDeveloperMode()) {
					onDoneSay = "";
					retVal = 0;
				
					parent.showUserText(onResultSay, 1);
					onResultSay = "";
					exportHelpText();
					break;
				}
			} else if (tag.equals("ExportQuickStart")) {
				if (currentState.isDeveloperMode()) {
					onDoneSay = "";
					retVal = 0;
				
					parent.showUserText(onResultSay, 1);
					onResultSay = "";
					exportQuickStart();
					break;
				}
			}			
		}
		// Pending parser state and results are cleared after every call, whether or not anything
		// matched.
		parser.clearPending(this, null);
		parser.clearResults(this, null);

		if (hasFocus && retVal == -1) {
			return false;
		} else {
			if (!onResultSay.equals("")) parent.showUserText(onResultSay, 1);
			if (!onDoneSay.equals("")) parent.say(onDoneSay, retVal);
			return true;
		}
	}
}

/*
 * Voice mode for music commands: it controls playback, shows and edits the play queue, creates,
 * lists, fills, clears and deletes playlists, and lets the user browse artists and albums. At
 * construction it builds grammars from the media library's artist names, playlist names and
 * current playlist items by splicing spoken alternatives into asset templates. processParseResults
 * dispatches the first usable parse by its action tag. It then either replies, shows a choice
 * list, or switches the parser to a follow-up grammar for a confirmation or a spoken name. A later
 * pick from a choice list arrives in listItemSelected under the category name given to
 * showChoices. That handler reads the menus, track lists, selected and target lists, playFunction
 * and itemType that the earlier call left in fields, so those fields carry one conversation across
 * turns.
 */
package com.mellano.voicerec;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

/**
 * Uses the inherited parser, parent, service, ruleGrammars and getResponse; modeIdentifier also
 * serves as a response mode value, passed to parent.respond when a follow-up grammar is awaiting
 * an answer.
 */
public class PlaylistVoiceMode extends VoiceMode {

	/**
	 * responseId is the responseID tag of the parse being handled and names the response file for
	 * the reply. prefix starts as the action tag and is switched to "AddItemToPlaylist" when a
	 * spoken item description is searched. Later choice handlers test prefix to decide between
	 * adding to the target list and playing.
	 */
	private String responseId, prefix;
	/**
	 * The playlist the user selected by voice or by a single pick; commands that name no list fall
	 * back to it, and RemovePlaylistConf clears it.
	 */
	private String selectedListId, selectedListName;
	/**
	 * Row picked last from the playlist items menu; RemoveItemFromPlaylist uses it when the
	 * command names no track.
	 */
	private String selectedTrackId, selectedTrackName;
	/**
	 * Normalized text of the current command, echoed to the display; branches that echo it
	 * themselves clear it so the end of processParseResults does not show it twice.
	 */
	private String utterance;
	/**
	 * Holds "play", "queue", "" (add to the target list) or "none" (list only);
	 * listPlaylistMatches and handleTrackSearch turn "none" into "queue" once they show a choice
	 * list.
	 */
	private String playFunction;
	/**
	 * Kind of item being searched, from the itemType tag: "tracks", "artists" or "albums" select
	 * the track search or the artist and album menus.
	 */
	private String itemType;
	/**
	 * playlistIdForItems is the list whose rows are in playlistItems, so deletions from the items
	 * menu go to that list; currentListName is the list name used in messages.
	 */
	private String playlistIdForItems, currentListName;
	/**
	 * Passed to parent.respond at the end of processParseResults; the value -1 marks forced text
	 * that no branch handled.
	 */
	private int responseMode;
	/**
	 * Queue position saved when the queue is shown or playback starts or pauses; skipToTrack adds
	 * a menu row to it, and Replay jumps back to it.
	 */
	public int queuePosition;

	/**
	 * The confirmation and detail grammars are loaded disabled and are picked by class name
	 * through parser.setActiveGrammar.
	 */
	RuleGrammar playlistGrammar, addPlaylistGrammar, playlistDetailsGrammar, artistGrammar;
	RuleGrammar playlistItemDetailsGrammar, removePlaylistGrammar, clearPlaylistGrammar;
	
	/**
	 * Rows from the media library: index 0 is the id and index 1 the name, and track rows show
	 * index 3 after " - ". selectedPlaylists, artistMenu and albumMenu keep the rows of the last
	 * menu in display order, so a chosen position indexes straight into them.
	 */
	private ArrayList<String []> playlistEntries, playlistItems, selectedPlaylists, trackMatches;
	/**
	 * artistEntries is the cached artist list whose positions the artist grammar's artistID tags
	 * refer to; albumEntries is fetched on first use.
	 */
	private ArrayList<String []> artistEntries, artistTracks, albumEntries, albumTracks;
	private ArrayList<String []> artistMenu, albumMenu;
	/**
	 * Text rows of the last queue display; deleting a row reads the queue number back out of its
	 * "(n)" prefix.
	 */
	private ArrayList<String> queueLabels;
	private MusicController music;
	/**
	 * Parallel lists for menus of recognizer alternatives: a label is shown and the value at the
	 * same position is searched. The last label is treated as the retry entry.
	 */
	private ArrayList<String> choiceLabels, choiceValues;
	/**
	 * List that add operations write to; it can differ from the selected list when a command names
	 * another list.
	 */
	private String targetListId, targetListName;
	/**
	 * lastSpokenName is the title-cased name heard for a new playlist, waiting for "done".
	 * clearListId and clearListName hold the list awaiting a clear confirmation and are reset
	 * after the answer.
	 */
	private String lastSpokenName, clearListId, clearListName;
	/**
	 * Class names handed to parser.setActiveGrammar to switch to a follow-up grammar.
	 */
	private static String confAddPlaylistClass="com.mellano.ConfAddPlaylist";
	private static String confRemPlaylistClass="com.mellano.ConfRemPlaylist";
	private static String confClearPlaylistClass="com.mellano.ConfClearPlaylist";
	private static String playlistDetailsClass="com.mellano.PlaylistsDetails";
	private static String playlistItemDetailsClass="com.mellano.PlaylistsItemDetails";

	/**
	 * Builds only the three generated grammars and registers with the recognition manager; the
	 * static and follow-up grammar fields stay null with this constructor.
	 */
	public PlaylistVoiceMode(ActivityMain pb, RecognitionManager rm) {
		super(pb, rm);
		modeIdentifier=10024;
		modeName="Media";
		music=pb.mediaLibrary;
		rm.registerMode(this);
		selectedPlaylists=new ArrayList<String[]>();
		artistMenu=new ArrayList<String[]>();
		albumMenu=new ArrayList<String[]>();

		// playlistItems is still null here, so the item grammar holds only its placeholder until a
		// list's items are read.
		loadArtistGrammar();  
		loadPlaylistGrammar();
		loadPlaylistItemGrammar();
	}
	
	/**
	 * Loads the generated grammars, then the static command grammars and the five follow-up
	 * grammars, adding each to ruleGrammars; this constructor does not call registerMode.
	 */
	public PlaylistVoiceMode(VoiceHost vr, RecognitionManager rm) {
		super (vr, rm);
		modeIdentifier=10024;
		modeName="Media";
		music=vr.mediaLibrary;		
		selectedPlaylists=new ArrayList<String[]>();
		artistMenu=new ArrayList<String[]>();
		albumMenu=new ArrayList<String[]>();
		// A failure here is logged and swallowed, so any grammar field assigned after the failing
		// load stays null, and resetGrammarsRemote skips it.
		try {
			loadArtistGrammar();    
			loadPlaylistGrammar();
			loadPlaylistItemGrammar();

			// The keyword lists include misheard forms such as "ed", "edd", "q" and "pores", which
			// normalizeAddCommand partly maps back before handling.
			RuleGrammar rg=rm.loadGrammarFile(modeName+"/Playlists.jsgf", this);
			rg.setKeywords(new String[] {"select", "delete","remove", "clear", "empty", "wipe", "playlist",
					"playlists", "artist", "artists", "album", "albums", "bands", "singers", "performers",
					"list", "display", "show", "what's", "what", "name"});
			ruleGrammars.add(rg);
			
			rg=rm.loadGrammarFile(modeName+"/EditPlaylists.jsgf", this);
			rg.setKeywords(new String[] {"add", "ed", "edd", "song", "track", "title", "include", "put", "new", "create",
					"play", "queue", "q", "listen"});
			rg.isProcessWildcardsOnSecondPass();
			ruleGrammars.add(rg);

			rg=rm.loadGrammarFile(modeName+"/Media.jsgf", this);
			rg.setKeywords(new String[] {"play", "listen", "queue", "q", "start", "pause", "pores", "pours",
					"stop", "replay", "back", "rewind", "previous", "skip", "next", "forward", "shuffle",
					"shuffling", "repeat", "repeating", "display", "list", "whats"});
			ruleGrammars.add(rg);

			// Disabled at load; a command that needs a confirmation switches to this grammar with
			// setActiveGrammar, and resetGrammarsRemote disables it again.
			addPlaylistGrammar=rm.loadGrammarFile(modeName+"/ConfAddPlaylist.jsgf", this);
			addPlaylistGrammar.setEnabled(false);
			ruleGrammars.add(addPlaylistGrammar);

			removePlaylistGrammar=rm.loadGrammarFile(modeName+"/ConfRemPlaylist.jsgf", this);
			removePlaylistGrammar.setEnabled(false);
			ruleGrammars.add(removePlaylistGrammar);

			clearPlaylistGrammar=rm.loadGrammarFile(modeName+"/ConfClearPlaylist.jsgf", this);
			clearPlaylistGrammar.setEnabled(false);
			ruleGrammars.add(clearPlaylistGrammar);

			playlistDetailsGrammar=rm.loadGrammarFile(modeName+"/PlaylistsDetails.jsgf", this);
			playlistDetailsGrammar.setEnabled(false);
			ruleGrammars.add(playlistDetailsGrammar);

			playlistItemDetailsGrammar=rm.loadGrammarFile(modeName+"/PlaylistsItemDetails.jsgf", this);
			playlistItemDetailsGrammar.setEnabled(false);
			ruleGrammars.add(playlistItemDetailsGrammar);
			
		} catch (Exception e) {
			vr.logError("Failed to load grammar: "+modeName+".jsgf");
			vr.logException(e);
		}
	}
	
	
	/**
	 * Reduces a name to the characters the grammar alternatives may contain; callers lowercase
	 * first, because uppercase letters are dropped by the filter. Example: "rock & roll, vol. 2"
	 * becomes "rock and roll vol 2", and "don't" becomes "dont". The result can be empty, and
	 * callers then skip the name.
	 */
	public String sanitizeText(String s) {
		// The spaced form is replaced first so " & " yields one " and " rather than extra spaces.
		s=s.replace(" & ", " and ");
		s=s.replace("&", " and ");
		s=s.toString().replace(".", "");
		s=s.toString().replace(",", "");
		char[]chars=s.toCharArray();
		StringBuffer sb=new StringBuffer();
		for (char c:chars) {
			if ((c>='a' && c<='z') || (c>='0' && c<='9') || c==' ') // keep only lowercase letters, digits and spaces
				sb.append(c);
		}
		// Only the ends are trimmed; inner runs of spaces left by dropped characters stay.
		return sb.toString().trim();
	}

	
	/**
	 * Builds a menu of playlists, artists or albums whose lowercased name contains value, where an
	 * empty value keeps every row. It shows the menu with a prompt and fills the matching menu
	 * field that listItemSelected later indexes. It returns "" when a menu was shown, or a
	 * response text when nothing matched.
	 */
	public String listPlaylistMatches(String value, boolean annouce) {
		
		String s="", category="playlists";
		int errCode=0;
		int rid=0;
		// Offsets the prompt index by 4 when playing or queuing, so prompt 5 is used instead of 1.
		if (playFunction.equals("play") || playFunction.equals("queue")) {
			rid=4;
		}
		ArrayList<String[]> combined=getPlaylistList();
		ArrayList<String[]> matchMenu=selectedPlaylists;

		if (itemType.equals("artists")) {
			combined=getArtistList();
			matchMenu=artistMenu;
			category="artists";
			errCode=23;
		}
		if (itemType.equals("albums")) {
			// Albums are read once and cached; later calls reuse albumEntries.
			if (albumEntries==null)
				albumEntries=parent.mediaLibrary.getAlbums();
			combined=albumEntries;
			matchMenu=albumMenu;
			category="albums";
			errCode=23;
		}
		// Emptied before refilling so the new menu positions line up with matchLabels; leftover
		// rows would shift every index.
		matchMenu.clear();
		
		// An empty source gets error response 0 for playlists or 23 for artists and albums.
		if (combined.size()==0) {
			responseMode=10000;
			return getResponse(modeName+"/Playlists", errCode);
		}

		if (annouce)
			parent.displayText(utterance, 1);		
		String prefixText;
		// After listing, "none" becomes "queue", so choice handlers that keep playFunction when
		// the action is empty or numeric queue the picked entry.
		if (!playFunction.equals("none"))
			prefixText=getResponse(modeName+"/AddItemToPlaylist", rid+1);
		else {
			prefixText=getResponse(modeName+"/AddItemToPlaylist", 10);
			playFunction="queue";
		}

		// The prompt text "play lists" is swapped for the actual item type, such as "artists".
		if (!itemType.equals(""))
			prefixText=prefixText.replace("play lists", itemType);

		// The selected list takes precedence over the target list for the &listname placeholder.
		if (selectedListName!=null)
			prefixText=prefixText.replace("&listname", selectedListName);
		else
			if (targetListName!=null)
				prefixText=prefixText.replace("&listname", targetListName);
		
		if (playFunction!=null)
			prefixText=prefixText.replace("&playFunction", playFunction);
		if (itemType!=null)
			prefixText=prefixText.replace("&itemType", itemType);

		responseMode=0;
		ArrayList<String> matchLabels = new ArrayList<String>();
		for (String []playlist: combined) {			
			// Example: value "rock" matches a playlist named "Classic Rock Hits", because the name
			// is lowercased before the substring test.
			if (value.equals("") || playlist[1].toLowerCase().contains(value) || playlist[1].toLowerCase().equals(value)) {
				// Album rows show their name and the value at index 2, so albums of the same name
				// can be told apart.
				if (itemType.equals("albums"))
					matchLabels.add(playlist[1]+" - "+playlist[2]);
				else
					matchLabels.add(playlist[1]);
				matchMenu.add(playlist);
			}
		}
		if (matchMenu.size()==0) {
			responseMode=10000;
			s=getResponse(modeName+"/Playlists", 26);
		} else {
			// A NamePlaylists request speaks first and shows the list afterwards; other requests
			// speak, wait, then show the list.
			if (prefix.equals("NamePlaylists")) {
				parent.respond(prefixText, responseMode);
				parent.showChoicesAfter(matchLabels, 10000, 1, 6, this, category);
			} else {
				parent.respondAndWait(prefixText, 0, 1);
				parent.showChoices(matchLabels, 6, this, category);
			}
		}
		// Cleared because the command was already echoed; the empty result tells the caller the
		// menu was the reply.
		utterance="";
		return s;
	}
	
	/**
	 * Rebuilds the playlist-name grammar after a list is created or deleted, so the new set of
	 * names is what the recognizer matches.
	 */
	public void reloadPlaylistGrammar() {
		ruleGrammars.remove(playlistGrammar);
		loadPlaylistGrammar();
	}
	
	/**
	 * Shows up to count queue rows from the current position, numbered from that position plus
	 * one, where count 0 shows the whole queue. If fewer rows come back than asked and either all
	 * rows or repeat is wanted, it wraps to the start of the queue and numbers from 1 again. It
	 * also saves the queue position that skipToTrack uses to turn a row into a queue offset.
	 */
	public void showQueue(int count) {
		int index=0;
		long []queue=parent.mediaLibrary.getQueue();
		// A null queue means the player could not be read, and nothing is shown.
		if (queue==null)
			return;
		boolean showAll;
		if (count==0) {
			count=queue.length;
			showAll=true;
		} else
			showAll=false;
		// Any nonzero repeat or shuffle mode adds a marker to the header line.
		String repeat=parent.mediaLibrary.getRepeatMode()!=0 ? " (Repeat)" : "";
		String shuffle=parent.mediaLibrary.getShuffleMode()!=0 ? " (Shuffle)" : "";
		ArrayList<String []> tracks=parent.mediaLibrary.getQueueTracks(queue, parent.mediaLibrary.getQueuePosition(), count);
		parent.displayText(Integer.toString(queue.length)+" queued. Queue pos "
				+Integer.toString(parent.mediaLibrary.getQueuePosition()+1)+shuffle+repeat, 4);
		queueLabels=new ArrayList<String>();
		int trackNumber=parent.mediaLibrary.getQueuePosition()+1;
		for (String []track:tracks) {
			queueLabels.add("("+Integer.toString(trackNumber)+") "+track[1]+" - "+track[3]);
			trackNumber++;
		}
		int listed=tracks.size();
		// Rows still owed, bounded by the queue length. Example: queue length 12, position 8 and
		// count 10; if the first fetch returns the 4 rows to the end, remaining is min(12,10)-4 =
		// 6. With repeat on, rows (1) to (6) are then fetched from the start.
		int remaining=(queue.length<count ? queue.length : count)-listed;
		// Wrap around to the start of the queue when showing everything or repeating
		if (remaining>0 && tracks.size()<count && (showAll || parent.mediaLibrary.getRepeatMode()!=0)) {
			// tracks is replaced by the wrapped fetch, so the emptiness test below looks at that
			// fetch when wrapping happened.
			tracks=parent.mediaLibrary.getQueueTracks(queue, 0, remaining);
			// Stops at the owed count or at the end of what the second fetch returned, whichever
			// comes first.
			for (; index<count-listed; index++) {
				if (index>=tracks.size())
					break;
				String []track=tracks.get(index);
				queueLabels.add("("+Integer.toString(index+1)+") "+track[1]+" - "+track[3]);
			}
		}
		// The menu is tagged skipToTrack, so a pick or delete goes to that branch of
		// listItemSelected.
		if (tracks.size()>0)
			parent.showChoices(queueLabels, 6, this, "skipToTrack");
		else
			parent.displayText("The queue is empty", 1);
		// Stored so a later row position can be added to it to find the queue offset.
		queuePosition=parent.mediaLibrary.getQueuePosition();
	}
	
	/**
	 * Builds the artist-name grammar. It reads the template asset, makes one alternative per
	 * artist with an artistID tag holding that artist's position in artistEntries, and splices the
	 * alternatives in at the "insertNames" marker.
	 */
	public void loadArtistGrammar() {

		StringBuffer template = new StringBuffer();
		try {
			InputStream is = getAssets().open(modeName+"/ArtistListTemplate.jsgf");
			InputStreamReader isr=new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr , 1024);
			String line = reader.readLine();
			// Lines are rejoined with "\n" so the template keeps its line structure.
			while (line != null) {
				template.append(line);
				template.append("\n");
				line = reader.readLine();
			}
		} catch (Exception exc) {
		}
		String grammarTemplate=template.toString();
		StringBuffer namesGrammar=new StringBuffer();

		// Refreshes the cached artist list that artistID tags index into.
		artistEntries=music.getArtists();
		int position=0;
		String clean;
		for (String []row:artistEntries) {
			if (row[1]!=null) {
				clean=row[1].toLowerCase();
				// One stylized artist spelling is rewritten before sanitizing, because its "!"
				// would otherwise be stripped and leave an unpronounceable name.
				clean=clean.replace("p!nk", "pink");
				clean=sanitizeText(clean);
				if (!clean.equals("")) {
					if (namesGrammar.length()>0)
						namesGrammar.append(" | ");
					// Makes a leading article optional: "the beatles" becomes "( [ the ] beatles
					// )", so the name is matched with or without "the".
					namesGrammar.append("( "+clean.replace("the ", "[ the ] ")+" )");
					namesGrammar.append(" { this.artistID = \""+Integer.toString(position)+"\"; } ");
				}
			}
			// Counted for every row, including skipped ones, so the tag stays equal to the row's
			// index in artistEntries.
			position++;
		}
		// A placeholder keeps the rule non-empty when no artist survives sanitizing.
		if (namesGrammar.length()==0) {
			namesGrammar.append("dummyPlaylist");
		}

		// Now insert the subgrammar of names into the template and load it as "ArtistList.jsgf"
		StringBuffer combinedGrammar=new StringBuffer();
		int pos=grammarTemplate.indexOf("insertNames");
		// The marker "insertNames" is 11 characters long, so pos+11 resumes right after it.
		combinedGrammar.append(grammarTemplate.substring(0,pos));
		combinedGrammar.append(namesGrammar.toString());
		combinedGrammar.append(grammarTemplate.substring(pos+11));

		
		// With a service, the grammar is parsed here and kept in artistGrammar with no keywords,
		// and a failure leaves the field null. Otherwise the text is handed to the parser with
		// addGrammarText.
		if (service != null) {
			try {
				artistGrammar = parser.loadGrammarText("ArtistList.jsgf", combinedGrammar.toString(), this);
				artistGrammar.setKeywords(new String[] {});				
			} catch (Exception e) {
				println("Failed to load grammar for Artist names");
				println(e.getLocalizedMessage());
				artistGrammar=null;
			}
		} else 
			parser.addGrammarText("ArtistList.jsgf", combinedGrammar.toString(), this, new String[] {});
	}
	
	
	/**
	 * An empty cache triggers a reload, which also rebuilds the artist grammar; a library with no
	 * artists is queried again on every call.
	 */
	public ArrayList<String[]> getArtistList() {
		if (artistEntries.size()==0)
			loadArtistGrammar();
		return artistEntries;
	}
	
	
	/**
	 * Builds the grammar of the current list's items from playlistItems, tagging each with its
	 * audioID (row[0]). Callers set playlistItems before calling, and a null or empty list yields
	 * the "dummyItem" placeholder. The result is stored in playlistGrammar, the same field
	 * loadPlaylistGrammar uses.
	 */
	public void loadPlaylistItemGrammar() {
		StringBuffer template = new StringBuffer();
		try {
			InputStream is = getAssets().open(modeName+"/PlaylistItemTemplate.jsgf");
			InputStreamReader isr=new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr , 1024);
			String line = reader.readLine();
			while (line != null) {
				template.append(line);
				template.append("\n");
				line = reader.readLine();
			}
		} catch (Exception exc) {
		}
		String grammarTemplate=template.toString();

		StringBuffer namesGrammar=new StringBuffer();

		// Append the playlist item names
		
		String clean;
		if (playlistItems!=null) {
			for (String []row:playlistItems) 
				if (row[1]!=null) {
					if (row[1]==null)
						row[1]="";
					clean=row[1].toLowerCase();
					clean=sanitizeText(clean);
					if (!clean.equals("")) {
						if (namesGrammar.length()>0)
							namesGrammar.append(" | ");
						namesGrammar.append("( "+clean+" )");
						namesGrammar.append(" { this.audioID = \""+row[0]+"\"; } ");
					}
					
				}
		}
		if (namesGrammar.length()==0) {
			namesGrammar.append("dummyItem");
		}

		// Now insert the subgrammar of items into the template and load it as "PlaylistItem.jsgf"
		StringBuffer combinedGrammar=new StringBuffer();
		int pos=grammarTemplate.indexOf("insertNames");
		combinedGrammar.append(grammarTemplate.substring(0,pos));
		combinedGrammar.append(namesGrammar.toString());
		combinedGrammar.append(grammarTemplate.substring(pos+11));

		
		if (service != null) {
			try {
				playlistGrammar = parser.loadGrammarText("PlaylistItem.jsgf", combinedGrammar.toString(), this);
				playlistGrammar.setKeywords(new String[] {});				
			} catch (Exception e) {
				println("Failed to load grammar for Playlist names");
				println(e.getLocalizedMessage());
				playlistGrammar=null;
			}
		} else 
			parser.addGrammarText("PlaylistItem.jsgf", combinedGrammar.toString(), this, new String[] {});
	}
	
	
	/**
	 * Re-reads every playlist into playlistEntries and builds a grammar with one alternative per
	 * name, tagged with the list's id; rows lacking an id or a name are skipped.
	 */
	public void loadPlaylistGrammar() {
		StringBuffer template = new StringBuffer();
		try {
			InputStream is = getAssets().open(modeName+"/PlaylistListTemplate.jsgf");
			InputStreamReader isr=new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr , 1024);
			String line = reader.readLine();
			while (line != null) {
				template.append(line);
				template.append("\n");
				line = reader.readLine();
			}
		} catch (Exception exc) {
		}
		String grammarTemplate=template.toString();

		StringBuffer namesGrammar=new StringBuffer();

		// Append the playlist names entries
		
		playlistEntries=music.getPlaylists("", null);
		String clean;
		for (String []row:playlistEntries) 
			if (row[0]!=null && row[1]!=null) {
				clean=row[1].toLowerCase();
				clean=sanitizeText(clean);
				if (!clean.equals("")) {
					if (namesGrammar.length()>0)
						namesGrammar.append(" | ");
					namesGrammar.append("( "+clean.toLowerCase()+" )");
					namesGrammar.append(" { this.listID = \""+row[0]+"\"; } ");
				}
				
			}
		if (namesGrammar.length()==0) {
			namesGrammar.append("dummyPlaylist");
		}

		// Now insert the subgrammar of items into the template and load it as "PlaylistList.jsgf"
		StringBuffer combinedGrammar=new StringBuffer();
		int pos=grammarTemplate.indexOf("insertNames");
		combinedGrammar.append(grammarTemplate.substring(0,pos));
		combinedGrammar.append(namesGrammar.toString());
		combinedGrammar.append(grammarTemplate.substring(pos+11));

		
		if (service != null) {
			try {
				playlistGrammar = parser.loadGrammarText("PlaylistList.jsgf", combinedGrammar.toString(), this);
				playlistGrammar.setKeywords(new String[] {});				
			} catch (Exception e) {
				println("Failed to load grammar for Playlist names");
				println(e.getLocalizedMessage());
				playlistGrammar=null;
			}
		} else 
			parser.addGrammarText("PlaylistList.jsgf", combinedGrammar.toString(), this, new String[] {});
	}
	
	/**
	 * An empty cache causes a reload, so a library with no playlists is queried again on each
	 * call.
	 */
	public ArrayList<String[]> getPlaylistList() {
		if (playlistEntries.size()==0)
			loadPlaylistGrammar();
		return playlistEntries;
	}
	
	
	
	/**
	 * Maps misheard command words back to real ones. Example: "q hello q" becomes "queue hello q"
	 * by the leading rule, then "queue hello queue" by the trailing rule. A lone "ed" is only
	 * rewritten at the start, because "ed " occurs inside words such as "played ".
	 */
	public String normalizeAddCommand(String s) {
		s=s.replace("edd ", "add ");		
		s=s.replace(" q ", " queue ");
		if (s.startsWith("ed "))
			s="add "+s.substring(3);
		if (s.startsWith("q "))
			s="queue "+s.substring(2);
		if (s.endsWith(" q"))
			s=s.substring(0,s.length()-2)+" queue";
		return s;
	}
	
	/**
	 * getPlaylistList may reload playlistEntries, so the size test reads the field after the loop.
	 */
	public void speakPlaylists() {
		ArrayList<String> choices = new ArrayList<String>();
		for (String[] row:getPlaylistList()) {
			choices.add(row[1]);
		}
		if (playlistEntries.size()>0) {
			parent.displayText("These are your play lists:", 2);
			parent.showChoices(choices, 6, this, "playlists");
		} else {
			parent.displayText("You have not yet defined any play lists", 2);
		}
	}
	
	/**
	 * Collects every track id of the list and applies action to them all at once; for action 1 it
	 * starts playback when the player is idle. It returns false when applyToTracks fails, and a
	 * non-numeric id throws NumberFormatException.
	 */
	public boolean  applyActionToPlaylist(String listID, int action) {
		boolean bSuccess=false;
		ArrayList<String []> trackList=parent.mediaLibrary.getPlaylistTracks(listID);
		long ids[]=new long[trackList.size()];
		int n=0;
		for (String []rowItem:trackList) {
			ids[n]=Long.parseLong(rowItem[0]);
			n++;
		}
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
			bSuccess=true;
		}
		return bSuccess;
	}
	
	/**
	 * Same as the list version for one track; the result starts true and is cleared when
	 * applyToTracks fails.
	 */
	public boolean  applyActionToTrack(String audioID, int action) {
		boolean bSuccess=true;
		long []ids={Long.parseLong(audioID)};
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
		} else
			bSuccess=false;
		return bSuccess;
	}
	

	/**
	 * Flattens several track lists into one id array in list order, using a first pass to size the
	 * array. Example: lists of 3 and 2 tracks give 5 ids, with the first list's 3 first.
	 */
	public boolean  applyActionToLists(ArrayList<ArrayList<String[]>> playLists, int action) {
		boolean bSuccess=false;
		int length=0;
		for (ArrayList<String []> playList:playLists) {
			length+=playList.size();
		}
		long ids[]=new long[length];
		int n=0;
		for (ArrayList<String []> playList:playLists) {
			for (String []rowItem:playList) {
				ids[n]=Long.valueOf(rowItem[0]);
				n++;
			}
		}
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
			bSuccess=true;
		}
		return bSuccess;
	}
	

	/**
	 * Looks up the artist's tracks by the given key and applies action to all of them, starting
	 * playback for action 1 when idle.
	 */
	public boolean  applyActionToArtist(String artistID, int action) {
		boolean bSuccess=false;
		ArrayList<String []> tracks=parent.mediaLibrary.getArtistTracks(artistID);
		long ids[]=new long[tracks.size()];
		int n=0;
		for (String []track:tracks) {
			ids[n]=Long.parseLong(track[0]);
			n++;
		}
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
			bSuccess=true;
		}
		return bSuccess;
	}
	
	/**
	 * Album counterpart of applyActionToArtist.
	 */
	public boolean  applyActionToAlbum(String albumID, int action) {
		boolean bSuccess=false;
		ArrayList<String []> tracks=parent.mediaLibrary.getAlbumTracks(albumID);
		long ids[]=new long[tracks.size()];
		int n=0;
		for (String []track:tracks) {
			ids[n]=Long.parseLong(track[0]);
			n++;
		}
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
			bSuccess=true;
		}
		return bSuccess;
	}
	

	/**
	 * Applies action to ids that were already collected; callers pass 1 for play and 3 for queue.
	 */
	public boolean  applyActionToTracks(long[] ids, int action) {
		boolean bSuccess=true;
		if (parent.mediaLibrary.applyToTracks(ids, action)) {
			if (action==1)
				if (!parent.mediaLibrary.isPlaying())
					parent.mediaLibrary.play();
		} else
			bSuccess=false;
		return bSuccess;
	}
	

	
	/**
	 * Shows 10 queue rows after playback changes.
	 */
	public void showDefaultQueue() {
		showQueue(10);
	}
	

	/**
	 * Finds tracks matching trackName and either lists or acts on them. No match gives response 2.
	 * When playFunction is "none", or there are several matches and announce is false, it shows a
	 * menu and returns "". Otherwise it plays or queues all matches, or adds each to targetListId.
	 * Example: an artist match passes announce true, so with playFunction "play" all 5 matching
	 * tracks are played without a menu.
	 */
	public String handleTrackSearch(String trackName, boolean announce) {
		String rStr;
		int offset=0;
		// Moves the AddItemToPlaylist response index 4 ahead for play and queue wording.
		if (playFunction.equals("play") || playFunction.equals("queue")) {
			offset=4;
		}

		trackMatches=parent.mediaLibrary.findTracks(null, null, itemType, trackName, null, null, null);
		if (trackMatches.size()==0) {
			rStr=getResponse(modeName+"/Playlists", 2);
		} else if (playFunction.equals("none") || (trackMatches.size()!=1 && !announce)) {
			// Several matches: offer them as a list to choose from
			if (!playFunction.equals("none"))
				rStr=getResponse(modeName+"/AddItemToPlaylist", offset+1);
			else {
				rStr=getResponse(modeName+"/AddItemToPlaylist", 10);
				playFunction="queue";
			}
			if (selectedListName!=null)
				rStr=rStr.replace("&listname", selectedListName);
			else
				if (targetListName!=null)
					rStr=rStr.replace("&listname", targetListName);
			if (playFunction!=null)
				rStr=rStr.replace("&playFunction", playFunction);
			rStr=rStr.replace("&itemType", "tracks");
			ArrayList<String> choices=new ArrayList<String>();
			for (String []match:trackMatches) {
				choices.add(match[1]+" - "+match[3]);
			}
			// The extra row after the matches is the "all of the above" entry, which the newtracks
			// handler finds at position trackMatches.size(); a list add is labeled "Add",
			// otherwise the function name is capitalized, as in "Queue".
			if (playFunction.equals(""))
				choices.add("Add all of the above");
			else
				choices.add(TextUtil.capitalize(playFunction)+" all of the above");
			if (!utterance.equals(""))
				parent.displayText(utterance, 1);
			parent.respondAndWait(rStr, 0, 1);
			// The retry row goes after "all of the above", at position trackMatches.size()+1,
			// where the newtracks handler checks for it.
			addTryAgainMsg(choices);
			parent.showChoices(choices, 6, this, "newtracks");
			utterance="";
			return "";
		} else {
			// When playing or queuing, the confirmation is spoken before acting and utterance is
			// cleared since it was echoed.
			if (!playFunction.equals("")) {
				rStr=getResponse(modeName+"/AddItemToPlaylist", offset+0);
				rStr=rStr.replace("&itemname", trackName);
				rStr=rStr.replace("&playFunction", playFunction);					
				parent.displayText(utterance, 1);
				parent.respond(rStr, 0);
				utterance="";
			}

			long []ids= new long[trackMatches.size()];
			int index=0;
			rStr="";
			for (String []match:trackMatches) {
				if (!playFunction.equals("")) {
					ids[index]=Long.parseLong(match[0]);
					index ++;
				} else {
					// A failed add switches to response offset+3; rStr is overwritten per match,
					// so the reply reflects the last track added.
					if (parent.mediaLibrary.addToPlaylist(targetListId, match[0])==null)
						rStr=getResponse(modeName+"/AddItemToPlaylist", offset+3);
					else
						rStr=getResponse(modeName+"/AddItemToPlaylist", offset+0);
					rStr=rStr.replace("&itemname", match[1]+" by "+ match[3]);
					// Adding to the selected list changes its items, so they are re-read and the
					// item grammar rebuilt to match.
					if (targetListId!=null) {
						if (targetListId.equals(selectedListId)) {
							playlistItems=parent.mediaLibrary.getPlaylistItems(targetListId);
							loadPlaylistItemGrammar();
						}
					}
				}
			}		
			if (!playFunction.equals("")) {
				// Action 3 queues and 1 plays; if applyActionToTracks fails, "" is returned so
				// nothing further is spoken.
				int fn=1;
				if (playFunction.equals("queue"))
					fn=3;
				if (!applyActionToTracks(ids, fn))
					return "";
				showDefaultQueue();
			}
		}
		// Placeholders left in rStr are filled for the add path; the play path already spoke and
		// returns rStr empty apart from this.
		if (selectedListName!=null)
			rStr=rStr.replace("&listname", selectedListName);
		else
			if (targetListName!=null)
				rStr=rStr.replace("&listname", targetListName);
		if (playFunction!=null)
			rStr=rStr.replace("&playFunction", playFunction);
		rStr=rStr.replace("&itemname", trackName);
		rStr=rStr.replace("&itemType", itemType);
		return rStr;
	}

	/** A row swiped left is deleted, as "delete" on a picked row. */
	@Override
	public boolean handleSwipe(String grammarName, String rowPosition, int position, String direction) {
		// The position is boxed as an Integer, which the listItemSelected branches cast back; any
		// direction other than "LEFT" returns false without calling it.
		ArrayList items=new ArrayList();
		items.add(position);
		return direction.equals("LEFT") && listItemSelected(grammarName, "delete", items);
	}

	/**
	 * Handles a pick from a menu shown earlier, where grammarName is the category passed to
	 * showChoices and items holds the chosen positions. Positions go through checkPositions
	 * against the size of the menu's source before indexing. Each branch reads the list that the
	 * call showing the menu stored in a field, so that list must not be replaced between showing
	 * and picking. It returns false only when a single-row action receives more or fewer than one
	 * position.
	 */
	@Override
	public boolean listItemSelected(String grammarName, String action, ArrayList items) {
		String s="";
		int position;

		if (grammarName.equals("playlists")) {
			if (action.equals("delete")) {
				// Deleting a playlist accepts exactly one row.
				if (items.size()!=1)
					return false;
			}
			ArrayList<ArrayList<String []>> trackArrayList=new ArrayList<ArrayList<String []>>();
			ArrayList<String> choices=new ArrayList<String>();
			ArrayList<Integer>scopedItems=checkPositions(items, selectedPlaylists.size());
			String []rowItem;
			for (int pos:scopedItems) {
				rowItem=selectedPlaylists.get(pos);
				// play and queue gather each list's tracks; other actions fill choices with track
				// labels, and playlistItems ends up holding the last list's rows.
				if (!action.equals("delete")) {
					if (action.equals("play") || action.equals("queue")) {
						trackArrayList.add(parent.mediaLibrary.getPlaylistTracks(rowItem[0]));
					} else {
						playlistItems=parent.mediaLibrary.getPlaylistItems(rowItem[0]);
						if (playlistItems.size()>0)
							for (String []track:playlistItems) {
								choices.add(track[1]+" - "+track[3]);
							}
					}
				}
			}
			rowItem=selectedPlaylists.get(scopedItems.get(0));
			// A single pick becomes the selected list and the list used for later item deletions;
			// a multiple pick leaves the selection as it was.
			if (scopedItems.size()==1) {
				selectedListId=rowItem[0];
				playlistIdForItems=selectedListId;
				selectedListName=rowItem[1];				
				currentListName=selectedListName;
			}
			if (action.equals("delete")) {	// The removal of a play list requires confirmation before commencing
				String message=getResponse(modeName+"/RemovePlaylist", -1);
				message=message.replace("&listname", selectedListName);
				// The answer comes back through the confirmremoveplaylist rule as
				// RemovePlaylistConf in processParseResults, which deletes selectedListId as set
				// above.
				parser.setActiveRule(this, "confirmremoveplaylist");
				parser.setActiveGrammar(this, confRemPlaylistClass);
				parent.respond(message, modeIdentifier);
			} else if (action.equals("play")) {	// Commence playing the selected Tracks 
				String tmp;
				String text=getResponse(modeName+"/PlayPlaylist", 0);
				if (scopedItems.size()==1)
					tmp=text.replace("&listname", selectedListName);
				else
					tmp=text.replace("&listname", "your selections");
				parent.respond(tmp, 0);
				// true is returned whether or not the tracks were applied, so the result only says
				// the pick was handled.
				if (!applyActionToLists(trackArrayList, 1))
					return true;
			} else if (action.equals("queue")) {	// Add the contents of the selected tracksLists to the play queue
				String tmp;
				String text=getResponse(modeName+"/PlayPlaylist", 1);
				if (scopedItems.size()==1)
					tmp=text.replace("&listname", selectedListName);
				else
					tmp=text.replace("&listname", "your selections");
				parent.respond(tmp, 0);
				if (!applyActionToLists(trackArrayList, 3))
					return true;
			} else if (choices.size()==0) {
				String tmp=getResponse(modeName+"/Playlists", 10);
				if (scopedItems.size()==1)
					tmp=tmp.replace("&listname", selectedListName);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respond(tmp, 10000);															
			} else {
				String tmp=getResponse(modeName+"/NamePlaylistItems", -1);	// Name the contents of the play list
				if (scopedItems.size()==1)
					tmp=tmp.replace("&listname", selectedListName);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respondAndWait(tmp, 0, 1);
				// The items menu is tagged playlistItems, whose branch indexes into the
				// playlistItems field set above.
				parent.showChoices(choices, 6, this, "playlistItems");
			}
		} else if (grammarName.equals("artists") || grammarName.equals("albums")) {
			ArrayList<ArrayList<String []>> trackArrayList=new ArrayList<ArrayList<String []>>();
			// "add" plays when no list is selected and adds to a list otherwise.
			if (action.equals("add")) {
				if (selectedListId==null || selectedListId.equals("")) {
					playFunction="play";
				} else 
					playFunction="";
			}									
			// A numeric action carries no verb and is cleared, so playFunction from the earlier
			// turn stays; for example action "2" becomes "". Any other word, such as "queue",
			// replaces playFunction.
			try {
				Integer.parseInt(action);
				action="";
			} catch (Exception e) {}
			if (!action.equals("") && !action.equals("add"))
				playFunction=action;

			ArrayList<Integer>scopedItems;
			if (grammarName.equals("artists"))
				scopedItems=checkPositions(items, artistMenu.size());
			else
				scopedItems=checkPositions(items, albumMenu.size());
			ArrayList<String> choices=new ArrayList<String>();
			String tmp;

			for (int pos:scopedItems) {
				String []rowItem;
				if (grammarName.equals("artists"))
					rowItem=artistMenu.get(pos);
				else
					rowItem=albumMenu.get(pos);
				// play and queue collect tracks by the row's name (index 1). Adding writes every
				// track to targetListId and switches to response 11 if any add fails. Otherwise
				// the tracks are kept in artistTracks or albumTracks for a drill-down menu.
				if (playFunction.equals("play") || playFunction.equals("queue")) {
					if (grammarName.equals("artists"))
						trackArrayList.add(parent.mediaLibrary.getArtistTracks(rowItem[1]));
					else
						trackArrayList.add(parent.mediaLibrary.getAlbumTracks(rowItem[1]));
				} else if (action.equals("add") || prefix.equals("AddItemToPlaylist")) {									
					tmp=getResponse(modeName+"/AddItemToPlaylist", 0);
					if (scopedItems.size()==1)
						tmp=tmp.replace("&itemname", rowItem[1]);
					else
						tmp=tmp.replace("&itemname", "your selections");
					ArrayList<String []> tracks;
					if (grammarName.equals("artists"))
						tracks=parent.mediaLibrary.getArtistTracks(rowItem[1]);
					else
						tracks=parent.mediaLibrary.getAlbumTracks(rowItem[1]);
					for (String[] track: tracks) {
						if (parent.mediaLibrary.addToPlaylist(targetListId, track[0])==null) {
							tmp=getResponse(modeName+"/AddItemToPlaylist", 11);
						}
					}
					tmp=tmp.replace("&listType", grammarName);
					if (prefix.equals("AddItemToPlaylist") && targetListName!=null)
						tmp=tmp.replace("&listname", targetListName);
					s=tmp;
				} else if (grammarName.equals("artists")) {
					artistTracks=parent.mediaLibrary.getArtistTracks(rowItem[1]);
					if (artistTracks.size()>0)
						for (String []track:artistTracks) {
							choices.add(track[1]+" - "+track[3]);
						}
				} else {
					albumTracks=parent.mediaLibrary.getAlbumTracks(rowItem[1]);
					if (albumTracks.size()>0)
						for (String []track:albumTracks) {
							choices.add(track[1]+" - "+track[3]);
						}
				}
			}
				
			// The first picked row names the reply when only one row was chosen.
			String []rowItem;
			if (grammarName.equals("artists"))
				rowItem=artistMenu.get(scopedItems.get(0));
			else
				rowItem=albumMenu.get(scopedItems.get(0));
			
			if (playFunction.equals("play")) {
				tmp=getResponse(modeName+"/PlayPlaylist", 0);
				if (scopedItems.size()==1)
					tmp=tmp.replace("&listname", rowItem[1]);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respond(tmp, 0);
				if (!applyActionToLists(trackArrayList, 1))
					return true;
				return true;
			} else if (playFunction.equals("queue")) {
				tmp=getResponse(modeName+"/PlayPlaylist", 1);
				if (scopedItems.size()==1) 
					tmp=tmp.replace("&listname", rowItem[1]);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respond(tmp, 0);
				if (!applyActionToLists(trackArrayList, 3))
					return true;
				return true;
			} else if (prefix.equals("AddItemToPlaylist")) {
				parent.respond(s, 0);
				return true;
			} else if (choices.size()==0) {
				if (grammarName.equals("artists"))
					tmp=getResponse(modeName+"/Playlists", 24);						
				else
					tmp=getResponse(modeName+"/Playlists", 25);						
				if (scopedItems.size()==1) 
					tmp=tmp.replace("&listname", rowItem[1]);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respond(tmp, 0);
				return true;
			} else {
				tmp=getResponse(modeName+"/NameAlbumItems", -1);
				if (scopedItems.size()==1) 
					tmp=tmp.replace("&listname", rowItem[1]);
				else
					tmp=tmp.replace("&listname", "your selections");
				parent.respondAndWait(tmp, 0, 1);
				// The drill-down menu tag matches the artistItems and albumItems branch, which
				// indexes artistTracks or albumTracks.
				if (grammarName.equals("artists"))
					parent.showChoices(choices, 6, this, "artistItems");
				else
					parent.showChoices(choices, 6, this, "albumItems");
				return true;
			}
		} else if (grammarName.equals("playlistItems")) {
			ArrayList<ArrayList<String []>> trackArrayList=new ArrayList<ArrayList<String []>>();
			// Each position is removed from playlistIdForItems; nRemoved keeps only the last
			// call's count, and 0 selects the failure reply.
			ArrayList<Integer> scopedItems=checkPositions(items, playlistItems.size());
			int nRemoved=0;
			for (int pos:scopedItems) {
				String []rowItem=playlistItems.get(pos);
				if (action.equals("delete")) {
					nRemoved=parent.mediaLibrary.removeFromPlaylist(playlistIdForItems, rowItem[0]);
				} else if (action.equals("play") || action.equals("queue")) {
					// Each picked row is wrapped in its own list so applyActionToLists can flatten
					// them.
					ArrayList<String []> selectedTracks=new ArrayList<String[]>();
					selectedTracks.add(rowItem);
					trackArrayList.add(selectedTracks);
				}
			}

			String []rowItem=playlistItems.get(scopedItems.get(0));

			// The first pick becomes the default for a later spoken "remove" that names no track.
			selectedTrackId=rowItem[0];
			selectedTrackName=rowItem[1];
			String message, text, tmp;
			if (action.equals("delete")) {
				if (nRemoved==0) {
					message=getResponse(modeName+"/Playlists", 3);
				} else
					message=getResponse(modeName+"/RemoveItemFromPlaylist", -1);
				if (playlistItems.size()==1)
					message=message.replace("&itemname", selectedTrackName);
				else
					message=message.replace("&itemname", "these tracks");
				
				message=message.replace("&listname", currentListName);
			} else if (action.equals("play")) {
				text=getResponse(modeName+"/PlayPlaylist", 0);
				if (playlistItems.size()==1)
					tmp=text.replace("&listname", selectedTrackName);
				else
					tmp=text.replace("&listname", "the selected tracks");										
				parent.respond(tmp, 0);
				if (!applyActionToLists(trackArrayList, 1))
					return true;
				return true;
			} else if (action.equals("queue")) {
				text=getResponse(modeName+"/PlayPlaylist", 1);
				if (playlistItems.size()==1)
					tmp=text.replace("&listname", selectedTrackName);
				else
					tmp=text.replace("&listname", "the selected tracks");										
				parent.respond(tmp, 0);
				if (!applyActionToLists(trackArrayList, 3))
					return true;
				return true;
			} else {
				message=getResponse(modeName+"/Playlists", 11);
				message=message.replace("&itemname", rowItem[1]);
			}
			parent.respond(message, 10000);
			return true;
		} else if (grammarName.equals("artistItems") || grammarName.equals("albumItems")) {
			String text, tmp;
			long []ids; 

			// Same action handling as the artists branch: "add" plays or adds depending on the
			// selection, a numeric action keeps playFunction, and other words replace it.
			if (action.equals("add")) {
				if (selectedListId==null || selectedListId.equals("")) {
					playFunction="play";			
				} else 
					playFunction="";
			}									
			try {
				Integer.parseInt(action);
				action="";
			} catch (Exception e) {}
			if (!action.equals("") && !action.equals("add"))
				playFunction=action;

			// Positions index the track list stored by the artists or albums drill-down that
			// showed this menu.
			ArrayList<Integer> scopedItems;
			if (grammarName.equals("artistItems"))
				scopedItems=checkPositions(items, artistTracks.size());
			else
				scopedItems=checkPositions(items, albumTracks.size());							
			ids= new long[scopedItems.size()];
			int j=0;
			for (int pos:scopedItems) {
				String []rowItem;
				if (grammarName.equals("artistItems"))
					rowItem=artistTracks.get(pos);
				else
					rowItem=albumTracks.get(pos);
				ids[j++]=Long.parseLong(rowItem[0]);
			}
			
			String []rowItem;
			if (grammarName.equals("artistItems"))
				rowItem=artistTracks.get(scopedItems.get(0));
			else
				rowItem=albumTracks.get(scopedItems.get(0));

			if (action.equals("queue")) {
				text=getResponse(modeName+"/PlayPlaylist", 1);
				if (scopedItems.size()==1)
					tmp=text.replace("&listname", rowItem[1]);
				else
					tmp=text.replace("&listname", "selections");										
				parent.respond(tmp, 0);
				if (!applyActionToTracks(ids, 3))
					return true;
				return true;
			} else if ((!action.equals("add") || playFunction.equals("play")) && !prefix.equals("AddItemToPlaylist")) {
				text=getResponse(modeName+"/PlayPlaylist", 0);
				if (scopedItems.size()==1)
					tmp=text.replace("&listname", rowItem[1]);
				else
					tmp=text.replace("&listname", "selections");										
				parent.respond(tmp, 0);
				if (!applyActionToTracks(ids, 1))
					return true;
				return true;
			} else {
				text=getResponse(modeName+"/AddItemToPlaylist", 0);
				if (scopedItems.size()==1)
					text=text.replace("&itemname", rowItem[1]);
				else
					text=text.replace("&itemname", "your selections");
				// Each id is added to targetListId; one failure switches to response 11 for the
				// whole reply.
				for (long id:ids)
					if (parent.mediaLibrary.addToPlaylist(targetListId, Long.toString(id))==null) {
						text=getResponse(modeName+"/AddItemToPlaylist", 11);
					}							
				text=text.replace("&listType", grammarName);
				if (targetListName!=null)
					text=text.replace("&listname", targetListName);
				parent.respond(text, 0);
				return true;
			}
		} else if (grammarName.equals("getplaylistdescription")) {
			if (items.size()!=1)
				return false;
			position=(Integer) items.get(0);
			if (position==choiceLabels.size()-1) {
				s="Say again";
			} else {
				lastSpokenName=TextUtil.toTitleCase(choiceLabels.get(position), true);
				s=lastSpokenName+". "+getResponse(modeName+"/Playlists", 14);
			}
			parser.setActiveRule(this, grammarName);
			parser.setActiveGrammar(this, playlistDetailsClass);
			parent.respond(s, modeIdentifier);
		} else if (grammarName.equals("getplaylistitemdescription")) {
			if (items.size()!=1)
				return false;
			position=(Integer) items.get(0);
			if (position==choiceLabels.size()-1) {
				s="Say again";
			} else {
				String spokenName=TextUtil.toTitleCase(choiceLabels.get(position), true);
				s=spokenName+". "+getResponse(modeName+"/Playlists", 14);										
			}
			parser.setActiveRule(this, grammarName);
			parser.setActiveGrammar(this, playlistItemDetailsClass);
			parent.respond(s, modeIdentifier);
		} else if (grammarName.equals("newtracks")) {
			String selection;
			if (action.equals("add")) {
				if (selectedListId!=null && !selectedListId.equals(""))
					playFunction="";
				selection="";
			} else
				selection=action;
			try {	
				Integer.parseInt(selection);
				selection="";
			} catch (Exception e) {}
			if (!selection.equals(""))
				playFunction=selection;

			String tmp;
			int offset=0;
			if (!playFunction.equals(""))
				offset=4;
			ArrayList<Integer> scopedItems=checkPositions(items, trackMatches.size());
			// Only the first position is tested for the extra rows. Example with 3 matches:
			// positions 0 to 2 are tracks, 3 is "all of the above" and 4 is the retry row.
			int listRef=scopedItems.get(0);

			String text;
			if (listRef==trackMatches.size()+1) {
				parser.setActiveRule(this, "getplaylistitemdescription");
				parser.setActiveGrammar(this, playlistItemDetailsClass);
				parent.respond("Say again", modeIdentifier);
			} else {
				// The "all" row plays or queues every match and returns after showing the queue.
				// For an add it writes each match to the target list and falls through to the
				// reply below.
				if (listRef==trackMatches.size()) {
					// The "all of the above" entry was chosen
					long []ids= new long[trackMatches.size()];
					int index=0;
					text=getResponse(modeName+"/AddItemToPlaylist", offset+2);
					for (String [] match:trackMatches) {
						if (!playFunction.equals("")) {
							ids[index]=Long.parseLong(match[0]);
							index ++;
						} else {
							if (parent.mediaLibrary.addToPlaylist(targetListId, match[0])==null) {
								text=getResponse(modeName+"/AddItemToPlaylist", offset+3);
							}
						}
					}
					if (!playFunction.equals("")) {
						int fn=1;
						if (playFunction.equals("queue"))
							fn=3;
						parent.respond(text, 0);
						if (applyActionToTracks(ids, fn))
							showDefaultQueue();
						return true;
					}
				} else {
					// Individually picked tracks: play and queue collect ids, while adding writes
					// each track and keeps the message for the last one.
					long []ids= new long[scopedItems.size()];
					int index=0;
					text="";
					for (int i:scopedItems) {
						String []rowItem=trackMatches.get(i);
						if (!playFunction.equals("")) {
							ids[index]=Long.parseLong(rowItem[0]);
							index ++;
						} else {
							if (parent.mediaLibrary.addToPlaylist(targetListId, rowItem[0])==null) {
								tmp=getResponse(modeName+"/AddItemToPlaylist", offset+3);
							} else
								tmp=getResponse(modeName+"/AddItemToPlaylist", offset+0);
							if (scopedItems.size()==1)
								text=tmp.replace("&itemname", rowItem[1]+" by "+rowItem[3]);
							else
								text=tmp.replace("&itemname", "your selections");
						}
					}

					if (!playFunction.equals("")) {
						// Response 8 is used for one track and 9 for several.
						if (scopedItems.size()==1)
							tmp=getResponse(modeName+"/AddItemToPlaylist", 8);
						else
							tmp=getResponse(modeName+"/AddItemToPlaylist", 9);
						parent.respond(tmp, 0);
						if (playFunction.equals("queue")) {
							if  (!applyActionToTracks(ids, 3))
								return true;
						} else {
							if  (!applyActionToTracks(ids, 1))
								return true;
						}
						showDefaultQueue();
						return true;
					}
				}
				// Reached only for list adds; it fills the placeholders and refreshes the item
				// grammar when the target is the selected list.
				if (selectedListName!=null) {
					text=text.replace("&listname", selectedListName);
				} else
					if (targetListName!=null)
						text=text.replace("&listname", targetListName);
				if (playFunction!=null)
					text=text.replace("&playFunction", playFunction);
				if (targetListId.equals(selectedListId)) {
					// Update the playlist items grammar so it references the updated version
					playlistItems=parent.mediaLibrary.getPlaylistItems(targetListId);
					loadPlaylistItemGrammar();
				}
				parent.respond(text, 0);
				return true;
			}
		} else if (grammarName.endsWith("Wildcards")) {
			if (items.size()!=1)
				return false;
			position=(Integer) items.get(0);
			if (position==choiceLabels.size()-1) {
				parent.respond("Say again", 10000);
			} else {
				String button=choiceValues.get(position);
				// Artists and albums go to the menu builder and anything else to the track search.
				if (!itemType.equals("artists") && !itemType.equals("albums"))
					button=handleTrackSearch(button, false);
				else
					button=listPlaylistMatches(button, false);
				if (button.equals(""))
					return true;
				parent.respond(button, 0);
			}
		} else if (grammarName.endsWith("WildcardLists")) {
			if (items.size()!=1)
				return false;
			position=(Integer) items.get(0);
			if (position==choiceLabels.size()-1) {
				parent.respond("Say again", 10000);
			} else {
				String button=choiceValues.get(position);
				if (itemType.equals("tracks"))
					button=handleTrackSearch(button, false);
				else
					button=listPlaylistMatches(button, false);
				if (button.equals(""))
					return true;
				parent.respond(button, 0);
			}
		} else if (grammarName.endsWith("skipToTrack")) {
			if (items.size()!=1)
				return false;
			position=(Integer) items.get(0);
			String queuedText;
			int offset;
			// Example: the row "(7) Song - Artist" gives 7, which removes queue offset 6 since the
			// player counts from 0; a negative result ends without a reply.
			if (action.equals("delete")) {
				// The number in "(n)" is the 1-based queue number of the row; the player's queue
				// offsets are 0-based.
				String label=queueLabels.get(position);
				offset=Integer.parseInt(label.substring(1,label.indexOf(")")));
				if (parent.mediaLibrary.removeFromQueue(offset-1, offset-1)<0)
					return true;
				queuedText=getResponse(modeName+"/Playlists", 27);
				parent.respond(queuedText, 0);
			} else {
				queuedText=getResponse(modeName+"/Playlists", 22);
				parent.respond(queuedText, 0);
				// The row position is added to the position saved by showQueue and wraps past the
				// end to match showQueue's wrapped rows. Example: saved position 8, queue length
				// 12, row 5: 13 is at least 12, so the skip goes to offset 1.
				int qlen=parent.mediaLibrary.getQueue().length;
				if (queuePosition+position>=qlen) {
					offset=position+queuePosition-qlen;
					if (!parent.mediaLibrary.skipToPosition(offset))
						return true;
				} else {
					offset=position+queuePosition;
					if (!parent.mediaLibrary.skipToPosition(offset))
						return true;
				}
			}
			// The queue is redrawn with 20 rows, which also saves the new position.
			showQueue(20);
		}
		return true;
	}
	
	
	/**
	 * Handles a recognized command. Parses failing checkRuleParse are skipped, and the first one
	 * that passes is handled by its action and rule name before the loop ends. A branch either
	 * replies itself and clears responseText and utterance, or leaves text that is spoken at the
	 * end. A branch that sets grammarName keeps a follow-up grammar active; otherwise the active
	 * rule and grammar are reset.
	 */
	@Override
	public boolean processParseResults(String command, Vector parses, boolean forcedText)  {
		utterance="";
		responseMode=modeIdentifier;
		// Default reply for when no parse is handled or a branch breaks out without choosing one.
		String responseText="I'm sorry can you say that again?";
		String grammarName=null;
		// Marks forced text; if no branch changes responseMode, false is returned so the caller
		// can handle the text.
		if (forcedText)
			responseMode=-1;
		RuleParse parse;
		Iterator parseList=parses.iterator();

		parseLoop:
		while (parseList.hasNext()) {
			parse = (RuleParse) (parseList.next());
			if (!checkRuleParse(parse))
				continue;
			
			String ruleName=parse.getRuleName().getSimpleRuleName();
			String action = (String) (parser.getTagValue("action", parse));
			responseId = (String) (parser.getTagValue("responseID", parse));
			// The raw command is kept for getOtherMatches and logHistory, while utterance holds
			// the normalized form.
			utterance=command;

			utterance=normalizeAddCommand(utterance);

			prefix=action;
			String cancel=(String) (parser.getTagValue("cancel", parse));
			// The cancel tag takes precedence over the action: "cancel" abandons a follow-up with
			// response 17 for a playlist name, 18 for an item description, or the default text
			// otherwise.
			if (cancel.equals("cancel")) {
				if (ruleName.equals("getplaylistdescription"))
					responseText=getResponse(modeName+"/Playlists", 17);
				else
					responseText="I'm sorry can you say that again?";
				if (ruleName.equals("getplaylistitemdescription"))
					responseText=getResponse(modeName+"/Playlists", 18);
				parser.setActiveGrammar(this, null);
				responseMode=10000;
			} else if (cancel.equals("select")) {
				String tmp=getResponse(modeName+"/Playlists", 13);						
				tmp=tmp.replace("&type","this playlist");
				parser.setActiveGrammar(this, null);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond(tmp, responseMode);
				choiceLabels = parent.wildcardChoices;
				parent.wildcardChoicesShown = true;
				addTryAgainMsg(choiceLabels);
				parent.showChoices(choiceLabels, 6, this, ruleName);
				utterance="";
				responseText="";
			} else if (action.equals("PlayPlaylist")) {
				String listID=(String) (parser.getTagValue("listID", parse));
				String listName=(String) (parser.getTagValue("listname", parse));
				// An empty listID tag falls back to the selected list, and with no selection the
				// loop ends with the default reply.
				if (listID.equals("")) {
					if (selectedListId==null)
						break parseLoop;
					listID=selectedListId;
					currentListName=selectedListName;
				} else
					currentListName=listName;
				responseText=getResponse(modeName+"/"+responseId, 0);
				int playAction=1;
				responseMode=0;
				// A queueup tag of "true" switches to response 1 and action 3, so the list is
				// queued instead of played.
				String temp=(String) (parser.getTagValue("queueup", parse));
				if (temp.equals("true")) {
					responseText=getResponse(modeName+"/"+responseId, 1);
					playAction=3;
				}
				responseText = subValues(responseText, parse);
				responseText=responseText.replace("&listname", currentListName);
				parent.displayText(utterance, 1);
				parent.respond(responseText, responseMode);
				if (applyActionToPlaylist(listID, playAction))
					showDefaultQueue();
				// The history entry uses the reply with its verb rewritten.
				logHistory(responseText.replace("Playing", "play").replace("Queued", "queue"), command);
				utterance="";
				responseText="";
			} else if (action.equals("Play")) {
				parent.displayText(utterance, 1);
				parent.displayText("Playing", 2);
				parent.cancelSpeech();
				// After a one-second pause, playback is started if idle. If play fails or the
				// player is still idle, next() and then previous() are called, and the queue
				// position is then saved. The queue shown right away may predate the start.
				new Thread(new Runnable() {
					public void run() {
						try {Thread.sleep(1000);} catch (Exception e) {}
						if (!parent.mediaLibrary.isPlaying()) {
							if (!parent.mediaLibrary.play()) {
								parent.mediaLibrary.next();
								parent.mediaLibrary.previous();
							}
							if (!parent.mediaLibrary.isPlaying()) {
								parent.mediaLibrary.next();
								parent.mediaLibrary.previous();
							}
						}
						queuePosition=parent.mediaLibrary.getQueuePosition();
					}
				}).start();
				showDefaultQueue();
				logHistory("play music", command);
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Pause") || action.equals("Stop")) {
				responseMode=0;
				utterance="Pause";
				if (action.equals("Stop"))
					utterance="Stop";
				parent.displayText(utterance, 1);
				parent.displayText("Pausing", 2);										
				parent.onUtteranceCompleted("-1");
				parent.cancelSpeech();
				// The queue position is saved before the two-second delay and the pause; Stop and
				// Pause both pause.
				new Thread(new Runnable() {
					public void run() {
						queuePosition=parent.mediaLibrary.getQueuePosition();	
						try {Thread.sleep(2000);} catch (Exception e) {}
						parent.mediaLibrary.pause();
					}
				}).start();
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Replay")) {
				// Jumps to the position last saved by showQueue, Play or Pause.
				parent.mediaLibrary.skipToPosition(queuePosition);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Replaying", responseMode);
				showDefaultQueue();
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Rewind")) {
				// moveCount says how many steps to take; an empty or non-numeric tag keeps 1, so
				// "back 3" calls previous() three times.
				String tmp=(String) (parser.getTagValue("moveCount", parse));
				int jump=1;
				try {
					jump=Integer.parseInt(tmp);
				} catch (Exception e) {}			
				for (int i=0; i<jump; i++)
					parent.mediaLibrary.previous();
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Rewinding", responseMode);
				showDefaultQueue();
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Next")) {
				String tmp=(String) (parser.getTagValue("moveCount", parse));
				int jump=1;
				try {
					jump=Integer.parseInt(tmp);
				} catch (Exception e) {}			
				for (int i=0; i<jump; i++)
					parent.mediaLibrary.next();
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Skipping", responseMode);
				showDefaultQueue();
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Shuffle")) {
				// Shuffle uses mode 1 and off uses 0; repeat below uses 2 and 0, and DisplayQueue
				// treats mode 2 as repeating.
				parent.mediaLibrary.setShuffleMode(1);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Shuffle is on", responseMode);
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("NoShuffle")) {
				parent.mediaLibrary.setShuffleMode(0);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Shuffle is off", responseMode);
				showDefaultQueue();
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("Repeat")) {
				parent.mediaLibrary.setRepeatMode(2);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Repeat is on", responseMode);
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("NoRepeat")) {
				parent.mediaLibrary.setRepeatMode(0);
				responseMode=0;
				parent.displayText(utterance, 1);
				parent.respond("Repeat is off", responseMode);
				responseMode=0;
				responseText="";
				utterance="";
			} else if (action.equals("ClearQueue")) {
				responseMode=0;
				// A null queue means the player could not be reached, and the error text is spoken
				// at the end.
				long []playQueue=parent.mediaLibrary.getQueue();
				if (playQueue==null) {
					responseText="I was not able to access the music player on your device";
				} else {
					parent.displayText(utterance, 1);
					parent.respond("Clearing the queue", responseMode);
					// Pauses after 3 seconds and clears after 4 more. The queue length is read at
					// clearing time, and the saved position is reset to 0.
					new Thread(new Runnable() {
						public void run() {
							try {Thread.sleep(3000);} catch (Exception e) {}
							parent.mediaLibrary.pause();
							try {Thread.sleep(4000);} catch (Exception e) {}
							parent.mediaLibrary.removeFromQueue(0, parent.mediaLibrary.getQueue().length-1);
							queuePosition=0;
						}
					}).start();
					logHistory("clear the queue", command);
					responseMode=0;
					responseText="";
					utterance="";
				}
			} else if(action.equals("DisplayQueue")) {
				String tmp=(String) (parser.getTagValue("displayAll", parse));
				boolean displayAll=tmp.equals("true");
				String ts=(String) (parser.getTagValue("topCount", parse));
				responseMode=0;
				long []playQueue=parent.mediaLibrary.getQueue();
				if (playQueue==null) {
					parent.displayText(utterance, 1);
					parent.respond("I encountered an error when trying to access the play queue", responseMode);
				} else {
					// topCount defaults to 10 when empty or non-numeric.
					int parsedInt=10;
					int queueLen=playQueue.length;
					if (!ts.equals(""))			
						try {
							parsedInt=Integer.parseInt(ts);
						} catch (Exception e) {}
					// Tracks left from the current position. Example: length 25, position 20,
					// topCount 10, repeat off: 5 is less than 10, so the "remaining 5" wording is
					// used.
					int queueSpaceRemaining=queueLen-parent.mediaLibrary.getQueuePosition();
					boolean bReapeating=parent.mediaLibrary.getRepeatMode()==2;
					
					String preamble="";
					if (queueLen==0)
						preamble="There are no tracks in the play queue";
					else if (queueLen==1)
						preamble="The only track in the play queue is displayed";
					else
						if (displayAll)
							preamble="The complete "+Integer.toString(queueLen)+" tracks of the play queue are displayed";
						else 
							if (bReapeating || queueSpaceRemaining>=parsedInt)
								preamble="The next "+Integer.toString(parsedInt)+" tracks of the play queue are displayed";
							else
								preamble="The remaining "+Integer.toString(queueSpaceRemaining)+" tracks of the play queue are displayed. Repeat is off." ;
					
					parent.displayText(utterance, 1);
					parent.respond(preamble, responseMode);
					if (displayAll)
						showQueue(0);
					else
						showQueue(parsedInt);
				}
				utterance="";
				responseText="";
			} else {
				// A spoken name while naming a new playlist is read back and the details grammar
				// kept active; the word "done" then creates the list from lastSpokenName.
				if (ruleName.equals("getplaylistdescription")) {
					String playlistName=(String) (parser.getTagValue("entryDescription", parse));
					if (!playlistName.equals("")) {
						if (!playlistName.toLowerCase().equals("done")) {
							lastSpokenName=TextUtil.toTitleCase(playlistName, true);
							responseText=lastSpokenName+". "+getResponse(modeName+"/"+responseId, 14);
							parser.setActiveGrammar(this, playlistDetailsClass);
							responseMode=modeIdentifier;
							grammarName=ruleName;
							break parseLoop;
						}
						if (lastSpokenName!=null) {
							selectedListName=lastSpokenName;
							Uri uri=parent.mediaLibrary.createPlaylist(selectedListName);
							if (uri==null)
								responseText=getResponse(modeName+"/Playlists", 4);
							else {
								responseText=getResponse(modeName+"/AddPlaylistConf", -1);
								reloadPlaylistGrammar();
								// The new list's id is the last path segment of the returned URI,
								// so a URI ending in "/42" selects id 42.
								selectedListId=uri.toString();
								selectedListId=selectedListId.substring(selectedListId.lastIndexOf("/") + 1);
							}
							responseText=responseText.replace("&listname", selectedListName);
						} else
							responseText=getResponse(modeName+"/Playlists", 17);
						responseMode=10000;
						parser.setActiveGrammar(this, null);
						grammarName=null;
					} else {
						grammarName=null;
						responseText = "I'm sorry can you say that again?";
					}
				} else {
					grammarName=null;
					responseText = "I'm sorry can you say that again?";
				}
				// Breaking this block falls to the grammar reset below it; breaking parseLoop from
				// inside skips that reset and keeps grammarName.
				actionHandlers: {
					if (ruleName.equals("getplaylistitemdescription")) {
						String itemName=(String) (parser.getTagValue("entryDescription", parse));
						String artistID=(String) (parser.getTagValue("artistID", parse));
						// An item description or an artist match from the item-details grammar
						// continues the add flow.
						if (!itemName.equals("") || !artistID.equals("")) {
							String func=(String) (parser.getTagValue("playFunction", parse));
							if (!func.equals(""))
								playFunction=func;
							String type=(String) (parser.getTagValue("itemType", parse));
							if (!type.equals(""))
								itemType=type;

							boolean fromArtistMatch;
							if (artistID.equals("")) {
								// If the recognizer's other results give more than one candidate,
								// the user picks from a menu, and the pick is searched in the
								// Wildcards branch of listItemSelected.
								ArrayList<String[]> choice=getOtherMatches(command, itemName, parent.recognitionResults);
								if (choice.size()>1) {
									choiceLabels=new ArrayList<String>();
									choiceValues=new ArrayList<String>();
									for (String []choiceEntry:choice) {
										choiceLabels.add(normalizeAddCommand(choiceEntry[0]));
										choiceValues.add(choiceEntry[1]);
									}

									String tmp=getResponse(modeName+"/Playlists", 18);
									responseMode=0;
									parent.respond(tmp, responseMode);
									addTryAgainMsg(choiceLabels);
									parent.showChoices(choiceLabels, 6, this, action+"Wildcards");
									utterance="";
									responseText="";
									grammarName=null;
									break parseLoop;
								}
								fromArtistMatch=false;
							} else {
								itemType="artists";
								// artistID is the row index written into the artist grammar, so
								// tag "4" names the fifth row of the artist list.
								itemName=getArtistList().get(Integer.parseInt(artistID))[1].toLowerCase();
								fromArtistMatch=true;
							}

							prefix="AddItemToPlaylist";
							if (!itemType.equals("artists") && !itemType.equals("albums"))
								responseText=handleTrackSearch(itemName, fromArtistMatch);
							else
								responseText=listPlaylistMatches(itemName, true);
							// "" means the search already replied; with a play function nothing
							// more is said, and for an add the grammar is reset.
							if (responseText.equals("")) {
								if (!playFunction.equals("")) {
									responseMode=0;
									grammarName=null;
									break parseLoop;
								}
								break actionHandlers;
							}
							responseText = subValues(responseText, parse);
							responseMode=10000;
							grammarName=null;
							parser.setActiveGrammar(this, null);
							break parseLoop;
						}
					}
					if (action.equals("NamePlaylists")) {
						prefix=action;
						itemType=(String) (parser.getTagValue("itemType", parse));
						// "none" makes the searches list results instead of acting on them.
						playFunction="none";
						String value=(String) (parser.getTagValue("searchItemName", parse));
						if (!value.equals("")) {
							ArrayList<String[]> choice=getOtherMatches(command, value, parent.recognitionResults);
							if (choice.size()>1) {
								choiceLabels=new ArrayList<String>();
								choiceValues=new ArrayList<String>();
								for (String []row: choice) {
									choiceLabels.add(normalizeAddCommand(row[0]));
									choiceValues.add(row[1]);
								}
								String tmp=getResponse(modeName+"/Playlists", 18);
								responseMode=0;
								parent.respond(tmp, responseMode);
								addTryAgainMsg(choiceLabels);
								parent.showChoices(choiceLabels, 6, this, action+"WildcardLists");
								utterance="";
								responseText="";
								grammarName=null;
								break parseLoop;
							}
						}
						if (itemType.equals("tracks")) {
							responseText=handleTrackSearch(value, true);
						} else {
							responseText=listPlaylistMatches(value, true);
							// Only a request without a search name is logged as a history entry.
							if (value.equals(""))
								logHistory("name your play lists", command);
						}
						if (responseText.equals("")) {
							if (!playFunction.equals("")) {
								responseMode=0;
								grammarName=null;
								break parseLoop;
							}
							break actionHandlers;
						}
					} else if (action.equals("ListPlaylists")) {
						prefix=action;
						itemType=(String) (parser.getTagValue("itemType", parse));
						playFunction="none";
						String value=(String) (parser.getTagValue("searchItemName", parse));
						if (!value.equals("")) {
							ArrayList<String[]> choice=getOtherMatches(command, value, parent.recognitionResults);
							if (choice.size()>1) {
								choiceLabels=new ArrayList<String>();
								choiceValues=new ArrayList<String>();
								for (String []row: choice) {
									choiceLabels.add(normalizeAddCommand(row[0]));
									choiceValues.add(row[1]);
								}
								String tmp=getResponse(modeName+"/Playlists", 18);
								responseMode=0;
								parent.respond(tmp, responseMode);
								addTryAgainMsg(choiceLabels);
								parent.showChoices(choiceLabels, 6, this, action+"WildcardLists");
								utterance="";
								responseText="";
								grammarName=null;
								break parseLoop;
							}
						}

						if (itemType.equals("tracks")) {
							playFunction="none";
							responseText=handleTrackSearch(value, true);
						} else {
							responseText=listPlaylistMatches(value, true);
							if (value.equals(""))
								logHistory("list your play lists", command);
						}
						if (responseText.equals("")) {
							if (!playFunction.equals("")) {
								responseMode=0;
								grammarName=null;
								break parseLoop;
							}
							break actionHandlers;
						}										
					} else if (action.equals("NamePlaylistItems")) {
						// Reads the items of the named list, or of the selected list when none is
						// named; the item grammar is rebuilt only for the selected list.
						String listID=(String) (parser.getTagValue("listID", parse));
						currentListName=(String) (parser.getTagValue("listname", parse));
						if (listID.equals("")) {
							if (selectedListId==null) {
								responseText=getResponse(modeName+"/Playlists", 8);
								responseMode=10000;
								grammarName=null;
								break parseLoop;
							}
							listID=selectedListId;
							currentListName=selectedListName;
						}
						playlistIdForItems=listID;
						playlistItems=parent.mediaLibrary.getPlaylistItems(listID);
						if (listID.equals(selectedListId))
							loadPlaylistItemGrammar();
						// A non-empty list is shown as a menu after the reply; an empty one gives
						// response 1.
						if (playlistItems.size()!=0) {
							parent.displayText(utterance, 1);
							String rStr=subValues(getResponse(modeName+"/"+responseId, -1), parse);
							if (selectedListName!=null)
								rStr=rStr.replace("&listname", selectedListName);
							responseMode=0;
							parent.respond(rStr, responseMode);
							ArrayList<String> playlistSongs=new ArrayList<String>();
							for (String[] rowItem: playlistItems) {
								playlistSongs.add(rowItem[1]+" - "+rowItem[3]);
							}
							parent.showChoicesAfter(playlistSongs, 10000, 1, 6, this, "playlistItems");
							utterance="";
							responseText="";
						} else {
							responseMode=10000;
							responseText=subValues(getResponse(modeName+"/Playlists", 1), parse);
							if (selectedListName!=null)
								responseText=responseText.replace("&listname", selectedListName);
						}
					} else if (action.equals("ListPlaylistItems") || action.equals("SelectPlaylist")) {
						String listID=(String) (parser.getTagValue("listID", parse));
						currentListName=(String) (parser.getTagValue("listname", parse));
						if (action.equals("ListPlaylistItems") && listID.equals("")) {
							if (selectedListId==null) {
								grammarName=null;
								break parseLoop;
							}
							listID=selectedListId;
							currentListName=selectedListName;
						}
						// SelectPlaylist takes the tag values as the new selection, and its
						// replies use responses 9 and 10 in place of the listing text.
						if (action.equals("SelectPlaylist")) {
							selectedListId=(String) (parser.getTagValue("listID", parse));
							selectedListName=(String) (parser.getTagValue("listname", parse));
							currentListName=selectedListName;
						}
						playlistIdForItems=listID;
						playlistItems=parent.mediaLibrary.getPlaylistItems(listID);
						if (listID.equals(selectedListId))
							loadPlaylistItemGrammar();
						if (playlistItems.size()!=0) {
							parent.displayText(utterance, 1);
							String rStr=subValues(getResponse(modeName+"/"+responseId, -1), parse);
							if (selectedListName!=null)
								rStr=rStr.replace("&listname", selectedListName);
							if (action.equals("SelectPlaylist"))
								rStr=subValues(getResponse(modeName+"/Playlists", 9), parse);
							responseMode=0;
							ArrayList<String> playlistSongs=new ArrayList<String>();
							for (String[] rowItem: playlistItems) {
								playlistSongs.add(rowItem[1]+" - "+rowItem[3]);
							}
							parent.respondAndWait(rStr, 0, 1);
							parent.showChoices(playlistSongs, 6, this, "playlistItems");
							responseText="";
							utterance="";
						} else {
							responseMode=10000;
							responseText=subValues(getResponse(modeName+"/Playlists", 1), parse);
							if (selectedListName!=null)
								responseText=responseText.replace("&listname", selectedListName);
							if (action.equals("SelectPlaylist"))
								responseText=subValues(getResponse(modeName+"/Playlists", 10), parse);
						}
					} else if (action.equals("AddItemToPlaylist")) {
						prefix=action;
						String itemName=(String) (parser.getTagValue("newitemname", parse));
						String listID=(String) (parser.getTagValue("listID", parse));
						String listName=(String) (parser.getTagValue("listname", parse));
						String artistID=(String) (parser.getTagValue("artistID", parse));
						playFunction=(String) (parser.getTagValue("playFunction", parse));
						itemType=(String) (parser.getTagValue("itemType", parse));
						// Searches default to tracks.
						if (itemType.equals(""))
							itemType="tracks"; 
						// A list is required only for an add; playing or queuing without one
						// leaves the target as the current selection.
						if (listID.equals("") && playFunction.equals("")) {	// no list named and nothing to play: use the selected list
							if (selectedListId==null) {
								grammarName=null;
								break parseLoop;
							}
							listID=selectedListId;
							listName=selectedListName;
						}
						if (!listID.equals("")) {
							targetListId=listID;
							targetListName=listName;
						} else {
							targetListId=selectedListId;
							targetListName=selectedListName;										
						}
						// With nothing to search for, the user is asked to describe the item, and
						// the answer comes back through the getplaylistitemdescription rule.
						if (itemName.equals("") && playFunction.equals("") && artistID.equals("")) {		// playFunction undefined and item search key not defined
							responseText = getResponse(modeName+"/Playlists", 16);
							responseText=responseText.replace("&itemType", itemType);
							grammarName="getplaylistitemdescription";
							parser.setActiveGrammar(this, playlistItemDetailsClass);
							responseMode=modeIdentifier;
							break parseLoop;
						}
						if (artistID.equals("")) {
							ArrayList<String[]> choice=getOtherMatches(command, itemName, parent.recognitionResults);
							if (choice.size()>1) {
								choiceLabels=new ArrayList<String>();
								choiceValues=new ArrayList<String>();
								for (String []row: choice) {
									choiceLabels.add(normalizeAddCommand(row[0]));
									choiceValues.add(row[1]);
								}
								String tmp=getResponse(modeName+"/Playlists", 18);
								responseMode=0;
								parent.respond(tmp, responseMode);
								addTryAgainMsg(choiceLabels);
								parent.showChoices(choiceLabels, 6, this, action+"Wildcards");
								utterance="";
								responseText="";
								grammarName=null;
								break parseLoop;
							}
						} else {
							itemType="artists";
							itemName=getArtistList().get(Integer.parseInt(artistID))[1].toLowerCase();
						}
						// An artist match acts on every matching track without a menu, because
						// announce is true.
						responseText=handleTrackSearch(itemName, !artistID.equals(""));
						if (responseText.equals("")) {
							responseMode=0;
							grammarName=null;
							break parseLoop;
						}
						responseText = subValues(responseText, parse);
						responseText=responseText.replace("&itemname", itemName);
						responseMode=10000;
						// Playing or queuing replies with mode 0, and adds use 10000.
						if (!playFunction.equals(""))
							responseMode=0;
					} else if (action.equals("RemoveItemFromPlaylist")) {
						String trackName=(String) (parser.getTagValue("itemname", parse));
						String audioID=(String) (parser.getTagValue("audioID", parse));
						String listID=(String) (parser.getTagValue("listID", parse));
						String removeAll=(String) (parser.getTagValue("removeAll", parse));
						clearListName="";
						if (listID.equals("")) {
							if (selectedListId==null) {
								grammarName=null;
								break parseLoop;
							}
							listID=selectedListId;
							clearListName=selectedListName;
						} else {
							clearListName=(String) (parser.getTagValue("listname", parse));
						}
						// Removing everything first asks for confirmation; the list is kept in
						// clearListId for the ClearPlaylistConf answer.
						if (removeAll.equals("true")) {
							clearListId=listID;
							responseText=getResponse(modeName+"/Playlists", 19);
							responseText=responseText.replace("&listname", clearListName);
							responseMode=modeIdentifier;
							grammarName="confirmclearplaylist";
							parser.setActiveGrammar(this, confClearPlaylistClass);
							break parseLoop;
						}
						// Without spoken item tags, the row last picked from the items menu is
						// used.
						if (audioID.equals(""))
							audioID=selectedTrackId;
						if (trackName.equals(""))
							trackName=selectedTrackName;
						if (trackName==null || trackName.equals("")) {
							responseText=getResponse(modeName+"/Playlists", 11);
						} else {
							int rc=parent.mediaLibrary.removeFromPlaylist(listID, audioID);
							// A count of 0 means nothing was removed and gives response 3; after a
							// removal from the selected list, its item grammar is rebuilt.
							if (rc==0) {
								responseText=getResponse(modeName+"/Playlists", 3);
							} else {
								responseText=getResponse(modeName+"/"+responseId, -1);
								if (listID.equals(selectedListId)) {
									playlistItems=parent.mediaLibrary.getPlaylistItems(listID);
									loadPlaylistItemGrammar();
								}
							}
							
							responseText = subValues(responseText, parse);
							if (selectedListName!=null)
								responseText=responseText.replace("&listname", selectedListName);
							responseText=responseText.replace("&itemname", trackName);
						}
						responseMode=10000;
					} else if (action.equals("CreateNewPlaylist")) {
						String text=(String) (parser.getTagValue("newPlaylistName", parse));
						// With no name given, the user is asked for one through the playlist
						// details grammar; otherwise the name waits for confirmation under
						// confirmaddplaylist.
						if (text.equals("")) {
							responseText=getResponse(modeName+"/Playlists", 15);
							grammarName="getplaylistdescription";
							parser.setActiveGrammar(this, playlistDetailsClass);
							responseMode=modeIdentifier;
							break parseLoop;
						}
						selectedListName=text;
						responseText=getResponse(modeName+"/"+responseId, -1);
						responseText=subValues(responseText, parse);
						responseMode=modeIdentifier;
						grammarName="confirmaddplaylist";
						parser.setActiveGrammar(this, confAddPlaylistClass);
					} else if (action.equals("RemovePlaylist")) {
						String listID=(String) (parser.getTagValue("listID", parse));
						String listname=(String) (parser.getTagValue("listname", parse));
						// A named list replaces the selection, and with no list at all the loop
						// ends with the default reply.
						if (!listID.equals("")) {
							selectedListId=listID;
							selectedListName=listname;
						}
						if (selectedListId==null)
							break parseLoop;
						responseText=getResponse(modeName+"/"+responseId, -1);
						responseText=responseText.replace("&listname", selectedListName);
						responseMode=modeIdentifier;
						grammarName="confirmremoveplaylist";
						parser.setActiveGrammar(this, confRemPlaylistClass);
					} else if (action.equals("AddPlaylistConf")) {
						String text=(String) (parser.getTagValue("confirmAdd", parse));
						if (!text.equals("true")) {
							responseText=getResponse(modeName+"/Playlists", 7);
							responseText=responseText.replace("&listname", selectedListName);
						} else {
							// A confirmed name is title-cased and created; the new list becomes
							// the selection, and its empty item grammar is loaded.
							selectedListName=TextUtil.toTitleCase(selectedListName, true);
							Uri uri=parent.mediaLibrary.createPlaylist(selectedListName);
							if (uri==null) {
								responseText=getResponse(modeName+"/Playlists", 4);
								responseText=responseText.replace("&listname", selectedListName);
							} else {
								responseText=getResponse(modeName+"/"+responseId, -1);
								responseText=responseText.replace("&listname", selectedListName);
								
								reloadPlaylistGrammar();
								selectedListId=uri.toString();
								selectedListId=selectedListId.substring(selectedListId.lastIndexOf("/") + 1);
								playlistItems=parent.mediaLibrary.getPlaylistItems(selectedListId);
								loadPlaylistItemGrammar();
							}
							responseMode=10000;
						}
						responseMode=10000;
						parser.setActiveGrammar(this, null);
					} else if (action.equals("RemovePlaylistConf")) {
						String text=(String) (parser.getTagValue("confirmDelete", parse));
						if (!text.equals("true")) {
							responseText=getResponse(modeName+"/Playlists", 5);
							responseText=responseText.replace("&listname", selectedListName);
						} else {
							// The list is emptied before being deleted; the selection is cleared
							// whether or not the deletion succeeded or was declined.
							parent.mediaLibrary.removeFromPlaylist(selectedListId, null);
							if (!parent.mediaLibrary.deletePlaylist(selectedListId)) {
								responseText=getResponse(modeName+"/Playlists", 6);
								responseText=responseText.replace("&listname", selectedListName);
							} else {
								responseText=getResponse(modeName+"/"+responseId, -1);
								responseText=responseText.replace("&listname", selectedListName);
								reloadPlaylistGrammar();
							}
						}
						responseMode=10000;
						parser.setActiveGrammar(this, null);
						selectedListId=null;
						selectedListName=null;
					} else if (action.equals("ClearPlaylistConf")) {
						String text=(String) (parser.getTagValue("confirmClear", parse));
						if (!text.equals("true")) {
							responseText=getResponse(modeName+"/Playlists", 20);
						} else {
							// A confirmed clear empties clearListId; both fields are reset
							// afterwards either way.
							parent.mediaLibrary.removeFromPlaylist(clearListId, null);
							responseText=getResponse(modeName+"/Playlists", 21);
						}
						responseText=responseText.replace("&listname", clearListName);
						responseMode=10000;
						parser.setActiveGrammar(this, null);
						clearListId=null;
						clearListName=null;
					}
					// Ends handling here, keeping whatever grammarName the action set.
					break parseLoop;
				}
				// Reached only by breaking actionHandlers, so no follow-up rule stays active.
				grammarName=null;
			}
			break parseLoop;
		}
		
		// A null name clears the rule and resets the grammar; a set name keeps the follow-up
		// grammar listening for the answer.
		parser.setActiveRule(this, grammarName);
		if (grammarName==null)
			parser.setActiveGrammar(this, null);

		// Forced text that was not handled is left to the caller
		if (forcedText && responseMode==-1)
			return false;

		// Text left by a branch is shown and spoken here; branches that replied themselves cleared
		// both fields.
		if (!utterance.equals(""))
			parent.displayText(utterance, 1);
		if (!responseText.equals(""))
			parent.respond(responseText, responseMode);
		return true;
	}

	@Override
	public void resetGrammarsRemote() {
		// After the base reset, the five follow-up grammars go back to the disabled state they had
		// after loading.
		super.resetGrammarsRemote();
		// A grammar the constructor did not load is null and is skipped.
		if (addPlaylistGrammar != null)
			addPlaylistGrammar.setEnabled(false);
		if (removePlaylistGrammar != null)
			removePlaylistGrammar.setEnabled(false);
		if (clearPlaylistGrammar != null)
			clearPlaylistGrammar.setEnabled(false);
		if (playlistDetailsGrammar != null)
			playlistDetailsGrammar.setEnabled(false);
		if (playlistItemDetailsGrammar != null)
			playlistItemDetailsGrammar.setEnabled(false);
	}
	
	
}

/*
 * Runs the voice mode for the user's social-network friends, groups and pages. It turns recognized
 * speech into actions such as listing entries, showing a friend's profile and opening a wall page.
 * buildGrammar writes the friend names into a JSGF template so the recognizer can resolve a spoken
 * name to an ID. processParseResults handles each spoken command, and the list callbacks
 * (listItemSelected, handleSwipe, buttonClick) handle the user's choices afterwards. Those
 * callbacks read state left by the earlier command, such as currentId, lastAction, the row lists
 * and detailRows, so the order of the calls matters.
 */
package com.mellano.voicerec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsMode extends VoiceModeHandler {

    /**
     * Grammar built from the friend list by buildGrammar. It is null when loading that grammar
     * failed.
     */
    RuleGrammar            friendGrammar;
    /**
     * currentId is the friend the mode is working on. The other four hold the last DisplayFriend
     * request's options, so the same display can be repeated once the user picks one friend from
     * several with the same name.
     */
    String                 currentId = null, responseId, displayEmail, displayAddress, locationDescription;
    /**
     * pendingText and pendingResponse are the echo text and spoken reply that processParseResults
     * and listItemSelected show at the end. An empty string means nothing to show. lastAction
     * records which command opened the current friend selector.
     */
    private String         currentName, lastAction, pendingText, pendingResponse, recognizedText, pendingRuleName;
    /**
     * Delay passed to parent.speak. processParseResults uses -1 for barge-in, and modeIdentifier
     * as a marker for "not set yet".
     */
    private int            responseDelay;
    /**
     * Lines shown for the current friend. Each selectRandomPhrases hit adds exactly one line here,
     * in the same order as the indices it returns.
     */
    public ArrayList       displayLines;
    /**
     * Rows of {type, value, extra}. Row 0 always holds {"Select", friendId, ""}, so display line i
     * matches detailRows entry i + 1.
     */
    public ArrayList       detailRows;
    private FriendData     friendStore;
    /**
     * matchNames and matchTerms are parallel lists of wildcard suggestions. friendRows, pageRows
     * and groupRows hold the result rows of the last search, indexed like the list shown to the
     * user.
     */
    private ArrayList      matchNames, matchTerms, friendRows, pageRows, groupRows;
    /**
     * IDs behind the friend selector. They are indexed by the position the user picks.
     */
    ArrayList              friendIds;
    /**
     * Timer for the delayed PollTask. It is replaced each time scheduleIdleTimeout runs.
     */
    Timer                  idleTimer;
    /**
     * Set while resetAfterDelay's worker rebuilds the grammar, so that later rebuild requests wait
     * their turn.
     */
    boolean                busy;
    /**
     * Maps a friend ID to a string such as ":2:7:", which lists the phrase indices already spoken
     * for that friend, so repeated random summaries don't say the same thing again.
     */
    Hashtable              usedResponseIndices = new Hashtable();

    /**
     * Constructor for local use. It registers this mode with the recognition service and builds
     * the friend-name grammar straight away.
     */
    public FriendsMode(ActivityMain parent, RecognitionManager service) {
        super(parent, service);
        modeIdentifier = 10036;
        modeName = "Friends";
        // Keeps the parent's shared friend store, which every lookup and grammar build below uses.
        friendStore = parent.friendData;
        service.registerMode(this);
        buildGrammar();
    }

    /**
     * Constructor for the recognizer host. Besides the name grammar, it loads the mode's main and
     * SelectFriend grammars, each with its own trigger keywords. A load failure is only logged, so
     * the mode still exists, with fewer grammars.
     */
    public FriendsMode(RecognizerManager parent, RecognitionManager service) {
        super(parent, service);
        modeIdentifier = 10036;
        modeName = "Friends";
        friendStore = parent.friendData;
        try {
            buildGrammar();
            // Grammar paths are relative to a folder named after the mode, here
            // "Friends/Friends.jsgf".
            RuleGrammar r = service.loadGrammarFile(modeName + "/" + modeName + ".jsgf", this);
            r.setKeywords(new String[] { "name", "what", "find", "search", "list", "display", "show" });
            ruleGrammars.add(r);
            r = service.loadGrammarFile(modeName + "/SelectFriend.jsgf", this);
            r.setKeywords(new String[] { "select", "display", "edit", "show", "what's", "what", "when", "who", "how", "tell", "where" });
            ruleGrammars.add(r);
        }
        catch (Exception e) {
            parent.logMessage("Failed to load grammar: " + modeName + ".jsgf");
            parent.logException(e);
        }
    }

    /**
     * Picks up to three random field phrases that yield a value for the current friend and appends
     * one display line for each hit. Indices already spoken are taken from usedResponseIndices and
     * saved back, so they are skipped on later calls. It returns the chosen indices as strings. It
     * can return fewer than three when the phrases run out. When every index was used before, the
     * counter starts at phrases.length, the loop runs once without finding a new index, and it
     * returns an empty Vector.
     */
    private Vector selectRandomPhrases(String[] phrases, JSONObject obj, ArrayList displayLines) {
        int responses = 0;
        String usedIds = (String) (usedResponseIndices.get(currentId));
        if (usedIds == null)
            usedIds = ":";
        else {
            // The count of stored tokens starts the counter, so the loop stops after the remaining
            // unused indices are tried. For example, ":1:4:" gives 2.
            StringTokenizer t = new StringTokenizer(usedIds, ":");
            responses = t.countTokens();
        }
        Vector returnVal = new Vector();
        do {
            int index = ActivityMain.random.nextInt(phrases.length);
            // Indices are wrapped in colons so that 1 does not match inside 11.
            if (!usedIds.contains(":" + Integer.toString(index) + ":")) {
                // An index is marked used even when its field turns out empty, so a field with no
                // value is not tried again for this friend.
                usedIds = usedIds + Integer.toString(index) + ":";
                responses++;
                String phrase = phrases[index];
                int size = displayLines.size();
                appendField(phrase, obj, displayLines, null, true);
                // appendField adds at most one line per call. A growth in size means this phrase
                // produced a value.
                if (displayLines.size() > size) {
                    // A field whose value is the text "false" counts as no answer. Its line is
                    // removed, so that displayLines stays aligned with returnVal.
                    if (!((String) (displayLines.get(displayLines.size() - 1))).equals("false")) {
                        returnVal.add(Integer.toString(index));
                        // Stops at three phrases and saves the used set before returning early.
                        if (returnVal.size() == 3) {
                            usedResponseIndices.put(currentId, usedIds);
                            return returnVal;
                        }
                    }
                    else
                        displayLines.remove(displayLines.size() - 1);
                }
            }
        } while (responses != phrases.length);
        // Saves the used set when the loop ends before three hits.
        usedResponseIndices.put(currentId, usedIds);
        return returnVal;
    }

    /**
     * Formats one profile field of obj and appends it to list, plus a row to detailRows when that
     * is not null. A field written as "[x]" is a JSON array, "{x}" is a JSON object, and any other
     * name is a plain string. appendOnly adds the bare value; otherwise a "<b>Label</b> : value"
     * line is added. Name and picture fields are always skipped, and "sex" is skipped unless
     * appendOnly is set. A missing or malformed field throws inside a try, and that try adds
     * nothing.
     */
    private void appendField(String fieldVal, JSONObject obj, ArrayList list, ArrayList detailRows, boolean appendOnly) {
        if (fieldVal.equals("name") || fieldVal.equals("first_name") || fieldVal.equals("pic_square") ||
            (fieldVal.equals("sex") && !appendOnly) || fieldVal.equals("pic") || fieldVal.equals("pic_big"))
            return;
        else {
            if (fieldVal.startsWith("[")) {
                // Removes the brackets, so "[work]" becomes "work".
                String field = fieldVal.substring(1, fieldVal.length() - 1);
                try {
                    JSONArray arry = obj.getJSONArray(field);
                    StringBuffer buffer = new StringBuffer();
                    String type, id;
                    for (int i = 0; i < arry.length(); i++) {
                        JSONObject nested = arry.getJSONObject(i);
                        // Education entries become "<br>type : school", with " (Class of year)"
                        // added when a year object exists. A missing year is ignored by the inner
                        // catch, so the school is still shown.
                        if (field.equals("education")) {
                            buffer.append("<br>" + (nested.getString("type")) + " : ");
                            buffer.append(nested.getJSONObject("school").getString("name"));
                            try {
                                JSONObject concentration = nested.getJSONObject("year");
                                if (concentration != null)
                                    buffer.append(" (Class of " + concentration.getString("name") + ")");
                            }
                            catch (Exception e) {
                            }
                        }
                        else if (field.equals("family")) {
                            // Family members are listed by the name the friend store holds for
                            // their uid. Members the store doesn't know, or names it gives as
                            // "Unknown", are left out.
                            id = nested.getString("uid");
                            String name = friendStore.getName(id);
                            if (name != null && !name.equals("Unknown"))
                                buffer.append("<br>" + TextUtils2.toTitleCase(nested.getString("relationship")) + " : " + name);
                        }
                        else if (field.equals("affiliations")) {
                            type = nested.getString("type");
                            String name = nested.getString("name");
                            if (name != null && !name.equals("Unknown"))
                                buffer.append("<br>" + name + " (" + TextUtils2.formatLabel(type, true) + ")");
                        }
                        else if (field.equals("work")) {
                            id = (nested.getJSONObject("employer")).getString("name");
                            if (id != null && !id.equals("Unknown"))
                                buffer.append("<br>" + id);
                        }
                        else {
                            id = nested.getString("name");
                            if (!id.equals("null") && !id.equals("")) {
                                if (buffer.length() > 0)
                                    buffer.append(" and ");
                                buffer.append(id);
                            }
                        }
                    }
                    // Newlines become HTML breaks, because the lines are shown as markup.
                    String displayVal = buffer.toString().replace("\n", "<br>");
                    if (!displayVal.equals("")) {
                        String fName = TextUtils2.toTitleCase(field.replace("_", " "));
                        if (appendOnly) {
                            // Arrays from the education and other branches start with "<br>". For
                            // a bare value that first break is removed, so the value doesn't start
                            // on an empty line.
                            if (displayVal.startsWith("<br>"))
                                displayVal = displayVal.substring(4);
                            list.add(displayVal);
                        }
                        else
                            list.add("<b>" + fName + "</b> : " + displayVal);
                        // The array's row type is the field name itself.
                        if (detailRows != null)
                            detailRows.add(new String[] { field, displayVal, "" });
                    }
                }
                catch (Exception e) {
                }
            }
            else if (fieldVal.startsWith("{")) {
                String field = fieldVal.substring(1, fieldVal.length() - 1);
                try {
                    // Status objects keep their text under "message". Every other object here is
                    // read through its "name".
                    String subField = field.equals("status") ? "message" : "name";
                    JSONObject sub = obj.getJSONObject(field);
                    StringBuffer buffer = new StringBuffer();
                    String id = sub.getString(subField);
                    if (!id.equals("null") && !id.equals(""))
                        buffer.append(id);
                    String displayVal = buffer.toString().replace("\n", "<br>");
                    if (!displayVal.equals("")) {
                        String fName = TextUtils2.formatLabel(field.replace("_", " "), true);
                        if (appendOnly)
                            list.add(displayVal);
                        else
                            list.add("<b>" + fName + "</b> : " + displayVal);
                        // The row type is the field name. listItemSelected looks for
                        // "hometown_location" to open a map.
                        if (detailRows != null)
                            detailRows.add(new String[] { field, displayVal, "" });
                    }
                }
                catch (Exception e) {
                }
            }
            else {
                try {
                    // The string values "null", "" and "0" count as absent, which also hides zero
                    // counts.
                    String value = obj.getString(fieldVal);
                    if (!value.equals("null") && !value.equals("") && !value.equals("0")) {
                        if (fieldVal.equals("significant_other_id")) {
                            // This field holds an ID, so it is replaced by that person's name from
                            // the friend store.
                            value = friendStore.getName(value);
                        }
                        value = value.replace("\n", "<br>");
                        String fName = labelFor(fieldVal);
                        if (appendOnly)
                            list.add(value);
                        else
                            list.add("<b>" + fName + "</b> : " + value);
                        String type = "";
                        String linkInfo = "";
                        // Profile URL and website rows are given the "GetWebPage" type, with the
                        // URL as extra data. listItemSelected then opens them in a browser when
                        // tapped.
                        if (fieldVal.equals("profile_url") || fieldVal.equals("website")) {
                            type = "GetWebPage";
                            linkInfo = value;
                        }
                        if (detailRows != null)
                            detailRows.add(new String[] { type, value, linkInfo });
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Gives the display label for a plain field. A few count and ID fields get fixed labels. Any
     * other name has underscores turned into spaces and is passed through TextUtils2.toTitleCase.
     */
    private String labelFor(String fieldVal) {
        if (fieldVal.equals("notes_count"))
            return "Notes";
        else if (fieldVal.equals("wall_count"))
            return "Wall Posts";
        else if (fieldVal.equals("likes_count"))
            return "Likes";
        else if (fieldVal.equals("friend_count"))
            return "Friends";
        else if (fieldVal.equals("mutual_friend_count"))
            return "Mutual Friends";
        else if (fieldVal.equals("significant_other_id"))
            return "Significant Other";
        return TextUtils2.toTitleCase(fieldVal.replace("_", " "));
    }

    private void computeNameIndex() {
        currentName.lastIndexOf(" ");
    }

    /**
     * Cancels any pending idle task and schedules a new PollTask to run once after 30000 ms.
     * Calling it again before then restarts the wait.
     */
    public void scheduleIdleTimeout() {
        if (idleTimer != null)
            idleTimer.cancel();
        idleTimer = new Timer();
        idleTimer.schedule(new PollTask(this), 30000);
    }

    /**
     * Shows the full profile of the given friend with the default DisplayFriend responses.
     */
    public void showFriend(int milliseconds, String id) {
        currentId = id;
        showFriendDetails(milliseconds, currentId, null, "DisplayFriend", "", "", "");
    }

    /**
     * Builds and shows a friend's details. Which view it produces depends on displayEmail and
     * displayAddress. Both empty gives the full profile. displayEmail "other" with displayAddress
     * "random" gives a spoken summary of up to three random facts. "other" with a field name gives
     * that single field. "email" or "birthdate" gives that value alone. Empty displayEmail with a
     * non-empty displayAddress gives the current location. It fills displayLines, detailRows and
     * image URLs in step, then shows them as the "friendDetailInfo" list.
     */
    public void showFriendDetails(int milliseconds, final String id, final VoiceModeHandler activeMode, String responseId, String displayEmail,
        String displayAddress, String locationDescription) {
        currentId = id;
        // Records the friend in the shared state so that later commands without a name refer to
        // this friend.
        currentState.setFriendId(id);
        displayLines = new ArrayList();
        ArrayList imgUrls = new ArrayList();
        JSONObject obj = parent.friendData.getProfile(id);
        if (obj != null)
            try {
                currentName = obj.getString("name");
                computeNameIndex();
                getResponse(modeName + "/" + responseId, 0);
                // detailRows is created again on every call. Row 0 is the anchor that later taps
                // and swipes read the friend ID from.
                detailRows = new ArrayList();
                // the first detail row holds the selected friend's id
                detailRows.add(new String[] { "Select", id, "" });
                if (displayEmail.equals("") && displayAddress.equals("")) {
                    displayLines.add("<b>" + currentName + "</b>");
                    detailRows.add(new String[] { "", id, "" });
                    // Image entry format: id + "LRG:" + picture + "href:" + large picture +
                    // "mode:" + mode number. Email and location lines add null, so the image list
                    // stays the same length as the display lines.
                    imgUrls.add(currentId + "LRG:" + obj.getString("pic") + "href:" + obj.getString("pic_big") + "mode:"
                        + Integer.toString(modeIdentifier));
                }
                if (displayEmail.equals("other")) {
                    if (displayAddress.equals("random")) {
                        Vector responses = selectRandomPhrases(FriendData.friendFields, obj, displayLines);
                        // No usable fact is left, because all phrases were used or empty. The mode
                        // replies with response 17, which has the friend's first name filled in.
                        if (responses.size() == 0) {
                            String msg = modeName + "/" + modeName;
                            String response = getResponse(msg, 17);
                            response = response.replace("&friendname", obj.getString("first_name"));
                            parent.showResponse(response, 0, 1);
                            return;
                        }
                        String sex = obj.getString("sex");
                        String subject;
                        String pronoun;
                        // Picks the possessive and the pronoun used to join the facts. Any value
                        // other than "male" or "female" uses "Their"/"They".
                        if (sex != null) {
                            if (sex.equals("male")) {
                                subject = "His";
                                pronoun = "He";
                            }
                            else if (sex.equals("female")) {
                                subject = "Her";
                                pronoun = "She";
                            }
                            else {
                                subject = "Their";
                                pronoun = "They";
                            }
                        }
                        else {
                            subject = "Their";
                            pronoun = "They";
                        }
                        int count = 0;
                        String phrase = "";
                        // Builds one sentence from the chosen response templates, with &value
                        // replaced by the matching display line. A template that doesn't start
                        // with an apostrophe gets a leading space. A later one that does has its
                        // first two characters replaced by the possessive. For example, templates
                        // "lives in &value" and "'s job is &value" with male values Boston and
                        // Acme give " lives in Boston", then "His job is Acme". Because the second
                        // one starts with "His", they join as " lives in Boston. His job is Acme".
                        for (Iterator it = responses.iterator(); it.hasNext();) {
                            int index = Integer.parseInt((String) it.next());
                            String msg = modeName + "/" + responseId;
                            String response = getResponse(msg, index);
                            response = response.replace("&value", (String) (displayLines.get(count)));
                            if (!response.startsWith("'"))
                                response = " " + response;
                            else {
                                // An apostrophe template in first place is kept, so that it reads
                                // after the first name, as in "Anna's ...".
                                if (count > 0)
                                    response = subject + response.substring(2);
                            }
                            if (count != 0) {
                                if (response.startsWith(subject))
                                    response = phrase + ". " + response;
                                else
                                    response = phrase + ". " + pronoun + " " + response;
                            }
                            phrase = response;
                            count++;
                        }
                        // Puts the first name in front of the joined phrase and shows the result
                        // as the reply.
                        String response = obj.getString("first_name") + phrase;
                        parent.showResponse(response, 0, 1);
                        return;
                    }
                    else {
                        // Turns a spoken field name into a field key. Spaces become underscores,
                        // and double brackets mark an object field, so "[[hometown location]]"
                        // becomes "{hometown_location}".
                        String field = displayAddress.replace(" ", "_").replace("[[", "{").replace("]]", "}");
                        locationDescription = locationDescription.replace("[", "").replace("]", "");
                        appendField(field, obj, displayLines, detailRows, true);
                        String response = getResponse(modeName + "/" + responseId, -1);
                        response = response.replace("&emailaddress", locationDescription);
                    }
                }
                else {
                    if (displayAddress.equals("")) {
                        // With no specific request, the email is shown with a label. When "email"
                        // was asked for, the bare address is shown instead. The row carries the
                        // friend ID as extra data for EmailMode.addRecipient.
                        if (displayEmail.equals("") || displayEmail.equals("email")) {
                            String email = obj.getString("email");
                            if (!email.equals("null")) {
                                if (displayEmail.equals(""))
                                    displayLines.add("<b>Email:</b> " + email);
                                else {
                                    displayLines.add(email);
                                    String response = getResponse(modeName + "/" + responseId, 4);
                                    response = response.replace("&emailaddress", "email address is");
                                }
                                detailRows.add(new String[] { "Email", email, id });
                                imgUrls.add(null);
                            }
                        }
                        else if (displayEmail.equals("birthdate")) {
                            String birthday = obj.getString("birthday");
                            if (!birthday.equals("null")) {
                                displayLines.add(birthday);
                                String response = getResponse(modeName + "/" + responseId, 4);
                                response = response.replace("&emailaddress", "birthday is");
                                detailRows.add(new String[] { "", id, "" });
                                imgUrls.add(null);
                            }
                        }
                    }
                    if (displayEmail.equals("") && !displayAddress.equals("")) {
                        // current_location may be missing. It is then treated like the text
                        // "null", so no line is added.
                        JSONObject currentLocation = obj.optJSONObject("current_location");
                        String location = currentLocation == null ? "null" : currentLocation.getString("name");
                        if (!location.equals("null")) {
                            displayLines.add("Current Location: " + location);
                            // The "current_location" row type makes a tap on this line open
                            // directions to the place.
                            detailRows.add(new String[] { "current_location", location, "" });
                            imgUrls.add(null);
                        }
                    }
                    // For the full profile, every entry of FriendData.profileFields is formatted
                    // with labels and gets detail rows.
                    if (displayEmail.equals("") && displayAddress.equals("")) {
                        String[] fields = FriendData.profileFields;
                        for (String field : fields)
                            appendField(field, obj, displayLines, detailRows, false);
                    }
                }
            }
            catch (Exception e) {
                parent.logException(e);
                return;
            }
        // Nothing to show. The mode says response 1 with the friend's name and keeps it on screen
        // for 10000 ms.
        if (displayLines.size() == 0) {
            String msg = modeName + "/DisplayFriend";
            msg = getResponse(msg, 1);
            msg = msg.replace("&friendname", currentName);
            // A name of "Unknown" means the ID isn't a known friend. The code tries the group data
            // and then the page data, and opens the URL in column 4 of the matching row. It only
            // falls back to response 5 when neither of them knows the ID.
            if (currentName.equals("Unknown")) {
                currentId = null;
                String uri = null;
                msg = modeName + "/DisplayFriend";
                msg = getResponse(msg, 5);
                String[] row = parent.groupData.getFriend(id);
                if (row != null)
                    uri = row[4];
                else {
                    row = parent.pageData.getFriend(id);
                    if (row != null)
                        uri = row[4];
                }
                if (uri != null) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addFlags(872415232);
                    i.setData(Uri.parse(uri));
                    parent.startIntent(i);
                    return;
                }
            }
            milliseconds = 10000;
            parent.showResponse(msg, milliseconds, 1);
        }
        if (displayLines.size() > 0)
            parent.showList(displayLines, imgUrls, milliseconds, 1, 7, "", this, "friendDetailInfo");

    }

    /**
     * Changes the current friend and looks up the name again only when the ID differs, so repeated
     * calls with the same ID cost nothing.
     */
    public void setCurrentFriend(String id) {
        if (currentId == null || id == null || !currentId.equals(id)) {
            currentId = id;
            currentName = parent.friendData.getName(currentId);
        }
    }

    /**
     * Rebuilds the grammar on a background thread. It first checks the busy flag once a second
     * until no other rebuild is running.
     */
    public void resetAfterDelay() {
        (new Thread(new Runnable() {
            public void run() {
                while (busy) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (Exception e) {
                    }
                }
                busy = true;
                reloadGrammar();
                busy = false;
            }
        })).start();
    }

    public void showFriendById(String friendId) {
        showFriend(10000, friendId);
    }

    @Override
    public void buttonClick(View view) {
        parent.playClickSound((float) 0.5);
        // The view's tag carries the button's command text. Only tags containing "PROFILELINK:"
        // are acted on.
        String spokenText = (String) view.getTag();
        if (spokenText != null)
            if (spokenText.contains("PROFILELINK:")) {
                // Takes what follows the first colon at or after position 10. Then pic is cut at
                // the last colon, so a tag such as "PROFILELINK:123:abc" gives "123".
                spokenText = spokenText.substring(spokenText.indexOf(":", 10) + 1);
                String pic = spokenText.substring(0, spokenText.lastIndexOf(":"));
                Intent intent = new Intent(parent, ImageViewer.class);
                Bundle extras = new Bundle();
                extras.putString("uid", pic);
                extras.putString("pic", pic);
                intent.putExtras(extras);
                // The viewer is started through whichever host is set. When both are set, it is
                // started through both.
                if (parent != null)
                    parent.startIntent(intent);
                if (service != null)
                    service.context.startActivity(intent);
            }
    }

    /**
     * Removes the old name grammar when a recognition service is present, then builds it again
     * from the current friend list.
     */
    public void reloadGrammar() {
        if (service != null)
            ruleGrammars.remove(friendGrammar);
        buildGrammar();
    }

    /**
     * Shows the current friend's full profile with the pending text as echo, then clears the
     * pending reply so the caller shows nothing more. It always returns true.
     */
    public boolean showCurrentFriend() {
        currentName = parent.friendData.getName(currentId);
        parent.showText(pendingText, 1);
        showFriendDetails(10000, currentId, null, "DisplayFriend", "", "", "");
        pendingResponse = "";
        pendingText = "";
        responseDelay = 0;
        return true;
    }

    /**
     * Fills the "insertNames" placeholder of the asset FriendListTemplate.jsgf with one JSGF
     * alternative per friend name, and tags each alternative with the friend's ID. The first pass
     * uses the first word of column 2. When later friends share that first word, their IDs are
     * collected into a colon-separated "this.IDs" tag on the first friend's rule. The second pass
     * adds each unused name from column 1. The result is loaded locally when a service exists, and
     * sent to the remote loader otherwise.
     */
    public void buildGrammar() {
        StringBuffer fields = new StringBuffer();
        try {
            // An unreadable template leaves the text empty. The placeholder lookup below expects
            // the template to contain "insertNames".
            InputStream stream = getAssets().open(modeName + "/FriendListTemplate.jsgf");
            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(reader, 1024);
            String str = br.readLine();
            while (str != null) {
                fields.append(str);
                fields.append("\n");
                str = br.readLine();
            }
        }
        catch (Exception e) {
        }
        String template = fields.toString();
        fields = new StringBuffer();
        ArrayList friends = null;
        Vector usedFirst = new Vector();
        String lastId = "";
        if (parent != null) {
            String enabledStr = parent.db.getSetting("FacebookEnabled");
            // Friends are only queried when the session is valid and the "FacebookEnabled" setting
            // exists and isn't "No". Otherwise the grammar gets no names.
            if (friendStore.api.isSessionValid() && enabledStr != null && !enabledStr.equals("No"))
                try {
                    friends = friendStore.queryFriends(null, null, null, "name");
                }
                catch (Exception e) {
                    parent.showText("It appears as though you may not have the official Facebook App installed", 5);
                    friends = new ArrayList();
                }
            else
                friends = new ArrayList();
        }
        else {
            String enabledStr = service.settings.getSetting("FacebookEnabled");
            if (friendStore.api.isSessionValid() && enabledStr != null && !enabledStr.equals("No"))
                try {
                    friends = friendStore.query(null, null, null, "name");
                }
                catch (Exception e) {
                    friends = new ArrayList();
                }
            else
                friends = new ArrayList();
        }
        boolean first = false;
        StringBuffer ids = new StringBuffer();
        int count = 0;
        String ignoredList = friendStore.getIgnoredList();
        // Rows with no ID or no name, names containing "#" or "@", and IDs in the ignored list
        // (":id:" form) are skipped.
        for (String[] row : (ArrayList<String[]>) friends) {
            if (row[0] == null || row[2] == null || row[2].indexOf("#") >= 0 || row[2].indexOf("@") >= 0 || ignoredList.contains(":" + row[0] + ":"))
                continue;
            String firstNamePhone = TextUtils2.normalizeName(row[2].toLowerCase());
            int index = firstNamePhone.indexOf(" ");
            if (index > 0)
                firstNamePhone = firstNamePhone.substring(0, index);
            if (firstNamePhone.equals("") || row[0].equals(""))
                continue;
            // A repeated first word adds this friend's ID to ids and creates no new rule. Rows are
            // queried in name order, which puts equal first words next to each other.
            if (usedFirst.contains(firstNamePhone)) {
                // lastId is the ID of the rule that opened this group. For example, after "anna"
                // with ID 1, a second anna with ID 2 makes ids "1:2", and a third with ID 4 makes
                // it "1:2:4".
                if (!lastId.equals("") && !lastId.equals(row[0])) {
                    if (ids.length() == 0)
                        ids.append(lastId);
                    String idsStr = ":" + ids.toString() + ":";
                    if (ids.length() > 0 && !idsStr.contains(":" + row[0] + ":")) {
                        ids.append(":" + row[0]);
                    }
                }
                continue;
            }
            // A new first word closes the previous group. Any collected IDs are written into the
            // previous rule's tag block before its closing brace.
            if (ids.length() > 0) {
                fields.append("this.IDs = \"");
                fields.append(ids);
                fields.append("\"; ");
            }
            ids.setLength(0);
            if (fields.length() > 0) {
                // first is true once a rule has been opened, and the rule's tag block is still
                // open here. It is closed before the next alternative starts.
                if (first)
                    fields.append("}");
                fields.append(" | ");
            }
            first = true;
            fields.append("( ");
            // Each name is accepted bare, with "'s" and with "s", so "anna's" and "annas" also
            // resolve to the same ID.
            fields.append(TextUtils2.toGrammarToken(firstNamePhone));
            fields.append(" | ");
            fields.append(TextUtils2.toGrammarToken(firstNamePhone + "'s"));
            fields.append(" | ");
            fields.append(TextUtils2.toGrammarToken(firstNamePhone + "s"));
            fields.append(" ) { this.ID = \"");
            fields.append(row[0]);
            lastId = row[0];
            fields.append("\"; ");
            usedFirst.add(firstNamePhone);
        }

        // The last first-name group still needs its IDs and its closing brace after the loop.
        if (ids.length() > 0) {
            fields.append("this.IDs = \"");
            fields.append(ids);
            fields.append("\"; ");
            first = true;
        }
        if (first)
            fields.append("} ");
        for (String[] row : (ArrayList<String[]>) friends) {
            if (row[0] == null || row[1] == null || row[1].indexOf("#") >= 0 || row[1].indexOf("@") >= 0 || ignoredList.contains(":" + row[0] + ":"))
                continue;
            // The second pass keeps the whole normalized column 1 value and closes every rule
            // straight away.
            String firstNamePhone = TextUtils2.normalizeName(row[1].toLowerCase());
            if (firstNamePhone.equals("") || row[0].equals(""))
                continue;
            if (usedFirst.contains(firstNamePhone))
                continue;
            if (fields.length() > 0)
                fields.append(" | ");
            fields.append("( ");
            fields.append(TextUtils2.toGrammarToken(firstNamePhone));
            fields.append(" | ");
            fields.append(TextUtils2.toGrammarToken(firstNamePhone + "'s"));
            fields.append(" | ");
            fields.append(TextUtils2.toGrammarToken(firstNamePhone + "s"));
            fields.append(" ) { this.ID = \"");
            fields.append(row[0]);
            fields.append("\"; } ");
            usedFirst.add(firstNamePhone);
            // count goes up only for added rules and is checked after each add, so this pass adds
            // at most 1002 rules.
            if (count > 1000)
                break;
            count++;
        }
        // An empty name list is replaced by "dummy", so the template still has something in the
        // placeholder's place.
        if (fields.length() == 0)
            fields.append("dummy");
        // replace the insertNames placeholder of the template with the generated name rules
        StringBuffer buffer = new StringBuffer();
        int index = template.indexOf("insertNames");
        buffer.append(template.substring(0, index));
        buffer.append(fields.toString());
        // 11 is the length of "insertNames", so the text after the placeholder is kept.
        buffer.append(template.substring(index + 11));
        template = buffer.toString();
        if (service != null) {
            try {
                friendGrammar = parser.loadGrammarFromText("FriendList.jsgf", template, this);
                friendGrammar.setKeywords(new String[] {});
            }
            catch (Exception e) {
                println("Failed to load grammar for Friend List");
                service.logException(e);
                friendGrammar = null;
                service.logMessage(template);
            }
        }
        else
            parser.loadRemoteGrammarWithName("FriendList.jsgf", template, this, new String[] {});
    }

    /**
     * Handles a swipe on a list row. path is the row's screen position and index its position in
     * the row list. LEFT toggles the ignored state of a friend, group or page and updates the "
     * (ignored)" suffix. RIGHT starts a post to that entry through the facebook mode. For the
     * detail list, only row 0 is handled, using the friend ID saved in detailRows.
     */
    @Override
    public boolean handleSwipe(String contextName, String path, int index, String action) {
        int pt = Integer.parseInt(path);
        String name = parent.getListItemText(pt);
        String[] row;
        if (action.equals("LEFT")) {
            // The ignored state is read from the row's visible text, so the label and the stored
            // flag have to change together.
            if (!name.contains("(ignored)")) {
                if (contextName.equals("facebook groups")) {
                    row = (String[]) groupRows.get(index);
                    parent.groupData.setIgnored(row[0], true);
                }
                else if (contextName.equals("facebook pages")) {
                    row = (String[]) pageRows.get(index);
                    parent.pageData.setIgnored(row[0], true);
                }
                else if (contextName.equals("friends")) {
                    row = (String[]) friendRows.get(index);
                    parent.friendData.setIgnored(row[0], true);
                }
                else
                    return false;
                name = name + " (ignored)";
                parent.setListItemText(pt, name);
                // Each toggle restarts the idle timer.
                scheduleIdleTimeout();
            }
            else {
                if (contextName.equals("facebook groups")) {
                    row = (String[]) groupRows.get(index);
                    parent.groupData.setIgnored(row[0], false);
                }
                else if (contextName.equals("facebook pages")) {
                    row = (String[]) pageRows.get(index);
                    parent.pageData.setIgnored(row[0], false);
                }
                else if (contextName.equals("friends")) {
                    row = (String[]) friendRows.get(index);
                    parent.friendData.setIgnored(row[0], false);
                }
                else
                    return contextName.equals("friendDetailInfo") && index == 0;
                name = name.replace(" (ignored)", "");
                parent.setListItemText(pt, name);
                scheduleIdleTimeout();
            }
        }
        if (action.equals("RIGHT")) {
            if (contextName.equals("facebook groups"))
                row = (String[]) groupRows.get(index);
            else if (contextName.equals("facebook pages"))
                row = (String[]) pageRows.get(index);
            else if (contextName.equals("friends"))
                row = (String[]) friendRows.get(index);
            else if (contextName.equals("friendDetailInfo") && index == 0)
                row = new String[] { ((String[]) detailRows.get(0))[1], parent.friendData.getName(currentId) };
            else if (contextName.equals("Select"))
                row = new String[] { ((String[]) detailRows.get(0))[1], parent.friendData.getName(currentId) };
            else
                return false;
            if (row != null)
                ((FacebookMode) parent.facebookMode).startPost(row[0], row[1], null, null);
        }
        return true;
    }

    @Override
    public void listItemSelected(String contextName, String item, int index) {
        // Picking from the friend selector. lastAction tells whether the selector came from a
        // plain select or from a display request. A display request is replayed with its saved
        // options.
        if (contextName.equals("SelectFriend")) {
            currentId = (String) friendIds.get(index);
            currentName = parent.friendData.getName(currentId);
            if (lastAction.equals("SelectFriend")) {
                computeNameIndex();
                (new Thread(new Runnable() {
                    public void run() {
                        showCurrentFriend();
                    }
                })).start();
            }
            if (lastAction.equals("DisplayFriend")) {
                (new Thread(new Runnable() {
                    public void run() {
                        showFriendDetails(0, currentId, null, responseId, displayEmail, displayAddress, locationDescription);
                    }
                })).start();
                pendingResponse = "";
                pendingText = "";
            }
            // Resets the expected rule. With none pending, the grammar expectation is cleared and
            // the reply waits 10000 ms.
            parser.setExpectedRuleName(this, pendingRuleName);
            if (pendingRuleName == null) {
                parser.setExpectedGrammar(this, null);
                responseDelay = 10000;
            }
            if (!pendingText.equals(""))
                parent.showText(pendingText, 1);
            if (!pendingResponse.equals(""))
                parent.speak(pendingResponse, responseDelay);
        }
        // Opens the chosen friend's profile page and speaks response 21 with the friend's name.
        if (contextName.equals("ShowWall")) {
            String id = (String) friendIds.get(index);
            String url = "http://www.facebook.com/profile.php?id=" + id;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(872415232);
            i.setData(Uri.parse(url));
            pendingResponse = modeName + "/" + modeName;
            pendingResponse = getResponse(pendingResponse, 21);
            String name = parent.friendData.getName(id);
            pendingResponse = pendingResponse.replace("&friendname", name);
            parent.speak(pendingResponse, 0);
            parent.startIntent(i);
        }
        else if (contextName.equals("friends")) {
            String[] row = (String[]) friendRows.get(index);
            currentId = row[0];
            currentName = row[1];
            currentState.setFriendId(row[0]);
            (new Thread(new Runnable() {
                public void run() {
                    showFriendDetails(0, currentId, null, "DisplayFriend", "", "", "");
                }
            })).start();
        }
        else if (contextName.equals("facebook groups")) {
            String[] row = (String[]) groupRows.get(index);
            String url = "http://www.facebook.com/groups/" + row[0];
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(872415232);
            i.setData(Uri.parse(url));
            parent.startIntent(i);
        }
        else if (contextName.equals("facebook pages")) {
            String[] row = (String[]) pageRows.get(index);
            String url = row[4];
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(872415232);
            i.setData(Uri.parse(url));
            parent.startIntent(i);
        }
        else if (contextName.equals("friendDetailInfo")) {
            currentId = ((String[]) detailRows.get(0))[1];
            currentState.setFriendId(currentId);
            currentName = parent.friendData.getName(currentId);
            computeNameIndex();
            // Detail row 0 is the "Select" anchor, so the tapped line index is shifted by one.
            // Tapping the bold name line (index 0) reads the second row.
            String[] displayInfo = (String[]) detailRows.get(index + 1);
            // A "Select" type speaks response 11. "Email" adds the address as a recipient.
            // "GetWebPage" opens the URL. The location types open a map query or directions from
            // the current position.
            if (displayInfo[0].equals("Select")) {
                pendingResponse = modeName + "/" + modeName;
                pendingResponse = getResponse(pendingResponse, 11);
                pendingResponse = pendingResponse.replace("&friendname", currentName);
                parent.speak(pendingResponse, responseDelay);
            }
            else if (displayInfo[0].equals("Email"))
                ((EmailMode) parent.emailMode).addRecipient(displayInfo[1], displayInfo[2]);
            else if (displayInfo[0].equals("GetWebPage")) {
                pendingResponse = modeName + "/" + modeName;
                pendingResponse = getResponse(pendingResponse, 18);
                parent.speak(pendingResponse, responseDelay);
                try {
                    String uri = displayInfo[2];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    parent.startIntent(intent);
                }
                catch (Exception e) {
                    parent.showError(e.getLocalizedMessage());
                }
            }
            else if (displayInfo[0].equals("hometown_location")) {
                pendingResponse = modeName + "/" + modeName;
                pendingResponse = getResponse(pendingResponse, 12);
                pendingResponse = pendingResponse.replace("&friendname", currentName);
                pendingResponse = pendingResponse.replace("&locationType", displayInfo[2]);
                parent.speak(pendingResponse, responseDelay);
                try {
                    String uri = "geo:0,0?q=" + displayInfo[1];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    parent.startIntent(intent);
                }
                catch (Exception e) {
                    parent.showError(e.getLocalizedMessage());
                }
            }
            else if (displayInfo[0].equals("current_location")) {
                pendingResponse = modeName + "/" + modeName;
                pendingResponse = getResponse(pendingResponse, 13);
                pendingResponse = pendingResponse.replace("&friendname", currentName);
                pendingResponse = pendingResponse.replace("&locationType", displayInfo[2]);
                parent.speak(pendingResponse, responseDelay);
                try {
                    // Directions run from the maps mode's current coordinates to the friend's
                    // location text.
                    String uri = "http://maps.google.com/maps?saddr=" + ((MapsMode) parent.mapsMode).getCurrentCoords() + "&daddr=" + displayInfo[1];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    parent.startIntent(intent);
                }
                catch (Exception e) {
                    parent.showError(e.getLocalizedMessage());
                }
            }
        }
        else if (contextName.contains("Wildcards")) {
            String fieldName = contextName.substring(contextName.indexOf("Wildcards") + 9);
            // The last choice is treated as a request to say the command again.
            if (index == matchNames.size() - 1) {
                pendingResponse = "Say again";
                responseDelay = 10000;
                parent.speak(pendingResponse, responseDelay);
            }
            else {
                String mode = contextName.substring(0, contextName.indexOf("Wildcards"));
                String filter = (String) matchTerms.get(index);
                String filterText = "";
                String filterDisplay = "";
                if (!filter.equals("")) {
                    // Builds a name filter from the chosen term. Single quotes are doubled, so
                    // "o'neil" becomes "strpos(lower(name),'o''neil') >= 0".
                    filterText += "strpos(lower(name),'" + filter.replace("'", "''").toLowerCase() + "') >= 0";
                    filterDisplay = " containing " + filter;
                }
                int count;
                if (fieldName.equals("facebook group")) {
                    groupRows = parent.groupData.getFriends(filterText, null);
                    count = groupRows.size();
                }
                else if (fieldName.equals("facebook page")) {
                    pageRows = parent.pageData.getFriends(filterText, null);
                    count = pageRows.size();
                }
                else {
                    friendRows = parent.friendData.getFriends(filterText, null);
                    count = friendRows.size();
                }
                if (count == 0) {
                    responseDelay = 10000;
                    pendingResponse = modeName + "/" + modeName;
                    pendingResponse = getResponse(pendingResponse, 14);
                    // Response texts are written for friends, so the word "friend" is replaced by
                    // the searched kind. The search term placeholder is filled in or dropped.
                    pendingResponse = pendingResponse.replace("friend", fieldName);
                    pendingResponse = pendingResponse.replace(" &searchTerm", filterDisplay);
                    parent.speak(pendingResponse, responseDelay);
                }
                else {
                    String msg = modeName + "/" + mode;
                    pendingResponse = getResponse(msg, -1);
                    pendingResponse = pendingResponse.replace("friend", fieldName);
                    pendingResponse = pendingResponse.replace(" &searchTerm", filterDisplay);
                    responseDelay = 0;
                    ArrayList items = new ArrayList();
                    ArrayList fieldVals = new ArrayList();
                    if (fieldName.equals("facebook group")) {
                        String uids = parent.groupData.getUids();
                        for (String[] names : (ArrayList<String[]>) groupRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            // Each item carries id:picture, "href:" large picture and "mode:"
                            // number, the same form the detail view uses. Friend rows keep their
                            // pictures in columns 4 and 5, and group and page rows in columns 2
                            // and 3.
                            fieldVals.add(names[0] + ":" + names[2] + "href:" + names[3] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    else if (fieldName.equals("facebook page")) {
                        String uids = parent.pageData.getUids();
                        for (String[] names : (ArrayList<String[]>) pageRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            fieldVals.add(names[0] + ":" + names[2] + "href:" + names[3] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    else {
                        String uids = parent.friendData.getIgnoredList();
                        for (String[] names : (ArrayList<String[]>) friendRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            fieldVals.add(names[0] + ":" + names[4] + "href:" + names[5] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    // ListFriends shows the full list screen. Any other mode speaks the reply and
                    // shows a timed list. Both name the list kind + "s", which matches the
                    // contexts handleSwipe and listItemSelected expect.
                    if (mode.equals("ListFriends")) {
                        parent.showResponse(pendingResponse, 0, 1);
                        parent.displayList(items, fieldVals, 6, this, fieldName + "s", 0, "");
                    }
                    else {
                        parent.speak(pendingResponse, responseDelay);
                        parent.showList(items, fieldVals, 10000, 1, 6, "", this, fieldName + "s");
                    }
                }
            }
        }
    }

    @Override
    public boolean processParseResults(String text, Vector results, boolean barge) {
        recognizedText = text;
        pendingText = "";
        // This is only a default. When no rule is expected afterwards, a delay still at this
        // default becomes 10000.
        responseDelay = modeIdentifier;
        pendingResponse = "I'm sorry can you say that again?";
        pendingRuleName = null;
        // -1 marks barge-in. A branch that sets another delay makes the method show its output and
        // return true.
        if (barge)
            responseDelay = -1;
        for (Iterator it = results.iterator(); it.hasNext();) {
            RuleParse parts = (RuleParse) it.next();
            if (!checkRuleParse(parts))
                continue;
            String action = (String) parser.resolveValue("action", parts);
            responseId = (String) parser.resolveValue("responseID", parts);
            pendingText = recognizedText;
            // Rewrites certain recognized words before the text is echoed.
            pendingText = pendingText.replace("hon ", "home");
            pendingText = pendingText.replace("hun ", "home");
            pendingText = pendingText.replace("context ", "friend ");
            String cancel = (String) parser.resolveValue("cancel", parts);
            expectedRuleName = parser.getExpectedRuleName(this);
            // "cancel" speaks response 2, clears the expected grammar and stops.
            if (cancel.equals("cancel")) {
                pendingResponse = modeName + "/" + modeName;
                pendingResponse = getResponse(pendingResponse, 2);
                parser.setExpectedGrammar(this, null);
                responseDelay = 10000;
                break;
            }
            String enabledStr = parent.db.getSetting("FacebookEnabled");
            // The session or setting rules out any query. If the setting was still on, the session
            // is invalid: the user is offered the app install and the setting is switched to "No".
            // Later attempts then get response 19 only.
            if (!parent.facebook.isSessionValid() || enabledStr == null || enabledStr.equals("No")) {
                responseDelay = 0;
                if (enabledStr != null && !enabledStr.equals("No")) {
                    pendingResponse = modeName + "/" + modeName;
                    pendingResponse = getResponse(pendingResponse, 20);
                    ArrayList installList = new ArrayList();
                    installList.add("Download the offical Facebook app");
                    parent.showText(pendingText, 1);
                    parent.speak(pendingResponse, responseDelay);
                    parent.showChoices(installList, 7, parent.appsMode, "installFacebook");
                    parent.db.setSetting("FacebookEnabled", "No");
                    pendingResponse = "";
                    pendingText = "";
                }
                else
                    pendingResponse = getResponse(modeName + "/" + modeName, 19);
                break;
            }
            // ShowWall with an IDs tag means the spoken first name fits several friends, so a
            // selector is shown. Otherwise the single friend's profile page opens straight away.
            if (action.equals("ShowWall")) {
                String id = (String) parser.resolveValue("IDs", parts);
                if (!id.equals("")) {
                    lastAction = action;
                    parent.showText(pendingText, 1);
                    pendingResponse = modeName + "/" + modeName;
                    pendingResponse = getResponse(pendingResponse, 22);
                    parent.speak(pendingResponse, 0);
                    friendIds = displayFriendSelector(id, "ShowWall");
                    responseDelay = 0;
                    pendingResponse = "";
                    pendingText = "";
                    break;
                }
                else {
                    String uid = (String) parser.resolveValue("ID", parts);
                    String url = "http://www.facebook.com/profile.php?id=" + uid;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addFlags(872415232);
                    i.setData(Uri.parse(url));
                    parent.startIntent(i);
                    pendingResponse = modeName + "/" + modeName;
                    pendingResponse = getResponse(pendingResponse, 21);
                    String name = parent.friendData.getName(uid);
                    pendingResponse = pendingResponse.replace("&friendname", name);
                }
            }
            if (action.equals("NameFriends") || action.equals("ListFriends")) {
                String searchTerm = (String) parser.resolveValue("searchTerm", parts);
                String facebookGroups = (String) parser.resolveValue("facebookGroups", parts);
                String facebookPages = (String) parser.resolveValue("facebookPages", parts);
                String filterText = "", filterDisplay = "";
                // An empty search term gives an empty filter, which lists everything. It also
                // gives no " containing ..." suffix in the reply.
                if (!searchTerm.equals("")) {
                    filterText += "strpos(lower(name),'" + searchTerm.replace("'", "''").toLowerCase() + "') >= 0";
                    filterDisplay = " containing " + searchTerm;
                }
                int count;
                String terminology = "friend";
                if (facebookGroups.equals("true")) {
                    groupRows = parent.groupData.getFriends(filterText, null);
                    count = groupRows.size();
                    terminology = "facebook group";
                }
                else if (facebookPages.equals("true")) {
                    pageRows = parent.pageData.getFriends(filterText, null);
                    count = pageRows.size();
                    terminology = "facebook page";
                }
                else {
                    friendRows = parent.friendData.getFriends(filterText, null);
                    count = friendRows.size();
                }
                /*
                 * If no exact match of the search criteria was found then try the wildcard search
                 */
                if (count == 0) {
                    recognizedText = recognizedText.replace(terminology + " ", terminology + "s ");
                    int di = 0;
                    for (Iterator it2 = parent.recognitionResults.iterator(); it2.hasNext(); di++) {
                        String old = (String) it2.next();
                        String newStr = old.replace(terminology + " ", terminology + "s ");
                        parent.recognitionResults.set(di, newStr);
                    }
                    ArrayList matches = getOtherMatches(recognizedText, searchTerm, parent.recognitionResults);
                    if (matches.size() > 1) {
                        matchNames = new ArrayList();
                        matchTerms = new ArrayList();
                        for (String[] names : (ArrayList<String[]>) matches) {
                            matchNames.add(names[0]);
                            matchTerms.add(names[1]);
                        }
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 3);
                        pendingResponse = pendingResponse.replace("friend", terminology);
                        pendingResponse = pendingResponse.replace(" &searchTerm", filterDisplay);
                        parser.setExpectedGrammar(this, null);
                        responseDelay = 0;
                        parent.showText(pendingText, 1);
                        parent.speak(pendingResponse, responseDelay);
                        // The try-again choice is added after the real matches, which is why
                        // listItemSelected treats the last index specially.
                        addTryAgainMsg(matchNames);
                        parent.showChoices(matchNames, 6, this, action + "Wildcards" + terminology);
                        pendingText = "";
                        pendingResponse = "";
                        break;
                    }
                }
                // Still nothing. The reply is response 0 when there was no term, or response 14
                // naming the term.
                if (count == 0) {
                    responseDelay = 10000;
                    if (searchTerm.equals("")) {
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 0);
                        pendingResponse = pendingResponse.replace("friend", terminology);
                    }
                    else {
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 14);
                        pendingResponse = pendingResponse.replace("friend", terminology);
                        pendingResponse = pendingResponse.replace(" &searchTerm", filterDisplay);
                    }
                }
                else {
                    parent.showText(pendingText, 1);
                    pendingResponse = modeName + "/" + responseId;
                    pendingResponse = getResponse(pendingResponse, -1);
                    pendingResponse = pendingResponse.replace("friend", terminology);
                    pendingResponse = pendingResponse.replace(" &searchTerm", filterDisplay);
                    responseDelay = 0;
                    ArrayList items = new ArrayList();
                    ArrayList fieldVals = new ArrayList();
                    if (facebookGroups.equals("true")) {
                        String uids = parent.groupData.getUids();
                        for (String[] names : (ArrayList<String[]>) groupRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            fieldVals.add(names[0] + ":" + names[2] + "href:" + names[3] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    else if (facebookPages.equals("true")) {
                        String uids = parent.pageData.getUids();
                        for (String[] names : (ArrayList<String[]>) pageRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            fieldVals.add(names[0] + ":" + names[2] + "href:" + names[3] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    else {
                        String uids = parent.friendData.getIgnoredList();
                        for (String[] names : (ArrayList<String[]>) friendRows) {
                            String name = names[1];
                            if (uids.contains(":" + names[0] + ":"))
                                name += " (ignored)";
                            items.add(name);
                            fieldVals.add(names[0] + ":" + names[4] + "href:" + names[5] + "mode:" + Integer.toString(modeIdentifier));
                        }
                    }
                    if (action.equals("ListFriends")) {
                        parent.showResponse(pendingResponse, 0, 1);
                        parent.displayList(items, fieldVals, 6, this, terminology + "s", 0, "");
                    }
                    else {
                        parent.speak(pendingResponse, responseDelay);
                        parent.showList(items, fieldVals, 10000, 1, 6, "", this, terminology + "s");
                    }
                    pendingText = "";
                    pendingResponse = "";
                    break;
                }
            }
            // An empty ID falls back to the current friend, or asks who is meant (response 8) when
            // there is none. An IDs list means the name is ambiguous and the selector is shown
            // instead.
            if (action.equals("SelectFriend")) {
                String id = (String) parser.resolveValue("ID", parts);
                if (id.equals("")) {
                    if (currentId == null || currentId.equals("")) {
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 8);
                        responseDelay = 10000;
                        break;
                    }
                    else
                        id = currentId;
                }
                else {
                    String list = (String) parser.resolveValue("IDs", parts);
                    if (!list.equals("")) {
                        lastAction = action;
                        parent.showText(pendingText, 1);
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 16);
                        String name = (String) parser.resolveValue("friendname", parts);
                        pendingResponse = pendingResponse.replace("&friendname", name);
                        parent.speak(pendingResponse, 0);
                        friendIds = displayFriendSelector(list, "SelectFriend");
                        responseDelay = 0;
                        pendingResponse = "";
                        pendingText = "";
                        break;
                    }
                    currentId = id;
                    currentName = parent.friendData.getName(id);
                    // After this branch, showCurrentFriend shows the profile and clears the
                    // pending reply. Its result is always true, so the loop ends here.
                    computeNameIndex();
                }
                lastAction = action;
                if (showCurrentFriend())
                    break;
            }
            if (action.equals("DisplayFriend")) {
                String id = (String) parser.resolveValue("ID", parts);
                // The display options are kept in fields, so that a later pick from the selector
                // can replay this request.
                displayEmail = (String) parser.resolveValue("displayEmail", parts);
                displayAddress = (String) parser.resolveValue("displayAddress", parts);
                locationDescription = (String) parser.resolveValue("locationDescription", parts);
                if (id.equals("")) {
                    if (currentId == null || currentId.equals("")) {
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 8);
                        responseDelay = 10000;
                        break;
                    }
                    else
                        id = currentId;
                }
                else {
                    String list = (String) parser.resolveValue("IDs", parts);
                    if (!list.equals("")) {
                        lastAction = action;
                        parent.showText(pendingText, 1);
                        pendingResponse = modeName + "/" + modeName;
                        pendingResponse = getResponse(pendingResponse, 16);
                        String name = (String) parser.resolveValue("friendname", parts);
                        pendingResponse = pendingResponse.replace("&friendname", name);
                        parent.speak(pendingResponse, 0);
                        // The selector uses the "SelectFriend" context. lastAction "DisplayFriend"
                        // tells listItemSelected to replay the display.
                        friendIds = displayFriendSelector(list, "SelectFriend");
                        responseDelay = 0;
                        pendingResponse = "";
                        pendingText = "";
                        break;
                    }
                    currentId = id;
                    currentName = parent.friendData.getName(currentId);
                }
                parent.showText(pendingText, 1);
                responseDelay = 10000;
                showFriendDetails(10000, id, null, responseId, displayEmail, displayAddress, locationDescription);
                pendingResponse = "";
                pendingText = "";
                // Records the display in the history with the recognized text.
                logHistory("display " + currentName, recognizedText);
            }
            break;
        }
        // Common ending. With no rule expected, the grammar expectation is cleared, and a delay
        // still at the modeIdentifier marker becomes 10000.
        parser.setExpectedRuleName(this, pendingRuleName);
        if (pendingRuleName == null) {
            parser.setExpectedGrammar(this, null);
            if (responseDelay == modeIdentifier)
                responseDelay = 10000;
        }
        // Pending text and reply are shown unless this was a barge-in whose delay was never
        // changed.
        if (!barge || responseDelay != -1) {
            if (!pendingText.equals(""))
                parent.showText(pendingText, 1);
            if (!pendingResponse.equals(""))
                parent.speak(pendingResponse, responseDelay);
            return true;
        }
        else
            return false;
    }

    @Override
    public void resetGrammarsRemote() {
        super.resetGrammarsRemote();
    }

}

/*
 * Pulls recent posts for the included contacts out of the contacts database, orders them, and
 * hands each one as a Bundle to the background service's queue manager on the PLUS:FEED queue. The
 * constructor starts a monitor thread that sets up a repeating wakeup alarm. check() runs a timed
 * queueFeed only inside the configured time window, and queueFeed can also be called directly for
 * a manual check with a message count. queueFeed calls fetchPosts, which works out the look-back
 * and count and calls buildFeedArray; the result waits in pendingRequests until a sender thread
 * turns it into Bundles through queueBundles, and a delivery thread then drains those Bundles into
 * the queue manager. The busy, sending and delivering flags guard against starting a second check,
 * sender thread or delivery thread while one is running, and the PlusLastCheckTime setting carries
 * the look-back point from one timed check to the next.
 */
package com.mellano.voicerec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlusFeedChecker {

    /**
     * Set while queueFeed is working; a call that finds it set clears it and returns -2, so the
     * call after that goes ahead.
     */
    private boolean busy;
    /**
     * Running number stamped on each bundle as PlusseqNum; queueBundles reloads it from the
     * plusSeqNum setting before each use and stores the next value, so the count carries on across
     * restarts.
     */
    public static int seqNum = 1;


    BackgroundService service;
    PendingIntent alarmIntent;
    /**
     * Set in queueFeed or startMonitor, or taken from BackgroundService.settings in
     * isWithinCheckWindow; fetchPosts and queueBundles expect it to be set already.
     */
    BulletProofDatabase settings;
    PlusContactsAccess database;
    ProfileRepository friends;
    PlusFeedChecker self;
    /**
     * Alarm period in seconds, filled by refreshInterval; startMonitor schedules nothing while it
     * is zero or less.
     */
    int intervalSeconds;
    static final String FEED_TAG = "PlusFeed";

    /**
     * True while a sender thread is draining pendingRequests, so startQueueProcessing does not
     * start a second one.
     */
    boolean sending;
    boolean delivering;
    /**
     * Set by stop(); the monitor thread checks it before and after its startup delay, so it does
     * not schedule an alarm after a stop.
     */
    boolean stopped;

    ArrayList monitorList;

    /**
     * Batches waiting for the sender thread, each a Vector holding the post array, "Timed" or
     * "Instant", and "Current" or "History", in that order.
     */
    ArrayList pendingRequests = new ArrayList();
    /**
     * Static, so bundles from every instance share one delivery list; each add and remove here
     * locks on the list itself.
     */
    static ArrayList pendingBundles = new ArrayList();

    public PlusFeedChecker(BackgroundService bgs) {
        service = bgs;
        self = this;
        startMonitor();
    }

    /**
     * Scans every comment in order, so the result is the time of the last matching comment in
     * array order, as whole seconds in a string. A comment without fromid is looked up as "0", and
     * a comment whose time can't be read leaves the result unchanged.
     */
    private String findCommentTime(JSONObject entry) {
        // Returns the time of the last comment made by a known friend, or null if there is none
        String timestamp = null;
        JSONArray comments;
        try {
            comments = entry.getJSONObject("comments").getJSONArray("comment_list");
            if (comments == null) return timestamp;
        } catch (Exception e) {
            return timestamp;
        }
        if (friends == null)
            friends = BackgroundService.app.profiles;
        for (int ix = 0; ix < comments.length(); ix++) {
            try {
                JSONObject comment = comments.getJSONObject(ix);
                long fromId = 0;
                try {
                    fromId = comment.getLong("fromid");
                } catch (JSONException e) {
                }
                if (friends.getProfileIfValid(Long.toString(fromId)) != null) {
                    timestamp = Integer.toString(comment.getInt("time"));
                }
            } catch (JSONException e) {
            }
        }
        return timestamp;
    }

    /**
     * Turns each feed entry into a Bundle for the PLUS:FEED queue and appends it to
     * pendingBundles. After the loop, a timed batch moves PlusLastCheckTime to one second after
     * the newest post's age, replacing the value fetchPosts stored. For example, if the youngest
     * post is 600 seconds old, the next look-back starts 599000 ms before this run.
     */
    private void queueBundles(String HandleMode, JSONArray entries, boolean Timed, String CurrentOrHistory) {
        long minDiff = -1 ;
        long now = System.currentTimeMillis() ;
        // One try wraps the whole loop, so a required field missing from an entry stops the loop
        // at that entry: bundles already queued stay, the rest are dropped, and the last-check
        // update below still runs.
        try {
            // The look-back saved by fetchPosts just before this batch was built; if it is
            // missing, parsing it below throws and ends the loop.
            String secondsDiff = settings.getState("LastPlusSecondsDiff");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String friendId = entry.getString("actor_id");
                String sourceId = entry.getString("source_id");
                Bundle b = new Bundle();
                b.putString("queue", "PLUS:FEED");
                b.putString("jobName", friendId);
                b.putString("FriendID", friendId);
                b.putString("SourceID", sourceId) ;
                String msg = entry.getString("message");
                if (msg == null)
                    msg = "";
                msg = PlusContactsAccess.toHtml(msg);
                b.putString("message", msg);
                b.putString("post_id", entry.getString("post_id"));
                b.putString("orig_post_id", entry.getString("orig_post_id"));
                b.putString("orig_actor_id", entry.getString("orig_actor_id"));
                b.putString("orig_description", entry.getString("orig_description"));
                String createdTime = entry.getString("created_time");
                String anon = entry.getString("anon") ;
                b.putString("now", anon) ;
                // anon holds the second at which buildFeedArray built the entry, so this is the
                // post's age at that moment; with anon 1000000 and created 999400 the age is 600.
                long ageSeconds = Long.parseLong(anon) - Long.parseLong(createdTime) ;
                // Shift createdTime so it is relative to the local clock
                createdTime = Long.toString((System.currentTimeMillis() - (ageSeconds * 1000L))/1000L) ;
                b.putString("created_time", createdTime) ;
                b.putString("updated_time", entry.getString("updated_time"));
                // The start of the window the batch was fetched with, on the feed's clock: with
                // anon 1000000 and a 7200-second look-back it is 992800. History batches get an
                // empty value instead.
                long checkFromTime = Long.valueOf(anon) - Long.valueOf(secondsDiff) ;
                if (CurrentOrHistory.equals("Current"))
                    b.putString("checkFromTime", Long.toString(checkFromTime)) ;
                else
                    b.putString("checkFromTime", "") ;
                // Keeps the smallest age seen, which means the newest post, for the last-check
                // update after the loop.
                if ((minDiff < 0) || (ageSeconds < minDiff)) {
                    minDiff = ageSeconds ;
                }
                // Each optional field has its own try, so a missing key only leaves that field out
                // of the bundle.
                try {
                    b.putString("attribution", entry.getString("attribution"));
                } catch (Exception e) {
                }
                try {
                    b.putString("actionLinks", entry.getJSONObject("action_links").toString());
                } catch (Exception e) {
                }
                try {
                    b.putString("attachment", entry.getString("attachment"));
                } catch (Exception e) {
                }
                try {
                    b.putString("app_data", entry.getJSONObject("app_data").toString());
                } catch (Exception e) {
                }
                try {
                    b.putString("comments", entry.getString("comments"));
                } catch (Exception e) {
                }
                try {
                    b.putString("likes", entry.getString("likes"));
                } catch (Exception e) {
                }
                try {
                    b.putString("url", entry.getString("url"));
                } catch (Exception e) {
                }
                try {
                    b.putString("permalink", entry.getString("permalink"));
                } catch (Exception e) {
                }
                // A description replaces an empty message, so a post with only a description still
                // has text to present.
                try {
                    String desc = entry.getString("description");
                    if (desc == null) desc = "";
                    if (desc.equals("null")) desc = "";  // the JSON may hold the text "null"
                    desc = PlusContactsAccess.toHtml(desc);
                    if (msg.equals(""))
                        b.putString("message", desc);
                    b.putString("description", desc);
                } catch (Exception e) {
                }
                // Entries without a readable type get type 0.
                try {
                    b.putInt("type", entry.getInt("type"));
                } catch (Exception e) {
                    b.putInt("type", 0);
                }
                b.putString("HandleMode", HandleMode);
                b.putString("CheckMode", Timed ? "Timed" : "Instant");
                b.putString("CurrentOrHistory", CurrentOrHistory);
                // A stored 0, as on first use, becomes 1; with 5 stored the bundle gets 5 and 6 is
                // written back.
                seqNum = settings.getInt("plusSeqNum");
                if (seqNum == 0) seqNum = 1;
                b.putInt("PlusseqNum", seqNum++);
                settings.setInt("plusSeqNum", seqNum);
                synchronized (pendingBundles) {
                    pendingBundles.add(b);
                }
            }
        } catch (Exception e) {
        }

        // Update the LastCheckTime for the next check
        if (Timed && (minDiff > 0))
            settings.setLong("PlusLastCheckTime", (now - ((minDiff - 1)*1000)));
    }
    /**
     * The three lists stay parallel: the same index holds one post's id, contact id and sort
     * stamp. The entry's stamp is its updated time only when that is later than its created time
     * and findCommentTime finds a friend's comment; otherwise it is the created time, and 0 if the
     * times can't be parsed.
     */
    private void insertSorted(ArrayList datestamps, ArrayList posts, ArrayList friendIds, String id, String friendId, JSONObject entry, boolean ascending) {
        // Place posts in the array in order of their datestamps, oldest first when ascending, else newest first
        long datestamp = 0;
        try {
            String updated_time = entry.getString("updated_time");
            String created_time = entry.getString("created_time");
            String updatedTime = null;
            if (!updated_time.equals(created_time)) {
                updatedTime = findCommentTime(entry);
            }
            if (Long.parseLong(updated_time) > Long.parseLong(created_time) && (updatedTime != null))
                datestamp = Long.parseLong(updated_time);
            else
                datestamp = Long.parseLong(created_time);

        } catch (Exception e) {}
        // Ascending, stamps [100, 200, 300] and a new 250: the loop passes 100 and 200, stops at
        // 300 and inserts at index 2. Equal stamps are passed, so a tie goes after the posts
        // already there, in both orders.
        int posn = 0;
        for (String str : (ArrayList<String>) datestamps) {
            if (ascending ? (datestamp >= Long.parseLong(str)) : (datestamp <= Long.parseLong(str)))
                posn++;
            else {
                try {
                    // Returning straight after the insert keeps the for-each from stepping the
                    // iterator of the list it has just changed.
                    posts.add(posn, id);
                    friendIds.add(posn, friendId);
                    datestamps.add(posn, Long.toString(datestamp));
                    return;
                } catch (Exception e) {
                }
                break;
            }
        }
        // Reached when no later stamp was found, or when an insert failed and the loop broke out;
        // the post then goes at the end.
        posts.add(id);
        friendIds.add(friendId);
        datestamps.add(Long.toString(datestamp));
    }

    private JSONArray fetchPosts(boolean Timed, int messageCount) {
        // A zero count is always treated as timed, as in queueFeed.
        if (messageCount == 0)
            Timed = true;
        String maxCountStr = settings.readState("PlusMaxPosts", true);
        String maxTimeStr = settings.readState("PlusMaxPostAge", true);
        long lastCheck = settings.getLong("PlusLastCheckTime");
        if (lastCheck == 0) {
            lastCheck = System.currentTimeMillis() - (4 * 3600 * 1000); // Look back max 4 hours if no time set yet
        }
        // With no stored time the look-back is 4 hours, 14400 seconds.
        long seconds = (System.currentTimeMillis() - lastCheck) / 1000;
        // The max age caps the look-back; with "2 hours", 14400 seconds becomes 7200.
        if ((maxTimeStr != null) && !maxTimeStr.equals("No max")) {
            // Limit the look-back to the configured max post age
            int max = parseAgeSeconds(maxTimeStr);
            if (seconds > max)
                seconds = max;
        }

        // Save seconds value to settings so we have it for processing the received messages
        settings.saveState("LastPlusSecondsDiff", Long.toString(seconds));
        long now = System.currentTimeMillis() ;

        int max = 0;
        // Timed checks and non-positive counts take the PlusMaxPosts setting, or 0 when it is
        // unset or "No max"; a manual check with a positive count uses that count.
        if (Timed || (messageCount <= 0)) {
            if ((maxCountStr == null) || maxCountStr.equals("No max")) {
                if (!Timed && (messageCount == 0)) {
                    // Apply max of 10 for Instant Check, just to avoid stock up of too many messages
                    // If no max set
                    max  = 10;
                }
            } else
                max = Integer.parseInt(maxCountStr);
        } else
            max = messageCount;

        // One flag turns on both the age filter and oldest-first order, so timed checks get only
        // posts inside the look-back, oldest first, while manual checks get newest first with no
        // age limit.
        JSONArray msgs = buildFeedArray(Timed, seconds, max, Timed);

        // Update the plus LastCheckTime setting
        if (Timed) {
            // Records the fetch time; the sender thread later replaces it in queueBundles with a
            // point based on the newest post it queued.
            settings.setLong("PlusLastCheckTime", now);
            now = settings.getLong("PlusLastCheckTime") ;
        }
        return msgs;
    }
    /**
     * A batch added while the sender thread runs is still picked up by its loop. Every batch that
     * thread drains uses the HandleMode of the call that started it. Bundle delivery starts only
     * after the list is empty.
     */
    private void startQueueProcessing(final String HandleMode) {
        if (!sending) {
            sending = true;
            Thread sendThread = new Thread(new Runnable() {
                public void run() {
                    while (pendingRequests.size() > 0) {
                        try {
                            Vector vec = (Vector) pendingRequests.remove(0);
                            queueBundles(HandleMode, (JSONArray) vec.elementAt(0), ((String) vec.elementAt(1)).equals("Timed"), (String) vec.elementAt(2));
                        } catch (Exception e) {
                        }
                    }
                    startBundleDelivery();
                    sending = false;
                }
            });
            sendThread.start();
        }
    }

    /**
     * "2 hours" gives 2 * 60 * 60 = 7200 and "30 minutes" gives 30 * 60 = 1800; any text without
     * "hour" counts as minutes.
     */
    private int parseAgeSeconds(String age) {
        // age should be of the format xx hours or xx minutes (single spaces). Others will break function
        int value = Integer.parseInt(age.substring(0, age.indexOf(" ")));
        boolean hours = age.contains("hour");
        return (hours ? (value * 60) : value) * 60;
    }

    /**
     * Every line goes to the service log with the "PlusRec>" prefix.
     */
    final void log(String str) {
        BackgroundService.instance.log("PlusRec>" + str);
    }

    /**
     * True only when PlusActive is set and not "No", both window times are set, and the current
     * time in milliseconds lies between the two parsed times, ends included; false when no
     * settings are found.
     */
    private boolean isWithinCheckWindow() {
        if (settings == null)
            settings = BackgroundService.settings;
        if (settings != null) {
            String activeCheck = settings.readState("PlusActive", true);
            String time1 = settings.readState("PlusCheckAfter", true);
            String time2 = settings.readState("PlusCheckUntil", true);
            if ((activeCheck != null) && !activeCheck.equals("No") && (time1 != null) && (time2 != null)) {
                long now = System.currentTimeMillis();
                return (now >= TextUtil.parseTime(time1)) && (now <= TextUtil.parseTime(time2));
            }
        }
        return false;
    }

    final void refreshInterval() {
        if (database == null)
            database = new PlusContactsAccess(BackgroundService.app);
        // getFeedIntervalMinutes already gives seconds ("30 minutes" -> 1800).
        intervalSeconds = database.getFeedIntervalMinutes();
    }

    /**
     * The thread calls deliverBundles at most three times, and stops early once the list is empty.
     */
    final void startBundleDelivery() {
        if (!delivering) {
            delivering = true;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    int tries = 0;
                    while ((pendingBundles.size() > 0) && (tries++ < 3)) {
                        if (!deliverBundles()) {
                            try {
                                Thread.sleep(10000);
                            } catch (Exception e) {
                            }
                        }
                    }
                    delivering = false;
                }
            });
            t.start();
        }
    }

    /**
     * Takes bundles from the head one at a time; a bundle is off the list before delivery is
     * tried, so one that can't be handed over is logged and not requeued.
     */
    final boolean deliverBundles() {
        while (pendingBundles.size() > 0) {
            Bundle b;
            synchronized (pendingBundles) {
                b = (Bundle) pendingBundles.remove(0);
            }
            // restart the service if it died for some reason
            if ((BackgroundService.app == null) || (BackgroundService.instance == null)) {
                // An explicit package on the intent keeps the start request inside this app.
                service.startService(new Intent("com.mellano.voicerec.BACKGROUND_SERVICE").setPackage(service.getPackageName()));
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                } // give it time to startup
            }
            int tries;
            // Polls once a second, up to 100 times, for the queue manager to appear after a
            // restart.
            for (tries = 0; tries < 100; tries++) { // allow max 100 seconds if service not responding
                if (BackgroundService.queueManager == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                } else {
                    // The bundle carries its own queue name and job name, the friend's id, so jobs
                    // are filed per friend.
                    BackgroundService.queueManager.addJob(b.getString("queue"), b.getString("jobName"), "PLUS:FEED", b);
                    break;
                }
            }
            if (tries >= 99) {
                log("Failed to deliver message to PlusFeed");
            }
        }
        return true;
    }

    /**
     * CheckOnOrOff is true for the alarm-driven check() and false for a manual check. The returned
     * count is the number of posts fetched, not the number delivered; delivery runs later on the
     * sender and delivery threads.
     */
    public int queueFeed(boolean CheckOnOrOff, int messageCount) {
        // returns:
        //  0 = no messages
        //  >0 = the number of messages received
        // -1 = service can't run
        // -2 = called multiple times consecutively
        // -3 = Plus notifications not set
        // -4 = responses not loaded yet
        // -5 = Plus not enabled

        int SentCount = 0;
        if (!canRun())
            return -1;
        else if (busy) {
            busy = false;
            return -2;
        } else {
            if (settings == null)
                settings = new BulletProofDatabase(service);
            String enabled = settings.readState("PlusEnabled", true);
            if ((enabled == null) || enabled.equals("No"))
                return -5;
            else {
                // A message count of 0 is always handled as a timed check
                boolean Timed = (messageCount == 0) || CheckOnOrOff;

                // The PlusMessages setting names the handling mode; it is required for alarm
                // checks, while manual checks fall back to "SpeakPrompt".
                String notifications = settings.readState("PlusMessages", true);
                if (CheckOnOrOff && ((notifications == null) || notifications.equals("Ignore")))
                    return -3;
                else if (BackgroundService.app.responses == null)
                    return -4;
                else {
                    busy = true;
                    String HandleMode = (notifications == null) || notifications.equals("Ignore") ? "SpeakPrompt" : notifications;
                    // A manual check clears the PLUS:FEED jobs already queued, so only its own
                    // results are queued.
                    if (!CheckOnOrOff) // if the user checks manually, remove previously queued messages
                        BackgroundService.queueManager.clearQueue("PLUS:FEED", false);
                    String holdSilent = settings.readState("ObserveSilentModePlus", true);
                    // For alarm checks with ObserveSilentModePlus set to "Ignore" or "On", a phone
                    // not in normal ringer mode means no fetch at all and a result of 0.
                    if (CheckOnOrOff && (holdSilent != null) && (holdSilent.equals("Ignore") || holdSilent.equals("On")) &&
                            (((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
                        // If Observe Silent Mode is set, don't Start if the phone is in Silent mode
                        busy = false;
                        return 0;
                    } else {
                        JSONArray msgs = fetchPosts(Timed, messageCount);
                        boolean hold = CheckOnOrOff && (holdSilent != null) && (holdSilent.equals("Ignore") || holdSilent.equals("Hold") || holdSilent.equals("On")) &&
                                (((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL);

                        if (msgs != null) {
                            SentCount = msgs.length();
                            if (SentCount > 0) {
                                // Response 12 is used for several posts and 11 for one.
                                String msg2 = null;
                                // Announce the number of new messages
                                if (SentCount > 1)
                                    msg2 = BackgroundService.app.responses.getResponse(FEED_TAG + "/PlusFeed", 12);
                                else
                                    msg2 = BackgroundService.app.responses.getResponse(FEED_TAG + "/PlusFeed", 11);
                                String countString = Integer.toString(SentCount);
                                // With 3 posts, "&count" becomes "3 new" for a timed check and "3"
                                // otherwise.
                                msg2 = Timed ? msg2.replace("&count", countString + " new") : msg2.replace("&count", countString);
                                // The count is spoken only for manual checks.
                                if (!hold && !CheckOnOrOff)
                                    service.speak(msg2, 0, null);
                            }
                            Vector content = new Vector();
                            content.add(msgs);
                            content.add(Timed ? "Timed" : "Instant");
                            // A manual check with a non-zero count is a history request; the rest
                            // count as current, which is what decides whether queueBundles sets
                            // checkFromTime.
                            content.add((!Timed && (messageCount != 0)) ? "History" : "Current");
                            pendingRequests.add(content);
                            startQueueProcessing(HandleMode);
                        }
                        // Reached after a fetch whether or not it returned posts, so the next call
                        // is not refused.
                        busy = false;
                    }
                }
            }
        }
        return SentCount;
    }

    /**
     * Works in two passes. It first queries each contact in the colon-separated include list for
     * post ids and times, up to count rows each, drops posts older than maxAgeSeconds when
     * checkAge is set, and sorts the rest with insertSorted. It then fetches the details of each
     * sorted post and builds the entries queueBundles reads. Any exception is logged and gives
     * null.
     */
    public JSONArray buildFeedArray(boolean checkAge, long maxAgeSeconds, int count, boolean ascending) {
        try {

            if (friends == null)
                friends = BackgroundService.app.profiles;
            if (database == null)
                database = new PlusContactsAccess(BackgroundService.app);
            String[] UP_FIELDS = {"id", "published", "updated", "comments"};
            // A one-element argument array reused for every query; its value is swapped before
            // each call.
            String[] UP_WHERE = {""};
            String[] UA_FIELDS = {"published", "updated", "title", "content", "actorid", "attachments", "likes", "comments", "url"};

            // Taken once, so every entry in this array carries the same "anon" second, which
            // queueBundles uses to work out each post's age.
            String nowSeconds = Long.toString(System.currentTimeMillis()/1000) ;

            ArrayList datestamps = new ArrayList();
            ArrayList friendIds = new ArrayList();
            ArrayList posts = new ArrayList();

            String includeList = database.getIncludedContacts();
            StringTokenizer contactIds = new StringTokenizer(includeList, ":");

            while (contactIds.hasMoreTokens()) {
                UP_WHERE[0] = contactIds.nextToken();
                ArrayList ret = database.queryUsersWithTimeout(UP_FIELDS, "id = ?", UP_WHERE, null, count);
                if (ret != null) {
                    for (String[] currentLine : (ArrayList<String[]>) ret) {
                        boolean add = true;
                        if (checkAge) {
                            // published times are in milliseconds
                            add = Long.parseLong(currentLine[1]) >= System.currentTimeMillis() - (maxAgeSeconds * 1000);
                        }
                        if (add) {
                            JSONObject post = new JSONObject();
                            post.put("post_id", currentLine[0]);
                            post.put("created_time", Long.toString(Long.parseLong(currentLine[1]) / 1000L)); // adj it back to secs
                            post.put("updated_time", Long.toString(Long.parseLong(currentLine[2]) / 1000L));
                            post.put("comments", currentLine[3]);
                            // The contact id goes into the parallel list, since the second pass
                            // needs it as actor_id.
                            insertSorted(datestamps, posts, friendIds, currentLine[0], UP_WHERE[0], post, ascending);
                        }
                    }
                }
            }

            JSONArray msgs = new JSONArray();
            Iterator<String> iter = posts.iterator();
            int ix = 0;
            while (iter.hasNext()) {
                UP_WHERE[0] = iter.next();
                String friendId = (String) friendIds.get(ix++);
                // Detail columns come back in UA_FIELDS order, so index 4 (actorid) is stored as
                // source_id.
                ArrayList ret = database.queryUsersWithTimeout(UA_FIELDS, "activity = ?", UP_WHERE, null, 1L);
                if (ret != null) {
                    for (String[] currentLine : (ArrayList<String[]>) ret) {
                        JSONObject post = new JSONObject();
                        post.put("post_id", UP_WHERE[0]);
                        post.put("created_time", Long.toString(Long.parseLong(currentLine[0]) / 1000L)); // adj it back to secs
                        post.put("updated_time", Long.toString(Long.parseLong(currentLine[1]) / 1000L));
                        post.put("orig_description", currentLine[2]);
                        post.put("actor_id", friendId);
                        post.put("message", currentLine[3]);
                        post.put("source_id", currentLine[4]);
                        post.put("attachment", currentLine[5]);
                        post.put("likes", currentLine[6]);
                        post.put("comments", currentLine[7]);
                        post.put("url", currentLine[8]);
                        post.put("orig_post_id", "");
                        post.put("orig_actor_id", "");
                        post.put("orig_description", "");
                        post.put("anon", nowSeconds) ;
                        msgs.put(post);
                    }
                }
                // Stop once the requested number of posts was collected
                if (msgs.length() == count)
                    break;
            }
            return msgs;
        } catch (Exception e) {
            log("Exception occured trying to get feed data");
            logException(e);
        }
        return null;
    }



    /**
     * Setup runs on its own thread because it sleeps 5 seconds first. An alarm is scheduled only
     * when Plus is enabled, PlusActive is not "No", PlusMessages is set and not "Ignore", the
     * interval is positive, and stop() has not been called.
     */
    public void startMonitor() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (!stopped) {
                    monitorList = new ArrayList();
                    settings = new BulletProofDatabase(service);
                    String enabled = settings.readState("PlusEnabled", true);
                    if ((enabled != null) && !enabled.equals("No")) {
                        String activeCheck = settings.readState("PlusActive", true);
                        if ((activeCheck != null) && !activeCheck.equals("No")) {
                            String notifications = settings.readState("PlusMessages", true);
                            if ((notifications != null) && !notifications.equals("Ignore")) {
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {
                                }
                                if (!stopped) {
                                    refreshInterval();
                                    if ((intervalSeconds > 0) && !stopped) {
                                        log("Monitoring Plus");
                                        // The interval is in seconds; the alarm wants
                                        // milliseconds, so 1800 becomes 1800000.
                                        scheduleAlarm(intervalSeconds * 1000);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * mSeconds is the repeat period in milliseconds.
     */
    public void scheduleAlarm(long mSeconds) {
        // Cancelling first means a reschedule replaces the alarm held in alarmIntent rather than
        // adding one.
        cancelAlarm();
        AlarmManager mgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(service, PlusCheckReceiver.class);
        // The fixed request code and FLAG_UPDATE_CURRENT make each call resolve to the same
        // PendingIntent for PlusCheckReceiver.
        alarmIntent = PendingIntent.getBroadcast(BackgroundService.instance, 53005, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A trigger time of 3000 ms after the epoch is already past, so the first alarm goes off
        // at once and then repeats every mSeconds.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, 3000, mSeconds, alarmIntent);
    }

    /**
     * Logs the message, then one stack frame per line.
     */
    public void logException(Exception e) {
        log(e.getMessage());
        StringBuffer buff = new StringBuffer();
        StackTraceElement[] trace = e.getStackTrace();
        for (StackTraceElement element : trace) {
            buff.append(element.toString());
            buff.append("\n");
        }
        log(buff.toString());
    }

    /**
     * Matches ":id:" so id "12" does not match "123"; the stored list needs a colon at each end,
     * as in ":12:34:", for its first and last ids to match. It is false while settings is not set.
     */
    public boolean isIgnoredFriend(String fbid) {
        if (settings != null) {
            String list = settings.readState("IgnoredPlusFriends", true);
            return (list != null) && list.contains(":" + fbid + ":");
        }
        return false;
    }

    /**
     * Retries cancelAlarm every 5 seconds until it completes without throwing.
     */
    public void stop() {
        stopped = true;
        while (true) {
            try {
                cancelAlarm();
            } catch (Exception e) {
                try {
                    Thread.sleep(5000);
                } catch (Exception ex) {
                }
                continue;
            }
            return;
        }
    }

    /**
     * Also true when the checker has no service.
     */
    public boolean canRun() {
        return (service == null) || BackgroundService.isRunning();
    }

    /**
     * Only the alarm this instance scheduled can be cancelled; before scheduleAlarm runs, nothing
     * is cancelled.
     */
    public void cancelAlarm() {
        AlarmManager mgr = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent != null)
            mgr.cancel(alarmIntent);
    }

    /**
     * A timed alarm check with no count, made only inside the configured time window.
     */
    public void check() {
        if (isWithinCheckWindow())
            queueFeed(true, 0);
    }

}

/*
 * Wraps a shared PlusClient for user and feed queries, sending messages, and storing Plus settings
 * such as included contacts and feed interval. Each constructor picks a host (activity, service
 * host, or plain context) and reuses that host's client, or creates one after preparing a Looper.
 * Query methods first call ensureLoggedIn, which checks the PlusEnabled setting and waits for the
 * connection. They then unpack numbered string-array extras from the returned Intent into row
 * lists. Settings calls go through resolveSettings, which prefers the activity's database, then
 * the service's, then one built from the context.
 */
package com.mellano.voicerec;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

public class PlusContactsAccess {
    BackgroundService service;
    ActivityMain activity;
    BulletProofDatabase settings;
    Context context;
    PlusClient client;
    static PlusContactsAccess instance=null;

    public PlusContactsAccess(ActivityMain main) {
        activity = main;
        context = main;
        settings = main.db;
        if (activity.plusClient == null) {
            try {

                // Looper.prepare throws if this thread already has a looper; that exception is
                // ignored so the client is built either way.
                Looper.prepare();

            } catch (Exception ignored) {
            }
            activity.plusClient=new PlusClient(main);
        }
        client = activity.plusClient;

    }

    public PlusContactsAccess(VoiceHost parent) {

        service = parent.service;
        context = service;
        settings = parent.database;

        if (parent.service.plusClient == null) {
            try {

                Looper.prepare();

            } catch (Exception ignored) {
            }
            parent.service.plusClient=new PlusClient(parent.service);
        }
        client = parent.service.plusClient;


    }

    public PlusContactsAccess(Context context) {
        this.context = context;
        settings = BackgroundService.database;
        // Requires BackgroundService.instance to be set; the client is stored on and shared
        // through that instance.
        if (BackgroundService.instance.plusClient == null) {
            try {

                Looper.prepare();

            } catch (Exception ignored) {
            }
            BackgroundService.instance.plusClient=new PlusClient(BackgroundService.instance);
        }
        client =BackgroundService.instance.plusClient;

    }

    /**
     * Flattens all rows into one string in which every field is followed by a space and character
     * code 3; null or "null" fields are written as empty. E.g. one row {"a", null} gives "a",
     * space, char 3, space, char 3.
     */
    public static String joinRows(ArrayList rows) {
        StringBuffer bufferr = new StringBuffer();
        for (Object row: rows) {
            String[] ss=(String[]) row;
            for (String string: ss) {
                if (string!=null&&!string.equals("null")) {
                    bufferr.append(string);
                }
                bufferr.append(" "+(char)3);
            }
        }
        return bufferr.toString();
    }
    /**
     * "\n\r" pairs are replaced first so each becomes a single <br>; any leftover "\r" is then
     * dropped.
     */
    public static String toHtml(String sMessage) {
        sMessage = sMessage.replace("\n\r", "<br>");
        sMessage = sMessage.replace("\n", "<br>");
        sMessage = sMessage.replace("\r", "");
        return sMessage;
    }


    /**
     * Returns true when PlusEnabled is "Yes" and the client is connected. If the client is still
     * connecting, it polls up to 200 times at 100 ms, about 20 seconds. When the flag is unset but
     * a PlusUsername exists, it saves "Yes" and returns true without checking the connection.
     */
    private boolean ensurePlusReady() {
        boolean ok = false;
        String enabled = settings.readState("PlusEnabled",true);
        if (enabled!=null&&enabled.equals("Yes")) {
            if (client.isConnected()) {
                ok = true;
            } else {
                if (client.isConnecting()) {
                    int loop = 0;
                    // give the client time to initialise
                    while (!client.isConnected()&&loop++<200) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                    }
                }

                if (!client.isConnected()) {
                    reportStatus("not connected");
                    // Only an activity-backed instance asks the client to reconnect; this call
                    // still returns false.
                    if (activity!=null) {
                        client.reconnect();
                    }
                } else {
                    ok = true;
                }
            }
        } else {
            // plus not explicitly enabled or disabled yet or just disabled
            // have they selected an account ?
            if (enabled==null) {
                String username =
                        settings.getState("PlusUsername");
                if (username!=null&&!username.equals("")) {
                    settings.saveState("PlusEnabled", "Yes");
                    return true;
                }

            }
            reportStatus("Plus is not active");
        }
        return ok;
    }




    /**
     * Returns -1 when Plus is unavailable, otherwise 0.
     */
    public int checkAccess(String parentObject, String connection) {



        if (!isAvailable()) {
            return -1;
        }

        return 0;
    }


    /**
     * With a parent object it defers to checkAccess; otherwise it sends an access request for the
     * child connection. Both paths return -1 when unavailable.
     */
    public int lookupRelation(String userContactId,
                              String parentObject, String childConnection) {

        if (!isAvailable()) {
            return -1;
        }

        if (parentObject!=null) {
            return checkAccess(parentObject, childConnection);
        }



        return requestAccess(childConnection);
    }

    /**
     * Returns the first row's displayname. It gives "Unknown" when no row comes back, the value is
     * null, or login fails, since queryUsers then returns an empty list.
     */
    public String getDisplayName(String id) {
        // check whether we know their name
        String selection =
                "id = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id;
        ArrayList rows = queryUsers(new String[]{"displayname"}, selection, selectionArgs, null);
        if (rows.size()>0) {
            String[] ss=(String[]) rows.get(0);
            if (ss[0]!=null) {
                return (String) ((String[]) rows.get(0))[0];
            }
        }
        return "Unknown";

    }


    /**
     * Each returned row follows this fixed order: id, displayname, pic_square, pic_big, gender.
     */
    public ArrayList queryUsers(String selection,
                                String[] selectionArgs
    ) {
        return queryUsers(new String[]{"id", "displayname", "pic_square","pic_big","gender"}, selection, selectionArgs, null);
    }

    public ArrayList queryPlusFriends(String selection, String[] selectionArgs) {
        return queryUsers(selection, selectionArgs);
    }

    /**
     * Rows come back as extras keyed "0", "1", "2" and so on; reading stops at the first missing
     * key, so a gap hides any later rows. A null result or an ERROR extra resets the client
     * connection and gives an empty list.
     */
    public ArrayList queryUsersWithTimeout(String[] projection,
                                       String selection,
                                       String[] selectionArgs,
                                       String sortOrder,
                                       long timeout) {
        ArrayList output = new ArrayList();
        if (ensureLoggedIn()) {
            Intent result =
                    client.queryUsersWithTimeout(projection, selection, selectionArgs,
                            sortOrder, timeout);
            if (result != null) {
                if (result.getStringExtra("ERROR") == null) {
                    int loop = 0;
                    String key =Integer.toString(loop);
                    for (;;){
                        String[] dataRow = result.getStringArrayExtra(key);
                        loop++;
                        key =Integer.toString(loop);
                        if (dataRow == null) break;
                        output.add(dataRow);

                    }

                } else {
                    client.resetConnection();
                }
            } else {
                client.resetConnection();
            }
        }
        return output;

    }
        /**
         * Same unpacking as queryUsersWithTimeout, with a fixed 2000 passed to the client as the
         * timeout.
         */
        public ArrayList queryUsers(String[] projection,
                                String selection,
                                String[] selectionArgs,
                                String sortOrder) {
        ArrayList output = new ArrayList();
        if (ensureLoggedIn()) {
            Intent result =
                    client.queryUsers(projection, selection, selectionArgs,
                            sortOrder, 2000);
            if (result != null) {
                if (result.getStringExtra("ERROR") == null) {
                    int loop = 0;
                    String key =Integer.toString(loop);
                    for (;;){
                        String[] dataRow = result.getStringArrayExtra(key);
                        loop++;
                        key =Integer.toString(loop);
                        if (dataRow == null) break;
                        output.add(dataRow);

                    }

                } else {
                    client.resetConnection();
                }
            } else {
                client.resetConnection();
            }
        }
        return output;


    }



    /**
     * Writes the value as a digit string through setProfileValue, e.g. 15 is stored as "15".
     */
    public void setFeedInterval(int value) {
        BulletProofDatabase db = resolveSettings();
        if (db != null) {
            db.setProfileValue("PlusFeedInterval", Integer.toString(value));
        }


    }

    /**
     * The included list is a colon-delimited string that starts and ends with ":", e.g. ":12:34:".
     * Adding 56 gives ":12:34:56:", and removing 34 replaces ":34:" with ":" to give ":12:".
     * Matching on ":id:" keeps id 3 from matching 34. Adding an id already present, or removing
     * one not present, leaves the list unsaved and unchanged.
     */
    public void setContactIncluded(String id, boolean include) {
        BulletProofDatabase db = resolveSettings();
        if (db != null) {
            String list = db.getState("PlusIncludedContacts");
            if (list==null) {
                list = ":";
            }
            if (include) {
                if (list.contains(":"+id+":")) {
                    // already included
                    return;
                    // otherwise add to list
                } else {
                    list = list + id + ":";
                    db.saveState("PlusIncludedContacts", list);
                }

            } else {
                // not included anyway
                if (!list.contains(":"+id+":")) {
                    return;
                    // otherwise remove from list
                } else {
                    list = list.replace(":"+id+":", ":");
                    db.saveState("PlusIncludedContacts", list);

                }
            }
        }

    }

    public void setIncluded(String id, boolean include) {
        setContactIncluded(id, include);
    }

    /**
     * The client account is reset from the stored PlusAccount value each time readiness is
     * confirmed.
     */
    public boolean ensureLoggedIn() {
        if (ensurePlusReady()) {
            String accountName = settings.readState("PlusAccount",true);
            client.setAccount(accountName);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Ids of all users from an unfiltered query; the list is empty if not logged in.
     */
    public ArrayList getUserIds() {
        String[]projection = new String[]{"id"};
        ArrayList ids = new ArrayList();
        for (Object o:queryUsers(projection, null, null, null)) {
            String[] row = (String[])o;
            ids.add(row[0]);

        }
        return ids;

    }
    /**
     * Feed rows are unpacked the same way as the user queries; maxMessages goes to the client as
     * its last argument.
     */
    public ArrayList queryFeed(String[] projection,
                               String selection,
                               String[] selectionArgs,
                               String sortOrder, long maxMessages) {
        ArrayList output = new ArrayList();
        if (ensureLoggedIn()) {
            Intent result =
                    client.queryFeed(projection, selection, selectionArgs,
                            sortOrder, maxMessages);
            if (result != null) {
                if (result.getStringExtra("ERROR") == null) {
                    int loop = 0;
                    String key =Integer.toString(loop);
                    for (;;){
                        String[] dataRow = result.getStringArrayExtra(key);
                        loop++;
                        key =Integer.toString(loop);
                        if (dataRow == null) break;
                        output.add(dataRow);

                    }

                } else {
                    client.resetConnection();
                }
            } else {
                client.resetConnection();
            }
        }
        return output;
    }



    /**
     * Sends the message to the recipient only when isAvailable is true.
     */
    public void postUpdate(String to, String from, String message) {
        if (isAvailable()) {
            client.send(to,message);

        }
    }


    /**
     * Returns the first matching row, or null when there is none or its id column is null.
     */
    public String[] getUserRow(String id) {
        String selection =
                "id = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id;
        ArrayList candidates = queryUsers(selection, selectionArgs);
        switch (candidates.size()) {
            case 0: return null;
            default:
                // we can check all matches but ignore for now
                String[] firstReply = (String[])candidates.get(0);
                if (firstReply[0] != null) {
                    return firstReply;
                }
        }
        return null;

    }

    /**
     * Queries the user whose id is "me"; with no rows it falls back to the literal "me".
     */
    public String getSelfId() {
        String selection =
                "id = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "me";
        ArrayList candidates = queryUsers(selection, selectionArgs);
        if (candidates!=null&&candidates.size()>0) {
            String[] firstReply = (String[])candidates.get(0);
            return firstReply[0];
        } else {
            return "me";
        }
    }

    /**
     * Returns null for contacts not in the included list, checked locally before any query.
     */
    public String[] getIncludedUser(String id) {
        if (!isContactIncluded(id)) {
            return null;
        }
        String selection =
                " id = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = id;
        ArrayList candidates=queryUsers(selection,
                selectionArgs);
        switch (candidates.size()) {
            case 0: return null;
            default:
                String[] firstReply = (String[])candidates.get(0);
                // we can check all matches but ignore for now
                if (firstReply[0] != null) {
                    return firstReply;
                }
        }
        return null;
    }
    /**
     * Sends the connection text with a null recipient: 1 on success, -1 on failure or when
     * unavailable.
     */
    public int requestAccess(String connection) {

        if (!isAvailable()) {
            return -1;
        }
        boolean result = client.send(null, connection);
        if (result) {
            return 1;
        } else {
            return -1;
        }
    }
    // we want a local check straightaway to see whether this is active
    public boolean isPlusEnabled() {
        String enabled = settings.readState("PlusEnabled",true);
        return enabled!=null&&enabled.equals("Yes");


    }


    // we want to stick with the implementation of this class to return available or not
    // not whether user is enabled or not
    public boolean isReady() {
        return isAvailable();
    }


    /**
     * Uses the same ":id:" match as setContactIncluded; returns false when no settings database is
     * found.
     */
    public boolean isContactIncluded(String id) {
        BulletProofDatabase db = resolveSettings();
        if (db != null) {
            // can use local or widget settings here
            String list = db.readState("PlusIncludedContacts",activity==null);
            if (list!=null&&list.contains(":"+id+":")) {
                return true;
            } else {
                return false;
            }
        }
        return false;

    }


    /**
     * True unless the host it was built with reports Plus unavailable; a context-only instance,
     * with neither host set, is always available.
     */
    public boolean isAvailable() {
        if (
                (activity==null||activity.isPlusAvailable())
                        &&
                        (service==null||BackgroundService.isPlusAvailable())
                ) {
            return true;

        }
        return false;
    }


    public String getIncludedContacts() {
        BulletProofDatabase db = resolveSettings();
        if (db ==null) {
            return "";
        }
        String list = db.readState("PlusIncludedContacts",activity==null);
        if (list==null) {
            list="";
        }
        return list;


    }

    public String getIncludedIds() {
        return getIncludedContacts();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Adds the "PlusFriends>" prefix and sends to the activity if set and to the running service
     * if any, so both may show it.
     */
    public void reportStatus(String status) {
        status="PlusFriends>"+status;
        if (activity!=null) {
            activity.showStatusMessage(status);
        }
        if (BackgroundService.instance!=null) {
            BackgroundService.instance.showStatusMessage(status);

        }
    }
    ////////////////////////////////////////////////////////////////////////
    // get the global settings if no activity or service
    ////////////////////////////////////////////////////////////////////////
    private BulletProofDatabase resolveSettings() {
        // Without a host, falls back to settings, building it from the context the first time it
        // is needed.
        BulletProofDatabase db;
        if (activity!=null) {
            db = activity.db;
        } else if (service!=null){
            db = BackgroundService.database;
        } else {
            if (settings==null) {
                settings=new BulletProofDatabase(context);
            }
            db = settings;
        }
        return db;

    }



    /**
     * Parses the number before the first space and multiplies by 60, e.g. the default "30 minutes"
     * gives 1800 (seconds); returns -1 without a database. A value with no space makes indexOf
     * return -1, and substring then throws.
     */
    public int getFeedIntervalMinutes() {
        BulletProofDatabase db = resolveSettings();
        if (db == null) {
            return -1;
        }
        String feedInterval = db.readState("PlusFeedInterval",true);
        if (feedInterval==null) {
            // A missing value is saved as the default so later reads find it.
            feedInterval = "30 minutes";
            db.saveState("PlusFeedInterval", feedInterval);
        }

        int pos= feedInterval.indexOf(" ");
        String mins = feedInterval.substring(0, pos);
        int interval = Integer.parseInt(mins)*60;
        return interval;

    }





}

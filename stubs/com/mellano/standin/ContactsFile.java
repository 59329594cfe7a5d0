/*
 * Stand-in for the phone's address book contents: fills the contacts provider stand-in
 * (ContactsProvider) from a plain text file, contacts.txt in the folder named by the system
 * property "start.data". One contact a line:
 *
 *   name|phones|emails|groups
 *
 * phones, emails and groups are comma-separated lists (any may be empty or left off); a phone is
 * "[home:|mobile:|work:|other:]number" (mobile when no type is given), an email
 * "[home:|work:|other:]address" (home by default); a group is a title, created on first use.
 * A line "account <address>" names a Google account of the device (read by the driver, which
 * adds it; new contacts and groups are written under it). Blank lines and lines starting with
 * "#" are skipped.
 */
package com.mellano.standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ContactsFile {

    static final Uri RAW = Uri.parse("content://com.android.contacts/raw_contacts");
    static final Uri DATA = Uri.parse("content://com.android.contacts/data");
    static final Uri GROUPS = Uri.parse("content://com.android.contacts/groups");

    /** The file of the folder named by "start.data", or null when the property is not set. */
    public static File startFile() {
        String dir = System.getProperty("start.data");
        if (dir == null || dir.length() == 0) return null;
        return new File(dir, "contacts.txt");
    }

    /**
     * Adds every contact line of the file; returns the addresses of its "account" lines. A
     * missing file adds nothing.
     */
    public static List<String> load(Context context, File file) throws IOException {
        List<String> accounts = new ArrayList<String>();
        if (file == null || !file.exists()) return accounts;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) continue;
                if (line.startsWith("account ")) {
                    accounts.add(line.substring(8).trim());
                } else {
                    add(context, line);
                }
            }
        } finally {
            in.close();
        }
        return accounts;
    }

    /** Adds one contact line ("name|phones|emails|groups"); returns the new raw contact id. */
    public static long add(Context context, String line) {
        ContentResolver cr = context.getContentResolver();
        String[] fields = line.split("\\|", -1);
        ContentValues raw = new ContentValues();
        raw.put("account_type", "com.google");
        long rawId = ContentUris.parseId(cr.insert(RAW, raw));
        insertData(cr, rawId, "vnd.android.cursor.item/name", fields[0].trim(), null);
        if (fields.length > 1) {
            for (String phone : list(fields[1])) {
                String[] typed = typed(phone, new String[] { "home", "mobile", "work", "", "", "", "other" }, 2);
                insertData(cr, rawId, "vnd.android.cursor.item/phone_v2", typed[1], typed[0]);
            }
        }
        if (fields.length > 2) {
            for (String email : list(fields[2])) {
                String[] typed = typed(email, new String[] { "home", "work", "other" }, 1);
                insertData(cr, rawId, "vnd.android.cursor.item/email_v2", typed[1], typed[0]);
            }
        }
        if (fields.length > 3) {
            for (String group : list(fields[3])) {
                insertData(cr, rawId, "vnd.android.cursor.item/group_membership", String.valueOf(groupId(cr, group)), null);
            }
        }
        return rawId;
    }

    /** The id of the group with this title, created when there is none. */
    public static long groupId(ContentResolver cr, String title) {
        Cursor c = cr.query(GROUPS, new String[] { "_id" }, "title = ?", new String[] { title }, null);
        try {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } finally {
            if (c != null) c.close();
        }
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("group_visible", 1);
        values.put("account_type", "com.google");
        return ContentUris.parseId(cr.insert(GROUPS, values));
    }

    private static void insertData(ContentResolver cr, long rawId, String mimetype, String data1, String data2) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        if (data2 != null) values.put("data2", data2);
        cr.insert(DATA, values);
    }

    private static List<String> list(String field) {
        List<String> out = new ArrayList<String>();
        for (String item : field.split(",")) {
            if (item.trim().length() > 0) out.add(item.trim());
        }
        return out;
    }

    /** {type code, value} of "[label:]value"; labels index types from 1, a missing one gives defaultType. */
    private static String[] typed(String item, String[] labels, int defaultType) {
        int colon = item.indexOf(':');
        if (colon > 0) {
            String label = item.substring(0, colon).trim().toLowerCase();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].length() > 0 && labels[i].equals(label)) {
                    return new String[] { String.valueOf(i + 1), item.substring(colon + 1).trim() };
                }
            }
        }
        return new String[] { String.valueOf(defaultType), item };
    }
}

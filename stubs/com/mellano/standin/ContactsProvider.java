/*
 * Stand-in for Android's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric lacks: raw contacts, aggregate contacts (one per raw contact), data rows
 * (names, phones, emails, addresses, nicknames, IM, events, organizations, group memberships),
 * groups and phone lookup, in an in-memory SQLite database. Selections, arguments and sort
 * orders are handed to SQLite as the app writes them, over views that carry the joined columns
 * (display_name, contact_id, lookup, last_time_contacted, ...) the real provider offers.
 */
package com.mellano.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    static final String NAME_TYPE = "vnd.android.cursor.item/name";

    private static final int DATA = 1, DATA_ID = 2, RAW = 3, RAW_ID = 4, CONTACTS = 5, CONTACT_ID = 6,
            CONTACT_LOOKUP = 7, PHONE_LOOKUP = 8, GROUPS = 9, GROUP_ID = 10, EMAIL_FILTER = 11, PHONES = 12,
            EMAILS = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/filter/*", EMAIL_FILTER);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so contacts last only as
        // long as this provider instance, while the real provider keeps them on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                        + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0,"
                        + " starred INTEGER DEFAULT 0, photo_id INTEGER)");
                StringBuilder dataCols = new StringBuilder();
                for (int i = 1; i <= 15; i++) dataCols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                        + " data_version INTEGER DEFAULT 0" + dataCols + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, system_id TEXT,"
                        + " group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1)");
                // Here contact_id is the raw contact's own id, so each raw contact is a contact of
                // its own; the real provider can aggregate several raw contacts into one contact.
                StringBuilder dataView = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
                        + " d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id, d.mimetype AS mimetype,"
                        + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                        + " d.data_version AS data_version");
                for (int i = 1; i <= 15; i++) dataView.append(", d.data").append(i).append(" AS data").append(i);
                dataView.append(", c.display_name AS display_name, c.display_name AS display_name_alt,"
                        + " c.lookup AS lookup, c.times_contacted AS times_contacted,"
                        + " c.last_time_contacted AS last_time_contacted, c.starred AS starred, c.photo_id AS photo_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, 1 AS in_visible_group"
                        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                        + " JOIN contacts c ON c._id = d.raw_contact_id WHERE r.deleted = 0");
                db.execSQL(dataView.toString());
                db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r._id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
                        + " r.deleted AS deleted, r.version AS version, c.display_name AS display_name,"
                        + " c.display_name AS display_name_primary, c.times_contacted AS times_contacted,"
                        + " c.last_time_contacted AS last_time_contacted, c.starred AS starred"
                        + " FROM raw_contacts r JOIN contacts c ON c._id = r._id WHERE r.deleted = 0");
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.display_name AS display_name,"
                        + " c.display_name AS display_name_primary, c.lookup AS lookup,"
                        + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
                        + " c.starred AS starred, c.photo_id AS photo_id, 1 AS in_visible_group,"
                        + " (SELECT COUNT(*) > 0 FROM data p WHERE p.raw_contact_id = c._id"
                        + " AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
                        + " c._id AS name_raw_contact_id"
                        + " FROM contacts c JOIN raw_contacts r ON r._id = c._id WHERE r.deleted = 0");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case DATA: return "vnd.android.cursor.dir/data";
            case RAW: return "vnd.android.cursor.dir/raw_contact";
            case CONTACTS: return "vnd.android.cursor.dir/contact";
            case GROUPS: return "vnd.android.cursor.dir/group";
            // Every URI other than the four directories gets the single-contact type here, while
            // the real provider gives, e.g., the raw contact item type for raw_contacts/#.
            default: return "vnd.android.cursor.item/contact";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String table;
        switch (MATCHER.match(uri)) {
            case DATA: table = "view_data"; break;
            case DATA_ID: table = "view_data"; selection = and("_id = " + ContentUris.parseId(uri), selection); break;
            case PHONES: table = "view_data"; selection = and("mimetype = 'vnd.android.cursor.item/phone_v2'", selection); break;
            case EMAILS: table = "view_data"; selection = and("mimetype = 'vnd.android.cursor.item/email_v2'", selection); break;
            case EMAIL_FILTER:
                table = "view_data";
                // Only the address is matched, as a prefix; the real email filter also matches
                // display names.
                selection = and("mimetype = 'vnd.android.cursor.item/email_v2' AND data1 LIKE "
                        + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"), selection);
                break;
            case RAW: table = "view_raw_contacts"; break;
            case RAW_ID: table = "view_raw_contacts"; selection = and("_id = " + ContentUris.parseId(uri), selection); break;
            case CONTACTS: table = "view_contacts"; break;
            case CONTACT_ID: table = "view_contacts"; selection = and("_id = " + ContentUris.parseId(uri), selection); break;
            case CONTACT_LOOKUP:
                table = "view_contacts";
                selection = and("lookup = " + android.database.DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)), selection);
                break;
            case PHONE_LOOKUP: return phoneLookup(db, uri.getLastPathSegment(), projection, sortOrder);
            case GROUPS: table = "groups"; break;
            case GROUP_ID: table = "groups"; selection = and("_id = " + ContentUris.parseId(uri), selection); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Contacts with a phone number whose digits end as the given number's do (at least 7 digits). */
    private Cursor phoneLookup(SQLiteDatabase db, String number, String[] projection, String sortOrder) {
        // Matching uses the last seven digits after stripping only spaces, hyphens, parentheses
        // and plus signs: "+1 (555) 123-4567" gives the tail "1234567", matched as "%1234567". The
        // real provider compares normalized numbers instead.
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        String stored = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(data1,' ',''),'-',''),'(',''),')',''),'+','')";
        String tail = digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
        String sql = "SELECT contact_id AS _id, contact_id, display_name, data1 AS number, data2 AS type,"
                + " data3 AS label, lookup, last_time_contacted, times_contacted, starred, photo_id"
                + " FROM view_data WHERE mimetype = 'vnd.android.cursor.item/phone_v2' AND " + stored + " LIKE ?"
                + " GROUP BY contact_id";
        String cols = "*";
        if (projection != null) cols = android.text.TextUtils.join(", ", projection);
        Cursor cursor = db.rawQuery("SELECT " + cols + " FROM (" + sql + ")"
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), new String[] { "%" + tail });
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
                id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("_id", id);
                // The lookup key is just the id as text; the real provider builds opaque lookup
                // keys.
                contact.put("lookup", String.valueOf(id));
                db.insertOrThrow("contacts", null, contact);
                break;
            case DATA:
                id = db.insertOrThrow("data", null, values);
                fillNames(db);
                break;
            case GROUPS:
                id = db.insertOrThrow("groups", null, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
                count = db.update("data", values, inView("view_data", selection), args);
                fillNames(db);
                break;
            case DATA_ID:
                count = db.update("data", values, and("_id = " + ContentUris.parseId(uri), selection), args);
                fillNames(db);
                break;
            case RAW:
                count = db.update("raw_contacts", values, selection, args);
                break;
            case CONTACTS:
                count = db.update("contacts", values, inView("view_contacts", selection), args);
                break;
            case CONTACT_ID:
                count = db.update("contacts", values, and("_id = " + ContentUris.parseId(uri), selection), args);
                break;
            case GROUPS:
                count = db.update("groups", values, selection, args);
                break;
            case GROUP_ID:
                count = db.update("groups", values, and("_id = " + ContentUris.parseId(uri), selection), args);
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case DATA:
                count = db.delete("data", inView("view_data", selection), args);
                fillNames(db);
                break;
            case DATA_ID:
                count = db.delete("data", and("_id = " + ContentUris.parseId(uri), selection), args);
                fillNames(db);
                break;
            case RAW:
            case RAW_ID:
                String where = MATCHER.match(uri) == RAW_ID ? and("_id = " + ContentUris.parseId(uri), selection) : selection;
                // Raw contacts are removed at once, with their data and contact rows; the real
                // provider only flags them deleted unless the caller is a sync adapter.
                count = deleteContacts(db, "SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where), args);
                break;
            case CONTACTS:
                count = deleteContacts(db, "SELECT _id FROM view_contacts" + (selection == null ? "" : " WHERE " + selection), args);
                break;
            case CONTACT_ID:
                count = deleteContacts(db, "SELECT _id FROM contacts WHERE _id = " + ContentUris.parseId(uri), null);
                break;
            case CONTACT_LOOKUP:
                count = deleteContacts(db, "SELECT _id FROM contacts WHERE lookup = ?",
                        new String[] { uri.getPathSegments().get(2) });
                break;
            case GROUPS:
                // Groups are removed outright here; the real provider only flags them deleted for
                // callers that are not sync adapters.
                count = deleteGroups(db, "SELECT _id FROM groups" + (selection == null ? "" : " WHERE " + selection), args);
                break;
            case GROUP_ID:
                count = deleteGroups(db, "SELECT _id FROM groups WHERE _id = " + ContentUris.parseId(uri), null);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    private int deleteContacts(SQLiteDatabase db, String idQuery, String[] args) {
        Cursor ids = db.rawQuery(idQuery, args);
        int count = 0;
        while (ids.moveToNext()) {
            String id = ids.getString(0);
            db.delete("data", "raw_contact_id = ?", new String[] { id });
            db.delete("contacts", "_id = ?", new String[] { id });
            count += db.delete("raw_contacts", "_id = ?", new String[] { id });
        }
        ids.close();
        return count;
    }

    /** A deleted group takes its membership rows with it. */
    private int deleteGroups(SQLiteDatabase db, String idQuery, String[] args) {
        Cursor ids = db.rawQuery(idQuery, args);
        int count = 0;
        while (ids.moveToNext()) {
            String id = ids.getString(0);
            db.delete("data", "mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = ?", new String[] { id });
            count += db.delete("groups", "_id = ?", new String[] { id });
        }
        ids.close();
        return count;
    }

    /**
     * Keeps names consistent as the real provider does: a name row given only a display name gets
     * given and family names split from it, one given only the parts gets the display name, and
     * each contact's display name is its first name row's.
     */
    private void fillNames(SQLiteDatabase db) {
        // The split is at the first space only: "Alpha Beta Gamma" gives given "Alpha" and family
        // "Beta Gamma". The real provider's name splitter also handles prefixes, middle names and
        // suffixes.
        db.execSQL("UPDATE data SET data2 = CASE WHEN instr(trim(data1), ' ') > 0"
                + " THEN substr(trim(data1), 1, instr(trim(data1), ' ') - 1) ELSE trim(data1) END,"
                + " data3 = CASE WHEN instr(trim(data1), ' ') > 0 THEN trim(substr(trim(data1), instr(trim(data1), ' ') + 1))"
                + " ELSE NULL END WHERE mimetype = ? AND data2 IS NULL AND data3 IS NULL AND data1 IS NOT NULL",
                new Object[] { NAME_TYPE });
        db.execSQL("UPDATE data SET data1 = trim(coalesce(data2, '') || ' ' || coalesce(data3, ''))"
                + " WHERE mimetype = ? AND data1 IS NULL", new Object[] { NAME_TYPE });
        // A contact with no name row gets a null display name here, while the real provider falls
        // back to a nickname, email or phone number.
        db.execSQL("UPDATE contacts SET display_name = (SELECT data1 FROM data WHERE data.raw_contact_id = contacts._id"
                + " AND mimetype = ? ORDER BY _id LIMIT 1)", new Object[] { NAME_TYPE });
    }

    /** Limits a write on a table to the rows a selection over its view (joined columns) picks. */
    private static String inView(String view, String selection) {
        if (selection == null) return null;
        return "_id IN (SELECT _id FROM " + view + " WHERE " + selection + ")";
    }

    private static String and(String first, String selection) {
        if (selection == null || selection.trim().length() == 0) return first;
        return first + " AND (" + selection + ")";
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) context.getContentResolver().notifyChange(uri, null);
    }
}

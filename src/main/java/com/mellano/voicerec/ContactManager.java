/*
 * Reads, creates and edits device contacts through the Android contacts provider, and keeps
 * per-contact preferences in a BulletProofDatabase. Reads go through one query helper,
 * queryContacts, which turns cursor rows into String arrays whose indices follow the requested
 * column order. When a read passes no where clause, it is narrowed to the group the data source
 * has selected. Writes are built as batches of ContentProviderOperation: createContact inserts a
 * new raw contact under the first "com.google" account, while addToContact and updateContact
 * change an existing raw contact. Before either of those two batches runs, the raw contact's other
 * event rows are saved, and they are written back afterwards. The owner passed to the constructor
 * (activity, voice host or bare context) decides which database, data source and log the instance
 * uses, and whether the account list is ever filled.
 */
package com.mellano.voicerec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as its own account listener, so the accounts list follows the device's accounts for as long
 * as the registration lasts.
 */
public class ContactManager  implements OnAccountsUpdateListener {

	/**
	 * Set only by the ActivityMain constructor. When it is non-null it takes precedence over
	 * service in dataDB, getDataSource and logError, and it turns the second readState argument to
	 * false.
	 */
	ActivityMain activity;
	/**
	 * Set together with service by the VoiceHost constructor; getDataSource reads its dataSource
	 * on every call.
	 */
	VoiceHost   host;
    /**
     * Also becomes the context in the VoiceHost constructor. When non-null and activity is null,
     * dataDB returns the static BackgroundService.database.
     */
    BackgroundService service;
    ContactDataSource dataSource;
    /**
     * The context behind every getContentResolver and AccountManager call in this class.
     */
    Context     context;
    /**
     * Holds AccountTypeEntry objects, and onAccountsUpdated keeps only those whose type is
     * "com.google". createContact writes to index 0 and returns null while the list is empty.
     */
    ArrayList   accounts;
    public ArrayList contactList;
    // [spoken name, Twitter handle] pairs, rebuilt by ContactMode with its contact grammar
    public ArrayList entries = new ArrayList();

    /**
     * Registers no account listener, so accounts stays empty and createContact always returns
     * null. With neither activity nor service set, dataDB creates its own database, getDataSource
     * returns null and logError writes nothing.
     */
    public ContactManager(Context context) {
        this.context = context;
        accounts = new ArrayList();
    }

    /**
     * Passing true as the last argument makes AccountManager call onAccountsUpdated at once with
     * the current accounts, so accounts is filled before any createContact. The null handler means
     * callbacks arrive on the main thread.
     */
    public ContactManager(VoiceHost host) {
        this.host = host;
        this.service = host.service;
        this.context = service;
        this.dataSource = host.dataSource;
        accounts = new ArrayList();
        AccountManager.get(host.service).addOnAccountsUpdatedListener(this, null, true);
    }

	/**
	 * Registers the same way as the VoiceHost constructor, with the activity as context.
	 * removeAccountListener undoes this registration.
	 */
	public ContactManager(ActivityMain owner) {
		activity = owner;
        this.context = owner;
        this.dataSource = owner.dataSource;
        accounts = new ArrayList();
        AccountManager.get(owner).addOnAccountsUpdatedListener(this,  null, true);
	}

    
	/**
	 * Stored as both the label and the custom protocol of IM rows. updateContact matches on both
	 * of them, and getIMAccounts filters on the custom protocol.
	 */
	static final String IM_PROTOCOL = "Twitter";
	/**
	 * Indexed by phone type minus one: type 1 gives "home", 2 gives "mobile", 17 gives "work
	 * mobile" and 19 gives "assistant". An empty entry counts as no label, which getPhoneNumbers
	 * then replaces with "Unlabled".
	 */
	static final String PHONE_TYPE_LABELS[] = { "home", "mobile",
        "work", "",
        "", "",
        "other", "call back",
        "car", "company",
        "", "main", "",
        "", "", "tty tdd",
        "work mobile", "","assistant"
		};

    /**
     * Linear search that returns the first description whose type equals the account type, or null
     * when no authenticator is registered for it.
     */
    private static AuthenticatorDescription findAuthenticatorDescription(String type, AuthenticatorDescription[] descs) {

        for (int i = 0; i < descs.length; i++) {
            if (descs[i].type.equals(type)) {
                return descs[i];
            }
        }
        return null;
    }
    
    /**
     * Unregisters only when an activity owns this manager; for any other owner the call has no
     * effect.
     */
    public void removeAccountListener() {
    	if (activity != null) {
    		AccountManager.get(activity).removeOnAccountsUpdatedListener(this);
    	}
    }
    
    
    @Override
    public void onAccountsUpdated(Account[] updatedAccounts) {
        // Cleared first so that removed accounts disappear, since each callback carries the full
        // current account list rather than a change.
        accounts.clear();
        // Fetched once per callback and searched for every account, instead of being fetched per
        // account.
        final AuthenticatorDescription[] descs =
                AccountManager.get(context).getAuthenticatorTypes();

        for (int j = 0; j < updatedAccounts.length; j++) {
            final AuthenticatorDescription authenticator = findAuthenticatorDescription(updatedAccounts[j].type, descs);
            // Accounts whose type has no registered authenticator are skipped.
            if (authenticator != null) {
                AccountTypeEntry atemp = new AccountTypeEntry(this, updatedAccounts[j].name, authenticator);
                // Only "com.google" entries are kept, so createContact always targets an account
                // of that type.
                if (atemp.getType().equals("com.google")) {
                    accounts.add(atemp);
                }               
            }
        }
        
    }
    /**
     * Resolves the data source through the owner on each call. It returns null for a bare-context
     * manager, and queryContacts and queryContactsWithSelection then skip group filtering.
     */
    private ContactDataSource getDataSource() {
        if (activity != null) {
            return activity.dataSource;
        } else if (service != null) {
            return host.dataSource;
        }
        return null;
    }
    
    
    /**
     * Reads the value that setDefaultPhone stored under "DefPhone:" plus the contact id. It
     * returns "" rather than null when there is no database or no stored value.
     */
    public String getDefaultPhone(String contactID) {
    	String returnValue = "";
        BulletProofDatabase pdb = dataDB();
    	if (pdb == null) return returnValue;
    	returnValue = pdb.readState("DefPhone:" + contactID, true);
    	if (returnValue == null) returnValue = "";
    	return returnValue;
    }

    /**
     * Same result as getDefaultPhone.
     */
    public String getFrequentNumber(String contactID) {
        return getDefaultPhone(contactID);
    }

    
    
    /**
     * Overwrites any earlier value for this contact. Nothing checks that the type names a phone
     * the contact really has.
     */
    public void setDefaultPhone(String contactID, String type) {
        BulletProofDatabase pdb = dataDB();
        if (pdb == null) return;
        pdb.saveState("DefPhone:" + contactID,type);
    }
    
    /**
     * The list is one string of ids, each followed by ":", after a leading ":". Starting from
     * nothing, adding 12 gives ":12:", then adding 45 gives ":12:45:". The surrounding colons stop
     * id 2 from matching inside 12.
     */
    public void setPriorityContact(String contactID, boolean setPriority) {
        BulletProofDatabase pdb = dataDB();
        if (pdb == null) return;
        String priorityList = pdb.getState("PriorityContacts");
        if (priorityList == null) priorityList = ":";
        if (setPriority) {
        	// An id that is already listed returns without saving, so the list never holds
        	// duplicates.
        	if (priorityList.indexOf(":" + contactID + ":") > -1) return;
        	priorityList += contactID + ":";
        } else {
        	if (priorityList.indexOf(":" + contactID + ":") < 0) return;
        	// Removing 12 from ":12:45:" replaces ":12:" with ":" and leaves ":45:", keeping the
        	// leading colon for the next lookup.
        	priorityList = priorityList.replace(":" + contactID + ":", ":");
        }
        pdb.saveState("PriorityContacts", priorityList);
    }

    public void setPriority(String contactID, boolean setPriority) {
        setPriorityContact(contactID, setPriority);
    }

    
    /**
     * Keeps the same colon-delimited format as the priority list, under the key "IgnoredContacts".
     * Adding and removing work exactly as in setPriorityContact.
     */
    public void setIgnoredContact(String contactID, boolean setIgnored) {
        BulletProofDatabase pdb = dataDB();
        if (pdb == null) return;
        String priorityList = pdb.getState("IgnoredContacts");
        if (priorityList == null) priorityList = ":";
        if (setIgnored) {
        	if (priorityList.indexOf(":" + contactID + ":") > -1) return;
        	priorityList += contactID + ":";
        } else {
        	if (priorityList.indexOf(":" + contactID + ":") < 0) return;
        	priorityList = priorityList.replace(":" + contactID + ":", ":");
        }
        pdb.saveState("IgnoredContacts", priorityList);
    }

    public void setIgnored(String contactID, boolean setIgnored) {
        setIgnoredContact(contactID, setIgnored);
    }

    
    /**
     * True only when ":" + id + ":" occurs in the stored list: ":12:45:" matches 45 but not 4 or
     * 5.
     */
    public boolean isPriorityContact(String contactID) {
    	boolean isPriority = false;
        BulletProofDatabase pdb = dataDB();
        if (pdb == null ) return isPriority;
        String priorityList = pdb.readState("PriorityContacts", activity == null);
        if (priorityList == null) return isPriority;
        if (priorityList.indexOf(":" + contactID + ":") > -1) {
            isPriority = true;
        }
    	return isPriority;
    }
    
    /**
     * Returns the raw stored string, such as ":12:45:", with its colons, or "" when nothing is
     * stored.
     */
    public String getPriorityContacts() {
    	String returnValue = "";
        BulletProofDatabase pdb = dataDB();
        if (pdb == null ) return returnValue;
        returnValue = pdb.readState("PriorityContacts", activity == null);
    	if (returnValue == null) returnValue = "";
    	return returnValue;
    }

    public String getPriorityIds() {
        return getPriorityContacts();
    }


    /**
     * Returns the raw colon-delimited ignored list, or "" when nothing is stored or there is no
     * database.
     */
    public String getIgnoredContacts() {
    	String returnValue = "";
        BulletProofDatabase pdb = dataDB();
        if (pdb == null ) return returnValue;
        returnValue = pdb.readState("IgnoredContacts", activity == null);
    	if (returnValue == null) returnValue = "";
    	return returnValue;
    }

    public String getIgnoredIds() {
        return getIgnoredContacts();
    }

    
    /**
     * Same delimited match as isPriorityContact, applied to the ignored list.
     */
    public boolean isIgnoredContact(String contactID) {
    	boolean isPriority = false;
        BulletProofDatabase pdb = dataDB();
        if (pdb == null ) return isPriority;
        String priorityList = pdb.readState("IgnoredContacts", activity == null);
        if (priorityList == null) return isPriority;
        if (priorityList.indexOf(":" + contactID + ":") > -1) {
            isPriority = true;
        }
    	return isPriority;
    }    
    
    /**
     * Stores the value under "DefEmail:" plus the contact id, overwriting any earlier one.
     */
    public void setDefaultEmail(String contactID, String type) {
        BulletProofDatabase pdb = dataDB();
        if (pdb == null) return;
        pdb.saveState("DefEmail:" + contactID,type);
    }
    
    /**
     * Returns "" rather than null when there is no database or no stored value, so callers can
     * compare without a null check.
     */
    public String getDefaultEmail(String contactID) {
    	String returnValue = "";
        BulletProofDatabase pdb = dataDB();
    	if (pdb == null) return returnValue;
    	returnValue = pdb.readState("DefEmail:" + contactID, true);
    	if (returnValue == null) returnValue = "";
    	return returnValue;
    }

    public String getPreferredEmail(String contactID) {
        return getDefaultEmail(contactID);
    }

    /**
     * The key CalendarMode keeps an attendee's addresses by: the contact's default email.
     */
    public String getLookupKey(String contactID) {
        return getDefaultEmail(contactID);
    }


	/**
	 * Lets a caller mark a field as absent by passing "skip" in any case: "SKIP" becomes null,
	 * while "Skipper" and null pass through unchanged.
	 */
	private String nullIfSkip(String inValue) {
    	String returnValue = inValue;
    	if (inValue != null) {
    		if (inValue.toLowerCase().equals("skip")) {
    			returnValue = null;
    		}
    	}
    	return returnValue;
    }

    /**
     * Adds new data rows to an existing raw contact, one insert per non-null field; existing rows
     * are not replaced. It returns the provider results, or null when the raw id is not numeric or
     * the batch throws.
     */
    public ContentProviderResult[] addToContact(String rawID, String name,
            String homePhone, String workPhone, String mobilePhone,
            String email, String addressType, String address, String city,
            String state, String zip, String country, String company,
            String department, String nickname, String im, String specialdate) {

        int rID;
        try {
            // A null, empty or non-numeric rawID throws here and ends the call before any query or
            // write.
            rID = Integer.parseInt(rawID);
        } catch (Exception e) {
            logError("addToContact attempted with blank rawID");
            return null;
        }
        // name is not passed through nullIfSkip, so only a null name leaves out the name row.
        homePhone = nullIfSkip(homePhone);
        workPhone = nullIfSkip(workPhone);
        mobilePhone = nullIfSkip(mobilePhone);
        email = nullIfSkip(email);
        address = nullIfSkip(address);
        city = nullIfSkip(city);
        state = nullIfSkip(state);
        zip = nullIfSkip(zip);
        country = nullIfSkip(country);
        company = nullIfSkip(company);
        department = nullIfSkip(department);
        nickname = nullIfSkip(nickname);
        im = nullIfSkip(im);
        specialdate = nullIfSkip(specialdate);
        
        ContentProviderResult[] results = null;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // Each insert names the raw contact by its parsed numeric id instead of a back reference,
        // because the raw contact already exists.
        if (name != null) {
            operationList.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());
        }

        if (mobilePhone != null) {
            operationList.add(ContentProviderOperation.newInsert( // MOBILE
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, mobilePhone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());   
        }

        if (homePhone != null) {
            operationList.add(ContentProviderOperation.newInsert( // HOME
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, homePhone)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME).build());   
        }

        if (workPhone != null) {
            operationList.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, workPhone)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        }

        // The email row is always typed TYPE_WORK, the same type updateContact later selects on.
        if (email != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) // EMAIL
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());        
         }

        // A single non-null address part is enough to add one postal row, and the parts left null
        // are inserted as null columns.
        if (address != null || city != null || state != null || zip != null
                || country != null) {// ADDRESS
            try {
            // addressType must parse as a numeric StructuredPostal type, such as "1" for home. A
            // null or non-numeric value falls into the catch below.
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) 
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.STREET, address)
                    .withValue(StructuredPostal.CITY, city)
                    .withValue(StructuredPostal.REGION, state)
                    .withValue(StructuredPostal.POSTCODE, zip)
                    .withValue(StructuredPostal.COUNTRY, country)
                    .withValue(StructuredPostal.TYPE, Integer.parseInt(addressType))
                    .build());      
            } catch (Exception e) {
                // Invalid address type: the address row is left out
            }
        }

        // Company and department become two separate Organization rows, both of type TYPE_WORK,
        // rather than one row holding both values.
        if (company != null) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI) // COMPANY
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, company)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .build());       
        }

        if (department != null) {
            operationList.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI).withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TITLE, department)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK)
                    .build());       
        
        }

        if (nickname != null) {
            operationList.add(ContentProviderOperation.newInsert( // NICKNAME
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.DATA, nickname)
                    .withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT)
                    .build());
        }

        // Written with TYPE_CUSTOM and the Twitter label and protocol, the exact combination that
        // updateContact's IM selection matches.
        if (im != null) {
            operationList.add(ContentProviderOperation.newInsert( // IM
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.DATA, im)
                    .withValue(Im.TYPE, Im.TYPE_CUSTOM)
                    .withValue(Im.LABEL, IM_PROTOCOL)
                    .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
                    .withValue(Im.CUSTOM_PROTOCOL, IM_PROTOCOL)
                    .build());
        }

        // Any date supplied is stored as a birthday; no other event type can be added through this
        // method.
        if (specialdate != null) {
            operationList.add(ContentProviderOperation.newInsert( // SPECIAL DATE
                    ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rID)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.DATA, specialdate)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());            
        }
        
        // The batch below can change the contact's event rows, so this raw contact's other events
        // are read first and written back after the batch succeeds; without this, events
        // other than the one supplied could be lost or overwritten.
        String origcontactid = getContactIDForRawContact(rawID);
        
        // Only events of this raw contact are kept. When a new date is supplied, birthdays are
        // also dropped, so the saved copy cannot overwrite the date the batch inserts.
        ArrayList<String[]> origEvents = keepOwnEvents(getContactEvents(origcontactid, -1), rawID, specialdate);

        try {
            // On an exception the result is null and the saved events are not written back; the
            // catch also logs nothing here.
            results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
	
            // Write the events the contact had before the batch back
            restoreContactEvents(rawID, origEvents); 
            
        } catch (Exception e) {
            results = null;
        }
        return results;
    }

    /**
     * Passes every argument straight to addToContact.
     */
    public ContentProviderResult[] addContactData(String rawID, String name,
            String homePhone, String workPhone, String mobilePhone,
            String email, String addressType, String address, String city,
            String state, String zip, String country, String company,
            String department, String nickname, String im, String specialdate) {
        return addToContact(rawID, name, homePhone, workPhone, mobilePhone, email, addressType, address, city,
                state, zip, country, company, department, nickname, im, specialdate);
    }

    
    /**
     * Changes existing rows chosen by raw contact, MIME type and usually type (data2). A field
     * with no matching row changes nothing, and no row is inserted for it. rawID must not be null,
     * because equals is called on it.
     */
    public ContentProviderResult[] updateContact(String rawID, String name,
            String homePhone, String workPhone, String mobilePhone,
            String email, String addressType, String address, String city,
            String state, String zip, String country, String company,
            String department, String nickname, String im, String specialdate) {

        // Blank and zero ids are refused before any query; other non-numeric ids reach the
        // provider unchecked.
        if (rawID.equals("")) {
            logError("updateContact attempted with blank rawID");
            return null;
        }
        if (rawID.equals("0")) {
            logError("updateContact attempted with 0 rawID");
            return null;
        }
        homePhone = nullIfSkip(homePhone);
        workPhone = nullIfSkip(workPhone);
        mobilePhone = nullIfSkip(mobilePhone);
        email = nullIfSkip(email);
        address = nullIfSkip(address);
        city = nullIfSkip(city);
        state = nullIfSkip(state);
        zip = nullIfSkip(zip);
        country = nullIfSkip(country);
        company = nullIfSkip(company);
        department = nullIfSkip(department);
        nickname = nullIfSkip(nickname);
        im = nullIfSkip(im);
        specialdate = nullIfSkip(specialdate);

        ContentProviderResult[] results = null;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        if (name != null) {
            // Matches every name row of this raw contact, with no type filter.
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype=? ",
                            new String[] { rawID, StructuredName.CONTENT_ITEM_TYPE })
                    .withValue(StructuredName.DISPLAY_NAME, name).build());
        }

        // data2 holds the phone type, so only rows of type mobile change. If several mobile rows
        // exist, all of them receive the same number.
        if (mobilePhone != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // MOBILE
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Phone.CONTENT_ITEM_TYPE, Integer.toString(Phone.TYPE_MOBILE) })
                    .withValue(Phone.NUMBER, mobilePhone).build());
        }

        if (homePhone != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // HOME
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Phone.CONTENT_ITEM_TYPE, Integer.toString(Phone.TYPE_HOME) })
                    .withValue(Phone.NUMBER, homePhone).build());
        }

        if (workPhone != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Phone.CONTENT_ITEM_TYPE, Integer.toString(Phone.TYPE_WORK) })
                    .withValue(Phone.NUMBER, workPhone).build());
        }

        if (email != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // EMAIL
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Email.CONTENT_ITEM_TYPE, Integer.toString(Email.TYPE_WORK) })
                    .withValue(Email.DATA, email).build());
        }

        // addressType is compared as a string against data2. Parts that are null are written as
        // null, so an update that passes only a city also empties the street, region, postcode and
        // country.
        if (address != null || city != null || state != null || zip != null
                || country != null) {// ADDRESS
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, StructuredPostal.CONTENT_ITEM_TYPE, addressType })
                    .withValue(StructuredPostal.STREET, address)
                    .withValue(StructuredPostal.CITY, city)
                    .withValue(StructuredPostal.REGION, state)
                    .withValue(StructuredPostal.POSTCODE, zip)
                    .withValue(StructuredPostal.COUNTRY, country)
                    .build());
        }

        // Company and department both select the TYPE_WORK Organization rows, so each one updates
        // its own column on all of those rows.
        if (company != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // COMPANY
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Organization.CONTENT_ITEM_TYPE, Integer.toString(Organization.TYPE_WORK) })
                    .withValue(Organization.COMPANY, company).build());
        }

        if (department != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Organization.CONTENT_ITEM_TYPE, Integer.toString(Organization.TYPE_WORK) })
                    .withValue(Organization.TITLE, department).build());
        }

        if (nickname != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // NICKNAME
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Nickname.CONTENT_ITEM_TYPE, Integer.toString(Nickname.TYPE_DEFAULT) })
                    .withValue(Nickname.DATA, nickname).build());
        }

        // Selects on type (data2), label (data3), protocol (data5) and custom protocol (data6).
        // Only IM rows stored with TYPE_CUSTOM and the Twitter label and protocol are changed.
        if (im != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // IM
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=? AND data3=? AND data5=? AND data6=?",
                            new String[] { rawID, Im.CONTENT_ITEM_TYPE, Integer.toString(Im.TYPE_CUSTOM), IM_PROTOCOL,
                                    Integer.toString(Im.PROTOCOL_CUSTOM), IM_PROTOCOL })
                    .withValue(Im.DATA, im).build());
        }

        // Only birthday rows change, which is why keepOwnEvents leaves birthdays out of the
        // restore whenever a date is given.
        if (specialdate != null) {
            operationList.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI) // SPECIAL DATE
                    .withSelection("raw_contact_id = ? AND mimetype=?  AND data2=?",
                            new String[] { rawID, Event.CONTENT_ITEM_TYPE, Integer.toString(Event.TYPE_BIRTHDAY) })
                    .withValue(Event.DATA, specialdate).build());
        }

        String origcontactid = getContactIDForRawContact(rawID);

        // Read before applyBatch so that the event rows are captured as they were before the
        // update.
        ArrayList<String[]> origEvents = keepOwnEvents(getContactEvents(origcontactid, -1), rawID, specialdate);

        try {
            results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

            // Write the events the contact had before the batch back
            restoreContactEvents(rawID, origEvents);

        } catch (Exception e) {
            // Logs the failure and the exception message; the caller only sees null.
            logError("Update error");
            logError(e.getLocalizedMessage());
            results = null;
        }
        return results;
    }
    
    /**
     * Inserts a new raw contact under the first "com.google" account, with one data row per
     * non-null field plus a group membership row when a group can be found. It returns the URI of
     * the raw contact, or null.
     */
    public Uri createContact(String name, String homePhone, String workPhone, String mobilePhone, String email, String address,
            String city, String state, String zip, String country, String company, 
    				String department, String nickname, String im, String specialDate) {

        Uri resultUri = null;
        
        // With no "com.google" account known, nothing is written.
        if (accounts.size() == 0) return null;

        homePhone = nullIfSkip(homePhone);
        workPhone = nullIfSkip(workPhone);
        mobilePhone = nullIfSkip(mobilePhone);
        email = nullIfSkip(email);
        address = nullIfSkip(address);
        city = nullIfSkip(city);
        state = nullIfSkip(state);
        zip = nullIfSkip(zip);
        country = nullIfSkip(country);
        company = nullIfSkip(company);
        department = nullIfSkip(department);
        nickname = nullIfSkip(nickname);
        im = nullIfSkip(im);
        specialDate = nullIfSkip(specialDate);
        
        // Always the first account in list order, even when several "com.google" accounts exist.
        AccountTypeEntry accountToUse = (AccountTypeEntry) accounts.get(0);    

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // This insert must stay at index 0, because every later row takes its RAW_CONTACT_ID from
        // result 0 through withValueBackReference.
        operationList.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                		accountToUse.getType())
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                		accountToUse.getName()).build());

        if (name != null) {
            operationList
                    .add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI) // DISPLAY_NAME
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME, name)
                            .build());
        }

        if (mobilePhone != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // PHONE
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, mobilePhone)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        }

        if (homePhone != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // PHONE
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, homePhone)
                    .withValue(Phone.TYPE, Phone.TYPE_HOME).build());             
        }

        if (workPhone != null) {
            operationList
                    .add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI) // PHONE
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, workPhone)
                            .withValue(Phone.TYPE, Phone.TYPE_WORK).build());
        }

        if (email != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // EMAIL
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK).build());
        }

        // Unlike addToContact, the address type here is always TYPE_HOME, whatever the caller's
        // intent.
        if (address != null || city != null || state != null || zip != null
                || country != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // ADDRESS
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.STREET, address)
                    .withValue(StructuredPostal.CITY, city)
                    .withValue(StructuredPostal.REGION, state)
                    .withValue(StructuredPostal.POSTCODE, zip)
                    .withValue(StructuredPostal.COUNTRY, country)
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME)
                    .build());
        }

        if (company != null) {
            operationList
                    .add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI) // COMPANY
                            .withValueBackReference(
                                    ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    Organization.CONTENT_ITEM_TYPE)
                            .withValue(Organization.COMPANY, company)
                            .withValue(Organization.TYPE,
                                    Organization.TYPE_WORK).build());
        }

        if (department != null) {
            operationList
            		.add(ContentProviderOperation
            				.newInsert(ContactsContract.Data.CONTENT_URI) // ORGANIZATION
            				.withValueBackReference(
            						ContactsContract.Data.RAW_CONTACT_ID, 0)
            				.withValue(ContactsContract.Data.MIMETYPE,
            						Organization.CONTENT_ITEM_TYPE)
            						.withValue(Organization.TITLE, department)
            				.withValue(Organization.TYPE,
            						Organization.TYPE_WORK).build());
        }

        if (nickname != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // NICKNAME
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.DATA, nickname)
                    .withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT)
                    .build());
        }

        // IM rows are typed TYPE_OTHER here and TYPE_CUSTOM in addToContact; getIMAccounts accepts
        // both types.
        if (im != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // IM
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Im.CONTENT_ITEM_TYPE)
                    .withValue(Im.DATA, im)
                    .withValue(Im.TYPE, Im.TYPE_OTHER)
                    .withValue(Im.LABEL, IM_PROTOCOL)
                    .withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM)
                    .withValue(Im.CUSTOM_PROTOCOL, IM_PROTOCOL)
                    .build());
        }

        if (specialDate != null) {
            operationList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI) // SPECIAL DATE
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            Event.CONTENT_ITEM_TYPE)
                    .withValue(Event.DATA, specialDate)
                    .withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
                    .build());
        }

        // getDataSource must not be null here, so the manager needs an activity or host owner.
        String groupToUse = getDataSource().getGroupId();
        
        if (groupToUse == null || groupToUse.equals("")) {
            // Without a selected group, the first row of the visible, non-deleted groups is used,
            // taking its first column as the group id.
            ArrayList<String[]> groups = getDataSource().queryGroups(null, null, "deleted=0 AND group_visible=1", null,
	                null);
            if (groups.size() > 0 && (groupToUse == null || groupToUse.equals(""))) {
                groupToUse = groups.get(0)[0];
            }        	
        }
        
        if (groupToUse != null && !groupToUse.equals("")) {

            try {
                // A group id that is not numeric throws, and the catch below then leaves out the
                // membership row without affecting the other rows.
                Integer groupID = Integer.parseInt(groupToUse);
                operationList.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI) // GROUP ID
                        .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupID)
                        .build());
            } catch (Exception e) {
                // ID is not valid, just don't add the membership row
            }
        }
        
        
        try {
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, operationList);
            // Result 0 belongs to the RawContacts insert, so the URI names the raw contact, not
            // the aggregated contact.
            resultUri = results[0].uri;

        } catch (Exception e) {
            resultUri = null;
        }

        return resultUri;
    }
    
    
	/**
	 * Looks up the aggregated contact by _ID, and returns "Unknown" when the row is missing or its
	 * display name is null.
	 */
	public String getDisplayNameForContact(String contactID) {
		ArrayList<String[]> dataCols;
		String[] cols = { ContactsContract.Contacts.DISPLAY_NAME};
		String[] selargs = { contactID };
		dataCols = queryContacts(ContactsContract.Contacts.CONTENT_URI,cols,ContactsContract.Contacts._ID + " = ? ", selargs, null);      
		if (dataCols.size() > 0) {
			if (dataCols.get(0)[0] != null) {
				return dataCols.get(0)[0];
			}
		}		
        return "Unknown";
	}

	/**
	 * Like getContactName and getName below, this returns the same as getDisplayNameForContact.
	 */
	public String getDisplayName(String contactID) {
		return getDisplayNameForContact(contactID);
	}

	public String getContactName(String contactID) {
		return getDisplayNameForContact(contactID);
	}

	public String getName(String contactID) {
		return getDisplayNameForContact(contactID);
	}

	
	/**
	 * Values are read by position, so the order of arg1 decides the indices callers read; for
	 * example, getContactEvents reads the raw id at index 4. A null sourceURI falls back to
	 * RawContacts or Data as described below.
	 */
	public  ArrayList<String[]> queryContacts(Uri sourceURI,String[] arg1,String whereClause,String[] args, String sortOrder) {		

		// Queries contact data and returns each row as a String[] of the requested columns;
		// rows in which every column is null are left out.
		// Without a where clause the rows are limited to the selected group, if any; without
		// both a where clause and columns, to rows that have a display name.
		
		String[] dcols = { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.RAW_CONTACT_ID,};
		// Used when the caller gives no columns and no filter ends up set; dcols is used instead
		// when a group or caller filter applies without columns.
		String[] defaultReturnColumns = { RawContacts.CONTACT_ID, Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
		
		ArrayList<String[]> returnValues = new ArrayList<String[]>();
		String[] returnColumns = defaultReturnColumns;
		Cursor cursor;
		String selection = whereClause;
		String groupID;
		
		// Applies only when no where clause was passed, a data source exists and its group id is
		// non-empty. getGroupId must not return null, because equals is called on its result.
		if (whereClause == null && getDataSource() != null && !(groupID = getDataSource().getGroupId()).equals("")) {
			// No WHERE Clause, but the user has selected a Group: add the group to the query to limit the returned contacts.
			selection = Data.MIMETYPE + " = '" +
	    			GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + " = '" + groupID + "'"
					+ " AND display_name IS NOT NULL AND TRIM(display_name) != ''";
		} 
		
		// Example: arg1 null, no clause and no group gives the RawContacts table, the three
		// default columns and the display-name filter. With a group selected, the same call gives
		// the Data table and dcols.
		if (arg1 == null) {
			if (selection == null) {
				if (sourceURI == null) sourceURI = ContactsContract.RawContacts.CONTENT_URI;
				selection = "display_name IS NOT NULL AND TRIM(display_name) != ''";
			} else {				
				returnColumns = dcols;
			}			
		} else {
			returnColumns = arg1;
		}
		
		// Reached with a null URI when a filter is set, so filtered queries default to the Data
		// table.
		if (sourceURI == null) {
			sourceURI = ContactsContract.Data.CONTENT_URI;
		}
		
		// vcols is number of columns returned in a row.  It should = number of columns specified in returnColumns
		int vcols = returnColumns.length;

		try {
			// Selection args are bound by the provider, while the group id above is placed into
			// the SQL text itself.
			cursor = context.getContentResolver().query(sourceURI,returnColumns,selection,args, sortOrder);			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String[] dest = new String[vcols];						
						boolean hasNulls = false;
						for (int i = 0; i < vcols; i++) {
							// Each column is read as a string, so numeric ids and types come back
							// as their decimal text, such as "2".
							dest[i] = cursor.getString(i);
							if (dest[i] != null) {								
								hasNulls = true;
							}
						}
						
							if (hasNulls) { // Block out all rows that have no data                                                                     
							returnValues.add(dest);
						}
					} while (cursor.moveToNext()) ;            		
				}
				cursor.close();
			}
		} catch (Exception e) {
			// Logs the selection and each argument, then returns whatever rows were collected
			// before the failure, which may be none.
			logError("Exception occured trying to get contact data for whereClause:" + selection);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					logError("arg:" + args[i]);
				}
			}
		}				
		
		return returnValues;
	}
	
    /**
     * Row indices: 0 date, 1 type, 2 display name, 3 contact id, 4 raw contact id, 5 type again
     * (Phone.TYPE is the same data2 column), 6 label in data3. keepOwnEvents and
     * restoreContactEvents rely on indices 0, 4, 5 and 6.
     */
    public ArrayList<String[]> getContactEvents(String contactID,int eventType) {
        ArrayList<String[]> cProjection = new ArrayList<String[]>();
        String[] eproj = { ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, Contacts.DISPLAY_NAME, Data.CONTACT_ID,
                Data.RAW_CONTACT_ID,   Phone.TYPE, ContactsContract.Data.DATA3};
        String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = '" +
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' ";
        String[] selargs = { contactID };
        // Any negative eventType, such as the -1 used by the callers here, returns events of every
        // type.
        if (eventType >= 0) {
            whereClause += "AND data2=? ";
            selargs = new String[2];
            selargs[0] = contactID;
            selargs[1] = Integer.toString(eventType);
        }
        
        cProjection = queryContacts(ContactsContract.Data.CONTENT_URI,eproj, whereClause, selargs, null);
        
        return cProjection;
    }

    /**
     * Keeps the events whose raw contact id (index 4) equals rawID, because events of other raw
     * contacts joined into the same contact must not be copied onto this one.
     */
    private ArrayList<String[]> keepOwnEvents(ArrayList<String[]> events, String rawID, String specialdate) {
        ArrayList<String[]> kept = new ArrayList<String[]>();
        for (String[] event : events) {
            if (!rawID.equals(event[4])) continue;
            // When a new date is being written, birthday rows (type at index 5) are dropped, so
            // the old birthday is not restored over the new one.
            if (specialdate != null && Integer.toString(Event.TYPE_BIRTHDAY).equals(event[5])) continue;
            kept.add(event);
        }
        return kept;
    }

    /**
     * Same result as getContactEvents.
     */
    public ArrayList<String[]> getEvents(String contactID, int eventType) {
        return getContactEvents(contactID, eventType);
    }

    
    /**
     * Writes each saved event back to the raw contact, updating by type (and by data3 label when
     * present) and inserting when no row matched. The parameter is used both as a selection
     * argument and as RAW_CONTACT_ID, so callers pass the raw contact ID; a non-numeric or empty
     * ID logs and returns without touching anything.
     */
    public void restoreContactEvents(String rawContactID, ArrayList<String[]> eventsToRestore) {
        // Parsed once, because the insert fallback needs a numeric RAW_CONTACT_ID while the update
        // selections take the original string.
        int rawID = 0;
        try {
            rawID = Integer.parseInt(rawContactID);
        } catch (Exception e) {
            logError("restoreEventsForID attempted with blank rawID");
            return;
        }
        
        for (String[] event: eventsToRestore) {
            // Each event gets its own batch, so a failure on one event is logged and the loop goes
            // on with the next.
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
            // A labelled event is matched on type and label, so two custom events of the same type
            // but with different labels stay apart.
            if (event[6] != null) {
                operationList
                    .add(ContentProviderOperation
                            .newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(
                                    ContactsContract.Data.RAW_CONTACT_ID
                                            + " = ? AND " + ContactsContract.Data.MIMETYPE
                                            + "=?  AND " + Event.TYPE + "=? AND " +
                                            ContactsContract.Data.DATA3 + "=?"

                                    , new String[] {
                                            rawContactID,
                                            Event.CONTENT_ITEM_TYPE, event[5], event[6] })
                            .withValue(Phone.NUMBER, event[0]).build());
            } else {
                // Without a label, every event of this type on the raw contact is matched and
                // receives this date.
                operationList
                .add(ContentProviderOperation
                        .newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID
                                        + " = ? AND " + ContactsContract.Data.MIMETYPE
                                        + "=?  AND " + Event.TYPE + "=?"

                                , new String[] {
                                        rawContactID,
                                        Event.CONTENT_ITEM_TYPE, event[5] })
                        .withValue(Phone.NUMBER, event[0]).build());

            }
            ContentProviderResult[] results = null;
            // Sums the rows the update changed, since a count of 0 means the row is gone and has
            // to be inserted.
            int totalcount = 0;
            
            try {
                results = context.getContentResolver().applyBatch(
                        ContactsContract.AUTHORITY,
                        operationList);
                
                if (results != null) {
                    for (int i = 0; i < results.length; i++) {
                        totalcount += results[i].count;
                    }
                }
                
                // Nothing was updated: insert the event instead
                if (totalcount == 0) {
                    // The insert keeps the saved type string in Event.TYPE and, when present, the
                    // label in data3, so a later restore matches the new row the same way.
                    ArrayList<ContentProviderOperation> insertRecords = new ArrayList<ContentProviderOperation>();
                    if (event[6] != null) {
                        insertRecords.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(
                                        ContactsContract.Data.RAW_CONTACT_ID,
                                        rawID)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Event.CONTENT_ITEM_TYPE)
                                        .withValue(Event.DATA1, event[0])
                                        .withValue(Event.TYPE, event[5])
                                        .withValue(ContactsContract.Data.DATA3, event[6])
                                        .build());
                    } else {
                        insertRecords.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValue(
                                        ContactsContract.Data.RAW_CONTACT_ID,
                                        rawID)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        Event.CONTENT_ITEM_TYPE)
                                        .withValue(Event.DATA1, event[0])
                                        .withValue(Event.TYPE, event[5])
                                        .build());
                    }
                    try {
                        context.getContentResolver().applyBatch(
                                ContactsContract.AUTHORITY,
                                insertRecords);
                    } catch (Exception f) {
                        logError("Add error");
                        logError(f.getLocalizedMessage());
                    }
                }
            } catch (Exception e) {
                // Failed updates are only logged; an event whose update throws is not inserted.
                logError("Update error");
                logError(e.getLocalizedMessage());
            }
        }        
        

    }
	
	// Get the phone numbers associated with the given ID, limited by the label (home, work, etc.)
	public ArrayList<String[]> getPhoneNumbers(String contactID, String secondaryType) {

		ArrayList<String[]> cProjection = new ArrayList<String[]>();
		// Row indices: 0 number, 1 type, 2 label. The label is filled in below when the provider
		// has none.
		String[] phoneProjection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL };
		// Rows with an empty number are excluded in the query, before any cleaning happens.
		String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
	                ContactsContract.Data.MIMETYPE + " = '" +
	                Phone.CONTENT_ITEM_TYPE + "' " + "AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " != ''";
        String[] selargs = { contactID };
        // Query the database
        cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, phoneProjection, whereClause, selargs, null);
        // The key joins the cleaned number with the raw type code, so the same number stored twice
        // with the same type is returned once, but under two types it is returned twice.
        Vector<String> numInTemplate = new Vector<String>(); // Keeps track of the number:type pairs already returned
        ArrayList<String[]> adjProjection = new ArrayList<String[]>();
        boolean tryagain = true;

        while (tryagain) {
	        for (int i = 0; i < cProjection.size(); i++) {
	        	String inNumber[] = cProjection.get(i);
	        	// The array is changed in place, so the cleaned number is what callers receive.
	        	inNumber[0] = TextUtil.cleanNumber(inNumber[0]);
	        	if (numInTemplate.indexOf(inNumber[0] +":"+ inNumber[1]) < 0) {
		        	if ((inNumber[2] == null || inNumber[2].equals("")) && inNumber[1] != null) {
		        		try {
		        			// Example: type "2" gives index 1, "mobile". Type "0" gives index -1
		        			// and type "20" is out of range; both throw, are caught and end up as
		        			// "Unlabled".
		        			inNumber[2] = PHONE_TYPE_LABELS[Integer.parseInt(inNumber[1]) - 1];
		        		} catch (Exception e) {
		        			// Unknown type: the number stays unlabeled
		        		}
		        	}
		        	if (inNumber[2] == null || inNumber[2].equals("")) {
		        		inNumber[2] = "Unlabled";
		        	}
		        	
		    		String secondTypeToUse = inNumber[2];        		    	
		    		// secondaryType must not be null. Both "" and "all" return every number, and
		    		// any other value is compared case-insensitively with the label.
		    		if (secondaryType.equals("") || secondaryType.equals("all")) {
		    			adjProjection.add(inNumber);
		    			numInTemplate.add(inNumber[0] + ":" + inNumber[1]);
		    		} else if (secondaryType.toLowerCase().equals(secondTypeToUse.toLowerCase())) {
		    			adjProjection.add(inNumber);
		    			numInTemplate.add(inNumber[0] + ":" + inNumber[1]);
			    	} else if  (!secondaryType.equals("") && secondaryType.endsWith("%")){
			    		String wildtype = secondTypeToUse.toLowerCase();
			    		if (wildtype.startsWith(secondaryType.toLowerCase().substring(0, secondaryType.length() - 1))) {
			    			adjProjection.add(inNumber);
			    			numInTemplate.add(inNumber[0] + ":" + inNumber[1]);	
			    		}        		    		
		    		}
	        	}
	        }
            
            // With no match, "mobile%" retries as "cell%", and "cell%" retries as "google%". Any
            // other type, or a match found, ends the loop after one pass.
            if (adjProjection.size() == 0 && secondaryType.equals("mobile%")) {
            	secondaryType = "cell%";
            } else if (adjProjection.size() == 0 && secondaryType.equals("cell%")) {
            	secondaryType = "google%";
            } else {
            	tryagain = false;
            }
        }

		return adjProjection;
		
	}
	
	// Get the addresses associated with the given ID, limited by the address type
	
	public ArrayList<String[]> getAddresses(String contactID, String secondaryType) {
		ArrayList<String[]> cProjection = new ArrayList<String[]>();
		// Row indices: 0 PO box, 1 street, 2 city, 3 region, 4 postcode, 5 country, 6 type, 7 data
		// row id, 8 raw contact id.
		String[] emailProjection = { StructuredPostal.POBOX, StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION,
				StructuredPostal.POSTCODE, StructuredPostal.COUNTRY, StructuredPostal.TYPE,
				Data._ID, Data.RAW_CONTACT_ID };
		String whereClause = Data.CONTACT_ID + " = ? AND " +
                Data.MIMETYPE + " = '" +
               StructuredPostal.CONTENT_ITEM_TYPE + "' ";
        String[] selargs = { contactID };
        // Query the database
        cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, emailProjection, whereClause, selargs, null);        
        ArrayList<String[]> adjProjection = new ArrayList<String[]>();
        for (String[] inString: cProjection) {
        	boolean getRecord = true;
        	String secondTypeToUse = inString[6];        		    	
    		// As with phones, "" and "all" return every address.
    		if (secondaryType.equals("") || secondaryType.equals("all")) {
    			getRecord = true;
    		} else {
    			// An exact string compare against the type column, so callers pass codes such as
    			// "1" rather than names like "home".
    			getRecord = secondaryType.equals(secondTypeToUse);
    		}
        	if (getRecord) {
	        	adjProjection.add(inString);		        
	        }	
	    }
		return adjProjection;
	}

	/**
	 * Same result as getAddresses.
	 */
	public ArrayList<String[]> getContactAddresses(String contactID, String secondaryType) {
		return getAddresses(contactID, secondaryType);
	}

	

	   // Gets the nickname associated with the given ID
	
	public ArrayList<String[]> getNicknames(String contactID) {
		ArrayList<String[]> cProjection = new ArrayList<String[]>();
		// Row indices: 0 nickname, 1 type, 2 display name, 3 contact id, 4 raw contact id. Empty
		// nicknames are left out by the query.
		String[] emailProjection = { ContactsContract.CommonDataKinds.Nickname.DATA1, Nickname.TYPE,
				Contacts.DISPLAY_NAME, Data.CONTACT_ID, Data.RAW_CONTACT_ID };
		String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = '" +
               Nickname.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Nickname.DATA1 + " != ''";
        String[] selargs = { contactID };
        // Query the database
        cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, emailProjection, whereClause, selargs, null);
        
        return cProjection;
	}

	/**
	 * Records that the aggregated contact was contacted, which feeds the last_time_contacted order
	 * used by the phone and email searches.
	 */
	public void updateContactLastAccess(String contactID) {
		if (contactID.equals("")) {
			logError("updateContactLastAccess attempted with blank contactID");
			return;
		}
		if (contactID.equals("0")) {
			logError("updateContactLastAccess attempted with 0 contactID");
			return;
		}	

		// A non-numeric id other than "" or "0" throws NumberFormatException, because this call is
		// not wrapped in a try.
		long cID = Long.parseLong(contactID);
		Contacts.markAsContacted(context.getContentResolver(), cID);	
	}

	public void markContacted(String contactID) {
		updateContactLastAccess(contactID);
	}


	/**
	 * Applies a caller's where clause, narrowed to the selected group when one is set, and sorts
	 * the results by display name.
	 */
	public  ArrayList<String[]> queryContactsWithSelection(String selection, String[] args) {
		
		ArrayList<String[]> dataCols;
		String[] cols = null;
		Uri sourceURI = null;
		
		// First, handle the group selection where clause items
		
		String whereClause = selection;
		
		// With a group set, the clause is joined to a GroupMembership filter. cols and sourceURI
		// stay null, so queryContacts reads the Data table with dcols, and the caller's selection
		// must name columns found in Data.
		if (getDataSource() != null && !(getDataSource().getGroupId().equals(""))) {
			whereClause += " AND " + Data.MIMETYPE + " = '" +
	    			GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + " = '" + getDataSource().getGroupId() + "'";
		} else {
			// Without a group, the query runs on RawContacts with contact id, display name and row
			// id.
			cols = new String[3];
			cols[0] = RawContacts.CONTACT_ID;
			cols[1] = Contacts.DISPLAY_NAME;
			cols[2] = ContactsContract.Contacts._ID;
			sourceURI = ContactsContract.RawContacts.CONTENT_URI;
			if (selection == null) {
				// A null selection without a group becomes the display-name filter, so unnamed raw
				// contacts are skipped.
				whereClause =  "display_name IS NOT NULL AND TRIM(display_name) != ''";
			}
		}
		dataCols = queryContacts(sourceURI, cols, whereClause, args, Contacts.DISPLAY_NAME);

		return dataCols;
	}

	/**
	 * findContacts and the two-argument queryContacts both return the same as
	 * queryContactsWithSelection.
	 */
	public ArrayList<String[]> findContacts(String selection, String[] args) {
		return queryContactsWithSelection(selection, args);
	}

	public ArrayList<String[]> queryContacts(String selection, String[] args) {
		return queryContactsWithSelection(selection, args);
	}

	
	/**
	 * Deletes the aggregated contact through its lookup key. It returns true whenever the contact
	 * row was found, even if the delete then throws.
	 */
	public boolean deleteContact(String contactID) {
		boolean returnValue = false;
		String[] args = { contactID };
		ContentResolver cr = context.getContentResolver();
		
		Uri sourceURI = ContactsContract.Contacts.CONTENT_URI;
		    // Construct the query,
		Cursor curs = cr.query(sourceURI, null, ContactsContract.Contacts._ID + " = ? ", args, null);
		if (curs.moveToNext()) {
			returnValue = true;
			String lookupKey;
			
			try {
				lookupKey = curs.getString(curs.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
		        Uri uri = Uri.withAppendedPath(
		                        Contacts.CONTENT_LOOKUP_URI, 
		                        lookupKey);
		       // Deleting through the lookup URI removes the contact together with all of its raw
		       // contacts.
		       cr.delete(uri, null, null);
			} catch (Exception e) {
				// The contact could not be deleted
			}
		}
		
		curs.close();
		return returnValue;
	}

	/**
	 * Finds named contacts having a phone number that ends with inNumber, with the most recently
	 * contacted first.
	 */
	public  ArrayList<String[]> searchByPhone(String inNumber) {
		ArrayList<String[]> dataCols;
		String[] cols = null;
		Uri sourceURI = null;
			         
		cols = new String[3];
		cols[0] = RawContacts.CONTACT_ID;
		cols[1] = Contacts.DISPLAY_NAME;
		cols[2] = ContactsContract.Contacts._ID;
		sourceURI = ContactsContract.Data.CONTENT_URI;
		// Spaces, hyphens and parentheses are stripped from the stored number before comparing, so
		// "(555) 123-4567" is compared as "5551234567".
		String selection = "display_name IS NOT NULL AND TRIM(display_name) != '' AND " +
                Data.MIMETYPE + " = '" +
                Phone.CONTENT_ITEM_TYPE
                + "' AND REPLACE(REPLACE(REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ',''),'-',''),'(',''),')','') LIKE ?";
		// The "%" goes only in front, so the match is a suffix match: input "1234567" finds the
		// number above. The input itself is not stripped, so callers pass digits only.
		dataCols = queryContacts(sourceURI, cols, selection, new String[] { "%" + inNumber },  "last_time_contacted DESC");
		return dataCols;

	}

	/**
	 * findByNumber and findContactsByNumber both return the same as searchByPhone.
	 */
	public ArrayList<String[]> findByNumber(String inNumber) {
		return searchByPhone(inNumber);
	}

	public ArrayList<String[]> findContactsByNumber(String inNumber) {
		return searchByPhone(inNumber);
	}

	
    /**
     * Finds named contacts with an email address ending in inDomain, with the most recently
     * contacted first.
     */
    public  ArrayList<String[]> searchByEmail(String inDomain) {
        ArrayList<String[]> dataCols;
        String[] cols = null;
        Uri sourceURI = null;
                 
        cols = new String[3];
        cols[0] = RawContacts.CONTACT_ID;
        cols[1] = Contacts.DISPLAY_NAME;
        cols[2] = ContactsContract.Contacts._ID;
        sourceURI = ContactsContract.Data.CONTENT_URI;
        String selection = "display_name IS NOT NULL AND TRIM(display_name) != '' AND " +
                Data.MIMETYPE + " = '" +
                Email.CONTENT_ITEM_TYPE
                + "' AND " + Email.ADDRESS + " LIKE ?";
        // Only a leading "%" is added, so inDomain has to match the end of the address.
        dataCols = queryContacts(sourceURI, cols, selection, new String[] { "%" + inDomain },  "last_time_contacted DESC");
        return dataCols;

    }
	    


    /**
     * Finds the contact id through the raw contact's name row, and returns "" when that raw
     * contact has no StructuredName row.
     */
    public String getContactIDForRawContact(String rawContactID) {
        String contactID = "";

        String[] cols = { RawContacts.CONTACT_ID };
        String[] selargs = { rawContactID };
        ArrayList<String[]> dataCols = queryContacts(ContactsContract.Data.CONTENT_URI, cols, Data.RAW_CONTACT_ID + " = ? AND " +
                Data.MIMETYPE + " = '" +
                               StructuredName.CONTENT_ITEM_TYPE + "' ",  selargs, null);
        if (dataCols.size() > 0) {
            if (dataCols.get(0)[0] != null) {
                contactID = dataCols.get(0)[0];
            }
        }
        return contactID;
    }

    /**
     * Same result as getContactIDForRawContact.
     */
    public String getContactId(String rawContactID) {
        return getContactIDForRawContact(rawContactID);
    }

    
    /**
     * Returns the raw contact of the first name row the provider yields for this contact, or "".
     * When several raw contacts share a contact, provider order decides which one is returned.
     */
    public String getRawContactId(String contactID) {
        String rawContactID = "";

        String[] cols = { Data.RAW_CONTACT_ID };
        String[] selargs = { contactID };
        ArrayList<String[]> dataCols = queryContacts(ContactsContract.Data.CONTENT_URI, cols, Data.CONTACT_ID + " = ? AND " +
                Data.MIMETYPE + " = '" +
                               StructuredName.CONTENT_ITEM_TYPE + "' ",  selargs, null);
        if (dataCols.size() > 0) {
            if (dataCols.get(0)[0] != null) {
                rawContactID = dataCols.get(0)[0];
            }
        }
        return rawContactID;
    }

    /**
     * Called after a contact's rows were written: the provider may have joined the raw contact
     * into another aggregate, so the stored current contact is set to this contact with its
     * present raw contact id.
     */
    public void refreshContact(String contactID) {
        BulletProofDatabase pdb = dataDB();
        if (pdb == null || contactID == null || contactID.equals("")) return;
        pdb.saveState("SelectedContactID", contactID);
        // The raw id comes from getRawContactId and may be "" when the contact has no name row.
        pdb.saveState("SelectedRawContactID", getRawContactId(contactID));
    }

 // Retrieves the Twitter IM accounts of the contact.
 // returns data, type, display name, contact id, raw contact id, type, label, data4, protocol and custom protocol
    public ArrayList<String[]> getIMAccounts(String contactID) {
        ArrayList<String[]> cProjection = new ArrayList<String[]>();
        // Row indices: 0 handle, 1 type, 2 display name, 3 contact id, 4 raw contact id, 5 type
        // again, 6 label, 7 data4, 8 protocol, 9 custom protocol.
        String[] imProjection = { ContactsContract.CommonDataKinds.Im.DATA, Im.TYPE, Contacts.DISPLAY_NAME, Data.CONTACT_ID,
        		Data.RAW_CONTACT_ID, Im.TYPE, Im.LABEL, Data.DATA4, Im.PROTOCOL, Im.CUSTOM_PROTOCOL };
        // Accepts both TYPE_OTHER, written by createContact, and TYPE_CUSTOM, written by
        // addToContact, as long as the custom protocol is Twitter and the handle is not empty.
        String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
             ContactsContract.Data.MIMETYPE + " = '" +
            Im.CONTENT_ITEM_TYPE + "' AND " + Im.CUSTOM_PROTOCOL + " = '" + IM_PROTOCOL + "' AND (" + Im.TYPE + 
            		" = " + Im.TYPE_OTHER + " OR " +  Im.TYPE + " = " + Im.TYPE_CUSTOM +")" + " AND " + ContactsContract.CommonDataKinds.Im.DATA + " != ''";
		String[] selargs = { contactID };
		// Query the database

		cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, imProjection, whereClause, selargs, null);		
		return cProjection;

    }

    /**
     * Same result as getIMAccounts.
     */
    public ArrayList<String[]> getTwitterNames(String contactID) {
        return getIMAccounts(contactID);
    }


	/**
	 * Matches the trimmed display name exactly against inName as given; null or empty input
	 * returns an empty list without a query.
	 */
	public  ArrayList<String[]> findContactsByName(String inName) {
		if (inName == null ) return new ArrayList<String[]>();
		if (inName.equals("")) return new ArrayList<String[]>();	
		return queryContactsWithSelection("display_name IS NOT NULL AND TRIM(display_name) = ?", new String[] { inName });
	}
    	
    /**
     * Returns address, type, display name, data row id and raw contact id for each non-empty email
     * of the contact.
     */
    public  ArrayList<String[]> getEmails(String contactID) {

		ArrayList<String[]> cProjection = new ArrayList<String[]>();
		String[] emailProjection = { Email.ADDRESS, Email.TYPE, Contacts.DISPLAY_NAME, Data._ID, Data.RAW_CONTACT_ID };
		String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
				                ContactsContract.Data.MIMETYPE + " = '" +
				                Email.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Email.DATA + " != ''";
		String[] args = { contactID };
		// Query the database
		cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, emailProjection, whereClause, args, null);		
		return cProjection;
    
    }

    /**
     * Same result as getEmails.
     */
    public ArrayList<String[]> getEmailAddresses(String contactID) {
        return getEmails(contactID);
    }

    
 // Get the organizations associated with the given ID
    
    public ArrayList<String[]> getOrganizations(String contactID) {
        ArrayList<String[]> cProjection = new ArrayList<String[]>();
        String whereClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = '" +
                Organization.CONTENT_ITEM_TYPE + "' ";
        String[] selargs = { contactID };
        // Row indices: 0 data row id, 1 raw contact id, 2 company, 3 title. addToContact and
        // createContact write company and title as separate rows, so one of the two is often null.
        String[] cols = { Data._ID, Data.RAW_CONTACT_ID, Organization.COMPANY, Organization.TITLE };

        cProjection = queryContacts(ContactsContract.Data.CONTENT_URI, cols, whereClause, selargs, null);

        ArrayList<String[]> adjProjection = new ArrayList<String[]>();
        // Copies the row references into a new list; the String arrays themselves are shared with
        // the query result.
        for (String[] instring: cProjection) {
            adjProjection.add(instring);    
        }
        return adjProjection;
    }

    
    /**
     * Created on the first dataDB call of a bare-context manager and reused for the life of this
     * instance.
     */
    private BulletProofDatabase fallbackSettings; 
    
    /**
     * Chooses the preference store by owner: the activity's db, else the static
     * BackgroundService.database, else a private database.
     */
    private BulletProofDatabase dataDB() {
        if (activity != null) {
            return activity.db;
        } else if (service != null) {
        	return BackgroundService.database;
        }
        
        // Neither an activity nor a service: use a database of our own
        
        if (fallbackSettings == null) {
        	fallbackSettings = new BulletProofDatabase(context);
        }

        return fallbackSettings;

    }
    
    
    /**
     * With no owner set, messages are dropped; since each constructor sets at most one owner, each
     * message goes to one log at most.
     */
    public void logError(String line) {
        if (activity != null) {
            activity.logMessage(line);
        }
        if (service != null) {
        	service.logMessage(line);
        }
    }
    
}

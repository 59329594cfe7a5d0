/*
 * Robolectric tests that drive the whole app through AppDriver for calls, contacts, contact
 * groups, pet names, general commands and incoming calls. Each test calls start(), which stores
 * the user's first name, loads three contacts into the contacts provider (two of them named Bob),
 * starts the app and drains the greeting speech and start-up Intents. The tests then speak
 * commands with say, tap or swipe screen lines, and check what was spoken, shown or launched. The
 * assertions rely on spoken() and intents() returning only what came since the previous read, so
 * each read also clears them. The rows helpers check what the app wrote by querying the provider
 * directly.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls, contacts, contact groups, pet names and general commands by voice, and incoming calls
 * each run from the start with three contacts, two of them sharing a first name.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsContactsJobsTest {

    /**
     * Contacts provider tables: names() reads display names from CONTACTS, while groupsOf() and
     * the phone check query DATA rows filtered by their mimetype.
     */
    static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");
    static final Uri DATA = Uri.parse("content://com.android.contacts/data");

    /** The app started, its greeting and start-up Intents already taken. */
    private static AppDriver start() {
        // The first name is stored before the app starts, so start-up already finds a user name in
        // the database.
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        // Each contact string holds name, phones, email and group, separated by "|". Phones are
        // separated by commas and may carry a "type:" prefix. For example, Carol's
        // "home:555-444-5555" is dialled as tel:5554445555 and shown as "Home: (555) 444-5555".
        AppDriver d = new AppDriver().withContacts("account owner@gmail.com",
                "Bob Smith|mobile:555-123-4567,work:555-999-0000|bob@example.com|Friends",
                "Bob Jones|555-222-3333||Family",
                "Carol White|home:555-444-5555|carol@example.com").start();
        // Draining the greeting and start-up Intents here means each test's first read holds only
        // the results of its own commands.
        d.spoken();
        d.intents();
        return d;
    }

    /**
     * Joins the tel: URIs of ACTION_CALL Intents with spaces and drops every other Intent. An
     * empty string therefore means no call was placed since the last read.
     */
    private static String calls(AppDriver d) {
        StringBuilder out = new StringBuilder();
        for (Intent intent : d.intents()) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) out.append(intent.getData()).append(' ');
        }
        return out.toString().trim();
    }

    /** The provider's rows for a query, each as its columns joined by "|". */
    private static List<String> rows(AppDriver d, Uri uri, String[] columns, String selection) {
        List<String> out = new ArrayList<>();
        // Rows are sorted by _id, so they come back in insertion order. After Carol is deleted,
        // names() is [Bob Smith, Bob Jones]. No selection args are passed, so any values must be
        // written inline in the selection.
        Cursor c = d.app.getContentResolver().query(uri, columns, selection, null, "_id");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            // Columns are joined with "|". Reading data1 and data2 of Dave's phone row gives
            // "5551112222|1".
            for (int i = 0; i < columns.length; i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            out.add(row.toString());
        }
        c.close();
        return out;
    }

    private static List<String> names(AppDriver d) {
        return rows(d, CONTACTS, new String[] { "display_name" }, null);
    }

    /**
     * Returns the group ids (data1) of a contact's membership rows as strings, to compare with
     * ContactsFile.groupId.
     */
    private static List<String> groupsOf(AppDriver d, String name) {
        return rows(d, DATA, new String[] { "data1" },
                "mimetype = 'vnd.android.cursor.item/group_membership' AND display_name = '" + name + "'");
    }

    // ---------------------------------------------------------------- calls

    @Test
    public void callsAContactAfterTheConfirmation() {
        AppDriver d = start();
        d.say("call carol white");
        // The question names the phone type, and nothing is dialled until the answer.
        assertEquals(Arrays.asList("Do you want me to call Carol White, home?"), d.spoken());
        assertEquals("", calls(d));
        d.say("yes");
        assertEquals(Arrays.asList("Dialing Carol White, home."), d.spoken());
        assertEquals("tel:5554445555", calls(d));
    }

    @Test
    public void sharedFirstNameOffersBothThenTheWorkPhoneIsUsed() {
        AppDriver d = start();
        d.say("call bob");
        // "bob" matches two contacts, so the app asks which one and lists both.
        assertEquals(Arrays.asList("Which bob do you want to call?"), d.spoken());
        assertTrue(d.screen().containsAll(Arrays.asList("Bob Jones", "Bob Smith")));
        // Answering with the full name and a phone type picks the work number.
        d.say("call bob smith on his work phone");
        assertEquals(Arrays.asList("Do you want me to call Bob Smith, work?"), d.spoken());
        d.say("yes");
        assertEquals("tel:5559990000", calls(d));
    }

    @Test
    public void theAnsweredPhoneTypeIsDialledAndTheNextCallIsANewRequest() {
        AppDriver d = start();
        d.say("call bob smith");
        // Bob Smith has two numbers and no default, so the type is asked. The number is dialled
        // right after the answer, with no yes/no step.
        assertEquals(Arrays.asList("Which number should I call, mobile or work?"), d.spoken());
        d.say("work");
        assertEquals("tel:5559990000", calls(d));
        // The finished call leaves no pending state, so this is handled as a new request.
        d.say("call carol");
        assertTrue(d.spoken().contains("Do you want me to call Carol White, home?"));
    }

    @Test
    public void dialsASpokenNumber() {
        AppDriver d = start();
        // Digits spoken in groups are joined into one number, both in the question and in the URI.
        d.say("dial 555 123 9999");
        assertEquals(Arrays.asList("Do you want me to dial 5551239999?"), d.spoken());
        d.say("yes");
        assertEquals("tel:5551239999", calls(d));
    }

    @Test
    public void callRulesNoCancelsAndConfirmCallsOffDialsAtOnce() {
        AppDriver d = start();
        d.say("call carol white");
        d.say("no");
        assertEquals(Arrays.asList("Do you want me to call Carol White, home?", "OK, I won't make the call."), d.spoken());
        assertEquals("", calls(d));
        // With ConfirmCalls off, the same request dials at once.
        d.setting("ConfirmCalls", "Off");
        d.say("call carol white");
        assertEquals(Arrays.asList("Dialing Carol White, home."), d.spoken());
        assertEquals("tel:5554445555", calls(d));
    }

    // ---------------------------------------------------------------- contacts

    @Test
    public void findsAContactByPartOfTheName() {
        AppDriver d = start();
        d.say("find contact named carol");
        List<String> screen = d.screen();
        // A part of the name is enough, and the last screen line is the only match.
        assertEquals("Carol White", screen.get(screen.size() - 1));
        assertFalse(screen.contains("Bob Smith"));
    }

    @Test
    public void showsAContactsDetails() {
        AppDriver d = start();
        d.say("show bob smith");
        // Numbers are shown formatted as (555) 123-4567 and labelled by type.
        assertTrue(d.screen().containsAll(Arrays.asList("Name: Bob Smith", "Mobile: (555) 123-4567",
                "Work: (555) 999-0000", "Email: bob@example.com", "Group: Friends")));
    }

    @Test
    public void createsAContactByPrompts() {
        AppDriver d = start();
        // The prompts are answered in order: first name, last name and phone. Each recognised name
        // is tapped to pick its spelling, "done" ends the entry and "yes" confirms.
        d.say("add a new contact");
        d.say("dave");
        d.tap("Dave");
        d.say("brown");
        d.tap("Brown");
        d.say("555 111 2222");
        d.say("done");
        d.say("yes");
        assertTrue(d.spoken().contains("Shall I add Dave to your contacts?"));
        assertTrue(names(d).contains("Dave Brown"));
        // A number given without a type is saved with data2 1, which is TYPE_HOME in
        // ContactsContract.
        assertEquals(Arrays.asList("5551112222|1"), rows(d, DATA, new String[] { "data1", "data2" },
                "mimetype = 'vnd.android.cursor.item/phone_v2' AND display_name = 'Dave Brown'"));
    }

    // A contact created with a first name only, done before the last name, is saved under the first name alone.
    @Test
    public void createsAContactWithAFirstNameOnly() {
        AppDriver d = start();
        d.say("add a new contact");
        d.say("dave");
        d.tap("Dave");
        d.say("done");
        d.say("yes");
        // The names list is the failure message.
        assertTrue(names(d).toString(), names(d).contains("Dave"));
    }

    @Test
    public void changesOneFieldOfAContact() {
        AppDriver d = start();
        // A one-sentence change is applied without a confirmation question.
        d.say("change carol white's home phone to 555 777 8888");
        assertEquals(Arrays.asList("I updated Carol White."), d.spoken());
        d.say("show carol white");
        assertTrue(d.screen().contains("Home: (555) 777-8888"));
    }

    @Test
    public void makesAContactAPriorityAndASwipeIgnoresOne() {
        AppDriver d = start();
        d.say("make carol white a priority contact");
        assertEquals(Arrays.asList("Carol White is now a priority contact."), d.spoken());
        d.say("list my contacts");
        // A swipe on a contact list row marks it ignored, shown beside the priority mark.
        d.swipe("Bob Jones");
        assertTrue(d.screen().containsAll(Arrays.asList("Carol White (priority)", "Bob Jones (ignored)")));
    }

    @Test
    public void aSwipeRightMakesTheDefaultPhoneThatCallsUse() {
        AppDriver d = start();
        d.say("show bob smith");
        // A right swipe on the Work line makes it the default. Calls then use it and skip the
        // "which number" question asked without a default.
        d.swipeRight("Work");
        assertTrue(d.screen().contains("Work: (555) 999-0000 (default)"));
        // Drains the speech from the swipe, so the next read holds only the call question.
        d.spoken();
        d.say("call bob smith");
        assertEquals(Arrays.asList("Do you want me to call Bob Smith, work?"), d.spoken());
    }

    @Test
    public void deletesAContactAfterTheConfirmationOnly() {
        AppDriver d = start();
        d.say("delete contact carol white");
        // "no" keeps the contact, and the provider still holds it.
        d.say("no");
        assertEquals(Arrays.asList("Are you sure you want to remove Carol White from your contacts?", "OK, I'll keep Carol White."), d.spoken());
        assertTrue(names(d).contains("Carol White"));
        d.say("delete contact carol white");
        d.say("yes");
        assertEquals(Arrays.asList("Are you sure you want to remove Carol White from your contacts?",
                "I removed Carol White from your contacts."), d.spoken());
        assertEquals(Arrays.asList("Bob Smith", "Bob Jones"), names(d));
    }

    @Test
    public void refreshingTheContactGrammarLearnsANewContact() {
        AppDriver d = start();
        // Writes the contact straight into the provider, so the app only learns the name after the
        // refresh.
        com.mellano.standin.ContactsFile.add(d.app, "Erin Gray|555-333-4444");
        d.say("refresh my contacts");
        assertEquals(Arrays.asList("I'm refreshing your contact list."), d.spoken());
        // Waits for the refresh work to finish before speaking the new name.
        d.settle();
        d.say("call erin gray");
        // A number stored without a type is offered as mobile.
        assertEquals(Arrays.asList("Do you want me to call Erin Gray, mobile?"), d.spoken());
    }

    // ---------------------------------------------------------------- groups

    @Test
    public void listsGroupsAndTheirMembers() {
        AppDriver d = start();
        d.say("what groups do i have");
        assertTrue(d.screen().containsAll(Arrays.asList("Family", "Friends")));
        d.say("who is in the friends group");
        List<String> screen = d.screen();
        // The second-to-last line is a heading naming the group, and the last line is its only
        // member.
        assertTrue(screen.get(screen.size() - 2).endsWith(" the Friends group."));
        assertEquals("Bob Smith", screen.get(screen.size() - 1));
    }

    @Test
    public void addsAndRemovesAContactInAGroup() {
        AppDriver d = start();
        // The Friends group id is read first, so membership rows can be matched by id.
        String friends = String.valueOf(com.mellano.standin.ContactsFile.groupId(d.app.getContentResolver(), "Friends"));
        d.say("add carol white to the friends group");
        assertTrue(d.spoken().get(0).endsWith(" the Friends group."));
        assertEquals(Arrays.asList(friends), groupsOf(d, "Carol White"));
        d.say("remove carol white from the friends group");
        assertTrue(d.spoken().get(0).endsWith(" the Friends group."));
        assertEquals(Arrays.asList(), groupsOf(d, "Carol White"));
    }

    @Test
    public void createsAndDeletesAGroup() {
        AppDriver d = start();
        d.say("create a new group called work");
        d.say("yes");
        assertTrue(rows(d, Uri.parse("content://com.android.contacts/groups"), new String[] { "title" }, null).contains("Work"));
        d.say("delete the work group");
        // Speech was not drained after the creation, so its question and answer are items 0 and 1,
        // and the delete question is item 2.
        assertEquals("Are you sure you want to delete the work group?", d.spoken().get(2));
        d.say("yes");
        // Only the first two group rows are compared, sorted, so their stored order does not
        // matter.
        assertEquals(Arrays.asList("Family", "Friends"), rows(d, Uri.parse("content://com.android.contacts/groups"), new String[] { "title" }, null).subList(0, 2).stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertFalse(rows(d, Uri.parse("content://com.android.contacts/groups"), new String[] { "title" }, null).contains("Work"));
    }

    @Test
    public void theDefaultGroupLimitsTheContactList() {
        AppDriver d = start();
        d.say("set my default group");
        // Tapping a group in the list makes it the default.
        d.tap("Friends");
        assertTrue(d.screen().contains("Friends (default)"));
        d.say("list my contacts");
        List<String> screen = d.screen();
        // With Friends as the default, the list ends with its heading and Bob Smith only.
        assertEquals(Arrays.asList("Here are your contacts.", "Bob Smith"), screen.subList(screen.size() - 2, screen.size()));
    }

    // ---------------------------------------------------------------- pet names and general commands

    @Test
    public void addsAPetNameAndASwipeSetsItsWeight() {
        AppDriver d = start();
        d.say("show my pet names");
        d.tap("Add a new pet name");
        d.say("sweetie");
        // A new pet name starts at low weight, and a swipe raises it to high.
        d.tap("sweetie");
        assertTrue(d.screen().contains("sweetie (low)"));
        d.swipe("sweetie");
        assertTrue(d.screen().contains("sweetie (high)"));
        // The database lists each pet name with its weight in parentheses.
        assertEquals(Arrays.asList("sweetie (high)"), d.activity.db.getPetNames());
    }

    @Test
    public void generalCommandsClipboardWhatsNewShareAndSelect() {
        AppDriver d = start();
        ClipboardManager clipboard = (ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is set directly, and the app reads its text aloud unchanged.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "meet at noon"));
        d.say("read my clipboard");
        assertEquals(Arrays.asList("meet at noon"), d.spoken());
        d.say("what's new");
        assertTrue(d.screen().contains("Saving places and location reminders (NEW)"));
        d.say("list my contacts");
        // Drains the Intents from listing, so the chooser is the first Intent read.
        d.intents();
        d.say("share this list");
        assertEquals(Intent.ACTION_CHOOSER, d.intents().get(0).getAction());
        d.say("list my contacts");
        // Selecting an entry by its number opens that contact's details.
        d.say("select number two");
        assertTrue(d.screen().contains("Name: Bob Smith"));
    }

    // ---------------------------------------------------------------- incoming calls

    @Test
    public void aRingingCallFromAContactIsAnnouncedByName() {
        AppDriver d = start();
        d.setting("InboundCalls", "Speak");
        d.callFrom("555-444-5555");
        assertEquals("Incoming call from Carol White", d.spoken().get(0));
    }

    @Test
    public void incomingCallRulesIgnoreDisplayUnknownNumberAndPause() {
        AppDriver d = start();
        d.callFrom("555-444-5555");
        // With the default incoming-call rule, a ringing call from a contact speaks nothing.
        assertEquals(Arrays.asList(), d.spoken());
        d.callEnded();
        d.setting("InboundCalls", "Display");
        // The number with +1 and spaces still matches Bob Smith's 555-123-4567.
        d.callFrom("+1 555 123 4567");
        assertTrue(d.screen().contains("Incoming call from Bob Smith"));
        d.callAnswered();
        // Answering the call sets the static pausedForCall flag on ActivityMain.
        assertTrue(ActivityMain.pausedForCall);
        d.callEnded();
        d.setting("InboundCalls", "Speak");
        d.callFrom("555 000 1111");
        // A number that matches no contact is spoken digit by digit.
        assertTrue(d.spoken().get(0).startsWith("Incoming call from 5 5 5"));
    }
}

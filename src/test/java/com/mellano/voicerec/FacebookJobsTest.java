/*
 * Runs the Facebook jobs through AppDriver against a seeded set of records: the user, two friends,
 * a group, a page and one friend's post. start() writes the first name, FacebookEnabled and any
 * extra settings into the database before the app starts, optionally signs in, then drains speech.
 * said() keeps adding new app and service speech to heard, so endsWith checks test the latest
 * utterance while contains checks test everything heard so far in the test. awaitSaid moves the
 * job engine's clock for background checks, and stop() in @After shuts the driver down.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Facebook by voice: posts, the news feed read aloud, likes and comments, friends,
 * groups and pages, birthdays; each run from the start against the Facebook stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {

    private AppDriver d;
    /**
     * Grows across said() calls and is never cleared; JUnit makes a new instance per test, so each
     * test starts empty.
     */
    private final List<String> heard = new ArrayList<>();

    /** The app with the stand-in's data, a user with a first name and Facebook on; settings as key, value pairs. */
    private AppDriver start(boolean signIn, String... settings) {
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        db.saveState("FacebookEnabled", "Yes");
        // Settings come in key, value pairs; an odd count makes settings[i + 1] throw.
        for (int i = 0; i < settings.length; i += 2) db.saveState(settings[i], settings[i + 1]);
        // The friend with birthday_date=today drives the birthday test, and the one post, ten
        // minutes old, is what the feed checks find.
        d = new AppDriver().withFacebook(
                "me|uid=100|name=Ann Lee|sex=female",
                "friend|uid=101|name=Bob Smith|sex=male|birthday_date=today|email=bob@example.com",
                "friend|uid=102|name=Carol White|sex=female|birthday_date=03/04/1985",
                "group|gid=201|name=Hill Walkers",
                "page|page_id=301|name=Joe's Pizza|type=RESTAURANT",
                "post|post_id=101_1|actor_id=101|message=Made it to the top of the hill!|minutes=10").start();
        // Left unsigned only by the last test, which checks that nothing is posted.
        if (signIn) d.facebookSignIn();
        d.spoken();
        d.serviceSpoken();
        return d;
    }

    @After
    public void stop() {
        if (d != null) d.stop();
    }

    /** Everything spoken so far (app and service), joined. */
    private String said() {
        heard.addAll(d.spoken());
        heard.addAll(d.serviceSpoken());
        return String.join(" | ", heard);
    }

    /** Lets the job engine's clock move on, a minute at a time, until the words are spoken. */
    private void awaitSaid(String words) {
        // Advances at most 30 job-clock minutes, then asserts with everything heard as the
        // message, so a timeout shows what was said instead.
        for (int i = 0; i < 30 && !said().contains(words); i++) d.waitMinutes(1);
        assertTrue(said(), said().contains(words));
    }

    @Test
    public void aStatusIsPostedAfterTheConfirmation() {
        // With ConfirmFacebooks on, the app reads the post back and asks before posting.
        start(true, "ConfirmFacebooks", "On");
        d.say("post on facebook heading home");
        assertTrue(said(), said().endsWith("Shall I post it?"));
        assertEquals(0, d.facebookActivity().size());
        d.say("yes");
        assertTrue(said(), said().endsWith("Posting your Facebook status update."));
        // The post goes out on another thread; this polls up to 20 settles for it to reach the
        // server.
        for (int i = 0; i < 20 && d.facebook.activity().isEmpty(); i++) d.settle();
        assertEquals("[post 100_1: heading home]", d.facebookActivity().toString());
    }

    @Test
    public void aFeedPostIsReadAfterTheCheckAndLikedThenCommented() {
        start(true);
        d.say("check facebook");
        // the check asks the server on a thread of its own
        awaitSaid("You have 1 new Facebook post.");
        awaitSaid("Would you like to comment on it or like it?");
        assertTrue(said(), said().contains("Bob Smith posted on Facebook | Made it to the top of the hill!"));
        d.say("like it");
        assertTrue(said(), said().endsWith("OK, I'll like it."));
        d.say("comment on it saying well done");
        // Both the like and the comment target the seeded post, recorded in the order they
        // happened.
        assertEquals("[like 101_1, comment on 101_1: well done]", d.facebookActivity().toString());
        d.say("replay the last facebook post");
        assertTrue(said(), said().endsWith("Here is the last Facebook post, from Bob Smith. | Made it to the top of the hill!"));
    }

    @Test
    public void theFeedIsCheckedOnItsIntervalWhenActive() {
        // Active checking with a 5-minute interval and a window of 00:00 to 23:59 lets the
        // scheduled check find the post without a spoken command.
        start(true, "FacebookActive", "Yes", "FacebookMessages", "SpeakPrompt", "FacebookFeedInterval", "5 minutes",
                "FacebookCheckAfter", "00:00", "FacebookCheckUntil", "23:59");
        awaitSaid("Made it to the top of the hill!");
    }

    @Test
    public void friendsAreListedAndOneIsShown() {
        start(true);
        // The friends' names come into the grammars a moment after the sign-in.
        for (int i = 0; i < 100 && d.activity.findCommandId("show bob smith", false) != 10036; i++) d.settle();
        d.say("show my facebook friends");
        List<String> shown = d.screen();
        assertTrue(shown.toString(), shown.containsAll(List.of("Here are your friends.", "Bob Smith", "Carol White")));
        d.say("show bob smith");
        assertTrue(d.screen().toString(), d.screen().contains("Email: bob@example.com"));
    }

    @Test
    public void aFriendIsOpenedIgnoredAndPostedTo() {
        start(true);
        for (int i = 0; i < 100 && d.activity.findCommandId("show bob smith", false) != 10036; i++) d.settle();
        d.say("show bob smith's facebook wall");
        assertTrue(said(), said().endsWith("Here is Bob Smith's wall."));
        List<String> opened = new ArrayList<>();
        for (android.content.Intent intent : d.intents()) opened.add(intent.getDataString());
        // Opening the wall launches an intent whose data is the friend's profile page for uid 101.
        assertTrue(opened.toString(), opened.contains("http://www.facebook.com/profile.php?id=101"));
        d.say("show my facebook friends");
        d.swipe("Carol White");
        assertTrue(d.screen().toString(), d.screen().contains("Carol White (ignored)"));
        // Ignoring a friend stores their uid in a colon-delimited list.
        assertEquals(":102:", d.activity.db.getState("IgnoredFacebookFriends"));
        // A right swipe on a friend starts a post to that friend's wall, and the typed text
        // becomes the post.
        d.swipeRight("Bob Smith");
        d.type("see you soon");
        for (int i = 0; i < 20 && d.facebook.activity().isEmpty(); i++) d.settle();
        assertEquals("[post 100_1 on 101's wall: see you soon]", d.facebookActivity().toString());
    }

    @Test
    public void groupsAndPagesAreListedAndSearched() {
        start(true);
        d.say("list my facebook groups");
        assertTrue(d.screen().toString(), d.screen().contains("Hill Walkers"));
        d.say("show my facebook pages containing pizza");
        assertTrue(d.screen().toString(), d.screen().contains("Joe's Pizza"));
        d.say("show my facebook pages containing sushi");
        assertTrue(said(), said().endsWith("I didn't find any facebook pages containing sushi."));
    }

    @Test
    public void aBirthdayTodayIsAnnouncedAndTheWallPostSent() {
        start(true, "FacebookBirthdayAnnounce", "Yes");
        // The date change triggers the birthday check, which finds the friend whose birthday_date
        // is today.
        d.dateChanged();
        awaitSaid("It's Bob Smith's Birthday today. Would you like to wish him a Happy Birthday?");
        d.say("yes");
        assertTrue(said(), said().endsWith("What would you like to write on Bob Smith's wall?"));
        d.type("happy birthday bob");
        for (int i = 0; i < 20 && d.facebook.activity().isEmpty(); i++) d.settle();
        assertEquals("[post 100_1 on 101's wall: happy birthday bob]", d.facebookActivity().toString());
    }

    @Test
    public void withoutSignInNothingIsPostedAndTheAppIsOffered() {
        start(false);
        d.say("post on facebook heading home");
        // Without sign-in the app sends the user to the official app, offers the download, and
        // posts nothing.
        assertTrue(said(), said().endsWith("To use Facebook, log in with the official Facebook app. You can download it here."));
        assertTrue(d.screen().toString(), d.screen().contains("Download the offical Facebook app"));
        assertEquals(0, d.facebookActivity().size());
    }
}

package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Twitter by voice against the Twitter API stand-in: tweets posted, friends' tweets read and retweeted, friends listed. */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

    private AppDriver d;

    /** The app of a user (Ann) who follows Bob and Carol on the stand-in; twitter.txt lines, then settings as key, value pairs. */
    private AppDriver start(String[] twitter, String... settings) {
        // Settings are saved to the database before the driver starts the app. They come as key,
        // value pairs, so an odd count throws on the missing value.
        BulletProofDatabase db = new BulletProofDatabase(RuntimeEnvironment.getApplication());
        db.setFirstName("Ann");
        for (int i = 0; i < settings.length; i += 2) db.saveState(settings[i], settings[i + 1]);
        // The account and friend lines go in first, then the test's own lines in a second
        // withTwitter call. The sign-in test passes none and signs in through the browser instead.
        d = new AppDriver().withTwitter("me|ann_b|Ann Brown", "friend|bob_smith|Bob Smith|Cyclist|Portland|Pacific Time (US & Canada)",
                "friend|carol_w|Carol White|Writes about trains|Leeds|London").withTwitter(twitter).start();
        // The return value of spoken() is discarded here; assertions look only at what the test
        // brings about afterwards.
        d.spoken();
        return d;
    }

    @After
    public void stop() {
        // Stopping in @After runs whether or not the test's assertions passed.
        if (d != null) d.stop();
    }

    /** What the app spoke until it says the words (up to the seconds given). */
    private String saidUntil(String words, int seconds) {
        // Starts from what was said so far, then settles up to four times per second allowed,
        // appending each said() after " | " until the words appear. With 10 seconds that is at
        // most 40 settles. The whole text is returned even when the words never came, so a failing
        // assertion prints it.
        StringBuilder all = new StringBuilder(d.said());
        for (int i = 0; i < seconds * 4 && !all.toString().contains(words); i++) {
            d.settle();
            all.append(" | ").append(d.said());
        }
        return all.toString();
    }

    @Test
    public void signInRunsThroughTheBrowserAndItsCallback() {
        // TwitterEnabled is on but no lines are seeded, so the app must go through the browser
        // sign-in first.
        start(new String[0], "TwitterEnabled", "Yes");
        d.twitterLogin();
        boolean page = false;
        // Any started Intent whose data holds an authenticate URL carrying a request token counts
        // as the sign-in page.
        for (android.content.Intent i : d.intents()) page |= String.valueOf(i.getData()).contains("/oauth/authenticate?oauth_token=");
        assertTrue(page);
        d.browserSignIn();
        assertEquals(List.of("signed in @ann_b"), d.twitter.news());
        d.say("tweet signed in at last");
        String said = saidUntil("Your Tweet has been posted.", 10);
        assertTrue(said, said.contains("Your Tweet has been posted."));
        assertEquals(List.of("signed in at last"), d.twitter.posted());
    }

    @Test
    public void tweetIsPostedAfterConfirmation() {
        // With ConfirmTwitters on, the tweet waits for a yes, and nothing is posted before it.
        start(new String[] { "signed in" }, "ConfirmTwitters", "On");
        d.say("tweet hello from the car");
        assertTrue(d.said().contains("Shall I post your Tweet?"));
        assertTrue(d.twitter.posted().isEmpty());
        d.say("yes");
        String said = saidUntil("Your Tweet has been posted.", 10);
        assertTrue(said, said.contains("Your Tweet has been posted."));
        assertEquals(List.of("hello from the car"), d.twitter.posted());
    }

    @Test
    public void dictatedHashTagBecomesOneCapitalisedTag() {
        start(new String[] { "signed in" });
        d.say("send a tweet");
        // The spoken "hash" words around "road trip" must become one tag with each word
        // capitalised.
        d.say("hash road trip hash heading out now");
        String said = saidUntil("#RoadTrip heading out now.", 10);
        assertTrue(said, said.contains("#RoadTrip heading out now."));
        d.say("done");
        saidUntil("Your Tweet has been posted.", 10);
        assertEquals(List.of("#RoadTrip heading out now"), d.twitter.posted());
    }

    @Test
    public void friendsTweetIsReadAfterTheCheckAndRetweeted() {
        start(new String[] { "signed in", "tweet|bob_smith|Riding to the coast this weekend|3" });
        d.say("check twitter");
        assertTrue(saidUntil("You have 1 new tweet.", 10).contains("You have 1 new tweet."));
        // The tweet is read only after a simulated minute passes, so the clock is moved on before
        // waiting for the prompt.
        d.waitMinutes(1);
        String said = saidUntil("Would you like to reply or retweet?", 10);
        assertTrue(said, said.contains("New tweet from Bob Smith @bob_smith | Riding to the coast this weekend"));
        d.say("retweet");
        said = saidUntil("Retweeted.", 10);
        assertTrue(said, said.contains("Retweeted."));
        assertEquals(List.of("RT @bob_smith: Riding to the coast this weekend"), d.twitter.posted());
    }

    @Test
    public void aHeldTweetIsReadOnReleaseAndTheNextOneAfterIt() {
        start(new String[] { "signed in", "tweet|bob_smith|Riding to the coast this weekend|3", "tweet|carol_w|New timetable out today|5" });
        d.say("check twitter");
        d.waitMinutes(1);
        saidUntil("Would you like to reply or retweet?", 10);
        // After the hold and the release, the same held tweet must be read first; only once it is
        // declined with "no" does Carol's follow.
        d.say("hold");
        d.say("release twitter messages");
        d.waitMinutes(1);
        assertTrue(saidUntil("Would you like to reply or retweet?", 10).contains("Riding to the coast this weekend"));
        d.say("no");
        d.waitMinutes(1);
        String said = saidUntil("New timetable out today", 10);
        assertTrue(said, said.contains("New tweet from Carol White @carol_w | New timetable out today"));
    }

    @Test
    public void replyToTheTweetReadIsDictatedAndPosted() {
        start(new String[] { "signed in", "tweet|bob_smith|Riding to the coast this weekend|3" });
        d.say("check twitter");
        d.waitMinutes(1);
        saidUntil("Would you like to reply or retweet?", 10);
        d.say("reply");
        assertTrue(saidUntil("What would you like the Reply to say?", 5).contains("What would you like the Reply to say?"));
        d.say("sounds great");
        d.say("done");
        for (int i = 0; i < 40 && d.twitter.posted().isEmpty(); i++) d.settle();
        assertEquals(List.of("@bob_smith sounds great"), d.twitter.posted());
        assertEquals(List.of("posted @ann_b: @bob_smith sounds great (in reply to 1001)"), d.twitter.news());
    }

    @Test
    public void directedTweetAndAFriendsDetails() {
        start(new String[] { "signed in", "tweet|bob_smith|Riding to the coast this weekend|3" });
        d.say("tweet to bob saying see you at the coast");
        for (int i = 0; i < 40 && d.twitter.posted().isEmpty(); i++) d.settle();
        assertEquals(List.of("@bob_smith see you at the coast"), d.twitter.posted());
        // The friend's details page must show the screen name, location and latest status as rows.
        d.say("show me bob smith");
        List<String> screen = d.screen();
        assertTrue(screen.toString(), screen.contains("Screen Name : bob_smith") && screen.contains("Current location : Portland")
                && screen.contains("Status : Riding to the coast this weekend"));
    }

    @Test
    public void lastTweetIsReplayedAndItsRowSwipedLeftRetweetsIt() {
        start(new String[] { "signed in", "tweet|carol_w|New timetable out today #trains|20" });
        d.say("check twitter");
        d.waitMinutes(1);
        saidUntil("Would you like to reply or retweet?", 10);
        d.say("no");
        d.say("replay the last tweet");
        String said = d.said();
        assertTrue(said, said.contains("The last tweet was from Carol White @carol_w | New timetable out today #trains"));
        assertTrue(d.screen().contains("Carol White @carol_w: New timetable out today #trains"));
        // A swipe on the row showing the tweet retweets it, which the next loop waits to see
        // posted.
        d.swipe("New timetable out today");
        for (int i = 0; i < 40 && d.twitter.posted().isEmpty(); i++) d.settle();
        assertEquals(List.of("RT @carol_w: New timetable out today #trains"), d.twitter.posted());
    }

    @Test
    public void friendsNewTweetComesByTheStreamAndIsRead() {
        start(new String[] { "signed in", "tweet|carol_w|Good morning|600", "tweet|bob_smith|Hello|600" }, "TwitterActive", "Yes", "TwitterMessages", "SpeakPrompt", "TwitterCheckAfter", "00:00", "TwitterCheckUntil", "23:59");
        for (int i = 0; i < 100 && d.twitter.streams() == 0; i++) d.settle();
        d.tweetFrom("carol_w", "The 8:15 is running late");
        d.waitMinutes(1);
        String said = saidUntil("Would you like to reply or retweet?", 10);
        assertTrue(said, said.contains("New tweet from Carol White @carol_w | The 8:15 is running late"));
    }

    @Test
    public void streamTurnedOnInTheSettingsReadsTheNextTweet() {
        start(new String[] { "signed in", "tweet|carol_w|Good morning|600" });
        // These are the same settings as the test above, but changed while the app runs, with
        // TwitterActive applied last.
        for (String[] kv : new String[][] { { "TwitterCheckAfter", "00:00" }, { "TwitterCheckUntil", "23:59" }, { "TwitterMessages", "SpeakPrompt" }, { "TwitterActive", "Yes" } })
            d.setting(kv[0], kv[1]);
        for (int i = 0; i < 100 && d.twitter.streams() == 0; i++) d.settle();
        d.tweetFrom("carol_w", "The 8:15 is running late");
        d.waitMinutes(1);
        assertTrue(saidUntil("The 8:15 is running late", 10).contains("New tweet from Carol White @carol_w"));
    }

    @Test
    public void tweetReadFromTheFeedHasARowTappedToHearItAndSwipedToRetweet() {
        start(new String[] { "signed in", "tweet|carol_w|New timetable out today #trains|20" });
        d.say("check twitter");
        d.waitMinutes(1);
        saidUntil("Would you like to reply or retweet?", 10);
        d.say("no");
        d.swipe("New timetable out today");
        for (int i = 0; i < 40 && d.twitter.posted().isEmpty(); i++) d.settle();
        assertEquals(List.of("RT @carol_w: New timetable out today #trains"), d.twitter.posted());
        // A tap on the same row reads the tweet out again.
        d.tap("New timetable out today");
        assertTrue(d.said().contains("New tweet from Carol White @carol_w. New timetable out today #trains"));
    }

    @Test
    public void twitterFriendsAreListed() {
        start(new String[] { "signed in", "tweet|bob_smith|Riding to the coast|3", "tweet|carol_w|New timetable out|30" });
        // Listing friends both speaks a line and shows one row per friend, as name then handle.
        d.say("show my twitter friends");
        String said = d.said();
        assertTrue(said, said.contains("your Twitter friends"));
        List<String> screen = d.screen();
        assertTrue(screen.toString(), screen.contains("Bob Smith @bob_smith") && screen.contains("Carol White @carol_w"));
    }
}

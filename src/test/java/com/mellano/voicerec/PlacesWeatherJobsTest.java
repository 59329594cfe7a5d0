/*
 * Runs weather, saved places, location reminders, maps, local business search and spoken questions
 * through the app's start path. The driver's d.weather, d.places and d.answers take pipe-separated
 * rows and record the requests they get, and d.location sets the device position. Replies come
 * from worker threads, so the helpers keep reading speech or screen rows for up to 15 seconds
 * while settling the driver. Started activities are read back from d.intents() by action, to check
 * the URIs handed to maps, the dialler and the browser.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Weather, saved places and location reminders, maps, business search and questions, each through
 * the start path with the web services' stand-ins (weather, CityGrid places, True Knowledge).
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesWeatherJobsTest {

    /**
     * Start of a weather row: place name, then latitude,longitude. Tests append the period, the
     * conditions and the values.
     */
    private static final String LONDON = "London, United Kingdom|51.51,-0.13|";

    /**
     * Sets a first name before start and drains the greeting, so tests begin with no speech
     * pending.
     */
    private static AppDriver start() {
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        AppDriver d = new AppDriver().start();
        d.spoken();
        return d;
    }

    /** What the app speaks until it says something holding the text (its worker threads answer late). */
    private static List<String> awaitSpoken(AppDriver d, String text) {
        // Gathers everything spoken, since each spoken() call returns only new speech. It returns
        // as soon as one utterance holds the text, or everything heard after 15 seconds.
        List<String> all = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            all.addAll(d.spoken());
            for (String s : all) if (s.contains(text)) return all;
            d.settle();
        }
        return all;
    }

    private static void assertSpoken(AppDriver d, String text) {
        List<String> spoken = awaitSpoken(d, text);
        // The list is the failure message, so a miss shows what was said.
        assertTrue(spoken.toString(), spoken.stream().anyMatch(s -> s.contains(text)));
    }

    private static Intent started(AppDriver d, String action) {
        // Gives the first started intent with the action, or null. Tests drain intents()
        // beforehand when an earlier intent with the same action must not match.
        for (Intent i : d.intents()) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void weatherHereSpeaksConditionsAndTheForecastAnswersRainTomorrow() {
        AppDriver d = start();
        // The row's temperature is Celsius and is spoken in Fahrenheit: 12 × 9/5 + 32 = 53.6, said
        // as 54.
        d.weather.add(LONDON + "now|Partly cloudy|temp=12 wind=11 dir=WSW humidity=71");
        d.weather.add(LONDON + "today|Partly cloudy|low=8 high=14 wind=15 dir=SW precip=0.2");
        d.weather.add(LONDON + "tomorrow|Light rain|low=6 high=11 wind=20 dir=SW precip=7.5");
        d.location(51.51, -0.13, "London");
        d.say("what's the weather");
        String said = awaitSpoken(d, "The current conditions for London at ").toString();
        assertTrue(said, said.contains(" are partly cloudy with a temperature of 54 degrees and humidity of 71 percent."));
        // The request asks by the device's coordinates for two days of forecast.
        assertTrue(d.weather.requests.get(0).contains("q=51.51,-0.13&format=xml&num_of_days=2"));
        d.say("will it rain tomorrow");
        // Tomorrow's row says light rain, so the rain question is answered yes and the sunny one
        // no. Either phrasing of each is accepted.
        assertSpokenOneOf(d, "It looks like rain tomorrow, so take an umbrella.", "Yes, rain is expected tomorrow.");
        d.say("will it be sunny tomorrow");
        assertSpokenOneOf(d, "It doesn't look sunny tomorrow.", "No sunshine is expected tomorrow.");
    }

    @Test
    public void weatherForANamedPlaceGivesOneValueAndAnUnknownPlaceIsSaid() {
        AppDriver d = start();
        // 18 is said as 64 degrees (18 × 9/5 + 32 = 64.4). A place with no row is named in the
        // apology.
        d.weather.add("Paris, France|48.86,2.35|now|Sunny|temp=18 wind=5 dir=S humidity=50");
        d.say("what's the temperature in paris");
        assertSpoken(d, "The temperature in Paris is 64 degrees");
        d.say("what's the humidity in atlantis");
        assertSpoken(d, "Sorry, I couldn't get the weather for atlantis");
        // without a network the request is not sent
        int sent = d.weather.requests.size();
        // With no active network the app refuses before sending, so the request count stays the
        // same.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) d.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        d.say("what's the temperature in paris");
        assertSpoken(d, "Sorry, I need an internet connection for that");
        assertEquals(sent, d.weather.requests.size());
    }

    @Test
    public void aSavedPlaceIsNamedAndItsLeaveReminderFiresWhenTheDeviceMovesAway() {
        AppDriver d = start();
        d.location(51.51, -0.13, "London");
        // Saving the current place waits for a position fix; the 16-second pause lets that search
        // end before the name is asked.
        d.say("remember this place");
        assertSpoken(d, "finding our position");
        d.pause(16);
        assertSpoken(d, "What do you want to call this location?");
        d.say("work");
        d.tap("work");
        assertSpoken(d, "I've saved the location");
        d.say("remind me to call mum when I leave work");
        assertSpoken(d, "when you leave work , I'll remind you: call mum");
        // While the device stays at the place, three minutes of checks give no reminder. A move of
        // 0.02 degrees north, about 2 km, then counts as leaving.
        d.waitMinutes(3);
        d.pause(1);
        assertTrue(d.spoken().stream().noneMatch(s -> s.contains("reminding")));
        d.location(51.53, -0.13, null);
        d.waitMinutes(3);
        assertSpoken(d, "we recently left work, I am reminding you to call mum");
    }

    // a leave reminder with a delay is still spoken when its timer goes off after the app's process was restarted
    @Test
    public void aDelayedLeaveReminderFiresAfterTheProcessRestarts() {
        // The place is written straight to the location database so the test starts with it saved.
        new LocationDatabase(RuntimeEnvironment.getApplication()).addLocation("work", "", null, "51.51", "-0.13");
        AppDriver d = start();
        d.location(51.51, -0.13, "London");
        d.say("remind me to call mum 10 minutes after I leave work");
        d.waitMinutes(3);
        d.location(51.53, -0.13, null);
        d.waitMinutes(3);
        // Leaving alone speaks nothing yet, because of the reminder's delay.
        assertTrue(d.spoken().stream().noneMatch(s -> s.contains("reminding")));
        LocationCheckReceiver.reminders.clear(); // the cached reminders went with the old process
        // Ten more minutes lets the delay, counted from leaving, run out. The reminder must then
        // come from what was stored.
        d.waitMinutes(10);
        assertSpoken(d, "I am reminding you to call mum");
    }

    @Test
    public void anArrivalReminderIsSpokenAsTheDeviceComesToThePlace() {
        new LocationDatabase(RuntimeEnvironment.getApplication()).addLocation("work", "", null, "51.51", "-0.13");
        AppDriver d = start();
        // The device starts about 3 km north of the place. Later fixes come nearer in steps, and
        // the last one is the place itself.
        d.location(51.54, -0.13, null);
        d.say("remind me to call mum when I get to work");
        // the checks see the device coming nearer, then at the place
        d.waitMinutes(5);
        d.location(51.525, -0.13, null);
        d.waitMinutes(5);
        d.location(51.515, -0.13, null);
        d.location(51.51, -0.13, null);
        // The reminder must already have been spoken by the time the last fix is set, ending with
        // the place and the task.
        List<String> spoken = d.spoken();
        assertTrue(spoken.toString(), spoken.stream().anyMatch(s -> s.endsWith("it looks like we are at work, I am reminding you to call mum")));
    }

    @Test
    public void aPlacePickedOnTheMapIsNamedListedAndShown() {
        AppDriver d = start();
        d.say("add a new location");
        assertSpoken(d, "Say the address one part at a time");
        d.say("12 dean street");
        d.say("london");
        d.say("done");
        assertSpoken(d, "Looking for 12 dean street, london on the map.");
        // Tapping the map picks the point. The naming question must follow, and the other app's
        // name must never be spoken.
        d.mapTap(51.5136, -0.1318);
        List<String> picked = awaitSpoken(d, "What do you want to call this location?");
        picked.addAll(d.spoken());
        assertTrue(picked.toString(), picked.contains("What do you want to call this location?") && !picked.toString().contains("Tasker"));
        d.say("gym");
        d.tap("gym");
        assertSpoken(d, "I've saved the location");
        d.say("show my saved places");
        assertSpoken(d, "Here are your saved locations.");
        // Drains earlier intents so the view intent found below is the tapped place's. Its geo URI
        // carries the picked point to six decimals.
        d.intents();
        d.tap("gym");
        assertSpoken(d, "Displaying gym");
        assertEquals("geo:0,0?q=loc:51.513603,-0.131793", started(d, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void aSwipedLocationReminderAndSavedPlaceAreDeleted() {
        // Swiping a reminder, and then a saved place, deletes each, and both lists are then said
        // to be empty.
        new LocationDatabase(RuntimeEnvironment.getApplication()).addLocation("work", "", null, "51.51", "-0.13");
        AppDriver d = start();
        d.say("remind me to call mum when I leave work");
        d.say("show my location reminders");
        d.swipe("call mum");
        assertSpoken(d, "The reminder for work has been deleted.");
        d.say("show my saved places");
        d.swipe("work");
        assertSpoken(d, "work has been deleted.");
        d.say("show my location reminders");
        assertSpoken(d, "You don't have any location reminders.");
        d.say("show my saved places");
        assertSpoken(d, "You don't have any saved locations yet.");
    }

    @Test
    public void directionsToASavedPlaceStartTheMapsIntent() {
        new LocationDatabase(RuntimeEnvironment.getApplication()).addLocation("work", "", null, "51.51", "-0.13");
        AppDriver d = start();
        d.location(51.53, -0.12, null);
        d.say("directions to work");
        assertSpoken(d, "Getting directions to work");
        Intent maps = started(d, Intent.ACTION_VIEW);
        // Directions use the current fix as the start and the saved place's coordinates as the
        // destination.
        assertEquals("http://maps.google.com/maps?&saddr=51.53,-0.12&daddr=loc:51.51,-0.13", maps.getDataString());
    }

    // a map of a named place is loaded while the device has no location fix
    @Test
    public void aMapOfANamedPlaceLoadsWithoutALocationFix() {
        // No location is set, yet a named place still opens a maps query by its name.
        AppDriver d = start();
        d.say("show me a map");
        assertSpoken(d, "Which place do you want to see on the map?");
        d.say("london");
        d.say("done");
        assertSpoken(d, "Loading a map of");
        assertEquals("http://maps.google.com/maps?&q=london", started(d, Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void pizzaNearMeListsTheNearestPlacesAndACallIsDialledAfterConfirmation() {
        AppDriver d = start();
        // Rows are name, categories, latitude,longitude, phone and address. The tea house is not
        // pizza and the last entry is far away, so only the two nearby pizza places are listed,
        // the nearer first.
        d.places.add("Mario's Pizza|pizza, italian|51.512,-0.131|020 7946 0101|12 Dean St, London");
        d.places.add("Pizza Roma|pizza|51.515,-0.140|020 7946 0202|3 Oxford St, London");
        d.places.add("Tea House|cafe|51.511,-0.130|020 7946 0303|1 Tea Lane, London");
        d.places.add("Napoli Pizza|pizza|48.86,2.35|01 42 00 00 00|5 Rue de Rivoli, Paris");
        d.location(51.51, -0.13, "London");
        d.say("find pizza near me");
        assertSpoken(d, "Here is what I found for pizza");
        String rows = d.screen().toString();
        assertTrue(rows, rows.indexOf("Mario's Pizza") > 0 && rows.indexOf("Pizza Roma") > rows.indexOf("Mario's Pizza"));
        assertTrue(rows, !rows.contains("Tea House") && !rows.contains("Napoli"));
        d.say("call mario's pizza");
        assertSpoken(d, "Do you want me to call Mario's Pizza?");
        // No call starts before the yes. The dialled URI keeps only the digits.
        assertEquals(null, started(d, Intent.ACTION_CALL));
        d.say("yes");
        assertSpoken(d, "Dialing Mario's Pizza");
        d.settle();
        assertEquals("tel:02079460101", started(d, Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void aFoundPlaceOpensToItsReviewsAndItsButtonsCallMapNavigateToAndOpenItsPage() {
        AppDriver d = start();
        // The longer row adds website, description, a rating and hours. A 'review' row attaches a
        // review to the named place.
        d.places.add("Mario's Pizza|pizza|51.512,-0.131|020 7946 0101|12 Dean St, London|http://marios.example/|Wood-fired since 1980|8|Mon-Sun 11:00-23:00");
        d.places.add("review|Mario's Pizza|9|Best crust in town|Ann B|2026-11-02|Thin, crisp and hot.");
        d.location(51.51, -0.13, "London");
        d.say("find pizza near me");
        assertSpoken(d, "Here is what I found for pizza");
        // rowButton taps a row's button and returns the buttons then shown. Opening details shows
        // five actions and renames itself 'Hide details'.
        assertEquals("[Hide details, Call, Map, Navigate, Share, Website]", d.rowButton("Mario's Pizza", "Details").toString());
        // The review's rating of 9 is shown halved as 4.5 stars, followed by the title, the author
        // with the date, and the text.
        assertShown(d, "4.5 stars Best crust in town\nAnn B 2026-11-02\nThin, crisp and hot.");
        d.intents();
        d.rowButton("Mario's Pizza", "Call");
        assertSpoken(d, "Dialing Mario's Pizza");
        assertEquals("tel:02079460101", started(d, Intent.ACTION_CALL).getDataString());
        String[][] views = { { "Map", "Showing Mario's Pizza on the map", "geo:0,0?q=loc:51.512,-0.131" },
                { "Navigate", "Navigating to Mario's Pizza", "google.navigation:q=51.512,-0.131" },
                { "Website", "Opening the website", "http://marios.example/" } };
        // Each view button speaks its line and starts a view intent with its own URI.
        for (String[] view : views) {
            d.rowButton("Mario's Pizza", view[0]);
            assertSpoken(d, view[1]);
            assertEquals(view[2], started(d, Intent.ACTION_VIEW).getDataString());
        }
        assertEquals("[Details]", d.rowButton("Mario's Pizza", "Hide details").toString());
        d.stop();
    }

    @Test
    public void aFoundPlaceIsSharedByTextWithTheContactNamedNext() {
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        AppDriver d = new AppDriver().withContacts("Bob Smith|555-123-4567").start();
        // Settles up to 100 rounds, until the text command for the seeded contact resolves to the
        // id the test expects.
        for (int i = 0; i < 100 && d.activity.findCommandId("text Bob Smith", false) != 10011; i++) d.settle();
        d.places.add("Pizza Roma|pizza|51.515,-0.140|020 7946 0202|3 Oxford St, London");
        d.location(51.51, -0.13, "London");
        d.say("find pizza near me");
        assertSpoken(d, "Here is what I found for pizza");
        d.rowButton("Pizza Roma", "Details");
        d.rowButton("Pizza Roma", "Share");
        assertSpoken(d, "Who do you want to send the location to?");
        d.say("bob");
        d.say("done");
        assertSpoken(d, "What's the message for Bob Smith?");
        d.say("meet me here");
        d.say("done");
        assertSpoken(d, "Your text message has been sent to Bob Smith.");
        // The last text sent goes to the contact's number without separators and holds the place
        // name and a maps link with its coordinates.
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = org.robolectric.Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234567", sent.getDestinationAddress());
        assertTrue(sent.getText(), sent.getText().contains("Pizza Roma") && sent.getText().contains("http://maps.google.com/maps?q=loc:51.515,-0.14"));
        d.stop();
    }

    /** Waits until a row of the screen holds the text (a mode's worker thread fills it late). */
    private static void assertShown(AppDriver d, String text) {
        // Settles until a row holds the text or 15 seconds pass, then asserts with all rows as the
        // message.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && d.screen().stream().noneMatch(s -> s.contains(text))) d.settle();
        assertTrue(d.screen().toString(), d.screen().stream().anyMatch(s -> s.contains(text)));
    }

    @Test
    public void aQuestionGetsTheServicesAnswerAndAnUnknownOneIsSaidSo() {
        AppDriver d = start();
        d.answers.add("what is the capital of france|The capital of France is Paris.");
        d.say("what is the capital of france");
        assertSpoken(d, "The capital of France is Paris.");
        // The question is sent URL-encoded, with spaces as plus signs.
        assertTrue(d.answers.requests.get(0).contains("question=what+is+the+capital+of+france"));
        d.say("why is the sky green");
        // A question with no answer row gets one of the lines of the AskTKQuestion response asset.
        assertSpokenOneOf(d, lines("Conversation/AskTKQuestion.resp"));
    }

    @Test
    public void chitChatAnswersFromTheConversationResponses() {
        AppDriver d = start();
        d.say("who are you");
        assertSpokenOneOf(d, "I'm Eva, your personal assistant.", "My name is Eva. Ask me to send a text, make a call or answer a question.");
        d.say("tell me a joke");
        assertSpokenOneOf(d, lines("Conversation/Joke.resp"));
    }

    private static String[] lines(String asset) {
        // Reads the asset as UTF-8 and splits it at newlines, along with the whitespace around
        // them, so each entry is one allowed reply and blank lines add none.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim().split("\\s*\n\\s*");
        } catch (java.io.IOException e) {
            // An unreadable asset fails the test with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static void assertSpokenOneOf(AppDriver d, String... texts) {
        List<String> all = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            all.addAll(d.spoken());
            // Whole trimmed utterances are compared, not substrings, so a reply must be exactly
            // one of the allowed lines.
            for (String s : all) for (String t : texts) if (s.trim().equals(t.trim())) return;
            d.settle();
        }
        // Reached after 15 seconds without a match; the message lists everything heard and the
        // allowed lines.
        throw new AssertionError(all + " holds none of " + java.util.Arrays.toString(texts));
    }
}

/*
 * Robolectric tests for home control through the hub AppDriver provides (d.hub), the car screen
 * and its buttons, NFC tags, motion and proximity sensors, the home-screen widget and the home
 * button. start() takes an AppDriver that may already be set up with music or apps, stores the
 * user's first name and starts it. Switching runs on another thread, so hubSays polls the hub
 * until the device reaches a state. addWithHub answers the hub questions that come before any
 * device or zone details. said() drains the spoken lines on each call, so every check sees only
 * speech since the previous read.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Insteon home control, the car screen, the home-screen widget and the home button. */
@RunWith(RobolectricTestRunner.class)
public class CarHomeJobsTest {

    /**
     * The driver is passed in already configured, because withMusic and withApps must come before
     * start.
     */
    private static AppDriver start(AppDriver driver) {
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        return driver.start();
    }

    /** The switching runs on the mode's own thread: waits for the hub to hear it, then for the answer. */
    private static void hubSays(AppDriver d, String device, String state) {
        // Polls for up to 10 seconds, settling the app between checks, until the hub reports the
        // state. The assert after the loop reports a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!state.equals(d.hub.state(device)) && System.currentTimeMillis() < end) d.settle();
        assertEquals(state, d.hub.state(device));
        // One more settle lets the app speak its answer after the hub has switched.
        d.settle();
    }

    private static void said(AppDriver d, String text) {
        // Reading also drains the spoken lines, so anything said before this point is not checked
        // again. The full list is the failure message.
        List<String> spoken = d.spoken();
        assertTrue(spoken.toString(), spoken.contains(text));
    }

    /** The user asks to add something; answers the hub's questions: this machine, the stand-in's port, no user. Returns the port. */
    private static String addWithHub(AppDriver d, String request) {
        d.say(request);
        said(d, "What is the IP address of your Insteon hub?");
        // The hub is reached on this machine at the port d.hub reports. Each spoken value is
        // tapped to confirm the recognised text.
        d.say("127.0.0.1");
        d.tap("127.0.0.1");
        String port = String.valueOf(d.hub.port());
        d.say(port);
        d.tap(port);
        said(d, "What is the user name of the hub? Leave it empty if it has none.");
        // An empty typed user name answers the question, meaning the hub has none.
        d.type("");
        return port;
    }

    @Test
    public void hubAndSwitchAddedByVoiceSwitchedNowAndLaterThenDeleted() {
        AppDriver d = start(new AppDriver());
        String port = addWithHub(d, "add a device");
        // The address spoken in groups is offered in dotted form, and that form is tapped.
        d.say("1A 2B 3C");
        d.tap("1A.2B.3C");
        d.tap("Device with single switch");
        d.say("porch light");
        d.tap("Porch Light");
        said(d, "The device has been added.");
        d.say("list devices");
        // A device is listed as address, type, hub address and port, then its name.
        assertTrue(d.screen().toString(), d.screen().contains("1A.2B.3C (Device with single switch@127.0.0.1:" + port + ") : Porch Light"));

        d.say("turn on the porch light");
        hubSays(d, "1A.2B.3C", "on");
        said(d, "The porch light is on.");

        d.say("turn off the porch light in 5 minutes");
        // Right after a delayed command, the device is still on.
        assertEquals("on", d.hub.state("1A.2B.3C"));
        // Six minutes passes the five-minute delay, so the timed command runs.
        d.waitMinutes(6);
        hubSays(d, "1A.2B.3C", "off");
        said(d, "The porch light is off.");

        d.say("list devices");
        // A swipe on a device row deletes it, after which its name is no longer understood.
        d.swipe("Porch Light");
        said(d, "Porch Light has been deleted.");
        d.say("turn on the porch light");
        said(d, "Sorry, I did not understand \"turn on the porch light\". Try saying again.");
    }

    @Test
    public void sceneOfAnX10ZoneAndASwitchListsAndSwitchesBothByVoice() {
        AppDriver d = start(new AppDriver());
        String port = addWithHub(d, "add a zone");
        d.say("A1");
        d.tap("A1");
        d.say("garden lights");
        d.tap("Garden Lights");
        said(d, "The zone has been added.");
        d.say("add a device");
        // "same" answers the hub question for the second device, so the next answer is the device
        // address.
        d.say("same");
        d.say("1A 2B 3C");
        d.tap("1A.2B.3C");
        d.tap("Device with single switch");
        d.say("porch light");
        d.tap("Porch Light");
        d.say("add a scene");
        d.say("evening");
        d.tap("Evening");
        d.say("list scenes");
        d.tap("Evening");
        // Opening the scene and tapping its selector lets devices and zones be picked as members.
        d.tap("Tap here to select");
        d.tap("Garden Lights");
        d.tap("Porch Light");
        d.say("list scenes");
        d.tap("Evening");
        assertTrue(d.screen().toString(), d.screen().containsAll(List.of("A1 (X10 Zone@127.0.0.1:" + port + ") : Garden Lights",
                "1A.2B.3C (Device with single switch@127.0.0.1:" + port + ") : Porch Light")));
        d.say("turn on evening");
        // One command switches both scene members, each checked on the hub.
        hubSays(d, "A1", "on");
        hubSays(d, "1A.2B.3C", "on");
        said(d, "The evening is on.");
    }

    @Test
    public void relayOfAnEzioUnitNamedByVoiceSwitchesOnThenOffAfterItsTime() {
        AppDriver d = start(new AppDriver());
        addWithHub(d, "add a device");
        d.say("4D 5E 6F");
        d.tap("4D.5E.6F");
        // Choosing EZIO40 leads to naming the unit, then picking and naming one of its relays,
        // with a state and a duration.
        d.tap("EZIO40");
        d.say("garage");
        d.tap("Garage");
        d.tap("Relay 2");
        d.say("gate");
        d.tap("Gate");
        d.say("on");
        d.say("5 seconds");
        said(d, "The relay has been saved.");
        // the relay is picked by the name said, not the unit's
        d.say("turn on the gate");
        // The hub tracks each relay under the unit address plus its relay number.
        hubSays(d, "4D.5E.6F relay 2", "on");
        // A minute passes the relay's five seconds, so it switches back off.
        d.waitMinutes(1);
        hubSays(d, "4D.5E.6F relay 2", "off");
    }

    @Test
    public void carScreenSkipButtonSkipsThePlayingTrack() {
        // Each music entry starts with the track title, and the first track matching the artist
        // plays first.
        AppDriver d = start(new AppDriver().withMusic("Yellow Submarine|The Beatles|Revolver|160",
                "Here Comes the Sun|The Beatles|Abbey Road|185"));
        assertTrue(d.page("Car").contains("Car Mode"));
        d.say("play the beatles");
        assertEquals("Yellow Submarine", d.music.getTrackName());
        List<String> buttons = d.page("Music");
        assertTrue(buttons.toString(), buttons.contains("Skip"));
        // The Skip button on the Music page moves to the next track and keeps playing.
        d.button("Skip");
        assertEquals("Here Comes the Sun", d.music.getTrackName());
        assertTrue(d.music.isPlaying());
    }

    @Test
    public void commandWrittenToATagRunsWhenTheTagIsScanned() {
        AppDriver d = start(new AppDriver());
        d.say("write what time is it to a tag");
        said(d, "Hold the tag against the back of the phone to write it.");
        d.nfcTouch("hall tag");
        said(d, "The tag has been written.");
        // Drains the service's speech from the write, so only the scanned command's answer is
        // counted.
        d.serviceSpoken();
        d.nfcTouch("hall tag");
        List<String> spoken = d.spoken();
        // The answer may come from the activity or the service, so both are joined. Exactly one
        // line with a time such as 09:05 AM must appear.
        spoken.addAll(d.serviceSpoken());
        // the tag's command runs as if said: the time is told
        assertTrue(spoken.toString(), spoken.size() == 1 && spoken.get(0).matches(".*\\d\\d:\\d\\d [AP]M.*"));
    }

    /** The user taps Speak to stop listening if it listens, and waits for the recognizer to stop. */
    private static void quiet(AppDriver d) {
        // Speak toggles listening, so it is tapped only while listening.
        if (d.listening()) d.button("Speak");
        d.pause(2);
        assertFalse(d.listening());
    }

    @Test
    public void shakeStartsListeningAndInCarModeAWaveDoesInstead() {
        AppDriver d = start(new AppDriver());
        d.setting("ProximityEnabled", "On");
        d.setting("InCarModeProximity", "On");
        d.page("Car");
        quiet(d);
        // Outside car mode a shake starts listening. After Car Mode is on, the shake is ignored
        // and a wave starts listening instead.
        d.shake();
        assertTrue(d.listening());
        d.button("Car Mode");
        quiet(d);
        d.shake();
        assertFalse(d.listening());
        d.wave();
        assertTrue(d.listening());
    }

    @Test
    public void inCarModeAWaveWithTheScreenOffStartsListening() {
        AppDriver d = start(new AppDriver());
        d.setting("ProximityEnabled", "On");
        d.setting("InCarModeProximity", "On");
        d.page("Car");
        d.button("Car Mode");
        quiet(d);
        // A wave works in car mode even with the screen off.
        d.screenOn(false);
        d.wave();
        assertTrue(d.listening());
    }

    @Test
    public void phoneLaidFaceDownWhileRingingGoesSilentUntilPickedUp() {
        AppDriver d = start(new AppDriver());
        // set on the settings screen after the start: the service applies them to its proximity listener
        d.setting("ProximityEnabled", "On");
        d.setting("FlipOverProximity", "Mute");
        d.callFrom("555-123-4567");
        // The ringer stays normal while the phone rings face up, goes silent face down and comes
        // back when turned up.
        assertEquals("normal", d.ringerMode());
        assertEquals("silent", d.faceDown());
        assertEquals("normal", d.faceUp());
    }

    @Test
    public void favButtonBoundToAnAppLaunchesIt() {
        AppDriver d = start(new AppDriver().withApps("Maps|com.google.android.apps.maps"));
        d.page("Car");
        // An unassigned Fav1 asks what it should do, and this test assigns an app to it.
        d.button("Fav1");
        said(d, "What would you like this button to do?");
        d.tap("Assign an Android application");
        d.intents();
        // The chosen app's package becomes the button's target, and the typed label replaces Fav1
        // on the Car page.
        d.pick("Maps", null);
        said(d, "Now type the label for this button.");
        d.type("My Maps");
        said(d, "OK, your shortcut was saved.");
        assertTrue(d.page("Car").contains("My Maps"));
        d.button("My Maps");
        assertEquals("com.google.android.apps.maps", d.intents().get(0).getComponent().getPackageName());
    }

    @Test
    public void favButtonBoundToAVoiceCommandByVoiceShowsAndRunsIt() {
        AppDriver d = start(new AppDriver());
        d.page("Car");
        d.button("Fav1");
        d.tap("Assign a voice command");
        // a command another mode knows is the answer to the button's question, not run
        d.say("what time is it");
        d.tap("what time is it");
        said(d, "And what name should the button show?");
        d.say("clock");
        d.tap("Clock");
        said(d, "OK, the button is set.");
        assertTrue(d.page("Car").contains("Clock"));
        // Drains the setup speech, so the press's answer is the only line read.
        d.spoken();
        d.button("Clock");
        List<String> spoken = d.spoken();
        assertTrue(spoken.toString(), spoken.size() == 1 && spoken.get(0).matches(".*\\d\\d:\\d\\d [AP]M.*"));
    }

    @Test
    public void widgetShowsNextReminderAndProfileAndTapBringsUpTheApp() {
        AppDriver d = start(new AppDriver());
        d.say("remind me to call the dentist tomorrow at 9 am");
        List<String> widget = d.widgetUpdate();
        assertEquals("Default Profile", widget.get(0));
        assertEquals("call the dentist", widget.get(2));
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(new java.text.SimpleDateFormat("EEE MMM dd").format(tomorrow.getTime()) + " 09:00 AM", widget.get(3));
        d.intents();
        d.widgetTap();
        Intent started = d.intents().get(0);
        assertEquals("com.mellano.voicerec.ActivityMain", started.getComponent().getClassName());
        // Tapping the widget starts ActivityMain with the BringFront extra set to "true".
        assertEquals("true", started.getStringExtra("BringFront"));
    }

    @Test
    public void homeButtonDoubleTapRunsTheSetAction() {
        AppDriver d = start(new AppDriver());
        d.setting("HomeKeyAction", "Double Tap");
        boolean before = d.listening();
        // With the Double Tap setting, one press leaves listening unchanged and two presses toggle
        // it.
        d.homePress(1);
        assertEquals(before, d.listening());
        d.homePress(2);
        assertNotEquals(before, d.listening());
    }
}

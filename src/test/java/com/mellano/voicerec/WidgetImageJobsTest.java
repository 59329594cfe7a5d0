/*
 * Tests widget drawing and its wake area, flings on the conversation and in the image viewer, and
 * ImageLoader's handling of late and failed loads, all under Robolectric. picture builds a real
 * PNG file with chunk, so the viewer and loader decode an actual image and report its size. Tests
 * that load images wait with waitLoaded, which runs the main looper until the loader's count of
 * active loads reaches zero.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's wake area and refreshes, swipes on the conversation, a text message's picture in the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class WidgetImageJobsTest {

    private AppDriver d;

    private AppDriver start() {
        // The first name is saved before the driver starts the app.
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        d = new AppDriver().start();
        return d;
    }

    @After
    public void stop() {
        if (d != null) d.stop();
    }

    /** A 40x30 PNG file (one colour), as a camera's picture would be. */
    private static java.io.File picture() throws java.io.IOException {
        // The 40x30 size is what the viewer reports in the assertions that follow.
        return picture(40, 30);
    }

    private static java.io.File picture(int width, int height) throws java.io.IOException {
        // Each row is a 0 byte followed by three bytes for every pixel, all the same. For 40x30
        // that makes 30 rows of 121 bytes, 3630 raw bytes, which are deflated into the IDAT chunk.
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) raw.write(new byte[] { (byte) 200, 30, 30 });
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        // IHDR holds 13 bytes: width and height as big-endian ints, which ByteBuffer writes by
        // default, then five format bytes.
        chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
        java.io.ByteArrayOutputStream deflated = new java.io.ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before it is read out.
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(deflated)) {
            out.write(raw.toByteArray());
        }
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        // The file is temporary and is removed when the JVM exits.
        java.io.File file = java.io.File.createTempFile("beach", ".png");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), png.toByteArray());
        return file;
    }

    private static void chunk(java.io.ByteArrayOutputStream png, String type, byte[] data) {
        // The CRC32 covers the type and data but not the length. Its low 32 bits are written as an
        // int after the data.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        crc.update(data);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        png.writeBytes(data);
        png.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    @Test
    public void aTextMessagesPictureOpensInTheImageViewerWhenReplayed() throws Exception {
        java.io.File file = picture();
        start().mmsFrom("555-123-4567", file.getPath(), "look at this");
        d.intents();
        // The driver reports a picture as its key and size, and the key here is "F:" followed by
        // the file URI.
        String pic = "F:" + android.net.Uri.fromFile(file);
        assertEquals(pic + " 40x30", d.viewerOpened());
        d.say("no");
        d.say("replay my last text");
        // Replaying the text must start ImageViewer with the key in "pic" and "IMG:" plus the key
        // in "uid".
        List<Intent> started = d.intents();
        assertTrue(started.toString(), started.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".ImageViewer")
                && ("IMG:" + pic).equals(i.getStringExtra("uid")) && pic.equals(i.getStringExtra("pic"))));
        assertEquals(pic + " 40x30", d.viewerOpened());
        // one picture: a fling pages nowhere, the picture stays
        assertEquals(pic + " 40x30", d.fling(true, true));
    }

    @Test
    public void aFeedPostsPhotosArePagedWithFlings() throws Exception {
        // The two files differ in size, so each viewer report shows which picture is open.
        String beach = android.net.Uri.fromFile(picture(40, 30)).toString(), hill = android.net.Uri.fromFile(picture(64, 48)).toString();
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).saveState("FacebookEnabled", "Yes");
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        d = new AppDriver().withFacebook("me|uid=100|name=Ann Lee", "friend|uid=101|name=Bob Smith",
                "post|post_id=101_1|actor_id=101|message=Look at the view|minutes=10|attachment={\"media\":["
                        + "{\"type\":\"photo\",\"src\":\"" + beach + "\",\"href\":\"http://example.com/1\",\"photo\":{\"fbid\":\"401\"}},"
                        + "{\"type\":\"photo\",\"src\":\"" + hill + "\",\"href\":\"http://example.com/2\",\"photo\":{\"fbid\":\"402\"}}]}",
                "photo|object_id=401|src_big=" + beach, "photo|object_id=402|src_big=" + hill).start();
        d.facebookSignIn();
        d.say("check facebook");
        String said = "";
        // Polls up to ten simulated minutes, gathering both spoken sources, until the post's
        // prompt offering the photos is heard.
        for (int i = 0; i < 10 && !said.contains("see the photos?"); i++) {
            d.waitMinutes(1);
            said += d.spoken() + " " + d.serviceSpoken();
        }
        assertTrue(said, said.contains("Would you like to comment on it, like it, or see the photos?"));
        d.intents();
        d.say("show me the photos");
        d.intents();
        assertEquals(beach + " 40x30", d.viewerOpened());
        assertEquals(hill + " 64x48", d.fling(true, true));
        // the last picture: a left fling stays on it; a right fling goes back
        assertEquals(hill + " 64x48", d.fling(true, true));
        assertEquals(beach + " 40x30", d.fling(false, true));
    }

    @Test
    public void aPictureStillLoadingFillsTheViewAskedForAndAFailedOneLoadsWhenAskedAgain() throws Exception {
        start();
        java.io.File file = picture();
        String pic = "F:" + android.net.Uri.fromFile(file);
        // A fresh loader is used, but bitmapCache is static, and that is what the last assertion
        // reads.
        ImageLoader loader = new ImageLoader();
        android.widget.ImageView view = new android.widget.ImageView(d.activity);
        // the viewer preloads the next picture without a view, and the user flings to it before it is in
        loader.load(pic, pic);
        // The same key is asked for again, now with a view, while the first load may still be
        // running. The view must end up holding a bitmap.
        loader.loadInto(pic, pic, view);
        waitLoaded(loader);
        assertTrue(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        java.io.File later = new java.io.File(file.getPath() + ".later.png");
        String laterPic = "F:" + android.net.Uri.fromFile(later);
        // The file does not exist yet, so this load cannot succeed. After the copy, the same key
        // is loaded again and must reach the cache.
        loader.load(laterPic, laterPic);
        waitLoaded(loader);
        java.nio.file.Files.copy(file.toPath(), later.toPath());
        later.deleteOnExit();
        loader.load(laterPic, laterPic);
        waitLoaded(loader);
        assertTrue(ImageLoader.bitmapCache.containsKey(laterPic));
    }

    /** Lets the loader's loads end, their results handed over on the main thread. */
    private static void waitLoaded(ImageLoader loader) throws InterruptedException {
        // Runs up to 100 rounds of idling the main looper and sleeping 50 ms, about 5 s in all. It
        // returns quietly even if loads never end.
        for (int i = 0; i < 100 && loader.activeLoads > 0; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void flingsOnTheConversationRunTheSwipeCommands() {
        // The right swipe is set to a spoken request. fling(false, false) is a right fling on the
        // conversation, so it runs that request.
        start().setting("SwipeRight", "what time is it");
        d.spoken();
        d.fling(false, false);
        List<String> spoken = d.spoken();
        // Exactly one spoken line must contain a time such as 09:05 AM, and the conversation must
        // show something.
        assertTrue(spoken.toString(), spoken.size() == 1 && spoken.get(0).matches(".*\\d\\d:\\d\\d [AP]M.*"));
        assertTrue(d.screen().size() > 0);
        // the left swipe's default: clear conversation
        d.fling(true, false);
        // A left fling with no setting clears the conversation, leaving no screen rows.
        assertEquals("[]", d.screen().toString());
    }

    @Test
    public void wakeAreaTogglesWakeModeThroughTheService() {
        // The wake-tap setting is saved and the widget is drawn before the wake area is used.
        start().setting("WidgetLeftTapWake", "On");
        d.widgetUpdate();
        // Earlier Intents are collected first, so index 0 below is the one the wake tap started.
        d.intents();
        assertEquals("On", d.widgetWake());
        Intent started = d.intents().get(0);
        assertEquals(BackgroundService.ACTION, started.getAction());
        assertEquals(1, started.getIntExtra("WakeModeStateToggle", 0));
        // A second tap toggles wake mode back off.
        assertEquals("Off", d.widgetWake());
    }

    @Test
    public void widgetRedrawsOnItsTimerAndWhenTheScreenComesOn() {
        start().setting("SMSMessages", "Display");
        // Index 1 is the widget's line naming how texts and calls are handled.
        assertEquals("Display Texts, Ignore Calls", d.widgetUpdate().get(1));
        d.setting("SMSMessages", "Ignore");
        // Redrawing the widget is not immediate: right after the change it still shows the old
        // setting.
        assertEquals("Display Texts, Ignore Calls", d.widget().get(1));
        // the refresh loop redraws at its first flash, 8 to 15 s on (30 s after a redraw it made)
        for (int i = 0; i < 45 && !d.widget().get(1).startsWith("Ignore"); i++) d.pause(1);
        assertEquals("Ignore Texts, Ignore Calls", d.widget().get(1));
        d.setting("SMSMessages", "Display");
        // Turning the screen off and on again must redraw straight away with the current setting.
        d.screenOn(false);
        assertEquals("Display Texts, Ignore Calls", d.screenOn(true).get(1));
    }
}

/*
 * Tests music by voice against a media store filled from pipe-separated lines. A track line holds
 * title, artist, album and length in seconds; a 'playlist' line names a list and then its tracks.
 * Each test starts the app with a first name set, speaks commands, and checks the playback
 * service's track, queue, modes and playing flag, the spoken replies, and the store's playlists.
 * Some commands act later, so waitUntil settles the driver until a state holds or ten seconds
 * pass.
 */
package com.mellano.voicerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.widget.SeekBar;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Music by voice (the Media mode over the media store and the app's own playback service). */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    /**
     * Five tracks over four albums and one playlist of two tracks. The order of the first three
     * lines is the queue order that 'play the beatles' gives in these tests.
     */
    private static final String[] MUSIC = {
        "Yellow Submarine|The Beatles|Revolver|160",
        "Here Comes the Sun|The Beatles|Abbey Road|185",
        "Come Together|The Beatles|Abbey Road|259",
        "Hotel California|Eagles|Hotel California|391",
        "Take It Easy|Eagles|Eagles|212",
        "playlist Favourites|Come Together|Take It Easy",
    };

    /**
     * Writes the first name before start so the app runs as for a set-up user. With no arguments
     * the media store is empty.
     */
    private static AppDriver start(String... music) {
        new BulletProofDatabase(RuntimeEnvironment.getApplication()).setFirstName("Ann");
        return new AppDriver().withMusic(music).start();
    }

    /** Some answers act a few seconds later (pause, clear the queue): waits for the state. */
    private static void waitUntil(AppDriver d, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails once ten seconds pass without the condition. The condition is checked before
            // each settle, so one that already holds returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            d.settle();
        }
    }

    /**
     * One utterance since the last read must equal the text exactly; containing it is not enough.
     */
    private static void said(AppDriver d, String text) {
        List<String> spoken = d.spoken();
        assertTrue(spoken.toString(), spoken.contains(text));
    }

    private static String title(AppDriver d) {
        return d.music.getTrackName();
    }

    /**
     * Gives the member count of the named playlist, or -1 when no playlist has that name, so a
     * deleted list is told apart from an empty one.
     */
    private static int playlistSize(String name) {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        android.database.Cursor c = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name = ?",
                new String[] { name }, null);
        try {
            // Only the first playlist with that name is counted.
            if (!c.moveToFirst()) return -1;
            return membersOf(c.getLong(0));
        } finally {
            c.close();
        }
    }

    /**
     * Counts the rows of the playlist's members table.
     */
    private static int membersOf(long listId) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", listId), new String[] { "audio_id" }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void playPauseSkipReplayShuffleRepeat() {
        AppDriver d = start(MUSIC);
        d.say("play the beatles");
        assertEquals("Yellow Submarine", title(d));
        assertTrue(d.music.isPlaying());
        // The Beatles queue has three tracks and starts at the first. Skip 2 lands on the third,
        // back 1 on the second, and replay stays there. Shuffle on reads as mode 1 and repeat on
        // as mode 2, with 0 for off.
        d.say("skip 2");
        said(d, "Skipping");
        assertEquals("Come Together", title(d));
        d.say("back 1");
        said(d, "Rewinding");
        assertEquals("Here Comes the Sun", title(d));
        d.say("replay");
        said(d, "Replaying");
        assertEquals("Here Comes the Sun", title(d));
        d.say("shuffle on");
        said(d, "Shuffle is on");
        assertEquals(1, d.music.getShuffleMode());
        d.say("turn off shuffle");
        assertEquals(0, d.music.getShuffleMode());
        d.say("repeat on");
        said(d, "Repeat is on");
        assertEquals(2, d.music.getRepeatMode());
        d.say("repeat off");
        assertEquals(0, d.music.getRepeatMode());
        // Pause, play and stop take effect later, so each is awaited.
        d.say("pause");
        waitUntil(d, () -> !d.music.isPlaying());
        d.say("play music");
        waitUntil(d, () -> d.music.isPlaying());
        d.say("stop");
        waitUntil(d, () -> !d.music.isPlaying());
    }

    @Test
    public void showSkipToDeleteAndClearTheQueue() {
        AppDriver d = start(MUSIC);
        d.say("play the beatles");
        d.spoken();
        d.say("what's in the queue");
        List<String> spoken = d.spoken();
        // Three tracks are queued and rows are numbered from (1), so the second track shows as
        // (2). Swiping it leaves two, and tapping the row that is now second plays it at position
        // 1.
        assertTrue(spoken.toString(), spoken.get(0).startsWith("The remaining 3 tracks"));
        assertTrue(d.screen().contains("(2) Here Comes the Sun - The Beatles"));
        d.swipe("Here Comes the Sun");
        said(d, "I removed that track from the queue.");
        assertEquals(2, d.music.getQueue().length);
        d.tap("Come Together");
        assertEquals("Come Together", title(d));
        assertEquals(1, d.music.getQueuePosition());
        d.say("clear the queue");
        // Clearing empties the queue after a delay and stops playback.
        said(d, "Clearing the queue");
        waitUntil(d, () -> d.music.getQueue().length == 0);
        assertFalse(d.music.isPlaying());
    }

    @Test
    public void playQueueAndListPlaylistsArtistsAlbums() {
        AppDriver d = start(MUSIC);
        // Playing the two-track playlist starts with its first track. Queueing it again adds two
        // more, giving 4. Tapping an artist adds both Eagles tracks (6), and an album adds its one
        // track (7).
        d.say("play favourites");
        said(d, "Playing Favourites");
        assertEquals("Come Together", title(d));
        d.say("queue up favourites");
        assertEquals(4, d.music.getQueue().length);
        d.say("list my playlists");
        assertTrue(d.screen().contains("Favourites"));
        d.say("name the songs in favourites");
        List<String> rows = d.screen();
        // A playlist's songs are shown as 'title - artist' rows in playlist order.
        assertEquals("Take It Easy - Eagles", rows.get(rows.size() - 1));
        d.say("list artists");
        assertTrue(d.screen().contains("The Beatles"));
        d.tap("Eagles");
        said(d, "Queued Eagles");
        assertEquals(6, d.music.getQueue().length);
        d.say("list albums");
        d.tap("Revolver - The Beatles");
        assertEquals(7, d.music.getQueue().length);
    }

    @Test
    public void findTracksAndPlayQueueOrAddThem() {
        AppDriver d = start(MUSIC);
        // A full title plays at once. 'the' fits several titles, so a choice list with 'Play all
        // of the above' appears. A single match is added with title and artist named, while 'come'
        // fits more than one and asks first. The playlist ends with its two tracks plus the two
        // added: 4.
        d.say("play come together");
        said(d, "OK, I will play come together.");
        assertEquals("Come Together", title(d));
        d.say("queue up hotel california");
        assertEquals(2, d.music.getQueue().length);
        d.say("play the");
        said(d, "Which of these should I play?");
        assertTrue(d.screen().contains("Play all of the above"));
        d.tap("Here Comes the Sun - The Beatles");
        assertEquals("Here Comes the Sun", title(d));
        d.say("add take it easy to favourites");
        said(d, "I added Take It Easy by Eagles to favourites.");
        d.say("add come to favourites");
        said(d, "Which of these should I add to favourites?");
        d.tap("Here Comes the Sun - The Beatles");
        said(d, "I added Here Comes the Sun by The Beatles to favourites.");
        assertEquals(4, playlistSize("Favourites"));
    }

    @Test
    public void createPlaylistAddATrackAndPlayIt() {
        AppDriver d = start(MUSIC);
        // After one skip the second Beatles track is playing. The new playlist's name is
        // title-cased in the confirmation.
        d.say("play the beatles");
        d.say("skip");
        assertEquals("Here Comes the Sun", title(d));
        d.say("create a playlist called road trip");
        said(d, "Shall I create a play list called road trip?");
        d.say("yes");
        said(d, "I created the play list Road Trip.");
        d.say("add hotel california to road trip");
        said(d, "I added Hotel California by Eagles to Road Trip.");
        d.say("play road trip");
        assertEquals("Hotel California", title(d));
    }

    @Test
    public void removeATrackClearAndDeleteAPlaylist() {
        AppDriver d = start(MUSIC);
        // 'select' makes the playlist the one that the following commands act on without naming
        // it. Removing leaves 1 of 2 tracks, clearing asks first and leaves 0, and deleting drops
        // the list, so the lookup gives -1.
        d.say("select favourites");
        d.say("remove come together");
        said(d, "I removed Come together from favourites.");
        assertEquals(1, playlistSize("Favourites"));
        d.say("clear favourites");
        said(d, "Do you want to remove every track from favourites?");
        d.say("yes");
        said(d, "I removed every track from favourites.");
        assertEquals(0, playlistSize("Favourites"));
        d.say("delete the favourites playlist");
        d.say("yes");
        said(d, "I deleted the play list favourites.");
        assertEquals(-1, playlistSize("Favourites"));
    }

    @Test
    public void theMusicPagesSeekBarMovesAndFollowsThePlayingTrack() {
        AppDriver d = start(MUSIC);
        d.say("play the beatles");
        d.page("Music");
        // 50 on the seek bar is 80 s of the 160-second track, so the bar is a percentage of the
        // track length. After a minute it reads (80 + 60) / 160 = 87.5 percent, shown as 87.
        assertEquals("80 s of 160 s", d.seekBar(50));
        assertTrue(d.music.isPlaying());
        d.waitMinutes(1);
        assertEquals(87, ((SeekBar) d.activity.findViewById(ViewIds.musicSeekBar)).getProgress());
    }

    @Test
    public void withoutMusicNothingIsFoundAndTheQueueIsEmpty() {
        // With no music lines the store is empty: no track is found, the queue is empty, no
        // playlists exist and nothing plays.
        AppDriver d = start();
        d.say("play come together");
        said(d, "I could not find any tracks by that name.");
        d.say("what's in the queue");
        said(d, "There are no tracks in the play queue");
        d.say("list my playlists");
        said(d, "You have not created any play lists yet.");
        assertFalse(d.music.isPlaying());
    }

    @Test
    public void skippingPastEitherEndOfTheQueueWraps() {
        AppDriver d = start(MUSIC);
        d.say("play the beatles");
        // Skipping 3 from the first of three tracks wraps round to the first; going back from the
        // first wraps to the last.
        d.say("skip 3");
        assertEquals("Yellow Submarine", title(d));
        d.say("back");
        assertEquals("Come Together", title(d));
    }

    @Test
    public void withNoListOrTrackNamedItAsksAgainOrForTheTrack() {
        AppDriver d = start(MUSIC);
        // Commands missing the playlist or the track are asked again. With the playlist named, the
        // track is asked for, and tapping the artist adds both Eagles tracks, giving 2 + 2 = 4.
        d.say("play the playlist");
        said(d, "I'm sorry can you say that again?");
        d.say("add a song");
        said(d, "I'm sorry can you say that again?");
        d.say("add a song to favourites");
        said(d, "Which tracks would you like to add?");
        d.say("songs by eagles");
        said(d, "Which of these should I add to favourites?");
        d.tap("Eagles");
        said(d, "I added Eagles to favourites.");
        assertEquals(4, playlistSize("Favourites"));
    }
}

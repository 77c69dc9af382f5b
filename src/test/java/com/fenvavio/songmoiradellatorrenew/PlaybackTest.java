/*
 * Tests playback in two ways. Screen tests open each screen through ScreenDriver, tap or menu
 * their way through playback, and read the controls and the AudioService instance the host runs.
 * Service tests send PLAY and PAUSE intents to AudioService directly, through startService or
 * onStartCommand, then loop the host's services, main looper and worker threads until a state
 * holds. Both kinds share app and fetch the service fresh through service().
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback on the three screens through AudioService, and the service's rules for choosing what to play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the extra keys the service reads, such as EXTRA + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.fenvavio.songmoiradellatorrenew.extra.";
    /**
     * The station's jingle url, used to match shared text and to make a data source fail.
     */
    private static final String JINGLE = AndroidHost.stationUrl("jingle.wav");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidHost.install();
    }

    private AudioService service() {
        // The service instance the host runs for this component, read after a screen or an intent
        // has started it.
        return (AudioService)AndroidHost.service(new ComponentName(app, AudioService.class));
    }

    /** Opens a screen once its list is there (the podcast screen expands its feed first). */
    private static ScreenDriver open(Class<? extends Activity> screen) {
        ScreenDriver driver = ScreenDriver.open(screen);
        // Three rows means every track is listed; the podcast screen has none until its feed
        // expands.
        assertTrue(driver.await(() -> driver.rowCount() == 3, 20000));
        return driver;
    }

    private static String title(ScreenDriver driver, int row) {
        // Titles come from the adapter, so assertions follow whatever the screen loaded.
        return ((PlaylistAdapter)driver.list().getAdapter()).getItem(row).title;
    }

    private static SeekBar seekBar(ScreenDriver driver) {
        return driver.activity.findViewById(R.id.seekbar);
    }

    @Test
    public void tappingATrackShowsItPlayingWithItsLengthAndTheElapsedTimeAdvances() {
        // Screen, its first track's length (the stream is an hour for the host), elapsed time after 1.2 s.
        Object[][] cases = {{Audio436194.class, 400, null}, {Audio436260.class, 1500, "0:01"},
                {Audio436261.class, AndroidHost.STREAM_DURATION, "0:01"}};
        // For example, on Audio436260 the seek bar's max is 1500 ms, and after 150 + 1050 ms the
        // elapsed time reads "0:01" with progress of at least 1000. The 400 ms tone would end
        // before that, so its elapsed time is not checked.
        for (Object[] c : cases) {
            ScreenDriver driver = open((Class<? extends Activity>)c[0]);
            driver.tapRow(0);
            driver.idle(150);
            assertTrue(driver.shown(R.id.pause));
            assertFalse(driver.shown(R.id.play));
            assertEquals(title(driver, 0), driver.text(R.id.track_title));
            assertEquals(c[1], seekBar(driver).getMax());
            // The total is the same millisecond value as the seek bar's max, run through
            // TimeFormat.
            assertEquals(TimeFormat.format((Integer)c[1]), driver.text(R.id.time_total));
            if (c[2] != null) {
                driver.idle(1050);
                assertEquals(c[2], driver.text(R.id.time_current));
                assertTrue(seekBar(driver).getProgress() >= 1000);
            }
            driver.close();
        }
    }

    @Test
    public void aTrackTheLaunchIntentAsksForIsPlayedOnceThroughARecreation() {
        // A request the screen had not used yet, while its feed expanded, is still played after recreation.
        ScreenDriver podcast = ScreenDriver.open(Audio436260.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        // Still empty, so the recreation comes before the auto-play request could be used.
        assertEquals(0, podcast.rowCount());
        podcast.recreate();
        assertTrue(podcast.await(() -> podcast.rowCount() == 3 && service().isPlaying()
                && title(podcast, 1).equals(service().getCurrentItem().title), 20000));
        podcast.close();
        List<String> started = new ArrayList<>();
        // Adding the default category lets broadcasts that carry it still match, since every
        // category of an intent must be in the filter.
        IntentFilter filter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the title at each track change, so a restart caused by recreation would
                // show up.
                started.add(service().getCurrentItem().title);
            }
        }, filter);
        for (Class<? extends Activity> screen : List.of(Audio436194.class, Audio436261.class)) {
            ScreenDriver driver = ScreenDriver.open(screen, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 0));
            assertTrue(driver.await(() -> service().isPlaying() && title(driver, 0).equals(service().getCurrentItem().title), 10000));
            // Cleared once the first track plays, so only changes during recreation are counted.
            started.clear();
            driver.recreate();
            driver.idle(100);
            // A short tone may end meanwhile, and the next one start.
            assertFalse(started.toString(), started.contains(title(driver, 0)));
            driver.close();
        }
    }

    @Test
    public void playbackRunsInTheForegroundWithANotificationThatReopensItsScreen() {
        ScreenDriver driver = open(Audio436260.class);
        driver.tapRow(2);
        driver.idle(200);
        // The notification the service last put in the foreground.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Station jingle", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's intent reopens this screen and marks itself as coming from the
        // notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio436260.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        driver.menu(R.id.stop);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void pauseBlinksTheElapsedTimeAndPlayResumesWhereItPaused() {
        for (Class<? extends Activity> screen : List.of(Audio436194.class, Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = open(screen);
            driver.tapRow(0);
            driver.idle(100);
            driver.click(R.id.pause);
            // After about 100 ms of playing, the position is past zero.
            int paused = service().getCurrentPosition();
            assertTrue(paused > 0);
            assertTrue(driver.shown(R.id.play));
            // Counts visibility changes of the elapsed time over six 250 ms steps; at least two
            // changes show the blinking, and the unchanged position shows playback stayed paused.
            int flips = 0;
            for (int i = 0; i < 6; i++) {
                boolean visible = driver.shown(R.id.time_current);
                driver.idle(250);
                flips += visible != driver.shown(R.id.time_current) ? 1 : 0;
            }
            assertTrue(flips >= 2);
            assertEquals(paused, service().getCurrentPosition());

            driver.click(R.id.play);
            assertTrue(driver.shown(R.id.pause));
            assertEquals(title(driver, 0), driver.text(R.id.track_title));
            // At or past the paused position, so play resumed there rather than from the start.
            assertTrue(seekBar(driver).getProgress() >= paused);
            driver.close();
        }
    }

    @Test
    public void theStopItemResetsTheControlsAndGoToCurrentTrackSaysThereIsNone() {
        for (Class<? extends Activity> screen : List.of(Audio436194.class, Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = open(screen);
            driver.tapRow(0);
            driver.idle(150);
            driver.menu(R.id.goto_current_track);
            assertEquals(app.getString(R.string.no_current_track), driver.toast());
            driver.menu(R.id.stop);
            assertTrue(driver.shown(R.id.play));
            assertFalse(driver.shown(R.id.pause));
            assertEquals(0, seekBar(driver).getProgress());
            assertEquals("0:00", driver.text(R.id.time_current));
            assertEquals("", driver.text(R.id.track_title));
            assertTrue(service().isStopped());
            driver.close();
        }
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        for (Class<? extends Activity> screen : List.of(Audio436194.class, Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = open(screen);
            driver.tapRow(0);
            driver.click(R.id.next);
            assertEquals(title(driver, 1), driver.text(R.id.track_title));
            assertTrue(driver.shown(R.id.pause));
            driver.click(R.id.prev);
            assertEquals(title(driver, 0), driver.text(R.id.track_title));
            // The current item is the very object in the service's playlist.
            assertSame(service().getPlaylist().getItem(0), service().getCurrentItem());
            driver.close();
        }
    }

    @Test
    public void draggingTheSeekBarMovesThePlaybackAndTheElapsedTime() {
        // Screen, a file track's row, where the thumb goes and the elapsed time it shows; paused, the track stays there.
        Object[][] cases = {{Audio436194.class, 0, 300, "0:00"}, {Audio436260.class, 0, 1200, "0:01"},
                {Audio436261.class, 1, 800, "0:00"}};
        // Cases: on Audio436194, a thumb at 300 ms shows "0:00"; on Audio436260, 1200 ms shows
        // "0:01"; on Audio436261, row 1 is used as the file track.
        for (Object[] c : cases) {
            ScreenDriver driver = open((Class<? extends Activity>)c[0]);
            driver.tapRow((Integer)c[1]);
            driver.idle(100);
            // Pausing first keeps the position at the seek point, so it can be compared exactly.
            driver.click(R.id.pause);
            driver.seek((Integer)c[2]);
            assertEquals(c[3], driver.text(R.id.time_current));
            assertEquals(c[2], service().getCurrentPosition());
            driver.close();
        }
    }

    /** Waits for the title line to leave the given text and returns the new one. */
    private static String nextTitle(ScreenDriver driver, String title) {
        // Fails if the title has not changed within 5 s.
        assertTrue(driver.await(() -> !title.equals(driver.text(R.id.track_title)), 5000));
        return driver.text(R.id.track_title);
    }

    @Test
    public void theEndOfATrackPlaysTheNextOneOrRepeatsOrWrapsOrStopsByTheRepeatMode() {
        ScreenDriver driver = open(Audio436194.class);
        // Off: the next track follows, and the list stops after its last track.
        driver.tapRow(1);
        // From Tone C, the end of the track brings Tone E, and after Tone E the list stops.
        assertEquals("Tone E", nextTitle(driver, "Tone C"));
        assertTrue(driver.await(() -> driver.shown(R.id.play), 5000));
        assertTrue(service().isStopped());

        driver.menu(R.id.repeat_mode_single);
        driver.tapRow(0);
        // Holds the highest position seen: a later position below it means the track started over.
        // For example, 350 then 20 ends the wait.
        int[] last = {-1};
        assertTrue(driver.await(() -> {
            int position = service().getCurrentPosition();
            boolean again = position >= 0 && position < last[0];
            last[0] = Math.max(last[0], position);
            return again;
        }, 5000));
        assertEquals("Tone A", driver.text(R.id.track_title));
        // Repeat single keeps the playlist at index 0.
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        driver.menu(R.id.repeat_mode_all);
        driver.tapRow(1);
        // Repeat all: after Tone E, the list wraps to Tone A and keeps playing.
        assertEquals("Tone E", nextTitle(driver, "Tone C"));
        assertEquals("Tone A", nextTitle(driver, "Tone E"));
        assertTrue(service().isPlaying());
    }

    @Test
    public void shareFromTheMenuNamesThePlayingTrackAndAWebTracksAddress() {
        // Web tracks add their url after the title, while the bundled tones give only their title.
        Object[][] cases = {{Audio436194.class, 0, "Tone A"},
                {Audio436260.class, 0, "Episode 1: A440 (Station Tones Podcast) " + AndroidHost.stationUrl("episode1.wav")},
                {Audio436261.class, 1, "Station jingle " + JINGLE}, {Audio436261.class, 2, "Tone A"}};
        for (Object[] c : cases) {
            ScreenDriver driver = open((Class<? extends Activity>)c[0]);
            driver.tapRow((Integer)c[1]);
            driver.menu(R.id.share);
            assertEquals("Listening to " + c[2], sharedText(driver));
            driver.close();
        }
    }

    @Test
    public void shareFromATracksMenuGivesItsTitleWithTheTagsItHas() {
        // The podcast's episodes carry the feed's title as their album; that screen puts the album first.
        Object[][] cases = {{Audio436194.class, 0, "Tone A (Moira, 2024)"},
                {Audio436260.class, 0, "Episode 1: A440 (Station Tones Podcast, Moira, 2024) " + AndroidHost.stationUrl("episode1.wav")},
                {Audio436261.class, 1, "Station jingle (Moira, 2024) " + JINGLE}};
        for (Object[] c : cases) {
            ScreenDriver driver = open((Class<? extends Activity>)c[0]);
            // Artist and year are set on the adapter's item, so the context-menu share adds them
            // in parentheses.
            AudioItem item = ((PlaylistAdapter)driver.list().getAdapter()).getItem((Integer)c[1]);
            item.artist = "Moira";
            item.year = "2024";
            driver.longPressRow((Integer)c[1]);
            driver.pickContextItem(app.getString(R.string.audio_context_menu_share));
            assertEquals("Listening to " + c[2], sharedText(driver));
            driver.close();
        }
    }

    private static String sharedText(ScreenDriver driver) {
        // The share is started as an activity, and the shadow keeps the next started intent.
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTrackThatFailsToPrepareShowsTheErrorOnTheTitleLine() {
        // Any player given the jingle's data source now fails to prepare with this exception.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(JINGLE)),
                new IOException("unreadable"));
        for (Class<? extends Activity> screen : List.of(Audio436260.class, Audio436261.class)) {
            ScreenDriver driver = open(screen);
            // The jingle is row 2 on the podcast screen and row 1 on the live screen.
            int row = screen == Audio436260.class ? 2 : 1;
            driver.tapRow(row);
            driver.idle(100);
            assertEquals("Unable to play Station jingle", driver.text(R.id.track_title));
            assertTrue(driver.shown(R.id.play));
            assertTrue(service().isStopped());
            driver.close();
        }
    }

    /** The tones playlist as the home screen builds it, under its own key. */
    private Playlist tones(String key) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key becomes the playlist's id, which the tests below compare with the service's
        // playlist id.
        expander.playlistKey = key;
        return expander.loadResources(app, R.array.Audio436194_track_files, R.array.Audio436194_track_titles,
                R.array.Audio436194_track_descriptions, R.array.Audio436194_track_types).build();
    }

    private Intent playIntent(int index) {
        return new Intent(service().getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index);
    }

    /**
     * Lets the host run the started services, the main looper and the worker threads until done holds; fails
     * when it doesn't within 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round pumps the host, advances the main looper 20 ms and sleeps 5 ms of real time
        // for worker threads; the closing assertion checks the condition once more.
        long end = System.currentTimeMillis() + 10000;
        do {
            AndroidHost.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue("timed out", done.getAsBoolean());
    }

    private void send(Intent intent, BooleanSupplier done) throws InterruptedException {
        app.startService(intent);
        await(done);
    }

    @Test
    public void playChoosesTheTrackIndexElseTheCurrentTrackElseTheFirstAndResumesAPausedTrackUnlessTold()
            throws InterruptedException {
        AudioService service = service();
        Playlist tones = tones("test/choice");
        service.setPlaylist(tones);
        // Index 2 plays item 2, -1 keeps the current item (still 2), and once the current index is
        // cleared, the out-of-range 7 falls back to item 0.
        send(playIntent(2), service::isPlaying);
        assertSame(tones.getItem(2), service.getCurrentItem());
        send(playIntent(-1), service::isPlaying);
        assertSame(tones.getItem(2), service.getCurrentItem());
        tones.setCurrentIndex(-1);
        send(playIntent(7), service::isPlaying);
        assertSame(tones.getItem(0), service.getCurrentItem());

        // Plays 150 ms, so the paused position is past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        send(new Intent(service.getPauseAction(), null, app, AudioService.class), service::isPaused);
        int paused = service.getCurrentPosition();
        send(playIntent(0), service::isPlaying);
        // PLAY resumes at or after the paused position; once setResumePlayback(false) is called,
        // the same PLAY restarts below it.
        assertTrue(service.getCurrentPosition() >= paused);
        send(new Intent(service.getPauseAction(), null, app, AudioService.class), service::isPaused);
        service.setResumePlayback(false);
        send(playIntent(0), service::isPlaying);
        assertTrue(service.getCurrentPosition() < paused);
    }

    /** The PLAY a finished download sends: it names the list and how to load it. */
    private Intent downloadPlayIntent(String playlistId, int index, String title, String file) {
        // The load intent comes from the tones manager for the given file, wrapped in a service
        // PendingIntent. A fresh request code keeps the system from reusing an earlier
        // PendingIntent made for an equal intent.
        Intent load = Audio436194_PlaylistManager.createLoadIntent(app, file);
        return playIntent(index).putExtra(EXTRA + "PLAYLIST_ID", playlistId).putExtra(EXTRA + "TITLE", title)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio436194_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
    }

    @Test
    public void playNamingAListPlaysItFromThoseTheManagersLoadedOrLoadsItFirst() throws Exception {
        AudioService service = service();
        service.setPlaylist(tones("test/other"));
        Playlist loaded = tones("test/loaded");
        // Marks the list as loaded by the manager, so a PLAY naming its id plays it at once and
        // starts no load service.
        AudioService.onPlaylistLoaded(loaded);
        service.onStartCommand(downloadPlayIntent("test/loaded", 1, "Tone C", "unused.json"), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        await(service::isPlaying);
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());

        new Playlist.PlaylistLoader(tones("test/saved")).write(app, "Audio436194_playlist.json");
        // This list is saved but not loaded, so the service shows Preparing with the requested
        // title while the load runs, then switches lists.
        service.onStartCommand(downloadPlayIntent("test/saved", 2, "Tone E", "Audio436194_playlist.json"), 0, 2);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());
        await(() -> service.isPlaying() && "test/saved".equals(service.getPlaylist().id));
        // tone_e.wav is Tone E's file, so index 2 of the loaded list is playing.
        assertEquals("tone_e.wav", service.getCurrentItem().uri);

        // A missing file: the load fails, the service stops, and the previous playlist stays.
        service.onStartCommand(downloadPlayIntent("test/missing", 0, "Tone A", "missing.json"), 0, 3);
        await(service::isStopped);
        assertEquals("test/saved", service.getPlaylist().id);
    }
}

/*
 * Drives the three screens through ScreenDriver and AndroidHost the way a user would, checking row
 * texts, player marks, toasts, menu check states and the Audio436260 manager's broadcasts. setUp
 * installs AndroidHost and records each manager broadcast by its last word in broadcasts. Every
 * screen opened through open is tracked in screens, so tearDown closes whatever a test left open.
 * Expansion and saving finish asynchronously, so those tests poll with await, which is bounded at
 * 10 s.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlists on the screens, used as a user uses them: rows, selection, shuffle and repeat,
 * expansion, saving, loading and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Stripped from each received action, so "…broadcast.PLAYLIST_LOADED" is recorded as
     * "PLAYLIST_LOADED".
     */
    private static final String BROADCAST = "com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.";

    /** The playlist manager broadcasts of Audio436260, by their last word. */
    private final List<String> broadcasts = new ArrayList<String>();
    /** Screens still open; a screen left open would go on answering the next test's broadcasts. */
    private final List<ScreenDriver> screens = new ArrayList<ScreenDriver>();

    @Before
    public void setUp() {
        AndroidHost.install();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An IntentFilter rejects an intent that carries a category the filter does not list, so
        // the default category is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Each test's screens are closed in the order they were opened.
        for (ScreenDriver screen : screens) {
            screen.close();
        }
    }

    private ScreenDriver open(Class<? extends android.app.Activity> type) {
        ScreenDriver screen = ScreenDriver.open(type);
        screens.add(screen);
        return screen;
    }

    private void close(ScreenDriver screen) {
        // The screen is removed from the list before it is closed, so tearDown does not close it a
        // second time.
        screens.remove(screen);
        screen.close();
    }

    private static List<String> rows(ScreenDriver screen) {
        List<String> rows = new ArrayList<String>();
        // Each row reads "title | description", with a player mark such as ▶, ❚❚ or ■ put in front
        // on the current row.
        for (int i = 0; i < screen.rowCount(); i++) {
            rows.add(screen.rowText(i));
        }
        return rows;
    }

    /**
     * The podcast feed's three rows as expanded, also expected after they are loaded back from the
     * saved copy.
     */
    private static final List<String> EPISODES = Arrays.asList(
            "Episode 1: A440 | One and a half seconds of A440.",
            "Episode 2: C sharp | One and a half seconds of C sharp (554 Hz).",
            "Station jingle | A remote audio file");

    /** Opens a screen once it lists its three tracks (the podcast screen expands its feed first). */
    private ScreenDriver listed(Class<? extends android.app.Activity> type) {
        final ScreenDriver screen = open(type);
        assertTrue(screen.await(() -> screen.rowCount() == 3, 10000));
        return screen;
    }

    @Test
    public void eachScreenListsItsTracks() {
        ScreenDriver tones = open(Audio436194.class);
        assertEquals(Arrays.asList("Tone A | A short tone", "Tone C | A short tone", "Tone E | A short tone"), rows(tones));
        close(tones);
        ScreenDriver radio = open(Audio436261.class);
        assertEquals(Arrays.asList("Live radio | The station's live stream", "Station jingle | A remote audio file",
                "Tone A | A bundled tone"), rows(radio));
    }

    @Test
    public void aTapSelectsTheRowWhichShowsThePlayerState() {
        ScreenDriver tones = open(Audio436194.class);
        tones.tapRow(1);
        // Tapping a row makes it current and plays it: the row gains ▶ and the title view shows
        // its title.
        assertEquals("▶ | Tone C | A short tone", tones.rowText(1));
        assertEquals("Tone C", tones.text(R.id.track_title));
        tones.click(R.id.pause);
        // After pause only the current row changes, to ❚❚; the other rows carry no mark.
        assertEquals(Arrays.asList("Tone A | A short tone", "❚❚ | Tone C | A short tone", "Tone E | A short tone"), rows(tones));
    }

    @Test
    public void withThePlayerOnAnotherListPreviousAndNextOnlyMoveThisListsCursor() {
        ScreenDriver tones = open(Audio436194.class);
        // Tone E, row 2, becomes the player's track before the radio screen opens.
        tones.tapRow(2);
        close(tones);
        ScreenDriver radio = open(Audio436261.class);
        radio.click(R.id.next);
        radio.click(R.id.next);
        // The radio list has no current track, so the first next moves its cursor to row 0 and the
        // second to row 1, shown with the stopped mark ■ because the player is not on this list.
        assertEquals("■ | Station jingle | A remote audio file", radio.rowText(1));
        radio.click(R.id.prev);
        assertEquals(Arrays.asList("■ | Live radio | The station's live stream", "Station jingle | A remote audio file",
                "Tone A | A bundled tone"), rows(radio));
        AudioService service = (AudioService) AndroidHost.service(new ComponentName(radio.activity, AudioService.class));
        // The cursor moves leave the service on the track picked on the other screen.
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenusAndAreRemembered() {
        for (Class<? extends android.app.Activity> type : Arrays.asList(Audio436194.class, Audio436260.class, Audio436261.class)) {
            ScreenDriver screen = listed(type);
            // One pass sets shuffle on and repeat to one track with the indicator buttons, then
            // switches repeat to all tracks from the menu, to check that both paths change the
            // same setting.
            screen.click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", screen.toast());
            screen.click(R.id.indicator_repeat);
            assertEquals("Repeating the current song", screen.toast());
            screen.menu(R.id.repeat_mode_all);
            close(screen);

            ScreenDriver again = listed(type);
            Menu menu = again.optionsMenu();
            // onPrepareOptionsMenu is called by hand so the check marks reflect the settings the
            // screen has just reopened with.
            again.activity.onPrepareOptionsMenu(menu);
            assertTrue(type.getSimpleName(), menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(type.getSimpleName(), menu.findItem(R.id.repeat_mode_all).isChecked());
            // From all tracks, a click on the repeat indicator turns repeat off.
            again.click(R.id.indicator_repeat);
            assertEquals("Repeat is off", again.toast());
            again.menu(R.id.shuffle_mode_off);
            again.activity.onPrepareOptionsMenu(menu);
            assertTrue(type.getSimpleName(), menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(type.getSimpleName(), menu.findItem(R.id.repeat_mode_off).isChecked());
            close(again);
        }
    }

    @Test
    public void theFeedIsExpandedAndSavedThenLoadedFromTheSavedCopy() {
        ScreenDriver podcast = listed(Audio436260.class);
        assertEquals(EPISODES, rows(podcast));
        // Saving happens after the rows show, so the test waits for SAVED before closing the
        // screen.
        assertTrue(podcast.await(() -> Audio436260_PlaylistManager.getStatus(podcast.activity) == PlaylistManagerStatus.SAVED, 10000));
        // A first open finds no saved copy (PLAYLIST_NOT_LOADED) and then expands the feed.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), broadcasts);
        close(podcast);
        broadcasts.clear();

        ScreenDriver again = listed(Audio436260.class);
        assertEquals(EPISODES, rows(again));
        // The second open loads the saved copy and does not expand the feed again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningUntilItEnds() {
        ScreenDriver podcast = listed(Audio436260.class);
        broadcasts.clear();
        shadowOf(podcast.activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is the spinner: it is set while expanding and cleared
        // when the expansion ends.
        final MenuItem refresh = podcast.optionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(podcast.await(() -> refresh.getActionView() == null, 10000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), broadcasts);
        assertEquals(EPISODES, rows(podcast));
    }

    @Test
    public void aFailedExpansionStopsTheSpinnerAndLeavesTheList() {
        ScreenDriver podcast = listed(Audio436260.class);
        broadcasts.clear();
        // With the station stopped the feed cannot be fetched; finally restarts it even if the
        // wait fails, so later tests still have it.
        AndroidHost.stopStation();
        try {
            shadowOf(podcast.activity).clickMenuItem(R.id.refresh);
            final MenuItem refresh = podcast.optionsMenu().findItem(R.id.refresh);
            assertNotNull(refresh.getActionView());
            assertTrue(podcast.await(() -> refresh.getActionView() == null, 10000));
        }
        finally {
            AndroidHost.startStation();
        }
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio436260_PlaylistManager.getStatus(podcast.activity));
        // The failed refresh leaves the rows that were already listed.
        assertEquals(EPISODES, rows(podcast));
    }
}

/*
 * Exercises Playlist, its PlaylistExpander and PlaylistLoader, and the Audio436260_PlaylistManager
 * service directly, with no screens, under Robolectric. Playlists are built in memory by tracks,
 * saved to and read from the application's private files, and the manager is driven by calling
 * onHandleIntent or onStartCommand with intents named from P and M260. The manager's current
 * playlist and status are static, read through its static getters, so a test sets the current
 * playlist before a load and reads the status right after. loadAged is the shared step for the
 * freshness checks.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules that playlist loading and playback rest on: freshness of a saved copy, the JSON file, shuffle order,
 * next and previous at the ends, and a cancelled expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * P prefixes extra names as P + "PlaylistManager.extra."; M260 adds the Audio436260 namespace
     * and is used only for actions and broadcasts, so the two must not be swapped.
     */
    private static final String P = "com.fenvavio.songmoiradellatorrenew.";
    private static final String M260 = P + "Audio436260.PlaylistManager.";

    /**
     * openFileOutput and getFileStreamPath on this context name the same private file, which
     * loadAged relies on to rewrite what PlaylistLoader wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same array serves as file names and titles, with no descriptions; tracks(3) gives
     * tone0.wav, tone1.wav and tone2.wav, all of type asset, in a playlist with id "list".
     * tracks(0) gives an empty playlist.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".wav";
            types[i] = "asset";
        }
        // Passing null descriptions shows that addTracks accepts a missing descriptions array.
        return new Playlist.PlaylistExpander("list", "List").addTracks(files, files, null, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = tracks(3);
        // OFF: the end and the start hold, whether a track ended or the user pressed.
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
        // A refused next leaves the index where it was, so the boolean alone tells a caller
        // whether anything changed.
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Wrapping backwards: previous from index 0 of 3 tracks lands on 2, and next from 2 lands
        // back on 0.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK repeats a track that ended; the user's next still moves on, and stops at the end.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // The automatic move returns true while keeping index 1, so a caller replays the same
        // track.
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
        // The manual move goes from 1 to 2 and then stops, since ONE_TRACK does not wrap as
        // ALL_TRACKS does.
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        // A list that may not advance by itself refuses only the automatic move.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advanceMode = Playlist.AdvanceMode.MANUAL;
        // The list's own advanceMode takes precedence: ALL_TRACKS would have wrapped 2 to 0, but
        // the automatic request is refused and the index stays 2.
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // Without a current track, next starts at the first.
        list.setCurrentIndex(-1);
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = tracks(6);
        // The current index is set before shuffle, which puts that track at the head of the
        // shuffled order.
        list.setCurrentIndex(3);
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        played.add(list.getCurrentIndex());
        // With repeat left off, next returns false after the last shuffled position, so played
        // ends up holding exactly one pass of the shuffled order.
        while (list.next(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(Integer.valueOf(3), played.get(0));
        assertEquals(6, played.size());
        // A size of 6 together with a set of 6 distinct indices proves that no track is repeated
        // and none is skipped.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<Integer>(played));
        // previous walks the same order back; the rows keep their display order.
        assertTrue(list.previous());
        // After the loop the current track is played.get(5); previous returns to played.get(4),
        // the neighbour in shuffled order, not in display order.
        assertEquals(played.get(4), Integer.valueOf(list.getCurrentIndex()));
        assertEquals("tone0.wav", list.getItem(0).uri);
        // The same list in display order differs, so a screen shuffles the service's list too.
        Playlist sequential = tracks(6);
        // Since the shuffled order starts at 3, it can never match the display order 0 to 5, so
        // hasSameOrder is false every run while isSamePlaylist still matches on content.
        assertTrue(list.isSamePlaylist(sequential));
        assertFalse(sequential.hasSameOrder(list));
        assertTrue(list.hasSameOrder(list));
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsTracksModesAndOrder() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio436261/list", "Radio");
        // Settings made on the expander before build are carried into the playlist and are
        // expected to survive the save.
        expander.activityClassName = Audio436261.class.getName();
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Playlist saved = expander.addTracks(
                new String[] {"http://localhost:8089/stream", "http://localhost:8089/jingle.wav", "tone_a.wav"},
                new String[] {"Live radio", "Jingle", "Tone A"}, new String[] {"live", "remote", "bundled"},
                new String[] {"stream", "url", "asset"}).build();
        saved.setCurrentIndex(1);
        saved.shuffle();
        // The artist is changed after build, which shows that write saves the items as they stand,
        // not as they were expanded.
        saved.getItem(1).artist = "Station";
        // Taken just before write, so a timestampMillis stamped by write must be at least this
        // value.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).write(context, "rules.json");

        // A new loader reads the file alone: read parses it, toPlaylist builds the Playlist, and
        // hasFailed reports whether parsing worked.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "rules.json");
        Playlist read = loader.toPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestampMillis >= before);
        assertTrue(read.isSamePlaylist(saved));
        assertTrue(read.hasSameOrder(saved));
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(read.getItem(i).isSameTrack(saved.getItem(i)));
            assertEquals(saved.getItem(i).description, read.getItem(i).description);
        }
        assertTrue(read.getItem(0).type.isLiveStream());
        assertTrue(read.getItem(2).isAsset());
        assertEquals("Station", read.getItem(1).artist);
        // The shuffled order and current index 1 come back, as checked by hasSameOrder above and
        // by this index.
        assertEquals(1, read.getCurrentIndex());
        // audioFolder was never set on the expander, so "audio" is the value the read playlist
        // ends up with.
        assertEquals("audio", read.audioFolder);
        assertEquals(Audio436261.class.getName(), read.activityClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // The player state always reads back as Stopped.
        assertEquals(AudioService.State.Stopped, read.playerState);

        // A file that is no playlist fails without throwing; a missing one throws.
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON: read records the failure in hasFailed instead of throwing, while a file
        // that does not exist raises FileNotFoundException from read.
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        loader = new Playlist.PlaylistLoader();
        loader.read(context, "broken.json");
        assertTrue(loader.hasFailed());
        try {
            new Playlist.PlaylistLoader().read(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Saves the file with its save time moved ageMillis into the past, then loads it through the
     * manager with maxAge and returns the status it reaches.
     */
    private PlaylistManagerStatus loadAged(Audio436260_PlaylistManager manager, long ageMillis, long maxAge) throws Exception {
        Playlist list = tracks(2);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(list);
        writer.write(context, "aged.json");
        // The saved JSON is reparsed and only timestampMillis is replaced, which sets the copy's
        // age without waiting; a negative ageMillis puts the save time in the future.
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                context.getFileStreamPath("aged.json").toPath()), "UTF-8"));
        json.put("timestampMillis", System.currentTimeMillis() - ageMillis);
        FileOutputStream out = context.openFileOutput("aged.json", Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        // Clearing the current playlist first means a non-null playlist after the load can only
        // come from this file.
        Audio436260_PlaylistManager.setCurrentPlaylist(null);
        Intent load = new Intent(M260 + "action.LOAD");
        load.putExtra(P + "PlaylistManager.extra.FILENAME", "aged.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Called directly on the test thread, so the status is final once this returns.
        manager.onHandleIntent(load);
        return Audio436260_PlaylistManager.getStatus(manager);
    }

    @Test
    public void onlyACopyWithinTheMaximumAgeIsLoaded() throws Exception {
        // The service is created but not started; the tests call its handler methods themselves.
        Audio436260_PlaylistManager manager = Robolectric.buildIntentService(Audio436260_PlaylistManager.class).create().get();
        long day = 86400000L;
        // An age one minute under a day, 86,340,000 ms, is within the 86,400,000 ms limit.
        assertEquals(PlaylistManagerStatus.FRESH, loadAged(manager, day - 60000L, day));
        assertEquals("list", Audio436260_PlaylistManager.getCurrentPlaylist().id);
        // 90,000,000 ms is 25 hours, over the one-day limit, so the copy is refused and no
        // playlist is set.
        assertEquals(PlaylistManagerStatus.STALE, loadAged(manager, 90000000L, day));
        assertNull(Audio436260_PlaylistManager.getCurrentPlaylist());
        // A save time in the future is stale too; a maximum of 0 accepts any age.
        assertEquals(PlaylistManagerStatus.STALE, loadAged(manager, -60000L, day));
        assertEquals(PlaylistManagerStatus.FRESH, loadAged(manager, 90000000L, 0L));
        context.deleteFile("aged.json");
        // The file was just deleted, so the default-age load intent from createLoadIntent ends in
        // NOT_FOUND.
        Intent load = Audio436260_PlaylistManager.createLoadIntent(context, "aged.json");
        manager.onHandleIntent(load);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio436260_PlaylistManager.getStatus(manager));
    }

    @Test
    public void aCancelledExpansionBuildsNothingAndReportsItsCancelOnce() throws Exception {
        // A feed host that takes the connection and never answers; cancel cuts the download off.
        final ServerSocket silent = new ServerSocket(0);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        // addTracks blocks while it downloads the feed, so it runs on its own thread and the test
        // thread can cancel it.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                expander.addTracks(new String[] {"http://localhost:" + silent.getLocalPort() + "/feed.xml"}, null, null,
                        new String[] {"podcast"});
            }
        });
        worker.start();
        // If the worker never connects, accept times out after 20 s and the test fails instead of
        // hanging.
        silent.setSoTimeout(20000);
        Socket request = silent.accept();
        // Once the request is read, the expansion waits for the answer.
        assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(request.getInputStream(), "US-ASCII"))
                .readLine().startsWith("GET /feed.xml "));
        assertTrue(expander.isExpanding());
        expander.cancel();
        // Cancel must break the blocked read; the join is bounded at 5 s, and isAlive then shows
        // whether it did.
        worker.join(5000);
        request.close();
        silent.close();
        assertFalse(worker.isAlive());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());

        // A CANCEL that reaches the manager before the queued EXPAND: one error broadcast, CANCELLED_EXPANDING.
        final List<String> errors = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(M260 + "broadcast.ERROR");
        filter.addAction(M260 + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Errors are recorded by their STATUS extra and an expansion as "EXPANDED", so one
                // list shows both the kind and the order of broadcasts.
                errors.add(intent.getAction().endsWith("ERROR") ? intent.getStringExtra(P + "PlaylistManager.extra.STATUS") : "EXPANDED");
            }
        }, filter);
        Audio436260_PlaylistManager manager = Robolectric.buildIntentService(Audio436260_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, the arrival path, while EXPAND is handed to
        // onHandleIntent afterwards, matching a cancel that arrives while the expansion is still
        // queued.
        manager.onStartCommand(new Intent(M260 + "action.CANCEL"), 0, 1);
        // An empty playlist stands as current, so the expansion has a playlist to fill.
        Audio436260_PlaylistManager.setCurrentPlaylist(tracks(0));
        Intent expand = new Intent(M260 + "action.EXPAND");
        // The extras carry resource ids of string arrays, not the strings themselves.
        expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio436260_track_files);
        expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436260_track_titles);
        expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436260_track_descriptions);
        expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436260_track_types);
        manager.onHandleIntent(expand);
        // LocalBroadcastManager delivers on the main looper, so it is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the cancel is reported once, and no PLAYLIST_EXPANDED follows it.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}

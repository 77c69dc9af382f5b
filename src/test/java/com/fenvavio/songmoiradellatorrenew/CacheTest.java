/*
 * JUnit tests run under Robolectric that drive the radio and podcast screens through ScreenDriver
 * and the cache and download services through intents, then check rows, notifications, files and
 * the cache map. Each test starts as a new process: setUp unregisters the cache map and reinstalls
 * the host, and tearDown closes the screens that radio() and podcast() recorded. Background work
 * advances only while until or await loops, pumping started services and idling the main looper.
 * Broadcasts are gathered by recorder() into heard as short strings, which hear and ends search.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache, on the radio and podcast screens, whose second rows are the station's jingle and second
 * episode: download and play, add to cache, cancel, delete, rewind, the map across a restart, a file lost behind
 * the app's back, a failed download; then the rules they rest on: the map's merge, one end per download request,
 * refused answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Both the service's selectCache and the test's cacheMap() lookups use this name, and the
     * saved map lives in it across restart().
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String JINGLE = AndroidHost.stationUrl("jingle.wav");
    private static final String STREAM = AndroidHost.stationUrl("stream");
    /**
     * Prefix of every action and extra; listen and recorder add or strip it.
     */
    private static final String P = "com.example.songbook.";
    /** Real time a step may take at most, ample on a busy machine. */
    private static final long WAIT = 20000;
    /** The screens with remote files, and the file of the second row on each: the jingle, the second episode. */
    private static final Object[][] TRACKS = {{Audio436261.class, "jingle.wav"}, {Audio436260.class, "episode2.wav"}};

    private Application app;
    private NotificationManager notifications;
    /** Every FileDownloader and AudioCacheSaver broadcast: action name, FROM_URI, TIMESTAMP. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Filled by radio() and podcast(), so a screen left open by a failed assertion is still closed
     * in tearDown.
     */
    private final List<ScreenDriver> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // A new process: no cache map is registered yet.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AndroidHost.install();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        for (ScreenDriver screen : screens) {
            // Screens that a test already closed are skipped.
            if (!screen.activity.isDestroyed()) {
                screen.close();
            }
        }
    }

    @Test
    public void downloadShowsItsProgressMarksTheRowCachedAndPlaysIt() throws Exception {
        for (Object[] c : TRACKS) {
            ScreenDriver screen = open((Class<?>)c[0]);
            File source = new File(AndroidHost.STATION_FOLDER, (String)c[1]);
            // Taken before the download, to compare with the player's title once playback starts.
            String title = ((PlaylistAdapter)screen.list().getAdapter()).getItem(1).title;
            List<String> shown = new ArrayList<>();
            // Registered after the cache service's receiver, so it sees the notification just as the service updated it.
            BroadcastReceiver progress = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Read at each progress broadcast, so shown keeps the notification's text and
                    // progress in order.
                    Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            };
            listen(progress, "FileDownloader.broadcast.PROGRESS");
            pick(screen, "Download and play");
            until(screen, () -> screen.rowText(1).contains("Cached"));
            until(screen, () -> title.equals(screen.text(R.id.track_title)));
            assertTrue(shown.toString(), shown.get(shown.size() - 1).endsWith("_" + source.getName() + " "
                    + source.length() + "/" + source.length()));
            // The progress notification is gone once the download has ended.
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(cachedFile(source.getName()).toPath()));
            // Unregistered so the next screen's loop hears only its own receiver.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
            screen.close();
        }
    }

    @Test
    public void addToCacheDownloadsWithoutPlayingOnBothScreensWithRemoteTracks() {
        String episode = AndroidHost.stationUrl("episode1.wav");
        // Jingle on the radio's second row, first episode on the podcast's first row.
        for (ScreenDriver screen : Arrays.asList(cached(radio(), 1), cached(podcast(), 0))) {
            screen.idle(300);
            // After 300 ms nothing plays, which shows that adding to cache does not start
            // playback.
            assertEquals(app.getString(R.string.no_track), screen.text(R.id.track_title));
            screen.close();
        }
        assertTrue(cachedFile("jingle.wav").isFile());
        assertTrue(new File(cacheMap().getPath(episode)).isFile());
    }

    @Test
    public void cancelDownloadStopsAQueuedAndARunningOne() {
        for (Object[] c : TRACKS) {
            ScreenDriver screen = open((Class<?>)c[0]);
            File cached = cachedFile((String)c[1]);
            // The live stream's download never ends by itself, so the second row's waits behind it; on the podcast
            // screen, the stream stands in the first row's place.
            ((PlaylistAdapter)screen.list().getAdapter()).getItem(0).uri = STREAM;
            // Asked of the service directly, since no row's menu is used to start the stream.
            cacheService().downloadFile(STREAM);
            until(screen, () -> screen.rowText(0).contains("Downloading"));
            pick(screen, "Add to cache");
            until(screen, () -> screen.rowText(1).contains("Queued for download"));
            pick(screen, "Cancel download");
            // The queued request must leave the queue while the stream still downloads.
            until(screen, () -> !screen.rowText(1).contains("Queued"));
            screen.longPressRow(0);
            screen.pickContextItem("Cancel download");
            until(screen, () -> !screen.rowText(0).contains("Downloading"));
            assertEquals(CacheItem.CacheItemStatus.CANCELLED, cacheMap().getStatus(AndroidHost.stationUrl((String)c[1])));
            assertEquals(CacheItem.CacheItemStatus.CANCELLED, cacheMap().getStatus(STREAM));
            assertFalse(cached.exists());
            // Neither request leaves a file at its cache path.
            assertFalse(new File(cacheMap().getPath(STREAM)).exists());
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            screen.close();
        }
    }

    @Test
    public void deleteCachedFileRemovesTheFileAndTheMark() {
        for (Object[] c : TRACKS) {
            ScreenDriver screen = cached(open((Class<?>)c[0]), 1);
            File file = cachedFile((String)c[1]);
            pick(screen, "Delete cached file");
            until(screen, () -> !file.exists() && !screen.rowText(1).contains("Cached"));
            // The menu offers Add to cache again once the mark is gone.
            assertTrue(screen.longPressRow(1).contains("Add to cache"));
            screen.close();
        }
    }

    @Test
    public void rewindResetsTheSavedPosition() {
        for (Object[] c : TRACKS) {
            ScreenDriver screen = cached(open((Class<?>)c[0]), 1);
            String uri = AndroidHost.stationUrl((String)c[1]);
            screen.tapRow(1);
            screen.idle(400);
            // Stopping after 400 ms of playback must leave a saved position above zero.
            screen.menu(R.id.stop);
            assertTrue(cacheMap().getItem(uri).progress > 0);
            assertTrue(screen.longPressRow(1).contains("Rewind"));
            screen.pickContextItem("Rewind");
            assertEquals(0, cacheMap().getItem(uri).progress);
            // Rewind is offered only while a position is saved.
            assertFalse(screen.longPressRow(1).contains("Rewind"));
            screen.close();
        }
    }

    @Test
    public void theCacheMapAndTheSavedPositionAreBackAfterARestart() {
        ScreenDriver radio = cached(radio(), 1);
        radio.tapRow(1);
        radio.idle(400);
        radio.click(R.id.pause);
        // Pausing records the position that the restart must bring back.
        int position = cacheMap().getItem(JINGLE).progress;
        assertTrue(position > 0);
        radio.close();
        restart();
        ScreenDriver again = radio();
        // The screen of the new process shows the mark only after the map is loaded from
        // CACHE_FILE.
        until(again, () -> again.rowText(1).contains("Cached"));
        assertEquals(position, cacheMap().getItem(JINGLE).progress);
        assertTrue(again.longPressRow(1).contains("Rewind"));
    }

    @Test
    public void aCachedFileDeletedBehindTheAppsBackLosesItsMarkOnBothScreens() {
        String episode = AndroidHost.stationUrl("episode1.wav");
        cached(radio(), 1).close();
        cached(podcast(), 0).close();
        assertTrue(cachedFile("jingle.wav").delete());
        assertTrue(new File(cacheMap().getPath(episode)).delete());
        // Back on a screen, the cache service connects again and the screen's cache task checks the files.
        for (ScreenDriver screen : Arrays.asList(radio(), podcast())) {
            // The jingle is row 1 on the radio, the first episode row 0 on the podcast.
            int row = screen.activity instanceof Audio436261 ? 1 : 0;
            until(screen, () -> !screen.rowText(row).contains("Cached"));
            assertTrue(screen.longPressRow(row).contains("Add to cache"));
            screen.close();
        }
        // Both entries are dropped from the map, not only their marks on the screens.
        assertFalse(cacheMap().hasEntry(JINGLE));
        assertFalse(cacheMap().hasEntry(episode));
    }

    @Test
    public void aDownloadFromAServerThatIsDownFailsAndClearsItsProgress() {
        ScreenDriver radio = radio();
        // Stopped before the pick, so the download's connection fails.
        AndroidHost.stopStation();
        pick(radio, "Add to cache");
        until(radio, () -> radio.rowText(1).contains("Download failed"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // A failed download leaves no file behind.
        assertFalse(cachedFile("jingle.wav").exists());
    }

    @Test
    public void mergeKeepsTheNewerItemsAndDeletesTheFilesTheyReplace() throws Exception {
        File older = new File(app.getCacheDir(), "older.wav");
        File other = new File(app.getCacheDir(), "other.wav");
        Files.write(older.toPath(), new byte[] {1});
        Files.write(other.toPath(), new byte[] {2});
        List<String> deleted = new ArrayList<>();
        // Records each reported deletion as "uri path success".
        AudioCacheMap loaded = new AudioCacheMap((fromUri, toPath, success) -> deleted.add(fromUri + " " + toPath + " " + success));
        // a and b start as downloaded files whose paths exist on disk.
        downloaded(loaded, "a", older.getPath());
        downloaded(loaded, "b", other.getPath());
        AudioCacheMap memory = new AudioCacheMap(null);
        // The in-memory map holds a newer a with another path, and c, which the loaded map lacks.
        memory.setStatus("a", CacheItem.CacheItemStatus.QUEUED);
        memory.setPath("a", "/new/a.wav");
        memory.setStatus("c", CacheItem.CacheItemStatus.ERROR);
        loaded.mergeFrom(memory);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, loaded.getStatus("a"));
        assertEquals("/new/a.wav", loaded.getPath("a"));
        // a no longer counts as a cached entry, as it is only queued now.
        assertFalse(loaded.hasEntry("a"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, loaded.getStatus("b"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, loaded.getStatus("c"));
        // The deletion is reported asynchronously, hence the wait.
        assertTrue(await(() -> !deleted.isEmpty()));
        // Only the replaced file of a is deleted, and with success true; b's file stays.
        assertEquals(Arrays.asList("a " + older.getPath() + " true"), deleted);
        assertFalse(older.exists());
        assertTrue(other.exists());
    }

    @Test
    public void aDownloadStartedBeforeTheCacheIsSelectedEndsInIt() {
        // Sent before any cache file is selected.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", JINGLE));
        // Delivers the download intent to the cache service.
        AndroidHost.pump();
        cacheService().selectCache(CACHE_FILE);
        // Once the cache is selected, the finished download is found in its map.
        assertTrue(await(() -> cacheMap().hasEntry(JINGLE)));
        assertTrue(await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) == null));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNextTimeAndALoadOfAnotherFileCanBeRepeated() throws Exception {
        listen(recorder(), "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        AudioCacheService service = cacheService();
        service.selectCache(CACHE_FILE);
        // No cache file exists yet, so the load reports it missing, with neither extra.
        hear("FILE_NOT_FOUND null 0");
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class);
        app.startService(save);
        AndroidHost.pump();
        // The change comes while the save runs or its answer waits on the main thread.
        Thread.sleep(20);
        service.cacheMap.setStatus(JINGLE, CacheItem.CacheItemStatus.ERROR);
        hear("SAVED null 0");
        // With ONLY_IF_CHANGED, a second save happens only if the change made during the first one
        // counts as unsaved.
        app.startService(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // Two different indexes mean SAVED was heard twice.
        assertTrue(await(() -> heard.indexOf("SAVED null 0") != heard.lastIndexOf("SAVED null 0")));
        // Read from the file itself, not from the service's map.
        assertEquals(CacheItem.CacheItemStatus.ERROR, AudioCacheMap.load(app, CACHE_FILE).getStatus(JINGLE));

        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "other.dat");
        // An empty map saved under other.dat, so the load finds a file.
        new AudioCacheMap(null).save(app, "other.dat");
        app.startService(load);
        hear("LOADED null 0");
        // The same load is sent again and must answer again.
        app.startService(load);
        assertTrue(await(() -> heard.indexOf("LOADED null 0") != heard.lastIndexOf("LOADED null 0")));
    }

    @Test
    public void eachDownloadRequestEndsOnceAndACancelSparesLaterRequests() {
        listen(recorder(), "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
        File folder = app.getCacheDir();
        // Timestamps name the requests; the endless stream runs first, so the jingle requests wait
        // behind it.
        download(STREAM, new File(folder, "stream.wav"), 1);
        hear("DOWNLOADING " + STREAM + " 1");
        download(JINGLE, new File(folder, "first.wav"), 2);
        // Timestamp 3 ends request 2, issued before the cancel, but must spare request 4, issued
        // after it.
        cancel(JINGLE, 3);
        download(JINGLE, new File(folder, "second.wav"), 4);
        // Request 2 ends CANCELLED without ever reporting DOWNLOADING, as the next lines check.
        hear("CANCELLED " + JINGLE + " 2");
        // Long.MAX_VALUE covers every stream request, which frees the downloader for request 4.
        cancel(STREAM, Long.MAX_VALUE);
        hear("DOWNLOADED " + JINGLE + " 4");
        // Each request has exactly one end after at most one DOWNLOADING.
        assertEquals(Arrays.asList("DOWNLOADING " + STREAM + " 1", "CANCELLED " + STREAM + " 1"), ends(STREAM + " 1"));
        assertEquals(Arrays.asList("CANCELLED " + JINGLE + " 2"), ends(JINGLE + " 2"));
        assertEquals(Arrays.asList("DOWNLOADING " + JINGLE + " 4", "DOWNLOADED " + JINGLE + " 4"), ends(JINGLE + " 4"));
        assertTrue(heard.contains("PROGRESS " + JINGLE + " 4"));
        // Neither cancelled request leaves its target file.
        assertFalse(new File(folder, "first.wav").exists());
        assertFalse(new File(folder, "stream.wav").exists());
        assertEquals(8072, new File(folder, "second.wav").length());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsRefused() {
        List<String> errors = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, "AudioCache.broadcast.ERROR");
        // The server answers the page as text/html and the missing file with 404; both messages
        // must name that.
        String page = AndroidHost.stationUrl("7.html");
        String missing = AndroidHost.stationUrl("missing.wav");
        AudioCacheService service = cacheService();
        service.downloadFile(page);
        assertTrue(await(() -> service.getCacheItem(page).status == CacheItem.CacheItemStatus.ERROR));
        service.downloadFile(missing);
        assertTrue(await(() -> service.getCacheItem(missing).status == CacheItem.CacheItemStatus.ERROR));
        // Exactly one error broadcast per refused download.
        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith(page + " ") && errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).startsWith(missing + " ") && errors.get(1).contains("404"));
        // No partial file remains at either cache path.
        assertFalse(new File(service.getCachedPath(page)).exists());
        assertFalse(new File(service.getCachedPath(missing)).exists());
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService)AndroidHost.service(new ComponentName(app, AudioCacheService.class));
    }

    private static AudioCacheMap cacheMap() {
        return AudioCacheService.getCacheMap(CACHE_FILE);
    }

    /** Where the cache keeps a station file. */
    private static File cachedFile(String stationFile) {
        // Throws or misleads if the station file has no map entry yet, so callers use it after the
        // file was cached.
        return new File(cacheMap().getPath(AndroidHost.stationUrl(stationFile)));
    }

    /** The radio or, once its feed is expanded, the podcast screen. */
    private ScreenDriver open(Class<?> type) {
        // Any class other than Audio436260 opens the radio screen.
        return type == Audio436260.class ? podcast() : radio();
    }

    private ScreenDriver radio() {
        ScreenDriver radio = ScreenDriver.open(Audio436261.class);
        screens.add(radio);
        return radio;
    }

    /** Picks an item of the second row's context menu. */
    private static void pick(ScreenDriver screen, String title) {
        // The second row is the jingle on the radio and the second episode on the podcast.
        screen.longPressRow(1);
        screen.pickContextItem(title);
    }

    /** The podcast screen once its feed is expanded: two episodes, then the jingle. */
    private ScreenDriver podcast() {
        ScreenDriver podcast = ScreenDriver.open(Audio436260.class);
        screens.add(podcast);
        // Three rows mean the feed has been expanded.
        until(podcast, () -> podcast.rowCount() == 3);
        return podcast;
    }

    private static ScreenDriver cached(ScreenDriver screen, int row) {
        screen.longPressRow(row);
        screen.pickContextItem("Add to cache");
        // Returns only after the row shows the mark, so callers start from a cached file.
        until(screen, () -> screen.rowText(row).contains("Cached"));
        return screen;
    }

    /**
     * The system destroys the unbound cache service, which saves its map, and then the process ends.
     */
    private void restart() {
        listen(recorder(), "AudioCacheSaver.broadcast.SAVED");
        // Called directly, as the system would destroy the unbound service; the save is awaited
        // before the process state is dropped.
        cacheService().onDestroy();
        hear("SAVED null 0");
        // Unregistering the map and reinstalling the host make the next screen load the map from
        // CACHE_FILE.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AndroidHost.install();
    }

    private static void downloaded(AudioCacheMap map, String uri, String path) {
        map.setPath(uri, path);
        map.setCacheFlag(uri, true);
        // The status is set last, after path and cache flag, making a row like one whose download
        // finished.
        map.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
    }

    private void download(String uri, File to, long timestamp) {
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra(P + "extra.TIMESTAMP", timestamp));
    }

    private void cancel(String uri, long timestamp) {
        app.startService(new Intent(P + "FileDownloader.action.CANCEL").setClass(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", timestamp));
    }

    /** What was heard for one request, PROGRESS left out. */
    private List<String> ends(String request) {
        List<String> ends = new ArrayList<>();
        for (String broadcast : heard) {
            // The leading space requires the whole URI to match, so "x 1" does not match a request
            // for "ax 1"; PROGRESS is dropped because a request may send any number of them.
            if (broadcast.endsWith(" " + request) && !broadcast.startsWith("PROGRESS")) {
                ends.add(broadcast);
            }
        }
        return ends;
    }

    private BroadcastReceiver recorder() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // "com.example.songbook.FileDownloader.broadcast.DOWNLOADED" becomes "DOWNLOADED";
                // missing extras read as "null" and 0.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(P + "extra.FROM_URI")
                        + " " + intent.getLongExtra(P + "extra.TIMESTAMP", 0));
            }
        };
    }

    private void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        // Lets broadcasts that carry the default category match too; those without categories
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void hear(String broadcast) {
        boolean held = await(() -> heard.contains(broadcast));
        // The failure message lists everything heard.
        assertTrue(heard.toString(), held);
    }

    /** Lets the screen run until the condition holds; fails with what it shows after WAIT ms. */
    private static void until(ScreenDriver screen, BooleanSupplier condition) {
        boolean held = screen.await(condition, WAIT);
        // On timeout the failure message is the screen's description.
        assertTrue(screen.describe(), held);
    }

    /** Runs the started services and the main looper until the condition holds, for at most WAIT ms. */
    private static boolean await(BooleanSupplier condition) {
        // The condition is tested before any pumping, so one that already holds returns at once.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Delivers pending service starts, then runs the main looper's queued tasks such as
            // broadcasts and service answers.
            AndroidHost.pump();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the services' background threads time between checks.
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
}

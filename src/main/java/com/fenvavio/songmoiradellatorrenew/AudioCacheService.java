/*
 * Keeps a per-file cache of downloaded audio, keyed by source URI, and coordinates the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through local
 * broadcasts. Start intents and bound calls launch downloads, deletes, saves and loads, and four
 * inner receivers handle the workers' results by updating the current AudioCacheMap and
 * re-broadcasting AudioCache events. currentFilename names the file behind cacheMap, and
 * savingFilename and loadingFilename hold back a repeat request for a name already in flight.
 * lastChangeTime compared with lastSaveTime marks unsaved changes. activeDownloads and queuedUris
 * track downloads this service waits on, and when the count drops to zero the map is saved if
 * changed and foreground is left. A static registry maps file names to maps for the whole process.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields below are read and written without synchronization. The receivers that change them
 * are registered with LocalBroadcastManager, which delivers on the main thread.
 */
public class AudioCacheService extends Service implements CacheLoaderTask  {

    /**
     * Assigned in onCreate. It both receives the workers' broadcasts and sends every AudioCache
     * broadcast below, so those helpers need onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder and reposts it under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of downloads started by enqueueDownload that have not yet reported an end. Each
     * end path clamps it at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge. hasPendingChanges
     * compares it with lastSaveTime, so raising it is what makes the next saveIfChanged write the
     * map.
     */
    private long lastChangeTime;
    /**
     * Updated only when a save succeeds, so a cancelled or failed save leaves changes pending. It
     * takes the time that save started, so a change made while it ran stays pending.
     */
    private long lastSaveTime;
    /**
     * Set by startSave when a saver is launched. The saver receiver copies it into lastSaveTime
     * only when that same file reports SAVED.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * A non-null receiver field means it is registered. onCreate checks for null so nothing is
     * registered twice, and onDestroy unregisters each receiver and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose end broadcast should lower activeDownloads. It is created on first use and set
     * back to null when its last URI is removed, so every reader checks for null first.
     */
    private Set<String> queuedUris;
    /**
     * Names the file whose map is cacheMap, and it is empty until a cache is selected. Download
     * and cancel intents carry it as AUDIO_CACHE_FILENAME, and receivers compare it with that
     * extra to tell this file's downloads from those of other files.
     */
    private String currentFilename = "";
    /**
     * The file whose save is running, or empty when none is. The saver receiver ignores results
     * for any other name. It is null until onCreate, and a null value never equals a non-empty
     * name.
     */
    private String savingFilename;
    /**
     * The file whose load is running, or empty when none is. startLoad skips a name equal to it,
     * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this
     * name.
     */
    private String loadingFilename;
    /**
     * A load to start once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then empties it. startLoad and the LOADED handler also empty it when
     * that name is loaded.
     */
    private String pendingFilename = "";
    /**
     * This field is static, so it is shared by every service instance in the process. It is
     * created lazily as a ConcurrentHashMap keyed by non-empty file names. startSave and the merge
     * path put maps here under the name they belong to.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * An optional extra callback. When it is set, statusChangeListener forwards every status
     * change to it after broadcasting.
     */
    private CacheStatusCallback statusListener;

    /**
     * Attached to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast on success, or an ERROR broadcast naming the path on failure.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The live map for currentFilename. It is built here without a status listener, which onCreate
     * attaches. switchToCache and the merge path replace it, and onDestroy sets it to null, so
     * every public accessor checks it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change from the map goes through here. Stamping lastChangeTime first is what
     * lets a later saveIfChanged see the change. The change is then re-broadcast as STATUS_CHANGE
     * and forwarded to statusListener.
     */
    private CacheStatusCallback statusChangeListener = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles the FileDownloader's five broadcasts. A URI is acted on only when the intent names
     * currentFilename or the current map already tracks that URI, so downloads for another file
     * leave this map untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.example.songbook.extra.AUDIO_CACHE_FILENAME");
            // For example, with the extra "a" and currentFilename "a", this is true. If the cache
            // was switched to "b" after the download started, it is false, and the URI is handled
            // only if b's map tracks it.
            boolean belongsToCurrent = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.example.songbook.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // Download started
                String fromUri = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.songbook.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adding the URI to queuedUris sends its later DOWNLOADED, CANCELLED or ERROR
                    // broadcast down the path that lowers activeDownloads.
                    markQueued(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.songbook.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.songbook.extra.TO_PATH");
                        // The cache flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the entry as cached.
                        cacheMap.setCacheFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // When a PendingIntent was supplied, it is fired once the file exists. A
                        // CanceledException means the PendingIntent was cancelled by its creator,
                        // and the download is still recorded.
                        if (intent.getBooleanExtra("com.example.songbook.extra.AUTOPLAY", false)) {
                            PendingIntent onDownloadComplete = intent.getParcelableExtra("com.example.songbook.extra.AUTOPLAY_INTENT");
                            if (onDownloadComplete != null) {
                                try {
                                    onDownloadComplete.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This must be computed before the URI is removed from queuedUris, because
                        // isQueued would be false afterwards and the counter would never drop.
                        boolean wasDownloading = belongsToCurrent || isQueued(fromUri);
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            activeDownloads--;
                            // When the last outstanding download ends, any unsaved status changes
                            // are saved first. stopForeground(true) then also removes the progress
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download finished under another cache file, the result is handed to
                    // AudioCacheUpdater with SET_DOWNLOADED so that file's stored map records it.
                    // This can run after the block above when the current map also tracks the URI.
                    // It needs a non-empty file name, URI and path.
                    if (!belongsToCurrent) {
                        String toPath = intent.getStringExtra("com.example.songbook.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateintent = new Intent(
                                    "com.example.songbook.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the three puts below then set the file, key
                                // and path explicitly.
                                updateintent.putExtras(intent.getExtras());
                            }
                            updateintent.putExtra("com.example.songbook.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateintent.putExtra("com.example.songbook.extra.KEY", fromUri);
                            updateintent.putExtra("com.example.songbook.extra.PATH", toPath);
                            // startForegroundService is needed on Android O and later to start a
                            // service while the app may be in the background. The started service
                            // must then call startForeground itself within the system's time
                            // limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateintent);
                        }
                    }
                }
            }

            // Only the notification changes here. The map and the broadcasts are not touched, so
            // progress does not count as a change to save.
            if ("com.example.songbook.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || cacheMap.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.example.songbook.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.example.songbook.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.songbook.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // The last segment after '/' is used, or after '\' if there is no '/'. For
                        // example, "/data/files/song.mp3" gives "song.mp3", and a bare "song.mp3"
                        // is kept whole.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        filename = lastSlash >= 0 ? toPath.substring(lastSlash + 1) : toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) contentLength, (int) progress, false)
                            .build();
                    // This is the same id startForeground uses, so the foreground notification is
                    // updated in place instead of a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The status is set for any URI this file tracks. The counter drops only for downloads
            // this service was waiting on, the same rule as for DOWNLOADED.
            if ("com.example.songbook.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (belongsToCurrent || isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty ERROR_MESSAGE is passed on with the URI. Otherwise a bare ERROR is sent
            // with an empty FILE extra.
            if ("com.example.songbook.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.songbook.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (belongsToCurrent || isQueued(fromUri)) {
                        if (queuedUris != null) {
                            queuedUris.remove(fromUri);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheSaver's results only for the name in savingFilename, so a result from
     * an older, superseded save is dropped. Every matching outcome frees savingFilename and then
     * starts any pending load, so a load waiting on the save is not lost on failure.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.songbook.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // For example, a save starts at t=1000 and a status change lands at t=1500.
                    // lastSaveTime becomes 1000 and lastChangeTime stays 1500, so
                    // hasPendingChanges still reports the later change.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.example.songbook.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.example.songbook.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the AudioCacheLoader's results. Loads started by mergeAndDeleteCache carry
     * MERGE_AND_DELETE and take separate branches from ordinary loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.songbook.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.songbook.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        String mergefile = filename;
                        boolean merged = false;
                        // Merging the current file into itself is refused, since the steps below
                        // would delete the very file being used.
                        if (mergefile != null && mergefile.length() > 0 && !mergefile.equals(currentFilename)) {
                            AudioCacheMap mergeMap = getCacheMap(mergefile);
                            // This proceeds only if a map is registered under the source name by
                            // the time LOADED arrives. Otherwise nothing is merged, merged stays
                            // false and no LOADED is re-broadcast.
                            if (mergeMap != null) {
                                if (mergeMap != null) {
                                    mergeMap.mapListener = mapListener;
                                    mergeMap.statusListener = statusChangeListener;
                                    // The current entries are merged into the loaded map, which
                                    // then replaces cacheMap and is registered under
                                    // currentFilename. An empty currentFilename makes that
                                    // registration a no-op.
                                    if (mergeMap != cacheMap && cacheMap != null) {
                                        mergeMap.mergeFrom(cacheMap);
                                    }
                                    String oldfile = currentFilename;
                                    cacheMap = mergeMap;
                                    registerCacheMap(oldfile, cacheMap);
                                }
                                String oldfile = mergefile;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the source cache file is looked for.
                                File file = getFileStreamPath(oldfile);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously and its result is ignored.
                                    // The not-found mark below is written whether or not the
                                    // delete succeeds.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {

                                                }
                                            });
                                    task.execute(filepath);
                                }
                                // The mark makes mergeAndDeleteCache skip this name from now on,
                                // and the registry entry for it is dropped as well.
                                markNotFound(AudioCacheService.this, oldfile);
                                if (oldfile != null && oldfile.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(oldfile);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map differs from what is on disk under currentFilename,
                            // so the change stamp is raised to have it saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // switchToCache with merge=true adopts the loaded map, moves the listeners
                        // onto it and folds in any entries added while loading. If no map is
                        // registered, a fresh map holding the in-memory entries is installed, and
                        // its startLoad call is skipped while loadingFilename still equals this
                        // name, since that is cleared only below.
                        if (filename.equals(currentFilename)) {
                            switchToCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // The ignored load has still ended, so a later load of it can start.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported as cancelled. A cancel for any other name is
            // ignored.
            if ("com.example.songbook.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge source, a missing file is marked not found so later mergeAndDeleteCache
            // calls skip it, and nothing is broadcast. For an ordinary load, an ERROR is sent only
            // if it is the load in flight.
            if ("com.example.songbook.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.songbook.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Merge errors are ignored and not marked, so a later mergeAndDeleteCache can try the
            // same file again.
            if ("com.example.songbook.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.songbook.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads handed off under another cache file. A URI
     * the current map did not track was never removed from queuedUris by the downloader receiver,
     * so its counter decrement happens here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.songbook.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.songbook.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.songbook.extra.PATH");
                    // The autoplay PendingIntent is fired again here from the extras copied into
                    // the handoff intent, whether or not the URI was queued.
                    if (intent.getBooleanExtra("com.example.songbook.extra.AUTOPLAY", false)) {
                        PendingIntent onDownloadComplete = intent.getParcelableExtra("com.example.songbook.extra.AUTOPLAY_INTENT");
                        if (onDownloadComplete != null) {
                            try {
                                onDownloadComplete.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    if (isQueued(key)) {
                        boolean wasDownloading = true;
                        if (queuedUris != null) {
                            queuedUris.remove(key);
                            if (queuedUris.isEmpty()) {
                                queuedUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        // A URI not waited on here is still announced as DOWNLOADED, so listeners
                        // learn of it even though the counter is not touched.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancel and error from the updater only settle the counter for a queued URI. No
            // status or message is broadcast.
            if ("com.example.songbook.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.songbook.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    boolean wasDownloading = true;
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.songbook.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.songbook.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    boolean wasDownloading = true;
                    if (queuedUris != null) {
                        queuedUris.remove(key);
                        if (queuedUris.isEmpty()) {
                            queuedUris = null;
                        }
                    }
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {

    }

    /**
     * Sets up the notification channel and the map, and registers each receiver once. Field
     * initializers have already run, so cacheMap is normally non-null here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The low-importance, silent channel is secret on the
        // lock screen, and its id matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the static EMPTY map is replaced with a fresh one, so the listener set
        // next belongs to this service's own map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusChangeListener;

        IntentFilter intentFilter;
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.example.songbook.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.songbook.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.songbook.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.songbook.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songbook.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.example.songbook.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.songbook.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songbook.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A freshly registered saver receiver starts with no save in flight, which also
                // turns the initial null into an empty string.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.example.songbook.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.songbook.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.songbook.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songbook.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.example.songbook.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.songbook.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songbook.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the start action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are pending, so a sticky restart's null intent
     * does not arrive here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM only start the service. Being started keeps it alive independently of
        // bound clients.
        if (action.equals("com.example.songbook.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.songbook.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSave drops the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is queued only when a change is newer than the
            // last completed save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.example.songbook.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                queueSave(filename);
            }
        } else if (action.equals("com.example.songbook.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.songbook.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.example.songbook.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.songbook.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.songbook.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.songbook.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songbook.extra.AUTOPLAY_INTENT");
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.songbook.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.songbook.extra.FROM_URI");
            deleteFromCache(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves only the current file's map, and only when hasPendingChanges is true. With an empty
     * currentFilename, startSave ignores the call.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged, this saves even when nothing changed. It is used for explicit
     * SAVE_CACHE requests and when leaving a file in selectCache.
     */
    private void queueSave(String name) {
        startSave(name, cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first,
     * where the static registry can find it. A second request for the name already saving is
     * dropped. A request for a different name overwrites savingFilename, and the earlier save's
     * result is then ignored by the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.example.songbook.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the name already loading is dropped. The loader is started with
     * startService, not as a foreground service, and its result arrives at the loader receiver.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.songbook.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored. The
     * registry is created on the first registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when nothing is registered under the name, when the name is empty, or before
     * any registration.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * The flag is stored as "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply() writes to disk asynchronously, but the in-memory value is visible to
     * the next read at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Loads another cache file so its entries can be merged into the current map and the file
     * removed. Names already marked not found, and the current file, are skipped. The merge itself
     * happens when the loader's LOADED result arrives with MERGE_AND_DELETE.
     */
    public final void mergeAndDeleteCache(String sourceFile) {
        if (sourceFile.length() > 0) {
            boolean isnotfound = false;
            String filename = sourceFile;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isnotfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isnotfound && !sourceFile.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.songbook.extra.FILENAME", sourceFile);
                intent.putExtra("com.example.songbook.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current cache. If no map is registered for it yet, a new map, holding the
     * in-memory entries when merge is set, is installed and registered at once and a load is
     * started. The LOADED broadcast later calls back here with merge=true, so entries added in the
     * meantime are merged into the loaded map. In both branches the service listeners move onto
     * the adopted map.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap inMemory = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && inMemory != null) {
                cacheMap.mergeFrom(inMemory);
            }
            cacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusChangeListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // The name is updated only after the map is adopted, so both branches leave cacheMap and
        // currentFilename describing the same file.
        currentFilename = filename;
    }

    /**
     * There are four cases. With no map, the switch is made without merging. Selecting the current
     * name does nothing. With no current name, the in-memory entries are merged into the new
     * file's map. Otherwise the old file is registered and saved before the switch, so the save
     * captures the old map before cacheMap is replaced.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                switchToCache(filename, false);
                return;
            }
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchToCache(filename, true);
                return;
            } else {
                String oldfile = currentFilename;
                registerCacheMap(oldfile, cacheMap);
                queueSave(oldfile);
                switchToCache(filename, false);
                return;
            }
        }
    }

    /**
     * Both times start at 0, so nothing counts as pending until the first status change, load or
     * merge.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps the set compact, which suits the few URIs usually queued at once. Adding a
     * URI already present changes nothing.
     */
    private void markQueued(String fromUri) {
        if (queuedUris == null) {
            queuedUris = new ArraySet<String>();
        }
        queuedUris.add(fromUri);
    }

    boolean isQueued(String fromUri) {
        return (queuedUris != null && fromUri != null && queuedUris.contains(fromUri));
    }

    /**
     * A plain download that reuses an existing cached file and has no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already queued, already cached with its file present, or a
     * download was started. Returns false when there is no map or URI, or caching is off. The
     * overwrite argument only decides whether an existing cached file is reused here.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onComplete) {

        if (isQueued(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // An entry whose file has gone missing falls through and is downloaded again to a new
        // path.
        if (!overwrite && cacheMap.hasEntry(fromUri)) {
            String filepath = cacheMap.getPath(fromUri);
            File file = new File(filepath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.example.songbook.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.songbook.extra.TO_PATH", filepath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // With caching enabled, the URI is marked QUEUED and given a fresh path under the cache
        // directory before the downloader starts. mkdirs creates that directory if it is missing.
        if (CacheSettings.isCacheEnabled()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            File directory = new File(cacheMap.getDirectory());
            directory.mkdirs();
            String newfile = cacheMap.newPath(fromUri);
            cacheMap.setPath(fromUri, newfile);
            Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
            downloader.putExtra("com.example.songbook.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloader.putExtra("com.example.songbook.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("com.example.songbook.extra.AUTOPLAY", autoplay);
            // The current file name travels with the download, so its result broadcasts can be
            // matched against currentFilename even if the cache is switched meanwhile.
            downloader.putExtra("com.example.songbook.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloader.putExtra("com.example.songbook.extra.TIMESTAMP", System.currentTimeMillis());
            if (onComplete != null) {
                downloader.putExtra("com.example.songbook.extra.AUTOPLAY_INTENT", onComplete);
            }
            downloader.putExtra("com.example.songbook.extra.OVERWRITE", false);
            ArrayList<String> blacklist = new ArrayList<>();
            blacklist.add("text/html");
            downloader.putStringArrayListExtra("com.example.songbook.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
            // The counter is raised and foreground started only for a download that is started, so
            // each is matched by exactly one decrement from a DOWNLOADED, CANCELLED or ERROR
            // broadcast.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            startService(downloader);
            markQueued(fromUri);
            return true;
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
     * sets the status and lowers the counter, and nothing here changes them directly.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent cancel = new Intent("com.example.songbook.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
                cancel.putExtra("com.example.songbook.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.example.songbook.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false unless caching is on and the current map has an entry for the URI. Otherwise
     * it returns true once the delete is under way or settled, and an empty stored path leaves
     * everything unchanged.
     */
    public final boolean deleteFromCache(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0
                || !CacheSettings.isCacheEnabled() || !cacheMap.hasEntry(fromUri)) {
            return false;
        }

        String filepath = cacheMap.getPath(fromUri);

        if (filepath != null && filepath.length() > 0) {
            File file = new File(filepath);
            if (file.exists()) {
                final String path = filepath;
                // The map is captured so the asynchronous callback updates the map that held the
                // entry, even if cacheMap has been switched or set to null by then.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setCacheFlag(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                task.execute(filepath);
            } else {
                // With no file on disk, the entry is cleared at once and no DELETED broadcast is
                // sent.
                cacheMap.setCacheFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
            }
        }

        return true;
    }

    /**
     * Each accessor below falls back to a default when cacheMap is null, as it is after onDestroy:
     * an empty item, false, an empty path, or no action at all.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        return cacheMap != null ? cacheMap.isTracked(fromUri) : false;
    }

    public final boolean hasEntry(String fromUri) {
        return cacheMap != null ? cacheMap.hasEntry(fromUri) : false;
    }

    public final void setCacheFlag(String fromUri, boolean hasEntry) {
        if (cacheMap != null) {
            cacheMap.setCacheFlag(fromUri, hasEntry);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getCachedPath(String fromUri) {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Receivers are unregistered before the final save, so that save's result is not observed
     * here. saveIfChanged runs while cacheMap still exists, and startSave registers the map in the
     * static registry, so it stays reachable after the service is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached so a map kept in the static registry no longer calls back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after every client
     * has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every broadcast helper below sends through LocalBroadcastManager, so delivery stays within
     * this process. Each adds CATEGORY_DEFAULT to match filters that include that category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songbook.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songbook.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songbook.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This shares the ERROR action with broadcastErrorMessage, but has no message and an empty
     * FILE extra, so receivers can tell the generic case apart.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.songbook.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers can rebuild it with valueOf. The URI goes
     * under FILE.
     */
    private void broadcastStatusChange(String uri, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.example.songbook.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songbook.extra.STATUS", status.name());
        intent.putExtra("com.example.songbook.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports every outcome
 * as a local broadcast. onHandleIntent dispatches on the action: load reads a file through
 * Playlist.PlaylistLoader, expand builds a larger playlist from the current one plus four resource
 * string arrays through Playlist.PlaylistExpander, and save writes the current playlist. The
 * result is kept in a static current playlist shared with other classes and set before each
 * success broadcast. Status is held in a field and mirrored to SharedPreferences, so other
 * components can query it through the static helpers. A cancel intent is seen in onStartCommand on
 * the main thread while a job may still run, and the worker checks the flags it sets after each
 * step.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio436194_PlaylistManager
        extends IntentService {


    /**
     * The name passed to IntentService names its worker thread; status stays UNKNOWN until the
     * first setStatus.
     */
    public Audio436194_PlaylistManager() {
        super("Audio436194_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * Static, so the playlist outlives any one service instance and is visible to every caller in
     * the process.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio436194_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio436194_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every path through onHandleIntent ends in a broadcast, so the broadcaster has to exist
        // before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while status is SAVING, so a save in
        // progress is left to finish; a running or pending expansion is cancelled in any case.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isLoading()) || (this.loader.isSaving())) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if ((this.expander.isExpanding()) || (this.expander.isPending())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job already running instead of waiting behind it; the cancel intent is still queued
        // and then ignored by onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is never cleared, so later load or expand intents handled by this same
                // instance report cancellation.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename goes straight to ERROR_LOADING without touching the
                // loader.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the load returns, from the service flag, the
                    // loader or an expander left from an earlier job.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                        } else {
                            // Not cancelled but no playlist: the status set inside loadPlaylist
                            // (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                String originalPlaylistId;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                    // Each id is read with getStringArray below, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title and
                                // copies its other fields, so the expanded playlist keeps them.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = playlist.description;
                                    this.expander.creator = playlist.creator;
                                    this.expander.coverArt = playlist.coverArt;
                                    this.expander.properties = playlist.properties;
                                    this.expander.activityClassName = playlist.activityClassName;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build returns, so a cancel that arrives during expansion
                    // discards the result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced, and
                        // only then is the broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // Saving writes the expanded playlist, moving status through SAVING to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever is current at the moment the intent is handled, which may be null
                // and then reported as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh enough; every other outcome
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    loadedPlaylist = null;
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - this.loader.timestampMillis;
                    // With the one-day default of 86,400,000 ms, a file saved two hours ago has
                    // age 7,200,000 and is FRESH; a timestamp in the future gives a negative age
                    // and counts as STALE unless the check is off.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        loadedPlaylist = this.loader.toPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                loadedPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                loadedPlaylist = null;
            }
        }
        return loadedPlaylist;
    }

    /**
     * Needs a playlist and a non-empty filename; success returns right after the SAVED broadcast,
     * while bad arguments or an IOException fall through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing loader with one that wraps the playlist lets onDestroy see isSaving on it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a component calling getStatus right after sees the new
     * value; the preference file name must match the one in getStatus.
     */
    private void setStatus(final PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences prefs =
                getSharedPreferences(
                        "com.example.musicapp.musicappnew.Audio436194.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; setStatus stores name(), which valueOf turns
     * back into the enum constant.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.example.musicapp.musicappnew.Audio436194.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(
                        prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the stored status, so it works from any component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * A maximum age of 0 turns the age check off, so the file is loaded however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio436194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status field, so callers set the status before calling; filename and id
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Shared prefix of the action and broadcast strings below; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.";
    }

    private static final String ACTION_LOAD =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * volatile because these are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set once in onCreate and used only after that.
     */
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistManagerStatus status;
    /**
     * Written by both the load and the expand paths; readers get the last playlist set, whichever
     * path set it.
     */
    private static Playlist currentPlaylist;

}

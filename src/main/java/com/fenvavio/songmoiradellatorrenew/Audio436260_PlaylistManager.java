/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts plus a status stored in shared preferences. onHandleIntent dispatches
 * on the LOAD, EXPAND and SAVE actions: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and EXPAND builds a new playlist from four string-array resources with
 * a Playlist.PlaylistExpander. A static current playlist is shared by all of these. A successful
 * LOAD or EXPAND replaces it, and SAVE writes whatever it holds. CANCEL is handled in
 * onStartCommand on the main thread so it can flag the running loader or expander, and
 * onHandleIntent checks those flags to report a cancellation instead of a result.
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

public class Audio436260_PlaylistManager extends IntentService
{
  /**
   * Static and unsynchronized. LOAD and EXPAND set it from the worker thread, while SAVE, EXPAND
   * and the static accessors read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Only this class sets it, and only to true.
   */
  private volatile boolean cancelled;
  /**
   * Holds the job in progress so that onStartCommand and onDestroy, on the main thread, can cancel
   * it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the value setStatus persists. broadcastError and the not-loaded broadcast
   * read it to tell receivers why the work failed.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

  public Audio436260_PlaylistManager()
  {
    super("Audio436260_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio436260_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return Audio436260_PlaylistManager.currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left running while the status is SAVING, so a write in progress is not cut off.
    // Otherwise a loader that is reading or writing is marked cancelled.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Checked here rather than in onHandleIntent because IntentService runs intents one at a time
    // on its worker thread. A queued CANCEL would only arrive after the job it meant to stop had
    // finished.
    if ((null != intent) && ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent then does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null == intent)
      return;
    String action = intent.getAction();
    if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistManagerStatus.LOADING);
      String filename = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME");
      // createLoadIntent passes 0, which turns the age check off.
      long maxAgeMillis = intent.getLongExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // A missing or empty filename fails at once with ERROR_LOADING, without creating a loader.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
      // The playlist is reported only if none of the three cancellation signals fired. A cancelled
      // load broadcasts ERROR with CANCELLED_LOADING even when a playlist was read.
      if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        Intent broadcastIntent;
        // A null result covers stale, not-found and failed reads. The STATUS extra, for example
        // STALE, tells receivers which one happened.
        if (loadedPlaylist == null)
        {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Made current before the broadcast, so receivers can fetch it through getCurrentPlaylist.
        currentPlaylist = loadedPlaylist;
        broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcastManager.sendBroadcast(broadcastIntent);
      }
      else
      {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
    }
    else if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistManagerStatus.EXPANDING);
      Playlist expandedPlaylist = null;
      // Copied into a local so that a concurrent change to the static field cannot swap playlists
      // partway through.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null)
      {
        String expandedSongId = originalPlaylist.id;
        int filesResId = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME");
        // With no FILENAME extra, !"".equals(null) is true, so the boolean alone decides.
        // savePlaylist then rejects the null name and reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (this.cancelled)
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else if (originalPlaylist != null)
        {
          Resources resources = getResources();
          if (null != resources)
          {
            // The expander receives only the id and title; creator, description and activity class
            // are copied onto it before the tracks are added.
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
            if (this.expander != null)
            {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.creator = originalPlaylist.creator;
              playlistExpander.description = originalPlaylist.description;
              playlistExpander.activityClassName = originalPlaylist.activityClassName;
              expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Catches a CANCEL that arrived during addTracks or build, while the expansion was
        // running.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandedSongId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistManagerStatus.EXPANDED);
          // AudioService gets the expanded playlist, which also becomes current and is broadcast
          // before any save.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastExpandedPlaylist(expandedPlaylist);
          // A failed save here overwrites the EXPANDED status with ERROR_SAVING, although the
          // expanded playlist has already been delivered.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, expandedSongId);
        }
      }
      else
      {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves the static current playlist. If none exists yet, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistManagerStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME"));
    }
    else
    {
      "com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.CANCEL".equals(action);
      // Any other action, including CANCEL, which onStartCommand already acted on, is ignored.
      return;
    }
  }

  /**
   * Returns a playlist only when the read succeeds and passes the age check. Every other path
   * leaves null and records the reason in the status (STALE, NOT_FOUND or ERROR_LOADING), except a
   * cancelled read, which sets no status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (null != this.loader)
      try
      {
        //获取当前系统时间
        long currentTime = System.currentTimeMillis();
        this.loader.read(this, filename);
        // A cancelled or failed read returns null; a failed one reports ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: a timestamp 1000 ms before now with a maxAgeMillis of 500 gives an age of
          // 1000 > 500, so the file is STALE and nothing is returned. With maxAgeMillis 0, any age
          // is accepted.
          long age = currentTime - this.loader.timestampMillis;
          //设置了最大时长时，时间戳在未来或超过最大时长则视为过期
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistManagerStatus.STALE);
          }
          else
          {
            loadedPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
            // AudioService receives the playlist here, before onHandleIntent decides whether to
            // broadcast it.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
        }
        else if (this.loader.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    return loadedPlaylist;
  }

  /**
   * Replaces this.loader with a writer for the given playlist. Because the status is SAVING,
   * onDestroy will not cancel it.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((null != playlist) && (null != filename) && (!"".equals(filename)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (null == this.loader)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
    // Reached on a null playlist, a null or empty filename, or an IOException during the write.
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Persists every change so that other components can query progress through the static helpers
   * without holding this service.
   */
  private void setStatus(PlaylistManagerStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences stickyPrefs = getSharedPreferences("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor stickyPrefsEditor;
    if (null != stickyPrefs)
    {
      stickyPrefsEditor = stickyPrefs.edit();
      if (null != stickyPrefsEditor)
      {
        stickyPrefsEditor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so getStatus called right after this returns the new value.
        stickyPrefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored. Enum.valueOf throws
   * IllegalArgumentException if the stored name is not a constant of the enum.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences stickyPrefs = contextWrapper.getSharedPreferences("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager", Context.MODE_PRIVATE);
    if ((stickyPrefs != null) && (stickyPrefs.contains("STATUS")))
      status = PlaylistManagerStatus.valueOf(stickyPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, so this reflects the most recent job in any instance of the
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. Intents built here therefore
   * never yield STALE.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.LOAD", null, context, Audio436260_PlaylistManager.class);
    intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Also makes the expanded playlist current before broadcasting its id.
   */
  private void broadcastExpandedPlaylist(Playlist expandedPlaylist)
  {
    if (null != expandedPlaylist)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * The current status name is always attached. The filename and playlist id are added only when
   * non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.STATUS", this.status.name());
    if (null != filename)
      broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", filename);
    if (null != playlistId)
      broadcastIntent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Action and broadcast strings share this prefix. The extra keys use a different one, without
   * the Audio436260 segment.
   */
  public static String getActionPrefix()
  {
    return "com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.";
  }
}

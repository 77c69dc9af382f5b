/*
 * Keeps at most one MediaPlayer at a time and drives it through a small state machine. Each
 * command in onStartCommand resolves a track; prepare builds a fresh player and picks its source,
 * and the player's callbacks move the state on. Every state change passes through setState, which
 * updates the shared playlist, broadcasts the new state and adjusts the foreground status and the
 * started lifetime. For cached tracks the position is written into AudioCacheService's map
 * whenever the player is paused, released or finishes, and it is read back when the track is
 * prepared again.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that plays a playlist's items with the platform MediaPlayer. The
 * screens hand it their playlist and send it the play, pause, stop, next and previous actions; it
 * reports back through local broadcasts. While a track prepares or plays it runs in the foreground
 * with a notification that reopens the playlist's owner screen.
 */
public class AudioService extends Service {

    /**
     * The names are sent in the STATE extra and read back with valueOf.
     */
    public static enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.fenvavio.songmoiradellatorrenew.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenvavio.songmoiradellatorrenew.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenvavio.songmoiradellatorrenew.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fenvavio.songmoiradellatorrenew.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.fenvavio.songmoiradellatorrenew.audio.action.PREVIOUS";
    /**
     * Index to play; -1 or any other invalid index falls back in playTrack to the current track or
     * the first one.
     */
    private static final String EXTRA_TRACK_INDEX = "com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX";
    /**
     * Opaque int copied from the last PLAY and echoed in every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_ID";
    /**
     * Prefix of the playlist manager's broadcast actions that loadAndPlay waits for.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fenvavio.songmoiradellatorrenew.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The cache file every screen selects in AudioCacheService; cached copies are looked up in its
     * map.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Notification channel id; the channel is created in onCreate on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Playlists the playlist managers loaded, by id, so that a PLAY naming a PLAYLIST_ID can play a
     * list no screen has handed over. The managers write it from their worker threads.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    /**
     * Offset in ms at which the next prepared track starts when it is not resumed. It is set back
     * to 0 once used.
     */
    public int startPosition;
    /**
     * When set, a PLAY of the paused track resumes it, and a track the cache holds starts at the
     * position saved when it was last left. Every command uses it once and sets it back, so the
     * screens clear it just before a PLAY that must start the track afresh.
     */
    private boolean resumePlayback = true;

    // Read by the screens' cache tasks on their worker threads.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile State state = State.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /**
     * Latest startId, passed to stopSelf when the state reaches Stopped, so the service stops only
     * if no newer start has arrived.
     */
    private int lastStartId;
    /**
     * Current player, or null when there is none. The callbacks compare against it to drop events
     * from a player that has already been replaced.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Waits for the playlist manager while a PLAY by PLAYLIST_ID loads its list; null otherwise.
     */
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * A list without an id is ignored, since a PLAY could never look it up.
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        if (loadedPlaylist != null && loadedPlaylist.id != null) {
            playlists.put(loadedPlaylist.id, loadedPlaylist);
        }
    }

    /**
     * The manager passes the expanded list, which replaces the copy kept under its id, so a later
     * PLAY for that id plays the expanded tracks.
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        onPlaylistLoaded(expandedPlaylist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the channel has to exist before startForeground posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Read only on PLAY; every other command keeps the last value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // A new PLAY replaces any list load still waiting, so the old receiver cannot later
            // start a different track.
            cancelPendingPlay();
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE in any other state is ignored.
            if (state == State.Playing) {
                player.pause();
                // The paused position goes into the cache map, so it survives even if the service
                // ends while paused.
                savePosition(player.getCurrentPosition());
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            cancelPendingPlay();
            releasePlayer();
            setState(State.Stopped);
        }
        else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            // next reports whether a track follows under MANUAL advance; when it returns false,
            // playback is left as it is.
            if (list != null && list.next(Playlist.AdvanceMode.MANUAL)) {
                playTrack(list.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null && list.previous()) {
                playTrack(list.getCurrentIndex());
            }
        }
        // START only binds, and needs nothing here.
        resumePlayback = true;
        // A command that leaves the service Stopped, such as a PAUSE with nothing playing, ends
        // the started state at once; a bound screen still keeps the service alive.
        if (state == State.Stopped) {
            stopSelf(startId);
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPendingPlay();
        releasePlayer();
        // Set directly rather than through setState, so no broadcast goes out and stopSelf is not
        // called again during destruction.
        state = State.Stopped;
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given object itself, so the screen and the service share its index and modes. It
     * never starts playback, and a null playlist leaves the current one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * The position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears the flag
        // before it releases the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in ms, or -1 when no track is prepared or the stream has no end.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks only a prepared track; POSITION_CHANGED follows when the seek completes.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the current track comes from the network rather than from a cached copy, a file
     * or an asset.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept locally, and getRepeatMode returns it while no playlist is set.
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist list = playlist;
        // SEQUENTIAL stands in when there is no playlist.
        return list != null ? list.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * A PLAY naming a PLAYLIST_ID, as a finished download sends it, plays that list: the one held
     * already, one a playlist manager loaded, or else one the PLAYLIST_LOAD_INTENT loads first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        // Lists are switched only when the id differs from the current list's id; a PLAY without
        // an id plays from the current list.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            Playlist loaded = playlists.get(playlistId);
            if (loaded == null) {
                loadAndPlay(intent, playlistId, index);
                return;
            }
            // Replaces the shared playlist, so setState writes its playerState into the new list
            // from now on.
            playlist = loaded;
        }
        playTrack(index);
    }

    /**
     * Plays the item at index, or at the current index when index is not valid, or the first one.
     */
    private void playTrack(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // Example: with five items, a current index of 2 and a requested -1, track 2 plays; if the
        // current index is also out of range, track 0 plays.
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        // Set before preparing, so the list rows and next/previous work from this track.
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // A PLAY for the paused track restarts the existing player, which keeps its position. With
        // resumePlayback cleared, a new player is prepared instead.
        if (state == State.Paused && resumePlayback && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // TRACK_CHANGED and the new text go out before Preparing, so listeners already know the
        // new track when the state change arrives.
        broadcastManager.sendBroadcast(newBroadcast("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        setState(State.Preparing);

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // A tracked uri resumes from its saved progress; otherwise startPosition is used. Example:
        // with resumePlayback set and a saved progress of 42000, the track starts at 42 s whatever
        // startPosition holds.
        final int offset = resumePlayback && cacheMap != null && cacheMap.isTracked(item.uri)
                ? cacheMap.getItem(item.uri).progress : startPosition;
        // Consumed here whether it was used or not.
        startPosition = 0;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Callbacks from a player that has already been replaced are ignored.
                if (mp != player) {
                    return;
                }
                prepared = true;
                // An offset of 0 starts from the beginning without a seek, so no POSITION_CHANGED
                // is sent.
                if (offset > 0) {
                    mp.seekTo(offset);
                }
                mp.start();
                setState(State.Playing);
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp == player) {
                    Intent intent = newBroadcast("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED");
                    intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.SEEK_POSITION", mp.getCurrentPosition());
                    broadcastManager.sendBroadcast(intent);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail();
                }
                // Handled, so no completion follows.
                return true;
            }
        });
        try {
            // A cached copy is played only if its file still exists on disk; otherwise the item's
            // own source is opened.
            String cachedPath = cacheMap != null && cacheMap.hasEntry(item.uri) ? cacheMap.getPath(item.uri) : "";
            if (new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
            }
            else if (item.isAsset()) {
                // The playlist folder prefixes asset paths, as for the track info.
                String folder = playlist.audioFolder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                // Set only on this branch, and releasePlayer clears it, so a cached copy, a file
                // or an asset reports false.
                streaming = item.isWebUrl();
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparation runs asynchronously: the state stays Preparing until onPrepared or
            // onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The playlist's repeat and shuffle modes choose the next track: the same one, the next, the
     * first again, or none, which stops playback.
     */
    private void onTrackCompleted() {
        // releasePlayer may store the end position first, but the 0 written next overwrites it, so
        // a cached track that played to its end starts again from the beginning.
        releasePlayer();
        savePosition(0);
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(list.getCurrentIndex());
        }
        else {
            setState(State.Stopped);
        }
    }

    /**
     * Stops, then reports the error, which the screens show in place of the title. The order
     * matters: Stopped blanks the title line.
     */
    private void fail() {
        // Read before cleanup, so the message names the track that failed.
        String title = nowPlayingText;
        cancelPendingPlay();
        releasePlayer();
        setState(State.Stopped);
        Intent intent = newBroadcast("com.fenvavio.songmoiradellatorrenew.broadcast.ERROR");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows TITLE while the playlist manager loads the list, and plays index once the manager
     * reports it loaded. Its broadcasts carry the prefix the PLAY intent names.
     */
    private void loadAndPlay(Intent intent, final String playlistId, final int index) {
        // The old track's position is saved and its player released before the wait begins.
        releasePlayer();
        String title = intent.getStringExtra(EXTRA_TITLE);
        nowPlayingText = title != null ? title : "";
        sendNowPlayingText();
        setState(State.Preparing);

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both the load intent and the prefix, the list can be neither loaded nor awaited,
        // so the request fails at once.
        if (loadIntent == null || prefix == null) {
            fail();
            return;
        }
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The receiver handles one result: it unregisters itself before acting, so a
                // second broadcast from the manager is not handled.
                cancelPendingPlay();
                // onPlaylistLoaded has kept the list before the manager broadcast it.
                Playlist loaded = playlists.get(playlistId);
                // Only PLAYLIST_LOADED with a list kept under the id starts playback; NOT_LOADED,
                // ERROR or a missing list all end in fail.
                if (loadedAction.equals(result.getAction()) && loaded != null) {
                    playlist = loaded;
                    playTrack(index);
                }
                else {
                    fail();
                }
            }
        };
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        try {
            // Sent only after the receiver is registered, so a manager that answers at once is not
            // missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail();
        }
    }

    private void cancelPendingPlay() {
        // Safe to call repeatedly; a null receiver means no load is pending.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Keeps the current track's position in the cache, for the tracks it holds; a live stream has
     * none. The screens' rewind item sets it back to 0.
     */
    private void savePosition(int position) {
        // With no map registered for CACHE_FILE, nothing is saved.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        AudioItem item = currentItem;
        if (cacheMap != null && item != null && !item.type.isLiveStream() && cacheMap.isTracked(item.uri)) {
            cacheMap.setProgress(item.uri, position);
        }
    }

    /**
     * A prepared track's position is kept first, so that it resumes there later.
     */
    private void releasePlayer() {
        if (prepared) {
            savePosition(player.getCurrentPosition());
        }
        // Cleared before the release, so getCurrentPosition, getDuration and seekTo stop using the
        // player.
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the service's playlist for the list rows, broadcasts it, and moves the
     * service in or out of the foreground. Stopped also stops the started service; bound screens
     * keep it alive.
     */
    private void setState(State newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent intent = newBroadcast("com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == State.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_playback_notification);
            // stopSelf with the latest startId ends the service only if no newer start has been
            // delivered.
            stopSelf(lastStartId);
        }
        else if (newState == State.Paused) {
            // A paused player may be swiped away and the service ended.
            stopForeground(false);
            // Reposted with the pause icon and without the ongoing flag, so the user can dismiss
            // it.
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        }
        else {
            // Preparing and Playing both hold the foreground; calling startForeground again
            // replaces the posted notification.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /**
     * Shows the now-playing text; a tap reopens the playlist's owner screen with fromNotification.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(state != State.Paused)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, list.activityClassName);
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the owner screen when it is already on top and delivers the intent
            // to it, instead of starting a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

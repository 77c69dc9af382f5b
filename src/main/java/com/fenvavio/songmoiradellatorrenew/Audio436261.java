/*
 * Drives the audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the controls in step with local
 * broadcasts from both. A playlist comes from one of two places. It is built straight from
 * resource arrays, or, for expandable resources, Audio436261_PlaylistManager loads or expands it
 * in the background and PlaylistManagerReceiver takes the result. onStart binds both services and
 * registers four receivers, and onStop undoes all of it, so fields tied to a service or receiver
 * are valid only between those calls. Ringtone, notification and alarm requests pass through the
 * write-settings and storage permission steps before SetRingtoneService starts, and a track-info
 * dialog is filled by background metadata tasks.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-select and
 * context-menu listener. Taps on rows and on buttons therefore all end in the methods below.
 */
public class Audio436261 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackContextMenuListener, PlaylistAdapter.TrackSelectListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. Here it only answers isParentReachable, with the
     * literal "material".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Resource id of the app name, -1 until onCreate looks it up through ResourceNames. When a
     * track yields no description, the share texts fall back to the name it points to.
     */
    int stationId = -1;
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and its track index while a
     * permission step is open. Both are reset to -1 when the request is granted, refused or
     * cancelled. onActivityResult resumes the chain only when both still differ from -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences at each onStart, so a changed preference applies the next time
     * the screen comes to the front.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the service connection and refreshPlaylistAdapter start track 0 once the playlist
     * and the service both exist. A waiting autoPlayIndex wins over it. onCreate sets it false,
     * and each path that acts on it clears it.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * recreated for a configuration change. The next onPause sets it false again.
     */
    private boolean configChanging;
    /**
     * True when the resource arrays name tracks that Audio436261_PlaylistManager must expand. It
     * picks the start path in onCreate, makes onRestart reload and onStop save, and is carried
     * across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action. It is null until onCreateOptionsMenu runs, and null again when
     * needRefresh is false and the item is removed. showRefreshProgress and hideRefreshProgress
     * swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before refreshItem existed; onCreateOptionsMenu then
     * shows it. It is saved, so a recreation during an expansion keeps the spinner.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The fields from here to trackInfoDescription back the track-info dialog. onSaveInstanceState
     * stores them and onCreate reads them back, so a recreated dialog 2 shows the same text at the
     * same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are fetched while progress dialog 3 shows. It is saved as a
     * Parcelable. A restored non-null value makes onCreate treat info as showing, which drops the
     * one-day age limit on the playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled with interruption in onDestroy or when the
     * progress dialog is cancelled, and each path that finishes a fetch nulls it.
     */
    MetadataTask metadataTask;
    /**
     * isNewLastBadHtml compares it with a live stream URI before fetching that stream's metadata,
     * and an equal value skips the fetch. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder in playerConnection and nulled only in onDestroy. After onStop it can
     * still point at the service while serviceBound is false.
     */
    private AudioService service;
    private AudioCacheService cacheService;
    /**
     * True between the cache connection callback and onStop or a disconnect. onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * The cache pass now running. runCacheTask cancels it before starting the next one, and onStop
     * cancels it.
     */
    private PlaylistCacheTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The four receivers register here, so only broadcasts sent through LocalBroadcastManager
     * inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast is made on first use and reused, so a new message replaces the text of the
     * previous one.
     */
    private Toast toast = null;
    /**
     * Both colors start at this fixed value until applyToolbarColors replaces them from the
     * toolbar theme. accentColor paints play, pause, prev, next, the title, the times and the
     * active shuffle or repeat state. tintColor paints the inactive indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * The last text passed to setTrackTitle. It is kept even when no title view is found and is
     * saved across recreation. Comparing it with R.string.no_track tells several methods whether a
     * real title is showing.
     */
    private String statusText;
    /**
     * bindRequested marks a bindService call whose connection may not have arrived yet, and
     * serviceBound marks a connection that has arrived. onStart binds only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switch the per-track context menu items and the toolbar share action. All start true, and
     * nothing shown here changes them.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Views found lazily by their setters. onStop nulls titleView and seekBar so they are looked
     * up again. playTrackAt nulls titleView so that refreshPlayerUi rereads the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int swatchColor;
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that constructs the activity, its main thread. Runnables posted from
     * metadata callbacks therefore update the views on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, played once the playlist and the service are both
     * ready; -1 means none. It is reset to -1 as soon as it is acted on. It is saved, so a
     * recreation does not replay the launch intent's track.
     */
    private int autoPlayIndex = -1;
    private View trackInfoView;
    /**
     * The list shown in the RecyclerView. The playlist manager's broadcasts replace it. When the
     * service already holds the same list, the service's own object replaces it, so both share one
     * current index and order.
     */
    private Playlist playlist;
    private CacheLoaderTask pendingTask;
    /**
     * Receives the player service. On connect it reconciles this screen's list with the service's
     * list, then starts any pending play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceReference. The checks that follow
            // still allow the result to be null.
            Audio436261.this.service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio436261.this.serviceBound = true;
            // Runs before the reconciliation below. If the new service holds no list yet, the
            // controls first show the no-track state.
            Audio436261.this.refreshPlayerUi();
            if (Audio436261.this.service != null && Audio436261.this.isPlaylistActive()
                    && Audio436261.this.service.getState() == AudioService.State.Paused) {
                Audio436261.this.startTimeBlink();
            }

            // If the service holds the same list, the activity adopts the service's object and
            // gives it to the adapter. If the service list is missing or empty, the service gets
            // this screen's list. A different non-empty list in the service is left playing
            // untouched.
            if (Audio436261.this.playlist != null && Audio436261.this.service != null) {
                Playlist servicePlaylist = Audio436261.this.service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio436261.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio436261.this.playlist = servicePlaylist;
                        Audio436261.this.service.startPosition = 0;
                        Audio436261.this.service.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio436261.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio436261.this.service.setPlaylist(Audio436261.this.playlist);
                    Audio436261.this.service.startPosition = 0;
                    Audio436261.this.service.setResumePlayback(false);
                }

                // autoPlayIndex wins over startPlaybackPending. Both are cleared here, so the
                // request plays only once even if the service connects again.
                if (Audio436261.this.autoPlayIndex >= 0) {
                    Audio436261.this.playTrackAt(Audio436261.this.autoPlayIndex);
                    Audio436261.this.autoPlayIndex = -1;
                    Audio436261.this.startPlaybackPending = false;
                } else if (Audio436261.this.startPlaybackPending) {
                    Audio436261.this.playTrackAt(0);
                    Audio436261.this.startPlaybackPending = false;
                }
            }

            // The indicators are redrawn from the stored modes. getShuffleMode and getRepeatMode
            // read those before any list or service fallback.
            Audio436261.this.updateShuffleButton(Audio436261.this.getShuffleMode());
            Audio436261.this.updateRepeatButton(Audio436261.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio436261.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connect it selects the cache file and starts the first cache
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio436261.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio436261.this.cacheBound = true;
            // selectCache gets the shared file name and mergeAndDeleteCache this screen's own file
            // name. Both run on each connect, before the cache pass reads any entry.
            Audio436261.this.cacheService.selectCache("audio_cache.dat");
            Audio436261.this.cacheService.mergeAndDeleteCache("Audio436261_cache.dat");
            // PlaylistCacheTask does nothing while cacheService is null, so this is the first pass
            // that can see cache entries.
            Audio436261.this.runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingTask is dropped together with the connection.
            Audio436261.this.cacheBound = false;
            Audio436261.this.pendingTask = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio436261.this.currentTimeView != null) {
                // timeBlinkState holds what the next tick shows: true makes the time visible,
                // false hides it, and each tick flips it.
                if (Audio436261.this.timeBlinkState) {
                    Audio436261.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio436261.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio436261.this.timeBlinkState = !Audio436261.this.timeBlinkState;
            }
        }
    });
    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * playing and seekBar is set. It therefore stops after a pause or stop, and after onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio436261.this.service != null) {
                if (Audio436261.this.seekBar != null) {
                    int position = Audio436261.this.service.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio436261.this.seekBar.setProgress(position);
                        Audio436261.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio436261.this.seekBar.setProgress(position);
                        Audio436261.this.setCurrentTime("0:00");
                    }

                    if (Audio436261.this.service.isPlaying()) {
                        Audio436261.this.seekBar.postDelayed(Audio436261.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the literal "material".
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the resource array activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio436261_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, then picks a start path
     * for the playlist. Services are not bound here; onStart binds them. A play request found here
     * therefore waits in autoPlayIndex until the connection arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio436261_activity_title);
        // The controls come from a ViewStub. Inflating it first puts play, pause, prev, next and
        // the indicators in the view hierarchy before the lookups below.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // A stub whose inflate returns null is hidden instead.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // updatePlayPauseButtons uses the same lazy lookup, so either place may be the first to
        // find the buttons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so the layout has to contain R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled only while still -1, so a value set before onCreate is kept.
        if (this.stationId == -1) {
            this.stationId = ResourceNames.getAppNameResId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            // Restores the track-info and menu state written by onSaveInstanceState. Each key here
            // has to match the one used there.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request counts as info showing. The expandable path below then loads
            // the saved list with maxAge 0.
            if (this.pendingItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title shows again at once, before any service is bound.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // refreshPending and needRefresh decide in onCreateOptionsMenu whether the refresh
            // item stays and whether it shows a spinner.
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // A recreated screen keeps the launch intent, whose track may already have played, so
            // it takes the request it had not used yet from its saved state instead.
            this.autoPlayIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        // Three start paths. Unless the manager is loading or expanding, expandable resources
        // load the saved list, and resources with nothing to expand are built
        // here. While the manager is busy, its broadcast delivers the list and only the flags are set.
        if (!Audio436261_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio436261_track_types, R.array.Audio436261_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The one-day limit applies only on a fresh start; with track
                // info showing or pending, maxAge stays 0.
                long maxAge = 0L;
                if (!this.showingTrackInfo && !showingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Nothing to expand. The list is built on the spot from the files, titles,
                // descriptions and types arrays, with automatic advance and the stored shuffle and
                // repeat modes, and is shown at once. No broadcast follows on this path.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key is the one expandPlaylist uses, so both start paths tag the list alike.
                expander.playlistKey = "Audio436261/playlist_861355_750743_436261";
                Playlist.PlaylistExpander tracks = expander.loadResources(this, R.array.Audio436261_track_files,
                        R.array.Audio436261_track_titles, R.array.Audio436261_track_descriptions,
                        R.array.Audio436261_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracks.playlistMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // After a recreation these flags come from saved state, so they are worked out here
            // only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio436261_track_types, R.array.Audio436261_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // While the manager expands, the refresh spinner is requested. With no menu yet,
            // showRefreshProgress only records the request in refreshPending.
            if (Audio436261_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys change media volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is read through the "window" system service and stored
        // in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to resolve the colors from the toolbar theme.
        // onToolbarSwatchReady later passes a concrete accent.
        this.applyToolbarColors(-1);
    }

    /**
     * An accentColor of -1 means no color was given. The toolbar theme's primary text color is
     * then used, or the current accentColor when the theme attribute resolves to 0. tintColor
     * becomes the theme's secondary text color for that accent, or stays equal to the accent
     * without a theme. Play, pause, prev, next, the title and both time labels take accentColor.
     * Shuffle and repeat take tintColor until updateShuffleButton or updateRepeatButton recolors
     * them.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            } else {
                accentColor = this.accentColor;
            }
        }

        this.accentColor = accentColor;
        this.tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView vPlay = (ImageView) this.findViewById(R.id.play);
        if (vPlay != null) {
            vPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView vPause = (ImageView) this.findViewById(R.id.pause);
        if (vPause != null) {
            vPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView vTitle = (TextView) this.findViewById(R.id.track_title);
        if (vTitle != null) {
            vTitle.setTextColor(this.accentColor);
        }

        TextView vTimeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (vTimeCurrent != null) {
            vTimeCurrent.setTextColor(this.accentColor);
        }

        ImageView vPrev = (ImageView) this.findViewById(R.id.prev);
        if (vPrev != null) {
            vPrev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView vNext = (ImageView) this.findViewById(R.id.next);
        if (vNext != null) {
            vNext.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView vIndicator_shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (vIndicator_shuffle != null) {
            vIndicator_shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView vIndicator_repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (vIndicator_repeat != null) {
            vIndicator_repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView vTime_total = (TextView) this.findViewById(R.id.time_total);
        if (vTime_total != null) {
            vTime_total.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // -1 means no swatch. Only the colors are then reapplied, and the controls keep their
        // background.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout vMusic_controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (vMusic_controls != null) {
                vMusic_controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(accentColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so a repeated
     * onStart without an onStop neither binds nor registers twice. refreshPlayerUi runs last,
     * usually before the connection arrives, so it first shows the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            // Set before bindService returns. A connection still in flight then counts for the
            // guard above and for the unbind in onStop.
            this.bindRequested = true;
            Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; onStop unbinds it.
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.example.songbook.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is created only when its field is null. onStop unregisters and nulls them, so
        // every start registers a fresh set.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        // Results of the playlist manager's load, save and expand requests arrive here;
        // PlaylistManagerReceiver sorts them.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Cache changes only redraw the rows.
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.example.songbook.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }

        this.refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return from the background. A list built from
        // resources is left as it is.
        if (this.playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistManagerStatus status = Audio436261_PlaylistManager.getStatus(this);
            // EXPANDED rebuilds the list. SAVED reloads the file if it is no older than 24 hours.
            // Any other status does nothing.
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are written on each pause. refreshPlaylistAdapter
        // scrolls back to that position on its next run.
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. It saves an expandable list, cancels the cache pass, unbinds
     * both services, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skips starting a second save while the manager is still saving or expanding.
        if (this.playlistExpandable && !Audio436261_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache pass reads service and cacheService, and the cache service is dropped below,
        // so the pass is cancelled first.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested) {
            // A pending or lost connection is unbound too. bindRequested is cleared, so the next
            // onStart binds again.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // cacheService is nulled together with the unbind. service is different and stays set
        // until onDestroy.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Nulling seekBar also ends progressUpdater: a callback that is already posted finds it
        // null and does not post again.
        this.titleView = null;
        this.seekBar = null;
        // Only the spinner view is cleared. The refresh item itself stays until the menu is
        // rebuilt.
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels the info fetch and drops the pending item and the service reference before the
        // superclass tears the activity down.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.service = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation for a configuration change. Nothing is retained beyond what the
        // superclass keeps.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An autoPlayIndex that has not been used yet survives here, and onCreate prefers it to
        // the launch intent's extra.
        savedInstanceState.putInt("AutoPlayTrack", this.autoPlayIndex);
        // A pending item is stored only when there is one. Otherwise the key is absent and
        // getParcelable gives null on restore.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view. When the dialog is not
        // showing, the key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the four resource arrays into a full list and save it to
     * Audio436261_playlist.json. It passes a list built from the key and the modes only, without
     * loadResources. The expanded list comes back through PLAYLIST_EXPANDED, and the spinner shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio436261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio436261/playlist_861355_750743_436261";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.playlistMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // Set before startService, so this list is already in place when the EXPAND intent is
        // delivered.
        Audio436261_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436261_track_files);
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436261_track_titles);
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436261_track_descriptions);
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436261_track_types);
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.FILENAME", "Audio436261_playlist.json");
        // The manager is asked to save after expanding. The EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist; the LOADED branch does.
        expand.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expand);
        this.showRefreshProgress();
    }

    /**
     * Shows this.playlist. The first call creates the PlaylistAdapter with this activity as
     * context and as both listeners; later calls swap the list in. It then scrolls to the saved
     * position and, with both a list and a service, acts on a pending auto-play or first-track
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio436261));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The scroll position saved by savePlaybackState is applied on every refresh, not only on
        // the first one.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.service != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // list. Example: autoPlayIndex 3 with the service paused on this same list gives false
            // or (true and false), so nothing plays, but autoPlayIndex still drops to -1. Paused
            // on another list, track 3 plays.
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
            } else {
                // With nothing to start, it returns before the final reset.
                if (!this.startPlaybackPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.service.getPlaylist());
                if (this.service.isStopped() || this.service.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrackAt(trackIndex);
        Audio436261.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first. Then, when the adapter has an item at that index and
     * the service is known, it hands the list to the service and sends a play intent carrying the
     * index, with startPosition 0 and resume off.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter. An index past the adapter's items plays nothing, even
        // though the local current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startPosition = 0;
            this.service.setResumePlayback(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // After a disconnect, service is still set but serviceBound is false. The play intent
            // is then also used to bind again, and refreshPlayerUi runs from the connection
            // callback instead of here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. The list position lives apart from them, in the
     * activity's own preferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.fenvavio.songmoiradellatorrenew.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local list, the indicator and the stored
     * preference, in that order. A toast appears only for a non-empty message, so menu choices,
     * which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.service != null) {
            this.service.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatButton(mode);
        SharedPreferences preferences = this.getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it when the mode is SHUFFLE. It then sets the
     * mode on the service's list, updates the indicator and stores the mode. A toast appears only
     * for a non-empty message.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.service != null ? this.service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service's list is shuffled only when there is no local list, or when
            // hasSameOrder says its order differs from the local one.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleButton(mode);
        SharedPreferences preferences = this.getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The list, service
     * and OFF fallbacks run only when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPlayerPrefs();
        Playlist.RepeatMode mode = preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.service != null) {
                mode = this.service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default. onPrepareOptionsMenu and
     * onClick treat any mode other than SEQUENTIAL as shuffle on.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = this.getPlayerPrefs();
        Playlist.PlaylistMode mode = preferences != null
                ? Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else if (this.service != null) {
                mode = this.service.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes to the activity's own preferences. listIndex is the first fully visible row, or 0
     * when no row is fully visible. With a list it also writes playerState and currentTrack.
     * commit finishes the write before returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * showShareAction is true here, so share is pinned to the toolbar with the share icon. The
     * refresh item stays only for expandable lists, and a spinner requested earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference to the refresh item lets showRefreshProgress swap in the spinner
        // later.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the radio item in the shuffle and repeat submenus that matches the stored mode. A
     * repeat mode other than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a toast, refresh expands the list again, the repeat and
     * shuffle choices set modes, share sends text and stop stops the service. Unhandled ids go to
     * the superclass, and so do the shuffle choices after they are applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then asks the manager to expand the list again. The
            // result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Audio436261.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat choices need a local list. Without one, the item falls through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a loaded track in the service, the text is listening_to with the now-playing
            // text, unless that equals no_track, followed by the item's URI after a space when it
            // is a web URL. Without one, it is the description of the current item of the local
            // list, if that list has a current index.
            case R.id.share: {
                String shareText = "";
                if (this.service != null && this.service.isTrackLoaded()) {
                    String nowPlaying = this.service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.service.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getTrackDescription(this.playlist.getCurrentItem());
                }

                // An empty share text falls back to listening_to with the app name taken from
                // stationId.
                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ResourceNames.getAppName(this, this.stationId)) : shareText;
                Intent send = new Intent("android.intent.action.SEND");
                send.setType("text/plain");
                send.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(send);
                handled = true;
                break;
            }
            // The shuffle choices are applied, and then the item is also passed to the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as an intent, and only when a service reference exists.
            case R.id.stop:
                if (this.service != null) {
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and holds the same list as this screen. Next, prev,
     * seeking and the service's broadcasts act on the service only then.
     */
    private boolean isPlaylistActive() {
        return this.service != null && this.playlist != null && this.playlist.isSamePlaylist(this.service.getPlaylist());
    }

    /**
     * Builds the per-track menu only for a valid index of the local list. Each entry's group id
     * names the action and its item id carries the track index, which onContextItemSelected
     * decodes, so the two methods have to stay in step.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the info item. It is added only when the list returns an item for the
                // index.
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs a phone radio as well as showRingtoneItem.
            if (this.showRingtoneItem && this.isPhoneAvailable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationItem) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmItem) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareItem) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 marks an entry that is not a track action, and it goes to the superclass.
     * Otherwise the group picks the action, and unknown groups also go to the superclass. Each
     * handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    this.pendingItem = infoItem;
                    // Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                    this.showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        boolean changed = false;
        switch (groupId) {
            // Ringtone, notification and alarm take two steps: write-settings permission first,
            // then storage permission, each possibly through a dialog. The group number goes along
            // as the request code, and setAsSound runs at the end of the chain.
            case 1:
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, trackIndex);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            // Share sends the track's description, or the app-name fallback when it is empty. A
            // missing list or item shows an error toast instead.
            case 4:
                if (this.showShareItem) {
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String description = this.getTrackDescription(shareItem);
                            String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, ResourceNames.getAppName(this, this.stationId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Downloads a track that is downloadable and not a live stream. A play intent with the
            // index, the list id, the manager prefix and the title when one exists is wrapped in a
            // PendingIntent and handed to the cache service with the autoplay flag set.
            case 11:
                if (this.playlist != null) {
                    AudioItem autoPlayItem = this.playlist.getItem(trackIndex);
                    if (autoPlayItem != null && autoPlayItem.isDownloadable() && !autoPlayItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own number from RequestCodes.next: this one
                        // for playing, a second for loading.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = autoPlayItem.title;
                        Intent playIntent = new Intent("com.fenvavio.songmoiradellatorrenew.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_MANAGER_PREFIX", Audio436261_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that reloads the saved
                        // Audio436261_playlist.json through the playlist manager.
                        Intent loadIntent = Audio436261_PlaylistManager.createLoadIntent(this, "Audio436261_playlist.json");
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download queued directly. Otherwise a
                            // DOWNLOAD intent starts the cache service with the same URI and
                            // autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(autoPlayItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent download = new Intent("com.example.songbook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.example.songbook.extra.FROM_URI", autoPlayItem.uri);
                                download.putExtra("com.example.songbook.extra.AUTOPLAY", true);
                                download.putExtra("com.example.songbook.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(download);
                            }

                            Audio436261.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with autoplay off, under the same downloadable and not-live checks as
            // group 11.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(downloadItem.uri);
                        } else {
                            Intent download = new Intent("com.example.songbook.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.example.songbook.extra.FROM_URI", downloadItem.uri);
                            download.putExtra("com.example.songbook.extra.AUTOPLAY", false);
                            this.startService(download);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track, as a row tap does.
            case 14:
                this.playTrackAt(trackIndex);
                Audio436261.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 15:
                this.playTrackAt(trackIndex);
                Audio436261.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track that is current in the active list. For any
            // other row they do nothing.
            case 16:
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.service.startPosition = 0;
                    this.service.setResumePlayback(false);
                    this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                break;
            case 17:
                if (this.service != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.service.startPosition = 0;
                    this.service.setResumePlayback(false);
                    this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                break;
            // Restart from zero. For the current track of the active list the service also seeks
            // to 0. In either case a bound cache service has the stored progress of that URI set
            // to 0, and the rows are redrawn when something changed.
            case 18:
                if (this.service != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.service.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.service.startPosition = 0;
                        this.service.setResumePlayback(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the track's file from the cache, directly through the bound cache service or
            // through a DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFromCache(deleteItem.uri);
                        } else {
                            Intent delete = new Intent("com.example.songbook.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.example.songbook.extra.FROM_URI", deleteItem.uri);
                            this.startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request and then takes one of three paths. It acts at once when
     * WRITE_EXTERNAL_STORAGE is held, shows a rationale first when the system asks for one, or
     * asks the system directly. The request code given to the system is the sound type, 1 to 3,
     * which onRequestPermissionsResult maps back.
     */
    private void checkStoragePermission(int requestCode, int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other answer, or cancelling the dialog, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio436261.this.pendingRequestCode = -1;
                                Audio436261.this.pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio436261.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio436261.this.pendingRequestCode);
                                return;
                            default:
                                Audio436261.this.pendingRequestCode = -1;
                                Audio436261.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio436261.this.pendingRequestCode = -1;
                        Audio436261.this.pendingRequestArg = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system request goes out with the same code and
            // onRequestPermissionsResult finishes it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM.
        switch (requestCode) {
            case 1:
                this.setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(arg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the direct path. The other paths clear them in their own callbacks.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Both buttons share okListener, which tells them apart by the which code. cancelListener
     * covers a back press or a tap outside the dialog.
     */
    private void showPermissionRationale(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the sound types from checkStoragePermission, and on a grant the stored
     * track becomes that sound. The pending request is cleared afterwards whatever the outcome.
     * Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Stores the request and explains why settings access is needed. Only the positive button goes
     * on; every other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio436261.this.pendingRequestCode = -1;
                        Audio436261.this.pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package. The answer comes
                        // back to onActivityResult with request code 50, where the chain
                        // continues.
                        Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings.setData(Uri.parse("package:com.fenvavio.songmoiradellatorrenew"));
                        Audio436261.this.startActivityForResult(settings, 50);
                        return;
                    }
                    default:
                        Audio436261.this.pendingRequestCode = -1;
                        Audio436261.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio436261.this.pendingRequestCode = -1;
                Audio436261.this.pendingRequestArg = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime check, and this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler, so it runs on the
     * main thread whichever thread delivered the metadata. Progress dialog 3 is removed and dialog
     * 2 shown, and onPrepareDialog fills it from the fields set here. Null or empty metadata
     * leaves the title alone and no stream section.
     */
    private void loadTrackInfo(final AudioItem item, final StreamMetadata meta) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio436261.this.removeDialog(3);
                    if (meta != null && meta != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune". An empty song title leaves just "Radio".
                        if (meta.getSongTitle().length() > 0) {
                            Audio436261.this.trackInfoTitle = item.title + newLine + newLine + meta.getSongTitle();
                        } else {
                            Audio436261.this.trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 picks the offline text and any other value the
                        // online text. The listener counts and the bitrate follow, each on its own
                        // line.
                        Audio436261.this.trackInfoShoutcast = Audio436261.this.getString(meta.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + Audio436261.this.getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                                + newLine + Audio436261.this.getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                + newLine + Audio436261.this.getString(R.string.metadata_max_listeners, meta.maxListeners)
                                + newLine + Audio436261.this.getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        Audio436261.this.trackInfoTitle = item.title;
                        Audio436261.this.trackInfoShoutcast = "";
                    }

                    // This path sets no artist, album or year, so those sections are hidden in the
                    // dialog.
                    Audio436261.this.trackInfoArtist = "";
                    Audio436261.this.trackInfoAlbum = "";
                    Audio436261.this.trackInfoYear = "";
                    Audio436261.this.trackInfoDescription = item.description;
                    Audio436261.this.trackInfoScrollY = 0;
                    Audio436261.this.showingTrackInfo = true;
                    Audio436261.this.showDialog(2);
                    Audio436261.this.isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewLastBadHtml(String html) {
        if (html == null) return false;
        if (html.equals(lastBadHtml)) {return false;}
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save no longer
                        // records the dialog as open.
                        Audio436261.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio436261.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // State is cleared only while a task is running. With none running, the
                        // dialog just closes and pendingItem is left as it was.
                        if (Audio436261.this.metadataTask != null) {
                            Audio436261.this.metadataTask.cancel(true);
                            Audio436261.this.metadataTask = null;
                            Audio436261.this.pendingItem = null;
                            Audio436261.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For 3 it starts the fetch for pendingItem. For
     * 2 it fills the info view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata; everything else is read as an asset or a
                    // file.
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadHtml skips the network fetch and shows the
                        // dialog with empty metadata.
                        if (!this.isNewLastBadHtml(item.uri)) {
                            this.loadTrackInfo(item, StreamMetadata.empty());
                            return;
                        }

                        this.pendingItem = item;
                        StreamMetadataListener streamListener = new StreamMetadataListener() {
                            @Override
                            public void onReceivedStreamMetadata(String url, StreamMetadata metadata) {
                                Audio436261.this.loadTrackInfo(item, metadata);
                            }
                        };
                        // The listener hands the result to loadTrackInfo, which posts the UI work
                        // to the handler.
                        LiveStreamInfoTask streamTask = new LiveStreamInfoTask(streamListener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.pendingItem = item;
                    MediaMetadataListener infoListener = new MediaMetadataListener() {
                        @Override
                        public void onReceivedMetadata(final TrackInfo trackInfo) {
                            // The fetch state is cleared in the callback itself, and the dialog
                            // swap is posted to the main thread.
                            Audio436261.this.metadataTask = null;
                            Audio436261.this.pendingItem = null;
                            Audio436261.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio436261.this.removeDialog(3);
                                    // An empty or missing title from the file falls back to the
                                    // playlist item's title, and missing metadata leaves artist,
                                    // album and year empty.
                                    Audio436261.this.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                                    Audio436261.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    Audio436261.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    Audio436261.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    Audio436261.this.trackInfoShoutcast = "";
                                    Audio436261.this.trackInfoDescription = item.description;
                                    Audio436261.this.trackInfoScrollY = 0;
                                    Audio436261.this.showingTrackInfo = true;
                                    Audio436261.this.showDialog(2);
                                }
                            });
                        }
                    };
                    // Assets are opened through AssetManager under the playlist's audio folder;
                    // other items are read by URI with FileInfoTask. A playlist still loading
                    // gives no folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = this.playlist != null ? this.playlist.audioFolder : null;
                            // Example: audioFolder "audio" and uri "a.mp3" open "audio/a.mp3". A
                            // null or empty folder opens "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio436261.this.removeDialog(3);
                                        Audio436261.this.loadTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Items that are not assets are read through FileInfoTask by their URI.
                    FileInfoTask fileTask = new FileInfoTask(infoListener);
                    this.metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // A null pendingItem only removes the progress dialog.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio436261.this.removeDialog(3);
                        }
                    });
                }
            }

            return;
        }

        // A section shows only when its text is non-empty, and its heading, line and text are
        // toggled together.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView vTitle_text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (vTitle_text != null) {
                // An empty or null title shows track_has_no_title.
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                    vTitle_text.setText(this.trackInfoTitle);
                } else {
                    vTitle_text.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View vArtist_heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View vArtist_line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView vArtist_text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (vArtist_heading != null) {
                    vArtist_heading.setVisibility(View.VISIBLE);
                }

                if (vArtist_line != null) {
                    vArtist_line.setVisibility(View.VISIBLE);
                }

                if (vArtist_text != null) {
                    vArtist_text.setText(this.trackInfoArtist);
                    vArtist_text.setVisibility(View.VISIBLE);
                }
            } else {
                if (vArtist_heading != null) {
                    vArtist_heading.setVisibility(View.GONE);
                }

                if (vArtist_line != null) {
                    vArtist_line.setVisibility(View.GONE);
                }

                if (vArtist_text != null) {
                    vArtist_text.setVisibility(View.GONE);
                }
            }

            View vAlbum_heading = this.trackInfoView.findViewById(R.id.album_heading);
            View vAlbum_line = this.trackInfoView.findViewById(R.id.album_line);
            TextView vAlbum_text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (vAlbum_heading != null) {
                    vAlbum_heading.setVisibility(View.VISIBLE);
                }

                if (vAlbum_line != null) {
                    vAlbum_line.setVisibility(View.VISIBLE);
                }

                if (vAlbum_text != null) {
                    vAlbum_text.setText(this.trackInfoAlbum);
                    vAlbum_text.setVisibility(View.VISIBLE);
                }
            } else {
                if (vAlbum_heading != null) {
                    vAlbum_heading.setVisibility(View.GONE);
                }

                if (vAlbum_line != null) {
                    vAlbum_line.setVisibility(View.GONE);
                }

                if (vAlbum_text != null) {
                    vAlbum_text.setVisibility(View.GONE);
                }
            }

            View vYear_heading = this.trackInfoView.findViewById(R.id.year_heading);
            View vYear_line = this.trackInfoView.findViewById(R.id.year_line);
            TextView vYear_text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (vYear_heading != null) {
                    vYear_heading.setVisibility(View.VISIBLE);
                }

                if (vYear_line != null) {
                    vYear_line.setVisibility(View.VISIBLE);
                }

                if (vYear_text != null) {
                    vYear_text.setText(this.trackInfoYear);
                    vYear_text.setVisibility(View.VISIBLE);
                }
            } else {
                if (vYear_heading != null) {
                    vYear_heading.setVisibility(View.GONE);
                }

                if (vYear_line != null) {
                    vYear_line.setVisibility(View.GONE);
                }

                if (vYear_text != null) {
                    vYear_text.setVisibility(View.GONE);
                }
            }

            View vShoutcast_heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View vShoutcast_line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView vShoutcast_text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (vShoutcast_heading != null) {
                    vShoutcast_heading.setVisibility(View.VISIBLE);
                }

                if (vShoutcast_line != null) {
                    vShoutcast_line.setVisibility(View.VISIBLE);
                }

                if (vShoutcast_text != null) {
                    vShoutcast_text.setText(this.trackInfoShoutcast);
                    vShoutcast_text.setVisibility(View.VISIBLE);
                }
            } else {
                if (vShoutcast_heading != null) {
                    vShoutcast_heading.setVisibility(View.GONE);
                }

                if (vShoutcast_line != null) {
                    vShoutcast_line.setVisibility(View.GONE);
                }

                if (vShoutcast_text != null) {
                    vShoutcast_text.setVisibility(View.GONE);
                }
            }

            View vDescription_heading = this.trackInfoView.findViewById(R.id.description_heading);
            View vDescription_line = this.trackInfoView.findViewById(R.id.description_line);
            TextView vDescription_text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (vDescription_heading != null) {
                    vDescription_heading.setVisibility(View.VISIBLE);
                }

                if (vDescription_line != null) {
                    vDescription_line.setVisibility(View.VISIBLE);
                }

                if (vDescription_text != null) {
                    vDescription_text.setText(this.trackInfoDescription);
                    vDescription_text.setVisibility(View.VISIBLE);
                    // The saved scroll offset is restored only when there is a description. It is
                    // posted, so it runs after the scroll view has laid out its content.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio436261.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (vDescription_heading != null) {
                    vDescription_heading.setVisibility(View.GONE);
                }

                if (vDescription_line != null) {
                    vDescription_line.setVisibility(View.GONE);
                }

                if (vDescription_text != null) {
                    vDescription_text.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only request 50, the write-settings page, is handled here. If writing is now allowed and a
     * request is pending, the chain moves on to the storage check with the stored type and track.
     * Otherwise the pending request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.checkStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as available.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone radio for ringtones. A failed check shows its own toast. Passing
     * all of them starts SetRingtoneService with the item, the playlist's audio folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone is refused without a phone radio; notification and
                        // alarm sounds are still allowed.
                        if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". Album only
     * gives "Song (Live)", and no extras gives "Song". With no title, the URI is used.
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += item.artist;
                        if (hasAlbum) {
                            description += ", " + item.album;
                        }
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        description += item.album;
                        if (hasYear) {
                            description += ", " + item.year;
                        }
                    } else if (hasYear) {
                        description += item.year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // A web URL is appended after a space, so the shared text carries the link.
                if (item.isWebUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }

        // The result is wrapped in listening_to even when the description is empty.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Handles the control buttons. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int vId = view.getId();
        // With an active list the service moves to the next track. Otherwise only the local
        // current index moves, with MANUAL advance, and the rows are redrawn.
        if (vId == R.id.next) {
            if (this.isPlaylistActive()) {
                Intent next = new Intent(this.service.getNextAction(), null, this, this.service.getClass());
                this.startService(next);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter vAdapter = this.recyclerView.getAdapter();
                if (vAdapter != null) {
                    vAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.pause) {
            if (this.service != null) {
                this.startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
            }
        } else if (vId == R.id.play) {
            // Hands this list to the service and plays its current index, or 0 with no list, after
            // resetting startPosition. Unlike playTrackAt, it leaves the resume setting as it is
            // and does not check serviceBound.
            if (this.service != null) {
                this.service.setPlaylist(this.playlist);
                this.service.startPosition = 0;
                Intent play = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                play.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                play.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                this.startService(play);
                Audio436261.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.prev) {
            if (this.isPlaylistActive()) {
                Intent prev = new Intent(this.service.getPreviousAction(), null, this, this.service.getClass());
                this.startService(prev);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.stop) {
            if (this.service != null) {
                this.startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
            }
        } else if (vId == R.id.indicator_repeat) {
            // Each tap cycles the mode: OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF, with a
            // toast naming the new state.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                default:
                    break;
            }
        } else if (vId == R.id.indicator_shuffle) {
            // SEQUENTIAL turns shuffle on, and any other mode turns it off, each with a toast.
            Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout. Without the item yet, it only
     * records the request, which onCreateOptionsMenu acts on later.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    /**
     * Removes the spinner when the item exists and clears refreshPending in any case, so a later
     * menu build does not bring it back.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.refreshPending = false;
    }

    /**
     * Looks up the seek bar again on each call, since onStop nulls it. Without an active list it
     * resets the controls to the no-track state. With one it enables seeking and shows the
     * service's duration, position, title and play state.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service == null || !this.isPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                RecyclerView.Adapter vAdapter = this.recyclerView.getAdapter();
                if (vAdapter != null) {
                    vAdapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Without a loaded track only the progress resets. The maximum, the times and the
                // title keep their earlier values.
                if (this.service.isTrackLoaded()) {
                    this.seekBar.setMax(this.service.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or no real title is remembered.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        this.setTrackTitle(this.service.getNowPlayingText());
                    }

                    int seekPos = this.service.getCurrentPosition();
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        this.setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int totalDuration = this.service.getDuration();
                    if (totalDuration != -1) {
                        this.setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the once-a-second poll while the service plays.
                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only drags by the user act: they seek
                // when the list is active, and the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (Audio436261.this.service != null)) {
                            if (Audio436261.this.isPlaylistActive()) {
                                Audio436261.this.service.seekTo(progress);
                            }

                            Audio436261.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(this.service.isPlaying());
            }
        }
    }

    /**
     * maxAge is in milliseconds: DateUtils.DAY_IN_MILLIS from onCreate or onRestart, or 0 when
     * track info was open.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start an expansion.
        Intent load = new Intent("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.action.LOAD", null, this, Audio436261_PlaylistManager.class);
        load.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.FILENAME", "Audio436261_playlist.json");
        load.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(load);
    }

    /**
     * Puts this.playlist into the manager's current slot before sending the SAVE intent for the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.action.SAVE", null, this, Audio436261_PlaylistManager.class);
        save.putExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.FILENAME", "Audio436261_playlist.json");
        Audio436261_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(save);
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only while the service
     * plays this screen's list, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with accentColor. SEQUENTIAL and any other
     * mode reset the shuffle drawable with tintColor.
     */
    private void updateShuffleButton(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end up in
     * accentColor, OFF and any other mode in tintColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() <= 0) {
                return;
            }

            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Like setCurrentTime, finds its view on first use and does nothing while the view is missing.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when no view is
     * found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have stopped in its hidden
     * phase. Without a current-time view nothing is stopped.
     */
    private void stopTimeBlink() {
        if ((this.timeBlinker != null) && (this.currentTimeView != null)) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers start it only when the service is paused on this screen's list.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Needs a bound cache service as well as a non-empty path naming an existing file. While the
     * cache service is unbound, every file counts as missing.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. A service with no list just receives
        // the new one.
        if (this.service != null && newPlaylist != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers set this.playlist to the new list first. The index is matched only when
                // the service holds another object; with the very same object, only the state is
                // copied.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other list keeps it: the new list is not handed
                        // over, and startPosition is left as it is.
                        return;
                    }
                    // The service's own index is kept when its item is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item, then by URI. Example: the service plays what the new list holds at 2,
                    // so index 2 is set on the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, and savePlaybackState later
                // records it.
                newPlaylist.playerState = this.service.getState();
            }
            this.service.setPlaylist(newPlaylist);
            this.service.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService. Only the action is
     * read.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion, and ERROR can stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String vAction = intent.getAction();
            boolean reattach = true;
            if ("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(vAction)) {
                // reattach is false without a service, or when the service holds a different
                // non-null list. The later service calls therefore run only with a service that
                // holds this list or none.
                if (Audio436261.this.service == null
                        || Audio436261.this.service.getPlaylist() != null && !Audio436261.this.service.getPlaylist().isSamePlaylist(Audio436261.this.playlist)) {
                    reattach = false;
                }
                // The modes are read before the loaded list is adopted, so the stored choices
                // override whatever the file held.
                Playlist.RepeatMode repeatMode = Audio436261.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio436261.this.getShuffleMode();
                Playlist loaded = Audio436261_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio436261.this.playlist = loaded;
                    Audio436261.this.playlist.repeatMode = repeatMode;
                    Audio436261.this.playlist.playlistMode = shuffleMode;
                    Audio436261.this.attachPlaylistToService(Audio436261.this.playlist);
                    Audio436261.this.refreshPlaylistAdapter();
                    Audio436261.this.updateShuffleButton(Audio436261.this.getShuffleMode());
                    Audio436261.this.updateRepeatButton(Audio436261.this.getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    Audio436261.this.savePlaylist();
                    if (reattach) {
                        Audio436261.this.service.setPlaylist(Audio436261.this.playlist);
                        Audio436261.this.service.startPosition = 0;
                    }

                    // Redraws the controls for the new list, and blinks the time when the service
                    // is paused on it.
                    Audio436261.this.refreshPlayerUi();
                    if ((Audio436261.this.service != null) && (Audio436261.this.isPlaylistActive())
                            && (Audio436261.this.service.getState() == AudioService.State.Paused)) {
                        Audio436261.this.startTimeBlink();
                    }
                }
                return;
            }
            // A load that produced nothing falls back to expanding the resource arrays.
            if ("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(vAction)) {
                Audio436261.this.expandPlaylist();
                return;
            }
            if ("com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(vAction)) {
                // Same adoption as LOADED, without the save that the manager already made after
                // expanding.
                if (Audio436261.this.service == null
                        || Audio436261.this.service.getPlaylist() != null && !Audio436261.this.service.getPlaylist().isSamePlaylist(Audio436261.this.playlist)) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = Audio436261.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio436261.this.getShuffleMode();
                Playlist expanded = Audio436261_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio436261.this.playlist = expanded;
                    Audio436261.this.playlist.repeatMode = repeatMode;
                    Audio436261.this.playlist.playlistMode = shuffleMode;
                    Audio436261.this.attachPlaylistToService(Audio436261.this.playlist);
                    Audio436261.this.refreshPlaylistAdapter();
                    Audio436261.this.updateShuffleButton(Audio436261.this.getShuffleMode());
                    Audio436261.this.updateRepeatButton(Audio436261.this.getRepeatMode());
                    if (reattach) {
                        Audio436261.this.service.setPlaylist(Audio436261.this.playlist);
                        Audio436261.this.service.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                Audio436261.this.hideRefreshProgress();
                return;
            }
            // Only an ERROR broadcast gets past this test; PLAYLIST_SAVED and unknown actions do
            // nothing.
            if (!"com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(vAction)
                    && "com.sampleartist.sampleartistapp.Audio436261.PlaylistManager.broadcast.ERROR".equals(vAction)) {
                String playlistManagerStatus = intent.getStringExtra("com.sampleartist.sampleartistapp.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    // valueOf throws if the status string names no PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(playlistManagerStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio436261.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads, deletions and loads of the cache show in the rows.
            RecyclerView.Adapter adapter = Audio436261.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from the player service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while this screen's list is not the service's, and before the
            // service connects.
            if (!Audio436261.this.isPlaylistActive()) {
                return;
            }
            if ("com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.STATE");
                intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                // State names map to AudioService.State through valueOf, so a missing STATE extra
                // or an unknown name throws.
                switch (AudioService.State.valueOf(state)) {
                    // A track starting shows its title and the pause button, and resets the time.
                    case Preparing:
                        if (Audio436261.this.service != null) {
                            Audio436261.this.setTrackTitle(Audio436261.this.service.getNowPlayingText());
                        }

                        Audio436261.this.updatePlayPauseButtons(true);
                        Audio436261.this.stopTimeBlink();
                        if (Audio436261.this.seekBar != null) {
                            Audio436261.this.seekBar.setProgress(0);
                        }

                        Audio436261.this.setCurrentTime("0:00");
                        break;
                    // A real title is blanked, while the no_track text stays.
                    case Stopped:
                        if (Audio436261.this.seekBar == null) {
                            Audio436261.this.seekBar = (SeekBar) Audio436261.this.findViewById(R.id.seekbar);
                        }
                        if (Audio436261.this.seekBar != null) {
                            Audio436261.this.seekBar.setProgress(0);
                        }

                        Audio436261.this.setCurrentTime("0:00");
                        Audio436261.this.updatePlayPauseButtons(false);
                        Audio436261.this.stopTimeBlink();

                        if ((Audio436261.this.statusText != null) && (!Audio436261.this.statusText.equals(Audio436261.this.getString(R.string.no_track)))) {
                            Audio436261.this.setTrackTitle("");
                        }
                        break;
                    // A full refresh reads the duration, position and title and starts the poll.
                    case Playing:
                        Audio436261.this.refreshPlayerUi();
                        Audio436261.this.updatePlayPauseButtons(true);
                        Audio436261.this.stopTimeBlink();
                        break;
                    // A pause shows play and blinks the time.
                    case Paused:
                        Audio436261.this.updatePlayPauseButtons(false);
                        Audio436261.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn and a fresh cache pass runs after each state change, so the
                // playback marks in the cache follow the player.
                RecyclerView.Adapter adapter = Audio436261.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio436261.this.runCacheTask();
                return;
            }
            if ("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio436261.this.seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.SEEK_POSITION", 0);
                    Audio436261.this.seekBar.setProgress(position);
                    Audio436261.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // While the service is stopped and a real title already shows, new text
                    // becomes a blank. Empty or missing text shows no_track.
                    if (Audio436261.this.service != null && Audio436261.this.service.getState() == AudioService.State.Stopped
                            && Audio436261.this.statusText != null
                            && !Audio436261.this.statusText.equals(Audio436261.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio436261.this.getString(R.string.no_track);
                }

                Audio436261.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the body. TRACK_CHANGED passes the filter but changes nothing
            // here.
            if (!"com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvavio.songmoiradellatorrenew.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio436261.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by runCacheTask before execute. doInBackground reads the screen's fields through it.
         */
        Audio436261 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null) {
                    boolean active = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // current is AudioItem.empty() when the list is not active. isCurrent is used
                    // only together with active, so its value does not matter then.
                    AudioItem current = active ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached whose file is missing, or while the cache
                                // is not enabled, is marked not cached.
                                if (cacheItem.isLruCached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // QUEUED items are downloaded now when auto-download is enabled,
                                // skipping live streams and items that are not downloadable.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // active current one becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (active && isCurrent) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and leaves changed as it was.
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback statuses are
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.isLruCached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean for onPostExecute, which redraws the rows only when something
            // changed and the task was not cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Static helpers for Audio436261_StreamInfoListener, _TrackInfoListener and _PlainTrackInfo,
    // which nothing creates.
    static void loadTrackInfo(final Audio436261 activity, final AudioItem item, final StreamMetadata metadata) {
        activity.loadTrackInfo(item, metadata);
    }

    /** Drops the running track-info task and the pending item. */
    static void clearTrackInfo(final Audio436261 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /** Scrolls the info dialog back to the top when it is next shown. */
    static void resetTrackInfoScroll(final Audio436261 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Stops blinking and shows the time, as the instance method of this name does. */
    static void stopTimeBlink(final Audio436261 activity) {
        activity.stopTimeBlink();
    }

    /**
     * Starts a fresh cache pass, cancelling one still running. It runs when the cache service
     * connects and after each player state change.
     */
    private void runCacheTask() {
        // cancel(true) lets the old pass stop at its next isCancelled check and skips its
        // onPostExecute.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new PlaylistCacheTask();
        // The activity is set before execute, because doInBackground reads it from the first line.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }
}

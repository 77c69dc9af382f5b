/*
 * Shows an audio playlist in a RecyclerView under playback controls, playing it through a bound
 * AudioService while a bound AudioCacheService tracks downloads. onStart binds both services and
 * registers four local broadcast receivers; onStop undoes all of it, so the screen follows the
 * player only between those calls. The playlist is either built from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that answers through
 * PlaylistManagerReceiver. Context menu items set ringtone, notification or alarm sounds, share
 * tracks, drive the cache or open an info dialog filled by background metadata tasks, while
 * CacheStateTask reconciles cache status with files and player state.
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
import android.media.MediaMetadataRetriever;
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

public class Audio436260 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackContextMenuListener,
        PlaylistAdapter.TrackSelectListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable passes it the
     * activity and the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int controlsBackgroundColor;
    /**
     * Text last given to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it. updatePlaybackUi and the receivers compare it with the
     * no_track string to decide whether the service's now playing text may replace it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null until then and
     * again after onDestroy, so every use checks it. onServiceDisconnected clears only
     * audioServiceBound, not this reference.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it if null, and onStop
     * unregisters and nulls it, which also prevents a second registration. The three receiver
     * fields below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection and cleared in onStop. Every cache action checks it and falls
     * back to starting AudioCacheService with an intent when it is null, and CacheStateTask does
     * no work without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers and before onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache pass runs at a time: runCacheTask cancels the previous task before
     * starting a new one. onStop also cancels it, because the pass reads audioCacheService, which
     * onStop clears.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved with instance state, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog sections; a null or empty value hides that section's heading, line
     * and text. All six are saved with instance state, so a recreated dialog shows the same
     * values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onContextItemSelected sets
     * it before showDialog(3), and onPrepareDialog reads it to pick the task. It is cleared when
     * the task finishes, fails or is cancelled. A non-null value restored from state counts as
     * restored state in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
     * can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewTrack: a live stream whose uri equals this value is treated as already
     * known. For such a stream, onPrepareDialog shows empty stream metadata instead of starting a
     * LiveStreamInfoTask. The value is saved and restored with instance state, and volatile makes
     * writes from other threads visible.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onStop saves, whether onRestart reloads, and whether the refresh
     * action is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available.
     * onServiceConnected and refreshAdapter clear it after their first chance to act, and onCreate
     * always starts it as false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up in onCreate and later used without a null check by playTrackAt, updatePlaybackUi
     * and the receivers, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that hosts the spinner. It is null before onCreateOptionsMenu runs, or
     * when the menu drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is saved with instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action. It is set together with
     * playlistIsExpandable and saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be the very object the service plays: onServiceConnected
     * adopts the service's instance when isSamePlaylist matches, and the playlist manager
     * receivers replace it with the manager's current playlist.
     */
    private Playlist playlist;
    private CacheLoaderTask cacheHelper;
    /**
     * Looked up again on each updatePlaybackUi call and nulled in onStop. progressUpdater and the
     * receivers skip seek bar work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Play and pause buttons are found lazily and then reused; updatePlayPauseButtons shows one
     * and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, resolved once in onCreate; -1 means not yet resolved.
     * Share texts fall back to this name when no track label is available.
     */
    int appNameId = -1;
    /**
     * Pending set-as-sound request, carried across the permission dialogs, the system prompt and
     * the write-settings screen. The type is 1 for ringtone, 2 for notification sound, 3 for alarm
     * sound and -1 for none. pendingTrackIndex holds the playlist position, or -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and skip buttons, the title and both times. applyThemeColors
     * replaces this starting value with the theme's or the toolbar swatch's colour. indicatorColor
     * below tints the shuffle and repeat indicators while their mode is off.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * audioServiceBound becomes true in onServiceConnected. bindingAudioService marks a bind that
     * was requested but may not have connected yet. onStop unbinds when either one is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Switches for the track context menu and the share action. Each is checked both when the menu
     * is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time text; each tick applies it
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it. The
     * metadata callbacks use it to update dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if the display was not available.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once the playlist and the service are both ready, taken from the launch
     * intent or from saved state; -1 means none. It takes precedence over autoPlayFirstTrack and
     * is reset to -1 after its single attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the screen in step with the audio service once the bind completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // Controls are refreshed first and playlists reconciled afterwards; updatePlaybackUi
            // shows the no-track state if the service is playing another list.
            updatePlaybackUi();
            // A paused service on this playlist starts the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist matches, the
            // screen adopts the service's instance and hands it to the adapter, so both see the
            // same current index and state. If the service holds no playlist or an empty one, it
            // is given this screen's playlist. A different non-empty service playlist is left as
            // it is.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist in this class writes startPosition 0 and
                        // setResumePlayback(false) together, as playTrackAt also does.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Auto-play runs here only when a playlist exists. Otherwise refreshAdapter gets
                // the chance once the playlist manager delivers one.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes. audioService keeps pointing at the old instance, so calls
            // still reach it until onDestroy clears the reference.
            audioServiceBound = false;
        }
    };
    /**
     * Binds the cache service and then reconciles the playlist's cache status.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this screen's own cache file is passed to
            // mergeAndDeleteCache. runCacheTask then starts the first cache pass, which could not
            // run earlier because audioCacheService was still null.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio436260_cache.dat");
            runCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Example: with blinkVisible false, the first tick hides the text and sets the
                // flag to true, so the second tick shows it again. stopBlinking makes the text
                // visible whatever the flag says.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second while the service is playing. It
     * reschedules itself only while isPlaying is true, so pausing or stopping ends the loop, and
     * updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // seekBar is null after onStop, which also ends the loop.
            if (audioService != null && seekBar != null) {
                final int time = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position; the label then shows
                // 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio436260_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before anything registers receivers, because onStart depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio436260_activity_title);

        // The controls layout is swapped into the stub at runtime. If inflation yields nothing,
        // the stub is hidden so it takes no space.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // updatePlayPauseButtons may already have found the buttons, so they are looked up only
        // while still null. Every control routes its clicks to onClick.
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
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that changes to items do not change its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = ResourceNames.getAppNameResId(this);
        }

        boolean restoredState;

        // restoredState becomes true when the saved state says the info dialog was showing, or
        // holds an item whose info was still being fetched. It feeds the playlist load choice
        // below.
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredState;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoredState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved text is pushed to the title view now, before the service connects.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // A recreated screen keeps the launch intent, whose track may already have played, so
            // it takes the request it had not used yet from its saved state instead.
            this.autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated screen never resumes a first-track request.
        this.autoPlayFirstTrack = false;

        // When the playlist manager is idle, the screen decides now between a managed playlist and
        // a resource playlist. When the manager is already loading or expanding, its broadcast
        // will deliver the playlist, so nothing is started here.
        if (!Audio436260_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio436260_track_types,
                    R.array.Audio436260_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // On a fresh open a saved playlist up to a day old is accepted. When the track info
                // dialog was up, or state is being restored, the age limit passed is 0 instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoredState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved shuffle and repeat modes, and shown at once. needRefreshAction
                // stays false for it.
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // startPlaylistExpand uses the same key, advance mode and activity class, so both
                // paths describe one playlist.
                playlistBuilder.playlistKey = "Audio436260/playlist_861355_750743_436260";
                playlistBuilder.loadResources(this, R.array.Audio436260_track_files,
                        R.array.Audio436260_track_titles, R.array.Audio436260_track_descriptions, R.array.Audio436260_track_types);
                playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                playlistBuilder.playlistMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }

        } else {
            // With saved state these flags came from the bundle; without it they are worked out
            // the same way as above.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio436260_track_types, R.array.Audio436260_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            // An expansion already under way shows the spinner; the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio436260_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * A color of -1 takes the primary text colour of the toolbar theme; any other value is used as
     * given. When the theme attribute does not resolve, controlColor keeps its earlier value.
     * indicatorColor starts equal to controlColor and becomes the theme's secondary text colour
     * when the theme resolves, with controlColor passed as that call's second argument.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.controlColor = color;
        }
        this.indicatorColor = this.controlColor;
        final int themeResId2 = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId2), this.controlColor);
        }
        // The play, pause and skip buttons, the title and both times get controlColor. The shuffle
        // and repeat indicators get indicatorColor, the tint they also use in their off state.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.controlColor);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.controlColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means the swatch has no background colour, so the controls bar keeps its current one.
        // The text colour is applied either way, and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingAudioService stops a second bind while the first is still pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.audioServiceBound && !this.bindingAudioService) {
            this.bindingAudioService = true;
            final Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; onStop unbinds it.
        if (!this.cacheServiceBound) {
            final Intent cacheIntent = new Intent("com.example.songbook.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so they only hear broadcasts
        // sent within this app's process.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.example.songbook.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.example.songbook.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
        }
        // This runs before the service connects and shows the no-track state until
        // onServiceConnected refreshes it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a managed playlist is reloaded; a resource playlist is already complete.
        if (!this.playlistIsExpandable) {
            return;
        }
        AdHelper.refreshAds();

        // EXPANDED starts another expansion, and SAVED loads the saved file with a one-day age
        // limit. Any other status leaves the playlist alone.
        final PlaylistManagerStatus status = Audio436260_PlaylistManager.getStatus(this);
        if (status == PlaylistManagerStatus.EXPANDED) {
            this.startPlaylistExpand();
        } else if (status == PlaylistManagerStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // The list scroll position, the player state and the current index are written each time
        // the screen leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop, unless the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Audio436260_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache pass is cancelled before audioCacheService is cleared below, because the pass
        // reads that field.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // Both flags are reset so the next onStart binds again, also when the bind was pending.
        if (this.audioServiceBound || this.bindingAudioService) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingAudioService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        // Cached views are dropped, so the next updatePlaybackUi and setStatusText look them up
        // again; with seekBar null, the progress loop stops.
        this.trackTitleText = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the service reference dropped only here, not in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when it is -1, so a request that was already used stays used after
        // recreation.
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        // Stored only while an info fetch is pending; onCreate treats its presence as restored
        // state.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // bundle gets no TrackInfoScrollY, and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result. PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver stops the spinner started at
     * the end. No resource arrays are loaded into this builder; it supplies the key, modes and
     * activity class, and reaches the manager through setCurrentPlaylist before the service
     * starts.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio436260_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistKey = "Audio436260/playlist_861355_750743_436260";
        playlistBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playlistBuilder.playlistMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio436260_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio436260_track_files);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio436260_track_titles);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio436260_track_descriptions);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio436260_track_types);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME",
                "Audio436260_playlist.json");
        // loadPlaylist and savePlaylist use the same file name.
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list and scrolls back to the index saved by saveListPosition. The
     * first call creates the adapter with this activity as context and as both listeners; later
     * calls swap the playlist in place.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio436260));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play is resolved here only when both the playlist and the service exist. A
        // track starts only if the service is stopped, or paused on another playlist, so an
        // ongoing session on this list is not interrupted.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // The explicit index is used up even when nothing was played.
                this.autoPlayTrack = -1;
            } else {
                // Without any pending request, the method ends here.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        eventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the local playlist. Then, when the adapter has an item there and the
     * service is known, it hands the playlist to the service and sends the play action with
     * TRACK_INDEX. The index is set even when no item exists at it.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null
                && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Nulling the title view makes the next setStatusText look it up again, and lets
            // updatePlaybackUi replace the status text.
            this.trackTitleText = null;
            // If the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then refreshes the controls, so the method returns before
            // updatePlaybackUi.
            if (!this.audioServiceBound) {
                this.bindingAudioService = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds this activity's list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.fenvavio.songmoiradellatorrenew.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores it
     * with commit, which writes synchronously so getRepeatMode reads it back at once. A null or
     * empty message shows no toast, as in the menu path.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);

        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a playlist mode to the local playlist and to the service's playlist, refreshes the
     * indicator and stores the mode. Turning shuffle on reorders the local list at once.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service's list is shuffled again only when hasSameOrder reports that it differs
            // from the local list, or when there is no local list.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);

        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, or OFF when nothing is stored. valueOf either returns a
     * constant or throws, so the playlist, service and OFF fallbacks below are reached only when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same pattern as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(audioPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playlistMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row for refreshAdapter to scroll back to, plus the playlist's
     * player state name and current index, and commits them synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // With no row fully visible, 0 is stored instead.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the toolbar when enabled and removed otherwise. Refresh is kept only
     * when needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareEnabled) {
            final MenuItem item;
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. Example: RepeatMode.ONE_TRACK checks repeat_mode_single, while OFF or any
     * other value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem;
        if ((shuffleItem = menu.findItem(R.id.shuffle_mode)) != null) {
            final SubMenu shuffleMenu;
            if ((shuffleMenu = shuffleItem.getSubMenu()) != null) {
                final MenuItem checkedShuffle;
                if ((checkedShuffle = shuffleMenu.findItem((this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
                    checkedShuffle.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem;
        if ((repeatItem = menu.findItem(R.id.repeat_mode)) != null) {
            final SubMenu repeatMenu;
            if ((repeatMenu = repeatItem.getSubMenu()) != null) {

                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedRepeat;
                if ((checkedRepeat = repeatMenu.findItem(id)) != null) {
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshAdapter can return to it
            // when the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.startPlaylistExpand();
                eventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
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
            // Share text is chosen in this order. First, the service's now playing text, unless it
            // is empty or no_track, followed by the current item's web URI. Next, the label of the
            // playlist's current item. Last, listening_to with the app name. Example: now playing
            // "Song" on a web item gives listening_to("Song"), then a space and the item's uri.
            case R.id.share: {
                String currentlyListeningTo = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        currentlyListeningTo = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (currentlyListeningTo.length() > 0) {
                            currentlyListeningTo += " ";
                        }
                        currentlyListeningTo += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentlyListeningTo = this.formatTrackLabel(this.playlist.getCurrentItem());
                }
                String text = currentlyListeningTo;
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ResourceNames.getAppName(this, this.appNameId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries change the mode but return false, so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service and the local playlist both exist and isSamePlaylist matches
     * them. Most control and broadcast handling depends on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Each entry carries the track position as its item id and encodes its action in the group id:
     * 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same
     * ids and also handles groups 11 to 19.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {

            final AudioItem audioItem;
            if ((audioItem = this.playlist.getItem(position)) != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Info is offered only when an item exists at the position; otherwise the header
                // falls back to a generic title.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone; see hasTelephony.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context entry by its group id, with the track position in the item id. Groups
     * handled here return true even when a precondition fails and nothing happens. Unknown groups
     * and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId;
        if ((itemId = menuItem.getItemId()) == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound groups 1 to 3 first need write access to system settings. With it, they go on
            // to the storage permission; without it, the write-settings screen is offered and
            // onActivityResult resumes the request.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Shares the formatted label of the chosen track as plain text; a missing playlist or
            // item only shows a toast.
            case 4: {
                if (this.shareTrackEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem sharedItem;
                        if ((sharedItem = this.playlist.getItem(itemId)) != null) {
                            String listeningTo;
                            if ((listeningTo = this.formatTrackLabel(sharedItem)).length() == 0) {
                                listeningTo = this.getString(R.string.listening_to, ResourceNames.getAppName(this, this.appNameId));
                            }
                            (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
            // metadata fetch.
            case 6: {
                final AudioItem infoItem;
                if (this.playlist != null && (infoItem = this.playlist.getItem(itemId)) != null) {
                    infoItem.type.isLiveStream();
                    this.trackInfoItem = infoItem;
                    this.showDialog(3);
                }
                break;
            }
            // Download, then play. For a downloadable, non-live track, the cache receives a
            // PendingIntent that plays this index through AudioService, which itself carries a
            // PendingIntent that reloads this screen's saved playlist file. Each PendingIntent
            // takes a fresh request code from RequestCodes.next(), so the system keeps them apart
            // instead of matching them to earlier ones.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem playItem = this.playlist.getItem(itemId);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = playItem.title;
                        final Intent playIntent = new Intent("com.fenvavio.songmoiradellatorrenew.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio436260_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio436260_PlaylistManager.createLoadIntent(
                                this, "Audio436260_playlist.json");
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent starts the cache service with the
                            // autoplay PendingIntent as an extra.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(playItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.example.songbook.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.songbook.extra.FROM_URI",
                                        playItem.uri);
                                downloadIntent.putExtra("com.example.songbook.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.songbook.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            eventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.example.songbook.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.songbook.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.example.songbook.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14: {
                this.playTrackAt(itemId);
                eventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(itemId);
                eventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                break;
            }
            // Resets saved progress to 0. For the track currently playing from this list, the
            // service also seeks to 0. For any other track only the cache progress changes, which
            // needs the bound cache service. Rows are redrawn only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service or, without it, through a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem deleteItem;
                    if ((deleteItem = this.playlist.getItem(itemId)) != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(deleteItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent(
                                    "com.example.songbook.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.songbook.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }


    /**
     * Stores the pending request, then either applies it at once when the storage permission is
     * held, or asks for that permission. The request code equals requestType, 1 to 3, which
     * onRequestPermissionsResult decodes. When a rationale is due, a dialog explains first, and
     * only its OK button leads to the system prompt.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    // BUTTON_POSITIVE asks the system for the permission.
                                    // BUTTON_NEGATIVE and any other code drop the pending request.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the field as it stands when OK is
                                        // tapped.
                                        ActivityCompat.requestPermissions(Audio436260.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio436260.this.pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio436260.this.pendingRequestType = -1;
                                        Audio436260.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        Audio436260.this.pendingRequestType = -1;
                                        Audio436260.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio436260.this.pendingRequestType = -1;
                                Audio436260.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // The permission is already held, so the request is applied directly and then cleared.
        switch (requestType) {
            case 1: {
                this.setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStoragePermission. An empty
     * grantResults, as when the prompt is interrupted, counts as denied. The pending request is
     * cleared after every result, handled or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and offers the system write-settings screen for this package. Its
     * result arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvavio.songmoiradellatorrenew"));
                                Audio436260.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio436260.this.pendingRequestType = -1;
                                Audio436260.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio436260.this.pendingRequestType = -1;
                                Audio436260.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio436260.this.pendingRequestType = -1;
                        Audio436260.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API level M there is no runtime check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the info fields for a live stream and opens dialog 2. Task and item are cleared first,
     * so cancelling the progress dialog from then on does nothing. The dialog work is posted to
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio436260.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    final StreamMetadata streamMetadata = metadata;
                    // Missing or empty metadata shows the item title and hides the stream section.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        Audio436260.this.trackInfoTitle = item.title;
                        Audio436260.this.trackInfoShoutcast = "";
                    } else {
                        final String songTitle;
                        // Example: title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if ((songTitle = streamMetadata.getSongTitle()).length() > 0) {
                            Audio436260.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            Audio436260.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, decided by a non-zero streamStatus;
                        // current and unique listeners; peak listeners; maximum listeners; and
                        // bitrate.
                        Audio436260.this.trackInfoShoutcast = Audio436260.this.getString((streamMetadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio436260.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                                + lineSeparator + Audio436260.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                                + lineSeparator + Audio436260.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                                + lineSeparator + Audio436260.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    }
                    // Live streams show no artist, album or year.
                    Audio436260.this.trackInfoArtist = "";
                    Audio436260.this.trackInfoAlbum = "";
                    Audio436260.this.trackInfoYear = "";
                    Audio436260.this.trackInfoDescription = item.description;
                    Audio436260.this.trackInfoScrollY = 0;
                    Audio436260.this.showingTrackInfo = true;
                    Audio436260.this.showDialog(2);
                    Audio436260.this.isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for one equal to lastBad7Html.
     */
    private boolean isNewTrack(final String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info
     * loads; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                // Inflated without a parent because the dialog hosts it. The field keeps it for
                // onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stores false afterwards.
                                Audio436260.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio436260.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running fetch and clears its
                        // item. Once showTrackInfo has cleared the task, this does nothing.
                        if (Audio436260.this.trackInfoTask != null) {
                            Audio436260.this.trackInfoTask.cancel(true);
                            Audio436260.this.trackInfoTask = null;
                            Audio436260.this.trackInfoItem = null;
                            Audio436260.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    /**
     * For id 2, copies the stored fields into the dialog view. For id 3, starts the metadata fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below is shown with its text when the field is non-empty; otherwise its
            // heading, line and text are hidden.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText;
                if ((titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    final TextView artistText;
                    if ((artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text)) != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    final TextView artistText;
                    if ((artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text)) != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    final TextView albumText;
                    if ((albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text)) != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    final TextView albumText;
                    if ((albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text)) != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    final TextView yearText;
                    if ((yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text)) != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    final TextView yearText;
                    if ((yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text)) != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    final TextView shoutcastText;
                    if ((shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text)) != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    final TextView shoutcastText;
                    if ((shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text)) != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    final TextView descriptionText;
                    if ((descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text)) != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;
                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // the saved offset.
                        if ((scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio436260.this.trackInfoScrollY);
                                }
                            });
                        }
                        // This return is reached only when the description view was found.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    final TextView descriptionText;
                    if ((descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text)) != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // With no pending item, the progress dialog is simply removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams query the stream for metadata, unless isNewTrack rejects the uri;
                // in that case empty metadata is shown at once. The listener ignores results for
                // any other url.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrack(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamMetadataListener streamMetadataListener = new StreamMetadataListener() {
                            @Override
                            public final void onReceivedStreamMetadata(final String url, final StreamMetadata streamMetadata) {
                                if (item.uri.equals(url)) {
                                    Audio436260.this.showTrackInfo(item, streamMetadata);
                                }
                            }
                        };
                        final LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(streamMetadataListener);
                        this.trackInfoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Files and assets are read by a task that reports a TrackInfo. The listener
                // copies it into the item, clears task and item, and posts the dialog update to
                // the handler.
                this.trackInfoItem = item;
                final MediaMetadataListener mediaMetadataListener = new MediaMetadataListener() {
                    @Override
                    public final void onReceivedMetadata(final TrackInfo trackInfo) {
                        // A null TrackInfo leaves the item's fields as they were, so the dialog
                        // shows what the playlist already had.
                        if (trackInfo != null) {
                            item.applyMetadata(trackInfo);
                        }
                        Audio436260.this.trackInfoTask = null;
                        Audio436260.this.trackInfoItem = null;
                        if (Audio436260.this.handler != null) {
                            Audio436260.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio436260.this.removeDialog(3);
                                    Audio436260.this.trackInfoTitle = item.title;
                                    Audio436260.this.trackInfoArtist = item.artist;
                                    Audio436260.this.trackInfoAlbum = item.album;
                                    Audio436260.this.trackInfoYear = item.year;
                                    Audio436260.this.trackInfoShoutcast = "";
                                    Audio436260.this.trackInfoDescription = item.description;
                                    Audio436260.this.trackInfoScrollY = 0;
                                    Audio436260.this.showingTrackInfo = true;
                                    Audio436260.this.showDialog(2);
                                    Audio436260.this.isNewTrack(item.uri);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by path inside the playlist's audio folder when one is set.
                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                // folder uses the uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(mediaMetadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio436260.this.removeDialog(3);
                                    Audio436260.this.trackInfoTitle = item.title;
                                    Audio436260.this.trackInfoAlbum = "";
                                    Audio436260.this.trackInfoArtist = "";
                                    Audio436260.this.trackInfoYear = "";
                                    Audio436260.this.trackInfoShoutcast = "";
                                    Audio436260.this.trackInfoDescription = "";
                                    Audio436260.this.trackInfoScrollY = 0;
                                    Audio436260.this.showingTrackInfo = true;
                                    Audio436260.this.showDialog(2);
                                    Audio436260.this.isNewTrack(item.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read from their uri by FileInfoTask.
                final FileInfoTask fileInfoTask = new FileInfoTask(mediaMetadataListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio436260.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the write-settings screen from requestWriteSettingsPermission. If
        // access was granted and a request is pending, the flow continues to the storage
        // permission; otherwise the pending request is dropped. The base class sees every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without a telephony manager the device is assumed to have a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager;
        if ((telephonyManager = (TelephonyManager) this.getSystemService("phone")) != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }


    /**
     * "mounted" is Environment.MEDIA_MOUNTED. The ringtone type is a RingtoneManager type. Live
     * streams cannot be used, and a ringtone needs telephony.
     */
    private void setAudioAs(final int position, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            // An invalid position leaves audioItem null and ends in the could-not-get-item toast.
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist's audio folder and the type,
                // and reports back to SetRingtoneReceiver with RINGTONE_SET or ERROR.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only these three RingtoneManager types are valid; any other type throws. The callers here
     * pass only these.
     */
    private String typeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds a share text: the title with any album, artist and year in parentheses, wrapped in
     * listening_to. Example: title "T", album "A" and year "Y" give "T (A, Y)"; artist "R" alone
     * gives "T (R)"; year alone gives "T (Y)".
     */
    private String formatTrackLabel(final AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title;
            if ((title = audioItem.title) != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                int hasAlbum = 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                int hasArtist = 0;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                int hasYear = 0;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {

                    String titleWithDetails;
                    if (hasAlbum != 0) {
                        titleWithDetails = title + " (" + album;
                        if (hasArtist != 0) {
                            titleWithDetails = titleWithDetails + ", " + artist;
                        }
                        if (hasYear != 0) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        titleWithDetails = title + " (" + artist;
                        if (hasYear != 0) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else {
                        titleWithDetails = title;
                        if (hasYear != 0) {
                            titleWithDetails = title + " (" + year;
                        }
                    }
                    title = titleWithDetails + ")";
                }
                label = title;
                // For web items, the uri follows the label after a space, and the result is
                // returned at once.
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    return this.getString(R.string.listening_to, title + audioItem.uri);
                }
            } else {
                // Without a title the uri is used. With neither, or with a null item, listening_to
                // gets an empty string.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Handles the control bar; each button id matches a listener set in onCreate.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 without a playlist. Without a service, nothing happens.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null,
                                this, this.audioService.getClass());
                        intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX",
                                (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        eventKey();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                // When the service plays this playlist, skipping is left to it. Otherwise only the
                // local selection moves and the rows redraw; nothing starts playing.
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null,
                                this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter2;
                        if ((adapter2 = this.recyclerView.getAdapter()) != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode repeatMode;
                    switch ((repeatMode = this.getRepeatMode())) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }


    /**
     * When the refresh item exists, its icon is replaced by the refresh_progress layout and any
     * pending request is cleared.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
            return;
        }
        // The menu is not ready yet; start the animation once it is created.
        this.startProgressWhenActionReady = true;
    }

    /**
     * Removes the progress view and clears any pending request, so a menu created later does not
     * start the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist, the seek
     * bar is enabled, sized to the track duration and set to its position; otherwise everything is
     * reset to the no-track state.
     */
    private void updatePlaybackUi() {
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now playing text replaces the status only when no title view
                    // is cached, no status is set, or the status shows no_track. Other text
                    // already shown therefore stays; playTrackAt nulls the cached title view to
                    // force the replacement.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    // Only a playing service starts the once-a-second updater.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set on each call. Only drags by the user seek, and only while
                // the service still plays this playlist; the time label follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // The rows are redrawn as well.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter;
                if ((adapter = this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file within the age limit maxAgeMillis.
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.LOAD", null,
                this, Audio436260_PlaylistManager.class);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", "Audio436260_playlist.json");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent, so it is in place when the service handles that intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.action.SAVE", null,
                this, Audio436260_PlaylistManager.class);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", "Audio436260_playlist.json");
        Audio436260_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows pause only while playing and only when the service plays this playlist; otherwise play
     * is shown. A button that cannot be found is skipped.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();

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
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes controlColor; every other mode resets the
     * shuffle icon and takes indicatorColor.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        final ImageButton imageButton;
        if ((imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle)) != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
     * controlColor, and ALL_TRACKS shows the repeat icon in controlColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView;
        if ((imageView = (ImageView) this.findViewById(R.id.indicator_repeat)) != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The three text setters find their view once and cache it. A missing view makes the call do
     * nothing, except that setStatusText still remembers the text.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Acts only once currentTimeText has been found, and leaves the time visible whatever phase
     * the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeText != null) {
            this.blinkTimer.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with the cache service bound and an existing file at the given path; a null or
     * empty name gives false.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Zeroes the seek bar and the current time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds another object that isSamePlaylist does not match with newPlaylist,
        // the method returns without changes. If it holds another matching object, the current
        // track is carried over into newPlaylist. If it holds this.playlist itself, no index is
        // remapped. In both of the latter cases the service's state is copied. With no service
        // playlist, the new list is handed over as is.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the one being played. Example:
                    // index 3 holding the playing item keeps 3. Index -1 or a different item
                    // triggers a lookup, first by item and then by uri, and the result is applied
                    // only if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty and without a super call, so nothing runs here when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. The service is updated later only when
                // it exists and has either no playlist or one matching the old local list.
                boolean updateService = true;
                if (Audio436260.this.audioService == null || Audio436260.this.audioService.getPlaylist() != null
                        && !Audio436260.this.audioService.getPlaylist().isSamePlaylist(Audio436260.this.playlist)) {
                    updateService = false;
                }
                // The stored shuffle and repeat modes override the ones in the loaded list.
                final Playlist.RepeatMode repeatMode = Audio436260.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = Audio436260.this.getShuffleMode();
                final Playlist currentPlaylist = Audio436260_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio436260.this.playlist = currentPlaylist;
                    Audio436260.this.playlist.repeatMode = repeatMode;
                    Audio436260.this.playlist.playlistMode = shuffleMode;
                    Audio436260.this.syncServicePlaylist(Audio436260.this.playlist);
                    Audio436260.this.refreshAdapter();
                    // The cache marks of the new list are checked against the files.
                    Audio436260.this.runCacheTask();
                    Audio436260.this.updateModeIndicators();
                    // The freshly loaded list is written back through the manager.
                    Audio436260.this.savePlaylist();
                    if (updateService) {
                        Audio436260.this.audioService.setPlaylist(Audio436260.this.playlist);
                        Audio436260.this.audioService.startPosition = 0;
                    }
                    Audio436260.this.updatePlaybackUi();
                    if (Audio436260.this.audioService != null && Audio436260.this.isPlayingCurrentPlaylist()
                            && Audio436260.this.audioService.getState() == AudioService.State.Paused) {
                        Audio436260.this.startBlinking();
                    }
                }
                return;
            }
            // No usable saved file exists, so the playlist is rebuilt from resources instead.
            if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio436260.this.startPlaylistExpand();
                return;
            }
            if ("com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as after a load, but without saving (the expansion request already
                // asks for that) and without refreshing the controls. The spinner stops even if no
                // playlist arrived.
                boolean updateService = true;
                if (Audio436260.this.audioService == null || Audio436260.this.audioService.getPlaylist() != null
                        && !Audio436260.this.audioService.getPlaylist().isSamePlaylist(Audio436260.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio436260.this.getRepeatMode();
                final Playlist.PlaylistMode shuffleMode2 = Audio436260.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio436260_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio436260.this.playlist = currentPlaylist2;
                    Audio436260.this.playlist.repeatMode = repeatMode2;
                    Audio436260.this.playlist.playlistMode = shuffleMode2;
                    Audio436260.this.syncServicePlaylist(Audio436260.this.playlist);
                    Audio436260.this.refreshAdapter();
                    // The cache marks of the new list are checked against the files.
                    Audio436260.this.runCacheTask();
                    Audio436260.this.updateModeIndicators();
                    if (updateService) {
                        Audio436260.this.audioService.setPlaylist(Audio436260.this.playlist);
                        Audio436260.this.audioService.startPosition = 0;
                    }
                }
                Audio436260.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no handling.
            if (!"com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvavio.songmoiradellatorrenew.Audio436260.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistManagerStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING needs action, because only expanding runs the refresh
                    // spinner.
                    switch (PlaylistManagerStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio436260.this.stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
            // Downloads, deletions and loads of the cache show in the rows.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows the player. Every broadcast is ignored unless the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.State constant, or valueOf throws.
                final String stateName = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.STATE");
                intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the title and the pause button and zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress and blanks the status text, unless it already
                    // shows no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    }
                    // Playing refreshes every control, which also restarts the progress updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter;
                if ((adapter = recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change redraws the rows and reruns the cache pass, so the playing,
                // paused and stopped marks follow the player.
                runCacheTask();
                return;
            }
            // SEEK_POSITION defaults to 0 when missing.
            if ("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                return;
            }
            else if ("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and the status shows
                // something else, the text is blanked instead.
                String nowPlayingText = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
                return;
            }
            else if ("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            else if ("com.fenvavio.songmoiradellatorrenew.broadcast.ERROR".equals(action)) {
                // Errors replace the status text when a message is present.
                final String errorMessage = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the cached files and the player state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; runCacheTask does so.
         */
        Audio436260 activity;

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist in the background, stopping early when cancelled, and returns whether
         * any cache item changed. It reads the activity's fields directly and needs both the
         * playlist and audioCacheService; without them it returns false.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the player known, items are also matched against the track it is playing;
                // otherwise only files are checked.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, each item is compared against AudioItem.empty() instead
                    // of the service's current item.
                    final AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An LRU-cached mark is dropped when caching is off or the file is
                                // gone. A DOWNLOADED item gets the LRU mark when its file exists
                                // with caching on, and falls back to NONE otherwise.
                                if (cacheItem.isLruCached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheItemStatus status = cacheItem.status;
                                // A QUEUED item is downloaded when auto-download is on and the
                                // track is downloadable and not live. A PLAYING or STREAMING mark
                                // on an item that is not the current track becomes STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state it is left as it is.
                            if (isCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the file checks above are made, and items that need
                    // no change are skipped.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isLruCached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Static helpers for Audio436260_StreamInfoListener, _TrackInfoListener and _PlainTrackInfo,
    // which nothing creates.
    static void showTrackInfo(final Audio436260 activity, final AudioItem item, final StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /** Drops the running track-info task and the pending item. */
    static void clearTrackInfo(final Audio436260 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /** Scrolls the info dialog back to the top when it is next shown. */
    static void resetTrackInfoScroll(final Audio436260 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Stops blinking and shows the time, as the instance method of this name does. */
    static void stopBlinking(final Audio436260 activity) {
        activity.stopBlinking();
    }

    /**
     * Starts a fresh cache state pass, cancelling one still running. It runs when the cache service
     * connects and after each player state change.
     */
    private void runCacheTask() {
        // The earlier pass is cancelled, and a cancelled task does no redraw in onPostExecute.
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
        }
        this.cacheStateTask = new CacheStateTask();
        this.cacheStateTask.activity = this;
        this.cacheStateTask.execute();
    }
}

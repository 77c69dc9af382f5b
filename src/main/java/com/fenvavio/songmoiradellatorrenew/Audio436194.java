package com.fenvavio.songmoiradellatorrenew;

import android.Manifest;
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
 * Acts as the click listener for every transport button wired in onCreate and as both
 * PlaylistAdapter callbacks, so the adapter built in refreshAdapter reports row selection and
 * context-menu creation back to this same instance.
 */
public class Audio436194 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackContextMenuListener, PlaylistAdapter.TrackSelectListener {

    
    /**
     * Static, so a single helper serves every instance of this screen; here it is consulted only
     * to decide whether the parent screen can be reached for the "material" style key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }
    
    /**
     * The parent screens are named by a string-array resource of class names, so the navigation
     * target changes with resources alone.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * The screen title string doubles as the analytics title, so renaming the screen also renames
     * its analytics label.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio436194_activity_title); }
    
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    private static boolean firstRun = true;
    
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, which keeps a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * At most one sync pass is kept here; runCacheTask cancels the previous one before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for dialog 2; onPrepareDialog
     * fills its sections and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the text fields below hold the content of the info dialog;
     * onSaveInstanceState writes them to the bundle and onCreate reads them back, so the dialog
     * can be rebuilt with the same text and scroll position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it to pick a metadata task, and it is cleared by showTrackInfo or by cancelling the
     * progress dialog. It is parcelled into the saved state so onPrepareDialog still has an item
     * when the progress dialog comes back after recreation.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;
    /**
     * A uri for which no live-stream task is started: isNewMetadataHtml compares each live item's
     * uri with it, and a match makes onPrepareDialog show empty metadata at once. It is written to
     * and read from the saved state under the "LastBad7Html" key, which must match in both places.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager instead of the resource arrays; it
     * decides whether onRestart looks for an updated playlist and whether onStop saves it, and it
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * A request to play the first track once both the playlist and the service are ready; onCreate
     * clears it, and refreshAdapter and the service connection consume it.
     */
    private boolean autoPlayPending;
    private boolean pausedByRetain;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while the options menu contains it; showRefreshAction swaps a
     * progress view into it, and it is null when onCreateOptionsMenu removed the item because
     * needRefresh is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu replays
     * it through showRefreshAction once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is on screen; the dialog's OK and cancel clear it, and onCreate
     * uses the restored value to choose the playlist age limit.
     */
    boolean showingTrackInfo;

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions, such as -1, are dropped before they reach playTrack and the playlist
        // index.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Resource id of the app name, resolved lazily in onCreate; -1 means not resolved yet. Share
     * text falls back to the listening_to string built from this name when a track gives no text.
     */
    int listeningFallbackRes = -1;
    
    /**
     * Permission flow state: the action code (1 ringtone, 2 notification sound, 3 alarm sound) and
     * the playlist position it applies to. Both survive the explanation dialog, the system
     * permission prompt and the write-settings screen, and the paths that end the flow reset them
     * to -1.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionItem = -1;
    
    /**
     * Playlist shown in the list. It comes from the resources in onCreate or from the playlist
     * manager's broadcasts, and it becomes the very object the service plays when
     * onServiceConnected adopts the service's matching playlist.
     */
    private Playlist playlist;
    
    /**
     * Last background color from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarBackgroundColor;
    /**
     * Both colors keep this starting value until applyControlColors replaces them; the shuffle and
     * repeat icon updates tint with whatever the current values are.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call whose connection may not have arrived yet; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context-menu entries are added and whether the chosen action runs;
     * they start true and the code here does not change them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    
    /**
     * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so the
     * next updateControls and setTrackTitle find them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Visibility that the blink timer applies on its next tick; it flips on every tick so the
     * current time blinks while paused.
     */
    private boolean timeTextVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private CacheLoaderTask pendingInfoRequest;
    
    /**
     * Created on the main thread together with the activity, so runnables posted here run on the
     * UI thread; showTrackInfo depends on this to update dialogs from metadata task callbacks.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to play once the service and playlist are ready, taken from the AutoPlayTrack
     * extra or the saved state; -1 means no request.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four receivers register with this in-process manager, so they get only broadcasts
        // sent inside this app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio436194_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional in the layout; when it is absent the controls are not inflated and
        // later lookups of control views return null, which the control code checks before use.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id. onToolbarSwatchReady later looks up
            // R.id.music_controls, which finds the controls only if that layout's root carries
            // that id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These fields share their lazy lookup with updatePlayPauseButtons, so whichever runs
        // first caches the views for the other.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat buttons are not kept in fields; onClick tells them apart
        // by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check here and in several other
        // methods that read its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningFallbackRes == -1) {
            listeningFallbackRes = ResourceNames.getAppNameResId(this);
        }

        // Restore the track info dialog state
        boolean showingOrGettingTrackInfo;
        // Restores what onSaveInstanceState wrote; showingOrGettingTrackInfo becomes true when the
        // info dialog was visible or its data was still being fetched.
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once, before the service connects and updateControls
            // refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner and refresh-item flags are restored so onCreateOptionsMenu rebuilds the menu
            // in the same state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingOrGettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra. A recreated screen keeps the launch
            // intent, whose track may already have played, so it takes the request it had not
            // used yet from its saved state instead.
            autoPlayTrack = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit track request survives recreation; the play-first-track request is
        // cleared here.
        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no new request is sent; its
        // result arrives later through PlaylistManagerReceiver, which onStart registers.
        if (!Audio436194_PlaylistManager.isLoadingOrExpanding(this)) {
            // The arrays of track types and files decide whether the playlist must be expanded by
            // the manager or can be built straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio436194_track_types, R.array.Audio436194_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu for expandable playlists.
                needRefresh = true;
                // When the track info dialog was showing or being fetched before recreation, 0 is
                // passed instead of the one-day age limit.
                loadPlaylist(!showingTrackInfo && !showingOrGettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string is given to the expander in expandPlaylist, so both ways of
                // building the playlist label it alike.
                expander.playlistKey = "Audio436194/playlist_861355_750743_436194";
                Playlist.PlaylistExpander loaded = expander.loadResources(this,
                        R.array.Audio436194_track_files,
                        R.array.Audio436194_track_titles,
                        R.array.Audio436194_track_descriptions,
                        R.array.Audio436194_track_types);
                // Shuffle and repeat modes come from the stored preferences, not from the
                // resources.
                loaded.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                loaded.playlistMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // The built playlist is shown at once; onServiceConnected hands it to the service
                // when the service holds no tracks.
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // Without saved state these flags were never restored, so they are recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio436194_track_types, R.array.Audio436194_track_files);
            }
            // While the manager is expanding, the spinner is requested; the menu may not exist
            // yet, in which case showRefreshAction only records the request.
            if (Audio436194_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyControlColors take the text color from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Colors the music controls; -1 takes the color from the toolbar theme.
     */
    private void applyControlColors(int color) {
        // With -1 the primary color comes from the toolbar theme; when that theme does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // text color when the toolbar theme resolves, so a missing theme leaves both colors equal.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Views are found by id on each call and missing ones are skipped. Shuffle and repeat get
        // the secondary color here, and updateShuffleIcon and updateRepeatIcon switch them to the
        // primary color when their mode is active.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no color and leaves the bar as it is; the text color, even -1,
        // goes to applyControlColors, which treats -1 as a request for the theme color.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }
    
    /**
     * Lowercases "Audio" to "audio" and appends "_event", so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind while the first connection is still pending.
            // onStop unbinds and clears both flags, connected or not.
            bindRequested = true;
            // The bind intent carries the START action and player type 0. The service object is
            // not available until onServiceConnected runs, so audioService keeps its old value
            // until then.
            Intent startIntent = new Intent("com.fenvavio.songmoiradellatorrenew.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService
        if (!cacheServiceBound) {
            // The cache service has no pending flag of its own; cacheServiceBound turns true only
            // once its onServiceConnected runs.
            Intent cacheIntent = new Intent("com.example.songbook.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        
        if (audioServiceReceiver == null) {
            // These actions must match the strings compared in AudioServiceReceiver; an action
            // left out of the filter does not reach it.
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService arrive through this filter.
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            // The five playlist manager broadcasts, whose strings PlaylistManagerReceiver
            // compares.
            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            // Any of the four cache broadcasts makes AudioCacheServiceReceiver redraw the list.
            IntentFilter intentFilter = new IntentFilter("com.example.songbook.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.example.songbook.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.songbook.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.example.songbook.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }
        
        // Update UI
        updateControls();    
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only manager-built playlists are checked for updates when the screen comes back after
        // being stopped; ads are refreshed on this path too.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            
            // Check for new or updated playlist
            PlaylistManagerStatus status = Audio436194_PlaylistManager.getStatus(this);
            // EXPANDED starts a fresh expansion. SAVED reloads the file with the same age limit
            // used in onCreate.
            if (PlaylistManagerStatus.EXPANDED == status) {
                expandPlaylist();
            }
            else if (PlaylistManagerStatus.SAVED == status) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Save our current scroll position and player state
        super.onPause();
        // Writes the list scroll index and player state to the activity preferences;
        // refreshAdapter reads the index back to restore the scroll.
        savePlaybackPosition();
        pausedByRetain = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is busy with it
            if (!Audio436194_PlaylistManager.isSavingOrExpanding(this)) {
                // savePlaylist writes the playlist into the manager's shared current-playlist
                // slot, the same slot expandPlaylist fills, so the check above keeps it from
                // replacing a playlist the manager is still working on.
                savePlaylist();
            }
        }
        // The sync task reads this activity's fields from a background thread; cancelling ends its
        // loop at the next item check and its result is dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind AudioService if we are bound or a bind is still pending
        if (serviceBound || bindRequested) {
            // unbindService also drops a connection that has not arrived yet, which is why a
            // pending bind is unbound as well as a completed one.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbind AudioCacheService if we are bound
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // cacheService is cleared along with its flag, while audioService is kept until
            // onDestroy.
            cacheService = null;
        }
        
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        // Nulling these makes the next updateControls and setTrackTitle look them up again;
        // progressUpdater also stops re-posting itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner request, so the next menu build does not show a stale
        // spinner.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled before the activity goes away, and pendingTrackItem
        // is cleared with it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder carries a reference to the service object; the null checks below allow
            // for get() yielding nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            
            // Now that the service is known, the controls show its real track, time and play
            // state.
            updateControls();
            
            // When the service is paused on this playlist, the current time starts blinking.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            
            // Use the loaded playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist and is told not to resume. A
                // service already holding the same playlist is kept, and the activity switches to
                // the service's object so both share one current index. A service on a different
                // playlist keeps it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet, so initialize it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // An explicit track request wins over the play-first-track request, and both are
                // cleared so a later reconnection does not replay them. serviceBound is already
                // true here, so playTrack sends its intent without binding again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Shuffle and repeat icons are drawn after the service is known, since getRepeatMode
            // and getPlaylistMode may fall back to it.
            updateModeIcons();
        }
        
        @Override public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // Same binder scheme as the audio connection.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is selected before the per-screen file is merged, and the sync pass
            // starts only after cacheService is set, because CacheSyncTask checks nothing without
            // it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio436194_cache.dat");
            runCacheTask();
        }
        
        @Override public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            cacheServiceBound = false;
            
            pendingInfoRequest = null;
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	
        pausedByRetain = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when -1, so onCreate reads the unused request from here instead of from the
        // launch intent.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        
        // Remember the item whose info is being fetched
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Provides a unique flag so we don't duplicate the task for the same html
        outState.putString("LastBad7Html", lastBadHtml);
        // Here we save what we need to recreate the dialog after a rotation
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            // The scroll offset is read from the live view and copied into the field as well, so
            // the dialog reopens at the same place.
            if (view != null) outState.putInt("TrackInfoScrollY", trackInfoScrollY = view.getScrollY());
        }
        // Null strings are not written, so onCreate reads null for them and onPrepareDialog hides
        // those sections.
        if (trackInfoTitle != null) outState.putString("TrackInfoTitle", trackInfoTitle);
        if (trackInfoAlbum != null) outState.putString("TrackInfoAlbum", trackInfoAlbum);
        if (trackInfoArtist != null) outState.putString("TrackInfoArtist", trackInfoArtist);
        if (trackInfoYear != null) outState.putString("TrackInfoYear", trackInfoYear);
        if (trackInfoShoutcast != null) outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        if (trackInfoDescription != null) outState.putString("TrackInfoDescription", trackInfoDescription);
        // These keys must match the ones onCreate reads.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The EXPAND request goes to the manager service with the application context; the reply
        // comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
                "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio436194_PlaylistManager.class);
        
        // The shell playlist carries only the key, modes and activity class; it is handed to the
        // manager before the intent is sent, and the receiver later reads the expanded result back
        // with getCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.playlistKey = "Audio436194/playlist_861355_750743_436194";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        
        Audio436194_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // The manager gets resource ids rather than the arrays, plus the same JSON file name that
        // loadPlaylist and savePlaylist use.
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436194_track_files);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436194_track_titles);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436194_track_descriptions);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436194_track_types);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", "Audio436194_playlist.json");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        // The spinner replaces the refresh item until PLAYLIST_EXPANDED or an expansion error
        // hides it.
        showRefreshAction();
    }

    /**
     * Called whenever the playlist field changes; it shows the list, restores the scroll and
     * starts any auto-play that was waiting for the playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listener for clicks, selection and
        // context menus; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio436194));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by savePlaybackPosition; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play
        if (playlist != null && audioService != null) {
            // An explicit track starts only when the service is stopped, or paused on a different
            // playlist. For example, if the service is paused on this same playlist the request is
            // dropped and the paused track stays. Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // With no pending request there is nothing to start, so the method ends before
                    // clearing the flag.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects the track locally, then, when the adapter has a row at that position and the service
     * object exists, gives the service the playlist and sends the play action with the track
     * index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist index is set even when the service is missing, so the list still shows
            // the selection.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The action comes from getPlayAction and the target class from the service object
            // itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateControls fetch the new now-playing text,
            // because its title check treats a null view as stale.
            trackTitleView = null;
            // After the service was unbound, the same play intent is also used to bind;
            // updateControls then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /*
     *  The top-level menu options
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes each time the menu opens. For
        // example a stored ONE_TRACK repeat mode checks repeat_mode_single, and any shuffle mode
        // other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode mode = getPlaylistMode();
                menuItem = submenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	
        // Cases that set handled return true; the rest go on to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
        
        case R.id.refresh:
            // Check for new playlist
            savePlaybackPosition();
            // The list scroll position is saved before the rebuild, so refreshAdapter can restore
            // it when the expanded playlist arrives.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.goto_current_track:
            // This entry shows a message and does nothing else.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; setRepeatMode gets a null message, so no toast
            // appears.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Shuffle entries leave handled false, so the base class also sees these items after the
        // mode is set.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;

        case R.id.share:
        {
            String text = "";
            // With a loaded track in the service, the text comes from the service's now-playing
            // title, skipping the no_track placeholder, with the item's uri appended for web
            // items.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                
                AudioItem mediaItem = audioService.getCurrentItem();
                if (mediaItem != null && mediaItem.isWebUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += mediaItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track, the playlist's current item is described through
                // buildShareText.
                text = buildShareText(playlist.getCurrentItem());
            }
            // If both sources give nothing, the text names the app through the listening_to
            // string.
            if (text.length() == 0) {
                String fallback = ResourceNames.getAppName(this, listeningFallbackRes);
                text = getString(R.string.listening_to, fallback);
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
        }
            handled = true;
            break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides whether the service holds this screen's playlist.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
    	
        // Each entry uses its group id as the action code and the row position as its item id, and
        // onContextItemSelected reads both back. For row 7, the share entry has group 4 and item
        // id 7.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A row without an item still gets a generic header and the sound and share entries,
            // but no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry needs telephony; hasTelephony also answers true when no
            // TelephonyManager is available.
            if (allowRingtone && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            
            if (allowNotificationSound)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            
            if (allowAlarmSound)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            
            if (allowShare)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position; -1 goes to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Setting a sound takes two grants in order, write-settings first and then storage;
            // the action code also serves as the permission request code.
            case 1: // Set Ringtone
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
                
            case 2: // Set Notification Sound
                if (allowNotificationSound) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
                
            case 3: // Set Alarm Sound
                if (allowAlarmSound) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
                
            case 4: // Share
                // Sharing one row builds its text from that item; toasts report a missing item or
                // playlist instead.
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                String fallback = ResourceNames.getAppName(this, listeningFallbackRes);
                                text = getString(R.string.listening_to, fallback);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
                
            case 6: // Track info
                // The item is stored before showDialog(3) because onPrepareDialog reads it to
                // choose the metadata task.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    // Download applies only to downloadable items that are not live streams.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next(), so the system keeps them as distinct
                        // PendingIntents.
                        int pendingIntentRequestCode = RequestCodes.next();
    
                        // Pass an intent to the cache service so it can play the audio
                        // after the download is complete
                        String title = trackItem.title;
                        // The play intent names the track index, player type 0, the playlist id,
                        // the manager prefix and the title when there is one, and carries a
                        // PendingIntent that loads the saved playlist file.
                        final Intent playIntent = new Intent(
                                "com.fenvavio.songmoiradellatorrenew.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
        
                        if (playlist != null)
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_MANAGER_PREFIX", Audio436194_PlaylistManager.getActionPrefix());
        
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TITLE", title);
        
                        final Intent loadIntent = Audio436194_PlaylistManager.createLoadIntent(this, "Audio436194_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
        
                        playIntent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        
                        final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
        
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same autoplay PendingIntent is sent to
                            // start it.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Ask the cache service to download the track
                                intent = new Intent(
                                        "com.example.songbook.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.songbook.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.example.songbook.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.songbook.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            case 12: // Add to cache
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    // Adding to the cache downloads without autoplay, through the bound service or
                    // a DOWNLOAD intent.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        }
                        else {
                            // Ask the cache service to download the track
                            intent = new Intent("com.example.songbook.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.songbook.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.example.songbook.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14: // Play
                // Play and Resume both go through playTrack, which restarts the row from its start
                // position.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 15: // Resume
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current track.
                    boolean audioIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (audioIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean audioIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (audioIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewind on the playing row seeks to 0 and clears the stored progress; on
                    // another row it only clears the stored progress, which needs the cache
                    // service.
                    boolean audioIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (audioIsPlaying) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // The list is redrawn so the row shows its reset progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            // Without a bound cache service, the deletion is requested by intent.
                            final Intent cacheRequestIntent = new Intent(
                                    "com.example.songbook.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheRequestIntent.putExtra("com.example.songbook.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheRequestIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, even when its checks left it doing nothing.
        return true;
    }
    
    private void requestStoragePermission(int action, int item) {
        // When storage access is missing, the action and row are kept for
        // onRequestPermissionsResult; when it is granted, the action runs at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Record the pending action
            pendingPermissionAction = action;
            pendingPermissionItem = item;
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an alert dialog then request the permission
                String message = getString(R.string.file_save_permission_request);
                // After an earlier denial the system asks for an explanation; the dialog's OK
                // requests the permission, while cancel or back ends the flow.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionAction equals the action code here, so the
                                // result arrives under request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio436194.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction);
                                // Note that pendingPermissionAction will be reset in onRequestPermissionsResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
                // Note that pendingPermissionAction will be reset in onRequestPermissionsResult()
            }
        }
        else {
            // The permission has already been granted - just do the action
            switch (action) {
                // Action codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setRingtoneOrSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
    
            pendingPermissionAction = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener that tells them apart by its which argument; back or an
        // outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the action codes from requestStoragePermission; the row comes
        // from pendingPermissionItem.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Perform the pending action
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Perform the pending action
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Perform the pending action
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, granted or not, including codes passed
        // to the base class.
        pendingPermissionAction = -1;
        pendingPermissionItem = -1;
    }
    
    private void requestWriteSettingsPermission(int action, int item) {
        // Record the pending action
        pendingPermissionAction = action;
        // The action and row are kept while the user visits the system settings screen;
        // onActivityResult resumes with them.
        pendingPermissionItem = item;
        
        // Explain and then request the permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen opens for this package with request code 50, the
                        // code onActivityResult checks; the return keeps the pending values
                        // instead of clearing them.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvavio.songmoiradellatorrenew"));
                        startActivityForResult(intent, 50);
                        // Will check for permission result in onActivityResult() below
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }
    
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
        // newer versions ask the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from metadata task callbacks. The task and pending item are cleared at once, so
        // cancelling the progress dialog finds no task to stop, and the UI work is posted to the
        // main thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so onCreateDialog
                    // builds it fresh next time.
                    removeDialog(3); // Fetching_dialog
                    
                    // Identity comparison with the shared empty instance: only real metadata adds
                    // the song title and the stream status lines.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Process the metadata
                        String newLine = System.getProperty("line.separator");
                        // For item "Radio A" and song "Song B" the title reads "Radio A", a blank
                        // line, then "Song B"; an empty song title leaves the item title alone.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Process the shoutcast data
                        StringBuilder stringBuilder = new StringBuilder();
                        // A nonzero stream status counts as online; the other lines format
                        // listener counts and bitrate through string resources, one per line.
                        stringBuilder.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine);
                        stringBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = stringBuilder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, and showingTrackInfo makes onPrepareDialog
                    // fill the view and onSaveInstanceState keep it across rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // Info_dialog

                    isNewMetadataHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewMetadataHtml(String html) {
        // True for any non-null value that differs from lastBadHtml. While lastBadHtml is null
        // every non-null uri counts as new, and a null uri is not new.
        return html != null && !html.equals(lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Info_dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // restored after rotation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case 3: // Fetching_dialog
                // An indeterminate progress dialog for the fetch; cancelling it stops a running
                // task and forgets the pending item.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2: // Info_dialog
            // Each section (artist, album, year, stream data, description) shows its heading, line
            // and text only when its string is non-empty, and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Set the artist, if any
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (content != null) content.setVisibility(View.GONE);
                }

                // Set the album, if any
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (content != null) content.setVisibility(View.GONE);
                }

                // Set the year, if any
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (content != null) content.setVisibility(View.GONE);
                }
                
                // Set the metadata from the shoutcast service, if any
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (content != null) content.setVisibility(View.GONE);
                }
                
                // Set the description, if any
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable, after the dialog
                            // content is laid out; it is restored only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (content != null) content.setVisibility(View.GONE);
                }
            }
            break;
            
        case 3: // Fetching_dialog
            // Dialog 3 starts the fetch each time it is prepared, which also happens when the
            // activity restores the managed progress dialog after recreation.
            final AudioItem item = pendingTrackItem;
            
            if (item != null) {
                // Live streams get a LiveStreamInfoTask unless their uri matches lastBadHtml, in
                // which case empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    // Don't create the task if we don't have different html
                    if (isNewMetadataHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataListener callback = new StreamMetadataListener() {
                            @Override
                            public void onReceivedStreamMetadata(final String url, final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }            
                else {
                    // For other tracks the callback does not pass the received TrackInfo on; the
                    // dialog shows the item's own title and description.
                    final MediaMetadataListener callback = new MediaMetadataListener() {
                        @Override
                        public void onReceivedMetadata(TrackInfo metadata) {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };
                    pendingTrackItem = item;
                    // Asset tracks are read through a file descriptor from the app's assets. The
                    // playlist's audio folder, when non-empty, is prefixed, so folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            String packagePath = playlist != null ? playlist.audioFolder : null;
                            
                            uri = (packagePath != null && !"".equals(packagePath)) ?
                                    packagePath + "/" + uri :
                                    uri;
                                    
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is shown through a posted runnable.
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }                
                    else {
                        // Any other item is read as a file through FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No item to show, so close the progress dialog
                if (handler != null) {
                    // No pending item means nothing to fetch, such as after the item was cleared;
                    // the progress dialog is removed in a posted runnable, after this prepare call
                    // returns.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now in place, the flow moves on to the storage permission with the saved action
        // and row; otherwise it ends.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionAction, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionAction = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void setRingtoneOrSound(final int position, final int type) {
    	
        // Confirm that we have external storage
        boolean isExternalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // External storage must be mounted before a sound can be set; the failure toast names the
        // sound type through getTypeLabel.
        if (isExternalStorageReady) {
            if (playlist != null) {
                // Positions outside the playlist give a null item and the could-not-get-item
                // toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) { // Check for stream
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set without it.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        // Call the service to set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService gets the item, the audio folder and the
                        // RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET
                        // and ERROR broadcasts.
                        intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types used by the permission flow have labels;
                // any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildShareText(AudioItem audioItem) {
        // Builds the text from the title with artist, album and year in parentheses, then the uri
        // for web items. For title "Song", no artist, album "Live" and year "2001" it gives "Song
        // (Live, 2001)"; with only artist "Band" and year "1999", "Song (Band, 1999)".
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                message = title;
            }
            else {
                // With no title, the text is the uri alone, or empty when the uri is empty too.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    message = audioItem.uri;
            }
        }
        // The result is always wrapped in the listening_to string, even for a null item.
        return getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's playlist to the service and starts the current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this playlist; otherwise
                // they move the local selection and redraw the list without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, with a toast for the
                // new mode.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // With the menu item present, a progress view replaces it at once; otherwise the request
        // is stored for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    
    private void updateControls() {
    	
        // Get the time controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls show live data only when the service plays this screen's playlist;
            // otherwise they show 0:00, the no_track title and a disabled seek bar.
            if (audioService == null || !isPlayingCurrentPlaylist()) {            	
                // Set dummy data if there is no audio service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Initialize the UI if there is an audio service
                seekBar.setEnabled(true);
                
                if (audioService.isTrackLoaded()) {
                    // Seek bar gets track length
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the view has not been cached
                    // yet, when no title was set, or when it shows the placeholder; playTrack
                    // nulls the view to force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int at_position = audioService.getCurrentPosition();
                    // -1 from the service counts as an unknown position and shows 0:00; the
                    // duration below is handled the same way.
                    if (at_position != -1) {
                        seekBar.setProgress(at_position);
                        setTimeCurrent(TimeFormat.format(at_position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormat.format(duration));
                    else
                        setTimeTotal("0:00");
                    // While playing, progressUpdater is scheduled to run in one second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                
                // A new listener is set on each call. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {}
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Runs once a second while the service plays, re-posting itself on the seek bar; it
            // stops once playback pauses or stops, or once onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON playlist, passing the age limit in milliseconds;
        // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.LOAD",
                null, this, Audio436194_PlaylistManager.class);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", "Audio436194_playlist.json");
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.action.SAVE",
                null, this, Audio436194_PlaylistManager.class);
        intent.putExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.FILENAME", "Audio436194_playlist.json");
        // The playlist is handed over through the manager's shared slot before the SAVE request is
        // sent.
        Audio436194_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    private void savePlaybackPosition() {
        // Save our current scroll position and player state
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION (-1), as when no row is fully
            // visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state and current track are saved too when a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before it returns.
                    ed.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller reports playing and the service plays this
        // playlist; otherwise the play button shows. When both buttons exist, exactly one of them
        // is visible.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
            
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle on tints the icon with the primary color; sequential and any other mode
            // reset the icon and use the secondary color.
            switch(mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ALL_TRACKS and ONE_TRACK use the primary color, ONE_TRACK with its own drawable; OFF
            // uses the plain drawable in the secondary color.
            switch(mode) {
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the activity's
        // own preferences that hold the scroll index.
        return getSharedPreferences("com.fenvavio.songmoiradellatorrenew.AudioActivity", MODE_PRIVATE);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {    	
        // The mode goes to the service, the local playlist, the icon and the stored preferences,
        // so getRepeatMode returns it next time.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        // A null or empty message skips the toast, as with the menu entries.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode mode,
            String message) {
        if (playlist != null) {
            // Switching to shuffle reorders the local playlist right away.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist tracks = null;
        if (audioService != null) {
            tracks = audioService.getPlaylist();
        }
        if (tracks != null) {
            tracks.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one; when both fields refer to the same object, as after onServiceConnected
                // adopts the service's playlist, it has just been shuffled above.
                if (playlist == null || !tracks.hasSameOrder(playlist)) {
                    tracks.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        // getString returns OFF's name when the key is absent, and Enum.valueOf either returns a
        // constant or throws, so the fallbacks below are reached only when getPrefs returns null.
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }
    
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the existing
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;
    
    private void showTimeDisplay() {
        // Stops blinking and leaves the current time visible.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Starts the timer whose ticks flip the current time's visibility.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }
    
    private void setTimeTotal(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) { 
            
            timeTotalView.setText(text);
        }
    }
    
    private void setTimeCurrent(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    
    private void setTrackTitle(final String title) {
        // statusText is updated before the view lookup, so the saved state and the placeholder
        // checks see the new title even when the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Each tick applies timeTextVisible and then flips it, so the current time alternates between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeTextVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts only while the cache service is bound, the path is non-empty and
        // the file exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Moves the service's current track into the new playlist and hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers have already set the playlist field to newPlaylist, so this test
                // asks whether the service already holds the new object; if so, only the state
                // copy and hand-over below run.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service holding a different playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the playing item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. For example, if the playing item moved from index 3 to 5, indexOfItem
                    // finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, then the service gets it with
                // a start position of 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {}
    
    /**
     * Brings the cache status of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by runCacheTask before execute; doInBackground reads the owner's playlist and
         * services from a background thread.
         */
        Audio436194 owner;
        
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean isCacheFileEnabled = CacheSettings.isCacheEnabled();
                boolean downloadItems = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With the player service present, cached files are checked and each item's
                    // playing status is brought in line with what the service is doing.
                    boolean playingSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingMediaItem = playingSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    // isCancelled is checked for each item, so cancel(true) stops the pass between
                    // items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = owner.playlist.getItem(i);
                        if (mediaItem != null) {
                            String uri = mediaItem.uri;
                            boolean isPlayingMediaItem = mediaItem.isSameTrack(playingMediaItem);
                            if (owner.cacheService.isTracked(uri)) {
                                // First check for LRU cached file that is no longer available
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // For an LRU cached item, a missing file or disabled caching
                                // clears its cache flag.
                                if (cacheItem.isLruCached) {
                                    boolean valid = isCacheFileEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Check for static cached file that is no longer available
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // A downloaded item keeps its flag when the file is still
                                        // there and is reset to NONE when it is gone; either way
                                        // the list needs a redraw.
                                        boolean valid = isCacheFileEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                        if (valid) {
                                            // We still have it, just need to update the flag
                                            owner.cacheService.setCacheFlag(uri, true);
                                        }
                                        else {
                                            // We lost it, so forget the entire cache item
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Start any needed downloads
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items start downloading when auto-download is on and the
                                // item is downloadable and not live.
                                if (downloadItems && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(mediaItem.uri);
                                    }
                                }
                                else {
                                    // Check for streaming or playing flag
                                    if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                        // Stop streaming or playing if no longer the audioService's items
                                        if (!playingSamePlaylist || !isPlayingMediaItem) {
                                            // A PLAYING or STREAMING mark becomes STOPPED when the
                                            // service is on another playlist or another track.
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // Update the status of the current item
                            if (playingSamePlaylist && isPlayingMediaItem) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // it plays, and PAUSED while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the file checks run.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mediaItem = owner.playlist.getItem(i);
                        if (mediaItem != null) {
                            String uri = mediaItem.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                // Check for LRU cached file that is no longer available
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.isLruCached) {
                                    boolean valid = isCacheFileEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!valid) {
                                        owner.cacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // Check for static cached file that is no longer available
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean valid = isCacheFileEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
                                        if (valid) {
                                            // We still have it, just need to update the flag
                                            owner.cacheService.setCacheFlag(uri, true);
                                        }
                                        else {
                                            // We lost it, so forget the entire cache item
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                if (owner.cacheService != null) {
                }
            }
            return changed;
        }
        
        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the main thread; the list is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Downloads, deletions and loads of the cache show in the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // of another playlist does not touch these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String STATE_CHANGED = "com.fenvavio.songmoiradellatorrenew.broadcast.STATE_CHANGED";
            String NOW_PLAYING_TEXT_CHANGED = "com.fenvavio.songmoiradellatorrenew.broadcast.NOW_PLAYING_TEXT_CHANGED";
            String TRACK_CHANGED = "com.fenvavio.songmoiradellatorrenew.broadcast.TRACK_CHANGED";
            String POSITION_CHANGED = "com.fenvavio.songmoiradellatorrenew.broadcast.POSITION_CHANGED";
            String ERROR = "com.fenvavio.songmoiradellatorrenew.broadcast.ERROR";
            if (STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.STATE");
                intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the state extra is missing or names no State constant.
                AudioService.State mediaState = AudioService.State.valueOf(state);
                switch (mediaState) {
                    // Playing refreshes all controls, which also restarts the progress updates,
                    // and shows the pause button with a steady time.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeDisplay();
                        // Stopped clears the title unless it shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button, with the time at 0:00
                    // while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Now update the display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change redraws the rows and starts a fresh cache sync pass, so row
                // status follows the player.
                runCacheTask();
            }
            else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.fenvavio.songmoiradellatorrenew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // A stopped service does not clear out the current track title
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (TRACK_CHANGED.equals(action)) {
            }
            else if (ERROR.equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.fenvavio.songmoiradellatorrenew.extra.ERROR_MESSAGE");
                // An error message replaces the title when one is given.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String RINGTONE_SET = "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.RINGTONE_SET";
            String ERROR = "com.fenvavio.songmoiradellatorrenew.SetRingtoneService.ERROR";
            if (RINGTONE_SET.equals(action)) {
            }
            else if (ERROR.equals(action)) {
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String PLAYLIST_LOADED = "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String PLAYLIST_NOT_LOADED = "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            String PLAYLIST_SAVED = "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_SAVED";
            String PLAYLIST_EXPANDED = "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            String ERROR = "com.fenvavio.songmoiradellatorrenew.Audio436194.PlaylistManager.broadcast.ERROR";
            if (PLAYLIST_LOADED.equals(action)) {
                // restartAudio is worked out before the playlist field is replaced: it is true
                // when the service has no playlist or holds the one this screen showed.
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored shuffle and repeat modes override the ones in the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio436194_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The service's current track is located in the new list before the adapter
                    // sees it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved back with the stored modes applied.
                    savePlaylist();
                    // When restartAudio is set, the service gets the new playlist with start
                    // position 0, even if syncServicePlaylist already handed it over.
                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                        
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load is answered by requesting a fresh expansion.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as a load, without the save; the spinner is hidden whether or not a
                // playlist came back.
                boolean restartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio436194_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (restartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
            }
            else if (ERROR.equals(action)) {
                String status = intent.getStringExtra("com.fenvavio.songmoiradellatorrenew.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws for a status that PlaylistManagerStatus does not define.
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Save and load errors leave the spinner as it is; only an expansion error
                        // hides it.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    

    // Static helpers for Audio436194_StreamInfoListener, _TrackInfoListener and _PlainTrackInfo,
    // which nothing creates.
    static void showTrackInfo(Audio436194 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /** Drops the running track-info task and the pending item. */
    static void clearTrackInfo(Audio436194 audio) {
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
    }

    /** Scrolls the info dialog back to the top when it is next shown. */
    static void resetTrackInfoScroll(Audio436194 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void showTimeDisplay(Audio436194 audio) {
        audio.showTimeDisplay();
    }

    /**
     * Starts a fresh cache sync pass, cancelling one still running. It runs when the cache service
     * connects and after each player state change.
     */
    private void runCacheTask() {
        // A previous pass is cancelled rather than awaited, so only the newest pass can redraw the
        // list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner is set before execute because doInBackground reads it; the callers run on the main
        // thread, where AsyncTask.execute must be called.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }
}

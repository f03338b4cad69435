/*
 * Runs one audio screen: it shows a playlist of tracks and drives a bound playback service, a
 * bound cache service and a playlist-manager service that loads, expands and saves the playlist.
 * The playlist comes from one of two places. It is either built straight from resource arrays in
 * onCreate, or handed back by the manager through local broadcasts to PlaylistManagerReceiver. The
 * playback service reports its state through AudioServiceReceiver, and the activity checks
 * isPlayingPlaylist before letting the service's state change the controls. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them. The playlist and playerService fields are the state that nearly every method reads.
 * Context-menu actions set tracks as ringtone, notification or alarm sounds through a chain of
 * permission prompts, manage cached downloads, and open a track-info dialog that is filled by
 * background lookups.
 */
package com.mivorio.dev717264.app887919;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as its own click listener for the control buttons, and as the PlaylistAdapter's row-click
 * and context-menu listener, so row taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio460707 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate and used only for local broadcasts; onStart registers the three receivers on
     * it and onStop unregisters them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    private static boolean autoPlayEnabled = true;

    /**
     * Filled in by playerConnection from the binder and cleared in onDestroy; it stays null until
     * the bind completes, so every caller checks it before use.
     */
    private AudioService playerService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set when cacheConnection connects; download, delete and cache-sync paths fall back to
     * explicit service intents while it is still null.
     */
    private AudioCacheService cacheService;
    /**
     * Started once the cache service connects and cancelled in onStop, so it does not keep
     * touching the cache service after unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it each time.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced by the service's copy when both describe the
     * same playlist, and by the manager's result after a load or an expand.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoHolder;
    private int controlsColor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String trackTitle;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu reads it and starts the spinner then. It is saved across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is true only for playlists that the
     * manager expands.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than built
     * directly; this also decides whether onStop saves the playlist to file.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * onServiceConnected or refreshPlaylistAdapter consume it and reset it.
     */
    private boolean autoPlayPending;

    /**
     * -1 means the theme has not been looked up yet; onCreate resolves it once, and the share
     * fallback uses it to get the app name.
     */
    int defaultTheme = -1;

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a request
     * was for while permission dialogs or the system settings screen are showing; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Track info dialog state
    boolean trackInfoShowing;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; it is reset to 0 for each new lookup and
     * restored after layout so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold the last lookup result. They are saved in onSaveInstanceState and
     * read back in onCreate, so the info dialog can be shown again after recreation without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // Keep track of the latest URI so we don't try to fetch statuses
    // for the same URI if the previous page was an error page
    volatile String lastBadHtml;
    // Keep track of the track we're getting info on
    // so we can show it when a background task finishes.
    AudioItem trackInfoItem;
    /**
     * A multi-line stream-status block built by setStreamTrackInfo; it is set to an empty string
     * for ordinary files so that its section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup in progress. The progress dialog's cancel listener and onDestroy cancel it, and
     * the lookup's completion path clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A single Toast is reused, so quick repeated messages replace each other instead of piling up
     * in a queue.
     */
    private Toast toast = null;
    /**
     * These are defaults until applyThemeColor overwrites them from the toolbar theme. The primary
     * color is used for the main controls, and the secondary color for the shuffle and repeat
     * indicators when they are off.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    /**
     * serviceBound is true only after onServiceConnected. bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while the connection is
     * still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the context-menu entries and their handlers; they all start out true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareIcon = true;
    /**
     * Flipped on each blink tick, so the current-time label shows on one tick and hides on the
     * next.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; lookup callbacks use
     * it before touching dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent; -1 means none. It is used once by whichever of
     * onServiceConnected or refreshPlaylistAdapter finds both the playlist and the service ready,
     * and then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the checks below test playerService again.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first, so the seek bar and buttons reflect whatever the
            // service was already doing before this activity bound to it.
            updatePlaybackUi();
            if (playerService != null && isPlayingPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback of this playlist is shown by blinking the current time.
                startBlinking();
            }

            // The rest of this method needs both the playlist and the service to reconcile which
            // copy of the playlist the service should use.
            if (playlist != null && playerService != null) {
                Playlist activePlaylist = playerService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // The service's copy keeps changes such as reordering made while this screen
                    // was gone, so it replaces the local one and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Use the service's copy to preserve user changes
                        playlist = activePlaylist;
                        // Clears the start offset and auto-play, so that rebinding only syncs the
                        // playlist and does not start a track.
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it is given this activity's
                    // playlist without starting playback.
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }
                // Plays the requested track only if the service is stopped, or paused on a
                // different playlist, so ongoing playback of this playlist is not interrupted. For
                // example, AutoPlayTrack=3 while the service plays this same playlist does
                // nothing, but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Syncs the shuffle and repeat icons with the saved modes, now that the service can
            // also supply them.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; playerService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the player connection; the cache service is used directly
            // from here on.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches to the shared cache file first, then folds this screen's own cache file
            // into it, so the sync task below sees entries from both.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio460707_cache.dat");
            // The task reads the activity's fields through owner, so owner must be set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio460707.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not be looked up yet; until it is, ticks do nothing.
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service position. It reschedules itself one second later only
            // while the service is playing, so the updates stop on their own after a pause or
            // stop.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    // -1 means the service has no position; the label then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getActivityClasses() {
        // The list of related activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ad display is delegated to the shared gate with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected String getActivityType() {
        // A fixed type string that the base activity uses.
        return "Audio";
    }

    @Override
    protected void setContentLayout() {
        // Called by the base class to set this screen's layout; onCreate relies on the views in
        // audio_main existing afterwards.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        // After the base class reloads its ads, the in-content banner is loaded again into
        // contentAdLayout.
        super.reloadAds();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio460707_activity_title);
    }

    /**
     * -1 for the status bar color means no color was given, so the controls keep their background.
     * The toolbar color goes to applyThemeColor, where -1 means "take it from the theme".
     */
    @Override
    protected void applyColors(int statusBarColor, int toolBarColor) {
        if (statusBarColor != -1) {
            controlsColor = statusBarColor;
            // Color the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(toolBarColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it is expected to set the content view, because every
        // findViewById below depends on it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio460707_activity_title);

        View view;
        view = findViewById(R.id.music_controls);
        // music_controls starts as a ViewStub. Inflating it with NO_ID as the inflated id keeps
        // the ids from the music_controls layout, so the button lookups below find them. If
        // inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) view;
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, so they are looked up only if not
        // already known.
        if (playButton == null) {
            view = findViewById(R.id.play);
            playButton = (ImageButton) view;
        }
        // All control buttons share this activity as their click handler; onClick tells them apart
        // by view id.
        View.OnClickListener clicked = this;
        if (playButton != null) {
            playButton.setOnClickListener(clicked);
        }
        if (pauseButton == null) {
            view = findViewById(R.id.pause);
            pauseButton = (ImageButton) view;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(clicked);
        }

        view = findViewById(R.id.prev);
        ImageButton imageButton = (ImageButton)view;
        if (imageButton != null) {
            imageButton.setOnClickListener(clicked);
        }

        view = findViewById(R.id.next);
        imageButton = (ImageButton)view;
        if (imageButton != null) {
            imageButton.setOnClickListener(clicked);
        }

        view = findViewById(R.id.indicator_shuffle);
        imageButton = (ImageButton)view;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);
        imageButton = (ImageButton)view;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; it is used without a null check here and in
        // several later methods.
        view = findViewById(R.id.recycler);
        recyclerView = (RecyclerView)view;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only on first use, so a value already set is kept.
        if (defaultTheme == -1) {
            defaultTheme = AppTheme.getThemeId(this);
        }

        // Restore state if needed
        boolean trackInfoPending = false;
        // trackInfoPending ends up true if the dialog was showing or a lookup was still running.
        // The playlist load below then uses a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the activity was destroyed; it is
            // kept so the progress dialog's prepare step can start it again.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back into the view at once, so the control bar does not flash
            // the placeholder text.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not ask for auto-play a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is not already loading, this chooses the playlist source. Expandable
        // track lists are loaded from the saved file through the manager; fixed lists are built
        // directly from the resource arrays.
        autoPlayPending = false;
        if (!Audio460707_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio460707_track_types,
                    R.array.Audio460707_track_files);
            // The file is loaded with a maximum age of one day. The age is 0 while track info is
            // showing or pending, presumably so a stale load does not replace the list under the
            // dialog.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Refresh daily unless track info is being shown
                requestPlaylistLoad(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // Builds the playlist on the spot with the saved shuffle and repeat modes and this
                // class as owner; it is then bound to the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio460707/playlist_145";
                expander = expander.addTracks(this,
                        R.array.Audio460707_track_files,
                        R.array.Audio460707_track_titles,
                        R.array.Audio460707_track_descriptions,
                        R.array.Audio460707_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, no new request is made. The expandable flag is worked out
            // only on a fresh start, because the saved state already holds it otherwise. The
            // spinner shows if an expand is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio460707_track_types,
                        R.array.Audio460707_track_files);
            }
            if (Audio460707_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        // The current rotation is recorded for later use.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so that the controls inflated above already exist when their colors are
        // applied.
        applyThemeColor(-1);
    }

    private void applyThemeColor(int color) {
        // With -1, the text color of the toolbar theme becomes the primary color. If there is no
        // toolbar theme, the previous primary color is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getTextColor(toolbarThemeContext);
                primaryIconColor = color;
            }
        } else {
            primaryIconColor = color;
        }
        // The secondary color is derived from the primary color through the toolbar theme; without
        // a theme it equals the primary color.
        secondaryIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryIconColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryIconColor);
        }

        // The play, pause, prev and next buttons and the time and title texts get the primary
        // color. The shuffle and repeat indicators get the secondary color here, and their update
        // methods change it later by mode.
        View view = findViewById(R.id.play);
        ImageView imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        TextView textView = (TextView) view;
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        view = findViewById(R.id.time_current);
        textView = (TextView) view;
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        view = findViewById(R.id.prev);
        imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        imageView = (ImageView) view;
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        textView = (TextView) view;
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    private void showRefreshSpinner() {
        boolean pending;
        // Expands the menu item's action view to show the spinner. If the menu has not been
        // created yet, the request is kept in startRefreshWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start it once the menu item exists
            pending = true;
        }
        startRefreshWhenReady = pending;
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner if the menu exists. Clearing the flag means a menu created later
        // will not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call, because onStop clears the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only when the service is playing this activity's playlist; any
            // other case falls to the reset block below.
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only meaningful once the service has prepared the
                // track; before that the bar just sits at 0.
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The now-playing text replaces the title only when there is no title yet or
                    // it is the placeholder. playTrack clears trackTitleView, which also forces
                    // this refresh.
                    if (trackTitleView == null || trackTitle == null
                            || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = playerService.getDuration();
                    // A duration of -1 is shown as 0:00 instead of being formatted.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second updater only while playing; the updater stops
                    // itself otherwise.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only while it plays this
                        // playlist; progress changes set by code are ignored.
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                // True here shows the pause button, as long as this playlist is the one playing.
                setPlayButtonVisible(playerService.isPlaying());
                return;
            }
            // Reset state: the bar is disabled and zeroed, the play button is shown, the times
            // read 0:00 and the title is the placeholder. The list is redrawn so row highlights
            // drop too.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTrackTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistToFile() {
        // The playlist itself travels through the manager's static holder and not through the
        // intent; only the action and the file name are in the extras.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.SAVE", null,
                this, Audio460707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460707_playlist.json");
        // The holder must be set before startService, so the manager finds this playlist when it
        // handles the SAVE action.
        Audio460707_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops blinking and makes the current time visible again
    private void showTrackTitle() {
        // Stops the blink and forces the time label visible, so a blink tick that hid it does not
        // leave it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Starts the repeating blink tick defined in blinkTimer.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds a display string from the item. Example: title "Song", artist "A", album "B"
        // gives "Song (A, B)". Album only gives "Song (B)". Remote items get a space and the URI
        // added. An item without a title uses its URI. The result is always wrapped in the
        // listening_to format.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one of artist, album or year is present;
                // the title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add their URI after the text, so the shared text points at the
                // stream or file.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file. maxAgeMillis is passed through to it;
        // this class uses 0 or one day.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.LOAD", null,
                this, Audio460707_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460707_playlist.json");
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. A null status, or the empty sentinel (checked by
     * identity), gives only the item title. Otherwise the stream's song title follows the item
     * title after a blank line, and the status block lists online state, listeners, peak, maximum
     * and bitrate, one per line.
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata status) {
        String shoutcastText;
        if (status != null && status != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + status.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(status.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so these are set to empty strings and
        // showInfoSection hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and item at once so the state saved on recreation does not restart the
     * lookup. Dialog work is posted to the handler because the listener may run off the main
     * thread.
     */
    private void onStreamStatusReady(final AudioItem audioItem, final TrackMetadata status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never both on screen.
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    shouldFetchStatus(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints it with the
        // primary color. Any other mode resets the icon to the secondary color and returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The local playlist is reshuffled when shuffle is turned on. The service's playlist is
        // shuffled only if its order then differs from the local one. When both are the same
        // object, that stops a second shuffle.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved with commit, which writes at once, so getShuffleMode reads the new mode on the
        // next call.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both ending with the primary color. Other modes take
        // the default branch and return early.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and to the local playlist separately, since they may
        // be different objects.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Saved under REPEAT_MODE so getRepeatMode and the next launch pick it up.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant.
        // The cancel listener covers Back and taps outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private void setPlayButtonVisible(boolean playing) {
        // True shows the pause button only when the service is playing this playlist; in every
        // other case the play button shows. Exactly one of the two buttons is visible after the
        // call.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty, and a file exists at
        // the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean shouldFetchStatus(String uri) {
        // False for a null URI, or for the URI whose status page last came back bad.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Brings a newly loaded playlist in line with the one the player service is using
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (playerService != null && loadedPlaylist != null) {
            Playlist activeServicePlaylist = playerService.getPlaylist();
            if (activeServicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist no longer matches the local one but describes the same
                // playlist as the new one, the new copy gets the current track. If it describes a
                // different playlist, the method returns early and the service keeps what it has.
                if (!activeServicePlaylist.matches(playlist)) {
                    if (!activeServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service is really playing. Otherwise the new playlist is searched for that
                    // item, first by the item and then by its URI. If nothing is playing, -1 is
                    // used.
                    int index = activeServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activeServicePlaylist.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one not found, leaves the new playlist's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state onto the new playlist, so saving or showing it reflects
                // paused or playing.
                loadedPlaylist.playerState = playerService.getState();
            }
            // Reached when the service had no playlist or the sync above succeeded; the service
            // then uses the new copy from its start.
            playerService.setPlaylist(loadedPlaylist);
            playerService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The label is looked up lazily and then kept; it stays quiet if the layout has no such
        // view.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and a
     * phone for ringtones. Each failed check shows its own toast and stops. For example, an
     * out-of-range position ends with the "could not get selected item" toast.
     */
    private void setAsAudioType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getAudioTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without phone hardware only ringtones are refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, given the item, the playlist folder
                    // and the RingtoneManager type; its result comes back on the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // The current-time label is found lazily, like the other labels.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The local cursor moves even if nothing is played below, so the list highlight follows
        // the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playing needs a real adapter item at that index and a service reference. The service
        // gets this playlist, and the play action carries the index.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // now-playing text.
            trackTitleView = null;
            // If not yet bound, the activity binds with the same intent and waits;
            // onServiceConnected refreshes the controls once the binding completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in trackTitle even when the view is absent, so it is saved on
        // recreation and compared against the placeholder elsewhere.
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getAudioTypeName(int type) {
        int nameId;
        // Maps the three RingtoneManager types to their display names; any other value throws, and
        // callers pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Builds the intent on the application context, so the expand request does not hold on to
        // this activity.
        Intent intent = new Intent("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio460707_PlaylistManager.class);
        // The manager is given an empty playlist carrying the name, source, modes and owner. The
        // intent carries the resource ids of the track arrays, and the manager fills the playlist
        // from them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio460707/playlist_145";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio460707_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio460707_track_files);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio460707_track_titles);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio460707_track_descriptions);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio460707_track_types);
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.FILENAME", "Audio460707_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED branch of the receiver
        // therefore does not save again.
        intent.putExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED, or an ERROR with
        // ERROR_EXPANDING.
        showRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and given this activity as its context and both listeners;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio460707));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState, whenever the list is rebuilt.
        restoreListState();
        if (playlist != null && playerService != null) {
            // Same auto-play rule as onServiceConnected: play only when the service is stopped, or
            // paused on another playlist. The && binds tighter than ||, so the check is "stopped,
            // or (paused and different)".
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track requested and no pending auto-play, there is nothing more to do,
                // and the early return leaves the flags as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void resetProgress() {
        // Works even after onStop cleared the field, by looking the seek bar up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getModePreferences() {
        // One preference file, keyed by a fixed name rather than this class, holds the shuffle and
        // repeat modes.
        return getSharedPreferences("com.mivorio.dev717264.app887919.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode wins. getString defaults to OFF, so the playlist and service fallbacks
        // are reached only if no preferences object is returned. An unknown stored name makes
        // valueOf throw.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: first the saved preference (default SEQUENTIAL), then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListState() {
        // Uses the activity's own private preferences, separate from the mode file; position 0 is
        // used when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row. If none is fully visible, 0 is saved and the list
            // returns to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The player state and current track index are stored along with the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators are redrawn from the resolved modes, so they match the saved
        // preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // True when the player service is playing this activity's playlist
    private boolean isPlayingPlaylist() {
        // Playback events and controls apply to this screen only when the service holds a playlist
        // that isSamePlaylist reports as this one.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup so its callback does not post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference makes any callback that still arrives see no service.
        playerService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player and the cache service together only once per start cycle. The player is
        // started with PLAYER_TYPE 0, and onStop unbinds both when either flag is set.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerServiceIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerServiceIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev717264.app887919.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev717264.app887919.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Syncs the controls at once with whatever reference is present, before the bind callback
        // arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved when the screen leaves view, unless the manager is
        // already saving.
        if (playlistExpandable && !Audio460707_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The cache sync is cancelled before unbinding, so it stops before the cache service goes
        // away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clears the cached views, so the next start looks them up again and the title is
        // refreshed.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner; a running expand shows it again on the next create through the
        // manager's isExpanding check.
        hideRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save the location of the list window
        // so we can restore to this location if we
        // need to.
        saveListState();
        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup is saved as its item, so onCreate marks the track info as pending
        // again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only from a live info dialog; otherwise no offset is saved and
        // onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The keys mirror the ones read in onCreate; renaming one side would silently lose that
        // value.
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist picks up the manager's last status:
        // EXPANDED triggers a new expand, and SAVED reloads the file with a maximum age of one
        // day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio460707_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Refresh daily
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info from the trackInfo fields. Dismissing it by OK or by
            // cancel clears trackInfoShowing, so it is not shown again after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it stops the
            // task and removes the dialog, so it is built afresh next time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides one section of the track info dialog; returns the text view when shown
    private TextView showInfoSection(int headingId, int lineId, int textId, String value) {
        // Views missing from the layout are skipped. An empty or null value hides the heading, the
        // rule line and the text together, and the text view is returned only when it was shown.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (hasValue) {
                textView.setText(value);
            }
            textView.setVisibility(visibility);
        }
        return hasValue ? textView : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled from the saved fields, so a recreated dialog shows the same
            // content without a new lookup.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The scroll offset is restored only when there is a description, and it is posted
                // so it runs after the dialog has laid out its content.
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription) != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for trackInfoItem; the lookup's result path
            // removes dialog 3 and shows dialog 2.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch the server status unless their URI is the one marked bad; in
                // that case the info dialog opens with the title only.
                if (audioItem.type.isLiveStream()) {
                    if (shouldFetchStatus(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask statusTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata status) {
                                onStreamStatusReady(audioItem, status);
                            }
                        });
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    onStreamStatusReady(audioItem, TrackMetadata.empty());
                    return;
                }
                // For non-stream items, the listener takes the title, album, artist and year from
                // the metadata. An empty or null title falls back to the item's own title.
                trackInfoItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata metadata) {
                        final String title = metadata.getSongTitle();
                        final String album = metadata.album;
                        final String artist = metadata.artist;
                        final String year = metadata.year;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the APK under the playlist folder. Example: folder
                // "Audio460707/playlist_145" and URI "a.mp3" give
                // "Audio460707/playlist_145/a.mp3"; an empty folder uses the URI alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio460707/playlist_145";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // All other items are looked up from their URI by the remote task.
                RemoteInfoTask metadataTask = new RemoteInfoTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the wait dialog is closed, posted so the removal happens
            // after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the action bar with its icon; when share is turned off
        // it is removed from the menu.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int sharedIcon = R.drawable.ic_share_black_24dp;
                    item.setIcon(sharedIcon);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-item that matches the resolved mode: SEQUENTIAL checks "off", any
        // other mode checks "on".
        MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Maps each repeat mode to its radio item; a mode not listed keeps
                // repeat_mode_off.
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // The shared text is built from the service when it has a prepared track: the
                // now-playing text unless it is the placeholder, followed by the URI for remote
                // items. Without that, it is built from the local current item, and the app name
                // is the last fallback.
                String shareString = "";
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String dialogTitle = getString(R.string.no_track);
                        if (!title.equals(dialogTitle)) {
                            shareString = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(currentItem);
                }
                if (shareString.length() == 0) {
                    // Set a generic string for sharing the app
                    shareString = getString(R.string.listening_to,
                            AppTheme.getAppName(this, defaultTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position before the playlist is replaced, so the list returns
                // to the same row afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio460707_activity_title);
                handled = true;
                break;
            case R.id.stop:
                // Stop goes through a service intent with the service's own stop action.
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                                    null,
                                    this,
                                    playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle choices leave handled false, so the base class also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the base class gets
                // the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id carries the action;
        // onCreateItemContextMenu builds items that way.
        int position = item.getItemId();
        if (position != -1) {
            // A context item was selected
            int itemId = item.getGroupId();
            switch (itemId) {
                case 1:
                    // Ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (showShareMenu) {
                        // Shares text for the chosen row, or shows a toast when there is no
                        // playlist or no item at that position.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareString = buildNowPlayingText(audioItem);
                                if (shareString.length() == 0) {
                                    // Set a generic string for sharing the app
                                    shareString = getString(R.string.listening_to,
                                            AppTheme.getAppName(this, defaultTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Get info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download with auto play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads only downloadable, non-live items. After the download,
                        // auto-play starts the play intent wrapped below.
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps the load intent and the
                            // play intent separate. PendingIntents with the same request code and
                            // equal intents would otherwise be reused.
                            int requestId = IdGenerator.next();
                            Playlist autoPlayList = playlist;
                            String name = audioItem.title;
                            Intent playerIntent = new Intent("com.mivorio.dev717264.app887919.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", position);
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                            if (autoPlayList != null) {
                                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_ID",
                                        autoPlayList.id);
                            }
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio460707_PlaylistManager.getPrefix());
                            if (name != null && !name.isEmpty()) {
                                playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.TITLE", name);
                            }
                            // A load intent is passed along so the service can reload the playlist
                            // through the manager when this process is gone by the time the
                            // download ends.
                            Intent playlistLoad = Audio460707_PlaylistManager.createLoadIntent(this, "Audio460707_playlist.json");
                            // Have the service invoke this to load the playlist
                            // if the process has died when the service is finished
                            PendingIntent loadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    playlistLoad,
                                    0);
                            playerIntent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestId,
                                    playerIntent,
                                    0);
                            if (autoPlayIntent != null) {
                                // The download goes through the bound cache service if there is
                                // one; otherwise a DOWNLOAD intent is sent with auto-play on and
                                // the play intent attached.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio460707_activity_title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // A plain download: started by intent when the cache service is not
                            // bound, or queued on it directly when it is.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev717264.app887919.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                // Queue up the download
                                cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio460707_activity_title);
                    break;
                case 16:
                    // Pause player
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop player
                    if (playerService != null && playlist != null
                            && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(),
                                null,
                                this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Rewind the track and reset its cached position
                    if (playerService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the player seeks to 0, and the cached size is
                        // reset to 0. For another row only the cached size is reset. Either change
                        // redraws the list.
                        if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.startPosition = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting goes through a DELETE intent when the cache service is not
                            // bound, or directly through the service when it is.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev717264.app887919.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev717264.app887919.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; every group handled above reports the
                    // item as consumed.
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row. The group ids match the cases in
        // onContextItemSelected, and the row position is used as each item's id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Item info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Notification sound
            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Alarm
            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if (showShareMenu) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a user grant only from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Always possible on API < 23.
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service is treated as having a phone; otherwise the phone type
        // decides.
        return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestSettingsPermission(int requestCode, int position) {
        // Stores the request before the dialog, so onActivityResult can resume it after the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    // OK opens the system write-settings screen for this package with request code
                    // 50, which onActivityResult checks for.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev717264.app887919");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default:
                        // Any other button, or cancelling the dialog, drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void requestStorageAndSet(int requestCode, final int position) {
        // The request code is both the sound type (1 ringtone, 2 notification, 3 alarm) and the
        // permission request code, so onRequestPermissionsResult can map it back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // Should we show an explanation?
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android says a rationale should be shown, the user is asked first and the
            // permission is requested only after OK.
            if (shouldExplain) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio460707.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have it - go ahead with the request.
            switch (requestCode) {
                // With storage permission already granted, the sound is set at once and the
                // pending state is cleared.
                case 1:
                    // Ringtone
                    setAsAudioType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Notification sound
                    setAsAudioType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Alarm
                    setAsAudioType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the result of the storage permission request.
     *
     * @param requestCode  The request code passed in requestPermissions(int, String[]).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant in the first result sets the sound; a denial just clears the pending
        // request below.
        switch (requestCode) {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access is now granted and a request is pending,
        // the request continues with the storage check; otherwise it is dropped.
        if (requestCode==50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state reports it as mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the list, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio460707_activity_title);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and starts at the current index, or at 0 when
            // there is no playlist.
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                intent = new Intent(playerService.getPlayAction(),
                        null,
                        this,
                        playerService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev717264.app887919.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio460707_activity_title);
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                intent = new Intent(playerService.getPauseAction(),
                        null,
                        this,
                        playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                intent = new Intent(playerService.getStopAction(),
                        null,
                        this,
                        playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // just move the local cursor and redraw the list, without starting playback.
            if (isPlayingPlaylist()) {
                intent = new Intent(playerService.getPreviousAction(),
                        null,
                        this,
                        playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(playerService.getNextAction(),
                        null,
                        this,
                        playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (repeatMode) {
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

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads this activity's playlist and services
         * through it.
         */
        Audio460707 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Cache states are brought back in line with the files on disk and with the player.
            // The Boolean result reports whether anything changed, and onPostExecute uses it to
            // redraw the list.
            Playlist ownerPlaylist = owner.playlist;
            boolean updated = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                boolean isAutoCache = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.playerService != null) {
                    // Keep track of current item so we only do the expensive comparison once.
                    boolean matches = owner.playlist.isSamePlaylist(owner.playerService.getPlaylist());
                    AudioItem currentItem = matches ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks for cancellation on each item, so onStop can stop a long
                    // pass.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A downloaded flag is kept only while auto-cache is on and the
                                // file still exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(isAutoCache && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isAutoCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when auto-download is on, but only
                                // if they can be downloaded and are not live streams.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service leaves it as it is.
                            if (matches && isCurrent) {
                                // If it's the current URI, make sure the state matches
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.playerService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // check all the items
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isAutoCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isAutoCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is unboxed here; the list is redrawn only if the pass was not cancelled
            // and something changed.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist do not touch this screen's controls.
            if (!isPlayingPlaylist()) {
                // If this activity isn't responsible for the event, ignore it.
                return;
            }
            if ("com.mivorio.dev717264.app887919.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.STATE");
                intent.getIntExtra("com.mivorio.dev717264.app887919.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into the service's
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the time, so
                    // the control bar follows the track change before playback begins.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        showTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and shows the play button. A real title is
                        // blanked, while the placeholder is left in place.
                        resetProgress();
                        setPlayButtonVisible(false);
                        showTrackTitle();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing resyncs the whole control bar, which also restarts the
                        // one-second position updater.
                        updatePlaybackUi();
                        setPlayButtonVisible(true);
                        showTrackTitle();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        setPlayButtonVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so the per-row playback marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the UI to reflect the new position
                if (seekBar != null) {
                    // The seek position from the service moves the bar and the time text, but only
                    // if the seek bar is still attached.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev717264.app887919.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev717264.app887919.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder. While the service is stopped,
                // a real title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
                    String dialogTitle = getString(R.string.no_track);
                    if (trackTitle != null && !trackTitle.equals(dialogTitle)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev717264.app887919.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev717264.app887919.broadcast.ERROR".equals(action)) {
                // Errors replace the title text with the service's message when one is provided;
                // TRACK_CHANGED leads to no change here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev717264.app887919.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev717264.app887919.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev717264.app887919.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service is playing the loaded playlist (or nothing), hand it the new one
                boolean restorePlayingTrack = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new playlist takes the saved modes
                // rather than its own.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio460707_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncs the service, rebinds the list and redraws the indicators. The new copy
                    // is then saved, so new items are stored in the file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Save new items to make sure we query from cache/web when needed.
                    savePlaylistToFile();
                    // A service that had no playlist, or that held this one, is handed the new
                    // copy so later commands use it.
                    if (restorePlayingTrack) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (playerService != null && isPlayingPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service is playing the expanded playlist (or nothing), hand it the new one
                boolean restorePlayingTrack = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist activePlaylist = Audio460707_PlaylistManager.getCurrentPlaylist();
                if (activePlaylist != null) {
                    playlist = activePlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (restorePlayingTrack) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev717264.app887919.Audio460707.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status closes the spinner, which lets the refresh be
                // started again; other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev717264.app887919.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // If the expand didn't work, allow the attempt to be repeated
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
